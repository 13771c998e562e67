package com.garribex.ariane.cavelib;

import javafx.geometry.Point3D;

// SKELETON: completed by the 3D model work
final class c_2 extends l {
    c_2(Point3D position, double width, double height, double groundOffset) { }
}
