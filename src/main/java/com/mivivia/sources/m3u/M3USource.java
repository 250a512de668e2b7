/*
 * An M3U playlist source. Both constructors copy their settings into the inherited Source fields
 * and fill in default colors. sync makes sure the three category lists exist, then runs M3UParser;
 * on success it records the sync time, saves the source, prunes and logs channel and category
 * changes, pushes new categories into layouts, saves the categories, and updates this source's
 * credential on the default user, creating that user if none exist. With a GUI running, channel
 * numbers and layout editor lists are then refreshed on the JavaFX thread. usesPassword decides
 * whether the source's own username and password are copied into that credential.
 */
package com.mivivia.sources.m3u;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;
import com.mivivia.sources.Source;
import com.mivivia.sources.User;

import java.util.ArrayList;

import javafx.application.Platform;

public class M3USource extends Source {
    private boolean usesPassword;

    /**
     * Unlike the constructor below, this one also sets forceSync and safeMode.
     */
    public M3USource(int id, String name, String type, String url, boolean syncOnStart, String lastSync, boolean autoDeleteRemoved, boolean autoEnabledNewCategories, int days, String lastOutput, boolean forceSync, String color, String colorDark, boolean usesToken, boolean ignoreVod, boolean ignoreSeries, boolean safeMode, String username, String password, boolean usesPassword, String prefix, boolean useAsPrefix) {
        this.sourceid = id;
        this.name = name;
        this.type = type;
        this.password = password;
        this.username = username;
        this.usesPassword = usesPassword;
        this.url = url;
        this.syncOnStart = syncOnStart;
        this.forceSync = forceSync;
        this.safeMode = safeMode;
        this.autoDeleteRemoved = autoDeleteRemoved;
        this.daysToWaitForRemoval = days;
        this.color = color;
        this.colorDark = colorDark;
        this.usesToken = usesToken;
        // A null or empty color falls back to a fixed default; colorDark is handled the same way
        // just below.
        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.ignoreVod = ignoreVod;
        this.ignoreSeries = ignoreSeries;
        this.autoEnableNewCategories = autoEnabledNewCategories;
        this.lastSync = lastSync;
        this.lastOutput = lastOutput;
        this.prefix = prefix;
        this.useAsPrefix = useAsPrefix;
    }

    /**
     * Same as the constructor above but without forceSync and safeMode, which keep whatever value
     * Source gives them.
     */
    public M3USource(int sourceId, String name, String type, String url, boolean syncOnStart, String lastSync, boolean autoDeleteRemoved, boolean autoEnableNewCategories, int daysToWaitForRemoval, String lastOutput, String color, String colorDark, boolean usesToken, boolean ignoreVod, boolean ignoreSeries, String username, String password, boolean usesPassword, String prefix, boolean useAsPrefix) {
        this.sourceid = sourceId;
        this.name = name;
        this.type = type;
        this.password = password;
        this.username = username;
        this.usesPassword = usesPassword;
        this.url = url;
        this.syncOnStart = syncOnStart;
        this.autoDeleteRemoved = autoDeleteRemoved;
        this.daysToWaitForRemoval = daysToWaitForRemoval;
        this.color = color;
        this.colorDark = colorDark;
        this.usesToken = usesToken;
        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.ignoreVod = ignoreVod;
        this.ignoreSeries = ignoreSeries;
        this.autoEnableNewCategories = autoEnableNewCategories;
        this.lastSync = lastSync;
        this.lastOutput = lastOutput;
        this.prefix = prefix;
        this.useAsPrefix = useAsPrefix;
    }

    public void sync(boolean forceDeleteRemoved, boolean firstSync) {
        // putIfAbsent keeps lists from earlier syncs while making sure the parser and the later
        // steps find all three category types.
        categories.putIfAbsent(Category.Type.LIVE, new ArrayList<>());
        categories.putIfAbsent(Category.Type.VOD, new ArrayList<>());
        categories.putIfAbsent(Category.Type.SERIES, new ArrayList<>());

        // The same timestamp goes to the parser and, only on success, into lastSync, so a failed
        // sync keeps the previous lastSync.
        String syncTime = getSyncTime();
        IPTVBoss.getLogger().write("Syncing Source " + getName() + " at " + syncTime);
        boolean suscessfulSync = new M3UParser().parseFile(this, syncTime, false, firstSync);

        if (suscessfulSync) {
            lastSync = syncTime;
            IPTVBoss.getDatabase().updateSource(this);

            // Channels are removed only when the source deletes automatically or the caller forces
            // it; the steps after this run on every successful sync.
            if (autoDeleteRemoved || forceDeleteRemoved) {
                removedDeletedChannels(forceDeleteRemoved);
            }
            removedDeletedCategories();
            sendDeletedChannelsToLogger();
            sendAddedChannelsToLogger();
            updateLayoutsWithNewCategories();
            saveCategories();

            // A brand-new user is created and its credential for this source is enabled. The user
            // is saved even when no credential matches this source.
            if (IPTVBoss.getSourceManager().getUsers().isEmpty()) {
                User user = IPTVBoss.getSourceManager().addNewUser();
                for (User.Credential credential : user.getCredentials()) {
                    if (credential.getSourceId() == this.getSourceId()) {
                        if (usesPassword) {
                            credential.setPassword(this.getPassword());
                            credential.setUsername(this.getUsername());
                        }
                        credential.setEnabled(true);
                        credential.setExpiry(0);
                        credential.setMaxConnections("Unknown");
                    }
                }
                IPTVBoss.getDatabase().updateUser(user);
            } else {
                // Update the default user's credential for this source
                User user = IPTVBoss.getSourceManager().getUser(1);
                for (User.Credential credential : user.getCredentials()) {
                    if (credential.getSourceId() == this.getSourceId()) {
                        if (usesPassword) {
                            credential.setPassword(this.getPassword());
                            credential.setUsername(this.getUsername());
                        }
                        credential.setExpiry(0);
                        credential.setMaxConnections("Unknown");
                    }
                }
                IPTVBoss.getDatabase().updateUser(user);
            }
        }

        if (suscessfulSync) {
            IPTVBoss.getLogger().write("Synced Source " + getName() + " successfully!");
        } else {
            IPTVBoss.getLogger().write("Source " + getName() + " failed to sync!");
        }

        // Update the number for any new channels that were added
        if (IPTVBoss.isUsingGUI()) {
            // Scheduled even after a failed sync. Platform.runLater moves the UI work onto the
            // JavaFX application thread, since sync itself may run on another thread.
            final Runnable later = () -> {
                updateChannelNumbers();

                // The menu bar can be null, for example before the GUI is built, so the layout
                // editor is only refreshed once it exists and is the visible panel.
                if(IPTVBoss.getBossMenuBar() != null) {
                    if (IPTVBoss.getBossMenuBar().isOnLayoutEditorPanel()) {
                        IPTVBoss.getLayoutsEditorPane().updateGroupList();
                        IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    }
                }
            };
            Platform.runLater(later);
        }
    }

    public boolean isUsesPassword() {
        return usesPassword;
    }

    public void setUsesPassword(boolean usesPassword) {
        this.usesPassword = usesPassword;
    }
}
