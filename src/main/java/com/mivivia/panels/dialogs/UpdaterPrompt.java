/*
 * Tells the user a newer release exists, showing the version reported by the Updater. Two
 * hyperlinks open its Windows executable and JAR download addresses in the system browser. The
 * dialog has only an OK button and blocks in showAndWait until closed.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.utils.Updater;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

/**
 * Class which builds the updater prompt.
 *
 */
public class UpdaterPrompt {

    /**
     * Building the prompt also shows it, and the constructor returns once the user dismisses it.
     * The version is read while the text is built, while each download address is read only when
     * its link is clicked.
     */
    public UpdaterPrompt(Updater updater) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Update Available");

        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Text text1 = new Text("A New Version is Available: IPTVBoss " + updater.getVersion());
        HBox message = new HBox(text1);
        message.setAlignment(Pos.CENTER);

        Text text2 = new Text("Download form the links below or visit our Discord!");
        HBox message2 = new HBox(text2);
        message2.setAlignment(Pos.CENTER);

        // An empty text node acts as a spacer between the messages and the links.
        Text text3 = new Text("");

        Hyperlink exeLink = new Hyperlink();
        exeLink.setText("Windows EXE: Version " + updater.getVersion());
        exeLink.setOnAction(e -> {
            try {
                // Browsing happens only when AWT Desktop is available and supports BROWSE;
                // otherwise a click does nothing. An IOException from browse is passed to the
                // application's error handler instead of propagating out of the click handler.
                Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(URI.create(updater.getExeLink()));
                }
            } catch (IOException ex) {
                IPTVBoss.getErrorHandler().handleError("IOException", "An IOException Occured", ex);
            }
        });
        HBox message3 = new HBox(exeLink);
        message3.setAlignment(Pos.CENTER);

        Hyperlink jarLink = new Hyperlink();
        jarLink.setText("Cross-Platform JAR: Version " + updater.getVersion());
        // Uses the same browse logic as the EXE link, but with the JAR address.
        jarLink.setOnAction(e -> {
            try {
                Desktop desktop = Desktop.isDesktopSupported() ? Desktop.getDesktop() : null;
                if (desktop != null && desktop.isSupported(Desktop.Action.BROWSE)) {
                    desktop.browse(URI.create(updater.getJarLink()));
                }
            } catch (IOException ex) {
                IPTVBoss.getErrorHandler().handleError("IOException", "An IOException Occured", ex);
            }
        });
        HBox message4 = new HBox(jarLink);
        message4.setAlignment(Pos.CENTER);

        VBox vBox = new VBox(message, message2, text3, message3, message4);
        vBox.setAlignment(Pos.CENTER);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);

        dialog.getDialogPane().setMinWidth(300);
        dialog.getDialogPane().setMinHeight(100);
        dialog.getDialogPane().setContent(vBox);

        dialog.showAndWait();
    }
}
