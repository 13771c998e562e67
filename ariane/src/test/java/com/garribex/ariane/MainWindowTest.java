/*
 * Runs the whole program under JUnit: startProgram stores a survey path as the program argument
 * and calls MainApp.start on a new stage, and the tests then reach nodes by id lookup. Each read
 * of scene nodes goes through onFx, which queues a FutureTask on the JavaFX thread and waits for
 * its result. waitFor repeats such a read until it gives a value, for work that completes only
 * after start returns. CoreContext is one shared instance, so each test reads the cave and map of
 * the program it has just started.
 */
package com.garribex.ariane;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.garribex.ariane.cavelib.Annotation;
import com.garribex.ariane.cavelib.CaveFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainWindowTest {

    @BeforeAll
    static void startToolkit() {
        try {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // which happens when another test class in the same JVM started it first.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // another test started it
        }
        // Without this, the runtime would exit once a test hides its last window. Later runLater
        // tasks would then never run, and onFx would time out.
        Platform.setImplicitExit(false);
    }

    @Test
    void sampleShowsItsAnnotationsAndRemoveTakesOneOffListCaveAndMap() throws Exception {
        Stage stage = startProgram(Path.of("..", "samples", "sample.tml").toString());
        ListView<?> list = (ListView<?>) stage.getScene().getRoot().lookup("#annotationsListView");
        waitFor(() -> list.getItems().size() == 4);
        CaveFile cave = CoreContext.getInstance().mainCaveFile;
        Pane map = CoreContext.getInstance().mapController.mapPane;
        assertEquals(8, cave.getListStation().size());
        // Only annotation groups carry an Annotation as user data, so the shot lines drawn in the
        // same pane are not counted.
        assertEquals(4, onFx(() -> map.getChildren().filtered(node -> node.getUserData() instanceof Annotation).size()));
        Annotation squeeze = cave.getListAnnotation().get(0);
        assertEquals("Squeeze", squeeze.getMessage());
        // Messages held in the selected row's text, an empty one too, stay
        cave.getListAnnotation().get(1).setMessage("queeze");
        cave.getListAnnotation().get(2).setMessage("");

        // The other two messages are substrings of "Squeeze": "queeze" directly, and the empty one
        // as it is of any text. The checks below therefore show that only the selected annotation
        // goes. Refresh, select and remove run in one FX task, so no other FX work falls between
        // them.
        onFx(() -> {
            ((Button) stage.getScene().getRoot().lookup("#refreshAnnotationButton")).fire();
            list.getSelectionModel().select(0);
            ((Button) stage.getScene().getRoot().lookup("#removeAnnotationButton")).fire();
            return null;
        });

        assertEquals(3, onFx(() -> list.getItems().size()));
        assertFalse(onFx(() -> list.getItems().stream().anyMatch(row -> row.toString().contains("Squeeze"))));
        assertEquals(3, cave.getListAnnotation().size());
        assertFalse(cave.getListAnnotation().contains(squeeze));
        assertEquals(3, onFx(() -> map.getChildren().filtered(node -> node.getUserData() instanceof Annotation).size()));
        assertFalse(onFx(() -> map.getChildren().stream().anyMatch(node -> node.getUserData() == squeeze)));
        onFx(() -> {
            stage.hide();
            return null;
        });
    }

    @Test
    void fileThatIsNotASurveyShowsTheErrorBox(@TempDir Path dir) throws Exception {
        Path broken = Files.writeString(dir.resolve("broken.tml"), "not a survey");
        Stage stage = startProgram(broken.toString());
        // Gives null until a dialog whose content names the file is shown, so waitFor keeps
        // polling. Any other open dialog window is skipped by the name filter.
        DialogPane dialog = waitFor(() -> Window.getWindows().stream()
                .filter(window -> window.getScene().getRoot() instanceof DialogPane)
                .map(window -> (DialogPane) window.getScene().getRoot())
                .filter(pane -> pane.getContentText().contains("broken.tml"))
                .findFirst().orElse(null));
        assertEquals("ERROR CODE : 1", dialog.getHeaderText());
        assertTrue(CoreContext.getInstance().mainCaveFile.getListAnnotation().isEmpty());
        onFx(() -> {
            dialog.getScene().getWindow().hide();
            stage.hide();
            return null;
        });
    }

    /**
     * Starts the program the way main does: the program arguments are stored, then start runs on
     * the JavaFX thread with a new stage.
     */
    private static Stage startProgram(String surveyFile) throws Exception {
        MainApp.programArgs = new String[]{surveyFile};
        return onFx(() -> {
            Stage stage = new Stage();
            new MainApp().start(stage);
            return stage;
        });
    }

    /**
     * FutureTask.get rethrows a failure of the call wrapped in ExecutionException, and throws
     * TimeoutException after ten seconds, so a stuck FX thread fails the test rather than hanging
     * it.
     */
    private static <T> T onFx(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls the check on the JavaFX thread until it gives something other than null or false.
     */
    private static <T> T waitFor(Callable<T> check) throws Exception {
        for (int n = 0; n < 100; n++) {
            T result = onFx(check);
            // Every non-null result counts as ready except Boolean false, so one helper serves
            // both boolean checks and lookups that return the object found.
            if (result != null && !Boolean.FALSE.equals(result)) {
                return result;
            }
            Thread.sleep(100);
        }
        // fail always throws, so the return below only satisfies the compiler.
        fail("timed out");
        return null;
    }
}
