/*
 * Makes and trims date-stamped zip backups of the main and settings databases in a "backups"
 * folder under the working directory. It also offers a single fixed SQL script file for scripting
 * out and restoring the main database. Building the object creates the folder and deletes expired
 * backups, so later calls can assume the folder exists. Backup names carry the current ISO date,
 * and clean-up reads that date back out of each name.
 */
package com.mivivia.utils;

import com.mivivia.IPTVBoss;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;

public class DBBackuper {

    private final String backupDirectory;

    /**
     * mkdir fails quietly if the folder already exists. The clean-up step then runs against it.
     */
    public DBBackuper() {
        String path = System.getProperty("user.dir");
        File directory = new File(path + "/backups");
        directory.mkdir();
        backupDirectory = path + "/backups/";
        cleanupBackups();
    }

    /**
     * Both zips share today's date in their names, so two backups on the same day are given the
     * same file names.
     */
    public void doBackup() {
        String name = backupDirectory + getBackupName();
        String settings = backupDirectory + getBackupSettingsName();
        IPTVBoss.getDatabase().backup(name);
        IPTVBoss.getSettingsDatabase().backup(settings);
    }

    public void doScript() {
        // Script and restore use the same fixed file, so a restore reads whatever the last
        // doScript wrote.
        String name = backupDirectory + "IPTVBoss.h2.sql";
        IPTVBoss.getDatabase().scriptTo(name);
    }

    public void doRestore() {
        String name = backupDirectory + "IPTVBoss.h2.sql";
        IPTVBoss.getDatabase().restore(name);
    }

    private String getBackupName() {
        // LocalDate.toString gives yyyy-MM-dd, the same format that cleanupBackups parses back
        // with LocalDate.parse.
        return "IPTVBossBackup - " + LocalDate.now() + ".zip";
    }

    private String getBackupSettingsName() {
        return "IPTVBossSettings - " + LocalDate.now() + ".zip";
    }

    /**
     * Only files whose names contain one of the two backup prefixes are looked at. Every other
     * file in the folder is left alone.
     */
    private void cleanupBackups() {
        File dir = new File(backupDirectory);
        File[] directoryListing = dir.listFiles();
        if (directoryListing != null) {
            for (File log : directoryListing) {
                String name = log.getName();
                if (name.contains("IPTVBossBackup - ")) {
                    name = name.replaceAll("IPTVBossBackup - ", "");
                    name = name.replaceAll(".zip", "");
                    try {
                        LocalDate logDate = LocalDate.parse(name);
                        // A backup is deleted once its date plus ten days falls before today. A
                        // file from exactly ten days ago is kept; one from eleven days ago is
                        // removed.
                        logDate = logDate.plusDays(10);
                        if (logDate.isBefore(LocalDate.now())) { // File is older than ten days
                            log.delete();
                        }
                    } catch (DateTimeParseException e1) { // Can't parse date of file
                        // A prefixed file whose remaining name is not a valid date is deleted too.
                        log.delete();
                    }
                } else if (name.contains("IPTVBossSettings - ")) {
                    name = name.replaceAll("IPTVBossSettings - ", "");
                    name = name.replaceAll(".zip", "");
                    try {
                        LocalDate logDate = LocalDate.parse(name);
                        logDate = logDate.plusDays(10);
                        if (logDate.isBefore(LocalDate.now())) { // File is older than ten days
                            log.delete();
                        }
                    } catch (DateTimeParseException e1) { // Can't parse date of file
                        log.delete();
                    }
                }

            }
        }
    }

    public String getCurrentBackup() {
        return backupDirectory + getBackupName();
    }

    public String getCurrentSettingsBackup() {
        return backupDirectory + getBackupSettingsName();
    }

}
