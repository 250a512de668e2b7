/*
 * Converts values from the map read out of settings.yaml to each getter's type. Every getter
 * passes its key, a target type and Config's current value to value. Because that fallback is
 * fetched on every call, even when the key is present, IPTVBoss.getConfig() must be non-null
 * before any getter runs. Until loadSettings supplies a map, every getter just echoes Config.
 */
package com.mivivia.utils;

import com.mivivia.IPTVBoss;
import com.mivivia.panels.Theme;

import java.util.HashMap;
import java.util.Map;

/**
 * The legacy settings.yaml, read once by IPTVBoss.main and copied into Config. Each value is read
 * under the key Config saves it under; a key the file does not hold gives Config's current value.
 */
public class Settings {

    /**
     * Picks the conversion in value. Any type without its own case, STRING included, gets the text
     * as is.
     */
    public enum VarType { BOOLEAN, DOUBLE, INT, LONG, STRING }

    /**
     * Starts empty rather than null, so getters called before loadSettings fall back to Config
     * instead of throwing.
     */
    private Map<String, Object> values = new HashMap<>();

    /**
     * A null map keeps the current one. Otherwise the given map is used directly, not copied, so
     * later changes to it show through the getters.
     */
    public void loadSettings(Map<String, Object> settings) {
        if (settings != null) {
            values = settings;
        }
    }

    private Object value(String key, VarType type, Object current) {
        Object value = values.get(key);
        // A missing key, or one mapped to null, returns the fallback. The fallback already has the
        // getter's type, e.g. Config's int boxed as an Integer.
        if (value == null) {
            return current;
        }
        // Converting from the text form accepts a YAML number or a quoted string alike, e.g. 30
        // and "30" both give Integer 30.
        String text = value.toString();
        switch (type) {
            case BOOLEAN:
                // Only "true", in any case, gives true. Any other text, e.g. "yes" or "1", gives
                // false.
                return Boolean.valueOf(text);
            case DOUBLE:
                // Whole numbers work too, e.g. 1080 gives 1080.0. Text that is not a number throws
                // NumberFormatException out of the getter.
                return Double.valueOf(text);
            case INT:
                // Integer.valueOf takes whole numbers only, so a value written as 30.0 throws
                // NumberFormatException to the caller.
                return Integer.valueOf(text);
            default:
                return text;
        }
    }

    public int getBackupDays() {
        // The cast unboxes the Integer that value returns; the int, double and boolean getters
        // below work the same way.
        return (int) value("backupDays", VarType.INT, IPTVBoss.getConfig().getBackupDays());
    }

    public String getCloudFolder() {
        // String getters return the stored text as written. When the key is absent they return
        // Config's value, which may be null.
        return (String) value("cloudFolder", VarType.STRING, IPTVBoss.getConfig().getCloudFolder());
    }

    public String getDatabaseServer() {
        return (String) value("databaseServer", VarType.STRING, IPTVBoss.getConfig().getDatabaseServer());
    }

    public String getDatabaseServerPassword() {
        return (String) value("databaseServerPassword", VarType.STRING, IPTVBoss.getConfig().getDatabaseServerPassword());
    }

    public String getDatabaseServerUsername() {
        return (String) value("databaseServerUsername", VarType.STRING, IPTVBoss.getConfig().getDatabaseServerUsername());
    }

    public String getDisabledChannelColor() {
        // The fallback is Config's light-theme colour. The dark colour is read on its own under
        // its own key, so the file can set one without the other.
        return (String) value("disabledChannelColor", VarType.STRING, IPTVBoss.getConfig().getDisabledChannelColor(Theme.LIGHT));
    }

    public String getDisabledChannelColorDark() {
        return (String) value("disabledChannelColorDark", VarType.STRING, IPTVBoss.getConfig().getDisabledChannelColorDark());
    }

    public String getDropboxAccessToken() {
        return (String) value("dropboxAccessToken", VarType.STRING, IPTVBoss.getConfig().getDropboxAccessToken());
    }

    public String getDropboxAppKey() {
        return (String) value("dropboxAppKey", VarType.STRING, IPTVBoss.getConfig().getDropboxAppKey());
    }

    public String getDropboxAppSecret() {
        return (String) value("dropboxAppSecret", VarType.STRING, IPTVBoss.getConfig().getDropboxAppSecret());
    }

    public String getDummyEpgColor() {
        return (String) value("dummyEpgColor", VarType.STRING, IPTVBoss.getConfig().getDummyEpgColor());
    }

    public int getDummyLength() {
        return (int) value("dummyLength", VarType.INT, IPTVBoss.getConfig().getDummyLength());
    }

    public String getEpgFileName() {
        return (String) value("epgFileName", VarType.STRING, IPTVBoss.getConfig().getEpgFileName());
    }

    public String getEpgGZLink() {
        return (String) value("epgGZLink", VarType.STRING, IPTVBoss.getConfig().getEpgGZLink());
    }

    public String getEpgLink() {
        return (String) value("epgLink", VarType.STRING, IPTVBoss.getConfig().getEpgLink());
    }

    public String getLiveTag() {
        return (String) value("liveTag", VarType.STRING, IPTVBoss.getConfig().getLiveTag());
    }

    public String getMissingEpgColor() {
        // The colour getters all pair a light key, falling back to Config's light-theme colour,
        // with a Dark key that falls back to Config's dark colour.
        return (String) value("missingEpgColor", VarType.STRING, IPTVBoss.getConfig().getMissingEpgColor(Theme.LIGHT));
    }

    public String getMissingEpgColorDark() {
        return (String) value("missingEpgColorDark", VarType.STRING, IPTVBoss.getConfig().getMissingEpgColorDark());
    }

    public String getMissingLogoColor() {
        return (String) value("missingLogoColor", VarType.STRING, IPTVBoss.getConfig().getMissingLogoColor(Theme.LIGHT));
    }

    public String getMissingLogoColorDark() {
        return (String) value("missingLogoColorDark", VarType.STRING, IPTVBoss.getConfig().getMissingLogoColorDark());
    }

    public String getNewChannelColor() {
        return (String) value("newChannelColor", VarType.STRING, IPTVBoss.getConfig().getNewChannelColor(Theme.LIGHT));
    }

    public String getNewChannelColorDark() {
        return (String) value("newChannelColorDark", VarType.STRING, IPTVBoss.getConfig().getNewChannelColorDark());
    }

    public String getNewTag() {
        return (String) value("newTag", VarType.STRING, IPTVBoss.getConfig().getNewTag());
    }

    public String getOutputDirectory() {
        return (String) value("outputDirectory", VarType.STRING, IPTVBoss.getConfig().getOutputDirectory());
    }

    public String getRemovedChannelColor() {
        return (String) value("removedChannelColor", VarType.STRING, IPTVBoss.getConfig().getRemovedChannelColor(Theme.LIGHT));
    }

    public String getRemovedChannelColorDark() {
        return (String) value("removedChannelColorDark", VarType.STRING, IPTVBoss.getConfig().getRemovedChannelColorDark());
    }

    public double getSceneHeight() {
        // Window size is read as a double, so an integer in the file, e.g. 800, becomes 800.0
        // rather than failing the cast.
        return (double) value("sceneHeight", VarType.DOUBLE, IPTVBoss.getConfig().getSceneHeight());
    }

    public double getSceneWidth() {
        return (double) value("sceneWidth", VarType.DOUBLE, IPTVBoss.getConfig().getSceneWidth());
    }

    public int getServerPort() {
        return (int) value("serverPort", VarType.INT, IPTVBoss.getConfig().getServerPort());
    }

    public String getServerUrl() {
        return (String) value("serverUrl", VarType.STRING, IPTVBoss.getConfig().getServerUrl());
    }

    public int getShutdownTime() {
        // Minutes, seconds or other units are whatever Config uses. The number is copied as
        // written, or Config's number when the key is absent.
        return (int) value("shutdownTime", VarType.INT, IPTVBoss.getConfig().getShutdownTime());
    }

    public String getTheme() {
        return (String) value("theme", VarType.STRING, IPTVBoss.getConfig().getTheme());
    }

    public int getTimeOut() {
        return (int) value("timeOut", VarType.INT, IPTVBoss.getConfig().getTimeOut());
    }

    public String getTinyURLEPGGZLink() {
        return (String) value("tinyURLEPGGZLink", VarType.STRING, IPTVBoss.getConfig().getTinyURLEPGGZLink());
    }

    public String getTinyURLEPGLink() {
        return (String) value("tinyURLEPGLink", VarType.STRING, IPTVBoss.getConfig().getTinyURLEPGLink());
    }

    public String getToken() {
        return (String) value("token", VarType.STRING, IPTVBoss.getConfig().getToken());
    }

    public String getUserAgent() {
        return (String) value("userAgent", VarType.STRING, IPTVBoss.getConfig().getUserAgent());
    }

    public boolean isAutoLoadLogos() {
        // Each boolean getter follows the rule in value: only the text true, in any case, counts
        // as true.
        return (boolean) value("autoLoadLogos", VarType.BOOLEAN, IPTVBoss.getConfig().isAutoLoadLogos());
    }

    public boolean isAutoShutdown() {
        return (boolean) value("autoShutdown", VarType.BOOLEAN, IPTVBoss.getConfig().isAutoShutdown());
    }

    public boolean isDbBackupEnabled() {
        return (boolean) value("dbBackupEnabled", VarType.BOOLEAN, IPTVBoss.getConfig().isDbBackupEnabled(true));
    }

    public boolean isDisableDummyEpg() {
        return (boolean) value("disableDummyEpg", VarType.BOOLEAN, IPTVBoss.getConfig().isDisableDummyEpg());
    }

    public boolean isDriveEnabled() {
        return (boolean) value("driveEnabled", VarType.BOOLEAN, IPTVBoss.getConfig().isDriveEnabled());
    }

    public boolean isDropboxEnabled() {
        return (boolean) value("dropboxEnabled", VarType.BOOLEAN, IPTVBoss.getConfig().isDropboxEnabled());
    }

    public boolean isEmbySupport() {
        return (boolean) value("embySupport", VarType.BOOLEAN, IPTVBoss.getConfig().isEmbySupport());
    }

    public boolean isEnableUniversalEpg() {
        return (boolean) value("enableUniversalEpg", VarType.BOOLEAN, IPTVBoss.getConfig().isEnableUniversalEpg());
    }

    public boolean isHighlightCustomEpg() {
        return (boolean) value("highlightCustomEpg", VarType.BOOLEAN, IPTVBoss.getConfig().isHighlightCustomEpg());
    }

    public boolean isHighlightMissingEpg() {
        return (boolean) value("highlightMissingEpg", VarType.BOOLEAN, IPTVBoss.getConfig().isHighlightMissingEpg());
    }

    public boolean isHighlightMissingLogo() {
        return (boolean) value("highlightMissingLogo", VarType.BOOLEAN, IPTVBoss.getConfig().isHighlightMissingLogo());
    }

    public boolean isIgnorePrefixesWhenSorting() {
        return (boolean) value("ignorePrefixesWhenSorting", VarType.BOOLEAN, IPTVBoss.getConfig().isIgnorePrefixesWhenSorting());
    }

    public boolean isMaximized() {
        return (boolean) value("maximized", VarType.BOOLEAN, IPTVBoss.getConfig().isMaximized());
    }

    public boolean isOpenToEditor() {
        return (boolean) value("openToEditor", VarType.BOOLEAN, IPTVBoss.getConfig().isOpenToEditor());
    }

    public boolean isOutputOriginalNames() {
        return (boolean) value("outputOriginalNames", VarType.BOOLEAN, IPTVBoss.getConfig().isOutputOriginalNames());
    }

    public boolean isSaveSizeOnExit() {
        return (boolean) value("saveSizeOnExit", VarType.BOOLEAN, IPTVBoss.getConfig().isSaveSizeOnExit());
    }

    public boolean isUploadRawEPG() {
        return (boolean) value("uploadRawEPG", VarType.BOOLEAN, IPTVBoss.getConfig().isUploadRawEPG());
    }

    public boolean isUploadZippedEPG() {
        return (boolean) value("uploadZippedEPG", VarType.BOOLEAN, IPTVBoss.getConfig().isUploadZippedEPG());
    }

    public boolean isUse24HourTime() {
        return (boolean) value("use24HourTime", VarType.BOOLEAN, IPTVBoss.getConfig().isUse24HourTime());
    }

    public boolean isUseChannelNumbers() {
        return (boolean) value("useChannelNumbers", VarType.BOOLEAN, IPTVBoss.getConfig().isUseChannelNumbers());
    }

    public boolean isUseCuid() {
        return (boolean) value("useCuid", VarType.BOOLEAN, IPTVBoss.getConfig().isUseCuid());
    }

    public boolean isUseCustomOutputDirectory() {
        return (boolean) value("useCustomOutputDirectory", VarType.BOOLEAN, IPTVBoss.getConfig().isUseCustomOutputDirectory());
    }

    public boolean isUseEpgLogoAuto() {
        return (boolean) value("useEpgLogoAuto", VarType.BOOLEAN, IPTVBoss.getConfig().isUseEpgLogoAuto());
    }

    public boolean isUseExternalDatabase() {
        return (boolean) value("useExternalDatabase", VarType.BOOLEAN, IPTVBoss.getConfig().isUseExternalDatabase());
    }

    public boolean isWebServerEnabled() {
        // As with every getter, a missing key keeps Config's current setting. Copying all getters
        // into Config therefore leaves options the file never held unchanged.
        return (boolean) value("webServerEnabled", VarType.BOOLEAN, IPTVBoss.getConfig().isWebServerEnabled());
    }
}
