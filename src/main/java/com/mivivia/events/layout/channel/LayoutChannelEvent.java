/*
 * Base for channel events, holding the affected layout channel and a shared editor refresh.
 * updateGui does nothing while a batch runs, since the batch refreshes once at its end. Otherwise
 * it queues work on the JavaFX thread that switches to the channel's layout and group, rebuilds
 * the channel list, then selects and scrolls to the channel.
 */
package com.mivivia.events.layout.channel;

import com.mivivia.IPTVBoss;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.layouts.LayoutChannel;

import javafx.application.Platform;

public abstract class LayoutChannelEvent extends IPTVBossEvent {

    /**
     * Set by subclasses; left null by the source-channel constructor of LayoutChannelModifyEvent.
     */
    LayoutChannel channel;

    void updateGui() {
        if (!IPTVBoss.getEventHandler().isBatchInProgress()) {
            Platform.runLater(() -> {
                // A source-only change has no layout channel to show, so only the list is redrawn.
                if (channel == null) {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    return;
                }
                if (IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId() != channel.getLayoutId()) {
                    IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().select(IPTVBoss.getLayoutManager().getLayout(channel.getLayoutId()));
                }

                // The group is changed only when a different group is selected; with no group
                // selected, the group selection is left as is.
                if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null && IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem().getGroupId() != channel.getGroupId()) {
                    IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().select(IPTVBoss.getLayoutManager().getLayoutGroup(channel));
                }

                // The list is rebuilt before selecting, so the channel is present among its items.
                IPTVBoss.getLayoutsEditorPane().updateChannelList();
                IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().clearSelection();
                IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().select(channel);
                IPTVBoss.getLayoutsEditorPane().scrollToSelectedChannel();
                IPTVBoss.getLayoutsEditorPane().updateChannel();
            });
        }
    }
}
