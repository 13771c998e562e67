/*
 * Approximates arccos from a table of 1001 values over [0, 1], filled on the first call; for
 * negative inputs it uses acos(-x) = π − acos(x).
 */
package com.garribex.ariane.tools;

import java.util.stream.IntStream;

import org.apache.commons.math3.util.FastMath;

public final class FastACos {

    private static final int STEPS = 1000;
    private static final double[] ACOS_TABLE = new double[STEPS+1];
    private static boolean initialized = false;
    
    private static void init() {
        IntStream.rangeClosed(0, STEPS).forEach(i -> ACOS_TABLE[i] = FastMath.acos((double)i/STEPS));
        initialized = true;
    }
    
    public static double get(double d) {
        if (!initialized) {
           init();
        }
        // Rounds |d| to the nearest thousandth to pick a table entry. For example, 0.5004 gives
        // index 500, so the result is acos(0.5).
        final double result = ACOS_TABLE[(int) Math.round(Math.abs(d)*STEPS)];
        return Math.signum(d)>=0?result:Math.PI-result;
    }
    
}
