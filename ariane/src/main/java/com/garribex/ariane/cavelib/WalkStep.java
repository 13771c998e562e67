package com.garribex.ariane.cavelib;

/**
 * One entry of the walk queue of buildDisplayData: a shot to place and where its parent stands.
 */
final class WalkStep {

    final int startId;      // ID of the START station the walk began at
    final int stationId;    // ID of the shot to place
    final double x;         // x of the parent station
    final double y;         // y of the parent station
    final double depth;     // depth of the parent station
    final String section;   // section handed down by the parent

    WalkStep(int stationId, double x, double y, double depth, String section, int startId) {
        this.stationId = stationId;
        this.x = x;
        this.y = y;
        this.depth = depth;
        this.section = section;
        this.startId = startId;
    }
}
