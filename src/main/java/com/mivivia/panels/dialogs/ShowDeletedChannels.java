/*
 * Shows a blocking dialog that lists channels removed from one source by name and group. It lets
 * the user clear all of them or only the selected rows. Both options hand a list to that source's
 * removedDeletedChannels: the full input list for "all", or a copy of the table selection. Cancel
 * or closing the window does nothing.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Channel;
import com.mivivia.sources.Source;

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

public class ShowDeletedChannels {

    /**
     * Every channel in the list is handed to the single given source, not looked up by its own
     * source id.
     */
    public ShowDeletedChannels(Source list, ArrayList<Channel> deleted) {
        final Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt ->
                IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Removed Channels");

        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        final TableView<Channel> tableView = new TableView<>();

        final TableColumn<Channel, String> column1 = new TableColumn<>("Channel Name");
        // Same column binding as the added-channels dialog, through channelname and groupTitle
        // accessors on Channel.
        column1.setCellValueFactory(new PropertyValueFactory<>("channelname"));
        final TableColumn<Channel, String> column2 = new TableColumn<>("Channel Group");
        column2.setCellValueFactory(new PropertyValueFactory<>("groupTitle"));

        tableView.getColumns().add(column1);
        tableView.getColumns().add(column2);

        tableView.getItems().addAll(deleted);
        tableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        VBox vbox = new VBox(tableView);

        ButtonType clearAll = new ButtonType("Clear All Removed", ButtonBar.ButtonData.NEXT_FORWARD);
        ButtonType clearSelected = new ButtonType("Clear Selected Removed", ButtonBar.ButtonData.NEXT_FORWARD);

        dialog.getDialogPane().getButtonTypes().addAll(clearAll, clearSelected, ButtonType.CANCEL);
        dialog.getDialogPane().setMinWidth(500);
        dialog.getDialogPane().setContent(vbox);

        // Blocks until the dialog closes. An empty result, with no button chosen, falls through
        // both branches.
        Optional<ButtonType> buttonResult = dialog.showAndWait();

        if (buttonResult.isPresent() && buttonResult.get() == clearAll) {
            list.removedDeletedChannels(deleted);
        } else if (buttonResult.isPresent() && buttonResult.get() == clearSelected) {
            // Only the copied selection is passed, so unselected rows are left as they are.
            ArrayList<Channel> selected = new ArrayList<>(tableView.getSelectionModel().getSelectedItems());
            list.removedDeletedChannels(selected);
        }
    }
}
