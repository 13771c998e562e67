/*
 * Holds one survey station: an ID, a 3D position, a plane position, a name, color, section, start
 * ID and lock flag. Shot copies its two stations through the copy constructor, so each shot gets
 * its own Station objects that share the point and color values.
 */
package com.garribex.ariane.cavelib;

import com.garribex.cavelib.api.StationInterface;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

public final class Station implements StationInterface {
    public final int IDStation;
    public  Point3D position;
    private final Point2D planePosition;
    public final String name;
    public Color color;
    public int IDStart;
    public final String section;
    public final boolean locked;
    public Station() {
        // -1 marks a station without an ID; color stays null and IDStart stays 0.
        IDStation                    = -1;
        position                     = new Point3D(0.0, 0.0, 0.0);
        name                         = "";
        section                      = "";
        locked                       = false;
        planePosition                = new Point2D(0.0, 0.0);
    }
    public Station(int _ID,
                   double _x, double _y, double _z,
                   String _name,
                   Color _color,
                   int _IDStr,
                   String _section,
                   boolean _locked,
                   Point2D _planePosition) {
        IDStation           = _ID;
        position            = new Point3D(_x, _y, _z );
        name                = _name;
        color               = _color;
        IDStart             = _IDStr;
        section             = _section;
        locked              = _locked;
        planePosition       = _planePosition;
    }
    /**
     * Copies field by field and reuses the same Point3D, Point2D and Color references. These
     * JavaFX types are immutable, and position changes only by assigning a new point, which leaves
     * the source station untouched.
     */
    public Station(Station in) {
        IDStation           = in.IDStation;
        position            = in.position;
        name                = in.name;
        color               = in.color;
        IDStart             = in.IDStart;
        section             = in.section;
        locked              = in.locked;
        planePosition       = in.planePosition;
    }
}
