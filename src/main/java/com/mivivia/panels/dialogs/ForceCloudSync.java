/*
 * Asks the user to confirm pulling the cloud database backup and, for non-Pro users, collects a
 * Pro token in the same dialog. Only after OK, and only when the user is a Pro member or entered a
 * non-empty token, it enables database backup if the token checks out and then runs the sync
 * inside a ProgressWait.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ForceCloudSync {
    public ForceCloudSync() {
        Dialog<ButtonType> dialog = new Dialog<>();

        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart()); //Restart the transition on any input in this dialog
        dialog.setTitle("Force Cloud Sync");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        Text text = new Text("Forcing a database sync will make IPTVBoss download the stored database files on your server from the last available sync. You should only do this when starting up a new instance of IPTVBoss for accessing your editor unless you are certain you want to pull the cloud database backups. If you are certain you want to proceed, press OK. Otherwise press cancel.");
        text.setWrappingWidth(450);


        // The token field always exists but is shown only to non-Pro users, so for a Pro member
        // its text stays empty.
        VBox tokenBox = null;
        TextField token = new TextField ();
        if (!IPTVBoss.isProMember()) {
            Label tokenLabel = new Label ("IPTVBoss Pro Token:");
            tokenBox = new VBox (tokenLabel, token);
            tokenBox.setSpacing (10);
            tokenBox.setAlignment (Pos.CENTER_LEFT);
            tokenBox.setMinWidth (250);
        }

        VBox contentBox = null;
        // This repeats the Pro check above, so tokenBox is non-null whenever it is added here.
        if (!IPTVBoss.isProMember()) {
            contentBox = new VBox(text, tokenBox);
        } else {
            contentBox = new VBox(text);
        }

        contentBox.setSpacing(10);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);

        // Deferred until the dialog is showing, so focus goes to the container instead of the
        // token field.
        Platform.runLater(contentBox::requestFocus);

        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            // For a Pro member this passes even though the hidden field is empty. A non-Pro user
            // who leaves the field blank gets no sync.
            if (IPTVBoss.isProMember() || !token.getText().isEmpty()) {
                String tokenValue = token.getText();
                // A valid token switches on database backup before the sync starts. The sync runs
                // with the entered token either way.
                if (IPTVBoss.checkToken(tokenValue)) {
                    IPTVBoss.getConfig().setDbBackupEnabled(true);
                }
                Runnable runnable = () -> IPTVBoss.checkSyncStatus(true, tokenValue, false);
                new ProgressWait(null, runnable, "Syncing Database Files", "Error Syncing Database Files");
            }
        }
    }
}
