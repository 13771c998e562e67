package com.garribex.ariane.cavelib;

import javafx.geometry.Point3D;

/**
 * OBJ group marking a corridor: a flat rectangle of width by height, groundOffset deeper than
 * position (a negative offset puts it above).
 */
final class CorridorMark extends ObjGroup {

    CorridorMark(Point3D position, double width, double height, double groundOffset) {
        addPlate(position.add(0, 0, groundOffset), width, height);
    }
}
