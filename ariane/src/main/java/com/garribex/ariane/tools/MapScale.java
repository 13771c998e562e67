/*
 * Holds one mutable scale value next to a fixed set of named scale denominators from 100 to
 * 1,000,000. The shown code does not link the constants to the stored value.
 */
package com.garribex.ariane.tools;

public class MapScale {
        
        /**
         * Each constant's name gives its value, for example SCALE25000 equals 25000.
         */
        static public final double SCALE100 = 100;
        static public final double SCALE200 = 200;
        static public final double SCALE250 = 250;
        static public final double SCALE300 = 300;
        static public final double SCALE500 = 500;
        static public final double SCALE1000 = 1000;
        static public final double SCALE5000 = 5000;
        static public final double SCALE10000 = 10000;
        static public final double SCALE20000 = 20000;
        static public final double SCALE25000 = 25000;
        static public final double SCALE50000 = 50000;
        static public final double SCALE100000 = 100000;
        static public final double SCALE250000 = 250000;
        static public final double SCALE500000 = 500000;
        static public final double SCALE1000000 = 1000000;
        /**
         * Starts at 0.0 until setValue is called, and setValue takes any double without a range
         * check.
         */
        private double value;
        
        public double getValue() {
            return value;
        }

        public void setValue(double value) {
            this.value = value;
        }
    
}
