/*
 * Shows each ManageLayoutUsers.LayoutUser in a list as its name in bold, and sets the cell's CSS
 * id from the user's isEnabled flag so enabled and disabled users can be styled apart; a null item
 * leaves blank text.
 */
package com.mivivia.panels.listcells;

import com.mivivia.panels.dialogs.ManageLayoutUsers;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class LayoutUserCell extends TextFieldListCell<ManageLayoutUsers.LayoutUser> {
    public LayoutUserCell() {
        super();
    }

    @Override
    public void updateItem(ManageLayoutUsers.LayoutUser item, boolean empty) {
        // The base update has to run first so the cell records its item and empty state before the
        // text and id are overwritten below.
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));

        if (item != null) {
            setText(item.getName());
            if (item.isEnabled()) {
                setId("enabledcategorytext");
            } else {
                setId("disabledcategorytext");
            }
        } else {
            setText("");
        }
    }
}
