package com.garribex.ariane.cavelib;

import javafx.concurrent.Task;

/**
 * Task that builds the distances from exit of every station.
 */
final class g extends Task<Void> {

    private final CaveGeo a;    // cave whose distances are built

    g(CaveGeo cave) {
        a = cave;
    }

    @Override
    protected Void call() {
        a.buildDistancesFromExit();
        return null;
    }
}
