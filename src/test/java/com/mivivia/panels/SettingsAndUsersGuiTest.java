/*
 * Starts the whole program with its GUI on a daemon thread, answers its startup dialog, then
 * drives the menu bar and dialogs from the test thread. Work on controls goes to the FX thread
 * through TestSupport.onFx or Platform.runLater. The test thread finds each dialog by polling the
 * open windows for its title. Results are checked in a newly loaded Config or in the program's
 * database and globals. All tests share the one running program, so settings and users left by one
 * test are what the next one starts from.
 */
package com.mivivia.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivivia.IPTVBoss;
import com.mivivia.TestSupport;
import com.mivivia.sources.SourceManager;
import com.mivivia.sources.User;
import com.mivivia.utils.Config;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The program started with its GUI on the headless platform, driven through its menus and dialogs. */
class SettingsAndUsersGuiTest {

    @BeforeAll
    static void start() throws Exception {
        // Set before main runs, so the program sees the temporary directory from its start.
        System.setProperty("user.dir", Files.createTempDirectory("iptvboss-gui").toString());
        // main runs on its own thread so this method can go on to answer the startup dialog.
        // Marking it daemon lets the JVM exit after the tests even if main has not returned.
        Thread program = new Thread(() -> IPTVBoss.main(new String[0]));
        program.setDaemon(true);
        program.start();
        // This dialog has to be answered before any test can drive the menus.
        press(dialog("Get IPTVBoss Pro"), ButtonType.OK);
    }

    /** Waits for the showing dialog with the title. */
    private static DialogPane dialog(String title) throws Exception {
        // Carries the match from the FX thread back to the test thread after each onFx call.
        AtomicReference<DialogPane> found = new AtomicReference<>();
        // Polls at most 600 times, 100 ms apart, so it gives up after about 60 seconds. The sleep
        // comes first so that a dialog from a just-queued action has time to open.
        for (int i = 0; i < 600 && found.get() == null; i++) {
            Thread.sleep(100);
            // The window list is FX-thread state, so the scan runs there. Only a Stage whose title
            // matches exactly and whose scene root is a DialogPane counts, and the first one wins.
            TestSupport.onFx(() -> Window.getWindows().stream()
                    .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()) && w.getScene().getRoot() instanceof DialogPane)
                    .findFirst().ifPresent(w -> found.set((DialogPane) w.getScene().getRoot())));
        }
        // Returns null if nothing showed in time, so the caller then fails on its first use of the
        // pane.
        return found.get();
    }

    private static void press(DialogPane pane, ButtonType type) throws Exception {
        // Fires the button the pane made for this type. A type the pane lacks gives a null lookup
        // and an exception.
        TestSupport.onFx(() -> ((Button) pane.lookupButton(type)).fire());
    }

    /** Chooses the menu item (or the checkbox of a preference item) without waiting for what it opens. */
    private static void choose(String text) {
        // Queued with runLater and not awaited. An item that opens a dialog may not return until
        // that dialog closes, and the test thread must stay free to find and answer it.
        Platform.runLater(() -> item(text).fire());
    }

    private static MenuItem item(String text) {
        for (Menu menu : IPTVBoss.getBossMenuBar().getMenuBar().getMenus()) {
            for (MenuItem item : menu.getItems()) {
                // Because && binds tighter than ||, this matches either a plain item by its text
                // or a CustomMenuItem holding a CheckBox by the checkbox's text. Only the
                // top-level items of each menu are searched.
                if (text.equals(item.getText()) || item instanceof CustomMenuItem && ((CustomMenuItem) item).getContent() instanceof CheckBox
                        && text.equals(((CheckBox) ((CustomMenuItem) item).getContent()).getText())) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    /**
     * Walks the scene graph depth-first, each parent before its children, so the list follows
     * layout order. Tests pick fields and boxes by index in that order.
     */
    private static <T extends Node> List<T> nodes(Parent root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Node node : root.getChildrenUnmodifiable()) {
            if (type.isInstance(node)) {
                found.add(type.cast(node));
            }
            if (node instanceof Parent) {
                found.addAll(nodes((Parent) node, type));
            }
        }
        return found;
    }

    private static Button button(DialogPane pane, String text) {
        // orElseThrow fails with NoSuchElementException when no button has exactly this text.
        return nodes(pane, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
    }

    /**
     * Reads settings back through a new Config rather than the program's live one, so checks see
     * what was stored and not only what is held in memory.
     */
    private static Config reloadedConfig() {
        Config config = new Config();
        config.loadSettings();
        return config;
    }

    @Test
    void manageUsersAddsEditsAndRemovesUsersUpToTheFreeLimit() throws Exception {
        choose("Manage Users");
        DialogPane users = dialog("Manage Users");
        // Fields and boxes are picked by scene order. The first TextField and the first CheckBox
        // turn out to be user number 2's name and enabled flag, as the checks below confirm.
        // Firing the box leaves that user disabled.
        TestSupport.onFx(() -> {
            button(users, "Add User").fire();
            button(users, "Add User").fire();
            List<TextField> fields = nodes(users, TextField.class);
            fields.get(0).setText("bob");
            fields.get(1).setText("bob@mail.test");
            nodes(users, CheckBox.class).get(0).fire();
        });
        // Queued rather than run through onFx because this press is expected to open an Error
        // dialog, and the test thread must be free to find and close it.
        Platform.runLater(() -> button(users, "Add User").fire());
        DialogPane refusal = dialog("Error");
        // The free limit is two users: after the refusal, the database is checked to hold exactly
        // two.
        assertTrue(refusal.getContentText().startsWith("You have reached your maximum number of users: 2."), refusal.getContentText());
        press(refusal, ButtonType.OK);
        press(users, ButtonType.CLOSE);

        List<User> saved = IPTVBoss.getDatabase().getUsers();
        assertEquals(2, saved.size());
        // Picks the edited user by number, so the check does not depend on list order.
        User bob = saved.stream().filter(u -> u.getUserNumber() == 2).findFirst().orElseThrow();
        assertEquals("bob", bob.getUserName());
        assertEquals("bob@mail.test", bob.getEmailAddress());
        assertFalse(bob.isEnabled());

        choose("Manage Users");
        DialogPane again = dialog("Manage Users");
        TestSupport.onFx(() -> {
            ComboBox<?> picker = nodes(again, ComboBox.class).get(0);
            // Index 1 in the picker is the second user, the one to remove, which should leave one
            // user.
            picker.getSelectionModel().select(1);
        });
        // Queued so the test thread can answer the Confirm Action dialog that the removal opens.
        Platform.runLater(() -> button(again, "Remove User").fire());
        press(dialog("Confirm Action"), ButtonType.OK);
        // A fixed pause gives the removal time to finish before the dialog is closed and the users
        // are counted. Nothing here signals when it is done.
        Thread.sleep(1000);
        press(again, ButtonType.CLOSE);
        assertEquals(1, IPTVBoss.getDatabase().getUsers().size());
    }

    @Test
    void userOneIsListedBeforeAnEnabledUserWhoseNameSortsEarlier() {
        User first = new User(1, "USER1", "", new ArrayList<>(), new HashMap<>(), new HashMap<>(), true, "");
        User anna = new User(2, "anna", "", new ArrayList<>(), new HashMap<>(), new HashMap<>(), true, "");
        List<User> users = new ArrayList<>(List.of(first, anna));
        // Ignoring case, "anna" sorts before "USER1". The comparator must still keep user number 1
        // at the head.
        users.sort(SourceManager.userAlphabetizeComparator);
        assertEquals(List.of(first, anna), users);
    }

    @Test
    void settingsDialogSavesAgentTimeoutShutdownAndProviderWithDatabaseSyncLocked() throws Exception {
        choose("IPTVBoss Settings");
        DialogPane settings = dialog("IPTVBoss Settings");
        TestSupport.onFx(() -> {
            // Text fields in scene order: user agent, timeout, shutdown time, then the provider
            // key field that appears once a provider is chosen.
            List<TextField> fields = nodes(settings, TextField.class);
            fields.get(0).setText("TestAgent/1.0");
            // The timeout entered as 30 reads back as 30000, so seconds typed in are stored as
            // milliseconds.
            fields.get(1).setText("30");
            fields.get(2).setText("7");
            List<CheckBox> boxes = nodes(settings, CheckBox.class);
            // Firing the first two boxes flips them; afterwards auto shutdown must read false.
            boxes.get(0).fire();
            boxes.get(1).fire();
            // The third box must be disabled and carry the same text prefix as the locked menu
            // items checked in the Pro test.
            assertTrue(boxes.get(2).isDisabled() && boxes.get(2).getText().startsWith("\uD83D\uDD12"));
            ((ComboBox<String>) nodes(settings, ComboBox.class).get(0)).getSelectionModel().select("Google Drive");
            fields.get(3).setText("client-id");
        });
        // OK saves the dialog. The reload below then reads from storage.
        press(settings, ButtonType.OK);

        Config saved = reloadedConfig();
        assertEquals("TestAgent/1.0", saved.getUserAgent());
        assertEquals(30000, saved.getTimeOut());
        assertFalse(saved.isAutoShutdown());
        assertEquals(7, saved.getShutdownTime());
        assertTrue(saved.isDriveEnabled() && !saved.isDropboxEnabled());
        assertEquals("client-id", saved.getDropboxAppKey());
        // The shutdown time of 7 also resets the running program's transition to seven minutes, so
        // the change applies at once.
        assertEquals(Duration.minutes(7), IPTVBoss.getTransition().getDuration());
    }

    @Test
    void preferenceTogglesAreSaved() throws Exception {
        // Each toggle is fired twice. The checkbox fire flips its own state, then the item fire
        // runs the item's action. Every setting is expected to end opposite to how it started.
        String[] toggles = {"Highlight EPGs", "Highlight Missing Logo", "Auto Load Logo", "Use EPG Logos Automatically", "Use 24 Hour Time Format",
                "Save Window Size on Exit", "Use Channel Numbers", "Ignore Prefixes when Sorting", "EPG Emby Support", "Add Provider Name to EPG",
                "Use CUIDs in M3U Output"};
        // Starting values come from storage, so the test holds whichever way earlier tests left
        // each setting.
        Config before = reloadedConfig();
        TestSupport.onFx(() -> {
            for (String toggle : toggles) {
                CheckBox box = (CheckBox) ((CustomMenuItem) item(toggle)).getContent();
                box.fire();
                item(toggle).fire();
            }
        });
        Config after = reloadedConfig();
        assertEquals(!before.isHighlightMissingEpg(), after.isHighlightMissingEpg());
        assertEquals(!before.isHighlightMissingLogo(), after.isHighlightMissingLogo());
        assertEquals(!before.isAutoLoadLogos(), after.isAutoLoadLogos());
        assertEquals(!before.isUseEpgLogoAuto(), after.isUseEpgLogoAuto());
        assertEquals(!before.isUse24HourTime(), after.isUse24HourTime());
        assertEquals(!before.isSaveSizeOnExit(), after.isSaveSizeOnExit());
        assertEquals(!before.isUseChannelNumbers(), after.isUseChannelNumbers());
        assertEquals(!before.isIgnorePrefixesWhenSorting(), after.isIgnorePrefixesWhenSorting());
        assertEquals(!before.isEmbySupport(), after.isEmbySupport());
        assertEquals(!before.isOutputOriginalNames(), after.isOutputOriginalNames());
        assertEquals(!before.isUseCuid(), after.isUseCuid());
    }

    @Test
    void proDialogRefusesAMadeUpTokenAndTheProItemsStayLocked() throws Exception {
        // An invalid token must show the failure message and no Expiry line, and the Pro items
        // must stay locked.
        choose("IPTVBoss Pro Settings");
        DialogPane pro = dialog("IPTVBoss Pro Unlock");
        TestSupport.onFx(() -> {
            nodes(pro, TextField.class).get(0).setText("MADE-UP-TOKEN");
            button(pro, "Validate Token").fire();
            // Joins the text of every Text node in the pane, so a message spread over several
            // nodes is still found.
            String shown = nodes(pro, Text.class).stream().map(Text::getText).reduce("", String::concat);
            assertTrue(shown.contains("IPTVBoss has failed to sync with Authentication Server"), shown);
            assertFalse(shown.contains("Expiry"), shown);
        });
        press(pro, ButtonType.OK);

        // The token is stored even though validation failed, while Pro membership stays off.
        assertEquals("MADE-UP-TOKEN", reloadedConfig().getToken());
        assertFalse(IPTVBoss.isProMember());
        TestSupport.onFx(() -> {
            for (String locked : new String[]{"Email Notification Settings", "Theme Settings", "Universal EPG Options"}) {
                // Each locked item is found by its prefixed text and must be disabled.
                assertTrue(item("\uD83D\uDD12 " + locked).isDisable(), locked);
            }
            // The theme stays LIGHT because no Pro setting could change it.
            assertEquals(Theme.LIGHT, IPTVBoss.getTheme());
        });
    }
}
