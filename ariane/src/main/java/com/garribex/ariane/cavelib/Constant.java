/*
 * Shared constants: a station cap, a seven-colour hex palette, the -1 marker for undefined values,
 * meter and feet conversion factors and units, spline values and a minimum wall distance. All
 * fields are static final.
 */
package com.garribex.ariane.cavelib;

import com.garribex.ariane.tools.Unit;

/**
 * Constant for Ariane
 *
 */
public final class Constant {

    public static final int MAX_STATIONS = 50000;
    public static final String[] PREDEFINED_COLOR = { "#777777", "#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#FF00FF", "#00FFFF"};
    public static final int NOT_DEFINED = -1;
    // Unit Conversion
    // ******************
    public static final double CONVERT_FT_M = 0.3048;
    /**
     * Close to 1/0.3048 but not exact: 0.3048 × 3.28083989 is about 0.99999999.
     */
    public static final double CONVERT_M_FT = 3.28083989;
    public static final Unit METERUNIT = new Unit("Meter","m");
    public static final Unit FEETUNIT = new Unit( "Feet","ft");

    // Spline constant
    public static final double SPLINE_TENSION = 0.5;
    public static final double SPLINE_TOLERANCE_PERCENT = 2;
    public static final double SPLINE_TOLERANCE = 0.05;

    // Wall Construction
    public static final double MIN_DISTANCE_WALL = 0.1;
}
