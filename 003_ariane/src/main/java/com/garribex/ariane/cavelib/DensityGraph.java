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
            // Matches cells by reference identity, not coordinates, so equal centers held as
            // different objects are added as new cells.
            DensityCell otherCell = cells.stream().filter(cell -> cell.getCenter() == (elem.getCenter())).findAny().orElse(null);
            if (otherCell != null) {
                // Sets the count to the other cell's count plus one rather than summing both
                // counts.
                otherCell.setCount(elem.getCount() + 1);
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
        // corner, repeating until the count is at most maxCell.
        while (cells.size() > maxCell) {
            double xMin = cells.stream().mapToDouble(cell -> cell.getCenter().getX()).min().getAsDouble();
            double xMax = cells.stream().mapToDouble(cell -> cell.getCenter().getX()).max().getAsDouble();
            double yMin = cells.stream().mapToDouble(cell -> cell.getCenter().getY()).min().getAsDouble();
            double yMax = cells.stream().mapToDouble(cell -> cell.getCenter().getY()).max().getAsDouble();

            List<DensityCell> newCells = new ArrayList<>();
            // Indices step by 2 from the floor of the minimum; e.g. x from 0 to 3 with gridSize 1
            // visits blocks starting at 0 and 2.
            for (int i = (int) Math.floor(xMin / gridSize); i <= Math.ceil(xMax / gridSize); i += 2) {
                for (int j = (int) Math.floor(yMin / gridSize); j <= Math.ceil(yMax / gridSize); j += 2) {
                    int totalCount = 0;
                    Point2D currentCell = new Point2D(i * gridSize, j * gridSize);
                    if (cells.stream().anyMatch(cell -> cell.getCenter().equals(currentCell))) {
                        totalCount += cells.stream().filter(cell -> cell.getCenter().equals(currentCell)).findFirst().get().getCount();
                    }
                    Point2D rightCell = new Point2D((i + 1) * gridSize, j * gridSize);
                    if (cells.stream().anyMatch(cell -> cell.getCenter().equals(rightCell))) {
                        totalCount += cells.stream().filter(cell -> cell.getCenter().equals(rightCell)).findFirst().get().getCount();
                    }
                    Point2D diagonalCell = new Point2D((i + 1) * gridSize, (j + 1) * gridSize);
                    if (cells.stream().anyMatch(cell -> cell.getCenter().equals(diagonalCell))) {
                        totalCount += cells.stream().filter(cell -> cell.getCenter().equals(diagonalCell)).findFirst().get().getCount();
                    }
                    Point2D upperCell = new Point2D(i * gridSize, (j + 1) * gridSize);
                    if (cells.stream().anyMatch(cell -> cell.getCenter().equals(upperCell))) {
                        totalCount += cells.stream().filter(cell -> cell.getCenter().equals(upperCell)).findFirst().get().getCount();
                    }
                    // Empty blocks are dropped, so the graph stores only occupied cells.
                    if (totalCount > 0)
                        newCells.add(new DensityCell(new Point2D(i * gridSize, j * gridSize), totalCount));
                }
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
                // If the noisy length is shorter than the noisy depth, noise for this shot is
                // dropped.
                if (row.length + xAdjust < row.depth + zAdjust) { // Reset noise if overtake max depth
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
