package com.garribex.ariane.cavelib;

import javafx.geometry.Point3D;

/**
 * OBJ group of the base plate: a flat rectangle of width by depth at depth 0, centred on the
 * first START.
 */
final class BasePlate extends ObjGroup {

    BasePlate(double width, double depth) {
        addPlate(new Point3D(0, 0, 0), width, depth);
    }
}
