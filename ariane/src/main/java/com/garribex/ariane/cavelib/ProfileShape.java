/*
 * Holds the radius vectors that outline a cross-section, plus an optional azimuth and tilt, each
 * paired with a flag saying whether it is set, all exposed as JavaFX properties for binding. The
 * package-private helpers read or rewrite every vector's length: they test for all-zero or default
 * lengths, zero the lengths, fill in defaults, or seed the four axis vectors. SurveyData owns one
 * instance and edits its list through its LRUD setters.
 */
package com.garribex.ariane.cavelib;

import java.util.ArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * RadiusCollection Vector are stored here.
 */

@XmlRootElement(name = "Shape")
public final class ProfileShape {

    /**
     * JAXB writes the list as a RadiusCollection element wrapping one RadiusVector element per
     * entry.
     */
    @XmlElementWrapper(name = "RadiusCollection")
    @XmlElement(name = "RadiusVector")
    public ArrayList<RadiusVector> RadiusCollection;

    /**
     * JAXB needs this no-arg constructor; the list starts empty, so the length checks below treat
     * a new shape as having no length.
     */
    public ProfileShape() {
        RadiusCollection = new ArrayList<>();
    }

    private final BooleanProperty hasProfileAzimut = new SimpleBooleanProperty(false);
    private final BooleanProperty hasProfileTilt = new SimpleBooleanProperty(false);

    private final DoubleProperty profileAzimut = new SimpleDoubleProperty();
    private final DoubleProperty profileTilt = new SimpleDoubleProperty();

    public boolean isHasProfileAzimut() { return hasProfileAzimut.get(); }

    public void setHasProfileAzimut(boolean hasProfileAzimutp) { hasProfileAzimut.set(hasProfileAzimutp); }

    public BooleanProperty hasProfileAzimutProperty() { return hasProfileAzimut; }

    public boolean isHasProfileTilt() { return hasProfileTilt.get(); }

    public void setHasProfileTilt(boolean hasProfileTiltp) { hasProfileTilt.set(hasProfileTiltp); }

    public BooleanProperty hasProfileTiltProperty() { return hasProfileTilt; }

    public double getProfileAzimut() { return profileAzimut.get(); }

    public void setProfileAzimut(double profileAzimutp) { profileAzimut.set(profileAzimutp); }

    public DoubleProperty profileAzimutProperty() { return profileAzimut; }

    public double getProfileTilt() { return profileTilt.get(); }

    public void setProfileTilt(double profileTiltp) { profileTilt.set(profileTiltp); }

    public DoubleProperty profileTiltProperty() { return profileTilt; }

    // Returns:
    // -> true if RadiusCollection is empty OR
    // -> if the maximum length of the radius vectors is 0.
    boolean hasNoLength() {
        // Only the maximum is compared, so {0, 0.3} gives false while {0, 0} gives true. The exact
        // == on doubles means even 0.0000001 counts as a length.
        return RadiusCollection.stream()
                .mapToDouble(RadiusVector::getLength)
                .max()
                .orElse(0) == 0;
    }

    // Returns:
    // -> true if RadiusCollection is empty OR
    // -> if the maximum length of the radius vectors is 0.1.

    boolean hasDefaultLength() {

        // Compares exactly with 0.1: {0.1, 0.05} has max 0.1 and returns true, while the {0.5, 1}
        // lengths set by setDefaultLengths have max 1 and return false.
        return RadiusCollection.stream()
                .mapToDouble(RadiusVector::getLength)
                .max()
                .orElse(0.1) == 0.1;
    }

    // Reset all lengths to zero
    void resetLengths() {
        RadiusCollection.forEach(radiusVector -> radiusVector.setLength(0));

    }

    // Up and down get 0.5, all other angles get 1
    void setDefaultLengths() {
        RadiusCollection.forEach(radiusVector -> {
            // Angles are compared exactly, so a vector at 180.01 gets length 1, not 0.5.
            if (radiusVector.getAngle() == 0 || radiusVector.getAngle() == 180)
                radiusVector.setLength(0.5);
            else
                radiusVector.setLength(1);

        });

    }
    // Add some default vectors
    void addDefaultVectors() {
        // Appends on each call without checking existing angles. All four start at length 0, so
        // hasNoLength is true right after this on an otherwise empty list.
        RadiusCollection.add(new RadiusVector(0, 0));
        RadiusCollection.add(new RadiusVector(180, 0));
        RadiusCollection.add(new RadiusVector(90, 0));
        RadiusCollection.add(new RadiusVector(270, 0));
    }

}
