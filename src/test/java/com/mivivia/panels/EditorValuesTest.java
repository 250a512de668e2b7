/*
 * Starts the real program through main on a daemon thread in a fresh temporary working directory,
 * then works the layout editor, Layouts pane, menu bar and source dialog by firing controls and
 * answering dialogs. Results are checked in the database or in output files. Setup waits for the
 * editor pane to exist, OKs open dialogs until one titled "Get IPTVBoss Pro" has closed, adds an
 * M3U source, and creates layouts First and Second with the source imported into each. Answers to
 * dialogs are queued before the action that opens them, and each queued answer reposts itself
 * until a dialog is showing. The two merge tests use different layouts, so neither sees the
 * other's merge.
 */
package com.mivivia.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivivia.IPTVBoss;
import com.mivivia.TestSupport;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.panels.dialogs.EditM3USource;
import com.mivivia.sources.Category;
import com.mivivia.sources.m3u.M3USource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Layout editor, Layouts pane and source dialog jobs, done through the running GUI. */
class EditorValuesTest {

    /**
     * Also used to open the program's H2 database file directly, as dir/db/IPTVBoss.
     */
    private static Path dir;
    private static M3USource source;
    private static Layout first;
    private static Layout second;

    /** Starts the GUI the way a run without arguments does, on a new working directory, and OKs the Pro advert. */
    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("iptvboss-gui");
        // Set before main runs, so the database the ignore-VOD test opens lies under dir.
        System.setProperty("user.dir", dir.toString());
        Thread gui = new Thread(() -> IPTVBoss.main(new String[0]));
        // Daemon, so the GUI thread does not keep the JVM running once the tests finish.
        gui.setDaemon(true);
        gui.start();
        while (IPTVBoss.getLayoutsEditorPane() == null) {
            Thread.sleep(100);
        }
        AtomicReference<String> closed = new AtomicReference<>();
        // Each pass OKs the newest dialog, if any. Dialogs with other titles are OKed as well, and
        // the loop ends only once the closed dialog's title is the Pro advert.
        while (!"Get IPTVBoss Pro".equals(closed.get())) {
            Thread.sleep(100);
            TestSupport.onFx(() -> closed.set(ok(pane -> { })));
        }
        String playlist = TestSupport.resource("playlist.m3u");
        // Assigned inside the lambda, which is possible because source is a static field and not a
        // local variable.
        TestSupport.onFx(() -> source = TestSupport.addM3USource("Provider", playlist, "user", "pass"));
        waitForProgress();
        first = addLayout("First");
        second = addLayout("Second");
    }

    /** Adds a layout with the Layouts pane's add button and imports the source into it, new channels linked. */
    private static Layout addLayout(String name) throws Exception {
        TestSupport.onFx(() -> {
            // answer only queues a runnable, so it must be queued before fire opens the dialog;
            // the runnable then finds that dialog, fills it and OKs it.
            answer(pane -> field(pane, TextField.class, f -> true).setText(name));
            ((Button) field(IPTVBoss.getLayoutsGUIPane().getStackPane(), Button.class, b -> tip(b, "Add New Project"))).fire();
        });
        Layout layout = IPTVBoss.getLayoutManager().getLayouts().stream().filter(l -> l.getName().equals(name)).findFirst().orElseThrow();
        editor(layout);
        TestSupport.importSource(source, layout, true);
        return layout;
    }

    /** Opens the layout in the Layout Editor. */
    private static ListView<LayoutGroup> editor(Layout layout) throws Exception {
        TestSupport.onFx(() -> {
            // Shows the editor pane first, then selects the layout in its layout selector.
            IPTVBoss.getBossMenuBar().getLayoutEditorPane(null);
            IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().select(layout);
        });
        return IPTVBoss.getLayoutsEditorPane().getGroupsList();
    }

    /** Fills in and OKs the next dialog that opens. */
    private static void answer(Consumer<DialogPane> fill) {
        Platform.runLater(() -> {
            if (ok(fill) == null) {
                // No dialog is open yet, so the same answer is posted again for a later pulse.
                // There is no limit, so it keeps reposting until some dialog opens.
                answer(fill);
            }
        });
    }

    /** Fills in and OKs the newest open dialog; gives its title, or null when none is open. */
    private static String ok(Consumer<DialogPane> fill) {
        // reduce((a, b) -> b) keeps the last match in Window.getWindows() order. Only windows
        // whose scene root is a DialogPane count.
        Stage dialog = (Stage) Window.getWindows().stream().filter(w -> w.getScene().getRoot() instanceof DialogPane).reduce((a, b) -> b).orElse(null);
        if (dialog == null) {
            return null;
        }
        DialogPane pane = (DialogPane) dialog.getScene().getRoot();
        fill.accept(pane);
        ((Button) pane.lookupButton(ButtonType.OK)).fire();
        // The title lets the setup loop tell which dialog it has just closed.
        return dialog.getTitle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Node> T field(Node root, Class<T> type, Predicate<T> test) {
        // lookupAll("*") includes the root and all its descendants. The first match in lookup
        // order is taken, and orElseThrow fails when nothing matches.
        return root.lookupAll("*").stream().filter(type::isInstance).map(n -> (T) n).filter(test).findFirst().orElseThrow();
    }

    private static boolean tip(Node node, String text) {
        // The key under which JavaFX keeps a tooltip that has been installed on a node.
        Object tooltip = node.getProperties().get("javafx.scene.control.Tooltip");
        return tooltip instanceof Tooltip && ((Tooltip) tooltip).getText().equals(text);
    }

    private static void click(Node node) {
        // The click is sent straight to the node's mouse handlers with the primary button down and
        // marked as synthesized, instead of calling Button.fire.
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null));
    }

    /** Waits for the running ProgressWait task and the GUI updates it posted. */
    private static void waitForProgress() throws Exception {
        while (IPTVBoss.getProgressWaitHandler().getCurrentProgressWait() != null) {
            Thread.sleep(50);
        }
        TestSupport.waitForFx();
        // Called twice, so GUI updates queued while the first wait's work ran are processed as
        // well.
        TestSupport.waitForFx();
    }

    /** Selects the groups in the editor and clicks Merge Groups. */
    private static void merge(Layout layout, String into, String from) throws Exception {
        ListView<LayoutGroup> groups = editor(layout);
        TestSupport.onFx(() -> {
            groups.getSelectionModel().clearSelection();
            // Into is selected first and from second, both looked up among the LIVE groups.
            groups.getSelectionModel().select(layout.getLayoutGroupByName(into, Category.Type.LIVE));
            groups.getSelectionModel().select(layout.getLayoutGroupByName(from, Category.Type.LIVE));
            click(field(IPTVBoss.getLayoutsEditorPane().getStackPane(), Button.class, b -> tip(b, "Merge Groups")));
        });
        waitForProgress();
    }

    private static List<String> savedCategories(Layout layout, String group) {
        // Reads the groups back from the database, not from the in-memory layout, so the stored
        // state is what gets checked.
        return IPTVBoss.getDatabase().getLayoutGroups(layout).get(Category.Type.LIVE).stream().filter(g -> g.getName().equals(group))
                .findFirst().orElseThrow().getNewChannelCategories().stream().map(Category::getName).toList();
    }

    @Test
    void mergeKeepsTheNewChannelCategoriesAndUndoRestoresThem() throws Exception {
        merge(first, "News", "Sport");
        // After the merge, News keeps its own category and gains Sport, in that order; undo brings
        // it back to News alone.
        assertEquals(List.of("News", "Sport"), savedCategories(first, "News"));
        TestSupport.onFx(() -> IPTVBoss.getEventHandler().undo());
        waitForProgress();
        assertEquals(List.of("News"), savedCategories(first, "News"));
    }

    @Test
    void undoThenRedoOfAMergeKeepsTheMovedChannels() throws Exception {
        merge(second, "News", "Sport");
        TestSupport.onFx(() -> {
            // Undo and redo run back to back in one JavaFX block, before any progress wait.
            IPTVBoss.getEventHandler().undo();
            IPTVBoss.getEventHandler().redo();
        });
        waitForProgress();
        int news = second.getLayoutGroupByName("News", Category.Type.LIVE).getGroupId();
        assertEquals(2, IPTVBoss.getDatabase().getLayoutChannels(second, news).size());
    }

    @Test
    void addedGroupIsSelected() throws Exception {
        ListView<LayoutGroup> groups = editor(first);
        TestSupport.onFx(() -> {
            answer(pane -> field(pane, TextField.class, f -> true).setText("Kids"));
            click(field(IPTVBoss.getLayoutsEditorPane().getStackPane(), Button.class, b -> tip(b, "Add Group")));
        });
        waitForProgress();
        assertEquals("Kids", groups.getSelectionModel().getSelectedItem().getName());
    }

    @Test
    void editingASourceSavesIgnoreVod() throws Exception {
        TestSupport.onFx(() -> {
            answer(pane -> field(pane, CheckBox.class, c -> c.getText().equals("Ignore VOD")).setSelected(true));
            // Building the dialog object opens it, and the answer queued above ticks "Ignore VOD"
            // and OKs it.
            new EditM3USource(source, true);
        });
        waitForProgress();
        try (Connection db = DriverManager.getConnection("jdbc:h2:file:" + dir + "/db/IPTVBoss;mode=mysql;TRACE_LEVEL_FILE=0;", "user", "pass");
             ResultSet row = db.createStatement().executeQuery("SELECT ignore_vod FROM SOURCES")) {
            assertTrue(row.next() && row.getBoolean(1));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void layoutWithXcOutputGetsItsJsonFiles() throws Exception {
        // Kept as a separate block from the one below, so the Layouts pane has shown the selected
        // layout before the check box is changed.
        TestSupport.onFx(() -> {
            IPTVBoss.getBossMenuBar().getLayoutManagerPane();
            field(IPTVBoss.getLayoutsGUIPane().getStackPane(), ListView.class, l -> l.getItems().contains(first)).getSelectionModel().select(first);
        });
        TestSupport.onFx(() -> {
            CheckBox xc = field(IPTVBoss.getLayoutsGUIPane().getStackPane(), CheckBox.class, c -> c.getText().equals("XC Output Enabled"));
            // setSelected fires no action, so a synthetic click follows for any handlers that
            // listen for mouse clicks.
            xc.setSelected(true);
            click(xc);
        });
        editor(first);
        TestSupport.onFx(() -> menuItem("Current Layout M3U").fire());
        waitForProgress();
        // The path is the output directory, then the cloud folder, then "live_streams", the layout
        // id and ".json"; for layout id 1 the file name is live_streams1.json.
        assertTrue(Files.exists(Path.of(first.getOutputDirectory() + first.getCloudFolder() + "live_streams" + first.getLayoutId() + ".json")));
    }

    private static MenuItem menuItem(String text) {
        // Only the direct items of each top-level menu are searched, not nested submenus. The
        // first item with exactly this text is used, and the lookup fails when none has it.
        return IPTVBoss.getBossMenuBar().getMenuBar().getMenus().stream().flatMap(m -> m.getItems().stream())
                .filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
    }
}
