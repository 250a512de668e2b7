/*
 * Shows a modal dialog for the web server address, port and on/off switch, with each field filled
 * from the shared config. Pressing OK writes the edited values straight into that config object,
 * while Cancel or closing the window leaves it untouched. The constructor blocks in showAndWait
 * until the dialog closes.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.utils.Config;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

public class WebServerSettingsDialog {

    private final TextField serverPort;
    private final TextField serverUrl;

    public WebServerSettingsDialog() {
        Dialog<Config> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.setTitle("Webserver Settings");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label serverUrlLabel = new Label("Server URL");
        serverUrl = new TextField();
        serverUrl.setText(IPTVBoss.getConfig().getServerUrl());
        VBox serverUrlBox = new VBox(serverUrlLabel, serverUrl);
        serverUrlBox.setMinWidth(100);
        Label serverPortLabel = new Label("Server Port");
        serverPort = new TextField();
        serverPort.setText("" + IPTVBoss.getConfig().getServerPort());
        VBox serverPortBox = new VBox(serverPortLabel, serverPort);
        serverPortBox.setMinWidth(100);
        CheckBox webserverEnabled = new CheckBox("Enable Web Server");
        webserverEnabled.setSelected(IPTVBoss.getConfig().isWebServerEnabled());
        VBox box = new VBox(webserverEnabled, serverUrlBox, serverPortBox);
        box.setSpacing(10);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(box);

        Platform.runLater(serverUrl::requestFocus);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Config config = IPTVBoss.getConfig();
                try {
                    // Text that is not an integer is ignored and the previous port stays; no range
                    // check is made.
                    int port = Integer.parseInt(serverPort.getText());
                    config.setServerPort(port);
                } catch (NumberFormatException ignored) {}
                String url = serverUrl.getText();
                if (url.endsWith("/")) {
                    url = url.substring(0, url.length() -1);
                }
                config.setServerUrl(url);
                config.setWebServerEnabled(webserverEnabled.isSelected());
                // The returned config is the same shared instance just changed, and the result of
                // showAndWait is discarded, so the edits take effect through that mutation alone.
                return config;
            }
            return null;
        });
        dialog.showAndWait();
    }
}
