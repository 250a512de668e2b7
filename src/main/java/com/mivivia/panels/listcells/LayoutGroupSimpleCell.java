/*
 * Shows each LayoutGroup in a list as bold text taken from its toString, and sets the cell's CSS
 * id from the group's isEnabled flag so enabled and disabled groups can be styled differently.
 */
package com.mivivia.panels.listcells;

import com.mivivia.layouts.LayoutGroup;

import javafx.scene.control.ListCell;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class LayoutGroupSimpleCell extends ListCell<LayoutGroup> {
    public LayoutGroupSimpleCell() {
        super();
    }

    @Override
    protected void updateItem(LayoutGroup item, boolean empty) {
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));

        if (item != null) {
            setText(item.toString());
            if (item.isEnabled()) {
                // The node id is what CSS id selectors match, so this choice decides which style
                // rule applies.
                setId("enabledcategorytext");
            } else {
                setId("disabledcategorytext");
            }
        } else {
            setText("");
        }
    }
}
