/*
 * Shows a modal form for creating a dummy EPG channel or editing an existing one, and applies the
 * outcome to the given EpgSource. editDummyEpg builds the fields, prefills them in edit mode, and
 * blocks in showAndWait. Live listeners and an OK-button filter run the isValid overloads, which
 * mark the id or title field through invalidName and validName. The result converter either
 * changes the passed channel in place or builds a new EpgDummyChannel with a database-unique key.
 * The caller side then updates, replaces or adds it in the source and reloads the optional list
 * view.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.epg.EpgDummyChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.enums.EpgDuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * Each instance holds the state of one dialog run, because isValid reads the fields set at the
 * start of editDummyEpg; the shown callers create a new instance for every call.
 */
public class EditDummyEpg {

    /**
     * Source whose channels are checked for id clashes and which receives the saved channel.
     */
    private EpgSource epgSource;
    /**
     * Channel produced by the dialog and returned by editDummyEpg; on a fresh instance it stays
     * null when the dialog is cancelled.
     */
    private EpgDummyChannel chan;
    /**
     * Channel passed in for editing, or null when adding; the OK-time id check uses it, and it is
     * removed from the source when the edited id changes.
     */
    private EpgDummyChannel orginalChannel;
    /**
     * Single hint label beside the EPGID heading, shared by both validated fields; its text
     * switches between the duplicate message and the format message.
     */
    private Label alreadyInUse;
    /**
     * Copied from the argument so the listener-driven isValid calls know whether a match with the
     * edited channel itself is allowed.
     */
    private boolean edit;

    /**
     * Requires a non-null channel when edit is true, since its getters run during prefill.
     * dummyList may be null, in which case no list refresh happens. Returns the saved channel, or
     * the field's earlier value when the dialog is cancelled.
     */
    public EpgDummyChannel editDummyEpg(EpgSource source, EpgDummyChannel channel, ListView<EpgChannel> dummyList, boolean edit){

        this.epgSource = source;
        this.edit = edit;

        orginalChannel = channel;

        // Create the custom dialog.
        Dialog<EpgDummyChannel> dialog = new Dialog<>();
        // Parents the dialog to the import-channel dialog's stage when that dialog exists;
        // otherwise no owner is set.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        // Every input event inside the dialog restarts the application's shared transition from
        // its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Edit EPG Dummy");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        StackPane mainContent = new StackPane();

        alreadyInUse = new Label("***Already in Use");
        alreadyInUse.setId("disabledcategorytext");
        alreadyInUse.setVisible(false);

        Label epgIdLabel = new Label("EPGID");
        TextField epgId = new TextField();
        // Re-validates the id on every change; the true flag turns on the duplicate and
        // alphanumeric checks.
        epgId.textProperty().addListener((observable, oldValue, newValue) -> isValid(newValue, channel, epgId, true));
        epgId.setMaxWidth(230.0);
        HBox epgIdTextBox = new HBox(epgIdLabel, alreadyInUse);
        epgIdTextBox.setSpacing(3);
        VBox epgIdBox = new VBox(epgIdTextBox, epgId);
        epgIdBox.setMinWidth(230.0);

        Label epgTitleLabel = new Label("TITLE");
        epgTitleLabel.setMinWidth(600.0);
        TextField epgTitle = new TextField();
        epgTitle.setMinWidth(600.0);
        // Passes false, so the title is only rejected when empty.
        epgTitle.textProperty().addListener((observable, oldValue, newValue) -> isValid(newValue, channel, epgTitle, false));
        VBox epgTitleBox = new VBox(epgTitleLabel, epgTitle);

        Label epgDescriptionLabel = new Label("DESCRIPTION");
        epgDescriptionLabel.setMinWidth(600.0);
        TextField epgDescription = new TextField();
        epgDescription.setMinWidth(600.0);
        VBox epgDescriptionBox = new VBox(epgDescriptionLabel, epgDescription);

        Label epgLogoLabel = new Label("LOGO");
        epgLogoLabel.setMinWidth(600.0);
        TextField epgLogo = new TextField();
        epgLogo.setMinWidth(600.0);
        VBox epgLogoBox = new VBox(epgLogoLabel, epgLogo);

        Label epgCategoryLabel = new Label("CATEGORY");
        epgCategoryLabel.setMinWidth(600.0);
        TextField epgCategory = new TextField();
        epgCategory.setMinWidth(600.0);
        VBox epgCategoryBox = new VBox(epgCategoryLabel, epgCategory);

        Label epgDurationLabel = new Label( "DURATION");
        epgDurationLabel.setMinWidth(600.0);
        ComboBox<String> epgDuration = new ComboBox<>();
        ArrayList<String> times = new ArrayList<>();
        times.add("30 Minutes");
        times.add("1 Hour");
        times.add("2 Hours");
        times.add("4 Hours");
        times.add("6 Hours");
        epgDuration.setItems(FXCollections.observableList(times));
        epgDuration.setMinWidth(150.0);
        // Default shown when adding, and kept when editing a channel whose duration falls into the
        // default branch below.
        epgDuration.getSelectionModel().select("1 Hour");
        VBox epgDurationBox = new VBox(epgDurationLabel, epgDuration);

        // The listeners are attached above, so these setText calls already run validation. The
        // edited channel's own id is not flagged, because isValid ignores a match equal to
        // channel.
        if (edit) {
            epgId.setText(channel.getOutputId());
            epgTitle.setText(channel.getTitle());
            epgDescription.setText(channel.getDescription());
            epgLogo.setText(channel.getLogo());
            epgCategory.setText(channel.getCategory());
            EpgDuration duration = channel.getDuration();
            switch(duration) {
                case MIN30:
                    epgDuration.getSelectionModel().select("30 Minutes");
                    break;
                case MIN60:
                    epgDuration.getSelectionModel().select("1 Hour");
                    break;
                case MIN120:
                    epgDuration.getSelectionModel().select("2 Hours");
                    break;
                case MIN240:
                    epgDuration.getSelectionModel().select("4 Hours");
                    break;
                case MIN360:
                    epgDuration.getSelectionModel().select("6 Hours");
                    break;
                default:
                    break;
            }
        }

        VBox box = new VBox(epgIdBox, epgTitleBox, epgDescriptionBox, epgLogoBox, epgCategoryBox, epgDurationBox);
        box.setSpacing(10);

        mainContent.getChildren().add(box);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(mainContent);

        // Deferred so the focus request runs after the dialog is shown and the field is in a live
        // scene.
        Platform.runLater(epgId::requestFocus);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // An unchanged id (ignoring case) edits the passed channel in place; a changed id,
                // or add mode, goes to the branch that builds a new channel. The &&
                // short-circuits, so a null channel in add mode is never dereferenced.
                if (edit && channel.getOutputId().equalsIgnoreCase(epgId.getText())){
                    channel.setTitle(epgTitle.getText());
                    channel.setDescription(epgDescription.getText());
                    channel.setLogo(epgLogo.getText());
                    channel.setCategory(epgCategory.getText());
                    channel.setSourceId(source.getSourceid());
                    String time = epgDuration.getSelectionModel().getSelectedItem();
                    // Maps the label back to its EpgDuration. The labels match the times list
                    // above, so default only catches an unexpected value and yields MIN30.
                    switch (time) {
                        case "1 Hour":
                            channel.setDuration(EpgDuration.MIN60);
                            break;
                        case "2 Hours":
                            channel.setDuration(EpgDuration.MIN120);
                            break;
                        case "4 Hours":
                            channel.setDuration(EpgDuration.MIN240);
                            break;
                        case "6 Hours":
                            channel.setDuration(EpgDuration.MIN360);
                            break;
                        case "30 Minutes":
                        default:
                            channel.setDuration(EpgDuration.MIN30);
                            break;
                    }
                    return channel;
                } else {
                    // Also reached when editing with a changed id; the old channel is swapped out
                    // after the dialog closes.
                    EpgDummyChannel dummy = new EpgDummyChannel();
                    dummy.setId(epgId.getText());
                    dummy.setTitle(epgTitle.getText());
                    // Replaced by source.getSourceid() further down before the channel is
                    // returned.
                    dummy.setSourceId(-100);
                    String id = epgId.getText();
                    // The typed id is kept as the original id, while the stored id may gain a
                    // numeric suffix below.
                    dummy.setOriginalId(id);
                    // Append a counter until the key is unique in the database
                    String epgidKey = id;
                    int count = 1;
                    // Example: typing news when news and news1 already exist in the database tries
                    // news, then news1, and settles on news2.
                    while (IPTVBoss.getDatabase().hasEpgidKey(epgidKey)) {
                        epgidKey = id + count;
                        count++;
                    }
                    dummy.setId(epgidKey);
                    dummy.setDescription(epgDescription.getText());
                    dummy.setLogo(epgLogo.getText());
                    dummy.setCategory(epgCategory.getText());
                    ArrayList<String> names = new ArrayList<>();
                    dummy.setNames(names);
                    dummy.setSourceId(source.getSourceid());
                    String time = epgDuration.getSelectionModel().getSelectedItem();
                    switch(time) {
                        case "1 Hour":
                            dummy.setDuration(EpgDuration.MIN60);
                            break;
                        case "2 Hours":
                            dummy.setDuration(EpgDuration.MIN120);
                            break;
                        case "4 Hours":
                            dummy.setDuration(EpgDuration.MIN240);
                            break;
                        case "6 Hours":
                            dummy.setDuration(EpgDuration.MIN360);
                            break;
                        case "30 Minutes":
                        default:
                            dummy.setDuration(EpgDuration.MIN30);
                            break;
                    }
                    return dummy;
                }
            }
            // Cancel or closing the dialog yields null, which showAndWait reports as an empty
            // Optional.
            return null;
        });

        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // An event filter, so consuming the event keeps the dialog open and stops the result
        // converter from running while the id or title is invalid.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (!isValid(epgId, epgTitle)) {
                ae.consume();
            }
        });

        Optional<EpgDummyChannel> result = dialog.showAndWait();

        result.ifPresent(newSource -> {
            chan = result.get();
            if (edit) {
                // When the output id is the same, the converter changed the existing object, so it
                // is updated in place. Otherwise the original is removed and the new channel
                // added.
                if (chan.getOutputId().equalsIgnoreCase(channel.getOutputId())){
                    epgSource.updateEpgChannel(chan);
                } else {
                    epgSource.removeEpgChannel(orginalChannel);
                    epgSource.addEpgChannel(chan);
                }
            } else {
                epgSource.addEpgChannel(chan);
            }
            if (dummyList != null){
                // Rebuilds the list items from the source's current channels on the FX thread.
                Platform.runLater(() -> dummyList.setItems(FXCollections.observableList(epgSource.getEpgChannels())));
            }
        });

        return chan;
    }

    /**
     * Validates one field and sets its error styling. With epgid set, the text must be unique in
     * the source, letters and digits only, and non-empty; otherwise it only has to be non-empty.
     * The checks run in that order, so a duplicate shows the in-use message before any format
     * message.
     */
    private boolean isValid(String newEpgId, EpgChannel channel, TextField sourceName, boolean epgid) {
        boolean nameExists = false;
        if (epgid) {
            if (!edit) {
                if (epgSource.getEpgChannel(newEpgId) != null) {
                    nameExists = true;
                }
            } else {
                // In edit mode, a match equal to the channel being edited is the channel itself
                // and not a clash.
                EpgChannel chan = epgSource.getEpgChannel(newEpgId);
                if (chan != null && !chan.equals(channel)) {
                    nameExists = true;
                }
            }
        }
        if (nameExists) {
            invalidName(sourceName, alreadyInUse, true);
            return false;
        } else if (!newEpgId.matches("[a-zA-Z0-9]*") && epgid) {
            invalidName(sourceName, alreadyInUse,false);
            return false;
        } else {
            if (newEpgId.length() == 0) {
                invalidName(sourceName, alreadyInUse,false);
                return false;
            } else {
                validName(sourceName, alreadyInUse);
                return true;
            }
        }
    }

    /**
     * Shows the hint with the duplicate or the format text and adds the error style class only
     * once, so repeated calls do not stack it.
     */
    private void invalidName(TextField SourceName, Label alreadyInUse, boolean sameName) {
        if (sameName) {
            alreadyInUse.setText("***Already in Use");
        } else {
            alreadyInUse.setText("***Alphanumeric Characters Only");
        }
        ObservableList<String> styleClass = SourceName.getStyleClass();
        if (!styleClass.contains("error")) {
            styleClass.add("error");
        }
        alreadyInUse.setVisible(true);
    }

    private void validName(TextField SourceName, Label alreadyInUse) {
        ObservableList<String> styleClass = SourceName.getStyleClass();
        // removeAll drops every copy of the error class, undoing invalidName.
        styleClass.removeAll(Collections.singleton("error"));
        alreadyInUse.setVisible(false);
    }

    /**
     * Runs on OK. The id is checked against orginalChannel, so an unchanged id in edit mode
     * passes. The title is only checked once the id is valid, and the channel argument plays no
     * part in the title check.
     */
    private boolean isValid(TextField epgId, TextField epgTitle) {
        if (!isValid(epgId.getText(), orginalChannel, epgId, true)) {
            return false;
        }
        return isValid(epgTitle.getText(), null, epgTitle, false);
    }
}
