/*
 * Shows a modal settings dialog for the universal EPG. Its controls are filled from the shared
 * Config returned by IPTVBoss.getConfig(), and when OK is pressed the edited values are written
 * back onto that same Config object. The constructor builds every control, wires the two
 * checkboxes to enable or disable dependent fields through updateComponents, then blocks in
 * showAndWait until the dialog closes. Cloud and output folder text is normalized to
 * slash-terminated paths before it is stored, and Cancel leaves the Config untouched.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.utils.Config;
import com.mivivia.utils.Utils;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class UniversalEpgDialog {

    /**
     * Controls are kept as fields so updateComponents and the result converter can read their
     * state after the constructor has laid them out.
     */
    private final CheckBox useUniversalEpg;
    private final TextField epgFilename;
    private final CheckBox uploadRawEpg;
    private final CheckBox uploadZippedEpg;
    private final CheckBox useCustomOutputDirectory;
    private final TextField customOutputFolder;
    private final TextField cloudFolder;

    /**
     * Constructing an instance is all a caller does: the dialog is shown here, and the constructor
     * returns only after the user closes it.
     */
    public UniversalEpgDialog() {
        Dialog<Config> dialog = new Dialog<>();
        // Parents the dialog to the import channel dialog's stage when that dialog exists;
        // otherwise no explicit owner is set.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        // Any key or mouse input inside the pane restarts the application-wide transition from its
        // beginning.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Universal EPG Settings");

        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        useUniversalEpg = new CheckBox("Enabled Universal EPG");
        useUniversalEpg.setSelected(IPTVBoss.getConfig().isEnableUniversalEpg());

        Label epgFilenameLabel = new Label("Epg Filename");
        epgFilename = new TextField();
        epgFilename.setText(IPTVBoss.getConfig().getEpgFileName());
        VBox epgFilenameBox = new VBox(epgFilenameLabel, epgFilename);
        epgFilenameBox.setMinWidth(100);

        uploadRawEpg = new CheckBox("Upload EPG");
        uploadRawEpg.setSelected(IPTVBoss.getConfig().isUploadRawEPG());

        uploadZippedEpg = new CheckBox("Upload Zipped EPG");
        uploadZippedEpg.setSelected(IPTVBoss.getConfig().isUploadZippedEPG());

        useCustomOutputDirectory = new CheckBox("Use Custom Output Folder");
        Label customOutputFolderLabel = new Label("Custom Output Folder");
        customOutputFolder = new TextField();
        customOutputFolder.setText(IPTVBoss.getConfig().getOutputDirectory());
        customOutputFolder.setMinWidth(500);
        VBox customOutputFolderBox = new VBox(customOutputFolderLabel, customOutputFolder);
        customOutputFolderBox.setMinWidth(100);

        Label cloudFolderLabel = new Label("Cloud Provider Folder");
        cloudFolder = new TextField();
        cloudFolder.setText(IPTVBoss.getConfig().getCloudFolder());
        VBox cloudFolderBox = new VBox(cloudFolderLabel, cloudFolder);
        cloudFolderBox.setMinWidth(100);

        // Toggling the main checkbox re-runs updateComponents. The custom folder checkbox only
        // toggles its own text field, and while the main checkbox is off that checkbox is itself
        // disabled, so it cannot re-enable the field.
        useUniversalEpg.setOnAction(event -> updateComponents());
        useCustomOutputDirectory.setOnAction(event -> customOutputFolder.setDisable(!useCustomOutputDirectory.isSelected()));
        useUniversalEpg.setSelected(IPTVBoss.getConfig().isEnableUniversalEpg());
        // setSelected does not fire onAction, so the disabled states these values imply are
        // applied by the explicit updateComponents call after the layout is built.
        useCustomOutputDirectory.setSelected(IPTVBoss.getConfig().isUseCustomOutputDirectory());

        Label epgLinkLabel = new Label("UNIVERSAL EPG XML LINKS");
        // Link rows show the values already stored in Config when the dialog opens; edits made in
        // this dialog do not refresh them.
        HBox dbEpgBox = Utils.getLinkBox("Universal Link: ", IPTVBoss.getConfig().getEpgLink());
        HBox tinyEpgBox = Utils.getLinkBox("Tinyurl Link: ", IPTVBoss.getConfig().getTinyURLEPGLink());
        VBox epgLinks = new VBox(epgLinkLabel, dbEpgBox, tinyEpgBox);
        epgLinks.setSpacing(5);

        VBox epgGZLinks = new VBox();
        // The GZ link section depends on the zipped-upload setting saved at open time, not on the
        // checkbox in this dialog. When that setting is off, an empty VBox fills the same slot in
        // the content.
        if (IPTVBoss.getConfig().isUploadZippedEPG()) {
            Label epgGZLinkLabel = new Label("UNIVERSAL EPG GZ LINKS");
            HBox dbGZEpgBox = Utils.getLinkBox("Universal  Link: ", IPTVBoss.getConfig().getEpgGZLink());
            HBox tinyGZEpgBox = Utils.getLinkBox("Tinyurl Link: ", IPTVBoss.getConfig().getTinyURLEPGGZLink());
            epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox, tinyGZEpgBox);
            epgGZLinks.setSpacing(5);
        }

        VBox box = new VBox(useUniversalEpg, epgFilenameBox, uploadRawEpg, uploadZippedEpg, useCustomOutputDirectory, customOutputFolderBox, cloudFolderBox, epgLinks, epgGZLinks);
        box.setSpacing(10);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(box);
        updateComponents();

        Platform.runLater(useUniversalEpg::requestFocus);
        // The converter runs for OK and Cancel alike. Only OK mutates the shared Config, and it
        // returns that same object; Cancel returns null and changes nothing.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                Config config = IPTVBoss.getConfig();
                config.setEnableUniversalEpg(useUniversalEpg.isSelected());
                config.setUploadRawEPG(uploadRawEpg.isSelected());
                config.setUploadZippedEPG(uploadZippedEpg.isSelected());
                config.setEpgFileName(epgFilename.getText());
                String cloudFolderString = cloudFolder.getText();
                String outputFolderString = customOutputFolder.getText();

                // Forces the cloud folder to start and end with a slash: 'media/epg' becomes
                // '/media/epg/' and 'a' becomes '/a/'. A lone '/' stays '/' because the length
                // check skips the trailing slash. The last character is read before the prefix is
                // added, which gives the same result since prefixing never changes the last
                // character.
                if (cloudFolderString.length() > 0) {
                    String startCharacter = "" + cloudFolderString.charAt(0);
                    String last = "" + cloudFolderString.charAt(cloudFolderString.length() - 1);
                    if (!startCharacter.equalsIgnoreCase("/")) {
                        cloudFolderString = "/" + cloudFolderString;
                    }
                    if (cloudFolderString.length() > 1 && !last.equalsIgnoreCase("/")) {
                        cloudFolderString = cloudFolderString + "/";
                    }
                    config.setCloudFolder(cloudFolderString);
                } else {
                    // Empty input is stored as the root folder '/'.
                    config.setCloudFolder("/");
                }


                // A custom output path is used only when its checkbox is ticked and the text is
                // non-empty. Otherwise the 'output' folder under the working directory (user.dir)
                // is stored.
                if (useCustomOutputDirectory.isSelected() && outputFolderString.length() > 0) {
                    // The regex matches one backslash, so Windows separators become forward
                    // slashes: 'C:\out' becomes 'C:/out', then 'C:/out/' after the trailing slash
                    // step.
                    outputFolderString = outputFolderString.replaceAll("\\\\", "/");
                    String last = "" + outputFolderString.charAt(outputFolderString.length() - 1);
                    if (outputFolderString.length() > 1 && !last.equalsIgnoreCase("/")) {
                        outputFolderString = outputFolderString + "/";
                    }
                    config.setOutputDirectory(outputFolderString);
                } else {
                    config.setOutputDirectory(System.getProperty("user.dir") + "/output");
                }

                // The checkbox flag is saved even when the path fell back to the default, so a
                // ticked box with empty text stores true alongside the default folder.
                config.setUseCustomOutputDirectory(useCustomOutputDirectory.isSelected());
                return config;
            }
            return null;
        });

        dialog.showAndWait();
    }

    /**
     * When universal EPG is on, every editable control is enabled, and the custom folder field
     * follows its own checkbox. When it is off, all of them are disabled, including that field
     * whatever its checkbox says. The main checkbox itself is never disabled here.
     */
    private void updateComponents() {
        if (useUniversalEpg.isSelected()) {
            useCustomOutputDirectory.setDisable(false);
            customOutputFolder.setDisable(!useCustomOutputDirectory.isSelected());
            epgFilename.setDisable(false);
            cloudFolder.setDisable(false);
            uploadRawEpg.setDisable(false);
            uploadZippedEpg.setDisable(false);
        } else {
            useCustomOutputDirectory.setDisable(true);
            epgFilename.setDisable(true);
            customOutputFolder.setDisable(true);
            cloudFolder.setDisable(true);
            uploadRawEpg.setDisable(true);
            uploadZippedEpg.setDisable(true);
        }
    }
}
