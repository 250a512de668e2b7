/*
 * Holds one output layout: its export, cloud and EPG settings plus its own arrangement of groups
 * and channels, each kept in memory by category type. Every add, update or remove of a group or
 * channel changes the in-memory maps and then the matching database row. loadGroups and
 * loadChannels refill the maps from the database, and loadChannels ends by numbering channels
 * through the group list, so groups must be loaded first for their channels to get numbers.
 * updateChannels, updateNewCategories and removeEmptyLayoutGroups drop entries whose source data
 * the source or layout manager can no longer find. Two layouts are equal exactly when their
 * layoutId matches, and sorting puts enabled layouts first, then orders by order.
 */
package com.mivivia.layouts;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.enums.EpgComponent;
import com.mivivia.epg.enums.EpgSections;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.Source;
import com.mivivia.sources.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class Layout implements Serializable, Comparable<Layout> {
    private String name;
    /**
     * Maps each EPG section to its ordered component list. Both constructors fill TITLE,
     * DESCRIPTION and TO_REMOVE, and getComponents returns null for any other section until
     * updateEpgLayout puts one.
     */
    private HashMap<EpgSections, ArrayList<EpgComponent>> epgLayout = new HashMap<>();
    private boolean epgOverride;
    private boolean cloudSyncEnabled = true;
    private boolean uploadRawEPG = true;
    private boolean uploadZippedEPG = true;
    private String m3uFileName = "MergedList.m3u";
    private String epgFileName = "MergedEPG.xml";
    private String cloudFolder = "/";
    private String M3ULink = "";
    private String tinyURLM3ULink = "";
    private String EPGLink = "";
    private String tinyURLEPGLink = "";
    private String EPGGZLink = "";
    private String tinyURLEPGGZLink = "";
    private int daysToKeep;
    private boolean enabled = true;
    private int order;
    /**
     * Only returned by getOutputDirectory while useCustomOutputDirectory is true, so a value
     * stored here has no effect until that flag is set.
     */
    private String outputDirectory;
    private boolean useCustomOutputDirectory;
    private boolean outputLayoutEpg = false;
    private boolean M3UEnabled = true;
    private boolean XCEnabled = false;
    /**
     * The only value equals and hashCode look at, so it must stay unique among layouts.
     */
    private final int layoutId;
    /**
     * User ids for this layout. getEnabledUsers consults them only when more than one user exists,
     * and getEnabledUsersArray hands out this same list.
     */
    private ArrayList<Integer> enabledUsers = new ArrayList<>();
    private int startingChannelNumber;
    private ArrayList<Integer> newSourceCategories;

    /**
     * Three levels: category type, then group id, then channel id to channel. The inner
     * LinkedHashMap keeps channels in the order they were put, which is the database order after
     * loadChannels.
     */
    private final HashMap<Category.Type, HashMap<Integer, LinkedHashMap<Integer, LayoutChannel>>> channels = new HashMap<>();
    /**
     * Not final because loadGroups swaps in the database's whole map. Lookups by type call
     * computeIfAbsent first, so a type missing from that map reads as an empty list.
     */
    private HashMap<Category.Type, ArrayList<LayoutGroup>> groups = new HashMap<>();
    /**
     * Rebuilt on each assignChannelNumbers as custom number to channel. When two enabled channels
     * share a custom number, the later one in group order stays here.
     */
    private final HashMap<Integer, LayoutChannel> customChannelNumbers = new HashMap<>();
    /**
     * Ids already handed out. getNextLayoutGroupId skips any id listed here.
     */
    private final ArrayList<Integer> layoutsGroupIds = new ArrayList<>();
    /**
     * Refilled by loadChannels with the loaded channel ids, so getNextLayoutChannelId never hands
     * out an id already in the database.
     */
    private final ArrayList<Integer> layoutsChannelIds = new ArrayList<>();

    /**
     * Where the next id search starts. Ids below it are never searched again, even after their
     * group or channel is removed.
     */
    private int lastLayoutGroupIdUsed = 1;
    private int lastLayoutChannelIdUsed = 1;


    /**
     * Builds a new layout with default settings and the default EPG arrangement, with empty group
     * lists for LIVE, VOD and SERIES and an empty channel map for each category type.
     */
    public Layout(int layoutId, String name) {
        this.layoutId = layoutId;
        this.name = name;
        epgOverride = false;
        // All days, as the stored 0 is read by the other constructor.
        daysToKeep = -1;
        // Title components in display order: title, new tag, a line break, then the sports
        // subtitle.
        ArrayList<EpgComponent> titleComponents = new ArrayList<>();
        titleComponents.add(EpgComponent.TITLE);
        titleComponents.add(EpgComponent.NEW_TAG);
        titleComponents.add(EpgComponent.NEXT_LINE);
        titleComponents.add(EpgComponent.SUBTITLE_SPORTS);
        ArrayList<EpgComponent> descriptionComponents = new ArrayList<>();
        descriptionComponents.add(EpgComponent.SUBTITLE_NONSPORTS);
        descriptionComponents.add(EpgComponent.NEXT_LINE);
        descriptionComponents.add(EpgComponent.DESCRIPTION);

        // Components listed under TO_REMOVE, kept apart from the title and description lists.
        ArrayList<EpgComponent> tRemove = new ArrayList<>();
        tRemove.add(EpgComponent.DATE);
        tRemove.add(EpgComponent.SUBTITLE);
        tRemove.add(EpgComponent.AUDIO);
        tRemove.add(EpgComponent.CREDITS);
        tRemove.add(EpgComponent.PREVIOUSLY_SHOWN);
        tRemove.add(EpgComponent.RATING);
        tRemove.add(EpgComponent.LANGUAGE);
        tRemove.add(EpgComponent.ICON);
        tRemove.add(EpgComponent.SUBTITLES_TYPE);
        tRemove.add(EpgComponent.LENGTH);
        tRemove.add(EpgComponent.VIDEO);
        tRemove.add(EpgComponent.EPISODE_NUMBER);

        epgLayout.put(EpgSections.TITLE, titleComponents);
        epgLayout.put(EpgSections.DESCRIPTION, descriptionComponents);
        epgLayout.put(EpgSections.TO_REMOVE, tRemove);

        // Default is the output folder under the working directory, the same path
        // getOutputDirectory builds when no custom folder is used.
        outputDirectory = System.getProperty("user.dir") + "/output";
        groups.computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
        groups.computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
        groups.computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());
        // Creates a map for each type so updateChannels and removeChannel, which call
        // channels.get(type) with no null check, work on a new layout before any load.
        for (Category.Type type : Category.Type.values()) {
            channels.computeIfAbsent(type, k -> new HashMap<>());
        }
    }

    /**
     * Rebuilds a stored layout. The lists passed in are kept as references, not copies, so later
     * changes by the caller show up here.
     */
    public Layout(int layoutId, String name, boolean cloudSyncEnabled, boolean uploadRawEPG, boolean uploadZippedEPG,
                  String m3uFileName, String epgFileName, String cloudFolder, String M3ULink, String tinyURLM3ULink,
                  String EPGLink, String tinyURLEPGLink, String EPGGZLink, String tinyURLEPGGZLink,
                  boolean enabled, int order, String outputDirectory, boolean useCustomOutputDirectory, ArrayList<Integer> enabledUsers,
                  boolean outputLayoutEpg, int startingChannelNumber, ArrayList<Integer> newSourceCategories, boolean m3UEnabled, boolean xcEnabled,
                  int daysToKeep, boolean epgOverride, ArrayList<EpgComponent> title, ArrayList<EpgComponent> description, ArrayList<EpgComponent> toRemove) {
        this.name = name;
        M3UEnabled = m3UEnabled;
        XCEnabled = xcEnabled;
        this.cloudSyncEnabled = cloudSyncEnabled;
        this.uploadRawEPG = uploadRawEPG;
        this.uploadZippedEPG = uploadZippedEPG;
        this.m3uFileName = m3uFileName;
        this.epgFileName = epgFileName;
        this.outputDirectory = outputDirectory;
        this.useCustomOutputDirectory = useCustomOutputDirectory;
        this.cloudFolder = cloudFolder;
        this.M3ULink = M3ULink;
        this.tinyURLM3ULink = tinyURLM3ULink;
        this.EPGLink = EPGLink;
        this.tinyURLEPGLink = tinyURLEPGLink;
        this.EPGGZLink = EPGGZLink;
        this.tinyURLEPGGZLink = tinyURLEPGGZLink;
        this.enabled = enabled;
        this.order = order;
        this.layoutId = layoutId;
        this.enabledUsers = enabledUsers;
        this.outputLayoutEpg = outputLayoutEpg;
        this.startingChannelNumber = startingChannelNumber;
        this.newSourceCategories = newSourceCategories;
        // A stored 0 is read as -1. The setter does not apply this mapping.
        if (daysToKeep == 0) {
            this.daysToKeep = -1;
        } else {
            this.daysToKeep = daysToKeep;
        }

        this.epgOverride = epgOverride;

        epgLayout.put(EpgSections.TITLE, title);
        epgLayout.put(EpgSections.DESCRIPTION, description);
        epgLayout.put(EpgSections.TO_REMOVE, toRemove);

        // Unlike the other constructor this creates no per-type channel maps, so loadChannels must
        // run before updateChannels or removeChannel, which read channels.get(type) directly.
        groups.computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
        groups.computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
        groups.computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());
    }

    /**
     * Replaces all channels with the database's set for this layout, rebuilding the maps by type
     * and group, then renumbers.
     */
    public void loadChannels() {
        channels.clear();
        for (Category.Type type : Category.Type.values()) {
            channels.computeIfAbsent(type, k -> new HashMap<>());
        }

        // Reset so the id list matches exactly the channels now loaded.
        layoutsChannelIds.clear();
        for (LayoutChannel channel : IPTVBoss.getDatabase().getLayoutChannels(this)) {
            // A group's map is created when its first channel arrives, so groups with no channels
            // in the database get no entry here.
            channels.get(channel.getType()).computeIfAbsent(channel.getGroupId(), k -> new LinkedHashMap<>());
            channels.get(channel.getType()).get(channel.getGroupId()).put(channel.getId(), channel);
            layoutsChannelIds.add(channel.getId());
        }

        assignChannelNumbers();
    }

    /**
     * Removes, from memory and the database, every channel whose source channel the source manager
     * no longer returns.
     */
    public void updateChannels() {
        ArrayList<LayoutChannel> toRemove = new ArrayList<>();
        for (Category.Type type : Category.Type.values()) {
            for (LinkedHashMap<Integer, LayoutChannel> layoutChannels : channels.get(type).values()) {
                for (LayoutChannel layoutChannel : layoutChannels.values()) {
                    if (IPTVBoss.getSourceManager().getChannel(layoutChannel) == null) {
                        toRemove.add(layoutChannel);
                    }
                }
            }
        }

        // Removal runs after the scan because removing from a LinkedHashMap while iterating its
        // values would throw ConcurrentModificationException.
        for (LayoutChannel layoutChannel : toRemove) {
            removeChannel(layoutChannel);
        }
    }

    /**
     * Prunes each group's new-channel categories: a category is dropped when its source is gone or
     * when the source's category list no longer contains it, as judged by Category.equals.
     */
    public void updateNewCategories() {
        //take out categories that don't exist
        for (Category.Type type : Category.Type.values()) {
            groups.computeIfAbsent(type, k -> new ArrayList<>());
            for (LayoutGroup group : groups.get(type)) {
                List<Category> categoriesToRemove = new ArrayList<>();
                for (Category category : group.getNewChannelCategories()) {
                    if (IPTVBoss.getSourceManager().getSource(category.getSourceId()) != null) {
                        if (!IPTVBoss.getSourceManager().getSource(category.getSourceId()).getCategories().contains(category)) {
                            categoriesToRemove.add(category);
                        }
                    } else {
                        categoriesToRemove.add(category);
                    }
                }
                // Removed after the loop so the list is not changed while it is being iterated.
                group.getNewChannelCategories().removeAll(categoriesToRemove);
            }
        }
    }

    //-----------------------------------
    // Layout groups and channels section
    //-----------------------------------
    public void updateEpgLayout(EpgSections section, ArrayList<EpgComponent> components) {
        // Replaces the whole list for the section with the caller's list, not a copy.
        epgLayout.put(section, components);
    }

    /**
     * Removes groups that have no channels. A linked group is judged by the channels of the group
     * it points to in the other layout, and a plain group by its own channels here.
     */
    public void removeEmptyLayoutGroups() {
        for (Category.Type type : Category.Type.values()) {
            groups.computeIfAbsent(type, k -> new ArrayList<>());
            ArrayList<LayoutGroup> groupsToRemove = new ArrayList<>();
            for (LayoutGroup group : groups.get(type)) {
                if (group instanceof LinkedLayoutGroup) {
                    // The linked layout must exist, because its result is used without a null
                    // check.
                    Layout layout = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId());
                    LayoutGroup linkedGroup = layout.getLayoutGroup(((LinkedLayoutGroup) group).getLinkedGroupId());
                    if (linkedGroup == null || layout.getChannels(SelectionType.CATEGORY, linkedGroup.getGroupId(), linkedGroup.getType()) == null || layout.getChannels(SelectionType.CATEGORY, linkedGroup.getGroupId(), linkedGroup.getType()).size() == 0) {
                        groupsToRemove.add(group);
                    }
                } else {
                    if (getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType()).size() == 0) {
                        groupsToRemove.add(group);
                    }
                }
            }

            // Done after the scan for the same iteration reason; removeGroup also deletes each of
            // the group's channels and its database row.
            for (LayoutGroup group : groupsToRemove) {
                removeGroup(group);
            }
        }
    }

    /**
     * Replaces the map outright. Channel maps are not touched, so loadChannels is still needed for
     * numbering.
     */
    public void loadGroups() {
        groups = IPTVBoss.getDatabase().getLayoutGroups(this);
    }

    /**
     * Scans every list and filters on each group's own type, not on the map key. Returns a new
     * list holding the same group objects.
     */
    public ArrayList<LayoutGroup> getLayoutGroups(Category.Type type) {
        ArrayList<LayoutGroup> groups = new ArrayList();
        for (ArrayList<LayoutGroup> groupList : this.groups.values()) {
            for (LayoutGroup layoutGroup : groupList) {
                if (type.equals(layoutGroup.getType())) {
                    groups.add(layoutGroup);
                }
            }
        }
        return groups;
    }

    /**
     * Concatenates the lists in HashMap key order, which is not defined, so callers that need
     * order sort the result, as assignChannelNumbers does.
     */
    public ArrayList<LayoutGroup> getLayoutGroups() {
        ArrayList<LayoutGroup> groups = new ArrayList();
        for (ArrayList<LayoutGroup> groupList : this.groups.values()) {
            groups.addAll(groupList);
        }
        return groups;
    }

    /**
     * Returns the first group with this id, searching types in enum order, or null. As a side
     * effect an empty list is created for any missing type.
     */
    public LayoutGroup getLayoutGroup(int groupId) {
        for (Category.Type type : Category.Type.values()) {
            groups.computeIfAbsent(type, k -> new ArrayList<>());
            for (LayoutGroup group : groups.get(type)) {
                if (group.getGroupId() == groupId) {
                    return group;
                }
            }
        }
        return null;
    }

    /**
     * Case-sensitive exact name match within one type, first in list order, or null.
     */
    public LayoutGroup getLayoutGroupByName(String name, Category.Type type) {
        groups.computeIfAbsent(type, k -> new ArrayList<>());
        for (LayoutGroup group : groups.get(type)) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    public ArrayList<LayoutChannel> getChannels(SelectionType type, LayoutGroup group) {
        return getChannels(type, group.getGroupId(), group.getType());
    }

    /**
     * TOTAL ignores groupId and categoryType and gathers every channel. CATEGORY gathers one
     * group's channels. Any other selection type gives an empty list. The result is never null and
     * is a new list, so sorting it leaves the stored order alone.
     */
    public ArrayList<LayoutChannel> getChannels(SelectionType type, int groupId, Category.Type categoryType) {
        ArrayList<LayoutChannel> toReturn = new ArrayList<>();
        switch (type) {
            case TOTAL:
                //get all channels in this layout
                for (Category.Type catType : channels.keySet()) {
                    for (int groupIdKey : channels.get(catType).keySet()) {
                        toReturn.addAll(channels.get(catType).get(groupIdKey).values());
                    }
                }
                break;
            case CATEGORY:
                if (channels.get(categoryType) != null) {
                    if (channels.get(categoryType).get(groupId) != null) {
                        toReturn.addAll(channels.get(categoryType).get(groupId).values());
                    }
                }
                break;
            default:
                break;
        }
        return toReturn;
    }

    /**
     * Returns the live map for the group, creating empty entries if missing, so a caller's put
     * goes straight into this layout. updateChannel relies on this.
     */
    public LinkedHashMap<Integer, LayoutChannel> getHashMapChannels(Category.Type type, int groupId) {
        channels.computeIfAbsent(type, k -> new HashMap<>());
        channels.get(type).computeIfAbsent(groupId, k -> new LinkedHashMap<>());
        return channels.get(type).get(groupId);
    }

    /**
     * With exactly one user, that user is returned whatever enabledUsers holds. Otherwise ids with
     * no matching user are skipped: with users 1 and 2 and enabledUsers [2, 5], only user 2 comes
     * back.
     */
    public ArrayList<User> getEnabledUsers() {
        ArrayList<User> users = new ArrayList<>();
        ArrayList<User> dbUsers = IPTVBoss.getSourceManager().getUsers();
        if (dbUsers.size() == 1) {
            users.addAll(dbUsers);
        } else {
            for (int userId : enabledUsers) {
                User user = IPTVBoss.getSourceManager().getUser(userId);
                if (user != null) {
                    users.add(user);
                }
            }
        }
        return users;
    }

    public void removedEnabledUser(int userId) {
        // The cast picks remove(Object), removing the value rather than the index: for [7, 3],
        // removing 3 deletes the value 3. Only the first copy goes.
        enabledUsers.remove((Integer) userId);
    }

    public void addEnabledUser(int userId) {
        // No duplicate check, so adding an id twice stores it twice.
        enabledUsers.add(userId);
    }

    public ArrayList<Integer> getEnabledUsersArray() {
        return enabledUsers;
    }

    //-----------------------------------
    // Layout cloud syncing section
    //-----------------------------------
    public boolean isUploadRawEPG() {
        return uploadRawEPG;
    }

    public void setUploadRawEPG(boolean uploadRawEPG) {
        this.uploadRawEPG = uploadRawEPG;
    }

    public boolean isUploadZippedEPG() {
        return uploadZippedEPG;
    }

    public void setUploadZippedEPG(boolean uploadZippedEPG) {
        this.uploadZippedEPG = uploadZippedEPG;
    }

    public String getM3uFileName() {
        return m3uFileName;
    }

    public void setM3uFileName(String m3uFileName) {
        this.m3uFileName = m3uFileName;
    }

    public String getEpgFileName() {
        return epgFileName;
    }

    public void setEpgFileName(String epgFileName) {
        this.epgFileName = epgFileName;
    }

    public String getTinyURLM3ULink() {
        return tinyURLM3ULink;
    }

    public void setTinyURLM3ULink(String tinyURLM3ULink) {
        this.tinyURLM3ULink = tinyURLM3ULink;
    }

    public String getTinyURLEPGLink() {
        return tinyURLEPGLink;
    }

    public void setTinyURLEPGLink(String tinyURLEPGLink) {
        this.tinyURLEPGLink = tinyURLEPGLink;
    }

    public String getTinyURLEPGGZLink() {
        return tinyURLEPGGZLink;
    }

    public void setTinyURLEPGGZLink(String tinyURLEPGGZLink) {
        this.tinyURLEPGGZLink = tinyURLEPGGZLink;
    }

    public String getCloudFolder() {
        return cloudFolder;
    }

    public void setCloudFolder(String cloudFolder) {
        this.cloudFolder = cloudFolder;
    }

    public String getM3ULink() {
        return M3ULink;
    }

    public void setM3ULink(String m3ULink) {
        M3ULink = m3ULink;
    }

    public String getEPGLink() {
        return EPGLink;
    }

    public void setEPGLink(String EPGLink) {
        this.EPGLink = EPGLink;
    }

    public String getEPGGZLink() {
        return EPGGZLink;
    }

    public void setEPGGZLink(String EPGGZLink) {
        this.EPGGZLink = EPGGZLink;
    }


    //-----------------------------------
    // Layout General section
    //-----------------------------------

    public boolean isCloudSyncEnabled() {
        return cloudSyncEnabled;
    }

    public void setCloudSyncEnabled(boolean cloudSyncEnabled) {
        this.cloudSyncEnabled = cloudSyncEnabled;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public ArrayList<Source> getSources() {
        return IPTVBoss.getDatabase().getLayoutSources(this);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    @Override
    public int compareTo(Layout other) {
        if (isEnabled() == other.isEnabled()) {
            return getOrder() - other.getOrder();
        }
        Boolean chan1State = isEnabled();
        Boolean chan2State = other.isEnabled();
        return chan2State.compareTo(chan1State);
    }

    public String getOutputDirectory() {
        // Without the custom flag this ignores the stored folder and always builds the path from
        // the current working directory.
        return useCustomOutputDirectory ? outputDirectory : System.getProperty("user.dir") + "/output";
    }

    public void setOutputDirectory(String outputDirectory) {
        this.outputDirectory = outputDirectory;
    }

    public void setUseCustomOutputDirectory(boolean useCustomOutputDirectory) {
        this.useCustomOutputDirectory = useCustomOutputDirectory;
    }

    public boolean isUseCustomOutputDirectory() {
        return useCustomOutputDirectory;
    }

    //unique layout id
    public int getLayoutId() {
        return layoutId;
    }

    public boolean isOutputLayoutEpg() { return outputLayoutEpg; }

    public void setOutputLayoutEpg(boolean outputLayoutEpg) { this.outputLayoutEpg = outputLayoutEpg; }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Layout)) {
            return false;
        }

        Layout other = (Layout) obj;
        return this.getLayoutId() == other.getLayoutId();
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(layoutId);
    }

    /**
     * Sorts groups, then each group's channels, into one list. Enabled channels with a custom
     * number keep it. The rest are numbered upward from startingChannelNumber, skipping numbers
     * that custom channels hold. Disabled channels get no new number.
     */
    public void assignChannelNumbers() {
        int count = startingChannelNumber;
        customChannelNumbers.clear();
        ArrayList<LayoutChannel> layoutChannels = new ArrayList<>();
        ArrayList<LayoutGroup> groups = getLayoutGroups();
        groups.sort(LayoutGroup.LayoutGroupOrderComparator);

        for (LayoutGroup group : groups) {
            ArrayList<LayoutChannel> groupChannels;
            if (group instanceof LinkedLayoutGroup) {
                // A linked group takes its channels from the other layout. The list holds those
                // same objects, so setChannelNumber below changes channels stored in that layout
                // too.
                groupChannels = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId()).getChannels(SelectionType.CATEGORY, ((LinkedLayoutGroup) group).getLinkedGroupId(), group.getType());
            } else {
                groupChannels = getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType());
            }
            groupChannels.sort(LayoutGroup.LayoutChannelOrderComparator);
            layoutChannels.addAll(groupChannels);
        }

        // Custom numbers are all collected before any sequential number is handed out, so the skip
        // check sees custom channels from later groups as well.
        for (LayoutChannel channel : layoutChannels) {
            if (channel.isEnabled()) {
                if (channel.getCustomChannelNumber() != -1) {
                    customChannelNumbers.put(channel.getCustomChannelNumber(), channel);
                    channel.setChannelNumber(channel.getCustomChannelNumber());
                }
            }
        }

        // Example: start 100, a custom channel at 101, plain channels A, B, C gives A 100, B 102
        // (101 skipped), C 103.
        for (LayoutChannel channel : layoutChannels) {
            if (channel.isEnabled()) {
                if (channel.getCustomChannelNumber() == -1) {
                    while (getCustomChannelNumbers().get(count) != null) { // skip numbers already taken by custom channel numbers
                        count++;
                    }
                    channel.setChannelNumber(count);
                    count += 1;
                }
            }
        }
    }

    public HashMap<Integer, LayoutChannel> getCustomChannelNumbers() {
        return customChannelNumbers;
    }

    public int getStartingChannelNumber() {
        return startingChannelNumber;
    }

    public void setStartingChannelNumber(int startingChannelNumber) {
        this.startingChannelNumber = startingChannelNumber;
    }

    public ArrayList<Integer> getNewSourceCategories() {
        return newSourceCategories;
    }

    public void setNewSourceCategories(ArrayList<Integer> newSourceCategories) {
        this.newSourceCategories = newSourceCategories;
    }

    /**
     * Searches upward from the last id used for the first id not yet listed, records it and
     * returns it. With the last id 1 and ids [1, 2] taken, this returns 3 and sets the last id to
     * 3.
     */
    public int getNextLayoutGroupId() {
        for (int i = lastLayoutGroupIdUsed; i < Integer.MAX_VALUE; i++) {
            if (!layoutsGroupIds.contains(i)) {
                lastLayoutGroupIdUsed = i;
                break;
            }
        }
        layoutsGroupIds.add(lastLayoutGroupIdUsed);
        return lastLayoutGroupIdUsed;
    }

    /**
     * Same search as for group ids, over channel ids. The id is recorded here, which is why
     * addNewChannel does not record it.
     */
    public int getNextLayoutChannelId() {
        for (int i = lastLayoutChannelIdUsed; i < Integer.MAX_VALUE; i++) {
            if (!layoutsChannelIds.contains(i)) {
                lastLayoutChannelIdUsed = i;
                break;
            }
        }
        layoutsChannelIds.add(lastLayoutChannelIdUsed);
        return lastLayoutChannelIdUsed;
    }

    /**
     * The channel's type and group maps must already exist, because get is used without a null
     * check. The memory entry goes first, then the database row.
     */
    public void removeChannel(LayoutChannel channel) {
        channels.get(channel.getType()).get(channel.getGroupId()).remove(channel.getId());
        IPTVBoss.getDatabase().removeLayoutChannel(channel);
    }

    /**
     * Creates the type and group maps if missing. A channel whose id already exists in the group
     * replaces the old entry before the database insert.
     */
    public void addNewChannel(LayoutChannel channel) {
        channels.computeIfAbsent(channel.getType(), k -> new LinkedHashMap<>());
        channels.get(channel.getType()).computeIfAbsent(channel.getGroupId(), k -> new LinkedHashMap<>());
        channels.get(channel.getType()).get(channel.getGroupId()).put(channel.getId(), channel);
        IPTVBoss.getDatabase().addNewLayoutChannel(channel);
    }

    public void addNewLayoutGroup(LayoutGroup group) {
        // Creates the list for the group's type if it is missing.
        groups.computeIfAbsent(group.getType(), k -> new ArrayList<>()).add(group);
        IPTVBoss.getDatabase().addNewLayoutGroup(group);
    }

    /**
     * Deletes the group's channels first, then the group. getChannels returns a copy, so
     * removeChannel can change the map while this loop runs.
     */
    public void removeGroup(LayoutGroup group) {
        for (LayoutChannel channel : getChannels(SelectionType.CATEGORY, group)) {
            removeChannel(channel);
        }

        groups.get(group.getType()).remove(group);
        IPTVBoss.getDatabase().removeLayoutGroup(group);
    }

    public void updateChannel(LayoutChannel chan) {
        // Stores the channel under its current type and group and id, replacing any entry with
        // that id there, then writes it to the database.
        getHashMapChannels(chan.getType(), chan.getGroupId()).put(chan.getId(), chan);
        IPTVBoss.getDatabase().updateLayoutChannel(chan);
    }

    /**
     * The live id list, not a copy.
     */
    public ArrayList<Integer> getLayoutGroupIds() {
        return layoutsGroupIds;
    }

    public boolean isM3UEnabled() {
        return M3UEnabled;
    }

    public void setM3UEnabled(boolean m3UEnabled) {
        M3UEnabled = m3UEnabled;
    }

    public boolean isXCEnabled() {
        return XCEnabled;
    }

    public void setXCEnabled(boolean XCEnabled) {
        this.XCEnabled = XCEnabled;
    }

    /**
     * Collects channels from this layout's own groups whose channel key, source id and category id
     * all match; the category id is compared with equals. It can return several channels or none.
     */
    public ArrayList<LayoutChannel> getMatchingLayoutChannels(Channel channel, String conversionCategory) {
        ArrayList<LayoutChannel> layoutChannels = new ArrayList<>();
        for (LayoutGroup layoutGroup : getLayoutGroups()) {
            for (LayoutChannel layoutChannel : getChannels(SelectionType.CATEGORY, layoutGroup)) {
                if (layoutChannel.getChannelKey().equals(channel.getChannelKey())
                        && layoutChannel.getSourceId() == channel.getSourceId()
                        && layoutChannel.getCategoryId().equals(conversionCategory)) {
                    layoutChannels.add(layoutChannel);
                }
            }
        }

        return layoutChannels;
    }

    public int getDaysToKeep() {
        return daysToKeep;
    }

    public void setDaysToKeep(int daysToKeep) {
        this.daysToKeep = daysToKeep;
    }

    public ArrayList<EpgComponent> getComponents(EpgSections section) {
        // The stored list itself, so changes by the caller alter this layout's EPG arrangement.
        return epgLayout.get(section);
    }

    public boolean isEpgOverride() {
        return epgOverride;
    }

    public void setEpgOverride(boolean epgOverride) {
        this.epgOverride = epgOverride;
    }
}
