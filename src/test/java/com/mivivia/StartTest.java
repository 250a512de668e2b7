/*
 * Launches the program as a child process on new empty directories. A -noGui run must exit with 0,
 * print its shutdown line and create db/IPTVBoss.mv.db. An unknown argument must print the usage
 * text.
 */
package com.mivivia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void noGuiRunCreatesItsDatabaseAndShutsDown() throws Exception {
        Path dir = Files.createTempDirectory("iptvboss-start");
        TestSupport.Run run = TestSupport.runProgram(dir, null, "-noGui");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("IPTVBoss Shutting Down"), run.output);
        assertTrue(Files.exists(dir.resolve("db/IPTVBoss.mv.db")));
    }

    @Test
    void unknownArgumentPrintsTheUsage() throws Exception {
        TestSupport.Run run = TestSupport.runProgram(Files.createTempDirectory("iptvboss-usage"), null, "-what");
        assertTrue(run.output.contains("USAGE:"), run.output);
    }
}
