/*
 * List cell for channels offered for import. It shows a bold name coloured by the channel's
 * source, followed by a catch-up icon when the channel supports it. Dragging carries the whole
 * selection under the "ChannelImports" data format. Drags from other cells are accepted as moves
 * and dim the hovered cell; no drop handler is set here.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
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

public class ImportChannelCell extends TextFieldListCell<Channel> {
	
	public ImportChannelCell(){
	    // The format is looked up rather than created, so it must already be registered when a
	    // cell is built.
	    final DataFormat channels = DataFormat.lookupMimeType("ChannelImports");
	      
	    setOnDragOver(event -> {
            // Accepts only drags from another cell that carry channel data.
            if(event.getGestureSource() != this && event.getDragboard().getContent(channels) != null){
                event.acceptTransferModes(TransferMode.MOVE);
            }
        });

        setOnDragEntered(event -> {
            if(event.getGestureSource() != this && event.getDragboard().getContent(channels) != null){
                setOpacity(0.3);
            }
        });

        setOnDragExited(event -> {
            if(event.getGestureSource() != this && event.getDragboard().getContent(channels) != null){
                setOpacity(1);
            }
        });

        setOnDragDetected(event -> {
            if(getItem() != null) {
                // Copies the selected channels so the drag carries a snapshot of every selected
                // item, not just this cell's.
                ArrayList<Channel> channelsToCopy = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(channels, channelsToCopy);
                dragboard.setContent(content);
            }
        });

        setOnDragDone(DragEvent::consume);

    }
    
	@Override
	public void updateItem(final Channel item, final boolean empty) {
        // The icon is scaled to 18 px wide with its aspect ratio kept.
        ImageView imageView = new ImageView(new Image(IPTVBoss.class.getResource("catchup.png").toExternalForm()));
        imageView.setPreserveRatio(true);
        imageView.setSmooth(true);
        imageView.setFitWidth(18);

        HBox display;
        Text text = new Text();
        // chan is never given text in this cell, so only the 3 px spacing precedes the name.
        Text chan = new Text();
        super.updateItem(item, empty);
        // Plain text is cleared so only the graphic shows; the empty branch then sets it to the
        // empty string.
        setText(null);
        if (item != null) {
            text.setText(item.toString());
            text.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
            // The colour comes from the channel's source for the current theme, so getSource must
            // find that source.
            text.setFill(Color.valueOf(IPTVBoss.getSourceManager().getSource(item.getSourceId()).getColor(IPTVBoss.getTheme())));
            // The icon is appended only for catch-up channels.
            if (item.catchupEnabled()) {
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
    }

}
