package com.garribex.ariane.cavelib;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point3D;

/**
 * Parts of the 3D model: corridors, their centre lines, vertices and triangles.
 */
final class e {

    /**
     * One corridor: the tube around one shot.
     */
    static final class a_2 {

        final b_2 b = new b_2();                        // centre line of the corridor
        final List<c_2> d = new ArrayList<>();          // vertices, ring after ring
        final List<e_2> e = new ArrayList<>();          // triangles between consecutive rings

        b_2 b() {
            return b;
        }

        List<c_2> d() {
            return d;
        }

        List<e_2> e() {
            return e;
        }
    }

    /**
     * Centre line of a corridor.
     */
    static final class b_2 {

        final List<Point3D> a = new ArrayList<>();      // centre of each ring

        List<Point3D> a() {
            return a;
        }
    }

    /**
     * One vertex of a corridor.
     */
    static final class c_2 {

        final Point3D a;    // position
        final Point3D b;    // unit normal, pointing out of the corridor

        c_2(Point3D position, Point3D normal) {
            a = position;
            b = normal;
        }
    }

    /**
     * One triangle of a corridor.
     */
    static final class e_2 {

        final int a;    // index of the first corner in the corridor's vertices
        final int b;    // index of the second corner
        final int c;    // index of the third corner

        e_2(int first, int second, int third) {
            a = first;
            b = second;
            c = third;
        }
    }
}
