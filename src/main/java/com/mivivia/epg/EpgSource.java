/*
 * Holds one EPG source's settings and keeps two in-memory indexes of its EPG channels, one keyed
 * by original id and one by output id, with each change written through to the database. sync()
 * hands the source to the EPG parser and, on success, drops real channels that the new sync did
 * not stamp. Programme lookups read from the per-source EPG database named by getDBName() and turn
 * each element into a Programme with base64 text and UTC epoch timestamps. A logo template read
 * from an m3u or CSV file can replace EPG logos during automatic matching. Call loadChannels()
 * before any channel lookup, and loadEpgLogoTemplate() before doAutoEpgSearch when useLogoTemplate
 * is set.
 */
package com.mivivia.epg;

import com.mivivia.IPTVBoss;
import com.mivivia.database.EPGDatabase;
import com.mivivia.epg.enums.EpgComponent;
import com.mivivia.epg.enums.EpgSections;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.panels.Theme;
import com.mivivia.panels.dialogs.ProgressWait;
import com.mivivia.sources.Channel;
import com.mivivia.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sorting by compareTo follows the order field, while equals compares only the source id, so two
 * instances with the same id but different names are equal.
 */
public class EpgSource implements Serializable, Comparable<EpgSource> {

    /**
     * Negative ids make sync() do nothing, and id -300 skips the database writes in addEpgChannel
     * and updateEpgChannel.
     */
    private int sourceid;
    private String name;
    private String url;
    /**
     * Holds LocalDateTime.now().toString() from the latest sync and is compared as text against
     * each real channel's own lastSync when stale channels are removed.
     */
    private String lastSync;
    private String lastOutput;

    /**
     * The first constructor fills the TITLE, DESCRIPTION and TO_REMOVE entries from separate
     * lists, and the second takes the caller's map as given.
     */
    private HashMap<EpgSections, ArrayList<EpgComponent>> epgLayout = new HashMap<>();

    /**
     * An order of -1 at construction becomes the current number of sources, which places the new
     * source after all existing ones.
     */
    private int order;

    private boolean syncOnStart;

    private boolean sortByEpgid;

    private boolean includeInSearch;

    private boolean isCustom;

    private double offset;

    /**
     * Only the first constructor sets this from an argument; the second always sets it to false.
     */
    private final boolean forceSync;

    private String color; // 0, 0, 255 = Blue
    protected String colorDark; // 0, 255, 255 = Cyan

    /**
     * Both constructors turn 0 into -1, but setDaysToKeep stores any value unchanged.
     */
    private int daysToKeep;

    private String preferredLang;

    private ArrayList<String> langs;

    /**
     * Both maps must hold the same channels; every add, update and remove touches both of them.
     */
    private final HashMap<String, EpgChannel> epgChannels = new HashMap<>();
    private final HashMap<String, EpgChannel> epgChannelsByOutputId = new HashMap<>();

    /**
     * The lazy .*? ends the match at the first closing quote after the attribute name, and
     * CASE_INSENSITIVE also accepts TVG-ID or Tvg-Logo.
     */
    private static final Pattern tvgidPattern = Pattern.compile("tvg-id=\".*?\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern tvglogoPattern = Pattern.compile("tvg-logo=\".*?\"", Pattern.CASE_INSENSITIVE);

    private boolean useLogoTemplate;
    private String templateLocation;

    /**
     * Holds the parser's return value, so a failed build leaves it false and the next
     * getProgrammes call tries again.
     */
    private boolean createdCustomDatabase = false;

    // original channel id -> logo url
    private HashMap<String, String> logoTemplate;

    /**
     * Moves old long names to short ones, recomputes isCustom from the provided-source list, and
     * saves the source again when its name changed.
     */
    public EpgSource(int id, String name, String url, boolean syncOnStart, String lastSync, ArrayList<EpgComponent> title, ArrayList<EpgComponent> desciption, ArrayList<EpgComponent> toRemove, int order, boolean custom, String lastOutput, double offset, boolean forceSync, String color, String colorDark, int daysToKeep, ArrayList<String> langs, String preferredLang, boolean useLogoTemplate, String templateLocation) {
        this.name = name;
        this.sourceid = id;
        this.url = url;
        this.syncOnStart = syncOnStart;
        this.lastSync = lastSync;
        this.lastOutput = lastOutput;
        this.offset = offset;
        this.forceSync = forceSync;
        this.color = color;
        this.colorDark = colorDark;
        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.daysToKeep = daysToKeep;
        // Zero is stored as -1; other values are kept.
        if (daysToKeep == 0) this.daysToKeep = -1;

        epgLayout.put(EpgSections.TITLE, title);
        epgLayout.put(EpgSections.DESCRIPTION, desciption);
        epgLayout.put(EpgSections.TO_REMOVE, toRemove);
        if (order != -1) {
            this.order = order;
        } else {
            // Appends at the end: with 5 sources already loaded, the new one gets order 5.
            this.order = IPTVBoss.getEpgManger().getEpgSources().size();
        }
        this.isCustom = custom;
        // The rename applies only to non-custom sources whose name is not a key in the
        // provided-source map.
        if (!isCustom) {
            if (IPTVBoss.getEpgManger().getProvidedSources().get(name) == null) {
                this.name = updateName(name);
            }
        }
        // Overrides the custom argument: the source counts as custom exactly when the name passed
        // in, not this.name, has no entry in the provided-source map.
        this.isCustom = IPTVBoss.getEpgManger().getProvidedSources().get(name) == null;
        this.includeInSearch = true;
        this.sortByEpgid = true;
        this.langs = langs;
        this.preferredLang = preferredLang;
        this.useLogoTemplate = useLogoTemplate;
        this.templateLocation = templateLocation;
        // this.name differs from the argument only after a rename, so the database is updated once
        // with the new name.
        if (!this.name.equals(name)) {
            IPTVBoss.getDatabase().updateEpgSource(this);
        }
    }

    /**
     * Maps a fixed set of long provided names to short ones, such as "USA Regional Locals ALL" to
     * "USA LOCALS"; any other name is returned unchanged.
     */
    private String updateName(String name) {
        switch(name) {
            case "USA Networks and Sports":
                return "USA";
            case "CAN Networks and Sports":
                return "CANADA";
            case "UK Networks and Sports":
                return "UK";
            case "USA Regional Locals ALL":
                return "USA LOCALS";
            case "Canal Plus Afrique":
                return "Afrique";
            case "Albania Networks and Sports":
                return "Albania";
            case "Argentina Networks and Sports":
                return "Argentina";
            case "Australia Networks and Sports":
                return "Australia";
            case "Austria Networks and Sports":
                return "Austria";
            case "beIN MENA Networks and Sports":
                return "beIN MENA";
            case "Belgium Networks and Sports":
                return "Belgium";
            case "Bolivia Networks and Sports":
                return "Bolivia";
            case "Bosnia Networks and Sports":
                return "Bosnia";
            case "Brazil Networks and Sports":
                return "Brazil";
            case "Caribbean Networks and Sports":
                return "Caribbean";
            case "Chile Networks and Sports":
                return "Chile";
            case "Columbia Networks and Sports":
                return "Columbia";
            case "Costa Rica Networks and Sports":
                return "Costa Rica";
            case "Croatia Networks and Sports":
                return "Croatia";
            case "Curacao Networks and Sports":
                return "Curacao";
            case "Denmark Networks and Sports":
                return "Denmark";
            case "Domincan Republic Networks and Sports":
                return "Dominican Republic";
            case "Ecuador Networks and Sports":
                return "Ecuador";
            case "Egypt Networks and Sports":
                return "Egypt";
            case "El Salvador Networks and Sports":
                return "El Salvador";
            case "Finland Networks and Sports":
                return "Finland";
            case "France Networks and Sports":
                return "France";
            case "Germany Networks and Sports":
                return "Germany";
            case "Greek Networks and Sports":
                return "Greece";
            case "Guatemala Networks and Sports":
                return "Guatemala";
            case "Honduras Networks and Sports":
                return "Honduras";
            case "Hong Kong Networks and Sports":
                return "Hong Kong";
            case "Hungary Networks and Sports":
                return "Hungary";
            case "India Networks and Sports":
                return "India";
            case "Indonesia Networks and Sports":
                return "Indonesia";
            case "Israel Networks and Sports":
                return "Israel";
            case "Italy Networks and Sports":
                return "Italy";
            case "Lebanon Networks and Sports":
                return "Lebanon";
            case "Lithuania Networks and Sports":
                return "Lithuania";
            case "Malaysia Networks and Sports":
                return "Malaysia";
            case "Mexico Networks and Sports":
                return "Mexico";
            case "Nicaragua Networks and Sports":
                return "Nicaragua";
            case "Netherlands Networks and Sports":
                return "Netherlands";
            case "New Zealand Networks and Sports":
                return "New Zealand";
            case "Norway Networks and Sports":
                return "Norway";
            case "Nigeria Networks and Sports":
                return "Nigeria";
            case "Panama Networks and Sports":
                return "Panama";
            case "Paraguay Networks and Sports":
                return "Paraguay";
            case "Peru Networks and Sports":
                return "Peru";
            case "Philippines Networks and Sports":
                return "Philippines";
            case "Poland Networks and Sports":
                return "Poland";
            case "Portugal Networks and Sports":
                return "Portugal";
            case "Romania Networks and Sports":
                return "Romania";
            case "Russia Networks and Sports":
                return "Russia";
            case "Saudi Arabia Networks and Sports":
                return "Saudi Arabia";
            case "Serbia Networks and Sports":
                return "Serbia";
            case "South Africa Networks":
                return "South Africa";
            case "Spain Networks and Sports":
                return "Spain";
            case "Sweden Networks and Sports":
                return "Sweden";
            case "Turkey Networks and Sports":
                return "Turkey";
            case "UAE Networks and Sports":
                return "UAE";
            case "Uganda Networks and Sports":
                return "Uganda";
            case "Uruguay Networks and Sports":
                return "Uruguay";
            case "Vietnam Networks and Sports":
                return "Vietnam";
            case "Zimbabwe Networks and Sports":
                return "Zimbabwe";

        }
        return name;
    }

    /**
     * Unlike the first constructor, this one does no renaming and no database write, and it keeps
     * the caller's layout map by reference.
     */
    public EpgSource(int sourceId, String name, String url, boolean syncOnStart, String lastSync, HashMap<EpgSections, ArrayList<EpgComponent>> epgLayout, int order, boolean isCustom, String lastOutput, double offset, String color, String colorDark, int daysToKeep, ArrayList<String> langs, String preferredLang, boolean useLogoTemplate, String templateLocation) {
        this.name = name;
        this.sourceid = sourceId;
        this.url = url;
        this.syncOnStart = syncOnStart;
        this.lastSync = lastSync;
        this.lastOutput = lastOutput;
        this.offset = offset;
        this.color = color;
        this.colorDark = colorDark;
        if (this.color == null || this.color.equalsIgnoreCase("")) {
            this.color = "#0000FF";
        }
        if (this.colorDark == null || this.colorDark.equalsIgnoreCase("")) {
            this.colorDark = "#00FFFF";
        }
        this.daysToKeep = daysToKeep;
        if (daysToKeep == 0) this.daysToKeep = -1;

        this.epgLayout = epgLayout;
        if (order != -1) {
            this.order = order;
        } else {
            this.order = IPTVBoss.getEpgManger().getEpgSources().size();
        }
        this.isCustom = isCustom;
        // As in the first constructor, isCustom depends only on whether the name is a
        // provided-source key, and the argument just assigned is overwritten.
        this.isCustom = IPTVBoss.getEpgManger().getProvidedSources().get(name) == null;
        this.includeInSearch = true;
        this.sortByEpgid = true;
        this.langs = langs;
        this.preferredLang = preferredLang;
        this.forceSync = false;
        this.useLogoTemplate = useLogoTemplate;
        this.templateLocation = templateLocation;
    }

    /**
     * Rebuilds both indexes from the database; a later channel with the same original or output id
     * replaces the earlier entry.
     */
    public void loadChannels() {
        epgChannels.clear();
        epgChannelsByOutputId.clear();
        for (EpgChannel channel : IPTVBoss.getDatabase().loadEpgSourceChannels(this)) {
            epgChannels.put(channel.getOriginalId(), channel);
            epgChannelsByOutputId.put(channel.getOutputId(), channel);
        }
    }

    public ArrayList<EpgChannel> getEpgChannels() {
        // Returns a new list, so callers can change it without touching the index; its order
        // follows HashMap iteration and is not fixed.
        return new ArrayList<>(epgChannels.values());
    }

    public EpgChannel getEgpChannelFromOutputId(String tvgid) {
        return epgChannelsByOutputId.get(tvgid);
    }

    /**
     * Indexes the channel under both ids; for source id -300 it stays in memory only and is not
     * inserted into the database.
     */
    public void addEpgChannel(EpgChannel channel) {
        epgChannels.put(channel.getOriginalId(), channel);
        epgChannelsByOutputId.put(channel.getOutputId(), channel);
        if (sourceid != -300) {
            IPTVBoss.getDatabase().addNewEpgChannel(channel);
        }
    }

    public void updateEpgChannel(EpgChannel channel) {
        epgChannels.put(channel.getOriginalId(), channel);
        epgChannelsByOutputId.put(channel.getOutputId(), channel);
        if (sourceid != -300) {
            IPTVBoss.getDatabase().updateEpgChannel(channel);
        }
    }

    public void removeEpgChannel(EpgChannel channel) {
        epgChannels.remove(channel.getOriginalId());
        epgChannelsByOutputId.remove(channel.getOutputId());
        // Unlike add and update, the database delete here runs for every source id.
        IPTVBoss.getDatabase().removeEpgChannel(channel);
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return getName();
    }

    private String getSyncTime() {
        // ISO-8601 local date-time text with no zone; the same string is stored in lastSync and
        // handed to the parser.
        return LocalDateTime.now().toString();
    }

    /**
     * Only non-negative ids sync. lastSync is set and the source saved even when the parser
     * reports failure, but stale channels are removed only after a successful load.
     */
    public void sync() {
        if (sourceid >= 0) {
            String syncTime = getSyncTime();
            IPTVBoss.getLogger().write("Syncing EPG Source " + getName() + " at " + syncTime);
            boolean successfullyLoaded = IPTVBoss.getEpgParser().syncEpgSource(this, syncTime);
            lastSync = syncTime;
            if (successfullyLoaded) {
                removedDeletedEpgChannels();
            }
            IPTVBoss.getDatabase().updateEpgSource(this);
            if (successfullyLoaded) {
                IPTVBoss.getLogger().write("Synced EPG Source " + getName() + " successfully!");
            } else {
                IPTVBoss.getLogger().write("EPG Source " + getName() + " failed to sync!");
            }
        }
    }

    public String getUrl() {
        // Non-custom sources always take the URL from the provided-source map under the current
        // name; custom sources use their own url and fall back to that map when url is null or
        // empty.
        if (!isCustom) {
            return IPTVBoss.getEpgManger().getProvidedSources().get(getName());
        }
        return (url == null || url.isEmpty()) ? IPTVBoss.getEpgManger().getProvidedSources().get(this.name) : url;
    }

    public String getLastSync() {
        return lastSync;
    }

    public boolean syncOnStart() {
        return syncOnStart;
    }

    public void setName(String text) {
        this.name = text;
    }

    public void setUrl(String text) {
        this.url = text;
    }

    public void setSyncOnStart(boolean selected) {
        this.syncOnStart = selected;
    }

    public int getOrder() {
        return order;
    }

    public ArrayList<EpgComponent> getComponents(EpgSections section) {
        // Returns the stored list itself, so changes to it change the layout; the result is null
        // for a section with no entry.
        return epgLayout.get(section);
    }

    public void updateEpgLayout(EpgSections section, ArrayList<EpgComponent> components) {
        epgLayout.put(section, components);
    }

    /**
     * Collects stale channels before deleting them, because removing from epgChannels while
     * iterating its values would throw ConcurrentModificationException. Only EpgRealChannel
     * entries are checked: one whose lastSync string differs from the source's lastSync was not
     * refreshed by this sync, so it is deleted from the database and both indexes.
     */
    private void removedDeletedEpgChannels() {
        ArrayList<EpgChannel> channels = new ArrayList<>();
        for(EpgChannel channel : epgChannels.values()) {
            if (channel instanceof EpgRealChannel) {
                if (!lastSync.equalsIgnoreCase(((EpgRealChannel) channel).getLastSync())) {
                    channels.add(channel);
                }
            }
        }
        for (EpgChannel chan : channels) {
            IPTVBoss.getDatabase().removeEpgChannel(chan);
            epgChannels.remove(chan.getOriginalId());
            epgChannelsByOutputId.remove(chan.getOutputId());
        }
    }

    public void setOrder(int indexOf) {
        this.order = indexOf;
    }

    @Override
    public int compareTo(EpgSource o) {
        // Subtraction gives the sign of the order difference; order values here are list
        // positions, so the result does not overflow.
        return this.getOrder() - o.getOrder();
    }

    public void setIncludeInSearch(boolean selected) {
        this.includeInSearch = selected;
    }

    public boolean isIncludedInSearch() {
        return this.includeInSearch;
    }

    /**
     * Both the original-id and output-id indexes are updated here.
     */
    public void updateChannel(EpgChannel channel) {
        // Unlike updateEpgChannel, this always writes to the database, including for source id
        // -300.
        epgChannels.put(channel.getOriginalId(), channel);
        epgChannelsByOutputId.put(channel.getOutputId(), channel);
        IPTVBoss.getDatabase().updateEpgChannel(channel);
    }

    public boolean isSortByEpgId() {
        return this.sortByEpgid;
    }

    public void setSortByEpgid(boolean selected) {
        this.sortByEpgid = selected;
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setCustom(boolean b) {
        isCustom = b;
    }

    public String getLastOutput() {
        // A null lastOutput is shown as "N/A" but is not replaced in the field.
        return this.lastOutput == null ? "N/A" : this.lastOutput;
    }

    public void setLastOutput(String date) {
        lastOutput = date;
    }

    public double getOffset() {
        return offset;
    }

    public void setOffset(double offset) {
        this.offset = offset;
    }

    public boolean isForceSync() {
        return forceSync;
    }

    public String getColor() {
        return color;
    }

    public String getColor(Theme theme) {
        // Theme.LIGHT gets color; every other theme gets colorDark.
        if (theme.equals(Theme.LIGHT)) {
            return color;
        }
        return colorDark;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getColorDark() {
        return colorDark;
    }

    public void setColorDark(String color) {
        this.colorDark = color;
    }

    public int getDaysToKeep() {
        return daysToKeep;
    }

    public void setDaysToKeep(int x) {
        daysToKeep = x;
    }

    public int getSourceid() {
        return sourceid;
    }

    public void setSourceid(int sourceid) {
        this.sourceid = sourceid;
    }

    public EpgChannel getEpgChannel(String id) {
        return epgChannels.get(id);
    }

    public String getPreferredLang() {
        // Stores "" in place of null, so the lang comparisons in getProgramFromXMLElement compare
        // against an empty string rather than null.
        if (preferredLang == null ) {
            preferredLang = "";
        }
        return preferredLang;
    }

    public void setPreferredLang(String preferredLang) {
        this.preferredLang = preferredLang;
    }

    public ArrayList<String> getLangs() {
        return langs;
    }

    public void setLangs(ArrayList<String> langs) {
        this.langs = langs;
    }

    /**
     * Strips common prefixes from the playlist channel name, asks the EPG manager for candidates
     * rated against it, keeps the single best one above 0.8, and assigns its source id, output id
     * and, if enabled, a logo.
     */
    public void doAutoEpgSearch(Channel chan) {
        String channel = Utils.getChannelNameWithoutCommonPrefixs(chan.getChannelname());
        ArrayList<EpgManager.RatedChannel> channels = IPTVBoss.getEpgManger().getRatedChannels(channel, 0.8);
        EpgManager.RatedChannel epgChan = null;
        double highestRating = 0;
        for (EpgManager.RatedChannel ratedChannel : channels) {
            // A rating of exactly 0.8 is rejected, and ties keep the first candidate: ratings
            // 0.85, 0.92, 0.92 select the first 0.92.
            if (ratedChannel.getRating() > 0.8) {
                if (ratedChannel.getRating() > highestRating) {
                    epgChan = ratedChannel;
                    highestRating = ratedChannel.getRating();
                }
            }
        }
        if (epgChan != null) {
            // The source id comes from the matched candidate, which can belong to a different
            // EpgSource than this one.
            chan.setEpgSourceId(epgChan.getSource().getSourceid());
            chan.setTvgid(epgChan.getChannel().getOutputId());
            // A logo is assigned only when automatic EPG logos are enabled in the config and the
            // matched EPG channel has a non-empty logo.
            if (IPTVBoss.getConfig().isUseEpgLogoAuto()) {
                if (epgChan.getChannel().getLogo() != null && !epgChan.getChannel().getLogo().isEmpty()) {
                    if (useLogoTemplate) {
                        // a logo from the template takes precedence over the EPG logo
                        String tvgLogo = epgChan.getChannel().getLogo();
                        // The template is keyed by the EPG channel's original id, not by its
                        // output id.
                        String tvgLogoFromTemplate = logoTemplate.get(epgChan.getChannel().getOriginalId());
                        if (tvgLogoFromTemplate != null && !tvgLogoFromTemplate.isEmpty()) {
                            tvgLogo = tvgLogoFromTemplate;
                        }
                        chan.setTvglogo(tvgLogo);
                    } else {
                        chan.setTvglogo(epgChan.getChannel().getLogo());
                    }
                }
            }
        }
    }

    /**
     * Converts the playlist channel's tvg-id, which is an output id, into the original id the EPG
     * database uses.
     */
    public ArrayList<Programme> getProgrammes(LayoutChannel channel, long start, int limit) {
        Channel channel1 = IPTVBoss.getSourceManager().getChannel(channel);
        String tvgid = channel1.getTvgid();
        EpgChannel epgChannel = getEgpChannelFromOutputId(tvgid);
        // The tvg-id must be present in the output-id index, or epgChannel is null here.
        tvgid = epgChannel.getOriginalId();
        // For source id -300 the id is built from the channel name and the tvg-id digits: name
        // "Sky One" with tvg-id "ch12" gives "SkyOne.d12".
        if (channel1.getEpgSourceId() == -300) {
            String suffix = channel1.getTvgid().replaceAll("[^0-9]", "");
            tvgid = channel1.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + suffix;
        }

        return getProgrammes(tvgid, start, limit);
    }

    /**
     * Returns programmes starting at or after start. The limit counts only programmes starting
     * after now, so ones already running are added without counting, and -1 means no limit. With
     * limit 2 and candidates starting 30 minutes ago, in 10, in 40 and in 70 minutes, the first
     * three are returned.
     */
    public ArrayList<Programme> getProgrammes(String tvgid, long start, int limit) {
        int count = 0;
        long currentTime = Instant.now().getEpochSecond();
        ArrayList<Programme> programs = new ArrayList<>();
        if (isCustom) {
            // A custom source builds its programme database through the parser on first use, with
            // the result stored in createdCustomDatabase.
            if (!createdCustomDatabase) {
                EpgSource source = this;
                new ProgressWait(null, () -> {
                    createdCustomDatabase = IPTVBoss.getEpgParser().getEpgProgrammes(source);
                }, "Getting Programs from Custom Source", "Error getting programs from custom source");
            }
        }
        EPGDatabase database = IPTVBoss.getEPGDatabase(getDBName());
        // With no database for getDBName(), the result is an empty list.
        if (database == null) {
            return programs;
        }
        ArrayList<XMLElement> elements = database.getPrograms(tvgid, start);
        if (elements != null) {
            for (XMLElement element : elements) {
                Programme programme = getProgramFromXMLElement(element);
                // Filters again on start, because each element is converted before its start time
                // is checked.
                if (programme.getStart_timestamp() >= start) {
                    if (count < limit || limit == -1) {
                        programs.add(programme);
                        if (programme.getStart_timestamp() > currentTime) {
                            count++;
                        }
                    }
                }
            }
        }
        return programs;
    }

    /**
     * Runs the EPG writer's updateElementOutput on the element first, so every field read
     * afterwards reflects that call. For title and desc with several entries, the last one whose
     * "lang" matches getPreferredLang() ignoring case wins, otherwise the first; a missing entry
     * leaves "". The language is taken only from the chosen title.
     */
    private Programme getProgramFromXMLElement(XMLElement element) {

        // Parses and formats 14-digit values: four-digit year, then month, day, hour, minute and
        // second.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
        IPTVBoss.getEpgWriter().updateElementOutput(element, this);

        String channelId = element.getA().get("channel");
        String title = "";
        String lang = "";
        String description = "";
        if (element.getS().containsKey("title")) {
            if (element.getS().get("title").size() > 1) {
                boolean hasPreferredLang = false;
                for (XMLElement titleElement : element.getS().get("title")) {
                    if (titleElement.getA().get("lang").equalsIgnoreCase(getPreferredLang())) {
                        title = titleElement.getT();
                        lang = titleElement.getA().get("lang");
                        hasPreferredLang = true;
                    }
                }
                if (!hasPreferredLang) {
                    title = element.getS().get("title").get(0).getT();
                    lang = element.getS().get("title").get(0).getA().get("lang");
                }
            } else {
                title = element.getS().get("title").get(0).getT();
                lang = element.getS().get("title").get(0).getA().get("lang");
            }
        }
        if (element.getS().containsKey("desc")) {
            if (element.getS().get("desc").size() > 1) {
                boolean hasPreferredLang = false;
                for (XMLElement descriptionElement : element.getS().get("desc")) {
                    if (descriptionElement.getA().get("lang").equalsIgnoreCase(getPreferredLang())) {
                        description = descriptionElement.getT();
                        hasPreferredLang = true;
                    }
                }
                if (!hasPreferredLang) {
                    description = element.getS().get("desc").get(0).getT();
                }
            } else {
                description = element.getS().get("desc").get(0).getT();
            }
        }

        // Start and stop are passed through Utils.getUTCTime before parsing, so the resulting
        // LocalDateTime values are treated as UTC below.
        String start = Utils.getUTCTime(element.getA().get("start"));
        String end = Utils.getUTCTime(element.getA().get("stop"));

        LocalDateTime startTime;
        try {
            startTime = LocalDateTime.parse(start, f);
        } catch (DateTimeParseException e) {
            // An unparseable time becomes now minus 365 days, which puts the programme before
            // almost any start filter in getProgrammes.
            startTime = LocalDateTime.now().minusDays(365);
        }
        LocalDateTime endTime;
        try {
            endTime = LocalDateTime.parse(end, f);
        } catch (DateTimeParseException e) {
            endTime = LocalDateTime.now().minusDays(365);
        }

        Programme programme = new Programme();
        // Title and description are stored base64-encoded, while the language and channel id are
        // stored as plain text.
        programme.setTitle(Utils.encodeBase64(title));
        programme.setLang(lang);
        programme.setStart(getFormattedTime(startTime));
        programme.setEnd(getFormattedTime(endTime));
        programme.setDescription(Utils.encodeBase64(description));
        programme.setChannel_id(channelId);
        programme.setStart_timestamp(getTimestamp(startTime));
        programme.setStop_timestamp(getTimestamp(endTime));
        programme.setStop(getFormattedTime(endTime));
        return programme;
    }

    private Long getTimestamp(LocalDateTime time) {
        // Reads the local date-time as UTC to get epoch seconds, which matches the UTC conversion
        // done before parsing.
        return time.toEpochSecond(ZoneOffset.UTC);
    }

    private String getFormattedTime(LocalDateTime startTime) {
        DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
        return startTime.format(f);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof EpgSource)){
            return false;
        }
        EpgSource c = (EpgSource)obj;
        // Only the source id counts; name, URL and settings are ignored.
        return getSourceid() == c.getSourceid();

    }

    public String getDBName() {
        // Two names map to fixed database names, and any other name loses its spaces and is
        // uppercased, so "USA LOCALS" gives "USALOCALS".
        if (name.equalsIgnoreCase("Twenty Four Seven Movies and TV")) {
            return "247";
        } else if (name.equalsIgnoreCase("beIN MENA")) {
            return "BEIN";
        }
        return name.replaceAll(" ", "").toUpperCase();
    }

    public boolean isUseLogoTemplate() {
        return useLogoTemplate;
    }

    public void setUseLogoTemplate(boolean useLogoTemplate) {
        this.useLogoTemplate = useLogoTemplate;
    }

    public HashMap<String, String> getLogoTemplate() {
        return logoTemplate;
    }

    public String getTemplateLocation() {
        return templateLocation;
    }

    public void setTemplateLocation(String templateLocation) {
        this.templateLocation = templateLocation;
    }

    /**
     * Creates the map on first use and clears it on every call, so a missing file leaves an empty
     * template. Any path containing ".m3u" anywhere, including ".m3u8", is read as a playlist;
     * every other path is read as CSV.
     */
    public void loadEpgLogoTemplate() {
        if (logoTemplate == null) {
            logoTemplate = new HashMap<>();
        }
        logoTemplate.clear();
        File file = new File(templateLocation);
        if (file.exists()) {
            if (templateLocation.contains(".m3u")) {
                readFromM3u(file);
            } else {
                readFromCSV(file);
            }
        }
    }

    /**
     * Reads each #EXTINF line, cuts away the display name after the last comma, and stores the
     * tvg-id to tvg-logo pair. IO errors are rethrown unchecked.
     */
    private void readFromM3u(File file) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(Files.newInputStream(file.toPath()))))) {
            String line;
            while ((line = br.readLine()) != null) {
                // Lines with #EXTM3U are skipped even if they also contain #EXTINF:.
                if (!line.contains("#EXTM3U") && line.contains("#EXTINF:")) {
                    // attributes end where the channel name after the last comma begins
                    int index = line.lastIndexOf("\",");
                    int addon = 1;
                    // Three end markers are tried in turn, and addon keeps the closing quote, or
                    // quote and space, or the 0, inside the prefix. For #EXTINF:-1 tvg-id="abc"
                    // tvg-logo="logo.png",ABC the first marker matches, and the prefix ends with
                    // the quote after logo.png.
                    if (index == -1) {
                        index = line.lastIndexOf("\" ,");
                        addon = 2;
                        if (index == -1) {
                            index = line.lastIndexOf("0,");
                            addon = 1;
                        }
                    }
                    String logo = null;
                    // When no marker is found, index is -1 and the prefix is empty, so neither
                    // pattern matches and the line adds nothing.
                    String components = line.substring(0, index + addon);
                    Matcher matcher = tvglogoPattern.matcher(components);
                    if (matcher.find()) {
                        // The value is the text between the first and last quote of the match, so
                        // the earlier example gives "logo.png".
                        logo = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                    }
                    String tvgid = null;
                    matcher = tvgidPattern.matcher(components);
                    if (matcher.find()) {
                        tvgid = matcher.group(0).substring(matcher.group(0).indexOf("\"") + 1, matcher.group(0).lastIndexOf("\""));
                    }
                    // Entries with no id or an empty logo are skipped, and a later line with the
                    // same id overwrites an earlier one.
                    if (tvgid != null && logo != null && !logo.isEmpty()) {
                        logoTemplate.put(tvgid, logo);
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Each line is split on commas, and only lines with exactly four fields and a non-empty fourth
     * are stored: "1,News,news.id,logo.png" maps news.id to logo.png. A header row with four
     * fields is stored like any other row.
     */
    private void readFromCSV(File file) {
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new DataInputStream(Files.newInputStream(file.toPath()))))) {
            String line;
            while ((line = br.readLine()) != null) {
                // third column is the channel id, fourth the logo
                String[] parts = line.split(",");
                if (parts.length == 4 && parts[3] != null && !parts[3].isEmpty()) {
                    logoTemplate.put(parts[2], parts[3]);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // natural order: numeric runs in names compare by value
    public static Comparator<EpgSource> epgSourceComparator = (epg1, epg2) -> {
        // Compares names part by part: two numbers by value, two text parts by their uppercase
        // forms, and a text part sorts before a number part. "UK 2" against "UK 10" gives ["UK ",
        // 2] and ["UK ", 10]; the text parts tie and 2 < 10, so "UK 2" sorts first.
        String epg1Name = epg1.getName();
        String epg2Name = epg2.getName();

        List<Object> parts1 = partsOf(epg1Name);
        List<Object> parts2 = partsOf(epg2Name);

        while (!parts1.isEmpty() && !parts2.isEmpty()) {
            // The part lists are private copies from partsOf, so consuming them with remove(0)
            // changes nothing outside the comparator.
            Object part1 = parts1.remove(0);
            Object part2 = parts2.remove(0);

            int cmp = 0;

            if (part1 instanceof Long && part2 instanceof Long)
                cmp = Long.compare((Long)part1, (Long)part2);
            else if (part1 instanceof String && part2 instanceof String)
                cmp = ((String)part1).toUpperCase().compareTo(((String)part2).toUpperCase());
            else
                cmp = part1 instanceof String ? -1 : 1;

            if (cmp != 0) return cmp;
        }

        // When every paired part ties, the name with fewer parts sorts first, so "UK" comes before
        // "UK 2".
        if (parts1.isEmpty() && parts2.isEmpty()) return 0;
        else return parts1.isEmpty() ? -1 : 1;
    };

    // splits a string into alternating text and number parts
    private static List<Object> partsOf (String s) {
        // The comparator calls remove(0) on this list, which takes constant time on a LinkedList.
        List<Object> parts = new LinkedList<>();

        int pos0 = 0;
        int pos = 0;
        // Scanning starts in text mode, so a name beginning with a digit first meets an empty text
        // run, which is not added.
        boolean wasDigit = false;
        while (true) {
            // A part ends at the end of the string or where the digit and non-digit state flips:
            // "Channel 4K" gives ["Channel ", 4, "K"].
            if (pos >= s.length() || Character.isDigit(s.charAt(pos)) != wasDigit) {
                if (pos > pos0) {
                    String part = s.substring(pos0, pos);
                    // Digit runs become Long values, so a run longer than Long can hold makes
                    // Long.valueOf throw NumberFormatException.
                    parts.add(wasDigit ? Long.valueOf(part) : part);
                    pos0 = pos;
                }

                if (pos >= s.length()) return parts;

                // Flips the mode after closing each run, so text and number parts alternate.
                wasDigit = !wasDigit;
            }
            pos++;
        }
    }

}
