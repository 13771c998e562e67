package com.garribex.ariane.cavelib;

import java.util.OptionalDouble;

import javafx.concurrent.Task;

/**
 * Task that gives each end-of-line station the length of the shortest way to its nearest START.
 */
final class f_2 extends Task<Void> {

    private final CaveGeo a;    // cave whose end stations are measured

    f_2(CaveGeo cave) {
        a = cave;
    }

    @Override
    protected Void call() {
        a.buildNeighbourNodesReal();
        a.fastData.s = 0;
        for (int end : a.getListEndStations()) {
            double distance = Double.MAX_VALUE;
            for (int start : a.fastData.a) {
                OptionalDouble way = a.getShortestWay(end, start);
                if (way.isPresent() && way.getAsDouble() < distance) {
                    distance = way.getAsDouble();
                }
            }
            // An end that no START reaches keeps its distance.
            if (distance != Double.MAX_VALUE) {
                a.setDistanceFromExit(end, distance);
                a.fastData.s = Math.max(a.fastData.s, distance);
            }
        }
        return null;
    }
}
