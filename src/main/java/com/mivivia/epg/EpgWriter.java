/*
 * Builds a guide XML file with a tv root from the configured EPG sources, gzips it, and can upload
 * both copies. writeEpg opens one XMLStreamWriter held in a field and makes two passes over the
 * sources: first it writes channel elements, then programme elements. The timed dummy source (id
 * -300) is written after each pass. The methods that write all go through that shared writer, so
 * they only work while writeEpg has it open. Real programmes come from a custom-source parser or a
 * per-source database, while dummy programmes are generated as back-to-back fixed-length slots
 * from the top of the current UTC hour. Before each programme is written, updateElementOutput
 * remaps its channel id, shifts its times and may drop it for a days-to-keep limit; it also
 * rebuilds the title and description through getSectionText and getText.
 */
package com.mivivia.epg;

import com.mivivia.IPTVBoss;
import com.mivivia.database.EPGDatabase;
import com.mivivia.epg.enums.EpgComponent;
import com.mivivia.epg.enums.EpgDuration;
import com.mivivia.epg.enums.EpgSections;
import com.mivivia.layouts.Layout;
import com.sun.xml.txw2.output.IndentingXMLStreamWriter;
import com.mivivia.utils.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An instance keeps state between writeEpg runs: most fields are replaced at the start of each
 * run, while cantOutput lives on and errorMessage is cleared per run.
 */
public class EpgWriter {

    /**
     * Matching uses case-sensitive List.contains against each category text, so Hockey matches
     * while hockey does not.
     */
    private final List<String> sports = Arrays.asList("Auto racing","Baseball","Curling","Hockey","Football","Tennis","Bull riding","Basketball","Soccer","Beach volleyball","Softball","Swimming","Diving","Gymnastics","Water polo","Watersports","Volleyball","Cricket","Mixed martial arts","Action sports","Boxing","Gaming","Lacrosse"); //categories that also get a "Sports" category

    /**
     * Synthetic source with id -300 that holds one channel per timed dummy id. It is rebuilt at
     * the start of every writeEpg run and whenever getDummyEpgPrograms is asked for source -300,
     * and getTimedDummyEpgChannels fills it.
     */
    private EpgSource timedDummy;
    /**
     * Maps an output id to a copy count and is taken from the source manager in writeEpg.
     * writeXMLElement reads it only when duplicate-id output is enabled, and then expects an entry
     * for every channel id it writes, since the value is unboxed into an int.
     */
    private HashMap<String, Integer> dupeIds;
    /**
     * Shared output for all writing methods. writeEpg sets it before anything is written and
     * closes it at the end, so writeXMLElement must only be called during a writeEpg run.
     */
    private XMLStreamWriter xmlStreamWriter;
    /**
     * Layout of the current run, or null when output follows the global config.
     * updateElementOutput reads it for its days-to-keep limit and, for pro members, for its
     * component override.
     */
    private Layout currentLayout;

    /**
     * Built lazily on the FX thread at the first denial in canUseEPGBoss and then reused, so later
     * denials add text to the same dialog instead of opening new ones.
     */
    private Alert cantOutput;
    /**
     * Text node shown inside cantOutput. Each denial message is appended as one line, and writeEpg
     * clears it at the start of each run.
     */
    private final Text errorMessage = new Text("");

    /**
     * Runs a full export. It resolves the directory and file name from the layout or the global
     * config, writes the XML in two passes (all channels, then all programmes), then gzips,
     * uploads and notifies. Failures in XML writing, file IO or compression are reported through
     * the error handler, and the finally block closes the file stream even when writing stops
     * part-way.
     */
    public void writeEpg(Layout layout) {
        // Non-pro users must pass a layout: with a null layout the method returns before anything
        // is written. Pro members may export using the global config.
        if (!IPTVBoss.isProMember()) {
            if (layout == null) {
                return;
            }
        }

        // When a non-pro user has more sources than allowed, the limit is logged and shown, as a
        // dialog on the FX thread in GUI mode and on the console otherwise. Execution then carries
        // on to the export.
        if (!IPTVBoss.isProMember()) {
            if (IPTVBoss.getEpgManger().getEpgSources().size() > IPTVBoss.getMaxEpgSources()) {
                String message = "You have too many EPG Sources to output EPG: " + IPTVBoss.getEpgManger().getEpgSources().size() + ". Basic users are limited to " + IPTVBoss.getMaxEpgSources() + " EPG Sources. Please remove EPG Sources or visit shop.example and an IPTVBoss Pro Subscription to enable adding more EPG Sources.";
                IPTVBoss.getLogger().write(message);
                if (IPTVBoss.isUsingGUI()) {
                    Platform.runLater(() -> {
                        Alert error = new Alert(Alert.AlertType.ERROR);
                        error.setContentText(message);
                        error.show();
                    });
                } else {
                    System.out.println(message);
                }
            }
        }

        // Clears denial text collected by canUseEPGBoss in an earlier run, so the dialog lists
        // only this run's sources.
        errorMessage.setText("");

        this.currentLayout = layout;

        // Component lists for the timed dummy source: the title uses only the title component and
        // the description uses only the description component.
        ArrayList<EpgComponent> title = new ArrayList<>();
        title.add(EpgComponent.TITLE);

        ArrayList<EpgComponent> desc = new ArrayList<>();
        desc.add(EpgComponent.DESCRIPTION);

        // Fresh timed dummy source with id -300 and no channels. getTimedDummyEpgChannels fills it
        // during the channel pass, so the programme pass can check its channel count.
        timedDummy = new EpgSource(-300, "CHANNEL NAME DUMMY", "", false, "CHANNELNAMEDUMMY", title, desc, new ArrayList<>(), 0, false, "", 0.00, false, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "");

        // Maps each source id to the output ids this layout asks for (or the global config asks
        // for when the layout is null). Every channel and programme method below filters on this
        // map.
        HashMap<Integer, ArrayList<String>> epgIds = IPTVBoss.getSourceManager().getEpgStringList(layout);
        dupeIds = IPTVBoss.getSourceManager().getDuplicateIds();

        FileOutputStream fos = null;
        try {
            String dir;
            // Paths are built by plain string concatenation, so the stored output directory and
            // cloud folder must already end in separators. Without a custom directory, output goes
            // to an output folder under the working directory.
            if (layout != null) {
                if (layout.isUseCustomOutputDirectory()) {
                    dir = layout.getOutputDirectory() + layout.getCloudFolder();
                } else {
                    dir = System.getProperty("user.dir") + "/output/";
                }
            } else {
                if (IPTVBoss.getConfig().isUseCustomOutputDirectory()) {
                    dir = IPTVBoss.getConfig().getOutputDirectory() + IPTVBoss.getConfig().getCloudFolder();
                } else {
                    dir = System.getProperty("user.dir") + "/output/";
                }
            }

            // Creates any missing folders. If this fails, the FileOutputStream constructor below
            // throws and the catch reports it.
            File directory = new File(dir);
            directory.mkdirs();

            String outputPath;

            if (layout != null) {
                outputPath = dir + layout.getEpgFileName();
            } else {
                outputPath = dir + IPTVBoss.getConfig().getEpgFileName();
            }

            // Get File and create output stream.
            File file;
            directory.mkdirs();
            file = new File(outputPath);

            // Create xmlStreamWriter
            XMLOutputFactory xmlOutputFactory = XMLOutputFactory.newInstance();
            // The raw file stream is kept in fos so the finally block can close it if an exception
            // happens before the normal close calls.
            fos = new FileOutputStream(file);
            BufferedOutputStream bos = new BufferedOutputStream(fos);
            xmlStreamWriter = xmlOutputFactory.createXMLStreamWriter(bos, "UTF-8");
            // The wrapper adds line breaks and indentation between elements; everything below
            // writes through this wrapped writer.
            xmlStreamWriter = new IndentingXMLStreamWriter(xmlStreamWriter);

            xmlStreamWriter.writeStartDocument("UTF-8", "1.0");

            // Begin adding data
            xmlStreamWriter.writeStartElement("tv");
            // The root element stays open through both passes and is closed after the timed dummy
            // programmes.
            xmlStreamWriter.writeAttribute("source-info-name", "IPTVBoss");

            // Channel pass: every channel element is written before any programme, one source at a
            // time in list order. Sources named no epg are skipped, dummy sources write generated
            // channels without the membership check, and all others must pass canUseEPGBoss, which
            // logs and alerts on denial only in this pass.
            for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
                if (!source.getName().equalsIgnoreCase("no epg") && !source.getName().equalsIgnoreCase("dummy")) {
                    if (canUseEPGBoss(source, true)) {
                        // Progress text goes to the running progress dialog if there is one,
                        // otherwise to the loading message.
                        if (IPTVBoss.getProgressWaitHandler().inProgress()) {
                            IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Getting Channels From: " + source.getName());
                        } else {
                            IPTVBoss.displayingLoadingMessage("  Getting Channels From: " + source.getName());
                        }
                        getEpgChannels(source, epgIds);
                    }
                } else {
                    if (source.getName().equalsIgnoreCase("dummy")) {
                        if (IPTVBoss.getProgressWaitHandler().inProgress()) {
                            IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Getting Channels From: " + source.getName());
                        } else {
                            IPTVBoss.displayingLoadingMessage("  Getting Channels From: " + source.getName());
                        }
                        getDummyEpgChannels(source, epgIds);
                    }
                }
            }

            // Timed dummy channels follow all source channels. The true flag makes them be written
            // as well as stored in timedDummy.
            if (!IPTVBoss.getConfig().isDisableDummyEpg()) {
                getTimedDummyEpgChannels(epgIds, true);
            }

            // Programme pass over the same sources in the same order. Logging is off in
            // canUseEPGBoss here so denials are not reported twice.
            for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
                if (!source.getName().equalsIgnoreCase("no epg") && !source.getName().equalsIgnoreCase("dummy")) {
                    if (canUseEPGBoss(source, false)) {
                        if (IPTVBoss.getProgressWaitHandler().inProgress()) {
                            IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Getting Programmes From: " + source.getName());
                        } else {
                            IPTVBoss.displayingLoadingMessage("  Getting Programmes From: " + source.getName());
                        }
                        getEpgProgrammes(source, epgIds);
                    }
                } else {
                    if (source.getName().equalsIgnoreCase("dummy")) {
                        if (IPTVBoss.getProgressWaitHandler().inProgress()) {
                            IPTVBoss.getProgressWaitHandler().getCurrentProgressWait().setMessage("Getting Programmes From: " + source.getName());
                        } else {
                            IPTVBoss.displayingLoadingMessage("  Getting Programmes From: " + source.getName());
                        }
                        // A null tvgid selects every dummy channel of the source, and true writes
                        // the slots instead of collecting Programme objects.
                        getDummyEpgPrograms(source, null, epgIds, true);
                    }
                }
                // Every source, including skipped and denied ones, gets its last-output time
                // stamped and saved to the database.
                source.setLastOutput(LocalDateTime.now().toString());
                IPTVBoss.getDatabase().updateEpgSource(source);
            }

            // Timed dummy programmes are written only if the channel pass added at least one timed
            // channel.
            if (!IPTVBoss.getConfig().isDisableDummyEpg() & timedDummy.getEpgChannels().size() > 0) {
                getDummyEpgPrograms(timedDummy, null, epgIds, true);
            }

            // Closes the tv root opened before the channel pass.
            xmlStreamWriter.writeEndElement();

            // End document and close the XMLStreamWriter and the output stream.
            xmlStreamWriter.writeEndDocument();
            // The writer and streams are flushed and closed before compressing, so the gzip step
            // reads the complete file. fos is closed again in finally; closing an already closed
            // stream has no effect.
            xmlStreamWriter.flush();
            xmlStreamWriter.close();
            bos.close();
            fos.close();

            // compressFile throws UncheckedIOException on failure, which the catch below handles,
            // so the uploads and the success alert are skipped in that case.
            compressFile(outputPath, file);

            // The gzip copy sits next to the XML file under the same name plus .gz, as written by
            // compressFile.
            File zipFile = new File(outputPath + ".gz");

            // Uploads happen when either cloud provider is enabled. A layout with cloud sync on
            // uses its own folder, file name and raw/zipped flags. Otherwise the global config's
            // settings apply, including when a layout exists but has sync off.
            if (IPTVBoss.getConfig().isDropboxEnabled() || IPTVBoss.getConfig().isDriveEnabled()) {
                if (layout != null && layout.isCloudSyncEnabled()) {
                    if (layout.isUploadRawEPG()) {
                        IPTVBoss.getCloudProviderUtil().uploadFile(file, layout.getCloudFolder(), layout.getEpgFileName(), layout, null);
                    }
                    if (layout.isUploadZippedEPG()) {
                        IPTVBoss.getCloudProviderUtil().uploadFile(zipFile, layout.getCloudFolder(), layout.getEpgFileName() + ".gz", layout, null);
                    }
                } else {
                    if (IPTVBoss.getConfig().isUploadRawEPG()) {
                        IPTVBoss.getCloudProviderUtil().uploadFile(file, IPTVBoss.getConfig().getCloudFolder(), IPTVBoss.getConfig().getEpgFileName(), null, null);
                    }
                    if (IPTVBoss.getConfig().isUploadZippedEPG()) {
                        IPTVBoss.getCloudProviderUtil().uploadFile(zipFile, IPTVBoss.getConfig().getCloudFolder(), IPTVBoss.getConfig().getEpgFileName() + ".gz", null, null);
                    }
                }
            }

            // The success notice appears only in GUI mode. It is queued onto the JavaFX
            // application thread through runLater, because an Alert must be created there.
            if (file.exists() && IPTVBoss.isUsingGUI()) {
                Runnable runnable = () -> {
                    Alert alert = new Alert(Alert.AlertType.INFORMATION);
                    alert.setTitle("EPG Created");
                    alert.setHeaderText(null);
                    alert.setContentText("Saved EPG Succcesfully to: " + file.getAbsolutePath());
                    alert.showAndWait();
                };

                Platform.runLater(runnable);
            }
        } catch (XMLStreamException | IOException | UncheckedIOException e) {
            // Any XML, IO or compression failure ends the run here. The file may be left partly
            // written and nothing is uploaded.
            IPTVBoss.getErrorHandler().handleError("EPG WRITING ERROR", "An error occured while attempting to write the epg", e);
        } finally {
            // This second close covers the case where an exception skipped the normal close; a
            // failure while closing is ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Decides whether a source may be exported. Custom sources only need the user count to be
     * within the maximum, while non-custom ones also need pro membership. Example: 5 users with a
     * maximum of 5 passes, and 6 fails for both kinds. With withLog set, the reason is logged and
     * appended to the shared dialog on the FX thread; the user-count message is used only when the
     * membership message does not apply.
     */
    private boolean canUseEPGBoss(EpgSource source, boolean withLog) {
        if (source.isCustom() && IPTVBoss.getSourceManager().getUsers().size() <= IPTVBoss.getMaxUsers()) {
            return true;
        }
        if (IPTVBoss.isProMember() && IPTVBoss.getSourceManager().getUsers().size() <= IPTVBoss.getMaxUsers()) {
            return true;
        } else {
            if (withLog) {
                if (!IPTVBoss.isProMember() && !source.isCustom()) {
                    IPTVBoss.getLogger().write("You must purchase a IPTVBoss Pro Subscription to use EPG: " + source.getName() + ". Please purchase a subscription at shop.example to use this guide.");
                    if (IPTVBoss.isUsingGUI()) {
                        Platform.runLater(() -> {
                            if (cantOutput == null) {
                                cantOutput = new Alert(Alert.AlertType.ERROR);
                                cantOutput.setResizable(true);

                                VBox vBox = new VBox(errorMessage);
                                vBox.setPadding(new Insets(10, 10, 10, 10));

                                cantOutput.getDialogPane().setContent(vBox);
                            }
                            // Appends rather than replaces, so each denied source adds one line to
                            // the dialog until writeEpg clears the text.
                            errorMessage.setText(errorMessage.getText() + "You must purchase a IPTVBoss Pro Subscription to use EPG: " + source.getName() + ". Please purchase a subscription at shop.example to use this guide.\n");
                            cantOutput.show();
                        });
                    }
                } else if (IPTVBoss.getSourceManager().getUsers().size() > IPTVBoss.getMaxUsers()) {
                    IPTVBoss.getLogger().write("You have too many users to output EPG: " + source.getName() + ". Please add or upgrade your subscription at shop.example to allow more users.");
                    if (IPTVBoss.isUsingGUI()) {
                        Platform.runLater(() -> {
                            if (cantOutput == null) {
                                cantOutput = new Alert(Alert.AlertType.ERROR);
                                cantOutput.setResizable(true);

                                VBox vBox = new VBox(errorMessage);
                                vBox.setPadding(new Insets(10, 10, 10, 10));

                                cantOutput.getDialogPane().setContent(vBox);
                            }
                            // The dialog text also states the user maximum to reduce to, which the
                            // log line leaves out.
                            errorMessage.setText(errorMessage.getText() + "You have too many users to output EPG: " + source.getName() + ". Please add or upgrade your subscription at shop.example to allow more users OR reduce your users to " + IPTVBoss.getMaxUsers() + ".\n");
                            cantOutput.show();
                        });
                    }
                }
            }
            return false;
        }
    }

    /**
     * Writes filename + ".gz" next to the input file. finish() writes the gzip trailer before the
     * file stream is closed. An IOException is rethrown unchecked, so writeEpg reports it and skips
     * the upload step.
     */
    private void compressFile(String filename, File file) {
        byte[] buffer = new byte[1024];
        String filenameGZ = filename + ".gz";
        // try-with-resources closes the three streams in reverse order: the input file, then the
        // gzip stream, then the file stream.
        try (FileOutputStream fileOutputStream = new FileOutputStream(filenameGZ);
             GZIPOutputStream gzipOuputStream = new GZIPOutputStream(fileOutputStream);
             FileInputStream fileInput = new FileInputStream(file)) {
            int bytes_read;
            // read returns -1 at end of file, which ends the loop; each chunk of up to 1024 bytes
            // is copied as it is.
            while ((bytes_read = fileInput.read(buffer)) > 0) {
                gzipOuputStream.write(buffer, 0, bytes_read);
            }
            gzipOuputStream.finish();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Turns each id requested under source -300 into a generated channel and adds it to
     * timedDummy, with the id suffix choosing the slot length. Example: an id ending .d30 gets
     * 30-minute slots, one ending d120 gets 120, and an id with no known suffix gets 360. With
     * writer false the channels are only collected, which getDummyEpgPrograms relies on to rebuild
     * the source without output.
     */
    private void getTimedDummyEpgChannels(HashMap<Integer, ArrayList<String>> epgIds, boolean writer) {
        if (epgIds == null) {
            epgIds = IPTVBoss.getSourceManager().getEpgStringList(null);
        }

        if (epgIds.get(-300) != null) {
            for (String string : epgIds.get(-300)) {
                EpgDummyChannel timedDummyChannel = new EpgDummyChannel();
                timedDummyChannel.setId(string);
                timedDummyChannel.setOriginalId(string);
                // The .d30 check needs the dot, while the later checks match the bare suffix, so
                // both x.d60 and xd60 give MIN60.
                if (string.endsWith(".d30")) {
                    timedDummyChannel.setDuration(EpgDuration.MIN30);
                } else if (string.endsWith("d60")) {
                    timedDummyChannel.setDuration(EpgDuration.MIN60);
                } else if (string.endsWith("d120")) {
                    timedDummyChannel.setDuration(EpgDuration.MIN120);
                } else if (string.endsWith("d240")) {
                    timedDummyChannel.setDuration(EpgDuration.MIN240);
                } else {
                    timedDummyChannel.setDuration(EpgDuration.MIN360);
                }
                timedDummyChannel.setCategory("");
                timedDummyChannel.setLogo("");
                // Title and description both take the first display name registered for this id,
                // so the id must have at least one name, since get(0) is called on the list.
                timedDummyChannel.setTitle(IPTVBoss.getSourceManager().getEpgChannelNames().get(string).get(0));
                timedDummyChannel.setDescription(IPTVBoss.getSourceManager().getEpgChannelNames().get(string).get(0));

                XMLElement channel = getChannelElement(timedDummyChannel);

                // This must come before the write below, because writeXMLElement looks the channel
                // up in the source by its id.
                timedDummy.addEpgChannel(timedDummyChannel);

                if (writer) {
                    writeXMLElement(channel, "channel", timedDummy);
                }
            }
        }
    }

    /**
     * Writes a channel element for each of the dummy source's channels whose output id is
     * requested for this source. Every channel of such a source must be an EpgDummyChannel, or the
     * cast fails.
     */
    private void getDummyEpgChannels(EpgSource source, HashMap<Integer, ArrayList<String>> epgIds) {
        for (EpgChannel chan : source.getEpgChannels()) {
            EpgDummyChannel chanDummy = (EpgDummyChannel) chan;
            if (epgIds.get(source.getSourceid()) != null && epgIds.get(source.getSourceid()).contains(chanDummy.getOutputId())) {
                XMLElement channel = getChannelElement(chanDummy);
                writeXMLElement(channel, "channel", source);
            }
        }
    }

    /**
     * Generates programme slots for dummy channels. With writer true each slot is written at once
     * and the returned list stays empty; with writer false each slot is turned into a Programme
     * through the EPG parser and collected. A non-null tvgid limits output to the channel whose
     * output id matches ignoring case, and a null epgIds map is fetched for the global config.
     */
    public ArrayList<Programme> getDummyEpgPrograms(EpgSource source, String tvgid, HashMap<Integer, ArrayList<String>> epgIds, boolean writer) {

        ArrayList<Programme> programmes = new ArrayList<>();
        if (epgIds == null) {
            epgIds = IPTVBoss.getSourceManager().getEpgStringList(null);
        }

        // Asking for source -300 rebuilds timedDummy and refills its channels without writing. The
        // caller's source object is replaced by the fresh one, and the field changes as a side
        // effect.
        if (source.getSourceid() == -300) {
            ArrayList<EpgComponent> title = new ArrayList<>();
            title.add(EpgComponent.TITLE);

            ArrayList<EpgComponent> desc = new ArrayList<>();
            desc.add(EpgComponent.DESCRIPTION);

            timedDummy = new EpgSource(-300, "CHANNEL NAME DUMMY", "", false, "CHANNELNAMEDUMMY", title, desc, new ArrayList<>(), 0, false, "", 0.00, false, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "");

            getTimedDummyEpgChannels(epgIds, false);

            source = timedDummy;
        }

        for (EpgChannel chan : source.getEpgChannels()) {
            EpgDummyChannel chanDummy = (EpgDummyChannel) chan;
            if (epgIds.get(source.getSourceid()) != null && epgIds.get(source.getSourceid()).contains(chanDummy.getOutputId()) && (tvgid == null || chan.getOutputId().equalsIgnoreCase(tvgid))) {
                // Slot count and slot length both come from the channel's duration, and slots are
                // laid back to back from the top of the current UTC hour. Example: 60-minute slots
                // with a dummy length of 2 days give 48 programmes covering 48 hours.
                int repeat = timesToRepeat(chanDummy);

                int duration = getDuration(chanDummy);
                LocalDateTime startTime = getStartTime();
                LocalDateTime endTime = startTime.plusMinutes(duration);

                for (int i = 0; i < repeat; i++) {
                    XMLElement program = getProgramElement(chanDummy, startTime, endTime);
                    if (writer) {
                        writeXMLElement(program, "programme", source);
                    } else {
                        programmes.add(IPTVBoss.getEpgParser().getProgramme(source, program));
                    }
                    // Both ends move forward by one slot, so each programme starts where the
                    // previous one stopped.
                    startTime = startTime.plusMinutes(duration);
                    endTime = endTime.plusMinutes(duration);
                }
            }
        }
        return programmes;
    }

    /**
     * Truncates the current UTC time to the top of the hour. It keeps the first ten characters of
     * the uuuuMMddHHmmss text (through the hour) and appends four zeros, so 14:37:12 becomes
     * 14:00:00. The result carries no zone, and getProgramElement labels it +0000.
     */
    private LocalDateTime getStartTime() {
        OffsetDateTime now = OffsetDateTime.now(ZoneOffset.UTC);
        DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
        String date = now.format(f);
        date = date.substring(0, 10) + "0000";
        return LocalDateTime.parse(date, f);
    }

    /**
     * Slot length in minutes; MIN60 and any other value fall to the 60-minute default.
     */
    private int getDuration(EpgDummyChannel chan) {
        switch (chan.getDuration()) {
            case MIN30:
                return 30;
            case MIN120:
                return 120;
            case MIN240:
                return 240;
            case MIN360:
                return 360;
            default:
                return 60;
        }
    }

    /**
     * Number of slots needed to fill the configured dummy length in days. Example: 3 days is 72
     * hours, which gives 144 slots of 30 minutes, 36 of 120, 18 of 240, 12 of 360, and 72 for the
     * 60-minute default.
     */
    private int timesToRepeat(EpgDummyChannel chan) {
        int hoursToCreate = IPTVBoss.getConfig().getDummyLength() * 24;
        switch (chan.getDuration()) {
            case MIN30:
                // Dividing by .5 doubles the hour count, and the cast back to int is exact because
                // the hour count is a whole number.
                return (int) (hoursToCreate / .5);
            case MIN120:
                return hoursToCreate / 2;
            case MIN240:
                return hoursToCreate / 4;
            case MIN360:
                return hoursToCreate / 6;
            default:
                return hoursToCreate;
        }
    }

    /**
     * Builds the generated channel element with its output id and exactly one icon child. A logo
     * registered for the output id in the source manager overrides the channel's own logo. No
     * display-name is added here; writeXMLElement fills those in.
     */
    private XMLElement getChannelElement(EpgDummyChannel chan) {
        XMLElement channel = new XMLElement();
        channel.setQ("channel");
        channel.getA().put("id", chan.getOutputId());

        XMLElement icon = new XMLElement();
        icon.setQ("icon");
        String logo = chan.getLogo();
        if (IPTVBoss.getSourceManager().getLogosById().get(chan.getOutputId()) != null) {
            logo = IPTVBoss.getSourceManager().getLogosById().get(chan.getOutputId());
        }

        icon.getA().put("src", logo);
        ArrayList<XMLElement> icons = new ArrayList<>();
        icons.add(icon);
        channel.getS().put("icon", icons);

        return channel;
    }

    /**
     * Times are written as uuuuMMddHHmmss followed by +0000, matching the UTC slots from
     * getStartTime. The category child is added only for a non-empty category, so getCategory must
     * not return null here.
     */
    private XMLElement getProgramElement(EpgDummyChannel chan, LocalDateTime startTime, LocalDateTime endTime) {

        DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");

        XMLElement programme = new XMLElement();
        programme.setQ("programme");
        programme.getA().put("start", startTime.format(f) + " +0000");
        programme.getA().put("stop", endTime.format(f) + " +0000");
        programme.getA().put("channel", chan.getOutputId());

        programme.getS().put("title", getSubElement("title", chan.getTitle()));
        programme.getS().put("desc", getSubElement("desc", chan.getDescription()));

        if (!chan.getCategory().isEmpty()) {
            programme.getS().put("category", getSubElement("category", chan.getCategory()));
        }

        return programme;
    }

    /**
     * Wraps one text-only element in a list, the form that getS() entries take throughout this
     * class.
     */
    private ArrayList<XMLElement> getSubElement(String qName, String text) {
        XMLElement subElement = new XMLElement();
        subElement.setQ(qName);
        subElement.setT(text);
        ArrayList<XMLElement> elements = new ArrayList<>();
        elements.add(subElement);
        return elements;
    }

    /**
     * Writes channel elements for a real source. The element id is set to the channel's original
     * id; writeXMLElement passes that id to source.getEpgChannel and then writes that channel's
     * output id instead. Requested ids with no matching channel are skipped.
     */
    private void getEpgChannels(EpgSource source, HashMap<Integer, ArrayList<String>> epgIds) {
        if (epgIds.get(source.getSourceid()) != null) {
            for (String epgid : epgIds.get(source.getSourceid())) {
                EpgChannel epgChannel = source.getEgpChannelFromOutputId(epgid);
                if (epgChannel != null) {
                    XMLElement channel = new XMLElement();
                    channel.setQ("channel");
                    channel.getA().put("id", epgChannel.getOriginalId());

                    // An icon child is added only when the channel has a logo or an override
                    // exists for its output id; the override wins when both exist.
                    if (epgChannel.getLogo() != null || IPTVBoss.getSourceManager().getLogosById().get(epgChannel.getOutputId()) != null) {
                        String logo;
                        if (IPTVBoss.getSourceManager().getLogosById().get(epgChannel.getOutputId()) != null) {
                            logo = IPTVBoss.getSourceManager().getLogosById().get(epgChannel.getOutputId());
                        } else {
                            logo = epgChannel.getLogo();
                        }

                        XMLElement icon = new XMLElement();
                        icon.setQ("icon");

                        icon.getA().put("src", logo);
                        ArrayList<XMLElement> icons = new ArrayList<>();
                        icons.add(icon);
                        channel.getS().put("icon", icons);
                    }

                    writeXMLElement(channel, "channel", source);
                }
            }
        }
    }

    /**
     * Writes programme elements for a real source. Only sources with a positive id and at least
     * one requested id take part, so the timed dummy (-300) never enters here. Custom sources are
     * handed to the EPG parser; the others read each channel's programmes from the source's own
     * database, keyed by the channel's original id and the current time in milliseconds.
     */
    public void getEpgProgrammes(EpgSource source, HashMap<Integer, ArrayList<String>> epgIds) {
        if (epgIds.get(source.getSourceid()) != null && source.getSourceid() > 0) {
            if (source.isCustom()) {
                IPTVBoss.getEpgParser().getEpgProgrammes(source, epgIds);
            } else {
                for (String epgid : epgIds.get(source.getSourceid())) {
                    EpgChannel epgChannel = source.getEgpChannelFromOutputId(epgid);
                    if (epgChannel != null) {
                        EPGDatabase database = IPTVBoss.getEPGDatabase(source.getDBName());
                        // A missing database or a null result skips that channel without an error.
                        if (database != null) {
                            ArrayList<XMLElement> elements = database.getPrograms(epgChannel.getOriginalId(), System.currentTimeMillis());
                            if (elements != null) {
                                for (final XMLElement xmlElement : elements) {
                                    writeXMLElement(xmlElement, "programme", source);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one element and, recursively, its children. At the top level a channel gets its id
     * rewritten to the output id and its display-name children replaced by the names registered
     * for that id. A top-level programme is passed through updateElementOutput, which may drop it.
     * Children recurse with the same startElement but have a different name of their own, so none
     * of the channel, programme or copy handling applies to them.
     */
    public void writeXMLElement(XMLElement element, String startElement, EpgSource source) {
        try {
            boolean include = true;

            if (startElement.equalsIgnoreCase("channel") && element.getQ().equalsIgnoreCase("channel")) {
                String tvgid = element.getA().get("id");
                // The source must hold a channel for this id, and names must exist for its output
                // id, because both lookups are dereferenced directly.
                ArrayList<String> names = IPTVBoss.getSourceManager().getEpgChannelNames().get(source.getEpgChannel(tvgid).getOutputId());
                element.getA().put("id", source.getEpgChannel(tvgid).getOutputId());
                element.getS().computeIfAbsent("display-name", k -> new ArrayList<>());

                // Existing display-name children are cleared, so the element ends up with exactly
                // one per registered name, in list order, whatever the source file had.
                element.getS().get("display-name").clear();
                for (String name : names) {
                    XMLElement dName = new XMLElement();
                    dName.setQ("display-name");
                    dName.setT(name);
                    element.getS().get("display-name").add(dName);
                }
            } else if (startElement.equalsIgnoreCase("programme") && element.getQ().equalsIgnoreCase("programme")) {
                include = updateElementOutput(element, source);
            }

            // repeat stays 1 unless duplicate-id output is on for a top-level channel or
            // programme. In that case it is the id's copy count from dupeIds.
            if (include) {
                int repeat = 1;
                String embyOutputId = "";

                if (IPTVBoss.getConfig().isEmbySupport()) {

                    if (startElement.equalsIgnoreCase("channel") && element.getQ().equalsIgnoreCase("channel")) {
                        embyOutputId = element.getA().get("id");
                        repeat = dupeIds.get(element.getA().get("id"));
                    } else if (startElement.equalsIgnoreCase("programme") && element.getQ().equalsIgnoreCase("programme")) {
                        embyOutputId = element.getA().get("channel");
                        repeat = dupeIds.get(element.getA().get("channel"));
                    }
                }

                // Copy 1 keeps the id and later copies append the copy number. Example: id abc
                // with a count of 3 writes abc, abc2 and abc3. The element keeps the last suffixed
                // id afterwards.
                for (int x = 1; x <= repeat; x++) {
                    if (IPTVBoss.getConfig().isEmbySupport() && x > 1) {
                        if (startElement.equalsIgnoreCase("channel") && element.getQ().equalsIgnoreCase("channel")) {
                            element.getA().put("id", embyOutputId + x);
                        } else if (startElement.equalsIgnoreCase("programme") && element.getQ().equalsIgnoreCase("programme")) {
                            element.getA().put("channel", embyOutputId + x);
                        }
                    }

                    xmlStreamWriter.writeStartElement(element.getQ());

                    for (String key : element.getA().keySet()) {
                        xmlStreamWriter.writeAttribute(key, element.getA().get(key));
                    }

                    // An element with no children is written as text only, so text and children
                    // are never both written for one element.
                    if (element.getS().isEmpty()) {
                        xmlStreamWriter.writeCharacters(element.getT());
                    } else {

                        // More than one title or desc child triggers language filtering. If any of
                        // them has a lang equal to the source's preferred language (ignoring
                        // case), only those are written; if none does, all are written. Example:
                        // en and de titles with de preferred leave only the de title. Each
                        // compared child needs a lang entry, because it is read and compared
                        // directly.
                        boolean multipleTitle = (element.getS().get("title") != null && element.getS().get("title").size() > 1);
                        boolean multipleDesc = (element.getS().get("desc") != null && element.getS().get("desc").size() > 1);

                        for (String key : element.getS().keySet()) {
                            for (XMLElement elem : element.getS().get(key)) {

                                boolean hasPreferedTitleLang = false;
                                boolean hasPreferedDescLang = false;

                                if (multipleTitle) {
                                    for (XMLElement titleElement : element.getS().get("title")) {
                                        if (titleElement.getA().get("lang").equalsIgnoreCase(source.getPreferredLang())) {
                                            hasPreferedTitleLang = true;
                                        }
                                    }
                                }
                                if (multipleDesc) {
                                    for (XMLElement titleElement : element.getS().get("desc")) {
                                        if (titleElement.getA().get("lang").equalsIgnoreCase(source.getPreferredLang())) {
                                            hasPreferedDescLang = true;
                                        }
                                    }
                                }

                                if (key.equalsIgnoreCase("title") && multipleTitle && hasPreferedTitleLang) {
                                    if (elem.getA().get("lang").equalsIgnoreCase(source.getPreferredLang())) {
                                        writeXMLElement(elem, startElement, source);
                                    }
                                } else if (key.equalsIgnoreCase("desc") && multipleDesc && hasPreferedDescLang) {
                                    if (elem.getA().get("lang").equalsIgnoreCase(source.getPreferredLang())) {
                                        writeXMLElement(elem, startElement, source);
                                    }
                                } else {
                                    writeXMLElement(elem, startElement, source);
                                }
                            }
                        }
                    }

                    // Only top-level programmes get the extra empty elements for isN and isL. They
                    // are written after all other children, just before the end tag.
                    if (startElement.equalsIgnoreCase("programme") && element.getQ().equalsIgnoreCase("programme")) {
                        if (element.isN()) {
                            xmlStreamWriter.writeEmptyElement("new ");
                        }
                        if (element.isL()) {
                            xmlStreamWriter.writeEmptyElement("live ");
                        }
                    }

                    // Closes this copy's element, so each copy gets its own start and end tag.
                    xmlStreamWriter.writeEndElement();
                }
            }
        } catch (XMLStreamException e) {
            // Failures are reported here and not rethrown, so the caller goes on with the next
            // element.
            IPTVBoss.getErrorHandler().handleError("EPG WRITING ERROR", "An error occured while attempting to write the epg", e);
        }
    }

    /**
     * Shifts a guide time string by a fractional hour offset and leaves anything after the first
     * 14 characters, such as a zone suffix, unchanged. The whole hours come from the text before
     * the decimal point, and the minutes are the fraction times 60, negated for negative offsets.
     * Examples: 5.5 gives +5 h +30 min, so 12:00:00 becomes 17:30:00; -0.5 gives 0 h and -30 min,
     * because -0 parses as zero and the negation restores the sign.
     */
    private String updateTime(String time, double offset) {
        String doubleAsString = String.valueOf(offset);
        int indexOfDecimal = doubleAsString.indexOf(".");
        int hourOffset = Integer.parseInt(doubleAsString.substring(0, indexOfDecimal));
        double minutesOffsetDouble = Double.parseDouble("0" + doubleAsString.substring(indexOfDecimal));
        // Truncated to whole minutes, so 0.75 gives 45 and 0.1 gives 6.
        int minutesOffset = (int) (minutesOffsetDouble * 60);

        if (offset < 0) {
            minutesOffset = minutesOffset * -1;
        }

        // The input must begin with uuuuMMddHHmmss. The offset is applied to that value, and the
        // suffix is not adjusted.
        String date = time.substring(0, 14);
        DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
        LocalDateTime ldt = LocalDateTime.parse(date, f);
        LocalDateTime newTime = ldt.plusHours(hourOffset);
        newTime = newTime.plusMinutes(minutesOffset);

        String timeToReturn = newTime.format(f);
        return timeToReturn + time.substring(14);
    }

    /**
     * Prepares a top-level programme for output and reports whether to keep it. For a channel
     * known to the source, it maps the channel entry to the output id, applies time offsets, drops
     * programmes beyond the days-to-keep limits, marks new or live shows, and rebuilds the first
     * title and desc texts from component lists. Programmes for unknown channels are left
     * untouched and still kept, since the method returns true for them.
     */
    public boolean updateElementOutput(XMLElement element, EpgSource source) {

        String tvgid = element.getA().get("channel");

        if (source.getEpgChannel(tvgid) != null) {
            element.getA().put("channel", source.getEpgChannel(tvgid).getOutputId());
            EpgChannel channel = source.getEpgChannel(tvgid);

            if (channel instanceof EpgRealChannel) {
                EpgRealChannel chan = (EpgRealChannel) channel;
                // A non-zero channel offset wins; zero falls back to the source offset, and a zero
                // result leaves the times alone. Only EpgRealChannel entries are offset.
                double offset = chan.getOffset();
                if (offset == 0) {
                    offset = source.getOffset();
                }

                if (offset != 0) {
                    // Start and stop are shifted by the same offset, so the programme's length is
                    // kept.
                    String description = element.getA().get("start");
                    String credits = element.getA().get("stop");
                    description = updateTime(description, offset);
                    credits = updateTime(credits, offset);
                    element.getA().put("stop", credits);
                    element.getA().put("start", description);
                }
            }

            // Days-to-keep check, where -1 turns it off. Example: with 2 days, a programme whose
            // start (as returned by Utils.getUTCTime) lies more than 48 hours after the current
            // UTC time is dropped. One starting exactly at the boundary is kept, because isBefore
            // is strict.
            if (source.getDaysToKeep() > -1) {
                String newTag = Utils.getUTCTime(element.getA().get("start"));
                DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
                LocalDateTime startDateTime = LocalDateTime.parse(newTag, f);
                LocalDateTime current = LocalDateTime.now(ZoneOffset.UTC);

                if (current.plusDays(source.getDaysToKeep()).isBefore(startDateTime)) {
                    return false;
                }
            }

            // The layout's limit is checked after the source's, so a programme must pass both and
            // the smaller limit decides.
            if (currentLayout != null && currentLayout.getDaysToKeep() > -1) {
                String newTag = Utils.getUTCTime(element.getA().get("start"));
                DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
                LocalDateTime startDateTime = LocalDateTime.parse(newTag, f);
                LocalDateTime current = LocalDateTime.now(ZoneOffset.UTC);

                if (current.plusDays(currentLayout.getDaysToKeep()).isBefore(startDateTime)) {
                    return false;
                }
            }

            // These are the pieces the component lists can draw on; each stays empty when its
            // child element is absent.
            String newTag = "";
            String title = "";
            String subtitle = "";
            String description = "";
            String credits = "";
            String date = "";
            String episodeNumber = "";
            String previouslyShown = "";
            String audio = "";
            String language = "";
            String length = "";

            // Programmes already flagged by isN or isL keep that flag, and keyword detection below
            // cannot set another. newTag gets the configured live or new text only if some section
            // of the source lists NEW_TAG, with isL taking precedence.
            boolean hasNewTag = false;
            if (element.isN() || element.isL()) {
                hasNewTag = true;
                for (EpgSections section : EpgSections.values()) {
                    if (source.getComponents(section).contains(EpgComponent.NEW_TAG)) {
                        if (element.isL()) {
                            newTag = IPTVBoss.getConfig().getLiveTag();
                        } else {
                            newTag = IPTVBoss.getConfig().getNewTag();
                        }
                    }
                }
            }

            // Adds a Sports category when some category text is in the sports list and none equals
            // sports ignoring case. Example: Hockey and Drama gain a third category, Sports, while
            // Hockey and sports gain nothing. Without categories, matched stays false, so the list
            // is never read.
            boolean matched = false;
            boolean alreadyExists = false;
            ArrayList<XMLElement> categorys = element.getS().get("category");
            if (categorys != null && !categorys.isEmpty()) {
                for (XMLElement cat : categorys) {
                    if (sports.contains(cat.getT())) {
                        matched = true;
                    }
                    if (cat.getT() != null && cat.getT().equalsIgnoreCase("sports")) {
                        alreadyExists = true;
                        break;
                    }
                }
            }

            if (matched && !alreadyExists) {
                XMLElement sportsCat = new XMLElement();
                sportsCat.setQ("category");
                sportsCat.setT("Sports");
                element.getS().get("category").add(sportsCat);
            }

            // Joins every category text with slashes, then replaces the first slash with a label.
            // Example: Hockey and Sports give Category: Hockey/Sports, and no categories give an
            // empty string.
            StringBuilder categories = new StringBuilder();
            if (element.getS().get("category") != null) {
                for (XMLElement categoryElement : element.getS().get("category")) {
                    categories.append("/").append(categoryElement.getT());
                }
            }

            String category = categories.toString();
            category = category.replaceFirst("/", "Category: ");

            // Only the first title, sub-title and desc child is read; with several languages,
            // whichever comes first in the list is used.
            if (element.getS().containsKey("title")) {
                title = element.getS().get("title").get(0).getT();
            }
            if (element.getS().containsKey("sub-title")) {
                subtitle = element.getS().get("sub-title").get(0).getT();
            }
            if (element.getS().containsKey("desc")) {
                description = element.getS().get("desc").get(0).getT();
            }

            // Keyword detection runs only when some section of the source, not the layout, lists
            // NEW_TAG.
            boolean lookForNewTags = false;
            for (EpgSections section : EpgSections.values()) {
                if (source.getComponents(section).contains(EpgComponent.NEW_TAG)) {
                    lookForNewTags = true;
                }
            }

            // Each configured keyword is checked in the subtitle, title and description as its
            // flags allow. Every match removes all occurrences of the keyword from that text, but
            // only the first match decides the tag. Type LIVE gives the live tag. Keywords with
            // sports-are-live give the live tag only when the category string contains Sports or
            // sports, and the new tag otherwise. All other keywords give the new tag. Example:
            // keyword [K] in the title Show [K] leaves Show and sets the new tag.
            if (lookForNewTags) {
                for (NewTag key : IPTVBoss.getEpgManger().getNewTags()) {
                    // Texts shorter than two characters are not searched.
                    if (key.getCheckSubtitle() && subtitle.length() > 1 && subtitle.contains(key.getKey())) {
                        subtitle = subtitle.replace(key.getKey(), "");
                        if (!hasNewTag) {
                            if (key.getType().equals("LIVE")) {
                                newTag = IPTVBoss.getConfig().getLiveTag();
                                element.setL(true);
                                hasNewTag = true;
                            } else if (key.getSportsAreLive()) {
                                if (!category.contains("Sports") && !category.contains("sports")) {
                                    newTag = IPTVBoss.getConfig().getNewTag();
                                    element.setN(true);
                                } else {
                                    newTag = IPTVBoss.getConfig().getLiveTag();
                                    element.setL(true);
                                }
                                hasNewTag = true;
                            } else {
                                newTag = IPTVBoss.getConfig().getNewTag();
                                element.setN(true);
                                hasNewTag = true;
                            }
                        }
                    }
                    if (key.getCheckTitle() && title != null && title.length() > 1 && title.contains(key.getKey())) {
                        title = title.replace(key.getKey(), "");
                        if (!hasNewTag) {
                            if (key.getType().equals("LIVE")) {
                                newTag = IPTVBoss.getConfig().getLiveTag();
                                element.setL(true);
                                hasNewTag = true;
                            } else if (key.getSportsAreLive()) {
                                if (!category.contains("Sports") && !category.contains("sports")) {
                                    newTag = IPTVBoss.getConfig().getNewTag();
                                    element.setN(true);
                                } else {
                                    newTag = IPTVBoss.getConfig().getLiveTag();
                                    element.setL(true);
                                }
                                hasNewTag = true;
                            } else {
                                newTag = IPTVBoss.getConfig().getNewTag();
                                element.setN(true);
                                hasNewTag = true;
                            }
                        }
                    }
                    if (key.getCheckDescription() && description.length() > 1 && description.contains(key.getKey())) {
                        description = description.replace(key.getKey(), "");
                        if (!hasNewTag) {
                            if (key.getType().equals("LIVE")) {
                                newTag = IPTVBoss.getConfig().getLiveTag();
                                element.setL(true);
                                hasNewTag = true;
                            } else {
                                if (key.getSportsAreLive()) {
                                    if (!category.contains("Sports") && !category.contains("sports")) {
                                        newTag = IPTVBoss.getConfig().getNewTag();
                                        element.setN(true);
                                    } else {
                                        newTag = IPTVBoss.getConfig().getLiveTag();
                                        element.setL(true);
                                    }
                                    hasNewTag = true;
                                } else {
                                    newTag = IPTVBoss.getConfig().getNewTag();
                                    element.setN(true);
                                    hasNewTag = true;
                                }
                            }
                        }
                    }
                }
            }

            if (element.getS().containsKey("date")) {
                date = element.getS().get("date").get(0).getT();
            }
            if (element.getS().containsKey("language")) {
                language = element.getS().get("language").get(0).getT();
            }

            String onscreen = "";
            String common = "";
            // The common system is preferred over onscreen for the episode number, and within one
            // system the last entry wins. Other systems and entries without a system are ignored.
            if (element.getS().containsKey("episode-num")) {
                for (XMLElement episodeNum : element.getS().get("episode-num")) {
                    if (episodeNum.getA().containsKey("system")) {
                        if (episodeNum.getA().get("system").equalsIgnoreCase("onscreen")) {
                            onscreen = episodeNum.getT();
                        } else if (episodeNum.getA().get("system").equalsIgnoreCase("common")) {
                            common = episodeNum.getT();
                        }
                    }
                }
            }
            if (!common.isEmpty()) {
                episodeNumber = common;
            } else {
                if (!onscreen.isEmpty()) {
                    episodeNumber = onscreen;
                }
            }

            if (element.getS().containsKey("previously-shown")) {
                previouslyShown = element.getS().get("previously-shown").get(0).getT();
            }

            // Groups rating values by their system entry, or under rating when there is none,
            // using only the first value child of each. Example: two ratings with system X and
            // values A and B, plus one without a system and value C, give X: A, B - rating: C.
            // Group order follows HashMap iteration and is not fixed.
            HashMap<String, StringBuilder> ratingsString = new HashMap<>();
            if (element.getS().containsKey("rating")) {
                for (XMLElement ratingElement : element.getS().get("rating")) {
                    if (ratingElement.getS().containsKey("value")) {
                        if (ratingElement.getA().containsKey("system")) {
                            if (!ratingsString.containsKey(ratingElement.getA().get("system"))) {
                                ratingsString.put(ratingElement.getA().get("system"), new StringBuilder());
                                ratingsString.get(ratingElement.getA().get("system")).append(ratingElement.getS().get("value").get(0).getT());
                            } else {
                                ratingsString.get(ratingElement.getA().get("system")).append(", ").append(ratingElement.getS().get("value").get(0).getT());
                            }
                        } else {
                            if (!ratingsString.containsKey("rating")) {
                                ratingsString.put("rating", new StringBuilder());
                                ratingsString.get("rating").append(ratingElement.getS().get("value").get(0).getT());
                            } else {
                                ratingsString.get("rating").append(", ").append(ratingElement.getS().get("value").get(0).getT());
                            }
                        }
                    }
                }
            }
            StringBuilder ratings = new StringBuilder();
            int count = 0;
            for (String key : ratingsString.keySet()) {
                if (count == 0) {
                    ratings.append(key).append(": ").append(ratingsString.get(key));
                    count++;

                } else {
                    ratings.append(" - ").append(key).append(": ").append(ratingsString.get(key));
                }
            }
            String rating = ratings.toString();

            // Only the first audio child's first value text is used.
            if (element.getS().containsKey("audio")) {
                if (element.getS().get("audio").get(0).getS().containsKey("value")) {
                    audio = element.getS().get("audio").get(0).getS().get("value").get(0).getT();
                }
            }

            // Credits come from the first credits child only. Its children are grouped by their
            // getQ() value and listed as the upper-cased value plus (s): and the texts. Example:
            // two children with getQ() actor and texts A and B give ACTOR(s): A, B. Further groups
            // are joined with a spaced hyphen in HashMap order.
            HashMap<String, StringBuilder> creditsString = new HashMap<>();
            if (element.getS().containsKey("credits")) {
                XMLElement creditsList = element.getS().get("credits").get(0);
                for (ArrayList<XMLElement> creditCate : creditsList.getS().values()) {
                    for (XMLElement credit : creditCate) {
                        if (!creditsString.containsKey(credit.getQ())) {
                            creditsString.put(credit.getQ(), new StringBuilder());
                            creditsString.get(credit.getQ()).append(credit.getT());
                        } else {
                            creditsString.get(credit.getQ()).append(", ").append(credit.getT());
                        }
                    }
                }

                StringBuilder creditsOut = new StringBuilder();
                count = 0;
                for (String key : creditsString.keySet()) {
                    if (count == 0) {
                        creditsOut.append(key.toUpperCase()).append("(s): ").append(creditsString.get(key));
                        count++;

                    } else {
                        creditsOut.append(" - ").append(key.toUpperCase()).append("(s): ").append(creditsString.get(key));
                    }
                }
                credits = creditsOut.toString();
            }

            // The length text gains its units entry when present, so 60 with units minutes gives
            // 60 minutes.
            if (element.getS().containsKey("length")) {
                if (element.getS().get("length").get(0).getA().containsKey("units")) {
                    XMLElement lElement = element.getS().get("length").get(0);

                    length = lElement.getT() + " " + lElement.getA().get("units");
                } else {
                    length = element.getS().get("length").get(0).getT();
                }
            }

            ArrayList<EpgComponent> titleComponents;
            ArrayList<EpgComponent> descriptionComponents;
            ArrayList<EpgComponent> toRemoveComponents;

            // Pro members use the layout's component lists when the layout overrides, otherwise
            // the source's. Everyone else gets a title of title plus new tag, a plain description,
            // and nothing removed.
            if (IPTVBoss.isProMember()) {
                if (currentLayout != null && currentLayout.isEpgOverride()) {
                    titleComponents = currentLayout.getComponents(EpgSections.TITLE);
                    descriptionComponents = currentLayout.getComponents(EpgSections.DESCRIPTION);
                    toRemoveComponents = currentLayout.getComponents(EpgSections.TO_REMOVE);
                } else {
                    titleComponents = source.getComponents(EpgSections.TITLE);
                    descriptionComponents = source.getComponents(EpgSections.DESCRIPTION);
                    toRemoveComponents = source.getComponents(EpgSections.TO_REMOVE);
                }
            } else {
                ArrayList<EpgComponent> titleComps = new ArrayList<>();
                titleComps.add(EpgComponent.TITLE);
                titleComps.add(EpgComponent.NEW_TAG);

                ArrayList<EpgComponent> descriptionComps = new ArrayList<>();
                descriptionComps.add(EpgComponent.DESCRIPTION);
                titleComponents = titleComps;
                descriptionComponents = descriptionComps;
                toRemoveComponents = new ArrayList<>();
            }

            // The same extracted pieces feed both lists; creditsOut here holds the built
            // description text.
            StringBuilder titleCombined = getSectionText(titleComponents, newTag, title, subtitle, description, credits, date, episodeNumber, previouslyShown, rating, category, audio, language, length);

            StringBuilder creditsOut = getSectionText(descriptionComponents, newTag, title, subtitle, description, credits, date, episodeNumber, previouslyShown, rating, category, audio, language, length);

            // Only the first title and desc children are rewritten, after trimming. Other language
            // variants keep their text, and no child is created when none exists.
            if (element.getS().containsKey("title")) {
                element.getS().get("title").get(0).setT(titleCombined.toString().trim());
            }

            if (element.getS().containsKey("desc")) {
                element.getS().get("desc").get(0).setT(creditsOut.toString().trim());
            }
            // Children named by TO_REMOVE are dropped after the rewrite, so removing title or desc
            // discards the text just built. Components with no node name map to an empty key.
            for (EpgComponent comp : toRemoveComponents) {
                String compText = getNodeNameFromElement(comp);
                element.getS().remove(compText);
            }
        }
        return true;
    }

    /**
     * Joins component texts in list order, with spacing decided by getText. A run of NEXT_LINE
     * components adds one line break and resets count, so the next piece gets no leading space.
     * Empty pieces are skipped and change neither count nor lastComponent. Example: TITLE,
     * OPENBRACKET, EPISODE_NUMBER, CLOSEBRACKET with title News and episode S1E2 gives News
     * [S1E2], and TITLE, HYPHEN, SUBTITLE with an empty subtitle gives News -.
     */
    private StringBuilder getSectionText(ArrayList<EpgComponent> components, String newTag, String title, String subtitle, String description, String credits, String date, String episodeNumber, String previouslyShown, String rating, String category, String audio, String language, String length) {
        StringBuilder stringBuilder = new StringBuilder();
        int count = 0;
        EpgComponent lastComponent = null;
        for (EpgComponent component : components) {
            if (component.equals(EpgComponent.NEXT_LINE)) {
                if (lastComponent == null || !lastComponent.equals(EpgComponent.NEXT_LINE)) {
                    stringBuilder.append("\n");
                    count = 0;
                    lastComponent = component;
                }
            }
            String lastline = getText(component, newTag, title, subtitle, description, credits, date, episodeNumber, previouslyShown, rating, category, audio, language, length, count, lastComponent);
            if (!lastline.isEmpty()) {
                lastComponent = component;
                stringBuilder.append(lastline);
                count++;
            }
        }
        return stringBuilder;
    }

    /**
     * Maps a component to the child key that updateElementOutput removes for it. Separators,
     * NEW_TAG and the other unlisted components give an empty string.
     */
    private String getNodeNameFromElement(EpgComponent component) {
        switch (component) {
            case TITLE:
                return "title";
            case DESCRIPTION:
                return "desc";
            case CATEGORY:
                return "category";
            case SUBTITLE:
                return "sub-title";
            case PREVIOUSLY_SHOWN:
                return "previously-shown";
            case EPISODE_NUMBER:
                return "episode-num";
            case DATE:
                return "date";
            case CREDITS:
                return "credits";
            case AUDIO:
                return "audio";
            case LENGTH:
                return "length";
            case RATING:
                return "rating";
            case LANGUAGE:
                return "language";
            case VIDEO:
                return "video";
            case SUBTITLES_TYPE:
                return "subtitles";
            case ICON:
                return "icon";
        }
        return "";
    }

    /**
     * Returns one component's text together with its leading space. Data components read the
     * matching piece, punctuation components give their fixed character, and anything else,
     * NEXT_LINE included, gives an empty string; null also becomes empty. A space is added only in
     * front of non-empty text that is not first on its line, is not a comma, colon, semicolon or
     * closing bracket, and does not follow an opening bracket.
     */
    private String getText(EpgComponent component, String newTag, String title, String subtitle, String description, String credits, String date, String episodeNumber, String previouslyShown, String rating, String category, String audio, String language, String length, int count, EpgComponent lastComponent) {
        String toReturn;
        switch (component) {
            case TITLE:
                toReturn = title;
                break;
            case DESCRIPTION:
                toReturn = description;
                break;
            case CATEGORY:
                toReturn = category;
                break;
            case SUBTITLE:
                toReturn = subtitle;
                break;
            case PREVIOUSLY_SHOWN:
                toReturn = previouslyShown;
                break;
            case EPISODE_NUMBER:
                toReturn = episodeNumber;
                break;
            case DATE:
                toReturn = date;
                break;
            case CREDITS:
                toReturn = credits;
                break;
            case AUDIO:
                toReturn = audio;
                break;
            case RATING:
                toReturn = rating;
                break;
            case LENGTH:
                toReturn = length;
                break;
            case LANGUAGE:
                toReturn = language;
                break;
            case NEW_TAG:
                toReturn = newTag;
                break;
            case SUBTITLE_SPORTS:
                toReturn = getSportsSubtitle(true, category, subtitle);
                break;
            case SUBTITLE_NONSPORTS:
                toReturn = getSportsSubtitle(false, category, subtitle);
                break;
            case PIPE:
                toReturn = "|";
                break;
            case HYPHEN:
                toReturn = "-";
                break;
            case COMMA:
                toReturn = ",";
                break;
            case COLON:
                toReturn = ":";
                break;
            case SEMICOLON:
                toReturn = ";";
                break;
            case OPENBRACKET:
                toReturn = "[";
                break;
            case CLOSEBRACKET:
                toReturn = "]";
                break;
            default:
                toReturn = "";
                break;
        }
        if (toReturn == null) {
            toReturn = "";
        }
        if (count != 0) {
            if (!component.equals(EpgComponent.COMMA) && !component.equals(EpgComponent.COLON) && !component.equals(EpgComponent.SEMICOLON) && !component.equals(EpgComponent.CLOSEBRACKET) && (lastComponent == null || !lastComponent.equals(EpgComponent.OPENBRACKET))) {
                return toReturn.isEmpty() ? "" : " " + toReturn;
            } else {
                return toReturn;
            }
        } else {
            return toReturn;
        }
    }

    /**
     * Returns the subtitle only when whether the category string counts as sports matches b. true
     * needs Sports or sports in it, false needs neither; otherwise the result is empty. Example:
     * Category: Hockey/Sports shows the subtitle for SUBTITLE_SPORTS and hides it for
     * SUBTITLE_NONSPORTS.
     */
    private String getSportsSubtitle(boolean b, String category, String subtitle) {
        if (b) {
            if (category.contains("Sports") || category.contains("sports")) {
                return subtitle;
            }
        } else {
            if (!category.contains("Sports") && !category.contains("sports")) {
                return subtitle;
            }
        }
        return "";
    }
}
