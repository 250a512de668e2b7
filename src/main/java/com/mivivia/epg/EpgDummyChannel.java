package com.mivivia.epg;

import com.mivivia.epg.enums.EpgDuration;

import java.io.Serializable;

/**
 * An EPG channel of the dummy source. EpgWriter fills its guide with programmes of the given title,
 * description and category, each lasting the given duration.
 */
public class EpgDummyChannel extends EpgChannel implements Serializable {

    private String title;
    private String description;
    private String category;
    private EpgDuration duration = EpgDuration.MIN30;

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

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public EpgDuration getDuration() {
        return duration;
    }

    public void setDuration(EpgDuration duration) {
        this.duration = duration;
    }
}
