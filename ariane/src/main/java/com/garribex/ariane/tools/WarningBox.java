/*
 * Shows a non-modal warning alert owned by the main window, with the given title and message. The
 * work runs on the JavaFX application thread.
 */
package com.garribex.ariane.tools;

import com.garribex.ariane.MainApp;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Modality;

public class WarningBox {

    public static void show(String sMessage,String title) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.WARNING);
            alert.setTitle(title);
            alert.initModality(Modality.NONE);
            alert.initOwner(MainApp.getInstance().mainWindowRoot.getScene().getWindow());
            alert.setContentText(sMessage);
            // A null header leaves only the title and the content text.
            alert.getDialogPane().setHeaderText(null);
            alert.showAndWait();
        });
    }
}
