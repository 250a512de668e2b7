/*
 * Lets the user pick one EPG offset in half-hour steps and, on OK, writes that value to every
 * given channel and saves each one through the database. The first channel's current offset is
 * preselected. Once the dialog is showing, the combo box popup is scrolled to that entry by
 * reaching its internal list view through reflection, trying two skin class names in turn.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgRealChannel;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AdjustEPGOffset {

    /**
     * Kept as a field because scrollComboBox has to reach this control's skin.
     */
    ComboBox<Double> offset;

    public AdjustEPGOffset(ArrayList<EpgRealChannel> channels) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("EPG Offset");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label offsetLabel = new Label("EPG OFFSET");
        HBox offsetLabelBox = new HBox(offsetLabel);
        offset = new ComboBox<>();
        VBox offsetBox = new VBox(offsetLabelBox, offset);


        ArrayList<Double> values = new ArrayList<>();
        // Half of each i from -24 to 24 gives 49 entries: -24 gives -12.0, 1 gives 0.5, 24 gives
        // 12.0.
        for (int i = -24; i <= 24; i++) {
            double newValue = 0.5 * (i);
            values.add(newValue);
        }
        offset.setItems(FXCollections.observableList(values));
        // channels must not be empty. The offset is boxed to a Double so it can equal a list entry;
        // an offset off the half-hour grid matches none.
        offset.getSelectionModel().select(channels.get(0).getOffset());

        VBox pane = new VBox(offsetBox);
        pane.setSpacing(15);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);

        // Deferred until the dialog is showing, after the combo box has been laid out.
        Platform.runLater(() -> {
            offset.requestFocus();
            scrollComboBox(offset.getSelectionModel().getSelectedItem());
        });
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            // All selected channels get the same offset, and each is saved with its own database
            // call.
            for (EpgRealChannel channel : channels) {
                channel.setOffset(offset.getSelectionModel().getSelectedItem());
                IPTVBoss.getDatabase().updateEpgChannel(channel);
            }
        }
    }

    /**
     * Scrolls the popup list so the entry equal to value is visible, looking up the skin's list
     * view by reflection; if neither lookup works, the list simply is not scrolled.
     */
    private void scrollComboBox(double value) {
        try {
            // The com.sun class exposes the list through getListView.
            Class<?> comboListSkin = Class.forName("com.sun.javafx.scene.control.skin.ComboBoxListViewSkin");
            Method method = comboListSkin.getMethod("getListView");
            ListView<Double> listview = ((ListView<Double>) method.invoke(offset.getSkin()));
            // indexOf boxes the double and compares with Double.equals, so 1.5 finds the 1.5
            // entry; a value not in the list gives -1.
            int index = listview.getItems().indexOf(value);
            listview.scrollTo(index);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException ex) {
            // Falls back to the public skin class, which returns the same list view through
            // getPopupContent.
            try {
                Class<?> comboListSkin = Class.forName("javafx.scene.control.skin.ComboBoxListViewSkin");
                Method method = comboListSkin.getMethod("getPopupContent");
                ListView<Double> listview = ((ListView<Double>) method.invoke(offset.getSkin()));
                int index = listview.getItems().indexOf(value);
                listview.scrollTo(index);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException ex2) {
            }
        }
    }
}
