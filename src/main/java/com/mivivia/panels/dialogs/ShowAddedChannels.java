/*
 * Shows a blocking dialog that lists the given newly added channels by name and group. It lets the
 * user clear the added mark on all of them or only on the selected rows. Clearing sets each
 * channel's added value to IPTVBoss.getPreviousGUIOpen() and pushes the channel back through its
 * source's updateChannel. Cancel or closing the window changes nothing.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Channel;

import java.util.ArrayList;
import java.util.Optional;

import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class ShowAddedChannels {

    /**
     * All work, including the follow-up updates, happens inside the constructor after showAndWait
     * returns.
     */
    public ShowAddedChannels(ArrayList<Channel> added) {
        final Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt ->
                IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Added Channels");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        final TableView<Channel> tableView = new TableView<>();

        final TableColumn<Channel, String> column1 = new TableColumn<>("Channel Name");
        // PropertyValueFactory looks up a channelnameProperty() method or a getChannelname()
        // getter on Channel. If neither exists, the cells stay empty.
        column1.setCellValueFactory(new PropertyValueFactory<>("channelname"));
        final TableColumn<Channel, String> column2 = new TableColumn<>("Channel Group");
        column2.setCellValueFactory(new PropertyValueFactory<>("groupTitle"));

        tableView.getColumns().add(column1);
        tableView.getColumns().add(column2);

        tableView.getItems().addAll(added);
        // Multiple selection lets "Clear Selected Added" act on several rows at once.
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        VBox vbox = new VBox(tableView);

        ButtonType clearAll = new ButtonType("Clear All Added", ButtonBar.ButtonData.NEXT_FORWARD);
        ButtonType clearSelected = new ButtonType("Clear Selected Added", ButtonBar.ButtonData.NEXT_FORWARD);

        dialog.getDialogPane().getButtonTypes().addAll(clearAll, clearSelected, ButtonType.CANCEL);
        dialog.getDialogPane().setMinWidth(500);
        dialog.getDialogPane().setContent(vbox);

        // The Optional is empty if the dialog closes without a button result, so both branches
        // check isPresent.
        Optional<ButtonType> buttonResult = dialog.showAndWait();

        if (buttonResult.isPresent() && buttonResult.get() == clearAll) {
            for (Channel chan : added) {
                chan.setAddedToBoss(IPTVBoss.getPreviousGUIOpen());
                // Each channel is looked up by its own source id, so a list mixing channels from
                // several sources updates each one in its own source.
                IPTVBoss.getSourceManager().getSource(chan.getSourceId()).updateChannel(chan);
            }
        } else if (buttonResult.isPresent() && buttonResult.get() == clearSelected) {
            // The selected items are copied into a plain list before the channels are updated.
            ArrayList<Channel> selected = new ArrayList<>(tableView.getSelectionModel().getSelectedItems());
            for (Channel chan : selected) {
                chan.setAddedToBoss(IPTVBoss.getPreviousGUIOpen());
                IPTVBoss.getSourceManager().getSource(chan.getSourceId()).updateChannel(chan);
            }
        }
    }
}
