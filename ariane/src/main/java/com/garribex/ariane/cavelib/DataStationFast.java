package com.garribex.ariane.cavelib;

/**
 * DataStationFast Class
 * Some data for millions sample when using simulation
 *
 */
public final class DataStationFast {

    /**
     * Minimal per-shot data, so simulations looping over many samples avoid full SurveyData
     * objects.
     */
    public final double length;
    public final double angle;
    public final double depth;

    public DataStationFast(double length, double angle, double depth){
        this.length = length;
        this.angle = angle;
        this.depth = depth;
    }
}
