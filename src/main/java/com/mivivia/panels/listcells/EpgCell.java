/*
 * Shows EPG sources in a list and lets the user reorder them by drag and drop within that list. A
 * drag carries a copy of the selected sources under the Epgs format. A drop on a filled cell
 * removes them, reinserts them next to the target, saves the new order through the EPG manager and
 * refreshes the source pane with the first moved source. Text is bold and coloured for the current
 * theme, with a Preview Mode prefix unless the source is custom or the user is a pro member.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgSource;

import java.util.ArrayList;

import javafx.collections.ObservableList;
import javafx.scene.control.ListCell;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class EpgCell extends ListCell<EpgSource> {

    public EpgCell() {
        super();
        final DataFormat epg = DataFormat.lookupMimeType("Epgs");

        setOnDragOver(event -> {
            // A cell never accepts a drag that it started itself.
            if (event.getGestureSource() != this && event.getDragboard().getContent(epg) != null) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });

        setOnDragEntered(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(epg) != null) {
                setOpacity(0.3);
            }
        });

        setOnDragExited(event -> {
            if (event.getGestureSource() != this && event.getDragboard().getContent(epg) != null) {
                setOpacity(1);
            }
        });

        setOnDragDetected(event -> {
            if (getItem() != null) {
                // The whole current selection is dragged as a new list, not only this cell's item.
                ArrayList<EpgSource> epgsToMove = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());

                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(epg, epgsToMove);
                dragboard.setContent(content);
            }
        });

        setOnDragDropped(event -> {
            // Drops onto empty cells are ignored and never marked complete.
            if (getItem() != null) {
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.getContent(epg) != null) {
                    ArrayList<EpgSource> epgSourcesToMove;
                    try {
                        // If the data cannot be cast, the error is reported and the drop ends
                        // without being completed.
                        epgSourcesToMove = (ArrayList<EpgSource>) db.getContent(epg);
                    } catch (Exception ex) {
                        IPTVBoss.getErrorHandler().handleError("Channel List Error", "An Error Occured in a Drag Event", ex);
                        return;
                    }
                    if (epgSourcesToMove == null) {
                        epgSourcesToMove = new ArrayList<>();
                    }

                    ObservableList<EpgSource> items = getListView().getItems();

                    EpgSource indexSource = getItem();

                    // A move counts as downward when the target sits at or below the first dragged
                    // source; the block then goes after the target instead of before it.
                    boolean down = items.indexOf(indexSource) >= items.indexOf(epgSourcesToMove.get(0));
                    final int targetIndex = items.indexOf(indexSource);
                    // Counts dragged sources above the target, so the target's position can be
                    // recovered if the target was itself dragged and removed.
                    final int movedAbove = (int) epgSourcesToMove.stream()
                            .filter(s -> items.indexOf(s) >= 0 && items.indexOf(s) < targetIndex).count();
                    for (EpgSource source : epgSourcesToMove) {
                        items.remove(source);
                    }
                    // With A B C D E, dragging B onto D moves down: after removal D is at 2, so B
                    // goes in at 3, giving A C D B E. Dragging D onto B inserts at B's index 1,
                    // giving A D B C E. Dragging B and C onto C removes C as well, so the index
                    // falls back to 2 minus 1, giving A B C D E.
                    int index = items.indexOf(indexSource);
                    if (index < 0) {
                        index = targetIndex - movedAbove;
                    } else if (down) {
                        index = index + 1;
                    }
                    items.addAll(index, epgSourcesToMove);
                    // The order is saved before the pane is refreshed from the first moved source.
                    IPTVBoss.getEpgManger().saveEpgOrder();
                    IPTVBoss.getSourceGUIPane().updateEpgListView(epgSourcesToMove.get(0));
                    success = true;
                }
                event.setDropCompleted(success);
            }
        });

        setOnDragDone(DragEvent::consume);
    }

    @Override
    public void updateItem(EpgSource item, boolean empty) {
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            if (item.isCustom() || IPTVBoss.isProMember()) {
                setText(item.toString());
                setTextFill(Color.valueOf(item.getColor(IPTVBoss.getTheme())));
            } else {
                setText("[Preview Mode] " + item.toString());
                setTextFill(Color.valueOf(item.getColor(IPTVBoss.getTheme())));
            }
        } else {
            setText("");
        }
    }
}
