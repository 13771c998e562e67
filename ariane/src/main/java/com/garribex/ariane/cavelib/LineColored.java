/*
 * Holds one drawable line: 2D start and end points, a color, a depth at each end, and the section,
 * shot ID and start ID it came from. SectiontoDrawFast builds these and keeps them in a list.
 */
package com.garribex.ariane.cavelib;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

/**
 * Object Line2D with attached color
 *
 */

public final class LineColored {

    public final int IDStart;
    public final javafx.geometry.Point2D start;
    public final javafx.geometry.Point2D end;
    public final Color color;
    public final double depthStart;
    public final double depthEnd;
    public String section;
    public int ID;

    /**
     * Builds an empty line at the origin with transparent black; section stays null and ID stays
     * 0.
     */
    public LineColored() {
        start = new javafx.geometry.Point2D(0, 0);
        end = new javafx.geometry.Point2D(0, 0);
        color = new Color(0.0, 0.0, 0.0, 0.0);
        depthStart = 0;
        depthEnd = 0;
        IDStart = 0;
    }

    public LineColored(int IDshot, String stationSection, javafx.geometry.Point2D start, javafx.geometry.Point2D end,
                       Color col, double depthStart, double depthEnd, int IDstart) {

        this.section = stationSection;
        this.start = start;
        this.end = end;
        this.color = col;
        this.depthStart = depthStart;
        this.depthEnd = depthEnd;
        this.ID = IDshot;
        this.IDStart = IDstart;
    }

    public int getID() {
        return this.ID;
    }

}
