package com.garribex.ariane.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class Cave3DTest {

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> {});
        } catch (IllegalStateException alreadyStarted) {
            // started by another test
        }
    }

    /**
     * A START, a 10 m shot east with up 1, down 2, left 3, right 4, a shot north 3 m deeper, and
     * a closure shot back to the START.
     */
    private static CaveFile survey() {
        CaveFile cave = new CaveFile();
        cave.Unit = Constant.METERUNIT.getSymbol();
        LocalDate day = LocalDate.of(2020, 1, 1);
        int start = cave.addStation("S", "", day, "A0", 0, 0, 0, 0, -1, -1, "START", Color.RED, 10, 45, 0, 0, 0, 0, "", "VERTICAL", false);
        int east = cave.addStation("S", "", day, "A1", 90, 10, 0, 0, start, -1, "REAL", Color.RED, 0, 0, 1, 2, 3, 4, "", "VERTICAL", false);
        int north = cave.addStation("S", "", day, "A2", 0, 5, 0, 3, east, -1, "REAL", Color.RED, 0, 0, 1, 1, 1, 1, "", "VERTICAL", false);
        cave.addClosing(north, start);
        cave.buildDisplayData(false);
        cave.setSlices(8, 2);
        return cave;
    }

    private static void runTask(CaveFile cave, boolean loop) throws Exception {
        cave.initBuildListProfileTask(loop);
        new Thread(cave.buildListProfileCorridorTask).start();
        cave.buildListProfileCorridorTask.get();
    }

    @Test
    void corridorsFollowTheShotsAndTheObjFileIsWhole(@TempDir Path dir) throws Exception {
        CaveFile cave = survey();
        runTask(cave, false);
        assertEquals(3, cave.listProfile.size());
        List<Model3D.Corridor> corridors = cave.getCorridors();
        assertEquals(2, corridors.size());

        // Last ring of the first corridor stands at A1, 10 m east: up, right, down, left at
        // sectors 0, 2, 4, 6, right being south-east at the bend from east to north; the second
        // corridor starts on that same ring.
        Point3D station = new Point3D(10, 0, 0);
        List<Model3D.Vertex> vertices = corridors.get(0).getVertices();
        double[] lrud = {1, 4, 2, 3};
        for (int i = 0; i < 4; i++) {
            assertEquals(lrud[i], vertices.get(16 + 2 * i).position.distance(station), 1e-6);
        }
        assertEquals(0, vertices.get(18).position.distance(10 + Math.sqrt(8), Math.sqrt(8), 0), 1e-6);
        for (int i = 0; i < 8; i++) {
            assertEquals(0, vertices.get(16 + i).position.distance(corridors.get(1).getVertices().get(i).position), 1e-9);
        }
        assertEquals(0, vertices.get(0).position.distance(0, 0, 0), 1e-6);
        // a vertical pitch bends by its whole slope, and a level pair not at all
        assertEquals(-90, Cave3D.bendAngle(Point3D.ZERO, new Point3D(0, 0, -10), new Point3D(0, 0, -20)));
        assertEquals(0, Cave3D.bendAngle(Point3D.ZERO, new Point3D(1, 0, 0), new Point3D(0, 3, 0)));

        File obj = dir.resolve("cave.obj").toFile();
        cave.exportOBJFile(obj, new BitSet());
        List<Point3D> v = new ArrayList<>(), vn = new ArrayList<>();
        int f = 0;
        for (String line : Files.readAllLines(obj.toPath())) {
            String[] t = line.split(" ");
            Point3D read = t[0].equals("f") ? null : new Point3D(Double.parseDouble(t[1]), Double.parseDouble(t[2]), Double.parseDouble(t[3]));
            if (t[0].equals("v")) {
                assertEquals(7, t.length);
                v.add(read);
            } else if (t[0].equals("vn")) {
                vn.add(read);
            } else {
                assertEquals("f", t[0]);
                assertEquals(4, t.length);
                Point3D[] corners = new Point3D[3];
                Point3D normal = null;
                for (int i = 1; i < 4; i++) {
                    String[] pair = t[i].split("//");
                    int vi = Integer.parseInt(pair[0]), ni = Integer.parseInt(pair[1]);
                    assertTrue(vi >= 1 && vi <= v.size() && ni >= 1 && ni <= vn.size(), line);
                    corners[i - 1] = v.get(vi - 1);
                    normal = vn.get(ni - 1);
                }
                // counter-clockwise seen from the side the normals point to, or flat at the START
                assertTrue(corners[1].subtract(corners[0]).crossProduct(corners[2].subtract(corners[0])).dotProduct(normal) >= 0, line);
                f++;
            }
        }
        // x east, y up, z south: A2, 4 m north of A1 and 3 m deeper, is the centre of the last ring
        Point3D centre = v.subList(40, 48).stream().reduce(Point3D.ZERO, Point3D::add).multiply(1 / 8.0);
        assertEquals(0, centre.distance(10, -3, -4), 1e-5);
        // 2 corridors of 3 rings of 8, then 2 markers and the plate of 4 corners each
        assertEquals(2 * 24 + 3 * 4, v.size());
        assertEquals(v.size(), vn.size());
        assertEquals(2 * 2 * 16 + 3 * 2, f);
    }

    @Test
    void closureShotsGetACorridorOnlyWithLoop() throws Exception {
        CaveFile cave = survey();
        runTask(cave, true);
        assertEquals(3, cave.getCorridors().size());
        // The closure corridor runs from A2 back to the START
        Point3D end = cave.getCorridors().get(2).getCentreLine().getCentres().get(2);
        assertEquals(0, end.magnitude(), 1e-6);
    }
}
