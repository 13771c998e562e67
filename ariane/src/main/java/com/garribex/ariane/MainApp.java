package com.garribex.ariane;

import com.garribex.ariane.cavelib.CaveFile;
import com.garribex.ariane.cavelib.DataError;
import com.garribex.ariane.controller.AnnotationController;
import com.garribex.ariane.controller.MapController;
import com.garribex.ariane.tools.ErrorBox;
import com.garribex.ariane.tools.Utils;
import com.garribex.ariane.tools.WarningBox;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;

/**
 * The program: a main window with the map of the cave and the annotation pane, opened on the
 * survey file named by the first program argument.
 */
public final class MainApp extends Application {
    private static MainApp instance;                // the running program
    static String[] programArgs = new String[0];    // program arguments; the first names the survey file to open
    public Parent mainWindowRoot;                   // root node of the main window, owner of the dialogs
    private AnnotationController annotationController;  // controller of the annotation pane

    public static MainApp getInstance() {
        return instance;
    }

    @Override
    public void start(Stage stage) throws IOException {
        instance = this;
        CoreContext core = CoreContext.getInstance();
        core.mainCaveFile = new CaveFile();
        core.mapController = new MapController();

        FXMLLoader loader = new FXMLLoader(AnnotationController.class.getResource("AnnotationPane.fxml"));
        Parent annotationPane = loader.load();
        annotationController = loader.getController();
        BorderPane root = new BorderPane(core.mapController.mapPane);
        root.setRight(annotationPane);
        mainWindowRoot = root;

        stage.setTitle("Ariane");
        stage.setScene(new Scene(root, 1100, 700));
        stage.show();
        if (programArgs.length > 0) {
            openSurvey(new File(programArgs[0]));
        }
    }

    /**
     * A .tml file is imported on its own thread and displayed when the import succeeds; the other
     * kinds are read here. Any other extension, or a file that fails to load, ends in the error box.
     */
    private void openSurvey(File file) {
        CaveFile cave = CoreContext.getInstance().mainCaveFile;
        try {
            switch (Utils.getFileExtension(file).toLowerCase()) {
                case "tml":
                    cave.inStream = new FileInputStream(file);
                    cave.initTaskImportTMLFile();
                    cave.importTMLFileTask.setOnSucceeded(event -> displaySurvey(file));
                    cave.importTMLFileTask.setOnFailed(event -> loadFailed(file, cave.importTMLFileTask.getException()));
                    new Thread(cave.importTMLFileTask).start();
                    return;
                case "tro":
                    cave.loadTROFile(file);
                    break;
                case "dat":
                    cave.loadDATFile(file);
                    break;
                case "xlsx":
                    cave.loadXLSXFile(file);
                    break;
                default:
                    throw new IOException("not a survey file (tml, tro, dat or xlsx)");
            }
        } catch (Exception ex) {
            loadFailed(file, ex);
            return;
        }
        displaySurvey(file);
    }

    /**
     * The data errors are reported first, since a shot whose depth change exceeds its length also
     * makes buildDisplayData fail.
     */
    private void displaySurvey(File file) {
        CoreContext core = CoreContext.getInstance();
        String errors = core.mainCaveFile.reportError().stream().map(DataError::getDescription).collect(Collectors.joining("\n"));
        if (!errors.isEmpty()) {
            WarningBox.show(errors, "Data errors in " + file.getName());
        }
        try {
            core.mainCaveFile.buildDisplayData(false);
        } catch (RuntimeException ex) {
            loadFailed(file, ex);
            return;
        }
        core.mapController.displayAnnotation();
        annotationController.fillAnnotationListView();
    }

    private static void loadFailed(File file, Throwable ex) {
        Logger.getLogger(MainApp.class.getName()).log(Level.SEVERE, null, ex);
        // Error code 1: the survey file could not be loaded
        ErrorBox.show("Cannot load " + file.getPath() + "\n" + ex, 1);
    }

    public static void main(String[] args) {
        programArgs = args;
        launch(args);
    }
}
