/*
 * Logs each error, then shows it in one of two ways. In the GUI it appears as a JavaFX error
 * alert, moved onto the FX thread if needed; without the GUI it goes to the console and,
 * optionally, a mail. Both handleError overloads funnel into report. The exception overload also
 * passes a stack trace, which the alert shows as expandable text and the mail uses as its body.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.utils.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;

/**
 * Reports errors: every one is written to the log. In the GUI it is shown in an error alert on the
 * FX thread; without it, it is printed and, when critical error notifications are on, mailed.
 */
public class ErrorHandler {

    private final Logger logger;

    public ErrorHandler(Logger logger) {
        this.logger = logger;
    }

    public void handleError(String title, String header, Exception e) {
        logger.write(title + ": " + header);
        logger.write(e);
        // The full trace is captured as text here, while the message passed on is just
        // e.toString(), the exception class and its message.
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        report(title, header, e.toString(), trace.toString());
    }

    public void handleError(String title, String header, String message) {
        logger.write(title + ": " + header + " " + message);
        report(title, header, message, null);
    }

    private void report(String title, String header, String message, String trace) {
        if (IPTVBoss.isUsingGUI()) {
            if (Platform.isFxApplicationThread()) {
                showAlert(title, header, message, trace);
            } else {
                // JavaFX controls must be built and shown on the FX application thread, so calls
                // from workers are queued there. This method then returns before the alert
                // appears.
                Platform.runLater(() -> showAlert(title, header, message, trace));
            }
        } else {
            System.out.println(title + ": " + header);
            System.out.println(message);
            // Mail needs all three: a config, critical notifications switched on, and a mail
            // helper. If any is missing, the console lines are the only report.
            if (IPTVBoss.getConfig() != null && IPTVBoss.getConfig().isCriticalErrorNotificationsEnabled() && IPTVBoss.getJavaXMailUtil() != null) {
                try {
                    IPTVBoss.getJavaXMailUtil().sendMail(IPTVBoss.getConfig().getEmailRecipient(), "IPTVBoss - Critical Error",
                            title + "\n" + header + "\n\n" + (trace == null ? message : trace));
                } catch (Exception ex) {
                    // A failed send is only logged, so reporting never throws out of this method.
                    logger.write(ex);
                }
            }
        }
    }

    private void showAlert(String title, String header, String message, String trace) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle(title);
        alert.setHeaderText(header);
        alert.setContentText(message);
        // The String overload passes no trace, so its alert has no expandable details area.
        if (trace != null) {
            TextArea textArea = new TextArea(trace);
            textArea.setEditable(false);
            alert.getDialogPane().setExpandableContent(textArea);
        }
        alert.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        alert.show();
    }
}
