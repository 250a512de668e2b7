/*
 * Holds an EPG channel read from a source, adding two fields to the inherited channel fields: the
 * time of its last sync and a numeric offset that starts at 0.
 */
package com.mivivia.epg;

import java.io.Serializable;
import java.util.ArrayList;

public class EpgRealChannel extends EpgChannel implements Serializable {

    private String lastSync;
    private double offset = 0;

    public EpgRealChannel() {}

    /**
     * Fills the inherited fields through their setters and sets the two own fields directly.
     */
    public EpgRealChannel(String id, String originalId, ArrayList<String> names, int sourceId, String logo, String lastSync, double offset) {
        setId(id);
        setOriginalId(originalId);
        setNames(names);
        setSourceId(sourceId);
        setLogo(logo);
        this.lastSync = lastSync;
        this.offset = offset;
    }

    public void setLastSync(String value) {
        lastSync = value;
    }

    public String getLastSync() {
        return lastSync;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

}
