/*
 * Holds the corridors that make up a 3D cave mesh, with the sector and ring counts used to build
 * them, and writes those corridors out as an OBJ model. Corridors are built by a
 * BuildProfileCorridorTask that initBuildListProfileTask creates. exportOBJFile then reads each
 * corridor's vertices, normals, triangles and centre line. The static bendAngle helper gives the
 * mean vertical slope of two consecutive legs.
 */
package com.garribex.ariane.cavelib;

import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import javafx.concurrent.Task;
import javafx.geometry.Point3D;

/**
 * Cave3D Class
 * Class to create 3D Shape cave
 *
 */
public class Cave3D extends CaveGeo {
    int sectors =80;
    private ArrayList<Model3D.Corridor> corridors;
    int rings =5;
    final ReentrantLock lock = new ReentrantLock();
    final HashMap<Integer, ArrayList<RadiusVector>> dicVectors = new HashMap<>();
    public Task<Void> buildListProfileCorridorTask;

    /**
     * Returns degrees. Each leg is reduced to its part along the mean horizontal heading of the
     * two legs plus its vertical part. Its angle to that heading is signed by the leg's Z
     * direction, and the two signed angles are averaged. A zero-length leg returns 0. Example:
     * A=(0,0,0), B=(1,0,1), C=(2,0,2) give heading (1,0,0) and two angles of 45° with sign +1, so
     * the result is 45.
     */
    static double bendAngle(Point3D A,Point3D B, Point3D C) {
        Point3D vProjected3DDir = B.subtract(A);
        if (vProjected3DDir.magnitude() == 0) return 0;
        vProjected3DDir= vProjected3DDir.normalize();
        Point3D vProjected3DDir1 = C.subtract(B);
        if (vProjected3DDir1.magnitude() == 0) return 0;
        vProjected3DDir1= vProjected3DDir1.normalize();
        Point3D average= vProjected3DDir.add(vProjected3DDir1) ;
        Point3D averageXY= new Point3D(average.getX(), average.getY(), 0);  // consider only horizontal projection
        // If both legs are vertical, or their horizontal parts cancel, averageXY stays zero and
        // angleBetween gives a right angle; two legs going straight up therefore return 90.
        if (averageXY.magnitude() != 0) averageXY= averageXY.normalize();
        Point3D dirAp= averageXY.multiply(averageXY.dotProduct(vProjected3DDir)) ;                   // horizontal part along the average direction
        dirAp= dirAp.add(new Point3D(0,0,1).multiply(vProjected3DDir.getZ()));              //Add Z Part
        Point3D dirBp= averageXY.multiply(averageXY.dotProduct(vProjected3DDir1)) ;                   // horizontal part along the average direction
        dirBp= dirBp.add(new Point3D(0,0,1).multiply(vProjected3DDir1.getZ()));              //Add Z Part

        double anglea1= angleBetween(dirAp,averageXY);
        double anglea2= angleBetween(dirBp,averageXY);
        double angle3D=  (anglea1* Math.signum(vProjected3DDir.getZ()) +anglea2 *Math.signum(vProjected3DDir1.getZ()) )/2;
        return angle3D*180/ Math.PI;
    }


    private static double angleBetween (Point3D A,Point3D B) {
        // A zero-length vector, such as the heading of a vertical pair, gives a right angle; the
        // cosine is kept within [-1, 1] against rounding.
        double cosine = A.dotProduct(B) / (A.magnitude() * B.magnitude());
        return Double.isNaN(cosine) ? Math.PI / 2 : Math.acos(Math.max(-1, Math.min(1, cosine))) ;
    }

    Cave3D() {
        super();
        corridors = new ArrayList<>();
    }

    public ArrayList<Model3D.Corridor> getCorridors() {
        return corridors;
    }

    public void setCorridors(ArrayList<Model3D.Corridor> newCorridors) {
        corridors = newCorridors;
    }

    /**
     * Both values are truncated to int, so 12.9 sectors becomes 12.
     */
    public void setSlices(double newSectors, double newRings) {
        sectors = (int) newSectors;
        rings=(int) newRings;
    }

    /**
     * Each call replaces the field with a new task bound to this cave and the given loop flag.
     */
    public void initBuildListProfileTask(boolean loop) {
        buildListProfileCorridorTask = new BuildProfileCorridorTask(this, loop);
    }

    /**
     * Convert degree to radiant
     * @param degree
     * @return  radiant
     */
    private double toRadians(double degree) {return degree/180 *Math.PI;}

    /**
     * Normalize heading angle
     * @param degree
     * @return corrected angle between -180° and 180°
     */
    private double normalizeAngle(double degree) {
        while (degree<-180.0d) degree+=360;
        // The >= test keeps results in [-180, 180): 180 becomes -180, 190 becomes -170, and -540
        // becomes -180.
        while (degree>=180.0d) {degree-=360;}
        return degree;
    }

    /**
     * Normalize heading angle shifted by -90°
     * @param degree
     * @return corrected angle between -180° and 180°
     */
    final double normalizeAngleFromNorth(double degree) {return normalizeAngle(degree - 90);}

    public void exportOBJFile(File selectedFile,BitSet startStationForLoop) {
        ObjGroup objGroup=new ObjGroup();
        ObjGroup objGroupVertice=new ObjGroup();

        // Both bounds start at 0, so the depth range always includes 0; Z values between 5 and 15
        // give min 0 and max 15.
        double maxDepth=0;
        double minDepth=0;

        for (Model3D.Corridor corridor : getCorridors()) {
            for ( Model3D.Vertex coord : corridor.getVertices()) {
                if (coord.position.getZ() > maxDepth) {maxDepth= coord.position.getZ();}
                if (coord.position.getZ() < minDepth) {minDepth= coord.position.getZ();}
            }
        }

        for (Model3D.Corridor threeDSlice : getCorridors()) {
            for ( Model3D.Vertex coord : threeDSlice.getVertices()) {
                objGroupVertice.vertices.add(coord.position);
                objGroupVertice.normals.add(coord.normal);
                // Z is scaled onto 0..255 over that range: with min 0 and max 15, z=7.5 gives
                // DEPTH 127. If every Z is 0 the division gives NaN, which the int cast turns into
                // 0.
                objGroupVertice.depthLabels.add("DEPTH "+ (int) (255*(coord.position.getZ()-minDepth)/(maxDepth-minDepth)));
            }
        }

        // OBJ indices count from 1, and each corridor's local indices are shifted by the number of
        // vertices written before it; after a 100-vertex corridor, the next corridor's index 0
        // becomes 101.
        int faceOffset=1; //indice offset is equal to number of vertex already pasted
        for (Model3D.Corridor threeDSlice : getCorridors()) {
            for (Model3D.Triangle indice : threeDSlice.getTriangles()) {
                IndiceSet set = new IndiceSet();
                // Each index is added twice, and the corners go in as third, second, first, which
                // reverses the triangle's order. Vertices and normals were appended one for one
                // above, so a single index fits both lists.
                set.indices.add(indice.third+faceOffset);set.indices.add(indice.third+faceOffset);
                set.indices.add(indice.second+faceOffset);set.indices.add(indice.second+faceOffset);
                set.indices.add(indice.first+faceOffset);set.indices.add(indice.first+faceOffset);
                objGroupVertice.faces.add(set);
            }
            faceOffset+=threeDSlice.getVertices().size(); //indice offset is equal to number of vertex already pasted
        }

        objGroup.add(objGroupVertice);

        double groundOffset=-10;
        double normalScl=1.0;
        double teetnessRecession=2.0;

        // With normalScl 1.0, groundOffset stays -10; it is passed with the 4/2 = 2 sizes to every
        // CorridorMark.
        groundOffset=groundOffset/normalScl;
        for (Model3D.Corridor threeDSlice : getCorridors()) {
            CorridorMark labelMesh;
            // Each mark sits at the mean of its corridor's centre-line points, raised 1.5 in Z. A
            // centre line with no points makes getAsDouble throw NoSuchElementException.
            labelMesh= new CorridorMark(new Point3D(threeDSlice.getCentreLine().getCentres().stream().mapToDouble(Point3D::getX).average().getAsDouble(),
                    threeDSlice.getCentreLine().getCentres().stream().mapToDouble(Point3D::getY).average().getAsDouble(),
                    threeDSlice.getCentreLine().getCentres().stream().mapToDouble(Point3D::getZ).average().getAsDouble() + 1.5),
                     4 / teetnessRecession, 4  / teetnessRecession, groundOffset);
            objGroup.add(labelMesh);
        }

        objGroup.add(new BasePlate(30,30));

        // A scale of (-1,-1,-1) mirrors all three axes of every group added above, the base plate
        // included.
        objGroup.setScale(-1,-1,-normalScl);

        objGroup.write(selectedFile);
    }


}
