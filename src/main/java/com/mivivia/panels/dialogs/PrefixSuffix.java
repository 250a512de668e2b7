/*
 * Asks the user for a text and whether it goes before or after channel names, then renames every
 * affected channel. The constructor builds and shows a modal dialog and blocks until it closes;
 * only on OK does it pick which channels to touch from the selected groups or channels. For each
 * channel, updateChannel collects a name-change event in a shared list. All events collected are
 * then submitted together as one batch event for the layout.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.events.layout.LayoutBatchEvent;
import com.mivivia.events.layout.channel.LayoutChannelComponent;
import com.mivivia.events.layout.channel.LayoutChannelModifyEvent;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PrefixSuffix {

    public PrefixSuffix(ArrayList<LayoutGroup> groups, ArrayList<LayoutChannel> channels, Layout layout) {

        Dialog<ButtonType> dialog = new Dialog<>();
        // When the import-channel dialog exists, its stage owns this dialog so the new window
        // stays tied to it.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        // Every key or mouse event inside the dialog restarts the application's shared transition
        // from the beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle("Add Prefix/Suffix");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        Label prefixSuffixLabel = new Label("Prefix/Suffix:");
        TextField prefixSuffix = new TextField();
        HBox prefixSuffixBox = new HBox(prefixSuffixLabel, prefixSuffix);
        prefixSuffixBox.setSpacing(10);
        prefixSuffixBox.setAlignment(Pos.CENTER_LEFT);
        Label selection = new Label("Option:");
        CheckBox prefix = new CheckBox("Prefix");
        CheckBox suffix = new CheckBox("Suffix");
        HBox checkboxes = new HBox(prefix, suffix);
        checkboxes.setSpacing(10);
        VBox optionBox = new VBox(selection, checkboxes);
        // Prefix and suffix are mutually exclusive
        prefix.setOnAction(e -> suffix.setSelected(!prefix.isSelected()));
        suffix.setOnAction(e -> prefix.setSelected(!suffix.isSelected()));

        VBox pane = new VBox(prefixSuffixBox, optionBox);
        pane.setSpacing(15);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);
        // Focus is requested after the dialog is showing, so the user can type straight into the
        // text field.
        Platform.runLater(prefixSuffix::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            // With several groups selected, every channel in each group's category in that group's
            // own layout is renamed, and the channels list is ignored.
            if (groups.size() > 1) {
                for (LayoutGroup layoutGroup : groups) {
                    for (LayoutChannel layoutChan : IPTVBoss.getLayoutManager().getLayout(layoutGroup.getLayoutId()).getChannels(SelectionType.CATEGORY, layoutGroup.getGroupId(), layoutGroup.getType())) {
                        Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChan);
                        updateChannel(chan, prefixSuffix, prefix.isSelected(), suffix.isSelected(), events);
                    }
                }
            } else {
                // The channels list is used only when it holds more than one entry; otherwise the
                // zero or one selected group decides which channels change.
                if (channels.size() > 1) {
                    for (LayoutChannel layoutChannel : channels) {
                        Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                        updateChannel(chan, prefixSuffix, prefix.isSelected(), suffix.isSelected(), events);
                    }
                } else {
                    for (LayoutGroup layoutGroup : groups) {
                        for (LayoutChannel layoutChan : IPTVBoss.getLayoutManager().getLayout(layoutGroup.getLayoutId()).getChannels(SelectionType.CATEGORY, layoutGroup.getGroupId(), layoutGroup.getType())) {
                            Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChan);
                            updateChannel(chan, prefixSuffix, prefix.isSelected(), suffix.isSelected(), events);
                        }
                    }
                }
            }
            // Nothing is submitted when no channel changed, for example when the text is blank.
            if (events.size() > 0) {
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groups, channels, layout.getLayoutId()));
            }
        }
    }

    /**
     * Builds the new name and appends one LayoutChannelModifyEvent to events when it differs from
     * the current name. The text is trimmed and joined with one space. For example, " HD " as
     * prefix on "News" gives "HD News", and as suffix gives "News HD". A blank text leaves newName
     * empty, so no event is added.
     */
    private void updateChannel(Channel chan, TextField prefixSuffix, boolean prefix, boolean suffix, ArrayList<IPTVBossEvent> events) {
        // A fresh map is made per call, so each event carries only its own channel's name change.
        final HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
        String pOrS = prefixSuffix.getText().trim();
        String newName = "";
        if (prefix && !pOrS.isEmpty()) {
            newName = pOrS + " " + chan.getChannelname();
        } else if (suffix && !pOrS.isEmpty()){
            newName = chan.getChannelname() + " " + pOrS;
        }
        if (!newName.isEmpty()) {
            if (!chan.getChannelname().equals(newName.trim())) {
                // The old and new names are packed together by Utils.getArrayValues and stored
                // under the NAME component of the event.
                String[] values = Utils.getArrayValues(chan.getChannelname(), newName.trim());
                toChange.put(LayoutChannelComponent.NAME, values);
                events.add(new LayoutChannelModifyEvent(chan, toChange));
            }
        }
    }
}
