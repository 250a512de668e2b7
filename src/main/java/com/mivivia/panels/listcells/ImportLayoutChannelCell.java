/*
 * List cell for layout channels offered for import. Each item is resolved through the source
 * manager to its channel, whose name is shown in bold in its source's colour, with a catch-up icon
 * when supported. Items with no matching channel show nothing. Dragging carries the selected
 * layout channels under the "LayoutChannelImports" format, and other cells accept it as a move and
 * dim while hovered.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.sources.Channel;

import java.util.ArrayList;

import javafx.geometry.Pos;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class ImportLayoutChannelCell extends TextFieldListCell<LayoutChannel> {

    public ImportLayoutChannelCell() {
        // These cells accept only drags carrying the "LayoutChannelImports" format.
        final DataFormat layoutImports = DataFormat.lookupMimeType("LayoutChannelImports");

        setOnDragOver(event -> {
            // The same-cell check keeps a cell from dimming or accepting its own drag.
            if (event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
        });

        setOnDragEntered(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null) {
                setOpacity(0.3);
            }
        });

        setOnDragExited(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null) {
                setOpacity(1);
            }
        });

        setOnDragDetected(event -> {
            if (getItem() != null) {
                // The drag carries a copy of the whole selection, not just this cell's item.
                ArrayList<LayoutChannel> layoutChannelsToCopy = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(layoutImports, layoutChannelsToCopy);
                dragboard.setContent(content);
            }
        });

        setOnDragDone(DragEvent::consume);

    }

    @Override
    public void updateItem(LayoutChannel item, boolean empty) {
        // The superclass update runs first, before the graphic is built.
        super.updateItem(item, empty);
        ImageView imageView = new ImageView(new Image(IPTVBoss.class.getResource("catchup.png").toExternalForm()));
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setFitWidth(18);
        HBox display;
        Text text = new Text();
        Text chan = new Text();
        if (item != null) {
            // Maps the layout entry to its source channel; null means there is no such channel,
            // and the cell is cleared below.
            Channel channel = IPTVBoss.getSourceManager().getChannel(item);
            setText(null);

            if (channel != null) {
                text.setText(channel.toString());
                text.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                // The colour comes from the channel's stream source, so getSource must find it.
                text.setFill(Color.valueOf(IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getColor(IPTVBoss.getTheme())));
                // The icon is added only for catch-up channels; chan stays empty in this cell.
                if (channel.catchupEnabled()) {
                    display = new HBox(chan, text, imageView);
                } else {
                    display = new HBox(chan, text);
                }
                display.setAlignment(Pos.CENTER_LEFT);
                display.setSpacing(3);
                setGraphic(display);
            } else {
                setText("");
                setGraphic(null);
            }
        } else {
            setText("");
        }
    }
}
