/*
 * Table cell for a string column of NewTag rows that works in one of two modes, fixed by the
 * constructor flag. In key mode, starting an edit shows an inline TextField seeded with the
 * current value. Ending the edit through cancelEdit writes the field's text into the row's key. In
 * the other mode, starting an edit only flips the row's type between NEW and LIVE and then ends
 * the edit at once, so no editor appears.
 */
package com.mivivia.panels.listcells;

import com.mivivia.epg.NewTag;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class NewTagCell extends TableCell<NewTag, String> {

    private final TextField textfield = new TextField();
    /**
     * Value at the moment editing began; Escape copies it back into the field, so the next
     * cancelEdit stores the old key unchanged.
     */
    private String originalValue = null;
    private final boolean key;
    /**
     * The row and index captured in startEdit, so cancelEdit can still update the right row if the
     * cell has been reused for another index in the meantime.
     */
    private NewTag editingRow = null;
    private int editingIndex = -1;

    public NewTagCell(boolean key) {
        this.key = key;
        if (key) {
            // Keeps the field two pixels shorter than the cell, so it follows the row height as it
            // changes.
            textfield.prefHeightProperty().bind(heightProperty().subtract(2));
            setPadding(new Insets(0));
            setAlignment(Pos.CENTER);

            textfield.setOnAction(e -> {
                // Enter goes through cancelEdit, which is where the typed key is written to the
                // row.
                cancelEdit();
            });
            textfield.setOnKeyPressed(e -> {
                if (e.getCode().equals(KeyCode.ESCAPE)) {
                    textfield.setText(originalValue);
                }
            });
        }
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            textfield.setText(item);
            setGraphic(textfield);
            setText(null);
        } else {
            setText(item);
            setGraphic(null);
        }
        setAlignment(Pos.CENTER);
    }

    @Override
    public void startEdit() {
        super.startEdit();
        if (key) {
            originalValue = getItem();
            editingIndex = this.getIndex();
            editingRow = this.getTableView().getItems().get(editingIndex);
            textfield.setText(getItem());
            setGraphic(textfield);
            setText(null);
        } else {
            NewTag row = this.getTableView().getItems().get(this.getIndex());
            // Case-insensitive check: "new" or "NEW" becomes LIVE, and any other type, including
            // LIVE, becomes NEW.
            if (row.getType().equalsIgnoreCase("NEW")) {
                row.setType("LIVE");
            } else {
                row.setType("NEW");
            }
            cancelEdit();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        setText(textfield.getText());

        if (key) {
            // The row is the one saved when editing began, even if this cell has moved since.
            NewTag row = editingRow != null ? editingRow
                    : this.getTableView().getItems().get(this.getIndex());
            row.setKey(textfield.getText());
            // If the cell now shows a different index than the one edited, it goes back to showing
            // its own item rather than the edited text.
            if (editingRow != null && editingIndex != this.getIndex()) {
                setText(getItem());
            }
            editingRow = null;
        }
    }
}
