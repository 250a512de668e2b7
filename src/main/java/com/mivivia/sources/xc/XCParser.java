/*
 * Syncs a provider's account details and its live, VOD and series listings from its player_api.php
 * endpoint into a Source's channels, and builds category lists from the same endpoint. The
 * package-private parseFile drives a sync: it downloads each listing to a temp file and hands it
 * to the private parseFile. That method maps each JSON entry to plain field values and passes them
 * to updateChannel, which either builds a new Channel or merges the values into the stored one.
 * Series episodes come either from M3UParser or from a per-series get_series_info call read by
 * parseSeries. The throwError field is shared by these calls and decides the sync result, while
 * parseCategories is a separate path that only returns Category objects.
 */
package com.mivivia.sources.xc;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.sources.Category;
import com.mivivia.sources.Category.Type;
import com.mivivia.sources.Channel;
import com.mivivia.sources.Channel.Episode;
import com.mivivia.sources.Source;
import com.mivivia.sources.m3u.M3UParser;
import com.mivivia.utils.Prefix;
import com.mivivia.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class XCParser {

    /**
     * Shared flag, cleared at the start of each sync. Both parseFile methods set it when an entry
     * has no category_id or a step fails, and the public-facing parseFile then reports the error
     * and returns false.
     */
    private boolean throwError = false;

    /**
     * Runs one full sync and returns true only if throwError stayed false. Live is always fetched,
     * while VOD and series can be skipped by source flags. With conversion set, updateChannel
     * takes existing channels out by key and moves them to the provider's current category.
     */
    boolean parseFile(XCSource source, String syncTime, boolean firstSync, boolean conversion) {

        String link = source.getUrl();
        if (!link.substring(link.length() - 1).equalsIgnoreCase("/")) {
            link = link + "/";
            source.setUrl(link);
            IPTVBoss.getDatabase().updateSource(source);
        }
        throwError = false;
        String errorMessage = null;
        // Credentials are URL-encoded and the string ends in "&action=", so each call below only
        // appends an action name such as get_live_streams.
        String playerAPI = source.getUrl() + "player_api.php?username=" + URLEncoder.encode(source.getUsername(), StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(source.getPassword(), StandardCharsets.UTF_8) + "&action=";
        try {
            // A URL without "http" in it is never fetched and is reported as "Invalid API Link".
            if (source.getUrl().contains("http")) {
                // The call without an action returns the account details read by getSourceDetails.
                // Each temp file is named after the source and deleted once parsed.
                Utils.download(source.getUrl() + "player_api.php?username=" + URLEncoder.encode(source.getUsername(), StandardCharsets.UTF_8) + "&password="
                        + URLEncoder.encode(source.getPassword(), StandardCharsets.UTF_8), IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_info.json");
                File file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_info.json");
                getSourceDetails(source, file);
                file.delete();


                Utils.download(playerAPI + "get_live_streams", IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_live.json");
                file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_live.json");
                // Each count is only used for the "No Channels Found" check below.
                int liveCount = parseFile(source, syncTime, file, Type.LIVE, firstSync, conversion);
                file.delete();

                int vodCount = 0;
                int seriesCount = 0;


                if (!source.isIgnoreVod()) {
                    Utils.download(playerAPI + "get_vod_streams", IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_vod.json");
                    file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_vod.json");
                    vodCount = parseFile(source, syncTime, file, Type.VOD, firstSync, conversion);
                    file.delete();
                }

                if (!source.isIgnoreSeries()) {
                    Utils.download(playerAPI + "get_series", IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_seriesList.json");
                    file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_seriesList.json");
                    seriesCount = parseFile(source, syncTime, file, Type.SERIES, firstSync, conversion);
                    file.delete();
                }



                // Second pass over the series list, for episodes only. It runs after the first
                // pass so that source.getChannel can find the series channels stored there.
                if (!source.isIgnoreSeries()) {
                    if (source.useM3uForSeries()) {
                        M3UParser m3uParser = new M3UParser();
                        m3uParser.parseFile(source,syncTime,true,firstSync);
                    } else {
                        Utils.download(playerAPI + "get_series", IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_seriesList.json");
                        file = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_seriesList.json");

                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode rootNode = mapper.readTree(file);
                        Iterator<JsonNode> it = rootNode.elements();
                        int count = 0;

                        while (it.hasNext()) {
                            JsonNode series = it.next();
                            Category cat = null;
                            String seriesId = "";
                            // A series with no category_id is skipped and marks the sync as
                            // failed; cat stays null, so nothing else happens for it.
                            if (series.get("category_id") != null) {
                                seriesId = StringUtils.strip(series.get("series_id").toString(), "\"");
                                cat = IPTVBoss.getSourceManager().getSource(source.getSourceId()).getCategory(StringUtils.strip(series.get("category_id").toString(), "\""), source.getSourceId(), Type.SERIES.toString());
                            } else {
                                throwError = true;
                            }

                            if (cat != null && cat.isIncluded()) {
                                // Only a series already held by the source under its category gets
                                // its episodes fetched, one get_series_info download per series.
                                Channel channel = source.getChannel(seriesId, cat.getId(), cat.getType());
                                if (channel != null) {
                                    Utils.download(playerAPI + "get_series_info&series_id=" + seriesId, IPTVBoss.getTempDirectory() +
                                            source.getNameWithoutSpaces() + "_" + seriesId + "_series.json");
                                    File seriesFile = new File(IPTVBoss.getTempDirectory() + source.getNameWithoutSpaces() + "_" + seriesId + "_series.json");
                                    parseSeries(source, channel, seriesFile);
                                    seriesFile.delete();
                                    // Because count starts at 0, the pause comes right after the
                                    // first series and then after every batchSize series; with
                                    // batchSize 10 and delay 2, it waits 2 seconds after series 1,
                                    // 11, 21 and so on.
                                    if ((count % source.getBatchSize()) == 0) {
                                        long starttime = System.currentTimeMillis();

                                        // Busy-wait for the configured delay between batches of series requests
                                        while (starttime + (source.getDelay() * 1000L) > System.currentTimeMillis()) {
                                        }
                                        count++;
                                    } else {
                                        count++;
                                    }
                                }
                            }
                        }
                        file.delete();
                    }
                }

                // Each count is zero only when no entry in its listing had a category_id, so this
                // fires when all three listings had none, including skipped VOD or series.
                if ((liveCount == 0) && (vodCount == 0) && (seriesCount == 0)) {
                    throwError = true;
                    errorMessage = "No Channels Found";
                }
            } else {
                throwError = true;
                errorMessage = "Invalid API Link";
            }
        } catch (IOException ex) {
            throwError = true;
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            ex.printStackTrace(pw);
            errorMessage = sw.toString();
        }
        if (throwError) {
            throwLoadingError(source, errorMessage);
        }
        // Returns false whenever an error was reported, whether from a missing category_id, the
        // HTTP check, an empty result or an IOException.
        return !throwError;
    }

    /**
     * Walks each top-level value of the account response, which holds several objects, and copies
     * exp_date and max_connections from whichever one has them. toString plus stripping quotes
     * gives the same text whether the value came as a JSON string or a number.
     */
    public void getSourceDetails(XCSource source, File file) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(file);
        Iterator<JsonNode> it = rootNode.elements();
        while (it.hasNext()) {
            JsonNode pList = it.next();
            if (pList.get("exp_date") != null) {
                source.setExpiry(StringUtils.strip(pList.get("exp_date").toString(), "\""));
            }
            if (pList.get("max_connections") != null) {
                source.setMaxConnections(StringUtils.strip(pList.get("max_connections").toString(), "\""));
            }
        }

    }

    /**
     * Always reports the same title and text; a null detail becomes an empty string.
     */
    private void throwLoadingError(Source list, String e) {
        if (e != null) {
            IPTVBoss.getErrorHandler().handleError("XC Source Load Error", "The Source " + list.getName() + " failed to load, using database version. Check login and url details or ensure provider is online.", e);

        } else {
            IPTVBoss.getErrorHandler().handleError("XC Source Load Error", "The Source " + list.getName() + " failed to load, using database version. Check login and url details or ensure provider is online.", "");

        }
    }

    /**
     * Reads one listing of the given type and stores each entry whose category is found and
     * included. The returned count rises by one for every entry with a category_id and by one more
     * for every entry stored, so it is zero only when no entry had a category_id.
     */
    private int parseFile(Source source, String syncTime, File file, Type type, boolean firstSync, boolean conversion) throws IOException {
        Category cat = null;
        int count = 0;

        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(file);
        Iterator<JsonNode> it = rootNode.elements();

        while (it.hasNext()) {
            JsonNode chan = it.next();
            cat = null;
            if (chan.get("category_id") != null) {
                // Counted before the category is known, so entries in excluded categories still
                // count.
                count++;
                cat = IPTVBoss.getSourceManager().getSource(source.getSourceId()).getCategory(StringUtils.strip(chan.get("category_id").toString(), "\""), source.getSourceId(), type.toString());
            } else {
                throwError = true;
            }

            if (cat != null && cat.isIncluded()) {
                String key = "";
                String containerType = "";
                // For VOD the file extension comes from container_extension and is read without a
                // null check.
                if (type.equals(Type.VOD)) {
                    containerType = StringUtils.strip(chan.get("container_extension").toString(), "\"");
                }
                int catchupLength = 0;
                String name = StringUtils.strip(chan.get("name").toString(), "\"");
                String tvgid = "";
                boolean catchupEnabled = false;
                // Live entries must carry epg_channel_id, tv_archive and tv_archive_duration. A
                // tv_archive of "1" turns catchup on, and a tv_archive_duration of "7" gives 7
                // catchup days.
                if (type.equals(Type.LIVE)) {
                    tvgid = StringUtils.strip(chan.get("epg_channel_id").toString(), "\"");
                    int catchup = Integer.parseInt(StringUtils.strip(chan.get("tv_archive").toString(), "\""));
                    catchupEnabled = catchup > 0;
                    catchupLength = Integer.parseInt(StringUtils.strip(chan.get("tv_archive_duration").toString(), "\""));
                }
                String icon = "";


                String added = "";
                // asInt gives 0 for a value Jackson cannot read as a number; this becomes the
                // channel order.
                int num = chan.get("num").asInt();
                if (type.equals(Type.VOD) || type.equals(Type.LIVE)) {
                    if (chan.get("stream_icon") != null) {
                        icon = StringUtils.strip(chan.get("stream_icon").toString(), "\"");
                    }

                    if (chan.get("added") != null) {
                        added = StringUtils.strip(chan.get("added").toString(), "\"");
                    }
                    // Live and VOD are keyed by stream_id, while series get series_id as their key
                    // further down.
                    key = StringUtils.strip(chan.get("stream_id").toString(), "\"");
                }




                String year = "";
                String title = "";
                double rating = 0.0;
                double rating_5based = 0.0;
                if (type.equals(Type.VOD) || type.equals(Type.SERIES)) {
                    if (chan.get("year") != null) {
                        year = StringUtils.strip(chan.get("year").toString(), "\"");
                    }
                    if (chan.get("title") != null) {
                        title = StringUtils.strip(chan.get("title").toString(), "\"");
                    }
                    // A rating that is not a number, such as an empty string, falls back to 0.0
                    // and does not stop the parse.
                    if (chan.get("rating") != null) {
                        try {
                            rating = Double.parseDouble(StringUtils.strip(chan.get("rating").toString(), "\""));
                        } catch (NumberFormatException ex) {
                            rating = 0.0;
                        }
                    }

                    if (chan.get("rating_5based") != null) {
                        try {
                            rating_5based = Double.parseDouble(StringUtils.strip(chan.get("rating_5based").toString(), "\""));
                        } catch (NumberFormatException ex) {
                            rating_5based = 0.0;
                        }
                    }
                }



                String plot = "";
                String cast = "";
                String director = "";
                String genre = "";
                String releaseDate = "";
                String backdropPath = "";
                String youtubeTrailer = "";
                String runTime = "";
                // Series take their logo from cover rather than stream_icon, and read plot, cast,
                // director and genre without null checks.
                if (type.equals(Type.SERIES)) {
                    key = StringUtils.strip(chan.get("series_id").toString(), "\"");
                    icon = StringUtils.strip(chan.get("cover").toString(), "\"");
                    plot = StringUtils.strip(chan.get("plot").toString(), "\"");
                    cast = StringUtils.strip(chan.get("cast").toString(), "\"");
                    director = StringUtils.strip(chan.get("director").toString(), "\"");
                    genre = StringUtils.strip(chan.get("genre").toString(), "\"");

                    JsonNode backDropPathNode = chan.get("backdrop_path");
                    // Only the first backdrop URL is kept; a non-array value leaves backdropPath
                    // empty.
                    if (backDropPathNode.isArray()) {
                        for (Iterator iterator = backDropPathNode.iterator(); iterator.hasNext(); ) {
                            JsonNode node = (JsonNode) iterator.next();
                            backdropPath = StringUtils.strip(node.toString(), "\"");
                            break;
                        }
                    }

                    if (chan.get("youtube_trailer") != null) {
                        youtubeTrailer = StringUtils.strip(chan.get("youtube_trailer").toString(), "\"");
                    }
                    if (chan.get("episode_run_time") != null) {
                        runTime = StringUtils.strip(chan.get("episode_run_time").toString(), "\"");
                    }

                    if (chan.get("release_date") != null) {
                        releaseDate = StringUtils.strip(chan.get("release_date").toString(), "\"");
                    }


                    // For series, last_modified is stored as the added value.
                    if (chan.get("last_modified") != null) {
                        added = StringUtils.strip(chan.get("last_modified").toString(), "\"");
                    }



                }
                count++;
                // Fields that do not apply to a type are passed as their empty defaults, such as
                // "" or 0.0.
                updateChannel(source, type, key, name, syncTime, tvgid, icon, catchupEnabled, cat, firstSync, catchupLength,
                        year, title, rating, rating_5based,
                        containerType, plot, cast, director, genre, backdropPath, youtubeTrailer, runTime, releaseDate, added, num, conversion);
            }
        }
        return count;
    }

    /**
     * Reads the episodes object, which holds one array per season, and adds each episode not
     * already on the channel. contains relies on Episode equality, so repeated syncs do not
     * duplicate entries. The channel is saved afterwards even if there were no episodes.
     */
    private void parseSeries(Source source, Channel channel, File file) throws IOException {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readTree(file);
        JsonNode eps = rootNode.get("episodes");
        if (eps != null) {
            for (JsonNode add : eps) {
                for (JsonNode ep : add) {
                    String key = StringUtils.strip(ep.get("id").toString(), "\"");
                    String name = StringUtils.strip(ep.get("title").toString(), "\"");
                    String container = StringUtils.strip(ep.get("container_extension").toString(), "\"");
                    Episode episode = new Episode(name, key, container);
                    if (!channel.getEpisodes().contains(episode)) {
                        channel.getEpisodes().add(episode);
                    }
                }
            }
        }

        // Saves the channel even when no episodes were added, so the source keeps the current
        // object.
        source.updateChannel(channel);
    }

    /**
     * Creates or merges one channel. A new channel gets every field set and the default EPG of its
     * category. An existing channel keeps its edited name, category and logo unless the provider's
     * values changed or its flags allow an update.
     */
    private void updateChannel(Source source, Type type, String key, String name, String syncTime, String tvgid, String tvglogo, boolean catchup,
                               Category category, boolean firstSync, int catchupLength,
                               String year, String title, double rating, double rating_5based, String containerType, String plot,
                               String cast, String director, String genre, String backdropPath,
                               String youtubeTrailer, String runTime, String releaseDate, String added, int num, boolean conversion) {
        String conversionCategory = "";
        Channel channel;
        // In conversion mode the channel is found by key alone and removed at once, while its old
        // category is kept for the layout update. It is added back as new at the end of this
        // method.
        if (conversion) {
            channel = source.getChannelForConversion(key);
            if (channel != null) {
                source.removeChannel(channel);
                conversionCategory = channel.getCategoryId();
            }
        } else {
            channel = source.getChannel(key, category.getId(), category.getType());
        }

        // Logos longer than 5119 characters are dropped to an empty string, both for new channels
        // and for the orgLogo of existing ones.
        if (tvglogo.length() > 5119) {
            tvglogo = "";
        }

        if (channel == null) {
            channel = new Channel();
            channel.setChannelKey(key);
            channel.setChannelOrder(num);
            channel.setSourceId(source.getSourceId());
            channel.setDuration("-1");
            channel.setTvgid(tvgid);
            channel.setCatchupEnabled(catchup);
            channel.setTvglogo(tvglogo);
            channel.setOrgLogo(tvglogo);
            channel.setCategoryId(category.getId());
            channel.setOriginalCategoryId(category.getId());
            channel.setType(type);
            channel.setCatchupDays(catchupLength);
            // Each configured prefix is removed in turn and the result trimmed; with the prefix
            // "UK:", the name "UK: News" becomes "News". The unchanged name is stored separately
            // as the original name.
            if (IPTVBoss.getSourceManager().getPrefixesToRemove().size() > 0) {
                String prefixFreeName = name;
                for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {

                    prefixFreeName = prefixFreeName.replace(prefix.getPrefix(), "").trim();
                }

                channel.setChannelName(prefixFreeName);

            } else {
                channel.setChannelName(name);
            }
            channel.setOrginalChannelName(name);
            channel.setChannelUrl("");
            channel.setLastSync(syncTime);
            channel.setIgnoreNameChanges(false);
            // Only on later syncs, only for live channels, and only when the category has a
            // default EPG source other than -200. If the tvgid is known to that source the channel
            // links to it, otherwise the source's auto search runs.
            if ((!firstSync) && (category.getDefaultEpgSource() != -200) && (channel.getType().equals(Type.LIVE))) {
                EpgSource source1 = IPTVBoss.getEpgManger().getSourceById(category.getDefaultEpgSource());
                if (source1 != null) {
                    if (!channel.getTvgid().isEmpty() && source1.getEpgChannel(channel.getTvgid()) != null) {
                        channel.setEpgSourceId(source1.getSourceid());
                    } else {
                        source1.doAutoEpgSearch(channel);
                    }
                }
            }


            channel.setYear(year);
            channel.setRating(rating);
            channel.setTitle(title);
            channel.setRating_5based(rating_5based);
            channel.setContainerType(containerType);
            channel.setPlot(plot);
            channel.setCast(cast);
            channel.setDirector(director);
            channel.setGenre(genre);
            channel.setRelease_date(releaseDate);
            channel.setBackdrop(backdropPath);
            channel.setYoutube_trailer(youtubeTrailer);
            channel.setRun_time(runTime);

            channel.setAdded(added);
            channel.setAddedToBoss(System.currentTimeMillis());

            if (channel.getType().equals(Type.LIVE) || channel.getType().equals(Type.VOD)) {
                // The cuid is a name-based UUID of the channel URL, so the same URL always gives
                // the same cuid. The URL was set to "" just above, so the value comes from what
                // getChannelUrl builds.
                channel.setCuid(UUID.nameUUIDFromBytes(channel.getChannelUrl(false, null).trim().getBytes()).toString());
            }


            // New channels are stored through addNewChannel; existing ones go through
            // updateChannel or, in conversion, addNewChannel again.
            source.addNewChannel(channel);

        } else {
            // These fields follow the provider on every sync, while the shown logo only changes
            // under the isUpdateLogoOnSync rule below.
            channel.setLastSync(syncTime);
            channel.setChannelOrder(num);
            channel.setOrgLogo(tvglogo);
            channel.setAdded(added);

            // Conversion overwrites category, type, original name and URL with the provider's
            // values. The user-facing name and EPG link are left as they were.
            if (conversion) {
                channel.setCategoryId(category.getId());
                channel.setOriginalCategoryId(category.getId());
                channel.setChannelOrder(num);
                channel.setOrginalChannelName(name);
                channel.setOrgLogo(tvglogo);
                channel.setType(type);
                channel.setChannelUrl("");
            } else {


                // A changed provider category moves the channel. If the name also changed, the
                // channel is renamed even when name changes are ignored, its added time is reset,
                // and its EPG source becomes -200 unless it is -100.
                if (!channel.getOriginalCategoryId().equalsIgnoreCase(category.getId())) {
                    channel.setOriginalCategoryId(category.getId());
                    channel.setCategoryId(category.getId());
                    if (!channel.getOrginalChannelName().equalsIgnoreCase(name)) {
                        channel.setOrginalChannelName(name);
                        if (IPTVBoss.getSourceManager().getPrefixesToRemove().size() > 0) {
                            String prefixFreeName = name;
                            for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {

                                prefixFreeName = prefixFreeName.replace(prefix.getPrefix(), "").trim();
                            }

                            channel.setChannelName(prefixFreeName);
                        } else {
                            channel.setChannelName(name);
                        }
                        channel.setAddedToBoss(System.currentTimeMillis());
                        // Only -100 survives a category move with a new name; any other EPG source
                        // id becomes -200.
                        if (channel.getEpgSourceId() != -100) {
                            channel.setEpgSourceId(-200);
                        }
                    }
                }



                // After a category move with a new name this check is already false, because the
                // original name was just updated. Otherwise a renamed entry updates the shown name
                // only when neither the category nor the channel ignores name changes.
                if (!channel.getOrginalChannelName().equalsIgnoreCase(name)) {
                    channel.setOrginalChannelName(name);
                    if (!category.isIgnoreNameChanges() && !channel.isIgnoreNameChanges()) {
                        if (IPTVBoss.getSourceManager().getPrefixesToRemove().size() > 0) {
                            String prefixFreeName = name;
                            for (Prefix prefix : IPTVBoss.getSourceManager().getPrefixesToRemove()) {

                                prefixFreeName = prefixFreeName.replace(prefix.getPrefix(), "").trim();
                            }

                            channel.setChannelName(prefixFreeName);
                        } else {
                            channel.setChannelName(name);
                        }
                    }
                }

                // Fills in a cuid for live and VOD channels stored without one, in the same way as
                // for new channels.
                if (channel.getCuid() == null || channel.getCuid().isEmpty()) {
                    if (channel.getType().equals(Type.LIVE) || channel.getType().equals(Type.VOD)) {
                        String url = channel.getChannelUrl(false, null).trim();
                        channel.setCuid(UUID.nameUUIDFromBytes(url.getBytes()).toString());
                    }
                }
            }

            if (type.equals(Type.LIVE)) {
                channel.setCatchupEnabled(catchup);
            }

            // With the logo source "XML", the logo comes from the linked EPG channel found by
            // tvgid and stays unchanged when either lookup fails. Any other setting takes the
            // provider's logo.
            if (channel.isUpdateLogoOnSync()) {
                if (channel.getUpdateLogoSource().equalsIgnoreCase("XML")) {
                    EpgSource epgSource = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                    if (epgSource != null) {
                        EpgChannel epgChannel = epgSource.getEgpChannelFromOutputId(channel.getTvgid());
                        if (epgChannel != null) {
                            channel.setTvglogo(epgChannel.getLogo());
                        }
                    }
                } else {
                    channel.setTvglogo(tvglogo);
                }
            }
            // The old category must go to updateAnyLayoutChannels before the channel is added
            // back, so layout entries that still point at it can be found.
            if (conversion) {
                updateAnyLayoutChannels(channel, conversionCategory);
                source.addNewChannel(channel);
            } else {
                source.updateChannel(channel);
            }

        }
    }

    /**
     * For every layout, moves each layout channel that matches the channel and its old category to
     * the channel's current category and saves it through the layout.
     */
    private void updateAnyLayoutChannels(Channel channel, String conversionCategory) {
        ArrayList<LayoutChannel> layoutChannels;
        for (Layout layout : IPTVBoss.getLayoutManager().getLayouts()) {
            layoutChannels = layout.getMatchingLayoutChannels(channel, conversionCategory);
            for (LayoutChannel layoutChannel : layoutChannels) {
                layoutChannel.setCategoryId(channel.getCategoryId());
                layout.updateChannel(layoutChannel);
            }
        }
    }

    /**
     * Collects live categories, then VOD, then series, skipping those the flags ignore. A failed
     * download only loses that type and is reported through the error handler.
     */
    public List<Category> parseCategories(String url, String username, String password, boolean ignoreVod, boolean ignoreSeries) {
        List<Category> categories = new ArrayList<>();

        addCategoriesFromJSON(categories, url, username, password, "get_live_categories", Type.LIVE);
        if (!ignoreVod) {
            addCategoriesFromJSON(categories, url, username, password, "get_vod_categories", Type.VOD);
        }
        if (!ignoreSeries) {
            addCategoriesFromJSON(categories, url, username, password, "get_series_categories", Type.SERIES);
        }

        return categories;
    }

    private void addCategoriesFromJSON(List<Category> categories, String url, String username, String password, String action, Type type) {
        try {
            // The temp file is named by type alone, such as "live.json", and a "/" is added before
            // player_api.php.
            String fileString = IPTVBoss.getTempDirectory() + type.toString().toLowerCase() + ".json";
            Utils.download(url + "/player_api.php?username=" + URLEncoder.encode(username, StandardCharsets.UTF_8) + "&password=" + URLEncoder.encode(password, StandardCharsets.UTF_8) + "&action=" + action, fileString);
            File file = new File(fileString);

            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readTree(file);
            Iterator<JsonNode> it = rootNode.elements();
            // Numbering starts at 1 for live, 1000 for VOD and 10000 for series, and rises by one
            // per category; the third VOD category gets 1002.
            int count = 1;
            if (type.equals(Type.VOD)) {
                count = 1000;
            } else if (type.equals(Type.SERIES)) {
                count = 10000;
            }
            while (it.hasNext()) {
                JsonNode node = it.next();
                // Entries without a category_id, such as a failed login's user_info, are skipped.
                if (node.get("category_id") == null) {
                    continue;
                }
                // The name is the JSON text with its first and last characters, the quotes, cut
                // off, and it is used for both name arguments. Each category starts included, with
                // -200 among the fixed defaults.
                Category cat = new Category(type, StringUtils.strip(node.get("category_id").toString(), "\""), node.get("category_name").toString().substring(1, node.get("category_name").toString().length() - 1),
                        node.get("category_name").toString().substring(1, node.get("category_name").toString().length() - 1), "", true, count, -999, false, false, -200);
                categories.add(cat);
                count++;
            }
            file.delete();
        } catch (IOException ex) {
            IPTVBoss.getErrorHandler().handleError("XC Source Load Error", "The Source categories failed to load, check your login info", ex);
        }
    }
}
