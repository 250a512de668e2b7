/*
 * Shows a blocking warning dialog with a fixed text about scraping series through the provider API
 * instead of M3U. It has a single OK button and returns nothing.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;

import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class SeriesWarning {

    public SeriesWarning() {
        Dialog<ButtonType> dialog = new Dialog<>();
        // When the import-channel dialog exists, its stage owns this warning so it opens over that
        // window.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        // Any input in the dialog restarts the application's shared transition, as the other
        // dialogs do.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle("WARNING");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Text text1 = new Text("This option should only be used when your provider does not allow M3U. M3U scrapping for Series is much faster than the API method. Batch size is set to 25 series per batch with a 2 second delay in between by default. These settings did not cause a temporary API ban on the 2 services I tested. Changing these setting may get your account temporarily banned for up to 15 minutes. It's possible that other providers have different limits and you may get an API ban even with these settings. Use at own risk.");
        // A wrapping width of 400 keeps the long text as a paragraph instead of one very wide
        // line.
        text1.setWrappingWidth(400);
        HBox message = new HBox(text1);
        message.setAlignment(Pos.CENTER);
        VBox vBox = new VBox(message);
        vBox.setAlignment(Pos.CENTER);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().setMinWidth(300);
        dialog.getDialogPane().setMinHeight(100);
        dialog.getDialogPane().setContent(vBox);
        // The result is ignored, so closing by OK or by the window control has the same effect:
        // the constructor returns once the dialog is gone.
        dialog.showAndWait();
    }
}
