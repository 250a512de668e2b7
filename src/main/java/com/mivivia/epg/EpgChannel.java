/*
 * Abstract, serializable EPG channel record that stores an output id, an original id, a list of
 * display names, a logo and the numeric id of the EPG source it came from. The owning source
 * object is not stored but looked up through the global EPG manager on each getSource or toString
 * call, so the manager must already hold a source with that id. Natural ordering is by output id,
 * while equality and hashing use only the original id.
 */
package com.mivivia.epg;

import com.mivivia.IPTVBoss;
import com.mivivia.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Objects;

public abstract class EpgChannel implements Serializable, Comparable<EpgChannel> {

    /**
     * id is what getOutputId returns and what compareTo orders by; originalId is the only field
     * equals and hashCode look at.
     */
    private String id, originalId;
    /**
     * Kept in the order set by Utils.sortByLength, so index 0 is the first name after that sort.
     */
    private ArrayList<String> names;
    /**
     * Resolved to an EpgSource by the manager's linear getSourceById lookup.
     */
    private int sourceId;
    private String logo;

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public String getOutputId() {
        return id;
    }

    public ArrayList<String> getNames() {
        return names;
    }

    public int getSourceId() {
        return sourceId;
    }

    public EpgSource getSource() {
        // Returns null when the manager holds no source with this id.
        return IPTVBoss.getEpgManger().getSourceById(sourceId);
    }

    public String toString() {
        // Dummy sources are detected by source name, case-insensitively, and show only the id;
        // other sources show the first name, so names must be non-empty and the source must be
        // registered.
        return (getSource().getName().equalsIgnoreCase("dummy")) ? "(Dummy) " + id : "(" + names.get(0) + ") " + id;
    }

    public int compareTo(EpgChannel o) {
        return getOutputId().compareTo(o.getOutputId());
    }

    /**
     * Joins the names with ':' in list order, for example ["A","B"] gives "A:B"; an empty list
     * gives "".
     */
    public String getStringNames() {
        String names = "";
        for (int i = 0; i < this.names.size(); i++) {
            if (i == 0) {
                names = this.names.get(i);
            } else {
                names += ":" + this.names.get(i);
            }
        }
        return names;
    }

    public void setSourceId(int id) {
        this.sourceId = id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNames(ArrayList<String> names) {
        this.names = names;
        // Sorts the very list passed in rather than a copy, so the caller's list is reordered too.
        this.names.sort(Utils.sortByLength);
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String id) {
        this.originalId = id;
    }

    // comparator for sorting EpgChannels by their display text
    public static Comparator<EpgChannel> EpgChannelComparator = Comparator.comparing(EpgChannel::toString);

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        EpgChannel other = (EpgChannel) obj;
        // Two channels of the same concrete class are equal when their original ids match, even if
        // output ids or names differ.
        return Objects.equals(this.originalId, other.originalId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(originalId);
    }
}
