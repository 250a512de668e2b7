/*
 * Shows a category in bold using its toString text and starts drags of the list's selected
 * categories. On drag detection it puts a copy of every selected item under the Categories format
 * with MOVE transfer, which AddLayoutCategoryCell accepts on drop.
 */
package com.mivivia.panels.listcells;

import com.mivivia.sources.Category;

import java.util.ArrayList;

import javafx.event.Event;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class CategoryCell extends TextFieldListCell<Category> {

    public CategoryCell() {
        super();
        final DataFormat groups = DataFormat.lookupMimeType("Categories");
        setOnDragDetected(event -> {
            // Empty cells start no drag.
            if (getItem() != null) {
                // The whole current selection is dragged, not only this cell's item, copied into a
                // new list.
                ArrayList<Category> projectsToMove = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());

                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(groups, projectsToMove);
                dragboard.setContent(content);
            }
        });

        // Drag-done is only consumed, so this list itself is not changed after a drop.
        setOnDragDone(Event::consume);
    }

    @Override
    public void updateItem(Category item, boolean empty) {
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            setText(item.toString());
            setId("enabledcategorytext");
        } else {
            setText("");
        }
    }
}
