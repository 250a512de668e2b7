/*
 * Renames layout channels by find and replace, either as literal text or as a regular expression.
 * On OK the pattern is validated, then a LayoutChannelModifyEvent is collected for each channel
 * whose trimmed name comes out different, and all of them are submitted together as one
 * LayoutBatchEvent. The channels come either from every selected group or from the selected
 * channels. The regex checkbox is a field because both the constructor and updateChannel read it.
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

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

public class BatchReplaceName {

    /**
     * Read by updateChannel after the dialog closes to choose between regex and literal
     * replacement.
     */
    private CheckBox regex;

    public BatchReplaceName(ArrayList<LayoutGroup> groups, ArrayList<LayoutChannel> channels, Layout layout) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Batch Replace Names");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label toReplaceLabel = new Label("Search For:");
        TextField toReplace = new TextField();
        HBox toReplaceBox = new HBox(toReplaceLabel, toReplace);
        toReplaceBox.setSpacing(10);
        toReplaceBox.setAlignment(Pos.CENTER_LEFT);

        Label replaceWithLabel = new Label("Replace With:");
        TextField replaceWith = new TextField();

        HBox replaceWithBox = new HBox(replaceWithLabel, replaceWith);
        replaceWithBox.setSpacing(10);
        replaceWithBox.setAlignment(Pos.CENTER_LEFT);

        regex = new CheckBox("Use Regex");
        regex.setSelected(false);

        VBox pane = new VBox(toReplaceBox, replaceWithBox, regex);
        pane.setSpacing(15);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);

        Platform.runLater(toReplace::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            // A malformed pattern is reported and no channel is renamed.
            if (regex.isSelected()) {
                try {
                    Pattern.compile(toReplace.getText());
                } catch (PatternSyntaxException e) {
                    IPTVBoss.getErrorHandler().handleError("Find and Replace Error", "Invalid Regex", e);
                    return;
                }
            }
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            // More than one selected group takes precedence over the channel list; the last branch
            // also walks the groups, covering a single selected group.
            if (groups.size() > 1) {
                for (LayoutGroup layoutGroup : groups) {
                    // Each group's channels are fetched from that group's own layout, found
                    // through the group's layout id rather than the layout parameter.
                    for (LayoutChannel layoutChan : IPTVBoss.getLayoutManager().getLayout(layoutGroup.getLayoutId()).getChannels(SelectionType.CATEGORY, layoutGroup.getGroupId(), layoutGroup.getType())) {
                        // The source channel supplies the current name that the replacement is
                        // applied to.
                        Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChan);
                        updateChannel(layoutChan, chan, replaceWith, toReplace, events);
                    }
                }
            } else if (channels.size() > 1) {
                for (LayoutChannel layoutChannel : channels) {
                    Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                    updateChannel(layoutChannel, chan, replaceWith, toReplace, events);
                }
            } else {
                for (LayoutGroup layoutGroup : groups) {
                    for (LayoutChannel layoutChan : IPTVBoss.getLayoutManager().getLayout(layoutGroup.getLayoutId()).getChannels(SelectionType.CATEGORY, layoutGroup.getGroupId(), layoutGroup.getType())) {
                        Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChan);
                        updateChannel(layoutChan, chan, replaceWith, toReplace, events);
                    }
                }
            }
            // A batch is submitted only when at least one name changed; it carries the selected
            // groups, channels and layout id with the events.
            if (events.size() > 0) {
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groups, channels, layout.getLayoutId()));
            }
        }
    }

    /**
     * Builds the new name for one channel and, if its trimmed form differs from the current name,
     * appends one modify event for the NAME component to events; unchanged channels add nothing.
     */
    private void updateChannel(LayoutChannel layoutChannel, Channel chan, TextField replaceWith, TextField toReplace, ArrayList<IPTVBossEvent> events) {
        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();

        String newName;
        String replaceW = replaceWith.getText();
        String tReplace = toReplace.getText();

        // In regex mode the search text is a pattern, already checked on OK, and "$1" in the
        // replacement inserts group 1.
        if (regex.isSelected()) {
            newName = chan.getChannelname().replaceAll(tReplace, replaceW);
        } else {
            // Quoting makes both texts literal: searching "US." on "US.ESPN" with an empty
            // replacement gives "ESPN", and a "$" in the replacement is inserted as-is. An empty
            // search matches at every position, so "ab" with replacement "x" becomes "xaxbx".
            newName = chan.getChannelname().replaceAll(Pattern.quote(tReplace), Matcher.quoteReplacement(replaceW));
        }

        // The comparison uses the trimmed result: "HD News HD" with "HD" replaced by nothing
        // becomes " News ", trimmed to "News", which differs, so an event is added. A replacement
        // that only adds spaces at the ends counts as no change.
        if (!chan.getChannelname().equals(newName.trim())) {
            // The old name and the trimmed new name are passed in that order.
            String[] values = Utils.getArrayValues(chan.getChannelname(), newName.trim());
            toChange.put(LayoutChannelComponent.NAME, values);
            // Each changed channel gets its own event and its own map.
            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
        }
    }
}
