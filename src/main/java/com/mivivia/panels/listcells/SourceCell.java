/*
 * Shows each Source in a list as bold text from its toString, coloured with the source's own
 * colour for the current theme.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Source;

import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class SourceCell extends TextFieldListCell<Source> {
    public SourceCell() {
        super();
    }

    @Override
    public void updateItem(Source item, boolean empty) {
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));

        if (item != null) {
            setText(item.toString());
            // Color.valueOf parses CSS-style colour names and hex strings and throws
            // IllegalArgumentException for text it cannot parse.
            setTextFill(Color.valueOf(item.getColor(IPTVBoss.getTheme())));
        } else {
            setText("");
        }
    }
}
