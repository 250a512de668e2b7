/*
 * Drives the Layout Editor on a headless JavaFX window started by LayoutGui, and checks layout
 * edits made through the editor, its dialogs and the event handler's undo and redo. @BeforeAll
 * boots the program and writes a six-channel playlist and a one-channel guide into the working
 * directory. It adds them as a source and an EPG source, opens the window and builds layout Main
 * from the News and Sport groups. The tests share this static data and declare no order, so a
 * change one test leaves in place is seen by later ones. The restart helper restarts through
 * LayoutGui, and the assertions after it check what survives.
 */
package com.mivivia.layouts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivivia.IPTVBoss;
import com.mivivia.TestSupport;
import com.mivivia.epg.EpgRealChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.events.layout.LayoutBatchEvent;
import com.mivivia.panels.LayoutEditorGUI;
import com.mivivia.panels.dialogs.AdjustEPGOffset;
import com.mivivia.panels.dialogs.EpgSearchResults;
import com.mivivia.panels.dialogs.NewCategoryManager;
import com.mivivia.panels.dialogs.NewChannelManager;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.m3u.M3USource;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Layout Editor on a headless main window: each job, its undo and redo, and a restart. */
class LayoutEditorTest {

    /**
     * The playlist has three News channels, two Sport channels and one Kids channel. Only BBC News
     * has the tvg-id and logo that match the guide written in start, and Main does not import Kids
     * at first.
     */
    private static final String CHANNELS = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"bbc.test\" tvg-logo=\"http://logos.test/bbc.png\" group-title=\"News\",BBC News\nhttp://p.test/1.ts\n"
            + "#EXTINF:-1 tvg-id=\"cnn.test\" group-title=\"News\",CNN\nhttp://p.test/2.ts\n"
            + "#EXTINF:-1 group-title=\"News\",Sky News\nhttp://p.test/3.ts\n"
            + "#EXTINF:-1 group-title=\"Sport\",ESPN\nhttp://p.test/4.ts\n"
            + "#EXTINF:-1 group-title=\"Sport\",Eurosport\nhttp://p.test/5.ts\n"
            + "#EXTINF:-1 group-title=\"Kids\",Disney\nhttp://p.test/6.ts\n";

    /**
     * Only ids are kept. The helpers below look objects up on each call, so they return what the
     * managers hold after a restart.
     */
    private static Path playlist;
    private static int sourceId;
    private static int guideId;
    private static int mainId;

    @BeforeAll
    static void start() throws Exception {
        Path dir = TestSupport.boot();
        playlist = Files.writeString(dir.resolve("list.m3u"), CHANNELS);
        sourceId = TestSupport.addM3USource("Provider", playlist.toString(), "", "").getSourceId();
        Path xml = Files.writeString(dir.resolve("guide.xml"), "<tv><channel id=\"bbc.test\"><display-name>BBC News</display-name>"
                + "<icon src=\"http://logos.test/epg-bbc.png\"/></channel></tv>");
        // The string built from an empty list is passed for the guide's three component settings.
        String none = IPTVBoss.getEpgManger().getStringEpgComponents(new ArrayList<>());
        EpgSource guide = IPTVBoss.getDatabase().addNewEpgSource("Guide", xml.toString(), "", false, none, none, none, -1, false, "", 0, "#0000FF", "#00FFFF", -1, false, "");
        IPTVBoss.getEpgManger().addEpgSource(guide, false);
        guideId = guide.getSourceid();
        // The window is started before Main is made. addNewLayout and the editor pane then run on
        // the FX thread through onFx.
        LayoutGui.start();
        mainId = newLayout("Main");
        // Imports News and Sport into Main as one batch. Kids stays out until a test adds it.
        fire(IPTVBoss.getLayoutManager().addGroupsToLayout(new ArrayList<>(List.of(category("News"), category("Sport"))), main(), true, true, -1, false));
        // Asks the menu bar for the editor pane on the FX thread, before any test uses editor().
        TestSupport.onFx(() -> IPTVBoss.getBossMenuBar().getLayoutEditorPane(null));
    }

    /**
     * Makes a layout with the manager's next id and an empty list of new-source categories. It
     * adds the layout on the FX thread and returns only its id.
     */
    private static int newLayout(String name) throws Exception {
        Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), name);
        layout.setNewSourceCategories(new ArrayList<>());
        TestSupport.onFx(() -> IPTVBoss.getLayoutManager().addNewLayout(layout));
        return layout.getLayoutId();
    }

    private static Category category(String name) {
        // Throws if the source has no category with that name.
        return source().getCategories().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
    }

    private static M3USource source() {
        return (M3USource) IPTVBoss.getSourceManager().getSource(sourceId);
    }

    private static EpgRealChannel bbcGuide() {
        // Looks the channel up by its output id in the guide written by start, which holds only
        // bbc.test.
        return (EpgRealChannel) IPTVBoss.getEpgManger().getSourceById(guideId).getEgpChannelFromOutputId("bbc.test");
    }

    private static Layout main() {
        return IPTVBoss.getLayoutManager().getLayout(mainId);
    }

    private static LayoutEditorGUI editor() {
        return IPTVBoss.getLayoutsEditorPane();
    }

    private static LayoutGroup group(String name) {
        // Returns null when Main has no live group with that name, which several tests assert.
        return main().getLayoutGroupByName(name, Category.Type.LIVE);
    }

    private static Channel channel(LayoutChannel channel) {
        return IPTVBoss.getSourceManager().getChannel(channel);
    }

    private static LayoutChannel channel(String name) {
        // Matches on the name of the Channel that the source manager returns for each layout
        // channel. After the CNN rename, that channel is found as CNN Intl until its name is
        // reverted.
        return main().getChannels(SelectionType.TOTAL, 0, null).stream().filter(c -> channel(c).getChannelname().equals(name)).findFirst().orElseThrow();
    }

    /** The channel names of a group in the order the editor lists them. */
    private static List<String> names(String group) {
        ArrayList<LayoutChannel> channels = main().getChannels(SelectionType.CATEGORY, group(group));
        // Sorting by LayoutChannelOrderComparator puts the list in channel order, which the move,
        // paste and import assertions compare.
        channels.sort(LayoutGroup.LayoutChannelOrderComparator);
        return channels.stream().map(c -> channel(c).getChannelname()).toList();
    }

    private static void fire(ArrayList<IPTVBossEvent> events) throws Exception {
        // All events from one call go into a single LayoutBatchEvent, which one undo reverses.
        TestSupport.onFx(() -> IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, null, null, mainId)));
    }

    /** Selects the group and its channels in the editor, as clicks on the lists do. */
    private static void select(String group, String... channels) throws Exception {
        // The group is selected in its own FX turn. The channel list has then updated before
        // channels are picked in the next turn.
        TestSupport.onFx(() -> {
            editor().getSelectedLayout().getSelectionModel().select(main());
            editor().updateGroupList();
            editor().getGroupsList().getSelectionModel().clearSelection();
            editor().getGroupsList().getSelectionModel().select(group(group));
        });
        TestSupport.onFx(() -> {
            editor().getChannelList().getSelectionModel().clearSelection();
            for (String channel : channels) {
                editor().getChannelList().getSelectionModel().select(channel(channel));
            }
            editor().updateChannel();
            // The rows draw on a later turn of the FX thread, which the wait below lets run.
            editor().getGroupsList().layout();
            editor().getChannelList().layout();
        });
        TestSupport.waitForFx();
    }

    private static void click(String tooltip) throws Exception {
        // Finds the editor button by its tooltip text and sends it a primary click.
        TestSupport.onFx(() -> LayoutGui.mouse(LayoutGui.button(editor().getStackPane(), tooltip), MouseButton.PRIMARY));
    }

    /** The list views of a dialog, without the popups of its combo boxes. */
    private static List<ListView<?>> lists(Node pane) {
        // Keeping only list views whose parent is a VBox leaves out the combo box popups. Tests
        // index the rest in lookup order, as with get(0) and get(2).
        return pane.lookupAll(".list-view").stream().filter(n -> n.getParent() instanceof VBox)
                .<ListView<?>>map(n -> (ListView<?>) n).toList();
    }

    /** The shown row of the list that holds the item, or an empty row for null. */
    @SuppressWarnings("unchecked")
    private static <T> ListCell<T> row(ListView<T> list, T item) {
        // Only visible cells count, so spare cells are skipped, and items are compared by
        // identity. Null picks an empty row after the last item, and the call throws if the item
        // has no drawn row.
        return list.lookupAll(".list-cell").stream().map(n -> (ListCell<T>) n).filter(Node::isVisible)
                .filter(c -> item == null ? c.isEmpty() : c.getItem() == item).findFirst().orElseThrow();
    }

    private static int steps() {
        // Reads the event handler's private events collection by reflection. Its size counts the
        // undo steps, so a rise of exactly one proves a change was a single step.
        return LayoutGui.<Collection<?>>field(IPTVBoss.getEventHandler(), "events").size();
    }

    private static void undo() throws Exception {
        TestSupport.onFx(() -> IPTVBoss.getEventHandler().undo());
    }

    private static void redo() throws Exception {
        TestSupport.onFx(() -> IPTVBoss.getEventHandler().redo());
    }

    private static void restart() throws Exception {
        LayoutGui.restart();
        TestSupport.onFx(() -> editor().updateLayoutList());
    }

    @Test
    @SuppressWarnings("unchecked")
    void importFromSourceSkipsCopiesAndFromAnotherLayoutAppends() throws Exception {
        List<String> news = names("News");
        // Importing News from the source again must leave the group's list unchanged, because
        // these channels are already in Main.
        fire(IPTVBoss.getLayoutManager().addGroupsToLayout(new ArrayList<>(List.of(category("News"))), main(), true, true, -1, false));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A round trip through Java serialization makes new objects. Skipping the copies therefore
        // cannot rest on object identity.
        new ObjectOutputStream(bytes).writeObject(category("News").getChannels(source()));
        // A drag hands the drop a copy of the channels, as this one.
        ArrayList<Channel> dragged = (ArrayList<Channel>) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        fire(IPTVBoss.getLayoutManager().addChannelsToLayout(group("News").getGroupId(), dragged, main(), true, -1, Category.Type.LIVE, false));
        assertEquals(news, names("News"));
        // Importing from another layout appends instead. Other holds only Kids, and after the
        // import Kids must be the last group in Main.
        Layout other = IPTVBoss.getLayoutManager().getLayout(newLayout("Other"));
        fire(IPTVBoss.getLayoutManager().addGroupsToLayout(new ArrayList<>(List.of(category("Kids"))), other, true, true, -1, false));
        fire(IPTVBoss.getLayoutManager().addLayoutToLayout(other, main(), false, true));
        restart();
        assertEquals(List.of("Disney"), names("Kids"));
        // Kids comes last when every other group has a lower order.
        assertTrue(main().getLayoutGroups().stream().allMatch(g -> g == group("Kids") || g.getOrder() < group("Kids").getOrder()));
    }

    @Test
    void aSyncRightAfterCopyingALiveOnlyLayoutUpdatesTheCopy() throws Exception {
        // The copy is found by name afterwards, because copyLayout's result is not used.
        TestSupport.onFx(() -> IPTVBoss.getLayoutManager().copyLayout("Copy", main()));
        Layout copy = IPTVBoss.getLayoutManager().getLayouts().stream().filter(l -> l.getName().equals("Copy")).findFirst().orElseThrow();
        // A sync run straight after the copy must give it as many channels as Main.
        TestSupport.onFx(() -> IPTVBoss.getLayoutManager().updateLayouts());
        assertEquals(main().getChannels(SelectionType.TOTAL, 0, null).size(), copy.getChannels(SelectionType.TOTAL, 0, null).size());
        // The copy is removed so that it does not stay in the shared state for other tests.
        TestSupport.onFx(() -> IPTVBoss.getLayoutManager().removeLayout(copy));
    }

    @Test
    void addAndRemoveGroupsAndChannelsWithUndoAndRedo() throws Exception {
        select("News");
        // LayoutGui.answer opens the dialog with the first action and fills it in with the second.
        // Here it types Extra and presses OK.
        LayoutGui.answer(() -> LayoutGui.mouse(LayoutGui.button(editor().getStackPane(), "Add Group"), MouseButton.PRIMARY), pane -> {
            ((TextField) pane.lookup(".text-field")).setText("Extra");
            LayoutGui.click(pane, ButtonType.OK);
        });
        // Undo removes Extra. Redo brings it back, and it must again be the last group.
        undo();
        assertNull(group("Extra"));
        redo();
        assertTrue(main().getLayoutGroups().stream().allMatch(g -> g == group("Extra") || g.getOrder() < group("Extra").getOrder()));
        select("News", "Sky News");
        click("Remove Channel");
        assertFalse(names("News").contains("Sky News"));
        // Removing Sky News is undone here, while removing Extra below is not. After the restart
        // Extra must be gone and Sky News present.
        undo();
        select("Extra");
        click("Remove Group");
        restart();
        assertNull(group("Extra"));
        assertTrue(names("News").contains("Sky News"));
    }

    @Test
    void renameOntoAnExistingGroupMergesAsOneUndoStep() throws Exception {
        // The names are taken before any change, to compare after the final undo and restart.
        List<String> sport = names("Sport");
        select("Sport");
        // Uppercase renames Sport to SPORT. This is undone, so the merge below starts from Sport.
        click("Uppercase");
        assertNotNull(group("SPORT"));
        undo();
        // The steps are counted after the undo. The merge must add exactly one.
        int steps = steps();
        TestSupport.onFx(() -> {
            // Saving the group under the name of another existing group moves Sport's channels
            // into News and removes Sport.
            LayoutGui.<TextField>field(editor(), "groupName").setText("News");
            LayoutGui.call(editor(), "saveCurrentGroup");
        });
        assertNull(group("Sport"));
        assertTrue(names("News").containsAll(sport));
        assertEquals(steps + 1, steps());
        // One undo must restore Sport with its channels in their old order, which is checked after
        // a restart.
        undo();
        restart();
        assertEquals(sport, names("Sport"));
    }

    @Test
    void escapeCancelsARenameInTheListsAndEnterSavesItAsOneStep() throws Exception {
        select("Sport", "Eurosport");
        int steps = steps();
        TestSupport.onFx(() -> {
            ListCell<LayoutGroup> row = row(editor().getGroupsList(), group("Sport"));
            row.startEdit();
            ((TextField) row.getGraphic()).setText("Games");
            // Escape in the group row's edit field must drop the typed name, so Sport keeps its
            // name.
            row.getGraphic().fireEvent(new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ESCAPE, false, false, false, false));
        });
        TestSupport.onFx(() -> {
            ListCell<LayoutChannel> row = row(editor().getChannelList(), channel("Eurosport"));
            row.startEdit();
            ((TextField) row.getGraphic()).setText("Eurosport 1");
            // An ActionEvent from the channel row's field saves Eurosport 1. This must add exactly
            // one step.
            row.getGraphic().fireEvent(new ActionEvent());
        });
        assertNotNull(group("Sport"));
        assertEquals(steps + 1, steps());
        // Undoing that one step brings the name Eurosport back.
        undo();
        assertTrue(names("Sport").contains("Eurosport"));
    }

    @Test
    void dropsOnTheChannelListSkipTheirOwnRowsAndImportFromALayoutOntoAnEmptyRow() throws Exception {
        select("News", "BBC News", "CNN");
        List<String> news = names("News");
        // Dropping BBC News and CNN onto CNN's own row must leave the order of News unchanged.
        TestSupport.onFx(() -> LayoutGui.drop(row(editor().getChannelList(), channel("CNN")), "LayoutChannels", new ArrayList<>(List.of(channel("BBC News"), channel("CNN")))));
        assertEquals(news, names("News"));
        TestSupport.onFx(() -> ((Button) LayoutGui.<Menu>field(IPTVBoss.getBossMenuBar(), "importChannelsMenu").getGraphic()).fire());
        // Sport's channels are read before the drop, so the expected size is known.
        ArrayList<LayoutChannel> sport = main().getChannels(SelectionType.CATEGORY, group("Sport"));
        select("News");
        TestSupport.onFx(() -> LayoutGui.drop(row(editor().getChannelList(), null), "LayoutChannelImports", sport));
        // Polls until the import shows up, because it may finish after the drop returns.
        LayoutGui.await(() -> names("News").size() == news.size() + sport.size());
        assertEquals(news.size() + sport.size(), names("News").size());
        // One undo must remove every imported channel.
        undo();
        assertEquals(news, names("News"));
    }

    @Test
    void rightClickDisablesGroupsAndChannels() throws Exception {
        select("Sport", "Eurosport");
        // A right click on each list toggles the selected item's enabled state. The first pair
        // disables Sport and Eurosport, which must hold after the restart, and the second pair
        // enables them again.
        TestSupport.onFx(() -> LayoutGui.mouse(editor().getChannelList(), MouseButton.SECONDARY));
        TestSupport.onFx(() -> LayoutGui.mouse(editor().getGroupsList(), MouseButton.SECONDARY));
        restart();
        assertFalse(group("Sport").isEnabled());
        assertFalse(channel("Eurosport").isEnabled());
        select("Sport", "Eurosport");
        TestSupport.onFx(() -> LayoutGui.mouse(editor().getChannelList(), MouseButton.SECONDARY));
        TestSupport.onFx(() -> LayoutGui.mouse(editor().getGroupsList(), MouseButton.SECONDARY));
        assertTrue(group("Sport").isEnabled() && channel("Eurosport").isEnabled());
    }

    @Test
    void moveCutAndPasteChannelsKeepTheirPlaces() throws Exception {
        select("News", "Sky News");
        // Moving Sky News to the top makes it first in News.
        TestSupport.onFx(() -> editor().moveSelectedChannelsToTop());
        assertEquals("Sky News", names("News").get(0));
        select("Sport", "ESPN");
        // ESPN is cut from Sport and pasted at Sky News. After the restart ESPN is first in News,
        // just before Sky News, and no longer in Sport.
        TestSupport.onFx(() -> editor().cutSelectedChannels());
        select("News", "Sky News");
        TestSupport.onFx(() -> editor().pasteSelection(channel("Sky News")));
        restart();
        assertEquals(List.of("ESPN", "Sky News"), names("News").subList(0, 2));
        assertFalse(names("Sport").contains("ESPN"));
    }

    @Test
    void editChannelFieldsAndMultiSelectNumbers() throws Exception {
        select("News", "CNN");
        TestSupport.onFx(() -> {
            // The name and logo are typed into the editor fields and saved for CNN.
            LayoutGui.<TextField>field(editor(), "channelName").setText("CNN Intl");
            LayoutGui.<TextField>field(editor(), "tvglogo").setText("http://logos.test/cnn.png");
            editor().saveCurrentChannel();
        });
        select("News", "BBC News", "Sky News");
        TestSupport.onFx(() -> {
            // With two channels selected, clicking the CHANNEL NUMBER label and saving 50 numbers
            // them from 50. BBC News and Sky News get 50 and 51 in either order, hence the sort
            // below.
            LayoutGui.mouse(editor().getStackPane().lookupAll(".label").stream()
                    .filter(l -> "CHANNEL NUMBER".equals(((Label) l).getText())).findFirst().orElseThrow(), MouseButton.PRIMARY);
            LayoutGui.<TextField>field(editor(), "channelNumber").setText("50");
            editor().saveCurrentChannel();
        });
        select("News", "CNN Intl");
        // Typing 50 for CNN Intl, a number already taken, must show the alreadyInUse label. The
        // value is not saved.
        TestSupport.onFx(() -> LayoutGui.<TextField>field(editor(), "channelNumber").setText("50"));
        assertTrue(LayoutGui.<Label>field(editor(), "alreadyInUse").isVisible());
        restart();
        assertEquals("http://logos.test/cnn.png", channel(channel("CNN Intl")).getTvglogo());
        assertEquals(List.of(50, 51), List.of(channel("BBC News").getCustomChannelNumber(), channel("Sky News").getCustomChannelNumber()).stream().sorted().toList());
        select("News", "CNN Intl");
        // revertChannelName gives the channel its source name back, so it is found again as CNN.
        TestSupport.onFx(() -> LayoutGui.call(editor(), "revertChannelName"));
        assertEquals("CNN", channel(channel("CNN")).getChannelname());
    }

    @Test
    void findReplaceAndPrefixRenameAWholeGroupAndUndoAsOneStep() throws Exception {
        List<String> sport = names("Sport");
        select("Sport");
        // A find text of (E with the check box selected must leave every Sport name unchanged.
        LayoutGui.answer(() -> LayoutGui.call(editor(), "batchEdit"), pane -> {
            ((TextField) pane.lookup(".text-field")).setText("(E");
            ((CheckBox) pane.lookup(".check-box")).setSelected(true);
            LayoutGui.click(pane, ButtonType.OK);
        });
        assertEquals(sport, names("Sport"));
        // The pattern ^(E\w+)$ with the replacement $1 HD turns a single word starting with E into
        // that word plus HD. For example, ESPN becomes ESPN HD.
        LayoutGui.answer(() -> LayoutGui.call(editor(), "batchEdit"), pane -> {
            List<Node> fields = new ArrayList<>(pane.lookupAll(".text-field"));
            ((TextField) fields.get(0)).setText("^(E\\w+)$");
            ((TextField) fields.get(1)).setText("$1 HD");
            ((CheckBox) pane.lookup(".check-box")).setSelected(true);
            LayoutGui.click(pane, ButtonType.OK);
        });
        // Adds UK as a prefix. The expected names put "UK " before each replaced name, so ESPN
        // ends as UK ESPN HD.
        LayoutGui.answer(() -> LayoutGui.call(editor(), "addPrefixSuffix"), pane -> {
            ((TextField) pane.lookup(".text-field")).setText("UK");
            ((CheckBox) pane.lookup(".check-box")).fire();
            LayoutGui.click(pane, ButtonType.OK);
        });
        assertEquals(sport.stream().map(n -> "UK " + n.replaceAll("^(E\\w+)$", "$1 HD")).toList(), names("Sport"));
        // Two undos, one for each change that took effect, must bring back the original names,
        // which are checked after the restart.
        undo();
        undo();
        restart();
        assertEquals(sport, names("Sport"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void manualEpgAssignmentAndEpgOffset() throws Exception {
        // Pressing OK on the search results for BBC News, with an empty query, must leave the
        // channel on the guide's EPG source, which is checked after the restart.
        LayoutGui.answer(() -> new EpgSearchResults(channel("BBC News"), "", false), pane -> LayoutGui.click(pane, ButtonType.OK));
        // Picks 2.0 in the offset combo box for the bbc.test guide channel. The stored offset is
        // checked after the restart.
        LayoutGui.answer(() -> new AdjustEPGOffset(new ArrayList<>(List.of(bbcGuide()))), pane -> {
            ((ComboBox<Double>) pane.lookup(".combo-box")).getSelectionModel().select(2.0);
            LayoutGui.click(pane, ButtonType.OK);
        });
        restart();
        assertEquals(guideId, channel(channel("BBC News")).getEpgSourceId());
        assertEquals(2.0, bbcGuide().getOffset());
    }

    @Test
    void newChannelAndCategoryManagersPutASyncsAdditionsInTheLayout() throws Exception {
        // In the new-category manager, the first source is selected and right-clicked before OK.
        // After the sync below, the new Music group is expected in Main.
        LayoutGui.answer(() -> new NewCategoryManager(main()), pane -> {
            ListView<?> sources = lists(pane).get(0);
            sources.getSelectionModel().select(0);
            LayoutGui.mouse(sources, MouseButton.SECONDARY);
            LayoutGui.click(pane, ButtonType.OK);
        });
        LayoutGui.answer(() -> new NewChannelManager(main()), pane -> {
            // The third list's second row is selected. OK is posted with runLater, so it runs on a
            // later FX turn than the selection.
            lists(pane).get(2).getSelectionModel().select(1);
            Platform.runLater(() -> LayoutGui.click(pane, ButtonType.OK));
        });
        // Sky Sports is added to Sport and a new Music group is added, so the sync brings in new
        // items for the managers' settings to place in Main.
        Files.writeString(playlist, CHANNELS + "#EXTINF:-1 group-title=\"Sport\",Sky Sports\nhttp://p.test/7.ts\n"
                + "#EXTINF:-1 group-title=\"Music\",MTV\nhttp://p.test/8.ts\n");
        TestSupport.onFx(() -> source().sync(false, false));
        restart();
        assertTrue(names("Sport").contains("Sky Sports"));
        assertEquals(List.of("MTV"), names("Music"));
        // After these steps the Sport category's default EPG source is expected to be -200.
        assertEquals(-200, category("Sport").getDefaultEpgSource());
    }
}
