package com.garribex.ariane.cavelib;

import javafx.geometry.Point3D;

    /**
     * Description:
     * represents a Profile and the shot it represents
     */

public final class Profile {

    /**
     * Station the profile hangs on; fromID and toID give the shot it stands for.
     */
    public int IDStation;   // Point to which the profile is attached
    public int fromID;
    public int toID;

    /**
     * Wall points in 3D, null until assigned.
     */
    public Point3D leftWall;
    public Point3D rightWall;
    public Point3D roofWall;
    public Point3D bottomWall;

}
