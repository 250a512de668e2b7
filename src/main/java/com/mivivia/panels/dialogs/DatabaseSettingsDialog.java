/*
 * Shows a modal dialog for backup days and external database settings, filled in from the shared
 * Config. On OK the result converter writes every field back into the config, but only when the
 * URL, username, password or external-database checkbox differs from the stored value. Otherwise,
 * and on Cancel, the result is empty. A non-empty result ends the process with System.exit(0), so
 * any accepted change is followed by shutdown.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.utils.Config;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class DatabaseSettingsDialog {

	/**
	 * These four text fields are read by the result converter when OK is pressed.
	 */
	private final TextField username;
	private final TextField password;
	private final TextField serverUrl;
	private final TextField backupDays;

	public DatabaseSettingsDialog() {
		// Create the custom dialog.
		Dialog<Config> dialog = new Dialog<>();
		if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
			dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
		}
		dialog.setTitle("Database Settings");
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

		Label backupDaysLabel = new Label("Backup Day(s)");
		backupDays = new TextField();
		// Prefixing with an empty string turns the int into text; the same concatenation on the
		// username and password shows a null value as the text null.
		backupDays.setText("" + IPTVBoss.getConfig().getBackupDays());
		VBox backupDaysBox = new VBox(backupDaysLabel, backupDays);
		backupDaysBox.setMinWidth(100);

		Label serverUrlLabel = new Label("Database URL");
		serverUrl = new TextField();
		serverUrl.setText(IPTVBoss.getConfig().getDatabaseServer());
		VBox serverUrlBox = new VBox(serverUrlLabel, serverUrl);
		serverUrlBox.setMinWidth(100);

		Label usernameLabel = new Label("Database Username");
		username = new TextField();
		username.setText("" + IPTVBoss.getConfig().getDatabaseServerUsername());
		VBox usernameBox = new VBox(usernameLabel, username);
		usernameBox.setMinWidth(100);

		Label passwordLabel = new Label("Database Password");
		password = new TextField();
		password.setText("" + IPTVBoss.getConfig().getDatabaseServerPassword());
		VBox passwordBox = new VBox(passwordLabel, password);
		passwordBox.setMinWidth(100);

		CheckBox externalDatabaseEnabled = new CheckBox("Enable External Database");
		externalDatabaseEnabled.setSelected(IPTVBoss.getConfig().isUseExternalDatabase());
		VBox box = new VBox(backupDaysBox, externalDatabaseEnabled, serverUrlBox, usernameBox, passwordBox);
		box.setSpacing(10);

		// Set the button types.
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		dialog.getDialogPane().setContent(box);
		// Request focus on the server URL field by default.
		Platform.runLater(serverUrl::requestFocus);

		// Store the settings in the config when the OK button is clicked and
		// the database settings changed; otherwise there is no result.
		dialog.setResultConverter(dialogButton -> {
			if (dialogButton == ButtonType.OK) {
				final Config config = IPTVBoss.getConfig();
				// The comparison covers only the URL, username, password and checkbox, so changing
				// the backup days alone yields no result and nothing is written.
				if (config.getDatabaseServer().equals(serverUrl.getText())
						&& config.getDatabaseServerUsername().equals(username.getText())
						&& config.getDatabaseServerPassword().equals(password.getText()) && (config.isUseExternalDatabase() == externalDatabaseEnabled.isSelected())) {
					return null;
				}

				// parseInt throws NumberFormatException for empty or non-numeric text such as 7d,
				// and this happens before any setter runs, so the config keeps its old values.
				config.setBackupDays(Integer.parseInt(backupDays.getText()));
				config.setDatabaseServer(serverUrl.getText());
				config.setDatabaseServerUsername(username.getText());
				config.setDatabaseServerPassword(password.getText());
				config.setUseExternalDatabase(externalDatabaseEnabled.isSelected());
				return config;
			}
			return null;
		});

		Optional<Config> result = dialog.showAndWait();
		// Changed database settings require a restart.
		result.ifPresent(settings -> System.exit(0));
	}
}
