/*
 * Drives the Sources Manager pane of the running main window through numbered tests that share one
 * program state. Sources added in one test are synced, removed, edited and restarted in later
 * ones. start boots through TestSupport, serves a temporary directory over a local HttpServer,
 * sets the statics that main would set, shows the main window by reflection and opens the pane.
 * Every UI step goes through run. run queues the action on the FX thread with a poller that hands
 * each newly opened DialogPane, in order, to the next answer. It then waits for the answers and
 * for any progress to end.
 */
package com.mivivia.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivivia.IPTVBoss;
import com.mivivia.TestSupport;
import com.mivivia.database.EPGDatabase;
import com.mivivia.epg.EpgSource;
import com.mivivia.layouts.Layout;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.Source;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs of Sources ▸ Sources Manager, run on the program's own main window (headless) the way
 * a free user does them: its buttons and menu items are fired and the dialogs they open are
 * answered. Playlists and guides are served from this machine. The tests build on each other.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SourcesPaneTest {

    /**
     * Program directory from TestSupport.boot. The restart test runs the program again on it.
     */
    private static Path dir;
    /**
     * Files here are served by path. Tests rewrite a.m3u or add guide.xml.gz to change what a sync
     * sees.
     */
    private static Path served;
    private static HttpServer server;
    /**
     * Base URL ending in a slash, with the port the OS picked.
     */
    private static String url;
    /**
     * The HTTP source added by the first test and used by later ones. It is null until that test
     * runs.
     */
    private static Source http;

    @BeforeAll
    static void start() throws Exception {
        dir = TestSupport.boot();
        served = Files.createTempDirectory("served");
        Files.copy(Path.of(TestSupport.resource("playlist.m3u")), served.resolve("a.m3u"));
        // Port 0 lets the OS choose a free port, which is read back below to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path minus its leading slash resolves against served, so /a.m3u maps to
            // served/a.m3u.
            Path file = served.resolve(exchange.getRequestURI().getPath().substring(1));
            byte[] body = Files.exists(file) ? Files.readAllBytes(file) : new byte[0];
            // A missing or empty file gives 404 with length -1, which tells HttpServer there is no
            // body. Any other file gives 200 with its exact length.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // What main does before a GUI start, then the main window; the Pro advert is closed.
        for (String field : List.of("theme", "usingGUI")) {
            Field f = IPTVBoss.class.getDeclaredField(field);
            f.setAccessible(true);
            // Both fields are static, so set takes null as its target.
            f.set(null, field.equals("theme") ? Theme.LIGHT : Boolean.TRUE);
        }
        IPTVBoss.setStyleSheet(Theme.LIGHT);
        // showMainStage is a private instance method, so it is invoked reflectively on a new
        // IPTVBoss.
        Method show = IPTVBoss.class.getDeclaredMethod("showMainStage");
        show.setAccessible(true);
        run(() -> {
            try {
                show.invoke(new IPTVBoss());
            } catch (ReflectiveOperationException e) {
                // Wrapped because a Runnable cannot throw a checked exception.
                throw new RuntimeException(e);
            }
        }, pane -> press(pane, "OK"));
        // Opens the Sources Manager so that sourcesPane has a pane to search.
        run(() -> IPTVBoss.getBossMenuBar().getSourceManagerPane());
    }

    @AfterAll
    static void stop() {
        // Stops at once, with no delay for exchanges still open.
        server.stop(0);
    }

    /**
     * Runs the action on the FX thread and answers the dialogs that open, in order, each with its
     * step; then waits for the steps and for any progress dialog to finish.
     */
    @SafeVarargs
    private static void run(Runnable action, Consumer<DialogPane>... steps) throws Exception {
        // A concurrent queue, because the FX thread takes steps from it while the test thread
        // checks whether it is empty.
        Queue<Consumer<DialogPane>> left = new ConcurrentLinkedQueue<>(List.of(steps));
        TestSupport.onFx(() -> {
            // Windows already open before the action count as seen, so only dialogs the action
            // opens get answered.
            Set<Window> seen = new HashSet<>(Window.getWindows());
            Runnable[] poll = new Runnable[1];
            poll[0] = () -> {
                if (!left.isEmpty()) {
                    // The poller requeues itself first on every pass while steps remain. It keeps
                    // running even when a step returns early or throws, and it stops once the
                    // queue is empty.
                    Platform.runLater(poll[0]);
                    for (Window window : new ArrayList<>(Window.getWindows())) {
                        // seen.add is true only for a window not met before. Each new DialogPane
                        // takes the next step and ends the pass, so at most one dialog is answered
                        // per pass.
                        if (seen.add(window) && window.getScene().getRoot() instanceof DialogPane pane) {
                            left.poll().accept(pane);
                            return;
                        }
                    }
                }
            };
            // The poller is queued before the action runs, so it is already in place if the action
            // opens a dialog and does not return until that dialog is answered.
            Platform.runLater(poll[0]);
            action.run();
        });
        // Waits at most 600 × 100 ms, about a minute, for every step to be used and for the
        // progress handler to go idle.
        for (int i = 0; i < 600 && (!left.isEmpty() || IPTVBoss.getProgressWaitHandler().inProgress()); i++) {
            Thread.sleep(100);
        }
        TestSupport.waitForFx();
        // A step still left means its dialog did not appear within the wait.
        assertTrue(left.isEmpty(), "a dialog did not open");
    }

    /** Runs then on the FX thread once ready holds. */
    private static void when(BooleanSupplier ready, Runnable then) {
        // Re-posts itself on every FX pass until ready holds, without blocking the FX thread. It
        // has no time limit of its own.
        Platform.runLater(() -> {
            if (ready.getAsBoolean()) {
                then.run();
            } else {
                when(ready, then);
            }
        });
    }

    private static void press(DialogPane pane, String text) {
        // Matches a button by its label text, so custom types such as Clear All Removed work as
        // well as OK and Cancel.
        for (ButtonType type : pane.getButtonTypes()) {
            if (type.getText().equals(text)) {
                ((Button) pane.lookupButton(type)).fire();
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    private static void type(Node parent, String... texts) {
        // Fills fields in lookupAll order. More texts than fields throws
        // IndexOutOfBoundsException, and fewer leaves the remaining fields unchanged.
        List<Node> fields = new ArrayList<>(parent.lookupAll(".text-field"));
        for (int i = 0; i < texts.length; i++) {
            ((TextField) fields.get(i)).setText(texts[i]);
        }
    }

    private static <T extends Node> T find(Node parent, String selector, Class<T> kind, String text) {
        for (Node node : parent.lookupAll(selector)) {
            // Only a Labeled node with exactly this text matches, and the first in lookup order is
            // returned.
            if (node instanceof Labeled labeled && text.equals(labeled.getText())) {
                return kind.cast(node);
            }
        }
        throw new AssertionError("no " + text);
    }

    private static Node sourcesPane() {
        return IPTVBoss.getSourceGUIPane().getStackPane();
    }

    private static Button button(String text) {
        return find(sourcesPane(), ".button", Button.class, text);
    }

    /** The icon buttons beside a list's label: add (M3U, XC, custom or EPG), remove, sort. */
    private static Button icon(String label, int index) {
        // The label's parent HBox holds the label and, at index 1, an HBox of icon buttons. index
        // picks among those buttons.
        HBox box = (HBox) find(sourcesPane(), ".label", Label.class, label).getParent();
        return (Button) ((HBox) box.getChildren().get(1)).getChildren().get(index);
    }

    @SuppressWarnings("unchecked")
    private static <T> ListView<T> list(int index) {
        // Index 0 is the playlist source list and index 1 the EPG list, in the pane's lookup
        // order.
        return (ListView<T>) new ArrayList<>(sourcesPane().lookupAll(".list-view")).get(index);
    }

    private static MenuItem menuItem(String menu, String item) {
        for (Menu m : IPTVBoss.getBossMenuBar().getMenuBar().getMenus()) {
            for (MenuItem i : m.getItems()) {
                // The menu's title must match too. A checkbox item is matched by its checkbox's
                // text, any other item by its own text.
                if (m.getText().equals(menu) && item.equals(i instanceof CustomMenuItem c && c.getContent() instanceof CheckBox b ? b.getText() : i.getText())) {
                    return i;
                }
            }
        }
        throw new AssertionError("no " + item);
    }

    private static List<String> names(List<Channel> channels) {
        // Sorted so the comparisons do not depend on database order.
        return channels.stream().map(Channel::getChannelname).sorted().toList();
    }

    /** Fires a mouse click, for controls that answer clicks rather than actions. */
    private static void click(Node node) {
        // Primary button, click count 1, stillSincePress true, zero coordinates and no pick
        // result.
        Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, false, false, false, null));
    }

    /** Notes an alert's text and closes it. */
    private static Consumer<DialogPane> noted(List<String> texts) {
        return pane -> {
            // Joins header and content with a newline. The limit checks depend on this when they
            // search for a newline before the limit sentence.
            texts.add(pane.getHeaderText() + "\n" + pane.getContentText());
            press(pane, "OK");
        };
    }

    @Test
    @Order(1)
    void m3uSourceAddedFromAnHttpUrlSyncsItsGroupsAndChannels() throws Exception {
        // The first step fills in name and URL, loads categories, and presses OK only after the
        // load's progress ends, so the source is saved with its groups.
        run(() -> icon("IPTV SOURCES", 0).fire(), pane -> {
            type(pane, "HTTP One", url + "a.m3u");
            find(pane, ".button", Button.class, "Load Categories").fire();
            when(() -> !IPTVBoss.getProgressWaitHandler().inProgress(), () -> press(pane, "OK"));
        });
        http = IPTVBoss.getSourceManager().getSources().get(0);
        // The served playlist yields four groups and four channels.
        assertEquals(List.of("Films", "News", "Shows", "Sport"), http.getCategories().stream().map(Category::getName).sorted().toList());
        assertEquals(List.of("News One", "Sport One", "The Film", "The Show"), names(IPTVBoss.getDatabase().getChannels(http)));
        assertEquals(List.of(http), list(0).getItems());
    }

    @Test
    @Order(2)
    void aThirdPlaylistSourceIsRefusedWithTheLimitMessage() throws Exception {
        // A second source is added straight from the file on disk, reaching the free limit of two.
        String file = TestSupport.resource("playlist.m3u");
        run(() -> TestSupport.addM3USource("FileTwo", file, "", ""));
        List<String> messages = new ArrayList<>();
        Consumer<DialogPane> refused = noted(messages);
        // Indexes 0 to 2 are the M3U, XC and custom add buttons. Each is expected to open the same
        // refusal, answered in turn.
        run(() -> {
            icon("IPTV SOURCES", 0).fire();
            icon("IPTV SOURCES", 1).fire();
            icon("IPTV SOURCES", 2).fire();
        }, refused, refused, refused);
        for (String message : messages) {
            assertTrue(message.contains("\nYou have reached your maximum number of Playlist Sources: 2."), message);
        }
        assertEquals(2, IPTVBoss.getSourceManager().getSources().size());
    }

    @Test
    @Order(3)
    void removedSourceIsGoneFromTheListAndTheLayouts() throws Exception {
        Source two = IPTVBoss.getSourceManager().getSources().get(1);
        Layout[] added = new Layout[1];
        run(() -> {
            // A layout is made and the second source imported into it. The count of 4 below
            // confirms the import before the removal.
            added[0] = TestSupport.addLayout("Main");
            TestSupport.importSource(two, added[0], true);
        });
        Layout layout = added[0];
        assertEquals(4, layout.getChannels(SelectionType.TOTAL, 0, null).size());

        run(() -> {
            list(0).getSelectionModel().select(two);
            // Index 3 is the remove button. Its confirmation is answered with OK.
            icon("IPTV SOURCES", 3).fire();
        }, pane -> press(pane, "OK"));
        assertEquals(List.of(http), IPTVBoss.getSourceManager().getSources());
        assertEquals(List.of(http), list(0).getItems());
        // Removing the source must also clear its channels and groups out of the layout.
        assertTrue(layout.getChannels(SelectionType.TOTAL, 0, null).isEmpty());
        assertTrue(layout.getLayoutGroups().isEmpty());
    }

    @Test
    @Order(4)
    void customSourceIsBuiltWithACategoryAndAChannel() throws Exception {
        // The poller was requeued before this step began. The category and channel dialogs these
        // buttons open are answered by the next two steps while this one is still running, so the
        // new category exists when it is selected.
        run(() -> icon("IPTV SOURCES", 2).fire(), pane -> {
            type(pane, "MyOwn");
            find(pane, ".button", Button.class, "Add Category").fire();
            ListView<?> categories = (ListView<?>) new ArrayList<>(pane.lookupAll(".list-view")).get(0);
            categories.getSelectionModel().select(0);
            find(pane, ".button", Button.class, "Add Channel").fire();
            press(pane, "OK");
        }, pane -> {
            type(pane, "Local");
            press(pane, "OK");
        }, pane -> {
            type(pane, "Cam One", "http://cams.test/one.m3u8", "http://logos.test/cam.png");
            press(pane, "OK");
        });
        // The custom source takes slot 1, which the previous test's removal freed.
        Source custom = IPTVBoss.getSourceManager().getSources().get(1);
        assertEquals("MyOwn", custom.getName());
        Channel cam = IPTVBoss.getDatabase().getChannels(custom).get(0);
        assertEquals("Cam One", cam.getChannelname());
        assertEquals("Local", custom.getCategory(cam).getName());
        assertEquals("http://cams.test/one.m3u8", cam.getChannelUrl(true, null));
    }

    @Test
    @Order(5)
    void viewRemovedAfterASyncListsTheDroppedChannelWithItsGroupAndClearsIt() throws Exception {
        // Removes Sport One's EXTINF line and the URL line after it from the served file, so the
        // next sync drops exactly one channel.
        Files.writeString(served.resolve("a.m3u"), Files.readString(served.resolve("a.m3u")).replaceAll("(?s)#EXTINF[^\\n]*Sport One\\n[^\\n]*\\n", ""));
        run(() -> {
            list(0).getSelectionModel().select(http);
            button("SYNC").fire();
        });
        // Until removed channels are cleared they still count toward the total: 4 in total, 3
        // active.
        assertEquals("4", http.getTotalChannels());
        assertEquals("3", http.getActiveChannels());
        List<String> rows = new ArrayList<>();
        run(() -> button("VIEW REMOVED").fire(), pane -> {
            TableView<?> table = (TableView<?>) pane.lookup(".table-view");
            // Reads the first row's first two columns, the dropped channel and its group.
            rows.add(table.getColumns().get(0).getCellData(0) + " / " + table.getColumns().get(1).getCellData(0));
            press(pane, "Clear All Removed");
        });
        assertEquals(List.of("Sport One / Sport"), rows);
        assertEquals(List.of("News One", "The Film", "The Show"), names(IPTVBoss.getDatabase().getChannels(http)));
        // Clear All Removed emptied the removed list, so the deleted count is back to 0.
        assertEquals("0", http.getDeletedChannels());
    }

    @Test
    @Order(6)
    void sourceEditedToABadUrlReportsItAndKeepsItsLastGoodData() throws Exception {
        String lastSync = http.getLastSync();
        List<String> errors = new ArrayList<>();
        run(() -> button("SOURCE SETTINGS").fire(), pane -> {
            // Port 1 on loopback is expected to refuse the connection. The save triggers a failed
            // load and an alert, answered by the second step.
            type(pane, "HTTP One", "http://127.0.0.1:1/a.m3u");
            press(pane, "OK");
        }, noted(errors));
        run(() -> menuItem("Sources", "Sync All Sources").fire(), noted(errors));
        for (String error : errors) {
            assertTrue(error.startsWith("The Source HTTP One failed to load, using database version."), error);
        }
        // Two failures: one from saving the edit, one from Sync All Sources.
        assertEquals(2, errors.size());
        // An unchanged last sync time and the kept channels show that the database copy was used.
        assertEquals(lastSync, http.getLastSync());
        assertEquals(List.of("News One", "The Film", "The Show"), names(IPTVBoss.getDatabase().getChannels(http)));
        assertEquals("0", http.getDeletedChannels());
        // Puts the working URL back and saves it directly, so the restart test syncs from the
        // server again.
        http.setUrl(url + "a.m3u");
        IPTVBoss.getDatabase().updateSource(http);
    }

    @Test
    @Order(7)
    void epgFromAGzFileSyncsAndMapsTheSourcesLiveChannelsOnItsFirstSync() throws Exception {
        Path gz = served.resolve("guide.xml.gz");
        // The guide resource is gzipped into the served directory. Its file path, not a URL, is
        // typed into the EPG dialog.
        try (OutputStream zipped = new GZIPOutputStream(Files.newOutputStream(gz))) {
            zipped.write(Files.readAllBytes(Path.of(TestSupport.resource("guide.xml"))));
        }
        run(() -> icon("EPG SOURCES", 0).fire(), pane -> {
            type(pane, "Guide", gz.toString());
            find(pane, ".check-box", CheckBox.class, "Automatically Map EPG to Source on First Sync").setSelected(true);
            press(pane, "OK");
        });
        EpgSource guide = IPTVBoss.getEpgManger().getSourceByName("Guide");
        assertNotNull(guide.getEpgChannel("news.test"));
        assertEquals(2, guide.getEpgChannels().size());
        // The playlist channel with tvg id news.test must carry the new guide's source id, which
        // shows the mapping happened on the first sync.
        Channel news = http.getChannels(SelectionType.TOTAL, null, null).stream().filter(c -> c.getTvgid().equals("news.test")).findFirst().orElseThrow();
        assertEquals(guide.getSourceid(), news.getEpgSourceId());
    }

    @Test
    @Order(8)
    void aFourthEpgSourceIsRefusedWithTheLimitMessage() throws Exception {
        run(() -> {
            for (String name : List.of("Alpha", "Beta")) {
                // Alpha and Beta are added through the database and the EPG manager rather than
                // the dialog. With DUMMY and Guide, that makes four.
                IPTVBoss.getEpgManger().addEpgSource(IPTVBoss.getDatabase().addNewEpgSource(name, url + "guide.xml.gz", "", false, "", "", "",
                        -1, true, "", 0.0, "#0000FF", "#00FFFF", -1, false, ""), false);
            }
        });
        List<String> messages = new ArrayList<>();
        run(() -> {
            // The list is refreshed so it shows the two EPGs added directly.
            IPTVBoss.getSourceGUIPane().updateEpgListView(null);
            icon("EPG SOURCES", 0).fire();
        }, noted(messages));
        // The dialog refuses at a limit of 3, yet 4 are listed because two were added without the
        // dialog.
        assertTrue(messages.get(0).contains("\nYou have reached your maximum number of EPG Sources: 3."), messages.get(0));
        assertEquals(4, list(1).getItems().size());
    }

    @Test
    @Order(9)
    void epgsAreSortedAToZAndLeftOutOfTheSearch() throws Exception {
        ListView<EpgSource> epgs = list(1);
        // The sort button answers mouse clicks, so click is used instead of fire.
        run(() -> click(icon("EPG SOURCES", 2)));
        assertEquals(List.of("Alpha", "Beta", "DUMMY", "Guide"), epgs.getItems().stream().map(EpgSource::getName).toList());
        // Sorting also rewrites each EPG's order to its new position, 0 to 3.
        assertEquals(List.of(0, 1, 2, 3), epgs.getItems().stream().map(EpgSource::getOrder).toList());

        EpgSource alpha = epgs.getItems().get(0);
        run(() -> {
            epgs.getSelectionModel().clearAndSelect(0);
            // With Alpha selected, firing this checkbox turns its search flag off.
            find(sourcesPane(), ".check-box", CheckBox.class, "Included EPG in Search").fire();
        });
        assertFalse(alpha.isIncludedInSearch());
        List<Boolean> boxes = new ArrayList<>();
        run(() -> menuItem("Sources", "EPG Search Options").fire(), pane -> {
            // The options dialog shows Alpha's box first. It should read false, and it is set back
            // to true and saved.
            CheckBox box = (CheckBox) ((ListView<?>) pane.lookup(".list-view")).getItems().get(0);
            boxes.add(box.isSelected());
            box.setSelected(true);
            press(pane, "OK");
        });
        assertEquals(List.of(false), boxes);
        assertTrue(alpha.isIncludedInSearch());
    }

    @Test
    @Order(10)
    void removingEpgsSkipsTheDummy() throws Exception {
        ListView<EpgSource> epgs = list(1);
        EpgSource beta = IPTVBoss.getEpgManger().getSourceByName("Beta");
        run(() -> {
            epgs.getSelectionModel().clearSelection();
            epgs.getSelectionModel().select(beta);
            // Beta and DUMMY are both selected. The remove button deletes only Beta, and DUMMY
            // stays listed.
            epgs.getSelectionModel().select(IPTVBoss.getEpgManger().getSourceByName("DUMMY"));
            icon("EPG SOURCES", 1).fire();
        }, pane -> press(pane, "OK"));
        assertEquals(List.of("Alpha", "DUMMY", "Guide"), epgs.getItems().stream().map(EpgSource::getName).toList());
        // Beta must be gone from the database, not only from the list.
        assertFalse(IPTVBoss.getDatabase().doesEpgSourceExist(beta.getSourceid()));
    }

    @Test
    @Order(11)
    void dummyEpgChannelsAreAddedAndRemovedAndTheDummyCanBeDisabled() throws Exception {
        EpgSource dummy = IPTVBoss.getEpgManger().getSourceByName("DUMMY");
        run(() -> {
            list(1).getSelectionModel().clearAndSelect(list(1).getItems().indexOf(dummy));
            button("EPG SETTINGS").fire();
        }, pane -> {
            // The icon row beside the label holds add at 0 and remove at 1. The two adds open the
            // dialogs answered by the second and third steps.
            HBox icons = (HBox) ((HBox) find(pane, ".label", Label.class, "DUMMY EPG CHANNELS").getParent()).getChildren().get(1);
            ((Button) icons.getChildren().get(0)).fire();
            ((Button) icons.getChildren().get(0)).fire();
            ListView<?> channels = (ListView<?>) pane.lookup(".list-view");
            // Once both channels show, the first one is removed. The last step answers that
            // removal's dialog, and this pane's OK waits until the progress ends.
            when(() -> channels.getItems().size() == 2, () -> {
                channels.getSelectionModel().select(0);
                ((Button) icons.getChildren().get(1)).fire();
                when(() -> !IPTVBoss.getProgressWaitHandler().inProgress(), () -> press(pane, "OK"));
            });
        }, pane -> {
            type(pane, "promo1", "Promo One");
            press(pane, "OK");
        }, pane -> {
            type(pane, "promo2", "Promo Two");
            press(pane, "OK");
        }, pane -> press(pane, "OK"));
        // Two channels were added and one removed.
        assertEquals(1, dummy.getEpgChannels().size());

        CheckBox disable = (CheckBox) ((CustomMenuItem) menuItem("Preferences", "Disable Dummy EPG Source")).getContent();
        // Disabling drops DUMMY from the list. Enabling it again brings back its one channel, so
        // the setting hides the source without deleting its channels.
        run(disable::fire);
        assertEquals(List.of("Alpha", "Guide"), list(1).getItems().stream().map(Object::toString).toList());
        run(disable::fire);
        assertEquals(1, IPTVBoss.getEpgManger().getSourceByName("DUMMY").getEpgChannels().size());
    }

    @Test
    @Order(12)
    void proOnlyControlsShowLocked() throws Exception {
        for (String item : List.of("Prefix Auto-Removal", "Universal EPG Options", "Manage New Tags")) {
            MenuItem menuItem = menuItem("Sources", "🔒 " + item);
            assertTrue(menuItem.isDisable(), item);
        }
        assertTrue(button("🔒 Output Logo Template").isDisable());
        List<Boolean> locked = new ArrayList<>();
        run(() -> icon("EPG SOURCES", 0).fire(), pane -> {
            locked.add(find(pane, ".check-box", CheckBox.class, "\uD83D\uDD12 Use Logo Template File").isDisable());
            // find throws rather than returning null, so only the disabled state of the Title
            // label decides this value.
            locked.add(find(pane, ".label", Label.class, "🔒 EPG LAYOUT") != null && find(pane, ".label", Label.class, "Title").isDisabled());
            // Cancel closes the dialog without adding an EPG source.
            press(pane, "Cancel");
        });
        assertEquals(List.of(true, true), locked);
    }

    @Test
    @Order(13)
    void aRestartKeepsTheSourcesAndEpgs() throws Exception {
        // Every database this process opened is closed before a separate run of the program uses
        // the same directory.
        IPTVBoss.getDatabase().close();
        IPTVBoss.getSettingsDatabase().close();
        IPTVBoss.getOpenDatabases().values().forEach(EPGDatabase::close);
        TestSupport.Run run = TestSupport.runProgram(dir, null, "-noGui");
        // Sources sync before EPGs in the restarted run, and the removed FileTwo and Beta must not
        // show up at all.
        assertTrue(run.output.contains("Syncing Source: HTTP One\nSyncing Source: MyOwn\nSyncing EPG:"), run.output);
        assertTrue(run.output.contains("Syncing EPG: Alpha\n") && run.output.contains("Syncing EPG: Guide\n"), run.output);
        assertFalse(run.output.contains("FileTwo") || run.output.contains("Beta"), run.output);
    }
}
