/*
 * Loop adds closure data to Way: closed flag, error percentage, endpoint IDs and type label.
 */
package com.garribex.ariane.cavelib;

/**
 * Storage for one found Loop.
 */

public final class Loop extends Way {

    public boolean closed = false;
    public double errorPercent;
    public int closureID;
    public int IDfrom;
    public int IDto;
    public int IDStation;
    public String typeLoop;

}
