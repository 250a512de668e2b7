/*
 * Renders EPG components in a ListView and lets them be reordered by dragging within one list, or
 * copied by dragging from another list. A drag carries the selected components and the source
 * list's toString() value under two custom data formats. The drop handler compares that string
 * with its own list to choose between a move and a copy. A move records the selected indices in
 * the indices field, inserts the dragged components after the target cell, and then removes the
 * originals, offsetting for the inserted block. A copy adds only separator components, or
 * components the target list does not already hold.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.enums.EpgComponent;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class EpgComponentCell extends ListCell<EpgComponent> {
    /**
     * Selected indices captured at drop time when the drag comes from this same list. It is
     * emptied for drops from another list, so those drops remove nothing.
     */
    private final ArrayList<Integer> indices = new ArrayList<>();
    /**
     * Insertion position of the last drop; it is -1 before any drop and is reset to -1 at the
     * start of each same-list drop.
     */
    private int addIndex = -1;
    private final int addCount = 0;
    public EpgComponentCell() {
        // Both formats are looked up, not created, so they must already be registered when a cell
        // is constructed; lookupMimeType returns null for an unknown type.
        final DataFormat epgComponents = DataFormat.lookupMimeType("EpgComponents");
        DataFormat listView = DataFormat.lookupMimeType("ListView");
        setOnDragOver(event -> {
            // Accepts only drags that come from another cell and carry component data, so a cell
            // never offers itself as its own drop target.
            if (event.getGestureSource() != this && event.getDragboard().getContent(epgComponents) != null) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });
        setOnDragEntered(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(epgComponents) != null) {
                setOpacity(0.3);
            }
        });
        setOnDragExited(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(epgComponents) != null) {
                setOpacity(1);
            }
        });
        setOnDragDetected(event -> {
            if (getItem() != null) {
                // Copies the whole selection, not just this cell's item, so a multi-select drag
                // moves every selected component.
                ArrayList<EpgComponent> compsToMove = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(epgComponents, compsToMove);
                // The list's toString() value is the only thing that tells the drop handler which
                // list the drag started in.
                content.put(listView, getListView().toString());
                dragboard.setContent(content);
            }
        });
        setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            ArrayList<EpgComponent> compsToMove;
            String from = (String) db.getContent(listView);
            ObservableList<EpgComponent> items = getListView().getItems();
            try {
                // If reading the component list throws, the error goes to the shared error handler
                // and the drop is abandoned without being marked complete.
                compsToMove = (ArrayList<EpgComponent>) db.getContent(epgComponents);
            } catch (Exception e) {
                IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                return;
            }
            if (db.getContent(epgComponents) != null) {
                // The drop comes from a different list; nothing is removed afterwards because
                // indices is emptied here.
                if (!from.equals(getListView().toString())) {
                    indices.clear();
                    // Separators may be added more than once; other components only if not already present
                    ArrayList<EpgComponent> toAdd = new ArrayList<>();
                    for (EpgComponent comp : compsToMove) {
                        if (!items.contains(comp) || comp.equals(EpgComponent.NEXT_LINE) || comp.equals(EpgComponent.PIPE) || comp.equals(EpgComponent.HYPHEN)
                                || comp.equals(EpgComponent.COMMA) || comp.equals(EpgComponent.COLON) || comp.equals(EpgComponent.SEMICOLON)
                                || comp.equals(EpgComponent.OPENBRACKET) || comp.equals(EpgComponent.CLOSEBRACKET)) {
                            toAdd.add(comp);
                        }
                    }
                    compsToMove = toAdd;
                } else {
                    addIndex = -1;
                    indices.clear();
                    // Same-list drop: the selected indices are snapshotted before the insert below
                    // shifts them.
                    indices.addAll(getListView().getSelectionModel().getSelectedIndices());
                }
                if (compsToMove.size() > 0) {
                    int index;
                    // Dropping on an item inserts after it, while an empty cell or a negative
                    // index appends. For example, with 4 items a drop on index 2 gives 3. A drop
                    // on an empty cell gives 4, then 5, which is clamped back to 4.
                    if (getItem() == null) {
                        index = items.size();
                    } else {
                        index = getIndex();
                    }
                    int max = items.size();
                    if (index < 0) {
                        index = max;
                    } else {
                        index++;
                        if (index > max) {
                            index = max;
                        }
                    }
                    addIndex = index;
                    items.addAll(addIndex, compsToMove);
                    if (indices != null) {
                        // Removes from the highest index down so each removal leaves the lower
                        // indices valid. Positions at or after addIndex have shifted right by the
                        // inserted count. For example, in [A,B,C,D], moving D onto A inserts at 1
                        // to give [A,D,B,C,D], then removes 3+1=4.
                        for (int i = indices.size() - 1; i >= 0; i--) {
                            if (indices.get(i) >= addIndex) {
                                items.remove(indices.get(i) + compsToMove.size());
                            } else {
                                items.remove((int) indices.get(i));
                            }
                        }
                    }
                    // Clears the old selection, whose indices no longer match the list, and
                    // selects the first dropped component.
                    getListView().refresh();
                    getListView().getSelectionModel().clearSelection();
                    getListView().getSelectionModel().select(compsToMove.get(0));
                }
                // The drop counts as completed whenever component data was present, even if every
                // component was filtered out as already present.
                success = true;
            }
            event.setDropCompleted(success);
        });
        setOnDragDone(DragEvent::consume);
    }

    @Override
    protected void updateItem(EpgComponent item, boolean empty) {
        super.updateItem(item, empty);
        // Every cell uses a bold version of the default font, including empty ones.
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            setText(item.toString());
            // The style ID is set only for non-null items and is not reset when the cell becomes
            // empty.
            setId("enabledcategorytext");
        } else {
            setText("");
        }
    }

}
