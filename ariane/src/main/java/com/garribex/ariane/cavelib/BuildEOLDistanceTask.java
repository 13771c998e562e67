package com.garribex.ariane.cavelib;

import java.util.OptionalDouble;

import javafx.concurrent.Task;

/**
 * Task that gives each end-of-line station the length of the shortest way to its nearest START.
 */
final class BuildEOLDistanceTask extends Task<Void> {

    private final CaveGeo cave;     // cave whose end stations are measured

    BuildEOLDistanceTask(CaveGeo cave) {
        this.cave = cave;
    }

    @Override
    protected Void call() {
        cave.buildNeighbourNodesReal();
        cave.fastData.maxDistanceFromExit = 0;
        for (int end : cave.getListEndStations()) {
            double distance = Double.MAX_VALUE;
            for (int start : cave.fastData.startIds) {
                OptionalDouble way = cave.getShortestWay(end, start);
                if (way.isPresent() && way.getAsDouble() < distance) {
                    distance = way.getAsDouble();
                }
            }
            // An end that no START reaches keeps its distance.
            if (distance != Double.MAX_VALUE) {
                cave.setDistanceFromExit(end, distance);
                cave.fastData.maxDistanceFromExit = Math.max(cave.fastData.maxDistanceFromExit, distance);
            }
        }
        return null;
    }
}
