/*
 * Keeps one Xtream-Codes-style provider account in step with the remote server and with the local
 * database. A sync first fetches the live, VOD and series category lists from the server's
 * player_api.php endpoint and merges them into the inherited category map. Then it hands the
 * channel data to the shared XC parser and runs the inherited clean-up, logging and layout steps.
 * Last, it copies this source's login details into the credentials of a stored user. Each stage
 * runs only if every earlier stage succeeded. After any attempt, whether it worked or not, GUI
 * refreshes are queued on the JavaFX thread.
 */
package com.mivivia.sources.xc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;
import com.mivivia.sources.Source;
import com.mivivia.sources.User;
import com.mivivia.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;

public class XCSource extends Source {

    private boolean useM3uForSeries;
    /**
     * Batch size and delay are only stored and exposed here. When the stored delay is 0, the
     * constructors fill in 25 and 2.
     */
    private int batchSize;
    private int delay;
    private String expiry;
    private String maxConnections;

    /**
     * Full constructor, which also restores forceSync and safeMode. It may write to the database
     * while the object is being built (see the delay check below), so the application database
     * must already be open.
     */
    public XCSource(int sourceId, String name, String type, String username, String password, String streamFormat, String url, boolean syncOnStart, String lastSync, boolean autoDeleteRemoved, boolean autoEnabledNewCategories, int daysToWaitForRemoval, String lastOuput, boolean useM3uForSeries, int batchSize, int delay, boolean forceSync, String expiry, String maxConnections, String color, String colorDark, boolean ignoreVod, boolean ignoreSeries, boolean safeMode, String prefix, boolean useAsPrefix) {
        this.sourceid = sourceId;
        this.name = name;
        this.type = type;
        this.streamFormat = streamFormat;
        this.username = username;
        this.password = password;
        this.url = url;
        this.syncOnStart = syncOnStart;
        this.autoDeleteRemoved = autoDeleteRemoved;
        this.daysToWaitForRemoval = daysToWaitForRemoval;
        this.autoEnableNewCategories = autoEnabledNewCategories;
        this.lastSync = lastSync;
        this.lastOutput = lastOuput;
        this.useM3uForSeries = useM3uForSeries;
        this.batchSize = batchSize;
        this.delay = delay;
        this.forceSync = forceSync;
        this.expiry = expiry;
        this.maxConnections = maxConnections;
        this.color = color;
        this.colorDark = colorDark;
        this.ignoreVod = ignoreVod;
        this.ignoreSeries = ignoreSeries;
        this.safeMode = safeMode;
        this.prefix = prefix;
        this.useAsPrefix = useAsPrefix;

        // An empty or missing colour pair falls back to fixed defaults, so later code can rely on
        // both colours being non-null.
        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }

        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }

        // A delay of 0 is taken to mean the settings were never set. The defaults are applied and
        // written straight back through updateSource, so the next load finds a non-zero delay and
        // skips this step.
        if (this.delay == 0) {
            this.useM3uForSeries = true;
            this.batchSize = 25;
            this.delay = 2;
            IPTVBoss.getDatabase().updateSource(this);
        }
    }

    /**
     * Same as the full constructor, except that forceSync and safeMode are not passed in and keep
     * whatever values Source gives them.
     */
    public XCSource(int sourceId, String name, String type, String username, String password, String streamFormat, String url, boolean syncOnStart, String lastSync, boolean autoDeleteRemoved, boolean autoEnableNewCategories, int daysToWaitForRemoval, String lastOutput, boolean useM3uForSeries, int batchSize, int delay, String expiry, String maxConnections, String color, String colorDark, boolean ignoreVod, boolean ignoreSeries, String prefix, boolean useAsPrefix) {
        this.sourceid = sourceId;
        this.name = name;
        this.type = type;
        this.streamFormat = streamFormat;
        this.username = username;
        this.password = password;
        this.url = url;
        this.syncOnStart = syncOnStart;
        this.autoDeleteRemoved = autoDeleteRemoved;
        this.daysToWaitForRemoval = daysToWaitForRemoval;
        this.autoEnableNewCategories = autoEnableNewCategories;
        this.lastSync = lastSync;
        this.lastOutput = lastOutput;
        this.useM3uForSeries = useM3uForSeries;
        this.batchSize = batchSize;
        this.delay = delay;
        this.expiry = expiry;
        this.maxConnections = maxConnections;
        this.color = color;
        this.colorDark = colorDark;
        this.ignoreVod = ignoreVod;
        this.ignoreSeries = ignoreSeries;
        this.prefix = prefix;
        this.useAsPrefix = useAsPrefix;

        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }

        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }

        if (this.delay == 0) {
            this.useM3uForSeries = true;
            this.batchSize = 25;
            this.delay = 2;
            IPTVBoss.getDatabase().updateSource(this);
        }
    }

    /**
     * Plain sync without conversion. The flag is only passed through to the XC parser.
     */
    @Override
    public void sync(boolean forceDeleteRemoved, boolean firstSync) {
        sync(forceDeleteRemoved, firstSync, false);
    }

    public void sync(boolean forceDeleteRemoved, boolean firstSync, boolean conversion) {
        // Makes sure all three type lists exist before anything reads categories.get(type).
        // Otherwise a source that has never been synced would hit null lists.
        categories.putIfAbsent(Category.Type.LIVE, new ArrayList<>());
        categories.putIfAbsent(Category.Type.VOD, new ArrayList<>());
        categories.putIfAbsent(Category.Type.SERIES, new ArrayList<>());

        // One timestamp is shared by the categories, the parser and lastSync, so every item
        // touched in this run carries the same sync time.
        String syncTime = getSyncTime();
        IPTVBoss.getLogger().write("Syncing Source " + getName() + " at " + syncTime);
        boolean successfulSync = updateCategories(syncTime, ignoreVod, ignoreSeries);
        if (successfulSync) {
            // Channels are parsed only after the category lists are current. A failed category
            // fetch therefore skips channel parsing altogether.
            successfulSync = IPTVBoss.getXCParser().parseFile(this, syncTime, firstSync, conversion);
        }
        if (successfulSync) {
            // lastSync is advanced and saved only on a fully successful run. A failed run leaves
            // the previous value in place.
            lastSync = syncTime;
            IPTVBoss.getDatabase().updateSource(this);
            // Removed channels are dropped when the source is set to auto-delete or when the
            // caller forces it. The force flag is passed on so that removedDeletedChannels can
            // choose how strictly to remove.
            if (autoDeleteRemoved || forceDeleteRemoved) {
                removedDeletedChannels(forceDeleteRemoved);
            }

            removedDeletedCategories();

            sendDeletedChannelsToLogger();

            sendAddedChannelsToLogger();

            updateLayoutsWithNewCategories();

            saveCategories();

            // With no users yet, a new user is created and its credential for this source gets
            // this source's username, password, expiry and connection limit, and is enabled. If
            // users already exist, only the user with id 1 is updated, and its credential is not
            // re-enabled.
            if (IPTVBoss.getSourceManager().getUsers().isEmpty()) {
                User user = IPTVBoss.getSourceManager().addNewUser();
                for (User.Credential credential : user.getCredentials()) {
                    if (credential.getSourceId() == getSourceId()) {
                        credential.setPassword(getPassword());
                        credential.setUsername(getUsername());
                        try {
                            // The expiry is stored as text but the credential needs a long. A
                            // non-numeric value such as an empty string becomes 0 here.
                            credential.setExpiry(Long.parseLong(getExpiry()));
                        } catch (NumberFormatException nfe) {
                            credential.setExpiry(0);
                        }
                        credential.setMaxConnections(getMaxConnections());
                        credential.setEnabled(true);
                    }
                }
                IPTVBoss.getDatabase().updateUser(user);

            } else {
                User user = IPTVBoss.getSourceManager().getUser(1);
                for (User.Credential credential : user.getCredentials()) {
                    if (credential.getSourceId() == getSourceId()) {
                        credential.setPassword(getPassword());
                        credential.setUsername(getUsername());
                        try {
                            // Unlike the new-user branch, a parse failure here leaves the
                            // credential's previous expiry unchanged.
                            credential.setExpiry(Long.parseLong(getExpiry()));
                        } catch (NumberFormatException nfe) {

                        }
                        credential.setMaxConnections(getMaxConnections());
                    }
                }
                IPTVBoss.getDatabase().updateUser(user);
            }
        }
        if (successfulSync) {
            IPTVBoss.getLogger().write("Synced Source " + getName() + " successfully!");
        } else {
            IPTVBoss.getLogger().write("Source " + getName() + " failed to sync!");
        }

        // The channel renumbering and list refreshes touch JavaFX state, so they are queued with
        // Platform.runLater onto the FX application thread. They run after both successful and
        // failed syncs.
        if (IPTVBoss.isUsingGUI()) {
            Runnable later = () -> {
                updateChannelNumbers();
                if (IPTVBoss.getBossMenuBar() != null) {
                    if (IPTVBoss.getBossMenuBar().isOnLayoutEditorPanel()) {
                        IPTVBoss.getLayoutsEditorPane().updateGroupList();
                        IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    }
                }
            };
            Platform.runLater(later);
        }
    }

    /**
     * Live categories are fetched first, then VOD, then series. The first failure stops the chain
     * and is returned, so later types are neither fetched nor cleared.
     */
    public boolean updateCategories(String syncTime, boolean ignoreVod, boolean ignoreSeries) {
        boolean success;
        success = updateCategoriesFromJSON("get_live_categories", syncTime, Category.Type.LIVE);
        if (success) {
            if (!ignoreVod) {
                success = updateCategoriesFromJSON("get_vod_categories", syncTime, Category.Type.VOD);
            } else {
                // An ignored type has its existing categories deleted from the database, and its
                // list is replaced with an empty one.
                categories.computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                for (Category category : categories.get(Category.Type.VOD)) {
                    IPTVBoss.getDatabase().removeCategory(category);
                }
                categories.put(Category.Type.VOD, new ArrayList<>());
            }
            if (success) {
                if (!ignoreSeries) {
                    success = updateCategoriesFromJSON("get_series_categories", syncTime, Category.Type.SERIES);
                } else {
                    categories.computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());
                    for (Category category : categories.get(Category.Type.SERIES)) {
                        IPTVBoss.getDatabase().removeCategory(category);
                    }
                    categories.put(Category.Type.SERIES, new ArrayList<>());
                }
            }
        }
        return success;
    }

    private boolean updateCategoriesFromJSON(String action, String syncTime, Category.Type type) {
        try {
            // Username and password are URL-encoded so that characters such as '&' or spaces
            // cannot break the query; for example "a b&c" becomes "a+b%26c". The response is saved
            // to a temporary file named after the source id and type, for example "3_live.json"
            // for source 3.
            Utils.download(url + "/player_api.php?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&action=" + action, IPTVBoss.getTempDirectory() + sourceid + "_" + type.toString().toLowerCase() + ".json");
            File file = new File(IPTVBoss.getTempDirectory() + sourceid + "_" + type.toString().toLowerCase() + ".json");

            // from file to Object
            ObjectMapper m = new ObjectMapper();
            JsonNode rootNode = m.readTree(file);
            Iterator<JsonNode> it = rootNode.elements();
            // New categories are numbered after all categories already held. With 10 existing
            // categories, the first new one gets order 11, the next 12, and so on.
            int order = getCategories().size() + 1;

            while (it.hasNext()) {
                JsonNode node = it.next();
                // Entries without a category_id cannot be matched or created, so they are skipped.
                if (node.get("category_id") == null) {
                    continue;
                }
                // JsonNode.toString keeps the JSON quotes on text values, so the quotes are
                // stripped. The text "12" becomes 12; a numeric 12 is unchanged.
                Category cat = getCategory(StringUtils.strip(node.get("category_id").toString(), "\""), sourceid, type.toString());
                if (cat != null) {
                    cat.setLastSync(syncTime);
                    // Cutting off the first and last characters removes the JSON quotes around the
                    // name, so "News" in quotes becomes News. An existing category keeps its order
                    // and settings; only the name and lastSync are refreshed.
                    cat.setName(node.get("category_name").toString().substring(1, node.get("category_name").toString().length() - 1));
                } else {
                    cat = new Category(type, StringUtils.strip(node.get("category_id").toString(), "\""), node.get("category_name").toString().substring(1, node.get("category_name").toString().length() - 1),
                            node.get("category_name").toString().substring(1, node.get("category_name").toString().length() - 1), syncTime, autoEnableNewCategories, order, sourceid, false, false, -200);
                    order += 1;
                    // The lists are ensured again because this method can also be reached through
                    // updateCategories without going through sync.
                    categories.putIfAbsent(Category.Type.LIVE, new ArrayList<>());
                    categories.putIfAbsent(Category.Type.VOD, new ArrayList<>());
                    categories.putIfAbsent(Category.Type.SERIES, new ArrayList<>());
                    categories.get(type).add(cat);
                    // Only new categories that start out included, which depends on
                    // autoEnableNewCategories, are recorded as newly added for the later layout
                    // update.
                    if (cat.isIncluded()) {
                        newCategories.add(cat);
                    }

                }
            }

            // The temporary file is deleted only after a successful parse. On an IOException it
            // stays in the temp directory.
            file.delete();
            return true;
        } catch (IOException e) {
            IPTVBoss.getErrorHandler().handleError("Updating Categories Error", "An error occured while updating the categories for Source", e);
            return false;
        }
    }

    public boolean useM3uForSeries() {
        return useM3uForSeries;
    }
    
    public void setUseM3uForSeries(boolean value) {
        useM3uForSeries = value;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    /**
     * Kept as text. sync parses it as a long when copying it to a user credential.
     */
    public String getExpiry() {
        return expiry;
    }

    public void setExpiry(String expiry) {
        this.expiry = expiry;
    }

    public String getMaxConnections() {
        return maxConnections;
    }

    public void setMaxConnections(String maxConnections) {
        this.maxConnections = maxConnections;
    }
}
