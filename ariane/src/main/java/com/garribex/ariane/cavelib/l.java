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
class l {

    final ArrayList<Point3D> a = new ArrayList<>();     // vertex positions
    final ArrayList<String> b = new ArrayList<>();      // "DEPTH n" label of each vertex, n from 0 shallowest to 255 deepest
    final ArrayList<Point3D> c = new ArrayList<>();     // normals, one a vertex
    final ArrayList<IndiceSet> d = new ArrayList<>();   // faces: vertex and normal index pairs, from 1 within this group
    private final ArrayList<l> e = new ArrayList<>();   // child groups
    private Point3D f = new Point3D(1, 1, 1);           // scale of every coordinate when written

    void a(l child) {
        e.add(child);
    }

    void a(double x, double y, double z) {
        f = new Point3D(x, y, z);
    }

    /**
     * Adds a horizontal rectangle with its normals up, wound counter-clockwise seen from above.
     */
    void addPlate(Point3D centre, double width, double depth) {
        int first = a.size() + 1;
        for (double[] corner : new double[][]{{-1, -1}, {1, -1}, {1, 1}, {-1, 1}}) {
            a.add(centre.add(corner[0] * width / 2, corner[1] * depth / 2, 0));
            c.add(new Point3D(0, 0, -1));
        }
        for (int[] triangle : new int[][]{{0, 2, 1}, {0, 3, 2}}) {
            IndiceSet set = new IndiceSet();
            for (int corner : triangle) {
                set.indices.add(first + corner);
                set.indices.add(first + corner);
            }
            d.add(set);
        }
    }

    /**
     * Writes this group and its children as one OBJ file. A failure is logged and not thrown.
     */
    void a(File file) {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(file))) {
            a(bw, f, new int[2]);
        } catch (IOException ex) {
            Logger.getLogger(l.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Each vertex carries its depth label as a colour, from white at 0 to blue at 255; a vertex
     * without a label is white. Normals are scaled by the inverse of the scale, so a mirror turns
     * them too. The scaled axes, west, north and up as exportOBJFile scales the cave's east, south
     * and depth, are written as the format's right-handed x east, y up and z south. written holds
     * the vertices and normals already in the file, which offset the faces.
     */
    private void a(BufferedWriter bw, Point3D scale, int[] written) throws IOException {
        for (int i = 0; i < a.size(); i++) {
            Point3D v = a.get(i);
            double shade = i < b.size() ? 1 - Integer.parseInt(b.get(i).substring("DEPTH ".length())) / 255.0 : 1;
            bw.write(String.format(Locale.ROOT, "v %.6f %.6f %.6f %.4f %.4f 1", -v.getX() * scale.getX(), v.getZ() * scale.getZ(), -v.getY() * scale.getY(), shade, shade));
            bw.newLine();
        }
        for (Point3D n : c) {
            Point3D normal = new Point3D(n.getX() / scale.getX(), n.getY() / scale.getY(), n.getZ() / scale.getZ()).normalize();
            bw.write(String.format(Locale.ROOT, "vn %.6f %.6f %.6f", -normal.getX(), normal.getZ(), -normal.getY()));
            bw.newLine();
        }
        for (IndiceSet face : d) {
            StringBuilder line = new StringBuilder("f");
            for (int i = 0; i + 1 < face.indices.size(); i += 2) {
                line.append(" ").append(face.indices.get(i) + written[0]).append("//").append(face.indices.get(i + 1) + written[1]);
            }
            bw.write(line.toString());
            bw.newLine();
        }
        written[0] += a.size();
        written[1] += c.size();
        for (l child : e) {
            child.a(bw, new Point3D(scale.getX() * child.f.getX(), scale.getY() * child.f.getY(), scale.getZ() * child.f.getZ()), written);
        }
    }
}
