/*
 * Reads an M3U playlist, downloaded or copied into the temp directory by getFile, line by line and
 * turns each #EXTINF entry plus its URL line into categories, channels and series episodes.
 * parseFile is the full sync: it derives a key, a type and a group for every entry, creates or
 * refreshes categories and channels on the Source, and gathers series channels in a per-category
 * cache that is written to the database at the end. Failures in parseFile are reported through
 * throwLoadingError and make it return false. updateCategories runs the same entry parsing but
 * only collects a de-duplicated category list, then deletes the temp file. Attribute values are
 * taken only from the part of the #EXTINF line before the display name, using the case-insensitive
 * patterns held as static fields.
 */
package com.mivivia.sources.m3u;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.Source;
import com.mivivia.sources.xc.XCSource;
import com.mivivia.utils.Prefix;
import com.mivivia.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state besides the shared static patterns, so one instance can parse any number
 * of sources.
 */
public class M3UParser {
    
    /**
     * Each pattern matches the attribute name, the equals sign and a quoted value up to the first
     * closing quote, ignoring case. Callers keep the text between the first and last quote of the
     * match, so tvg-id="abc" yields abc.
     */
    private static final Pattern tvgidPattern = Pattern.compile("tvg-id=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern cuidPattern = Pattern.compile("cuid=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern tvglogoPattern = Pattern.compile("tvg-logo=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern grouptitlePattern = Pattern.compile("group-title=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern catchupSourcePattern = Pattern.compile("catchup-source=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern catchupDaysPattern = Pattern.compile("catchup-days=\".*?\"", Pattern.CASE_INSENSITIVE);
    /**
     * The equals sign must follow the word directly, so this does not match the catchup-source or
     * catchup-days attributes.
     */
    private static final Pattern catchupPattern = Pattern.compile("catchup=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern timeshiftPattern = Pattern.compile("timeshift=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern tvgchnoPattern = Pattern.compile("tvg-chno=\".*?\"", Pattern.CASE_INSENSITIVE);

    /**
     * Returns true when the temp file was found and read without an IOException or
     * NumberFormatException, otherwise false after reporting the error. seriesOnly limits the work
     * to adding episodes to series channels that already exist in existing categories, and creates
     * no categories or channels. When firstSync is true, new live channels skip the default-EPG
     * assignment. syncTime is stamped on every category and channel touched.
     */
    public boolean parseFile(Source source, String syncTime, boolean seriesOnly, boolean firstSync){
        boolean throwError = false;
        // Holds either a message String or the caught exception; throwLoadingError picks the
        // error-handler overload from its runtime type.
        Object loadError = null;

        try {
            // Series channels seen in this run, keyed by category and then by series title, so
            // every episode of one show lands on the same Channel object; all of them are written
            // to the database once the file is read.
            HashMap<Category, HashMap<String, Channel>> channelsAlreadyFound = new HashMap<>();
            // The temp copy is named after the source id.
            File file = getFile(source.getM3UUrl(), "" + source.getSourceId());
            // The password is used below to cut the stream key out of the URL. It stays empty for
            // non-XC sources that don't use a password, and then the whole URL becomes the key.
            String password = "";
            if (source instanceof XCSource) {
                password = source.getPassword();
            } else if (((M3USource) source).isUsesPassword()) {
                password = source.getPassword();
            }

            if (file.exists()) {
                // InputStreamReader is built without a charset, so the playlist is decoded with
                // the platform default encoding.
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(Files.newInputStream(file.toPath()))))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Header lines are skipped. Any other line without #EXTINF:, including the
                        // URL line of an entry whose name could not be split, is ignored.
                        if (!line.contains("#EXTM3U")) {
                            if (line.contains("#EXTINF:")) {
                                // The display name follows the last quote-comma. Fallbacks are
                                // quote-space-comma, with addon 2 so the quote and space stay in
                                // the attribute part, and 0-comma for lines like #EXTINF:0,Name.
                                // Example: #EXTINF:-1 tvg-id="a" group-title="News",BBC One puts
                                // index on the closing quote of News, components ends with that
                                // quote and name is "BBC One". A line such as #EXTINF:-1,Name
                                // matches none of the three and is skipped.
                                int index = line.lastIndexOf("\",");
                                int addon = 1;
                                if (index == -1) {
                                    index = line.lastIndexOf("\" ,");
                                    addon = 2;
                                    if (index == -1) {
                                        index = line.lastIndexOf("0,");
                                        addon = 1;
                                    }
                                }
                                if (index != -1) {
                                    String components = line.substring(0, index + addon);
                                    // The name starts one character past the end of components,
                                    // which skips the comma.
                                    String name = line.substring(index + addon + 1);
                                    // The URL is expected on the next line; reading it here means
                                    // the main loop never sees it.
                                    String url = br.readLine();
                                    String group = "";

                                    // An optional #EXTGRP line between #EXTINF and the URL sets
                                    // the group to the text after its first colon. It wins over
                                    // group-title, which is only read below while group is still
                                    // empty, and the URL then comes from the following line.
                                    if (url != null && url.contains("#EXTGRP:")) {
                                        String[] split = url.split(":");
                                        group = split[1];
                                        url = br.readLine();
                                    }

                                    // A missing URL at end of file or a blank URL line drops the
                                    // entry.
                                    if (url != null && !url.isEmpty()) {
                                        String cuid = "";
                                        Matcher matcher = cuidPattern.matcher(components);
                                        if (matcher.find()) {
                                            cuid = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                        }

                                        boolean xcStyleKey = false;
                                        String container = "";
                                        // Key precedence: the cuid attribute, else the display
                                        // name for token sources, else the URL tail after the
                                        // password, else the whole URL.
                                        String key = cuid.trim();

                                        if (key.isEmpty()) {
                                            if (source.isUsesToken()) {
                                                key = name;
                                            } else {
                                                if (!password.isEmpty()) {
                                                    int keyIndex = url.lastIndexOf(password + "/");
                                                    if (keyIndex != -1) {
                                                        key = url.substring(keyIndex + password.length() + 1).trim();
                                                        xcStyleKey = true;
                                                    } else {
                                                        key = url;
                                                    }
                                                    // Only a key with exactly one dot is split; 1.2.mp4
                                                    // has three parts and stays whole with no container.
                                                    // The split also runs when the whole URL became the
                                                    // key.
                                                    String[] parts = key.split("\\.");
                                                    if (parts.length == 2) {
                                                        key = parts[0];
                                                        container = parts[1];
                                                    }
                                                } else {
                                                    key = url;
                                                }
                                            }
                                        }

                                        // The type comes from the URL path: /movie/ is VOD,
                                        // /series/ is SERIES, anything else LIVE. An XC movie key
                                        // that still has a slash, such as show/5 from
                                        // .../movie/user/pw/show/5.mkv, is treated as a series
                                        // episode filed under the movie path.
                                        boolean seriesInMovieDirectory = false;
                                        Category.Type type = Category.Type.LIVE;
                                        if (url.contains("/movie/")) {
                                            type = Category.Type.VOD;
                                            if (xcStyleKey && key.contains("/")) {
                                                type = Category.Type.SERIES;
                                                seriesInMovieDirectory = true;
                                            }
                                        } else if (url.contains("/series/")) {
                                            type = Category.Type.SERIES;
                                        }

                                        // Ignored types are dropped here before any category is
                                        // created; their URL line has already been consumed.
                                        if ((type.equals(Category.Type.VOD) && source.isIgnoreVod()) || (type.equals(Category.Type.SERIES) && source.isIgnoreSeries())) {
                                            continue;
                                        }

                                        matcher = grouptitlePattern.matcher(components);
                                        if (group.isEmpty()) {
                                            if (matcher.find()) {
                                                group = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                            }
                                        }
                                        // Entries with no group at all share the UnGrouped
                                        // category.
                                        if (group.isEmpty()) {
                                            group = "UnGrouped";
                                        }

                                        Category cat = null;
                                        // seriesOnly looks the category up by name alone. A full
                                        // sync looks it up by group name plus the type's string
                                        // form, the same id used when creating it, so a group with
                                        // both live and VOD entries yields two categories.
                                        if (seriesOnly) {
                                            cat = source.getCategoryFromName(group.trim(), source.getSourceId(), type.toString());
                                        } else {
                                            cat = source.getCategory(group.trim()+type, source.getSourceId(), type.toString());
                                        }

                                        // Found categories are stamped with this sync. Missing
                                        // ones are only created in a full sync; in seriesOnly mode
                                        // cat stays null and the check below drops the entry.
                                        if (cat != null) {
                                            cat.setLastSync(syncTime);
                                        } else if (!seriesOnly) {
                                            // The new category takes the next order position after
                                            // the source's current categories and uses the
                                            // source's auto-enable setting. It is saved at once
                                            // and, when included, also recorded in the source's
                                            // new-category list.
                                            cat = new Category(type, group.trim() + type, group.trim(), group.trim(), syncTime, source.isAutoEnableNewCategories(), source.getCategories().size() + 1, source.getSourceId(), false, false, -200);
                                            source.getCategoriesHashMap().get(cat.getType()).add(cat);
                                            source.saveCategories();
                                            if (cat.isIncluded()) {
                                                source.getNewCategories().add(cat);
                                            }
                                        }
                                        // In a full sync every entry of an included category
                                        // passes. In seriesOnly mode only entries of an existing,
                                        // included SERIES category pass, and the null check keeps
                                        // cat.isIncluded() from being reached without a category.
                                        if ((!seriesOnly || (cat != null && cat.getType().equals(Category.Type.SERIES))) && cat.isIncluded()) {
                                            if (cat.getType().equals(Category.Type.SERIES)) {
                                                String logo = "";
                                                matcher = tvglogoPattern.matcher(components);
                                                if (matcher.find()) {
                                                    logo = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                }
                                                // Logo values longer than 5119 characters are
                                                // dropped rather than stored.
                                                if (logo.length() > 5119) {
                                                    logo = "";
                                                }

                                                Channel.Episode episode;
                                                // Plain M3U sources and series found under /movie/
                                                // keep the full URL as the episode reference; other
                                                // source types store the derived key.
                                                if (!seriesInMovieDirectory) {
                                                    if (source.getType().equalsIgnoreCase("m3u")) {
                                                        episode = new Channel.Episode(name, url, container);
                                                    } else {
                                                        episode = new Channel.Episode(name, key, container);
                                                    }
                                                } else {
                                                    episode = new Channel.Episode(name, url, container);
                                                }

                                                // Season and episode markers are cut from the title
                                                // to get the series name, e.g. "Show Name S01 E02"
                                                // becomes "Show Name". The match is case-sensitive
                                                // and runs from the S-number through the last
                                                // E-number.
                                                String channelName = episode.getTitle().replaceAll("S\\d{1,4}([-+]?.*.E\\d{1,3})+", "").trim();
                                                // seriesOnly never creates a series: an episode
                                                // whose series is neither cached nor on the source
                                                // is dropped. The contains check relies on Episode
                                                // equality to skip repeats.
                                                if (seriesOnly) {
                                                    channelsAlreadyFound.computeIfAbsent(cat, k -> new HashMap<>());
                                                    Channel channel = channelsAlreadyFound.get(cat).get(channelName);
                                                    if (channel == null){
                                                        channel = source.getChannelFromName(channelName, cat.getId(), cat.getType());
                                                        if (channel != null) {
                                                            channelsAlreadyFound.get(cat).put(channelName, channel);
                                                        }
                                                    }
                                                    if (channel != null) {
                                                        if (!channel.getEpisodes().contains(episode)) {
                                                            channel.getEpisodes().add(episode);
                                                        }
                                                    }
                                                } else {
                                                    // Full sync order: the cache first, then the source,
                                                    // else a new series channel is built, added to the
                                                    // source and cached. Its key is the series name
                                                    // followed by the category id.
                                                    Channel channel = null;
                                                    if (channelsAlreadyFound.get(cat) != null) {
                                                        channel = channelsAlreadyFound.get(cat).get(channelName);
                                                    }
                                                    if (channel == null) {
                                                        channel = source.getChannelFromName(channelName, cat.getId(), cat.getType());
                                                        if (channel != null) {
                                                            channelsAlreadyFound.computeIfAbsent(cat, k -> new HashMap<>());
                                                            channelsAlreadyFound.get(cat).put(channelName, channel);
                                                        } else {
                                                            channel = new Channel();
                                                            channel.setEpisodes(new ArrayList<>());
                                                            channel.setOrginalChannelName(channelName);
                                                            channel.setChannelName(channelName);
                                                            channel.setTitle(channelName);
                                                            channel.setChannelKey(channelName + cat.getId());
                                                            channel.setCategoryId(cat.getId());
                                                            channel.setType(cat.getType());
                                                            channel.setSourceId(source.getSourceId());
                                                            channel.setTvglogo(logo);
                                                            channel.setAddedToBoss(System.currentTimeMillis());
                                                            System.out.println(channel.getChannelname());
                                                            source.addNewChannel(channel);
                                                            channelsAlreadyFound.computeIfAbsent(cat, k -> new HashMap<>());
                                                            channelsAlreadyFound.get(cat).put(channelName, channel);
                                                        }
                                                    }
                                                    // The sync time is refreshed even when the episode
                                                    // is already present; the original logo is only
                                                    // updated when a new episode is added.
                                                    channel.setLastSync(syncTime);
                                                    if (!channel.getEpisodes().contains(episode)) {
                                                        channel.getEpisodes().add(episode);
                                                        channel.setLastSync(syncTime);
                                                        channel.setOrgLogo(logo);
                                                    }
                                                }
                                            } else {
                                                // Duration is the text between the first colon and
                                                // the first space, e.g. "#EXTINF:-1 tvg-id=..."
                                                // gives "-1". With no space, or a space before the
                                                // colon, substring throws and duration becomes -1,
                                                // as it does for an empty result.
                                                String duration = "";
                                                try {
                                                    duration = components.substring(components.indexOf(":") + 1, components.indexOf(" "));
                                                } catch (IndexOutOfBoundsException ex) {
                                                    duration = "-1";
                                                }
                                                if (duration.isEmpty()) {
                                                    duration = "-1";
                                                }
                                                String tvgid = "";
                                                String logo = "";
                                                String catchup = "";
                                                String catchupSource = "";
                                                String catchupDays = "";
                                                String timeshift = "";
                                                // -1 means no channel number; it changes only when a
                                                // live entry carries a usable tvg-chno.
                                                int tvgNum = -1;

                                                matcher = tvgidPattern.matcher(components);
                                                if (matcher.find()) {
                                                    tvgid = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                }

                                                matcher = tvglogoPattern.matcher(components);
                                                if (matcher.find()) {
                                                    logo = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                }
                                                if (logo.length() > 5119) {
                                                    logo = "";
                                                }

                                                // Catchup, timeshift and channel-number attributes
                                                // are only read for live entries; for VOD they stay
                                                // empty and -1.
                                                if (type.equals(Category.Type.LIVE)) {
                                                    matcher = catchupSourcePattern.matcher(components);
                                                    if (matcher.find()) {
                                                        catchupSource = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                    }

                                                    matcher = catchupDaysPattern.matcher(components);
                                                    if (matcher.find()) {
                                                        catchupDays = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                    }

                                                    matcher = catchupPattern.matcher(components);
                                                    if (matcher.find()) {
                                                        catchup = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                    }
                                                    matcher = timeshiftPattern.matcher(components);
                                                    if (matcher.find()) {
                                                        timeshift = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                    }

                                                    matcher = tvgchnoPattern.matcher(components);
                                                    if (matcher.find()) {
                                                        String chanNum = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                                        try {
                                                            tvgNum = Integer.parseInt(chanNum);
                                                        } catch (NumberFormatException ee) {
                                                            tvgNum = -1;
                                                        }
                                                        // A number is kept only if it is at least 1 and the
                                                        // config enables channel numbers; tvg-chno="0" and
                                                        // tvg-chno="abc" both end as -1.
                                                        if (tvgNum < 1 || !IPTVBoss.getConfig().isUseChannelNumbers()) {
                                                            tvgNum = -1;
                                                        }
                                                    }
                                                }

                                                // Non-series channels are looked up by the derived
                                                // key with the category id and type; null leads to
                                                // building a new channel, otherwise the stored one
                                                // is refreshed.
                                                Channel channel = source.getChannel(key, cat.getId(), cat.getType());

                                                if (channel == null) {
                                                    channel = new Channel();
                                                    channel.setChannelOrder(tvgNum);
                                                    channel.setChannelKey(key);
                                                    channel.setContainerType(container);
                                                    channel.setSourceId(source.getSourceId());
                                                    channel.setDuration(duration.trim());
                                                    channel.setTvgid(tvgid.trim());
                                                    channel.setTvglogo(logo.trim());
                                                    channel.setCategoryId(cat.getId());
                                                    channel.setOriginalCategoryId(cat.getId());

                                                    // Each configured prefix is removed wherever it
                                                    // occurs in the name, not only at the start, and the
                                                    // result is trimmed, e.g. prefix "UK:" turns "UK:
                                                    // BBC One" into "BBC One". The untouched name is
                                                    // kept as the original name for rename detection.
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
                                                    channel.setChannelUrl(url.trim());
                                                    channel.setType(cat.getType());
                                                    // Live and VOD channels get a name-based (MD5,
                                                    // version 3) UUID of the trimmed URL, so the same
                                                    // URL always gives the same cuid; getBytes uses the
                                                    // platform default charset.
                                                    if (channel.getType().equals(Category.Type.LIVE) || channel.getType().equals(Category.Type.VOD)) {
                                                        channel.setCuid(UUID.nameUUIDFromBytes(url.trim().getBytes()).toString());
                                                    }
                                                    channel.setLastSync(syncTime);
                                                    channel.setCatchupString(catchup.trim());
                                                    channel.setTimeshift(timeshift.trim());
                                                    channel.setCatchupSource(catchupSource.trim());

                                                    // A missing or non-numeric catchup-days leaves the
                                                    // length at 0.
                                                    int catchupLength = 0;
                                                    try {
                                                        catchupLength = Integer.parseInt(catchupDays.trim());
                                                    } catch (NumberFormatException ee) {
                                                    }

                                                    // The timeshift length stays -1 when the attribute
                                                    // is absent or not a number.
                                                    int timeshiftLength = -1;
                                                    if (!timeshift.isEmpty()) {
                                                        try {
                                                            timeshiftLength = Integer.parseInt(timeshift.trim());
                                                        } catch (NumberFormatException ee) {
                                                            timeshiftLength = -1;
                                                        }
                                                    }
                                                    channel.setIgnoreNameChanges(false);
                                                    channel.setCatchupDays(catchupLength);

                                                    // Catchup is switched on by a catchup-source with a
                                                    // positive day count, or by a positive timeshift;
                                                    // catchup-source with catchup-days="7" enables it,
                                                    // timeshift="0" alone does not. A new channel is
                                                    // only ever set to true here.
                                                    if ((!catchupSource.isEmpty() && catchupLength > 0) || (!timeshift.isEmpty() && timeshiftLength > 0)) {
                                                        channel.setCatchupEnabled(true);
                                                    }

                                                    channel.setOrgLogo(logo.trim());
                                                    channel.setAddedToBoss(System.currentTimeMillis());

                                                    // Only after the first sync does a new live channel
                                                    // in a category with a default EPG source get one: a
                                                    // tvg-id known to that EPG source links it directly,
                                                    // otherwise that source's automatic search runs for
                                                    // the channel. Categories created during parsing
                                                    // carry -200 and skip this step.
                                                    if (!firstSync) {
                                                        if (cat.getDefaultEpgSource() != -200) {
                                                            if (channel.getType().equals(Category.Type.LIVE)) {
                                                                EpgSource epgSource = IPTVBoss.getEpgManger().getSourceById(cat.getDefaultEpgSource());
                                                                if (epgSource != null) {
                                                                    if (!channel.getTvgid().isEmpty() && epgSource.getEpgChannel(channel.getTvgid()) != null) {
                                                                        channel.setEpgSourceId(epgSource.getSourceid());
                                                                    } else {
                                                                        epgSource.doAutoEpgSearch(channel);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    source.addNewChannel(channel);
                                                } else {
                                                    // For an existing channel, duration and sync time
                                                    // are refreshed on every sync.
                                                    channel.setLastSync(syncTime);
                                                    channel.setDuration(duration);
                                                    // When the playlist files the channel under another
                                                    // category, both current and original category
                                                    // follow it. If its name changed too, the name is
                                                    // taken over here whatever the ignore-name-change
                                                    // flags say, the added time is reset and the EPG id
                                                    // is set to -200 unless it is -100; the rename check
                                                    // below then finds the names equal and does nothing.
                                                    if (!channel.getOriginalCategoryId().equalsIgnoreCase(cat.getId())) {
                                                        channel.setOriginalCategoryId(cat.getId());
                                                        channel.setCategoryId(cat.getId());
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
                                                            if (channel.getEpgSourceId() != -100) {
                                                                channel.setEpgSourceId(-200);
                                                            }

                                                        }
                                                    }

                                                    // A plain rename always updates the stored original
                                                    // name, but the shown name follows only when neither
                                                    // the category nor the channel ignores name changes.
                                                    if (!channel.getOrginalChannelName().equalsIgnoreCase(name)) {
                                                        channel.setOrginalChannelName(name);
                                                        if (!cat.isIgnoreNameChanges() && !channel.isIgnoreNameChanges()) {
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
                                                    // The original logo always tracks the playlist; the
                                                    // displayed logo is replaced only when the channel
                                                    // asks for logo updates on sync.
                                                    channel.setOrgLogo(logo.trim());
                                                    channel.setCatchupString(catchup.trim());
                                                    channel.setTimeshift(timeshift.trim());
                                                    channel.setCatchupSource(catchupSource.trim());

                                                    if (channel.isUpdateLogoOnSync()) {
                                                        // With XML as update source, the logo comes from the
                                                        // EPG channel whose output id equals the tvg-id,
                                                        // looked up in the channel's EPG source; if either
                                                        // is missing the logo is left as it was. Any other
                                                        // update source takes the playlist logo.
                                                        if (channel.getUpdateLogoSource().equalsIgnoreCase("XML")) {
                                                            EpgSource epgSource = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                                                            if (epgSource != null) {
                                                                EpgChannel epgChannel = epgSource.getEgpChannelFromOutputId(channel.getTvgid());
                                                                if (epgChannel != null) {
                                                                    channel.setTvglogo(epgChannel.getLogo());
                                                                }
                                                            }
                                                        } else {
                                                            channel.setTvglogo(logo.trim());
                                                        }
                                                    }

                                                    int catchupLength = 0;
                                                    try {
                                                        catchupLength = Integer.parseInt(catchupDays.trim());
                                                    } catch (NumberFormatException ee) {
                                                    }

                                                    int timeshiftLength = -1;
                                                    if (!timeshift.isEmpty()) {
                                                        try {
                                                            timeshiftLength = Integer.parseInt(timeshift.trim());
                                                        } catch (NumberFormatException ee) {
                                                            timeshiftLength = -1;
                                                        }
                                                    }
                                                    // The per-channel flag read by the rename check
                                                    // above is kept as the user set it.
                                                    channel.setCatchupDays(catchupLength);

                                                    // Unlike a new channel, an existing channel's
                                                    // catchup flag is recomputed both ways on every
                                                    // sync.
                                                    if ((!catchupSource.isEmpty() && catchupLength > 0) || (!timeshift.isEmpty() && timeshiftLength > 0)) {
                                                        channel.setCatchupEnabled(true);
                                                    } else {
                                                        channel.setCatchupEnabled(false);
                                                    }

                                                    // The URL is always refreshed, but an existing cuid
                                                    // is kept, so it stays tied to the URL it was first
                                                    // built from.
                                                    channel.setChannelUrl(url.trim());
                                                    if (channel.getCuid() == null || channel.getCuid().isEmpty()) {
                                                        if (channel.getType().equals(Category.Type.LIVE) || channel.getType().equals(Category.Type.VOD)) {
                                                            channel.setCuid(UUID.nameUUIDFromBytes(url.trim().getBytes()).toString());
                                                        }
                                                    }
                                                    source.updateChannel(channel);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // After the whole file is read, every cached series channel, with the episodes
                // gathered in this run, is written to the database, including channels that were
                // just added to the source.
                if (channelsAlreadyFound.values().size() > 0) {
                    for (HashMap<String, Channel> channelMap : channelsAlreadyFound.values()) {
                        for (Channel channel: channelMap.values()) {
                            IPTVBoss.getDatabase().updateChannel(channel);
                        }
                    }
                }
            } else {
                // A missing temp file, e.g. from a local path that did not exist, counts as a load
                // failure.
                throwError = true;
                loadError = "File Does Not Exist";
            }

        } catch (NumberFormatException | IOException ex){
            throwError = true;
            loadError = ex;
        }
        
        // Failures are reported with a message saying the database version is used, and the method
        // then returns false.
        if (throwError){
            throwLoadingError(source, loadError);
        }
        return !throwError;
    }
    
    /**
     * A String error goes to the message overload; anything else is cast to Exception, which holds
     * for every value parseFile assigns.
     */
    private void throwLoadingError(Source list, Object e){
        if (e instanceof String)  {
            IPTVBoss.getErrorHandler().handleError("M3U Source Load Error", "The Source " + list.getName() + " failed to load, using database version. Check login and url details or ensure provider is online." , (String)e);
        }
        else
            IPTVBoss.getErrorHandler().handleError("M3U Source Load Error", "The Source " + list.getName() + " failed to load, using database version. Check login and url details or ensure provider is online." , (Exception)e);       
    }

    /**
     * Scans the playlist at url, with its temp copy named by name, and returns its distinct
     * categories without touching any source. Each one is included, numbered by first appearance
     * from 1 and carries source id -999. Entries are parsed as in parseFile but without token
     * handling or container tracking, and VOD or series types are left out when asked.
     */
    public List<Category> updateCategories(String url, String name, boolean ignoreVod, boolean ignoreSeries, String password) {
        String lastSync = LocalDateTime.now().toString();
        ArrayList<Category> categories = new ArrayList<>();
        int count = 1;
        try {
            File file = getFile(url, name);
            if (file.exists()) {
                try (BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(new FileInputStream(file))))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (!line.contains("#EXTM3U")) {
                            if (line.contains("#EXTINF:")) {
                                int index = line.lastIndexOf("\",");
                                int addon = 1;
                                if (index == -1) {
                                    index = line.lastIndexOf("\" ,");
                                    addon = 2;
                                    if (index == -1) {
                                        index = line.lastIndexOf("0,");
                                        addon = 1;
                                    }
                                }
                                if (index != -1) {
                                    String components = line.substring(0, index + addon);

                                    // Here group-title is read first and an #EXTGRP line below
                                    // overwrites it, which gives the same precedence as parseFile.
                                    Matcher matcher = grouptitlePattern.matcher(components);
                                    String group = "";
                                    if (matcher.find()) {
                                        group = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                    }
                                    if (group.isEmpty()) {
                                        group = "UnGrouped";
                                    }

                                    String urlLink = br.readLine();
                                    if (urlLink != null && urlLink.contains("#EXTGRP:")) {
                                        String[] split = urlLink.split(":");
                                        group = split[1];
                                        urlLink = br.readLine();
                                    }
                                    // Entries without a URL line add no category.
                                    if (urlLink != null && !urlLink.isEmpty()) {
                                        String cuid = "";
                                        matcher = cuidPattern.matcher(components);
                                        if (matcher.find()) {
                                            cuid = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                                        }

                                        boolean xcStyleKey = false;
                                        String key = cuid.trim();
                                        if (key.isEmpty()) {
                                            if (!password.isEmpty()) {
                                                int keyIndex = urlLink.lastIndexOf(password + "/");
                                                if (keyIndex != -1) {
                                                    key = urlLink.substring(keyIndex + password.length() + 1).trim();
                                                    xcStyleKey = true;
                                                } else {
                                                    key = urlLink;
                                                }
                                                // Only the key is kept from the split; here it
                                                // matters solely for the series test below.
                                                String[] parts = key.split("\\.");
                                                if (parts.length == 2) {
                                                    key = parts[0];
                                                }
                                            } else {
                                                key = urlLink;
                                            }
                                        }

                                        // Same type rule as parseFile, so the ids built here match
                                        // the group-plus-type ids parseFile uses.
                                        Category.Type type = Category.Type.LIVE;
                                        if (urlLink.contains("/movie/")) {
                                            type = Category.Type.VOD;
                                            if (xcStyleKey && key.contains("/")) {
                                                type = Category.Type.SERIES;
                                            }
                                        } else if (urlLink.contains("/series/")) {
                                            type = Category.Type.SERIES;
                                        }

                                        // A linear search keeps the first occurrence of each group
                                        // and type: a second live "News" adds nothing, while a VOD
                                        // "News" adds its own category.
                                        boolean add = true;
                                        for (Category category : categories) {
                                            if (category.getId().equalsIgnoreCase(group.trim()+type) && category.getType().equals(type)) {
                                                add = false;
                                                break;
                                            }
                                        }

                                        if (add) {
                                            if (!((type.equals(Category.Type.VOD) && ignoreVod) || (type.equals(Category.Type.SERIES) && ignoreSeries))) {
                                                // count only advances when a category is actually
                                                // added, so the order numbers have no gaps.
                                                categories.add(new Category(type, group.trim() + type, group.trim(), group.trim(), lastSync, true, count, -999, false, false, -200));
                                                count += 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The temp copy is removed whether or not it existed; parseFile leaves its copy in
            // place.
            file.delete();
        } catch (IOException ex) {
            // On an I/O error the categories collected so far are still returned.
            IPTVBoss.getErrorHandler().handleError("Error Loading Categories", "There was an error loading categories.", ex);
        }
        return categories;
    }

    /**
     * Puts the playlist at the temp directory path plus name plus ".m3u" and returns that path.
     * Any url containing "http" is downloaded there; anything else is taken as a local path and
     * copied. For a local path that does not exist the old copy has already been deleted, so
     * callers see a missing file instead of stale data.
     */
    private File getFile(String url, String name) throws IOException {
        if (url.contains("http")) {
            Utils.download(url, IPTVBoss.getTempDirectory() + name + ".m3u");
        } else {
            File sourceCopy = new File(url);
            File target = new File(IPTVBoss.getTempDirectory() + name + ".m3u");
            if (target.exists()) {
                target.delete();
            }
            target = new File(IPTVBoss.getTempDirectory() + name + ".m3u");
            if (sourceCopy.exists()) {
                Files.copy(sourceCopy.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }

        return new File(IPTVBoss.getTempDirectory() + name + ".m3u");
    }
}
