/*
 * Runs the API-source jobs end to end against a local HTTP process that serves a copy of a JSON
 * catalogue. The jobs covered are category loading, adding and resyncing a source, per-user layout
 * M3U output, EPG linking, credential refresh, converting an M3U source, and a headless program
 * run. The static fields carry state between the ordered tests: the source and layout made in the
 * first test are used by every later one, and the user added in the third is read again in the
 * fifth. Tests two and seven edit the catalogue copy in place, so later syncs see the changed
 * data.
 */
package com.mivivia.sources.xc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivivia.IPTVBoss;
import com.mivivia.TestSupport;
import com.mivivia.database.EPGDatabase;
import com.mivivia.epg.EpgSource;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.Source;
import com.mivivia.sources.User;
import com.mivivia.sources.m3u.M3USource;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableColumn;
import javafx.scene.control.cell.PropertyValueFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The API-source jobs against the Xtream-Codes stand-in in stubs/, started here on a free port
 * with a copy of its example catalogue. The tests build on each other, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class XCSourceTest {

    /**
     * Child process serving the catalogue; destroyed once all tests finish.
     */
    private static Process provider;
    /**
     * Temporary copy, so edits made by the tests never touch the catalogue next to the script.
     */
    private static Path catalogue;
    /**
     * Base address with no trailing slash; tests append one when a source needs the server URL.
     */
    private static String url;
    /**
     * Directory returned by boot; layout output is written under it and the headless run is
     * started on it.
     */
    private static Path dir;
    private static XCSource source;
    private static Layout layout;

    @BeforeAll
    static void start() throws Exception {
        // A relative path, resolved against the working directory, so the tests must run from the
        // directory holding stubs/.
        Path stub = Path.of("stubs/xtream_stub.py").toAbsolutePath();
        catalogue = Files.createTempFile("catalogue", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already created the target, and a
        // plain copy would throw FileAlreadyExistsException.
        Files.copy(stub.resolveSibling("catalogue.json"), catalogue, StandardCopyOption.REPLACE_EXISTING);
        int port;
        // Binding port 0 lets the system pick a free port; the socket closes at once so the child
        // process can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Discarding the merged output means the child never blocks on a full pipe that nothing
        // reads.
        provider = new ProcessBuilder("python3", stub.toString(), String.valueOf(port), catalogue.toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls every 100 ms until a connection succeeds; the connect error is rethrown once i
        // reaches 101, after 102 tries and about 10 seconds of waiting.
        for (int i = 0; ; i++) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                if (i > 100) throw notYet;
                Thread.sleep(100);
            }
        }
        url = "http://127.0.0.1:" + port;
        dir = TestSupport.boot();
    }

    @AfterAll
    static void stop() {
        provider.destroy();
    }

    /**
     * Names are sorted so assertions do not depend on sync or database order.
     */
    private static List<String> names(List<Channel> channels) {
        return channels.stream().map(Channel::getChannelname).sorted().collect(Collectors.toList());
    }

    private static Channel channel(Source from, String name) {
        return from.getChannels(SelectionType.TOTAL, null, null).stream().filter(c -> c.getChannelname().equals(name)).findFirst().orElseThrow();
    }

    @Test
    @Order(1)
    void addApiSourceSyncsLiveVodAndSeriesWithEpisodesIntoTheDatabaseAndALayout() {
        // Load Categories with a wrong password finds none (the dialog then says so).
        assertTrue(IPTVBoss.getXCParser().parseCategories(url, "alice", "wrong", false, false).isEmpty());

        // EditXCSource's OK with "Use API for Series" ticked, batches of 5, 1 second apart.
        List<Category> categories = IPTVBoss.getXCParser().parseCategories(url, "alice", "secret", false, false);
        // A source of type xc comes back as an XCSource; the cast would fail with
        // ClassCastException otherwise.
        source = TestSupport.addSource((XCSource) IPTVBoss.getDatabase().addNewSource("Provider", "xc", "alice", "secret", url + "/", null, false, true, "TS",
                false, 2, "", false, 5, 1, "", "", "#0000FF", "#00FFFF", false, false, false, "", false), categories);

        assertEquals(List.of("Another Film", "News One", "News Two", "Other Show", "Sport One", "The Film", "The Show"),
                names(IPTVBoss.getDatabase().getChannels(source)));
        Channel show = IPTVBoss.getDatabase().getChannels(source).stream().filter(c -> c.getChannelname().equals("Other Show")).findFirst().orElseThrow();
        assertEquals(List.of("Other Show S01E01", "Other Show S02E01"), show.getEpisodes().stream().map(Channel.Episode::getTitle).collect(Collectors.toList()));
        assertEquals(url + "/series/alice/secret/402.mkv", show.getChannelUrl(false, show.getEpisodes().get(1)));
        assertEquals("news1.test", channel(source, "News One").getTvgid());
        // The expiry is kept as the raw string the provider returns.
        assertEquals("1893456000", source.getExpiry());

        // The output file names are built from the M3U file name and user: this layout's first
        // user's file is output/Main_USER1.m3u.
        layout = TestSupport.addLayout("Main");
        layout.setStartingChannelNumber(1);
        layout.setM3uFileName("Main.m3u");
        layout.setEpgFileName("Main.xml");
        layout.setOutputDirectory(dir + "/output");
        IPTVBoss.getDatabase().updateLayout(layout);
        TestSupport.importSource(source, layout, true);
        // All seven synced channels land in the layout, numbered from 1.
        assertEquals(7, layout.getChannels(SelectionType.TOTAL, 0, null).size());
    }

    @Test
    @Order(2)
    void resyncAfterTheProviderChangesListsAddedAndRemovedChannels() throws Exception {
        // Changing the stream id and the name makes one entry vanish and another appear, so a
        // resync must report one removal and one addition.
        String changed = Files.readString(catalogue).replace("\"stream_id\": 102", "\"stream_id\": 104").replace("News Two", "Sport Two");
        Files.writeString(catalogue, changed);
        source.sync(false, false);
        source.updateChannelNumbers();
        assertTrue(names(IPTVBoss.getSourceManager().getAddedChannels(source)).contains("Sport Two"));
        List<Channel> removed = IPTVBoss.getSourceManager().getDeleledChannels(source);
        assertEquals(List.of("News Two"), names(removed));
        // The group column of VIEW REMOVED / VIEW ADDED.
        assertEquals("News", new PropertyValueFactory<Channel, String>("groupTitle").call(new TableColumn.CellDataFeatures<>(null, null, removed.get(0))).getValue());
    }

    @Test
    @Order(3)
    void layoutM3uHasTheStreamUrlsOfEachUsersCredential() throws Exception {
        // Edits the first credential, which the new user must already have.
        User bob = IPTVBoss.getSourceManager().addNewUser();
        bob.getCredentials().get(0).setUsername("bob");
        bob.getCredentials().get(0).setPassword("hunter2");
        bob.getCredentials().get(0).setEnabled(true);
        // Each enabled user gets its own M3U file from the write below.
        layout.addEnabledUser(1);
        layout.addEnabledUser(bob.getUserNumber());
        IPTVBoss.getDatabase().updateUser(bob);
        IPTVBoss.getDatabase().updateLayout(layout);
        IPTVBoss.getM3UWriter().write(layout);

        String alice = Files.readString(dir.resolve("output/Main_USER1.m3u"));
        // The trailing newline checks that each URL ends its line with nothing appended.
        assertTrue(alice.contains(url + "/live/alice/secret/101.ts\n"), alice);
        assertTrue(alice.contains(url + "/movie/alice/secret/201.mkv\n"), alice);
        assertTrue(alice.contains(url + "/series/alice/secret/301.mp4\n"), alice);
        assertTrue(Files.readString(dir.resolve("output/Main_" + bob.getUserName() + ".m3u")).contains(url + "/live/bob/hunter2/101.ts\n"));
    }

    @Test
    @Order(4)
    void epgAddedFromTheSourceSyncsAndMapsItsChannels() {
        // The link puts the source's server and login into the query string of xmltv.php.
        String link = IPTVBoss.getEpgManger().getEpgLinkFromSource(source);
        assertEquals(url + "/xmltv.php?username=alice&password=secret", link);
        EpgSource epg = IPTVBoss.getDatabase().addNewEpgSource("Provider", link, "", false, "", "", "", -1, true, "", 0.0,
                "#0000FF", "#00FFFF", -1, false, "");
        IPTVBoss.getEpgManger().addEpgSource(epg, false);
        // news1.test is the tvg id News One received in the first test.
        assertNotNull(epg.getEpgChannel("news1.test"));
        IPTVBoss.getEpgManger().assignEpgs(epg);
        // assignEpgs maps channels whose tvg id the EPG lists, so News One now points at this EPG
        // source.
        assertEquals(epg.getSourceid(), channel(source, "News One").getEpgSourceId());
    }

    @Test
    @Order(5)
    void refreshCredentialsReadsExpiryAndConnectionsOfThatLogin() {
        // User number 2 is the user created in the third test.
        User.Credential bob = IPTVBoss.getSourceManager().getUser(2).getCredentials().get(0);
        bob.refresh();
        assertEquals(1924992000L, bob.getExpiry());
        // The provider reports the connection limit as a string.
        assertEquals("1", bob.getMaxConnections());
    }

    @Test
    @Order(6)
    void m3uSourceOfTheProviderConvertsToAnApiSourceKeepingItsLayoutChannels() {
        // The provider's get.php playlist, imported into the layout so it gains live channels tied
        // to this source's id.
        M3USource m3u = TestSupport.addM3USource("Mthree", url + "/get.php?username=alice&password=secret&type=m3u_plus&output=ts", "alice", "secret");
        TestSupport.importSource(m3u, layout, true);
        // What M3UtoXCConverter does on OK, with the server url it offers.
        XCSource xc = new XCSource(m3u.getSourceId(), m3u.getName(), "xc", "alice", "secret", "TS", url + "/", m3u.syncOnStart(), m3u.getLastSync(),
                m3u.autoDeleteRemoved(), m3u.isAutoEnableNewCategories(), m3u.getDaysToWaitForRemoval(), m3u.getLastOutput(), true, 30, 1, "", "",
                m3u.getColor(), m3u.getDarkColor(), m3u.isIgnoreVod(), m3u.isIgnoreSeries(), m3u.getPrefix(), m3u.isUseAsPrefix());
        IPTVBoss.getSourceManager().getSources().remove(m3u);
        IPTVBoss.getSourceManager().getSources().add(xc);
        IPTVBoss.getDatabase().updateSource(xc);
        // Drops the categories loaded from the M3U form so the sync below rebuilds them from the
        // API.
        xc.loadCategories();
        for (Category category : xc.getCategories()) {
            xc.removeCategory(category);
        }
        xc.loadChannels();
        // Auto-enable is on only for this sync so the rebuilt categories come back enabled, then
        // set back to the M3U source's setting.
        xc.setAutoEnableNewCategories(true);
        xc.sync(false, false, true);
        xc.setAutoEnableNewCategories(m3u.isAutoEnableNewCategories());
        xc.loadCategories();

        List<LayoutChannel> live = layout.getChannels(SelectionType.TOTAL, 0, null).stream()
                .filter(c -> c.getSourceId() == xc.getSourceId() && c.getType() == Category.Type.LIVE).collect(Collectors.toList());
        // Each of the three live layout channels must still map to a channel of the converted
        // source.
        assertEquals(3, live.size());
        for (LayoutChannel layoutChannel : live) {
            assertNotNull(IPTVBoss.getSourceManager().getChannel(layoutChannel));
        }
        assertInstanceOf(XCSource.class, IPTVBoss.getSourceManager().getSource(xc.getSourceId()));
    }

    @Test
    @Order(7)
    void noGuiRunSyncsTheSourceAndWritesTheLayoutM3u() throws Exception {
        // Renaming a channel in the catalogue makes the headless run's sync visible in its output
        // file.
        Files.writeString(catalogue, Files.readString(catalogue).replace("\"News One\"", "\"News First\""));
        // All databases are closed before the separate run opens the same directory.
        IPTVBoss.getDatabase().close();
        IPTVBoss.getSettingsDatabase().close();
        IPTVBoss.getOpenDatabases().values().forEach(EPGDatabase::close);
        // Deleting the old file means the check below passes only if the run wrote it again.
        new File(dir.toFile(), "output/Main_USER1.m3u").delete();

        TestSupport.Run run = TestSupport.runProgram(dir, null, "-noGui");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("Syncing Source: Provider"), run.output);
        String m3u = Files.readString(dir.resolve("output/Main_USER1.m3u"));
        // The new name sits directly above the unchanged stream 101 URL, showing the run synced
        // the source before writing the layout.
        assertTrue(m3u.contains(",News First\n" + url + "/live/alice/secret/101.ts\n"), m3u);
    }
}
