package com.garribex.ariane.cavelib;

/**
 * One entry of the walk queue of buildDisplayData: a shot to place and where its parent stands.
 */
final class n {

    final int a;        // ID of the START station the walk began at
    final int b;        // ID of the shot to place
    final double c;     // x of the parent station
    final double d;     // y of the parent station
    final double e;     // depth of the parent station
    final String f;     // section handed down by the parent

    n(int stationId, double x, double y, double depth, String section, int startId) {
        b = stationId;
        c = x;
        d = y;
        e = depth;
        f = section;
        a = startId;
    }
}
