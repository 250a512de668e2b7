/*
 * Keeps the in-memory list of EPG sources, a name-to-value map of provided sources read from a
 * downloaded list at construction, and a list of new tags. Sources are added through completeLoad,
 * which loads channels, syncs when needed, optionally auto-maps live play channels to the source,
 * and only then appends it. Lookups by id or name are linear scans of that list. getRatedChannels
 * does fuzzy channel search over all searchable sources, scoring names with a normalised
 * Levenshtein similarity and forcing some substring matches in.
 */
package com.mivivia.epg;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.enums.EpgComponent;
import com.mivivia.panels.dialogs.EditEpg;
import com.mivivia.panels.dialogs.ProgressWait;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.Source;
import com.mivivia.sources.m3u.M3USource;
import com.mivivia.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Scanner;

import javafx.application.Platform;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.similarity.LevenshteinDistance;

public class EpgManager {

    private final ArrayList<EpgSource> epgSources;
    /**
     * Held only in memory; addNewTag and removeNewTag change it directly.
     */
    private final ArrayList<NewTag> newTags;
    /**
     * Filled once by addProvidedSources in the constructor, keeping the order in which the lines
     * were read.
     */
    private final LinkedHashMap<String, String> providedSources;

    public EpgManager() {
        epgSources = new ArrayList<>();
        providedSources = new LinkedHashMap<>();
        newTags = new ArrayList<>();
        addProvidedSources();
    }

    /**
     * Registers the built-in dummy source with id -100 under the name "DUMMY". Other methods find
     * it by that name, so the name must not change. Unlike completeLoad, this method adds the
     * source to the list before calling loadChannels.
     */
    public void addDummySource() {
        ArrayList<EpgComponent> name = new ArrayList<>();
        name.add(EpgComponent.TITLE);
        ArrayList<EpgComponent> logo = new ArrayList<>();
        logo.add(EpgComponent.DESCRIPTION);
        EpgSource dummy = new EpgSource(-100, "DUMMY", "", false, "DUMMY", name, logo, new ArrayList<>(), 0, false,
                "", 0.0, false, IPTVBoss.getConfig().getDummyEpgColor(), IPTVBoss.getConfig().getDummyEpgColor(), -1, new ArrayList<>(), "", false, "");
        epgSources.add(dummy);
        dummy.loadChannels();
    }

    public void getDummyChannels() {
        // getSourceByName returns null unless addDummySource has already run, and the next call
        // then fails.
        EpgSource dummySource = getSourceByName("DUMMY");
        dummySource.getEpgChannels();
    }

    public void addEpgSource(EpgSource source, boolean autoMap) {
        // With the GUI loaded and no progress dialog already running, loading goes through a
        // ProgressWait dialog. Otherwise it runs directly on the calling thread.
        if (IPTVBoss.loaded() && IPTVBoss.isUsingGUI() && !IPTVBoss.getProgressWaitHandler().inProgress()) {
            Runnable runnable = () -> {
                completeLoad(source, autoMap);
                if (IPTVBoss.getSourceGUIPane() != null) {
                    // Updates to the list view are posted to the JavaFX application thread, and
                    // they happen only after completeLoad has finished inside the runnable.
                    Runnable runLater = () -> {
                        IPTVBoss.getSourceGUIPane().updateEpgListView(source);
                        IPTVBoss.getSourceGUIPane().update();
                    };
                    Platform.runLater(runLater);
                }
            };
            new ProgressWait(null, runnable, "Loading Epg: " + source.getName(), "Error Loading EPG");
        } else {
            completeLoad(source, autoMap);
        }
    }

    /**
     * Follows the same steps as addEpgSource.
     */
    public void addEpgSourceFromJson(EpgSource source, boolean autoMap) {
        if (IPTVBoss.loaded() && IPTVBoss.isUsingGUI() && !IPTVBoss.getProgressWaitHandler().inProgress()) {
            Runnable runnable = () -> {
                completeLoad(source, autoMap);
                if (IPTVBoss.getSourceGUIPane() != null) {
                    Runnable runLater = () -> {
                        IPTVBoss.getSourceGUIPane().updateEpgListView(source);
                        IPTVBoss.getSourceGUIPane().update();
                    };
                    Platform.runLater(runLater);
                }
            };
            new ProgressWait(null, runnable, "Loading Epg: " + source.getName(), "Error Loading EPG");
        } else {
            completeLoad(source, autoMap);
        }
    }

    private void completeLoad(EpgSource source, boolean autoMap) {
        // A source that has never synced has a null or empty last-sync value. That first time
        // forces a sync, and auto-mapping can only happen then.
        boolean firstSync = source.getLastSync() == null || source.getLastSync().equalsIgnoreCase("");
        // Channels are loaded before sync and before mapping, so both of those steps see the
        // loaded channel list.
        source.loadChannels();
        if (firstSync || source.syncOnStart() || source.isForceSync()) {
            source.sync();
        }
        if (firstSync && autoMap) {
            assignEpgs(source);
        }
        // The source is appended only after sync and mapping. Until then getSourceById and
        // getSourceByName cannot find it.
        epgSources.add(source);
        if (source.isUseLogoTemplate()) {
            source.loadEpgLogoTemplate();
        }
    }

    // reads and adds provided sources to list
    private void addProvidedSources() {
        try {
            Utils.downloadFile("http://source-lists.example/lists/epgsources32.txt", IPTVBoss.getTempDirectory() + "temp.txt");
            File file = new File(IPTVBoss.getTempDirectory() + "temp.txt");
            FileInputStream fis = new FileInputStream(file);
            Scanner sc = new Scanner(fis);
            while (sc.hasNextLine()) {
                String[] parts = sc.nextLine().split("::");
                if (parts.length > 1) {
                    providedSources.put(parts[0], parts[1]);
                }
            }
            sc.close();
            fis.close();
            file.delete();
        } catch (IOException e) {
            IPTVBoss.getErrorHandler().handleError("IOException", "An IOException Occured", e);
        }
    }

    /**
     * Goes through the LIVE categories of every play source. Channels with no type get one from
     * their URL and are saved back. Then each live channel that has no valid EPG source is mapped
     * to this source when its tvg id is a known EPG id key.
     */
    public void assignEpgs(EpgSource source) {
        // loops through the live channels of every play source
        for (Source playSource : IPTVBoss.getSourceManager().getSources()) {
                for (Category group : playSource.getCategoriesHashMap().get(Category.Type.LIVE)) {
                    for (Channel channel: group.getChannels(playSource)) {
                        // Find live/vod/series channel type if not already defined
                        if (channel.getType() == null) {
                            String link = channel.getChannelUrl(false, null);
                            Category.Type type = Category.Type.LIVE;
                            // Type comes from the URL path: "/movie/" means VOD, "/series/" means
                            // SERIES, and anything else stays LIVE.
                            if (link.contains("/movie/")) {
                                type = Category.Type.VOD;
                            } else if (link.contains("/series/")) {
                                type = Category.Type.SERIES;
                            }
                            channel.setType(type);
                            playSource.updateChannel(channel);
                        }

                        // only live channels get mapped
                        if (channel.getType().equals(Category.Type.LIVE)) {

                            // if channel already has a mapped source id and it still exists, no need to do anything
                            boolean hasExistingSourceId = IPTVBoss.getDatabase().doesEpgSourceExist(channel.getEpgSourceId());

                            // if no source id and channel has an epgid and that epgid exists, set mapped source id to current source
                            if (!hasExistingSourceId && !channel.getTvgid().isEmpty() && IPTVBoss.getDatabase().hasEpgidKey(channel.getTvgid())) {
                                // Example: a channel whose stored EPG source id is not in the
                                // database and whose tvg id "abc.us" is a key there gets this
                                // source's id. A channel with an empty tvg id is left alone.
                                channel.setEpgSourceId(source.getSourceid());
                                playSource.updateChannel(channel);
                            }
                        }
                    }
                }
            }
    }

    public ArrayList<EpgSource> getEpgSources() {
        return epgSources;
    }

    public LinkedHashMap<String, String> getProvidedSources() {
        return providedSources;
    }

    /**
     * Returns the first source with this id, or null if there is none.
     */
    public EpgSource getSourceById(int id) {
        for (EpgSource source : epgSources) {
            if (source.getSourceid() == id) {
                return source;
            }
        }
        return null;
    }

    /**
     * Matches the name case-insensitively and returns the first match or null.
     */
    public EpgSource getSourceByName(String name) {
        for (EpgSource source : epgSources) {
            if (source.getName().equalsIgnoreCase(name)) {
                return source;
            }
        }
        return null;
    }

    public void removeEpgSource(EpgSource source) {
        if (source != null) {
            IPTVBoss.getDatabase().removeEpgSource(source);
            // The cache file name is the source's DB name plus ".mv.db".
            File file = new File(IPTVBoss.getCacheDirectory() + source.getDBName() + ".mv.db");
            if (file.exists()) {
                file.delete();
            }
            // Removal from the list is posted to the JavaFX thread, so right after this method
            // returns the list may still hold the source.
            Platform.runLater(() -> epgSources.remove(source));
        }
    }

    /**
     * The score starts as the similarity of the lowercased output id to the query, and each name
     * can only raise it. Substring matches set force, which includes the channel even below the
     * threshold. Forced channels scoring below sensitivity are raised to sensitivity + 0.01; for
     * example, 0.3 with sensitivity 0.5 becomes 0.51. Sources named "no epg" and sources left out
     * of search are skipped.
     */
    public ArrayList<RatedChannel> getRatedChannels(String name, Double sensitivity) {
        ArrayList<RatedChannel> rateChannels = new ArrayList<>();
        for (EpgSource source : epgSources) {
            if (!source.getName().equalsIgnoreCase("no epg") && source.isIncludedInSearch()) {
                boolean locals = source.getName().toLowerCase().contains("locals");
                for (EpgChannel chan : source.getEpgChannels()) {
                    boolean force = false;
                    double rating = similarity(chan.getOutputId().toLowerCase(), name.toLowerCase());
                    // Short ids of up to three characters can match as a query substring only
                    // through the first test, not the second.
                    if (StringUtils.containsIgnoreCase(chan.getOutputId(), name) ||
                            ((chan.getOutputId().length() > 3) && StringUtils.containsIgnoreCase(name, chan.getOutputId()))) {
                        force = true;
                    }
                    for (String nam : chan.getNames()) {
                        // "HD" and "SD" are removed anywhere in the name and are case-sensitive;
                        // for example, "ESPN HD" is compared as "espn".
                        String toTest = nam.replaceAll("HD", "").trim();
                        toTest = toTest.replaceAll("SD", "").trim();
                        double newRating = similarity(toTest.toLowerCase(), name.toLowerCase());
                        if (newRating > rating) {
                            rating = newRating;
                        }
                        // For sources whose name contains "locals", the part of a dotted name
                        // before the first '.' is cleaned by doReplacements. If it ends up 3 to 4
                        // characters long and either string contains the other, the channel is
                        // forced in, except for the listed generic network words.
                        if (locals) {
                            String na = nam;
                            if (na.contains(".")) {
                                na = na.split("\\.")[0];
                                na = doReplacements(na);
                            }
                            if (na.length() > 2 && na.length() <= 4) {
                                if (StringUtils.containsIgnoreCase(na, name) || StringUtils.containsIgnoreCase(name, na)) {
                                    if (!(na.equalsIgnoreCase("city") || na.equalsIgnoreCase("abc") || na.equalsIgnoreCase("nbc") || na.equalsIgnoreCase("fox") || na.equalsIgnoreCase("cbs"))) {
                                        force = true;
                                    }
                                }
                            }
                        }

                    }
                    // A rating exactly equal to sensitivity is included only if forced, and it is
                    // then left unchanged because the raise needs a rating strictly below
                    // sensitivity.
                    if (rating > sensitivity || force) {
                        if (force && (rating < sensitivity)) {
                            rating = sensitivity + .01;
                        }
                        rateChannels.add(new RatedChannel(rating, chan, source));
                    }
                }
            }
        }
        Collections.sort(rateChannels);
        return rateChannels;
    }

    /**
     * Removes DT1, DT2 and DT3, strips any network prefix from the array, trying them in array
     * order, and keeps only ASCII letters. For example, "ABCWXYZDT1" becomes "ABCWXYZ" and then
     * "WXYZ".
     */
    private String doReplacements(String na) {
        String[] replacements = new String[]{"ABC", "NBC", "CBS", "FOX", "UniMas", "UNIMAS", "Telemundo", "Univision", "CW", "MY", "MyNet", "PBS"};
        na = na.replace("DT1", "").replaceAll("DT2", "").replaceAll("DT3", "");

        // if the name starts with any of these remove the prefix
        for (String toReplace : replacements) {
            na = replacePrefix(na, toReplace);
        }
        na = na.replaceAll("[^A-Za-z]", "");
        return na;
    }

    private String replacePrefix(String na, String toReplace) {
        // A prefix is removed only when the current string is longer than 4 characters, so "ABCD"
        // stays as it is. The match is case-sensitive.
        if (na.startsWith(toReplace)) {
            if (na.length() > 4) {
                na = na.replaceFirst(toReplace, "");
            }
        }
        return na;
    }

    public static boolean isInteger(String str) {
        // An optional leading minus followed by one or more digits; "" and "+5" give false.
        return str.matches("-?\\d+");
    }

    public ArrayList<EpgChannel> getCloseChannels(String name) {
        ArrayList<EpgChannel> chans = new ArrayList<>();
        // Uses a fixed threshold of 0.5 and keeps the sorted order of getRatedChannels.
        ArrayList<RatedChannel> rateChannels = getRatedChannels(name, 0.5);
        for (RatedChannel chan : rateChannels) {
            chans.add(chan.getChannel());
        }
        return chans;
    }

    // similarity between 0 and 1 based on the Levenshtein distance
    public static double similarity(String s1, String s2) {
        LevenshteinDistance ld = LevenshteinDistance.getDefaultInstance();

        String longer = s1, shorter = s2;
        if (s1.length() < s2.length()) { // longer should always have greater length
            longer = s2;
            shorter = s1;
        }
        int longerLength = longer.length();
        if (longerLength == 0) {
            return 1.0; /* both strings are zero length */
        }

        return (double) (longerLength - ld.apply(longer, shorter)) / (double) longerLength;
    }

    public boolean hasEpgSource(int id) {
        for (EpgSource source : epgSources) {
            if (source.getSourceid() == id) {
                return true;
            }
        }
        return false;
    }

    public void saveEpgOrder() {
        // Each source's order is set to its current list position and saved, so call this after
        // reordering the list. indexOf returns the first position of an equal element.
        for (EpgSource source : epgSources) {
            source.setOrder(epgSources.indexOf(source));
            IPTVBoss.getDatabase().updateEpgSource(source);
        }
    }

    public String getStringEpgComponents(ArrayList<EpgComponent> components) {
        StringBuilder componentsString = new StringBuilder();
        for (EpgComponent comp : components) {
            componentsString.append(comp.toString()).append(":");
        }
        // Removes the trailing ':', so [A, B] becomes "A:B" and an empty list becomes "".
        return (componentsString.toString().length() > 0) ? componentsString.substring(0, componentsString.length() - 1) : "";
    }

    /**
     * Null or empty input gives an empty list. Each ':'-separated token is upper-cased and passed
     * to valueOf, which throws IllegalArgumentException for a token that is not a constant name.
     */
    public ArrayList<EpgComponent> stringToEpgComponents(String string) {
        ArrayList<EpgComponent> components = new ArrayList<>();
        if (string != null) {
            if (!string.isEmpty()) {
                String[] comps = string.split(":");
                for (String component : comps) {
                    EpgComponent comp = EpgComponent.valueOf(component.toUpperCase());
                    components.add(comp);
                }
            }
        }
        return components;
    }

    public void sort() {
        // Sorts in place using EpgSource's own compareTo.
        Collections.sort(epgSources);
    }

    public void removeDummyEPG() {
        EpgSource dummy = getSourceByName("DUMMY");
        // removeEpgSource ignores null, so it is harmless to call this when no dummy source
        // exists.
        removeEpgSource(dummy);
        // Posted after the list removal that removeEpgSource posted, so the JavaFX thread runs the
        // list removal first and then refreshes the view.
        Platform.runLater(() -> IPTVBoss.getSourceGUIPane().updateEpgListView(null));
    }

    public void addEpgSourceFromSource(Source mainSource) {
        String epglink = getEpgLinkFromSource(mainSource);
        String name = mainSource.getName();
        boolean syncOnStart = mainSource.syncOnStart();
        // Builds an unsaved source with id -999 from the play source's URL and credentials. It is
        // only opened in the EditEpg dialog on the JavaFX thread and is not added to the list
        // here.
        EpgSource source = new EpgSource(-999, name, epglink, syncOnStart, "", null, null, null, -1, true, "", 0.0, false, "#0000FF", "#00FFFF",
                -1, new ArrayList<>(), "", false, "");

        Platform.runLater(() -> new EditEpg(source, false));
    }

    /**
     * The default link appends "xmltv.php" and the credential query to the source URL. For M3U
     * sources, the link is rebuilt from the playlist query instead, for example
     * "get.php?username=a&password=b&type=x" becomes "xmltv.php?username=a&password=b".
     */
    public String getEpgLinkFromSource(Source mainSource) {
        String epglink = mainSource.getUrl() + "xmltv.php?username=" + mainSource.getUsername() + "&password=" +
                mainSource.getPassword();
        if (mainSource instanceof M3USource) {
            epglink = "";
            String[] parts = mainSource.getUrl().split("\\?");
            // An M3U URL without a '?' query gives an empty link.
            if (parts.length > 1) {
                String url = parts[0].replace("get.php", "xmltv.php") + "?";
                String[] parts2 = parts[1].split("&");
                String password = getPart(parts2, "password");
                String username = getPart(parts2, "username");

                epglink = url + "username=" + username + "&password=" + password;
            }
        }
        return epglink;
    }

    /**
     * Splits each section only at its first '=', so a value that contains '=' stays whole. The key
     * is matched case-insensitively, and a missing key gives "".
     */
    private String getPart(String[] sections, String sectionName) {
        for (String section : sections) {
            String[] part = section.split("=", 2);
            if (part[0].equalsIgnoreCase(sectionName)) {
                return part[1];
            }
        }
        return "";
    }

    public ArrayList<NewTag> getNewTags() {
        return newTags;
    }

    public void addNewTag(NewTag newTag) {
        newTags.add(newTag);
    }

    public void removeNewTag(NewTag newTag) {
        newTags.remove(newTag);
    }

    public static class RatedChannel implements Comparable<RatedChannel> {

        private final double rating;
        private final EpgChannel chan;
        private final EpgSource source;

        public RatedChannel(double rating, EpgChannel chan, EpgSource source) {
            this.rating = rating;
            this.chan = chan;
            this.source = source;
        }

        public double getRating() {
            return rating;
        }

        public EpgChannel getChannel() {
            return chan;
        }

        public EpgSource getSource() {
            return source;
        }

        /**
         * Within one source, higher ratings come first. Across sources, the lower source order
         * comes first whatever the ratings are.
         */
        public int compareTo(RatedChannel o) {
            if (o.getSource().getName().equals(this.getSource().getName())) {
                return Double.compare(o.getRating(), this.getRating());
            } else {
                return Integer.compare(this.getSource().getOrder(), o.getSource().getOrder());
            }
        }
    }
}
