/*
 * Writes one layout's content out as JSON files: live streams, VOD streams, series, and a category
 * list for each of the three content types. writeXCOutputs creates the output folder first and
 * then calls each writer, because every writer opens its file inside that folder. Each stream
 * writer follows the same path. It sorts the layout's groups of one type, skips disabled groups,
 * and follows linked groups to the group they point at in another layout. It then sorts and
 * filters that group's channels, numbers the entries from 1, and writes a pretty-printed array to
 * the folder.
 */
package com.mivivia.webserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.layouts.LinkedLayoutGroup;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Has no fields, so separate calls share no state; each method builds its own ObjectMapper and
 * array.
 */
public class JSONWriter {



    /**
     * The folder path is a plain string join of output directory and cloud folder, so the output
     * directory must end with a separator for the cloud folder to become a subfolder.
     */
    public void writeXCOutputs(Layout layout) {
        File directory = new File(layout.getOutputDirectory() + layout.getCloudFolder());
        // mkdirs also creates missing parents; if the folder still cannot be made, each writer's
        // IOException is printed and the other files are still tried.
        directory.mkdirs();

        // Each call writes a different file and reads only from the layout and the managers, so
        // these six calls do not depend on each other's output.
        writeLiveStreams(layout);
        writeVodStreams(layout);
        writeSeries(layout);
        writeCatgories(layout, Category.Type.LIVE);
        writeCatgories(layout, Category.Type.VOD);
        writeCatgories(layout, Category.Type.SERIES);



    }


    /**
     * Builds live_streams<layoutId>.json: one object per enabled channel that still has a source
     * Channel, taken from enabled LIVE groups in group order.
     */
    private void writeLiveStreams(Layout layout) {
        String outputDir = layout.getOutputDirectory() + layout.getCloudFolder();
        ObjectMapper mapper = new ObjectMapper();

        // A single counter for the whole file, so numbering runs on across groups and rises only
        // when an entry is actually written.
        int num = 1;

        ArrayNode arrayNode = mapper.createArrayNode();
        ArrayList<LayoutGroup> groups = layout.getLayoutGroups(Category.Type.LIVE);
        // Sorting here fixes the group order, which in turn fixes the num values and the order of
        // entries in the file.
        Collections.sort(groups, LayoutGroup.LayoutGroupOrderComparator);

        for (LayoutGroup group : groups) {
            if (group.isEnabled()) {
                LinkedLayoutGroup linkedGroup = null;
                ArrayList<LayoutChannel> channels;
                // For a linked group, the original is kept in linkedGroup for ids, while group is
                // swapped for the target group so that channels come from the layout that owns it.
                if (group instanceof LinkedLayoutGroup) {
                    linkedGroup = (LinkedLayoutGroup) group;
                    group = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId()).getLayoutGroup(((LinkedLayoutGroup) group).getLinkedGroupId());
                    channels = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, group);
                } else {
                    channels = layout.getChannels(SelectionType.CATEGORY, group);
                }
                // Sorting channels inside each group makes num follow channel order within group
                // order.
                Collections.sort(channels, LayoutGroup.LayoutChannelOrderComparator);
                for (LayoutChannel layoutChannel : channels) {
                    if (layoutChannel.isEnabled()) {
                        // Layout channels with no matching source Channel are skipped and do not
                        // use up a number.
                        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                        if (channel != null) {
                            ObjectNode objectNode = mapper.createObjectNode();
                            objectNode.put("num", num);
                            objectNode.put("name", channel.getChannelname());
                            objectNode.put("stream_type", channel.getType().toString().toLowerCase());
                            if (linkedGroup != null) {
                                // The empty string forces text joining, not addition: channel id
                                // 57 in layout 3 gives "57" + "0003" = "570003". Linked entries
                                // take the linked layout's number, so their ids match the ones the
                                // target layout writes.
                                objectNode.put("stream_id", layoutChannel.getId() + "" + getLayoutNumber(linkedGroup.getLinkedLayoutId()));
                            } else {
                                objectNode.put("stream_id", layoutChannel.getId() + "" + getLayoutNumber(layout.getLayoutId()));
                            }

                            objectNode.put("stream_icon", channel.getTvglogo());
                            String epgId = channel.getTvgid();
                            // When the EPG source id is -300, the EPG id is rebuilt from the name
                            // kept to letters and digits, ".d", and the tvg-id's digits. For
                            // example, name "News 24" with tvg-id "abc12" gives "News24.d12".
                            if (channel.getEpgSourceId() == -300) {
                                String numString = channel.getTvgid().replaceAll("[^0-9]", "");
                                epgId = channel.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + numString;
                            }
                            objectNode.put("epg_channel_id", epgId);
                            objectNode.put("added", channel.getAdded());
                            objectNode.put("custom_sid", "");
                            // The archive field is a 1/0 flag, not a boolean.
                            int catchup = 0;
                            if (channel.catchupEnabled()) catchup = 1;
                            objectNode.put("tv_archive", catchup);
                            objectNode.put("direct_source", "");
                            objectNode.put("tv_archive_duration", channel.getCatchupDays());
                            ArrayNode categoryIdsArray = mapper.createArrayNode();
                            // A linked entry takes the linked group's own id, not the target's, so
                            // it points at a category that this layout's category file actually
                            // lists.
                            if (linkedGroup != null) {
                                objectNode.put("category_id", linkedGroup.getGroupId());
                                categoryIdsArray.add(linkedGroup.getGroupId());
                            } else {
                                objectNode.put("category_id", group.getGroupId());
                                categoryIdsArray.add(group.getGroupId());
                            }
                            objectNode.set("category_ids", categoryIdsArray);
                            objectNode.put("thumbnail", "");
                            arrayNode.add(objectNode);
                            num++;
                        }
                    }
                }
            }
        }

        // The layout id is not padded in the file name, so layout 3 gives "live_streams3.json". An
        // IOException is only printed, so the caller carries on.
        try {
            String fileName = outputDir + "live_streams" + layout.getLayoutId() + ".json";
            File file = new File(fileName);
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, arrayNode);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    // Pads the layout id with leading zeros to at least four digits
    private String getLayoutNumber(int layoutId) {
        String number = "" + layoutId;
        // Adds zeros until the text is four long: 7 gives "0007", while 12345 is already longer
        // and is returned as is.
        while (number.length() < 4) {
            number = "0" + number;
        }
        return number;
    }


    /**
     * Builds vod_streams<layoutId>.json from VOD groups, using the same group, link and channel
     * handling as the live writer.
     */
    private void writeVodStreams(Layout layout) {
        String outputDir = layout.getOutputDirectory() + layout.getCloudFolder();
        ObjectMapper mapper = new ObjectMapper();

        // Counts only written entries across all VOD groups, starting again at 1 for this file.
        int num = 1;

        ArrayNode arrayNode = mapper.createArrayNode();
        ArrayList<LayoutGroup> groups = layout.getLayoutGroups(Category.Type.VOD);
        Collections.sort(groups, LayoutGroup.LayoutGroupOrderComparator);
        for (LayoutGroup group : groups) {
            if (group.isEnabled()) {
                LinkedLayoutGroup linkedGroup = null;
                ArrayList<LayoutChannel> channels;
                if (group instanceof LinkedLayoutGroup) {
                    linkedGroup = (LinkedLayoutGroup) group;
                    group = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId()).getLayoutGroup(((LinkedLayoutGroup) group).getLinkedGroupId());
                    channels = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, group);
                } else {
                    channels = layout.getChannels(SelectionType.CATEGORY, group);
                }
                Collections.sort(channels, LayoutGroup.LayoutChannelOrderComparator);
                for (LayoutChannel layoutChannel : channels) {
                    if (layoutChannel.isEnabled()) {
                        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                        // Skipping with continue before the counter step keeps numbering free of
                        // gaps when a source channel is gone.
                        if (channel == null) continue;
                        ObjectNode objectNode = mapper.createObjectNode();
                        objectNode.put("num", num);
                        objectNode.put("name", channel.getChannelname());
                        objectNode.put("title", channel.getTitle());
                        objectNode.put("year", channel.getYear());
                        // stream_type is fixed to "movie" here, rather than taken from the
                        // channel's type as in the live and series writers.
                        objectNode.put("stream_type", "movie");
                        if (linkedGroup != null) {
                            // No empty-string prefix is needed, because the right operand is
                            // already a String, so the id is still joined as text: 57 and "0003"
                            // give "570003".
                            objectNode.put("stream_id", layoutChannel.getId() + getLayoutNumber(linkedGroup.getLinkedLayoutId()));
                        } else {
                            objectNode.put("stream_id", layoutChannel.getId() + getLayoutNumber(layout.getLayoutId()));
                        }
                        objectNode.put("stream_icon", channel.getTvglogo());
                        // Both ratings are passed as the channel returns them; the series writer
                        // turns the first into text.
                        objectNode.put("rating", channel.getRating());
                        objectNode.put("rating_5based", channel.getRating_5based());
                        objectNode.put("added", channel.getAdded());
                        objectNode.put("custom_sid", "");
                        objectNode.put("direct_source", "");
                        ArrayNode categoryIdsArray = mapper.createArrayNode();
                        if (linkedGroup != null) {
                            objectNode.put("category_id", linkedGroup.getGroupId());
                            categoryIdsArray.add(linkedGroup.getGroupId());
                        } else {
                            objectNode.put("category_id", group.getGroupId());
                            categoryIdsArray.add(group.getGroupId());
                        }
                        objectNode.set("category_ids", categoryIdsArray);
                        // container_extension comes straight from the channel's container type.
                        objectNode.put("container_extension", channel.getContainerType());
                        arrayNode.add(objectNode);

                        num++;
                    }
                }
            }
        }

        try {
            // Gives, for example, "vod_streams3.json" for layout 3, in the same folder as the live
            // file.
            String fileName = outputDir + "vod_streams" + layout.getLayoutId() + ".json";
            File file = new File(fileName);
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, arrayNode);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds series<layoutId>.json from SERIES groups; each layout channel becomes one series
     * entry keyed by series_id rather than stream_id.
     */
    private void writeSeries(Layout layout) {
        String outputDir = layout.getOutputDirectory() + layout.getCloudFolder();
        ObjectMapper mapper = new ObjectMapper();

        // Numbering starts at 1 again for this file and rises only for written series.
        int num = 1;

        ArrayNode arrayNode = mapper.createArrayNode();
        ArrayList<LayoutGroup> groups = layout.getLayoutGroups(Category.Type.SERIES);
        Collections.sort(groups, LayoutGroup.LayoutGroupOrderComparator);
        for (LayoutGroup group : groups) {
            if (group.isEnabled()) {
                LinkedLayoutGroup linkedGroup = null;
                ArrayList<LayoutChannel> channels;
                if (group instanceof LinkedLayoutGroup) {
                    linkedGroup = (LinkedLayoutGroup) group;
                    group = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId()).getLayoutGroup(((LinkedLayoutGroup) group).getLinkedGroupId());
                    channels = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, group);
                } else {
                    channels = layout.getChannels(SelectionType.CATEGORY, group);
                }
                Collections.sort(channels, LayoutGroup.LayoutChannelOrderComparator);
                for (LayoutChannel layoutChannel : channels) {
                    if (layoutChannel.isEnabled()) {
                        Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                        // A missing source channel is skipped without taking a number, as in the
                        // other writers.
                        if (channel == null) continue;
                        ObjectNode objectNode = mapper.createObjectNode();
                        objectNode.put("num", num);
                        objectNode.put("name", channel.getChannelname());
                        objectNode.put("title", channel.getTitle());
                        objectNode.put("year", channel.getYear());
                        objectNode.put("stream_type", channel.getType().toString().toLowerCase());
                        if (linkedGroup != null) {
                            // series_id is built the same way as stream ids, so channel 57 in
                            // linked layout 3 gives "570003".
                            objectNode.put("series_id", layoutChannel.getId() + getLayoutNumber(linkedGroup.getLinkedLayoutId()));
                        } else {
                            objectNode.put("series_id", layoutChannel.getId() + getLayoutNumber(layout.getLayoutId()));
                        }
                        objectNode.put("cover", channel.getTvglogo());
                        objectNode.put("plot", channel.getPlot());
                        objectNode.put("cast", channel.getCast());
                        objectNode.put("director", channel.getDirector());
                        objectNode.put("genre", channel.getGenre());
                        objectNode.put("release_date", channel.getRelease_date());
                        // The same release date is written under both key spellings.
                        objectNode.put("releaseDate", channel.getRelease_date());
                        objectNode.put("last_modified", channel.getAdded());
                        // Joining with the empty string writes the rating as text in this file,
                        // unlike the VOD file.
                        objectNode.put("rating", "" + channel.getRating());
                        objectNode.put("rating_5based", channel.getRating_5based());
                        // backdrop_path is always an array holding the single backdrop value.
                        ArrayNode imageArray = mapper.createArrayNode();
                        imageArray.add(channel.getBackdrop());
                        objectNode.set("backdrop_path", imageArray);
                        objectNode.put("youtube_trailer", channel.getYoutube_trailer());
                        objectNode.put("episode_run_time", channel.getRun_time());
                        ArrayNode categoryIdsArray = mapper.createArrayNode();
                        // Linked entries again take the linked group's id so they match this
                        // layout's series category file.
                        if (linkedGroup != null) {
                            objectNode.put("category_id", linkedGroup.getGroupId());
                            categoryIdsArray.add(linkedGroup.getGroupId());
                        } else {
                            objectNode.put("category_id", group.getGroupId());
                            categoryIdsArray.add(group.getGroupId());
                        }
                        objectNode.set("category_ids", categoryIdsArray);
                        arrayNode.add(objectNode);
                        num++;
                    }
                }
            }
        }

        try {
            // For example, "series3.json" for layout 3.
            String fileName = outputDir + "series" + layout.getLayoutId() + ".json";
            File file = new File(fileName);
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, arrayNode);
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    /**
     * Writes one category file per type; the name uses the lowercased type, so LIVE in layout 3
     * gives "live_categories3.json".
     */
    private void writeCatgories(Layout layout, Category.Type type) {
        String outputDir = layout.getOutputDirectory() + layout.getCloudFolder();
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode arrayNode = getCategoriesArrayNode(mapper, layout, type);
        try {
            String fileName = outputDir + type.toString().toLowerCase() + "_categories" + layout.getLayoutId() + ".json";
            File file = new File(fileName);
            mapper.writerWithDefaultPrettyPrinter().writeValue(file, arrayNode);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same sort and enabled check as the stream writers, so the categories come out in
     * the same order as their entries. Linked groups are listed under their own id and name.
     * parent_id is always 0, so every category is top level.
     */
    private ArrayNode getCategoriesArrayNode(ObjectMapper mapper, Layout layout, Category.Type type) {
        ArrayNode arrayNode = mapper.createArrayNode();
        ArrayList<LayoutGroup> groups = layout.getLayoutGroups(type);
        Collections.sort(groups, LayoutGroup.LayoutGroupOrderComparator);
        for (LayoutGroup group : groups) {
            if (group.isEnabled()) {
                ObjectNode objectNode = mapper.createObjectNode();
                objectNode.put("category_id", group.getGroupId());
                objectNode.put("category_name", group.getName());
                objectNode.put("parent_id", 0);
                arrayNode.add(objectNode);
            }
        }
        return arrayNode;
    }



}
