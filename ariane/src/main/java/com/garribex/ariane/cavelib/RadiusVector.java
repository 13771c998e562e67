/*
 * Holds one radius of a profile shape as an angle in degrees plus a length; ProfileShape and
 * SurveyData look vectors up by exact angle.
 */
package com.garribex.ariane.cavelib;

/**
 *  Radius Vector representation
 */
public final class RadiusVector {

    private double angle = 0;


    // Angle setter, ensures angle are between 0 and 360°
    public void setAngle(double angle) {
        while (angle < 0) angle += 360;
        while (angle >= 360) angle -= 360;
        this.angle = angle;
    }

    private double length = 0;

    public double getAngle() {
        return angle;
    }

    public double getLength() {
        return length;
    }

    public void setLength(double length) { this.length = length;
    }

    public RadiusVector() { super();

    this.length = 0;
    this.angle = 0; }

    public RadiusVector(double _angle, double _length)
    {   super();
        // Stores the angle as given, without the 0–360 wrap that setAngle applies, so 450 stays
        // 450.
        angle = _angle;

        length = _length; }
}
