/*
 * Holds one guide programme as plain fields set through setters. Start and stop are kept both as
 * text and as epoch seconds. Sorting a list uses compareTo, which looks only at start_timestamp,
 * so programmes of different channels interleave by start time.
 */
package com.mivivia.epg;

import java.io.Serializable;

/**
 * One programme of an XMLTV guide. Title and description hold Base64 text; the timestamps are
 * seconds since the epoch, and the natural order is by start time.
 */
public class Programme implements Serializable, Comparable<Programme> {

    private long id;
    private String epg_id;
    private String channel_id;
    private String title;
    private String description;
    private String lang;
    private String start;
    private String stop;
    /**
     * Both timestamps start at 0 rather than null, because compareTo unboxes start_timestamp and a
     * null there would throw while sorting.
     */
    private Long start_timestamp = 0L;
    private Long stop_timestamp = 0L;

    public void setId(long id) {
        this.id = id;
    }

    public void setEpg_id(String epg_id) {
        this.epg_id = epg_id;
    }

    public void setChannel_id(String channel_id) {
        this.channel_id = channel_id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setStart(String start) {
        this.start = start;
    }

    public void setStop(String stop) {
        this.stop = stop;
    }

    /**
     * Another name for setStop: both write the same field, so the last call wins.
     */
    public void setEnd(String end) {
        setStop(end);
    }

    public Long getStart_timestamp() {
        return start_timestamp;
    }

    public void setStart_timestamp(Long start_timestamp) {
        this.start_timestamp = start_timestamp;
    }

    public Long getStop_timestamp() {
        return stop_timestamp;
    }

    public void setStop_timestamp(Long stop_timestamp) {
        this.stop_timestamp = stop_timestamp;
    }

    @Override
    public int compareTo(Programme o) {
        // Sorts ascending by start seconds, e.g. 1000 before 1800. Two programmes starting at the
        // same second compare as 0, whatever their channel or title.
        return start_timestamp.compareTo(o.start_timestamp);
    }
}
