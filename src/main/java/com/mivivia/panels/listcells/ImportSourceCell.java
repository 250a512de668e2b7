/*
 * Shows each Source as bold text in a colour taken from the Source for the current theme, and lets
 * the user drag the list's selected sources under the "SourceImports" data format. A cell dims
 * while a drag carrying that format hovers over it from another cell, and accepts it as a move.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Source;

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

public class ImportSourceCell extends TextFieldListCell<Source> {

    public ImportSourceCell() {
        final DataFormat sourceImports = DataFormat.lookupMimeType("SourceImports");
        this.setOnDragOver(
                event -> {
                    // Skip the cell that started the drag and drags without source data, so other
                    // content gets no move cursor.
                    if (event.getGestureSource() != this
                            && event.getDragboard().getContent(sourceImports) != null) {
                                event.acceptTransferModes(TransferMode.MOVE);
                            }
                        });
        this.setOnDragEntered(
                event -> {
                    if (event.getGestureSource() != this
                            && event.getDragboard().getContent(sourceImports) != null) {
                                // Dimming marks the cell under the pointer as the drop target; the
                                // exit handler sets opacity back to 1.
                                this.setOpacity(0.3);
                            }
                        });
        this.setOnDragExited(
                event -> {
                    if (event.getGestureSource() != this
                            && event.getDragboard().getContent(sourceImports) != null) {
                                this.setOpacity(1);
                            }
                        });
        this.setOnDragDetected(
                event -> {
                    if (getItem() == null) {
                        return;
                    }
                    // Take the whole selection, not just this cell's item, copied into an
                    // ArrayList snapshot so later selection changes don't alter what was dragged.
                    final ArrayList<Source> sourcesToCopy =
                            new ArrayList<>(
                                    getListView().getSelectionModel().getSelectedItems());
                    final Dragboard dragboard = this.startDragAndDrop(TransferMode.MOVE);
                    final ClipboardContent content = new ClipboardContent();
                    content.put(sourceImports, sourcesToCopy);
                    dragboard.setContent(content);
                });
        this.setOnDragDone(DragEvent::consume);
    }

    @Override
    public void updateItem(final Source item, final boolean empty) {
        super.updateItem(item, empty);
        // The default font's family and size are kept, and only the weight is set to bold.
        setFont(
                Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            setText(item.toString());
            setTextFill(Color.valueOf(item.getColor(IPTVBoss.getTheme())));
        } else {
            setText("");
        }
    }
}
