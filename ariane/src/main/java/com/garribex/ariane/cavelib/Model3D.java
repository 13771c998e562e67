package com.garribex.ariane.cavelib;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point3D;

/**
 * Parts of the 3D model: corridors, their centre lines, vertices and triangles.
 */
final class Model3D {

    /**
     * One corridor: the tube around one shot.
     */
    static final class Corridor {

        final CentreLine centreLine = new CentreLine();        // centre line of the corridor
        final List<Vertex> vertices = new ArrayList<>();       // vertices, ring after ring
        final List<Triangle> triangles = new ArrayList<>();    // triangles between consecutive rings

        CentreLine getCentreLine() {
            return centreLine;
        }

        List<Vertex> getVertices() {
            return vertices;
        }

        List<Triangle> getTriangles() {
            return triangles;
        }
    }

    /**
     * Centre line of a corridor.
     */
    static final class CentreLine {

        final List<Point3D> centres = new ArrayList<>();    // centre of each ring

        List<Point3D> getCentres() {
            return centres;
        }
    }

    /**
     * One vertex of a corridor.
     */
    static final class Vertex {

        final Point3D position;     // position
        final Point3D normal;       // unit normal, pointing out of the corridor

        Vertex(Point3D position, Point3D normal) {
            this.position = position;
            this.normal = normal;
        }
    }

    /**
     * One triangle of a corridor.
     */
    static final class Triangle {

        final int first;    // index of the first corner in the corridor's vertices
        final int second;   // index of the second corner
        final int third;    // index of the third corner

        Triangle(int first, int second, int third) {
            this.first = first;
            this.second = second;
            this.third = third;
        }
    }
}
