/*
 * Holds update details (version, release date and two download links) set by callers. startUpdate
 * downloads the updater jar into the working directory and launches it as a separate java process.
 * It ends this JVM only when the launch gets through without an error, so the updater runs on its
 * own. A missing file or an IOException is reported through the error handler instead, and the
 * application keeps running.
 */
package com.mivivia.utils;

import com.mivivia.IPTVBoss;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Updater {

	private String version;
	private String releaseDate;
	private String jarLink;
	private String exeLink;
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getReleaseDate() {
		return releaseDate;
	}
	public void setReleaseDate(String releaseData) {
		this.releaseDate = releaseData;
	}
	public String getJarLink() {
		return jarLink;
	}
	public void setJarLink(String jarLink) {
		this.jarLink = jarLink;
	}
	public String getExeLink() {
		return exeLink;
	}
	public void setExeLink(String exelink) {
		this.exeLink = exelink;
	}

	/***
	 * Downloads the IPTVBossUpdater jar
	 * runs the program
	 */
	
	public void startUpdate() {
		final String path = System.getProperty("user.dir");
		boolean success = true;
		try {
			// The jar is saved under the working directory, and the same path is checked and
			// launched below.
			Utils.download("https://updates.example/IPTVBossUpdater.jar?dl=1",path+"/IPTVBossUpdater.jar");
			File file = new File(path+"/IPTVBossUpdater.jar");
			// If the file is not there after the download, the error is reported and success is
			// set to false, so the application does not exit.
			if (file.exists()) {
				final List<String> command = new ArrayList<String>();
				command.add("java");
				command.add("-jar");
				command.add(path + "/IPTVBossUpdater.jar");
				if (!IPTVBoss.isUsingGUI()) {
					command.add(" -noGUI");
				}
				final ProcessBuilder builder = new ProcessBuilder(command);
				// start returns as soon as the process is launched; it does not wait for the
				// updater to finish.
				builder.start();
			} else {
				success = false;
				IPTVBoss.getErrorHandler().handleError("Update Failed", "The updater failed. If you continue to recieve this message, "
				+ "please go to the discord for further support or the latest version.", "Updater failed to find the file.");
			}
			
		} catch (final IOException e) {
			IPTVBoss.getErrorHandler().handleError("Update Failed", "The updater failed. If you continue to recieve this message, "
			+ "please go to the discord for further support or the latest version.",e);
			success = false;
		}
		// Exit only when the updater was started, so that a failed update leaves the application
		// running.
		if (success) {
			System.exit(0);
		}
	}
}
