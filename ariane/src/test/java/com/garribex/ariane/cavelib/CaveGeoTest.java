/*
 * Tests CaveFile's survey geometry on small caves built with addStation. It covers where
 * buildDisplayData places stations, how loops are found, measured, closed and reset, shortest ways
 * and gas, the distance tasks, reported errors, and DensityGraph's simulated stations and cells.
 * add fills the other addStation arguments with fixed values, and a longitude of n /
 * METERS_PER_DEGREE puts an entrance n metres east of one at 0. position and assertNear also serve
 * CaveFileTest.
 */
package com.garribex.ariane.cavelib;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.geometry.Point3D;
import javafx.scene.paint.Color;

import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.random.Well19937c;
import org.apache.commons.math3.stat.descriptive.moment.StandardDeviation;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CaveGeoTest {

    static final String START = TypeShot.START.name();
    static final String REAL = TypeShot.REAL.name();
    /**
     * 40 075 160 m around the equator over 360 degrees gives about 111 320 m per degree.
     */
    static final double METERS_PER_DEGREE = 40075160 / 360.0;

    @BeforeAll
    static void startToolkit() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by another test class
        }
    }

    /**
     * depth is the new station's own depth, so the horizontal reach follows from the length and
     * the depth change. add returns the ID that addStation gives.
     */
    static int add(CaveFile cave, String name, double azimut, double length, double depth, int from, String type, double longitude) {
        return cave.addStation("S1", "", LocalDate.of(2024, 1, 1), name, azimut, length, 0, depth, from, -1, type, Color.RED,
                longitude, 0, 0, 0, 0, 0, "", ProfileType.VERTICAL.name(), false);
    }

    static Point3D position(CaveFile cave, int id) {
        return cave.getListStation().stream().filter(s -> s.IDStation == id).findFirst().get().position;
    }

    static void assertNear(Point3D expected, Point3D actual) {
        assertTrue(expected.distance(actual) < 1e-6, expected + " != " + actual);
    }

    // A square loop 10 m below the entrance's level: a0 (0,0) a1 (10,0) a2 (10,10) a3 (0,10) a4 (0,1),
    // closed from a4 to a0 (id 6), and a dead end a5 (15,10) off a2.
    static CaveFile loopCave() {
        CaveFile cave = new CaveFile();
        cave.Unit = "m";
        // Every station is at depth 10, so each shot is level and runs its whole length in the
        // plane.
        int a0 = add(cave, "a0", 0, 0, 10, -1, START, 0);
        int a1 = add(cave, "a1", 90, 10, 10, a0, REAL, 0);
        int a2 = add(cave, "a2", 180, 10, 10, a1, REAL, 0);
        int a3 = add(cave, "a3", 270, 10, 10, a2, REAL, 0);
        // 9 m north of a3 leaves a4 at (0,1), 1 m short of a0.
        int a4 = add(cave, "a4", 0, 9, 10, a3, REAL, 0);
        add(cave, "a5", 90, 5, 10, a2, REAL, 0);
        // The closure gets ID 6, after the six stations numbered 0 to 5.
        cave.addClosing(a4, a0);
        cave.buildDisplayData(false);
        return cave;
    }

    @Test
    void buildDisplayDataPlacesStationsEndsAndEntrances() {
        CaveFile cave = new CaveFile();
        cave.Unit = "m";
        int e1 = add(cave, "E1", 0, 0, 0, -1, START, 0);
        int a = add(cave, "A", 90, 10, 6, e1, REAL, 0);
        int e2 = add(cave, "E2", 0, 0, 0, -1, START, 50 / METERS_PER_DEGREE);
        int b = add(cave, "B", 180, 5, 3, e2, REAL, 50 / METERS_PER_DEGREE);
        cave.buildDisplayData(false);

        // A is 6 m down a 10 m shot, so it lies sqrt(100 - 36) = 8 m east.
        assertNear(new Point3D(8, 0, 6), position(cave, a));
        assertEquals(List.of(a, b), cave.getListEndStations().stream().sorted().collect(Collectors.toList()));
        assertEquals(8 / METERS_PER_DEGREE, cave.stationGeolocation[a].longitude, 1e-12);
        assertEquals(-6, cave.stationGeolocation[a].altitude, 1e-12);
        assertEquals(e2, cave.findStartOfStation(b));
        Point3D local = position(cave, b);
        // getOffset moves B's position, local to E2, into E1's frame. E2 is 50 m east, and B's 5 m
        // shot south with a depth of 3 reaches 4 m, giving (50, 4, 3).
        assertNear(new Point3D(50, 4, 3), cave.getOffset(e2, local.getX(), local.getY(), local.getZ()));
    }

    @Test
    void loopIsFoundMeasuredClosedAndReset() {
        CaveFile cave = loopCave();
        cave.buildLoop();
        cave.fillLoopErrorPercentage();
        assertEquals(1, cave.listLoop.size());
        Loop loop = cave.listLoop.get(0);
        assertEquals("L", loop.typeLoop);
        assertEquals(List.of(0, 1, 2, 3, 4), loop.pathStations.stream().map(s -> s.IDStation).sorted().collect(Collectors.toList()));
        // The 1 m misclosure over a loop of 10 + 10 + 10 + 9 = 39 m is 100 / 39 percent.
        assertEquals(100.0 / 39, loop.errorPercent, 1e-9);

        cave.closeLoop(6);
        cave.buildDisplayData(true);
        // After closing, a4 meets a0. a2, 20 m along the 39 m loop, moves north by 20/39 of the 1
        // m gap.
        assertNear(position(cave, 0), position(cave, 4));
        assertNear(new Point3D(10, 10 - 20.0 / 39, 10), position(cave, 2));

        cave.resetCorrection();
        cave.buildDisplayData(true);
        // The reset puts a4 back at its surveyed (0,1).
        assertNear(new Point3D(0, 1, 10), position(cave, 4));
    }

    @Test
    void closureBetweenTwoEntrancesIsACrossLoop() {
        CaveFile cave = new CaveFile();
        cave.Unit = "m";
        int e1 = add(cave, "E1", 0, 0, 0, -1, START, 0);
        int a = add(cave, "A", 90, 10, 0, e1, REAL, 0);
        int e2 = add(cave, "E2", 0, 0, 0, -1, START, 10 / METERS_PER_DEGREE);
        int b = add(cave, "B", 0, 2, 0, e2, REAL, 10 / METERS_PER_DEGREE);
        // A is 10 m east of E1, E2 is 10 m east of E1, and B is 2 m north of E2, so the closure
        // spans 2 m between two networks.
        cave.addClosing(a, b);
        cave.buildDisplayData(false);
        cave.buildLoop();
        cave.fillLoopErrorPercentage();

        // No shots join E1's network to E2's, so getShortestWay finds no way from A to B.
        assertFalse(cave.getShortestWay(a, b).isPresent());
        assertEquals("C", cave.listLoop.get(0).typeLoop);
        // 2 m apart, 10 m and 2 m from their entrances
        assertEquals(2.0 / 12 * 100, cave.listLoop.get(0).errorPercent, 1e-3);
    }

    @Test
    void shortestWayAndGasFollowTheShots() {
        CaveFile cave = loopCave();
        // The way is 5 + 10 + 10 = 25 m. The gas is 2.5 min at 20 l/min times 2, which gives 100.
        cave.buildNeighbourNodesReal();
        // a5 > a2 > a1 > a0, the closure being no passage
        assertEquals(25, cave.getShortestWay(5, 0).getAsDouble(), 1e-9);
        // 25 m at 10 m/min, 2 bar at 10 m, 20 l/min
        assertEquals(100, cave.getShortestWayGas(5, 0, 20, 10).getAsDouble());
    }

    @Test
    void distanceTasksFromExitAndEndOfLine() throws Exception {
        CaveFile cave = loopCave();
        cave.initTaskBuildFastDistancefromExit();
        new Thread(cave.buildFastDistancefromExitTask).start();
        cave.buildFastDistancefromExitTask.get();
        // a4 is the entrance by its closure, so a3 is 9 m out and a2 19 m
        assertEquals(List.of(0.0, 10.0, 19.0, 9.0, 0.0, 24.0),
                List.of(0, 1, 2, 3, 4, 5).stream().map(cave::getDistanceFromExit).collect(Collectors.toList()));
        // a5 gets a2's 19 plus its own 5 m, the largest value.
        assertEquals(24, cave.getMaxdistanceFromExit());

        // E2's walk shortens the ways that E1's walk had made longest
        CaveFile two = new CaveFile();
        two.Unit = "m";
        // Arguments are evaluated before the call, so each inner add runs first: E1 gets 0, A 1,
        // A2 2, E2 3 and B 4. A2 stands 20 m east; B stands 5 m west of E2, at 25, so the closure
        // spans 5 m.
        int e1 = add(two, "E1", 0, 0, 0, -1, START, 0);
        int a2 = add(two, "A2", 90, 10, 0, add(two, "A", 90, 10, 0, e1, REAL, 0), REAL, 0);
        int b = add(two, "B", 270, 5, 0, add(two, "E2", 0, 0, 0, -1, START, 30 / METERS_PER_DEGREE), REAL, 30 / METERS_PER_DEGREE);
        two.addClosing(a2, b);
        two.buildDisplayData(false);
        two.initTaskBuildFastDistancefromExit();
        new Thread(two.buildFastDistancefromExitTask).start();
        two.buildFastDistancefromExitTask.get();
        // A2 gets the same 5 as B, so crossing the closure adds nothing, while A stays 10 m from
        // E1.
        assertEquals(List.of(0.0, 10.0, 5.0, 0.0, 5.0), List.of(0, 1, 2, 3, 4).stream().map(two::getDistanceFromExit).collect(Collectors.toList()));
        assertEquals(10, two.getMaxdistanceFromExit());

        CaveFile eol = loopCave();
        eol.initTaskBuildEOLDistance();
        new Thread(eol.buildEOLDistanceTask).start();
        eol.buildEOLDistanceTask.get();
        assertEquals(List.of(5), eol.getListEndStations());
        // 25 = 5 + 10 + 10 along a5, a2, a1, a0, where the exit task above gave a5 24.
        assertEquals(25, eol.getDistanceFromExit(5), 1e-9);
        assertEquals(25, eol.getMaxdistanceFromExit(), 1e-9);
    }

    @Test
    void addStationClosingAndReportedErrors() {
        CaveFile cave = new CaveFile();
        cave.Unit = "m";
        int s = add(cave, "E", 0, 0, 0, -1, START, 0);
        int a = add(cave, "A", 0, 5, 3, s, REAL, 0);
        // A 2 m shot cannot descend the 6 m from A's depth of 3 to 9, so buildDisplayData throws.
        int tooDeep = add(cave, "B", 0, 2, 9, a, REAL, 0);
        assertEquals(List.of(0, 1, 2), List.of(s, a, tooDeep));
        assertThrows(RuntimeException.class, () -> cave.buildDisplayData(false));

        cave.addClosing(a, s);
        // The closure is the fourth entry, after the three stations.
        SurveyData closure = cave.Data.get(3);
        assertEquals(List.of(a, s, 0.0), List.of(closure.getFromID(), closure.getClosureToID(), closure.getLength()));
        assertEquals(TypeShot.VIRTUAL.name(), closure.getType());
        int orphan = add(cave, "C", 0, 2, 0, 42, REAL, 0);

        // Each description starts with "Station " and the ID. The substring cuts that off and the
        // ID is put back in front, so each expected string is the ID followed by the rest.
        assertEquals(List.of(tooDeep + " length incoherent with depth variation", orphan + " comes from unknown station"),
                cave.reportError().stream().map(e -> e.getStationID() + e.getDescription().substring(("Station " + e.getStationID()).length()))
                        .collect(Collectors.toList()));
    }

    @Test
    void simulatedStationWithoutNoiseStandsAtItsPosition() {
        CaveFile cave = loopCave();
        cave.buildNeighbourNodesReal();
        int[] prev = new int[cave.getHighestID() + 2];
        cave.getShortestWayToExit(5, prev);
        List<DataStationFast> way = cave.buildWayFromArray(0, 5, prev);
        assertEquals(4, way.size());
        // With null for each distribution, the simulated walk along the way lands on a5's own
        // position.
        assertNear(position(cave, 5), DensityGraph.getPositionSimulatedStation(way, position(cave, 0), null, null, null));

        // noise is kept on a shot 50 m down as on one at the surface
        NormalDistribution length = new NormalDistribution(new Well19937c(1), 0, 0.1, 1e-9);
        // The fixed seeds make the 2000 draws the same on every run.
        NormalDistribution azimut = new NormalDistribution(new Well19937c(2), 0, 5, 1e-9);
        NormalDistribution depth = new NormalDistribution(new Well19937c(3), 0, 0.2, 1e-9);
        // One 10 m shot toward 90 degrees, from a start at depth 50 down to 52.
        List<DataStationFast> deep = List.of(new DataStationFast(10, 90, 52));
        double[] x = IntStream.range(0, 2000)
                .mapToDouble(n -> DensityGraph.getPositionSimulatedStation(deep, new Point3D(0, 0, 50), length, azimut, depth).getX()).toArray();
        assertTrue(new StandardDeviation().evaluate(x) > 0.5);
    }

    static List<String> cells(DensityGraph graph) {
        return graph.getCells().stream().map(c -> c.getCenterX() + "," + c.getCenterY() + ":" + c.getCount()).collect(Collectors.toList());
    }

    @Test
    void densityGraphCountsStationsAndResizeKeepsEveryCount() {
        DensityGraph graph = new DensityGraph(new Point2D(0, 0), 1, 2);
        graph.addSimulatedStation(new Point2D(0.2, 0.1));
        graph.addSimulatedStation(new Point2D(-0.3, 0.4));
        graph.addSimulatedStation(new Point2D(2.1, 0));
        graph.addSimulatedStation(new Point2D(0, 0.8));
        // The counts fit cells of size 1 centred on whole numbers. The first two points share the
        // cell at (0,0), (2.1,0) falls in the one at (2,0), and (0,0.8) in the one at (0,1).
        assertEquals(List.of(2, 1, 1), graph.getCells().stream().map(DensityCell::getCount).collect(Collectors.toList()));

        graph.resize();
        assertTrue(graph.getCells().size() <= 2);
        assertEquals(2, graph.gridSize);
        assertEquals(4, graph.getCells().stream().mapToInt(DensityCell::getCount).sum());

        // blocks are counted in steps from the center, on both of its sides, and stay on the grid of later stations
        DensityGraph offCenter = new DensityGraph(new Point2D(0.5, 0.5), 1, 1);
        offCenter.addSimulatedStation(new Point2D(0.5, 0.5));
        offCenter.addSimulatedStation(new Point2D(1.5, 0.5));
        offCenter.resize();
        // After the resize, both points count in the one block centred on the graph's centre
        // (0.5,0.5).
        assertEquals(List.of("0.5,0.5:2"), cells(offCenter));
        DensityGraph bothSides = new DensityGraph(new Point2D(0, 0), 1, 1);
        bothSides.addSimulatedStation(new Point2D(-1, 0));
        bothSides.addSimulatedStation(new Point2D(1, 0));
        bothSides.resize();
        bothSides.addSimulatedStation(new Point2D(0.9, 0));
        // -1 and 1 share the block centred on 0 after the resize, and 0.9, added later, lands in
        // it too, for a count of 3.
        assertEquals(List.of("0.0,0.0:3"), cells(bothSides));

        DensityGraph merged = new DensityGraph(new Point2D(0, 0), 1, 4);
        DensityGraph other = new DensityGraph(new Point2D(0, 0), 1, 4);
        for (int n = 0; n < 3; n++) {
            merged.addSimulatedStation(new Point2D(0, 0));
        }
        other.addSimulatedStation(new Point2D(0, 0));
        other.addSimulatedStation(new Point2D(0, 0));
        other.addSimulatedStation(new Point2D(1, 0));
        // Counts of matching cells add up: 3 + 2 at the origin, and 1 at (1,0).
        assertEquals(List.of("0.0,0.0:5", "1.0,0.0:1"), cells(merged.merge(other)));
    }
}
