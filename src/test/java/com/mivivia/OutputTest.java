/*
 * Builds one layout in this JVM from a test playlist, a custom EPG source and a dummy EPG channel.
 * It then calls the M3U and EPG writers directly and reads the files under output. The four tests
 * run in a fixed order and share the static source, guide and layout, so each one starts from what
 * the previous one left. Test 2 adds a second user, test 3 adds a second source, and test 4 makes
 * the guide non-custom and adds a third source. Running one test alone or in another order changes
 * what it sees.
 */
package com.mivivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivivia.epg.EpgDummyChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.enums.EpgDuration;
import com.mivivia.layouts.Layout;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.User;
import com.mivivia.sources.m3u.M3USource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Output of one layout: a source, a custom guide with an offset and a dummy EPG channel. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class OutputTest {

    private static Path output;
    private static M3USource source;
    private static EpgSource guide;
    private static Layout layout;

    @BeforeAll
    static void start() throws Exception {
        output = TestSupport.boot().resolve("output");
        source = TestSupport.addM3USource("Provider", TestSupport.resource("playlist.m3u"), "user", "pass");
        // The database call makes the guide's row, and addEpgSource then hands the guide to the
        // EPG manager.
        guide = IPTVBoss.getDatabase().addNewEpgSource("Guide", TestSupport.resource("guide.xml"), "", false, "TITLE", "DESCRIPTION", "",
                -1, true, "", 1.5, "#0000FF", "#00FFFF", -1, false, "");
        IPTVBoss.getEpgManger().addEpgSource(guide, true);

        // A dummy channel is placed in the manager's source with id -100, and Sport One is pointed
        // at it by that source id and the tvg-id promo. Test 1 counts the Promo titles this
        // channel produces.
        EpgDummyChannel promo = new EpgDummyChannel();
        promo.setId("promo");
        promo.setOriginalId("promo");
        promo.setTitle("Promo");
        promo.setDescription("Coming up");
        promo.setLogo("");
        promo.setCategory("");
        promo.setNames(new ArrayList<>());
        promo.setSourceId(-100);
        promo.setDuration(EpgDuration.MIN120);
        IPTVBoss.getEpgManger().getSourceById(-100).addEpgChannel(promo);
        Channel sport = source.getChannels(SelectionType.TOTAL, null, null).stream()
                .filter(c -> c.getChannelname().equals("Sport One")).findFirst().orElseThrow();
        sport.setEpgSourceId(-100);
        sport.setTvgid("promo");
        IPTVBoss.getDatabase().updateChannel(sport);

        // Reuses HeadlessTest.addLayout, so the layout writes Main.m3u and Main.xml and imports
        // the source's categories.
        layout = HeadlessTest.addLayout("Main", source);
        // Numbering starts at 100. Test 1 expects News One at 100 and Sport One at 101.
        layout.setStartingChannelNumber(100);
    }

    @Test
    @Order(1)
    void layoutM3uAndGuideCarryItsGroupsNumbersCatchupOffsetAndDummyProgrammes() throws Exception {
        IPTVBoss.getM3UWriter().write(layout);
        IPTVBoss.getEpgWriter().writeEpg(layout);

        String m3u = Files.readString(output.resolve("Main.m3u"));
        // The source's credentials user and pass appear in the path of the stream URL.
        assertTrue(m3u.contains("#EXTINF:-1 tvg-chno=\"100\" tvg-id=\"news.test\" tvg-name=\"News One\" tvg-logo=\"http://logos.test/news.png\" group-title=\"News\",News One\n"
                + "http://provider.test/live/user/pass/101.ts\n"), m3u);
        // Sport One keeps its catchup attributes and now carries the dummy channel's id, promo.
        assertTrue(m3u.contains("tvg-chno=\"101\" catchup=\"default\" catchup-source=\"http://provider.test/timeshift/{utc}\" catchup-days=\"3\" tvg-id=\"promo\""), m3u);
        assertTrue(m3u.contains("group-title=\"Shows\",The Show S01E02\nhttp://provider.test/series/user/pass/302.mp4"), m3u);

        String xml = Files.readString(output.resolve("Main.xml"));
        assertTrue(xml.contains("<programme start=\"20990101133000 +0000\" stop=\"20990101143000 +0000\" channel=\"news.test\">"), xml);
        // Splitting on the title gives one more piece than there are matches, hence the minus 1.
        // The expected count is getDummyLength times 12, so a value of 2 would expect 24 Promo
        // programmes.
        assertEquals(IPTVBoss.getConfig().getDummyLength() * 12, xml.split("<title>Promo</title>").length - 1, xml);
        assertTrue(Files.size(output.resolve("Main.xml.gz")) > 0);
    }

    @Test
    @Order(2)
    void secondUserEnabledOnTheLayoutGetsAFileWithItsOwnCredentials() throws Exception {
        // With this setting on and bob enabled on the layout, the test expects per-user files
        // named Main_USER1.m3u and Main_ plus the user's name.
        IPTVBoss.getConfig().setEmbySupport(true);
        User bob = IPTVBoss.getSourceManager().addNewUser();
        bob.setUserName("bob");
        // The first credential is edited. Provider is the only source at this point, and bob's
        // file is expected to carry bobu/bobp in its URLs.
        bob.getCredentials().get(0).setEnabled(true);
        bob.getCredentials().get(0).setUsername("bobu");
        bob.getCredentials().get(0).setPassword("bobp");
        IPTVBoss.getDatabase().updateUser(bob);
        layout.addEnabledUser(bob.getUserNumber());

        IPTVBoss.getM3UWriter().write(layout);

        assertTrue(Files.readString(output.resolve("Main_USER1.m3u")).contains("tvg-id=\"news.test\" tvg-name=\"News One\""));
        String bobs = Files.readString(output.resolve("Main_bob.m3u"));
        assertTrue(bobs.contains("tvg-id=\"news.test\" tvg-name=\"News One\""), bobs);
        assertTrue(bobs.contains("http://provider.test/live/bobu/bobp/101.ts"), bobs);
    }

    @Test
    @Order(3)
    void sourceAddedWithTwoUsersGoesToTheFirstUserAndToTheSecondOnceEnabled() throws Exception {
        // This is a copy of the playlist with another host and credential path, so its URLs can be
        // told apart from Provider's.
        String playlist = Files.readString(Path.of(TestSupport.resource("playlist.m3u"))).replace("provider.test", "second.test").replace("/user/pass/", "/u2/p2/");
        M3USource second = TestSupport.addM3USource("Second", Files.writeString(output.resolveSibling("second.m3u"), playlist).toString(), "u2", "p2");
        TestSupport.importSource(second, layout, false);
        IPTVBoss.getM3UWriter().write(layout);
        assertTrue(Files.readString(output.resolve("Main_USER1.m3u")).contains("http://second.test/live/u2/p2/101.ts\n"));
        // Bob has no enabled credential for the new source yet. His file must not list it, while
        // USER1's file does.
        assertFalse(Files.readString(output.resolve("Main_bob.m3u")).contains("http://second.test/"));

        User bob = IPTVBoss.getSourceManager().getUsers().get(1);
        // The credential is found by the second source's id rather than by its position in the
        // list.
        User.Credential credential = bob.getCredentials().stream().filter(c -> c.getSourceId() == second.getSourceId()).findFirst().orElseThrow();
        credential.setUsername("bob2");
        credential.setPassword("pw2");
        credential.setEnabled(true);
        // The file is written again without saving bob, so the new credential is read from the
        // user held in memory.
        IPTVBoss.getM3UWriter().write(layout);
        assertTrue(Files.readString(output.resolve("Main_bob.m3u")).contains("http://second.test/live/bob2/pw2/101.ts\n"));
    }

    @Test
    @Order(4)
    void freeUserGetsNoProvidedGuideAndNoM3uOverTheSourceLimit() throws Exception {
        // Once the guide is no longer custom, this setup must get none of its programmes, and
        // Headlines must be absent.
        guide.setCustom(false);
        IPTVBoss.getEpgWriter().writeEpg(layout);
        assertFalse(Files.readString(output.resolve("Main.xml")).contains("Headlines"));

        // The file is deleted first, so the assertion below proves the next write made no file for
        // bob.
        Files.delete(output.resolve("Main_bob.m3u"));
        TestSupport.addM3USource("Third", TestSupport.resource("playlist.m3u"), "", "");
        // System.out is captured to read the limit message. It is put back in finally so later
        // output still prints.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        System.setOut(new PrintStream(printed, true));
        try {
            IPTVBoss.getM3UWriter().write(layout);
        } finally {
            System.setOut(out);
        }
        // The three sources are Provider, Second and Third, against a limit of 2.
        assertTrue(printed.toString().contains("You have too many Playlist Sources for output: 3. Basic users are limited to 2."), printed.toString());
        assertFalse(Files.exists(output.resolve("Main_bob.m3u")));
    }
}
