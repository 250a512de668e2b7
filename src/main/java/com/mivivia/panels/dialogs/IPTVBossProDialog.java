/*
 * Validates a Pro token with the license server and shows the subscription status in a text flow.
 * updateTextFlow renders the server's reply, which is either a colon-separated status or a plain
 * message. It also caches a non-empty reply, with a millisecond timestamp, in the settings
 * database, so a failed connection can fall back to that reply for 24 hours. A plain reply saying
 * the subscription is linked reveals the force button, which repeats the request with force=true.
 * Pressing OK stores the token in the config, re-runs the membership check and refreshes the EPG
 * list.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.utils.Config;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class IPTVBossProDialog {
    /**
     * These fields are shared between the constructor and the handlers: the token field supplies
     * each request, textFlow shows the result, and updateTextFlow shows or hides force.
     */
    private final TextField token;
    private final TextFlow textFlow;
    private final Button force;

    public IPTVBossProDialog() {
        Dialog<Config> dialog = new Dialog<>();

        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart()); //Restart the transition on any input in this dialog
        dialog.setTitle("IPTVBoss Pro Unlock");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.getDialogPane().setMinHeight(300);
        dialog.getDialogPane().setMinWidth(600);

        Label tokenLabel = new Label ("Token");

        token = new TextField();
        token.setMinWidth(300);
        Button validate = new Button("Validate Token");
        validate.setOnAction(e -> updateTokenInfo());


        force = new Button("Update Database");
        force.setOnAction(e -> forceUpdateDatabase());
        // The button stays hidden and disabled until a server reply starts with the
        // linked-subscription message.
        force.setDisable(true);
        force.setVisible(false);

        HBox box = new HBox(token, validate, force);
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER_LEFT);
        VBox tokenBox = new VBox(tokenLabel, box);
        tokenBox.setMinWidth (100);

        textFlow = new TextFlow();
        textFlow.setMaxHeight(250);

        VBox vbox = new VBox(tokenBox, textFlow);
        vbox.setSpacing(10);

        StackPane panel = new StackPane(vbox);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(panel);

        // A saved token is filled in and checked at once. runLater delays the network call until
        // the dialog is open.
        if (!IPTVBoss.getConfig().getToken().isEmpty()) {
            token.setText(IPTVBoss.getConfig().getToken());
            Platform.runLater(this::updateTokenInfo);
        }


        Platform.runLater(tokenBox::requestFocus);

        // Only OK yields the config, so the ifPresent block below runs only on OK. Cancel leaves
        // the token unsaved.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Config config = IPTVBoss.getConfig();
                config.setToken(token.getText());
                return config;
            }
            return null;
        });

        Optional<Config> result = dialog.showAndWait();

        result.ifPresent(config -> {
            IPTVBoss.isIPTVBossProMember();
            IPTVBoss.getSourceGUIPane().updateEpgListView(null);
        });
    }

    /**
     * Sends the same validation request with force=true. A reply of TRUE, in any letter case,
     * re-validates to show the new status. A reply starting with cannotupdate is shown as the next
     * allowed update time, and any other reply is shown as it is.
     */
    private void forceUpdateDatabase() {
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet request = new HttpGet("https://license-server.example/validate.php?token=" + URLEncoder.encode(token.getText(), StandardCharsets.UTF_8) + "&db=" + IPTVBoss.getDatabaseId() + "&force=true");
            CloseableHttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);

            if (result.equalsIgnoreCase("TRUE")) {
                updateTokenInfo();
            } else {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy' 'HH:mm:ss");
                String resultString = result;
                if (result.startsWith("cannotupdate")) {
                    // The epoch seconds follow the first colon. For "cannotupdate:1700000000" this
                    // takes "1700000000", and appending "000" turns it into milliseconds for the
                    // Timestamp.
                    String time = result.split(":")[1];
                    Timestamp timestamp = new Timestamp(Long.parseLong(time + "000"));
                    Date date = new Date(timestamp.getTime());
                    resultString = "You can only force a Database ID update once every 24 hours. You can update the Database ID again at: " + simpleDateFormat.format(date) + ".\n";
                }
                textFlow.getChildren().clear();
                Text error = new Text (resultString);
                error.setId("defaulttext");
                textFlow.getChildren().addAll(error);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server for the token's status for this database ID and renders it. On a network
     * failure it renders the cached status instead, or a connection warning once the cache is
     * missing or older than 24 hours.
     */
    private void updateTokenInfo() {
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpGet request = new HttpGet("https://license-server.example/validate.php?token=" + URLEncoder.encode(token.getText(), StandardCharsets.UTF_8) + "&db=" + IPTVBoss.getDatabaseId());
            CloseableHttpResponse response = httpClient.execute(request);
            HttpEntity entity = response.getEntity();
            String result = EntityUtils.toString(entity);

            updateTextFlow(result);
            response.close();
        } catch (IOException e1) {
            String result = IPTVBoss.getSettingsDatabase().getVariable("prostatus");
            String lastUpdateValue = IPTVBoss.getSettingsDatabase().getVariable("prolastupdate");
            // A missing timestamp counts as 0, which is always more than 24 hours ago, so the
            // warning is shown.
            long lastUpdate = lastUpdateValue == null ? 0 : Long.parseLong(lastUpdateValue);

            // The cached status stays valid for 24 hours (timestamps are in milliseconds). The
            // message below has no colon, so updateTextFlow shows it as text, not as a status.
            if (result != null && (lastUpdate + 86400000L) > System.currentTimeMillis()) {
                updateTextFlow(result);
            } else {
                updateTextFlow("IPTVBoss has failed to sync with Authentication Server in over 24 hours. Please verify you can connect to license-server.example");
            }
        }
    }

    /**
     * Renders a reply and caches it. A reply with at least one colon is read as name:expiry,
     * optionally followed by a database ID and then a force-update time. Anything else is shown as
     * a plain message, and an empty reply is not cached.
     */
    private void updateTextFlow(String result) {
        textFlow.getChildren().clear();
        if (!result.isEmpty()) {
            // The first reply adds both variables. Later replies overwrite the status and refresh
            // the timestamp used by the 24-hour fallback.
            if (IPTVBoss.getSettingsDatabase().getVariable("prostatus") == null) {
                IPTVBoss.getSettingsDatabase().addNewVariable("prostatus", result);
                if (IPTVBoss.getSettingsDatabase().getVariable("prolastupdate") == null ) {
                    IPTVBoss.getSettingsDatabase().addNewVariable("prolastupdate", System.currentTimeMillis() + "");
                }
            } else {
                IPTVBoss.getSettingsDatabase().updateVariable("prostatus", result);
                IPTVBoss.getSettingsDatabase().updateVariable("prolastupdate", System.currentTimeMillis() + "");
            }
        }
        String[] results = result.split(":");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy' 'HH:mm:ss");
        if (results.length >= 2) {
            Text ip1 = new Text ("");
            ip1.setId("defaulttext");

            Text name = new Text (results[0] + "\n");
            name.setId("defaulttext");

            Text expiry = null;

            // For a trial, the expiry field is in epoch seconds and is turned into milliseconds by
            // appending "000" before formatting. Other names show the expiry field exactly as
            // sent.
            if (results[0].equalsIgnoreCase("EPGBoss Trial")) {
                name.setText("IPTVBoss Pro Trial\n");
                Timestamp timestamp = new Timestamp(Long.parseLong(results[1] + "000"));
                Date date = new Date(timestamp.getTime());
                expiry = new Text ("Expiry: " + simpleDateFormat.format(date) + "\n \n");
            } else {
                expiry = new Text ("Expiry: " + results[1] + "\n \n");
            }
            expiry.setId("defaulttext");

            textFlow.getChildren().addAll(name, expiry);

            if (results.length >= 3) {
                // With exactly three fields there is no time, so the current time is shown. A time
                // of "86400" is handled the same way.
                String time = "";
                if (results.length >= 4) {
                    time = results[3];
                }
                Timestamp timestamp;
                if (time.isEmpty() || time.equalsIgnoreCase("86400")) {
                    timestamp = new Timestamp(System.currentTimeMillis());
                } else {
                    timestamp = new Timestamp(Long.parseLong(time + "000"));
                }
                Date date = new Date(timestamp.getTime());
                ip1.setText("IPTVBoss Pro Subscription is currently linked to database id: " + results[2] + ".\nThis Database ID can be Force Updated anytime after " + simpleDateFormat.format(date) + ".\n");
                textFlow.getChildren().add(ip1);
            }
            // Any parsed status hides and disables the force button again.
            force.setDisable(true);
            force.setVisible(false);
        } else {
            // Plain messages have the product name replaced before display.
            String errorResult = result.replaceAll("EPGBoss", "IPTVBoss Pro");

            // Only this message reveals the force button; other plain messages leave it as it was.
            if (result.startsWith("This IPTVBoss Pro Subscription is Linked")) {
                force.setDisable(false);
                force.setVisible(true);
            }

            Text error = new Text (errorResult);
            error.setId("defaulttext");
            textFlow.getChildren().addAll(error);
        }
    }
}
