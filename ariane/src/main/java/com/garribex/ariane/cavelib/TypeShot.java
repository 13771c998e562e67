package com.garribex.ariane.cavelib;

/**
 * Describe the type of shot: real, virtual, closure or start.
 */
public enum TypeShot {
    /**
     * How a shot enters the survey graph.
     */
    REAL,
    VIRTUAL,
    CLOSURE,
    START
}
