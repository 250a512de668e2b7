/*
 * Keeps the in-memory list of sources and the users with their per-source credentials, and writes
 * changes to both through the database. Adding a source loads its categories and channels, then
 * syncs it and fills in user credentials, either inside a GUI progress dialog or directly on the
 * calling thread; removing one deletes its database data and credentials at once but defers the
 * list and layout refresh to the JavaFX thread. getEpgStringList rebuilds four shared maps from
 * the enabled layout channels, and getEpgChannelNames, getDuplicateIds and getLogosById return
 * those same maps, so they reflect whichever layout was last passed. checkUserExpiryDates
 * refreshes near-expiry Xtream-style credentials, emails users and sends one admin summary, using
 * templates parsed by getEmailTemplate.
 */
package com.mivivia.sources;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.layouts.LinkedLayoutGroup;
import com.mivivia.panels.dialogs.ProgressWait;
import com.mivivia.sources.m3u.M3USource;
import com.mivivia.sources.xc.XCSource;
import com.mivivia.utils.EmailTemplate;
import com.mivivia.utils.Prefix;
import com.mivivia.utils.Utils;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

import javafx.application.Platform;

public class SourceManager {
    /**
     * Kept in the order sources were added; every lookup below is a linear scan of this list.
     */
    private final ArrayList<Source> sources = new ArrayList<>();
    /**
     * Loaded from the database in the constructor; the setter only replaces the reference and does
     * not write anything back.
     */
    private ArrayList<Prefix> prefixesToRemove;
    /**
     * Keyed by channel EPG source id, each value holding that source's distinct tvg ids in
     * first-seen order; cleared and rebuilt on every getEpgStringList call.
     */
    private final HashMap<Integer, ArrayList<String>> epgIds = new HashMap<>();
    /**
     * Keyed by computed tvg id, holding the output names (and original names when enabled) of the
     * channels using that id, with commas stripped.
     */
    private final HashMap<String, ArrayList<String>> channelNames = new HashMap<>();
    /**
     * Per tvg id, how many enabled channels of the same EPG source share it; only filled while
     * Emby support is on.
     */
    private final HashMap<String, Integer> duplicateIds = new HashMap<>();
    /**
     * First non-empty logo seen for each tvg id; later channels never replace it.
     */
    private final HashMap<String, String> logosById = new HashMap<>();
    /**
     * The list returned by the database, shared with callers through getUsers, so sorting or
     * adding here changes what they see.
     */
    private final ArrayList<User> users;

    /**
     * Both lists come from the database, so the database has to be open before this manager is
     * built.
     */
    public SourceManager() {
        prefixesToRemove = IPTVBoss.getDatabase().getAutoRemovePrefixes();
        this.users = IPTVBoss.getDatabase().getUsers();
    }

    public ArrayList<Prefix> getPrefixesToRemove() {
        return this.prefixesToRemove;
    }

    public void setPrefixesToRemove(final ArrayList<Prefix> prefixesToRemove) {
        this.prefixesToRemove = prefixesToRemove;
    }

    /**
     * The source is appended before loading, so updateUsers, which walks getSources, already
     * includes it when completeLoad runs.
     */
    public void addSource(final Source source, final boolean withEpg) {
        this.sources.add(source);
        source.loadCategories();
        // Each call names the per-source channel table, CHANNELS followed by the id (for id 3,
        // CHANNELS3), with a column name and type; all four run before loadChannels reads the
        // table.
        IPTVBoss.getDatabase().updateTable("CHANNELS" + source.getSourceId(), "timeshift", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + source.getSourceId(), "cuid", "VARCHAR", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + source.getSourceId(), "autoupdatelogo", "BOOLEAN", "");
        IPTVBoss.getDatabase().updateTable("CHANNELS" + source.getSourceId(), "autologosource", "VARCHAR", "");
        source.loadChannels();
        // The progress dialog is used only once the app is loaded, in GUI mode, with no other
        // progress wait running; in any other case completeLoad runs on the calling thread, so
        // startup and nested loads wait for the sync to finish.
        if (IPTVBoss.loaded() && IPTVBoss.isUsingGUI() && !IPTVBoss.getProgressWaitHandler().inProgress()) {
            final Runnable runnable = () -> {
                completeLoad(source, withEpg);
                if (IPTVBoss.getSourceGUIPane() != null) {
                    // List view updates are posted with Platform.runLater so they run on the
                    // JavaFX application thread.
                    final Runnable later = () -> {
                        IPTVBoss.getSourceGUIPane().updateSourceListView(source);
                        IPTVBoss.getLayoutsEditorPane().updateLayoutList();
                    };

                    Platform.runLater(later);
                }
            };

            new ProgressWait(null, runnable, "Loading Source: " + source.getName(), "Error Loading Source");
        } else {
            completeLoad(source, withEpg);
        }
        // Runs on both paths; the null checks cover runs without a menu bar or an open import
        // dialog.
        if (IPTVBoss.getBossMenuBar() != null && IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().updateSourceList();
        }
    }

    /**
     * Sync happens when the source was never synced, syncs on start or is forced, and only outside
     * safe mode; the second sync argument is true exactly when there has been no previous sync.
     */
    private void completeLoad(final Source source, final boolean withEpg) {
        try {
            if ((source.getLastSync() == null || source.syncOnStart() || source.forceSync) && !source.isSafeMode()) {
                try {
                    source.sync(false, source.getLastSync() == null);
                } catch (IOException e) {
                    IPTVBoss.getErrorHandler().handleError("Error Syncing Source", "There was an error Syncing Source: " + source.getName(), e);
                }
            }
            // Credentials are updated after the source is added to the list and synced, so every
            // existing user gets one for the new source, the first user its real one.
            if (this.users.size() > 0) {
                // In updateUsers the lowest-numbered user gets the source's own credentials only
                // when getLastSync is set, so a sync that never completed leaves that user with
                // the blank placeholder.
                updateUsers();
            }
            if (withEpg) {
                IPTVBoss.getEpgManger().addEpgSourceFromSource(source);
            }
        } catch (SQLException e) {
            IPTVBoss.getErrorHandler().handleError("SQL Database Error", "A Database Error has occurred. See full error report below for further details", e);
        }
    }

    public ArrayList<Source> getSources() {
        return this.sources;
    }

    /**
     * Case-insensitive, so "News" matches an existing "news".
     */
    public boolean hasSources(final String name) {
        for (final Source source : this.sources) {
            if (source.getName().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Database rows and user credentials go at once, but the list entry is removed later on the
     * JavaFX thread, so getSource can still return this source until that task runs; the layout
     * updates are queued behind the removal so they see the shorter list.
     */
    public void removeSource(final Source list) {
        if (list != null) {
            IPTVBoss.getDatabase().removeSource(list);
            removeCredential(list);
            Platform.runLater(() -> {
                this.sources.remove(list);
                IPTVBoss.getLayoutManager().updateLayouts();
                IPTVBoss.getLayoutsEditorPane().updateLayoutList();
                IPTVBoss.getLayoutManager().removeEmptyLayoutGroups();
            });
        }
        // Runs even for a null source, refreshing the import dialog without removing anything.
        if (IPTVBoss.getBossMenuBar() != null && IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().updateSourceList();
        }
    }

    public ArrayList<Channel> getDeleledChannels(final Source list) {
        return list.getChannels(SelectionType.DELETED, null, null);
    }

    public ArrayList<Channel> getAddedChannels(final Source list) {
        return list.getChannels(SelectionType.NEW, null, null);
    }

    /**
     * Same case-insensitive check as hasSources but skips the given source by identity, so a
     * source keeping its own name is not counted as a clash.
     */
    public boolean hasSourcesWithName(final Source list, final String name) {
        for (final Source plist : this.sources) {
            if (list != plist) {
                if (plist.getName().equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first source with a matching id, or null.
     */
    public Source getSource(final int id) {
        for (final Source source : this.sources) {
            if (source.getSourceId() == id) {
                return source;
            }
        }
        return null;
    }

    /**
     * All four maps are cleared first; a null layout merges every layout into one set of maps, so
     * ids shared across layouts are counted together.
     */
    private void updateEpgStringList(final Layout layout) {
        this.epgIds.clear();
        this.channelNames.clear();
        this.duplicateIds.clear();
        this.logosById.clear();
        if (layout != null) {
            updateEpgStringLists(layout);
        } else {
            for (Layout layout1 : IPTVBoss.getLayoutManager().getLayouts()) {
                updateEpgStringLists(layout1);
            }
        }
    }

    public HashMap<String, Integer> getDuplicateIds() {
        return this.duplicateIds;
    }

    public HashMap<String, String> getLogosById() {
        return this.logosById;
    }

    /**
     * Both config flags are read once per layout, so they stay fixed for the whole walk of that
     * layout.
     */
    private void updateEpgStringLists(final Layout layout) {
        boolean embySupport = IPTVBoss.getConfig().isEmbySupport();
        boolean outputOriginalNames = IPTVBoss.getConfig().isOutputOriginalNames();
        for (LayoutGroup group : layout.getLayoutGroups()) {
            if (group.isEnabled()) {
                ArrayList<LayoutChannel> channels;
                if (group instanceof LinkedLayoutGroup) {
                    // A linked group takes the channels of the group it links to in another
                    // layout, filtered by this group's own type.
                    channels = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId()).getChannels(SelectionType.CATEGORY, ((LinkedLayoutGroup) group).getLinkedGroupId(), group.getType());
                } else {
                    channels = layout.getChannels(SelectionType.CATEGORY, group);
                }
                for (LayoutChannel channel : channels) {
                    if (channel.isEnabled()) {
                        Channel chan = getChannel(channel);
                        if (chan != null) {
                            // A channel counts when its EPG source exists and its tvg id is
                            // non-empty, or when its EPG source id is -300; in that case an empty
                            // tvg id is allowed.
                            if ((IPTVBoss.getEpgManger().getSourceById(chan.getEpgSourceId()) != null && !chan.getTvgid().isEmpty()) || chan.getEpgSourceId() == -300) {
                                String tvgid;
                                if (chan.getEpgSourceId() == -300) {
                                    // Build the id from the channel name and the digits of the original tvg-id
                                    String suffix = chan.getTvgid().replaceAll("[^0-9]", "");
                                    // For channel name "ESPN 2" and tvg id "espn2.us", the digits
                                    // give suffix "2" and the id becomes "ESPN2.d2"; with an empty
                                    // tvg id the result is "ESPN2.d".
                                    tvgid = chan.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + suffix;
                                } else {
                                    tvgid = chan.getTvgid();
                                }
                                // A name is added only if the output name is new for this id; the
                                // original name is appended alongside it without its own check.
                                // For two channels "CNN HD" and "CNN" on one id the list is [CNN
                                // HD, CNN].
                                if (this.channelNames.get(tvgid) == null) {
                                    this.channelNames.put(tvgid, new ArrayList<>());
                                    channelNames.get(tvgid).add(chan.getOutputChannelName().replaceAll(",", ""));
                                    if (outputOriginalNames) {
                                        channelNames.get(tvgid).add(chan.getOrginalChannelName().replaceAll(",", ""));
                                    }
                                } else {
                                    if (!channelNames.get(tvgid).contains(chan.getOutputChannelName().replaceAll(",", ""))) {
                                        channelNames.get(tvgid).add(chan.getOutputChannelName().replaceAll(",", ""));
                                        if (outputOriginalNames) {
                                            channelNames.get(tvgid).add(chan.getOrginalChannelName().replaceAll(",", ""));
                                        }
                                    }
                                }
                                if (chan.getTvglogo() != null && !chan.getTvglogo().isEmpty()) {
                                    // computeIfAbsent keeps the first logo, so the order of
                                    // layouts and groups decides which logo an id gets.
                                    this.logosById.computeIfAbsent(tvgid, k -> chan.getTvglogo());
                                }
                                // Three enabled channels with id x.us in EPG source 5 give
                                // {5=[x.us]}, and with Emby support duplicateIds {x.us=3}: the
                                // first two branches set 1, this last one adds one per repeat.
                                if (epgIds.get(chan.getEpgSourceId()) == null) {
                                    this.epgIds.put(chan.getEpgSourceId(), new ArrayList<>());
                                    epgIds.get(chan.getEpgSourceId()).add(tvgid);
                                    if (embySupport) {
                                        this.duplicateIds.putIfAbsent(tvgid, 1);
                                    }
                                } else {
                                    if (!epgIds.get(chan.getEpgSourceId()).contains(tvgid)) {
                                        epgIds.get(chan.getEpgSourceId()).add(tvgid);
                                        if (embySupport) {
                                            this.duplicateIds.putIfAbsent(tvgid, 1);
                                        }
                                    } else {
                                        if (embySupport) {
                                            // Relies on the entry that putIfAbsent created when
                                            // this id was first recorded under the same source.
                                            this.duplicateIds.put(tvgid, duplicateIds.get(tvgid) + 1);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the same map instance each time, so a caller holding an earlier result sees it
     * overwritten by the next call.
     */
    public HashMap<Integer, ArrayList<String>> getEpgStringList(final Layout layout) {
        updateEpgStringList(layout);
        return this.epgIds;
    }

    /**
     * Returns the names built by the most recent getEpgStringList call, empty if none has run yet.
     */
    public HashMap<String, ArrayList<String>> getEpgChannelNames() {
        return this.channelNames;
    }

    /**
     * Every current source gets a blank credential; the database assigns the user number, which is
     * then appended to the returned name (name USER and number 4 give USER4) and saved with a
     * second update.
     */
    public User addNewUser() {
        ArrayList<User.Credential> credentials = new ArrayList<>();
        for (Source source : getSources()) {
            User.Credential credential = createBlankCredential(source);
            credentials.add(credential);
        }
        User user = IPTVBoss.getDatabase().addNewUser("USER", credentials);
        user.setUserName(user.getUserName() + user.getUserNumber());
        users.add(user);
        IPTVBoss.getDatabase().updateUser(user);
        return user;
    }

    /**
     * Placeholder values only; expiry 0 makes checkUserExpiryDates treat the credential as needing
     * a refresh, and enabled is left at the Credential default.
     */
    private User.Credential createBlankCredential(Source source) {
        User.Credential credential = new User.Credential();
        credential.setSourceId(source.getSourceId());
        credential.setUsername("user");
        credential.setPassword("pass");
        credential.setExpiry(0L);
        credential.setMaxConnections("Unknown");
        return credential;
    }

    /**
     * Sorting by number makes index 0 the lowest-numbered user, the only one that can receive a
     * source's real credentials.
     */
    public void updateUsers() {
        users.sort(Comparator.comparingInt(User::getUserNumber));
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            for (Source source : getSources()) {
                // Only sources without a credential for this user are filled, so running this
                // repeatedly adds no duplicates.
                if (!alreadyHasCredential(user, source)) {
                    if (i == 0 && source.getLastSync() != null) {
                        user.getCredentials().add(createCredential(source));
                    } else {
                        user.getCredentials().add(createBlankCredential(source));
                    }
                }
            }
        }
        // Every user is saved, whether or not anything was added.
        for (User user : users) {
            IPTVBoss.getDatabase().updateUser(user);
        }
    }

    /**
     * Matches on source id only, so one credential per source per user is enough.
     */
    private boolean alreadyHasCredential(User user, Source source) {
        for (User.Credential cred : user.getCredentials()) {
            if (cred.getSourceId() == source.getSourceId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the blank credential this one is enabled; for an Xtream source the expiry string is
     * parsed with Long.parseLong, so a non-numeric value throws NumberFormatException.
     */
    public User.Credential createCredential(Source source) {
        User.Credential credential = new User.Credential();
        credential.setSourceId(source.getSourceId());
        credential.setUsername(source.getUsername());
        credential.setPassword(source.getPassword());
        credential.setEnabled(true);
        if (source instanceof XCSource) {
            credential.setExpiry(Long.parseLong(((XCSource) source).getExpiry()));
            credential.setMaxConnections(((XCSource) source).getMaxConnections());
        } else {
            credential.setExpiry(0L);
            credential.setMaxConnections("Unknown");
        }
        return credential;
    }

    /**
     * Keys match case-insensitively and the first match wins; "password=" yields "" because split
     * drops the trailing empty part, a missing key also yields "", and for "token=ab=c" only "ab"
     * is returned.
     */
    private String getPart(String[] sections, String sectionName) {
        for (String section : sections) {
            String[] part = section.split("=");
            if (part[0].equalsIgnoreCase(sectionName)) {
                return part.length > 1 ? part[1] : "";
            }
        }
        return "";
    }

    /**
     * Matches are collected first and removed afterwards, because removing while iterating the
     * credential list would throw ConcurrentModificationException; every user is saved.
     */
    public void removeCredential(final Source list) {
        for (User user : users) {
            ArrayList<User.Credential> toRemove = new ArrayList<>();
            for (User.Credential cred : user.getCredentials()) {
                if (cred.getSourceId() == list.getSourceId()) {
                    toRemove.add(cred);
                }
            }
            user.getCredentials().removeAll(toRemove);
            IPTVBoss.getDatabase().updateUser(user);
        }
    }

    /**
     * Updates only the lowest-numbered user's credential for this source and saves that user even
     * when no credential matched.
     */
    public void updateDefaultUser(Source source) {
        this.users.sort(Comparator.comparingInt(User::getUserNumber));
        if (this.users.size() > 0) {
            User user = this.users.get(0);
            for (User.Credential cred : user.getCredentials()) {
                if (cred.getSourceId() == source.getSourceId()) {
                    if (source instanceof XCSource) {
                        cred.setUsername(source.getUsername());
                        cred.setPassword(source.getPassword());
                    } else if (source instanceof M3USource) {
                        String url;
                        url = source.getUrl();
                        // For a query "username=u1&password=p1&type=m3u" the credential gets u1
                        // and p1; an empty or absent value leaves the stored one unchanged, and a
                        // URL without "?" changes nothing.
                        String[] parts = url.split("\\?");
                        if (parts.length > 1) {
                            String[] parts2 = parts[1].split("&");
                            String password = getPart(parts2, "password");
                            String username = getPart(parts2, "username");
                            if (!username.isEmpty()) {
                                cred.setUsername(username);
                            }
                            if (!password.isEmpty()) {
                                cred.setPassword(password);
                            }
                        }
                    } else {
                        // Sources that are neither Xtream nor M3U get both fields cleared.
                        cred.setUsername("");
                        cred.setPassword("");
                    }
                }
            }
            IPTVBoss.getDatabase().updateUser(user);
        }
    }

    /**
     * Looks up by user number, not by list position, returning null when none matches.
     */
    public User getUser(int userId) {
        for (User user : users) {
            if (user.getUserNumber() == userId) {
                return user;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match, unlike the case-insensitive source name checks.
     */
    public User getUser(String username) {
        for (User user : users) {
            if (user.getUserName().equals(username)) {
                return user;
            }
        }
        return null;
    }

    public ArrayList<User> getUsers() {
        return this.users;
    }

    /**
     * Goes through the global source manager rather than this instance and looks the source up
     * twice; null when the source id is unknown, otherwise the channel found by key, category and
     * type.
     */
    public Channel getChannel(LayoutChannel layoutChannel) {
        if (IPTVBoss.getSourceManager().getSource(layoutChannel.getSourceId()) != null) {
            return IPTVBoss.getSourceManager().getSource(layoutChannel.getSourceId()).getChannel(layoutChannel.getChannelKey(), layoutChannel.getCategoryId(), layoutChannel.getType());
        } else {
            return null;
        }
    }

    /**
     * Returned as a string, e.g. "3" for three enabled users.
     */
    public String getEnabledUsersCount() {
        int count = 0;
        for (User user : users) {
            if (user.isEnabled()) count++;
        }
        return "" + count;
    }

    public void checkUserExpiryDates() {
        // Both templates are read before any check, so an unreadable template throws
        // RuntimeException even when no notice would be sent.
        EmailTemplate expired = getEmailTemplate("expired_notice.txt");
        EmailTemplate expiry = getEmailTemplate("expiry_notice.txt");
        StringBuilder message = new StringBuilder();
        for (User user : users) {
            if (user.isEnabled()) {
                for (User.Credential credential : user.getCredentials()) {
                    if (credential.getEnabled()) {
                        Source source = IPTVBoss.getSourceManager().getSource(credential.getSourceId());
                        // Only enabled credentials of enabled users on Xtream sources are checked;
                        // all others are left untouched.
                        if (source instanceof XCSource) {
                            // Expiry is in seconds and is compared in milliseconds; with 7 days
                            // configured the window is 604,800,000 ms. An expiry of -1 skips the
                            // check, while 0 or anything inside the window triggers a refresh and
                            // a save.
                            if (credential.getExpiry() != -1 && (credential.getExpiry() == 0 || (credential.getExpiry() * 1000) < System.currentTimeMillis() + (IPTVBoss.getConfig().getDaysBeforeExpiry() * 24L * 60 * 60 * 1000))) {
                                credential.refresh();
                                IPTVBoss.getDatabase().updateUser(user);
                                // The values are tested again after refresh, so a renewed
                                // subscription sends nothing.
                                if (credential.getExpiry() != -1) {
                                    if (credential.getExpiry() == 0 || (credential.getExpiry() * 1000) < System.currentTimeMillis()) {
                                        message.append(user.getUserName()).append(" has Expired for the source ").append(getSource(credential.getSourceId()).getName()).append("<br>");
                                        IPTVBoss.getLogger().write(user.getUserName() + " has Expired for the source " + getSource(credential.getSourceId()).getName());
                                        // Sent only when user notices are on, no expired notice is
                                        // recorded yet and the address is non-empty; a mail
                                        // failure is reported and the loop carries on with the
                                        // next credential.
                                        if (IPTVBoss.getConfig().isSendExpiryNoticeToUsers() && !credential.isSentExpiredNotice()) {
                                            if (user.getEmailAddress() != null) {
                                                if (!user.getEmailAddress().isEmpty()) {
                                                    try {
                                                        IPTVBoss.displayingLoadingMessage("Sending Expired Notice Email to: " + user.getUserName());
                                                        IPTVBoss.getJavaXMailUtil().sendMessage(expired, user, credential, "expired");
                                                    } catch (Exception e) {
                                                        IPTVBoss.getErrorHandler().handleError("EMAIL ERROR", "EMAIL ERROR", e);
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Reached only for an expiry in the future, so this is the
                                        // advance warning still inside the configured window.
                                        if ((credential.getExpiry() * 1000) < System.currentTimeMillis() + (IPTVBoss.getConfig().getDaysBeforeExpiry() * 24L * 60 * 60 * 1000)) {
                                            message.append(user.getUserName()).append(" subscription to ").append(getSource(credential.getSourceId()).getName()).append(" will expire on: ").append(Utils.convertDate(credential.getExpiry())).append("<br>");
                                            IPTVBoss.getLogger().write(user.getUserName() + " subscription to " + getSource(credential.getSourceId()).getName() + " will expire on: " + Utils.convertDate(credential.getExpiry()));
                                            if (IPTVBoss.getConfig().isSendExpiryNoticeToUsers()) {
                                                if (!credential.isSentExpiryNotice()) {
                                                    if (user.getEmailAddress() != null) {
                                                        if (!user.getEmailAddress().isEmpty()) {
                                                            try {
                                                                IPTVBoss.displayingLoadingMessage("Sending Expiry Notice Email to: " + user.getUserName());
                                                                IPTVBoss.getJavaXMailUtil().sendMessage(expiry, user, credential, "expiry");
                                                            } catch (Exception e) {
                                                                IPTVBoss.getErrorHandler().handleError("EMAIL ERROR", "EMAIL ERROR", e);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Outside the window, or at -1, both sent flags are reset, so
                                // notices go out again the next time the expiry nears; the user is
                                // saved only when a flag changed.
                                boolean saveUser = false;
                                if (credential.isSentExpiryNotice()) {
                                    credential.setSentExpiryNotice(false);
                                    saveUser = true;
                                }
                                if (credential.isSentExpiredNotice()) {
                                    credential.setSentExpiredNotice(false);
                                    saveUser = true;
                                }
                                if (saveUser) {
                                    IPTVBoss.getDatabase().updateUser(user);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Needs notifications enabled, at least one collected line (lines are joined with <br>)
        // and a mail utility.
        if (IPTVBoss.getConfig().isExpiryNotificationsEnabled() && !message.toString().isEmpty()) {
            if (IPTVBoss.getJavaXMailUtil() != null) {
                // Send the summary to the admin at most about once a day
                if (System.currentTimeMillis() > IPTVBoss.getConfig().getLastExpiryNoticeTime() + 86000000L) {
                    IPTVBoss.displayingLoadingMessage("Sending Expiry Notice Email.....");
                    try {
                        IPTVBoss.getJavaXMailUtil().sendMail(IPTVBoss.getConfig().getEmailRecipient(), "IPTVBoss Notification - Expiry Notice", message.toString());
                        // The time is stored only after a successful send, so a failed send is
                        // retried on the next call.
                        IPTVBoss.getConfig().setLastExpiryNoticeTime(System.currentTimeMillis());
                    } catch (Exception e) {
                        IPTVBoss.getErrorHandler().handleError("EMAIL ERROR", "EMAIL ERROR", e);
                    }
                }
            }
        }
    }

    /**
     * The path is the template directory string plus the file name; a missing file triggers a copy
     * of the default templates and one retry.
     */
    public EmailTemplate getEmailTemplate(String filename) {
        File file = new File(IPTVBoss.getEmailTemplateDirectory() + filename);
        if (!file.exists()) {
            IPTVBoss.copyDefaultEmailTemplates();
            file = new File(IPTVBoss.getEmailTemplateDirectory() + filename);
        }
        boolean subjectGrab = false;
        boolean messageGrab = false;
        String subject = "";
        String message = "";
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(
                        new DataInputStream(Files.newInputStream(file.toPath()))))) {
            String line;
            // Lines after #SUBJECT build the subject until #MESSAGE, after which every line goes
            // to the message; marker lines and lines before #SUBJECT are dropped, and lines are
            // joined without newlines, so "#SUBJECT / Hello / #MESSAGE / Hi / there" gives subject
            // "Hello" and message "Hithere".
            while ((line = br.readLine()) != null) {
                if (line.contains("#SUBJECT")) {
                    subjectGrab = true;
                } else if (line.contains("#MESSAGE")) {
                    messageGrab = true;
                } else if (messageGrab) {
                    message += line;
                } else if (subjectGrab) {
                    subject += line;
                }
            }
        } catch (IOException e) {
            // Read errors are rethrown unchecked, so callers such as checkUserExpiryDates stop at
            // this point.
            throw new RuntimeException(e);
        }
        return new EmailTemplate(subject, message);
    }

    /**
     * User number 1 always sorts first; the rest put enabled before disabled (Boolean true
     * compares above false, hence the reversed compareTo) and then order by lowercase name.
     */
    public static Comparator<User> userAlphabetizeComparator = (Comparator<User>) (user1, user2) -> {
        if (user1.getUserNumber() == 1 || user2.getUserNumber() == 1) {
            return Integer.compare(user1.getUserNumber() == 1 ? 0 : 1, user2.getUserNumber() == 1 ? 0 : 1);
        } else {
            if (user1.isEnabled() == user2.isEnabled()) {
                return user1.getUserName().toLowerCase().compareTo(user2.getUserName().toLowerCase());
            } else {
                Boolean chan1State = user1.isEnabled();
                Boolean chan2State = user2.isEnabled();
                return chan2State.compareTo(chan1State);
            }
        }
    };
}
