/*
 * Mutable pair of an error message and a station ID. CaveSurvey.reportError builds one per failed
 * check, holding the ID of the station being checked.
 */
package com.garribex.ariane.cavelib;

/**
 * DataError Class
 * Class to check error in Data
 *
 */
public final class DataError {

    private String description;
    private int stationID;

    public DataError(String description, int stationID){
        this.description = description;
        this.stationID = stationID;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getStationID() {
        return stationID;
    }

    public void setStationID(int stationID) {
        this.stationID = stationID;
    }
}
