/*
 * Renders one layout group as a row of the groups list, lets the user rename it in place, and acts
 * as the drop target for reordering groups and importing content into the selected layout.
 * updateItem draws the group's name, styled by its enabled state, with a linked or template icon;
 * startEdit, commitEdit and cancelEdit swap that display for a text field and back. Renaming to a
 * name another group of the same type already uses turns into a merge into that group. Drops read
 * typed lists off the dragboard under registered MIME names and post the resulting changes to the
 * application's event handler, mostly as one LayoutBatchEvent per action. Long imports run through
 * ProgressWait, and the lists are refreshed afterwards with Platform.runLater.
 */
package com.mivivia.panels.listcells;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.events.layout.LayoutBatchEvent;
import com.mivivia.events.layout.channel.LayoutChannelComponent;
import com.mivivia.events.layout.channel.LayoutChannelModifyEvent;
import com.mivivia.events.layout.group.LayoutGroupComponent;
import com.mivivia.events.layout.group.LayoutGroupModifyEvent;
import com.mivivia.events.layout.group.RemoveLayoutGroupEvent;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.layouts.LinkedLayoutGroup;
import com.mivivia.panels.dialogs.ProgressWait;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.Source;
import com.mivivia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.ListCell;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * One instance is reused by the ListView for many rows, so every handler reads getItem() at event
 * time rather than capturing a group when the cell is built.
 */
public class LayoutGroupCell extends ListCell<LayoutGroup> {

    /**
     * Editor shown as the cell's graphic only while an edit is in progress; its presence as the
     * graphic is what the focus listener checks before committing.
     */
    private final TextField textField;
    /**
     * Counts merges done in the current edit session; startEdit sets it to 0 and a merge raises
     * it, so a second commit in the same session skips the merge.
     */
    private int count = 0;

    /**
     * Wires editing keys, mouse and focus to the text field, then installs all drag-and-drop
     * handlers, which share the DataFormat lookups made below.
     */
    public LayoutGroupCell() {
        textField = new TextField();
        // Enter commits here, and so does losing focus while the field is still shown; Escape
        // takes the field away first, so its focus loss commits nothing.
        textField.setOnAction((e) -> commitEdit(getItem()));
        // Escape is caught on key release as a filter, so it reaches cancelEdit before the field
        // itself can handle the key.
        textField.addEventFilter(KeyEvent.KEY_RELEASED, (e) -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
            }
        });
        // Fires on any focus change; committing only when focus is lost and the editor is still
        // the graphic keeps a commit after Enter or a cancel from running twice.
        textField.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) -> {
            if (!newPropertyValue && getGraphic() == textField) {
                commitEdit(getItem());
            }
        });

        // Double-click starts a rename, except on linked groups, whose displayed name belongs to
        // the group they point to.
        setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                if (!(getItem() instanceof LinkedLayoutGroup)) {
                    startEdit();
                }
            }
        });

        // Each format is looked up by the MIME name other panels use when they put content on the
        // dragboard, so these strings must match theirs exactly.
        DataFormat groups = DataFormat.lookupMimeType("LayoutGroups");
        DataFormat channels = DataFormat.lookupMimeType("LayoutChannels");
        DataFormat sourcesFromSource = DataFormat.lookupMimeType("SourceImports");
        DataFormat categoryFromSource = DataFormat.lookupMimeType("CategoryImports");
        DataFormat channelFromSource = DataFormat.lookupMimeType("ChannelImports");
        DataFormat layoutFromLayout = DataFormat.lookupMimeType("LayoutImports");
        DataFormat groupFromLayout = DataFormat.lookupMimeType("LayoutGroupImports");
        DataFormat channelFromLayout = DataFormat.lookupMimeType("LayoutChannelImports");

        // Decides whether the hovered row accepts the drag. Groups, sources, categories, whole
        // layouts and layout groups are accepted on any row but the one the drag started from;
        // channels are refused on linked groups.
        setOnDragOver(event -> {
            // This first test covers the kinds that need no type check, and it is also the only
            // branch that excludes the drag's own source cell.
            if (event.getGestureSource() != LayoutGroupCell.this && (event.getDragboard().getContent(groups) != null
                    || (event.getDragboard().getContent(channels) != null && !(getItem() instanceof LinkedLayoutGroup))
                    || event.getDragboard().getContent(sourcesFromSource) != null
                    || event.getDragboard().getContent(categoryFromSource) != null
                    || event.getDragboard().getContent(layoutFromLayout) != null
                    || event.getDragboard().getContent(groupFromLayout) != null)) {
                event.acceptTransferModes(TransferMode.MOVE);
            } else if (event.getDragboard().getContent(channelFromLayout) != null && !(getItem() instanceof LinkedLayoutGroup)) {
                Dragboard db = event.getDragboard();
                ArrayList<LayoutChannel> channelsToMove = null;
                try {
                    channelsToMove = (ArrayList<LayoutChannel>) db.getContent(channelFromLayout);
                    // Any exception during the cast or lookup, including a null item on an empty
                    // row, is swallowed, and the drag is simply not accepted.
                    if (channelsToMove != null && channelsToMove.size() > 0 && IPTVBoss.getSourceManager().getChannel(channelsToMove.get(0)).getType().equals(getItem().getType())) {
                        event.acceptTransferModes(TransferMode.MOVE);
                    }
                } catch (Exception e) {
                }
            } else if (event.getDragboard().getContent(channelFromSource) != null && !(getItem() instanceof LinkedLayoutGroup)) {
                Dragboard db = event.getDragboard();
                ArrayList<Channel> channelsToMove = null;
                try {
                    channelsToMove = (ArrayList<Channel>) db.getContent(channelFromSource);
                    if (channelsToMove != null && channelsToMove.size() > 0 && channelsToMove.get(0).getType().equals(getItem().getType())) {
                        event.acceptTransferModes(TransferMode.MOVE);
                    }
                } catch (Exception e) {
                }
            }
            // Consumed whether accepted or not, so the event does not travel further up the scene
            // graph.
            event.consume();
        });

        // Dims the row to 0.3 opacity under exactly the same conditions dragOver uses to accept,
        // giving the user a visual sign of a valid target.
        setOnDragEntered(event -> {
            if (event.getGestureSource() != LayoutGroupCell.this && (event.getDragboard().getContent(groups) != null
                    || (event.getDragboard().getContent(channels) != null && !(getItem() instanceof LinkedLayoutGroup))
                    || event.getDragboard().getContent(sourcesFromSource) != null
                    || event.getDragboard().getContent(categoryFromSource) != null
                    || event.getDragboard().getContent(layoutFromLayout) != null
                    || event.getDragboard().getContent(groupFromLayout) != null)) {
                setOpacity(0.3);
            } else if (event.getDragboard().getContent(channelFromLayout) != null && !(getItem() instanceof LinkedLayoutGroup)) {
                Dragboard db = event.getDragboard();
                ArrayList<LayoutChannel> channelsToMove = null;
                try {
                    channelsToMove = (ArrayList<LayoutChannel>) db.getContent(channelFromLayout);
                    if (channelsToMove != null && channelsToMove.size() > 0 && IPTVBoss.getSourceManager().getChannel(channelsToMove.get(0)).getType().equals(getItem().getType())) {
                        setOpacity(0.3);
                    }
                } catch (Exception e) {
                }
            } else if (event.getDragboard().getContent(channelFromSource) != null && !(getItem() instanceof LinkedLayoutGroup)) {
                Dragboard db = event.getDragboard();
                ArrayList<Channel> channelsToMove = null;
                try {
                    channelsToMove = (ArrayList<Channel>) db.getContent(channelFromSource);
                    if (channelsToMove != null && channelsToMove.size() > 0 && channelsToMove.get(0).getType().equals(getItem().getType())) {
                        setOpacity(0.3);
                    }
                } catch (Exception e) {
                }
            }
        });

        // Restores full opacity. The type checks of the entered handler are left out here, so a
        // row is reset to 1 whenever any accepted format was present; resetting a row that was
        // never dimmed is harmless.
        setOnDragExited(event -> {
            if (event.getGestureSource() != LayoutGroupCell.this && (event.getDragboard().getContent(groups) != null
                    || (event.getDragboard().getContent(channels) != null && !(getItem() instanceof LinkedLayoutGroup))
                    || event.getDragboard().getContent(sourcesFromSource) != null
                    || event.getDragboard().getContent(categoryFromSource) != null
                    || event.getDragboard().getContent(layoutFromLayout) != null
                    || event.getDragboard().getContent(groupFromLayout) != null
                    || (event.getDragboard().getContent(channelFromLayout) != null && !(getItem() instanceof LinkedLayoutGroup))
                    || (event.getDragboard().getContent(channelFromSource) != null && !(getItem() instanceof LinkedLayoutGroup)))) {
                setOpacity(1);
            }
        });

        // Starts a move drag carrying every selected group, not just this row, so several groups
        // can be reordered at once.
        setOnDragDetected(event -> {
            if (getItem() != null) {
                // The selection is copied into a new list so later selection changes do not alter
                // what the dragboard carries.
                ArrayList<LayoutGroup> groupsToMove = new ArrayList(getListView().getSelectionModel().getSelectedItems());
                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
                ClipboardContent content = new ClipboardContent();
                content.put(groups, groupsToMove);
                dragboard.setContent(content);
            }

        });

        // Performs the drop. The format tests run in a fixed order, so a dragboard holding several
        // formats is handled by the first match only.
        setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            // An empty row below the last group takes only the four import kinds; there is no
            // group here to reorder around or move channels into, and the handler returns once the
            // import has been started.
            if (getItem() == null) {
                if (db.getContent(sourcesFromSource) != null) {
                    addSources(db, sourcesFromSource);
                } else if (db.getContent(categoryFromSource) != null) {
                    addCategories(db, categoryFromSource);
                } else if (db.getContent(layoutFromLayout) != null) {
                    addLayouts(db, layoutFromLayout);
                } else if (db.getContent(groupFromLayout) != null) {
                    addLayoutGroups(db, groupFromLayout);
                }
                return;
            }

            // Reordering groups within the list; the dragged groups are removed and reinserted
            // next to the target as one contiguous block.
            if (db.getContent(groups) != null) {
                ArrayList<LayoutGroup> groupsToMove = null;
                try {
                    groupsToMove = (ArrayList<LayoutGroup>) db.getContent(groups);
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Channel List Error", "An Error Occured in a Drag Event", e);
                    return;
                }

                if (groupsToMove == null) {
                    groupsToMove = new ArrayList<>();
                }
                ObservableList<LayoutGroup> items = getListView().getItems();
                LayoutGroup indexGroup = getItem();
                // Dropping a block onto one of its own members is refused, since the target would
                // be removed before its position could be read.
                if (groupsToMove.contains(indexGroup)) {
                    event.setDropCompleted(false);
                    return;
                }
                // Direction is decided before any removal. Example with [A,B,C,D]: dragging B onto
                // D gives 3 >= 1, so down is true; after removing B the list is [A,C,D], D is at
                // 2, the index becomes 3 and the result is [A,C,D,B]. Dragging D onto B gives 1 >=
                // 3, false; B stays at 1 and the result is [A,D,B,C].
                boolean down = items.indexOf(indexGroup) >= items.indexOf(groupsToMove.get(0));
                for (LayoutGroup group : groupsToMove) {
                    items.remove(group);
                }
                // Read after the removals, because removing groups above the target shifts its
                // index.
                int index = items.indexOf(indexGroup);
                if (down) {
                    index++;
                }
                // The block keeps the order it had on the dragboard, which is the selection order.
                items.addAll(index, groupsToMove);
                // Only the moved groups are passed for saving; how the stored order is rewritten
                // is up to the editor pane.
                IPTVBoss.getLayoutsEditorPane().saveGroupsOrder(groupsToMove);
                success = true;
            } else if (db.getContent(channels) != null && !(getItem() instanceof LinkedLayoutGroup)) {
                LayoutGroup group = getItem();
                ArrayList<LayoutChannel> channelsToMove = null;
                try {
                    channelsToMove = (ArrayList<LayoutChannel>) db.getContent(channels);
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                    return;
                }

                ArrayList<IPTVBossEvent> events = new ArrayList<>();
                // The old group is taken from the first dragged channel, so every channel dragged
                // together is assumed to come from that one group.
                LayoutGroup oldGroup = IPTVBoss.getLayoutManager().getLayout(channelsToMove.get(0)).getLayoutGroup(channelsToMove.get(0).getGroupId());
                // Dropping channels on the group they already belong to creates no events.
                if (oldGroup.getGroupId() != group.getGroupId()) {
                    // This local count shadows the field. It starts at 1 so the moved channels are
                    // appended after the target's current channels: with 5 channels already there,
                    // two moved channels get orders 6 and 7.
                    int count = 1;
                    for (LayoutChannel chan : channelsToMove) {
                        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                        String[] values = Utils.getArrayValues(chan.getGroupId() + "", group.getGroupId() + "");
                        toChange.put(LayoutChannelComponent.GROUP, values);
                        // Each event stores the old and new value as a pair; the target group's
                        // channel count is read from the layout that owns this group.
                        String[] values2 = Utils.getArrayValues(chan.getOrder() + "", IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType()).size() + count + "");
                        toChange.put(LayoutChannelComponent.ORDER, values2);
                        events.add(new LayoutChannelModifyEvent(chan, toChange));
                        count++;
                    }

                    // The old group and the moved channels are passed along with the batch, so the
                    // editor can restore its selection after the change.
                    ArrayList<LayoutGroup> toReturnGroup = new ArrayList<>();
                    toReturnGroup.add(oldGroup);
                    // The whole move is one batch event keyed by the layout selected in the
                    // editor, not by the layout the channels came from.
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, toReturnGroup, channelsToMove, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                }
            } else if (db.getContent(sourcesFromSource) != null) {
                addSources(db, sourcesFromSource);
            } else if (db.getContent(categoryFromSource) != null) {
                addCategories(db, categoryFromSource);
            } else if (db.getContent(layoutFromLayout) != null) {
                addLayouts(db, layoutFromLayout);
            } else if (db.getContent(groupFromLayout) != null) {
                addLayoutGroups(db, groupFromLayout);
            } else if (db.getContent(channelFromSource) != null && !(getItem() instanceof LinkedLayoutGroup)) {
                ArrayList<Channel> channelsToCopy;
                try {
                    channelsToCopy = (ArrayList<Channel>) db.getContent(channelFromSource);
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                    return;
                }

                LayoutGroup layoutGroup = getItem();
                if (layoutGroup != null) {
                    // The group is captured before the runnable, so the work targets the row's
                    // group even if the cell is reused for another item meanwhile.
                    Runnable runnable = () -> {
                        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addChannelsToLayout(layoutGroup.getGroupId(), channelsToCopy,
                                IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(),
                                -1,
                                layoutGroup.getType(),
                                IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
                        // Passing -1 as the position defers placement to the layout manager; an
                        // empty result posts nothing and skips the refresh.
                        if (events.size() > 0) {
                            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                            Platform.runLater(() -> {
                                IPTVBoss.getLayoutsEditorPane().updateChannelList();
                            });
                        }
                    };

                    // ProgressWait is given the import scene's stack pane to overlay, the work, a
                    // progress title and an error title.
                    new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, "Importing Channel(s)", "Error Importing Channel");
                }
            } else if (db.getContent(channelFromLayout) != null && !(getItem() instanceof LinkedLayoutGroup)) {
                ArrayList<LayoutChannel> channelsToCopy;
                try {
                    channelsToCopy = (ArrayList<LayoutChannel>) db.getContent(channelFromLayout);
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                    return;
                }

                LayoutGroup layoutGroup = getItem();
                if (layoutGroup != null) {
                    Runnable runnable = () -> {
                        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(layoutGroup.getGroupId(), channelsToCopy,
                                IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies(),
                                -1,
                                layoutGroup.getType());
                        // The event is built from the layout selected when the work runs, which
                        // may differ from the one selected at drop time.
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                        // Platform.runLater puts the channel list refresh on the JavaFX
                        // application thread.
                        Platform.runLater(() -> {
                            IPTVBoss.getLayoutsEditorPane().updateChannelList();
                        });
                    };
                    new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, "Importing Layout Channel(s)", "Error Importing Layout Channel");
                }
            }

            // success is set only by the group reorder branch; every other branch reports the drop
            // as not completed, and for a move that tells the drag source not to remove anything.
            event.setDropCompleted(success);
        });

        // Drag-done is consumed without any cleanup; opacity is already restored by the exit
        // handler.
        setOnDragDone(DragEvent::consume);
    }

    /**
     * Imports whole sources into the selected layout, one batch event per source, using the link,
     * copy and alphabetize options of the import-from-source scene.
     */
    private void addSources(Dragboard db, DataFormat sources) {
        // Clears the layout manager's count of groups added by a drop, so it only reflects this
        // import.
        IPTVBoss.getLayoutManager().resetGroupsDroppedIn();
        ArrayList<Source> sourcesToCopy;
        try {
            sourcesToCopy = (ArrayList<Source>) db.getContent(sources);
        } catch (Exception e) {
            IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
            return;
        }

        // The work runs through ProgressWait. An exception while reading the dragboard has already
        // been reported and ends the method before any work is queued.
        Runnable runnable = () -> {
            for (Source source : sourcesToCopy) {
                ObservableList<LayoutGroup> items = IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems();
                // The insertion point is this row's position in the groups list; on an empty row
                // getItem() is null, which gives -1 unless the list holds a null entry.
                int index = items.indexOf(getItem());
                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addSourceToLayout(source, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().isLinkNewChannels(),
                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(),
                        index,
                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
            }

            // The group list is refreshed once after all sources are imported, not after each one.
            Platform.runLater(() -> {
                IPTVBoss.getLayoutsEditorPane().updateGroupList();
            });
        };

        new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, "Importing Sources(s)", "Error Importing Source");
    }

    /**
     * Imports source categories as new groups in one batch event, with the same import options as
     * sources.
     */
    private void addCategories(Dragboard db, DataFormat categories) {
        try {
            IPTVBoss.getLayoutManager().resetGroupsDroppedIn();
            ArrayList<Category> categoriesToCopy;
            try {
                categoriesToCopy = (ArrayList<Category>) db.getContent(categories);
            } catch (Exception e) {
                IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                return;
            }

            Runnable runnable = () -> {
                // Unlike addSources, the position passed is the target group's stored order rather
                // than its list index, and -1 on an empty row.
                int index = getItem() != null ? getItem().getOrder() : -1;
                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addGroupsToLayout(categoriesToCopy, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().isLinkNewChannels(),
                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(),
                        index,
                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                Platform.runLater(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateGroupList();
                });
            };

            // The outer try prints any exception from setting up the import, such as a failure
            // building the ProgressWait.
            new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, "Importing Category(s)", "Error Importing Category");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Imports whole layouts, then moves the groups they created next to the drop target, using the
     * same reorder steps as a group drag.
     */
    private void addLayouts(Dragboard db, DataFormat layouts) {
        IPTVBoss.getLayoutManager().resetGroupsDroppedIn();
        ArrayList<Layout> layoutsToCopy;
        try {
            layoutsToCopy = (ArrayList<Layout>) db.getContent(layouts);
        } catch (Exception e) {
            IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
            return;
        }
        Runnable runnable = () -> {
            for (Layout layout : layoutsToCopy) {
                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutToLayout(layout, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().isLinkedLayout(),
                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies());
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
            }

            // The newly created groups are taken to be the last N rows of the groups list, where N
            // is the count the layout manager kept during the import. With 10 rows and 3 new
            // groups, rows 7, 8 and 9 are moved.
            ObservableList<LayoutGroup> items = IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems();
            ArrayList<LayoutGroup> groupsToMove = new ArrayList<>();
            // The count is read again on every pass; it is not changed inside this loop.
            for (int i = 0; i < IPTVBoss.getLayoutManager().getGroupsDroppedIn(); i++) {
                groupsToMove.add(items.get(items.size() - IPTVBoss.getLayoutManager().getGroupsDroppedIn() + i));
            }

            // Nothing was added, so there is nothing to move and no refresh is queued.
            if (!groupsToMove.isEmpty()) {
                LayoutGroup indexGroup = getItem();
                // Same direction rule as a group drag: compare the target's index with the first
                // new group's index before removing anything.
                boolean down = items.indexOf(indexGroup) >= items.indexOf(groupsToMove.get(0));
                for (LayoutGroup group : groupsToMove) {
                    items.remove(group);
                }
                int index = items.indexOf(indexGroup);
                if (down) {
                    index++;
                }
                // When the target is not in the list, for example a drop on an empty row where
                // indexGroup is null, the index stays -1 and the insert and order save are
                // skipped.
                if (index >= 0) {
                    items.addAll(index, groupsToMove);
                    IPTVBoss.getLayoutsEditorPane().saveGroupsOrder(groupsToMove);
                }

                // Both lists are refreshed, since importing a layout also brings its channels.
                Platform.runLater(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateGroupList();
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                });
            }
        };

        new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, "Importing Layout(s)", "Error Importing Layout");
    }

    /**
     * Imports individual groups from another layout as one batch, then places the created groups
     * at the drop target exactly as addLayouts does.
     */
    private void addLayoutGroups(Dragboard db, DataFormat layoutGroups) {
        IPTVBoss.getLayoutManager().resetGroupsDroppedIn();
        ArrayList<LayoutGroup> groupsToCopy;
        try {
            groupsToCopy = (ArrayList<LayoutGroup>) db.getContent(layoutGroups);
        } catch (Exception e) {
            IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
            return;
        }

        // The link and copy options are read from the import-from-layout scene when the work runs,
        // not at drop time.
        Runnable runnable = () -> {
            ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutGroupsToLayout(groupsToCopy, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                    IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().isLinkedLayout(),
                    IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies());
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));

            // Relies on the same rule as addLayouts: the created groups sit at the end of the
            // list, and their count is the manager's dropped-in counter.
            ObservableList<LayoutGroup> items = IPTVBoss.getLayoutsEditorPane().getGroupsList().getItems();
            ArrayList<LayoutGroup> groupsToMove = new ArrayList<>();
            for (int i = 0; i < IPTVBoss.getLayoutManager().getGroupsDroppedIn(); i++) {
                groupsToMove.add(items.get(items.size() - IPTVBoss.getLayoutManager().getGroupsDroppedIn() + i));
            }

            if (!groupsToMove.isEmpty()) {
                LayoutGroup indexGroup = getItem();
                boolean down = items.indexOf(indexGroup) >= items.indexOf(groupsToMove.get(0));
                for (LayoutGroup group : groupsToMove) {
                    items.remove(group);
                }
                int index = items.indexOf(indexGroup);
                if (down) {
                    index++;
                }
                if (index >= 0) {
                    items.addAll(index, groupsToMove);
                    IPTVBoss.getLayoutsEditorPane().saveGroupsOrder(groupsToMove);
                }

                Platform.runLater(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateGroupList();
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                });
            }
        };

        new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, "Importing Layout Group(s)", "Error Importing Layout Group");
    }

    /**
     * Rebuilds the row's graphic on every call: a bold Text with the group's name, plus an icon
     * for linked or template groups, or a cleared row when there is no item.
     */
    @Override
    protected void updateItem(LayoutGroup item, boolean empty) {
        // The font is set both on this Text, which carries the name, and on the cell itself.
        Text text = new Text();
        text.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        super.updateItem(item, empty);
        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
        if (item != null) {
            // A linked group shows the name of the group it points to, found through the linked
            // layout and group ids; if that group no longer exists, the text stays empty.
            if (item instanceof LinkedLayoutGroup) {
                if (IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) item).getLinkedLayoutId()).getLayoutGroup(((LinkedLayoutGroup) item).getLinkedGroupId()) != null){
                    text.setText(IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) item).getLinkedLayoutId()).getLayoutGroup(((LinkedLayoutGroup) item).getLinkedGroupId()).toString());
                }
            } else {
                text.setText(item.toString());
            }

            // Enabled groups get a CSS id so the stylesheet colors them; disabled groups are
            // filled with the configured disabled color for the current theme.
            if (item.isEnabled()){
                text.setId("enabledcategorytext");
            } else {
                text.setFill(Color.valueOf(IPTVBoss.getConfig().getDisabledChannelColor(IPTVBoss.getTheme())));
            }
            HBox display;
            // Linked groups get a link icon and template items a template icon; a linked group
            // never also shows the template icon.
            if (item instanceof LinkedLayoutGroup) {
                ImageView linked = new ImageView(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("linked.png"))));
                linked.setPreserveRatio(true);
                linked.setSmooth(true);
                // The icon is scaled to 15 pixels wide, keeping its aspect ratio.
                linked.setFitWidth(15);
                display = new HBox(text, linked);
            } else if (IPTVBoss.getLayoutManager().isTemplateItem(item)){
                ImageView linked = new ImageView(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("template.png"))));
                linked.setPreserveRatio(true);
                linked.setSmooth(true);
                linked.setFitWidth(15);
                display = new HBox(text, linked);
            } else {
                display = new HBox(text);
            }
            display.setAlignment(Pos.CENTER_LEFT);
            display.setSpacing(3);
            setGraphic(display);
        } else {
            setText("");
            setGraphic(null);
        }
    }

    /**
     * Ignored on empty rows. Otherwise the name is loaded into the editor, fully selected, and
     * focused so typing replaces it at once.
     */
    @Override
    public void startEdit() {
        if (getItem() != null) {
            super.startEdit();
            // Resets the merge guard, so each edit session can perform at most one merge.
            count = 0;
            textField.setText(getItem().getName());
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }
    }

    /**
     * Dropping the graphic before updateItem keeps the editor from staying on screen; updateItem
     * then redraws the normal display.
     */
    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setGraphic(null);
        // Passes false for empty; the same call is made on an empty row, where a null item simply
        // clears the row.
        updateItem(getItem(), false);
    }

    /**
     * Applies the edited name. An unchanged name does nothing but redraw. A name already used by
     * another group of the same type merges this group into that one; any other name becomes a
     * rename event.
     */
    @Override
    public void commitEdit(LayoutGroup group) {
        String newValue = textField.getText();
        // The group argument is the cell's item; the new name always comes from the text field.
        if (group != null && !group.getName().equals(newValue)) {
            // The lookup is per type, so two groups may share a name when their types differ.
            if (group.getLayout().getLayoutGroupByName(newValue, group.getType()) != null) {
                // The count field is reset in startEdit and lets the merge run only once per edit
                // session.
                if (count == 0){
                    LayoutGroup merged = group.getLayout().getLayoutGroupByName(newValue, group.getType());
                    // Moved channels are appended after the merge target's channels: if it has 4
                    // and this group has 3, they get orders 5, 6 and 7.
                    int order =IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, merged.getGroupId(), merged.getType()).size();
                    order++;
                    ArrayList<IPTVBossEvent> events = new ArrayList<>();
                    // The current channel and group selections are handed to the remove and batch
                    // events so the editor can restore them afterwards.
                    ArrayList<LayoutChannel> channels = IPTVBoss.getLayoutsEditorPane().getLayoutChannelArray(IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItems());
                    ArrayList<LayoutGroup> groups = IPTVBoss.getLayoutsEditorPane().getLayoutGroupArray(IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItems());
                    Layout layout = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId());
                    // Each channel of the renamed group gets one event that changes its group id
                    // and its order together.
                    for (LayoutChannel channel : layout.getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType())) {
                        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                        String[] values = Utils.getArrayValues(channel.getGroupId() + "", merged.getGroupId() + "");
                        toChange.put(LayoutChannelComponent.GROUP, values);
                        String[] values2 = Utils.getArrayValues(channel.getOrder() + "", order + "");
                        toChange.put(LayoutChannelComponent.ORDER, values2);
                        events.add(new LayoutChannelModifyEvent(channel, toChange));
                        order++;
                    }

                    // The new-channel category lists are compared as JSON text before and after
                    // adding this group's categories, and an event is recorded only when the text
                    // differs.
                    ObjectMapper mapper = new ObjectMapper();
                    ArrayList<Category> categories = group.getNewChannelCategories();
                    String newValue2;
                    String original = null;
                    try {
                        // The merge target's list is changed directly here, before the event is
                        // posted; the event records the old and new JSON as its before and after
                        // values.
                        original = mapper.writer().writeValueAsString(merged.getNewChannelCategories());
                        merged.getNewChannelCategories().addAll(categories);
                        newValue2 = mapper.writer().writeValueAsString(merged.getNewChannelCategories());
                        // If this group contributed no categories the JSON is unchanged and no
                        // group-modify event is added.
                        if (!original.equals(newValue2)) {
                            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                            String[] values = Utils.getArrayValues(original, newValue2);
                            toChange.put(LayoutGroupComponent.CATEGORIES, values);
                            events.add(new LayoutGroupModifyEvent(merged, toChange, null));
                        }
                    } catch (JsonProcessingException e) {
                        e.printStackTrace();
                    }

                    // The renamed group is removed as part of the same batch, after its channels
                    // and categories have been moved.
                    events.add(new RemoveLayoutGroupEvent(group, groups, channels));

                    // When the group is a template item, every group linked to it is removed as
                    // well.
                    if (IPTVBoss.getLayoutManager().isTemplateItem(group)) {
                        for (LayoutGroup linkedGroup : IPTVBoss.getLayoutManager().getLinkedLayoutGroups(group)) {
                            events.add(new RemoveLayoutGroupEvent(linkedGroup, groups, channels));
                        }
                    }

                    // All steps go into one batch event keyed by the layout selected in the
                    // editor.
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groups, channels, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    // Raised only after a merge; plain renames leave the guard at 0.
                    count++;
                }
            } else {
                // The rename event records the old and new name, then setName applies it.
                HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                String[] values = Utils.getArrayValues(group.getName(), newValue);
                toChange.put(LayoutGroupComponent.NAME, values);
                LayoutGroupModifyEvent event = new LayoutGroupModifyEvent(group, toChange, new ArrayList<>(IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItems()));
                IPTVBoss.getEventHandler().addEvent(event);
                group.setName(newValue);
            }
        }
        // Runs on every path, merge or not, so the editor is replaced by the normal display.
        setGraphic(null);
        updateItem(group, false);
    }
}
