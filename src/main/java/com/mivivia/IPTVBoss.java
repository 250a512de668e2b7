/*
 * Starts the program either as a JavaFX editor or as a headless command-line run, and holds the
 * process-wide state that other code reaches through static getters. main opens the settings store
 * and Config, migrates a legacy YAML file, opens the main database, reads the bundled properties,
 * and checks for updates and pro status. It then dispatches on the first argument: no argument
 * launches JavaFX, whose start runs checkSyncStatus and load on a background task before
 * showMainStage builds the window; -noGui runs the same two steps, writes and prints outputs and
 * exits; -setup links a cloud account and token. Cloud sync is guarded by a lockfile.json in the
 * provider's /Sync/ folder: checkSyncStatus writes one tagged with syncToken, canBackupData
 * compares against it, and askHowToProceed or removeLockFile delete it.
 */
package com.mivivia;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.mivivia.database.Database;
import com.mivivia.database.EPGDatabase;
import com.mivivia.database.SettingsDatabase;
import com.mivivia.epg.EpgManager;
import com.mivivia.epg.EpgParser;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.EpgWriter;
import com.mivivia.events.IPTVBossEventHandler;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutManager;
import com.mivivia.panels.BossMenuBar;
import com.mivivia.panels.EpgViewerGUI;
import com.mivivia.panels.LayoutEditorGUI;
import com.mivivia.panels.LayoutsGUI;
import com.mivivia.panels.SourcesGUI;
import com.mivivia.panels.Theme;
import com.mivivia.panels.dialogs.ErrorHandler;
import com.mivivia.panels.dialogs.ProAd;
import com.mivivia.panels.dialogs.ProgressWait;
import com.mivivia.panels.dialogs.UpdaterPrompt;
import com.mivivia.sources.M3UWriter;
import com.mivivia.sources.Source;
import com.mivivia.sources.SourceManager;
import com.mivivia.sources.User;
import com.mivivia.sources.xc.XCParser;
import com.mivivia.utils.Config;
import com.mivivia.utils.DBBackuper;
import com.mivivia.utils.JavaXMailUtil;
import com.mivivia.utils.Logger;
import com.mivivia.utils.ProgressWaitHandler;
import com.mivivia.utils.Settings;
import com.mivivia.utils.SplashScreen;
import com.mivivia.utils.Updater;
import com.mivivia.utils.Utils;
import com.mivivia.utils.VLCJ.VLCJUtilNew;
import com.mivivia.utils.cloudproviders.CloudProviderUtil;
import com.mivivia.utils.cloudproviders.DropboxUtil;
import com.mivivia.utils.cloudproviders.GoogleDriveUtil;
import com.mivivia.webserver.JSONWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Scanner;
import java.util.UUID;

import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.Event;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;
import javafx.scene.input.DataFormat;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.yaml.snakeyaml.Yaml;

/**
 * JavaFX Application subclass whose instance only runs start, showMainStage and closeWindowEvent;
 * everything else is static, so state set in main before launch is visible to the instance JavaFX
 * creates.
 */
public class IPTVBoss extends Application {

    /**
     * Random UUID that createSyncLock writes into the cloud lock file; it stays null when this
     * process never took the lock, and canBackupData treats that as permission to back up.
     */
    private static String syncToken;
    /**
     * True when checkSyncStatus found a lockfile.json already listed in /Sync/; then no lock of
     * ours is written, no cloud pull or closing backup runs, and the GUI asks whether to reset it.
     */
    private static boolean syncLock;

    /**
     * sourceManager and layoutManager are only built by load, so they are null before it runs or
     * when the main database failed to open; epgManager is built in main.
     */
    private static SourceManager sourceManager;
    private static LayoutManager layoutManager;
    private static EpgManager epgManager;

    private static LayoutsGUI layoutManagerPane;
    private static LayoutEditorGUI layoutEditorPane;
    private static EpgViewerGUI epgViewerGUI;
    private static StackPane layout;
    private static SourcesGUI SourceManagerPane;
    private static Database database;
    private static SettingsDatabase settingsDatabase;
    private static final XCParser xcParser = new XCParser();
    private static final M3UWriter m3uWriter = new M3UWriter();
    private static final JSONWriter jsonWriter = new JSONWriter();
    private static EpgParser epgParser;
    private static final EpgWriter epgWriter = new EpgWriter();

    /**
     * Chooses where displayingLoadingMessage writes: the splash screen when true, standard output
     * when false; main sets it before either run mode starts.
     */
    private static boolean usingGUI;
    private static SplashScreen splash;
    private static Stage mainStage;
    /**
     * Set by load once it finishes, even when the main database failed to open; read through
     * loaded().
     */
    private static boolean loaded = false;
    private static IPTVBossEventHandler eventHandler;
    private static Config config;
    private static final ProgressWaitHandler progressWaitHandler = new ProgressWaitHandler();

    private static final Properties properties = new Properties();
    private static boolean promptForUpdate = false;

    private static Updater updater;
    private static BossMenuBar bmb;
    private static Scene scene;
    private static Logger logger;
    private static ErrorHandler errorHandler;
    private static VLCJUtilNew vlcOpen;
    private static String tempDirectory;
    private static String cacheDirectory;
    private static String emailTemplatesDirectory;
    /**
     * One-element array so every caller of getLastFileLocation shares the same mutable slot and
     * can store the last chosen path in place.
     */
    private static final String[] lastFileLocation = new String[]{""};
    private static PauseTransition transition;
    private static boolean databaseLoaded;
    /**
     * Epoch millis of the previous GUI start, read by load from the previousload variable.
     */
    private static long previousGUIOpen;
    private static DBBackuper dbBackuper;
    private static String uuid;
    private static String styleSheet;
    private static Theme theme;
    /**
     * Free-tier defaults; updateProStatus raises maxUsers for pro tiers, and isIPTVBossProMember
     * sets it to 2 for free use.
     */
    private static boolean proMember = false;
    private static int maxUsers = 0;
    /**
     * Fixed caps exposed by getters; nothing in this class changes them with pro status.
     */
    private static final int maxSources = 2;
    private static final int maxLayouts = 1;
    private static final int maxEpgSources = 3;

    /**
     * Set by main when the Programs database from an earlier version is deleted; showMainStage
     * then resyncs the EPG sources once.
     */
    private static boolean updateEpgsOnUpgrade = false;
    private static JavaXMailUtil javaXMailUtil;

    private static CloudProviderUtil cloudProviderUtil;

    /**
     * EPG databases opened on demand by getEPGDatabase, keyed by the name passed to it; main
     * creates the map before any lookup can happen.
     */
    private static HashMap<String, EPGDatabase> openDatabases;
    private static final ArrayList<DataFormat> dataFormats = new ArrayList<>();
    // Shared by every console prompt: a second Scanner on System.in would miss the lines this one
    // has already buffered.
    private static final Scanner console = new Scanner(System.in);

    /**
     * Order matters: logger and errorHandler come first because every later step reports failures
     * through them, the settings table exists before Config.loadSettings runs, and properties are
     * loaded before checkForUpdates because needsUpdate reads the version from them.
     * databaseLoaded starts true and is cleared only if the main database fails to open, which
     * then skips the identifier, backup and load steps.
     */
    public static void main(String[] args) {

        databaseLoaded = true;

        logger = new Logger();
        errorHandler = new ErrorHandler(logger);
        logger.write("IPTVBoss Starting Up");

        // A failure here is only logged; startup continues and settingsDatabase stays null.
        try {
            settingsDatabase = new SettingsDatabase();
            settingsDatabase.createSettingsTable();
        } catch (ClassNotFoundException | SQLException throwables) {
            logger.write(throwables);
        }
        config = new Config();
        config.loadSettings();


        // Migrate a legacy settings.yaml into the config, then delete the file
        File settingsFile = new File("settings.yaml");
        // Every known setting is copied into the config, and the file is deleted afterwards even
        // when reading it failed, so the migration is attempted only once.
        if (settingsFile.exists()) {
            Yaml yaml = new Yaml();
            try (InputStream inputStream = new BufferedInputStream(Files.newInputStream(settingsFile.toPath()))) {
                Settings settings = new Settings();
                Map<String, Object> settingsMap = yaml.load(inputStream);
                settings.loadSettings(settingsMap);
                config.setDriveEnabled(settings.isDriveEnabled());
                config.setDropboxEnabled(settings.isDropboxEnabled());
                config.setDropboxAppKey(settings.getDropboxAppKey());
                config.setDropboxAppSecret(settings.getDropboxAppSecret());
                config.setDropboxAccessToken(settings.getDropboxAccessToken());
                config.setAutoLoadLogos(settings.isAutoLoadLogos());
                config.setHighlightMissingEpg(settings.isHighlightMissingEpg());
                config.setHighlightMissingLogo(settings.isHighlightMissingLogo());
                config.setUseEpgLogoAuto(settings.isUseEpgLogoAuto());
                config.setOpenToEditor(settings.isOpenToEditor());
                config.setSaveSizeOnExit(settings.isSaveSizeOnExit());
                config.setSceneHeight(settings.getSceneHeight());
                config.setSceneWidth(settings.getSceneWidth());
                config.setMaximized(settings.isMaximized());
                config.setUse24HourTime(settings.isUse24HourTime());
                config.setHighlightCustomEpg(settings.isHighlightCustomEpg());
                config.setNewChannelColor(settings.getNewChannelColor());
                config.setRemovedChannelColor(settings.getRemovedChannelColor());
                config.setDisabledChannelColor(settings.getDisabledChannelColor());
                config.setMissingLogoColor(settings.getMissingLogoColor());
                config.setMissingEpgColor(settings.getMissingEpgColor());
                config.setDummyEpgColor(settings.getDummyEpgColor());
                config.setNewTag(settings.getNewTag());
                // A missing or empty tag falls back to a built-in default, so the migrated config
                // never stores a blank tag; the user agent below is treated the same way.
                if (config.getNewTag() == null || config.getNewTag().isEmpty()) {
                    config.setNewTag("ᴺᵉʷ");
                }
                config.setLiveTag(settings.getLiveTag());
                if (config.getLiveTag() == null || config.getLiveTag().isEmpty()) {
                    config.setLiveTag("ᴸⁱᵛᵉ");
                }
                config.setIgnorePrefixesWhenSorting(settings.isIgnorePrefixesWhenSorting());
                config.setTimeOut(settings.getTimeOut());
                config.setAutoShutdown(settings.isAutoShutdown());
                config.setShutdownTime(settings.getShutdownTime());
                config.setDisableDummyEpg(settings.isDisableDummyEpg());
                config.setDbBackupEnabled(settings.isDbBackupEnabled());
                config.setDummyLength(settings.getDummyLength());
                config.setOutputDirectory(settings.getOutputDirectory());
                config.setCloudFolder(settings.getCloudFolder());
                config.setEpgFileName(settings.getEpgFileName());
                config.setUploadRawEPG(settings.isUploadRawEPG());
                config.setUploadZippedEPG(settings.isUploadZippedEPG());
                config.setUseCustomOutputDirectory(settings.isUseCustomOutputDirectory());
                config.setEnableUniversalEpg(settings.isEnableUniversalEpg());
                config.setEpgLink(settings.getEpgLink());
                config.setTinyURLEPGLink(settings.getTinyURLEPGLink());
                config.setEpgGZLink(settings.getEpgGZLink());
                config.setTinyURLEPGGZLink(settings.getTinyURLEPGGZLink());
                config.setUseChannelNumbers(settings.isUseChannelNumbers());
                config.setUserAgent(settings.getUserAgent());
                if (config.getUserAgent() == null || config.getUserAgent().isEmpty()) {
                    config.setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36");
                }
                config.setEmbySupport(settings.isEmbySupport());
                config.setUseExternalDatabase(settings.isUseExternalDatabase());
                config.setWebServerEnabled(settings.isWebServerEnabled());
                config.setServerUrl(settings.getServerUrl());
                config.setServerPort(settings.getServerPort());
                config.setDatabaseServer(settings.getDatabaseServer());
                config.setDatabaseServerUsername(settings.getDatabaseServerUsername());
                config.setDatabaseServerPassword(settings.getDatabaseServerPassword());
                config.setBackupDays(settings.getBackupDays());
                config.setTheme(settings.getTheme());
                config.setNewChannelColorDark(settings.getNewChannelColorDark());
                config.setRemovedChannelColorDark(settings.getRemovedChannelColorDark());
                config.setDisabledChannelColorDark(settings.getDisabledChannelColorDark());
                config.setMissingLogoColorDark(settings.getMissingLogoColorDark());
                config.setMissingEpgColorDark(settings.getMissingEpgColorDark());
                config.setToken(settings.getToken());
                config.setOutputOriginalNames(settings.isOutputOriginalNames());
                config.setUseCuid(settings.isUseCuid());
                inputStream.close();
            } catch (IOException e) {
                logger.write(e);
            }
            settingsFile.delete();
        }

        //Clear Programs db from earlier versions of IPTVBoss if there
        String dir = System.getProperty("user.dir");
        File oldProgramsFile = new File(dir + "/db/Programs.mv.db");
        if (oldProgramsFile.exists()) {
            oldProgramsFile.delete();
            // Flags a one-time EPG resync in showMainStage, since the old program data has just
            // been removed.
            updateEpgsOnUpgrade = true;
        }

        // The main database lives at db/IPTVBoss under the working directory; if it cannot open,
        // databaseLoaded turns false and the identifier, backup, load and GUI panel steps are
        // skipped.
        try {
            String path = System.getProperty("user.dir") + "/db/IPTVBoss";
            database = new Database(path);
        } catch (ClassNotFoundException | SQLException throwables) {
            logger.write(throwables);
            databaseLoaded = false;
        }

        if (databaseLoaded) {
            // An identifier is created if absent before it is read into uuid, which the license
            // check and check-in requests send as the database id.
            database.createDatabaseIdentifier();
            uuid = database.loadIdentifier();
            database.dropProgrammesTable();
        }

        // The backuper object is created even without a database, so getDatabaseBackuper has one
        // either way, but doBackup runs only on a loaded database.
        dbBackuper = new DBBackuper();
        if (databaseLoaded) {
            dbBackuper.doBackup();
        }

        openDatabases = new HashMap<>();

        epgManager = new EpgManager();

        // Dropbox wins when both providers are enabled; with neither, cloudProviderUtil stays null
        // and checkSyncStatus skips cloud sync entirely.
        if (config.isDropboxEnabled()) {
            cloudProviderUtil = new DropboxUtil();
        } else if (config.isDriveEnabled()) {
            cloudProviderUtil = new GoogleDriveUtil();
        }

        // The bundled properties supply the version string shown in the window title and compared
        // by needsUpdate; an IOException is only logged.
        try {
            properties.load(IPTVBoss.class.getResourceAsStream("iptvboss.properties"));
        } catch (IOException e) {
            logger.write(LocalDateTime.now() + " Failed to Load IPTVBoss Properties");
            logger.write(e);
        }

        // Runs before the run mode is chosen, so the templates exist for both GUI and headless
        // runs.
        copyDefaultEmailTemplates();

        checkForUpdates(args);
        // Sets proMember and maxUsers before any mode starts; no panel or menu bar exists yet, so
        // the lockPro or unlockPro it triggers touches nothing here.
        isIPTVBossProMember();

        // The mail helper is built only for pro members whose address, password and host are all
        // non-empty; otherwise javaXMailUtil stays null.
        if (isProMember() && !config.getEmailAddress().isEmpty() && !config.getEmailPassword().isEmpty() && !config.getEmailHost().isEmpty() ) {
            javaXMailUtil = new JavaXMailUtil(config.getEmailAddress(), config.getEmailPassword(), config.getEmailDisplayName(), config.getEmailHost(), config.getEmailPort());
        }

        //Start the program with the default values
        if (args.length == 0) {
            usingGUI = true;

            // Theme.valueOf throws if the saved theme name matches no constant; the stylesheet is
            // resolved before launch so showMainStage can apply it to the new scene.
            theme = Theme.valueOf(config.getTheme());
            setStyleSheet(theme);
            // Each DataFormat name is registered once per JVM here. Constructing another
            // DataFormat with the same name throws IllegalArgumentException. They are held in
            // dataFormats, as JavaFX only keeps weak references to registered formats.
            dataFormats.add(new DataFormat("Channels"));
            dataFormats.add(new DataFormat("LayoutChannels"));
            dataFormats.add(new DataFormat("LayoutGroups"));
            dataFormats.add(new DataFormat("Categories"));
            dataFormats.add(new DataFormat("Epgs"));
            dataFormats.add(new DataFormat("EpgComponents"));
            dataFormats.add(new DataFormat("ListView"));
            dataFormats.add(new DataFormat("Projects"));
            dataFormats.add(new DataFormat("SourceImports"));
            dataFormats.add(new DataFormat("CategoryImports"));
            dataFormats.add(new DataFormat("ChannelImports"));
            dataFormats.add(new DataFormat("LayoutImports"));
            dataFormats.add(new DataFormat("LayoutGroupImports"));
            dataFormats.add(new DataFormat("LayoutChannelImports"));

            // Application.launch blocks until the JavaFX application exits; JavaFX creates an
            // instance of this class and calls start.
            vlcOpen = new VLCJUtilNew();
            launch();

        } else if (args[0].equalsIgnoreCase("-noGui")) {
            usingGUI = false;
            displayingLoadingMessage("IPTVBoss " + properties.getProperty("version"));


            // Runs before load so that a newer cloud database replaces the local one before
            // anything is read from it; force is false, so the cloud copy is pulled only when its
            // timestamp is newer than the stored syncTime.
            checkSyncStatus(false, null, false);

            load();

            // The lock notice is mailed only after load, and only when expiry notifications are
            // enabled in the config.
            if (syncLock && config.isExpiryNotificationsEnabled()) {
                sendSyncLockErrorNotification();
            }

            // A failing source is reported through errorHandler and the loop moves on to the next
            // source.
            for (Source source : sourceManager.getSources()) {
                try {
                    displayingLoadingMessage("Syncing Source: " + source.getName());
                    source.sync(false, false);
                } catch (IOException | SQLException e) {
                    errorHandler.handleError("Source Sync Error", "There was an error syncing the Source: " + source.getName(), e);
                }
            }
            for (EpgSource source : epgManager.getEpgSources()) {
                displayingLoadingMessage("Syncing EPG: " + source.getName());
                source.sync();
            }

            ArrayList<Layout> layouts = new ArrayList<>();

            // Extra arguments are parsed as integers and passed to getLayout, e.g. -noGui 3 5
            // processes only the layouts returned for 3 and 5; with no extra argument every layout
            // is processed. Disabled layouts are skipped below either way.
            if (args.length > 1) {
                for (int i = 1; i < args.length; i++) {
                    Layout layout = layoutManager.getLayout(Integer.parseInt(args[i]));
                    layouts.add(layout);
                }
            } else {
                layouts.addAll(layoutManager.getLayouts());
            }

            for (Layout currentLayout : layouts) {
                if (currentLayout.isEnabled()) {
                    displayingLoadingMessage("Loading Layout: " + currentLayout.getName());
                    displayingLoadingMessage("Building Source.....");
                    if (currentLayout.isM3UEnabled()) {
                        displayingLoadingMessage("Writing M3U.....");
                        m3uWriter.write(currentLayout);
                    }
                    if (currentLayout.isOutputLayoutEpg()) {
                        displayingLoadingMessage("Building EPG.....");
                        epgWriter.writeEpg(currentLayout);
                    }
                    if (currentLayout.isCloudSyncEnabled()) {
                        displayingLoadingMessage("Source Links:");
                        // Per-user links are printed only when more than one user is enabled; with
                        // one user or none, the layout's own M3U links are printed instead.
                        if (currentLayout.getEnabledUsers().size() > 1) {
                            if (currentLayout.isM3UEnabled()) {
                                for (User user : currentLayout.getEnabledUsers()) {
                                    displayingLoadingMessage("   User: " + user.getUserName());
                                    displayingLoadingMessage("     " + user.getM3uLink(currentLayout));
                                    displayingLoadingMessage("     " + user.getTinyM3uLink(currentLayout));
                                }
                            }
                        } else {
                            if (currentLayout.isM3UEnabled()) {
                                displayingLoadingMessage("     " + currentLayout.getM3ULink());
                                displayingLoadingMessage("     " + currentLayout.getTinyURLM3ULink());
                            }
                        }
                        if (currentLayout.isOutputLayoutEpg()) {
                            displayingLoadingMessage("EPG Links:");
                            displayingLoadingMessage("     " + currentLayout.getEPGLink());
                            displayingLoadingMessage("     " + currentLayout.getTinyURLEPGLink());

                            if (currentLayout.isUploadZippedEPG()) {
                                displayingLoadingMessage("Zipped EPG Links:");
                                displayingLoadingMessage("     " + currentLayout.getEPGGZLink());
                                displayingLoadingMessage("     " + currentLayout.getTinyURLEPGGZLink());
                            }
                        }
                    }
                }
            }

            // writeEpg is passed null for the universal EPG, and the links printed for it come
            // from the config rather than from a layout.
            if (config.isEnableUniversalEpg()) {
                displayingLoadingMessage("Building Universal EPG.....");
                epgWriter.writeEpg(null);

                displayingLoadingMessage("Universal EPG Links:");
                displayingLoadingMessage("     " + IPTVBoss.getConfig().getEpgLink());
                displayingLoadingMessage("     " + IPTVBoss.getConfig().getTinyURLEPGLink());

                if (IPTVBoss.getConfig().isUploadZippedEPG()) {
                    displayingLoadingMessage("Zipped EPG Links:");
                    displayingLoadingMessage("     " + IPTVBoss.getConfig().getEpgGZLink());
                    displayingLoadingMessage("     " + IPTVBoss.getConfig().getTinyURLEPGGZLink());
                }


            }

            //backup IPTVBoss and settings databases if not locked
            if (!syncLock) {
                // Skipped when another client held the lock, so this run does not back up over the
                // cloud copy that client is working on.
                displayingLoadingMessage("Backup/Syncing Databases.....");
                Utils.backupDatabase(true);
            }

            displayingLoadingMessage("IPTVBoss Shutting Down");
            System.exit(0);
        } else if (args[0].equalsIgnoreCase("-setup")) {
            //Sets up IPTVBoss for pro users to run on headless machine via command line. Requires user setup of drive/dropbox and IPTVBoss pro token
            displayingLoadingMessage("This setup is for IPTVBoss Pro Members who are using Cloud Database Sync and tying to sync with a headless server. Once this process is complete, you should be ready to run the -noGui process.");
            displayingLoadingMessage("");
            Scanner s = console;
            displayingLoadingMessage("Choose your Cloud Provider: 1 = Dropbox, 2 = Google Drive");
            // Any answer other than 1 selects Google Drive.
            String choice = s.nextLine().trim();
            if (choice.equals("1")) {
                config.setDropboxEnabled(true);
                displayingLoadingMessage("Starting Dropbox Setup");
                displayingLoadingMessage("Please enter your App Key:");
                String key = s.nextLine().trim();
                config.setDropboxAppKey(key);
                displayingLoadingMessage("Please enter your App Secret:");
                String secret = s.nextLine().trim();
                config.setDropboxAppSecret(secret);
                displayingLoadingMessage("Press the \"ENTER\" Key to Start Dropbox Authorization. You will need to be able to load the link given into a browser and enter the token provided after authorization");
                s.nextLine();
                cloudProviderUtil = new DropboxUtil();
                cloudProviderUtil.getToken(key, secret, null);
                displayingLoadingMessage("Dropbox Authorization Complete.");
            } else {
                config.setDriveEnabled(true);
                displayingLoadingMessage("Starting Google Drive Setup");
                displayingLoadingMessage("Please enter your Client ID:");
                String key = s.nextLine().trim();
                config.setDropboxAppKey(key);
                displayingLoadingMessage("Please enter your Client Secret:");
                String secret = s.nextLine().trim();
                config.setDropboxAppSecret(secret);
                displayingLoadingMessage("Press the \"ENTER\" Key to Start Google Drive Authorization. You will need to be able to load the link given into a browser and complete authorization");
                s.nextLine();
                cloudProviderUtil = new GoogleDriveUtil();
                cloudProviderUtil.getToken(key, secret, null);
                displayingLoadingMessage("Google Drive Authorization Complete.");
            }
            displayingLoadingMessage("");
            displayingLoadingMessage("Enter your IPTVBoss Token:");
            String token = s.nextLine();
            // Backup is enabled first because checkSyncStatus only proceeds when
            // config.isDbBackupEnabled returns true. force is true, so a cloud database that is
            // listed gets pulled regardless of timestamps, provided the token check passes.
            config.setDbBackupEnabled(true);
            checkSyncStatus(true, token, false);
            //backup IPTVBoss and settings databases
            displayingLoadingMessage("Backup/Syncing Databases.....");
            Utils.backupDatabase(true);

            displayingLoadingMessage("Setup Complete.");
            displayingLoadingMessage("Press \"ENTER\" to EXIT.");
            s.nextLine();
            displayingLoadingMessage("IPTVBoss Shutting Down");
            System.exit(0);

        } else {
            System.out.println("USAGE:");
            System.out.println("   No Arguements - Load GUI Editors");
            System.out.println("   -noGui - Update Sources, epgs, and output merged m3u and xml without GUI interface");
        }
    }

    /**
     * Copies each bundled template into the template directory only when no file of that name
     * exists, so edited templates survive restarts; a failed copy is logged and the second
     * template is still tried.
     */
    public static void copyDefaultEmailTemplates() {
        File file = new File(getEmailTemplateDirectory() + "expiry_notice.txt");
        if (!file.exists()) {
            try (InputStream in = IPTVBoss.class.getResourceAsStream("expiry_notice.txt")) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                logger.write(e);
            }
        }
        file = new File(getEmailTemplateDirectory() + "expired_notice.txt");
        if (!file.exists()) {
            try (InputStream in = IPTVBoss.class.getResourceAsStream("expired_notice.txt")) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                logger.write(e);
            }
        }
    }

    /**
     * Reads the lock file currently in /Sync/ and mails the configured recipient when it was taken
     * and on which host. Any exception, including one from a missing mail helper, is caught and
     * logged, so the headless run continues.
     */
    private static void sendSyncLockErrorNotification() {
        try {
            ArrayList<String> files = cloudProviderUtil.getFilesList("/Sync/");
            for (String file : files) {
                if (file.toLowerCase().contains("lockfile.json")) {
                    cloudProviderUtil.downloadFile(file, getTempDirectory() + "lockfile.json");
                    File lockFile = new File(getTempDirectory() + "lockfile.json");
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode rootNode = mapper.readTree(lockFile);
                    String time = "";
                    String hardware = "";
                    // Fields are stripped of surrounding quotes because JsonNode.toString returns
                    // a text node in quotes; a numeric time comes through unchanged.
                    if (rootNode.get("time") != null) {
                        time = StringUtils.strip(rootNode.get("time").toString(), "\"");
                    }
                    long timeLength = 0;
                    LocalDateTime ldt = LocalDateTime.now();
                    // When time is missing or not a number, parsing fails and ldt keeps the
                    // current time, so the message still shows a time.
                    try {
                        timeLength = Long.parseLong(time);
                        ldt = Instant.ofEpochMilli(timeLength)
                                .atZone(ZoneId.systemDefault())
                                .toLocalDateTime();
                    } catch (NumberFormatException ignored) {
                    }
                    if (rootNode.get("hardware") != null) {
                        hardware = StringUtils.strip(rootNode.get("hardware").toString(), "\"");
                    }
                    String message = "Cloud Sync was Locked during the -noGui run on: " + LocalDateTime.now() + "\n" +
                            "It appears that another instance of IPTVBoss was accessing your data when -noGui was run.\n" +
                            "Access Time: " + ldt.toString() + "\n" +
                            "System: " + hardware + "\n\n" +
                            "If you were editing at this time, you can ignore this warning and the next -noGui run will pick up your changes. " +
                            "If you were not editing, it's possible that IPTVBoss crashed or was not closed properly and the lockfile was left in the cloud folder. " +
                            "To remedy this error, open the GUI of IPTVBoss and Reset Sync Lock when prompted.";
                    // The loop does not stop at the first match, so a mail is sent for each listed
                    // name that contains lockfile.json.
                    javaXMailUtil.sendMail(config.getEmailRecipient(), "IPTVBoss - Critical Error", message);
                }
            }

        } catch (Exception e) {
            logger.write(e);
        }
    }

    /**
     * Shows the lock owner's time and host and lets the user reset the lock. Returns true only
     * when Reset Lock was chosen, after the cloud file is deleted; returns false when the dialog
     * is closed or no lock file is listed, and showMainStage then exits. An IOException is
     * rethrown unchecked.
     */
    private static boolean askHowToProceed() {
        // One-element array because the dialog callback lambda can only write to an effectively
        // final local.
        boolean[] result = new boolean[1];
        try {
            ArrayList<String> files = cloudProviderUtil.getFilesList("/Sync/");
            for (String file : files) {
                if (file.toLowerCase().contains("lockfile.json")) {
                    cloudProviderUtil.downloadFile(file, getTempDirectory() + "lockfile.json");
                    File lockFile = new File(getTempDirectory() + "lockfile.json");
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode rootNode = mapper.readTree(lockFile);
                    String time = "";
                    String hardware = "";
                    if (rootNode.get("time") != null) {
                        time = StringUtils.strip(rootNode.get("time").toString(), "\"");
                    }
                    long timeLength = 0;
                    LocalDateTime ldt = LocalDateTime.now();
                    try {
                        timeLength = Long.parseLong(time);
                        ldt = Instant.ofEpochMilli(timeLength)
                                .atZone(ZoneId.systemDefault())
                                .toLocalDateTime();
                    } catch (NumberFormatException ignored) {
                    }
                    if (rootNode.get("hardware") != null) {
                        hardware = StringUtils.strip(rootNode.get("hardware").toString(), "\"");
                    }

                    ButtonType close = new ButtonType("Close IPTVBoss", ButtonBar.ButtonData.CANCEL_CLOSE);
                    ButtonType reset = new ButtonType("Reset Lock", ButtonBar.ButtonData.OK_DONE);
                    Alert a = new Alert(Alert.AlertType.WARNING, "", reset, close);
                    a.getDialogPane().getStylesheets().add(getStyleSheet());
                    a.setTitle("Cloud Sync is Locked");
                    a.setHeaderText("Cloud Sync is Locked");
                    a.setContentText("It appears that another instance of IPTVBoss is currently accessing your data.\n\n" +
                            "Access Time: " + ldt.toString() + "\n" +
                            "System: " + hardware + "\n\n" +
                            "You can reset this lock if you do not want the other client to finish editing and syncing. " +
                            "This will reset the lock and sync this instance if necessary. If another system is open, that system will not sync on close");
                    a.setResizable(true);
                    a.showAndWait().ifPresent(response -> {
                        if (response == reset) {
                            cloudProviderUtil.deleteFile(file);
                            result[0] = true;
                        }
                    });
                    // Only the local temporary copy is removed here; the cloud lock file is
                    // deleted only on reset.
                    lockFile.delete();
                    return result[0];
                }
            }
            return false;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes every file in /Sync/ whose name contains lockfile.json, compared case-insensitively,
     * whichever client wrote it; no token comparison is made.
     */
    public static void removeLockFile() {
        ArrayList<String> files = cloudProviderUtil.getFilesList("/Sync/");
        for (String file : files) {
            if (file.toLowerCase().contains("lockfile.json")) {
                cloudProviderUtil.deleteFile(file);
            }
        }
    }

    /**
     * force pulls the cloud database whenever one is listed and lets a passing token check stand
     * in for pro membership; forceSyncLockReset is only passed on so that a pull also rebuilds
     * managers and refreshes the GUI. Any exception is caught, reported as a cloud sync error and
     * logged, so startup continues on the local database.
     */
    public static void checkSyncStatus(boolean force, String token, boolean forceSyncLockReset) {
         try {
            // tokenStatus is true only when checkToken finds its specific message in the license
            // reply, and it also feeds config.isDbBackupEnabled.
            boolean tokenStatus = checkToken(token);
            // requires pro user and cloud sync
            if ((isProMember() || (force && tokenStatus)) && config.isDbBackupEnabled(tokenStatus) && cloudProviderUtil != null) {
                displayingLoadingMessage("Checking Cloud Sync for Database Update...");
                ArrayList<String> files = cloudProviderUtil.getFilesList("/Sync/");
                // When another client's lock was present, nothing is downloaded and no lock of
                // ours is written.
                syncLock = checkSyncLock(files);
                if (!syncLock) {
                    // Create sync lock
                    createSyncLock();
                    // The lock is already written at this point, so this process holds it whether
                    // or not a pull follows; doSync stays false when no iptvbossdbsync file is
                    // listed, e.g. in an empty folder.
                    boolean doSync = false;
                    for (String file : files) {
                        if (file.toLowerCase().contains("iptvbossdbsync")) {
                            if (!force) {
                                // The cloud time is the text between the first hyphen and the next
                                // dot of the file name, e.g. iptvbossdbsync-1234.zip gives 1234.
                                // When syncTime was never stored, lastDbSync is the current time,
                                // so only a cloud stamp later than now triggers a pull.
                                long lastSyncCloud = Long.parseLong(file.split("-")[1].split("\\.")[0]);
                                String lastDbSyn = getDatabase().getVariable("syncTime");
                                long lastDbSync = System.currentTimeMillis();
                                if (lastDbSyn != null) {
                                    lastDbSync = Long.parseLong(lastDbSyn);
                                }
                                //Sync if IPTVBoss cloud database is newer than last database sync time or it's forced
                                doSync = lastDbSync < lastSyncCloud;
                            } else {
                                doSync = true;
                            }
                        }
                    }
                    if (doSync) {
                        displayingLoadingMessage("Cloud Sync is newer than local database. Syncing local database with cloud");
                        doCloudSync(files, force, forceSyncLockReset);
                    } else {
                        displayingLoadingMessage("Database is Current. No Sync Required");
                    }
                }
            }
        } catch (Exception e) {
             displayingLoadingMessage("Cloud Sync Encountered An Error");
             logger.write(e);
        }
    }

    /**
     * Matches names case-insensitively, so any listed file containing lockfile.json counts as a
     * lock, whatever its contents or owner.
     */
    private static boolean checkSyncLock(ArrayList<String> files) {
     for (String file : files) {
            if (file.toLowerCase().contains("lockfile.json")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes a JSON lock holding a new random syncToken, the current epoch millis and the local
     * host name to a temp file, uploads it to /Sync/ as lockfile.json and deletes the temp copy.
     * canBackupData later compares the uploaded token with syncToken; an IOException, which
     * includes a failed host-name lookup, is rethrown unchecked and caught in checkSyncStatus.
     */
    private static void createSyncLock() {
        syncToken = UUID.randomUUID().toString();
        try {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode node = mapper.createObjectNode();
            node.put("synctoken", syncToken);
            node.put("time", System.currentTimeMillis());
            node.put("hardware", InetAddress.getLocalHost().getHostName());
            File file = new File(getTempDirectory() + "lockfile.json");
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, node);
            cloudProviderUtil.uploadFile(file, "/Sync/", "lockfile.json", null, null);
            file.delete();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * Queries the license service with the token and database id and output set to false. Returns
     * true only when the reply contains the message about the subscription being linked to another
     * IPTVBoss database; an empty reply or an IOException gives false.
     */
    public static boolean checkToken(String token) {
        try(CloseableHttpClient client = HttpClients.createDefault()) {
            HttpGet request = new HttpGet("https://license.example/iptvboss.php?token=" + token + "&output=false" + "&db=" + uuid);
            CloseableHttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);
            if (result.isEmpty()) {
                response.close();
                return false;
            }
            response.close();
            return result.contains("This IPTVBoss Pro Subscription is Linked to another IPTVBoss Database");
        } catch (IOException e) {
            logger.write(e);
        }
        return false;
    }

    /**
     * Both archives must download before anything is replaced; if either fails, the local
     * databases stay as they are. Each database is closed before its file is deleted, and
     * extraction runs only when that delete succeeded. The temp archives are removed and the
     * reload runs even if a delete or an extraction failed.
     */
    private static void doCloudSync(ArrayList<String> files, boolean force, boolean forceSyncLockReset) {
        boolean gotDbFile = false;
        boolean gotSettingsFile = false;

        for (String file : files) {
//          download IPTVBoss database from cloud
            if (file.toLowerCase().contains("iptvbossdbsync")) {
                displayingLoadingMessage("Downloading IPTVBoss DB From the Cloud...");
                gotDbFile = cloudProviderUtil.downloadFile(file, getTempDirectory() + "IPTVBoss.mv.db.zip");
            }
//          download Settings database from cloud
            else if (file.toLowerCase().contains("iptvbosssettingssync")) {
                displayingLoadingMessage("Downloading Settings DB From the Cloud...");
                gotSettingsFile = cloudProviderUtil.downloadFile(file, getTempDirectory() + "settings.mv.db.zip");
            }
        }
        //Extract Files
        if (gotDbFile && gotSettingsFile) {
            String databasePath = System.getProperty("user.dir") + "/db/IPTVBoss.mv.db";
            // Closing first releases the database file so the delete below can succeed.
            database.close();
            File file = new File(databasePath);
            boolean deletedDb = file.delete();
            if (deletedDb) {
                displayingLoadingMessage("Extracting and Replacing IPTVBoss DB...");
                try {
                    ZipFile zipFile = new ZipFile(getTempDirectory() + "IPTVBoss.mv.db.zip");
                    zipFile.extractAll(System.getProperty("user.dir") + "/db/");
                } catch (ZipException e) {
                    logger.write(e);
                }
            }

            String settingPath = System.getProperty("user.dir") + "/db/settings.mv.db";
            settingsDatabase.close();
            File settingsDbFile = new File(settingPath);
            boolean deletedSettings = settingsDbFile.delete();
            if (deletedSettings) {
                displayingLoadingMessage("Extracting and Replacing Settings DB...");
                try {
                    ZipFile zipFile = new ZipFile(getTempDirectory() + "settings.mv.db.zip");
                    zipFile.extractAll(System.getProperty("user.dir") + "/db/");
                } catch (ZipException e) {
                    logger.write(e);
                }
            }
            // Delete temp zip files
            File dbFileZip = new File(getTempDirectory() + "IPTVBoss.mv.db.zip");
            dbFileZip.delete();
            File settingsFileZip = new File(getTempDirectory() + "settings.mv.db.zip");
            settingsFileZip.delete();

            displayingLoadingMessage("Reloading DB and Settings");
            // force or forceSyncLockReset asks the reload to rebuild managers and refresh the GUI;
            // a plain startup pull leaves that to the load call that follows checkSyncStatus.
            reloadSettingsAndDatabase(force || forceSyncLockReset);
        }
    }

    /**
     * Repeats main's opening of the settings store, Config and main database against the freshly
     * extracted files and replaces the static references. databaseLoaded can be cleared here on
     * failure but is never set back to true.
     */
    private static void reloadSettingsAndDatabase(boolean force) {
        try {
            settingsDatabase = new SettingsDatabase();
            settingsDatabase.createSettingsTable();
        } catch (ClassNotFoundException | SQLException throwables) {
            logger.write(throwables);
        }
        config = new Config();
        config.loadSettings();
        try {
            String path = System.getProperty("user.dir") + "/db/IPTVBoss";
            database = new Database(path);
        } catch (ClassNotFoundException | SQLException throwables) {
            logger.write(throwables);
            databaseLoaded = false;
        }
        dbBackuper = new DBBackuper();
        // Remove programs table left by previous versions of IPTVBoss
        if (databaseLoaded) {
            database.createDatabaseIdentifier();
            uuid = database.loadIdentifier();
            database.dropProgrammesTable();
            dbBackuper.doBackup();
        }
        // With force, the EPG manager is replaced and load rebuilds the other managers from the
        // new database. The GUI refresh is queued with Platform.runLater because the scene and
        // panels may only be changed on the JavaFX application thread.
        if (force) {
            epgManager = null;
            epgManager = new EpgManager();
            IPTVBoss.load();
            if (usingGUI) {
                Platform.runLater(() -> {
                    IPTVBoss.isIPTVBossProMember();
                    IPTVBoss.setStyleSheet(Theme.valueOf(IPTVBoss.getConfig().getTheme()));
                    IPTVBoss.updateTheme(Theme.valueOf(IPTVBoss.getConfig().getTheme()));
                    bmb.updateSettings();
                    // Each branch shows another panel first and then the one that was visible,
                    // ending on the editor or source manager when the user was there and on the
                    // layout manager otherwise.
                    if (getBossMenuBar().isOnLayoutEditorPanel()) {
                        getBossMenuBar().getSourceManagerPane();
                        getBossMenuBar().getLayoutEditorPane(null);
                    } else if (getBossMenuBar().isOnSourceManagerPanel()) {
                        getBossMenuBar().getLayoutManagerPane();
                        getBossMenuBar().getSourceManagerPane();
                    } else {
                        getBossMenuBar().getSourceManagerPane();
                        getBossMenuBar().getLayoutManagerPane();
                    }
                    // Channel numbers are reassigned for every layout after the reload.
                    for (Layout currentLayout : getLayoutManager().getLayouts()) {
                        currentLayout.assignChannelNumbers();
                    }

                });
            }
        }
    }

    /**
     * With a token, asks the license service and caches a non-empty reply with its time in the
     * settings database. If the service cannot be reached, the cached reply is used while it is
     * under 86400000 ms (24 hours) old: a check from 23 hours ago still counts, one from 25 hours
     * ago drops to free. With no token or no fresh cache, the free tier applies: not pro, two
     * users, pro features locked.
     */
    public static void isIPTVBossProMember() {
        if (!IPTVBoss.getConfig().getToken().isEmpty()) {
            try (CloseableHttpClient client = HttpClients.createDefault()) {
                HttpGet request = new HttpGet("https://license.example/iptvboss.php?token=" + IPTVBoss.getConfig().getToken() + "&output=true" + "&db=" + IPTVBoss.uuid);
                CloseableHttpResponse response = client.execute(request);
                HttpEntity entity = response.getEntity();
                String result = EntityUtils.toString(entity);
                // Store pro status if the online token check returned one
                if (!result.isEmpty()) {
                    // On the first store both variables are added; after that both are updated in
                    // place.
                    if (IPTVBoss.getSettingsDatabase().getVariable("prostatuscheck") == null) {
                        IPTVBoss.getSettingsDatabase().addNewVariable("prostatuscheck", result);
                        if (IPTVBoss.getSettingsDatabase().getVariable("prolastcheckupdate") == null) {
                            IPTVBoss.getSettingsDatabase().addNewVariable("prolastcheckupdate", "" + System.currentTimeMillis());
                        }
                    } else {
                        IPTVBoss.getSettingsDatabase().updateVariable("prostatuscheck", result);
                        IPTVBoss.getSettingsDatabase().updateVariable("prolastcheckupdate", "" + System.currentTimeMillis());
                    }
                }
                // An empty reply also reaches updateProStatus, where it splits into one part and
                // changes nothing, so the previous status stands.
                updateProStatus(result);
                response.close();
            } catch (IOException e) {
                // If token is unreachable check if valid status was saved from an online check and set to 24 hours.
                String result = IPTVBoss.getSettingsDatabase().getVariable("prostatuscheck");
                String lastCheck = IPTVBoss.getSettingsDatabase().getVariable("prolastcheckupdate");
                // A missing timestamp counts as 0, which is more than 24 hours before any current
                // clock reading.
                long lastUpdate = lastCheck != null ? Long.parseLong(lastCheck) : 0L;
                // if within 24 hours of last valid check, use it
                if (result != null && lastUpdate + 86400000L > System.currentTimeMillis()) {
                    updateProStatus(result);
                } else {
                    // no valid pro status in 24 hours - set to free.
                    proMember = false;
                    maxUsers = 2;
                    lockPro();
                }
            }
        } else {
            proMember = false;
            maxUsers = 2;
            lockPro();
        }
    }

    /**
     * Expects tier:flag, e.g. 2:TRUE gives pro with 50 users and 4:true gives 500; the flag is
     * compared case-insensitively. A tier outside 1 to 4 leaves maxUsers as it was, a reply
     * without exactly one colon changes nothing, and unlockPro runs before maxUsers is set.
     */
    private static void updateProStatus(String result) {
        String[] results = result.split(":");
        if (results.length == 2) {
            if (results[1].equalsIgnoreCase("TRUE")) {
                proMember = true;
                unlockPro();
                if (results[0].equalsIgnoreCase("1")) {
                    maxUsers = 20;
                } else if (results[0].equalsIgnoreCase("2")) {
                    maxUsers = 50;
                } else if (results[0].equalsIgnoreCase("3")) {
                    maxUsers = 200;
                } else if (results[0].equalsIgnoreCase("4")) {
                    maxUsers = 500;
                }
            } else {
                proMember = false;
                maxUsers = 2;
                lockPro();
            }
        }
    }

    /**
     * Creates or extends the schema, builds the managers, fills them from the database, adds the
     * dummy EPG and checks user expiry dates. Every database step is skipped when the main
     * database failed to open, yet loaded is still set. It runs after checkSyncStatus, so data
     * comes from the synced files, and before showMainStage, whose panels read the managers.
     */
    private static void load() {
        displayingLoadingMessage("Loading Database.....");
        if (databaseLoaded) {
            database.createGUIInfoTable();
            // A first run stores the current time as previousload; a value that cannot be parsed
            // falls back to the current time without being rewritten.
            String previousGUILoad = database.getVariable("previousload");
            if (previousGUILoad == null) {
                previousGUIOpen = System.currentTimeMillis();
                database.addNewVariable("previousload", "" + System.currentTimeMillis());
            } else {
                try {
                    previousGUIOpen = Long.parseLong(previousGUILoad);
                } catch (NumberFormatException e) {
                    previousGUIOpen = System.currentTimeMillis();
                }

            }
            // When GUI is used update last GUI open
            if (IPTVBoss.isUsingGUI()) {
                database.updateVariable("previousload", "" + System.currentTimeMillis());
            }
            // Each updateTable call passes a table, a column, its SQL type and a default value;
            // the matching create call comes first so the table exists before it is changed.
            database.createPrefixTable();
            database.createUserTable();
            database.updateTable("USERS", "emailaddress", "VARCHAR", "");
            database.createSourcesTable();
            database.updateTable("SOURCES", "sourceprefix", "VARCHAR", "");
            database.updateTable("SOURCES", "colordark", "VARCHAR", "");
            database.updateTable("SOURCES", "useasprefix", "BOOLEAN", "false");
            database.createEpgChannelsTable();
            database.createEpgSourcesTable();
            database.updateTable("EPGSOURCES", "colordark", "VARCHAR", "");
            database.updateTable("EPGSOURCES", "usetemplatelogo", "BOOLEAN", "false");
            database.updateTable("EPGSOURCES", "templatelocation", "VARCHAR", "");
            database.createLayoutsTable();
            database.updateTable("LAYOUTS", "daystokeep", "INT", "");
            database.updateTable("LAYOUTS", "epgoverride", "BOOLEAN", "");
            database.updateTable("LAYOUTS", "title", "VARCHAR", "");
            database.updateTable("LAYOUTS", "description", "VARCHAR", "");
            database.updateTable("LAYOUTS", "to_remove", "VARCHAR", "");
            database.createNewTagsTable();
            // Both managers are created before the database load calls that follow, which run in
            // the order layouts, tags, EPG sources, sources.
            layoutManager = new LayoutManager();
            sourceManager = new SourceManager();
            database.loadLayouts();
            eventHandler = new IPTVBossEventHandler();
            epgParser = new EpgParser();
            database.loadNewTags();

            database.loadEpgSources(false);
            database.loadSources(false, false);

            // The dummy EPG source is added only when dummy EPG is not disabled in the config.
            if (!IPTVBoss.getConfig().isDisableDummyEpg()) {
                epgManager.addDummySource();
                epgManager.getDummyChannels();
            }

            displayingLoadingMessage("Checking User Expiry Dates.....");
            // Expiry dates are checked for pro members only.
            if (isProMember()) {
                sourceManager.checkUserExpiryDates();
            }
        }
        loaded = true;
        // checkIn reads the source manager, so it runs only when load built one.
        if (databaseLoaded) {
            checkIn();
        }
    }

    public static SourceManager getSourceManager() {
        return sourceManager;
    }

    public static EpgParser getEpgParser() {
        return epgParser;
    }

    public static EpgManager getEpgManger() {
        return epgManager;
    }

    public static EpgWriter getEpgWriter() {
        return epgWriter;
    }

    public static M3UWriter getM3UWriter() {
        return m3uWriter;
    }

    public static JSONWriter getJSONWriter() {
        return jsonWriter;
    }

    public static boolean isUsingGUI() {
        return usingGUI;
    }

    /**
     * Every message also goes to the log file. In GUI mode it needs splash, which start creates
     * before the background task calls this.
     */
    public static void displayingLoadingMessage(String message) {
        if (usingGUI) {
            splash.setText(message);
        } else {
            System.out.println(message);
        }
        logger.write(message);
    }

    public static XCParser getXCParser() {
        return xcParser;
    }

    /**
     * Null until showMainStage runs.
     */
    public static Window getStage() {
        return mainStage;
    }

    public static SourcesGUI getSourceGUIPane() {
        return SourceManagerPane;
    }

    public static ProgressWaitHandler getProgressWaitHandler() {
        return progressWaitHandler;
    }

    public static VLCJUtilNew getVlcOpen() {
        return vlcOpen;
    }

    public static Database getDatabase() {
        return database;
    }

    public static String[] getLastFileLocation() {
        return lastFileLocation;
    }

    /**
     * Replaces the shared reference only; the previous database is not closed here.
     */
    public static void setDatabase(Database newdatabase) {
        database = newdatabase;
    }

    public static LayoutEditorGUI getLayoutsEditorPane() {
        return layoutEditorPane;
    }

    public static LayoutsGUI getLayoutsGUIPane() {
        return layoutManagerPane;
    }

    public static long getPreviousGUIOpen() {
        return previousGUIOpen;
    }

    public static EpgViewerGUI getEpgViewerPane() {
        return epgViewerGUI;
    }

    public static DBBackuper getDatabaseBackuper() {
        return dbBackuper;
    }

    public static String getStyleSheet() {
        return styleSheet;
    }

    public static Theme getTheme() {
        return theme;
    }

    /**
     * Applies styleSheet, not the given theme, so setStyleSheet must be called first, as lockPro
     * and the reload do; a null theme is stored as LIGHT. Needs the scene and menu bar that
     * showMainStage builds.
     */
    public static void updateTheme(Theme newTheme) {
        theme = newTheme;
        if (theme == null) {
            theme = Theme.LIGHT;
        }
        getScene().getStylesheets().clear();
        getScene().getStylesheets().add(styleSheet);
        bmb.updateTheme();
    }

    /**
     * Maps a theme to a bundled stylesheet named after it in lower case, e.g. LIGHT to
     * lightmode.css; a missing resource makes requireNonNull throw NullPointerException.
     */
    public static void setStyleSheet(Theme theme) {
        String modeString = theme.toString().toLowerCase() + "mode.css";
        styleSheet = Objects.requireNonNull(IPTVBoss.class.getResource(modeString)).toExternalForm();
    }

    public static boolean isProMember() {
        return proMember;
    }

    public static int getMaxUsers() {
        return maxUsers;
    }

    public static String getDatabaseId() {
        return uuid;
    }

    public static SettingsDatabase getSettingsDatabase() {
        return settingsDatabase;
    }

    public static int getMaxSources() {
        return maxSources;
    }

    public static int getMaxLayouts() {
        return maxLayouts;
    }

    public static int getMaxEpgSources() {
        return maxEpgSources;
    }

    public static HashMap<String, EPGDatabase> getOpenDatabases() {
        return openDatabases;
    }

    /**
     * Opens each named EPG database once and caches it, so later calls with the same name return
     * the same instance. A failed open is reported and null is returned with nothing cached, so
     * the next call tries again.
     */
    public static EPGDatabase getEPGDatabase(String dbName) {
        if (openDatabases.get(dbName) != null) {
            return openDatabases.get(dbName);
        } else {
            try {
                openDatabases.put(dbName, new EPGDatabase(dbName));

                return openDatabases.get(dbName);
            } catch (ClassNotFoundException | SQLException throwables) {
                errorHandler.handleError("Database Failure", "The " + dbName + " database fialed to load", throwables);
            }
        }
        return null;
    }

    /**
     * Closes the cached database if one exists; a name never opened is ignored.
     */
    public static void closeEPGDatabase(String dbName) {
        if (openDatabases.get(dbName) != null) {
            openDatabases.get(dbName).close();
        }
    }

    public static CloudProviderUtil getCloudProviderUtil() {
        return cloudProviderUtil;
    }

    public static void setCloudProviderUtil(CloudProviderUtil cloudProviderUtil) {
        IPTVBoss.cloudProviderUtil = cloudProviderUtil;
    }

    public static Scanner getConsole() {
        return console;
    }

    public static JavaXMailUtil getJavaXMailUtil() {
        return javaXMailUtil;
    }

    public static void setJavaMailXUtil(JavaXMailUtil newJavaXMailUtil) {
        javaXMailUtil = newJavaXMailUtil;
    }


    /**
     * The stage passed in is replaced by a new one for the splash. checkSyncStatus and load run on
     * a separate thread so the JavaFX thread is not blocked, and showSplash is given showMainStage
     * as the step to run after the task.
     */
    @Override
    public void start(Stage primaryStage) {
        primaryStage = new Stage();
        splash = new SplashScreen();
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                checkSyncStatus(false, null, false);
                load();
                return null;
            }
        };
        splash.showSplash(primaryStage, task, this::showMainStage);
        new Thread(task).start();
    }

    /**
     * Downloads the release descriptor into the temp folder; when its version is newer it either
     * sets promptForUpdate for showMainStage or prints download links in headless runs. Versions
     * of two characters or fewer are ignored, and the downloaded file is deleted afterwards. A
     * failed download leaves no file and nothing else happens.
     */
    private static void checkForUpdates(String[] args) {
        File file = null;
        try {
            file = getFile();
        } catch (IOException ignored) {

        }
        if (file != null && file.exists()) {
            ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
            try {
                updater = mapper.readValue(file, Updater.class);
                if (updater.getVersion() != null && updater.getVersion().length() > 2) {
                    if (needsUpdate(updater.getVersion())) {
                        boolean gui = true;
                        // -nogui is looked for in every argument position, case-insensitively,
                        // while main dispatches on the first argument only.
                        if (args.length > 0) {
                            for (String arg : args) {
                                if (arg.equalsIgnoreCase("-nogui")) {
                                    gui = false;
                                    break;
                                }
                            }
                        }
                        if (gui) {
                            promptForUpdate = true;
                        } else {
                            System.out.println("New Update Is Available: " + "IPTVBoss " + updater.getVersion());
                            System.out.println("Exe Link: " + updater.getExeLink());
                            System.out.println("Jar Link: " + updater.getJarLink());
                        }
                    }
                }
            } catch (IOException e) {
                errorHandler.handleError("IOException", "An IOException Occured", e);
            }
            file.delete();
        }
    }

    /**
     * Compares major, minor and patch numerically in that order, e.g. against current 3.4.2, both
     * 3.5.0 and 3.4.10 are newer while 3.4.2 and 2.9.9 are not. Both strings need three
     * dot-separated integer parts once major and minor are equal.
     */
    private static boolean needsUpdate(String version) {
        String current = properties.getProperty("version");
        String[] currentParts = current.split("\\.");
        String[] updateParts = version.split("\\.");
        if (Integer.parseInt(updateParts[0]) > Integer.parseInt(currentParts[0])) {
            return true;
        } else if (Integer.parseInt(updateParts[0]) == Integer.parseInt(currentParts[0])) {
            if (Integer.parseInt(updateParts[1]) > Integer.parseInt(currentParts[1])) {
                return true;
            } else if (Integer.parseInt(updateParts[0]) == Integer.parseInt(currentParts[0]) && Integer.parseInt(updateParts[1]) == Integer.parseInt(currentParts[1])) {
                return Integer.parseInt(updateParts[2]) > Integer.parseInt(currentParts[2]);
            }
        }
        return false;
    }

    /**
     * Makes sure the temp folder exists, downloads the release descriptor into it as
     * currentRelease.yml and returns the File for that path.
     */
    private static File getFile() throws IOException {
        String path = System.getProperty("user.dir");
        File directory = new File(path + "/temp");
        directory.mkdir();
        String tempDirectory = path + "/temp/";
        Utils.downloadFile("https://updates.example/IPTVBoss_Sources_and_Mapping_texts/currentrelease30.yml", tempDirectory + "currentRelease.yml");
        return new File(tempDirectory + "currentRelease.yml");
    }

    /**
     * Builds the main window after load: menu bar, the four panels when the database loaded, the
     * scene with the current stylesheet, an idle shutdown timer and the window size. It then shows
     * the default panel, installs close handling, and runs the follow-ups set up during startup:
     * update prompt, pro lock and ad, one-time EPG resync and the sync-lock decision.
     */
    private void showMainStage() {
        mainStage = new Stage();
        mainStage.getIcons().add(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("icon.png"))));
        mainStage.setTitle("IPTVBoss " + properties.getProperty("version"));
        mainStage.setResizable(true);

        layout = new StackPane();

        bmb = new BossMenuBar();

        if (databaseLoaded) {
            SourceManagerPane = new SourcesGUI(sourceManager, epgManager, mainStage);

            layoutEditorPane = new LayoutEditorGUI(mainStage);

            layoutManagerPane = new LayoutsGUI(mainStage);

            epgViewerGUI = new EpgViewerGUI(mainStage);
        }

        VBox menuAndStack = new VBox(bmb.getMenuBar(), layout);

        scene = new Scene(menuAndStack, config.getSceneWidth(), config.getSceneHeight());
        scene.getStylesheets().add(getStyleSheet());
        mainStage.setScene(scene);

        // Any input event restarts the idle timer, so it first starts on the first input; after
        // shutdownTime minutes without input and with auto shutdown on, the window closes through
        // closeWindowEvent. The delay is read once here, so a changed shutdownTime applies from
        // the next start.
        Duration delay = Duration.minutes(getConfig().getShutdownTime());
        transition = new PauseTransition(delay);
        transition.setOnFinished(evt -> {
            if (IPTVBoss.getConfig().isAutoShutdown()) closeWindowEvent(evt);
        });
        scene.addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());

        mainStage.show();

        // Saved sizes are clamped to the primary screen's visual bounds and centred, e.g. a saved
        // width of 1200 on a 1920-wide screen gives x = 360, while 2500 gives width 1920 at x = 0.
        // Without saved sizes the window opens at 1060 by 645.
        if (config.isSaveSizeOnExit()) {
            if (config.isMaximized()) {
                mainStage.setMaximized(true);
            } else {
                Rectangle2D screenSize = Screen.getPrimary().getVisualBounds();
                if (config.getSceneWidth() > screenSize.getWidth()) {
                    mainStage.setWidth(screenSize.getWidth());
                    mainStage.setX(0);
                } else {
                    mainStage.setWidth(config.getSceneWidth());
                    mainStage.setX((screenSize.getWidth() - config.getSceneWidth()) / 2);
                }
                if (config.getSceneHeight() > screenSize.getHeight()) {
                    mainStage.setHeight(screenSize.getHeight());
                    mainStage.setY(0);
                } else {
                    mainStage.setHeight(config.getSceneHeight());
                    mainStage.setY((screenSize.getHeight() - config.getSceneHeight()) / 2);
                }
            }

        } else {
            mainStage.setWidth(1060);
            mainStage.setHeight(645);
        }

        bmb.updateBossMenu();

        //default screen if nothing is selected; the editor when the preference asks for it
        if (databaseLoaded && config.isOpenToEditor() && layoutManager.getLayouts().size() > 0) {
            bmb.getLayoutEditorPane(null);
        } else {
            bmb.getLayoutManagerPane();
        }

        // Ordinary close requests do not reach this handler: the filter added next consumes them
        // first, because a window's event filters run before its handlers.
        mainStage.setOnCloseRequest(t -> {
            Platform.exit();
            System.exit(0);
        });

        scene.getWindow().addEventFilter(WindowEvent.WINDOW_CLOSE_REQUEST, this::closeWindowEvent);

        // Set by checkForUpdates in main when a newer version was found.
        if (promptForUpdate) {
            new UpdaterPrompt(updater);
        }

        // lockPro runs again here because the panels and menu bar did not exist yet when main
        // checked pro status.
        if (!isProMember()) {
            lockPro();
            showProAdd();
        }

        // Resyncs every EPG source except the one with id -300 and those named NO EPG or dummy,
        // then refreshes the source panel, inside a progress dialog.
        if (updateEpgsOnUpgrade) {
            Runnable runnable = () -> {
                for (EpgSource source : getEpgManger().getEpgSources()) {
                    if (source.getSourceid() != -300 && !source.getName().equalsIgnoreCase("NO EPG") && !source.getName().equalsIgnoreCase("dummy")) {
                        source.sync();
                    }
                }
                getSourceGUIPane().update();
            };
            new ProgressWait(null, runnable, "Syncing EPGs", "Error Parsing EPG");
        }

        // With another client's lock present, the program continues only if the user resets it;
        // the reset reruns checkSyncStatus with forceSyncLockReset, which writes our own lock and
        // reloads managers and GUI if a cloud database is pulled. Choosing to close exits at once
        // without a backup.
        if (syncLock) {
            boolean result = askHowToProceed();
            if (result) {
                new ProgressWait(null, () -> checkSyncStatus(false, null, true), "Resetting Sync Lock", "Error Resetting Sync Lock");
            } else {
                System.exit(0);
            }

        }
    }

    public static PauseTransition getTransition() {
        return transition;
    }

    /**
     * Consumes the close event so the window stays open while saving. The runnable stores the
     * window size when asked, backs up unless another client held the lock, and exits from the
     * JavaFX thread; it serves both window close requests and the idle timer.
     */
    private <T extends Event> void closeWindowEvent(T t) {
        // preserve sizes after close
        t.consume();
        Runnable runnable = () -> {
            if (IPTVBoss.getConfig().isSaveSizeOnExit()) {
                IPTVBoss.getConfig().setSceneWidth(mainStage.getWidth());
                IPTVBoss.getConfig().setSceneHeight(mainStage.getHeight());
                IPTVBoss.getConfig().setMaximized(mainStage.isMaximized());
            }

//          backup IPTVBoss and settings databases if not locked
            if (!syncLock) {
                displayingLoadingMessage("Backup/Syncing Databases.....");
                Utils.backupDatabase(true);
            }

            logger.write("IPTVBoss Shutting Down");

            Platform.runLater(() -> {
                // shutdown when properly done saving information.
                System.exit(0);
            });
        };
        new ProgressWait(null, runnable, "Shutting Down", "Error");
    }

    /**
     * True when this process never wrote a lock or has no provider, when no lock file is listed,
     * or when listing or downloading throws IOException. Otherwise true only if the cloud lock's
     * synctoken equals syncToken; after another client resets the lock and writes its own, the
     * tokens differ and backup is refused. Only the first matching file is checked.
     */
    public static boolean canBackupData() {
        if (syncToken == null || cloudProviderUtil == null) {
            return true;
        }
        try {
            ArrayList<String> files = cloudProviderUtil.getFilesList("/Sync/");
            for (String file : files) {
                if (file.toLowerCase().contains("lockfile.json")) {
                    cloudProviderUtil.downloadFile(file, getTempDirectory() + "lockfile.json");
                    File lockFile = new File(getTempDirectory() + "lockfile.json");
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode rootNode = mapper.readTree(lockFile);
                    String synctoken = "";
                    if (rootNode.get("synctoken") != null) {
                        synctoken = StringUtils.strip(rootNode.get("synctoken").toString(), "\"");
                    }
                    lockFile.delete();
                    return synctoken.equals(syncToken);

                }
            }
            return true;
        } catch (IOException e) {
            return true;
        }
    }


    public static StackPane getLayout() {
        return layout;
    }

    public static LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public static Scene getScene() {
        return scene;
    }

    public static Config getConfig() {
        return config;
    }

    public static boolean loaded() {
        return loaded;
    }

    public static IPTVBossEventHandler getEventHandler() {
        return eventHandler;
    }

    public static BossMenuBar getBossMenuBar() {
        return bmb;
    }

    public static ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public static Logger getLogger() {
        return logger;
    }

    /**
     * Builds and caches the temp path on first use, creating the folder if needed; the path ends
     * with a slash so callers append file names directly, as in getTempDirectory() +
     * lockfile.json.
     */
    public static String getTempDirectory() {
        if (tempDirectory == null || tempDirectory.isEmpty()) {
            String path = System.getProperty("user.dir");
            File directory = new File(path + "/temp");
            directory.mkdir();
            tempDirectory = path + "/temp/";
        }
        return tempDirectory;
    }

    /**
     * Same lazy pattern as getTempDirectory, for the cache folder.
     */
    public static String getCacheDirectory() {
        if (cacheDirectory == null || cacheDirectory.isEmpty()) {
            String path = System.getProperty("user.dir");
            File directory = new File(path + "/cache");
            directory.mkdir();
            cacheDirectory = path + "/cache/";
        }
        return cacheDirectory;
    }

    /**
     * Same lazy pattern for the email template folder, which copyDefaultEmailTemplates needs to
     * exist before it copies into it.
     */
    public static String getEmailTemplateDirectory() {
        if (emailTemplatesDirectory == null || emailTemplatesDirectory.isEmpty()) {
            String path = System.getProperty("user.dir");
            File directory = new File(path + "/emailtemplates");
            directory.mkdir();
            emailTemplatesDirectory = path + "/emailtemplates/";
        }
        return emailTemplatesDirectory;
    }

    public static boolean isDatabaseLoaded() {
        return databaseLoaded;
    }

    /**
     * Posts the database id and enabled user count to a check-in host read from the
     * iptvboss.checkin.host system property, with a fixed default; uuid and sourceManager must
     * already be set, which load ensures before calling it.
     */
    public static void checkIn() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("uuid", uuid));
        params.add(new BasicNameValuePair("usercount", sourceManager.getEnabledUsersCount()));
        params.add(new BasicNameValuePair("token", "token"));
        Utils.post("http://" + System.getProperty("iptvboss.checkin.host", "203.0.113.10") + "/userupdate.php?", params);
    }

    /**
     * Each panel and the menu bar is checked for null, because this can run from main or a reload
     * before showMainStage has created them.
     */
    public static void unlockPro() {
        if (getSourceGUIPane() != null) {
            getSourceGUIPane().unlockPro();
        }
        if (getLayoutsGUIPane() != null) {
            getLayoutsGUIPane().unlockPro();
        }
        if (getLayoutsEditorPane() != null) {
            getLayoutsEditorPane().unlockPro();
        }
        if (bmb != null) {
            bmb.unlockPro();
        }
    }

    /**
     * Same null checks as unlockPro; once the menu bar exists, locking also switches to the light
     * theme, which needs the scene built by showMainStage.
     */
    public static void lockPro() {
        if (getSourceGUIPane() != null) {
            getSourceGUIPane().lockPro();
        }
        if (getLayoutsGUIPane() != null) {
            getLayoutsGUIPane().lockPro();
        }
        if (getLayoutsEditorPane() != null) {
            getLayoutsEditorPane().lockPro();
        }
        if (bmb != null) {
            bmb.lockPro();
            IPTVBoss.setStyleSheet(Theme.LIGHT);
            IPTVBoss.updateTheme(Theme.LIGHT);
        }
    }

    /**
     * showMainStage calls this for non-pro users right after lockPro; constructing ProAd is the
     * whole step.
     */
    public static void showProAdd() {
        new ProAd();
    }

}
