/*
 * Edits one text column, username or password, of a credentials table in place. startEdit swaps a
 * text field into the cell and records the old value and the row being edited. Enter, or any
 * cancel, ends editing and writes the trimmed field text into that recorded row, and the
 * constructor flag chooses which credential field is written. Escape only restores the original
 * text in the field without ending the edit.
 */
package com.mivivia.panels.listcells;

import com.mivivia.sources.User;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

public class CredentialCell extends TableCell<User.Credential, String> {

    private final TextField textfield = new TextField();
    private String originalValue = null;
    private User.Credential editingRow = null;
    /**
     * True writes the username when editing ends, false writes the password.
     */
    private final boolean user;

    public CredentialCell(boolean user) {
        super();
        this.user = user;
        // Keeps the text field 2 pixels shorter than the cell as the cell resizes.
        textfield.prefHeightProperty().bind(heightProperty().subtract(2));
        setPadding(new Insets(0));
        setAlignment(Pos.CENTER);

        // Enter ends editing through cancelEdit, which is where the value is stored.
        textfield.setOnAction(e -> cancelEdit());

        textfield.setOnKeyPressed(e -> {
            if (e.getCode().equals(KeyCode.ESCAPE)) {
                textfield.setText(originalValue);
            }
        });

    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        if (isEmpty()) {
            setText(null);
            setGraphic(null);
        } else {
            // If this recycled cell now shows a different row while still editing, editing ends
            // first, so the text goes to the recorded row rather than the new one.
            if (isEditing() && getTableView().getItems().get(getIndex()) != editingRow) {
                cancelEdit();
            }
            if (isEditing()) {
                textfield.setText(item.trim());
                setGraphic(textfield);
                setText(null);
            } else {
                setText(item.trim());
                setGraphic(null);
            }
        }
    }

    @Override
    public void startEdit() {
        super.startEdit();
        // Kept so that Escape can put it back into the field.
        originalValue = getItem();
        editingRow = getTableView().getItems().get(getIndex());
        textfield.setText(getItem());
        setGraphic(textfield);
        setText(null);
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        setText(textfield.getText());
        // Falls back to the row at the cell's current index when no edit row was recorded.
        User.Credential row = editingRow != null ? editingRow
                : getTableView().getItems().get(getIndex());
        editingRow = null;
        if (user) {
            // Text is trimmed before storing, so ' bob ' becomes bob.
            row.setUsername(getText().trim());
        } else {
            row.setPassword(getText().trim());
        }
    }
}
