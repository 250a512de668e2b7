/*
 * Edits the shared list of prefixes that are stripped from channel names. The table is filled from
 * the source manager's prefix list. The Add and Remove buttons change both that list and the
 * database right away, while text edits only change the Prefix objects. On OK every row is written
 * back with updatePrefix. When the checkbox is ticked, the code strips the prefixes from the name
 * of every live channel in every source and queues one batch event that renames each changed
 * channel in the layout currently selected in the layouts editor.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.events.layout.LayoutBatchEvent;
import com.mivivia.events.layout.channel.LayoutChannelComponent;
import com.mivivia.events.layout.channel.LayoutChannelModifyEvent;
import com.mivivia.panels.listcells.PrefixCell;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.Source;
import com.mivivia.utils.Prefix;
import com.mivivia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class EditPrefixes {

    public EditPrefixes () {
        Dialog<ButtonType> dialog = new Dialog<>();
        // Every input event inside the pane, taken before child controls handle it, replays the
        // shared IPTVBoss transition from its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Prefix Auto-Removal List");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        TableView<Prefix> tableView = new TableView<>();
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPrefHeight(250);
        tableView.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getPrefixesToRemove()));

        TableColumn<Prefix, String> column1 = new TableColumn<>("Prefix");
        tableView.setEditable(true);

        column1.setCellValueFactory(new PropertyValueFactory<>("prefix"));
        column1.setEditable(true);

        column1.setCellFactory(param ->new PrefixCell());
        // A commit writes the new text into the Prefix at the edited row; the database sees it
        // only when OK runs updatePrefix.
        column1.setOnEditCommit(t -> t.getTableView().getItems().get(t.getTablePosition().getRow()).setPrefix(t.getNewValue()));

        tableView.getColumns().add(column1);

        CheckBox update = new CheckBox("Update Current Sources on OK");

        Button addButton = new Button("Add Prefix");
        addButton.setOnAction(event -> {
            // A new prefix is created in the database with the fixed text "abc123xyz", which the
            // user then edits in the table.
            Prefix prefix = IPTVBoss.getDatabase().addNewPrefix("abc123xyz");
            IPTVBoss.getSourceManager().getPrefixesToRemove().add(prefix);
            tableView.getSelectionModel().clearSelection();
            // The table's items are rebuilt from the source manager's list so the new row shows up
            // before it is selected and scrolled to.
            tableView.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getPrefixesToRemove()));
            tableView.getSelectionModel().select(prefix);
            tableView.scrollTo(prefix);
        });

        Button removeButton = new Button("Remove Prefix");
        removeButton.setOnAction(event -> {
            if (tableView.getSelectionModel().getSelectedItem() != null) {
                // The selected item is read again for each call, so both the in-memory removal and
                // the database removal get the same row before the selection is cleared.
                IPTVBoss.getSourceManager().getPrefixesToRemove().remove(tableView.getSelectionModel().getSelectedItem());
                IPTVBoss.getDatabase().removePrefix(tableView.getSelectionModel().getSelectedItem());
                tableView.getSelectionModel().clearSelection();
                tableView.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getPrefixesToRemove()));
            }
        });

        HBox buttons = new HBox(addButton, removeButton);
        buttons.setAlignment(Pos.CENTER_LEFT);
        buttons.setSpacing(10);

        VBox vbox = new VBox(buttons, tableView, update);
        vbox.setSpacing(20);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setMinWidth(300);
        dialog.getDialogPane().setContent(vbox);

        // Blocks until the dialog closes; Cancel or closing the window skips all the writes below.
        Optional<ButtonType> buttonResult = dialog.showAndWait();

        if (buttonResult.isPresent()) {
            if (buttonResult.get() == ButtonType.OK) {

                // Every row is written, whether or not it was edited.
                for (Prefix prefix : tableView.getItems()) {
                    IPTVBoss.getDatabase().updatePrefix(prefix);
                }

                if (update.isSelected()) {
                    ArrayList<IPTVBossEvent> events = new ArrayList<>();

                    for (Source source : IPTVBoss.getSourceManager().getSources()) {
                        // Only categories of type LIVE are scanned; other category types keep
                        // their names.
                        for (Category category : source.getCategoriesHashMap().get(Category.Type.LIVE)) {
                            for (Channel chan : category.getChannels(source)) {
                                String prefixFreeName = chan.getChannelname();

                                if (IPTVBoss.getSourceManager().getPrefixesToRemove().size() > 0) {
                                    for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {
                                        // String.replace removes every occurrence anywhere in the
                                        // name, not only at the start, and the prefixes are
                                        // applied in list order. For example, "UK: News HD" with
                                        // prefixes "UK:" and "HD" becomes "News".
                                        prefixFreeName = prefixFreeName.replace(prefix.getPrefix(), "").trim();
                                    }
                                }

                                // An event is built only when stripping changed the name; the NAME
                                // entry holds the values that Utils.getArrayValues builds from the
                                // old and the new name.
                                if (!chan.getChannelname().equals(prefixFreeName.trim())) {
                                    String[] values = Utils.getArrayValues(chan.getChannelname(), prefixFreeName.trim());
                                    HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                                    toChange.put(LayoutChannelComponent.NAME, values);
                                    events.add(new LayoutChannelModifyEvent(chan, toChange));
                                }

                            }
                        }



                    }

                    if (events.size() > 0) {
                        // All renames go out as a single LayoutBatchEvent for the layout selected
                        // in the layouts editor pane; if no name changed, no event is sent.
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, null, null, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getValue().getLayoutId()));
                    }


                }
            }
        }
    }
}
