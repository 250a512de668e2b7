/*
 * Shows read-only details of a source channel: its provider name, the provider group name, its
 * channel key and its stream link, with a button that copies the link to the clipboard. The group
 * name is found by looking up the channel's source and then its category there. Nothing is
 * changed, and a null channel opens no dialog at all.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Channel;
import com.mivivia.utils.Utils;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class ChannelInfoDialog {

    public ChannelInfoDialog(Channel chan) {
        // A null channel makes the constructor return without showing anything.
        if (chan != null) {
            Dialog<ButtonType> dialog = new Dialog<>();
            if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
                dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
            }
            dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
            dialog.setTitle("Channel Info");
            dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

            Label pNL = new Label("Provider Channel Name: ");
            Text pN = new Text(chan.getOrginalChannelName());
            pN.setId("defaulttext");
            VBox pNBox = new VBox(pNL, pN);

            Label pGL = new Label("Provider Group Name: ");
            // Both lookups must succeed for the dialog to be built: the source from the channel's
            // source id, then that source's category for the channel.
            Text pG = new Text(IPTVBoss.getSourceManager().getSource(chan.getSourceId()).getCategory(chan).getOriginalName());
            pG.setId("defaulttext");
            VBox pGBox = new VBox(pGL, pG);

            Label sIdL = new Label("Stream ID/Channel Key: ");
            Text sId = new Text(chan.getChannelKey());
            sId.setId("defaulttext");
            VBox sIdBox = new VBox(sIdL, sId);

            Label sLinkL = new Label("Stream Link: ");
            // The same arguments are used for the shown link and for the copied link.
            Text sLink = new Text(chan.getChannelUrl(false, null));
            sLink.setId("defaulttext");
            VBox sLinkBox = new VBox(sLinkL, sLink);

            // The copy icon is read from the copy.png resource next to the IPTVBoss class and
            // drawn at size 16.
            Button button = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("copy.png"), 16, false, "Copy Link to Clipboard");
            // The link is fetched again when the button is clicked rather than taken from the
            // displayed text.
            button.setOnAction(e -> Utils.copyToClipboard(chan.getChannelUrl(false, null)));

            HBox hBox = new HBox(sLinkBox, button);
            hBox.setAlignment(Pos.CENTER_LEFT);
            hBox.setSpacing(5);
            VBox box = new VBox(pNBox, pGBox, sIdBox, hBox);
            box.setSpacing(10);
            // Gives the content a minimum width of 400.
            box.setMinWidth(400);

            // OK is the only button, since the dialog returns nothing.
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
            dialog.getDialogPane().setContent(box);

            // Queued before showAndWait blocks, so focus moves to the content box once the dialog
            // is showing.
            Platform.runLater(box::requestFocus);
            dialog.showAndWait();
        }
    }
}
