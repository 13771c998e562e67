/*
 * JAXB-bound grid cell holding a centre point and a hit count, which DensityGraph matches by
 * centre equality. The Point2D itself is XmlTransient and reaches XML through the centerX and
 * centerY properties.
 */
package com.garribex.ariane.cavelib;

import javafx.geometry.Point2D;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement(name = "DensityCell")
public final class DensityCell {

    @XmlTransient
    private Point2D center=new Point2D(0,0);
    private int count=0;

    public DensityCell() {
        center=new Point2D(0,0);
        count=0;
    }

    /**
     * Builds its own Point2D from the given coordinates.
     */
    public DensityCell(Point2D center,int count) {
        this.center =new Point2D(center.getX(),center.getY());
        this.count=count;
    }

    @XmlTransient
    public Point2D getCenter() {
        return center;
    }

    public void setCenter(Point2D center) {
        this.center = center;
    }

    public double getCenterX() {
        return center.getX();
    }

    /**
     * Point2D is immutable, so each coordinate setter replaces the whole point and keeps the other
     * coordinate.
     */
    public void setCenterX(double centerX) {
        this.center = new Point2D(centerX,this.center.getY());
    }

    public double getCenterY() {
        return center.getY();
    }

    public void setCenterY(double centerY) {
        this.center = new Point2D(this.center.getX(),centerY);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
