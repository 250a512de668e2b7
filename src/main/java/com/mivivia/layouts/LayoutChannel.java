/*
 * Holds one channel's placement in a layout: its key, source, group, position, enabled flag,
 * custom number and category. The natural order sorts by channel name. compareTo resolves both
 * channels through the global source manager, can strip bracketed text, and then compares the
 * names piece by piece, with digit runs as numbers and text case-insensitively. Equality and
 * hashing use only the id, so calling setId on an instance already in a hash-based collection
 * leaves it filed under its old hash.
 */
package com.mivivia.layouts;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class LayoutChannel implements Serializable, Comparable<LayoutChannel> {

    private int id;
    private final int layoutId;
    private final String channelKey;
    private int order;
    private int SourceId;
    private int groupId;
    private boolean enabled;
    private int customChannelNumber;
    private int channelNumber;
    private String categoryId;
    private Category.Type type;

    public LayoutChannel(int id, int layoutId, String channelKey, int SourceId, int groupid, boolean enabled, int customChannelNumber, Category.Type type, String categoryId) {
        this.id = id;
        this.layoutId = layoutId;
        this.channelKey = channelKey;
        // This constructor has no order argument, so the position starts at -1 until setOrder is
        // called or the other constructor is used.
        this.order = -1;
        this.SourceId = SourceId;
        this.groupId = groupid;
        this.enabled = enabled;
        this.customChannelNumber = customChannelNumber;
        this.categoryId = categoryId;
        this.type = type;
    }

    public LayoutChannel(int id, int layoutId, String channelKey, int SourceId, int groupid, int order, boolean enabled, int customChannelNumber, Category.Type type, String categoryId) {
        this.id = id;
        this.layoutId = layoutId;
        this.channelKey = channelKey;
        this.order = order;
        this.SourceId = SourceId;
        this.groupId = groupid;
        this.enabled = enabled;
        this.customChannelNumber = customChannelNumber;
        this.categoryId = categoryId;
        this.type = type;
    }

    public void setCustomChannelNumber(int x){
        this.customChannelNumber = x;
    }

    public int getCustomChannelNumber(){
        return customChannelNumber;
    }

    public void setChannelNumber(int n){
        this.channelNumber = n;
    }
    /**
     * channelNumber is set by neither constructor, so this returns "0" until setChannelNumber has
     * been called.
     */
    public String getChannelNumber(){
        return "" + channelNumber;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public String getChannelKey() {
        return channelKey;
    }

    public int getSourceId() {
        return SourceId;
    }

    public void setSourceId(int SourceId) {
        this.SourceId = SourceId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }


    @Override
    public int compareTo(LayoutChannel o) {
        // Both channels must resolve through the source manager; the name comes from the looked-up
        // channel, not from this object.
        String chan1Name = IPTVBoss.getSourceManager().getChannel(this).getChannelname();
        String chan2Name = IPTVBoss.getSourceManager().getChannel(o).getChannelname();
        if (IPTVBoss.getConfig().isIgnorePrefixesWhenSorting()) {
            chan1Name = getChannelNameWithoutPrefixSuffix(chan1Name);
            chan2Name = getChannelNameWithoutPrefixSuffix(chan2Name);
        }

        List<Object> parts1 = partsOf(chan1Name);
        List<Object> parts2 = partsOf(chan2Name);
        // Parts are compared pairwise from the front. For "Sports 10" against "Sports 9", the
        // parts are ["Sports ", 10] and ["Sports ", 9]; the text parts are equal and 10 > 9, so
        // the result is positive, where plain string order would put "Sports 10" first.
        while(!parts1.isEmpty()&& !parts2.isEmpty()) {
            Object part1 = parts1.remove(0);
            Object part2 = parts2.remove(0);
            int cmp;
            if(part1 instanceof Long && part2 instanceof Long) {
                cmp = Long.compare((Long)part1, (Long)part2);
            } else if(part1 instanceof String && part2 instanceof String){
                cmp = ((String)part1).toUpperCase().compareTo(((String)part2).toUpperCase());
            } else {
                // When the kinds differ, the text part sorts before the number part, so "A" comes
                // before "1".
                cmp = part1 instanceof String ? -1 : 1;
            }
            if(cmp != 0) {
                return cmp;
            }
        }
        // If one name runs out of parts first, it sorts first, so "ESPN" comes before "ESPN 2";
        // equal part lists give 0.
        return parts1.isEmpty() ? (parts2.isEmpty()? 0: -1) : 1;
    }


    // Splits the name into alternating runs of text and digits, the digit runs as Long values.
    private List<Object> partsOf(String s) {
        List<Object> parts = new LinkedList<>();
        int pos0=0, pos=0;
        boolean wasDigit = false;
        while (true) {
            if (pos >= s.length() || Character.isDigit(s.charAt(pos)) != wasDigit) {
                if(pos>pos0) {
                    String part = s.substring(pos0, pos);
                    parts.add(wasDigit ? Long.valueOf(part) : part);
                    pos0 = pos;
                }
                if(pos>=s.length()) {
                    return parts;
                }
                wasDigit = !wasDigit;
            }
            pos++;
        }
    }

    /**
     * Removes {...}, (...) and [...] groups, each up to its first closing character, then trims.
     * For example, "[US] CNN (HD)" becomes "CNN". An opening bracket with no closing partner is
     * left in place.
     */
    private static String getChannelNameWithoutPrefixSuffix(String channelname){
        String updatedName = channelname;
        if (channelname.contains("{")) {
            updatedName = channelname.replaceAll("\\{.*?}","");
        }
        if (updatedName.contains("(")) {
            updatedName = updatedName.replaceAll("\\(.*?\\)", "");
        }
        if (updatedName.contains("[")) {
            updatedName = updatedName.replaceAll("\\[.*?]", "");
        }
        return updatedName.trim();
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof LayoutChannel)) {
            return false;
        }
        // Only the id decides equality, so two placements with the same id but different fields
        // are equal.
        LayoutChannel c = (LayoutChannel) obj;
        return this.getId() == c.getId();
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(getId());
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Category.Type getType() {
        return type;
    }

    public void setType(Category.Type type) {
        this.type = type;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

}
