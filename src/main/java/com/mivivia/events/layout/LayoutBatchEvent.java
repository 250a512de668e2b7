/*
 * Groups layout group and channel events into one undoable step. The constructor records which
 * groups and channels to reselect afterwards and, when the first child is a removal, the list
 * index of the first removed item. fire runs the children in order and undo runs them in reverse.
 * Both set the handler's batch flag around the loop, so each child skips its own refresh.
 * updateGUI then refreshes the layout editor once on the JavaFX thread.
 */
package com.mivivia.events.layout;

import com.mivivia.IPTVBoss;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.events.layout.channel.RemoveLayoutChannelEvent;
import com.mivivia.events.layout.group.LayoutGroupEvent;
import com.mivivia.events.layout.group.RemoveLayoutGroupEvent;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;

import java.util.ArrayList;
import java.util.Collections;

import javafx.application.Platform;

public class LayoutBatchEvent extends IPTVBossEvent {

    /**
     * Layout the batch edits; updateGUI switches the editor to it if another layout is shown.
     */
    private final int layoutId;
    private final ArrayList<IPTVBossEvent> events;
    private final ArrayList<LayoutGroup> groupReturn;
    private final ArrayList<LayoutChannel> channelReturn;
    /**
     * List index of the first removed channel, read before removal; stays 0 unless the first child
     * removes a channel.
     */
    private int channelScrollIndex;
    private int groupScrollIndex;


    /**
     * Null return lists become empty lists, so updateGUI can iterate them without checks. The
     * scroll indexes must be read here, while the removed items are still in the editor lists.
     */
    public LayoutBatchEvent(ArrayList<IPTVBossEvent> events, ArrayList<LayoutGroup> groupReturn, ArrayList<LayoutChannel> channelReturn, int layoutId) {
        channelScrollIndex = 0;
        groupScrollIndex = 0;
        this.events = events;
        if (groupReturn != null) {
            this.groupReturn = groupReturn;
            if (this.events.size() > 0 && this.events.get(0) instanceof RemoveLayoutGroupEvent && groupReturn.size() > 0) {
                // If the removed group sits at index 3, selecting index 3 after the removal lands
                // on the group that moved up into its place.
                groupScrollIndex = IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems().indexOf(groupReturn.get(0));
            }
        } else {
            this.groupReturn = new ArrayList<>();
        }
        if (channelReturn != null) {
            this.channelReturn = channelReturn;
            if (this.events.size() > 0 && this.events.get(0) instanceof RemoveLayoutChannelEvent && channelReturn.size() > 0) {
                channelScrollIndex = IPTVBoss.getLayoutsEditorPane().getChannelList().getItems().indexOf(channelReturn.get(0));
            }
        } else {
            this.channelReturn = new ArrayList<>();
        }
        this.layoutId = layoutId;
        eventNumber = IPTVBoss.getEventHandler().getNextEventNumber();
    }

    @Override
    public void fire() {
        // Set before the loop so each child's updateGui sees a batch and does nothing.
        IPTVBoss.getEventHandler().setBatchInProgress(true);
        for (IPTVBossEvent event : events) {
            event.fire();
        }
        IPTVBoss.getEventHandler().setBatchInProgress(false);
        updateGUI(true);
    }

    @Override
    public void undo() {
        IPTVBoss.getEventHandler().setBatchInProgress(true);
        // A reversed copy is undone, so the list keeps its order for a later redo.
        ArrayList<IPTVBossEvent> reversed = new ArrayList<>(events);
        Collections.reverse(reversed);
        for (IPTVBossEvent event : reversed) {
            event.undo();
        }
        IPTVBoss.getEventHandler().setBatchInProgress(false);
        updateGUI(false);
    }

    @SuppressWarnings("unchecked")
    private void updateGUI(boolean fired) {
        if (IPTVBoss.isUsingGUI()) {
            if (containsGroupEvents()) {
                Platform.runLater(() -> {
                    if (IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId() != layoutId) {
                        IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().select(IPTVBoss.getLayoutManager().getLayout(layoutId));
                    }
                    IPTVBoss.getLayoutsEditorPane().updateGroupList();
                    IPTVBoss.getLayoutsEditorPane().sortGroupsList();
                    IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().clearSelection();
                    // events is non-empty here because containsGroupEvents returned true. After
                    // firing a group removal, selection goes by saved index; on undo or for other
                    // events, the returned groups are reselected instead.
                    if (events.get(0) instanceof RemoveLayoutGroupEvent && fired) {
                        IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().clearSelection();
                        IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().select(groupScrollIndex);
                        // Scrolling is skipped when the saved index selected nothing, for example
                        // when the removed group was last in the list.
                        if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItems().size() != 0) {
                            IPTVBoss.getLayoutsEditorPane().scrollToSelectedGroup();
                        }
                    } else {
                        for (LayoutGroup group : groupReturn) {
                            IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().select(group);
                        }
                        IPTVBoss.getLayoutsEditorPane().scrollToSelectedGroup();
                    }

                    IPTVBoss.getLayoutsEditorPane().updateGroup();
                    IPTVBoss.getLayoutsEditorPane().refreshGroupList();
                    Platform.runLater(() -> {
                        IPTVBoss.getLayoutsEditorPane().updateChannelList();
                        IPTVBoss.getLayoutsEditorPane().sortChannelList();
                        IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().clearSelection();

                        if (channelReturn.size() > 0) {
                            for (LayoutChannel channel : channelReturn) {
                                IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().select(channel);
                            }
                            IPTVBoss.getLayoutsEditorPane().scrollToSelectedChannel();
                        }
                        IPTVBoss.getLayoutsEditorPane().updateChannel();
                        IPTVBoss.getLayoutsEditorPane().refreshChannelList();
                    });
                });
            } else {
                Platform.runLater(() -> {
                    if (IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId() != layoutId) {
                        IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().select(IPTVBoss.getLayoutManager().getLayout(layoutId));
                    }
                    // The group is reselected only when the first returned group is not already
                    // the selected one.
                    if (groupReturn.size() > 0 && !groupReturn.get(0).equals(IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem())) {
                        IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().clearSelection();
                        IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().select(groupReturn.get(0));
                        IPTVBoss.getLayoutsEditorPane().scrollToSelectedGroup();
                    }
                    Platform.runLater(() -> {
                        IPTVBoss.getLayoutsEditorPane().updateChannelList();
                        // Uses the same rule as for groups: after firing a channel removal, the
                        // saved index picks the neighbouring channel; otherwise the returned
                        // channels are selected.
                        if (events.get(0) instanceof RemoveLayoutChannelEvent && fired) {
                            IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().clearSelection();
                            IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().select(channelScrollIndex);
                            if (IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItems().size() != 0){
                                IPTVBoss.getLayoutsEditorPane().scrollToSelectedChannel();
                            }
                        } else if (channelReturn.size() > 0) {
                            IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().clearSelection();
                            for (LayoutChannel channel : channelReturn) {
                                IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().select(channel);
                            }
                            if (IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItems().size() != 0) {
                                IPTVBoss.getLayoutsEditorPane().scrollToSelectedChannel();
                            }
                        }
                        IPTVBoss.getLayoutsEditorPane().updateChannel();
                    });
                });
            }
        }
    }

    /**
     * Returns true at the first LayoutGroupEvent child and false for an empty list.
     */
    private boolean containsGroupEvents() {
        for (IPTVBossEvent event : events) {
            if (event instanceof LayoutGroupEvent) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list; the handler reads its size to drop empty batches.
     */
    public ArrayList<IPTVBossEvent> getEvents() {
        return events;
    }
}
