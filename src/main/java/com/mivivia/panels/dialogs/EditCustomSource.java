/*
 * Shows a dialog that creates or edits a custom channel source: its name, prefix/suffix text, two
 * colors, its live categories and the channels in each category. The constructor builds the
 * controls and wires their handlers, then blocks in showAndWait. The field list is the shared
 * state: it is null for a new source until either Add Channel or the OK result converter creates
 * one through the database. Name edits run checkName, and its warning label, together with the
 * blank check in validate, gates both OK and Add Channel. On OK the converter copies the controls
 * into the source and saves its categories. If list is set, the result is then synced and
 * refreshed through ProgressWait; otherwise it is registered with the source manager.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.CustomSource;
import com.mivivia.sources.SelectionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.util.Callback;

public class EditCustomSource {
    /**
     * Holds the source's LIVE categories. Its selection decides which channels channelsList shows,
     * and on OK its items replace the source's LIVE category list.
     */
    private final ListView<Category> categoriesList;
    private final StackPane mainContent;
    /**
     * The source being edited. It is null while a new source has not been created yet. The Add
     * Channel handler sets it once it creates one, and from then on every handler treats the
     * dialog as editing that source.
     */
    private CustomSource list;
    private final TextField sourceName;
    /**
     * Shows the channels of the single selected category, reloaded by updateChannelList.
     */
    private final ListView<Channel> channelsList;


    /**
     * Blocks until the dialog closes. edit must only be true with a non-null listToEdit, since the
     * edit branch reads that source's prefix, name and colors directly.
     */
    public EditCustomSource(CustomSource listToEdit, boolean edit) {
        ArrayList<Category> categories = new ArrayList<>();
        list = listToEdit;
        Dialog<CustomSource> dialog = new Dialog<>();


        // When the import channel dialog exists, its stage becomes the owner of this dialog, so
        // the dialog opens over that window.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        // Any input event inside the dialog pane, including mouse moves and key presses, restarts
        // IPTVBoss's transition from the start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Add Custom Source");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        dialog.setResizable(true);

        mainContent = new StackPane();

        Label alreadyInUse = new Label("***Already in Use");
        alreadyInUse.setTextFill(Color.RED);
        alreadyInUse.setVisible(false);

        Label sourceNameLabel = new Label("NAME");
        sourceName = new TextField();
        // The listener re-checks the name on every change, including when the edit branch below
        // loads the existing name, so a loaded name is checked too.
        sourceName.textProperty().addListener((observable, oldValue, newValue) -> checkName(newValue, sourceName, alreadyInUse, edit));
        sourceName.setMaxWidth(250);
        HBox nameBox = new HBox(sourceNameLabel, alreadyInUse);
        nameBox.setSpacing(3);
        VBox sourceNameBox = new VBox(nameBox, sourceName);

        Label prefixLabel = new Label("PREFIX/SUFFIX");
        CheckBox useAsPrefix = new CheckBox("Use As Prefix");
        HBox prefixLabelBox = new HBox(prefixLabel, useAsPrefix);
        prefixLabelBox.setSpacing(5);
        TextField prefix = new TextField();
        prefix.setMaxWidth(230);
        VBox prefixBox = new VBox(prefixLabelBox, prefix);
        prefixBox.setMinWidth(230);

        Label sourceColorLabel = new Label("Source Color");
        ColorPicker colorPicker = new ColorPicker(Color.valueOf("#0000FF"));
        ColorPicker colorPickerDark = new ColorPicker(Color.valueOf("#00FFFF"));

        HBox colorPickerBox = new HBox(sourceColorLabel, colorPicker,colorPickerDark);
        colorPickerBox.setSpacing(5);
        colorPickerBox.setAlignment(Pos.CENTER_LEFT);



        Label liveLabel = new Label("CATEGORIES");
        HBox liveBox = new HBox(liveLabel);
        liveBox.setAlignment(Pos.BASELINE_CENTER);

        // Wraps the local categories list, which starts empty; the edit branch later replaces
        // these items with the source's LIVE categories.
        this.categoriesList = new ListView<>(FXCollections.observableList(categories));
        categoriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        categoriesList.setCellFactory(getCategoryCallbackListener());
        // A right click flips the included flag of every selected category and refreshes the cells
        // so their ids switch between the enabled and disabled ids. Any other click reloads the
        // channels for the category now selected.
        categoriesList.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                for (Category category : categoriesList.getSelectionModel().getSelectedItems()) {
                    if (category != null) {
                        category.setIncluded(!category.isIncluded());
                    }
                }
                categoriesList.refresh();
            } else {
                updateChannelList();
            }
        });

        Button removeCategoryButton = new Button("Remove Category");
        // Categories are removed from the source first, while the selection still holds them, and
        // only then from the view.
        removeCategoryButton.setOnAction(e -> {
            if (list != null) {
                for (Category category : categoriesList.getSelectionModel().getSelectedItems()) {
                    list.removeCategory(category);
                }
            }
            categoriesList.getItems().removeAll(categoriesList.getSelectionModel().getSelectedItems());

            categoriesList.refresh();
            // The selection has changed, so the channel list is reloaded for whatever is selected
            // now, or emptied; with no source yet, updateChannelList leaves it alone.
            updateChannelList();
        });

        Button addCategoryButton = new Button("Add Category");
        addCategoryButton.setOnAction(e -> {
            // -999 stands for a source that has not been created yet
            int sourceId = (list != null) ? list.getSourceId() : -999;
            // AddCategory gets the list view and the source id. Its result, which may be null, is
            // then sorted into place and selected by updateCategoryList.
            AddCategory addCategory = new AddCategory(categoriesList, sourceId);
            updateCategoryList(addCategory.getCategory());
        });

        Label vodLabel = new Label("CHANNELS");
        HBox vodBox = new HBox(vodLabel);
        vodBox.setAlignment(Pos.BASELINE_CENTER);
        this.channelsList = new ListView<>();
        channelsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        channelsList.setCellFactory(getChannelCallbackListener());
        channelsList.setOnMouseClicked(event -> {
            // A primary-button double click opens EditChannel with its flag set to true; a single
            // click only changes the selection.
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                if (event.getClickCount() == 2) {
                    new EditChannel(this, categoriesList, channelsList, list, true);
                }
            }
        });

        Button addChannelButton = new Button("Add Channel");

        // Adding a channel needs a selected category. For a new source the handler first saves the
        // source, so channels have one to belong to. It creates the source, gives each category
        // its id, stores the LIVE categories, creates the category and channel tables and
        // registers the source.
        addChannelButton.setOnAction(e -> {
            if (categoriesList.getSelectionModel().getSelectedItem() != null) {
                if (list == null) {
                    // isValid returns true when the field is blank, so this stops on a blank name
                    // or while the name warning is showing.
                    if (isValid(sourceName) || alreadyInUse.isVisible()) {
                        return;
                    }
                    // Prefix text and the use-as-prefix flag go in empty and false here. The OK
                    // converter later copies them in through setPrefix and setUseAsPrefix, because
                    // list is set by then.
                    CustomSource source = (CustomSource) IPTVBoss.getDatabase().addNewSource(sourceName.getText(), "custom", "", "", "", System.currentTimeMillis() + "", false, false, "", false, 2, "", false, 0, 0, "", "", colorPicker.getValue().toString(), colorPickerDark.getValue().toString(), false, false, false, "", false );
                    for (Category category : categoriesList.getItems()) {
                        category.setSourceId(source.getSourceId());
                    }
                    // computeIfAbsent makes sure all three category types have a list, so the get
                    // calls below never return null before clear and addAll.
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());

                    source.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                    source.getCategoriesHashMap().get(Category.Type.LIVE).addAll(categoriesList.getItems());
                    source.getCategoriesHashMap().get(Category.Type.VOD).clear();
                    IPTVBoss.getDatabase().createCategoriesTable(source);
                    IPTVBoss.getDatabase().createChannelsTable(source);
                    source.saveCategories();

                    IPTVBoss.getSourceManager().addSource(source, false);
                    // From here on list is non-null, so OK takes the update branch and the result
                    // is synced rather than passed to addSource a second time.
                    list = source;

                }
                new EditChannel(this, categoriesList, channelsList, list, false);
            }
        });

        Button removeChannelButton = new Button("Remove Channel");
        removeChannelButton.setOnAction(e -> removeSelectedChannels());
        // Loads the source into the controls. The setText on the name fires checkName with list
        // already set, so the name is checked with hasSourcesWithName.
        if (edit) {
            dialog.setTitle("Edit Custom Source");
            prefix.setText(list.getPrefix());
            useAsPrefix.setSelected(list.isUseAsPrefix());
            sourceName.setText(list.getName());
            colorPicker.setValue(Color.valueOf(list.getColor()));
            colorPickerDark.setValue(Color.valueOf(list.getDarkColor()));
            categoriesList.getItems().clear();
            // A source with no LIVE entry leaves the category list empty.
            if (list.getCategoriesHashMap().get(Category.Type.LIVE) != null) {
                categoriesList.getItems().addAll(list.getCategoriesHashMap().get(Category.Type.LIVE));
            }
        }

        HBox channelButtons = new HBox(addChannelButton, removeChannelButton);
        channelButtons.setSpacing(15);
        HBox categoryButtons = new HBox(addCategoryButton, removeCategoryButton);
        categoryButtons.setSpacing(15);

        VBox liveCategoriesListBox = new VBox(categoryButtons, liveBox, categoriesList);
        liveCategoriesListBox.setSpacing(5);
        VBox channelsListBox = new VBox(channelButtons, vodBox, channelsList);
        channelsListBox.setSpacing(5);

        HBox categoriesListBox = new HBox(liveCategoriesListBox, channelsListBox);
        categoriesListBox.setSpacing(20);

        VBox box = new VBox(sourceNameBox, prefixBox, colorPickerBox, categoriesListBox);
        box.setSpacing(10);
        mainContent.getChildren().add(box);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(mainContent);
        // Deferred with runLater so the request runs after showAndWait has put the dialog on
        // screen.
        Platform.runLater(sourceName::requestFocus);
        // Only OK produces a source. Cancel or closing the window returns null, which showAndWait
        // reports as an empty Optional.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                if (list != null) {
                    list.setName(sourceName.getText());
                    // Colors are stored as Color.toString text. For example, the default blue
                    // #0000FF becomes 0x0000ffff, which Color.valueOf in the edit branch reads
                    // back.
                    list.setColor(colorPicker.getValue().toString());
                    list.setDarkColor(colorPickerDark.getValue().toString());

                    list.setPrefix(prefix.getText());
                    list.setUseAsPrefix(useAsPrefix.isSelected());

                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                    list.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());

                    // The source's LIVE categories are replaced by the view's items in their shown
                    // order, and its VOD and SERIES lists are emptied, so only the categories
                    // shown here remain.
                    list.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                    list.getCategoriesHashMap().get(Category.Type.LIVE).addAll(categoriesList.getItems());
                    list.getCategoriesHashMap().get(Category.Type.VOD).clear();
                    list.getCategoriesHashMap().get(Category.Type.SERIES).clear();
                    list.saveCategories();

                             return list;

                } else {


                    // Same creation call as in Add Channel, but with the prefix text and flag
                    // passed straight in.
                    CustomSource source = (CustomSource) IPTVBoss.getDatabase().addNewSource(sourceName.getText(), "custom", "", "", "", System.currentTimeMillis() + "", false, false, "", false, 2, "", false, 0, 0, "", "", colorPicker.getValue().toString(), colorPickerDark.getValue().toString(), false, false, false, prefix.getText(), useAsPrefix.isSelected() );
                    for (Category category : categoriesList.getItems()) {
                        category.setSourceId(source.getSourceId());
                    }
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.LIVE, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.VOD, k -> new ArrayList<>());
                    source.getCategoriesHashMap().computeIfAbsent(Category.Type.SERIES, k -> new ArrayList<>());

                    source.getCategoriesHashMap().get(Category.Type.LIVE).clear();
                    source.getCategoriesHashMap().get(Category.Type.LIVE).addAll(categoriesList.getItems());
                    source.getCategoriesHashMap().get(Category.Type.VOD).clear();




                    // Tables are created before saveCategories is called, in the same order as in
                    // Add Channel.
                    IPTVBoss.getDatabase().createCategoriesTable(source);
                    IPTVBoss.getDatabase().createChannelsTable(source);
                    source.saveCategories();

                            return source;

                }
            }
            return null;
        });

        Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
        // The filter consumes the OK action while the name is blank, in use or not alphanumeric,
        // which keeps the dialog open; an accepted name lets OK through to the result converter.
        okButton.addEventFilter(ActionEvent.ACTION, ae -> {
             if (isValid(sourceName) || alreadyInUse.isVisible()) {
                 ae.consume();
             }
        });

        Optional<CustomSource> result = dialog.showAndWait();
        // When list is set, either from the start or by Add Channel, the runnable handed to
        // ProgressWait updates the database, syncs the source and updates the default user. It
        // then posts the source list and layout refresh through Platform.runLater. A source made
        // by the converter is only registered with the source manager.
        result.ifPresent(source -> {
            if (list != null) {
                Runnable runnable = () -> {
                    IPTVBoss.getDatabase().updateSource(list);
                    source.sync(false, false);
                    IPTVBoss.getSourceManager().updateDefaultUser(source);

                    final Runnable later = () -> {
                        IPTVBoss.getSourceGUIPane().updateSourceListView(source);
                        IPTVBoss.getLayoutManager().updateLayouts();
                    };
                    Platform.runLater(later);
                };
                new ProgressWait(null, runnable, "Updating Source: " + source.getName(), "Error Updating Source");
            } else {
                IPTVBoss.getSourceManager().addSource(source, false);
            }
        });
    }



    /**
     * Sorts the categories by Category's natural order. If the given category is among them, it
     * becomes the only selection and the view scrolls to it. Nothing happens while list is null or
     * when the category is null.
     */
    private void updateCategoryList(Category category) {
        if (list != null) {
            if (category != null) {
                Collections.sort(categoriesList.getItems());
                if (categoriesList.getItems().contains(category)) {
                    categoriesList.getSelectionModel().clearSelection();
                    categoriesList.getSelectionModel().select(category);
                    categoriesList.scrollTo(category);
                }
            }
        }
    }

    /**
     * Removes the selected channels from the source, but only when a source exists and a category
     * is selected. It then reloads the view from the source so the removed channels disappear.
     */
    private void removeSelectedChannels() {
        if (list != null) {
            Category category = categoriesList.getSelectionModel().getSelectedItem();
            if (category != null) {
                for (Channel channel : channelsList.getSelectionModel().getSelectedItems()) {
                    list.removeChannel(channel);
                }
            }
        }
        updateChannelList();
    }

    /**
     * Rebuilds the channel view from the source. No selected category gives an empty list;
     * otherwise the view shows that category's LIVE channels, sorted by Channel's natural order.
     * With no source the view is left unchanged.
     */
    void updateChannelList() {
        if (list != null) {
            Category category = categoriesList.getSelectionModel().getSelectedItem();
            if (category == null) {
                channelsList.setItems(FXCollections.observableArrayList());
                return;
            }
            ArrayList<Channel> channels = list.getChannels(SelectionType.CATEGORY, category.getId(), Category.Type.LIVE);
            Collections.sort(channels);
            channelsList.setItems(FXCollections.observableList(channels));
            channelsList.refresh();
        }
    }


    /**
     * Returns the negation of validate: true when the trimmed text is empty, false otherwise.
     * validate also updates the field's error style as a side effect.
     */
    private boolean isValid(TextField sourceNameField){
        boolean result = validate(sourceNameField);

        return !result;
    }

    /**
     * Adds the error style class once for blank text, for example "   ", which trims to length 0.
     * For any other text it strips every copy of that class. Returns whether the text was
     * non-blank.
     */
    private boolean validate(TextField tf) {
        ObservableList<String> styleClass = tf.getStyleClass();

        if (tf.getText().trim().length() == 0) {
            if (!styleClass.contains("error")) {
                styleClass.add("error");
            }
        } else {
            styleClass.removeAll(Collections.singleton("error"));
            return true;
        }
        return false;
    }




    /**
     * Each cell shows the category name in bold. Its id is enabledcategorytext or
     * disabledcategorytext depending on the included flag, and the font is rebuilt at the default
     * size on every update.
     */
    private Callback<ListView<Category>, ListCell<Category>> getCategoryCallbackListener() {
        return new Callback<ListView<Category>, ListCell<Category>>() {
            @Override
            public ListCell<Category> call(ListView<Category> param) {
                return new ListCell<Category>() {
                    @Override
                    protected void updateItem(Category item, boolean empty) {
                        super.updateItem(item, empty);
                        final Font boldFont = Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize());
                        setFont(boldFont);
                        if (item != null) {
                            if (item.isIncluded()) {
                                setText(item.getName());
                                setId("enabledcategorytext");
                            } else {
                                setText(item.getName());
                                setId("disabledcategorytext");
                            }
                        } else {
                            // List cells are reused, so an empty cell's old text must be cleared
                            // here.
                            setText("");
                        }
                    }
                };
            }
        };
    }

    /**
     * Channel cells show the channel name in bold under the defaulttext id.
     */
    private Callback<ListView<Channel>, ListCell<Channel>> getChannelCallbackListener() {
        return new Callback<ListView<Channel>, ListCell<Channel>>() {
            @Override
            public ListCell<Channel> call(ListView<Channel> param) {
                return new ListCell<Channel>() {
                    @Override
                    protected void updateItem(Channel item, boolean empty) {
                        super.updateItem(item, empty);
                        final Font boldFont = Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize());
                        setFont(boldFont);
                        if (item != null) {
                            setText(item.getChannelname());
                            setId("defaulttext");
                        } else {
                            setText("");
                        }
                    }
                };
            }
        };
    }


    /**
     * A new name is checked as a table name, with spaces turned into underscores, e.g. "My Source"
     * is looked up as "My_Source". In edit mode, or once the source exists, the check goes through
     * hasSourcesWithName with the edited source. In both modes the name with spaces removed must
     * contain only ASCII letters and digits, so "My Source" passes and "My-Source" does not. An
     * empty name matches the pattern and is left to the blank check.
     */
    private void checkName(String newValue, TextField sourceNameField, Label alreadyInUse, boolean edit) {

        String tableNameNoSpaces = newValue.replaceAll(" ", "");
        if (list == null) {
            String tableName = newValue.replaceAll(" ", "_");

            // The in-use test runs first, so a name that is both taken and non-alphanumeric shows
            // the in-use message.
            if (IPTVBoss.getSourceManager().hasSources(tableName)) {
                invalidName(sourceNameField, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) {
                invalidName(sourceNameField, alreadyInUse, false);
            } else {
                validName(sourceNameField, alreadyInUse);
            }
        } else {
            if (IPTVBoss.getSourceManager().hasSourcesWithName(list, newValue)) {
                invalidName(sourceNameField, alreadyInUse, true);
            } else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")) {
                invalidName(sourceNameField, alreadyInUse, false);
            } else {
                validName(sourceNameField, alreadyInUse);
            }
        }
    }

    /**
     * The visible label is what blocks OK and Add Channel, along with the blank check. The field's
     * error style class is not touched here.
     */
    private void invalidName(TextField sourceNameField, Label alreadyInUse, boolean sameName) {
        sourceNameField.setBackground(new Background(new BackgroundFill(Color.RED, CornerRadii.EMPTY, Insets.EMPTY)));
        if (sameName) {
            alreadyInUse.setText("***Already in Use");
        } else {
            alreadyInUse.setText("***Alphanumeric Characters Only");
        }
        alreadyInUse.setVisible(true);
    }


    /**
     * Restores the white background and hides the label, then reruns validate so a name cleared to
     * blank still gets the error style.
     */
    private void validName(TextField sourceNameField, Label alreadyInUse) {
        sourceNameField.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
        alreadyInUse.setVisible(false);
        validate(sourceNameField);
    }


    private static HashMap<String, String> getParameters(String url) {
        HashMap<String, String> values = new HashMap<>();

        String[] urlSplit = url.split("\\?");
        if (urlSplit.length == 2) {
            String[] requestParamValues = urlSplit[1].split("&");
            for (String pairParam : requestParamValues) {
                String[] valuesPair = pairParam.split("=");
                if (valuesPair.length > 1) {
                    values.put(valuesPair[0], valuesPair[1]);
                }
            }
        }

        return values;
    }
}
