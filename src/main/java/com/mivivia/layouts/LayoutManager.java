/*
 * Holds the application's layouts in memory, keeps them in step with the database, and turns
 * requests to add whole sources, categories, channels or other layouts' groups into lists of
 * IPTVBossEvent objects. The add methods only build events. Group and channel orders are computed
 * from the layout's current state. When an insert index is given, modify events that push existing
 * orders down come before the add events in the list. addGroupsToLayout feeds addChannelsToLayout,
 * and addLayoutGroupsToLayout feeds addLayoutChannelsToLayout, each passing the id of the group it
 * found or of its pending add event. Layout ids are reserved in layoutsIds.
 */
package com.mivivia.layouts;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.enums.EpgSections;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.events.layout.channel.AddLayoutChannelEvent;
import com.mivivia.events.layout.channel.LayoutChannelComponent;
import com.mivivia.events.layout.channel.LayoutChannelModifyEvent;
import com.mivivia.events.layout.group.AddLayoutGroupEvent;
import com.mivivia.events.layout.group.LayoutGroupComponent;
import com.mivivia.events.layout.group.LayoutGroupModifyEvent;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.Source;
import com.mivivia.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class LayoutManager {
    private final ArrayList<Layout> layouts = new ArrayList<>();
    /**
     * Counts the groups created by addGroupsToLayout since the last resetGroupsDroppedIn;
     * addLayoutGroupsToLayout does not add to it.
     */
    private int groupsDroppedIn = 0;

    /**
     * Ids already taken: those of layouts registered through addLayout and those handed out by
     * getNextLayoutId. removeLayout leaves ids here, so they are not handed out again.
     */
    private final ArrayList<Integer> layoutsIds = new ArrayList<>();
    /**
     * Where getNextLayoutId starts its search; ids below it are not checked again.
     */
    private int lastLayoutIdUsed = 0;

    /**
     * Orders layout channels by the EPG assigned to their source channels. Channels with no EPG
     * source come before those with one. Among channels with one, custom sources come first, and
     * differing sources then follow EpgSource's own order. Within the same source, or with no
     * source on either side, channels with a logo come before those without, since false sorts
     * before true for the empty-logo flags. Remaining ties fall back to the channel name compared
     * in upper case.
     */
    public static Comparator<LayoutChannel> AssignedEPGComparator = (layoutChan1, layoutChan2) -> {
        Channel chan1 = IPTVBoss.getSourceManager().getChannel(layoutChan1);
        Channel chan2 = IPTVBoss.getSourceManager().getChannel(layoutChan2);
        EpgSource sourceOne = IPTVBoss.getEpgManger().getSourceById(chan1.getEpgSourceId());
        EpgSource sourceTwo = IPTVBoss.getEpgManger().getSourceById(chan2.getEpgSourceId());

        Boolean source1 = sourceOne != null;
        Boolean source2 = sourceTwo != null;
        Boolean logo1 = chan1.getTvglogo().isEmpty();
        Boolean logo2 = chan2.getTvglogo().isEmpty();

        // Two null sources also count as the same source here, so two unassigned channels with
        // equal logo state are ordered by name.
        if (source1 == source2 && logo1 == logo2 && sourceOne == sourceTwo) {
            return chan1.getChannelname().toUpperCase().compareTo(chan2.getChannelname().toUpperCase());
        }

        if (source1 == source2) {
            if (source1) {
                if (sourceOne.isCustom() != sourceTwo.isCustom()) {
                    // The arguments are swapped so that a custom source sorts first: custom one
                    // and non-custom two gives compare(false, true), which is negative.
                    return Boolean.compare(sourceTwo.isCustom(), sourceOne.isCustom());
                }

                return (sourceOne == sourceTwo) ? logo1.compareTo(logo2) : sourceOne.compareTo(sourceTwo);
            }
            return logo1.compareTo(logo2);
        }
        // Only one side has a source here. false sorts first, so the channel without an EPG source
        // comes first.
        return source1.compareTo(source2);
    };


    /**
     * Registers a layout loaded from storage and reserves its id. With exactly one user and no
     * enabled users, that user is enabled and the layout is saved again.
     */
    public void addLayout(Layout layout) {
        layouts.add(layout);
        layoutsIds.add(layout.getLayoutId());

        // Done on each registration for the layout's groups table, whose name ends in the layout
        // id, with the column autoepg, type BOOLEAN and value false.
        IPTVBoss.getDatabase().updateTable("LAYOUTGROUPS" + layout.getLayoutId(), "autoepg", "BOOLEAN", "false");

        if (IPTVBoss.getSourceManager().getUsers().size() == 1) {
            if (layout.getEnabledUsersArray().size() < 1) {
                layout.addEnabledUser(IPTVBoss.getSourceManager().getUsers().get(0).getUserNumber());
                IPTVBoss.getDatabase().updateLayout(layout);
            }
        }
    }

    /**
     * Registers a layout created at run time. Its id is not added to layoutsIds here; ids from
     * getNextLayoutId are already reserved there. The single-user rule of addLayout is applied
     * before the row is inserted, then the layout's group and channel tables are created and the
     * layouts pane is refreshed.
     */
    public void addNewLayout(Layout layout) {
        layouts.add(layout);

        if (IPTVBoss.getSourceManager().getUsers().size() == 1 && layout.getEnabledUsersArray().isEmpty()) {
            layout.addEnabledUser(IPTVBoss.getSourceManager().getUsers().get(0).getUserNumber());
        }
        IPTVBoss.getDatabase().addNewLayout(layout);
        IPTVBoss.getDatabase().createLayoutGroupsTable(layout);
        IPTVBoss.getDatabase().createLayoutChannelsTable(layout);
        IPTVBoss.getLayoutsGUIPane().updateLayoutsListView(null);
        IPTVBoss.getLayoutsGUIPane().update();
    }

    /**
     * Drops the layout from memory and from the database; its id stays reserved in layoutsIds.
     */
    public void removeLayout(Layout layout) {
        layouts.remove(layout);
        IPTVBoss.getDatabase().removeLayout(layout);
    }

    /**
     * Sorts the manager's own list in place by Layout's natural order and returns that same list,
     * so a caller changing it changes the manager's layouts.
     */
    public ArrayList<Layout> getLayouts() {
        Collections.sort(layouts);
        return layouts;
    }

    /**
     * Linear search by id; returns null when no layout has it.
     */
    public Layout getLayout(int id) {
        for (Layout layout : layouts) {
            if (layout.getLayoutId() == id) {
                return layout;
            }
        }
        return null;
    }

    /**
     * Builds a layout with a fresh id and the given name, which also names its .m3u and .xml
     * files. The other settings come from the given layout, with the enabled users and new-source
     * categories put into new lists.
     */
    public void copyLayout(String name, Layout layout) {
        Layout copy = new Layout(getNextLayoutId(), name, layout.isCloudSyncEnabled(), layout.isUploadRawEPG(), layout.isUploadZippedEPG(),
                name + ".m3u", name + ".xml", layout.getCloudFolder(), layout.getM3ULink(), layout.getTinyURLM3ULink(),
                layout.getEPGLink(), layout.getTinyURLEPGLink(), layout.getEPGGZLink(), layout.getTinyURLEPGGZLink(),
                layout.isEnabled(), layout.getOrder(), layout.getOutputDirectory(), layout.isUseCustomOutputDirectory(),
                new ArrayList<>(layout.getEnabledUsersArray()), layout.isOutputLayoutEpg(), layout.getStartingChannelNumber(), new ArrayList<>(layout.getNewSourceCategories()),
                layout.isM3UEnabled(), layout.isXCEnabled(), layout.getDaysToKeep(), layout.isEpgOverride(), layout.getComponents(EpgSections.TITLE),
                layout.getComponents(EpgSections.DESCRIPTION), layout.getComponents(EpgSections.TO_REMOVE));

        // The copy is registered and its tables created before groups and channels are copied into
        // it; its channel maps are made as the database load makes them.
        addNewLayout(copy);
        copy.loadChannels();
        copyChannelstoLayout(layout, copy);
    }

    /**
     * Copies groups and channels straight into the copy rather than through events. Each group
     * gets a new id from the copy. A linked group keeps its link to the same layout and group but
     * gets no channels. A plain group is followed by new layout channels that keep key, source,
     * order, enabled state, custom number, type and category, but point at the new group id.
     */
    private void copyChannelstoLayout(Layout layout, Layout copy) {
        for (LayoutGroup lg : layout.getLayoutGroups()) {
            if (lg instanceof LinkedLayoutGroup) {
                LayoutGroup copyGroup = new LinkedLayoutGroup(copy.getNextLayoutGroupId(), lg.getName(), copy.getLayoutId(), lg.getOrder(),
                        lg.isEnabled(), new ArrayList<>(lg.getNewChannelCategories()), lg.getType(), lg.isAutoChannelEPG(),
                        ((LinkedLayoutGroup) lg).getLinkedLayoutId(), ((LinkedLayoutGroup) lg).getLinkedGroupId());
                copy.addNewLayoutGroup(copyGroup);
            } else {
                LayoutGroup copyGroup = new LayoutGroup(copy.getNextLayoutGroupId(), lg.getName(), copy.getLayoutId(), lg.getOrder(),
                        lg.isEnabled(), new ArrayList<>(lg.getNewChannelCategories()), lg.getType(), lg.isAutoChannelEPG());
                copy.addNewLayoutGroup(copyGroup);
                for (LayoutChannel lc : layout.getChannels(SelectionType.CATEGORY, lg.getGroupId(), lg.getType())) {
                    copy.addNewChannel(new LayoutChannel(copy.getNextLayoutChannelId(), copy.getLayoutId(), lc.getChannelKey(),
                            lc.getSourceId(), copyGroup.getGroupId(), lc.getOrder(), lc.isEnabled(), lc.getCustomChannelNumber(), lc.getType(), lc.getCategoryId()));
                }
            }
        }
    }

    /**
     * Gathers every included category of the source, across all the category lists in its map,
     * sorts them by M3U order and hands them to addGroupsToLayout with the same options.
     */
    public ArrayList<IPTVBossEvent> addSourceToLayout(Source source, Layout layout, boolean linkNewChannels, boolean dontAllowCopies, int index, boolean alphabetize) {
        ArrayList<Category> categories = new ArrayList<>();
        for (ArrayList<Category> types : source.getCategoriesHashMap().values()) {
            for (Category category : types) {
                if (category.isIncluded()) {
                    categories.add(category);
                }
            }
        }
        categories.sort(Category.M3UCategoryOrderComparator);
        return addGroupsToLayout(categories, layout, linkNewChannels, dontAllowCopies, index, alphabetize);
    }

    /**
     * Builds events that add one group for each category whose name and type are not yet in the
     * layout, followed by events adding that category's channels. With index -1 new groups are
     * appended, e.g. 4 existing groups gives orders 5, 6 and so on; otherwise they take index,
     * index + 1 and so on. Lookups use the layout's current groups; events already in the returned
     * list are not seen.
     */
    public ArrayList<IPTVBossEvent> addGroupsToLayout(ArrayList<Category> categories, Layout layout, boolean linkNewCannels,
                                                      boolean dontAllowCopies, int index, boolean alphabetize) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ArrayList<LayoutGroup> groups = layout.getLayoutGroups();
        int count;
        if (index == -1) {
            count = groups.size() + 1;
        } else {
            // Only categories that will create a group count toward the shift.
            int importSize = 0;
            for (Category category : categories) {
                if (layout.getLayoutGroupByName(category.getName(), category.getType()) == null) {
                    importSize++;
                }
            }
            count = 0;
            // Groups ordered at or after index move down by the number of new groups, e.g. with
            // index 2 and three new categories, orders 2 and 3 become 5 and 6 and the new groups
            // take orders 2, 3 and 4. These are only events; nothing is changed until they are applied.
            for (LayoutGroup layoutGroup : groups) {
                if (layoutGroup.getOrder() >= index) {
                    HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                    String[] values = Utils.getArrayValues(Integer.toString(layoutGroup.getOrder()), Integer.toString(layoutGroup.getOrder() + importSize));
                    toChange.put(LayoutGroupComponent.ORDER, values);
                    events.add(new LayoutGroupModifyEvent(layoutGroup, toChange, null));
                }
            }
        }

        for (Category category : categories) {
            LayoutGroup layoutGroup = layout.getLayoutGroupByName(category.getName(), category.getType());
            int groupId = -1;
            if (layoutGroup == null) {
                // The new group's category list holds this category only when linkNewCannels is
                // set; otherwise it is empty.
                ArrayList<Category> cates = new ArrayList<>();
                if (linkNewCannels) {
                    cates.add(category);
                }

                int order;
                if (index == -1) {
                    order = count;
                } else {
                    order = index + count;
                }

                AddLayoutGroupEvent layoutGroupEvent = new AddLayoutGroupEvent(category.getName(), layout, order, new ArrayList<>(),
                        new ArrayList<>(), -1, -1, cates, category.getType(), false);
                // The pending group's id is taken from the event so that channel events can refer
                // to a group that does not exist until the events are applied.
                groupId = layoutGroupEvent.getId();
                events.add(layoutGroupEvent);
                groupsDroppedIn += 1;
                count++;
            } else {
                // An existing linked group leaves groupId at -1, so no channels are added to it.
                // For a plain group, the category is added to its new channel categories at once,
                // not by event, and only when it is not already there.
                if (!(layoutGroup instanceof LinkedLayoutGroup)) {
                    if (linkNewCannels) {
                        if (!layoutGroup.getNewChannelCategories().contains(category)) {
                            layoutGroup.getNewChannelCategories().add(category);
                        }
                    }
                    groupId = layoutGroup.getGroupId();
                }
            }
            if (groupId != -1) {
                events.addAll(addChannelsToLayout(groupId, category, IPTVBoss.getSourceManager().getSource(category.getSourceId()),
                        layout, dontAllowCopies, category.getType(), alphabetize));
            }
        }
        return events;
    }

    /**
     * Builds add events for the category's channels in the source, keeping only channels whose
     * type matches the group's, sorted by natural order when alphabetize is set and by M3U order
     * otherwise. New orders continue after the group's current channels, e.g. 3 channels gives 4,
     * 5 and so on. When the layout has no group with groupId, orders start at 0 and nothing is
     * checked for copies.
     */
    public ArrayList<IPTVBossEvent> addChannelsToLayout(int groupId, Category category, Source source, Layout layout,
                                                        boolean dontAllowCopies, Category.Type groupType, boolean alphabetize) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();

        ArrayList<Channel> channels = removeOffendingChannels(source.getChannels(SelectionType.CATEGORY, category.getId(), category.getType()), groupType);
        if (alphabetize) {
            Collections.sort(channels);
        } else {
            channels.sort(Category.M3UChannelOrderComparator);
        }

        int count = 0;

        ArrayList<Channel> alreadyExists = new ArrayList<>();
        LayoutGroup group = layout.getLayoutGroup(groupId);
        if (group != null) {
            ArrayList<LayoutChannel> chans = layout.getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType());
            count = chans.size() + 1;

            // Copies are judged on the source channels behind the layout channels, matched with
            // contains.
            if (dontAllowCopies) {
                for (LayoutChannel channel : chans) {
                    alreadyExists.add(IPTVBoss.getSourceManager().getChannel(channel));
                }
            }
        }

        // A null group is not an instance, so channels are still added when the group is not
        // found; a linked group gets none.
        if (!(group instanceof LinkedLayoutGroup)) {
            for (Channel channel : channels) {
                if (dontAllowCopies) {
                    if (!alreadyExists.contains(channel)) {
                        events.add(new AddLayoutChannelEvent(channel, layout, groupId, count, channel.getType()));
                        count++;
                    }
                } else {
                    events.add(new AddLayoutChannelEvent(channel, layout, groupId, count, channel.getType()));
                    count++;
                }
            }
        }
        return events;
    }

    /**
     * Like the category version, but for a given channel list and an insert position. Each order
     * is index + count: with an index, count starts at 0; with -1, count is set so that the orders
     * follow the existing channels.
     */
    public ArrayList<IPTVBossEvent> addChannelsToLayout(int groupId, ArrayList<Channel> channs, Layout layout, boolean dontAllowCopies,
                                                        int index, Category.Type groupType, boolean alphabetize) {

        ArrayList<Channel> channels = removeOffendingChannels(channs, groupType);
        if (alphabetize) {
            Collections.sort(channels);
        } else {
            channels.sort(Category.M3UChannelOrderComparator);
        }

        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        int count = 0;
        // Filled only when the group is found. So with dontAllowCopies and no such group no
        // channel is added, and without dontAllowCopies orders start at index.
        ArrayList<Channel> nonDupes = new ArrayList<>();
        LayoutGroup group = layout.getLayoutGroup(groupId);
        if (group != null) {
            ArrayList<LayoutChannel> chans = layout.getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType());

            int importSize;
            if (dontAllowCopies) {
                ArrayList<Channel> alreadyExists = new ArrayList<>();
                for (LayoutChannel channel : chans) {
                    alreadyExists.add(IPTVBoss.getSourceManager().getChannel(channel));
                }

                for (Channel channel : channels) {
                    if (!alreadyExists.contains(channel)) {
                        nonDupes.add(channel);
                    }
                }
                // importSize is how far channels at or after index move, so it counts only the
                // channels that will be added.
                importSize = nonDupes.size();
            } else {
                importSize = channels.size();
            }


            // With an index, channels ordered at or after it move down by importSize and new channels
            // take index, index + 1 and so on. With -1 and 5 existing channels, count is 7 and the
            // first new order is -1 + 7 = 6.
            if (index != -1) {
                for (LayoutChannel channel : chans) {
                    if (channel.getOrder() >= index) {
                        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                        String[] values = Utils.getArrayValues(Integer.toString(channel.getOrder()), Integer.toString(channel.getOrder() + importSize));
                        toChange.put(LayoutChannelComponent.ORDER, values);
                        events.add(new LayoutChannelModifyEvent(channel, toChange));
                    }
                }
            } else {
                count = chans.size() + 2;
            }
        }


        // A linked group gets no add events, though the order shift events above are still
        // returned.
        if (!(group instanceof LinkedLayoutGroup)) {
            if (dontAllowCopies) {
                for (Channel channel : nonDupes) {
                    events.add(new AddLayoutChannelEvent(channel, layout, groupId, index + count, channel.getType()));
                    count++;
                }
            } else {
                for (Channel channel : channels) {
                    events.add(new AddLayoutChannelEvent(channel, layout, groupId, index + count, channel.getType()));
                    count++;
                }
            }
        }
        return events;
    }

    /**
     * Passes all of fromLayout's groups on; the linked ones are skipped there.
     */
    public ArrayList<IPTVBossEvent> addLayoutToLayout(Layout fromLayout, Layout toLayout, boolean linked, boolean dontAllowCopies) {
        ArrayList<LayoutGroup> layoutGroups = fromLayout.getLayoutGroups();
        return addLayoutGroupsToLayout(layoutGroups, toLayout, linked, dontAllowCopies);
    }

    /**
     * Builds events that copy plain groups into the layout, matching them by name and type. Linked
     * source groups are skipped. A missing group is added at the end. With linked set, it becomes
     * a group pointing at the source's layout id and group id, with no categories and no channels.
     * Otherwise it is an unlinked group carrying the source's new channel categories and auto EPG
     * flag, then filled by addLayoutChannelsToLayout.
     */
    public ArrayList<IPTVBossEvent> addLayoutGroupsToLayout(ArrayList<LayoutGroup> layoutGroups, Layout layout, boolean linked,
                                                            boolean dontAllowCopies) {

        // New groups are appended after the layout's groups, e.g. 4 groups gives order 5 for the
        // first.
        int count = layout.getLayoutGroups().size() + 1;
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutGroup fromLayoutGroup : layoutGroups) {
            Category.Type type = fromLayoutGroup.getType();
            if (!(fromLayoutGroup instanceof LinkedLayoutGroup)) {

                LayoutGroup layoutGroup = layout.getLayoutGroupByName(fromLayoutGroup.getName(), fromLayoutGroup.getType());
                int groupId = -1;

                if (layoutGroup == null) {
                    AddLayoutGroupEvent layoutGroupEvent;
                    if (linked) {
                        layoutGroupEvent = new AddLayoutGroupEvent(fromLayoutGroup.getName(), layout, count, new ArrayList<>(),
                                new ArrayList<>(), fromLayoutGroup.getLayoutId(), fromLayoutGroup.getGroupId(), null,
                                fromLayoutGroup.getType(), fromLayoutGroup.isAutoChannelEPG());
                    } else {
                        layoutGroupEvent = new AddLayoutGroupEvent(fromLayoutGroup.getName(), layout, count, new ArrayList<>(),
                                new ArrayList<>(), -1, -1,
                                fromLayoutGroup.getNewChannelCategories(), fromLayoutGroup.getType(), fromLayoutGroup.isAutoChannelEPG());
                    }
                    groupId = layoutGroupEvent.getId();
                    events.add(layoutGroupEvent);
                    count++;
                } else {
                    // When linking, an existing group of the same name is left as it is and gets
                    // no channels.
                    if (!linked) {
                        groupId = layoutGroup.getGroupId();
                    }
                }
                if (groupId != -1) {
                    if (!linked) {
                        events.addAll(addLayoutChannelsToLayout(groupId, fromLayoutGroup, layout, dontAllowCopies, type));
                    }
                }
            }
        }
        return events;
    }

    /**
     * Copies the channels of a group in another layout, fetched through the manager by the group's
     * layout id. It keeps only channels whose source channel type matches and orders them with
     * LayoutChannelOrderComparatorWithGroup. Orders continue after the target group's channels, or
     * start at 0 when the layout has no group with groupId. Copy checks compare the source
     * channels behind both sides.
     */
    public ArrayList<IPTVBossEvent> addLayoutChannelsToLayout(int groupId, LayoutGroup fromLayoutGroup, Layout toLayout,
                                                              boolean dontAllowCopies, Category.Type groupType) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ArrayList<LayoutChannel> channels = removeOffendingLayoutChannels(IPTVBoss.getLayoutManager().getLayout(fromLayoutGroup.getLayoutId())
                .getChannels(SelectionType.CATEGORY, fromLayoutGroup.getGroupId(), fromLayoutGroup.getType()), groupType);
        channels.sort(LayoutGroup.LayoutChannelOrderComparatorWithGroup);

        ArrayList<Channel> alreadyExists = new ArrayList<>();

        int count = 0;
        LayoutGroup group = toLayout.getLayoutGroup(groupId);
        if (group != null) {
            ArrayList<LayoutChannel> chans = toLayout.getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType());
            count = chans.size() + 1;

            if (dontAllowCopies) {
                for (LayoutChannel channel : chans) {
                    alreadyExists.add(IPTVBoss.getSourceManager().getChannel(channel));
                }
            }
        }

        for (LayoutChannel channel : channels) {
            if (dontAllowCopies) {
                if (!alreadyExists.contains(IPTVBoss.getSourceManager().getChannel(channel))) {
                    events.add(new AddLayoutChannelEvent(channel, toLayout, groupId, count, channel.getType()));
                    count++;
                }
            } else {
                events.add(new AddLayoutChannelEvent(channel, toLayout, groupId, count, channel.getType()));
                count++;
            }
        }
        return events;
    }

    /**
     * Layout channel counterpart of the Channel-list addChannelsToLayout, with the same order and
     * shift rules. Here a linked target group produces no events at all, not even order shifts.
     */
    public ArrayList<IPTVBossEvent> addLayoutChannelsToLayout(int groupId, ArrayList<LayoutChannel> channs, Layout layout,
                                                              boolean dontAllowCopies, int index, Category.Type groupType) {

        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        int count = 0;
        ArrayList<LayoutChannel> nonDupes = new ArrayList<>();
        ArrayList<LayoutChannel> channels = removeOffendingLayoutChannels(channs, groupType);

        LayoutGroup group = layout.getLayoutGroup(groupId);
        if (!(group instanceof LinkedLayoutGroup)) {
            if (group != null) {
                ArrayList<LayoutChannel> chans = layout.getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType());

                int importSize;
                if (dontAllowCopies) {
                    ArrayList<Channel> alreadyExists = new ArrayList<>();
                    for (LayoutChannel channel : chans) {
                        alreadyExists.add(IPTVBoss.getSourceManager().getChannel(channel));
                    }


                    for (LayoutChannel channel : channels) {
                        if (!alreadyExists.contains(IPTVBoss.getSourceManager().getChannel(channel))) {
                            nonDupes.add(channel);
                        }
                    }
                    importSize = nonDupes.size();
                } else {
                    importSize = channels.size();
                }

                if (index != -1) {
                    for (LayoutChannel channel : chans) {
                        if (channel.getOrder() >= index) {
                            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                            String[] values = Utils.getArrayValues(Integer.toString(channel.getOrder()), Integer.toString(channel.getOrder() + importSize));
                            toChange.put(LayoutChannelComponent.ORDER, values);
                            events.add(new LayoutChannelModifyEvent(channel, toChange));
                        }
                    }
                } else {
                    count = chans.size() + 2;
                }
            }

            if (dontAllowCopies) {
                for (LayoutChannel channel : nonDupes) {
                    events.add(new AddLayoutChannelEvent(channel, layout, groupId, index + count, channel.getType()));
                    count++;
                }
            } else {
                for (LayoutChannel channel : channels) {
                    events.add(new AddLayoutChannelEvent(channel, layout, groupId, index + count, channel.getType()));
                    count++;
                }
            }
        }
        return events;
    }

    /**
     * Returns a new list of the layout channels whose source channel type equals groupType; the
     * input list is not changed.
     */
    private ArrayList<LayoutChannel> removeOffendingLayoutChannels(ArrayList<LayoutChannel> chans, Category.Type groupType) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();
        for (LayoutChannel channel : chans) {
            if (IPTVBoss.getSourceManager().getChannel(channel).getType().equals(groupType)) {
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * Returns a new list of the channels whose type equals groupType; the input list is not
     * changed.
     */
    private ArrayList<Channel> removeOffendingChannels(ArrayList<Channel> chans, Category.Type groupType) {
        ArrayList<Channel> channels = new ArrayList<>();
        for (Channel channel : chans) {
            if (channel.getType().equals(groupType)) {
                channels.add(channel);
            }
        }
        return channels;
    }

    /**
     * Starts a new count of groups created by addGroupsToLayout.
     */
    public void resetGroupsDroppedIn() {
        groupsDroppedIn = 0;
    }

    public int getGroupsDroppedIn() {
        return groupsDroppedIn;
    }

    /**
     * Scans upward from lastLayoutIdUsed for the first id not in layoutsIds, then records and
     * reserves it. E.g. with ids 0, 1 and 3 taken and lastLayoutIdUsed 0, it returns 2; the next
     * call starts at 2, finds 2 and 3 taken, and returns 4.
     */
    public int getNextLayoutId() {
        for (int i = lastLayoutIdUsed; i < Integer.MAX_VALUE; i++) {
            if (!layoutsIds.contains(i)) {
                lastLayoutIdUsed = i;
                break;
            }
        }
        layoutsIds.add(lastLayoutIdUsed);
        return lastLayoutIdUsed;
    }

    /**
     * Looks the layout up through the application's layout manager by the channel's layout id;
     * null when none has it.
     */
    public Layout getLayout(LayoutChannel channel) {
        return IPTVBoss.getLayoutManager().getLayout(channel.getLayoutId());
    }

    /**
     * The channel's layout must be registered, because the group is asked of it directly.
     */
    public LayoutGroup getLayoutGroup(LayoutChannel channel) {
        return getLayout(channel).getLayoutGroup(channel.getGroupId());
    }

    /**
     * For each layout, refreshes its channels before its new categories.
     */
    public void updateLayouts() {
        for (Layout layout : layouts) {
            layout.updateChannels();
            layout.updateNewCategories();
        }
    }

    public void removeEmptyLayoutGroups() {
        for (Layout layout : layouts) {
            layout.removeEmptyLayoutGroups();
        }
    }

    /**
     * True when any linked group in any layout points at this group by both layout id and group
     * id.
     */
    public boolean isTemplateItem(LayoutGroup item) {
        for (Layout layout : layouts) {
            ArrayList<LayoutGroup> groups = layout.getLayoutGroups();
            for (LayoutGroup group : groups) {
                if (group instanceof LinkedLayoutGroup) {
                    if (item.getGroupId() == ((LinkedLayoutGroup) group).getLinkedGroupId() &&
                            item.getLayoutId() == ((LinkedLayoutGroup) group).getLinkedLayoutId()) {
                        return true;
                    }
                }
            }

        }
        return false;
    }

    /**
     * Collects every linked group, across all layouts, whose linked layout id and group id equal
     * the item's own; the list is empty when there are none.
     */
    public ArrayList<LayoutGroup> getLinkedLayoutGroups(LayoutGroup item) {
        ArrayList<LayoutGroup> linkedGroups = new ArrayList<>();
        for (Layout layout : layouts) {
            ArrayList<LayoutGroup> groups = layout.getLayoutGroups();
            for (LayoutGroup group : groups) {
                if (group instanceof LinkedLayoutGroup) {
                    if (item.getGroupId() == ((LinkedLayoutGroup) group).getLinkedGroupId() &&
                            item.getLayoutId() == ((LinkedLayoutGroup) group).getLinkedLayoutId()) {
                        linkedGroups.add(group);
                    }
                }
            }

        }
        return linkedGroups;
    }
}
