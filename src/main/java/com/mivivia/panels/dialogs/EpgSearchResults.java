/*
 * Shows EPG channels whose names are close to a layout channel's name, or to a custom search text,
 * and lets the user choose one. The text is taken from the custom search when one is given,
 * otherwise from the channel name, and common prefixes are stripped before matching. On OK with an
 * empty custom field, only the tvg id, EPG source and logo values that differ from the chosen
 * match are collected into one layout modify event. On OK with custom text, the constructor opens
 * a new search for that text. In multi mode an extra Skip button closes only this dialog, and
 * Cancel also stops the whole multi-channel search.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.events.layout.channel.LayoutChannelComponent;
import com.mivivia.events.layout.channel.LayoutChannelModifyEvent;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.sources.Channel;
import com.mivivia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.util.Callback;

public class EpgSearchResults {

    /**
     * Blocks in showAndWait until the dialog closes, then applies the choice before returning.
     * customSearch must not be null, because isEmpty is called on it directly.
     */
    public EpgSearchResults (LayoutChannel layoutChan, String customSearch, boolean multi) {

        Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChan);

        Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());

        dialog.setTitle("EPG Search Results");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        String channel = customSearch;
        if (customSearch.isEmpty()) {
            channel = chan.getChannelname();
        }

        // The stripped name is used only for matching. The label below still shows the channel's
        // full name.
        channel = Utils.getChannelNameWithoutCommonPrefixs(channel);

        ArrayList<EpgChannel> chans = IPTVBoss.getEpgManger().getCloseChannels(channel);

        Label channelName = new Label(chan.getChannelname());
        HBox nameBox = new HBox(channelName);
        nameBox.setAlignment(Pos.CENTER_LEFT);

        Label matches = new Label("Possible Matches: ");
        ComboBox<EpgChannel> channels = new ComboBox<>(FXCollections.observableList(chans));

        Text channelNames = new Text();
        channelNames.setId("defaulttext");
        // Fills the names preview for the first match, which is the entry selected further down.
        if (!chans.isEmpty()) {
            String names = getNames(chans.get(0));
            channelNames.setText(names);
        }

        channels.setOnAction(e-> {
            String names = getNames(channels.getSelectionModel().getSelectedItem());
            channelNames.setText(names);
        });

        HBox channelNamesBox = new HBox(channelNames);
        channelNamesBox.setAlignment(Pos.CENTER);

        // Each entry is drawn in the bold default font as the source name, a dash, and the
        // channel's string form. Empty cells get an empty string so a reused cell does not keep
        // showing an old entry.
        Callback<ListView<EpgChannel>, ListCell<EpgChannel>> cellFactory = new Callback<ListView<EpgChannel>, ListCell<EpgChannel>>() {
            @Override public ListCell<EpgChannel> call(ListView<EpgChannel> param) {
                return new ListCell<EpgChannel>() {

                    @Override protected void updateItem(EpgChannel item, boolean empty) {
                        super.updateItem(item, empty);

                        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                        if (item != null) {
                            setText(item.getSource().getName() + " - " + item.toString());
                        } else {
                            setText("");
                        }
                    }
                };
            }
        };

        // Using the same factory for the button cell makes the closed combo box show the same text
        // format as the dropdown list.
        channels.setButtonCell(cellFactory.call(null));
        channels.setCellFactory(cellFactory);

        HBox matchesBox = new HBox(matches, channels);
        matchesBox.setSpacing(5.0);
        matchesBox.setAlignment(Pos.CENTER_LEFT);


        Label customLabel = new Label("Custom Search: ");
        TextField custom = new TextField();
        HBox customBox = new HBox(customLabel, custom);
        customBox.setSpacing(5.0);
        customBox.setAlignment(Pos.CENTER_LEFT);


        VBox result;

        // With no matches the combo box and the names preview are left out, and focus goes to the
        // custom search field instead.
        if (chans.size() < 1) {
            Label notFound = new Label("No EPG Match Found");

            Label instructions = new Label("To do a custom seach, " +
                    "enter text below and press ok");
            result = new VBox(nameBox, notFound, instructions, customBox);

        } else {
            channels.getSelectionModel().select(0);

            Label instructions = new Label("Didn't find what you were looking for. Try a custom search below.");

            result = new VBox(nameBox, matchesBox, channelNamesBox, instructions, customBox);
        }

        result.setSpacing(15.0);

        if (multi) {
            ButtonType skip = new ButtonType("Skip Channel", ButtonBar.ButtonData.NEXT_FORWARD);
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, skip, ButtonType.CANCEL);
            dialog.getDialogPane().setMinWidth(500);
        } else {
            dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        }

        dialog.getDialogPane().setContent(result);

        if (chans.size() < 1) {
            Platform.runLater(custom::requestFocus);
        } else {
            Platform.runLater(channels::requestFocus);
        }

        Optional<ButtonType> buttonResult = dialog.showAndWait();

        if (buttonResult.isPresent() && buttonResult.get() == ButtonType.OK) {

            // Typed custom text takes priority over the selected match, even when a match is
            // selected.
            if (custom.getText().isEmpty()) {
                if (channels.getSelectionModel().getSelectedItem() != null) {
                    HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();

                    // Utils.getArrayValues is given the current value and then the new value. A
                    // component is added to the map only when the two differ.
                    if (!chan.getTvgid().equals((channels.getSelectionModel().getSelectedItem()).getOutputId())) {
                        String[] values = Utils.getArrayValues(chan.getTvgid(), (channels.getSelectionModel().getSelectedItem()).getOutputId());
                        toChange.put(LayoutChannelComponent.TVGID, values);
                    }

                    if (chan.getEpgSourceId() != (channels.getSelectionModel().getSelectedItem()).getSourceId()) {
                        String[] values = Utils.getArrayValues(chan.getEpgSourceId() + "", (channels.getSelectionModel().getSelectedItem()).getSourceId() + "");
                        toChange.put(LayoutChannelComponent.EPGSOURCE, values);
                    }

                    String tvgLogo = channels.getSelectionModel().getSelectedItem().getLogo();
                    if (channels.getSelectionModel().getSelectedItem().getSource().isUseLogoTemplate()) {
                        // When the match's source uses a logo template, the template entry for the
                        // match's original id replaces the channel's own logo, but only if that
                        // entry is non-empty.
                        String tvgLogoFromTemplate = channels.getSelectionModel().getSelectedItem().getSource().getLogoTemplate().get(channels.getSelectionModel().getSelectedItem().getOriginalId());
                        if (tvgLogoFromTemplate != null && !tvgLogoFromTemplate.isEmpty()) {
                            tvgLogo = tvgLogoFromTemplate;
                        }
                    }

                    // The logo is changed only when the automatic EPG logo option is enabled and a
                    // non-empty logo differs from the current one.
                    if (IPTVBoss.getConfig().isUseEpgLogoAuto() && tvgLogo != null && !tvgLogo.isEmpty() && (!chan.getTvglogo().equals(tvgLogo))) {
                        String[] values = Utils.getArrayValues(chan.getTvglogo(), tvgLogo);
                        toChange.put(LayoutChannelComponent.TVGLOGO, values);
                    }

                    // The event is added even when the map is empty, for example when the chosen
                    // match already has the channel's tvg id, source and logo.
                    IPTVBoss.getEventHandler().addEvent(new LayoutChannelModifyEvent(layoutChan, toChange));
                }

            } else {
                // Opens a fresh search dialog with the typed text in place of the channel name and
                // keeps the same multi flag. Each further custom search nests another call.
                new EpgSearchResults(layoutChan, custom.getText(), multi);
            }

        } else if (buttonResult.isPresent() && buttonResult.get() == ButtonType.CANCEL && multi) {
            IPTVBoss.getLayoutsEditorPane().cancelEpgMultiSearch();
        }

    }

    /**
     * Joins at most the first three names with commas. For names [A, B, C, D] the loop appends B
     * at i=1, C at i=2, then stops, giving "A, B, C". An empty names list gives an empty string.
     */
    private String getNames(EpgChannel channel) {
        StringBuilder builder = new StringBuilder();
        if (channel.getNames().size() > 0) {
            builder.append(channel.getNames().get(0));
            for (int i = 1; i < channel.getNames().size(); i++) {
                builder.append(", ").append(channel.getNames().get(i));
                if (i > 1) {
                    break;
                }
            }
        }
        return builder.toString();
    }

}
