/*
 * Carries one channel's data and builds the name and stream urls written out for it. Both are
 * worked out from the source found by sourceId in IPTVBoss's source manager, so they reflect that
 * source's current prefix and login. Every public getChannelUrl path that has a source ends in one
 * private builder. That builder makes an XC or episode path from parts, or takes a full link and
 * swaps the login inside it. Equality uses source, type, category and key, while sorting uses the
 * name alone.
 */
package com.mivivia.sources;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.xc.XCSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Objects;

/**
 * One channel of a source: a row of its CHANNELS table. Live and VOD channels are one stream each;
 * a series channel holds its episodes.
 */
public class Channel implements Serializable, Comparable<Channel> {

    /**
     * The provider's stream id. It is part of equality, and XC urls end in it, e.g. key 123 gives
     * ".../123.ts" for a live stream.
     */
    private String channelKey = "";
    private String channelname = "";
    private String duration = "-1";
    private int epgSourceId = -200;
    private String tvgid = "";
    private String tvglogo = "";
    private String orgLogo = "";
    private String categoryId;
    private String originalCategoryId;
    /**
     * The url read for the channel. getChannelUrl(true, ...) returns it unchanged, while the
     * builder uses it only for non-XC sources.
     */
    private String url = "";
    private String lastSync;
    private Category.Type type;
    private boolean catchupEnabled;
    private String orginalChannelName = "";
    private long addedToBoss;
    private String catchupString = "";
    private String catchupSource = "";
    private int catchupDays;
    private int channelOrder;
    private boolean ignoreNameChanges;
    private String year;
    private String title;
    private double rating;
    private double rating_5based;
    /**
     * Appended after a dot to XC movie and series urls, e.g. "mkv" gives ".../123.mkv".
     */
    private String containerType = "";
    private String added;
    private String plot;
    private String cast;
    private String director;
    private String genre;
    private String backdrop;
    private String youtube_trailer;
    private String run_time;
    private String release_date;
    /**
     * Starts as an empty list, so a channel with no episodes reports none instead of null.
     * getEpisodes returns this same list, so a caller adding to it changes this channel.
     */
    private ArrayList<Episode> episodes = new ArrayList<>();
    private String timeshift = "";
    private String cuid;
    private boolean updateLogoOnSync;
    private String updateLogoSource = "";
    /**
     * Looked up again on every name or url call, so changing it switches the channel to another
     * source's prefix and login.
     */
    private int sourceId;
    private String groupTitle;

    public String getChannelKey() {
        return channelKey;
    }

    public void setChannelKey(String channelKey) {
        this.channelKey = channelKey;
    }

    public String getChannelname() {
        return channelname;
    }

    public void setChannelName(String channelname) {
        this.channelname = channelname;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getEpgSourceId() {
        return epgSourceId;
    }

    public void setEpgSourceId(int epgSourceId) {
        this.epgSourceId = epgSourceId;
    }

    public String getTvgid() {
        return tvgid;
    }

    public void setTvgid(String tvgid) {
        this.tvgid = tvgid;
    }

    public String getTvglogo() {
        return tvglogo;
    }

    public void setTvglogo(String tvglogo) {
        this.tvglogo = tvglogo;
    }

    public String getOrgLogo() {
        return orgLogo;
    }

    public void setOrgLogo(String orgLogo) {
        this.orgLogo = orgLogo;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public String getOriginalCategoryId() {
        return originalCategoryId;
    }

    public void setOriginalCategoryId(String originalCategoryId) {
        this.originalCategoryId = originalCategoryId;
    }

    public void setChannelUrl(String url) {
        this.url = url;
    }

    public String getLastSync() {
        return lastSync;
    }

    public void setLastSync(String lastSync) {
        this.lastSync = lastSync;
    }

    public Category.Type getType() {
        return type;
    }

    public void setType(Category.Type type) {
        this.type = type;
    }

    public boolean catchupEnabled() {
        return catchupEnabled;
    }

    public void setCatchupEnabled(boolean catchupEnabled) {
        this.catchupEnabled = catchupEnabled;
    }

    public String getOrginalChannelName() {
        return orginalChannelName;
    }

    public void setOrginalChannelName(String orginalChannelName) {
        this.orginalChannelName = orginalChannelName;
    }

    public long getAddedToBoss() {
        return addedToBoss;
    }

    public void setAddedToBoss(long addedToBoss) {
        this.addedToBoss = addedToBoss;
    }

    public String getCatchupString() {
        return catchupString;
    }

    public void setCatchupString(String catchupString) {
        this.catchupString = catchupString;
    }

    public String getCatchupSource() {
        return catchupSource;
    }

    public void setCatchupSource(String catchupSource) {
        this.catchupSource = catchupSource;
    }

    public int getCatchupDays() {
        return catchupDays;
    }

    public void setCatchupDays(int catchupDays) {
        this.catchupDays = catchupDays;
    }

    public int getChannelOrder() {
        return channelOrder;
    }

    public void setChannelOrder(int channelOrder) {
        this.channelOrder = channelOrder;
    }

    public boolean isIgnoreNameChanges() {
        return ignoreNameChanges;
    }

    public void setIgnoreNameChanges(boolean ignoreNameChanges) {
        this.ignoreNameChanges = ignoreNameChanges;
    }

    public String getYear() {
        return year;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public double getRating_5based() {
        return rating_5based;
    }

    public void setRating_5based(double rating_5based) {
        this.rating_5based = rating_5based;
    }

    public String getContainerType() {
        return containerType;
    }

    public void setContainerType(String containerType) {
        this.containerType = containerType;
    }

    public String getAdded() {
        return added;
    }

    public void setAdded(String added) {
        this.added = added;
    }

    public String getPlot() {
        return plot;
    }

    public void setPlot(String plot) {
        this.plot = plot;
    }

    public String getCast() {
        return cast;
    }

    public void setCast(String cast) {
        this.cast = cast;
    }

    public String getDirector() {
        return director;
    }

    public void setDirector(String director) {
        this.director = director;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public String getBackdrop() {
        return backdrop;
    }

    public void setBackdrop(String backdrop) {
        this.backdrop = backdrop;
    }

    public String getYoutube_trailer() {
        return youtube_trailer;
    }

    public void setYoutube_trailer(String youtube_trailer) {
        this.youtube_trailer = youtube_trailer;
    }

    public String getRun_time() {
        return run_time;
    }

    public void setRun_time(String run_time) {
        this.run_time = run_time;
    }

    public String getRelease_date() {
        return release_date;
    }

    public void setRelease_date(String release_date) {
        this.release_date = release_date;
    }

    public ArrayList<Episode> getEpisodes() {
        return episodes;
    }

    public void setEpisodes(ArrayList<Episode> episodes) {
        this.episodes = episodes;
    }

    public String getTimeshift() {
        return timeshift;
    }

    public void setTimeshift(String timeshift) {
        this.timeshift = timeshift;
    }

    public String getCuid() {
        return cuid;
    }

    public void setCuid(String cuid) {
        this.cuid = cuid;
    }

    public boolean isUpdateLogoOnSync() {
        return updateLogoOnSync;
    }

    public void setUpdateLogoOnSync(boolean updateLogoOnSync) {
        this.updateLogoOnSync = updateLogoOnSync;
    }

    public String getUpdateLogoSource() {
        return updateLogoSource;
    }

    public void setUpdateLogoSource(String updateLogoSource) {
        this.updateLogoSource = updateLogoSource;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public void setGroupTitle(String groupTitle) {
        this.groupTitle = groupTitle;
    }

    public String getGroupTitle() {
        return groupTitle;
    }

    /**
     * The name written to the M3U and XMLTV outputs: the channel name with the source's
     * PREFIX/SUFFIX text put before it ("Use As Prefix") or after it.
     */
    public String getOutputChannelName() {
        // A missing source, or a null or empty prefix, gives the bare name. Otherwise one space
        // joins them, e.g. prefix "UK" gives "UK BBC One" when used as a prefix and "BBC One UK"
        // when not.
        Source source = IPTVBoss.getSourceManager().getSource(sourceId);
        if (source == null || source.getPrefix() == null || source.getPrefix().isEmpty()) {
            return channelname;
        }
        return source.isUseAsPrefix() ? source.getPrefix() + " " + channelname : channelname + " " + source.getPrefix();
    }

    /**
     * With stored, the url as kept in the database: the parsed url of an M3U or custom channel,
     * empty for an XC channel. Otherwise the stream to play, for the episode when one is given; an
     * XC stream is built from the source's url and login, e.g.
     * "http://host/live/user/pass/123.ts" or "http://host/series/user/pass/456.mkv".
     */
    public String getChannelUrl(boolean stored, Episode episode) {
        Source source = IPTVBoss.getSourceManager().getSource(sourceId);
        // With no loaded source there is no base url or login to build from, so the stored url is
        // returned as is.
        if (stored || source == null) {
            return url;
        }
        // Passes the source's own login, so for a full link the swap in the builder replaces the
        // login with itself and the link stays the same.
        return getChannelUrl(source, source.getUsername(), source.getPassword(), episode);
    }

    /**
     * The stream with the user's login for this channel's source in place of the source's own.
     */
    public String getChannelUrl(User user, Episode episode) {
        Source source = IPTVBoss.getSourceManager().getSource(sourceId);
        if (source != null) {
            // Uses the first credential whose sourceId matches this channel's source. user must be
            // non-null whenever the source exists.
            for (User.Credential credential : user.getCredentials()) {
                if (credential.getSourceId() == sourceId) {
                    return getChannelUrl(source, credential.getUsername(), credential.getPassword(), episode);
                }
            }
        }
        // No source, or no credential for it: this falls back to the source's own login, or to the
        // stored url when the source is missing.
        return getChannelUrl(false, episode);
    }

    private String getChannelUrl(Source source, String username, String password, Episode episode) {
        if (episode != null && !episode.getKey().contains("://")) {
            return source.getUrl() + "series/" + username + "/" + password + "/" + episode.getKey() + "." + episode.getContainer();
        }
        // Only an XC source builds a channel url from parts; other sources fall through to the
        // stored url.
        if (episode == null && source instanceof XCSource) {
            if (type == Category.Type.LIVE) {
                // Live streams take the source's stream format lower-cased, e.g. "TS" gives ".ts".
                return source.getUrl() + "live/" + username + "/" + password + "/" + channelKey + "." + source.getStreamFormat().toLowerCase();
            }
            // Any type other than LIVE or VOD, including an unset type, takes the series path with
            // containerType.
            String path = type == Category.Type.VOD ? "movie/" : "series/";
            return source.getUrl() + path + username + "/" + password + "/" + channelKey + "." + containerType;
        }
        // From here on the link is complete: the stored url, or a full episode url. Only the login
        // inside it may change.
        String link = episode == null ? url : episode.getKey();
        if (source.getUsername() != null && !source.getUsername().isEmpty() && source.getPassword() != null && !source.getPassword().isEmpty()) {
            link = link.replace("/" + source.getUsername() + "/" + source.getPassword() + "/", "/" + username + "/" + password + "/");
        }
        return link;
    }

    /**
     * The name the import lists show.
     */
    @Override
    public String toString() {
        return channelname;
    }

    @Override
    public int compareTo(Channel o) {
        // Orders by name ignoring case, e.g. "abc" before "BBC". This ordering is separate from
        // equals, so two distinct channels with the same name compare as 0.
        return channelname.compareToIgnoreCase(o.channelname);
    }

    /**
     * The same channel of a source, found by the key its source looks it up with, also when it is
     * a copy carried by a drag.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Channel)) {
            return false;
        }
        Channel other = (Channel) obj;
        // The name, url and all other fields are left out, so a renamed channel still equals its
        // old copy. hashCode hashes the same four fields, keeping the two consistent.
        return sourceId == other.sourceId && type == other.type && Objects.equals(categoryId, other.categoryId) && Objects.equals(channelKey, other.channelKey);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceId, type, categoryId, channelKey);
    }

    /**
     * One episode of a series channel. Its key is the provider's episode id, or the whole url when
     * the playlist gave one.
     */
    public static class Episode implements Serializable {

        private String title;
        private String key;
        private String container;

        private Episode() {
        }

        public Episode(String title, String key, String container) {
            this.title = title;
            this.key = key;
            this.container = container;
        }

        public String getTitle() {
            return title;
        }

        public String getKey() {
            return key;
        }

        public String getContainer() {
            return container;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof Episode)) {
                return false;
            }
            Episode other = (Episode) obj;
            // Equal only when title, key and container all match, with null matching null.
            // hashCode uses the same three fields.
            return Objects.equals(title, other.title) && Objects.equals(key, other.key) && Objects.equals(container, other.container);
        }

        @Override
        public int hashCode() {
            return Objects.hash(title, key, container);
        }
    }
}
