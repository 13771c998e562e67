package com.garribex.ariane.cavelib;

import java.time.LocalDate;

/**
 * One shot row read from a TRO or DAT file.
 */
final class m {

    String a;           // section
    LocalDate b;        // date
    String c;           // comment
    String d;           // explorer
    String e;           // from-station name
    String f;           // to-station name
    double g;           // length
    double h;           // bearing
    double i;           // inclination (TRO: the depth, already negated)
    double j;           // left
    double k;           // right
    double l;           // up
    double m;           // down
    String n;           // colour

    m() {
    }

    m(int index, String section, String colour, String explorer, LocalDate date, String from, String to,
      double length, double bearing, double inclination, double left, double right, double up, double down,
      String comment) {
        a = section;
        n = colour;
        d = explorer;
        b = date;
        e = from;
        f = to;
        g = length;
        h = bearing;
        i = inclination;
        j = left;
        k = right;
        l = up;
        m = down;
        c = comment;
    }

    // section, the key the rows are sorted by
    String a() {
        return a;
    }
}
