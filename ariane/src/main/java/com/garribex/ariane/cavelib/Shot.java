package com.garribex.ariane.cavelib;

/**
 * Description:     Simple shot line (2 stations.)
 *                      Storage for one shot item
 */


public final class Shot   {

    public final Station inStation;                       // In point
    public final Station outStation;                       // Out point
    public boolean reverseTravel;                         // Reverse travel
    /**
     * Fixed at construction; REAL unless the four-argument constructor is used.
     */
    private final TypeShot type;                           // Real / virtual / closure / start shot

    /**
     * In and out stations are copied, so later reassignment of position or color on the caller's
     * objects does not reach this shot.
     */
    public Shot(Station in, Station out) {
        inStation = new Station(in);
        outStation = new Station(out);
        type = TypeShot.REAL;
        reverseTravel = false;
    }

    public Shot(Station in, Station out, boolean isReversed) {
        inStation = new Station(in);
        outStation = new Station(out);
        type = TypeShot.REAL;
        reverseTravel = isReversed;
    }

    public Shot(Station in, Station out, boolean isReversed, TypeShot typeShot) {
        inStation = new Station(in);
        outStation = new Station(out);
        type = typeShot;
        reverseTravel = isReversed;
    }
}
