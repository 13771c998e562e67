package com.garribex.ariane.controller;

import com.garribex.ariane.CoreContext;
import com.garribex.ariane.tools.Utils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;

public final class AnnotationController implements Initializable {
    /**
     * Shared context instance; the cave file and map controller used below come from it.
     */
    private final CoreContext core = CoreContext.getInstance();

    @FXML
    AnchorPane annotationsPane;
    @FXML
    private ListView annotationsListView;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Multiple selection lets one remove action delete several annotations at once.
        annotationsListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    // Consume scroll events so they don't reach the nodes under the pane
    @FXML
    private void onScrollAnnotationPane(ScrollEvent event) {
        event.consume();
    }

    /**
     * onMouseEnter on centerPane: fade the pane to fully opaque
     *
     * @param event the mouse event whose source is the pane
     */
    @FXML
    private void onCenterPaneMouseEnter(MouseEvent event) {
        Utils.paneFadeTo((AnchorPane) (event.getSource()), 1D);
    }

    /**
     * onMouseExit on centerPane: fade the pane back to partial opacity
     *
     * @param event the mouse event whose source is the pane
     */
    @FXML
    private void onCenterPaneMouseExit(MouseEvent event) {
        // Fades back to 0.3, the partial opacity used while the mouse is off the pane.
        Utils.paneFadeTo((AnchorPane) (event.getSource()), 0.3);
    }


    /**
     * Clears and rebuilds the list from the cave file each time, so rows never accumulate across
     * calls; an empty annotation list leaves an empty view.
     */
    public void fillAnnotationListView() {
        annotationsListView.getItems().clear();
        // Fill the annotations list
        core.mainCaveFile.getListAnnotation().forEach(annotation ->
                annotationsListView.getItems().add(
                        annotation.getFromAction() +
                                " : " +
                                annotation.getAttachStationA() +
                                " \u2194 " +
                                annotation.getAttachStationB() +
                                " : " +
                                annotation.getMessage()
                )
        );
    }

    /**
     * Action refreshAnnotation button
     */
    @FXML
    private void onRefreshAnnotation() {
        fillAnnotationListView();

    }

    /**
     * Action removeAnnotation button
     */
    @FXML
    private void onRemoveAnnotation() {
        // The rows are built in the order of the annotation list, so each selected row's index
        // names its annotation; the highest go first so the lower indices still hold.
        List<Integer> rows = new ArrayList<Integer>(annotationsListView.getSelectionModel().getSelectedIndices());
        rows.sort(Collections.reverseOrder());
        rows.forEach(row -> core.mainCaveFile.getListAnnotation().remove((int) row));
        // Update annotationList
        fillAnnotationListView();

        // Update cave display
        core.mapController.displayAnnotation();
    }
}
