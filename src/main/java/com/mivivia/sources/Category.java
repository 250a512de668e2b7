/*
 * Serializable model of a source's channel category, typed as LIVE, VOD or SERIES. Identity in
 * equals and hashCode is the id ignoring case, plus the source id and the type. Natural ordering
 * uses the name instead, and a static comparator orders by categoryOrder. Channel lookups are
 * delegated to the Source, keyed by this category's id and type.
 */
package com.mivivia.sources;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

public class Category implements Serializable, Comparable<Category> {
    public enum Type {
        LIVE,
        VOD,
        SERIES
    }

    /**
     * Sorts channels by ascending channel order; for example, orders 3, 1, 2 sort to 1, 2, 3.
     */
    public static Comparator<Channel> M3UChannelOrderComparator = Comparator.comparingInt(Channel::getChannelOrder);

    public static Comparator<Category> M3UCategoryOrderComparator = Comparator.comparingInt(Category::getCategoryOrder);

    private Type type;
    private String id;
    private String lastSync;
    private String name;
    private String originalName;
    private boolean included;
    private int categoryOrder;
    private int sourceId;
    private boolean autoClearDeletedChannels;
    private boolean ignoreNameChanges;
    private int defaultEpgSource;

    public Category() {}

    /**
     * The parameter order differs from the field order in the body: name comes before
     * originalName, and lastSync comes after both.
     */
    public Category(Type type, String id, String name, String originalName, String lastSync, boolean included, int categoryOrder, int sourceId, boolean autoClearDeletedChannels, boolean ignoreNameChanges, int defaultEpgSource) {
        this.type = type;
        this.id = id;
        this.sourceId = sourceId;
        this.name = name;
        this.originalName = originalName;
        this.lastSync = lastSync;
        this.included = included;
        this.categoryOrder = categoryOrder;
        this.autoClearDeletedChannels = autoClearDeletedChannels;
        this.ignoreNameChanges = ignoreNameChanges;
        this.defaultEpgSource = defaultEpgSource;
    }

    public void setIncluded(boolean newVal) {
        included = newVal;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getLastSync() {
        return lastSync;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public boolean isIncluded() {
        return included;
    }

    @Override
    public String toString() {
        return name;
    }

    public void setId(String category_id) {
        this.id = category_id;
    }

    public ArrayList<Channel> getChannels(Source source) {
        // Channels are found by category id and type, not by name, so renaming a category does not
        // change which channels it returns.
        return source.getChannels(SelectionType.CATEGORY, getId(), type);
    }

    public int compareTo(Category o) {
        // Compares names only and case-sensitively, so two categories with the same name but
        // different ids compare as 0 without being equal.
        return getName().compareTo(o.getName());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof Category)) {
            return false;
        }

        Category c = (Category) obj;

        // Ids match ignoring case, so "Sports" and "SPORTS" in the same source with the same type
        // count as one category.
        return getId().equalsIgnoreCase(c.getId()) && getSourceId() == c.getSourceId() && getType().equals(c.getType());
    }

    @Override
    public int hashCode() {
        int h = 0;
        if (id != null) {
            for (int i = 0; i < id.length(); i++) {
                // Upper-casing and then lower-casing each character folds case, so ids that
                // equalsIgnoreCase treats as equal give the same h; for example, "Ab" and "aB"
                // both hash like "ab". A null id contributes 0.
                h = 31 * h + Character.toLowerCase(Character.toUpperCase(id.charAt(i)));
            }
        }
        // Uses the same three parts that equals checks, so equal categories get equal hash codes
        // in hash-based collections.
        return Objects.hash(h, sourceId, type);
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCategoryOrder() {
        return categoryOrder;
    }

    public void setCategoryOrder(int categoryOrder) {
        this.categoryOrder = categoryOrder;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public String getOriginalName() {
        return originalName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public boolean isAutoClearDeletedChannels() {
        return autoClearDeletedChannels;
    }

    public void setAutoClearDeletedChannels(boolean autoClearDeletedChannels) {
        this.autoClearDeletedChannels = autoClearDeletedChannels;
    }

    public boolean isIgnoreNameChanges() {
        return ignoreNameChanges;
    }

    public void setIgnoreNameChanges(boolean ignoreNameChanges) {
        this.ignoreNameChanges = ignoreNameChanges;
    }

    public int getDefaultEpgSource() {
        return defaultEpgSource;
    }

    public void setDefaultEpgSource(int defaultEpgSource) {
        this.defaultEpgSource = defaultEpgSource;
    }
}
