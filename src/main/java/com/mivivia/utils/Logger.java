/*
 * Appends timestamped lines to one log file per day, kept in a logs folder under the working
 * directory. The constructor creates that folder, deletes old logs and then fixes the file name
 * from the current date. Each write opens the file in append mode, writes one entry and closes it
 * again. write(Exception) turns the stack trace into text and passes it to write(String).
 */
package com.mivivia.utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;

public class Logger {

	private final String loggerDirectory;
	private final File file;
	public Logger() {
		final String path = System.getProperty("user.dir");
		File directory = new File(path+"/logs");
		// The boolean result is ignored, so a folder that already exists is not an error.
		directory.mkdir();
		this.loggerDirectory = path+"/logs/";
		this.cleanupLogs();
		// The name is fixed at construction, so an instance that runs past midnight keeps writing
		// to the file named for its start day.
		file = new File(this.loggerDirectory+this.getLogName());

	}
	
	/**
	 * Only files whose names contain the log prefix are checked, and a log is deleted once its
	 * date plus 10 days falls before today, so about ten days of logs are kept.
	 */
	private void cleanupLogs() {
		final File dir = new File(this.loggerDirectory);
		final File[] directoryListing = dir.listFiles();
		if (directoryListing != null) {
			for (final File log : directoryListing) {
				String name = log.getName();
				if (name.contains("IPTVBoss - ")) {
					name = name.replaceAll("IPTVBoss - ", "");
					name = name.replaceAll(".log", "");
					try {
						LocalDate logDate = LocalDate.parse(name);
						logDate = logDate.plusDays(10);
						if (logDate.isBefore(LocalDate.now())) {
							log.delete();
						}
					} catch (final DateTimeParseException e) {
						// A prefixed file whose remaining name does not parse as a date is deleted
						// as well.
						log.delete();
					}
				}
			}
		}
	}
	
	public void write(final String string) {
		try
		{
			final FileWriter fileWriter = new FileWriter(file, true);
			PrintWriter printWriter = new PrintWriter(fileWriter);
			// Each entry starts with the time of day only, because the date is already in the file
			// name.
			printWriter.println(LocalDateTime.now().toLocalTime() + ": " + string);
			printWriter.close();
			fileWriter.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
	
	private String getLogName() {
		return "IPTVBoss - " + LocalDate.now() + ".log";
	}
	/***
	 * Writes exception to file 
	 * @param e: exception that occured
	 */
	
	public void write(final Exception e) {
		try {
			final StringWriter sw = new StringWriter();
			final PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			final String error = sw.toString();
			this.write(error);
			sw.close();
			pw.close();
		}catch(final IOException ioException) {
			ioException.printStackTrace();
		}
	}
	
}
