/*
 * Drives the Layouts pane of a headless main window through its add and remove buttons, form
 * fields, list and dialogs, and checks the outcome by restarting the managers on the same database
 * and reading the reloaded layouts. One shared setup boots the working directory, adds an M3U
 * source, starts the window, creates the layout Sports through the add dialog and imports the
 * source into it. All tests share that booted state, so later tests find Sports by its id. The
 * copy test removes the layout it adds and checks that Sports still has its channels afterwards.
 */
package com.mivivia.layouts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivivia.IPTVBoss;
import com.mivivia.TestSupport;
import com.mivivia.events.layout.LayoutBatchEvent;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.Source;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Layouts pane, driven through its buttons, form and dialogs on a headless main window. */
class LayoutsPaneTest {

    /**
     * Id of the layout created in setup; tests look it up by id rather than by name because the
     * form test renames it to "Sports TV".
     */
    private static int sportsId;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.boot();
        Source source = TestSupport.addM3USource("Provider", TestSupport.resource("playlist.m3u"), "user", "pass");
        LayoutGui.start();
        addLayout("Sports", null);
        Layout sports = layout("Sports");
        sportsId = sports.getLayoutId();
        // The import runs on the JavaFX thread and is recorded through the event handler as a
        // LayoutBatchEvent carrying the Sports id.
        TestSupport.onFx(() -> IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(
                IPTVBoss.getLayoutManager().addSourceToLayout(source, sports, true, true, -1, false), null, null, sportsId)));
    }

    /**
     * Gives the first layout with exactly this name, or null when there is none; the copy test
     * relies on the null after removal.
     */
    private static Layout layout(String name) {
        return IPTVBoss.getLayoutManager().getLayouts().stream().filter(l -> l.getName().equals(name)).findFirst().orElse(null);
    }

    private static ListView<Layout> layoutList() {
        // Reads the pane's private list by reflection; the field must be declared on the pane's
        // own class, since getDeclaredField does not search superclasses.
        return LayoutGui.field(IPTVBoss.getLayoutsGUIPane(), "layoutList");
    }

    private static void select(Layout layout) throws Exception {
        TestSupport.onFx(() -> {
            // Clearing first leaves exactly one selected layout, which is what the remove button
            // acts on.
            layoutList().getSelectionModel().clearSelection();
            layoutList().getSelectionModel().select(layout);
        });
    }

    @SuppressWarnings("unchecked")
    private static void addLayout(String name, Layout copyOf) throws Exception {
        // The lookups take the first matching node, so the name goes into the dialog's first text
        // field. A copy is asked for by ticking its first check box and choosing the source layout
        // in its first combo box.
        LayoutGui.answer(LayoutGui.button(IPTVBoss.getLayoutsGUIPane().getStackPane(), "Add New Project")::fire, pane -> {
            ((TextField) pane.lookup(".text-field")).setText(name);
            if (copyOf != null) {
                ((CheckBox) pane.lookup(".check-box")).fire();
                ((ComboBox<Layout>) pane.lookup(".combo-box")).getSelectionModel().select(copyOf);
            }
            LayoutGui.click(pane, ButtonType.OK);
        });
    }

    @Test
    void copyReorderAndRemoveLayoutsWithinTheFreeLimit() throws Exception {
        // A copy of Sports starts with the same 4 channels. Two more imports add 4 each, so after
        // the restart it holds 4 + 2 × 4 = 12.
        addLayout("Copy", IPTVBoss.getLayoutManager().getLayout(sportsId));
        int copyId = layout("Copy").getLayoutId();
        assertEquals(4, layout("Copy").getChannels(SelectionType.TOTAL, 0, null).size());
        // The source imported into the copy twice more, its new channels taking ids from the copy's
        // own counter.
        for (int i = 0; i < 2; i++) {
            TestSupport.onFx(() -> TestSupport.importSource(IPTVBoss.getSourceManager().getSources().get(0), layout("Copy"), false));
        }
        List<String> message = new ArrayList<>();
        // With two layouts already present, the free limit of 1 is exceeded, so this dialog is the
        // limit message rather than the add form. OK closes it, and the count stays at 2.
        LayoutGui.answer(LayoutGui.button(IPTVBoss.getLayoutsGUIPane().getStackPane(), "Add New Project")::fire, pane -> {
            message.add(pane.getContentText());
            LayoutGui.click(pane, ButtonType.OK);
        });
        assertTrue(message.get(0).startsWith("You have reached your maximum number of Layouts: 1."), message.get(0));
        assertEquals(2, IPTVBoss.getLayoutManager().getLayouts().size());

        TestSupport.onFx(() -> {
            // Moves the item at index 1 (Copy) to index 0 before saving, so the restart must give
            // the ids in the order [copyId, sportsId].
            layoutList().getItems().add(0, layoutList().getItems().remove(1));
            IPTVBoss.getLayoutsGUIPane().saveLayoutsOrder();
        });
        // The restart builds a new EpgManager and runs load again, so the assertions below read
        // what was stored rather than objects kept in memory.
        LayoutGui.restart();
        assertEquals(List.of(copyId, sportsId), IPTVBoss.getLayoutManager().getLayouts().stream().map(Layout::getLayoutId).toList());
        assertEquals(12, layout("Copy").getChannels(SelectionType.TOTAL, 0, null).size());

        // The list is updated after the restart, before a reloaded layout is selected in it.
        TestSupport.onFx(() -> IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(null));
        select(layout("Copy"));
        LayoutGui.answer(LayoutGui.button(IPTVBoss.getLayoutsGUIPane().getStackPane(), "Remove Project(s)")::fire,
                pane -> LayoutGui.click(pane, ButtonType.OK));
        // Removal completes in a ProgressWait on another thread. await polls at most 400 times at
        // 50 ms, which is about 20 seconds, until no wait is current.
        LayoutGui.await(() -> IPTVBoss.getProgressWaitHandler().getCurrentProgressWait() == null);
        LayoutGui.restart();
        assertNull(layout("Copy"));
        // Removing the copy must leave the 4 channels of Sports in place.
        assertEquals(4, IPTVBoss.getLayoutManager().getLayout(sportsId).getChannels(SelectionType.TOTAL, 0, null).size());
    }

    @Test
    void openEditorOnStartShowsTheLayoutEditorWhenALayoutExists() throws Exception {
        // The flag is set only around this second start and is reset at once, so a later start or
        // restart is unaffected.
        IPTVBoss.getConfig().setOpenToEditor(true);
        LayoutGui.start();
        IPTVBoss.getConfig().setOpenToEditor(false);
        assertTrue(LayoutGui.onFx(() -> IPTVBoss.getLayout().getChildren().contains(IPTVBoss.getLayoutsEditorPane().getStackPane())));
    }

    @Test
    void formSettingsAndRightClickSurviveARestart() throws Exception {
        String folder = Files.createTempDirectory("out").toString();
        TestSupport.onFx(() -> IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(null));
        select(IPTVBoss.getLayoutManager().getLayout(sportsId));
        Object pane = IPTVBoss.getLayoutsGUIPane();
        TestSupport.onFx(() -> {
            LayoutGui.<TextField>field(pane, "m3uFileName").setText("tv.m3u");
            LayoutGui.<TextField>field(pane, "startingChannelNumber").setText("100");
            LayoutGui.<TextField>field(pane, "cloudFolder").setText("tv");
            LayoutGui.<CheckBox>field(pane, "outputEPG").fire();
            LayoutGui.<TextField>field(pane, "epgFileName").setText("tv.xml");
            LayoutGui.<CheckBox>field(pane, "useCustomOutput").fire();
            LayoutGui.<TextField>field(pane, "outputFolder").setText(folder);
            TextField name = LayoutGui.field(pane, "name");
            name.setText("Sports TV");
            // The Enter key press on the name field comes after every other field is filled in.
            name.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
        });
        // A secondary click on the layout list; after the restart this test expects the layout to
        // be disabled.
        TestSupport.onFx(() -> LayoutGui.mouse(layoutList(), MouseButton.SECONDARY));

        LayoutGui.restart();
        Layout loaded = IPTVBoss.getLayoutManager().getLayout(sportsId);
        // The cloud folder entered as "tv" reloads as "/tv/", and the output folder gets a
        // trailing "/".
        assertEquals(List.of("Sports TV", "tv.m3u", "tv.xml", "/tv/", folder + "/"),
                List.of(loaded.getName(), loaded.getM3uFileName(), loaded.getEpgFileName(), loaded.getCloudFolder(), loaded.getOutputDirectory()));
        assertEquals(100, loaded.getStartingChannelNumber());
        assertTrue(loaded.isOutputLayoutEpg());
        assertFalse(loaded.isEnabled());
    }

    @Test
    void manageLayoutUsersOnceASecondUserExists() throws Exception {
        // A second user must exist before the users dialog has a row at index 1 to select.
        int second = IPTVBoss.getSourceManager().addNewUser().getUserNumber();
        TestSupport.onFx(() -> IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(null));
        select(IPTVBoss.getLayoutManager().getLayout(sportsId));
        LayoutGui.answer(LayoutGui.<Button>field(IPTVBoss.getLayoutsGUIPane(), "users")::fire, pane -> {
            ListView<?> users = (ListView<?>) pane.lookup(".list-view");
            users.getSelectionModel().select(1);
            LayoutGui.mouse(users, MouseButton.SECONDARY);
            LayoutGui.click(pane, ButtonType.OK);
        });
        LayoutGui.restart();
        // After the secondary click on row 1 and OK, the enabled users are the first user followed
        // by the new one, in that order.
        assertEquals(List.of(IPTVBoss.getSourceManager().getUsers().get(0).getUserNumber(), second),
                IPTVBoss.getLayoutManager().getLayout(sportsId).getEnabledUsersArray());
    }
}
