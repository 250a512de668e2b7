/*
 * Shows a dialog for the outgoing mail account, the notification recipient and the notification
 * switches, with every field pre-filled from the shared config. The two test buttons send a sample
 * expiry or expired message built from the typed values and a stored template. The send runs
 * inside a ProgressWait, and the success alert is queued back onto the JavaFX thread. Pressing OK
 * writes all fields into the shared Config instance and installs a new application-wide mail util
 * built from them. Cancel leaves both unchanged.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.utils.Config;
import com.mivivia.utils.EmailTemplate;
import com.mivivia.utils.JavaXMailUtil;
import com.mivivia.utils.Utils;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class EmailSettingsDialog {

    /**
     * Holds the whole form. It is both the dialog content and the pane that each ProgressWait is
     * attached to, so it must be assigned before the button handlers can run.
     */
    private final StackPane panel;

    public EmailSettingsDialog() {


        Dialog<Config> dialog = new Dialog<>();
        // The dialog is owned by the import channel dialog's stage only when that dialog exists;
        // otherwise JavaFX picks the default owner.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        // Any input inside the dialog, including mouse moves and key presses, restarts the shared
        // transition from its beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());

        dialog.setTitle("Email Notification Settings");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());


        // Both templates are loaded once, when the dialog is built, so the test buttons use the
        // template text as it was at that moment.
        EmailTemplate expired = IPTVBoss.getSourceManager().getEmailTemplate("expired_notice.txt");
        EmailTemplate expiry = IPTVBoss.getSourceManager().getEmailTemplate("expiry_notice.txt");

        Label passwordLabel = new Label("Password");
        TextField password = new TextField();
        password.setText(IPTVBoss.getConfig().getEmailPassword());
        VBox passwordBox = new VBox(passwordLabel,password);
        passwordBox.setMinWidth(100);

        Label emailDisplayNameLabel = new Label("Display Name");
        TextField emailDisplayName = new TextField();
        emailDisplayName.setText(IPTVBoss.getConfig().getEmailDisplayName());
        VBox emailDisplayNameBox = new VBox(emailDisplayNameLabel,emailDisplayName);
        emailDisplayNameBox.setMinWidth(100);

        Label emailAddressLabel = new Label("Email Address");
        TextField emailAddress = new TextField();
        emailAddress.setText(IPTVBoss.getConfig().getEmailAddress());
        VBox emailAddressBox = new VBox(emailAddressLabel,emailAddress);
        emailAddressBox.setMinWidth(100);

        Label portLabel = new Label("Port");
        TextField port = new TextField();
        // Appending an empty string turns the stored numeric port into the field's text.
        port.setText(IPTVBoss.getConfig().getEmailPort() + "");
        VBox portBox = new VBox(portLabel,port);
        portBox.setMinWidth(300);

        Label hostLabel = new Label("SMTP Host");
        TextField host = new TextField();
        host.setText(IPTVBoss.getConfig().getEmailHost());
        VBox hostBox = new VBox(hostLabel,host);
        hostBox.setMinWidth(500);

        Label recipientLabel = new Label("Where to Send Email Notifications (Email Address)");
        TextField recipient = new TextField();
        recipient.setText(IPTVBoss.getConfig().getEmailRecipient());
        VBox recipientBox = new VBox(recipientLabel, recipient);
        recipientBox.setMinWidth(500);

        CheckBox criticalErrors = new CheckBox("Enable Critical Error Notifications");
        criticalErrors.setSelected(IPTVBoss.getConfig().isCriticalErrorNotificationsEnabled());

        CheckBox expiryNotifications = new CheckBox("Enable User Expiry Notifications to IPTVBoss Manager");
        expiryNotifications.setSelected(IPTVBoss.getConfig().isExpiryNotificationsEnabled());

        Label daysBeforeNoticeLabel = new Label("Days before Expiry to Send Notice");
        TextField daysBeforeNotice = new TextField();
        daysBeforeNotice.setText(IPTVBoss.getConfig().getDaysBeforeExpiry() + "");
        VBox daydBeforeExpiryBox = new VBox(daysBeforeNoticeLabel, daysBeforeNotice);
        daydBeforeExpiryBox.setMinWidth(300);

        CheckBox expiryNotificationsForUsers = new CheckBox("Enable User Expiry Notifications for Managed Users");
        expiryNotificationsForUsers.setSelected(IPTVBoss.getConfig().isSendExpiryNoticeToUsers());

        Button testMail = new Button("Send Expiry Test Email");
        Button testMail2 = new Button("Send Expired Test Email");

        HBox buttons = new HBox(testMail, testMail2);
        buttons.setSpacing(10.0);

        VBox box = new VBox(emailAddressBox, passwordBox, emailDisplayNameBox, hostBox, portBox, recipientBox, criticalErrors, expiryNotifications, daydBeforeExpiryBox, expiryNotificationsForUsers, buttons);
        box.setSpacing(10.0);

        // Must come before the handlers below, which capture the final panel field.
        panel = new StackPane(box);

        // A test send uses the fields as typed, not the saved config. It sends through its own
        // mail util and leaves the application-wide one untouched.
        testMail.setOnAction(event -> {
            Runnable runnable = () -> {
                int emailPort = Integer.parseInt(port.getText().trim());
                JavaXMailUtil testMailUtil = new JavaXMailUtil(emailAddress.getText().trim(), password.getText().trim(), emailDisplayName.getText().trim(), host.getText().trim(), emailPort);
                try {
                    try {
                        // replaceAll takes a regular expression, so the opening brace is escaped
                        // to match it literally. Each placeholder is filled with a fixed test
                        // value, and the expiry date is the current time.
                        String subject = expiry.getSubject().replaceAll("\\{sourcename}", "IPTVBossTest");
                        String userMessage = expiry.getMessage().replaceAll("\\{sourcename}", "IPTVBossTest").replaceAll("\\{username}", "TestUser").replaceAll("\\{expirydate}", Utils.convertDate(System.currentTimeMillis()));
                        testMailUtil.sendMail(recipient.getText().trim(), subject, userMessage);
                        // The alert is queued with runLater, so it is built and shown on the
                        // JavaFX application thread whichever thread runs this runnable. It is
                        // reached only if sendMail returned without throwing.
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.INFORMATION);
                            alert.setTitle("Test Email");
                            alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                            alert.setHeaderText(null);
                            alert.setContentText("Test email successfully send to: " + recipient.getText().trim());
                            alert.showAndWait();
                        });
                    } catch (Exception e) {
                        // Failures while filling the template or sending are reported here under
                        // the generic email error title, and no success alert appears.
                        IPTVBoss.getErrorHandler().handleError("EMAIL ERROR", "EMAIL ERROR", e);
                    }
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Email Message Failed", "Your Test Message Failed: ", e);
                }
            };
            new ProgressWait(panel, runnable, "Sending Test Email", "Email Message Failed");
        });

        testMail2.setOnAction(event -> {
            Runnable runnable = () -> {
                int emailPort = Integer.parseInt(port.getText().trim());
                JavaXMailUtil testMailUtil = new JavaXMailUtil(emailAddress.getText().trim(), password.getText().trim(), emailDisplayName.getText().trim(), host.getText().trim(), emailPort);
                try {
                    try {
                        String subject = expired.getSubject().replaceAll("\\{sourcename}", "IPTVBossTest");
                        // Unlike the expiry test, the expired template only gets source name and
                        // user name substitutions; no date is filled in.
                        String userMessage = expired.getMessage().replaceAll("\\{sourcename}", "IPTVBossTest").replaceAll("\\{username}", "TestUser");
                        testMailUtil.sendMail(recipient.getText().trim(), subject, userMessage);
                        Platform.runLater(() -> {
                            Alert alert = new Alert(Alert.AlertType.INFORMATION);
                            alert.setTitle("Test Email");
                            alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
                            alert.setHeaderText(null);
                            alert.setContentText("Test email successfully send to: " + recipient.getText().trim());
                            alert.showAndWait();
                        });
                    } catch (Exception e) {
                        IPTVBoss.getErrorHandler().handleError("EMAIL ERROR", "EMAIL ERROR", e);
                    }
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Email Message Failed", "Your Test Message Failed: ", e);
                }
            };
            new ProgressWait(panel, runnable, "Sending Test Email", "Email Message Failed");
        });


        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(panel);


        // Deferred so that focus is requested once the dialog is on screen, not while it is still
        // being built.
        Platform.runLater(emailAddress::requestFocus);

        // On OK the shared Config object is changed in place and that same instance is returned.
        // Any other button, or closing the window, returns null and changes nothing. The
        // constructor ignores the value returned by showAndWait.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Config config = IPTVBoss.getConfig();

                int emailPort;
                try {
                    emailPort = Integer.parseInt(port.getText().trim());
                } catch (NumberFormatException e) {
                    // Text that is not a whole number falls back to 587. For example, "abc" or an
                    // empty field saves port 587.
                    emailPort = 587;
                }

                int daysBeforeNoticeLength;
                try {
                    daysBeforeNoticeLength = Integer.parseInt(daysBeforeNotice.getText().trim());
                } catch (NumberFormatException e) {
                    // The day count falls back to 5 in the same way, so "five" saves 5.
                    daysBeforeNoticeLength = 5;
                }

                config.setEmailAddress(emailAddress.getText().trim());
                // The password is trimmed like the other fields, so leading or trailing spaces are
                // not stored.
                config.setEmailPassword(password.getText().trim());
                config.setEmailDisplayName(emailDisplayName.getText().trim());

                config.setEmailHost(host.getText().trim());
                config.setEmailRecipient(recipient.getText().trim());
                config.setCriticalErrorNotificationsEnabled(criticalErrors.isSelected());
                config.setExpiryNotificationsEnabled(expiryNotifications.isSelected());
                config.setDaysBeforeExpiry(daysBeforeNoticeLength);
                config.setSendExpiryNoticeToUsers(expiryNotificationsForUsers.isSelected());
                // The setters above run first, so these getters return the newly entered values.
                // The port comes from the local variable because the config's port is only updated
                // on the next line.
                IPTVBoss.setJavaMailXUtil(new JavaXMailUtil(config.getEmailAddress(), config.getEmailPassword(), config.getEmailDisplayName(), config.getEmailHost(), emailPort));

                config.setEmailPort(emailPort);
                return config;
            }
            return null;
        });
        dialog.showAndWait();
    }
}
