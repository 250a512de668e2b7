/*
 * Base class for a channel source. It holds the source's settings, its categories loaded from the
 * database and grouped by category type, and an in-memory index of its channels keyed by type,
 * then category id, then channel key. loadCategories and loadChannels fill these from
 * IPTVBoss.getDatabase(). The add, update and remove methods change the index and write each
 * change through to the database. Channels are also sorted into NEW and DELETED lists by comparing
 * when they were added with the previous GUI open, and their last sync with the source's own
 * lastSync. Subclasses implement sync and use the protected helpers to prune stale categories and
 * channels, push new categories into layouts, and log changes.
 */
package com.mivivia.sources;

import com.mivivia.IPTVBoss;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.events.layout.LayoutBatchEvent;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.panels.Theme;
import com.mivivia.sources.m3u.M3USource;
import com.mivivia.utils.Logger;

import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import javafx.application.Platform;

/**
 * Serializable, so every field below is part of the serialized form unless marked otherwise.
 */
public abstract class Source implements Serializable {

    protected int sourceid;
    protected String name;
    protected String type;
    protected String url;
    protected String lastSync;
    protected boolean syncOnStart;
    protected boolean autoDeleteRemoved;
    /**
     * Grace period in days added to a category's or channel's last sync before the removal helpers
     * delete it.
     */
    protected int daysToWaitForRemoval = 2;
    protected boolean autoEnableNewCategories;
    protected String username = "";
    protected String password = "";
    protected String streamFormat = "";
    protected String lastOutput;
    protected boolean forceSync;
    protected boolean safeMode;
    /**
     * Colour used for the light theme; colorDark below is returned for every other theme by
     * getColor(Theme).
     */
    protected String color = "#0000FF";
    protected String colorDark = "#00FFFF";
    protected boolean usesToken = false;
    protected boolean ignoreVod;
    protected boolean ignoreSeries;
    /**
     * Counters written by updateChannelNumbers and updateSecondaryNumbers and read back as strings
     * by the get*Channels methods.
     */
    private int totalChans;
    private int activeChans;
    private int deleteChans;
    private int addChans;
    protected String prefix;
    protected boolean useAsPrefix;

    /**
     * Three-level index: category type, then category id, then channel key. Most lookups create
     * empty inner maps on demand, so an unknown type or category yields an empty result or null
     * rather than an exception. updateChannel does not create them, so the channel's type and
     * category must already be indexed before it is called.
     */
    private final HashMap<Category.Type, HashMap<String, ConcurrentHashMap<String, Channel>>> channels = new HashMap();
    /**
     * Only NEW and DELETED keys are ever stored. They are created in loadChannels, so that must
     * run before getChannels(NEW or DELETED) or updateChannelNumbers.
     */
    protected final HashMap<SelectionType, ArrayList<Channel>> channelSelectTypes = new HashMap<>();

    /**
     * Replaced wholesale by loadCategories; getCategories flattens all type lists into one.
     */
    protected HashMap<Category.Type, ArrayList<Category>> categories = new HashMap();
    /**
     * Categories waiting to be pushed into layouts; updateLayoutsWithNewCategories consumes and
     * clears this list.
     */
    protected ArrayList<Category> newCategories = new ArrayList<>();


    /**
     * For a CustomSource the source's lastSync becomes the current time in milliseconds. Every
     * channel is stamped with that value, so none of them matches the DELETED test below.
     */
    public void loadChannels() {
        if (this instanceof CustomSource) {
            lastSync = System.currentTimeMillis() + "";
        }
        channels.clear();
        // putIfAbsent keeps any lists already present, so the NEW and DELETED lists are not
        // cleared here even though the index is.
        channelSelectTypes.putIfAbsent(SelectionType.NEW, new ArrayList<>());
        channelSelectTypes.putIfAbsent(SelectionType.DELETED, new ArrayList<>());
        for (Channel channel : IPTVBoss.getDatabase().getChannels(this)) {
            if (this instanceof CustomSource) {
                channel.setLastSync(lastSync);
            }
            // NEW takes precedence: a channel added after the previous GUI open is never put in
            // DELETED here, and a channel with a null last sync counts as deleted.
            // updateSecondaryNumbers uses different rules for both cases.
            if (channel.getAddedToBoss() > IPTVBoss.getPreviousGUIOpen()) {
                channelSelectTypes.get(SelectionType.NEW).add(channel);
            } else if (channel.getLastSync() == null || !channel.getLastSync().equalsIgnoreCase(getLastSync())) {
                channelSelectTypes.get(SelectionType.DELETED).add(channel);
            }

            channels.computeIfAbsent(channel.getType(), k -> new HashMap<>());
            channels.get(channel.getType()).computeIfAbsent(channel.getCategoryId(), k -> new ConcurrentHashMap<>());
            channels.get(channel.getType()).get(channel.getCategoryId()).put(channel.getChannelKey(), channel);

            // The display group title comes from the matching category's name when one is found.
            Category category = getCategory(channel);
            if (category != null) {
                channel.setGroupTitle(category.getName());
            }
        }
    }

    public void loadCategories() {
        this.categories = IPTVBoss.getDatabase().getCategories(this);
    }

    public HashMap<Category.Type, ArrayList<Category>> getCategoriesHashMap() {
        return categories;
    }

    /**
     * Scans the lists of every type and keeps only included categories of the requested type.
     */
    public ArrayList<Category> getEnabledCategories(Category.Type type) {
        ArrayList<Category> categories = new ArrayList<>();
        for (ArrayList<Category> categoryArrayList : this.categories.values()) {
            for (Category category : categoryArrayList) {
                if (category.isIncluded() && type.equals(category.getType()))
                    categories.add(category);
            }
        }
        return categories;
    }

    public ArrayList<Category> getCategories() {
        ArrayList<Category> categories = new ArrayList<>();
        for (ArrayList<Category> categoryArrayList : this.categories.values()) {
            categories.addAll(categoryArrayList);

        }
        return categories;
    }

    /**
     * Linear scan over a freshly built list of all categories. The type is passed as its enum
     * name, and Category.Type.valueOf throws IllegalArgumentException for a string that names no
     * constant.
     */
    public Category getCategory(Channel channel) {
        return getCategory(channel.getCategoryId(), channel.getSourceId(), channel.getType().toString());
    }

    public Category getCategory(String categoryId, int sourceId, String type) {
        for (Category category : getCategories()) {
            if (category.getId().equalsIgnoreCase(categoryId) && category.getSourceId() == sourceId
                    && category.getType().equals(Category.Type.valueOf(type))) {
                return category;
            }
        }
        return null;
    }

    /**
     * Same search as getCategory, but the first argument is compared case-insensitively with the
     * category name, not its id.
     */
    public Category getCategoryFromName(String categoryId, int sourceId, String type) {
        for (Category category : getCategories()) {
            if (category.getName().equalsIgnoreCase(categoryId) && category.getSourceId() == sourceId
                    && category.getType().equals(Category.Type.valueOf(type))) {
                return category;
            }
        }
        return null;
    }

    /**
     * Upserts every category: the source id is stamped first, so both the update and the insert
     * store this source's id.
     */
    public void saveCategories() {
        for (Category category : getCategories()) {
            if (IPTVBoss.getDatabase().doesCategoryExist(category)) {
                category.setSourceId(sourceid);
                IPTVBoss.getDatabase().updateCategory(category);
            } else {
                category.setSourceId(sourceid);
                IPTVBoss.getDatabase().addNewCategory(category);
            }
        }
    }

    /**
     * Channels are removed from the index and the database before the category itself is removed
     * from the type list and the database.
     */
    public void removeCategory(Category category) {
        for (Channel channel : getChannels(SelectionType.CATEGORY, category.getId(), category.getType())) {
            removeChannel(channel);
        }
        this.categories.get(category.getType()).remove(category);
        IPTVBoss.getDatabase().removeCategory(category);
    }

    /**
     * Always returns a new list, so callers can remove channels while iterating it. value and
     * catType are used only for CATEGORY. Any other selection type returns an empty list.
     */
    public ArrayList<Channel> getChannels(SelectionType type, String value, Category.Type catType) {
        ArrayList<Channel> toReturn = new ArrayList<>();
        switch (type) {
            case TOTAL:
                for (HashMap<String, ConcurrentHashMap<String, Channel>> typeChannels : channels.values()) {
                    for (ConcurrentHashMap<String, Channel> cateChannels : typeChannels.values()) {
                        toReturn.addAll(cateChannels.values());
                    }
                }
                break;
            case CATEGORY:
                channels.computeIfAbsent(catType, k -> new HashMap<>());
                channels.get(catType).computeIfAbsent(value, k -> new ConcurrentHashMap<>());
                toReturn.addAll(channels.get(catType).get(value).values());
                break;
            case DELETED:
                toReturn.addAll(channelSelectTypes.get(SelectionType.DELETED));
                break;
            case NEW:
                toReturn.addAll(channelSelectTypes.get(SelectionType.NEW));
                break;
        }
        return toReturn;
    }

    //accessor methods
    public boolean isSafeMode() {
        return safeMode;
    }

    public boolean isUsesToken() {
        return usesToken;
    }

    public void setUsesToken(boolean b) {
        usesToken = b;
    }

    public String getColor() {
        return color;
    }

    public String getDarkColor() {
        return colorDark;
    }

    public String getColor(Theme theme) {
        if (theme.equals(Theme.LIGHT)) {
            return color;
        } else {
            return colorDark;
        }
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDarkColor(String color) {
        this.colorDark = color;
    }

    public void setDaysToWaitForRemoval(int x) {
        daysToWaitForRemoval = x;
    }

    public int getDaysToWaitForRemoval() {
        return daysToWaitForRemoval;
    }

    public boolean autoDeleteRemoved() {
        return autoDeleteRemoved;
    }

    public void setAutoDeleteRemoved(boolean b) {
        autoDeleteRemoved = b;
    }

    public boolean isIgnoreVod() {
        return ignoreVod;
    }

    public void setIgnoreVod(boolean b) {
        ignoreVod = b;
    }

    public boolean isIgnoreSeries() {
        return ignoreSeries;
    }

    public void setIgnoreSeries(boolean b) {
        ignoreSeries = b;
    }

    public boolean isAutoEnableNewCategories() {
        return autoEnableNewCategories;
    }

    public void setAutoEnableNewCategories(boolean b) {
        autoEnableNewCategories = b;
    }

    /**
     * Current local date-time in ISO form, the format that LocalDateTime.parse in the removal
     * helpers reads back.
     */
    public String getSyncTime() {
        return LocalDateTime.now().toString();
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * An M3USource returns its url unchanged. Otherwise the query is appended directly to url, so
     * url must end with a slash. A stream format of "TS" becomes output=ts.
     */
    public String getM3UUrl() {
        return this instanceof M3USource ? url : url + "get.php?username=" + username + "&password=" + password + "&type=m3u_plus&output=" + streamFormat.toLowerCase();
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSourceId() {
        return sourceid;
    }

    public String getLastSync() {
        return this.lastSync;
    }

    public boolean syncOnStart() {
        return syncOnStart;
    }

    public void setSyncOnStart(boolean b) {
        syncOnStart = b;
    }

    public String toString() {
        return this.name;
    }

    public void setName(String text) {
        this.name = text;
    }

    public String getType() {
        return this.type;
    }

    public void setUsername(String user) {
        this.username = user;
    }

    public String getUsername() {
        return this.username;
    }

    public void setPassword(String pass) {
        this.password = pass;
    }

    public String getPassword() {
        return this.password;
    }

    public void setStreamFormat(String format) {
        this.streamFormat = format;
    }

    public String getStreamFormat() {
        return this.streamFormat;
    }

    public abstract void sync(boolean force, boolean fullsync) throws IOException, SQLException;

    /**
     * A category whose last sync differs from the source's is removed once its last sync plus
     * daysToWaitForRemoval is before now. For example, with 2 days and a category last seen at
     * noon, it goes after noon two days later. Both timestamps must be ISO date-times, and
     * lastSync must be non-null.
     */
    protected void removedDeletedCategories() {
        for (Category category : getCategories()) {
            if (!lastSync.equalsIgnoreCase(category.getLastSync())) {
                LocalDateTime lastSyncTime = LocalDateTime.parse(category.getLastSync()).plusDays(daysToWaitForRemoval);
                if (lastSyncTime.isBefore(LocalDateTime.now())) {
                    removeCategory(category);
                }
            }
        }
    }

    /**
     * Works on a copy of the DELETED list, so removeChannel cannot disturb the loop. The grace
     * period is measured against the source's lastSync, not the current time.
     */
    public void removedDeletedChannels(boolean forceDeleteRemoved) {
        for (Channel channel : getChannels(SelectionType.DELETED, null, null)) {
            // Channels never synced have nothing to parse, so they are skipped and kept.
            if (channel.getLastSync() == null) {
                continue;
            }
            Category category = getCategory(channel);
            LocalDateTime lastSyncTime = LocalDateTime.parse(channel.getLastSync());
            // The grace days are dropped only when forcing and the category is missing or
            // excluded. For example, with a 2-day wait, a channel last synced at T and a source
            // synced at T+1 is kept unless forced into an excluded category. At T+3 it is removed
            // either way.
            if (!forceDeleteRemoved || (category != null && category.isIncluded())) {
                lastSyncTime = lastSyncTime.plusDays(getDaysToWaitForRemoval());
            }
            // A category flagged for auto-clearing removes its missing channels at once,
            // regardless of the grace period.
            if (lastSyncTime.isBefore(LocalDateTime.parse(lastSync)) || (category != null && category.isAutoClearDeletedChannels())) {
                IPTVBoss.getLogger().write("HERE");
                removeChannel(channel);
            }
        }
    }

    /**
     * Removes the given channels, refreshes layouts, recounts, then updates the source pane on the
     * JavaFX thread through Platform.runLater.
     */
    public void removedDeletedChannels(ArrayList<Channel> toRemove) {
        for (Channel channel : toRemove) {
            removeChannel(channel);
        }
        IPTVBoss.getLayoutManager().updateLayouts();
        updateChannelNumbers();
        Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());
    }

    public String getLastOutput() {
        // "N/A" is shown until an output time has been set.
        return lastOutput == null ? "N/A" : lastOutput;
    }

    public void setOutputTime(String outputTime) {
        this.lastOutput = outputTime;
    }

    public String getNameWithoutSpaces() {
        // Only literal spaces are replaced; tabs and other whitespace stay.
        return name.replaceAll(" ", "_");
    }

    /**
     * Recounts everything. The source list view is refreshed only when the menu bar exists, the
     * source manager panel is showing and a source is selected.
     */
    public void updateChannelNumbers() {
        setTotalChans(getChannels(SelectionType.TOTAL, null, null).size());
        updateSecondaryNumbers(getChannels(SelectionType.TOTAL, null, null));

        if (IPTVBoss.getBossMenuBar() != null) {
            if (IPTVBoss.getBossMenuBar().isOnSourceManagerPanel()) {
                if (IPTVBoss.getSourceGUIPane().getSourcesList().getSelectionModel().getSelectedItem() != null) {
                    IPTVBoss.getSourceGUIPane().updateSourceListView(IPTVBoss.getSourceGUIPane().getSourcesList().getSelectionModel().getSelectedItem());
                }
            }
        }
    }

    /**
     * Rebuilds NEW and DELETED from scratch. Here a channel can be in both lists, and a channel
     * with a null last sync is never counted as deleted.
     */
    private void updateSecondaryNumbers(Collection<Channel> channels) {
        channelSelectTypes.get(SelectionType.DELETED).clear();
        channelSelectTypes.get(SelectionType.NEW).clear();
        for (Channel channel : channels) {
            if (channel.getAddedToBoss() > IPTVBoss.getPreviousGUIOpen()) {
                channelSelectTypes.get(SelectionType.NEW).add(channel);
            }
            if (channel.getLastSync() != null && !channel.getLastSync().equalsIgnoreCase(getLastSync())) {
                channelSelectTypes.get(SelectionType.DELETED).add(channel);
            }
        }
        // Active is total minus deleted: for example 100 channels with 7 deleted gives 93.
        setActiveChans(getChannels(SelectionType.TOTAL, null, null).size() - channelSelectTypes.get(SelectionType.DELETED).size());
        setDeletedChans(channelSelectTypes.get(SelectionType.DELETED).size());
        setAddedChans(channelSelectTypes.get(SelectionType.NEW).size());
    }

    public void setTotalChans(int x) {
        totalChans = x;
    }

    public void setActiveChans(int x) {
        activeChans = x;
    }

    public void setDeletedChans(int x) {
        deleteChans = x;
    }

    public void setAddedChans(int x) {
        addChans = x;
    }

    public String getTotalChannels() {
        return String.valueOf(totalChans);
    }

    public String getActiveChannels() {
        return String.valueOf(activeChans);
    }

    public String getDeletedChannels() {
        return String.valueOf(deleteChans);
    }

    public String getAddedChannels() {
        return String.valueOf(addChans);
    }

    /**
     * Replaces the entry under the same key, then writes the change to the database.
     */
    public void updateChannel(Channel chan) {
        channels.get(chan.getType()).get(chan.getCategoryId()).put(chan.getChannelKey(), chan);
        IPTVBoss.getDatabase().updateChannel(chan);
    }

    /**
     * Indexes the channel, stores it in the database, then offers it to layouts.
     */
    public void addNewChannel(Channel chan) {
        channels.computeIfAbsent(chan.getType(), k -> new HashMap<>());
        channels.get(chan.getType()).computeIfAbsent(chan.getCategoryId(), k -> new ConcurrentHashMap<>());
        channels.get(chan.getType()).get(chan.getCategoryId()).put(chan.getChannelKey(), chan);
        IPTVBoss.getDatabase().addNewChannel(chan);
        Category category = getCategory(chan);
        if (category != null) {
            for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
                for (LayoutGroup layoutGroup : layout.getLayoutGroups()) {
                    // Each layout group that auto-collects this category gets a new LayoutChannel.
                    // Its position is the group's current size, so it lands at the end of the
                    // group.
                    if (layoutGroup.getNewChannelCategories().contains(category)) {
                        layout.addNewChannel(new LayoutChannel(layout.getNextLayoutChannelId(), layout.getLayoutId(), chan.getChannelKey(), chan.getSourceId(), layoutGroup.getGroupId(),
                                layout.getChannels(SelectionType.CATEGORY, layoutGroup).size(), true, -1, chan.getType(), chan.getCategoryId()));
                    }
                }
            }
            chan.setGroupTitle(category.getName());
        }
    }

    /**
     * Creates empty inner maps if needed so removal never hits null. Removing an absent key leaves
     * the index unchanged, but the database removal is still issued.
     */
    public void removeChannel(Channel chan) {
        channels.computeIfAbsent(chan.getType(), k -> new HashMap<>());
        channels.get(chan.getType()).computeIfAbsent(chan.getCategoryId(), k -> new ConcurrentHashMap<>());
        channels.get(chan.getType()).get(chan.getCategoryId()).remove(chan.getChannelKey());
        IPTVBoss.getDatabase().removeChannel(chan);
    }

    /**
     * Returns null when the key is not in that type and category, leaving empty inner maps behind.
     */
    public Channel getChannel(String channelKey, String categoryId, Category.Type type) {
        channels.computeIfAbsent(type, k -> new HashMap<>());
        channels.get(type).computeIfAbsent(categoryId, k -> new ConcurrentHashMap<>());
        return channels.get(type).get(categoryId).get(channelKey);
    }

    /**
     * Searches every type and category for an exact key match and returns the first one found, or
     * null.
     */
    public Channel getChannelForConversion(String channelKey) {
        for (Category.Type type : channels.keySet()) {
            for (String category : channels.get(type).keySet()) {
                for (Channel channel : channels.get(type).get(category).values()) {
                    if (channel.getChannelKey().equals(channelKey)) {
                        return channel;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches the channel title or its original name case-insensitively within one category; the
     * first match wins.
     */
    public Channel getChannelFromName(String channelName, String categoryId, Category.Type type) {
        channels.computeIfAbsent(type, k -> new HashMap<>());
        channels.get(type).computeIfAbsent(categoryId, k -> new ConcurrentHashMap<>());
        for (Channel channel : channels.get(type).get(categoryId).values()) {
            if ((channel.getTitle() != null && channel.getTitle().equalsIgnoreCase(channelName) || (channel.getOrginalChannelName() != null && channel.getOrginalChannelName().equalsIgnoreCase(channelName))) && channel.getCategoryId().equalsIgnoreCase(categoryId)) {
                return channel;
            }
        }
        return null;
    }


    /**
     * Only layouts that list this source id for new categories receive groups. Each layout's
     * resulting events are wrapped in one LayoutBatchEvent, and none is added when no events came
     * back.
     */
    protected void updateLayoutsWithNewCategories() {
        for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
            if (layout.getNewSourceCategories().contains(getSourceId())) {
                ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addGroupsToLayout(newCategories, layout, true, true, -1, false);
                if (events.size() > 0) {
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, null, null, layout.getLayoutId()));
                }
            }
        }
        // Cleared afterwards so the same categories are not added again on a later call.
        newCategories.clear();
    }

    public ArrayList<Category> getNewCategories() {
        return newCategories;
    }

    /**
     * Lists the channels the source manager reports as deleted, each with its group name. Channels
     * whose category cannot be found are skipped, but the header is still written.
     */
    protected void sendDeletedChannelsToLogger() {
        Logger logger = IPTVBoss.getLogger();
        ArrayList<Channel> channels = IPTVBoss.getSourceManager().getDeleledChannels(this);
        if (!channels.isEmpty()) {
            logger.write("Deleted Channels:");
            for (Channel chan : channels) {
                if (IPTVBoss.getSourceManager().getSource(chan.getSourceId()).getCategory(chan) != null) {
                    logger.write("    " + chan.getChannelname() + " from the group " + IPTVBoss.getSourceManager().getSource(chan.getSourceId()).getCategory(chan).getName() + " by your provider");
                }
            }
        }
    }

    /**
     * Same as the deleted listing, for the channels the source manager reports as added.
     */
    protected void sendAddedChannelsToLogger() {
        Logger logger = IPTVBoss.getLogger();
        ArrayList<Channel> channels = IPTVBoss.getSourceManager().getAddedChannels(this);
        if (!channels.isEmpty()) {
            logger.write("Added Channels:");
            for (Channel chan : channels) {
                if (IPTVBoss.getSourceManager().getSource(chan.getSourceId()).getCategory(chan) != null) {
                    logger.write("    " + chan.getChannelname() + " was added to the group " + IPTVBoss.getSourceManager().getSource(chan.getSourceId()).getCategory(chan).getName());
                }
            }
        }
    }

    public String getPrefix() {
        return prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public boolean isUseAsPrefix() {
        return useAsPrefix;
    }

    public void setUseAsPrefix(boolean b) {
        this.useAsPrefix = b;
    }
}
