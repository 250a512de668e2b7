/*
 * Builds and shows a modal settings dialog, pre-filled from the shared Config, for the user agent,
 * timeout, auto-shutdown, cloud provider and its credentials, and cloud database sync. The
 * provider combo box swaps the app-wide cloud provider util as the selection changes, and the
 * Authorize button calls getToken on whichever util is current. On OK, the result converter writes
 * the fields back into the same Config object and re-syncs the util with the saved provider. On
 * any other close it only re-syncs the util. The constructor blocks in showAndWait until the
 * dialog closes.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.utils.Config;
import com.mivivia.utils.cloudproviders.DropboxUtil;
import com.mivivia.utils.cloudproviders.GoogleDriveUtil;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class SettingsDialog {

    /**
     * Root content node; it is also handed to getToken when Authorize is pressed.
     */
    private final StackPane panel;
    private final TextField timeout;
    private final TextField userAgent;
    private final TextField appKey;
    private final TextField appSecret;
    /**
     * Kept as a field so lockPro and unlockPro can change its label and enabled state after
     * construction.
     */
    private final CheckBox cloud_sync_db;

    public SettingsDialog() {
        final Dialog<Config> dialog = new Dialog<>();
        // The dialog is owned by the import channel dialog's stage only when that dialog exists;
        // otherwise it has no owner.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        // Any input event inside the dialog restarts the app-wide transition from the start. On OK
        // that transition's duration is set to the shutdown time in minutes, so using the dialog
        // resets that countdown.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt ->
                IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("IPTVBoss Settings");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        final Label userAgentLabel = new Label("User Agent");
        userAgent = new TextField();
        userAgent.setText(IPTVBoss.getConfig().getUserAgent());

        VBox userAgentBox = new VBox(userAgentLabel, userAgent);
        userAgentBox.setMinWidth(100);

        final Label timeoutLabel = new Label("Timeout (s)");
        timeout = new TextField();
        // The timeout is stored in milliseconds and shown in whole seconds by integer division, so
        // 15000 shows "15" and 1500 shows "1".
        timeout.setText("" + IPTVBoss.getConfig().getTimeOut() / 1000);

        VBox timeoutBox = new VBox(timeoutLabel, timeout);
        timeoutBox.setMinWidth(100);

        final Label autoShutdownSettingsLabel = new Label("Auto Shutdown Settings");
        HBox autoShutdownLabelBox = new HBox(autoShutdownSettingsLabel);
        autoShutdownLabelBox.setAlignment(Pos.CENTER);
        final CheckBox autoshutDown = new CheckBox("Enable Auto Shutdown");
        autoshutDown.setSelected(IPTVBoss.getConfig().isAutoShutdown());

        final Label shutdownTimeLabel = new Label("Shutdown After Inactive for:");
        final TextField shutdownTime = new TextField();
        shutdownTime.setText(IPTVBoss.getConfig().getShutdownTime() + "");
        VBox shutdownTimeBox = new VBox(shutdownTimeLabel, shutdownTime);
        VBox shutdownBox = new VBox(autoshutDown, shutdownTimeBox);
        shutdownBox.setSpacing(5);

        VBox shutdownSettingsBox = new VBox(autoShutdownLabelBox, shutdownBox);
        shutdownSettingsBox.setSpacing(5);

        final Label dropboxSettingsLabel = new Label("Cloud Sync Settings");
        HBox dropboxSettingsLabelBox = new HBox(dropboxSettingsLabel);
        dropboxSettingsLabelBox.setAlignment(Pos.CENTER);

        final Label cloudProviderLabel = new Label("Cloud Provider");
        final ComboBox<String> cloudProvider = new ComboBox<>();
        cloudProvider.getItems().add("None");
        cloudProvider.getItems().add("Dropbox");
        cloudProvider.getItems().add("Google Drive");

        HBox cloudProviderBox = new HBox(cloudProviderLabel, cloudProvider);
        cloudProviderBox.setSpacing(5);

        cloudProviderBox.setAlignment(Pos.CENTER_LEFT);

        final CheckBox cloud_sync_enabled = new CheckBox("Cloud Sync Enabled");
        // Checked when either provider flag is set in the config.
        cloud_sync_enabled.setSelected(IPTVBoss.getConfig().isDropboxEnabled() || IPTVBoss.getConfig().isDriveEnabled());

        cloud_sync_db = new CheckBox("Enable Cloud Database Sync");
        cloud_sync_db.setSelected(IPTVBoss.getConfig().isDbBackupEnabled(false));

        final Label appKeyLabel = new Label("App Key");
        appKey = new TextField();
        appKey.setText(IPTVBoss.getConfig().getDropboxAppKey());

        VBox appKeyBox = new VBox(appKeyLabel, appKey);
        appKeyBox.setMinWidth(500);

        final Label appSecretLabel = new Label("App Secret");
        appSecret = new TextField();
        appSecret.setText(IPTVBoss.getConfig().getDropboxAppSecret());

        VBox appSecretBox = new VBox(appSecretLabel, appSecret);
        appSecretBox.setMinWidth(500);

        final Button button = new Button("Authorize");

        // Swaps the app-wide cloud provider util as soon as the selection changes. If the dialog is
        // later cancelled, the util is set back to match the saved provider.
        cloudProvider.setOnAction(e -> {
            if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Dropbox")) {
                appKey.setDisable(false);
                appKeyLabel.setText("App Key");
                appSecret.setDisable(false);
                appSecretLabel.setText("App Secret");
                if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
                    IPTVBoss.setCloudProviderUtil(new DropboxUtil());
                }
            } else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Google Drive")) {
                appKey.setDisable(false);
                appKeyLabel.setText("Client Id");
                appSecret.setDisable(false);
                appSecretLabel.setText("Client Secret");
                if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
                    IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
                }
            } else {
                appKey.setDisable(true);
                appKeyLabel.setText("App Key");
                appSecret.setDisable(true);
                appSecretLabel.setText("App Secret");
                IPTVBoss.setCloudProviderUtil(null);
            }
        });

        // Unchecking disables the provider box and both credential fields. Checking re-enables
        // them and uses "App Key"/"App Secret" labels only for Dropbox, with "Client Id"/"Client
        // Secret" for every other selection.
        cloud_sync_enabled.setOnAction(e -> {
            cloudProvider.setDisable(!cloud_sync_enabled.isSelected());
            if (!cloud_sync_enabled.isSelected()) {
                appKey.setDisable(true);
                appSecret.setDisable(true);
            } else {
                if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Dropbox")) {
                    appKey.setDisable(false);
                    appKeyLabel.setText("App Key");
                    appSecret.setDisable(false);
                    appSecretLabel.setText("App Secret");
                } else {
                    appKey.setDisable(false);
                    appKeyLabel.setText("Client Id");
                    appSecret.setDisable(false);
                    appSecretLabel.setText("Client Secret");
                }
            }
        });

        // Sets the initial state from the saved flags. If both are set, Dropbox is checked first
        // and wins.
        if (IPTVBoss.getConfig().isDropboxEnabled()) {
            cloudProvider.getSelectionModel().select("Dropbox");
            appKey.setDisable(false);
            appKeyLabel.setText("App Key");
            appSecret.setDisable(false);
            appSecretLabel.setText("App Secret");
        } else if (IPTVBoss.getConfig().isDriveEnabled()) {
            cloudProvider.getSelectionModel().select("Google Drive");
            appKey.setDisable(false);
            appKeyLabel.setText("Client Id");
            appSecret.setDisable(false);
            appSecretLabel.setText("Client Secret");
        } else {
            cloudProvider.getSelectionModel().select("None");
            appKey.setDisable(true);
            appSecret.setDisable(true);
            appKeyLabel.setText("App Key");
            appSecretLabel.setText("App Secret");
        }
        HBox buttonBox = new HBox(button);
        buttonBox.setSpacing(15);
        VBox accessTokenBox = new VBox(buttonBox);
        accessTokenBox.setMinWidth(500);


        // Fields are stacked top to bottom in this order with 10 pixels between them.
        final VBox box = new VBox(userAgentBox, timeoutBox, shutdownSettingsBox, dropboxSettingsLabelBox, cloud_sync_enabled, cloud_sync_db, cloudProviderBox, appKeyBox, appSecretBox, accessTokenBox);
        box.setSpacing(10);
        panel = new StackPane(box);

        // Authorize acts only when sync is checked, the provider is Dropbox or Google Drive, and
        // neither field is empty. It passes the trimmed key and secret to whatever util the combo
        // box last installed.
        button.setOnAction(e -> {
            if (cloud_sync_enabled.isSelected() && cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Dropbox")) {
                if (!appKey.getText().equalsIgnoreCase("") && !appSecret.getText().equalsIgnoreCase("")) {
                    IPTVBoss.getCloudProviderUtil().getToken(appKey.getText().trim(), appSecret.getText().trim(), panel);
                }
            } else if (cloud_sync_enabled.isSelected() && cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Google Drive")) {
                if (!appKey.getText().equalsIgnoreCase("") && !appSecret.getText().equalsIgnoreCase("")) {
                    IPTVBoss.getCloudProviderUtil().getToken(appKey.getText().trim(), appSecret.getText().trim(), panel);
                }
            }
        });

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(panel);

        // Deferred so the focus request runs on the FX thread after the current event is handled.
        Platform.runLater(cloud_sync_enabled::requestFocus);

        // OK mutates the shared Config in place and returns it. Cancel or closing the window
        // returns null, after putting the util back to match the unchanged saved provider.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                final Config config = IPTVBoss.getConfig();
                // At most one provider flag ends up true. Sync unchecked or "None" selected clears
                // both flags.
                if (cloud_sync_enabled.isSelected()) {
                    if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Dropbox")) {
                        config.setDropboxEnabled(true);
                        config.setDriveEnabled(false);
                    } else if (cloudProvider.getSelectionModel().getSelectedItem().equalsIgnoreCase("Google Drive")) {
                        config.setDropboxEnabled(false);
                        config.setDriveEnabled(true);
                    } else {
                        config.setDropboxEnabled(false);
                        config.setDriveEnabled(false);
                    }
                } else {
                    config.setDropboxEnabled(false);
                    config.setDriveEnabled(false);
                }
                // Runs after the flags are written, so picking a provider and then unchecking sync
                // leaves the util null.
                matchCloudProviderUtilToConfig();
                boolean firstCloudSync = false;
                boolean disableCloudSync = false;
                // The old backup setting is read before it is overwritten two lines below; reading
                // it afterwards would never show a change. For example, previously off and now
                // checked sets firstCloudSync.
                if (!IPTVBoss.getConfig().isDbBackupEnabled(false) && cloud_sync_db.isSelected()) {
                    firstCloudSync = true;
                } else if (IPTVBoss.getConfig().isDbBackupEnabled(false) && !cloud_sync_db.isSelected()) {
                    disableCloudSync = true;
                }
                config.setDbBackupEnabled(cloud_sync_db.isSelected());
                config.setAutoShutdown(autoshutDown.isSelected());
                try {
                    // Non-numeric text leaves both the stored shutdown time and the transition
                    // duration unchanged.
                    int shutdownTimeInt = Integer.parseInt(shutdownTime.getText());
                    config.setShutdownTime(shutdownTimeInt);
                    IPTVBoss.getTransition().durationProperty().setValue(Duration.minutes(config.getShutdownTime()));
                } catch (NumberFormatException ignored) {
                }
                // The key and secret are saved in the Dropbox-named fields whichever provider is
                // selected.
                config.setDropboxAppKey(appKey.getText().trim());
                config.setDropboxAppSecret(appSecret.getText().trim());
                // entered in seconds, stored in milliseconds
                try {
                    // Seconds become milliseconds by appending three zeros, so "30" parses as
                    // 30000. An empty field becomes "000", which parses to 0. A value such as
                    // "3000000" overflows int once the zeros are added, so it is ignored and the
                    // old timeout stays.
                    config.setTimeOut(Integer.parseInt(timeout.getText() + "000"));
                } catch (NumberFormatException ignored) {
                }
                config.setUserAgent(userAgent.getText());
                // Deferred with runLater so the ProgressWait is created after the result converter
                // returns. Enabling runs checkSyncStatus, and disabling runs removeLockFile.
                if (firstCloudSync) {
                    Platform.runLater(() -> new ProgressWait(null, () -> IPTVBoss.checkSyncStatus(false, null, false), "Enabling Database Sync", "Error enabling database sync"));
                } else if (disableCloudSync) {
                    Platform.runLater(() -> new ProgressWait(null, () -> IPTVBoss.removeLockFile(), "Disabling Database Sync", "Error disabling database sync"));
                }
                return config;
            }
            matchCloudProviderUtilToConfig();
            return null;
        });

        // Applied before showAndWait so the database sync box has its final state when the dialog
        // appears.
        if (IPTVBoss.isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }

        // Blocks until the dialog closes. The returned result is not used here, since the
        // converter has already changed the Config.
        dialog.showAndWait();
    }



    /**
     * Restores the plain label and re-enables the database sync checkbox.
     */
    public void unlockPro() {
        cloud_sync_db.setText("Enable Cloud Database Sync");
        cloud_sync_db.setDisable(false);
    }

    /**
     * Prefixes the label with a symbol and disables the checkbox, so users who are not pro members
     * cannot change database sync.
     */
    public void lockPro() {
        cloud_sync_db.setText("\uD83D\uDD12 Enable Cloud Database Sync");
        cloud_sync_db.setDisable(true);
    }

    /**
     * Makes the app-wide cloud provider util match the saved provider. An existing util of the
     * right kind is kept.
     */
    private static void matchCloudProviderUtilToConfig() {
        if (IPTVBoss.getConfig().isDropboxEnabled()) {
            if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof GoogleDriveUtil) {
                IPTVBoss.setCloudProviderUtil(new DropboxUtil());
            }
        } else if (IPTVBoss.getConfig().isDriveEnabled()) {
            if (IPTVBoss.getCloudProviderUtil() == null || IPTVBoss.getCloudProviderUtil() instanceof DropboxUtil) {
                IPTVBoss.setCloudProviderUtil(new GoogleDriveUtil());
            }
        } else {
            IPTVBoss.setCloudProviderUtil(null);
        }
    }
}
