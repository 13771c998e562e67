package com.garribex.ariane.cavelib;

import java.util.ArrayList;

/**
 * Station store of CaveGeo: the stations placed by the last buildDisplayData.
 */
final class h {

    final ArrayList<Station> a = new ArrayList<>();     // placed stations
    final ArrayList<Station> b = new ArrayList<>();     // stations kept beside a, cleared with it
    int[] c;                                            // prev array of the shortest-way searches

    void a(Station station) {
        a.add(station);
    }
}
