package com.garribex.ariane.cavelib;

import javafx.geometry.Point3D;

/**
 * One loop correction: a shift added to the position of one station.
 */
final class i {

    final int a;        // ID of the corrected station
    final Point3D b;    // shift added to that station's position

    i(int stationId, Point3D shift) {
        a = stationId;
        b = shift;
    }
}
