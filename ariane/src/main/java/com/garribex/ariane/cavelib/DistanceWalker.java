package com.garribex.ariane.cavelib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Walker of the distances from exit: from one START, the least distance along the survey to each
 * station it reaches through the neighbours with closure links. A queue replaces recursion, so a
 * survey of any depth is walked.
 */
final class DistanceWalker {

    private final CaveGeo cave;         // cave whose fast arrays are filled
    private final double startDistance; // distance already walked at the first station
    private final int stationId;        // first station of the walk
    private final int startId;          // START station the walk comes from

    DistanceWalker(CaveGeo cave, double distance, int stationId, int startId) {
        this.cave = cave;
        this.startDistance = distance;
        this.stationId = stationId;
        this.startId = startId;
    }

    /**
     * A station keeps the least distance of every walk, so several STARTs share the array.
     */
    void walk() {
        FastData fastData = cave.fastData;
        PriorityQueue<double[]> queue = new PriorityQueue<>((p, q) -> Double.compare(p[0], q[0]));
        if (startDistance < fastData.distancesFromExit[stationId]) {
            fastData.distancesFromExit[stationId] = startDistance;
        }
        queue.add(new double[]{fastData.distancesFromExit[stationId], stationId});
        while (!queue.isEmpty()) {
            double[] current = queue.poll();
            int station = (int) current[1];
            if (current[0] > fastData.distancesFromExit[station]) {
                continue;
            }
            ArrayList<Integer> neighbours = fastData.neighbours.get(station);
            for (int next : neighbours) {
                double distance = current[0] + shotLength(fastData, station, next);
                if (distance < fastData.distancesFromExit[next]) {
                    fastData.distancesFromExit[next] = distance;
                    queue.add(new double[]{distance, next});
                }
            }
        }
        // The largest distance is taken once the walk has lowered what it could, so a later START
        // that shortens the ways leaves no larger value behind.
        fastData.maxDistanceFromExit = Arrays.stream(fastData.distancesFromExit).filter(distance -> distance < Double.MAX_VALUE).max().orElse(0);
    }

    /**
     * A shot counts the length of its to-station; a closure link between two stations counts 0.
     */
    private static double shotLength(FastData fastData, int from, int to) {
        if (fastData.fromIds[to] == from && fastData.closureToIds[to] == -1) {
            return fastData.shotLengths[to];
        }
        if (fastData.fromIds[from] == to && fastData.closureToIds[from] == -1) {
            return fastData.shotLengths[from];
        }
        return 0;
    }
}
