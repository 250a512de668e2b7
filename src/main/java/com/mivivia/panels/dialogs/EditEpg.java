/*
 * Builds and runs a modal JavaFX dialog that adds a new EPG source or edits an existing one,
 * including its name, link or file, time offset, days to keep, colours, sync flags, logo template
 * and the layout of title and description parts. The constructor lays out every control, prefills
 * them from the passed source, then blocks in showAndWait. The OK handler either changes the
 * passed EpgSource in place or asks the database for a new one. The layout editor has three
 * ListViews that take drops from draggable Text chips, one chip per EpgComponent, and the chips
 * and lists share a custom DataFormat. validate and isValid style the text fields and can block OK
 * until the required fields hold text.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.enums.EpgComponent;
import com.mivivia.epg.enums.EpgSections;
import com.mivivia.panels.listcells.EpgComponentCell;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;

public class EditEpg {
    /**
     * The source passed to the constructor. In edit mode it is changed in place and is the object
     * returned on OK. It may be null when adding.
     */
    private final EpgSource epgSource;

    /**
     * edit true means the OK result updates source in place and then syncs it. With edit false, a
     * non-null source only prefills the name, link and auto-sync, and OK creates a new source
     * through the database. Everything runs inside the constructor, because showAndWait blocks
     * until the dialog closes.
     */
    public EditEpg(EpgSource source, boolean edit) {
        epgSource = source;
        Dialog<EpgSource> dialog = new Dialog<>();

        // The import-channel dialog's stage is the owner only while that dialog exists; otherwise
        // the dialog has no owner.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        // Every input event of any kind on the dialog pane restarts the app-wide transition from
        // IPTVBoss.getTransition().
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());

        dialog.setTitle("Add EPG Source");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.setResizable(true);

        StackPane mainContent = new StackPane();
        Label alreadyInUse = new Label("***Already in Use");
        alreadyInUse.setTextFill(Color.RED);
        alreadyInUse.setVisible(false);

        Label epgNameLabel = new Label("NAME");
        TextField epgName = new TextField();
        epgName.setMaxWidth(230);
        HBox nameBox = new HBox(epgNameLabel, alreadyInUse);
        nameBox.setSpacing(3);
        VBox epgNameVBox = new VBox(nameBox, epgName);
        epgNameVBox.setMinWidth(230);

        Label daysToKeepLabel = new Label("DAYS TO KEEP");
        HBox daysToKeepLabelBox = new HBox(daysToKeepLabel);
        ComboBox<String> daysToKeep = new ComboBox<>();
        VBox daysToKeepBox = new VBox(daysToKeepLabelBox, daysToKeep);
        ArrayList<String> dayValues = new ArrayList<>();
        dayValues.add("All");
        // The list is "All" plus "1" to "14", 15 entries. On OK, "All" is saved as -1 and any
        // other entry is parsed as an int.
        for (int i = 1; i <= 14; i++) {
            dayValues.add("" + i);
        }
        daysToKeep.setItems(FXCollections.observableList(dayValues));
        daysToKeep.getSelectionModel().select("All");


        Label offsetLabel = new Label("EPG OFFSET");
        HBox offsetLabelBox = new HBox(offsetLabel);
        ComboBox<Double> offset = new ComboBox<>();
        VBox offsetBox = new VBox(offsetLabelBox, offset);
        ArrayList<Double> values = new ArrayList<>();
        // i runs from -24 to 24 and is halved, so there are 49 offsets from -12.0 to 12.0 in 0.5
        // steps, for example -24 to -12.0 and 3 to 1.5. Selecting 0.0 works because Double
        // compares by value.
        for (int i = -24; i <= 24; i++) {
            double newValue = i * .5;
            values.add(newValue);
        }
        offset.setItems(FXCollections.observableList(values));
        offset.getSelectionModel().select(0.0);

        Label epgLinkLabel = new Label("EPG LINK/FILE LOCATION");
        epgLinkLabel.setMinWidth(600);
        TextField epgLink = new TextField();
        epgLink.setMinWidth(600);
        // The link field is re-validated on every keystroke, so its error style follows the text
        // as the user types.
        epgLink.textProperty().addListener((observable, oldValue, newValue) -> validate(epgLink));

        FileChooser chooser = new FileChooser();
        chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("XML Files", "*.xml", "*.xmltv", "*.gz"));
        Button browse = new Button("Browse");
        browse.setOnAction(e1 -> {
            // Both Browse buttons read and write the same slot 0 of the shared last-location
            // array, so each chooser opens where the last chosen file was. The slot is assumed to
            // be non-null.
            if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
                chooser.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
            }

            File file = chooser.showOpenDialog(IPTVBoss.getStage());

            if (file != null) {
                epgLink.setText(file.getAbsolutePath());
                IPTVBoss.getLastFileLocation()[0] = file.getParent();
            }
        });
        HBox SourceLinkpart2 = new HBox(epgLink, browse);
        SourceLinkpart2.minWidth(650);
        VBox epgLinkBox = new VBox(epgLinkLabel, SourceLinkpart2);

        Label boxLabel = new Label("SOURCE");

        ComboBox<String> sources = new ComboBox<>();
        ArrayList<String> sourcesList = new ArrayList<>();
        sourcesList.add("Custom");
        sourcesList.addAll(IPTVBoss.getEpgManger().getProvidedSources().keySet());
        sources.setItems(FXCollections.observableList(sourcesList));
        // Choosing "Custom" clears and unlocks the name and link fields. Choosing a provided
        // source puts its key in the name field, locks it, and clears and disables the link and
        // Browse. The listener fires only when the value changes, so selecting "Custom" again
        // while it is already selected does not clear what was prefilled.
        sources.valueProperty().addListener((observableValue, oldSelected, newSelected) -> {
            if (newSelected != null) {
                if (newSelected.equalsIgnoreCase("Custom")) {
                    epgName.clear();
                    epgName.setEditable(true);
                    epgLink.clear();
                    epgLink.setDisable(false);
                    epgLink.setEditable(true);
                    browse.setDisable(false);
                } else {
                    epgName.clear();
                    epgName.setText(newSelected);
                    epgName.setEditable(false);
                    epgLink.clear();
                    epgLink.setEditable(false);
                    epgLink.setDisable(true);
                    browse.setDisable(true);
                }
            }
        });

        // Selecting "Custom" before the edit prefill means that a later select("Custom") in edit
        // mode changes nothing, so the link text set afterward survives.
        sources.getSelectionModel().select("Custom");

        VBox sourcesBox = new VBox(boxLabel, sources);

        HBox epgNameBox = new HBox(sourcesBox, epgNameVBox, offsetBox, daysToKeepBox);
        epgNameBox.setSpacing(25);

        Label epgColorLabel = new Label("Epg Color (Light/Dark)");
        ColorPicker colorPicker = new ColorPicker(Color.valueOf("#0000FF"));
        ColorPicker colorPickerDark = new ColorPicker(Color.valueOf("#00FFFF"));
        HBox colorPickerBox = new HBox(epgColorLabel, colorPicker, colorPickerDark);
        colorPickerBox.setSpacing(5);
        colorPickerBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox autoSync = new CheckBox("Automatically Sync EPG on GUI Start");
        autoSync.setSelected(false);

        Label templateLocationLabel = new Label("Template Location");
        templateLocationLabel.setMinWidth(600);
        TextField templateLocation = new TextField();
        templateLocation.setMinWidth(600);
        FileChooser chooser2 = new FileChooser();
        chooser2.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Template Files", "*.m3u", "*.csv"));
        Button browse2 = new Button("Browse");
        browse2.setOnAction(e1 -> {
            if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
                chooser2.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
            }

            File file = chooser2.showOpenDialog(IPTVBoss.getStage());

            if (file != null) {
                templateLocation.setText(file.getAbsolutePath());
                IPTVBoss.getLastFileLocation()[0] = file.getParent();
            }
        });

        HBox templateLocationHBox = new HBox(templateLocation, browse2);
        templateLocationHBox.minWidth(650);
        VBox templateLocationBox = new VBox(templateLocationLabel, templateLocationHBox);

        CheckBox useLogoTemplate = new CheckBox("Use Logo Template File");
        useLogoTemplate.setSelected(false);
        // The checkbox only toggles the template box when it is clicked. Calling setSelected in
        // code does not run this handler.
        useLogoTemplate.setOnAction(e ->
                templateLocationBox.setDisable(!useLogoTemplate.isSelected()));

        // For non-pro users the template checkbox is locked and unticked, and its label gets a
        // marker prefix, so the template path stays whatever the field holds.
        if (IPTVBoss.isProMember()) {
            useLogoTemplate.setDisable(false);
        } else {
            useLogoTemplate.setDisable(true);
            useLogoTemplate.setText("\uD83D\uDD12 Use Logo Template File");
            templateLocationBox.setDisable(true);
            useLogoTemplate.setSelected(false);
        }

        CheckBox autoMap = new CheckBox("Automatically Map EPG to Source on First Sync");
        autoMap.setSelected(false);

        Label epgLayoutLabel = new Label("EPG LAYOUT");
        HBox epgLayoutLabelBox = new HBox(epgLayoutLabel);
        epgLayoutLabelBox.setAlignment(Pos.CENTER);

        Label titleLabel = new Label("Title");
        ListView<EpgComponent> title = new ListView<>();
        setupListView(title);
        VBox titleBox = new VBox(titleLabel, title);

        Label descriptionLabel = new Label("Description");
        ListView<EpgComponent> description = new ListView<>();
        setupListView(description);
        VBox descriptionBox = new VBox(descriptionLabel, description);

        Label toRemoveLabel = new Label("Remove Components");
        ListView<EpgComponent> toRemove = new ListView<>();
        setupListView(toRemove);
        VBox toRemoveBox = new VBox(toRemoveLabel, toRemove);

        if (edit) {
            // A name that is a key among the provided sources restores that selection, which locks
            // the fields and leaves the link empty. Any other name is treated as Custom. A URL
            // containing the fixed provider prefix is shown as an empty link instead of the stored
            // value.
            if (IPTVBoss.getEpgManger().getProvidedSources().get(epgSource.getName()) != null) {
                sources.getSelectionModel().select(epgSource.getName());
                epgLink.setText("");
            } else {
                sources.getSelectionModel().select("Custom");
                if (epgSource.getUrl().contains("http://epg-provider.example/")) {
                    epgLink.setText("");
                } else {
                    epgLink.setText(epgSource.getUrl());
                }
            }

            // A stored daysToKeep of -1 maps back to "All". Any other value is matched as its
            // decimal string, for example 7 selects "7".
            offset.getSelectionModel().select(epgSource.getOffset());
            int days = epgSource.getDaysToKeep();
            if (days == -1) {
                daysToKeep.getSelectionModel().select("All");
            } else {
                daysToKeep.getSelectionModel().select("" + days);
            }

            // The auto-map option exists only when adding, because the add path passes it to the
            // manager after the dialog closes.
            autoMap.setVisible(false);
            dialog.setTitle("EPG Source Settings");
            epgName.setText(epgSource.getName());
            autoSync.setSelected(epgSource.syncOnStart());
            colorPicker.setValue(Color.valueOf(epgSource.getColor()));
            colorPickerDark.setValue(Color.valueOf(epgSource.getColorDark()));
            // Template settings are restored only for pro members, which matches the locked
            // controls that non-pro users see.
            if (IPTVBoss.isProMember()) {
                useLogoTemplate.setSelected(epgSource.isUseLogoTemplate());
                templateLocation.setText(epgSource.getTemplateLocation());
            }
        } else if (epgSource != null) {
            sources.getSelectionModel().select("Custom");
            epgLink.setText(epgSource.getUrl());
            dialog.setTitle("EPG Source Settings");
            epgName.setText(epgSource.getName());
            autoSync.setSelected(epgSource.syncOnStart());
        }

        HBox layoutEditor = new HBox(titleBox, descriptionBox, toRemoveBox);
        layoutEditor.setSpacing(10);
        layoutEditor.setAlignment(Pos.CENTER);

        // Each chip's text is the constant's toString, and setupComponent turns it back with
        // EpgComponent.valueOf. A drag works only if toString returns the constant's name;
        // otherwise valueOf throws.
        Text titleComp = new Text(EpgComponent.TITLE.toString());
        setupComponent(titleComp);

        Text subtitle = new Text(EpgComponent.SUBTITLE.toString());
        setupComponent(subtitle);

        Text subtitleSports = new Text(EpgComponent.SUBTITLE_SPORTS.toString());
        setupComponent(subtitleSports);

        Text subtitleNonSports = new Text(EpgComponent.SUBTITLE_NONSPORTS.toString());
        setupComponent(subtitleNonSports);

        Text descriptionComp = new Text(EpgComponent.DESCRIPTION.toString());
        setupComponent(descriptionComp);

        Text category = new Text(EpgComponent.CATEGORY.toString());
        setupComponent(category);

        Text newTag = new Text(EpgComponent.NEW_TAG.toString());
        setupComponent(newTag);

        Text rating = new Text(EpgComponent.RATING.toString());
        setupComponent(rating);

        Text credits = new Text(EpgComponent.CREDITS.toString());
        setupComponent(credits);

        Text audio = new Text(EpgComponent.AUDIO.toString());
        setupComponent(audio);

        Text episodeNum = new Text(EpgComponent.EPISODE_NUMBER.toString());
        setupComponent(episodeNum);

        Text previously = new Text(EpgComponent.PREVIOUSLY_SHOWN.toString());
        setupComponent(previously);

        Text date = new Text(EpgComponent.DATE.toString());
        setupComponent(date);

        Text length = new Text(EpgComponent.LENGTH.toString());
        setupComponent(length);

        Text video = new Text(EpgComponent.VIDEO.toString());
        setupComponent(video);

        Text icon = new Text(EpgComponent.ICON.toString());
        setupComponent(icon);

        Text language = new Text(EpgComponent.LANGUAGE.toString());
        setupComponent(language);

        Text subtitles = new Text(EpgComponent.SUBTITLES_TYPE.toString());
        setupComponent(subtitles);

        Text newline = new Text(EpgComponent.NEXT_LINE.toString());
        setupComponent(newline);

        Text pipe = new Text(EpgComponent.PIPE.toString());
        setupComponent(pipe);

        Text hyphen = new Text(EpgComponent.HYPHEN.toString());
        setupComponent(hyphen);

        Text comma = new Text(EpgComponent.COMMA.toString());
        setupComponent(comma);

        Text colon = new Text(EpgComponent.COLON.toString());
        setupComponent(colon);

        Text semicolon = new Text(EpgComponent.SEMICOLON.toString());
        setupComponent(semicolon);

        Text openbracket = new Text(EpgComponent.OPENBRACKET.toString());
        setupComponent(openbracket);

        Text closebracket = new Text(EpgComponent.CLOSEBRACKET.toString());
        setupComponent(closebracket);

        HBox componentList = new HBox(titleComp, subtitle, newTag, subtitleSports, subtitleNonSports, newline);
        componentList.setSpacing(20);
        componentList.setAlignment(Pos.CENTER);

        HBox componentList2 = new HBox(descriptionComp, category, rating, credits, video, audio, episodeNum);
        componentList2.setSpacing(20);
        componentList2.setAlignment(Pos.CENTER);

        HBox componentList3 = new HBox(previously, date, length, icon, language, subtitles);
        componentList3.setSpacing(20);
        componentList3.setAlignment(Pos.CENTER);

        HBox componentList4 = new HBox(pipe, hyphen, comma, colon, semicolon, openbracket, closebracket);
        componentList4.setSpacing(20);
        componentList4.setAlignment(Pos.CENTER);

        VBox componentsListBox = new VBox(componentList, componentList2, componentList3, componentList4);
        componentsListBox.setSpacing(10);
        componentsListBox.setPadding(new Insets(10, 10, 10, 10));


        // These three lists define the built-in "Default" layout: the title and description parts
        // in order, plus the parts to remove.
        ArrayList<EpgComponent> titleComponents = new ArrayList<>();
        titleComponents.add(EpgComponent.TITLE);
        titleComponents.add(EpgComponent.NEW_TAG);
        titleComponents.add(EpgComponent.NEXT_LINE);
        titleComponents.add(EpgComponent.SUBTITLE_SPORTS);

        ArrayList<EpgComponent> descriptionComponents = new ArrayList<>();
        descriptionComponents.add(EpgComponent.SUBTITLE_NONSPORTS);
        descriptionComponents.add(EpgComponent.NEXT_LINE);
        descriptionComponents.add(EpgComponent.DESCRIPTION);

        ArrayList<EpgComponent> tRemove = new ArrayList<>();
        tRemove.add(EpgComponent.DATE);
        tRemove.add(EpgComponent.SUBTITLE);
        tRemove.add(EpgComponent.AUDIO);
        tRemove.add(EpgComponent.CREDITS);
        tRemove.add(EpgComponent.PREVIOUSLY_SHOWN);
        tRemove.add(EpgComponent.RATING);
        tRemove.add(EpgComponent.LANGUAGE);
        tRemove.add(EpgComponent.ICON);
        tRemove.add(EpgComponent.SUBTITLES_TYPE);
        tRemove.add(EpgComponent.LENGTH);
        tRemove.add(EpgComponent.VIDEO);
        tRemove.add(EpgComponent.EPISODE_NUMBER);

        ComboBox<EpgSource> epgs = new ComboBox<>();
        // This placeholder source only carries the default layout for the "Copy Layout From" box.
        // It is never saved by this class.
        EpgSource defaultLayout = new EpgSource(-999, "Default", "", false, "noNeed", titleComponents, descriptionComponents,
                tRemove, 0, false, "", 0, false, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "");
        ArrayList<EpgSource> epgSources = new ArrayList<>();
        epgSources.add(defaultLayout);
        // The copy box lists the default layout first, then every managed source except any named
        // "dummy" in any letter case.
        for (EpgSource sourceToAdd : IPTVBoss.getEpgManger().getEpgSources()) {
            if (!sourceToAdd.getName().equalsIgnoreCase("dummy")) {
                epgSources.add(sourceToAdd);
            }
        }
        epgs.setItems(FXCollections.observableList(epgSources));
        // Picking an entry loads its three component lists into the editors.
        // FXCollections.observableList wraps the list that getComponents returns, and the OK
        // handler copies the current items before saving.
        epgs.setOnAction(e -> {
            EpgSource epgSource = epgs.getSelectionModel().getSelectedItem();
            if (epgSource != null) {
                title.setItems(FXCollections.observableList(epgSource.getComponents(EpgSections.TITLE)));
                description.setItems(FXCollections.observableList(epgSource.getComponents(EpgSections.DESCRIPTION)));
                toRemove.setItems(FXCollections.observableList(epgSource.getComponents(EpgSections.TO_REMOVE)));
            }
        });

        // The layout selection is deferred to the FX thread queue so the lists fill after
        // construction. Edit mode picks the edited source, which shows its current layout; add
        // mode picks the default.
        Platform.runLater(() -> {
            if (edit) {
                epgs.getSelectionModel().select(source);
            } else {
                epgs.getSelectionModel().select(defaultLayout);
            }
        });

        Label copyLayout = new Label("Copy Layout From");
        HBox copyLayoutBox = new HBox(copyLayout, epgs);
        copyLayoutBox.setAlignment(Pos.CENTER);
        copyLayoutBox.setSpacing(5);

        HBox autoCheckboxes = new HBox(autoSync, autoMap);
        autoCheckboxes.setSpacing(25);

        VBox box = new VBox(epgNameBox, epgLinkBox, colorPickerBox, autoCheckboxes, useLogoTemplate,
                templateLocationBox, epgLayoutLabelBox, layoutEditor, componentsListBox, copyLayoutBox);
        box.setSpacing(10);

        mainContent.getChildren().add(box);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        dialog.getDialogPane().setContent(mainContent);

        // Focus is requested later because the name field can take focus only once the dialog is
        // showing.
        Platform.runLater(epgName::requestFocus);

        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // The items are copied into new lists, so the saved layout no longer shares a list
                // with the ListViews.
                ArrayList<EpgComponent> titleOneArray = new ArrayList<>(title.getItems());
                ArrayList<EpgComponent> descriptionOneArray = new ArrayList<>(description.getItems());
                ArrayList<EpgComponent> toRemoveArray = new ArrayList<>(toRemove.getItems());
                // A source is always selected at this point, because "Custom" is selected during
                // construction.
                boolean custom = sources.getSelectionModel().getSelectedItem().equalsIgnoreCase("custom");
                int days1 = -1;
                if (!daysToKeep.getSelectionModel().getSelectedItem().equals("All")) {
                    days1 = Integer.parseInt(daysToKeep.getSelectionModel().getSelectedItem());
                }

                // Edit mode writes every field onto the existing object and returns that same
                // instance, so the caller and the managers see the change through it.
                if (edit) {
                    epgSource.setName(epgName.getText());
                    epgSource.setUrl(epgLink.getText());
                    epgSource.setSyncOnStart(autoSync.isSelected());
                    epgSource.updateEpgLayout(EpgSections.TITLE, titleOneArray);
                    epgSource.updateEpgLayout(EpgSections.DESCRIPTION, descriptionOneArray);
                    epgSource.updateEpgLayout(EpgSections.TO_REMOVE, toRemoveArray);
                    epgSource.setCustom(custom);
                    epgSource.setOffset(offset.getSelectionModel().getSelectedItem());
                    epgSource.setColor(colorPicker.getValue().toString());
                    epgSource.setColorDark(colorPickerDark.getValue().toString());
                    epgSource.setDaysToKeep(days1);
                    epgSource.setUseLogoTemplate(useLogoTemplate.isSelected());
                    epgSource.setTemplateLocation(templateLocation.getText());
                    return source;
                } else {
                    // Add mode converts each component list to its string form and lets the
                    // database create and return the new EpgSource. That object then becomes the
                    // dialog result.
                    return IPTVBoss.getDatabase().addNewEpgSource(epgName.getText(), epgLink.getText(), "",
                            autoSync.isSelected(), IPTVBoss.getEpgManger().getStringEpgComponents(titleOneArray),
                            IPTVBoss.getEpgManger().getStringEpgComponents(descriptionOneArray),
                            IPTVBoss.getEpgManger().getStringEpgComponents(toRemoveArray),
                            -1, custom, "", offset.getSelectionModel().getSelectedItem(),
                            colorPicker.getValue().toString(),
                            colorPickerDark.getValue().toString(),
                            days1,
                            useLogoTemplate.isSelected(), templateLocation.getText());
                }
            }
            // Cancel or closing the window gives null, so the Optional below is empty and nothing
            // is saved.
            return null;
        });

        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // The filter runs before the dialog handles OK. Consuming the event when isValid reports
        // bad input keeps the dialog open and skips the result converter.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (isValid(sources, epgName, epgLink)) {
                ae.consume();
            }
        });

        // Non-pro users can see the layout editor but cannot change it. The layout that was loaded
        // into the lists is still saved on OK.
        if (!IPTVBoss.isProMember()) {
            epgLayoutLabel.setText("🔒 EPG LAYOUT");
            layoutEditor.setDisable(true);
            componentsListBox.setDisable(true);
            copyLayoutBox.setDisable(true);
        }

        // showAndWait blocks here until the user closes the dialog. The result converter has run
        // by the time it returns.
        Optional<EpgSource> result = dialog.showAndWait();

        result.ifPresent(newSource -> {
            if (edit) {
                // The edit path saves the source to the database and re-syncs it inside the
                // ProgressWait task, which gets a title and an error text. The list and pane
                // refresh is posted back to the FX thread with Platform.runLater.
                Runnable runnable = () -> {
                    IPTVBoss.getDatabase().updateEpgSource(newSource);
                    newSource.sync();
                    Platform.runLater(() -> {
                        IPTVBoss.getSourceGUIPane().updateEpgListView(newSource);
                        IPTVBoss.getSourceGUIPane().update();
                    });
                };
                new ProgressWait(null, runnable, "Updating Epg: " + newSource.getName(),
                        "Error Updating EPG");

            } else {
                // A new source is handed to the EPG manager together with the auto-map choice,
                // which is visible only in add mode.
                IPTVBoss.getEpgManger().addEpgSource(newSource, autoMap.isSelected());
            }
        });
    }

    /**
     * A field holding only whitespace counts as empty. An empty field gets the "error" style class
     * once and returns false; any text removes every "error" entry and returns true.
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

    // Returns true when the input is invalid, so the OK action gets consumed.
    private boolean isValid(ComboBox<String> sourceType, TextField epgName, TextField epgLink) {
        // The name is always checked. The link is checked only for Custom, because provided
        // sources keep an empty, disabled link. Both validate calls run, so both fields get their
        // error styling at the same time.
        boolean result = validate(epgName);

        if (sourceType.getSelectionModel().getSelectedItem().equalsIgnoreCase("Custom")) {
            if (!validate(epgLink)) {
                result = false;
            }
        }

        return !result;
    }


    /**
     * Sets up one of the three layout lists as a drop target for component chips. A right click
     * removes the selected entry.
     */
    private void setupListView(ListView<EpgComponent> listView) {
        listView.setCellFactory(param -> new EpgComponentCell());
        listView.setMaxWidth(200);
        listView.setMaxHeight(275);

        // Chips and lists look up the same MIME name, so drag data written by setupComponent is
        // found here.
        DataFormat epgComponents = DataFormat.lookupMimeType("EpgComponents");

        listView.setOnDragOver(event -> {
            // Drops are accepted only from another node, into an empty or a filled list.
            if (event.getGestureSource() != listView) {
                if (event.getDragboard().getContent(epgComponents) != null) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
            }
            event.consume();
        });

        listView.setOnDragEntered(event -> {
            if (event.getGestureSource() != listView) {
                if (event.getDragboard().getContent(epgComponents) != null) {
                    // Dimming marks a valid drop target while a component drag hovers over the
                    // list.
                    listView.setOpacity(0.3);
                }
            }
        });

        // Exit restores full opacity whenever the dragged data has the component format.
        listView.setOnDragExited(event -> {
            if (event.getGestureSource() != listView) {
                if (event.getDragboard().getContent(epgComponents) != null) {
                    listView.setOpacity(1);
                }
            }
        });

        listView.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;

            if (db.getContent(epgComponents) != null) {
                ObservableList<EpgComponent> items = listView.getItems();

                ArrayList<EpgComponent> compsToAdd;
                try {
                    // The payload is cast to the list type that setupComponent stores. If the cast
                    // or the read fails, the error is reported and the handler returns without
                    // marking the drop complete.
                    compsToAdd = (ArrayList<EpgComponent>) db.getContent(epgComponents);
                } catch (Exception ex) {
                    IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", ex);
                    return;
                }

                // An empty list takes the dropped list as its new backing list. A filled list
                // appends only parts it does not hold yet, except NEXT_LINE, which may repeat. For
                // example, [TITLE, NEXT_LINE] plus a dropped TITLE is unchanged, while a dropped
                // NEXT_LINE gives [TITLE, NEXT_LINE, NEXT_LINE].
                if (items.isEmpty()) {
                    listView.setItems(FXCollections.observableList(compsToAdd));
                } else {
                    for (EpgComponent comp : compsToAdd) {
                        if (!listView.getItems().contains(comp) || comp.equals(EpgComponent.NEXT_LINE)) {
                            listView.getItems().add(comp);
                        }
                    }
                }

                // The list is refreshed so the custom cells redraw, and the selection is cleared
                // so a following right click removes nothing by accident.
                listView.refresh();
                listView.getSelectionModel().clearSelection();

                success = true;
            }
            event.setDropCompleted(success);
        });

        listView.setOnDragDone(Event::consume);

        //Mouse click event
        listView.setOnMouseClicked(event -> {
            // Only the secondary button removes, and it removes the selected row. Index -1 means
            // nothing is selected, so nothing is removed.
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                event.consume();
                int index = listView.getSelectionModel().getSelectedIndex();
                if (index >= 0) {
                    listView.getItems().remove(index);
                }
                listView.refresh();
                listView.getSelectionModel().clearSelection();
            }
        });
    }

    /**
     * Turns a Text into a draggable chip for one EpgComponent. The "defaulttext" id is the hook
     * for styling from the stylesheet.
     */
    private void setupComponent(Text title) {
        title.setId("defaulttext");

        DataFormat epgComponents = DataFormat.lookupMimeType("EpgComponents");
        DataFormat listView = DataFormat.lookupMimeType("ListView");

        // Each drag carries a one-element list under the components format, which the lists read,
        // and the Text's toString under a second format. ArrayList and enum values are
        // serializable, so the list can go on the dragboard.
        title.setOnDragDetected(event -> {
            ArrayList<EpgComponent> compsToMove = new ArrayList<>();
            compsToMove.add(EpgComponent.valueOf(title.getText()));
            Dragboard dragboard = title.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.put(epgComponents, compsToMove);
            content.put(listView, title.toString());
            dragboard.setContent(content);
        });
    }
}
