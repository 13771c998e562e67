/*
 * Immutable point built from latitude, longitude and optional altitude, with latitude passed
 * first. Altitude defaults to 0, and the no-argument form is all zeros.
 */
package com.garribex.ariane.tools;

public final class Location{
    
    public final double longitude;
    public final double latitude;
    public final double altitude;
    
    public Location(){
        this.longitude = 0.0;
        this.latitude = 0.0;
        this.altitude = 0.0;
    }
    
    public Location(double lat,double lon,double alt){
        this.longitude = lon;
        this.latitude = lat;
        this.altitude = alt;
    }
    
    public Location(double lat,double lon){
        this.longitude = lon;
        this.latitude = lat;
        this.altitude = 0.0;
    }
    
    /**
     * Compares all three doubles exactly, so values that differ only by rounding are not the same;
     * the result is a boxed Boolean.
     */
    Boolean isSameAs(Location loc) {
        return this.longitude == loc.longitude
                && this.latitude == loc.latitude
                && this.altitude == loc.altitude;
    }
    
}
