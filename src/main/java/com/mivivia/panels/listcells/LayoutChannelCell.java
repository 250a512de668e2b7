/*
 * Shows one layout channel per list row in the layout editor and handles the row's inline rename,
 * its context menu and its drag-and-drop. A row shows an optional channel number, the source
 * channel's name coloured by sync, enabled, EPG and logo state, and an icon when catchup is on. A
 * rename is not written to the item directly: it is posted as a LayoutChannelModifyEvent and the
 * row is redrawn. A drop either reorders the list's own channels or imports channels from a source
 * or another layout. An import runs as a runnable inside a ProgressWait, posts a LayoutBatchEvent,
 * then asks the editor pane to rebuild the list on the FX thread.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.events.layout.LayoutBatchEvent;
import com.mivivia.events.layout.channel.LayoutChannelComponent;
import com.mivivia.events.layout.channel.LayoutChannelModifyEvent;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.panels.dialogs.ProgressWait;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * Holds no reference to its layout or group; each action reads the current editor selection
 * through the static IPTVBoss accessors when it runs, so results follow whatever is selected at
 * that moment.
 */
public class LayoutChannelCell extends TextFieldListCell<LayoutChannel> {

    /**
     * One editor reused for every rename of this cell. Whether it is the current graphic is what
     * the focus listener uses to tell that an edit is still open.
     */
    private final TextField textField;
    private final ContextMenu contextMenu;
    /**
     * Set to the list's selected index each time the context menu opens; stays -1 until the first
     * shift+right-click.
     */
    private int index = -1;

    public LayoutChannelCell() {

        this.textField = new TextField();
        this.contextMenu = new ContextMenu();

        MenuItem removeItem = new MenuItem("Remove Channel(s)");
        MenuItem moveTopItem = new MenuItem("Move Channel(s) to Top");
        MenuItem moveBottomItem = new MenuItem("Move Channel(s) to Bottom");
        MenuItem cutItem = new MenuItem("Cut Channel(s)");
        MenuItem copyItem = new MenuItem("Copy Channel(s)");
        MenuItem pasteItem = new MenuItem("Paste Channel(s)");

        // Every menu action works on the editor pane's current selection, not only on this row's
        // channel.
        removeItem.setOnAction(event -> IPTVBoss.getLayoutsEditorPane().removeSelectedChannels());
        moveTopItem.setOnAction(event -> IPTVBoss.getLayoutsEditorPane().moveSelectedChannelsToTop());
        moveBottomItem.setOnAction(event -> IPTVBoss.getLayoutsEditorPane().moveSelectedChannelsToBottom());
        copyItem.setOnAction(e -> IPTVBoss.getLayoutsEditorPane().copySelectedChannels());
        cutItem.setOnAction(e -> IPTVBoss.getLayoutsEditorPane().cutSelectedChannels());
        // Paste passes this row's item as its anchor, read at click time, so it is null when the
        // menu was opened on an empty row.
        pasteItem.setOnAction(e -> IPTVBoss.getLayoutsEditorPane().pasteSelection(getItem()));

        contextMenu.getItems().addAll(removeItem, moveTopItem, moveBottomItem, cutItem, copyItem, pasteItem);

        // Enter commits the edit, and so does losing focus while the field is still shown (below);
        // Escape takes the field away first. In both cases the new name is read from the text
        // field, not from the argument.
        textField.setOnAction(e -> commitEdit(getItem()));
        // A filter runs before the text field's own handlers, so Escape leaves edit mode before
        // the field can act on the key.
        textField.addEventFilter(KeyEvent.KEY_RELEASED, e -> {
            if (e.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
            }
        });
        // The graphic test keeps a focus loss from committing twice: commitEdit and cancelEdit
        // both set the graphic to null first, so the focus loss caused by removing the field no
        // longer matches.
        textField.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) -> {
            if (!newPropertyValue && getGraphic() == textField) {
                commitEdit(getItem());
            }
        });

        // A double-click with any button starts editing. The menu needs a click that is not a
        // double-click, with the secondary button and Shift held, so a plain right-click does
        // nothing here.
        setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                startEdit();
            } else if (click.getButton().equals(MouseButton.SECONDARY) && click.isShiftDown()) {

                click.consume();

                // Stored before the menu opens, so it records the selection as it was when the
                // menu appeared.
                index = getListView().getSelectionModel().getSelectedIndex();

                // Paste is enabled again on each opening, so it follows the clipboard's state at
                // that moment: disabled when the clipboard is null or empty.
                if (IPTVBoss.getLayoutsEditorPane().getChannelClipboard() == null
                        || IPTVBoss.getLayoutsEditorPane().getChannelClipboard().isEmpty()) {
                    pasteItem.setDisable(true);
                } else {
                    pasteItem.setDisable(false);
                }

                // Opens below the row, shifted 15 pixels to the right.
                contextMenu.show(this, Side.BOTTOM, 15, 0);
            }
        });

        // lookupMimeType finds a format that has already been created with that id and returns
        // null otherwise, so these match the formats the drag sources put on the dragboard.
        DataFormat channels = DataFormat.lookupMimeType("LayoutChannels");
        DataFormat channelFromLayout = DataFormat.lookupMimeType("LayoutChannelImports");
        DataFormat channelFromSource = DataFormat.lookupMimeType("ChannelImports");

        // Accepts a MOVE from any other node whose dragboard holds one of the three formats; a
        // drag that started on this same cell is refused.
        setOnDragOver(event -> {
            if (event.getGestureSource() != this && (event.getDragboard().getContent(channels) != null
                    || event.getDragboard().getContent(channelFromSource) != null || event.getDragboard().getContent(channelFromLayout) != null)) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
        });

        // Dims the row as a drop-target hint; the exit handler uses the same test, so every dim it
        // applies is undone.
        setOnDragEntered(event -> {
            if (event.getGestureSource() != this && (event.getDragboard().getContent(channels) != null
                    || event.getDragboard().getContent(channelFromSource) != null || event.getDragboard().getContent(channelFromLayout) != null)) {
                setOpacity(0.3);
            }
        });

        setOnDragExited(event -> {
            if (event.getGestureSource() != this && (event.getDragboard().getContent(channels) != null
                    || event.getDragboard().getContent(channelFromSource) != null || event.getDragboard().getContent(channelFromLayout) != null)) {
                setOpacity(1);
            }
        });

        // An empty row cannot start a drag. The dragboard carries the whole list selection, copied
        // into an ArrayList, not just this row's channel.
        setOnDragDetected(event -> {
            if (getItem() != null) {

                ArrayList<LayoutChannel> chansToMove = new ArrayList<>(getListView().getSelectionModel().getSelectedItems());

                Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);

                ClipboardContent content = new ClipboardContent();
                content.put(channels, chansToMove);
                dragboard.setContent(content);
            }
        });

        // Drops on a filled row can reorder or import at that row's position. Drops on an empty
        // row can only import, and the import carries no position; a reorder dropped there is
        // ignored.
        setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            if (getItem() != null) {
                boolean success = false;
                if (db.getContent(channels) != null) {
                    ArrayList<LayoutChannel> channelsToMove;
                    try {
                        // An unreadable payload is reported and the handler returns without
                        // marking the drop as completed.
                        channelsToMove = (ArrayList<LayoutChannel>) db.getContent(channels);
                    } catch (Exception ex) {
                        IPTVBoss.getErrorHandler().handleError("Channel List Error", "An Error Occured in a Drag Event", ex);
                        return;
                    }

                    if (channelsToMove == null) {
                        channelsToMove = new ArrayList<>();
                    }

                    ObservableList<LayoutChannel> items = getListView().getItems();

                    LayoutChannel indexChannel = getItem();
                    // Dropping a selection onto one of its own members would leave no anchor once
                    // the moved channels are removed, so the drop is refused.
                    if (channelsToMove.contains(indexChannel)) {
                        event.setDropCompleted(false);
                        return;
                    }
                    // The direction is decided before anything is removed, by comparing the target
                    // with the first moved channel. Example with A,B,C,D: dragging B onto D gives
                    // 3 >= 1, so down; dragging D onto B gives 1 >= 3, false, so up.
                    boolean down = items.indexOf(indexChannel) >= items.indexOf(channelsToMove.get(0));

                    for (LayoutChannel channel : channelsToMove) {
                        items.remove(channel);
                    }

                    // The target's index is read again because the removals shifted it. With B
                    // onto D: after the removal the list is A,C,D, D is at 2, down makes it 3, and
                    // the result is A,C,D,B. With D onto B: B stays at 1 and the result is
                    // A,D,B,C.
                    int index = items.indexOf(indexChannel);
                    if (down) index++;
                    items.addAll(index, channelsToMove);

                    // The new order is persisted only after the visible list has been rearranged.
                    IPTVBoss.getLayoutsEditorPane().saveChannelOrder(channelsToMove);

                    success = true;
                } else if (db.getContent(channelFromSource) != null) {
                    // With no group selected, nothing is imported, but success is still set below
                    // and the drop is reported as completed.
                    if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null) {
                        ArrayList<Channel> channelsToCopy;
                        try {
                            channelsToCopy = (ArrayList<Channel>) db.getContent(channelFromSource);
                        } catch (Exception e) {
                            IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                            return;
                        }

                        // The group is read again inside the runnable, because ProgressWait may
                        // run it after the selection has changed.
                        Runnable runnable = () -> {
                            LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                            if (layoutGroup != null) {

                                ArrayList<Channel> channelsForRunnable = channelsToCopy;

                                // When the import scene disallows copies, channels already in the
                                // target group are filtered out here; the same flag is also passed
                                // to the layout manager.
                                if (IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies()) {
                                    channelsForRunnable = getNonDuplicateChannels(
                                            layoutGroup, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), channelsToCopy);
                                }

                                // The insert position is this cell's channel order, read when the
                                // runnable runs.
                                int insertOrder = getItem() != null ? getItem().getOrder() : -1;

                                // The manager returns the events for the insertion, and they are
                                // wrapped in one LayoutBatchEvent for the selected layout. The two
                                // lists passed after them are empty.
                                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addChannelsToLayout(
                                        layoutGroup.getGroupId(),
                                        channelsForRunnable,
                                        IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(),
                                        insertOrder, layoutGroup.getType(),
                                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize()
                                );

                                IPTVBoss.getEventHandler().addEvent(
                                        new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(),
                                                IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                                // Platform.runLater queues the rebuild on the FX thread, so the
                                // list refreshes correctly whichever thread ProgressWait runs the
                                // runnable on.
                                Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());

                            }

                        };

                        // The wait indicator is shown over the import-from-source scene's stack
                        // pane, with its title and error message.
                        new ProgressWait(
                                IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(),
                                runnable, "Importing Channel(s)", "Error Importing Channel");
                    }

                    success = true;
                } else if (db.getContent(channelFromLayout) != null) {
                    // A layout-to-layout import follows the same steps as a source import, with
                    // three differences: the group is checked only inside the runnable, duplicates
                    // are compared through each channel's source channel, and no alphabetize flag
                    // is passed.
                    ArrayList<LayoutChannel> channelsToCopy;
                    try {
                        channelsToCopy = (ArrayList<LayoutChannel>) db.getContent(channelFromLayout);
                    } catch (Exception e) {
                        IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                        return;
                    }

                    Runnable runnable = () -> {
                        LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                        if (layoutGroup != null) {

                            ArrayList<LayoutChannel> channelsForRunnable = channelsToCopy;

                            if (IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies()) {
                                channelsForRunnable = getNonDuplicateLayoutChannels(
                                        layoutGroup, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), channelsToCopy);
                            }

                            // Inserts at this row's order, using the same rule as the source
                            // import.
                            int insertOrder = getItem() != null ? getItem().getOrder() : -1;

                            ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(
                                    layoutGroup.getGroupId(),
                                    channelsForRunnable,
                                    IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                    IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies(),
                                    insertOrder, layoutGroup.getType());

                            IPTVBoss.getEventHandler().addEvent(
                                    new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(),
                                            IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                            Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                        }

                    };

                    new ProgressWait(
                            IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(),
                            runnable, "Importing Layout Channel(s)", "Error Importing Layout Channel");
                }
                event.setDropCompleted(success);
            } else {
                // On an empty row, imports pass -1 as the insert order and skip this cell's
                // duplicate filtering; dontAllowCopies is still handed to the manager.
                if (db.getContent(channelFromSource) != null) {
                    if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null) {
                        ArrayList<Channel> channelsToCopy;
                        try {
                            channelsToCopy = (ArrayList<Channel>) db.getContent(channelFromSource);
                        } catch (Exception e) {
                            IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                            return;
                        }

                        Runnable runnable = () -> {
                            LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                            if (layoutGroup != null) {
                                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addChannelsToLayout(
                                        layoutGroup.getGroupId(),
                                        channelsToCopy,
                                        IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(),
                                        -1, layoutGroup.getType(),
                                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize()
                                );

                                IPTVBoss.getEventHandler().addEvent(
                                        new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(),
                                                IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                                Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                            }
                        };

                        new ProgressWait(
                                IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(),
                                runnable, "Importing Channel(s)", "Error Importing Channel");
                    }
                } else if (db.getContent(channelFromLayout) != null) {
                    // Unlike the filled-row layout import, this path checks the group selection
                    // before reading the dragboard.
                    if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem()
                            != null) {
                        // The dragboard can only be read on the FX thread, before the drop ends.
                        ArrayList<LayoutChannel> channelsToCopy;
                        try {
                            channelsToCopy = (ArrayList<LayoutChannel>) db.getContent(channelFromLayout);
                        } catch (Exception e) {
                            IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                            return;
                        }
                        Runnable runnable = () -> {
                            LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                            if (layoutGroup != null) {
                                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(
                                        layoutGroup.getGroupId(),
                                        channelsToCopy,
                                        IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(),
                                        IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies(),
                                        -1, layoutGroup.getType());

                                IPTVBoss.getEventHandler().addEvent(
                                        new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(),
                                                IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                                Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                            }
                        };

                        new ProgressWait(
                                IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(),
                                runnable, "Importing Layout Channel(s)", "Error Importing Layout Channel");
                    }
                }
            }
        });

        // Consuming the event keeps drag-done from propagating to the list's parent handlers.
        setOnDragDone(DragEvent::consume);
    }

    /**
     * Maps each layout channel already in the group to its source channel through the
     * SourceManager, then keeps the selected channels not found among them, in their original
     * order. A null group yields the whole selection unchanged; a non-null group needs a non-null
     * layout. Matching uses equals on Channel.
     */
    private ArrayList<Channel> getNonDuplicateChannels(LayoutGroup group, Layout layout, ArrayList<Channel> originalSelection) {
        ArrayList<Channel> alreadyExists = new ArrayList<>();
        if (group != null) {
            ArrayList<LayoutChannel> chans = layout.getChannels(SelectionType.CATEGORY, group);
            for (LayoutChannel channel : chans) {
                alreadyExists.add(IPTVBoss.getSourceManager().getChannel(channel));
            }
        }

        ArrayList<Channel> nonDupes = new ArrayList<>();
        for (Channel channel : originalSelection) {
            if (!alreadyExists.contains(channel)) {
                nonDupes.add(channel);
            }
        }
        return nonDupes;
    }

    /**
     * Does the same as the method above, but each incoming layout channel is first mapped to its
     * source channel. Two different layout channels that point at the same source channel
     * therefore count as duplicates.
     */
    private ArrayList<LayoutChannel> getNonDuplicateLayoutChannels(LayoutGroup group, Layout layout, ArrayList<LayoutChannel> originalSelection) {
        ArrayList<Channel> alreadyExists = new ArrayList<>();
        if (group != null) {
            ArrayList<LayoutChannel> chans = layout.getChannels(SelectionType.CATEGORY, group);
            for (LayoutChannel channel : chans) {
                alreadyExists.add(IPTVBoss.getSourceManager().getChannel(channel));
            }
        }

        ArrayList<LayoutChannel> nonDupes = new ArrayList<>();
        for (LayoutChannel channel : originalSelection) {
            if (!alreadyExists.contains(IPTVBoss.getSourceManager().getChannel(channel))) {
                nonDupes.add(channel);
            }
        }
        return nonDupes;
    }

    @Override
    public void updateItem(LayoutChannel item, boolean empty) {
        // The whole redraw, including super.updateItem, is queued on the FX thread and runs after
        // this call returns, so the cell's item and graphic change slightly later than the
        // caller's request.
        Platform.runLater(() -> {
            Text text = new Text();
            Text chan = new Text();

            super.updateItem(item, empty);
            if (item != null) {
                // A layout channel whose source channel cannot be found is drawn as a blank row.
                Channel channel = IPTVBoss.getSourceManager().getChannel(item);

                setText(null);

                // With channel numbers turned off, the number Text stays empty but is still placed
                // in the row, ahead of the name.
                if (IPTVBoss.getConfig().isUseChannelNumbers()) {
                    chan.setText(getChanNumber(item));
                    chan.setId("defaulttext");
                    chan.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                }

                if (channel != null) {

                    // The icon is loaded on every redraw. requireNonNull makes a missing resource
                    // fail at once rather than deep inside Image.
                    ImageView imageView = new ImageView(new Image(Objects.requireNonNull(
                            IPTVBoss.class.getResource("catchup.png")).toExternalForm()));

                    imageView.setPreserveRatio(true);
                    imageView.setSmooth(true);
                    imageView.setFitWidth(18);

                    text.setText(channel.toString());
                    text.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                    // Colour precedence: a channel whose last-sync value differs from its source's
                    // gets the removed colour; otherwise a disabled one gets the disabled colour.
                    // An enabled one starts with the source's colour, which the new-channel colour
                    // and then the EPG or logo colours may replace.
                    if (channel.getLastSync().equalsIgnoreCase(IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getLastSync())) {
                        text.setFill(Color.valueOf(IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getColor(IPTVBoss.getTheme())));
                        if (item.isEnabled()) {

                            // A channel added after the previous GUI session opened gets the
                            // new-channel colour. The EPG and logo checks below may still override
                            // it.
                            if (channel.getAddedToBoss() > IPTVBoss.getPreviousGUIOpen()) {
                                text.setFill(Color.valueOf(IPTVBoss.getConfig().getNewChannelColor(IPTVBoss.getTheme())));
                            }

                            // For live channels the checks run in this order. Missing-EPG colour
                            // when the EPG source is absent and the id is not -300, or when the id
                            // is -200. Missing-EPG colour again when the id is not -300 and the
                            // tvg id has no key in the database. Then the missing-logo colour,
                            // then the dummy colour for -300, and otherwise the EPG source's own
                            // colour. Example: id -300 with a logo set ends on the dummy colour.
                            if (IPTVBoss.getConfig().isHighlightMissingEpg() && channel.getType().equals(Category.Type.LIVE)) {
                                if ((IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()) == null
                                        && channel.getEpgSourceId() != -300) || channel.getEpgSourceId() == -200) {
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingEpgColor(IPTVBoss.getTheme())));
                                } else if (channel.getEpgSourceId() != -300 && !IPTVBoss.getDatabase().hasEpgidKey(channel.getTvgid())) {
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingEpgColor(IPTVBoss.getTheme())));
                                } else if (IPTVBoss.getConfig().isHighlightMissingLogo() && (channel.getTvglogo() == null || channel.getTvglogo().isEmpty())) {
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme())));
                                } else if (channel.getEpgSourceId() == -300) {
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getDummyEpgColor()));
                                } else {
                                    text.setFill(Color.valueOf(IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()).getColor(IPTVBoss.getTheme())));
                                }
                            } else if (IPTVBoss.getConfig().isHighlightMissingLogo() && (channel.getTvglogo() == null || channel.getTvglogo().isEmpty())) {
                                text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme())));
                            }
                        } else {
                            text.setFill(Color.valueOf(IPTVBoss.getConfig().getDisabledChannelColor(IPTVBoss.getTheme())));
                        }
                    } else {
                        text.setFill(Color.valueOf(IPTVBoss.getConfig().getRemovedChannelColor(IPTVBoss.getTheme())));
                    }
                    HBox display;
                    // The catchup icon goes after the name only when the source channel has
                    // catchup enabled.
                    if (channel.catchupEnabled()) {
                        display = new HBox(chan, text, imageView);
                    } else {
                        display = new HBox(chan, text);
                    }

                    display.setAlignment(Pos.CENTER_LEFT);
                    display.setSpacing(3);
                    setGraphic(display);

                } else {
                    setText("");
                    setGraphic(null);
                }
            } else {
                setText("");
                setGraphic(null);
            }
        });
    }

    /**
     * Returns the number prefix, or an empty string for a disabled channel. A custom number wins
     * unless it is -1: custom 7 gives "7: ", and custom -1 with channel number 12 gives "12: ".
     */
    private String getChanNumber(LayoutChannel item) {

        if (item.isEnabled()) {
            return (item.getCustomChannelNumber() != -1) ? item.getCustomChannelNumber() + ": " : item.getChannelNumber() + ": ";
        }
        return "";
    }

    /**
     * Only a filled row can be edited. The field is filled with the source channel's name and
     * fully selected, so typing replaces it. It becomes the graphic, which is what the focus
     * listener checks.
     */
    @Override
    public void startEdit() {
        if (getItem() != null) {
            super.startEdit();
            textField.setText(IPTVBoss.getSourceManager().getChannel(getItem()).getChannelname());
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }
    }

    @Override
    public void cancelEdit() {
        // The graphic is cleared first, so the focus loss caused by removing the field does not
        // commit; the queued updateItem then redraws the normal row.
        super.cancelEdit();
        setGraphic(null);
        updateItem(getItem(), false);
    }

    @Override
    public void commitEdit(LayoutChannel chan) {

        // The new name comes from the text field; the argument only says which channel is renamed.
        String newValue = textField.getText();

        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();

        // Pairs the source channel's current name with the typed one under NAME, the only
        // component this edit changes.
        String[] values = Utils.getArrayValues(IPTVBoss.getSourceManager().getChannel(chan).getChannelname(), newValue);

        toChange.put(LayoutChannelComponent.NAME, values);

        LayoutChannelModifyEvent event = new LayoutChannelModifyEvent(chan, toChange);

        IPTVBoss.getEventHandler().addEvent(event);

        // Clearing the graphic before redrawing keeps the focus listener from firing a second
        // commit as the field leaves the scene.
        setGraphic(null);
        updateItem(chan, false);
    }

}
