/*
 * List cell for categories offered for import. Each shows its name in bold, coloured by the source
 * it came from, and can start a drag that carries every selected category under the
 * "CategoryImports" data format. Other cells accept such drags as a move and dim to 30% opacity
 * while one hovers over them; the cell itself sets no drop handler.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;

import java.util.ArrayList;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ImportCategoryCell extends TextFieldListCell<Category> {
	
	public ImportCategoryCell(){
	    // The format is looked up, not created, so it must already be registered when a cell is
	    // built.
	    final DataFormat categories = DataFormat.lookupMimeType("CategoryImports");
	      
	    setOnDragOver(event -> {
            // Ignores drags that start on this same cell or carry no category data.
            if(event.getGestureSource() != this && event.getDragboard().getContent(categories) != null){
                event.acceptTransferModes(TransferMode.MOVE);
            }
        });

        setOnDragEntered(event -> {
            if(event.getGestureSource() != this && event.getDragboard().getContent(categories) != null){
                setOpacity(0.3);
            }
        });

        setOnDragExited(event -> {
            if(event.getGestureSource() != this && event.getDragboard().getContent(categories) != null){
                setOpacity(1);
            }
        });

        setOnDragDetected(event -> {
            if(getItem() != null) {
                // A snapshot of the selection, so later selection changes do not alter what the
                // drag carries.
                ArrayList<Category> categoriesToCopy = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(categories, categoriesToCopy);
                dragboard.setContent(content);
            }
        });

        setOnDragDone(DragEvent::consume);

    }
    
    @Override
    public void updateItem(Category item, boolean empty) {
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            setText(item.toString());
            // Expects getSource to find the category's source; the theme-specific colour string is
            // parsed by Color.valueOf.
            setTextFill(Color.valueOf(IPTVBoss.getSourceManager().getSource(item.getSourceId()).getColor(IPTVBoss.getTheme())));
        } else {
            setText("");
        }
    }



}
