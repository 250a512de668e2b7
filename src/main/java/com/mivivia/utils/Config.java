/*
 * Holds the application's settings as typed fields and mirrors each one into the settings database
 * reached through IPTVBoss.getSettingsDatabase(). The constructor only fills in-memory defaults.
 * loadSettings then reads every key as text, converts it with loadValue according to its VarType,
 * and passes it to the matching setter. Each setter assigns the field and at once persists the
 * value as a string through saveSetting, which inserts the key when absent and updates it
 * otherwise, so a full load also writes every key back. Getters return the cached field, except a
 * few that substitute a default or choose a value by theme or membership.
 */
package com.mivivia.utils;

import com.mivivia.IPTVBoss;
import com.mivivia.panels.Theme;
import com.mivivia.utils.Settings.VarType;

/**
 * A new instance starts detached from storage: nothing is read until loadSettings runs, and until
 * then every getter returns the constructor's values.
 */
public class Config {

    /**
     * Flags and credentials for the cloud upload targets; the string fields start as empty strings
     * rather than null.
     */
    private boolean driveEnabled;
    private boolean dropboxEnabled;
    private String dropboxAppKey;
    private String dropboxAppSecret;
    private String dropboxAccessToken;
    private boolean autoLoadLogos;
    private boolean highlightMissingEpg;
    private boolean highlightMissingLogo;
    private boolean useEpgLogoAuto;
    private boolean openToEditor;
    private boolean saveSizeOnExit;
    /**
     * Saved window size, written by its setters as decimal text such as 645.0 and parsed back with
     * Double.valueOf.
     */
    private double sceneHeight;
    private double sceneWidth;
    private boolean maximized;
    private boolean use24HourTime;
    private boolean highlightCustomEpg;
    /**
     * Light-theme colors, returned by the theme-taking getters only when the theme passed is
     * Theme.LIGHT.
     */
    private String newChannelColor;
    private String removedChannelColor;
    private String disabledChannelColor;
    private String missingLogoColor;
    private String missingEpgColor;
    /**
     * Dark-theme counterparts, returned by the color getters for any theme other than LIGHT and
     * directly by the get...Dark methods.
     */
    private String newChannelColorDark;
    private String removedChannelColorDark;
    private String disabledChannelColorDark;
    private String missingLogoColorDark;
    private String missingEpgColorDark;
    private String dummyEpgColor;
    /**
     * Tag strings that loadSettings never leaves empty after a load.
     */
    private String newTag;
    private String liveTag;
    private boolean ignorePrefixesWhenSorting;
    private boolean autoShutdown;
    private int shutdownTime;
    private int timeOut;
    private boolean disableDummyEpg;
    private boolean dbBackupEnabled;
    private int dummyLength;
    /**
     * Resolved from the user.dir property once, when the object is built.
     */
    private String outputDirectory;
    private String cloudFolder;
    private String epgFileName;
    private boolean uploadRawEPG;
    private boolean uploadZippedEPG;
    private boolean useCustomOutputDirectory;
    private boolean enableUniversalEpg;
    private String epgLink;
    private String tinyURLEPGLink;
    private String epgGZLink;
    private String tinyURLEPGGZLink;
    private boolean useChannelNumbers;
    private String userAgent;
    private boolean embySupport;
    private boolean useExternalDatabase;
    private boolean webServerEnabled;
    private String serverUrl;
    private int serverPort;
    private String databaseServer;
    private String databaseServerUsername;
    private String databaseServerPassword;
    private int backupDays;
    /**
     * Theme name kept as plain text, LIGHT by default; it is not converted to the Theme enum here.
     */
    private String theme;
    private String token;
    private boolean useCuid;
    private boolean outputOriginalNames;
    private String emailAddress;
    private String emailPassword;
    private String emailDisplayName;
    private String emailHost;
    private int emailPort;
    private boolean sendExpiryNoticeToUsers;
    private int daysBeforeExpiry;
    private String emailRecipient;
    private boolean criticalErrorNotificationsEnabled;
    private boolean expiryNotificationsEnabled;
    private String emailType;
    /**
     * Starts at zero and is stored and read back through VarType.LONG.
     */
    private long lastExpiryNoticeTime;
    
    /**
     * Sets defaults in memory only, without touching the settings database, so building a Config
     * has no storage side effects. Some of these differ from the fallbacks loadSettings uses when
     * a key is missing, and after a load those fallbacks are what the fields and the database
     * hold.
     */
    public Config() {
        driveEnabled = false;
        dropboxEnabled = false;
        dropboxAppKey = "";
        dropboxAppSecret = "";
        dropboxAccessToken = "";
        autoLoadLogos = false;
        highlightMissingEpg = false;
        highlightMissingLogo = false;
        useEpgLogoAuto = false;
        openToEditor = false;
        saveSizeOnExit = true;
        sceneHeight = 645;
        sceneWidth = 1060;
        maximized = false;
        use24HourTime = false;
        highlightCustomEpg = true;
        // The light defaults are whatever JavaFX Color.toString produces, a different text form
        // from the # hex literals used for the dark defaults below.
        newChannelColor = javafx.scene.paint.Color.DARKGREEN.toString();
        removedChannelColor = javafx.scene.paint.Color.DARKORANGE.toString();
        disabledChannelColor = javafx.scene.paint.Color.RED.toString();
        missingLogoColor = javafx.scene.paint.Color.rgb(155, 135, 12).toString();
        missingEpgColor = javafx.scene.paint.Color.MAROON.toString();
        newChannelColorDark = "#00FF7F";
        removedChannelColorDark = "#FFB76F";
        disabledChannelColorDark = "#E97477";
        missingLogoColorDark = "#F3ED69";
        missingEpgColorDark = "#DC819C";
        dummyEpgColor = "#035EFF";
        newTag = "ᴺᵉʷ";
        liveTag = "ᴸᶦᵛᵉ";
        ignorePrefixesWhenSorting = true;
		this.autoShutdown = true;
		this.shutdownTime = 15;
        this.timeOut = 15000;
        disableDummyEpg = false;
        dbBackupEnabled = true;
        dummyLength = 3;
        // user.dir is read at construction time, so changing the working directory later does not
        // move this default.
        outputDirectory = System.getProperty("user.dir") + "/output";
        cloudFolder = "";
        epgFileName = "universal.xml";
        uploadRawEPG = false;
        uploadZippedEPG = false;
        useCustomOutputDirectory = false;
        enableUniversalEpg = false;
        epgLink = "";
        tinyURLEPGLink = "";
        epgGZLink = "";
        tinyURLEPGGZLink = "";
        useChannelNumbers = true;
        userAgent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36";
        embySupport = false;
        useExternalDatabase = false;
        webServerEnabled = false;
        serverUrl = "http://localhost";
        serverPort = 8001;
        databaseServer = "";
        databaseServerUsername = "";
        databaseServerPassword = "";
        backupDays = 5;
        theme = "LIGHT";
        token = "";
        outputOriginalNames = false;
        useCuid = false;
        emailAddress = "";
        emailPassword = "";
        emailHost = "";
        emailPort = 587;
        emailRecipient = "";
        daysBeforeExpiry = 5;
        criticalErrorNotificationsEnabled = false;
        expiryNotificationsEnabled = false;
        emailDisplayName = "";
        sendExpiryNoticeToUsers = false;
        lastExpiryNoticeTime = 0;
        emailType = "TLS";
    }

    /**
     * Must run only once the settings database is reachable, because every loadValue call and
     * every setter goes to it. Each line reads one key, casts the returned Object to the setter's
     * type, and calls the setter, which writes the value straight back. The cast unboxes a
     * Boolean, Double, Integer or Long and throws ClassCastException if the VarType and the cast
     * disagree. A key missing from the database therefore ends up stored with the fallback given
     * here.
     */
    public void loadSettings() {
        setDriveEnabled((boolean)loadValue("driveEnabled", VarType.BOOLEAN, "FALSE"));
        setDropboxEnabled((boolean)loadValue("dropboxEnabled", VarType.BOOLEAN, "FALSE"));
        setDropboxAppKey((String)loadValue("dropboxAppKey", VarType.STRING, ""));
        setDropboxAppSecret((String)loadValue("dropboxAppSecret", VarType.STRING, ""));
        setDropboxAccessToken((String)loadValue("dropboxAccessToken", VarType.STRING, ""));
        setAutoLoadLogos((boolean)loadValue("autoLoadLogos", VarType.BOOLEAN, "FALSE"));
        setHighlightMissingEpg((boolean)loadValue("highlightMissingEpg", VarType.BOOLEAN, "FALSE"));
        setHighlightMissingLogo((boolean)loadValue("highlightMissingLogo", VarType.BOOLEAN, "FALSE"));
        setUseEpgLogoAuto((boolean)loadValue("useEpgLogoAuto", VarType.BOOLEAN, "FALSE"));
        setOpenToEditor((boolean)loadValue("openToEditor", VarType.BOOLEAN, "FALSE"));
        // A missing key loads as false here even though the constructor starts this flag at true.
        setSaveSizeOnExit((boolean)loadValue("saveSizeOnExit", VarType.BOOLEAN, "FALSE"));
        // The fallbacks are written as 645.0 and 1060.0, the same text form the double setters
        // save.
        setSceneHeight((double)loadValue("sceneHeight", VarType.DOUBLE, "645.0"));
        setSceneWidth((double)loadValue("sceneWidth", VarType.DOUBLE, "1060.0"));
        setMaximized((boolean)loadValue("maximized", VarType.BOOLEAN, "FALSE"));
        setUse24HourTime((boolean)loadValue("use24HourTime", VarType.BOOLEAN, "FALSE"));
        // As with saveSizeOnExit, a missing key gives false although the constructor default is
        // true.
        setHighlightCustomEpg((boolean)loadValue("highlightCustomEpg", VarType.BOOLEAN, "FALSE"));
        setNewChannelColor((String)loadValue("newChannelColor", VarType.STRING, javafx.scene.paint.Color.DARKGREEN.toString()));
        setRemovedChannelColor((String)loadValue("removedChannelColor", VarType.STRING, javafx.scene.paint.Color.DARKORANGE.toString()));
        setDisabledChannelColor((String)loadValue("disabledChannelColor", VarType.STRING, javafx.scene.paint.Color.RED.toString()));
        setMissingLogoColor((String)loadValue("missingLogoColor", VarType.STRING, javafx.scene.paint.Color.rgb(155, 135, 12).toString()));
        setMissingEpgColor((String)loadValue("missingEpgColor", VarType.STRING, javafx.scene.paint.Color.MAROON.toString()));
        setDummyEpgColor((String)loadValue("dummyEpgColor", VarType.STRING, "#035EFF"));
        setNewTag((String)loadValue("newTag", VarType.STRING, "ᴺᵉʷ"));
        // A stored empty string is not null, so loadValue returns it instead of the fallback; this
        // check restores the default tag and saves it. Other string keys, such as epgLink, keep an
        // empty stored value as it is.
        if (newTag == null || newTag.isEmpty()) {
        	setNewTag("ᴺᵉʷ");
        }
        setLiveTag((String)loadValue("liveTag", VarType.STRING, "ᴸᶦᵛᵉ"));
        if (liveTag == null || liveTag.isEmpty()) {
        	setLiveTag("ᴸᶦᵛᵉ");
        }
        setIgnorePrefixesWhenSorting((boolean)loadValue("ignorePrefixesWhenSorting", VarType.BOOLEAN, "TRUE"));
        // Malformed stored text here makes Integer.valueOf throw NumberFormatException, which
        // stops loadSettings partway with the earlier keys already applied and saved.
        setTimeOut((int)loadValue("timeOut", VarType.INT, "15000"));

		setAutoShutdown((boolean)loadValue("autoShutdown", VarType.BOOLEAN, "TRUE"));
		setShutdownTime((int)loadValue("shutdownTime", VarType.INT, "15"));

        setDisableDummyEpg((boolean)loadValue("disableDummyEpg", VarType.BOOLEAN, "FALSE"));
        setDbBackupEnabled((boolean)loadValue("dbBackupEnabled", VarType.BOOLEAN, "TRUE"));
        setDummyLength((int)loadValue("dummyLength", VarType.INT, "3"));
        // The fallback path is built from user.dir at load time, so a missing key is saved with
        // the current working directory in it.
        setOutputDirectory((String)loadValue("outputDirectory", VarType.STRING, System.getProperty("user.dir") + "/output"));
        setCloudFolder((String)loadValue("cloudFolder", VarType.STRING, ""));
        setEpgFileName((String)loadValue("epgFileName", VarType.STRING, "universal.xml"));
        setUploadRawEPG((boolean)loadValue("uploadRawEPG", VarType.BOOLEAN, "FALSE"));
        setUploadZippedEPG((boolean)loadValue("uploadZippedEPG", VarType.BOOLEAN, "FALSE"));
        setUseCustomOutputDirectory((boolean)loadValue("useCustomOutputDirectory", VarType.BOOLEAN, "FALSE"));
        setEnableUniversalEpg((boolean)loadValue("enableUniversalEpg", VarType.BOOLEAN, "FALSE"));
        setEpgLink((String)loadValue("epgLink", VarType.STRING, ""));
        setTinyURLEPGLink((String)loadValue("tinyURLEPGLink", VarType.STRING, ""));
        setEpgGZLink((String)loadValue("epgGZLink", VarType.STRING, ""));
        setTinyURLEPGGZLink((String)loadValue("tinyURLEPGGZLink", VarType.STRING, ""));
        setUseChannelNumbers((boolean)loadValue("useChannelNumbers", VarType.BOOLEAN, "TRUE"));
        setUserAgent((String)loadValue("userAgent", VarType.STRING, "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36"));
        // Same empty-string guard as for the tags; without it, an emptied user agent would load as
        // empty.
        if (userAgent == null || userAgent.isEmpty()) {
        	setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/92.0.4515.159 Safari/537.36");
        }
        setEmbySupport((boolean)loadValue("embySupport", VarType.BOOLEAN, "FALSE"));
        setUseExternalDatabase((boolean)loadValue("useExternalDatabase", VarType.BOOLEAN, "FALSE"));
        setWebServerEnabled((boolean)loadValue("webServerEnabled", VarType.BOOLEAN, "FALSE"));
        setServerUrl((String)loadValue("serverUrl", VarType.STRING, ""));
        setServerPort((int)loadValue("serverPort", VarType.INT, "8001"));
        setDatabaseServer((String)loadValue("databaseServer", VarType.STRING, ""));
        setDatabaseServerUsername((String)loadValue("databaseServerUsername", VarType.STRING, ""));
        setDatabaseServerPassword((String)loadValue("databaseServerPassword", VarType.STRING, ""));
        setBackupDays((int)loadValue("backupDays", VarType.INT, "5"));
        setTheme((String)loadValue("theme", VarType.STRING, "LIGHT"));
        setNewChannelColorDark((String)loadValue("newChannelColorDark", VarType.STRING, "#00FF7F"));
        setRemovedChannelColorDark((String)loadValue("removedChannelColorDark", VarType.STRING, "#FFB76F"));
        setDisabledChannelColorDark((String)loadValue("disabledChannelColorDark", VarType.STRING, "#E97477"));
        setMissingLogoColorDark((String)loadValue("missingLogoColorDark", VarType.STRING, "#F3ED69"));
        setMissingEpgColorDark((String)loadValue("missingEpgColorDark", VarType.STRING, "#DC819C"));
        setToken((String)loadValue("token", VarType.STRING, ""));
        setOutputOriginalNames((boolean)loadValue("outputOriginalNames", VarType.BOOLEAN, "FALSE"));
        setUseCuid((boolean)loadValue("useCuid", VarType.BOOLEAN, "FALSE"));
        setEmailAddress((String)loadValue("emailAddress", VarType.STRING, ""));
        setEmailDisplayName((String)loadValue("emailDisplayName", VarType.STRING, ""));
        setEmailPassword((String)loadValue("emailPassword", VarType.STRING, ""));
        setEmailHost((String)loadValue("emailHost", VarType.STRING, ""));
        setEmailPort((int)loadValue("emailPort", VarType.INT, "587"));        
        setEmailRecipient((String)loadValue("emailRecipient", VarType.STRING, ""));
        setCriticalErrorNotificationsEnabled((boolean)loadValue("criticalErrorNotificationsEnabled", VarType.BOOLEAN, "FALSE"));
        setExpiryNotificationsEnabled((boolean)loadValue("expiryNotificationsEnabled", VarType.BOOLEAN, "FALSE"));
        setDaysBeforeExpiry((int) loadValue("daysBeforeExpiry", VarType.INT, "5"));
        setSendExpiryNoticeToUsers((boolean) loadValue("sendExpiryNoticeToUsers", VarType.BOOLEAN, "FALSE"));
        // The cast to long unboxes the Long that VarType.LONG produces; a cast to int here would
        // throw ClassCastException instead.
        setLastExpiryNoticeTime((long) loadValue("lastExpiryNoticeTime", VarType.LONG, "0"));
        setEmailType((String)loadValue("emailType", VarType.STRING, "TLS"));
    }
    
    /**
     * Returns the stored text for variable, converted according to type, or defaultValue converted
     * the same way when no value is stored. BOOLEAN uses Boolean.valueOf, so any text other than
     * true in any letter case gives false: TRUE gives true, but yes gives false. DOUBLE, INT and
     * LONG parse with valueOf and throw NumberFormatException on text such as 15s or an empty
     * string. The caller's cast must match the type passed.
     */
    public Object loadValue(String variable, Settings.VarType type, String defaultValue) {
        String value = IPTVBoss.getSettingsDatabase().getVariable(variable);
        // Only null counts as missing; an empty stored value passes through unchanged.
        if (value == null) {
            value = defaultValue;
        }
        
        switch (type) {
            case BOOLEAN:
                // Never throws; null or unrecognized text becomes false.
                return Boolean.valueOf(value);
            case STRING:    
                return value;
            case DOUBLE:
                // Double.valueOf accepts both 645 and 645.0, so either stored form loads.
                return Double.valueOf(value);
            case INT:
                // Integer.valueOf rejects decimal text, so a stored value such as 15000.0 would
                // throw NumberFormatException.
                return Integer.valueOf(value);
            case LONG:
                return Long.valueOf(value);
        }
        // Reached only for a VarType outside the five cases above; the Boolean false returned here
        // fails a cast to String, double, int or long.
        return false;        
    }

    /**
     * A null or empty folder reads as the root path /, while the field and the database keep the
     * raw value. For example, setCloudFolder("") stores an empty string, but this getter returns
     * /.
     */
    public String getCloudFolder() {
        if (cloudFolder == null || cloudFolder.isEmpty()) {
            return "/";
        }
        return cloudFolder;
    }

    public void setCloudFolder(String cloudFolder) {
        this.cloudFolder = cloudFolder;
        saveSetting("cloudFolder", cloudFolder);
    }
    
    /**
     * Looks up the key with getVariable and then either adds or updates it, so each setter costs
     * two database calls. The concatenation turns a null value into the text null, which a later
     * load returns as the string null rather than the fallback.
     */
    private void saveSetting(String variable, String value) {
        String dbVar = IPTVBoss.getSettingsDatabase().getVariable(variable);
        if (dbVar == null) {
            IPTVBoss.getSettingsDatabase().addNewVariable(variable, "" + value);
        } else {
            IPTVBoss.getSettingsDatabase().updateVariable(variable, "" + value); 
        }
    }

    public String getEpgFileName() {
        return epgFileName;
    }

    public void setEpgFileName(String epgFileName) {
        this.epgFileName = epgFileName;
        saveSetting("epgFileName", epgFileName);
    }

    public boolean isUploadRawEPG() {
        return uploadRawEPG;
    }

    /**
     * Booleans are saved as the text true or false through string concatenation, which
     * Boolean.valueOf reads back exactly.
     */
    public void setUploadRawEPG(boolean uploadRawEPG) {
        this.uploadRawEPG = uploadRawEPG;
        saveSetting("uploadRawEPG", "" + uploadRawEPG);
    }

    public boolean isUploadZippedEPG() {
        return uploadZippedEPG;
    }

    public void setUploadZippedEPG(boolean uploadZippedEPG) {
        this.uploadZippedEPG = uploadZippedEPG;
        saveSetting("uploadZippedEPG", "" + uploadZippedEPG);
    }

    public boolean isUseCustomOutputDirectory() {
        return useCustomOutputDirectory;
    }

    public void setUseCustomOutputDirectory(boolean useCustomOutputDirectory) {
        this.useCustomOutputDirectory = useCustomOutputDirectory;
        saveSetting("useCustomOutputDirectory", "" + useCustomOutputDirectory);
    }

    public boolean isEnableUniversalEpg() {
        return enableUniversalEpg;
    }

    public void setEnableUniversalEpg(boolean enableUniversalEpg) {
        this.enableUniversalEpg = enableUniversalEpg;
        saveSetting("enableUniversalEpg", "" + enableUniversalEpg);
    }

    public String getEpgLink() {
        return epgLink;
    }

    public void setEpgLink(String epgLink) {
        this.epgLink = epgLink;
        saveSetting("epgLink", epgLink);
    }

    public String getTinyURLEPGLink() {
        return tinyURLEPGLink;
    }

    public void setTinyURLEPGLink(String tinyURLEPGLink) {
        this.tinyURLEPGLink = tinyURLEPGLink;
        saveSetting("tinyURLEPGLink", tinyURLEPGLink);
    }

    public String getEpgGZLink() {
        return epgGZLink;
    }

    public void setEpgGZLink(String epgGZLink) {
        this.epgGZLink = epgGZLink;
        saveSetting("epgGZLink", epgGZLink);
    }

    public String getTinyURLEPGGZLink() {
        return tinyURLEPGGZLink;
    }

    public void setTinyURLEPGGZLink(String tinyURLEPGGZLink) {
        this.tinyURLEPGGZLink = tinyURLEPGGZLink;
        saveSetting("tinyURLEPGGZLink", tinyURLEPGGZLink);
    }

    public boolean isUseChannelNumbers() {
        return useChannelNumbers;
    }

    public void setUseChannelNumbers(boolean useChannelNumbers) {
        this.useChannelNumbers = useChannelNumbers;
        saveSetting("useChannelNumbers", "" + useChannelNumbers);
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        saveSetting("userAgent", userAgent);
    }

    public boolean isEmbySupport() {
        return embySupport;
    }

    public void setEmbySupport(boolean embySupport) {
        this.embySupport = embySupport;
        saveSetting("embySupport", "" + embySupport);
    }

    public boolean isUseExternalDatabase() {
        return useExternalDatabase;
    }

    public void setUseExternalDatabase(boolean useExternalDatabase) {
        this.useExternalDatabase = useExternalDatabase;
        saveSetting("useExternalDatabase", "" + useExternalDatabase);
    }

    public boolean isWebServerEnabled() {
        return webServerEnabled;
    }

    public void setWebServerEnabled(boolean webServerEnabled) {
        this.webServerEnabled = webServerEnabled;
        saveSetting("webServerEnabled", "" + webServerEnabled);
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
        saveSetting("serverUrl", serverUrl);
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * Ints are saved as decimal text and parsed back with Integer.valueOf; any int is stored as
     * given, with no range check.
     */
    public void setServerPort(int serverPort) {
        this.serverPort = serverPort;
        saveSetting("serverPort", "" + serverPort);
    }

    public String getDatabaseServer() {
        return databaseServer;
    }

    public void setDatabaseServer(String databaseServer) {
        this.databaseServer = databaseServer;
        saveSetting("databaseServer", databaseServer);
    }

    public String getDatabaseServerUsername() {
        return databaseServerUsername;
    }

    public void setDatabaseServerUsername(String databaseServerUsername) {
        this.databaseServerUsername = databaseServerUsername;
        saveSetting("databaseServerUsername", databaseServerUsername);
    }

    public String getDatabaseServerPassword() {
        return databaseServerPassword;
    }

    public void setDatabaseServerPassword(String databaseServerPassword) {
        this.databaseServerPassword = databaseServerPassword;
        saveSetting("databaseServerPassword", databaseServerPassword);
    }

    public int getBackupDays() {
        return backupDays;
    }

    public void setBackupDays(int backupDays) {
        this.backupDays = backupDays;
        saveSetting("backupDays", "" + backupDays);
    }

    public String getTheme() {
        return theme;
    }

    /**
     * Saves the theme name as given; the color getters do not read this field and instead take a
     * Theme argument from the caller.
     */
    public void setTheme(String theme) {
        this.theme = theme;
        saveSetting("theme", theme);
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
        saveSetting("token", token);
    }

    public boolean isUseCuid() {
        return useCuid;
    }

    public void setUseCuid(boolean useCuid) {
        this.useCuid = useCuid;
        saveSetting("useCuid", "" + useCuid);
    }

    public boolean isOutputOriginalNames() {
        return outputOriginalNames;
    }

    public void setOutputOriginalNames(boolean outputOriginalNames) {
        this.outputOriginalNames = outputOriginalNames;
        saveSetting("outputOriginalNames", "" + outputOriginalNames);
    }

    public boolean isDriveEnabled() {
        return driveEnabled;
    }

    public void setDriveEnabled(boolean driveEnabled) {
        this.driveEnabled = driveEnabled;
        saveSetting("driveEnabled", "" + driveEnabled);
    }

    public boolean isDropboxEnabled() {
        return dropboxEnabled;
    }

    public void setDropboxEnabled(boolean dropboxEnabled) {
        this.dropboxEnabled = dropboxEnabled;
        saveSetting("dropboxEnabled", "" + dropboxEnabled);
    }

    public String getDropboxAppKey() {
        return dropboxAppKey;
    }

    public void setDropboxAppKey(String dropboxAppKey) {
        this.dropboxAppKey = dropboxAppKey;
        saveSetting("dropboxAppKey", dropboxAppKey);
    }

    public String getDropboxAppSecret() {
        return dropboxAppSecret;
    }

    public void setDropboxAppSecret(String dropboxAppSecret) {
        this.dropboxAppSecret = dropboxAppSecret;
        saveSetting("dropboxAppSecret", dropboxAppSecret);
    }

    public String getDropboxAccessToken() {
        return dropboxAccessToken;
    }

    public void setDropboxAccessToken(String dropboxAccessToken) {
        this.dropboxAccessToken = dropboxAccessToken;
        saveSetting("dropboxAccessToken", dropboxAccessToken);
    }

    public boolean isAutoLoadLogos() {
        return autoLoadLogos;
    }

    public void setAutoLoadLogos(boolean autoLoadLogos) {
        this.autoLoadLogos = autoLoadLogos;
        saveSetting("autoLoadLogos", "" + autoLoadLogos);
    }

    public boolean isHighlightMissingEpg() {
        return highlightMissingEpg;
    }

    public void setHighlightMissingEpg(boolean highlightMissingEpg) {
        this.highlightMissingEpg = highlightMissingEpg;
        saveSetting("highlightMissingEpg", "" + highlightMissingEpg);
    }

    public boolean isHighlightMissingLogo() {
        return highlightMissingLogo;
    }

    public void setHighlightMissingLogo(boolean highlightMissingLogo) {
        this.highlightMissingLogo = highlightMissingLogo;
        saveSetting("highlightMissingLogo", "" + highlightMissingLogo);
    }

    public boolean isUseEpgLogoAuto() {
        return useEpgLogoAuto;
    }

    public void setUseEpgLogoAuto(boolean useEpgLogoAuto) {
        this.useEpgLogoAuto = useEpgLogoAuto;
        saveSetting("useEpgLogoAuto", "" + useEpgLogoAuto);
    }

    public boolean isOpenToEditor() {
        return openToEditor;
    }

    public void setOpenToEditor(boolean openToEditor) {
        this.openToEditor = openToEditor;
        saveSetting("openToEditor", "" + openToEditor);
    }

    public boolean isSaveSizeOnExit() {
        return saveSizeOnExit;
    }

    public void setSaveSizeOnExit(boolean saveSizeOnExit) {
        this.saveSizeOnExit = saveSizeOnExit;
        saveSetting("saveSizeOnExit", "" + saveSizeOnExit);
    }

    public double getSceneHeight() {
        return sceneHeight;
    }

    public void setSceneHeight(double sceneHeight) {
        this.sceneHeight = sceneHeight;
        saveSetting("sceneHeight", "" + sceneHeight);
    }

    public double getSceneWidth() {
        return sceneWidth;
    }

    public void setSceneWidth(double sceneWidth) {
        this.sceneWidth = sceneWidth;
        saveSetting("sceneWidth", "" + sceneWidth);
    }

    public boolean isMaximized() {
        return maximized;
    }

    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
        saveSetting("maximized", "" + maximized);
    }

    public boolean isUse24HourTime() {
        return use24HourTime;
    }

    public void setUse24HourTime(boolean use24HourTime) {
        this.use24HourTime = use24HourTime;
        saveSetting("use24HourTime", "" + use24HourTime);
    }

    public boolean isHighlightCustomEpg() {
        return highlightCustomEpg;
    }

    public void setHighlightCustomEpg(boolean highlightCustomEpg) {
        this.highlightCustomEpg = highlightCustomEpg;
        saveSetting("highlightCustomEpg", "" + highlightCustomEpg);
    }

    /**
     * Returns the light color only for Theme.LIGHT and the dark variant for every other theme;
     * theme must not be null, since equals is called on it.
     */
    public String getNewChannelColor(Theme theme) {
    	if (theme.equals(Theme.LIGHT)) {
    		return newChannelColor;
    	} else {
    		return newChannelColorDark;
    	}
        
    }

    /**
     * Updates only the light color; the dark variant is changed through its own setter.
     */
    public void setNewChannelColor(String newChannelColor) {
        this.newChannelColor = newChannelColor;
        saveSetting("newChannelColor", newChannelColor);
    }

    public String getRemovedChannelColor(Theme theme) {
    	if (theme.equals(Theme.LIGHT)) {
    		return removedChannelColor;
    	} else {
    		return removedChannelColorDark;
    	}
    }

    public void setRemovedChannelColor(String removedChannelColor) {
        this.removedChannelColor = removedChannelColor;
        saveSetting("removedChannelColor", removedChannelColor);
    }

    public String getDisabledChannelColor(Theme theme) {
    	if (theme.equals(Theme.LIGHT)) {
    		return disabledChannelColor;
    	} else {
    		return disabledChannelColorDark;
    	}
    }

    public void setDisabledChannelColor(String disabledChannelColor) {
        this.disabledChannelColor = disabledChannelColor;
        saveSetting("disabledChannelColor", disabledChannelColor);
    }

    public String getMissingLogoColor(Theme theme) {
    	if (theme.equals(Theme.LIGHT)) {
    		return missingLogoColor;
    	} else {
    		return missingLogoColorDark;
    	}
    }

    public void setMissingLogoColor(String missingLogoColor) {
        this.missingLogoColor = missingLogoColor;
        saveSetting("missingLogoColor", missingLogoColor);
    }

    public String getMissingEpgColor(Theme theme) {
    	if (theme.equals(Theme.LIGHT)) {
    		return missingEpgColor;
    	} else {
    		return missingEpgColorDark;
    	}
    }

    public void setMissingEpgColor(String missingEpgColor) {
        this.missingEpgColor = missingEpgColor;
        saveSetting("missingEpgColor", missingEpgColor);
    }

	/**
	 * The dark-color setters persist under keys ending in Dark, which loadSettings reads
	 * separately from the light keys.
	 */
	public void setNewChannelColorDark(String newChannelColorDark) {
		this.newChannelColorDark = newChannelColorDark;
        saveSetting("newChannelColorDark", newChannelColorDark);
	}

	public void setRemovedChannelColorDark(String removedChannelColorDark) {
		this.removedChannelColorDark = removedChannelColorDark;
        saveSetting("removedChannelColorDark", removedChannelColorDark);
	}

	public void setDisabledChannelColorDark(String disabledChannelColorDark) {
		this.disabledChannelColorDark = disabledChannelColorDark;
        saveSetting("disabledChannelColorDark", disabledChannelColorDark);
	}

	public void setMissingLogoColorDark(String missingLogoColorDark) {
		this.missingLogoColorDark = missingLogoColorDark;
        saveSetting("missingLogoColorDark", missingLogoColorDark);
	}

	public void setMissingEpgColorDark(String missingEpgColorDark) {
		this.missingEpgColorDark = missingEpgColorDark;
        saveSetting("missingEpgColorDark", missingEpgColorDark);
	}

	/**
	 * A single color used for both themes, with no dark variant.
	 */
	public String getDummyEpgColor() {
		return dummyEpgColor;
	}

	public void setDummyEpgColor(String dummyEpgColor) {
		this.dummyEpgColor = dummyEpgColor;
		saveSetting("dummyEpgColor", dummyEpgColor);
	}

	public String getNewTag() {
		return newTag;
	}

	/**
	 * Stores any value, including an empty one; only loadSettings replaces an empty tag with the
	 * default.
	 */
	public void setNewTag(String newTag) {
		this.newTag = newTag;
		saveSetting("newTag", newTag);
	}	
	
	public String getLiveTag() {
		return liveTag;
	}

	public void setLiveTag(String liveTag) {
		this.liveTag = liveTag;
		saveSetting("liveTag", liveTag);
	}

	public boolean isIgnorePrefixesWhenSorting() {
		return ignorePrefixesWhenSorting;
	}

	public void setIgnorePrefixesWhenSorting(boolean ignorePrefixesWhenSorting) {
		this.ignorePrefixesWhenSorting = ignorePrefixesWhenSorting;
		saveSetting("ignorePrefixesWhenSorting", "" + ignorePrefixesWhenSorting);
	}

	public boolean isAutoShutdown() {
		return autoShutdown;
	}

	public void setAutoShutdown(boolean autoShutdown) {
		this.autoShutdown = autoShutdown;
		saveSetting("autoShutdown", "" + autoShutdown);
	}

	public int getShutdownTime() {
		return shutdownTime;
	}

	public void setShutdownTime(int shutdownTime) {
		this.shutdownTime = shutdownTime;
		saveSetting("shutdownTime", "" + shutdownTime);
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
		saveSetting("timeOut", "" + timeOut);
	}

	public boolean isDisableDummyEpg() {
		return disableDummyEpg;
	}

	public void setDisableDummyEpg(boolean disableDummyEpg) {
		this.disableDummyEpg = disableDummyEpg;
		saveSetting("disableDummyEpg", "" + disableDummyEpg);
	}

	/**
	 * Passing true returns the stored flag directly. Passing false also requires
	 * IPTVBoss.isProMember(), so a stored true without membership returns false. The setter stores
	 * the flag regardless of membership.
	 */
	public boolean isDbBackupEnabled(boolean dontCheckProStatus) {
		if (dontCheckProStatus) {
			return dbBackupEnabled;
		} else {
			if (IPTVBoss.isProMember()) {
				return dbBackupEnabled;
			} else {
				return false;
			}
		}
	}
	
	public void setDbBackupEnabled(boolean dbBackupEnabled) {
		this.dbBackupEnabled = dbBackupEnabled;
		saveSetting("dbBackupEnabled", "" + dbBackupEnabled);
	}

	public int getDummyLength() {
		return dummyLength;
	}

	public void setDummyLength(int dummyLength) {
		this.dummyLength = dummyLength;
		saveSetting("dummyLength", "" + dummyLength);	
	}

	public String getOutputDirectory() {
		return outputDirectory;
	}

	/**
	 * Stores the path even when useCustomOutputDirectory is false; this class does not tie the two
	 * settings together.
	 */
	public void setOutputDirectory(String outputDirectory) {
		this.outputDirectory = outputDirectory;
		saveSetting("outputDirectory", "" + outputDirectory);
	}

	/**
	 * These return the dark variants regardless of theme, unlike the theme-taking getters above.
	 */
	public String getDisabledChannelColorDark() {
		return disabledChannelColorDark;
	}

	public String getNewChannelColorDark() {
		return newChannelColorDark;
	}

	public String getRemovedChannelColorDark() {
		return removedChannelColorDark;
	}

	public String getMissingEpgColorDark() {
		return missingEpgColorDark;
	}

	public String getMissingLogoColorDark() {
		return missingLogoColorDark;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
		saveSetting("emailAddress", "" + emailAddress);
	}

	public String getEmailPassword() {
		return emailPassword;
	}

	public void setEmailPassword(String emailPassword) {
		this.emailPassword = emailPassword;
		saveSetting("emailPassword", "" + emailPassword);
	}

	public String getEmailHost() {
		return emailHost;
	}

	public void setEmailHost(String emailHost) {
		this.emailHost = emailHost;
		saveSetting("emailHost", "" + emailHost);
	}

	public int getEmailPort() {
		return emailPort;
	}

	public void setEmailPort(int emailPort) {
		this.emailPort = emailPort;
		saveSetting("emailPort", "" + emailPort);	
	}

	public String getEmailType() {
		return emailType;
	}

	/**
	 * Defaults to TLS; the value is stored as free text and is not checked against any list.
	 */
	public void setEmailType(String emailType) {
        this.emailType = emailType;
        saveSetting("emailType", "" + emailType);	
	}
	
	public String getEmailRecipient() {
		return emailRecipient;
	}

	public void setEmailRecipient(String emailRecipient) {
		this.emailRecipient = emailRecipient;
		saveSetting("emailRecipient", "" + emailRecipient);
	}

	public boolean isCriticalErrorNotificationsEnabled() {
		return criticalErrorNotificationsEnabled;
	}

	public void setCriticalErrorNotificationsEnabled(boolean criticalErrorNotificationsEnabled) {
		this.criticalErrorNotificationsEnabled = criticalErrorNotificationsEnabled;
		saveSetting("criticalErrorNotificationsEnabled", "" + criticalErrorNotificationsEnabled);
	}

	public boolean isExpiryNotificationsEnabled() {
		return expiryNotificationsEnabled;
	}

	public void setExpiryNotificationsEnabled(boolean expiryNotificationsEnabled) {
		this.expiryNotificationsEnabled = expiryNotificationsEnabled;
		saveSetting("expiryNotificationsEnabled", "" + expiryNotificationsEnabled);
	}

	public String getEmailDisplayName() {
		return emailDisplayName;
	}

	public void setEmailDisplayName(String emailDisplayName) {
		this.emailDisplayName = emailDisplayName;
		saveSetting("emailDisplayName", "" + emailDisplayName);
	}

	public int getDaysBeforeExpiry() {
		return daysBeforeExpiry;
	}

	/**
	 * Defaults to 5 in both the constructor and loadSettings; any int, including zero or a
	 * negative number, is stored as given.
	 */
	public void setDaysBeforeExpiry(int daysBeforeExpiry) {
		this.daysBeforeExpiry = daysBeforeExpiry;
		saveSetting("daysBeforeExpiry", "" + daysBeforeExpiry);
	}

	public boolean isSendExpiryNoticeToUsers() {
		return sendExpiryNoticeToUsers;
	}

	public void setSendExpiryNoticeToUsers(boolean sendExpiryNoticeToUsers) {
		this.sendExpiryNoticeToUsers = sendExpiryNoticeToUsers;
		saveSetting("sendExpiryNoticeToUsers", "" + sendExpiryNoticeToUsers);
	}

	public long getLastExpiryNoticeTime() {
		return lastExpiryNoticeTime;
	}

	/**
	 * Persists the given time immediately through saveSetting, so the next loadSettings reads it
	 * back with VarType.LONG.
	 */
	public void setLastExpiryNoticeTime(long lastExpiryNoticeTime) {
		this.lastExpiryNoticeTime = lastExpiryNoticeTime;
		saveSetting("lastExpiryNoticeTime", "" + lastExpiryNoticeTime);
	}
	   
}
