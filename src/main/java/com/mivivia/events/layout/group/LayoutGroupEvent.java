/*
 * Base for layout group events, holding the group acted on, the group and channel selections to
 * restore, and the group just added. After each fire or undo, updateGUI redraws the layout
 * editor's group list and then its channel list on the JavaFX thread.
 */
package com.mivivia.events.layout.group;

import com.mivivia.IPTVBoss;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;

import java.util.ArrayList;

import javafx.application.Platform;

public abstract class LayoutGroupEvent extends IPTVBossEvent {

    LayoutGroup layoutGroup;
    ArrayList<LayoutChannel> returnToChannels;
    ArrayList<LayoutGroup> returnToGroups;
    LayoutGroup added;

    void updateGUI(boolean undo) {
        // Nothing is redrawn while a batch is in progress. Otherwise both selection lists must be
        // non-null, since they are iterated without a check.
        if (!IPTVBoss.getEventHandler().isBatchInProgress()) {
            Platform.runLater(() -> {
                IPTVBoss.getLayoutsEditorPane().updateGroupList();
                IPTVBoss.getLayoutsEditorPane().sortGroupsList();
                IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().clearSelection();
                for (LayoutGroup group : returnToGroups) {
                    IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().select(group);
                }

                // After a fire, the added group is selected along with the restored ones. After an
                // undo, only the restored selection remains.
                if (!undo) {
                    if (added != null) {
                        IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().select(added);
                    }
                }

                IPTVBoss.getLayoutsEditorPane().scrollToSelectedGroup();
                IPTVBoss.getLayoutsEditorPane().updateGroup();

                IPTVBoss.getLayoutsEditorPane().refreshGroupList();

                // Queued as a second runLater, so the channel work runs after the group list work
                // above has finished.
                Platform.runLater(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    IPTVBoss.getLayoutsEditorPane().sortChannelList();
                    IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().clearSelection();
                    // With no channels to restore nothing is scrolled, but the channel editor and
                    // list are still refreshed.
                    if (returnToChannels.size() > 0) {
                        for (LayoutChannel channel : returnToChannels) {
                            IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().select(channel);
                        }
                        IPTVBoss.getLayoutsEditorPane().scrollToSelectedChannel();
                    }
                    IPTVBoss.getLayoutsEditorPane().updateChannel();
                    IPTVBoss.getLayoutsEditorPane().refreshChannelList();
                });
            });
        }
    }

}
