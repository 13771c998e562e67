/*
 * Collects the colored lines to display in one list; addElement wraps its arguments into a
 * LineColored and appends it.
 */
package com.garribex.ariane.cavelib;

import java.util.ArrayList;

import javafx.geometry.Point2D;
import javafx.scene.paint.Color;

/**
 * Description: List of items to be displayed.
 *
 */
public final class SectiontoDrawFast {

    public ArrayList<LineColored> data = new ArrayList<>();   // Shot lines

    public void addElement(int shotID, String stationSection, javafx.geometry.Point2D start, javafx.geometry.Point2D end,
                           Color col, double depthStart, double depthEnd, int IDstart) {

        // Coordinates are rounded to float precision before storing, so an x of 0.1 is kept as
        // 0.10000000149011612. shotID becomes the line's ID.
        data.add(new LineColored(shotID, stationSection, new javafx.geometry.Point2D((float)start.getX(), (float)start.getY()),
                new javafx.geometry.Point2D((float)end.getX(), (float)end.getY()), col, depthStart, depthEnd, IDstart));
    }
}
