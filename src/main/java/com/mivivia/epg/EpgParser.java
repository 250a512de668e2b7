/*
 * Loads XMLTV guide data for an EPG source. It fetches the source into the temp directory, by
 * download when its URL contains "http" or by local copy otherwise, keeps a copy in the cache
 * directory, and streams that XML through SAX handlers. getEpgProgrammes rebuilds the source's
 * programme, channel and language tables from the cached file. syncEpgSource refreshes the
 * source's channel list, either by parsing a custom XML feed or by unpacking a prebuilt zip and
 * reconciling its channels, using extra names from the zap map that the constructor fills once.
 * getProgramme turns one parsed programme element into a Programme record.
 */
package com.mivivia.epg;

import com.mivivia.IPTVBoss;
import com.mivivia.database.EPGDatabase;
import com.mivivia.epg.SAXHandlers.EpgChannelParser;
import com.mivivia.epg.SAXHandlers.EpgElementParser;
import com.mivivia.epg.SAXHandlers.EpgElementParserCustom;
import com.mivivia.epg.SAXHandlers.SaxErrorHandler;
import com.mivivia.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import javafx.application.Platform;

import net.lingala.zip4j.ZipFile;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class EpgParser {
    /**
     * Maps a channel name to alternative names and is loaded once by the constructor; a value may
     * hold several names joined by "::", which addCommonNames splits apart.
     */
    private final HashMap<String, String> zap;
    /**
     * One shared pattern for the start, end and stop strings on every Programme; DateTimeFormatter
     * is immutable, so a single instance serves all calls.
     */
    private static final DateTimeFormatter formatter =
            DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss");


    /**
     * Prepares the DTD file and the name mapping; each failure is reported and construction still
     * completes, leaving zap empty or partly filled.
     */
    public EpgParser() {
        String path = System.getProperty("user.dir");
        Path path1 = Paths.get(path + "/xmltv.dtd");
        // The DTD is written to the working directory only when it is absent, so an existing copy
        // is never overwritten.
        if (!Files.exists(path1)) {
            try {
                InputStream src = IPTVBoss.class.getResourceAsStream("xmltv.dtd");
                if (src != null) {
                    Files.copy(src, path1, StandardCopyOption.REPLACE_EXISTING);
                    src.close();
                }
            } catch (IOException ex) {
                // The error goes to the handler on the JavaFX application thread through
                // Platform.runLater, and only when the current thread is not named main; on main
                // it is dropped.
                if (!Thread.currentThread().getName().equalsIgnoreCase("main")) {
                    Runnable runnable = () -> IPTVBoss.getErrorHandler().handleError("Error Parsing EPG",
                            "There was an error loading the epg parser!", ex);
                    Platform.runLater(runnable);
                }
            }
        }

        zap = new HashMap<>();
        try {
            // The mapping text is downloaded to a temp file, read line by line, then deleted.
            Utils.downloadFile("http://epg-mappings.example/mapping_texts/stationmappings32.txt", IPTVBoss.getTempDirectory() + "mappings.txt");
            File file = new File(IPTVBoss.getTempDirectory() + "mappings.txt");
            try (Scanner sc = new Scanner(new BufferedInputStream(Files.newInputStream(file.toPath())))) {
                while (sc.hasNextLine()) {
                    // Each line has the form key;;value: lines without ";;" are skipped, parts
                    // after the second are ignored, and a repeated key keeps its last value.
                    String[] parts = sc.nextLine().split(";;");
                    if (parts.length > 1) {
                        zap.put(parts[0], parts[1]);
                    }
                }
            }
            file.delete();

        } catch (IOException ex) {
            IPTVBoss.getErrorHandler().handleError("IOException", "An IOException Occured", ex);
        }
    }


    /**
     * Streams the source's cached XML into EpgElementParserCustom for programme elements. Nothing
     * happens if the cache file is absent, or if a non-null epgIds has no list for this source's
     * id; a null epgIds skips that check.
     */
    public void getEpgProgrammes(EpgSource source, HashMap<Integer, ArrayList<String>> epgIds) {
        File inputFile = new File(IPTVBoss.getCacheDirectory() + source.getName() + ".xml");

        if (inputFile.exists()) {
            if (epgIds == null || epgIds.get(source.getSourceid()) != null) {
                try (FileInputStream fis = new FileInputStream(inputFile)) {
                    InputSource is = new InputSource(fis);
                    XMLReader reader = XMLReaderFactory.createXMLReader();
                    reader.setErrorHandler(new SaxErrorHandler());
                    // Every external entity, such as the DTD reference in an XMLTV file, resolves
                    // to a bare XML declaration, so the parser never reads the real DTD from disk
                    // or network.
                    reader.setEntityResolver((publicId, systemId) ->
                                    new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()))
                    );

                    EpgElementParserCustom handler = new EpgElementParserCustom(source, epgIds, "programme");
                    reader.setContentHandler(handler);
                    // This Xerces feature lets the parse go on after a fatal error where the
                    // parser can recover, so one malformed spot does not end the whole read.
                    reader.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
                    reader.parse(is);
                } catch (SAXException | IOException e) {
                    // parse errors are ignored
                }
            }
        }
    }

    /**
     * Makes sure the cache holds the source's XML, then rebuilds the source's database tables from
     * it. Returns true whenever the cached file exists at the parse step, even if the database is
     * unavailable or parsing throws; returns false only when fetching or caching left no cached
     * file.
     */
    public boolean getEpgProgrammes(EpgSource source) {
        boolean gotFileReady;
        File file = new File(IPTVBoss.getCacheDirectory() + source.getName() + ".xml");

        // The cached file also marks that the source was fetched before; when it is present,
        // nothing is downloaded or copied.
        if (!file.exists()) {
            if (source.getUrl().contains("http")) {
                gotFileReady = downloadEpg(source);
            } else {
                gotFileReady = copyFile(source);
            }

            if (gotFileReady) {
                // Both fetch paths write into the temp directory under the source name, and the
                // cache copy is taken from the .xml file there.
                file = new File(IPTVBoss.getTempDirectory() + source.getName() + ".xml");
                copyFiletoCache(file, source);
            }
        } else {
            gotFileReady = true;
        }

        if (gotFileReady) {

            // Re-read from the cache path rather than the temp file, so the same file is parsed
            // whether or not a fetch just happened.
            file = new File(IPTVBoss.getCacheDirectory() + source.getName() + ".xml");
            if (file.exists()) {
                try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
                    EPGDatabase database = IPTVBoss.getEPGDatabase(source.getDBName());
                    if (database != null) {
                        // Each table is dropped and recreated before parsing so rows from a
                        // previous load never mix with the new ones; EpgElementParser then fills
                        // them as elements stream past.
                        database.dropProgramsTable();
                        database.createProgramsTable();
                        database.dropChannelsTable();
                        database.createEpgChannelsTable();
                        database.dropLangsTable();
                        database.createEpgLangsTable();

                        InputSource is = new InputSource(bis);

                        XMLReader reader = XMLReaderFactory.createXMLReader();
                        reader.setErrorHandler(new SaxErrorHandler());
                        reader.setEntityResolver((publicId, systemId) ->
                                        new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()))
                        );

                        EpgElementParser handler = new EpgElementParser(database);

                        reader.setContentHandler(handler);
                        reader.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
                        reader.parse(is);

                    }
                } catch (SAXException | IOException e) {
                    // parse errors are ignored
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Fetches the source afresh and refreshes its channels. Custom sources are parsed as XML by
     * EpgChannelParser with lastSync and the name mapping, then cached; other sources arrive as a
     * zip holding a ready EPG database. Returns false when fetching fails, when the expected temp
     * file is missing, or when parsing fails with anything but a premature end of file.
     */
    public boolean syncEpgSource(EpgSource source, String lastSync) {
        boolean gotFileReady;
        boolean success = true;

        if (source.getUrl().contains("http")) {
            gotFileReady = downloadEpg(source);
        } else {
            gotFileReady = copyFile(source);
        }
        if (!gotFileReady) {
            return false;
        }
        if (source.isCustom()) {
            File file = new File(IPTVBoss.getTempDirectory() + source.getName() + ".xml");
            if (file.exists()) {
                try (BufferedInputStream bis = new BufferedInputStream(Files.newInputStream(file.toPath()))) {
                    InputSource is = new InputSource(bis);
                    XMLReader reader = XMLReaderFactory.createXMLReader();
                    reader.setErrorHandler(new SaxErrorHandler());
                    reader.setEntityResolver((publicId, systemId) ->
                                    new InputSource(new ByteArrayInputStream("<?xml version='1.0' encoding='UTF-8'?>".getBytes()))
                    );
                    EpgChannelParser handler = new EpgChannelParser(source, lastSync, zap);
                    reader.setContentHandler(handler);
                    reader.setFeature("http://apache.org/xml/features/continue-after-fatal-error", true);
                    reader.parse(is);

                    copyFiletoCache(file, source);
                    file.delete();
                } catch (IOException | SAXException e) {
                    // A feed cut off at end of file still counts as a successful sync, keeping
                    // whatever the handler read before the cut.
                    if (e.getMessage().contains("Premature end of file.")) {
                        success = true;
                    } else {
                        if (!Thread.currentThread().getName().equalsIgnoreCase("main")) {
                            Runnable runnable = () -> IPTVBoss.getErrorHandler().handleError("Error Parsing EPG",
                                    "There was an error parsing epg: " + source.getName() + ". Check your url/file and try agian", e);
                            Platform.runLater(runnable);
                        }
                        file.delete();
                        success = false;
                    }
                }
            } else {
                success = false;
            }
        } else {
            File file = new File(IPTVBoss.getTempDirectory() + source.getName() + ".zip");
            if (file.exists()) {
                // The source's database is closed before the zip is extracted into the cache
                // directory, and getEPGDatabase below opens the extracted copy.
                IPTVBoss.closeEPGDatabase(source.getDBName());
                try (ZipFile zipFile = new ZipFile(file)) {
                    zipFile.extractAll(IPTVBoss.getCacheDirectory());
                } catch (IOException e) {
                    IPTVBoss.getLogger().write(e);
                    return false;
                }
                file.delete();
                EPGDatabase database = IPTVBoss.getEPGDatabase(source.getDBName());
                boolean newChannel = false;
                EpgRealChannel epgRealChannel = null;
                if (database != null) {

                    // Each channel in the unpacked database is matched to the source by id: a
                    // known EpgRealChannel is updated, an unknown id becomes a new channel, and a
                    // match of any other EpgChannel type is left untouched.
                    for (XMLChannel channel : database.getChannels()) {
                        EpgChannel chan = source.getEpgChannel(channel.getId());
                        if (chan instanceof EpgRealChannel) {
                            epgRealChannel = (EpgRealChannel) chan;
                        }
                        if (chan == null) {
                            epgRealChannel = new EpgRealChannel();
                            epgRealChannel.setOriginalId(channel.getId());
                            int count = 1;
                            String epgidKey = channel.getId();
                            // A new channel's key is made unique against the main database by
                            // appending the counter to the growing key: if abc and abc1 are taken,
                            // abc becomes abc1, then abc12.
                            while (IPTVBoss.getDatabase().hasEpgidKey(epgidKey)) {
                                epgidKey = epgidKey + count;
                                count++;
                            }
                            epgRealChannel.setId(epgidKey);
                            newChannel = true;
                        }
                        if (epgRealChannel != null) {
                            epgRealChannel.setSourceId(source.getSourceid());
                            epgRealChannel.setLogo(channel.getLogo());
                            epgRealChannel.setLastSync(lastSync);
                            ArrayList<String> names = channel.getNames();
                            // The name list read from the database gets the original id, then
                            // addCommonNames appends mapped names, before it becomes the channel's
                            // name list.
                            names.add(epgRealChannel.getOriginalId());
                            addCommonNames(names);
                            epgRealChannel.setNames(names);

                            if (newChannel) {
                                source.addEpgChannel(epgRealChannel);
                            } else {
                                source.updateChannel(epgRealChannel);
                            }
                        }
                        // Reset on each pass so the previous channel is never added or updated a
                        // second time.
                        newChannel = false;
                        epgRealChannel = null;
                    }
                    // Languages are read from the database only after all channels are processed.
                    source.setLangs(database.getEpgLanguages());
                }
                file.delete();
            } else {
                success = false;
            }

        }
        return success;
    }

    /**
     * Copies a fetched temp file to this source's cache path, replacing any older copy; a failure
     * is reported, not thrown, so callers carry on.
     */
    private void copyFiletoCache(File file, EpgSource source) {
        File target = new File(IPTVBoss.getCacheDirectory() + source.getName() + ".xml");
        try {
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            IPTVBoss.getErrorHandler().handleError("File Copy Failed", "The copying of a file has failed", e);
        }
    }

    /**
     * Appends alternative names from zap for each name in the list. A name is first looked up as
     * it is; only on a miss is it looked up again with every HD and DT removed, so ABCHD tries
     * ABC. Values are split on "::", so a mapping X::Y adds both X and Y. New names are collected
     * separately and appended after the loop, so the list is not changed while it is being
     * iterated; duplicates are dropped only among the new names, not against the existing ones.
     */
    private void addCommonNames(ArrayList<String> names) {
        ArrayList<String> namesToAdd = new ArrayList<>();
        for (String name : names) {
            String altName = name.replace("HD", "");
            altName = altName.replace("DT", "");
            if (zap.get(name) != null) {
                String toAdd = zap.get(name);
                if (toAdd.contains("::")) {
                    String[] toAdds = toAdd.split("::");
                    for (String add : toAdds) {
                        if (!namesToAdd.contains(add)) {
                            namesToAdd.add(add);
                        }
                    }
                } else {
                    if (!namesToAdd.contains(toAdd)) {
                        namesToAdd.add(toAdd);
                    }
                }
            } else if (zap.get(altName) != null) {
                String toAdd = zap.get(altName);
                if (toAdd.contains("::")) {
                    String[] toAdds = toAdd.split("::");
                    for (String add : toAdds) {
                        if (!namesToAdd.contains(add)) {
                            namesToAdd.add(add);
                        }
                    }
                } else {
                    if (!namesToAdd.contains(toAdd)) {
                        namesToAdd.add(toAdd);
                    }
                }
            }
        }
        if (!namesToAdd.isEmpty()) {
            names.addAll(namesToAdd);
        }
    }

    /**
     * Builds a Programme from one parsed programme element, after handing the element to the EPG
     * writer. When there are several titles or descriptions, the last one whose lang matches the
     * source's preferred language wins, else the first; when there are none, they stay empty.
     */
    public Programme getProgramme(EpgSource source, XMLElement element) {
        IPTVBoss.getEpgWriter().updateElementOutput(element, source);
        String channelId = element.getA().get("channel");

        String title = "";
        String lang = "";
        String description = "";
        if (element.getS().containsKey("title")) {
            if (element.getS().get("title").size() > 1) {
                boolean hasPreferredLang = false;
                for (XMLElement titleElement : element.getS().get("title")) {
                    if (titleElement.getA().get("lang") != null
                            && titleElement.getA().get("lang").equalsIgnoreCase(source.getPreferredLang())) {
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
                    if (descriptionElement.getA().get("lang").equalsIgnoreCase(source.getPreferredLang())) {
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

        DateTimeFormatter f = DateTimeFormatter.ofPattern("uuuuMMddHHmmss");
        // Start and stop are converted by Utils.getUTCTime and read as uuuuMMddHHmmss; a value
        // that fails to parse becomes a time one year before now, which places the programme in
        // the past.
        String start = Utils.getUTCTime(element.getA().get("start"));
        String end = Utils.getUTCTime(element.getA().get("stop"));

        LocalDateTime startTime;
        LocalDateTime endTime;

        try {
            startTime = LocalDateTime.parse(start, f);
        } catch (DateTimeParseException e) {
            startTime = LocalDateTime.now().minusDays(365);
        }

        try {
            endTime = LocalDateTime.parse(end, f);
        } catch (DateTimeParseException e) {
            endTime = LocalDateTime.now().minusDays(365);
        }

        // The EPG id and the record id are always zero here.
        int epgid = 0;

        Programme programme = new Programme();
        programme.setId(0L);
        programme.setEpg_id("" + epgid);
        // Title and description are Base64-encoded before storing, while the language is kept as
        // read and may be null.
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

    private String getFormattedTime(LocalDateTime startTime) {
        return startTime.format(formatter);
    }

    /**
     * Epoch seconds, reading the local time as UTC: a time one hour past the epoch gives 3600.
     */
    private Long getTimestamp(LocalDateTime time) {
        return time.toEpochSecond(ZoneOffset.UTC);
    }

    /**
     * Copies a local source file to the temp XML path. A path ending in .gz, in any letter case,
     * is decompressed by Utils.unzipXML; any other path is copied only if it exists. Returns false
     * for a missing file or an IOException.
     */
    private boolean copyFile(EpgSource source) {
        boolean toReturn = false;
        File sourceCopy = new File(source.getUrl());
        try {
            if (source.getUrl().substring(source.getUrl().length() - 3).equalsIgnoreCase(".gz")) {
                Utils.unzipXML(sourceCopy, IPTVBoss.getTempDirectory() + source.getName() + ".xml");
            } else {
                File target = new File(IPTVBoss.getTempDirectory() + source.getName() + ".xml");
                if (sourceCopy.exists()) {
                    Files.copy(sourceCopy.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    return false;
                }
            }
            toReturn = true;
        } catch (IOException ex) {
            toReturn = false;
        }
        return toReturn;
    }

    /**
     * Tries the download at most twice: attempts 1 and 2 run, and attempt 3 ends the loop; the
     * loop stops at the first success.
     */
    private boolean downloadEpg(EpgSource source) {
        boolean success = false;
        int attempt = 1;
        while ((!success) && attempt < 3) {
            success = attemptDownload(source);
            attempt++;
        }
        return success;
    }

    /**
     * One download try. Custom sources are saved as .xml; other sources are saved as .zip, which
     * syncEpgSource later extracts. An IOException becomes false with no message.
     */
    private boolean attemptDownload(EpgSource source) {
        if (source.isCustom()) {
            try {
                Utils.download(source.getUrl(), IPTVBoss.getTempDirectory() + source.getName() + ".xml");
                return true;
            } catch (IOException ex) {
                return false;
            }
        } else {
            try {
                Utils.downloadIPTVBossEpg(source.getUrl(), IPTVBoss.getTempDirectory() + source.getName() + ".zip");
                return true;
            } catch (IOException ex) {
                return false;
            }
        }

    }

}
