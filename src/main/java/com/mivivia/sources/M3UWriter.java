/*
 * Writes a layout's enabled groups and channels out as extended M3U playlist files, one shared
 * file or one file per enabled user, and can also upload them to a cloud folder. write() checks
 * the source limit, assigns channel numbers and picks the output directory, then calls
 * writeOutput() once per target file. After writing, it stamps every source with the output time.
 * writeOutput() walks the sorted groups and their sorted channels and emits one EXTINF line plus a
 * URL line per channel, or one pair per episode for series. The two maps are instance state shared
 * across writeOutput() calls: duplicateIds is reset per file, while customChannelNumbers is never
 * cleared.
 */
package com.mivivia.sources;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.layouts.LinkedLayoutGroup;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javafx.application.Platform;
import javafx.scene.control.Alert;

public class M3UWriter {

    /**
     * Counts how often each tvg-id has been written. It is cleared at the start of each file, so
     * every user's file numbers its repeated ids the same way as the EPG.
     */
    private final HashMap<String, Integer> duplicateIds = new HashMap<>();
    /**
     * Maps custom channel numbers to the channels that claimed them, filled as channels are
     * visited. Nothing clears it, so entries remain across files and across write() calls on the
     * same instance.
     */
    private final HashMap<Integer, LayoutChannel> customChannelNumbers = new HashMap<>();

    /**
     * Public entry point; a failure in one user's file is handled inside writeOutput(), so the
     * loop still goes on to the remaining users and the source timestamps.
     */
    public void write(Layout layout) {
        // Basic accounts with more sources than the maximum get a message and an early return: no
        // file is written and no source output time changes.
        if (!IPTVBoss.isProMember() && (IPTVBoss.getSourceManager().getSources().size() > IPTVBoss.getMaxSources())) {
            String message = "You have too many Playlist Sources for output: " + IPTVBoss.getSourceManager().getSources().size() + ". Basic users are limited to " + IPTVBoss.getMaxSources() + ". Please reduce your number of sources or visit IPTVBoss.pro and purchase an IPTVBoss Pro Subscription to enable using extra Playlist Sources.";
            IPTVBoss.getLogger().write(message);
            if (IPTVBoss.isUsingGUI()) {
                // The Alert is built inside Platform.runLater because JavaFX controls must be
                // created and shown on the FX application thread.
                Platform.runLater(() -> {
                    Alert error = new Alert(Alert.AlertType.ERROR);
                    error.setContentText(message);
                    error.show();
                });
            } else {
                System.out.println(message);
            }
            return;
        }

        // Numbers are assigned before writing, since the numbered EXTINF lines for non-series
        // channels read channel.getChannelNumber().
        layout.assignChannelNumbers();
        String dir;
        if (layout.isUseCustomOutputDirectory()) {
            // The two values are joined with no separator added, so any path separator must
            // already be part of them.
            dir = layout.getOutputDirectory() + layout.getCloudFolder();
        } else {
            dir = System.getProperty("user.dir") + "/output/";
        }

        File directory = new File(dir);
        // The mkdirs result is ignored; if the directory cannot be made, opening the file fails
        // and the IOException path reports it.
        directory.mkdirs();

        // With only the default user, a single unfiltered file is written under the layout's base
        // file name (user is null).
        if (IPTVBoss.getSourceManager().getUsers().size() == 1) { //Only default user, convert as normal
            writeOutput(layout, null, dir);
        } else { //Convert for each user
            for (User user : layout.getEnabledUsers()) {
                writeOutput(layout, user, dir);
            }
        }

        for (Source source : IPTVBoss.getSourceManager().getSources()) {
            // The timestamp is taken inside the loop, so sources updated in one run may carry
            // slightly different times.
            String outputTime = LocalDateTime.now().toString();
            source.setOutputTime(outputTime);
            IPTVBoss.getDatabase().updateSource(source);
        }

    }

    private void writeOutput(Layout layout, User user, String dir) {
        duplicateIds.clear();
        boolean embySupport = IPTVBoss.getConfig().isEmbySupport();
        // For a per-user file the name gets a suffix, e.g. "playlist.m3u" for user "bob" becomes
        // "playlist_bob.m3u". replace() changes every ".m3u" in the full path, the directory part
        // included.
        String outputPath = dir + layout.getM3uFileName();
        if (user != null) {
            if (IPTVBoss.getProgressWaitHandler().getCurrentProgressWait() != null) {
                IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setTitle(user.getUserName() + " - Writing Combined M3U Source");
            } else if (!IPTVBoss.isUsingGUI()) {
                IPTVBoss.displayingLoadingMessage("  Building " + user.getUserName() + "'s Source");
            }
            outputPath = outputPath.replace(".m3u", "_" + user.getUserName() + ".m3u");
        }
        File file = new File(outputPath);
        // Running counter used for series episode numbers and for skipping taken custom numbers;
        // it starts at the layout's starting number for every file.
        int chanNum = layout.getStartingChannelNumber();

        // Try-with-resources closes the writer chain in reverse order, which flushes the buffer.
        // PrintWriter does not throw IOException on write, so the catch mostly covers failing to
        // open the file.
        try (FileOutputStream fos = new FileOutputStream(file);
             BufferedOutputStream bos = new BufferedOutputStream(fos);
             OutputStreamWriter osw = new OutputStreamWriter(bos, StandardCharsets.UTF_8);
             PrintWriter writer = new PrintWriter(osw);) {


            writer.write("#EXTM3U\n");
            ArrayList<LayoutGroup> groups = layout.getLayoutGroups();
            // Sorts the layout's own list in place, so the order persists on the layout after
            // output.
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            for (LayoutGroup group : groups) {
                if (group.isEnabled()) {
                    ArrayList<LayoutChannel> channels;
                    if (group instanceof LinkedLayoutGroup) {
                        // A linked group is swapped for the group it points to in another layout,
                        // so the name, auto-EPG flag and channels below all come from that target
                        // group.
                        group = IPTVBoss.getLayoutManager().getLayout(((LinkedLayoutGroup) group).getLinkedLayoutId()).getLayoutGroup(((LinkedLayoutGroup) group).getLinkedGroupId());
                        channels = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, group);
                    } else {
                        channels = layout.getChannels(SelectionType.CATEGORY, group);
                    }
                    channels.sort(LayoutGroup.LayoutChannelOrderComparator);
                    for (LayoutChannel channel : channels) {
                        if (channel.isEnabled()) {
                            if (IPTVBoss.getConfig().isUseChannelNumbers()) {
                                if (channel.getCustomChannelNumber() != -1) {
                                    customChannelNumbers.put(channel.getCustomChannelNumber(), channel);
                                }
                                // Only channels without a custom number skip ahead. For example,
                                // with 5 and 6 already recorded as custom and chanNum at 5, the
                                // counter moves to 7.
                                if (channel.getCustomChannelNumber() == -1) {
                                    // Skip numbers already taken by custom channel numbers
                                    while (customChannelNumbers.get(chanNum) != null) {
                                        chanNum++;
                                    }
                                }
                            }

                            // Layout channels with no matching source channel produce no output.
                            Channel chan = IPTVBoss.getSourceManager().getChannel(channel);
                            if (chan != null) {
                                // With auto-EPG on, a channel whose EPG source is missing, whose
                                // id is -200 or whose tvg id is empty is given the fixed dummy tvg
                                // id and EPG source -300. This change is saved to the database, so
                                // it persists beyond this output.
                                if (group.isAutoChannelEPG() && ((IPTVBoss.getEpgManger().getSourceById(chan.getEpgSourceId()) == null) || chan.getEpgSourceId() == -200 || chan.getTvgid().isEmpty())) {
                                    chan.setEpgSourceId(-300);
                                    chan.setTvgid("TimedDummy120");
                                    IPTVBoss.getDatabase().updateChannel(chan);
                                }

                                // Each episode gets its own entry and uses up one channel number.
                                // Series entries are filtered by the user's included sources too.
                                if (chan.getType().equals(Category.Type.SERIES)) { //If Series - Output Separate EXTINF for each episode
                                    if (user != null && !user.doesIncludeSource(IPTVBoss.getSourceManager().getSource(chan.getSourceId()))) {
                                        continue;
                                    }
                                    for (Channel.Episode episode : chan.getEpisodes()) {
                                        String groupName = group.getName();
                                        String url;
                                        if (user == null) {
                                            url = chan.getChannelUrl(false, episode) + "\n";
                                        } else {
                                            url = chan.getChannelUrl(user, episode) + "\n";
                                        }

                                        // Episodes always use a duration of -1 and an empty
                                        // tvg-id; with CUID on, the id is a name-based UUID of the
                                        // URL string including its trailing newline, so the same
                                        // URL yields the same id on every run.
                                        String duration = "-1";
                                        if (IPTVBoss.getConfig().isUseCuid()) {
                                            String uuid = UUID.nameUUIDFromBytes(url.getBytes(StandardCharsets.UTF_8)).toString();
                                            duration = duration + " CUID=\"" + uuid + "\"";
                                        }

                                        if (!IPTVBoss.getConfig().isUseChannelNumbers()) {
                                            writer.write("#EXTINF:" + duration + " tvg-id=\"\" tvg-name=\"" + episode.getTitle() + "\" tvg-logo=\"" + chan.getTvglogo() + "\" group-title=\"" + groupName + "\"," + episode.getTitle() + "\n");
                                        } else {
                                            // Unlike non-series entries, episodes are numbered
                                            // from the running counter, so a series with 10
                                            // episodes advances chanNum by 10.
                                            writer.write("#EXTINF:" + duration + " tvg-chno=\"" + chanNum + "\" tvg-id=\"\" tvg-name=\"" + episode.getTitle() + "\" tvg-logo=\"" + chan.getTvglogo() + "\" group-title=\"" + groupName + "\"," + episode.getTitle() + "\n");
                                            chanNum++;
                                        }
                                        writer.write(url);
                                    }

                                } else { //Not a Series
                                    if (user != null) {
                                        if (!user.doesIncludeSource(IPTVBoss.getSourceManager().getSource(chan.getSourceId()))) {
                                            continue;
                                        }
                                    }
                                    // Commas are removed from tvg-name because in an EXTINF line
                                    // the first comma outside quotes starts the display title.
                                    String tvgName = chan.getOutputChannelName().replaceAll(",", "");
                                    String tvgid = "";
                                    // A literal "null" string, in any case, is treated like a
                                    // missing id and leaves tvgid empty.
                                    if (chan.getTvgid() != null && !chan.getTvgid().equalsIgnoreCase("null")) {
                                        tvgid = chan.getTvgid();
                                        // Channels on EPG source -300 get an id built from the
                                        // channel name and the digits of their tvg id. For
                                        // example, name "News 24!" with tvg id "Dummy60" becomes
                                        // "News24.d60".
                                        if (chan.getEpgSourceId() == -300) {
                                            String suffix = chan.getTvgid().replaceAll("[^0-9]", "");
                                            tvgid = chan.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + suffix;
                                        }
                                    }

                                    // When embySupport is set, repeated ids get their occurrence
                                    // count appended: three channels with id "abc" are written as
                                    // "abc", "abc2" and "abc3". Empty ids are counted the same
                                    // way.
                                    if (embySupport) {
                                        duplicateIds.putIfAbsent(tvgid, 0);
                                        duplicateIds.put(tvgid, duplicateIds.get(tvgid) + 1);
                                        if (duplicateIds.get(tvgid) > 1) {
                                            tvgid = tvgid + duplicateIds.get(tvgid);
                                        }
                                    }
                                    String groupName = group.getName();

                                    String catchup = "";
                                    // Three cases arise. With no catchup string, only timeshift is
                                    // written, if present. With both catchup and timeshift, those
                                    // two are written. With catchup alone, catchup, the optional
                                    // catchup-source and catchup-days are written.
                                    if (chan.getCatchupString() == null || chan.getCatchupString().isEmpty()) {
                                        if (chan.getTimeshift() != null && !chan.getTimeshift().isEmpty()) {
                                            catchup = catchup + " timeshift=\"" + chan.getTimeshift() + "\"";
                                        }
                                    } else {
                                        if (chan.getTimeshift() != null && !chan.getTimeshift().isEmpty()) {
                                            catchup = catchup + " timeshift=\"" + chan.getTimeshift() + "\"";
                                            catchup = catchup + " catchup=\"" + chan.getCatchupString() + "\"";
                                        } else {
                                            catchup = catchup + " catchup=\"" + chan.getCatchupString() + "\"";
                                            if (chan.getCatchupSource() != null && !chan.getCatchupSource().isEmpty()) {
                                                catchup = catchup + " catchup-source=\"" + chan.getCatchupSource() + "\"";
                                            }
                                            catchup = catchup + " catchup-days=\"" + chan.getCatchupDays() + "\"";
                                        }
                                    }

                                    // Non-series channels keep their own duration; a missing CUID
                                    // is generated randomly once and saved, so later runs reuse
                                    // it.
                                    String duration = chan.getDuration();
                                    if (IPTVBoss.getConfig().isUseCuid()) {
                                        if (chan.getCuid() == null || chan.getCuid().isEmpty()) {
                                            chan.setCuid(UUID.randomUUID().toString());
                                            IPTVBoss.getDatabase().updateChannel(chan);
                                        }
                                        duration = duration + " CUID=\"" + chan.getCuid() + "\"";
                                    }

                                    String tvgLogo = chan.getTvglogo();

                                    // The four variants differ only in whether tvg-chno and the
                                    // catchup attributes appear. The number written comes from the
                                    // layout's assigned channel number, while chanNum still
                                    // advances once per numbered entry.
                                    if (!IPTVBoss.getConfig().isUseChannelNumbers()) {
                                        if (catchup.isEmpty()) {
                                            writer.write("#EXTINF:" + duration + " tvg-id=\"" + tvgid + "\" tvg-name=\"" + tvgName + "\" tvg-logo=\"" + tvgLogo + "\" group-title=\"" + groupName + "\"," + chan.getOutputChannelName() + "\n");
                                        } else {
                                            writer.write("#EXTINF:" + duration + catchup + " tvg-id=\"" + tvgid + "\" tvg-name=\"" + tvgName + "\" tvg-logo=\"" + tvgLogo + "\" group-title=\"" + groupName + "\"," + chan.getOutputChannelName() + "\n");
                                        }
                                    } else {
                                        if (catchup.isEmpty()) {
                                            writer.write("#EXTINF:" + duration + " tvg-chno=\"" + channel.getChannelNumber() + "\" tvg-id=\"" + tvgid + "\" tvg-name=\"" + tvgName + "\" tvg-logo=\"" + tvgLogo + "\" group-title=\"" + groupName + "\"," + chan.getOutputChannelName() + "\n");
                                        } else {
                                            writer.write("#EXTINF:" + duration + " tvg-chno=\"" + channel.getChannelNumber() + "\"" + catchup + " tvg-id=\"" + tvgid + "\" tvg-name=\"" + tvgName + "\" tvg-logo=\"" + tvgLogo + "\" group-title=\"" + groupName + "\"," + chan.getOutputChannelName() + "\n");
                                        }
                                        chanNum++;
                                    }
                                    // The default file asks for URLs with false, while per-user
                                    // files pass the user so the URL can be built for that user.
                                    if (user == null) {
                                        writer.write(chan.getChannelUrl(false, null) + "\n");
                                    } else {
                                        writer.write(chan.getChannelUrl(user, null) + "\n");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // On failure the method returns, so a file that was not written is neither uploaded
            // nor announced.
            IPTVBoss.getErrorHandler().handleError("Error Writing M3U", "There was an error writing the combined M3U!", e);
            return;
        }
        // Uploads need the layout's cloud sync flag and at least one cloud option enabled in the
        // config; per-user uploads use the same suffixed name as the local file.
        if ((IPTVBoss.getConfig().isDropboxEnabled() || IPTVBoss.getConfig().isDriveEnabled()) && layout.isCloudSyncEnabled()) {
            if (user == null) {
                IPTVBoss.getCloudProviderUtil().uploadFile(file, layout.getCloudFolder(), layout.getM3uFileName(), layout, null);
            } else {
                String filename = layout.getM3uFileName();
                filename = filename.replace(".m3u", "_" + user.getUserName() + ".m3u");
                IPTVBoss.getCloudProviderUtil().uploadFile(file, layout.getCloudFolder(), filename, layout, user);
            }
        }

        // The success dialog is shown only for the default-user file, so a multi-user run shows
        // none.
        if (file.exists() && user == null && IPTVBoss.isUsingGUI()) {
            Runnable runnable = () -> {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Source Created");
                alert.setHeaderText(null);
                alert.setContentText("Saved M3U Succcesfully to: " + file.getAbsolutePath());
                alert.showAndWait();
            };
            Platform.runLater(runnable);
        }
    }
}
