/*
 * Shows an error alert on the JavaFX application thread, so callers on any thread may use it. The
 * alert carries the message and the numeric code and is owned by the main window.
 */
package com.garribex.ariane.tools;

import com.garribex.ariane.MainApp;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.stage.Modality;

public class ErrorBox {

    public static void show(String sMessage,int errorCode) {
        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.ERROR,"ERROR");
            // With no modality, the main window stays usable while the alert is open.
            alert.initModality(Modality.NONE);
            alert.initOwner(MainApp.getInstance().mainWindowRoot.getScene().getWindow());
            alert.setContentText(sMessage);
            alert.getDialogPane().setHeaderText("ERROR CODE : "+errorCode);
            alert.showAndWait();
        });
    }
    
}
