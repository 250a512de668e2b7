/*
 * List cell for layout groups offered for import, showing each in bold with the
 * "enabledcategorytext" style ID. Dragging carries every selected group under the
 * "LayoutGroupImports" data format, which other cells accept as a move while dimming to 30%
 * opacity. No drop handler is set here.
 */
package com.mivivia.panels.listcells;

import com.mivivia.layouts.LayoutGroup;

import java.util.ArrayList;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ImportLayoutGroupCell extends TextFieldListCell<LayoutGroup> {
	
	public ImportLayoutGroupCell(){
	    // The format is looked up, not created, so it must already be registered when a cell is
	    // built.
	    final DataFormat layoutImports = DataFormat.lookupMimeType("LayoutGroupImports");
	      
	    setOnDragOver(event -> {
            if(event.getGestureSource() != this && event.getDragboard().getContent(layoutImports) != null){
                // Ignores drags from this same cell and drags without group data.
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
                // Snapshots the selection so the drag carries every selected group.
                ArrayList<LayoutGroup> layoutGroupsToCopy = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(layoutImports, layoutGroupsToCopy);
                dragboard.setContent(content);
            }
        });

        setOnDragDone(DragEvent::consume);

    }
    
    @Override
    public void updateItem(LayoutGroup item, boolean empty) {
        super.updateItem(item, empty);
        // Every cell, including empty ones, gets the bold default font; the style ID below is not
        // cleared when the cell empties.
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            setText(item.toString());
            setId("enabledcategorytext");
        } else {
            setText("");
        }
    }

}
