/*
 * Asks the user to confirm an action in a modal confirmation alert, and only when OK is chosen
 * hands the runnable to a ProgressWait along with the header and the error name.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

public class ConfirmAction {

    public ConfirmAction(String header, String message, Runnable runnable, String errorName) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            alert.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        alert.setTitle("Confirm Action");
        alert.setHeaderText(header);
        alert.setContentText(message);
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        Optional<ButtonType> result = alert.showAndWait();
        // Cancel, or closing the alert, leaves the Optional empty or holding a non-OK button, so
        // the runnable is never handed on.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            new ProgressWait(null, runnable, header, errorName);
        }
    }

}
