/*
 * Describes one group in a layout: its name, position, enabled flag, type, the categories that new
 * channels are linked to, and an auto EPG flag. The static comparators sort channels and groups,
 * with enabled items first and then ascending order. The group-aware channel comparator fetches
 * each channel's group through the layout manager. The natural order is by name, while equality
 * and hashing use groupId.
 */
package com.mivivia.layouts;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;

public class LayoutGroup implements Serializable, Comparable<LayoutGroup> {

    private final int groupId;
    private final int layoutId;

    private String name;
    private int order;
    private boolean enabled;
    private boolean autoChannelEPG;

    /**
     * The list passed to the constructor or setter is kept by reference, so clearLinkedCategories
     * also empties the caller's list.
     */
    private ArrayList<Category> newChannelCategories;

    private Category.Type type;

    public LayoutGroup(int groupId, String name, int layoutId, int order, boolean enabled, ArrayList<Category> categories, Category.Type type, boolean autoChannelEpg) {
        this.groupId = groupId;
        this.name = name;
        this.layoutId = layoutId;
        this.order = order;
        this.enabled = enabled;
        this.newChannelCategories = categories;
        this.type = type;
        this.autoChannelEPG = autoChannelEpg;
    }

    /**
     * Enabled channels come first: comparing chan2's flag to chan1's makes true sort ahead of
     * false. Within the same state, order is ascending by subtraction; for example, orders 3 and 7
     * give -4.
     */
    public static Comparator<LayoutChannel> LayoutChannelOrderComparator = ((chan1, chan2) -> {
        if (chan1.isEnabled() == chan2.isEnabled()) {
            return chan1.getOrder() - chan2.getOrder();
        } else {
            Boolean chan1State = chan1.isEnabled();
            Boolean chan2State = chan2.isEnabled();
            return chan2State.compareTo(chan1State);
        }
    });

    /**
     * Within the same enabled state, channels sort by their group's order and then by their own
     * order. Each channel's layout and group must be found through the layout manager.
     */
    public static Comparator<LayoutChannel> LayoutChannelOrderComparatorWithGroup = ((chan1, chan2) -> {
        if (chan1.isEnabled() == chan2.isEnabled()) {
            LayoutGroup group1 = IPTVBoss.getLayoutManager().getLayout(chan1.getLayoutId()).getLayoutGroup(chan1.getGroupId());
            LayoutGroup group2 = IPTVBoss.getLayoutManager().getLayout(chan2.getLayoutId()).getLayoutGroup(chan2.getGroupId());
            if (group1.getOrder() == group2.getOrder()) {
                return chan1.getOrder() - chan2.getOrder();
            } else {
                return group1.getOrder() - group2.getOrder();
            }
        } else {
            Boolean chan1State = chan1.isEnabled();
            Boolean chan2State = chan2.isEnabled();
            return chan2State.compareTo(chan1State);
        }
    });

    /**
     * Type is compared first, by enum declaration order, but only when both groups have one. If
     * either type is null, the comparison falls through to the enabled flag and then to order.
     */
    public static Comparator<LayoutGroup> LayoutGroupOrderComparator = ((group1, group2) -> {
        if (group1.getType() != null && group2.getType() != null) {
            if (!group1.getType().equals(group2.getType())) {
                return group1.getType().compareTo(group2.type);
            }
        }
        if (group1.isEnabled() == group2.isEnabled()) {
            return group1.getOrder() - group2.getOrder();
        } else {
            Boolean chan1State = group1.isEnabled();
            Boolean chan2State = group2.isEnabled();
            return chan2State.compareTo(chan1State);
        }
    });

    public int getGroupId() {
        return groupId;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getLayoutId() {
        return layoutId;
    }

    @Override
    public int compareTo(LayoutGroup o) {
        // The natural order is a case-sensitive comparison of names; it ignores order, type and
        // the enabled flag.
        return this.getName().compareTo(o.getName());
    }

    @Override
    public String toString() {
        return getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LayoutGroup)) {
            return false;
        }
        LayoutGroup c = (LayoutGroup) obj;
        return this.getGroupId() == c.getGroupId();
    }

    @Override
    public int hashCode() {
        return groupId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ArrayList<Category> getNewChannelCategories() {
        return newChannelCategories;
    }

    public void setNewChannelCategories(ArrayList<Category> newChannelCategories) {
        this.newChannelCategories = newChannelCategories;
    }

    /**
     * Empties the linked list in memory, then writes the group through the database so the change
     * is stored.
     */
    public void clearLinkedCategories() {
        newChannelCategories.clear();
        IPTVBoss.getDatabase().updateLayoutGroup(this);
    }

    public Category.Type getType() {
        return type;
    }

    public void setType(Category.Type type) {
        this.type = type;
    }

    /**
     * The layout is looked up through the layout manager on each call rather than held by this
     * object.
     */
    public Layout getLayout(){
        return IPTVBoss.getLayoutManager().getLayout(layoutId);
    }

    public boolean isAutoChannelEPG() {
        return autoChannelEPG;
    }

    public void setAutoChannelEPG(boolean autoChannelEPG) {
        this.autoChannelEPG = autoChannelEPG;
    }
}
