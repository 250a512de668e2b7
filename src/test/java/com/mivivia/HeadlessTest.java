/*
 * Runs the program as a child process in its headless modes and checks the results in its printed
 * output and on disk. Most tests first boot the program in this JVM to make a working directory
 * with its databases and add data. They then close both databases so the child can open the same
 * files, and launch the child on that directory. The cases are a full -noGui sync with output and
 * backup, a -noGui run limited to one layout id, the interactive -setup with scripted answers, and
 * a switch to an external H2 server through saved settings.
 */
package com.mivivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivivia.layouts.Layout;
import com.mivivia.sources.m3u.M3USource;

import java.nio.file.Files;
import java.nio.file.Path;

import org.h2.tools.Server;
import org.junit.jupiter.api.Test;

class HeadlessTest {

    /** Registers a layout as the database load does and fills it from the source. */
    static Layout addLayout(String name, M3USource source) {
        Layout layout = TestSupport.addLayout(name);
        // Output files take the layout's name, so the Sports layout is later looked for as
        // Sports.m3u and Sports.xml.gz.
        layout.setM3uFileName(name + ".m3u");
        layout.setEpgFileName(name + ".xml");
        layout.setOutputLayoutEpg(true);
        // Stores the file names and the EPG flag in the database, so the child process started
        // later loads them.
        IPTVBoss.getDatabase().updateLayout(layout);
        TestSupport.importSource(source, layout, false);
        return layout;
    }

    @Test
    void noGuiSyncsAndWritesEveryLayoutOrOnlyTheNamedOneThenBacksUp() throws Exception {
        Path dir = TestSupport.boot();
        M3USource source = TestSupport.addM3USource("Provider", TestSupport.resource("playlist.m3u"), "user", "pass");
        addLayout("Main", source);
        Layout sports = addLayout("Sports", source);
        // Both databases are closed so that the child process started next can open their files.
        IPTVBoss.getDatabase().close();
        IPTVBoss.getSettingsDatabase().close();

        TestSupport.Run all = TestSupport.runProgram(dir, null, "-noGui");
        assertEquals(0, all.exitCode, all.output);
        assertTrue(all.output.contains("Syncing Source: Provider") && all.output.contains("Backup/Syncing Databases....."), all.output);
        assertTrue(Files.exists(dir.resolve("output/Main.m3u")) && Files.exists(dir.resolve("output/Sports.xml.gz")));
        assertTrue(Files.list(dir.resolve("backups")).anyMatch(p -> p.getFileName().toString().startsWith("IPTVBossBackup - ")));

        // The files from the first run are deleted, so the second run's output can be told apart
        // from the first.
        Files.walk(dir.resolve("output")).filter(Files::isRegularFile).forEach(p -> p.toFile().delete());
        // The layout id after -noGui limits the run to that layout. The test therefore expects
        // Sports.m3u and no Main.m3u.
        TestSupport.Run one = TestSupport.runProgram(dir, null, "-noGui", "" + sports.getLayoutId());
        assertEquals(0, one.exitCode, one.output);
        assertTrue(Files.exists(dir.resolve("output/Sports.m3u")));
        assertFalse(Files.exists(dir.resolve("output/Main.m3u")));
    }

    @Test
    void setupAsksItsQuestionsReportsTheUnreachableProviderAndEndsAsAFreeSetup() throws Exception {
        // Each string scripts the lines read from standard input. The first answer picks which
        // provider the setup tries, and the expected text for that provider is its error, because
        // runProgram points HTTP(S) at a closed local port.
        for (String answers : new String[]{"1\nkey\nsecret\n\ncode\nmade-up-token\n\n", "2\nclient\nsecret\n\nmade-up-token\n\n"}) {
            TestSupport.Run run = TestSupport.runProgram(Files.createTempDirectory("iptvboss-setup"), answers, "-setup");
            assertEquals(0, run.exitCode, run.output);
            assertTrue(run.output.contains(answers.startsWith("1") ? "Dropbox Error: A Dropbox Error Occurred" : "Google Drive Error: A Google Drive Error Occurred"), run.output);
            assertTrue(run.output.contains("Enter your IPTVBoss Token:") && run.output.contains("Setup Complete."), run.output);
            // A missing "Checking Cloud Sync" line is how the test sees that setup ended without
            // cloud sync.
            assertFalse(run.output.contains("Checking Cloud Sync"), run.output);
        }
    }

    @Test
    void externalDatabaseSettingsOpenTheDataOnTheH2ServerAfterARestart() throws Exception {
        Path serverDir = Files.createTempDirectory("iptvboss-h2");
        // Port 0 lets H2 pick a free port, which getPort reads back below. The -ifNotExists option
        // lets the remote side create the shared database under serverDir.
        Server server = Server.createTcpServer("-tcpPort", "0", "-ifNotExists", "-baseDir", serverDir.toString()).start();
        try {
            Path dir = TestSupport.boot();
            // What Database Settings stores on OK before it asks for the restart.
            IPTVBoss.getConfig().setDatabaseServer("127.0.0.1:" + server.getPort() + "/shared");
            IPTVBoss.getConfig().setDatabaseServerUsername("sa");
            IPTVBoss.getConfig().setDatabaseServerPassword("pw");
            IPTVBoss.getConfig().setUseExternalDatabase(true);
            IPTVBoss.getDatabase().close();
            IPTVBoss.getSettingsDatabase().close();

            TestSupport.Run run = TestSupport.runProgram(dir, null, "-noGui");
            assertEquals(0, run.exitCode, run.output);
            // The database file appears under the server's base directory only if the child opened
            // its data through the server.
            assertTrue(Files.exists(serverDir.resolve("shared.mv.db")), run.output);
        } finally {
            server.stop();
        }
    }
}
