/*
 * Shows one category of the selected layout group's new-channel list and accepts categories
 * dropped onto it from CategoryCell drags. A drop appends each dragged category not already in the
 * list. It then copies the whole list into the layout group selected in the NewChannelManager and
 * saves that group through the database. Each cell shows its category in bold, as the source name
 * in brackets followed by the category name.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
import com.mivivia.panels.dialogs.NewChannelManager;
import com.mivivia.sources.Category;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class AddLayoutCategoryCell extends TextFieldListCell<Category> {

    public AddLayoutCategoryCell(NewChannelManager ncm) {

        // The same Categories format that CategoryCell puts on the dragboard, so only those drags
        // are recognized here.
        final DataFormat groups = DataFormat.lookupMimeType("Categories");

        setOnDragOver(event -> {
            // Moves are accepted only from another cell carrying categories; consuming keeps the
            // event from reaching the list view.
            if (event.getGestureSource() != this && event.getDragboard().getContent(groups) != null) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        setOnDragEntered(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(groups) != null) {
                // Dims the cell while a valid drag hovers over it; the exit handler below restores
                // full opacity.
                setOpacity(0.3);
            }
        });

        setOnDragExited(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(groups) != null) {
                setOpacity(1);
            }
        });

        setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            // Drops onto empty cells are ignored and never marked complete.
            if (getItem() != null) {
                boolean success = false;
                if (db.getContent(groups) != null) {
                    ArrayList<Category> groupsToAdd;
                    try {
                        // If the dragboard data cannot be cast, the error is reported and the drop
                        // ends without being completed.
                        groupsToAdd = (ArrayList<Category>) db.getContent(groups);
                    } catch (Exception ex) {
                        IPTVBoss.getErrorHandler().handleError("Channel List Error", "An Error Occured in a Drag Event", ex);
                        return;
                    }
                    if (groupsToAdd == null) {
                        groupsToAdd = new ArrayList<>();
                    }
                    ObservableList<Category> items = getListView().getItems();
                    for (Category group : groupsToAdd) {
                        // Categories already present, compared by equals, are skipped, so only new
                        // ones are added at the end in dragged order.
                        if (!items.contains(group)) {
                            items.add(group);
                        }
                    }
                    ArrayList<Category> categories = new ArrayList<>(items);
                    // Requires a layout group to be selected in the manager; that group receives a
                    // copy of the list items rather than the live list.
                    ncm.getLayoutGroupListView().getSelectionModel().getSelectedItem().setNewChannelCategories(categories);
                    IPTVBoss.getDatabase().updateLayoutGroup(ncm.getLayoutGroupListView().getSelectionModel().getSelectedItem());
                    success = true;
                }
                event.setDropCompleted(success);
            }
        });

        setOnDragDone(DragEvent::consume);
    }

    @Override
    public void updateItem(Category item, boolean empty) {
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            setId("enabledcategorytext");
            // For source Alpha and category News the text reads (Alpha) News.
            setText("(" + IPTVBoss.getSourceManager().getSource(item.getSourceId()).getName() + ") " +item.getName());
        } else {
            setText("");
        }
    }
}
