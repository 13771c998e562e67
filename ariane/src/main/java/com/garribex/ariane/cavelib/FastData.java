package com.garribex.ariane.cavelib;

import java.util.ArrayList;

import javafx.geometry.Point3D;

/**
 * Fast arrays of CaveGeo, indexed by station ID.
 */
final class FastData {

    ArrayList<Integer> startIds;                     // IDs of the START stations
    ArrayList<Integer> stationIds;                   // IDs of all stations
    SurveyData[] dataById;                           // survey data by ID
    int[] closureToIds;                              // closure target by ID, -1 for none
    double[] shotLengths;                            // shot length by ID
    double[] shotLengthsCopy;                        // copy of the shot lengths
    final int[] startOfStation;                      // START station of each station
    ArrayList<Integer> endStations;                  // end-of-line stations
    double[] distancesFromExit;                      // distance from exit by ID
    Point3D[] loopCorrections;                       // loop correction by ID
    int[] fromIds;                                   // from-ID by ID, -1 for none
    Point3D[] positions;                             // station position by ID
    int highestId;                                   // highest ID
    ArrayList<ArrayList<Integer>> realNeighbours;    // real neighbours by ID
    ArrayList<ArrayList<Integer>> neighbours;        // neighbours by ID, closure links included
    int arraySize;                                   // size of the arrays
    SectiontoDrawFast linesToDraw;                   // shot lines to draw
    boolean distancesBuilt;                          // distances from exit are built
    double maxDistanceFromExit;                      // largest distance from exit

    FastData(int capacity) {
        startOfStation = new int[capacity];
        startIds = new ArrayList<>();
        endStations = new ArrayList<>();
        realNeighbours = new ArrayList<>();
        neighbours = new ArrayList<>();
        linesToDraw = new SectiontoDrawFast();
    }
}
