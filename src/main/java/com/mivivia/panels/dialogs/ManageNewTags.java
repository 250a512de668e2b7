/*
 * Opens a dialog for managing the EPG new-tag matchers and the new and live tag format strings.
 * Add and remove write to the EPG manager and the database at once, then rebuild the table. Table
 * edits change the in-memory tags, and closing the dialog writes every tag back to the database.
 * Each format field saves to the config when Enter is pressed, when Restore Default is pressed,
 * and again on close.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.NewTag;
import com.mivivia.panels.listcells.NewTagCell;

import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ManageNewTags {

    /**
     * Shared by the constructor's button handlers and updateTableView, which rebuilds its items
     * and columns each time it runs.
     */
    private final TableView<NewTag> tableView = new TableView<>();

    public ManageNewTags() {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Manage NewTags");
        String css = IPTVBoss.getStyleSheet();
        dialog.getDialogPane().getStylesheets().add(css);

        Button addNewTag = new Button("Add New Tag");
        addNewTag.setOnAction(e -> {
            // New tags start with placeholder matcher text, type NEW and only the title check on,
            // so the user edits them in the table afterwards.
            NewTag newTag = new NewTag();
            newTag.setKey("Enter Tag Here");
            newTag.setType("NEW");
            newTag.setSportsAreLive(true);
            newTag.setCheckTitle(true);
            newTag.setCheckSubtitle(false);
            newTag.setCheckDescription(false);
            IPTVBoss.getEpgManger().addNewTag(newTag);
            // The tag reaches the EPG manager before the database returns its id; the id is then
            // set on the same object the manager holds.
            int id = IPTVBoss.getDatabase().addNewTag(newTag);
            newTag.setId(id);
            updateTableView();
        });

        Button removeNewTag = new Button("Remove Selected New Tag");
        removeNewTag.setOnAction(e -> {
            // Only the single selected tag is removed; with nothing selected, the click does
            // nothing.
            NewTag newTag = tableView.getSelectionModel().getSelectedItem();
            if (newTag != null) {
                IPTVBoss.getEpgManger().removeNewTag(newTag);
                IPTVBoss.getDatabase().removeNewTag(newTag);
                updateTableView();
            }
        });

        // Fills the table before the layout is built, so it shows the current tags on opening.
        updateTableView();

        HBox buttons = new HBox(addNewTag, removeNewTag);
        buttons.setSpacing(25);


        Button restoreNewTag = new Button("Restore Default");
        HBox restoreNewTagBox = new HBox(restoreNewTag);
        restoreNewTagBox.setAlignment(Pos.CENTER_LEFT);
        Label newTagLabel = new Label("New Tag Format");
        TextField newTagFormat = new TextField("");
        newTagFormat.setMaxWidth(200);
        // Installs a key-press handler only, so the setText call that follows does not trigger a
        // save.
        setupSaveOnEnter(newTagFormat, true);
        newTagFormat.setText(IPTVBoss.getConfig().getNewTag());
        VBox newTagVBox = new VBox(newTagLabel, newTagFormat);
        HBox newTagBox = new HBox(newTagVBox, restoreNewTagBox);
        newTagBox.setSpacing(10);

        restoreNewTag.setOnAction(e -> {
            // Writes the built-in default to the config immediately and shows it in the field.
            IPTVBoss.getConfig().setNewTag("\u1d3a\u1d49\u02b7");
            newTagFormat.setText("\u1d3a\u1d49\u02b7");
        });

        Button restoreLiveTag = new Button("Restore Default");
        HBox restoreLiveTagBox = new HBox(restoreLiveTag);
        restoreLiveTagBox.setAlignment(Pos.CENTER_LEFT);
        Label liveTagLabel = new Label("Live Tag Format");
        TextField liveTagFormat = new TextField("");
        liveTagFormat.setMaxWidth(200);
        setupSaveOnEnter(liveTagFormat, false);
        liveTagFormat.setText(IPTVBoss.getConfig().getLiveTag());
        VBox liveTagVBox = new VBox(liveTagLabel, liveTagFormat);
        HBox liveTagBox = new HBox(liveTagVBox, restoreLiveTagBox);
        liveTagBox.setSpacing(10);

        restoreLiveTag.setOnAction(e -> {
            IPTVBoss.getConfig().setLiveTag("\u1d38\u1da6\u1d5b\u1d49");
            liveTagFormat.setText("\u1d38\u1da6\u1d5b\u1d49");
        });

        VBox content = new VBox(buttons, tableView, newTagBox, liveTagBox);
        content.setSpacing(25);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        dialog.getDialogPane().setContent(content);
        Platform.runLater(tableView::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        // Every tag is written back, so cell edits made during the dialog are saved. The text of
        // both format fields is saved too, even if Enter was never pressed.
        if (result.isPresent()) {
            for (NewTag newTag : IPTVBoss.getEpgManger().getNewTags()) {
                IPTVBoss.getDatabase().updateNewTag(newTag);
            }
            IPTVBoss.getConfig().setNewTag(newTagFormat.getText());
            IPTVBoss.getConfig().setLiveTag(liveTagFormat.getText());
        }
    }

    /**
     * Wraps the EPG manager's current tag list in a new observable list and recreates all six
     * columns. Because setAll replaces the columns, repeated calls do not stack duplicates.
     */
    private void updateTableView() {
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPrefHeight(250);
        tableView.setPrefWidth(700);
        tableView.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getNewTags()));
        tableView.setEditable(true);

        TableColumn<NewTag, String> keyColumn = new TableColumn<>("Matcher");
        keyColumn.setCellValueFactory(new PropertyValueFactory<>("key"));
        keyColumn.setEditable(true);
        keyColumn.setCellFactory(param -> new NewTagCell(true));
        // A committed edit is written to the tag at the edited row, which changes only the
        // in-memory tag until the dialog closes.
        keyColumn.setOnEditCommit(t -> t.getTableView().getItems().get(t.getTablePosition().getRow()).setKey(t.getNewValue()));

        TableColumn<NewTag, String> typeCol = new TableColumn<>("Type");
        typeCol.setCellValueFactory(new PropertyValueFactory<>("type"));
        typeCol.setEditable(true);
        typeCol.setCellFactory(param -> new NewTagCell(false));
        typeCol.setOnEditCommit(t -> t.getTableView().getItems().get(t.getTablePosition().getRow()).setType(t.getNewValue()));

        // Checkbox columns read their value by property name from each NewTag through
        // PropertyValueFactory.
        TableColumn<NewTag, Boolean> sportAreLiveCol = new TableColumn<>("Always Mark\nSports As Live");
        sportAreLiveCol.setCellValueFactory(new PropertyValueFactory<>("sportsAreLive"));
        sportAreLiveCol.setCellFactory(tc -> new CheckBoxTableCell<>());

        TableColumn<NewTag, Boolean> checkTitleCol = new TableColumn<>("Check\nTitle");
        checkTitleCol.setCellValueFactory(new PropertyValueFactory<>("checkTitle"));
        checkTitleCol.setCellFactory(tc -> new CheckBoxTableCell<>());

        TableColumn<NewTag, Boolean> checkSubtitleCol = new TableColumn<>("Check\nSubTitle");
        checkSubtitleCol.setCellValueFactory(new PropertyValueFactory<>("checkSubtitle"));
        checkSubtitleCol.setCellFactory(tc -> new CheckBoxTableCell<>());

        TableColumn<NewTag, Boolean> checkDescriptionCol = new TableColumn<>("Check\nDescription");
        checkDescriptionCol.setCellValueFactory(new PropertyValueFactory<>("checkDescription"));
        checkDescriptionCol.setCellFactory(tc -> new CheckBoxTableCell<>());

        tableView.getColumns().setAll(keyColumn, typeCol, sportAreLiveCol, checkTitleCol, checkSubtitleCol, checkDescriptionCol);
    }

    /**
     * Enter saves the field's text to the new-tag format when newTag is true and to the live-tag
     * format otherwise; other keys save nothing.
     */
    private void setupSaveOnEnter(TextField textField, boolean newTag) {
        textField.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                if (newTag) {
                    IPTVBoss.getConfig().setNewTag(textField.getText());
                } else {
                    IPTVBoss.getConfig().setLiveTag(textField.getText());
                }
            }
        });
    }

}
