/*
 * Shows Layout items as bold text whose CSS id marks them enabled or disabled, and lets the user
 * reorder them by dragging. A drag carries the list's selected layouts under the "Projects"
 * format; dropping them on another cell removes them from the list and reinserts them beside that
 * cell. The new order is then saved through the layouts pane. Drag-over, entered and exited give
 * the same accept-and-dim feedback as the import cell, but only for "Projects" content from
 * another cell.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class LayoutCell extends TextFieldListCell<Layout> {

    public LayoutCell() {
        final DataFormat projects = DataFormat.lookupMimeType("Projects");
        this.setOnDragOver(
                event -> {
                    if (event.getGestureSource() != this
                            && event.getDragboard().getContent(projects) != null) {
                                event.acceptTransferModes(TransferMode.MOVE);
                            }
                    // The drag-over event is consumed here whether or not the move is accepted.
                    event.consume();
                });
        this.setOnDragEntered(
                event -> {
                    if (event.getGestureSource() != this
                            && event.getDragboard().getContent(projects) != null) {
                                this.setOpacity(0.3);
                            }
                        });
        this.setOnDragExited(
                event -> {
                    if (event.getGestureSource() != this
                            && event.getDragboard().getContent(projects) != null) {
                                this.setOpacity(1);
                            }
                        });
        this.setOnDragDetected(
                event -> {
                    if (getItem() == null) {
                        return;
                    }
                    final ArrayList<Layout> sourcesToCopy =
                            new ArrayList<>(
                                    getListView().getSelectionModel().getSelectedItems());
                    final Dragboard dragboard = this.startDragAndDrop(TransferMode.MOVE);

                    final ClipboardContent content = new ClipboardContent();
                    content.put(projects, sourcesToCopy);
                    dragboard.setContent(content);
                });
        this.setOnDragDropped(
                event -> {
                    // An empty cell ignores the drop, leaving the gesture not marked completed.
                    if (getItem() == null) {
                        return;
                    }
                    final Dragboard db = event.getDragboard();
                    boolean success = false;
                    if (db.getContent(projects) != null) {
                        ArrayList<Layout> layoutsToMove;
                        try {
                            // The dragboard returns its own list object; if reading or casting it
                            // fails, the error is reported and the drop is abandoned.
                            layoutsToMove = (ArrayList) db.getContent(projects);
                        } catch (Exception e) {
                            IPTVBoss.getErrorHandler().handleError("Channel List Error", "An Error Occured in a Drag Event", e);
                            return;
                        }
                        if (layoutsToMove == null) {
                            layoutsToMove = new ArrayList<>();
                        }
                        final ObservableList<Layout> items = getListView().getItems();
                        // Remember the drop target before the list changes under this cell
                        final Layout indexGroup = getItem();
                        // Dropping onto one of the dragged layouts is refused, because removing it
                        // would leave no anchor to insert beside.
                        if (layoutsToMove.contains(indexGroup)) {
                            event.setDropCompleted(false);
                            return;
                        }
                        // Only the first dragged layout decides the direction. Example: in
                        // [A,B,C,D], dragging [B] onto D gives down = true; after removal [A,C,D],
                        // D is at 2, so insert at 3 gives [A,C,D,B]. Dragging [D] onto B gives
                        // down = false; insert at B's index 1 gives [A,D,B,C].
                        boolean down = true;
                        if (items.indexOf(indexGroup) < items.indexOf(layoutsToMove.get(0))) {
                            down = false;
                        }

                        for (Layout group : layoutsToMove) {
                            items.remove(group);
                        }

                        // The target's index is read again after the removals, because removing
                        // items above it shifts it up.
                        int index = items.indexOf(indexGroup);
                        if (down) {
                            index++;
                        }
                        // The moved layouts keep their dragged order, which follows the selection
                        // list rather than their old positions.
                        items.addAll(index, layoutsToMove);
                        // The list is already reordered, so the saved order matches what is
                        // displayed.
                        IPTVBoss.getLayoutsGUIPane().saveLayoutsOrder();
                        success = true;
                    }
                    event.setDropCompleted(success);
                });

        this.setOnDragDone(DragEvent::consume);
    }

    /*
     *
     * Overrides the Default UpdateItem to get/set custom Items.
     *
     */
    @Override
    public void updateItem(final Layout item, final boolean empty) {
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            setText(item.toString());
            if (item.isEnabled()) {
                // The id selects stylesheet rules, so enabled and disabled layouts are styled
                // differently.
                setId("enabledcategorytext");
            } else {
                setId("disabledcategorytext");
            }
        } else {
            setText("");
        }

    }

}
