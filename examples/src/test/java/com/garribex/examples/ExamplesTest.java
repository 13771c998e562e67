/*
 * Runs the CSV export on the sample TML survey, then checks the header, one row per station and
 * station M1's computed coordinates.
 */
package com.garribex.examples;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ExamplesTest {

    @Test
    void csvExportGivesARowPerStationAtItsComputedPosition() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertTrue(Examples.exportCsv("../samples/sample.tml", out));

        List<String> lines = out.toString().lines().collect(Collectors.toList());
        assertEquals("name,x,y,depth", lines.get(0));
        assertEquals(1 + 8, lines.size());
        // M1: 12 m from E0 on azimuth 95, 2 m deeper, so sqrt(12² - 2²) m across; y grows southward
        String[] m1 = lines.stream().filter(line -> line.startsWith("M1,")).findFirst().orElseThrow().split(",");
        double across = Math.sqrt(140);
        // About 11.79 m: azimuth 95 is just past east, so almost all of the horizontal run goes to
        // x.
        assertEquals(across * Math.sin(Math.toRadians(95)), Double.parseDouble(m1[1]), 1e-9);
        // cos 95 is negative, so the negation gives a y of about +1.03.
        assertEquals(-across * Math.cos(Math.toRadians(95)), Double.parseDouble(m1[2]), 1e-9);
        // The depth column reads +2 for the 2 m drop.
        assertEquals(2, Double.parseDouble(m1[3]), 1e-9);
    }
}
