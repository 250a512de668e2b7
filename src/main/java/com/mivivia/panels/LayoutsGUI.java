/*
 * Builds the JavaFX panel that lists layouts on the left and edits the selected one on the right,
 * writing each change back to the layout object and the database. The list is backed by the layout
 * manager's list. Selecting an item calls updateComponents, which copies that layout into the form
 * and enables or disables controls. saveLayout goes the other way: it copies the form into the
 * layout, persists it, then reloads the list with that layout reselected. The output EPG, days to
 * keep, EPG override and custom output controls persist their own field at once instead. Pro
 * membership decides which controls unlock and whether the donate image shows, and getStackPane
 * applies that on every fetch.
 */
package com.mivivia.panels;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.panels.dialogs.AddLayout;
import com.mivivia.panels.dialogs.ConfirmAction;
import com.mivivia.panels.dialogs.EditEpgOverride;
import com.mivivia.panels.dialogs.ManageLayoutUsers;
import com.mivivia.panels.dialogs.ViewLinksDialog;
import com.mivivia.panels.listcells.LayoutCell;
import com.mivivia.utils.Utils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Stage;

public class LayoutsGUI {

    /**
     * Root node handed out by getStackPane; it wraps the whole list-plus-details layout.
     */
    private final StackPane settingsPane;
    /**
     * Multi-select list of layouts; its selected item (the most recently selected one) is the
     * single layout the form shows and every button acts on.
     */
    private final ListView<Layout> layoutList;

    private final TextField name;
    private final CheckBox enabled;
    private final CheckBox cloudSyncEnabled;

    private final CheckBox uploadRawEPG;
    private final CheckBox uploadZippedEPG;
    private final CheckBox m3uEnabled;
    private final CheckBox xcEnabled;
    private final TextField startingChannelNumber;
    private final TextField m3uFileName;
    private final TextField epgFileName;
    private final TextField outputFolder;
    private final CheckBox useCustomOutput;

    private final TextField cloudFolder;

    private final Button links;
    private final Button save;
    private final Button open;
    private final Button users;
    private final Button exportLayoutButton;

    private final CheckBox outputEPG;
    private final ComboBox<String> daysToKeep;
    private final Button epgLayout;
    private final CheckBox overrideEpgLayout;

    /**
     * Shows "(ID = n)" for the selected layout and "()" when nothing is selected.
     */
    private final Label idLabel;
    /**
     * Holds the clickable donate image; lockPro shows it and unlockPro hides and disables it.
     */
    private final HBox donateBox;


    public LayoutsGUI(Stage stage) {
        // For non-pro members the add button shows an error alert once the layout count exceeds
        // the maximum, and opens the add dialog otherwise; pro members always get the dialog.
        Button addProjectButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("addEpg.png"), 16, false, "Add New Project");
        addProjectButton.setOnAction(e -> {
            if (!IPTVBoss.isProMember()) {
                if (IPTVBoss.getLayoutManager().getLayouts().size() > IPTVBoss.getMaxLayouts()) {
                    Alert error = new Alert(Alert.AlertType.ERROR);
                    error.setContentText("You have reached your maximum number of Layouts: " + IPTVBoss.getMaxLayouts() + ". Please visit vendor-site.example and purchase an IPTVBoss Pro Subscription to add more Layouts.");
                    error.show();
                } else {
                    new AddLayout();
                }
            } else {
                new AddLayout();
            }
        });
        Button removeProjectButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("removeSource.png"), 16, false, "Remove Project(s)");
        removeProjectButton.setOnAction(e -> {
            // removeProject is not run directly but handed to a confirmation dialog along with an
            // error title.
            Runnable runnable = this::removeProject;
            new ConfirmAction("Removing Project(s)", "Are you sure you want to remove the selected Projects?",
                    runnable, "Error Removing Sources");
        });
        HBox projectButtons = new HBox(addProjectButton, removeProjectButton);
        projectButtons.setSpacing(1);
        projectButtons.setAlignment(Pos.BOTTOM_LEFT);

        Label projectLabel = new Label("LAYOUTS");

        HBox projectLabelBox = new HBox(projectLabel, projectButtons);
        projectLabelBox.setAlignment(Pos.CENTER_LEFT);
        projectLabelBox.setSpacing(5);

        // The list is built from the manager's current layouts; updateLayoutsListView rebuilds it
        // the same way whenever layouts are added, removed or saved.
        layoutList = new ListView<>(FXCollections.observableList(
                IPTVBoss.getLayoutManager().getLayouts()));
        layoutList.getSelectionModel().selectedItemProperty().addListener(
                (observable, oldValue, newValue) -> updateComponents());
        layoutList.setCellFactory(param -> new LayoutCell());
        // A double click opens the selected layout in the editor. A secondary click toggles the
        // enabled flag of every selected layout, persists each one, and reloads the list with the
        // same layouts reselected so the selection survives the rebuild.
        layoutList.setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                openLayout(layoutList.getSelectionModel().getSelectedItem());
            } else if (click.getButton().equals(MouseButton.SECONDARY)) {
                click.consume();
                ObservableList<Layout> projects = layoutList.getSelectionModel().getSelectedItems();
                if (projects != null) {
                    for (Layout layout : projects) {
                        layout.setEnabled(!layout.isEnabled());
                        IPTVBoss.getDatabase().updateLayout(layout);
                    }
                    updateLayoutsListView(new ArrayList<>(projects));
                }
            }
        });

        layoutList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        VBox projectControl = new VBox(projectLabelBox, layoutList);
        projectControl.setFillWidth(true);

        Label pnLabel = new Label("NAME");
        name = new TextField("");
        name.setMaxWidth(200);
        setupSaveOnEnter(name);

        enabled = new CheckBox("Enabled");
        // These checkboxes save on mouse click, which arrives after the box has toggled, so
        // saveLayout reads the new state along with every other form field.
        enabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));

        cloudSyncEnabled = new CheckBox("Cloud Sync Enabled");
        cloudSyncEnabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));

        uploadRawEPG = new CheckBox("Upload Raw XML version of EPG");
        uploadRawEPG.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));

        uploadZippedEPG = new CheckBox("Upload Zipped XML (GZ) version of EPG");
        uploadZippedEPG.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));

        m3uEnabled = new CheckBox("M3U Output Enabled");
        m3uEnabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));
        xcEnabled = new CheckBox("XC Output Enabled");
        xcEnabled.setOnMouseClicked(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));

        Label startingChannelNumberLabel = new Label("Starting Channel Number");
        startingChannelNumber = new TextField();
        startingChannelNumber.setMaxWidth(200);
        setupSaveOnEnter(startingChannelNumber);

        Label m3uFileNameLabel = new Label("M3U Filename");
        m3uFileName = new TextField();
        m3uFileName.setMaxWidth(200);
        setupSaveOnEnter(m3uFileName);

        Label epgFileNameLabel = new Label("EPG Filename");
        epgFileName = new TextField();
        epgFileName.setMaxWidth(200);
        setupSaveOnEnter(epgFileName);

        Label daysToKeepLabel = new Label("Layout EPG - Days to Keep");
        daysToKeep = new ComboBox<>();
        HBox daysToKeepBox = new HBox(daysToKeepLabel, daysToKeep);
        daysToKeepBox.setSpacing(10);
        daysToKeepBox.setAlignment(Pos.CENTER_LEFT);
        // Choices are "All" followed by "1" to "14"; "All" is stored on the layout as -1 days.
        ArrayList<String> dayValues = new ArrayList<>();
        dayValues.add("All");
        for (int i = 1; i <= 14; i++) {
            dayValues.add(i + "");
        }
        daysToKeep.setItems(FXCollections.observableList(dayValues));
        daysToKeep.getSelectionModel().select("All");

        epgLayout = new Button("EPG Layout Override");
        epgLayout.setOnAction(event -> updateEpgLayout());

        overrideEpgLayout = new CheckBox("Override EPG Layout Settings");
        // Writes only the override flag to the selected layout and persists it at once, without
        // going through saveLayout.
        overrideEpgLayout.setOnAction(event -> {
            layoutList.getSelectionModel().getSelectedItem().setEpgOverride(overrideEpgLayout.isSelected());
            IPTVBoss.getDatabase().updateLayout(layoutList.getSelectionModel().getSelectedItem());
        });

        outputEPG = new CheckBox("Output Layout EPG");
        outputEPG.setSelected(false);
        // Repeats the output-EPG part of updateComponents for the selected layout and then
        // persists it. When turned on, the filename falls back to the layout name plus ".xml" if
        // empty, and the override controls unlock only for pro members. When turned off, the
        // dependent fields are cleared and disabled and days reset to "All".
        outputEPG.setOnAction(event -> {
            layoutList.getSelectionModel().getSelectedItem().setOutputLayoutEpg(outputEPG.isSelected());
            if (outputEPG.isSelected()) {
                Layout layout = layoutList.getSelectionModel().getSelectedItem();
                epgFileName.setDisable(false);
                daysToKeep.setDisable(false);
                if (IPTVBoss.isProMember()) {
                    epgLayout.setDisable(false);
                    overrideEpgLayout.setDisable(false);
                    overrideEpgLayout.setSelected(layout.isEpgOverride());
                } else {
                    epgLayout.setDisable(true);
                    overrideEpgLayout.setDisable(true);
                    overrideEpgLayout.setSelected(false);
                }
                String filename = layout.getEpgFileName();
                if (filename.isEmpty()) {
                    filename = layout.getName() + ".xml";
                }
                epgFileName.setText(filename);
                int days = layout.getDaysToKeep();
                if (days == -1) {
                    daysToKeep.getSelectionModel().select("All");
                } else {
                    daysToKeep.getSelectionModel().select(days + "");
                }
            } else {
                epgFileName.setDisable(true);
                daysToKeep.setDisable(true);
                epgLayout.setDisable(true);
                overrideEpgLayout.setDisable(true);
                epgFileName.setText("");
                overrideEpgLayout.setSelected(false);
                daysToKeep.getSelectionModel().select("All");
            }
            IPTVBoss.getDatabase().updateLayout(layoutList.getSelectionModel().getSelectedItem());
        });
        // Only persists while output EPG is on. "All" maps to -1 and any other choice is parsed as
        // a number; for example "7" stores 7.
        daysToKeep.setOnAction(e -> {
            if (outputEPG.isSelected()) {
                int days = -1;
                if (!daysToKeep.getSelectionModel().getSelectedItem().equals("All")) {
                    days = Integer.parseInt(daysToKeep.getSelectionModel().getSelectedItem());
                }
                layoutList.getSelectionModel().getSelectedItem().setDaysToKeep(days);
                IPTVBoss.getDatabase().updateLayout(layoutList.getSelectionModel().getSelectedItem());
            }
        });


        Label outputFolderLabel = new Label("Custom Output Folder");
        outputFolder = new TextField();
        outputFolder.setMaxWidth(400);

        setupSaveOnEnter(outputFolder);

        useCustomOutput = new CheckBox("Use Custom Output Folder");
        useCustomOutput.setSelected(false);
        // Turning this on shows the layout's stored directory but does not save the text. Turning
        // it off clears the field and calls saveLayout, which, seeing empty text, stores the
        // working directory plus "/output" as the output directory.
        useCustomOutput.setOnAction(event -> {
            layoutList.getSelectionModel().getSelectedItem().setUseCustomOutputDirectory(useCustomOutput.isSelected());
            IPTVBoss.getDatabase().updateLayout(layoutList.getSelectionModel().getSelectedItem());
            if (useCustomOutput.isSelected()) {
                outputFolder.setDisable(false);
                outputFolder.setText(layoutList.getSelectionModel().getSelectedItem().getOutputDirectory());
            } else {
                outputFolder.setDisable(true);
                outputFolder.setText("");
                saveLayout(layoutList.getSelectionModel().getSelectedItem());
            }
        });

        Label cloudProviderFolderLabel = new Label("Cloud Provider Folder");
        cloudFolder = new TextField();
        cloudFolder.setMaxWidth(400);
        setupSaveOnEnter(cloudFolder);


        // requireNonNull makes a missing image resource fail here at construction rather than
        // later inside Image.
        Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("donate.png")));
        ImageView button = new ImageView(image);

        button.setPreserveRatio(true);

        button.setFitHeight(75);

        // Clicking the donate image opens the vendor web page through the shared webpage helper.
        button.setOnMouseClicked(e -> {
            try {

                URL url = new URL("https://vendor-site.example");
                Utils.openWebpage(url);
            } catch (MalformedURLException e1) {

            }
        });

        donateBox = new HBox(button);
        donateBox.setAlignment(Pos.CENTER);

        links = new Button("View Cloud Links");
        links.setOnAction(event -> new ViewLinksDialog(layoutList.getSelectionModel().getSelectedItem()));

        save = new Button("Save Layout");
        save.setOnAction(event -> saveLayout(layoutList.getSelectionModel().getSelectedItem()));

        open = new Button("Edit Layout");
        open.setOnAction(event -> openLayout(layoutList.getSelectionModel().getSelectedItem()));

        users = new Button("Manage Users");
        users.setOnAction(event -> new ManageLayoutUsers(layoutList.getSelectionModel().getSelectedItem()));

        exportLayoutButton = new Button("Export Channel List");
        exportLayoutButton.setOnAction(e -> Utils.exportLayout(layoutList.getSelectionModel().getSelectedItem()));


        HBox buttons = new HBox(save, open, users, links, exportLayoutButton);
        buttons.setSpacing(25);

        idLabel = new Label("");

        HBox labelBox = new HBox(pnLabel, idLabel);
        labelBox.setSpacing(5);

        VBox nameBox = new VBox(labelBox, name);

        HBox checkBoxes = new HBox(enabled);
        checkBoxes.setSpacing(50);

        VBox syncBoxes = new VBox(cloudSyncEnabled, uploadRawEPG, uploadZippedEPG);
        VBox startingChannelNumberBox = new VBox(startingChannelNumberLabel, startingChannelNumber);
        HBox syncOptionsBox = new HBox(syncBoxes, startingChannelNumberBox);
        syncOptionsBox.setSpacing(25);

        VBox m3uFilenameBox = new VBox(m3uFileNameLabel, m3uFileName);
        VBox m3uSectionLeftBox = new VBox(m3uEnabled, xcEnabled, m3uFilenameBox);


        HBox m3uSectionBox = new HBox(m3uSectionLeftBox, createHorizontalSpacer(), donateBox);
        m3uSectionBox.setSpacing(5);

        VBox override = new VBox(overrideEpgLayout, epgLayout);
        override.setSpacing(5);
        override.setAlignment(Pos.CENTER_LEFT);


        HBox epgSettingsBox = new HBox(override);
        epgSettingsBox.setSpacing(10);
        epgSettingsBox.setAlignment(Pos.CENTER_LEFT);

        VBox epgFileNameBox = new VBox(epgFileNameLabel, epgFileName);
        VBox outputFolderBox = new VBox(outputFolderLabel, outputFolder);
        VBox cloudFolderBox = new VBox(cloudProviderFolderLabel, cloudFolder);

        VBox epgInfoBox = new VBox(outputEPG, epgFileNameBox, daysToKeepBox);
        epgInfoBox.setSpacing(5);

        HBox epgSectionBox = new HBox(epgInfoBox, epgSettingsBox);
        epgSectionBox.setSpacing(25);
        epgSectionBox.setAlignment(Pos.CENTER_LEFT);

        VBox customSectionBox = new VBox(useCustomOutput, outputFolderBox, cloudFolderBox);

        VBox layoutDetails = new VBox(nameBox, checkBoxes, syncOptionsBox, m3uSectionBox, epgSectionBox, customSectionBox, buttons, createVerticlSpacer());
        layoutDetails.setSpacing(15);
        layoutDetails.setPadding(new Insets(10, 10, 10, 10));
        layoutDetails.setFillWidth(true);

        HBox projectContent = new HBox(projectControl, layoutDetails);
        projectContent.setSpacing(25);
        projectContent.setPadding(new Insets(10, 10, 10, 10));


        // The list column takes a quarter of the stage width (never under 150 px) and the details
        // box three quarters. Both follow the stage height.
        projectControl.prefWidthProperty().bind(stage.widthProperty().multiply(0.25));
        projectControl.setMinWidth(150);
        projectControl.prefHeightProperty().bind(stage.heightProperty());

        layoutList.prefHeightProperty().bind(stage.heightProperty());


        layoutDetails.prefHeightProperty().bind(stage.heightProperty());
        layoutDetails.prefWidthProperty().bind(stage.widthProperty().multiply(0.75));
        layoutDetails.setBorder(new Border(new BorderStroke(Color.BLACK,
                BorderStrokeStyle.SOLID, new CornerRadii(10), BorderWidths.DEFAULT)));

        settingsPane = new StackPane(projectContent);

        // Runs once with no selection, so every detail control starts disabled and empty.
        updateComponents();

    }

    /**
     * Opens the EPG override dialog for the selected layout; the button is only enabled for pro
     * members with output EPG on.
     */
    private void updateEpgLayout() {
        new EditEpgOverride(layoutList.getSelectionModel().getSelectedItem());
    }

    /**
     * Pressing Enter in any of these text fields saves the whole form into the selected layout,
     * then returns focus to the same field so editing can continue.
     */
    private void setupSaveOnEnter(TextField textField) {
        textField.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                saveLayout(layoutList.getSelectionModel().getSelectedItem());
                textField.requestFocus();
            }
        });
    }


    /**
     * Region that absorbs spare width in an HBox, pushing the donate image to the right edge.
     */
    private Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Switches to the layout editor through the menu bar. The two queued tasks run on the FX
     * thread after the current event finishes and in queue order: the editor first selects this
     * layout, then rebuilds its group list.
     */
    private void openLayout(Layout selectedItem) {
        IPTVBoss.getBossMenuBar().getLayoutEditorPane(null);
        Platform.runLater(() -> {
            IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().select(selectedItem);
        });
        Platform.runLater(() -> {

            IPTVBoss.getLayoutsEditorPane().updateGroupList();
        });
    }


    /**
     * The selection is copied first because the live selection list can change while layouts are
     * being removed. The list refresh is deferred and passed null, so nothing is reselected
     * afterwards.
     */
    private void removeProject() {
        ArrayList<Layout> layouts = new ArrayList<>(layoutList.getSelectionModel().getSelectedItems());
        for (Layout layout : layouts) {
            IPTVBoss.getLayoutManager().removeLayout(layout);
        }
        Platform.runLater(() -> updateLayoutsListView(null));
    }

    /**
     * Copies the selected layout into the form and sets which controls are usable; with no
     * selection, every detail control is disabled and cleared.
     */
    private void updateComponents() {
        if (layoutList.getSelectionModel().getSelectedItem() != null) {

            name.setDisable(false);
            cloudSyncEnabled.setDisable(false);
            uploadRawEPG.setDisable(false);
            uploadZippedEPG.setDisable(false);
            m3uFileName.setDisable(false);
            if (IPTVBoss.isProMember()) {
                // The export button is only enabled here for pro members; for others it keeps
                // whatever disabled state it had.
                exportLayoutButton.setDisable(false);
            }
            startingChannelNumber.setDisable(false);

            outputEPG.setDisable(false);

            m3uEnabled.setDisable(false);
            xcEnabled.setDisable(false);
            useCustomOutput.setDisable(false);
            cloudFolder.setDisable(false);
            enabled.setDisable(false);

            Layout layout = layoutList.getSelectionModel().getSelectedItem();
            links.setDisable(false);
            // Cloud links are only offered when the layout has M3U output turned on.
            if (!layout.isM3UEnabled()) {
                links.setDisable(true);
            }


            save.setDisable(false);
            open.setDisable(false);
            users.setDisable(false);
            // Managing users only makes sense with more than one user, so the button stays
            // disabled at one or none.
            if (IPTVBoss.getSourceManager().getUsers().size() <= 1) {
                users.setDisable(true);
            }
            name.setText(layout.getName());
            enabled.setSelected(layout.isEnabled());
            cloudSyncEnabled.setSelected(layout.isCloudSyncEnabled());
            uploadRawEPG.setSelected(layout.isUploadRawEPG());
            uploadZippedEPG.setSelected(layout.isUploadZippedEPG());
            m3uEnabled.setSelected(layout.isM3UEnabled());
            xcEnabled.setSelected(layout.isXCEnabled());
            m3uFileName.setText(layout.getM3uFileName());
            // This text is overwritten below when output EPG is on, and cleared when it is off.
            epgFileName.setText(layout.getEpgFileName());
            cloudFolder.setText(layout.getCloudFolder());
            idLabel.setText("(ID = " + layout.getLayoutId() + ")");
            useCustomOutput.setSelected(layout.isUseCustomOutputDirectory());
            startingChannelNumber.setText("" + layout.getStartingChannelNumber());
            if (useCustomOutput.isSelected()) {
                outputFolder.setDisable(false);
                outputFolder.setText(layout.getOutputDirectory());
            } else {
                outputFolder.setDisable(true);
                outputFolder.setText("");
            }

            outputEPG.setSelected(layout.isOutputLayoutEpg());
            if (outputEPG.isSelected()) {
                epgFileName.setDisable(false);
                daysToKeep.setDisable(false);
                if (IPTVBoss.isProMember()) {
                    epgLayout.setDisable(false);
                    overrideEpgLayout.setDisable(false);
                    overrideEpgLayout.setSelected(layout.isEpgOverride());
                } else {
                    epgLayout.setDisable(true);
                    overrideEpgLayout.setDisable(true);
                    overrideEpgLayout.setSelected(false);
                }
                String filename = layout.getEpgFileName();
                // An empty stored EPG filename is shown as the layout name plus ".xml"; for
                // example a layout named "Sports" shows "Sports.xml".
                if (filename.isEmpty()) {
                    filename = layout.getName() + ".xml";
                }
                epgFileName.setText(filename);
                int days = layout.getDaysToKeep();
                if (days == -1) {
                    daysToKeep.getSelectionModel().select("All");
                } else {
                    daysToKeep.getSelectionModel().select(days + "");
                }
            } else {
                epgFileName.setDisable(true);
                daysToKeep.setDisable(true);
                epgLayout.setDisable(true);
                overrideEpgLayout.setDisable(true);
                epgFileName.setText("");
                overrideEpgLayout.setSelected(false);
                daysToKeep.getSelectionModel().select("All");
            }

        } else {
            name.setDisable(true);
            enabled.setDisable(true);
            cloudSyncEnabled.setDisable(true);
            startingChannelNumber.setDisable(true);
            uploadRawEPG.setDisable(true);
            uploadZippedEPG.setDisable(true);
            outputEPG.setDisable(true);
            daysToKeep.setDisable(true);
            epgLayout.setDisable(true);
            overrideEpgLayout.setDisable(true);
            m3uFileName.setDisable(true);
            epgFileName.setDisable(true);
            m3uEnabled.setDisable(true);
            xcEnabled.setDisable(true);
            useCustomOutput.setDisable(true);
            outputFolder.setDisable(true);
            cloudFolder.setDisable(true);
            links.setDisable(true);
            save.setDisable(true);
            open.setDisable(true);
            users.setDisable(true);
            exportLayoutButton.setDisable(true);

            name.setText("");
            enabled.setSelected(false);
            cloudSyncEnabled.setSelected(false);
            uploadRawEPG.setSelected(false);
            uploadZippedEPG.setSelected(false);
            m3uFileName.setText("");
            epgFileName.setText("");
            cloudFolder.setText("");
            outputFolder.setText("");
            idLabel.setText("()");
            startingChannelNumber.setText("");
            useCustomOutput.setSelected(false);
            outputEPG.setSelected(false);

        }

    }

    /**
     * Re-applies the pro lock or unlock labels and donate box visibility every time the pane is
     * fetched, so a change in membership shows the next time the panel is displayed.
     */
    public StackPane getStackPane() {

        if (IPTVBoss.isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
        return settingsPane;
    }

    /**
     * Clears the selection and rebinds the list to the manager's current layouts, then reselects
     * each given layout. Because selection is multiple, these selections add up. Cells are
     * refreshed so changed names and flags redraw, and the form is then filled from the new
     * selection. Passing null leaves nothing selected.
     */
    public void updateLayoutsListView(ArrayList<Layout> layouts) {
        layoutList.getSelectionModel().clearSelection();
        layoutList.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (layouts != null) {
            for (Layout layout : layouts) {
                layoutList.getSelectionModel().select(layout);
            }
        }

        layoutList.refresh();
        updateComponents();
    }

    /**
     * Region that takes spare height at the bottom of the details box, keeping the controls packed
     * at the top.
     */
    private Node createVerticlSpacer() {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Cells are redrawn at once, while refilling the form is queued to run later on the FX thread.
     */
    public void update() {
        layoutList.refresh();

        Runnable run = this::updateComponents;
        Platform.runLater(run);

    }

    /**
     * Copies every form field into the layout, normalizes the two folders and persists it, then
     * queues a list reload that reselects this layout. Output EPG, days to keep and EPG override
     * are not copied here, since their own handlers persist them. Null does nothing. The starting
     * channel field must hold an integer: Integer.parseInt throws otherwise, and that happens
     * before the layout is written to the database.
     */
    public void saveLayout(Layout layout) {
        if (layout != null) {
            layout.setName(name.getText());
            layout.setEnabled(enabled.isSelected());
            layout.setCloudSyncEnabled(cloudSyncEnabled.isSelected());
            layout.setUploadRawEPG(uploadRawEPG.isSelected());
            layout.setUploadZippedEPG(uploadZippedEPG.isSelected());
            layout.setM3uFileName(m3uFileName.getText());
            layout.setEpgFileName(epgFileName.getText());
            String cloudFolderString = cloudFolder.getText();


            layout.setStartingChannelNumber(Integer.parseInt(startingChannelNumber.getText()));
            layout.setM3UEnabled(m3uEnabled.isSelected());
            layout.setXCEnabled(xcEnabled.isSelected());
            // Cloud folder is stored with a leading and trailing slash
            if (cloudFolderString.length() > 0) {
                // last is taken before any slash is prepended, so it is the user's own final
                // character.
                String startingChar = cloudFolderString.charAt(0) + "";
                String last = cloudFolderString.charAt(cloudFolderString.length() - 1) + "";
                if (!startingChar.equalsIgnoreCase("/")) {
                    cloudFolderString = "/" + cloudFolderString;
                }
                // A lone "/" is left as is rather than becoming "//". For example, "movies"
                // becomes "/movies/" and "/" stays "/".
                if (cloudFolderString.length() > 1) {
                    if (!last.equalsIgnoreCase("/")) {
                        cloudFolderString = cloudFolderString + "/";
                    }
                }
                layout.setCloudFolder(cloudFolderString);
            } else {
                layout.setCloudFolder("/");
            }
            String outputFolderString = outputFolder.getText();
            if (outputFolderString.length() > 0) {

                // Backslashes become forward slashes and a trailing slash is added; for example
                // "C:\out" becomes "C:/out/".
                outputFolderString = outputFolderString.replaceAll("\\\\", "/");

                String last = outputFolderString.charAt(outputFolderString.length() - 1) + "";

                if (outputFolderString.length() > 1) {
                    if (!last.equalsIgnoreCase("/")) {
                        outputFolderString = outputFolderString + "/";
                    }
                }

                layout.setOutputDirectory(outputFolderString);
            } else {
                // An empty field falls back to the "output" folder under the working directory.
                layout.setOutputDirectory(System.getProperty("user.dir") + "/output");
            }

            layout.setUseCustomOutputDirectory(useCustomOutput.isSelected());
            IPTVBoss.getDatabase().updateLayout(layout);
            Platform.runLater(() -> updateLayoutsListView(new ArrayList<>(Collections.singletonList(layout))));
        }
    }

    /**
     * Stores each layout's position in the current list order as its order and persists it.
     * indexOf finds the first equal item, so each position costs a scan of the list.
     */
    public void saveLayoutsOrder() {
        for (Layout layout : layoutList.getItems()) {
            layout.setOrder(layoutList.getItems().indexOf(layout));
            IPTVBoss.getDatabase().updateLayout(layout);
        }
    }

    /**
     * Returns the single selected layout (the most recent one under multiple selection), or null
     * when nothing is selected.
     */
    public Layout getSelectedLayout() {
        return layoutList.getSelectionModel().getSelectedItem();
    }

    /**
     * Restores the plain labels and hides and disables the donate image.
     */
    public void unlockPro() {
        exportLayoutButton.setText("Export Channel List");
        epgLayout.setText("EPG Layout Override");
        overrideEpgLayout.setText("Override EPG Layout Settings");
        donateBox.setDisable(true);
        donateBox.setVisible(false);
    }

    /**
     * Prefixes the pro-only controls' labels with a lock marker and shows the donate image; this
     * changes labels only, while enabling is handled in updateComponents.
     */
    public void lockPro() {
        exportLayoutButton.setText("\uD83D\uDD12 Export Channel List");
        epgLayout.setText("\uD83D\uDD12 EPG Layout Override");
        overrideEpgLayout.setText("\uD83D\uDD12 Override EPG Layout Settings");
        donateBox.setDisable(false);
        donateBox.setVisible(true);
    }


}
