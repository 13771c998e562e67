package com.garribex.ariane.cavelib;

// SKELETON: completed by the 3D model work
final class d_2 extends l {
    d_2(double width, double depth) { }
}
