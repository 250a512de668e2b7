/*
 * A source with nothing to download. The constructor stores the given fields, with fallback
 * colours. sync reloads categories and channels from the database, makes sure each channel type
 * has a category list, saves the source record and, in the GUI, queues channel renumbering.
 */
package com.mivivia.sources;

import com.mivivia.IPTVBoss;

import java.util.ArrayList;

import javafx.application.Platform;

/**
 * A source whose categories and channels the user makes by hand. Nothing is downloaded: a sync
 * reloads them from the database.
 */
public class CustomSource extends Source {

    public CustomSource(int sourceId, String name, String type, String lastOutput, String color, String colorDark, String prefix, boolean useAsPrefix) {
        this.sourceid = sourceId;
        this.name = name;
        this.type = type;
        this.lastOutput = lastOutput;
        this.color = color;
        this.colorDark = colorDark;
        // A null or empty colour falls back to a fixed default, and the dark colour below does the
        // same.
        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.prefix = prefix;
        this.useAsPrefix = useAsPrefix;
    }

    @Override
    public void sync(boolean forceDeleteRemoved, boolean firstSync) {
        IPTVBoss.getLogger().write("Syncing Source " + getName());
        loadCategories();
        // putIfAbsent keeps any lists just loaded and only fills in a type that has none. This
        // way, lookups by LIVE, VOD or SERIES find an empty list rather than null.
        categories.putIfAbsent(Category.Type.LIVE, new ArrayList<>());
        categories.putIfAbsent(Category.Type.VOD, new ArrayList<>());
        categories.putIfAbsent(Category.Type.SERIES, new ArrayList<>());
        loadChannels();
        IPTVBoss.getDatabase().updateSource(this);
        IPTVBoss.getLogger().write("Synced Source " + getName() + " successfully!");
        if (IPTVBoss.isUsingGUI()) {
            // runLater puts the renumbering on the FX thread, where it runs after this method has
            // returned.
            Platform.runLater(this::updateChannelNumbers);
        }
    }
}
