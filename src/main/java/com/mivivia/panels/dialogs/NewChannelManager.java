/*
 * Builds and shows a blocking dialog that links a source's categories to layout groups for new
 * channels, and edits settings on those categories. The left column picks a layout and one of its
 * groups, the middle list holds the categories linked to that group, and the right column lists
 * the selected source's enabled categories. Categories dropped onto the middle list, or removed
 * from it by right-click, are written back to the selected group and saved through the database.
 * The type combo box narrows both groups and categories, and the three update methods rebuild the
 * lists from the current selections.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.enums.EpgComponent;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.panels.listcells.AddLayoutCategoryCell;
import com.mivivia.panels.listcells.CategoryCell;
import com.mivivia.panels.listcells.LayoutGroupSimpleCell;
import com.mivivia.sources.Category;
import com.mivivia.sources.Source;
import com.mivivia.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class NewChannelManager {
    private final ComboBox<Source> selectedSource = new ComboBox<>();
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();
    private final ComboBox<Category.Type> types;
    /**
     * Enabled categories of the selected source and type. Its selection drives both checkboxes and
     * the EPG combo box, and every edit there applies to all selected rows.
     */
    private ListView<Category> catgoryListView = null;
    /**
     * Categories linked to the selected layout group. Rebuilt from that group by updateAddToList,
     * and saved back to it after each drop or removal.
     */
    private ListView<Category> addToListView = null;
    private ListView<LayoutGroup> layoutGroupListView = null;
    /**
     * Rebuilt by every updateCategoryList call, so a predicate set by filterCategories applies
     * only to the list built by the latest reload.
     */
    private FilteredList<Category> filteredCategoryList;
    private final TextField searchCategoriesList;
    private final CheckBox autoClearDeletedChannels;
    private final CheckBox ignoreNameChanges;
    private ComboBox<EpgSource> tvgsource;
    /**
     * Set when the EPG label click enables the disabled combo box, and cleared on each category
     * selection change; while set, further label clicks do nothing.
     */
    private boolean mulitEditEnabled = false;
    /**
     * Guards the EPG combo listener so selections made while a category's values are being loaded
     * are not saved back. It is true only once the selection listener has finished.
     */
    private boolean editmode = false;
    /**
     * Placeholder entry with id -200, shown for categories whose default EPG source is -200 or
     * cannot be found. Choosing it saves -200 as the category's default.
     */
    private final EpgSource blank = new EpgSource(-200, "NO EPG", "", false, "NOEPG", new ArrayList<EpgComponent>(), new ArrayList<EpgComponent>(), new ArrayList<EpgComponent>(), 0, false, "", 0.0, false, "#0000FF", "#00FFFF", -1, new ArrayList<String>(), "", false, "");
    private FilteredList<LayoutGroup> filteredGroupList;
    private final TextField searchLayoutGroupsList;

    /**
     * Builds the controls, wires their listeners, preselects the given layout or else the first
     * one, then blocks in showAndWait until the dialog is closed.
     */
    public NewChannelManager(Layout layout) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // Any input in the dialog restarts the application's shared transition.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> {
            IPTVBoss.getTransition().playFromStart();
        });
        dialog.setTitle("New Channels Manager");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        // Owned by the import channel dialog's stage when that dialog exists.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        Label addToListLabel = new Label("INCLUDED CATEGORIES");
        addToListView = new ListView<>();
        addToListView.setCellFactory(param -> new AddLayoutCategoryCell(this));
        addToListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        addToListView.setOnMouseClicked(event -> {
            // Right-click removes every selected linked category, then stores a copy of the
            // remaining list on the selected group and saves it. Nothing happens when no group is
            // selected.
            if (event.getButton().equals(MouseButton.SECONDARY)
                    && layoutGroupListView.getSelectionModel().getSelectedItem() != null
                    && addToListView.getSelectionModel().getSelectedItems() != null) {
                addToListView.getItems().removeAll(addToListView.getSelectionModel().getSelectedItems());
                ArrayList<Category> categories = new ArrayList<>(addToListView.getItems());
                layoutGroupListView.getSelectionModel().getSelectedItem().setNewChannelCategories(categories);
                IPTVBoss.getDatabase().updateLayoutGroup(layoutGroupListView.getSelectionModel().getSelectedItem());
            }
        });

        Label typeLabel = new Label("TYPE");
        types = new ComboBox<>();
        // Lists every category type and starts on LIVE. Changing the type reloads the group list,
        // the category list and the linked list, in that order.
        types.setItems(FXCollections.observableList(new ArrayList<>(Arrays.asList(Category.Type.values()))));
        types.getSelectionModel().select(Category.Type.LIVE);
        types.setOnAction(e -> {
            updateLayoutGroupList();
            updateCategoryList();
            updateAddToList();
        });

        HBox typeBox = new HBox(typeLabel, types);
        typeBox.setSpacing(5);
        typeBox.setAlignment(Pos.CENTER_LEFT);

        //
        // The Drag Grop Feature
        //
        DataFormat groups = DataFormat.lookupMimeType("Categories");
        addToListView.setOnDragOver(event -> {
            // A MOVE drop is accepted only while a group is selected, the linked list is empty and
            // the dragboard carries Categories content. The event is consumed either way.
            if ((event.getGestureSource() != this)
                    && (layoutGroupListView.getSelectionModel().getSelectedItem() != null)
                    && (addToListView.getItems().isEmpty())
                    && (event.getDragboard().getContent(groups) != null)) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            event.consume();
        });
        addToListView.setOnDragEntered(event -> {
            // Under the same conditions the list is dimmed to show that a drop is possible; the
            // exit handler restores full opacity.
            if ((event.getGestureSource() != this)
                    && (layoutGroupListView.getSelectionModel().getSelectedItem() != null)
                    && (addToListView.getItems().isEmpty())
                    && (event.getDragboard().getContent(groups) != null)) {
                addToListView.setOpacity(0.3);
            }
        });
        addToListView.setOnDragExited(event -> {
            if ((event.getGestureSource() != this)
                    && (event.getDragboard().getContent(groups) != null)) {
                addToListView.setOpacity(1);
            }
        });
        // Appends each dragged category the list does not already contain, compared with equals,
        // then stores a copy of the whole list on the selected group and saves it. For example, an
        // empty list receiving A, A, B ends up as A, B.
        addToListView.setOnDragDropped(event -> {
            boolean success = false;
            if (layoutGroupListView.getSelectionModel().getSelectedItem() != null) {
                Dragboard db = event.getDragboard();
                if ((db.getContent(groups) != null)) {
                    ArrayList<Category> groupsToAdd;
                    try {
                        groupsToAdd = (ArrayList<Category>) db.getContent(groups);
                    } catch (Exception ex) {
                        IPTVBoss.getErrorHandler().handleError("Channel List Error", "An Error Occured in a Drag Event", ex);
                        return;
                    }

                    // Null content is treated as an empty list, so the group is saved with its
                    // current categories.
                    if (groupsToAdd == null) {
                        groupsToAdd = new ArrayList<>();
                    }
                    ObservableList<Category> items = addToListView.getItems();
                    for (Category group : groupsToAdd) {
                        if (!items.contains(group)) {
                            items.add(group);
                        }
                    }
                    ArrayList<Category> categories = new ArrayList<>(items);
                    layoutGroupListView.getSelectionModel().getSelectedItem().setNewChannelCategories(categories);
                    IPTVBoss.getDatabase().updateLayoutGroup(layoutGroupListView.getSelectionModel().getSelectedItem());
                }
            }
            // The drop is reported completed on every path that reaches here, including when no
            // group was selected.
            success = true;
            event.setDropCompleted(success);
        });
        addToListView.setOnDragDone(DragEvent::consume);

        // Layout Groups
        Label layoutGroupsLabel = new Label("LAYOUT GROUPS");
        layoutGroupListView = new ListView<>();
        layoutGroupListView.setCellFactory(param -> new LayoutGroupSimpleCell());
        layoutGroupListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // On a group selection change the linked list is reloaded on a later FX pulse, after the
        // change notification has finished.
        layoutGroupListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) c -> Platform.runLater(() -> {

            //
            // update the AddToList with the selected layout group
            //
            updateAddToList();
        }));

        Label searchLayoutGroupsLabel = new Label("Search");
        searchLayoutGroupsList = new TextField();

        Button serachLayoutGroupsClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachLayoutGroupsClearButton.setOnAction(event -> searchLayoutGroupsList.setText(""));
        serachLayoutGroupsClearButton.setVisible(false);
        // Empty text restores the full list through a reload. Any other text filters by a
        // case-insensitive substring of the name, so "sp" keeps "ESPN" and "Sports".
        searchLayoutGroupsList.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                updateLayoutGroupList();
                serachLayoutGroupsClearButton.setVisible(false);
            } else {
                filterGroups(newValue);
                serachLayoutGroupsClearButton.setVisible(true);
                // The filtered list is set on the view only when the view's items differ element
                // by element from it.
                if (!layoutGroupListView.getItems().equals(filteredGroupList)) {
                    layoutGroupListView.setItems(filteredGroupList);
                }
            }
        });


        Label layoutLabel = new Label("LAYOUT");
        selectedLayout.setPrefWidth(155);
        // A layout change reloads the groups for the current type. Groups are loaded here only
        // when at least one layout exists.
        selectedLayout.setOnAction(event -> updateLayoutGroupList());
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (selectedLayout.getItems().size() > 0) {
            if (layout != null) {
                selectedLayout.getSelectionModel().select(layout);
            } else {
                selectedLayout.getSelectionModel().select(0);
            }
            updateLayoutGroupList();
        }

        HBox selectedLayoutBox = new HBox(layoutLabel, selectedLayout);
        selectedLayoutBox.setSpacing(5);
        selectedLayoutBox.setAlignment(Pos.CENTER_LEFT);

        //
        // Categories / Sources
        //

        Label searchCategoriesLabel = new Label("Search");
        searchCategoriesList = new TextField();

        Button serachCategoriesClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachCategoriesClearButton.setOnAction(event -> searchCategoriesList.setText(""));
        serachCategoriesClearButton.setVisible(false);
        // Mirrors the group search: empty text reloads the categories, and other text filters them
        // by name.
        searchCategoriesList.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {

                serachCategoriesClearButton.setVisible(false);
                updateCategoryList();
            } else {
                filterCategories(newValue);
                serachCategoriesClearButton.setVisible(true);
                if (!catgoryListView.getItems().equals(filteredCategoryList)) {
                    catgoryListView.setItems(filteredCategoryList);
                }
            }
        });

        autoClearDeletedChannels = new CheckBox("Auto Clear Deleted Channels");
        // Applies the checkbox's new state to every selected category and saves each one. The
        // shown state comes from the selection model's current item, so with several rows selected
        // it reflects only one of them.
        autoClearDeletedChannels.setOnAction(event -> {
                    if (catgoryListView.getSelectionModel().getSelectedItems() != null) {
                        for (Category category : catgoryListView.getSelectionModel().getSelectedItems()) {
                            category.setAutoClearDeletedChannels(autoClearDeletedChannels.isSelected());
                            IPTVBoss.getDatabase().updateCategory(category);
                        }
                    }
                }
        );

        ignoreNameChanges = new CheckBox("Ignore Name Changes");
        ignoreNameChanges.setOnAction(event -> {
                    if (catgoryListView.getSelectionModel().getSelectedItems() != null) {
                        for (Category category : catgoryListView.getSelectionModel().getSelectedItems()) {
                            category.setIgnoreNameChanges(ignoreNameChanges.isSelected());
                            IPTVBoss.getDatabase().updateCategory(category);
                        }
                    }
                }
        );


        Button clearAllLinks = new Button("Clear all Linked Categories");
        // Once the user confirms, clears the linked categories of every group currently in the
        // group list, then reloads the linked list. Groups hidden by the type or the search text
        // are not cleared.
        clearAllLinks.setOnAction(event -> {
            Runnable runnable = () -> {
                Platform.runLater(() -> {
                    for (LayoutGroup group : layoutGroupListView.getItems()) {
                        group.clearLinkedCategories();
                    }
                    updateAddToList();
                });
            };
            new ConfirmAction("Clear all Linked Categories", "Do this will clear all categories that are linked to this Layout for New Channels. Are you sure?", runnable, "Error Clearing Categories");
        });


        Label tvgSourceLabel = new Label("DEFAULT EPG SOURCE");
        HBox tvgSourceLabelBox = Utils.getToolTipHelper("The default TVG Source. Click on box label to enable editing in multiedit mode", 350, tvgSourceLabel);
        tvgsource = new ComboBox<>();
        // A label click enables the combo box when it is disabled, which happens when several
        // categories are selected. The flag blocks further clicks until the next selection change.
        tvgSourceLabel.setOnMouseClicked(e -> {
            if (!mulitEditEnabled) {
                if (tvgsource.isDisable()) {
                    tvgsource.setDisable(false);
                    mulitEditEnabled = true;
                }
            }
        });
        tvgsource.setDisable(true);  // default to disabled
        // While in edit mode, each non-null choice is saved as the default EPG source id of every
        // selected category. The null value sent when the selection is cleared is ignored.
        tvgsource.valueProperty().addListener((observableValue, oldEpgSource, newEpgSrouce) -> {
            if (newEpgSrouce != null) {
                if (editmode) {
                    if (catgoryListView.getSelectionModel().getSelectedItems() != null) {
                        for (Category category : catgoryListView.getSelectionModel().getSelectedItems()) {
                            category.setDefaultEpgSource(newEpgSrouce.getSourceid());
                            IPTVBoss.getDatabase().updateCategory(category);
                        }
                    }
                }
            }
        });

        VBox tvgSourceBox = new VBox(tvgSourceLabelBox, tvgsource);


        Label categoryLabel = new Label("CATEGORIES");
        catgoryListView = new ListView<>();
        catgoryListView.setCellFactory(param -> new CategoryCell());
        catgoryListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Leaves edit mode, loads both checkboxes from the current item, reloads the EPG sources
        // with the placeholder added, and selects the item's default source. It then disables the
        // combo box when more than one row is selected and re-enters edit mode.
        catgoryListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) c -> Platform.runLater(() -> {
            editmode = false;
            mulitEditEnabled = false;

            if (catgoryListView.getSelectionModel().getSelectedItem() != null) {
                autoClearDeletedChannels.setSelected(catgoryListView.getSelectionModel().getSelectedItem().isAutoClearDeletedChannels());
                ignoreNameChanges.setSelected(catgoryListView.getSelectionModel().getSelectedItem().isIgnoreNameChanges());

            } else {
                autoClearDeletedChannels.setSelected(false);
                ignoreNameChanges.setSelected(false);
            }

            tvgsource.getSelectionModel().clearSelection();
            // The source list is fetched again on every selection change, so sources added
            // elsewhere appear here.
            tvgsource.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getEpgSources()));
            if (!tvgsource.getItems().contains(blank)) {
                tvgsource.getItems().add(blank);
            }
            if (catgoryListView.getSelectionModel().getSelectedItem() != null) {
                // A default of -200, or an id the EPG manager cannot resolve (for example a
                // removed source), shows the placeholder.
                if (catgoryListView.getSelectionModel().getSelectedItem().getDefaultEpgSource() != -200) {
                    EpgSource source = IPTVBoss.getEpgManger().getSourceById(catgoryListView.getSelectionModel().getSelectedItem().getDefaultEpgSource());
                    if (source != null) {
                        tvgsource.getSelectionModel().select(source);
                    } else {
                        tvgsource.getSelectionModel().select(blank);
                    }
                } else {
                    tvgsource.getSelectionModel().select(blank);
                }
            } else {
                tvgsource.getSelectionModel().select(blank);
            }
            // With two or more categories selected the combo box starts disabled. Once the label
            // click enables it, a choice is written to all of them.
            if (catgoryListView.getSelectionModel().getSelectedItems().size() > 1) {
                tvgsource.setDisable(true);
            } else {
                tvgsource.setDisable(false);
            }
            editmode = true;

        }));


        Label SourceLabel = new Label("SOURCE");
        selectedSource.setPrefWidth(155);
        // A source change reloads its categories and the linked list. The first source is
        // preselected when any exist.
        selectedSource.setOnAction(event -> {
            updateCategoryList();
            updateAddToList();
        });
        selectedSource.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
        if (selectedSource.getItems().size() > 0) {
            selectedSource.getSelectionModel().select(0);
        }

        HBox selectedSourceBox = new HBox(SourceLabel, selectedSource);
        selectedSourceBox.setSpacing(5);
        selectedSourceBox.setAlignment(Pos.CENTER_LEFT);

        HBox searchGroups = new HBox(searchLayoutGroupsLabel, searchLayoutGroupsList, serachLayoutGroupsClearButton);
        searchGroups.setAlignment(Pos.CENTER_LEFT);
        searchGroups.setSpacing(5);

        HBox searchCategories = new HBox(searchCategoriesLabel, searchCategoriesList, serachCategoriesClearButton);
        searchCategories.setAlignment(Pos.CENTER_LEFT);
        searchCategories.setSpacing(5);

        VBox topGroupsSection = new VBox(typeBox, addToListLabel, addToListView);
        topGroupsSection.setSpacing(3);

        VBox middleGroupsSection = new VBox(layoutGroupsLabel, layoutGroupListView);
        middleGroupsSection.setSpacing(3);

        VBox topChannelsSection = new VBox(selectedLayoutBox, middleGroupsSection);
        topChannelsSection.setSpacing(5);

        VBox middleSourcesSection = new VBox(categoryLabel, catgoryListView);
        middleSourcesSection.setSpacing(3);

        VBox topSourcesSection = new VBox(selectedSourceBox, middleSourcesSection);
        topSourcesSection.setSpacing(5);

        VBox additionsSection = new VBox(topGroupsSection);
        additionsSection.setSpacing(5);

        VBox layoutGroupsSection = new VBox(topChannelsSection, searchGroups, clearAllLinks);
        layoutGroupsSection.setSpacing(5);

        VBox sourcesSection = new VBox(topSourcesSection, searchCategories, autoClearDeletedChannels, ignoreNameChanges, tvgSourceBox);
        sourcesSection.setSpacing(5);

        // Three columns from left to right: the layout and its groups, the linked categories, then
        // the source's categories with their settings.
        HBox content = new HBox(layoutGroupsSection, additionsSection, sourcesSection);
        content.setSpacing(10);
        // Growth priorities let the lists take up extra space when the resizable dialog is
        // enlarged.
        VBox.setVgrow(addToListView, Priority.ALWAYS);
        VBox.setVgrow(topGroupsSection, Priority.ALWAYS);
        VBox.setVgrow(layoutGroupListView, Priority.ALWAYS);
        VBox.setVgrow(topChannelsSection, Priority.ALWAYS);
        VBox.setVgrow(catgoryListView, Priority.ALWAYS);
        VBox.setVgrow(topSourcesSection, Priority.ALWAYS);
        VBox.setVgrow(sourcesSection, Priority.ALWAYS);
        VBox.setVgrow(middleGroupsSection, Priority.ALWAYS);
        VBox.setVgrow(middleSourcesSection, Priority.ALWAYS);
        HBox.setHgrow(addToListView, Priority.ALWAYS);
        HBox.setHgrow(layoutGroupListView, Priority.ALWAYS);
        HBox.setHgrow(addToListView, Priority.ALWAYS);
        HBox.setHgrow(sourcesSection, Priority.ALWAYS);
        HBox.setHgrow(layoutGroupsSection, Priority.ALWAYS);
        HBox.setHgrow(topGroupsSection, Priority.ALWAYS);
        VBox.setVgrow(topSourcesSection, Priority.ALWAYS);

        Platform.runLater(content::requestFocus);
        // Loads the categories for the preselected source and type before the dialog is shown.
        updateCategoryList();
        content.setPadding(new Insets(12, 12, 12, 12));
        dialog.getDialogPane().setContent(content);
        // OK is the only button, and showAndWait blocks the caller until the dialog closes.
        dialog.getDialogPane().getButtonTypes().add(ButtonType.OK);
        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent()) {
            // Removes the placeholder from the shared EPG source list when the dialog closes. Edit
            // mode is left first, so the selection moving off the removed entry saves nothing.
            editmode = false;
            tvgsource.getItems().remove(blank);   // remove our special entry
        }

    }

    /**
     * Shows the selected group's linked categories. With no group selected the list keeps its
     * previous contents.
     */
    private void updateAddToList() {
        if (layoutGroupListView.getSelectionModel().getSelectedItem() != null) {
            addToListView.setItems(FXCollections.observableList(layoutGroupListView.getSelectionModel().getSelectedItem().getNewChannelCategories()));
        }
    }

    /**
     * Loads the selected source's enabled categories for the current type and rebuilds the
     * filtered list. The plain list is shown when the search is empty; otherwise the filtered list
     * is shown with the search text applied. Nothing changes when no source is selected.
     */
    public void updateCategoryList() {
        if (selectedSource.getSelectionModel().getSelectedItem() != null) {
            ArrayList<Category> categories = selectedSource.getSelectionModel().getSelectedItem().getEnabledCategories(types.getSelectionModel().getSelectedItem());
            filteredCategoryList = new FilteredList<>(FXCollections.observableList(categories), data -> true);
            if (searchCategoriesList.getText().isEmpty()) {
                catgoryListView.setItems(FXCollections.observableList(categories));
            } else {
                catgoryListView.setItems(filteredCategoryList);
                filterCategories(searchCategoriesList.getText());
            }
            catgoryListView.refresh();
        }
    }

    /**
     * Loads the selected layout's groups for the current type, sorted with
     * LayoutGroupOrderComparator, and applies the group search the same way as updateCategoryList.
     * With no layout selected the list is emptied.
     */
    private void updateLayoutGroupList() {
        if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
            ArrayList<LayoutGroup> groups = selectedLayout.getSelectionModel().getSelectedItem().getLayoutGroups(types.getSelectionModel().getSelectedItem());
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);
            filteredGroupList = new FilteredList<>(FXCollections.observableList(groups), data -> true);

            if (searchLayoutGroupsList.getText().isEmpty()) {
                layoutGroupListView.setItems(FXCollections.observableList(groups));
            } else {
                layoutGroupListView.setItems(filteredGroupList);
                filterGroups(searchLayoutGroupsList.getText());
            }
            layoutGroupListView.refresh();
        } else {
            layoutGroupListView.setItems(FXCollections.observableList(new ArrayList<>()));
        }
    }

    private void filterGroups(String newValue) {
        // Case-insensitive substring match on the name, so "news" keeps "World NEWS". A null name
        // never matches.
        filteredGroupList.setPredicate(data -> StringUtils.containsIgnoreCase(data.getName(), newValue));
    }

    private void filterCategories(String newValue) {
        filteredCategoryList.setPredicate(data -> StringUtils.containsIgnoreCase(data.getName(), newValue));
    }

    public ListView<LayoutGroup> getLayoutGroupListView() {
        return layoutGroupListView;
    }

}
