package com.garribex.ariane.cavelib;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import javafx.concurrent.Task;
import javafx.geometry.Point3D;

/**
 * Task that builds the wall profile of every placed station and the corridors of the 3D model:
 * one tube a shot, whose rings follow the radius shapes of its two stations.
 */
final class BuildProfileCorridorTask extends Task<Void> {

    private final Cave3D cave;      // cave whose profiles and corridors are built
    private final boolean loop;     // closure shots get a corridor too

    BuildProfileCorridorTask(Cave3D cave, boolean loop) {
        this.cave = cave;
        this.loop = loop;
    }

    @Override
    protected Void call() {
        cave.listProfile = new ArrayList<>();
        cave.dicVectors.clear();
        HashSet<Integer> placed = new HashSet<>();
        cave.getListStation().forEach(s -> placed.add(s.IDStation));

        for (Station station : cave.getListStation()) {
            int id = station.IDStation;
            SurveyData data = cave.getDataArray()[id];
            ArrayList<RadiusVector> vectors = new ArrayList<>(data.Shape.RadiusCollection);
            vectors.sort(Comparator.comparingDouble(v -> angleOf(v.getAngle())));
            cave.dicVectors.put(id, vectors);
            // A station reached by a shot faces that shot; a line start faces its first shot, and
            // without any radius it is only a point.
            if (placed.contains(data.getFromID())) {
                cave.computeProfileFrom(data.getFromID(), id);
            } else {
                int next = nextStation(id, placed);
                if (data.Shape.hasNoLength()) {
                    cave.profileToPoint(id, next == -1 ? id : next);
                } else {
                    cave.profileToOpen(id, next == -1 ? id : next);
                }
            }
        }

        ArrayList<Model3D.Corridor> corridors = new ArrayList<>();
        for (SurveyData data : cave.Data) {
            boolean closure = data.getClosureToID() != -1;
            int from = data.getFromID();
            int to = closure ? data.getClosureToID() : data.getID();
            if ((closure && !loop) || !placed.contains(from) || !placed.contains(to)) {
                continue;
            }
            corridors.add(corridor(from, to, data.getAzimut(), placed));
        }

        cave.lock.lock();
        try {
            cave.setCorridors(corridors);
        } finally {
            cave.lock.unlock();
        }
        return null;
    }

    /**
     * Rings from the from-station to the to-station, with radii blended from the two stations'
     * radius shapes. The ring at a station is turned along the bisector of the shots' headings
     * there and tilted by the bend, so corridors meeting there share it; the rings between turn
     * and tilt gradually.
     */
    private Model3D.Corridor corridor(int from, int to, double azimut, HashSet<Integer> placed) {
        Point3D start = place(from);
        Point3D end = place(to);
        Point3D shot = end.subtract(start);
        // The heading is read from the placed ends, so closure shots and corrected positions get
        // theirs too; a vertical shot keeps its surveyed azimuth.
        if (shot.getX() != 0 || shot.getY() != 0) {
            azimut = Math.toDegrees(Math.atan2(shot.getX(), -shot.getY()));
        }
        double heading = Math.toRadians(cave.normalizeAngleFromNorth(azimut));
        Point3D forward = new Point3D(Math.cos(heading), Math.sin(heading), 0);
        Point3D up = new Point3D(0, 0, -1);

        int parent = cave.getDataArray()[from].getFromID();
        int next = nextStation(to, placed);
        Point3D before = placed.contains(parent) ? place(parent) : start.subtract(shot);
        Point3D after = next != -1 ? place(next) : end.add(shot);
        double tiltStart = Cave3D.bendAngle(before, start, end);
        double tiltEnd = Cave3D.bendAngle(start, end, after);
        Point3D forwardStart = bisector(before, start, end, forward);
        Point3D forwardEnd = bisector(start, end, after, forward);

        List<RadiusVector> startVectors = cave.dicVectors.get(from);
        List<RadiusVector> endVectors = cave.dicVectors.get(to);
        Model3D.Corridor corridor = new Model3D.Corridor();
        for (int ring = 0; ring <= cave.rings; ring++) {
            double t = cave.rings == 0 ? 0 : (double) ring / cave.rings;
            Point3D centre = start.add(shot.multiply(t));
            corridor.centreLine.centres.add(centre);
            double tilt = Math.toRadians(tiltStart + (tiltEnd - tiltStart) * t);
            Point3D ringForward = forwardStart.multiply(1 - t).add(forwardEnd.multiply(t)).normalize();
            Point3D right = new Point3D(-ringForward.getY(), ringForward.getX(), 0);
            Point3D ringUp = up.multiply(Math.cos(tilt)).add(ringForward.multiply(Math.sin(tilt)));
            for (int sector = 0; sector < cave.sectors; sector++) {
                double angle = 360.0 * sector / cave.sectors;
                double radius = radiusAt(startVectors, angle) * (1 - t) + radiusAt(endVectors, angle) * t;
                Point3D normal = ringUp.multiply(Math.cos(Math.toRadians(angle))).add(right.multiply(Math.sin(Math.toRadians(angle))));
                corridor.vertices.add(new Model3D.Vertex(centre.add(normal.multiply(radius)), normal));
            }
        }
        // Two triangles a sector between consecutive rings, wound clockwise seen from outside:
        // exportOBJFile reverses them.
        for (int ring = 0; ring < cave.rings; ring++) {
            for (int sector = 0; sector < cave.sectors; sector++) {
                int here = ring * cave.sectors + sector;
                int side = ring * cave.sectors + (sector + 1) % cave.sectors;
                corridor.triangles.add(new Model3D.Triangle(here, here + cave.sectors, side));
                corridor.triangles.add(new Model3D.Triangle(side, here + cave.sectors, side + cave.sectors));
            }
        }
        return corridor;
    }

    /**
     * Position of a station in the first START's frame.
     */
    private Point3D place(int id) {
        Point3D position = cave.positionOf(id);
        return cave.getOffset(cave.findStartOfStation(id), position.getX(), position.getY(), position.getZ());
    }

    /**
     * First placed station surveyed from this one, -1 for none.
     */
    private int nextStation(int id, HashSet<Integer> placed) {
        for (int child : cave.childrenByFrom.getOrDefault(id, new ArrayList<>())) {
            if (cave.getDataArray()[child].getClosureToID() == -1 && placed.contains(child)) {
                return child;
            }
        }
        return -1;
    }

    /**
     * Horizontal direction of the ring at B: the sum of the headings of AB and BC, as
     * computeProfile turns its walls; a vertical leg adds none, and where the sum is 0 the shot's
     * heading is kept.
     */
    private static Point3D bisector(Point3D A, Point3D B, Point3D C, Point3D heading) {
        Point3D sum = flat(B.subtract(A)).add(flat(C.subtract(B)));
        return sum.magnitude() < 1e-9 ? heading : sum.normalize();
    }

    private static Point3D flat(Point3D leg) {
        Point3D horizontal = new Point3D(leg.getX(), leg.getY(), 0);
        return horizontal.magnitude() == 0 ? horizontal : horizontal.normalize();
    }

    /**
     * Radius at an angle, interpolated between the two nearest vectors of a list sorted by angle,
     * across 0 too; 0 for an empty list.
     */
    private static double radiusAt(List<RadiusVector> vectors, double angle) {
        if (vectors == null || vectors.isEmpty()) {
            return 0;
        }
        RadiusVector last = vectors.get(vectors.size() - 1);
        double prevAngle = angleOf(last.getAngle()) - 360;
        double prevLength = last.getLength();
        for (RadiusVector vector : vectors) {
            double vectorAngle = angleOf(vector.getAngle());
            if (vectorAngle >= angle) {
                if (vectorAngle == prevAngle) {
                    return vector.getLength();
                }
                return prevLength + (vector.getLength() - prevLength) * (angle - prevAngle) / (vectorAngle - prevAngle);
            }
            prevAngle = vectorAngle;
            prevLength = vector.getLength();
        }
        RadiusVector first = vectors.get(0);
        double nextAngle = angleOf(first.getAngle()) + 360;
        return prevLength + (first.getLength() - prevLength) * (angle - prevAngle) / (nextAngle - prevAngle);
    }

    /**
     * Angle in [0, 360), as the RadiusVector constructor does not wrap it.
     */
    private static double angleOf(double angle) {
        return ((angle % 360) + 360) % 360;
    }
}
