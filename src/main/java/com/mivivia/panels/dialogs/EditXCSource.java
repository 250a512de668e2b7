/*
 * Builds and shows a modal dialog for adding a new Xtream Codes source or editing an existing one,
 * all inside the EditXCSource constructor. The user fills in name, login and option fields, then
 * presses Load Categories, which fetches live, VOD and series categories into three list views.
 * Right-clicking a list toggles whether the selected categories are included. On OK, a result
 * converter either copies every field back into the edited XCSource or creates a new source
 * through the database, and it fills the category map from the list views in both cases. After the
 * dialog closes, an edited source is saved and synced under ProgressWait, while a new one is
 * handed to the source manager.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;
import com.mivivia.sources.xc.XCSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Callback;

/**
 * All of the work happens in the constructor, which blocks in showAndWait until the dialog closes.
 * The fields are the state that the private helper methods share with it.
 */
public class EditXCSource {

    /**
     * The three category views are fields so that getCategories and validateCategories can refill
     * and inspect them from outside the constructor.
     */
    private final ListView<Category> liveCategoriesList;
    private final ListView<Category> vodCategoriesList;
    private final ListView<Category> seriesCategoriesList;
    /**
     * Root content node of the dialog; it is also passed to ProgressWait while categories load.
     */
    private final StackPane mainContent;
    /**
     * Error label shown by getCategories when the add-mode parse returns no categories, and hidden
     * again after a load that finds some.
     */
    private final Label noCategoriesFound;
    /**
     * Source being edited; it is read or written only on paths taken when edit is true.
     */
    private final XCSource list;

    public EditXCSource(XCSource listToEdit, boolean edit, String name, String url, String usern, String pass, String output) {

        ArrayList<Category> liveCategories = new ArrayList<>();
        ArrayList<Category> vodCategories = new ArrayList<>();
        ArrayList<Category> seriesCategories = new ArrayList<>();

        this.list = listToEdit;

        Dialog<XCSource> dialog = new Dialog<>();
        // The dialog gets an owner window only when the import channel dialog exists; otherwise it
        // opens without one.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        // A filter rather than a handler, so every input event on the pane, even one a control
        // consumes, restarts the shared transition from the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY,
                evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Add XC API Line");
        dialog.setResizable(true);

        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        mainContent = new StackPane();

        Label alreadyInUse = new Label("***Already in Use");
        alreadyInUse.setTextFill(Color.RED);
        alreadyInUse.setVisible(false);

        Label SourceNameLabel = new Label("NAME");
        TextField sourceName = new TextField();
        // The name is re-checked on every keystroke, so the error style and the "Already in Use"
        // label follow the text as it is typed.
        sourceName.textProperty().addListener((observable, oldValue, newValue) -> {
            checkName(newValue, sourceName, alreadyInUse, edit);
        });
        sourceName.setMaxWidth(230);
        HBox nameBox = new HBox(SourceNameLabel, alreadyInUse);
        nameBox.setSpacing(3);
        VBox SourceNameBox = new VBox(nameBox, sourceName);
        SourceNameBox.setMinWidth(230);

        Label usernameLabel = new Label("USERNAME");
        TextField username = new TextField();
        // Username, password and link are checked on each change; validate marks a field whose
        // trimmed text is empty.
        username.textProperty().addListener((observable, oldValue, newValue) -> {
            validate(username);
        });
        username.setMaxWidth(230);
        VBox usernameBox = new VBox(usernameLabel, username);
        usernameBox.setMinWidth(230);

        Label passwordLabel = new Label("PASSWORD");
        TextField password = new TextField();
        password.textProperty().addListener((observable, oldValue, newValue) -> {
            validate(password);
        });
        password.setMaxWidth(230);
        VBox passwordBox = new VBox(passwordLabel, password);
        passwordBox.setMinWidth(230);

        HBox listDetailsBox = new HBox(SourceNameBox, usernameBox, passwordBox);
        listDetailsBox.setSpacing(10);
        listDetailsBox.setMinWidth(700);

        Label SourceLinkLabel = new Label("XTREAM CODES LOGIN LINK");
        SourceLinkLabel.setMinWidth(600);
        TextField sourceLink = new TextField();
        sourceLink.setMinWidth(600);
        sourceLink.textProperty().addListener((observable, oldValue, newValue) -> {
            validate(sourceLink);
        });
        VBox SourceLinkBox = new VBox(SourceLinkLabel, sourceLink);

        Label steamType = new Label("STREAM FORMAT");
        String[] typeList = { "TS", "M3U8"};
        ComboBox<String> streamFormat = new ComboBox<>();
        streamFormat.getItems().addAll(typeList);
        // TS is the default format; add mode may switch it from the output argument, and edit mode
        // may switch it from the stored source.
        streamFormat.getSelectionModel().select(0);
        VBox formatBox = new VBox(steamType, streamFormat);

        HBox linkAndStreamBox = new HBox(SourceLinkBox, formatBox);
        linkAndStreamBox.setSpacing(10);

        Label prefixLabel = new Label("PREFIX/SUFFIX");
        CheckBox useAsPrefix = new CheckBox("Use As Prefix");
        HBox prefixLabelBox = new HBox(prefixLabel, useAsPrefix);
        prefixLabelBox.setSpacing(5);
        TextField prefix = new TextField();
        prefix.setMaxWidth(230);
        VBox prefixBox = new VBox(prefixLabelBox, prefix);
        prefixBox.setMinWidth(230);

        Label SourceColorLabel = new Label("Source Color (Light/Dark)");
        ColorPicker colorPicker = new ColorPicker(Color.valueOf("#0000FF"));
        ColorPicker colorPickerDark = new ColorPicker(Color.valueOf("#00FFFF"));
        HBox colorPickerBox = new HBox(SourceColorLabel, colorPicker, colorPickerDark);
        colorPickerBox.setSpacing(5);
        colorPickerBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox ignoreVod = new CheckBox("Ignore VOD");
        ignoreVod.setSelected(false);
        CheckBox ignoreSeries = new CheckBox("Ignore Series");
        ignoreSeries.setSelected(false);
        CheckBox autoSync = new CheckBox("Automatically Sync Source on GUI Start");
        autoSync.setSelected(false);
        CheckBox autoRemove = new CheckBox("Automatically Clear Channels Removed by Provider After");
        autoRemove.setSelected(true);
        Label daysLabel = new Label("Days");
        // The choices run from 0 to 5, so item i sits at index i; select(2) picks the value 2.
        Integer[] daysList = new Integer[6];
        for (int i = 0; i < 6; i++) {
            daysList[i] = i;
        }
        ComboBox<Integer> days = new ComboBox<>();
        days.getItems().addAll(daysList);
        days.getSelectionModel().select(2);
        HBox autoRemoveBox = new HBox(autoRemove, days, daysLabel);
        autoRemoveBox.setSpacing(5);
        autoRemoveBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox useFullAPI = new CheckBox("Use API for Series (Only select if your provider does not allow M3U)     ");
        useFullAPI.setSelected(false);
        // SeriesWarning opens on every toggle, whether the box is being checked or unchecked.
        useFullAPI.setOnAction(event -> new SeriesWarning());
        Label seriesPerBatchLabel = new Label("Batch Size");
        ArrayList<Integer> seriesPerBatchList = new ArrayList<>();
        // This gives 31 values from 5 to 35. Selecting index 25 picks the value 30 (5 + 25).
        for (int i = 5; i <= 35; i++) {
            seriesPerBatchList.add(i);
        }
        ComboBox<Integer> seriesPerBatch = new ComboBox<>();
        seriesPerBatch.getItems().addAll(seriesPerBatchList);
        seriesPerBatch.getSelectionModel().select(25);
        Label delayLabel = new Label("Delay");
        ArrayList<Integer> delayBetweenBatchesList = new ArrayList<>();
        // The choices are 1 to 10; index 2 is the value 3.
        for (int i = 1; i <= 10; i++) {
            delayBetweenBatchesList.add(i);
        }
        ComboBox<Integer> delayBetweenBatches = new ComboBox<>();
        delayBetweenBatches.getItems().addAll(delayBetweenBatchesList);
        delayBetweenBatches.getSelectionModel().select(2);
        HBox fullApiBox = new HBox(useFullAPI, seriesPerBatchLabel, seriesPerBatch, delayLabel, delayBetweenBatches);
        fullApiBox.setSpacing(5);
        fullApiBox.setAlignment(Pos.CENTER_LEFT);

        CheckBox autoEnableGroups = new CheckBox("Automatically Enable New Categories Added by Provider");
        autoEnableGroups.setSelected(true);
        CheckBox addEpgSource = new CheckBox("Add EPG Source for this Source");
        addEpgSource.setSelected(false);
        HBox hBox = new HBox(ignoreVod, ignoreSeries);
        hBox.setSpacing(10);

        VBox checkboxes = new VBox(prefixBox, colorPickerBox, hBox, autoSync,
                autoEnableGroups, autoRemoveBox, fullApiBox, addEpgSource);
        checkboxes.setSpacing(10);

        Label liveLabel = new Label("LIVE CATEGORIES");
        HBox liveBox = new HBox(liveLabel);
        liveBox.setAlignment(Pos.BASELINE_CENTER);
        // The view wraps the local list, so clearing and adding through getItems changes that same
        // backing list.
        liveCategoriesList = new ListView<>(FXCollections.observableList(liveCategories));
        liveCategoriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        liveCategoriesList.setCellFactory(getCallbackListener());
        // A right click flips the included flag on every selected category. refresh is needed
        // because changing a flag inside an item does not notify the list, and the cell factory
        // picks its style id from isIncluded.
        liveCategoriesList.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                for (Category category : liveCategoriesList.getSelectionModel().getSelectedItems()) {
                    if (category != null) {
                        category.setIncluded(!category.isIncluded());
                    }
                }
                liveCategoriesList.refresh();
            }
        });

        Label vodLabel = new Label("VOD CATEGORIES");
        HBox vodBox = new HBox(vodLabel);
        vodBox.setAlignment(Pos.BASELINE_CENTER);
        vodCategoriesList = new ListView<>(FXCollections.observableList(vodCategories));
        vodCategoriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        vodCategoriesList.setCellFactory(getCallbackListener());
        vodCategoriesList.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                for (Category category : vodCategoriesList.getSelectionModel().getSelectedItems()) {
                    if (category != null) {
                        category.setIncluded(!category.isIncluded());
                    }
                }
                vodCategoriesList.refresh();
            }
        });

        Label seriesLabel = new Label("SERIES CATEGORIES");
        HBox seriesBox = new HBox(seriesLabel);
        seriesBox.setAlignment(Pos.BASELINE_CENTER);
        seriesCategoriesList = new ListView<>(FXCollections.observableList(seriesCategories));
        seriesCategoriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        seriesCategoriesList.setCellFactory(getCallbackListener());
        seriesCategoriesList.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                for (Category category : seriesCategoriesList.getSelectionModel().getSelectedItems()) {
                    if (category != null) {
                        category.setIncluded(!category.isIncluded());
                    }
                }
                seriesCategoriesList.refresh();
            }
        });

        // Edit mode loads every control from the stored source. It also hides and disables the EPG
        // checkbox, so a new EPG source can be requested only when adding.
        if (edit) {
            dialog.setTitle("Edit XC API Line");
            addEpgSource.setVisible(false);
            addEpgSource.setDisable(true);

            sourceName.setText(list.getName());
            username.setText(list.getUsername());
            password.setText(list.getPassword());
            sourceLink.setText(list.getUrl());
            // Because item i sits at index i in the days list, selecting by index here gives the
            // matching day count.
            days.getSelectionModel().select(list.getDaysToWaitForRemoval());
            streamFormat.getSelectionModel().select(list.getStreamFormat());
            delayBetweenBatches.getSelectionModel().select(list.getDaysToWaitForRemoval());
            autoSync.setSelected(list.syncOnStart());
            ignoreVod.setSelected(list.isIgnoreVod());
            ignoreSeries.setSelected(list.isIgnoreSeries());
            // Colors are stored as strings; Color.toString, used on save, produces a form that
            // Color.valueOf parses back.
            colorPicker.setValue(Color.valueOf(list.getColor()));
            colorPickerDark.setValue(Color.valueOf(list.getDarkColor()));
            autoRemove.setSelected(list.autoDeleteRemoved());
            autoEnableGroups.setSelected(list.isAutoEnableNewCategories());
            useFullAPI.setSelected(!list.useM3uForSeries());
            // Integer.valueOf makes this a selection by value rather than by index. A stored batch
            // size of 30 selects the item 30, not the 31st entry.
            seriesPerBatch.getSelectionModel().select(Integer.valueOf(list.getBatchSize()));
            // Selecting by value here decides the delay shown, whatever was selected for this box
            // before.
            delayBetweenBatches.getSelectionModel().select(Integer.valueOf(list.getDelay()));
            prefix.setText(list.getPrefix());
            useAsPrefix.setSelected(list.isUseAsPrefix());
            // The views are cleared first, so only the stored categories appear in them.
            liveCategoriesList.getItems().clear();
            vodCategoriesList.getItems().clear();
            seriesCategoriesList.getItems().clear();
            if (list.getCategoriesHashMap().get(Category.Type.LIVE) != null) {
                ArrayList<Category> categories = list.getCategoriesHashMap().get(Category.Type.LIVE);
                // The list stored in the source's own map is sorted in place, so the source's
                // order changes too; Category must be Comparable for this to work.
                Collections.sort(categories);
                liveCategoriesList.getItems().addAll(categories);
            }
            if (list.getCategoriesHashMap().get(Category.Type.VOD) != null) {
                ArrayList<Category> categories = list.getCategoriesHashMap().get(Category.Type.VOD);
                Collections.sort(categories);
                vodCategoriesList.getItems().addAll(categories);
            }
            if (list.getCategoriesHashMap().get(Category.Type.SERIES) != null) {
                ArrayList<Category> categories = list.getCategoriesHashMap().get(Category.Type.SERIES);
                Collections.sort(categories);
                seriesCategoriesList.getItems().addAll(categories);
            }
        } else {
            // In add mode each non-null argument pre-fills its field, and a null one leaves the
            // default.
            if (name != null) {
                sourceName.setText(name);
            }
            if (url != null) {
                // The "/get.php" part is removed from the link, so a link ending in "/get.php"
                // keeps only the base before it.
                String newUrl = url.replace("/get.php", "");
                sourceLink.setText(newUrl);
            }
            if (usern != null) {
                username.setText(usern);
            }
            if (pass != null) {
                password.setText(pass);
            }
            // A case-insensitive "m3u8" selects M3U8, and any other non-null value selects TS.
            if (output != null) {
                if (output.equalsIgnoreCase("m3u8")) {
                    streamFormat.getSelectionModel().select("M3U8");
                } else {
                    streamFormat.getSelectionModel().select("TS");
                }
            }
        }

        noCategoriesFound = new Label("Could Not Load Categories. Check Your Source Link/File");
        noCategoriesFound.setTextFill(Color.RED);
        noCategoriesFound.setVisible(false);
        HBox noCategoriesFoundB = new HBox(noCategoriesFound);
        noCategoriesFoundB.setAlignment(Pos.BASELINE_CENTER);

        Button getGroupsButton = new Button("Load Categories");
        getGroupsButton.setFont(Font.font("Arial", FontWeight.BOLD, 14));
        // Pressing the button resets its border to gray, then hands the load to ProgressWait with
        // trimmed credentials and the current ignore flags read at that moment.
        getGroupsButton.setOnAction((f) -> {
            getGroupsButton.setStyle("-fx-border-color: gray;");
            Runnable runnable = () -> {
                getCategories(sourceLink.getText().trim(), username.getText().trim(), password.getText().trim(),
                        getGroupsButton, edit, ignoreVod.isSelected(), ignoreSeries.isSelected());
            };
            new ProgressWait(mainContent, runnable, "Loading Categories", "Error Loading Categories");
        });
        // Event filters run before the onAction handler, so consuming here stops the load whenever
        // any of the four required fields is empty.
        getGroupsButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (isValid(sourceName, username, password, sourceLink)) {
                ae.consume();
            }
        });
        HBox groupsButton = new HBox(getGroupsButton);
        groupsButton.setAlignment(Pos.BASELINE_CENTER);

        VBox groupsButtonBox = new VBox(noCategoriesFoundB, groupsButton);

        VBox liveCategoriesListBox = new VBox(liveBox, liveCategoriesList);
        VBox vodCategoriesListBox = new VBox(vodBox, vodCategoriesList);
        VBox seriesCategoriesListBox = new VBox(seriesBox, seriesCategoriesList);
        HBox categoriesListBox = new HBox(liveCategoriesListBox, vodCategoriesListBox, seriesCategoriesListBox);
        categoriesListBox.setSpacing(20);

        VBox box = new VBox(listDetailsBox, linkAndStreamBox, checkboxes, groupsButtonBox, categoriesListBox);
        box.setSpacing(10);
        mainContent.getChildren().add(box);

        // OK and Cancel both close the dialog through the result converter unless the OK filter
        // below consumes the action.
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(mainContent);

        // Deferred with runLater so the focus request is processed once the dialog is showing, not
        // while it is still being built.
        Platform.runLater(sourceName::requestFocus);

        // Runs when the dialog closes. Cancel yields null, so showAndWait returns an empty
        // Optional and nothing after it runs.
        dialog.setResultConverter((dialogButton) -> {
            if (dialogButton == ButtonType.OK) {

                // The OK filter blocks an empty link, so the text is non-empty here. A trailing
                // slash is added if missing, for example "host:8080" becomes "host:8080/".
                String finalUrl = sourceLink.getText();
                finalUrl = finalUrl.trim();
                if (!finalUrl.substring(finalUrl.length() - 1).equalsIgnoreCase("/")) {
                    finalUrl += "/";
                }
                if (edit) {
                    // Every control value is written back into the same XCSource object, so
                    // callers holding that object see the changes.
                    list.setName(sourceName.getText());
                    list.setUsername(username.getText().trim());
                    list.setPassword(password.getText().trim());
                    list.setUrl(finalUrl);
                    list.setStreamFormat(streamFormat.getSelectionModel().getSelectedItem());
                    list.setDaysToWaitForRemoval(days.getSelectionModel().getSelectedItem());
                    list.setSyncOnStart(autoSync.isSelected());
                    list.setIgnoreVod(ignoreVod.isSelected());
                    list.setIgnoreSeries(ignoreSeries.isSelected());
                    list.setAutoDeleteRemoved(autoRemove.isSelected());
                    list.setAutoEnableNewCategories(autoEnableGroups.isSelected());
                    list.setBatchSize(seriesPerBatch.getSelectionModel().getSelectedItem());
                    list.setDelay(delayBetweenBatches.getSelectionModel().getSelectedItem());
                    list.setUseM3uForSeries(!useFullAPI.isSelected());
                    list.setColor(colorPicker.getValue().toString());
                    list.setDarkColor(colorPickerDark.getValue().toString());
                    list.setPrefix(prefix.getText());
                    list.setUseAsPrefix(useAsPrefix.isSelected());

                    // computeIfAbsent makes sure each type has a list, so the get, clear and
                    // addAll calls below cannot hit a missing entry.
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());

                    // Clearing and refilling keeps the same list object in the map while replacing
                    // its contents with what the view holds, including any right-click inclusion
                    // changes.
                    list.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                    list.getCategoriesHashMap().get(Category.Type.LIVE).addAll(liveCategoriesList.getItems());

                    list.getCategoriesHashMap().get(Category.Type.VOD).clear();
                    list.getCategoriesHashMap().get(Category.Type.VOD).addAll(vodCategoriesList.getItems());

                    list.getCategoriesHashMap().get(Category.Type.SERIES).clear();
                    list.getCategoriesHashMap().get(Category.Type.SERIES).addAll(seriesCategoriesList.getItems());

                    // The categories are saved here, before updateSource runs after the dialog
                    // closes.
                    list.saveCategories();
                    return list;
                } else {
                    // The database creates the new source, and the result is cast to XCSource.
                    // Trimmed credentials, the slash-terminated link and all option values go in
                    // as arguments.
                    XCSource source = (XCSource) IPTVBoss.getDatabase().addNewSource(sourceName.getText(),
                            "xc", username.getText().trim(), password.getText().trim(),
                            finalUrl, null, autoSync.isSelected(), autoRemove.isSelected(), streamFormat.getValue(),
                            autoEnableGroups.isSelected(), days.getSelectionModel().getSelectedItem(),
                            "", !useFullAPI.isSelected(), seriesPerBatch.getSelectionModel().getSelectedItem(),
                            delayBetweenBatches.getSelectionModel().getSelectedItem(), "", "",
                            colorPicker.getValue().toString(), colorPickerDark.getValue().toString()
                            , false, ignoreVod.isSelected(), ignoreSeries.isSelected(), prefix.getText(), useAsPrefix.isSelected());

                    // Each category shown in the three views is stamped with the new source's id
                    // before it is stored in that source's map.
                    for (Category category : liveCategoriesList.getItems()) {
                        category.setSourceId(source.getSourceId());
                    }
                    for (Category category : vodCategoriesList.getItems()) {
                        category.setSourceId(source.getSourceId());
                    }
                    for (Category category : seriesCategoriesList.getItems()) {
                        category.setSourceId(source.getSourceId());
                    }
                    // Same fill as in edit mode, this time on the newly created source.
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());

                    source.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                    source.getCategoriesHashMap().get(Category.Type.LIVE).addAll(liveCategoriesList.getItems());

                    source.getCategoriesHashMap().get(Category.Type.VOD).clear();
                    source.getCategoriesHashMap().get(Category.Type.VOD).addAll(vodCategoriesList.getItems());

                    source.getCategoriesHashMap().get(Category.Type.SERIES).clear();
                    source.getCategoriesHashMap().get(Category.Type.SERIES).addAll(seriesCategoriesList.getItems());

                    // The categories and channels tables for the new source are created before
                    // saveCategories is called.
                    IPTVBoss.getDatabase().createCategoriesTable(source);
                    IPTVBoss.getDatabase().createChannelsTable(source);
                    source.saveCategories();

                    return source;
                }
            }
            return null;
        });

        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // OK is consumed, which keeps the dialog open, when a required field is empty or when all
        // three category lists are empty. Because || short-circuits, validateCategories, and its
        // red border, runs only when the fields pass.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
            if (isValid(sourceName, username, password, sourceLink) || !validateCategories(getGroupsButton)) {
                ae.consume();
            }

        });

        // Blocks until the dialog closes, so the constructor returns only after the user has
        // finished.
        Optional<XCSource> result = dialog.showAndWait();

        result.ifPresent(source -> {

            // The edited source is written to the database and synced inside ProgressWait. The
            // source list and layout updates are posted to the FX thread, since they touch the UI.
            if (edit) {
                Runnable runnable = () -> {
                    IPTVBoss.getDatabase().updateSource(source);
                    source.sync(true, false);

                    Runnable later = () -> {
                        IPTVBoss.getSourceGUIPane().updateSourceListView(source);
                        IPTVBoss.getLayoutManager().updateLayouts();
                    };
                    Platform.runLater(later);
                };
                new ProgressWait(null, runnable, "Updating Source: " + source.getName(), "Error Updating Source");
            } else {
                // A new source goes to the source manager together with the choice on whether to
                // add an EPG source for it.
                IPTVBoss.getSourceManager().addSource(source, addEpgSource.isSelected());
            }
        });
    }

    // Returns true when any of the fields is empty
    private boolean isValid(TextField SourceName, TextField username, TextField password, TextField SourceLink) {
        // validate is called on all four fields with no short-circuit, so every empty field gets
        // the error style at once. Example: if only the password is empty, result becomes false
        // and the method returns true.
        boolean result = true;
        if (!validate(SourceName)) result = false;
        if (!validate(username)) result = false;
        if (!validate(password)) result = false;
        if (!validate(SourceLink)) result = false;
        return !result;
    }

    /**
     * Returns true when the trimmed text is non-empty, so text made only of spaces counts as
     * empty.
     */
    private boolean validate(TextField tf) {
        ObservableList<String> styleClass = tf.getStyleClass();

        if (tf.getText().trim().length() == 0) {
            // The error class is added only once; removeAll with a singleton removes every copy.
            if (!styleClass.contains("error")) {
                styleClass.add("error");
            }
            return false;
        } else {
            styleClass.removeAll(Collections.singleton("error"));
            return true;
        }
    }

    /**
     * Returns false, and turns the Load Categories border red, when none of the three views has
     * any category. Otherwise it resets the border to gray and returns true.
     */
    private boolean validateCategories(Button button) {
        if (liveCategoriesList.getItems().isEmpty() && vodCategoriesList.getItems().isEmpty() && seriesCategoriesList.getItems().isEmpty()) {
            button.setStyle("-fx-border-color: red;");
            return false;
        }
        button.setStyle("-fx-border-color: gray;");
        return true;
    }

    /**
     * Builds the cells shared by all three category views. Each cell shows the category name, and
     * its style id is enabledcategorytext or disabledcategorytext depending on isIncluded. Empty
     * cells show no text.
     */
    private Callback<ListView<Category>, ListCell<Category>> getCallbackListener() {
        return new Callback<ListView<Category>, ListCell<Category>>() {
            @Override
            public ListCell<Category> call(ListView<Category> param) {
                return new ListCell<Category>() {
                    @Override
                    protected void updateItem(Category item, boolean empty) {
                        super.updateItem(item, empty);
                        setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                        if (item != null) {
                            if (item.isIncluded()) {
                                setText(item.getName());
                                setId("enabledcategorytext");
                            } else {
                                setText(item.getName());
                                setId("disabledcategorytext");
                            }
                        } else {
                            setText("");
                        }
                    }
                };
            }
        };
    }

    /**
     * Spaces are removed for the alphanumeric check, and in add mode they become underscores for
     * the lookup of existing names. Example: "My Source" is looked up as "My_Source" and checked
     * as "MySource", while "My-Source" fails the pattern. An empty name matches the pattern, so
     * validName runs and validate then marks it as empty.
     */
    private void checkName(String newValue, TextField SourceName, Label alreadyInUse, boolean edit) {
        String tableNameNoSpaces = newValue.replaceAll(" ", "");
        if (!edit) {
            String tableName = newValue.replaceAll(" ", "_");
            if (IPTVBoss.getSourceManager().hasSources(tableName)) {
                invalidName(SourceName, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) {
                invalidName(SourceName, alreadyInUse, false);
            } else {
                validName(SourceName, alreadyInUse);
            }
        } else {
            // In edit mode the lookup passes the edited source along with the raw text, not the
            // underscored name.
            if (IPTVBoss.getSourceManager().hasSourcesWithName(list, newValue)) {
                invalidName(SourceName, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) {
                invalidName(SourceName, alreadyInUse, false);
            } else {
                validName(SourceName, alreadyInUse);
            }
        }
    }

    /**
     * The field gets the error style, and the shared label shows either the duplicate-name message
     * or the alphanumeric-only message.
     */
    private void invalidName(TextField SourceName, Label alreadyInUse, boolean sameName) {
        ObservableList<String> styleClass = SourceName.getStyleClass();
        if (!styleClass.contains("error")) {
            styleClass.add("error");
        }
        if (sameName) {
            alreadyInUse.setText("***Already in Use");
        } else {
            alreadyInUse.setText("***Alphanumeric Characters Only");
        }
        alreadyInUse.setVisible(true);
    }

    /**
     * The error style is removed, and validate is called again at once, so an empty name is still
     * marked as an error.
     */
    private void validName(TextField SourceName, Label alreadyInUse) {
        ObservableList<String> styleClass = SourceName.getStyleClass();
        styleClass.removeAll(Collections.singleton("error"));
        alreadyInUse.setVisible(false);
        validate(SourceName);
    }

    private void getCategories(String url, String username, String password, Button button, boolean edit, boolean ignoreVod, boolean ignoreSeries) {
        if (edit) {
            // In edit mode updateCategories runs on the calling thread, and the view refresh is
            // posted to the FX application thread. The views are cleared before refilling so
            // repeated loads never duplicate entries.
            // These setters change the edited source right away, before OK is pressed. Cancel
            // does not undo them.
            list.setUsername(username);
            list.setPassword(password);
            list.setUrl(url);
            list.updateCategories(list.getSyncTime(), ignoreVod, ignoreSeries);
            Runnable runnable = () -> {
                liveCategoriesList.getItems().clear();
                vodCategoriesList.getItems().clear();
                seriesCategoriesList.getItems().clear();
                if (list.getCategoriesHashMap().get(Category.Type.LIVE) != null) {
                    ArrayList<Category> categories1 = list.getCategoriesHashMap().get(Category.Type.LIVE);
                    Collections.sort(categories1);
                    liveCategoriesList.getItems().addAll(categories1);
                }
                if (list.getCategoriesHashMap().get(Category.Type.VOD) != null) {
                    ArrayList<Category> categories1 = list.getCategoriesHashMap().get(Category.Type.VOD);
                    Collections.sort(categories1);
                    vodCategoriesList.getItems().addAll(categories1);
                }
                if (list.getCategoriesHashMap().get(Category.Type.SERIES) != null) {
                    ArrayList<Category> categories1 = list.getCategoriesHashMap().get(Category.Type.SERIES);
                    Collections.sort(categories1);
                    seriesCategoriesList.getItems().addAll(categories1);
                }

            };
            Platform.runLater(runnable);
        } else {
            // In add mode the categories come straight from the parser, so the views fill without
            // touching any source.
            List<Category> categories = IPTVBoss.getXCParser().parseCategories(url, username, password, ignoreVod, ignoreSeries);
            // A non-empty result is split by type on the FX thread; a category of any other type
            // is dropped. Each group is sorted before it is added.
            if (!categories.isEmpty()) {
                Runnable runnable = () -> {
                    liveCategoriesList.getItems().clear();
                    vodCategoriesList.getItems().clear();
                    seriesCategoriesList.getItems().clear();
                    ArrayList<Category> live = new ArrayList<>();
                    ArrayList<Category> vod = new ArrayList<>();
                    ArrayList<Category> series = new ArrayList<>();
                    for (Category cat : categories) {
                        if (cat.getType().equals(Category.Type.LIVE)) {
                            live.add(cat);
                        } else if (cat.getType().equals(Category.Type.VOD)) {
                            vod.add(cat);
                        } else if (cat.getType().equals(Category.Type.SERIES)) {
                            series.add(cat);
                        }
                    }
                    Collections.sort(live);
                    Collections.sort(vod);
                    Collections.sort(series);
                    liveCategoriesList.getItems().addAll(live);
                    vodCategoriesList.getItems().addAll(vod);
                    seriesCategoriesList.getItems().addAll(series);
                    // A successful load hides the error label left by an earlier failed attempt.
                    noCategoriesFound.setVisible(false);
                };
                Platform.runLater(runnable);
            } else {
                // An empty result shows the error label and turns the button border red, and the
                // views keep their earlier contents.
                noCategoriesFound.setVisible(true);
                button.setStyle("-fx-border-color: red;");
            }
        }
    }
}
