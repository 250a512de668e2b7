/*
 * Tests how channels from a parsed M3U playlist expose keys, containers, types, catch-up and
 * series episodes, and how the parser treats a trailing entry with no URL. They also cover how a
 * saved channel reloads from the database, and how API-source stream URLs are built from the
 * source's or a user's credential. The playlist source is added once before any test and shared by
 * all of them, so a change one test saves is visible to the others.
 */
package com.mivivia.sources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivivia.IPTVBoss;
import com.mivivia.TestSupport;
import com.mivivia.sources.m3u.M3USource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChannelTest {

    private static M3USource source;

    @BeforeAll
    static void start() throws Exception {
        TestSupport.boot();
        source = TestSupport.addM3USource("Provider", TestSupport.resource("playlist.m3u"), "user", "pass");
    }

    /**
     * Searches the source's full channel list by exact name; the first match wins, and orElseThrow
     * fails the test when no channel has that name.
     */
    private static Channel channel(String name) {
        return source.getChannels(SelectionType.TOTAL, null, null).stream()
                .filter(c -> c.getChannelname().equals(name)).findFirst().orElseThrow();
    }

    @Test
    void parsedPlaylistGivesKeysContainersCatchupAndEpisodes() {
        assertEquals(4, source.getChannels(SelectionType.TOTAL, null, null).size());
        Channel news = channel("News One");
        assertEquals("101", news.getChannelKey());
        assertEquals("ts", news.getContainerType());
        assertEquals(Category.Type.LIVE, news.getType());
        assertEquals("news.test", news.getTvgid());
        // Live URLs join the server, the type path, user, password and key plus container: key 101
        // with container ts gives /live/user/pass/101.ts.
        assertEquals("http://provider.test/live/user/pass/101.ts", news.getChannelUrl(false, null));
        assertTrue(channel("Sport One").catchupEnabled());
        assertEquals(Category.Type.VOD, channel("The Film").getType());

        Channel show = channel("The Show");
        assertEquals(Category.Type.SERIES, show.getType());
        assertEquals(List.of("The Show S01E01", "The Show S01E02"), show.getEpisodes().stream().map(Channel.Episode::getTitle).toList());
        // With an episode argument the URL takes the series path and that episode's id and
        // container, here the second episode's 302 and mp4.
        assertEquals("http://provider.test/series/user/pass/302.mp4", show.getChannelUrl(false, show.getEpisodes().get(1)));
    }

    @Test
    void playlistEndingInAnEntryWithoutItsUrlStillSyncsTheOtherEntries() throws Exception {
        // trim drops the file's final newline so the added #EXTINF line directly follows the last
        // URL, leaving the new entry with no URL line after it.
        Path playlist = Files.writeString(Files.createTempFile("cut", ".m3u"),
                Files.readString(Path.of(TestSupport.resource("playlist.m3u"))).trim() + "\n#EXTINF:-1 group-title=\"News\",Cut Off\n");
        M3USource cut = TestSupport.addM3USource("Cut", playlist.toString(), "user", "pass");
        // The count stays at four, so the cut-off entry is skipped without losing the entries
        // before it.
        assertEquals(4, cut.getChannels(SelectionType.TOTAL, null, null).size());
    }

    @Test
    void savedChannelComesBackFromTheDatabaseWithItsEpisodes() {
        Channel show = channel("The Show");
        show.setPlot("A plot");
        show.setRating(7.5);
        // Saves the edited channel so the reload below reads the stored row, not the shared
        // in-memory object.
        IPTVBoss.getDatabase().updateChannel(show);

        Channel loaded = IPTVBoss.getDatabase().getChannels(source).stream()
                .filter(c -> c.getChannelKey().equals(show.getChannelKey())).findFirst().orElseThrow();
        // Episode lists are compared with equals, so the stored episodes must match in order and
        // content.
        assertEquals(show.getEpisodes(), loaded.getEpisodes());
        assertEquals(show.getChannelname(), loaded.getChannelname());
        assertEquals(show.getCategoryId(), loaded.getCategoryId());
        assertEquals(show.getAddedToBoss(), loaded.getAddedToBoss());
        assertEquals(show.getChannelUrl(true, null), loaded.getChannelUrl(true, null));
    }

    @Test
    void xcChannelUrlIsBuiltFromTheSourceOrTheUsersCredential() {
        // The server URL ends in a slash, yet the URLs below contain no double slash after the
        // port.
        Source xc = IPTVBoss.getDatabase().addNewSource("XC", "xc", "alice", "secret", "http://xc.test:8080/", null, false, false, "TS",
                true, 2, "", false, 25, 2, "", "", "#0000FF", "#00FFFF", false, false, false, "", false);
        // Registered with the source manager so channels that hold only its source id can reach
        // its server and credentials.
        IPTVBoss.getSourceManager().getSources().add(xc);
        Channel live = new Channel();
        live.setSourceId(xc.getSourceId());
        live.setType(Category.Type.LIVE);
        live.setChannelKey("55");
        Channel film = new Channel();
        film.setSourceId(xc.getSourceId());
        film.setType(Category.Type.VOD);
        film.setChannelKey("66");
        film.setContainerType("mkv");
        // With the flag true an API live channel gives an empty string; the full URL comes only
        // with false.
        assertEquals("", live.getChannelUrl(true, null));
        // No container was set on the live channel, yet its URL ends in .ts.
        assertEquals("http://xc.test:8080/live/alice/secret/55.ts", live.getChannelUrl(false, null));
        assertEquals("http://xc.test:8080/movie/alice/secret/66.mkv", film.getChannelUrl(false, null));
        // Given an episode, even a VOD channel switches to the series path and uses the episode's
        // id 77 and mp4 instead of its own 66 and mkv.
        assertEquals("http://xc.test:8080/series/alice/secret/77.mp4", film.getChannelUrl(false, new Channel.Episode("E1", "77", "mp4")));

        User.Credential credential = new User.Credential();
        credential.setSourceId(xc.getSourceId());
        credential.setUsername("bob");
        credential.setPassword("pw");
        ArrayList<User.Credential> credentials = new ArrayList<>(List.of(credential));
        User bob = new User(2, "bob", "", credentials, null, null, true, "");
        // The User overload finds the credential whose source id matches and puts its login into
        // the URL in place of the source's own.
        assertEquals("http://xc.test:8080/live/bob/pw/55.ts", live.getChannelUrl(bob, null));
    }
}
