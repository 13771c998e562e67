package com.garribex.ariane.cavelib;

import java.time.LocalDate;

/**
 * One shot row read from a TRO or DAT file.
 */
final class ShotRow {

    String section;
    LocalDate date;
    String comment;
    String explorer;
    String from;        // from-station name
    String to;          // to-station name
    double length;
    double bearing;
    double inclination; // inclination (TRO: the depth, already negated)
    double left;
    double right;
    double up;
    double down;
    String colour;

    ShotRow() {
    }

    ShotRow(int index, String section, String colour, String explorer, LocalDate date, String from, String to,
      double length, double bearing, double inclination, double left, double right, double up, double down,
      String comment) {
        this.section = section;
        this.colour = colour;
        this.explorer = explorer;
        this.date = date;
        this.from = from;
        this.to = to;
        this.length = length;
        this.bearing = bearing;
        this.inclination = inclination;
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
        this.comment = comment;
    }

    // section, the key the rows are sorted by
    String getSection() {
        return section;
    }
}
