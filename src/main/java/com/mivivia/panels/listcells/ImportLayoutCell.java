/*
 * List cell for layouts offered for import. It shows each layout in bold with the
 * "enabledcategorytext" style ID and lets the selected layouts be dragged under the
 * "LayoutImports" data format. Other cells accept such drags as a move and dim while hovered; the
 * cell sets no drop handler.
 */
package com.mivivia.panels.listcells;

import com.mivivia.layouts.Layout;

import java.util.ArrayList;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ImportLayoutCell extends TextFieldListCell<Layout> {
	
	public ImportLayoutCell(){
	    // The format must already be registered, since lookupMimeType only finds existing formats.
	    final DataFormat layoutImports = DataFormat.lookupMimeType("LayoutImports");
	      
	    setOnDragOver(event -> {
            // Ignores drags from this same cell and drags without layout data.
            if(event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null){
                event.acceptTransferModes(TransferMode.MOVE);
            }
        });

        setOnDragEntered(event -> {
            if(event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null){
                setOpacity(0.3);
            }
        });

        setOnDragExited(event -> {
            if(event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null){
                setOpacity(1);
            }
        });

        setOnDragDetected(event -> {
            if(getItem() != null) {
                // Snapshots the whole selection so a multi-select drag carries every selected
                // layout.
                ArrayList<Layout> layoutsToCopy = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(layoutImports, layoutsToCopy);
                dragboard.setContent(content);
            }
        });

        setOnDragDone(DragEvent::consume);

    }
    
    @Override
    public void updateItem(Layout item, boolean empty) {
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            setText(item.toString());
            // The style ID stays set after the cell becomes empty; only the text is cleared.
            setId("enabledcategorytext");
        } else {
            setText("");
        }
    }

}
