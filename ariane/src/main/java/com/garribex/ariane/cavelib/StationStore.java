package com.garribex.ariane.cavelib;

import java.util.ArrayList;

/**
 * Station store of CaveGeo: the stations placed by the last buildDisplayData.
 */
final class StationStore {

    final ArrayList<Station> stations = new ArrayList<>();        // placed stations
    final ArrayList<Station> keptStations = new ArrayList<>();    // stations kept beside stations, cleared with it
    int[] prev;                                                   // prev array of the shortest-way searches

    void add(Station station) {
        stations.add(station);
    }
}
