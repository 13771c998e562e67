package com.garribex.ariane.cavelib;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.geometry.Point3D;

/**
 * Group of a Wavefront OBJ file: vertices with their depth labels and normals, faces, and the
 * child groups written after it.
 */
class ObjGroup {

    final ArrayList<Point3D> vertices = new ArrayList<>();             // vertex positions
    final ArrayList<String> depthLabels = new ArrayList<>();           // "DEPTH n" label of each vertex, n from 0 shallowest to 255 deepest
    final ArrayList<Point3D> normals = new ArrayList<>();              // normals, one a vertex
    final ArrayList<IndiceSet> faces = new ArrayList<>();              // faces: vertex and normal index pairs, from 1 within this group
    private final ArrayList<ObjGroup> children = new ArrayList<>();    // child groups
    private Point3D scale = new Point3D(1, 1, 1);                      // scale of every coordinate when written

    void add(ObjGroup child) {
        children.add(child);
    }

    void setScale(double x, double y, double z) {
        scale = new Point3D(x, y, z);
    }

    /**
     * Adds a horizontal rectangle with its normals up, wound counter-clockwise seen from above.
     */
    void addPlate(Point3D centre, double width, double depth) {
        int first = vertices.size() + 1;
        for (double[] corner : new double[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
            vertices.add(centre.add(corner[0] * width / 2, corner[1] * depth / 2, 0));
            normals.add(new Point3D(0, 0, -1));
        }
        for (int[] triangle : new int[][]{{0, 2, 1}, {0, 3, 2}}) {
            IndiceSet set = new IndiceSet();
            for (int corner : triangle) {
                set.indices.add(first + corner);
                set.indices.add(first + corner);
            }
            faces.add(set);
        }
    }

    /**
     * Writes this group and its children as one OBJ file. A failure is logged and not thrown.
     */
    void write(File file) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            write(bw, scale, new int[2]);
        } catch (IOException ex) {
            Logger.getLogger(ObjGroup.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each vertex carries its depth label as a colour, from white at 0 to blue at 255; a vertex
     * without a label is white. Normals are scaled by the inverse of the scale, so a mirror turns
     * them too. The scaled axes, west, north and up as exportOBJFile scales the cave's east, south
     * and depth, are written as the format's right-handed x east, y up and z south. written holds
     * the vertices and normals already in the file, which offset the faces.
     */
    private void write(BufferedWriter bw, Point3D scale, int[] written) throws IOException {
        for (int i = 0; i < vertices.size(); i++) {
            Point3D v = vertices.get(i);
            double shade = i < depthLabels.size() ? 1 - Integer.parseInt(depthLabels.get(i).substring("DEPTH ".length())) / 255.0 : 1;
            bw.write(String.format(Locale.ROOT, "v %.6f %.6f %.6f %.4f %.4f 1", -v.getX() * scale.getX(), v.getZ() * scale.getZ(), -v.getY() * scale.getY(), shade, shade));
            bw.newLine();
        }
        for (Point3D n : normals) {
            Point3D normal = new Point3D(n.getX() / scale.getX(), n.getY() / scale.getY(), n.getZ() / scale.getZ()).normalize();
            bw.write(String.format(Locale.ROOT, "vn %.6f %.6f %.6f", -normal.getX(), normal.getZ(), -normal.getY()));
            bw.newLine();
        }
        for (IndiceSet face : faces) {
            StringBuilder line = new StringBuilder("f");
            for (int i = 0; i + 1 < face.indices.size(); i += 2) {
                line.append(" ").append(face.indices.get(i) + written[0]).append("//").append(face.indices.get(i + 1) + written[1]);
            }
            bw.write(line.toString());
            bw.newLine();
        }
        written[0] += vertices.size();
        written[1] += normals.size();
        for (ObjGroup child : children) {
            child.write(bw, new Point3D(scale.getX() * child.scale.getX(), scale.getY() * child.scale.getY(), scale.getZ() * child.scale.getZ()), written);
        }
    }
}
