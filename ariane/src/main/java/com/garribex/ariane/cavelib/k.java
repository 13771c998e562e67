package com.garribex.ariane.cavelib;

import java.util.ArrayList;

import javafx.geometry.Point3D;

/**
 * Fast arrays of CaveGeo, indexed by station ID.
 */
final class k {

    ArrayList<Integer> a;                   // IDs of the START stations
    ArrayList<Integer> b;                   // IDs of all stations
    SurveyData[] c;                         // survey data by ID
    int[] d;                                // closure target by ID, -1 for none
    double[] e;                             // shot length by ID
    double[] f;                             // copy of the shot lengths
    final int[] g;                          // START station of each station
    ArrayList<Integer> h;                   // end-of-line stations
    double[] i;                             // distance from exit by ID
    Point3D[] j;                            // loop correction by ID
    int[] k;                                // from-ID by ID, -1 for none
    Point3D[] l;                            // station position by ID
    int m;                                  // highest ID
    ArrayList<ArrayList<Integer>> n;        // real neighbours by ID
    ArrayList<ArrayList<Integer>> o;        // neighbours by ID, closure links included
    int p;                                  // size of the arrays
    SectiontoDrawFast q;                    // shot lines to draw
    boolean r;                              // distances from exit are built
    double s;                               // largest distance from exit

    k(int capacity) {
        g = new int[capacity];
        a = new ArrayList<>();
        h = new ArrayList<>();
        n = new ArrayList<>();
        o = new ArrayList<>();
        q = new SectiontoDrawFast();
    }
}
