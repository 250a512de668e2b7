/*
 * Builds the application's JavaFX menu bar and switches the main window between four panels. The
 * constructor creates the Layout, Sources, Settings, Output and Preferences menus, adds icon-only
 * undo, redo and import menus through setupButtons, then applies the pro lock state. Four flags
 * record the panel now filling IPTVBoss.getLayout(); each get...Pane method sets one of them and
 * shows its pane, menu actions check them to skip reloading the current panel, and
 * getSelectedLayout and updateTheme read them. Long jobs run inside a ProgressWait and post UI
 * refreshes through Platform.runLater, while preference checkboxes write straight to config.
 */
package com.mivivia.panels;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgSource;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.panels.dialogs.ColorSettingsDialog;
import com.mivivia.panels.dialogs.DatabaseSettingsDialog;
import com.mivivia.panels.dialogs.EditEpg;
import com.mivivia.panels.dialogs.EditM3USource;
import com.mivivia.panels.dialogs.EditPrefixes;
import com.mivivia.panels.dialogs.EditXCSource;
import com.mivivia.panels.dialogs.EmailSettingsDialog;
import com.mivivia.panels.dialogs.EpgSettings;
import com.mivivia.panels.dialogs.ForceCloudSync;
import com.mivivia.panels.dialogs.IPTVBossProDialog;
import com.mivivia.panels.dialogs.ImportDialog;
import com.mivivia.panels.dialogs.ManageNewTags;
import com.mivivia.panels.dialogs.ManageUsers;
import com.mivivia.panels.dialogs.NewCategoryManager;
import com.mivivia.panels.dialogs.NewChannelManager;
import com.mivivia.panels.dialogs.ProgressWait;
import com.mivivia.panels.dialogs.SettingsDialog;
import com.mivivia.panels.dialogs.UniversalEpgDialog;
import com.mivivia.panels.dialogs.ViewLinksDialog;
import com.mivivia.sources.Source;
import com.mivivia.utils.Utils;

import java.io.IOException;
import java.sql.SQLException;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;

/**
 * Holds its own MenuBar, exposed through getMenuBar, plus references to the items whose enabled
 * state or label changes after construction; updateBossMenu, lockPro and unlockPro all reach into
 * these fields.
 */
public class BossMenuBar {

    private final MenuBar menuBar;

    /**
     * Rebuilt by setupButtons on every call, so these references point at the menus currently in
     * the bar; setUndo and setRedo act on whatever menus they hold at that moment.
     */
    private Menu undo;
    private Menu redo;
    private Menu importChannelsMenu;

    /**
     * Panel flags: each get...Pane method sets one to true and the other three to false, so at
     * most one is true; all start false, meaning no panel has been shown through this class yet.
     */
    private boolean onLayoutManagerPanel = false;
    private boolean onSourceManagerPanel = false;
    private boolean onLayoutEditorPanel = false;
    private boolean onEpgViewerPanel = false;

    /**
     * Starts disabled in the constructor and is enabled by updateBossMenu.
     */
    private final MenuItem SourceManagerItem;
    private final Menu sourcesMenu;
    private final Menu output;

    /**
     * Both checkboxes start disabled in the constructor; updateBossMenu enables them and re-reads
     * their state from config.
     */
    private final CheckBox disableDummyEPG;
    private final CheckBox useChannelNumbers;

    /**
     * addEpg, syncAllEpg and includedEpgs start disabled and are enabled in updateBossMenu;
     * epgViewer, prefixRemovals and universalEpg are relabelled and toggled by lockPro and
     * unlockPro.
     */
    private final MenuItem addEpg;
    private final MenuItem syncAllEpg;
    private final MenuItem includedEpgs;
    private final MenuItem epgViewer;
    private final MenuItem prefixRemovals;
    private final MenuItem universalEpg;

    private final MenuItem emailNotificaitonSettings;

    private final MenuItem newTags;
    private final Menu view;
    private final Menu layoutMenu;
    private final MenuItem themeSettings;

    /**
     * Created on the first click of the import button and reused afterwards; stays null until
     * then, which lockPro and unlockPro check before forwarding to it.
     */
    private ImportDialog importChannelDialog;

    /**
     * Preference checkboxes are kept as fields so updateSettings can set them from config after
     * construction.
     */
    private CheckBox highlightNoSource = new CheckBox("Highlight EPGs");
    private CheckBox highlightNoLogo = new CheckBox("Highlight Missing Logo");
    private CheckBox autoLoadLogo = new CheckBox("Auto Load Logo");
    private CheckBox autoUseEpgLogos = new CheckBox("Use EPG Logos Automatically");
    private CheckBox use24HourTime = new CheckBox("Use 24 Hour Time Format");
    private CheckBox ignorePrefixes = new CheckBox("Ignore Prefixes when Sorting");
    private CheckBox saveSizeOnExit = new CheckBox("Save Window Size on Exit");
    private CheckBox openEditorAuto = new CheckBox("Open Editor On Start");
    private CheckBox embySupport = new CheckBox("EPG Emby Support");
    private CheckBox outputOriginalNames = new CheckBox("Add Provider Name to EPG");
    private CheckBox useCuid = new CheckBox("Use CUIDs in M3U Output");

    public BossMenuBar() {

        menuBar = new MenuBar();

        MenuItem layoutManagerItem = new MenuItem("Layout Manager");
        layoutManagerItem.setOnAction(actionEvent -> {
            // The flag guard means choosing the panel that is already showing does nothing, so its
            // lists are not rebuilt.
            if (!onLayoutManagerPanel) {
                getLayoutManagerPane();
            }
        });

        MenuItem layoutEditorItem = new MenuItem("Layout Editor");
        layoutEditorItem.setOnAction(actionEvent -> {
            if (!onLayoutEditorPanel) {
                // The editor needs at least one layout; with zero layouts an information alert is
                // shown instead and the panel flags are left untouched.
                if (IPTVBoss.getLayoutManager().getLayouts().size() > 0) {
                    getLayoutEditorPane(null);
                } else {
                    Platform.runLater(() -> {
                        Alert alert = new Alert(Alert.AlertType.INFORMATION);
                        alert.setTitle("No Layout Exists");
                        // The alert gets the stylesheet IPTVBoss supplies so it is styled like the
                        // rest of the window.
                        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                        alert.setHeaderText(null);
                        alert.setContentText("You must create a layout before you can use the layout editor");
                        alert.showAndWait();
                    });
                }
            }
        });

        // Kept as a field because lockPro and unlockPro relabel and enable or disable it.
        epgViewer = new MenuItem("EPG Browser");
        epgViewer.setOnAction(actionEvent -> {
            if (!onEpgViewerPanel) {
                getEpgViewerPane(null);
            }
        });

        MenuItem newChannelMenuItem = new MenuItem("New Channel Manager");
        newChannelMenuItem.setOnAction(actionEvent -> {
            // The layout passed in comes from getSelectedLayout, so it depends on whether the
            // layout manager panel is showing.
            new NewChannelManager(getSelectedLayout());
        });

        MenuItem newCategoryMenuItem = new MenuItem("New Category Manager");
        newCategoryMenuItem.setOnAction(actionEvent -> {
            new NewCategoryManager(getSelectedLayout());
        });

        layoutMenu = new Menu("Layout");
        layoutMenu.getItems().add(layoutManagerItem);
        layoutMenu.getItems().add(layoutEditorItem);
        layoutMenu.getItems().add(epgViewer);
        layoutMenu.getItems().add(newChannelMenuItem);
        layoutMenu.getItems().add(newCategoryMenuItem);
        menuBar.getMenus().add(layoutMenu);

        SourceManagerItem = new MenuItem("Sources Manager");
        SourceManagerItem.setOnAction(actionEvent -> {
            if (!onSourceManagerPanel) {
                getSourceManagerPane();
            }
        });
        SourceManagerItem.setDisable(true);

        MenuItem addM3U = new MenuItem("Add M3U Source");
        addM3U.setOnAction(e -> {
            // Non-pro users are capped at getMaxSources playlist sources: with a cap of 3 and 3
            // sources already present, 3 >= 3 shows the error and returns before the editor opens;
            // pro members skip the check.
            if (!IPTVBoss.isProMember()) {
                if (IPTVBoss.getSourceManager().getSources().size() >= IPTVBoss.getMaxSources()) {
                    Alert error = new Alert(Alert.AlertType.ERROR);
                    error.setContentText("You have reached your maximum number of Playlist Sources: " +
                            IPTVBoss.getMaxSources() + ". Please visit IPTVBoss.pro " +
                            "and purchase an IPTVBoss Pro Subscription to enable adding more Playlist Sources.");
                    error.show();
                    return;
                }
            }
            // Opens the M3U source editor with no existing source passed in.
            new EditM3USource(null, false);
        });

        MenuItem addXC = new MenuItem("Add API Source");
        addXC.setOnAction(e -> {
            // Same cap as the M3U item; both kinds of playlist source count against the one list
            // from getSourceManager.
            if (!IPTVBoss.isProMember()) {
                if (IPTVBoss.getSourceManager().getSources().size() >= IPTVBoss.getMaxSources()) {
                    Alert error = new Alert(Alert.AlertType.ERROR);
                    error.setContentText("You have reached your maximum number of Playlist Sources: " +
                            IPTVBoss.getMaxSources() + ". Please visit IPTVBoss.pro " +
                            "and purchase an IPTVBoss Pro Subscription to enable adding more Playlist Sources.");
                    error.show();
                    return;
                }
            }
            new EditXCSource(null, false, null, null,
                    null, null, null);
        });

        MenuItem syncAll = new MenuItem("Sync All Sources");
        syncAll.setOnAction(e -> {
            // Each source is synced in turn inside its own try, so a failing source reports its
            // error and the loop moves on to the next one.
            Runnable runnable = () -> {
                for (Source source : IPTVBoss.getSourceManager().getSources()) {
                    try {
                        source.sync(false, false);
                    } catch (IOException ioe) {
                        // The message names the failing source so the user can tell which url or
                        // file to check.
                        IPTVBoss.getErrorHandler().handleError("Error Parsing Source",
                                "There was an error parsing Source: " + source.getName() + ". Check your url/file" +
                                        " and try again", ioe);
                    } catch (SQLException sqle) {
                        Platform.runLater(() -> {
                            IPTVBoss.getErrorHandler().handleError("SQL Database Error",
                                    "An SQL Database Error Occurred. See details below", sqle);
                        });
                    }
                }
                // Runs once after all sources, refreshing the source pane and the layouts on the
                // JavaFX application thread.
                Platform.runLater(() -> {
                    IPTVBoss.getSourceGUIPane().update();
                    IPTVBoss.getLayoutManager().updateLayouts();
                });
            };
            // ProgressWait receives the runnable together with a title and an error name; the
            // write methods below change both through getProgressWaitHandler while the work is
            // under way.
            new ProgressWait(null, runnable, "Syncing Sources", "Error Parsing Source");
        });

        prefixRemovals = new MenuItem("Prefix Auto-Removal");
        prefixRemovals.setOnAction(e -> {
            new EditPrefixes();
        });

        addEpg = new MenuItem("Add EPG");
        addEpg.setOnAction(e -> {
            if (!IPTVBoss.isProMember()) {
                // This check uses a strict greater-than: with getMaxEpgSources at 3, three
                // existing EPG sources still pass and the alert appears only from four on.
                if (IPTVBoss.getEpgManger().getEpgSources().size() > IPTVBoss.getMaxEpgSources()) {
                    Alert error = new Alert(Alert.AlertType.ERROR);
                    error.setContentText("You have reached your maximum number of EPG Sources: " +
                            IPTVBoss.getMaxEpgSources() + ". Please visit IPTVBoss.pro " +
                            "and an IPTVBoss Pro Subscription to enable adding more EPG Sources.");
                    error.show();
                    return;
                }
            }
            new EditEpg(null, false);
        });

        syncAllEpg = new MenuItem("Sync All EPGs");
        syncAllEpg.setOnAction(e -> {
            Runnable runnable = () -> {
                // Skip the channel-name dummy source and the placeholder sources
                for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
                    // The name checks ignore case, so a source called Dummy or No Epg is skipped
                    // as well as the one with id -300.
                    if (source.getSourceid() != -300 && !source.getName().equalsIgnoreCase("NO EPG") &&
                            !source.getName().equalsIgnoreCase("dummy")) {
                        source.sync();
                    }
                }
                // Only the source pane is refreshed here, whereas the playlist sync also updates
                // the layouts.
                Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());
            };
            new ProgressWait(null, runnable, "Syncing EPGs", "Error Parsing EPG");
        });

        includedEpgs = new MenuItem("EPG Search Options");
        includedEpgs.setOnAction(e -> {
            new EpgSettings();
        });

        universalEpg = new MenuItem("Universal EPG Options");
        universalEpg.setOnAction(e -> {
            new UniversalEpgDialog();
        });

        addEpg.setDisable(true);
        syncAllEpg.setDisable(true);
        includedEpgs.setDisable(true);

        newTags = new MenuItem("Manage New Tags");
        newTags.setOnAction(e -> {
            new ManageNewTags();
        });

        MenuItem managerUsers = new MenuItem("Manage Users");
        managerUsers.setOnAction(event -> {
            new ManageUsers();
        });

        // The whole Sources menu starts disabled; updateBossMenu enables it once the database is
        // loaded.
        sourcesMenu = new Menu("Sources");
        sourcesMenu.getItems().add(SourceManagerItem);
        sourcesMenu.getItems().add(new SeparatorMenuItem());
        sourcesMenu.getItems().add(addM3U);
        sourcesMenu.getItems().add(addXC);
        sourcesMenu.getItems().add(syncAll);
        sourcesMenu.getItems().add(prefixRemovals);
        sourcesMenu.getItems().add(new SeparatorMenuItem());
        sourcesMenu.getItems().add(addEpg);
        sourcesMenu.getItems().add(syncAllEpg);
        sourcesMenu.getItems().add(universalEpg);
        sourcesMenu.getItems().add(includedEpgs);
        sourcesMenu.getItems().add(newTags);
        sourcesMenu.getItems().add(new SeparatorMenuItem());
        sourcesMenu.getItems().add(managerUsers);
        sourcesMenu.setDisable(true);
        menuBar.getMenus().add(sourcesMenu);

        MenuItem settingsItem = new MenuItem("IPTVBoss Settings");
        settingsItem.setOnAction(event -> {
            new SettingsDialog();
        });

        emailNotificaitonSettings = new MenuItem("Email Notification Settings");
        emailNotificaitonSettings.setOnAction(event -> {
            new EmailSettingsDialog();
        });

        MenuItem iptvbossproItem = new MenuItem("IPTVBoss Pro Settings");
        iptvbossproItem.setOnAction(event -> {
            new IPTVBossProDialog();
        });

        MenuItem databaseSettingsItem = new MenuItem("Database Settings");
        databaseSettingsItem.setOnAction(event -> {
            new DatabaseSettingsDialog();
        });

        themeSettings = new MenuItem("Theme Settings");
        // Bound as a method reference; openColorSettings ignores the event.
        themeSettings.setOnAction(this::openColorSettings);

        MenuItem forceDatabaseSync = new MenuItem("Force Cloud Database Sync");
        forceDatabaseSync.setOnAction(event -> {
            new ForceCloudSync();
        });

        Menu settings = new Menu("Settings");
        settings.getItems().add(settingsItem);
        settings.getItems().add(emailNotificaitonSettings);
        settings.getItems().add(databaseSettingsItem);
        settings.getItems().add(themeSettings);
        settings.getItems().add(iptvbossproItem);
        settings.getItems().add(forceDatabaseSync);
        menuBar.getMenus().add(settings);

        MenuItem outputSource = new MenuItem("Current Layout M3U");
        // Each output item hands its ActionEvent to a private write method that queues the work in
        // a ProgressWait.
        outputSource.setOnAction(this::writeSource);
        MenuItem outputEpg = new MenuItem("Current Layout EPG");
        outputEpg.setOnAction(this::writeEpg);
        MenuItem outputBoth = new MenuItem("Current Layout M3U & EPG");
        outputBoth.setOnAction(this::writeBoth);
        MenuItem outputAll = new MenuItem("All Layouts & EPGs");
        outputAll.setOnAction(this::writeAll);
        MenuItem viewLinks = new MenuItem("View Cloud Links");
        viewLinks.setOnAction(event -> {
            new ViewLinksDialog(null);
        });

        output = new Menu("Output");
        // Output stays disabled until updateBossMenu finds the database loaded.
        output.setDisable(true);
        output.getItems().add(outputSource);
        output.getItems().add(outputEpg);
        output.getItems().add(outputBoth);
        output.getItems().add(outputAll);
        output.getItems().add(viewLinks);
        menuBar.getMenus().add(output);

        view = new Menu("Preferences");

        // Each preference follows the same pattern: the checkbox is set from config, wrapped in a
        // CustomMenuItem with hide-on-click off so the Preferences menu stays open while several
        // boxes are toggled, and its action writes the new state back to config.
        highlightNoSource.setSelected(IPTVBoss.getConfig().isHighlightMissingEpg());
        CustomMenuItem highlightEpg = new CustomMenuItem(highlightNoSource);
        highlightEpg.setHideOnClick(false);
        highlightNoSource.setOnAction(e -> IPTVBoss.getConfig().setHighlightMissingEpg(highlightNoSource.isSelected()));
        // Here the config write is bound to the checkbox, while the editor channel-list refresh is
        // bound to the enclosing menu item.
        highlightEpg.setOnAction(actionEvent -> {
            IPTVBoss.getLayoutsEditorPane().refreshChannelList();
        });

        highlightNoLogo.setSelected(IPTVBoss.getConfig().isHighlightMissingLogo());
        CustomMenuItem highlightLogo = new CustomMenuItem(highlightNoLogo);
        highlightLogo.setHideOnClick(false);
        highlightNoLogo.setOnAction(e -> IPTVBoss.getConfig().setHighlightMissingLogo(highlightNoLogo.isSelected()));
        highlightLogo.setOnAction(actionEvent -> {
            IPTVBoss.getLayoutsEditorPane().refreshChannelList();
        });

        autoLoadLogo.setSelected(IPTVBoss.getConfig().isAutoLoadLogos());
        CustomMenuItem autoLoadLogoItem = new CustomMenuItem(autoLoadLogo);
        autoLoadLogoItem.setHideOnClick(false);
        // Besides saving the setting, the editor pane's logo button is updated to match the new
        // value.
        autoLoadLogo.setOnAction(actionEvent -> {
            IPTVBoss.getConfig().setAutoLoadLogos(autoLoadLogo.isSelected());
            IPTVBoss.getLayoutsEditorPane().handleLogoButton();
        });

        autoUseEpgLogos.setSelected(IPTVBoss.getConfig().isUseEpgLogoAuto());
        CustomMenuItem autoUseEpgLogosItem = new CustomMenuItem(autoUseEpgLogos);
        autoUseEpgLogosItem.setHideOnClick(false);
        autoUseEpgLogos.setOnAction(actionEvent -> {
            IPTVBoss.getConfig().setUseEpgLogoAuto(autoUseEpgLogos.isSelected());
        });

        disableDummyEPG = new CheckBox("Disable Dummy EPG Source");
        // Disabled until updateBossMenu, which also sets its selected state from config.
        disableDummyEPG.setDisable(true);
        CustomMenuItem disableDummyEPGItem = new CustomMenuItem(disableDummyEPG);
        disableDummyEPGItem.setHideOnClick(false);
        disableDummyEPG.setOnAction(actionEvent -> {
            IPTVBoss.getConfig().setDisableDummyEpg(disableDummyEPG.isSelected());
            // Checking removes the dummy EPG; unchecking rebuilds it in order: add the source,
            // create the EPG channels table, then load the dummy channels, before refreshing the
            // EPG list view.
            if (disableDummyEPG.isSelected()) {
                IPTVBoss.getEpgManger().removeDummyEPG();

            } else {
                IPTVBoss.getEpgManger().addDummySource();
                IPTVBoss.getDatabase().createEpgChannelsTable();
                IPTVBoss.getEpgManger().getDummyChannels();
                Platform.runLater(() -> IPTVBoss.getSourceGUIPane().updateEpgListView(null));
            }
            // Runs on both branches, so the editor channel list reflects the change either way.
            Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
        });

        use24HourTime.setSelected(IPTVBoss.getConfig().isUse24HourTime());
        CustomMenuItem use24HourTimeItem = new CustomMenuItem(use24HourTime);
        use24HourTimeItem.setHideOnClick(false);
        use24HourTime.setOnAction(actionEvent -> IPTVBoss.getConfig().setUse24HourTime(use24HourTime.isSelected()));

        useChannelNumbers = new CheckBox("Use Channel Numbers");
        // Disabled until updateBossMenu, although its selected state is already read from config
        // here.
        useChannelNumbers.setDisable(true);
        useChannelNumbers.setSelected(IPTVBoss.getConfig().isUseChannelNumbers());
        CustomMenuItem useChannelNumbersItem = new CustomMenuItem(useChannelNumbers);
        useChannelNumbersItem.setHideOnClick(false);
        useChannelNumbers.setOnAction(actionEvent -> {
            IPTVBoss.getConfig().setUseChannelNumbers(useChannelNumbers.isSelected());
            // The editor channel list is rebuilt right after the config write so it reads the new
            // value.
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
        });

        ignorePrefixes.setSelected(IPTVBoss.getConfig().isIgnorePrefixesWhenSorting());
        CustomMenuItem ignorePrefixesMenuItem = new CustomMenuItem(ignorePrefixes);
        ignorePrefixesMenuItem.setHideOnClick(false);
        ignorePrefixes.setOnAction(actionEvent ->
                IPTVBoss.getConfig().setIgnorePrefixesWhenSorting(ignorePrefixes.isSelected()));

        saveSizeOnExit.setSelected(IPTVBoss.getConfig().isSaveSizeOnExit());
        CustomMenuItem saveSizeOnExitItem = new CustomMenuItem(saveSizeOnExit);
        saveSizeOnExitItem.setHideOnClick(false);
        saveSizeOnExitItem.setOnAction(actionEvent ->
                IPTVBoss.getConfig().setSaveSizeOnExit(saveSizeOnExit.isSelected()));

        openEditorAuto.setSelected(IPTVBoss.getConfig().isOpenToEditor());
        CustomMenuItem openEditorAutoItem = new CustomMenuItem(openEditorAuto);
        openEditorAutoItem.setHideOnClick(false);
        openEditorAuto.setOnAction(actionEvent -> IPTVBoss.getConfig().setOpenToEditor(openEditorAuto.isSelected()));

        embySupport.setSelected(IPTVBoss.getConfig().isEmbySupport());
        CustomMenuItem embySupportMenuItem = new CustomMenuItem(embySupport);
        embySupportMenuItem.setHideOnClick(false);
        embySupport.setOnAction(actionEvent -> IPTVBoss.getConfig().setEmbySupport(embySupport.isSelected()));

        outputOriginalNames.setSelected(IPTVBoss.getConfig().isOutputOriginalNames());
        CustomMenuItem outputOriginalNamesMenuItem = new CustomMenuItem(outputOriginalNames);
        outputOriginalNamesMenuItem.setHideOnClick(false);
        outputOriginalNames.setOnAction(actionEvent ->
                IPTVBoss.getConfig().setOutputOriginalNames(outputOriginalNames.isSelected()));


        useCuid.setSelected(IPTVBoss.getConfig().isUseCuid());
        CustomMenuItem useCuidMenuItem = new CustomMenuItem(useCuid);
        useCuidMenuItem.setHideOnClick(false);
        useCuid.setOnAction(actionEvent -> IPTVBoss.getConfig().setUseCuid(useCuid.isSelected()));

        // Items appear in this order, which differs from the order the checkboxes were set up
        // above.
        view.getItems().add(highlightEpg);
        view.getItems().add(highlightLogo);
        view.getItems().add(autoLoadLogoItem);
        view.getItems().add(autoUseEpgLogosItem);
        view.getItems().add(use24HourTimeItem);
        view.getItems().add(openEditorAutoItem);
        view.getItems().add(saveSizeOnExitItem);
        view.getItems().add(disableDummyEPGItem);
        view.getItems().add(useChannelNumbersItem);
        view.getItems().add(ignorePrefixesMenuItem);
        view.getItems().add(embySupportMenuItem);
        view.getItems().add(outputOriginalNamesMenuItem);
        view.getItems().add(useCuidMenuItem);
        menuBar.getMenus().add(view);

        // The icon menus are added after Preferences, so they sit at the end of the bar; the pro
        // lock is applied last because it relabels items built above.
        setupButtons();
        if (IPTVBoss.isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
    }

    /**
     * Builds the undo, redo and import icon menus; called from the constructor and again from
     * updateTheme so the icons follow the current theme.
     */
    private void setupButtons() {
        // Drops the menus from an earlier call so a rebuild leaves no duplicates; on the
        // constructor's call there is nothing yet to remove.
        menuBar.getMenus().remove(undo);
        menuBar.getMenus().remove(redo);
        menuBar.getMenus().remove(importChannelsMenu);

        // Icon resource names are the lowercased theme name plus a suffix, e.g. a theme printing
        // as DARK loads darkundo.png, resolved relative to the IPTVBoss class.
        String undoString = IPTVBoss.getTheme().toString().toLowerCase() + "undo.png";
        Button undoButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream(undoString),
                14, true, "Undo");
        // The button is the menu's graphic and its text is empty, so the menu shows only the icon
        // and the button's action does the work.
        undo = new Menu("", undoButton);
        undoButton.setOnAction(e -> {
            IPTVBoss.getEventHandler().undo();
            // Toggle visibility to force the menu to refresh
            undo.setVisible(false);
            undo.setVisible(true);
        });
        // Undo and redo both start disabled; setUndo and setRedo turn them on.
        undo.setDisable(true);
        menuBar.getMenus().add(undo);

        String redoString = IPTVBoss.getTheme().toString().toLowerCase() + "redo.png";
        Button redoButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream(redoString),
                14, true, "Redo");
        redo = new Menu("", redoButton);
        redoButton.setOnAction(e -> {
            IPTVBoss.getEventHandler().redo();
            redo.setVisible(false);
            redo.setVisible(true);
        });
        redo.setDisable(true);
        menuBar.getMenus().add(redo);

        String importString = IPTVBoss.getTheme().toString().toLowerCase()
                + "import.png";
        Button importChannels = Utils.getImageButton(IPTVBoss.class.getResourceAsStream(importString),
                14, true, "Import Channels");
        importChannelsMenu = new Menu("", importChannels);
        importChannels.setOnAction(event -> {
            // The dialog is built once; later clicks refresh both of its scenes and show it again
            // instead of building a new one.
            if (importChannelDialog == null) {
                importChannelDialog = new ImportDialog();
            } else {
                importChannelDialog.getImporrtFromSourceScene().update();
                importChannelDialog.getImportFromLayoutScene().update();
                importChannelDialog.show();
            }
            // After either path the editor's group and channel lists are refreshed.
            IPTVBoss.getLayoutsEditorPane().updateGroupList();
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
        });
        // Import is only usable on the layout editor; the flag check keeps it enabled when the
        // buttons are rebuilt for a theme change while the editor is showing.
        importChannelsMenu.setDisable(true);

        if (isOnLayoutEditorPanel()) {
            importChannelsMenu.setDisable(false);
        }

        menuBar.getMenus().add(importChannelsMenu);

        // The new undo and redo menus start disabled, so when a menu bar is already registered and
        // the database is loaded the event handler is asked to update the buttons again.
        if (IPTVBoss.getBossMenuBar() != null && IPTVBoss.isDatabaseLoaded()) {
            IPTVBoss.getEventHandler().updateButtons();
        }
    }

    /**
     * Reads the layout manager's selection when that panel is showing and the editor's layout
     * combo box otherwise, including on the source manager and EPG panels; the result can be null
     * when nothing is selected.
     */
    private Layout getSelectedLayout() {
        Layout layout;
        if (onLayoutManagerPanel) {
            layout = IPTVBoss.getLayoutsGUIPane().getSelectedLayout();
        } else {
            layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
        }
        return layout;
    }

    /**
     * Enables the items the constructor left disabled and ties the main menus to the database
     * state: with no database loaded, Sources, Preferences, Layout and Output stay disabled while
     * the items inside them are enabled regardless.
     */
    public void updateBossMenu() {
        SourceManagerItem.setDisable(false);
        sourcesMenu.setDisable(!IPTVBoss.isDatabaseLoaded());
        view.setDisable(!IPTVBoss.isDatabaseLoaded());
        sourcesMenu.setDisable(!IPTVBoss.isDatabaseLoaded());
        layoutMenu.setDisable(!IPTVBoss.isDatabaseLoaded());

        addEpg.setDisable(false);
        syncAllEpg.setDisable(false);
        includedEpgs.setDisable(false);
        output.setDisable(!IPTVBoss.isDatabaseLoaded());
        disableDummyEPG.setDisable(false);
        // Both checkboxes are re-read from config; setSelected does not fire their action
        // handlers, so no config write or dummy EPG change happens here.
        disableDummyEPG.setSelected(IPTVBoss.getConfig().isDisableDummyEpg());
        useChannelNumbers.setDisable(false);
        useChannelNumbers.setSelected(IPTVBoss.getConfig().isUseChannelNumbers());
    }

    private void openColorSettings(ActionEvent actionEvent) {
        new ColorSettingsDialog();
    }

    public MenuBar getMenuBar() {
        return menuBar;
    }

    /**
     * Shows the source manager: sets its flag, disables import, refreshes channel numbers and
     * lists, then swaps the pane in.
     */
    public void getSourceManagerPane() {
        onSourceManagerPanel = true;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = false;
        onEpgViewerPanel = false;

        importChannelsMenu.setDisable(true);
        // Channel numbers are refreshed for every source before the source list view is rebuilt.
        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            source.updateChannelNumbers();
        }

        IPTVBoss.getSourceGUIPane().updateSourceListView(null);

        // The blank and channel-name dummy EPG sources are hidden in the source manager
        EpgSource blank = IPTVBoss.getEpgManger().getSourceById(-200);
        IPTVBoss.getEpgManger().getEpgSources().remove(blank);

        EpgSource channelNameDummy = IPTVBoss.getEpgManger().getSourceById(-300);
        if (channelNameDummy != null) {
            IPTVBoss.getEpgManger().getEpgSources().remove(channelNameDummy);
        }
        // The EPG list view is rebuilt after the removals, so it no longer includes those sources.
        IPTVBoss.getSourceGUIPane().updateEpgListView(null);

        // Clearing the children before adding keeps exactly one pane in the shared layout
        // container; the other get...Pane methods do the same with their own pane.
        IPTVBoss.getLayout().getChildren().clear();
        IPTVBoss.getLayout().getChildren().add(IPTVBoss.getSourceGUIPane().getStackPane());
    }

    /**
     * Shows the layout manager; if IPTVBoss has no layouts pane yet, only the flags and import
     * state change and the current pane stays on screen.
     */
    public void getLayoutManagerPane() {
        onSourceManagerPanel = false;
        onLayoutManagerPanel = true;
        onLayoutEditorPanel = false;
        onEpgViewerPanel = false;

        importChannelsMenu.setDisable(true);

        if (IPTVBoss.getLayoutsGUIPane() != null) {
            IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(null);
            IPTVBoss.getLayout().getChildren().clear();
            IPTVBoss.getLayout().getChildren().add(IPTVBoss.getLayoutsGUIPane().getStackPane());
        }
    }

    /**
     * Shows the layout editor and enables import. With a null channel every list is refreshed from
     * the current selection; with a channel, its layout, its group and the channel itself are
     * selected.
     */
    public void getLayoutEditorPane(LayoutChannel layoutChannel) {
        onSourceManagerPanel = false;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = true;
        onEpgViewerPanel = false;

        importChannelsMenu.setDisable(false);

        if (layoutChannel == null) {
            IPTVBoss.getLayoutsEditorPane().updateLayoutList();
            IPTVBoss.getLayoutsEditorPane().updateGroupList();
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
            IPTVBoss.getLayoutsEditorPane().updateChannel();
        } else {
            Layout layout = IPTVBoss.getLayoutManager().getLayout(layoutChannel);
            // The group is looked up by the channel's group id within the layout that contains the
            // channel.
            LayoutGroup group = layout.getLayoutGroup(layoutChannel.getGroupId());

            // Each selection is cleared and then set, and each list is refreshed only after the
            // selection above it changes, so the group and channel lists are rebuilt for the
            // chosen layout and group before an item in them is picked.
            IPTVBoss.getLayoutsEditorPane().getLayoutsComboBox().getSelectionModel().clearSelection();
            IPTVBoss.getLayoutsEditorPane().getLayoutsComboBox().getSelectionModel().select(layout);

            IPTVBoss.getLayoutsEditorPane().updateGroupList();
            IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().clearSelection();
            IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().select(group);

            IPTVBoss.getLayoutsEditorPane().updateChannelList();
            IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().select(layoutChannel);

            // updateChannel runs last so it sees the channel selected just above.
            IPTVBoss.getLayoutsEditorPane().updateChannel();
        }

        IPTVBoss.getLayout().getChildren().clear();
        IPTVBoss.getLayout().getChildren().add(IPTVBoss.getLayoutsEditorPane().getStackPane());
    }

    /**
     * Shows the EPG browser. A given channel drives the layout, group and channel selection;
     * without one, the editor's selected layout is reused.
     */
    public void getEpgViewerPane(LayoutChannel layoutChannel) {
        onSourceManagerPanel = false;
        onLayoutManagerPanel = false;
        onLayoutEditorPanel = false;
        onEpgViewerPanel = true;

        importChannelsMenu.setDisable(true);

        if (layoutChannel != null) {

            Layout layout = IPTVBoss.getLayoutManager().getLayout(layoutChannel);
            LayoutGroup group = IPTVBoss.getLayoutManager().getLayoutGroup(layoutChannel);
            IPTVBoss.getEpgViewerPane().getLayoutComboBox().getSelectionModel().select(layout);
            IPTVBoss.getEpgViewerPane().updateGroupList();
            IPTVBoss.getEpgViewerPane().getGroupComboBox().getSelectionModel().select(group);
            IPTVBoss.getEpgViewerPane().updateChannelList();
            IPTVBoss.getEpgViewerPane().getChannelListView().getSelectionModel().select(layoutChannel);
        } else {
            // When the editor has no selected layout, the EPG viewer rebuilds its own layout list
            // instead.
            Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            if (layout != null) {
                IPTVBoss.getEpgViewerPane().getLayoutComboBox().getSelectionModel().select(layout);
            } else {
                IPTVBoss.getEpgViewerPane().updateLayoutList();
            }
            IPTVBoss.getEpgViewerPane().updateGroupList();
            IPTVBoss.getEpgViewerPane().updateChannelList();
        }

        IPTVBoss.getLayout().getChildren().clear();
        IPTVBoss.getLayout().getChildren().add(IPTVBoss.getEpgViewerPane().getStackPane());
    }

    /**
     * Writes the selected editor layout's M3U and, if enabled, its XC API files inside a
     * ProgressWait; a disabled layout writes nothing.
     */
    private void writeSource(ActionEvent e) {
        Runnable runnable = () -> {
            // The layout comes from the editor combo box even when another panel is showing.
            Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            if (layout.isEnabled() && layout.isM3UEnabled()) {
                IPTVBoss.getM3UWriter().write(layout);
            }
            if (layout.isEnabled() && layout.isXCEnabled()) {
                // The progress title and error name are switched before the XC write so a failure
                // there is reported under the XC name.
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle("Writing Layout XC API Files");
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName("Error Writing XC API Files");
                IPTVBoss.getJSONWriter().writeXCOutputs(layout);
            }
            Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());
        };

        new ProgressWait(null, runnable, "Writing Layout M3U", "Error Writing M3U");
    }

    /**
     * Writes the selected layout's EPG when the layout is enabled with EPG output on, then the
     * universal EPG when config enables it; writeEpg(null) is the call used for the universal EPG.
     */
    private void writeEpg(ActionEvent e) {
        Runnable runnable = () -> {
            Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            if (layout.isEnabled() && layout.isOutputLayoutEpg()) {
                IPTVBoss.getEpgWriter().writeEpg(layout);
            }
            if (IPTVBoss.getConfig().isEnableUniversalEpg()) {
                if (IPTVBoss.getProgressWaitHandler().getCurrentProgressWait() != null) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle("Writing Universal EPG");
                }
                IPTVBoss.getEpgWriter().writeEpg(null);
            }
            Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());
        };
        new ProgressWait(null, runnable, "Writing Layout EPG", "Error Writing EPG");
    }

    /**
     * Runs the M3U and XC steps of writeSource and then the EPG steps of writeEpg in one
     * ProgressWait, resetting title and error name before each stage.
     */
    private void writeBoth(ActionEvent e) {
        Runnable runnable = () -> {
            Layout layout = IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem();
            if (layout.isEnabled() && layout.isM3UEnabled()) {
                IPTVBoss.getM3UWriter().write(layout);
            }
            if (layout.isEnabled() && layout.isXCEnabled()) {
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle("Writing Layout XC API Files");
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName("Error Writing XC API Files");
                IPTVBoss.getJSONWriter().writeXCOutputs(layout);
            }
            // The source pane is refreshed once after the playlist outputs and again at the end.
            Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());

            if (layout.isEnabled() && layout.isOutputLayoutEpg()) {
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle("Writing Layout EPG");
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName("Error Writing EPG");
                IPTVBoss.getEpgWriter().writeEpg(layout);
            }

            if (IPTVBoss.getConfig().isEnableUniversalEpg()) {
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle("Writing Universal EPG");
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName("Error Writing EPG");
                IPTVBoss.getEpgWriter().writeEpg(null);
            }
            Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());
        };
        new ProgressWait(null, runnable, "Writing Layout M3U", "Error Writing M3U");
    }

    /**
     * For each layout in list order, writes M3U, XC API files and layout EPG as each is enabled,
     * skipping a disabled layout entirely; the universal EPG is written once after the loop.
     * Example: two enabled layouts with only M3U on give two M3U writes, then the universal EPG if
     * configured.
     */
    private void writeAll(ActionEvent e) {
        Runnable runnable = () -> {
            for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
                if (layout.isEnabled() && layout.isM3UEnabled()) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle("Writing Layout M3U");
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName("Error Writing Layout M3U");
                    IPTVBoss.getM3UWriter().write(layout);
                }
                if (layout.isEnabled() && layout.isXCEnabled()) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle("Writing Layout XC API Files");
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName("Error Writing XC API Files");
                    IPTVBoss.getJSONWriter().writeXCOutputs(layout);
                }
                if (layout.isEnabled() && layout.isOutputLayoutEpg()) {
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle("Writing Layout EPG");
                    IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName("Error Writing EPG");
                    IPTVBoss.getEpgWriter().writeEpg(layout);
                }
            }
            if (IPTVBoss.getConfig().isEnableUniversalEpg()) {
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle("Writing Universal EPG");
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setErrorName("Error Writing EPG");
                IPTVBoss.getEpgWriter().writeEpg(null);
            }
            Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());
        };
        new ProgressWait(null, runnable, "Writing Layout M3U", "Error Writing M3U");
    }

    /**
     * Takes the enabled state, so it is inverted for setDisable: setRedo(true) enables the redo
     * menu.
     */
    public void setRedo(boolean enabled) {
        redo.setDisable(!enabled);
    }

    public void setUndo(boolean enabled) {
        undo.setDisable(!enabled);
    }

    /**
     * Disables every menu at once; enable reverses it without changing the individual items' own
     * disabled states.
     */
    public void disable() {
        menuBar.setDisable(true);
    }

    public void enable() {
        menuBar.setDisable(false);
    }

    public boolean isOnSourceManagerPanel() {
        return onSourceManagerPanel;
    }

    public boolean isOnLayoutEditorPanel() {
        return onLayoutEditorPanel;
    }

    /**
     * Null until the import button has been clicked once.
     */
    public ImportDialog getImportChannelDialog() {
        return importChannelDialog;
    }

    /**
     * Rebuilds the icon menus for the new theme and refreshes the lists of whichever panel the
     * flags say is showing.
     */
    public void updateTheme() {
        setupButtons();
        if (onSourceManagerPanel) {
            IPTVBoss.getSourceGUIPane().updateSourceListView(null);
            IPTVBoss.getSourceGUIPane().updateEpgListView(null);
        }
        if (onLayoutManagerPanel && IPTVBoss.getLayoutsGUIPane() != null) {
            IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(null);
        }
        if (onLayoutEditorPanel) {
            IPTVBoss.getLayoutsEditorPane().updateLayoutList();
            IPTVBoss.getLayoutsEditorPane().updateGroupList();
            IPTVBoss.getLayoutsEditorPane().updateChannelList();
        }
        if (onEpgViewerPanel) {
            IPTVBoss.getEpgViewerPane().updateLayoutList();
            IPTVBoss.getEpgViewerPane().updateGroupList();
            IPTVBoss.getEpgViewerPane().updateChannelList();
        }
    }

    /**
     * Restores the plain labels and enables the pro items; the import dialog's layout scene is
     * updated too if the dialog has been built.
     */
    public void unlockPro() {
        epgViewer.setText("EPG Browser");
        epgViewer.setDisable(false);
        prefixRemovals.setText("Prefix Auto-Removal");
        prefixRemovals.setDisable(false);
        universalEpg.setText("Universal EPG Options");
        universalEpg.setDisable(false);
        newTags.setText("Manage New Tags");
        newTags.setDisable(false);
        themeSettings.setText("Theme Settings");
        themeSettings.setDisable(false);
        emailNotificaitonSettings.setText("Email Notification Settings");
        emailNotificaitonSettings.setDisable(false);
        if (getImportChannelDialog() != null && getImportChannelDialog().getImportFromLayoutScene() != null) {
            getImportChannelDialog().getImportFromLayoutScene().unlockPro();
        }
    }

    /**
     * Prefixes each pro item's label with a lock and disables it; the constructor calls this for
     * non-pro users, and unlockPro reverses it.
     */
    public void lockPro() {
        epgViewer.setText("🔒 EPG Browser");
        epgViewer.setDisable(true);
        prefixRemovals.setText("🔒 Prefix Auto-Removal");
        prefixRemovals.setDisable(true);
        universalEpg.setText("🔒 Universal EPG Options");
        universalEpg.setDisable(true);
        newTags.setText("🔒 Manage New Tags");
        newTags.setDisable(true);
        themeSettings.setText("🔒 Theme Settings");
        themeSettings.setDisable(true);
        emailNotificaitonSettings.setText("🔒 Email Notification Settings");
        emailNotificaitonSettings.setDisable(true);

        if (getImportChannelDialog() != null && getImportChannelDialog().getImportFromLayoutScene() != null) {
            getImportChannelDialog().getImportFromLayoutScene().lockPro();
        }
    }

    /**
     * Copies every preference checkbox from config, e.g. after settings change elsewhere;
     * setSelected does not fire onAction, so no config writes or side effects such as the dummy
     * EPG removal happen.
     */
    public void updateSettings() {
        highlightNoSource.setSelected(IPTVBoss.getConfig().isHighlightMissingEpg());
        highlightNoLogo.setSelected(IPTVBoss.getConfig().isHighlightMissingLogo());
        autoLoadLogo.setSelected(IPTVBoss.getConfig().isAutoLoadLogos());
        autoUseEpgLogos.setSelected(IPTVBoss.getConfig().isUseEpgLogoAuto());
        disableDummyEPG.setSelected(IPTVBoss.getConfig().isDisableDummyEpg());
        use24HourTime.setSelected(IPTVBoss.getConfig().isUse24HourTime());
        useChannelNumbers.setSelected(IPTVBoss.getConfig().isUseChannelNumbers());
        ignorePrefixes.setSelected(IPTVBoss.getConfig().isIgnorePrefixesWhenSorting());
        saveSizeOnExit.setSelected(IPTVBoss.getConfig().isSaveSizeOnExit());
        openEditorAuto.setSelected(IPTVBoss.getConfig().isOpenToEditor());
        embySupport.setSelected(IPTVBoss.getConfig().isEmbySupport());
        outputOriginalNames.setSelected(IPTVBoss.getConfig().isOutputOriginalNames());
        useCuid.setSelected(IPTVBoss.getConfig().isUseCuid());
    }
}
