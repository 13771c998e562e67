package com.garribex.ariane.cavelib;

import javafx.concurrent.Task;

/**
 * Task that builds the distances from exit of every station.
 */
final class BuildDistanceFromExitTask extends Task<Void> {

    private final CaveGeo cave;     // cave whose distances are built

    BuildDistanceFromExitTask(CaveGeo cave) {
        this.cave = cave;
    }

    @Override
    protected Void call() {
        cave.buildDistancesFromExit();
        return null;
    }
}
