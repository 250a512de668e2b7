/*
 * Copies chosen layouts into a new standalone database under "Layout_Exports" in the working
 * directory. The export includes the new tags and prefixes, and every source and EPG source the
 * layouts' channels use. exportLayouts writes the layouts first, because walking their channels is
 * what fills the source and EPG source lists used in the later steps. If the database cannot be
 * created, the error is reported and both exportLayouts and close do nothing. The caller should
 * call close when finished.
 */
package com.mivivia.utils;

import com.mivivia.IPTVBoss;
import com.mivivia.database.Database;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.NewTag;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.Source;

import java.sql.SQLException;
import java.util.ArrayList;

public class LayoutExporter {

    private final ArrayList<Layout> layouts;
    /**
     * Filled while the layouts are written, and read afterwards. Both lists stay empty until
     * addLayoutTables has run.
     */
    private final ArrayList<Source> sources = new ArrayList<>();
    private final ArrayList<EpgSource> epgSources = new ArrayList<>();
    private Database exportLayout;

    public LayoutExporter(String name, ArrayList<Layout> layouts) {
        this.layouts = layouts;
        // On failure the error is reported and exportLayout stays null, so later calls on this
        // object do nothing.
        try {
            String path = System.getProperty("user.dir") + "/Layout_Exports/" + name;
            exportLayout = new Database(path);
        } catch (ClassNotFoundException | SQLException e) {
            IPTVBoss.getErrorHandler().handleError("Error Exporting Layout", "There was an error exporting the selected layout(s).", e);
        }
    }

    public void close() {
        if (exportLayout == null) {
            return;
        }
        exportLayout.close();
    }

    public void exportLayouts() {
        if (exportLayout == null) {
            return;
        }
        // Order matters: addSourceTables and addEpgSourceTables only export what addLayoutTables
        // collected.
        addLayoutTables();
        addSourceTables();
        addEpgSourceTables();
    }

    private void addEpgSourceTables() {
        exportLayout.createEpgSourcesTable();
        exportLayout.createEpgChannelsTable();
        for (EpgSource epgSource : epgSources) {
            exportLayout.addNewEpgSource(epgSource);
        }
    }

    /**
     * Every category and channel of each referenced source is copied, not only the ones the
     * layouts use.
     */
    private void addSourceTables() {
        exportLayout.createSourcesTable();
        for (Source source : sources) {
            exportLayout.addNewSource(source);
            exportLayout.createChannelsTable(source);
            exportLayout.createCategoriesTable(source);
            for (Category category : source.getCategories()) {
                exportLayout.addNewCategory(category);
                for (Channel channel : source.getChannels(SelectionType.CATEGORY, category.getId(), category.getType())) {
                    exportLayout.addNewChannel(channel);
                }
            }
        }
    }

    private void addLayoutTables() {
        exportLayout.createLayoutsTable();
        exportLayout.createNewTagsExportTable();
        updateNewTags();
        exportLayout.createPrefixTable();
        updatePrefixes();
        for (Layout layout : layouts) {
            exportLayout.addNewLayout(layout);
            exportLayout.createLayoutGroupsTable(layout);
            exportLayout.createLayoutChannelsTable(layout);
            for (LayoutGroup layoutGroup : layout.getLayoutGroups()) {
                exportLayout.addNewLayoutGroup(layoutGroup);
                for (LayoutChannel channel : layout.getChannels(SelectionType.CATEGORY, layoutGroup)) {
                    exportLayout.addNewLayoutChannel(channel);
                    // Each source is added once, checked by contains, however many exported
                    // channels point to it.
                    if (!sources.contains(IPTVBoss.getSourceManager().getSource(channel.getSourceId()))) {
                        sources.add(IPTVBoss.getSourceManager().getSource(channel.getSourceId()));
                    }
                    // The EPG source comes from the channel's source-side Channel. Channels whose
                    // EPG source id is not found are skipped.
                    EpgSource epgSource = IPTVBoss.getEpgManger().getSourceById(IPTVBoss.getSourceManager().getChannel(channel).getEpgSourceId());
                    if (epgSource != null) {
                        if (!epgSources.contains(epgSource)) {
                            epgSources.add(IPTVBoss.getEpgManger().getSourceById(IPTVBoss.getSourceManager().getChannel(channel).getEpgSourceId()));
                        }
                    }

                }
            }
        }
    }

    private void updatePrefixes() {
        // Exports the global list of prefixes to remove from the source manager, not just prefixes
        // tied to the chosen layouts.
        for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {
            exportLayout.addNewPrefix(prefix.getPrefix());
        }
    }

    private void updateNewTags() {
        // All new tags known to the EPG manager are exported, whichever layouts were chosen.
        for (NewTag newTag : IPTVBoss.getEpgManger().getNewTags()) {
            exportLayout.addNewTag(newTag);
        }
    }
}
