package com.garribex.ariane.cavelib;

import java.io.File;
import java.util.ArrayList;

import javafx.geometry.Point3D;

// SKELETON: completed by the 3D model work
class l {
    final ArrayList<Point3D> a = new ArrayList<>();
    final ArrayList<String> b = new ArrayList<>();
    final ArrayList<Point3D> c = new ArrayList<>();
    final ArrayList<IndiceSet> d = new ArrayList<>();
    void a(l child) { }
    void a(double x, double y, double z) { }
    void a(File file) { }
}
