/*
 * Shows a modal manager for the dummy channels of one EpgSource, built and run to completion
 * inside the constructor through showAndWait. The list view shows the source's channels. The add,
 * double-click and remove actions open EditDummyEpg or delete the selected channels, and each
 * reloads the list from the source afterwards. The color picker writes the dummy EPG color to the
 * config and to the source at once, and OK only triggers a refresh of the source panel.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.epg.EpgDummyChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.utils.Utils;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Callback;

public class EditDummyEpgSource {

    /**
     * Source whose channel list is displayed and changed.
     */
    private final EpgSource epgSource;
    /**
     * Kept as a field so removeEpgDummy and the EditDummyEpg calls can reload it.
     */
    private final ListView<EpgChannel> dummyList;

    public EditDummyEpgSource(EpgSource source) {

        this.epgSource = source;

        // Create the custom dialog.
        Dialog<EpgSource> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
           dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        // Every input event in the dialog restarts the application's shared transition.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Edit Dummy EPGs");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label dummyEpgColorLabel = new Label("Dummy Epg Color:");
        ColorPicker colorPickerDummyEpg = new ColorPicker(Color.valueOf(IPTVBoss.getConfig().getDummyEpgColor()));
        HBox colorPickerDummyEpgBox = new HBox(dummyEpgColorLabel, colorPickerDummyEpg);
        colorPickerDummyEpgBox.setSpacing(5.0);
        colorPickerDummyEpgBox.setAlignment(Pos.CENTER_LEFT);

        // Applies at once on each pick, so Cancel does not undo a color change. The source's color
        // is read back from the config, which keeps the two in step.
        colorPickerDummyEpg.setOnAction(e -> {
            IPTVBoss.getConfig().setDummyEpgColor(colorPickerDummyEpg.getValue().toString());
            epgSource.setColor(IPTVBoss.getConfig().getDummyEpgColor());
            IPTVBoss.getSourceGUIPane().updateEpgListView(null);
        });

        dummyList = new ListView<>();
        setupListView(dummyList);
        dummyList.setItems(FXCollections.observableList(source.getEpgChannels()));

        Button addEpgDummyButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("addEpg.png"), 16, false, "Add EPG");
        // Add mode with a null channel; passing dummyList lets the edit dialog reload the list
        // after saving.
        addEpgDummyButton.setOnAction(e -> new EditDummyEpg().editDummyEpg(source, null, dummyList, false));
        Button removeEpgDummyButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("removeSource.png"), 16, false, "Remove EPG(s)");
        removeEpgDummyButton.setOnAction(e -> {
            // removeEpgDummy is handed to ConfirmAction with the prompt and error titles rather
            // than run directly.
            Runnable runnable = this::removeEpgDummy;
            new ConfirmAction("Removing Dummy EPG Channel(s)", "Are you sure you want to remove the selected Dummy EPG Channels?", runnable, "Error Removing Dummy EPG Channels");
        });
        HBox epgDummyButtons = new HBox(addEpgDummyButton, removeEpgDummyButton);
        epgDummyButtons.setSpacing(1.0);
        epgDummyButtons.setAlignment(Pos.BOTTOM_LEFT);

        Label dummyListLabel = new Label("DUMMY EPG CHANNELS");
        HBox dummyListLabelBox = new HBox(dummyListLabel, epgDummyButtons);
        dummyListLabelBox.setAlignment(Pos.CENTER_LEFT);
        dummyListLabelBox.setSpacing(5.0);

        VBox dummyListBox = new VBox(dummyListLabelBox, dummyList);

        VBox content = new VBox(dummyListBox, colorPickerDummyEpgBox);
        content.setSpacing(5);


        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(content);

        Platform.runLater(dummyList::requestFocus);

        // Always returns null, so the dialog carries no result. OK only refreshes the source
        // panel, since channel changes were already applied to the source.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                IPTVBoss.getSourceGUIPane().update();
            }
            return null;
        });

        dialog.showAndWait();
    }

    private void removeEpgDummy() {
        // Removes each selected channel; there may be several because the list uses multiple
        // selection.
        for (EpgChannel chan : dummyList.getSelectionModel().getSelectedItems()) {
            epgSource.removeEpgChannel(chan);
        }
        // Reloads the items from the source on the FX thread and forces the cells to redraw.
        Platform.runLater(() -> {
            dummyList.setItems(FXCollections.observableList(epgSource.getEpgChannels()));
            dummyList.refresh();
        });
    }

    /**
     * Sets size limits, multiple selection, bold cell rendering and the double-click editor.
     */
    private void setupListView(ListView<EpgChannel> listView) {
        listView.setMaxWidth(350.0);
        listView.setMaxHeight(275.0);
        listView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        listView.setCellFactory(new Callback<ListView<EpgChannel>, ListCell<EpgChannel>>() {
            @Override
            public ListCell<EpgChannel> call(ListView<EpgChannel> param) {
                return new ListCell<EpgChannel>() {
                    @Override
                    protected void updateItem(EpgChannel item, boolean empty) {
                        super.updateItem(item, empty);
                        // Bold at the default size for every cell, empty or not.
                        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                        if (item != null) {
                            setText(item.toString());
                            setId("enabledcategorytext");
                        } else {
                            // Clears the text of empty cells so a reused cell does not keep an old
                            // channel's label.
                            setText("");
                        }
                    }
                };
            }
        });

        // Double-click opens the selected channel for editing
        listView.setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                EpgChannel channel = listView.getSelectionModel().getSelectedItem();
                if (channel != null) {
                    // Assumes every item is an EpgDummyChannel; any other EpgChannel in the source
                    // would fail this cast.
                    EpgDummyChannel chan = (EpgDummyChannel) channel;
                    new EditDummyEpg().editDummyEpg(epgSource, chan, dummyList, true);
                }
            }
        });
    }
}
