/*
 * Converts an existing M3U source into an XC source through a modal dialog whose URL, username and
 * password fields are pre-filled from the arguments. The OK button is blocked while the URL or
 * username is blank. Once OK is confirmed, a new XCSource is built from the edited fields plus the
 * M3U source's own settings, and it replaces the M3U source in the source manager and the
 * database. The new source's categories and channels are then rebuilt by a sync, and the source
 * list and layouts are refreshed on the JavaFX thread.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;
import com.mivivia.sources.m3u.M3USource;
import com.mivivia.sources.xc.XCSource;

import java.util.Collections;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class M3UtoXCConverter {

    /**
     * The M3U source being replaced; the conversion runnable reads its settings when it builds the
     * XC source and removes it from the source list.
     */
    private M3USource source;

    public M3UtoXCConverter(M3USource m3uSource, String url, String username, String password) {
        source = m3uSource;
        Dialog<ButtonType> dialog = new Dialog<>();
        // The import-channel dialog's stage becomes the owner only when that dialog exists;
        // otherwise the dialog has no owner.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        // Every input event inside the dialog restarts the application's transition from the
        // beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Convert M3U to XC");
        String css = IPTVBoss.getStyleSheet();
        dialog.getDialogPane().getStylesheets().add(css);

        Label urlIdLabel = new Label("URL");
        TextField urlTF = new TextField();
        urlTF.setMaxWidth(500);
        VBox urlBox = new VBox(urlIdLabel, urlTF);
        urlBox.setMinWidth(500);

        Label usernameLabel = new Label("USERNAME");
        usernameLabel.setMinWidth(230);
        TextField usernameTF = new TextField();
        usernameTF.setMinWidth(230);
        // Only the username gets live feedback while typing; the URL is checked only when OK is
        // pressed, and the password is not checked at all.
        usernameTF.textProperty().addListener((observable, oldValue, newValue) -> validate(usernameTF));
        VBox usernameBox = new VBox(usernameLabel, usernameTF);

        Label passwordLabel = new Label("PASSWORD");
        passwordLabel.setMinWidth(230);
        TextField passwordTF = new TextField();
        passwordTF.setMinWidth(230);
        VBox passwordBox = new VBox(passwordLabel, passwordTF);

        // Only the server part of a provider's get.php link.
        urlTF.setText(url.split("\\?")[0].replace("get.php", ""));
        usernameTF.setText(username);
        passwordTF.setText(password);


        VBox box = new VBox(urlBox, usernameBox, passwordBox);
        box.setSpacing(10);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(box);
        Platform.runLater(urlTF::requestFocus);

        // Returns the pressed button unchanged, so the caller can tell OK from CANCEL.
        dialog.setResultConverter(dialogButton -> {
            return dialogButton;
        });

        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // Consuming the ACTION event stops the dialog from closing, so a blank URL or username
        // keeps it open with the error style shown.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (isValid(urlTF, usernameTF)) {
                ae.consume();
            }
        });

        // Blocks until the dialog closes; the conversion below runs only if OK was the result.
        Optional<ButtonType> result = dialog.showAndWait();
        result.ifPresent(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Runnable runnable = () -> {
                    // Keeps the M3U source's id, name and sync, removal, colour, VOD/series and
                    // prefix settings; the username, password and URL come from the fields as they
                    // read when the runnable runs.
                    XCSource xcSource = new XCSource(
                            source.getSourceId(),
                            source.getName(),
                            "xc",
                            usernameTF.getText(),
                            passwordTF.getText(),
                            "TS",
                            urlTF.getText(),
                            source.syncOnStart(),
                            source.getLastSync(),
                            source.autoDeleteRemoved(),
                            source.isAutoEnableNewCategories(),
                            source.getDaysToWaitForRemoval(),
                            source.getLastOutput(),
                            true,
                            30,
                            1,
                            "",
                            "",
                            source.getColor(),
                            source.getDarkColor(),
                            source.isIgnoreVod(),
                            source.isIgnoreSeries(),
                            source.getPrefix(),
                            source.isUseAsPrefix()
                    );

                    // The old source leaves the list before the new one joins, so both never
                    // appear together; the database row is then updated through the new source.
                    IPTVBoss.getSourceManager().getSources().remove(source);
                    IPTVBoss.getSourceManager().getSources().add(xcSource);
                    IPTVBoss.getDatabase().updateSource(xcSource);
                    // Any categories already stored for this id are loaded and removed one by one,
                    // so the sync below starts from none.
                    xcSource.loadCategories();
                    for (Category category : xcSource.getCategories()) {
                        xcSource.removeCategory(category);
                    }
                    xcSource.loadChannels();
                    // Auto-enable is forced on for this first sync so that every freshly synced
                    // category is enabled, then reset to the M3U source's own setting.
                    xcSource.setAutoEnableNewCategories(true);
                    xcSource.sync(false, false, true);
                    xcSource.setAutoEnableNewCategories(source.isAutoEnableNewCategories());
                    xcSource.loadCategories();

                    // Queued with Platform.runLater so the list and layout refresh runs on the
                    // JavaFX thread, whichever thread runs the conversion.
                    Runnable later = () -> {
                        IPTVBoss.getSourceGUIPane().updateSourceListView(source);
                        IPTVBoss.getLayoutManager().updateLayouts();
                    };
                    Platform.runLater(later);
                };
                new ProgressWait(null, runnable, "Converting Source to XC: " + source.getName(), "Error Updating Source");
            }
        });
    }


    /**
     * Marks the field with the "error" style class when its trimmed text is empty (so "   " counts
     * as empty), and clears it otherwise. The contains check keeps the class from being added
     * twice, and removeAll strips every copy.
     */
    private boolean validate(TextField tf) {
        ObservableList<String> styleClass = tf.getStyleClass();

        if (tf.getText().trim().length() == 0) {
            if (!styleClass.contains("error")) {
                styleClass.add("error");
            }
            return false;
        } else {
            styleClass.removeAll(Collections.singleton("error"));
            return true;
        }
    }

    // Returns true when any of the fields is empty.
    private boolean isValid(TextField urlField, TextField usernameField) {
        // Both fields are validated without short-circuiting, so each one gets its error style
        // updated even when the first has already failed.
        boolean result = true;
        if (!validate(urlField)) {
            result = false;
        }
        if (!validate(usernameField)) {
            result = false;
        }
        return !result;
    }
}
