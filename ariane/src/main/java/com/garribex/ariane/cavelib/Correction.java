package com.garribex.ariane.cavelib;

import javafx.geometry.Point3D;

/**
 * One loop correction: a shift added to the position of one station.
 */
final class Correction {

    final int stationId;    // ID of the corrected station
    final Point3D shift;    // shift added to that station's position

    Correction(int stationId, Point3D shift) {
        this.stationId = stationId;
        this.shift = shift;
    }
}
