/*
 * Table cell that swaps between plain text and one reused text field. startEdit shows the field,
 * Enter commits through commitEdit, and Escape calls cancelEdit. updateItem keeps whichever view
 * matches the editing state when the table reuses the cell.
 */
package com.mivivia.panels.listcells;

import com.mivivia.utils.Prefix;

import javafx.geometry.Insets;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * Edits a prefix in a text field: Enter commits the typed text to the column's edit-commit
 * handler, and Escape puts the old text back.
 */
public class PrefixCell extends TableCell<Prefix, String> {

    private final TextField textfield = new TextField();

    public PrefixCell() {
        // The field tracks the cell height less 2 pixels, so with zero padding it fills the row
        // without growing it.
        textfield.prefHeightProperty().bind(heightProperty().subtract(2));
        setPadding(new Insets(0));
        textfield.setOnAction(e -> commitEdit(textfield.getText()));
        textfield.setOnKeyPressed(e -> {
            if (e.getCode().equals(KeyCode.ESCAPE)) {
                cancelEdit();
            }
        });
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
    }

    @Override
    public void startEdit() {
        super.startEdit();
        textfield.setText(getItem());
        setGraphic(textfield);
        setText(null);
        // Focus moves to the field so typing edits at once.
        textfield.requestFocus();
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        // Restores the item's text; the typed text is dropped because only commitEdit changes the
        // item.
        setText(getItem());
    }
}
