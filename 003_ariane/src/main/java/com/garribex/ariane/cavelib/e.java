package com.garribex.ariane.cavelib;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point3D;

// SKELETON: completed by the 3D model work
final class e {
    static final class a_2 {
        final b_2 b = new b_2();
        final List<c_2> d = new ArrayList<>();
        final List<e_2> e = new ArrayList<>();
        b_2 b() { return b; }
        List<c_2> d() { return d; }
        List<e_2> e() { return e; }
    }
    static final class b_2 {
        final List<Point3D> a = new ArrayList<>();
        List<Point3D> a() { return a; }
    }
    static final class c_2 {
        Point3D a;
        Point3D b;
    }
    static final class e_2 {
        int a, b, c;
    }
}
