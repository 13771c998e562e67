package com.garribex.ariane.cavelib;

import javafx.concurrent.Task;

// SKELETON: completed by the 3D model work
final class b_2 extends Task<Void> {
    b_2(Cave3D cave, boolean loop) { }
    @Override
    protected Void call() { return null; }
}
