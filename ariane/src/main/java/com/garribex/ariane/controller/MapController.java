package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.ariane.cavelib.Annotation;
import com.garribex.ariane.cavelib.CaveFile;
import com.garribex.ariane.cavelib.DensityCell;
import com.garribex.ariane.cavelib.DensityGraph;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

/**
 * Map pane of the main window: the shot lines of the cave with its annotations over them.
 */
public final class MapController {
    /**
     * Shared context instance; the cave file drawn below comes from it.
     */
    private final CoreContext core = CoreContext.getInstance();
    public final Pane mapPane = new Pane();     // pane the cave and its annotations are drawn in
    private double scale;                       // pane pixels per survey unit
    private Point2D origin;                     // pane position of the map point (0,0)

    public MapController() {
        mapPane.setStyle("-fx-background-color: white;");
        // The drawing is fitted to the pane, so it is redrawn whenever the pane changes size
        mapPane.widthProperty().addListener((observable, oldValue, newValue) -> displayAnnotation());
        mapPane.heightProperty().addListener((observable, oldValue, newValue) -> displayAnnotation());
    }

    /**
     * Redraws the cave display: the shot lines, then each annotation as a Group whose id is
     * "annotation" followed by its ID and whose userData is the annotation. A cave that was never
     * built leaves the pane empty.
     */
    public void displayAnnotation() {
        CaveFile cave = core.mainCaveFile;
        mapPane.getChildren().clear();
        // Map position of each placed station: its position is local to its START, which lies at
        // the map offset of its geolocation from the first START
        Map<Integer, Point2D> positions = new HashMap<>();
        cave.getListStation().forEach(station -> positions.put(station.IDStation,
                startOffset(cave, station.IDStart).add(station.position.getX(), station.position.getY())));
        if (positions.isEmpty()) {
            return;
        }
        fit(positions);
        cave.getSectionfastData().forEach(shot -> {
            Point2D offset = startOffset(cave, shot.IDStart);
            Point2D start = toPane(shot.start.add(offset));
            Point2D end = toPane(shot.end.add(offset));
            Line line = new Line(start.getX(), start.getY(), end.getX(), end.getY());
            line.setStroke(shot.color);
            line.setStrokeWidth(2);
            mapPane.getChildren().add(line);
        });
        cave.getListAnnotation().forEach(annotation -> mapPane.getChildren().add(annotationNode(annotation, positions)));
    }

    private static Point2D startOffset(CaveFile cave, int IDStart) {
        return cave.geolocationToMapPaneCoordinates(cave.firstStartLocation, cave.stationGeolocation[IDStart]);
    }

    /**
     * Scales and centres the stations in the pane with a 40 pixel margin; a cave with no extent on
     * one axis is scaled as if it were one unit long there.
     */
    private void fit(Map<Integer, Point2D> positions) {
        double minX = positions.values().stream().mapToDouble(Point2D::getX).min().getAsDouble();
        double maxX = positions.values().stream().mapToDouble(Point2D::getX).max().getAsDouble();
        double minY = positions.values().stream().mapToDouble(Point2D::getY).min().getAsDouble();
        double maxY = positions.values().stream().mapToDouble(Point2D::getY).max().getAsDouble();
        double margin = 40;
        scale = Math.min((mapPane.getWidth() - 2 * margin) / Math.max(maxX - minX, 1),
                (mapPane.getHeight() - 2 * margin) / Math.max(maxY - minY, 1));
        origin = new Point2D((mapPane.getWidth() - (maxX - minX) * scale) / 2 - minX * scale,
                (mapPane.getHeight() - (maxY - minY) * scale) / 2 - minY * scale);
    }

    private Point2D toPane(Point2D mapPoint) {
        return origin.add(mapPoint.multiply(scale));
    }

    /**
     * One station: a mark with the message beside it; two stations: a line between them with the
     * message at its middle; a section: the message at its station of lowest ID; a density graph:
     * its cells, squares of the grid size centred on the cell centres (map coordinates), darker for
     * higher counts.
     */
    private Group annotationNode(Annotation annotation, Map<Integer, Point2D> positions) {
        Group group = new Group();
        group.setId("annotation" + annotation.getID());
        group.setUserData(annotation);
        Point2D label;
        switch (annotation.getType()) {
            case LINKEDTOONESTATION:
                label = toPane(positions.get(annotation.getAttachStationA()));
                group.getChildren().add(new Circle(label.getX(), label.getY(), 6, Color.RED));
                break;
            case LINKEDTOTWOSTATION:
                Point2D a = toPane(positions.get(annotation.getAttachStationA()));
                Point2D b = toPane(positions.get(annotation.getAttachStationB()));
                Line line = new Line(a.getX(), a.getY(), b.getX(), b.getY());
                line.setStroke(Color.ORANGE);
                line.setStrokeWidth(5);
                line.setOpacity(0.7);
                group.getChildren().add(line);
                label = a.midpoint(b);
                break;
            case LINKEDTOSECTION:
                label = toPane(positions.get(core.mainCaveFile.getListStation().stream()
                        .filter(station -> station.section.equals(annotation.getAttachSection()))
                        .min(Comparator.comparingInt(station -> station.IDStation)).get().IDStation));
                break;
            default:
                DensityGraph graph = annotation.getAttachedDensityGraph();
                int maxCount = graph.getCells().stream().mapToInt(DensityCell::getCount).max().orElse(1);
                for (DensityCell cell : graph.getCells()) {
                    Point2D corner = toPane(cell.getCenter().subtract(graph.gridSize / 2, graph.gridSize / 2));
                    Rectangle square = new Rectangle(corner.getX(), corner.getY(), graph.gridSize * scale, graph.gridSize * scale);
                    square.setFill(Color.BLUE.deriveColor(0, 1, 1, 0.6 * cell.getCount() / maxCount));
                    group.getChildren().add(square);
                }
                return group;
        }
        group.getChildren().add(new Text(label.getX() + 8, label.getY() - 8, annotation.getMessage()));
        return group;
    }
}
