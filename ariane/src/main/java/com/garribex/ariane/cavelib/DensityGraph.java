package com.garribex.ariane.cavelib;

import com.garribex.ariane.tools.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.math3.distribution.NormalDistribution;

/**
 * DensityGraph Class
 * Class to store resulting density from simulation
 *
 */
@XmlRootElement(name = "DensityGraph")
public final class DensityGraph {
    public double stdAzimut = 5;
    public double stdLength = 0.1;
    public double stdDepth = 0.2;
    public double confidencePercent = 95;
    /**
     * Upper bound on cell count enforced by resize; stays 0 with the no-argument constructor.
     */
    private int maxCell;
    private List<DensityCell> cells;
    /**
     * The center travels through XML via getCenterX and getCenterY only.
     */
    @XmlTransient
    private Point2D center;
    public double gridSize;

    public DensityGraph() {
        cells = new ArrayList<>();
        center = new Point2D(0, 0);
    }

    public DensityGraph(Point2D center, double gridSize, int maxCell) {
        this.cells = new ArrayList<>();
        this.center = center;
        this.gridSize = gridSize;
        this.maxCell = maxCell;
    }

    public List<DensityCell> getCells() {
        return cells;
    }

    public void setCells(List<DensityCell> cells) {
        this.cells = cells;
    }

    @XmlTransient
    public Point2D getCenter() {
        return center;
    }

    public void setCenter(Point2D center) {
        this.center = center;
    }

    public double getCenterY() {
        return center.getY();
    }

    public void setCenterY(double centerY) {
        this.center = new Point2D(this.center.getX(), centerY);
    }

    public double getCenterX() {
        return center.getX();
    }

    public void setCenterX(double centerX) {
        this.center = new Point2D(centerX, this.center.getY());
    }

    /**
     * Add another densityGraph to income one
     *
     * @param graph Graph to add
     * @return added DensityGraph
     */
    public DensityGraph merge(DensityGraph graph) {
        List<DensityCell> newEL = new ArrayList<>();
        graph.cells.forEach(elem -> {
            DensityCell otherCell = cells.stream().filter(cell -> cell.getCenter().equals(elem.getCenter())).findAny().orElse(null);
            if (otherCell != null) {
                otherCell.setCount(otherCell.getCount() + elem.getCount());
            } else {
                newEL.add(elem);
            }
        });
        cells.addAll(newEL);
        return this;
    }

    // reduce Graph to max granularity
    // when to much cell in graph increase size of cell
    public void resize() {
        // Each pass doubles gridSize and sums every 2x2 block into the cell at its lower-left
        // corner, with steps counted out from the center on each side, repeating until the count is
        // at most maxCell. The new cells stand on the doubled grid of findCell.
        while (cells.size() > maxCell) {
            List<DensityCell> newCells = new ArrayList<>();
            // Steps 0 and 1 go to 0, 2 and 3 to 2, -1 to 0, -2 and -3 to -2: blocks close in on the
            // center.
            for (DensityCell cell : cells) {
                long i = Math.round((cell.getCenter().getX() - center.getX()) / gridSize) / 2 * 2;
                long j = Math.round((cell.getCenter().getY() - center.getY()) / gridSize) / 2 * 2;
                Point2D corner = new Point2D(center.getX() + i * gridSize, center.getY() + j * gridSize);
                Optional<DensityCell> block = newCells.stream().filter(c -> c.getCenter().equals(corner)).findAny();
                if (block.isPresent())
                    block.get().setCount(block.get().getCount() + cell.getCount());
                else
                    newCells.add(new DensityCell(corner, cell.getCount()));
            }
            gridSize *= 2;
           cells=newCells;
        }
    }

    /**
     * Add a points to the density graph
     *
     * @param p Point
     */
    public void addSimulatedStation(Point2D p) {
        Point2D currentCell;
        currentCell = findCell(new Point2D(p.getX(), p.getY()));
        // A NaN cell, which comes from a zero gridSize, falls back to the cell (1, 1).
        if (Double.isNaN(currentCell.getX())) currentCell = new Point2D(1, 1);
        updateCellState(currentCell);
    }

    /**
     * Increment cell count
     * Create cell if not existing
     *
     * @param currentCell center of cell to update
     */
    private void updateCellState(Point2D currentCell) {
        Optional<DensityCell> existingCell = cells.stream().filter(cell -> cell.getCenter().equals(currentCell)).findAny();
        if (existingCell.isPresent()) {
            existingCell.get().setCount(existingCell.get().getCount() + 1);
        } else {
            cells.add(new DensityCell(currentCell, 1));
        }
    }

    /**
     * Snaps a point to the nearest grid node around center; e.g. center 0, gridSize 2, x 2.9 gives
     * 2.
     */
    private Point2D findCell(Point2D point) {
        return new Point2D(
                center.getX() + Math.round((point.getX() - center.getX()) / gridSize) * gridSize,
                center.getY() + Math.round((point.getY() - center.getY()) / gridSize) * gridSize);
    }

    private static double getSample (NormalDistribution normalDistribution) {
        return  normalDistribution.sample();
    }

    /**
     * return Station position after bending with added noise
     *
     * @param listSurveyData use to define non projected point position
     * @param start start point
     * @param normalLength distribution for length
     * @param normalAzimut distribution for Azimut
     * @param normalDepth  distribution for Depth
     * @return non projected point position
     */
    public static Point3D getPositionSimulatedStation(List<DataStationFast> listSurveyData, Point3D start, NormalDistribution normalLength,
                                                      NormalDistribution normalAzimut, NormalDistribution normalDepth) {
        Point3D position = start;
        for (DataStationFast row: listSurveyData) {
            // Zero or negative length shots are skipped and do not move the position.
            if (row.length >0) {
                double xAdjust = 0;
                double yAdjust = 0;
                double zAdjust = 0;
                if ( normalLength != null) {
                    // Length noise is relative, a fraction of the shot length, while azimuth and
                    // depth noise are absolute.
                    xAdjust = row.length * getSample(normalLength);
                }
                if(normalAzimut != null)  {
                    yAdjust = getSample(normalAzimut);
                }
                if(normalDepth != null)  zAdjust = getSample(normalDepth);
                // If the noisy length is shorter than the noisy depth change, noise for this shot
                // is dropped.
                if (row.length + xAdjust < Math.abs(position.getZ() - (row.depth + zAdjust))) { // Reset noise if overtake max depth
                    xAdjust = 0;
                    yAdjust = 0;
                    zAdjust = 0;
                }
                // Horizontal distance from the 3D length and the change in depth; abs keeps sqrt
                // from producing NaN when the depth change exceeds the length.
                double L = Math.sqrt(Math.abs((row.length + xAdjust) * (row.length + xAdjust) - //NOSONAR
                        ((position.getZ() - (row.depth + zAdjust)) * (position.getZ() - (row.depth + zAdjust))))); //NOSONAR
                // Azimuth is measured from the Y axis, and Y decreases toward azimuth 0.
                position = new Point3D( position.getX() + L * Math.sin(Utils.convertDegreetoRadian(row.angle + yAdjust)),//NOSONAR
                        position.getY() - L * Math.cos(Utils.convertDegreetoRadian(row.angle + yAdjust)),//NOSONAR
                         row.depth + zAdjust);
            }
        }
        return position;
    }

}
