package com.garribex.ariane.cavelib;

import java.util.ArrayList;

/**
 * Storage for one way through the survey: its stations and the shots between them.
 */
public class Way {

    public ArrayList<Shot> pathShots = new ArrayList<>();          // Shots along the way
    public ArrayList<Station> pathStations = new ArrayList<>();    // Stations along the way
    public int ID;                                                 // ID of the way, -1 for none

    /**
     * A station that is not on the way gives an empty station (ID -1).
     */
    public Station findStationInPathByID(int IDStation) {
        return pathStations.stream().filter(s -> s.IDStation == IDStation).findFirst().orElse(new Station());
    }
}
