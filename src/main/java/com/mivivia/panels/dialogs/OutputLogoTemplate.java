/*
 * Shows a small blocking dialog that exports the given EPG source's ids as a CSV or M3U template.
 * The checkbox selects whether logos assigned to layout channels are used. Each export button
 * closes the dialog and then calls its export utility with the checkbox state; Cancel only closes
 * it.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgSource;
import com.mivivia.utils.Utils;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class OutputLogoTemplate {
    public OutputLogoTemplate(EpgSource source) {
        final Dialog<ButtonType> dialog = new Dialog<>();
        // Owned by the import channel dialog's stage when that dialog exists.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        // Any input in the dialog restarts the application's shared transition.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle("Output Logo Template");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CANCEL);

        final CheckBox useLayoutChannel = new CheckBox("Use Logos Assigned to Layout Channels");


        Button csv = new Button("Output as CSV Template");
        // The dialog is closed before the export starts.
        csv.setOnAction(e -> {
            dialog.close();
            Utils.exportEpgIds(source, useLayoutChannel.isSelected());
        });

        Button m3u = new Button("Output as M3U Template");
        m3u.setOnAction(e -> {
           dialog.close();
           Utils.exportEpgIdsAsM3u(source, useLayoutChannel.isSelected());
        });

        VBox vBox = new VBox(useLayoutChannel, csv, m3u);
        vBox.setSpacing(20);
        vBox.setMinWidth(300);
        dialog.getDialogPane().setContent(vBox);
        dialog.showAndWait();
    }
}
