package com.garribex.ariane.cavelib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.PriorityQueue;

/**
 * Walker of the distances from exit: from one START, the least distance along the survey to each
 * station it reaches through the neighbours with closure links. A queue replaces recursion, so a
 * survey of any depth is walked.
 */
final class o {

    private final CaveGeo a;    // cave whose fast arrays are filled
    private final double b;     // distance already walked at the first station
    private final int c;        // first station of the walk
    private final int d;        // START station the walk comes from

    o(CaveGeo cave, double distance, int stationId, int startId) {
        a = cave;
        b = distance;
        c = stationId;
        d = startId;
    }

    /**
     * A station keeps the least distance of every walk, so several STARTs share the array.
     */
    void a() {
        k fastData = a.fastData;
        PriorityQueue<double[]> queue = new PriorityQueue<>((p, q) -> Double.compare(p[0], q[0]));
        if (b < fastData.i[c]) {
            fastData.i[c] = b;
        }
        queue.add(new double[]{fastData.i[c], c});
        while (!queue.isEmpty()) {
            double[] current = queue.poll();
            int station = (int) current[1];
            if (current[0] > fastData.i[station]) {
                continue;
            }
            ArrayList<Integer> neighbours = fastData.o.get(station);
            for (int next : neighbours) {
                double distance = current[0] + shotLength(fastData, station, next);
                if (distance < fastData.i[next]) {
                    fastData.i[next] = distance;
                    queue.add(new double[]{distance, next});
                }
            }
        }
        // The largest distance is taken once the walk has lowered what it could, so a later START
        // that shortens the ways leaves no larger value behind.
        fastData.s = Arrays.stream(fastData.i).filter(distance -> distance < Double.MAX_VALUE).max().orElse(0);
    }

    /**
     * A shot counts the length of its to-station; a closure link between two stations counts 0.
     */
    private static double shotLength(k fastData, int from, int to) {
        if (fastData.k[to] == from && fastData.d[to] == -1) {
            return fastData.e[to];
        }
        if (fastData.k[from] == to && fastData.d[from] == -1) {
            return fastData.e[from];
        }
        return 0;
    }
}
