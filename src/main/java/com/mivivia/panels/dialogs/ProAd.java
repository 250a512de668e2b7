/*
 * Shows a modal dialog holding the bundled advertisement image at its natural size, and opens a
 * web page in the browser when the image is clicked. The constructor blocks until the user closes
 * the dialog.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;
import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.InputEvent;

public class ProAd {

    public ProAd() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle("Get IPTVBoss Pro");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // The image is read from the resources next to IPTVBoss; if it is absent, requireNonNull
        // throws before any dialog is shown.
        Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("advertisement.png")));
        ImageView splash = new ImageView(image);
        splash.setFitWidth(image.getWidth());
        splash.setFitHeight(image.getHeight());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().setContent(splash);

        splash.setOnMouseClicked(event -> {
            try {
                // If building the URL throws MalformedURLException, the exception is caught and
                // the click opens nothing.
                URL url = new URL("https://pro-edition.example");
                Utils.openWebpage(url);
            } catch (MalformedURLException e){
            }
        });

        Platform.runLater(splash::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        // OK is the only button, so closing here has the same outcome as any other way of
        // dismissing the dialog.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            dialog.close();
        }
    }

}
