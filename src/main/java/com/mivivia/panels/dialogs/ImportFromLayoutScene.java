/*
 * Builds a JavaFX dialog scene for importing layouts, groups of one chosen type, or single
 * channels into the layout currently selected in the layouts editor. The three lists cascade.
 * Changing the layout selection rebuilds the groups, channels and buttons. Changing the group
 * selection rebuilds the channels and buttons. Changing the channel selection only updates the
 * buttons. Each import button hands a task to ProgressWait over mainContent; the task collects
 * events from the layout manager, records them as LayoutBatchEvents, then refreshes the editor and
 * hides the stage unless Keep Open is ticked. The search fields swap each list between its plain
 * items and a FilteredList, and Pro membership gates the linked-layout option.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.events.layout.LayoutBatchEvent;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.layouts.LinkedLayoutGroup;
import com.mivivia.panels.listcells.ImportLayoutCell;
import com.mivivia.panels.listcells.ImportLayoutChannelCell;
import com.mivivia.panels.listcells.ImportLayoutGroupCell;
import com.mivivia.sources.Category;
import com.mivivia.sources.SelectionType;
import com.mivivia.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class ImportFromLayoutScene {

    private final ListView<Layout> sourceListView;
    private final ListView<LayoutGroup> categoryListView;
    private final ListView<LayoutChannel> channelListView;
    /**
     * Replaced on every updateChannelList call whose layout selection is non-null; filterChannels
     * sets its predicate.
     */
    private FilteredList<LayoutChannel> filteredChannelList;
    /**
     * Assigned only by updateGroupList, and only when at least one layout is selected.
     */
    private FilteredList<LayoutGroup> filteredGroupList;
    private final TextField searchChannelList;
    private final TextField searchGroupList;
    private final CheckBox selectChannels;
    private final CheckBox selectGroups;
    private final CheckBox keepOpen;
    /**
     * Its value is passed as the linked flag to both layout and group imports; lockPro forces it
     * off.
     */
    private final CheckBox linkedLayout;
    private final CheckBox dontAllowCopies;
    private final Button sourceButton;
    private final Button categoryButton;
    private final Button channelButton;
    private final Scene importFromSourceScene;
    private final Stage importStage;
    private final ComboBox<Category.Type> types;
    /**
     * Root of the scene, passed to ProgressWait so progress is shown over the dialog content.
     */
    private final StackPane mainContent;

    /**
     * The stage is kept so imports and Cancel can hide it, and its width and height drive the
     * layout sizes below.
     */
    public ImportFromLayoutScene(Stage stage) {
        this.importStage = stage;
        mainContent = new StackPane();

        Label sourceLabel = new Label("LAYOUT");

        sourceListView = new ListView<>();
        // Wraps the layout manager's list; updateSourceList wraps it again when layouts change.
        sourceListView.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));

        if (sourceListView.getSelectionModel() != null) {
            // Pre-selects the first layout so the groups list is filled when the dialog opens.
            sourceListView.getSelectionModel().select(0);
        }
        sourceListView.setCellFactory(param -> new ImportLayoutCell());

        sourceListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The updates are queued with runLater so they run after the selection change completes,
        // and in this order: groups first, then channels, which read the group selection, then the
        // buttons.
        sourceListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) c -> {
            Platform.runLater(this::updateGroupList);
            Platform.runLater(this::updateChannelList);
            Platform.runLater(this::updateButtons);
        });

        keepOpen = new CheckBox("Keep Dialog Open after Import");
        keepOpen.setMinHeight(25.0);
        linkedLayout = new CheckBox("Import as Linked Layout Group");
        linkedLayout.setMinHeight(25.0);

        dontAllowCopies = new CheckBox("Don't Import Duplicate Channels");
        dontAllowCopies.setMinHeight(25.0);
        // Starts unticked, so duplicate channels are imported unless the user opts out.
        dontAllowCopies.setSelected(false);

        Label groupsLabel = new Label("GROUPS");

        //Groups List
        categoryListView = new ListView<>();
        categoryListView.setCellFactory(param -> new ImportLayoutGroupCell());
        categoryListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        categoryListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) c -> {
            Platform.runLater(this::updateChannelList);
            Platform.runLater(this::updateButtons);
        });

        selectGroups = new CheckBox("");
        // selectAll acts on the items currently shown, so with a search active only the matching
        // groups are selected.
        selectGroups.setOnAction(e -> {
            if (selectGroups.isSelected()) {
                categoryListView.getSelectionModel().selectAll();
            } else {
                categoryListView.getSelectionModel().clearSelection();
            }
            Platform.runLater(this::updateButtons);
        });

        // Any manual click in the list clears the select-all tick, so the box never claims a full
        // selection that the user has since changed.
        categoryListView.setOnMouseClicked(event -> selectGroups.setSelected(false));

        //Channels List
        Label channelsLabel = new Label("CHANNELS");

        channelListView = new ListView<>();
        channelListView.setCellFactory(param -> new ImportLayoutChannelCell());
        channelListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Selecting channels changes nothing but which import buttons are enabled.
        channelListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) c -> Platform.runLater(this::updateButtons));

        selectChannels = new CheckBox("");
        selectChannels.setOnAction(e -> {
            if (selectChannels.isSelected()) {
                channelListView.getSelectionModel().selectAll();
            } else {
                channelListView.getSelectionModel().clearSelection();
            }
            Platform.runLater(this::updateButtons);
        });

        Label searchGroupsLabel = new Label("Search");
        searchGroupList = new TextField();

        Button serachGroupClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachGroupClearButton.setOnAction(event -> searchGroupList.setText(""));
        serachGroupClearButton.setVisible(false);

        // Empty text rebuilds the full group list from the sources, which also makes a fresh
        // filteredGroupList. Non-empty text narrows the existing filtered list and shows it.
        searchGroupList.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                serachGroupClearButton.setVisible(false);
                updateGroupList();
            } else {
                filterGroups(newValue);
                serachGroupClearButton.setVisible(true);
                // List equality compares contents, so items are set only when the view does not
                // already show the filtered entries, rather than on every keystroke.
                if (!categoryListView.getItems().equals(filteredGroupList)) {
                    categoryListView.setItems(filteredGroupList);
                }
            }
        });
        HBox searchGroups = new HBox(searchGroupsLabel, searchGroupList, serachGroupClearButton);
        searchGroups.setAlignment(Pos.CENTER_LEFT);
        searchGroups.setSpacing(5.0);

        Label searchChannelsLabel = new Label("Search");
        searchChannelList = new TextField();

        Button serachChannelClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachChannelClearButton.setOnAction(event -> searchChannelList.setText(""));
        serachChannelClearButton.setVisible(false);

        // Same scheme as the group search. Clearing the text calls updateChannelList, which
        // rebuilds channels from the selected groups.
        searchChannelList.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                serachChannelClearButton.setVisible(false);
                updateChannelList();
            } else {
                filterChannels(newValue);
                serachChannelClearButton.setVisible(true);
                if (!channelListView.getItems().equals(filteredChannelList)) {
                    channelListView.setItems(filteredChannelList);
                }
            }
        });
        HBox searchChannels = new HBox(searchChannelsLabel, searchChannelList, serachChannelClearButton);
        searchChannels.setAlignment(Pos.CENTER_LEFT);
        searchChannels.setSpacing(5.0);

        types = new ComboBox<>();
        // Copies the enum values into a mutable list for the combo box; LIVE is the default type.
        types.setItems(FXCollections.observableList(new ArrayList<>(Arrays.asList(Category.Type.values()))));
        types.getSelectionModel().select(Category.Type.LIVE);

        // Picking another type rebuilds the groups from the selected layouts, keeping only groups
        // of that type.
        types.setOnAction(e -> this.updateGroupList());

        HBox groupsLabelBox = new HBox(selectGroups, groupsLabel, types);
        groupsLabelBox.setAlignment(Pos.BOTTOM_LEFT);
        groupsLabelBox.setSpacing(3.0);

        VBox topGroupsSection = new VBox(groupsLabelBox, categoryListView);
        topGroupsSection.setSpacing(3.0);

        HBox channelsLabelBox = new HBox(selectChannels, channelsLabel);
        channelsLabelBox.setAlignment(Pos.BOTTOM_LEFT);
        channelsLabelBox.setSpacing(3.0);

        VBox topChannelsSection = new VBox(channelsLabelBox, channelListView);
        topChannelsSection.setSpacing(3.0);

        VBox topSourcesSection = new VBox(sourceLabel, sourceListView);
        topSourcesSection.setSpacing(3.0);

        VBox sourcesSection = new VBox(topSourcesSection, keepOpen, linkedLayout, dontAllowCopies);
        sourcesSection.setSpacing(5.0);
        // Lets the source list stretch to the full height of its column.
        sourceListView.setMaxHeight(Double.MAX_VALUE);

        VBox groupsSection = new VBox(topGroupsSection, searchGroups);
        groupsSection.setSpacing(5.0);

        VBox channelsSection = new VBox(topChannelsSection, searchChannels);
        channelsSection.setSpacing(5.0);

        HBox topBox = new HBox(sourcesSection, groupsSection, channelsSection);
        topBox.setSpacing(10.0);

        Button switchButton = new Button("Switch to Source Import");
        // Delegates to the dialog owned by the menu bar, which swaps this scene for the
        // source-import scene.
        switchButton.setOnAction(e -> IPTVBoss.getBossMenuBar().getImportChannelDialog().switchToSourceScene());

        sourceButton = new Button("Import Layout(s)");
        categoryButton = new Button("Import Group(s)");
        channelButton = new Button("Import Channel(s)");

        // Each selected layout is added separately to the editor's selected layout, so choosing
        // three layouts records up to three LayoutBatchEvents. A layout whose import returns no
        // events records none.
        sourceButton.setOnAction(event -> {
            Runnable runnable = () -> {
                if (sourceListView.getSelectionModel().getSelectedItem() != null) {
                    for (Layout source : sourceListView.getSelectionModel().getSelectedItems()) {
                        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutToLayout(source, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), isLinkedLayout(), dontAllowCopies.isSelected());
                        if (events.size() > 0) {
                            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                        }
                    }
                }
                // Editor refresh and hiding are wrapped in runLater so they run on the FX thread
                // wherever ProgressWait runs the task.
                Platform.runLater(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    if (!keepOpen.isSelected()) {
                        importStage.hide();
                    }
                });
            };
            new ProgressWait(mainContent, runnable, "Importing Layout(s)", "Error Importing Layout");
        });

        categoryButton.setOnAction(event -> {
            Runnable runnable = () -> {
                if (categoryListView.getSelectionModel().getSelectedItem() != null) {
                    // Copies the selection so the manager receives a fixed list that later clicks
                    // in the view cannot change.
                    ArrayList<LayoutGroup> categories = new ArrayList<>(categoryListView.getSelectionModel().getSelectedItems());
                    // All selected groups go in one call, so a single LayoutBatchEvent covers the
                    // whole group import.
                    ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutGroupsToLayout(categories, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), linkedLayout.isSelected(), dontAllowCopies.isSelected());
                    if (events.size() > 0) {
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    }
                }
                Platform.runLater(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    if (!keepOpen.isSelected()) {
                        importStage.hide();
                    }
                });
            };
            new ProgressWait(mainContent, runnable, "Importing Layout Group(s)", "Error Importing Layout Group");
        });

        channelButton.setOnAction(event -> {
            Runnable runnable = () -> {
                // Needs a target group selected in the editor's groups list and a group selected
                // here. The channels are added into that editor group, and its type is passed
                // along.
                if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null && categoryListView.getSelectionModel().getSelectedItem() != null) {
                    ArrayList<LayoutChannel> channels = new ArrayList<>(channelListView.getSelectionModel().getSelectedItems());
                    ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem().getGroupId(), channels, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), dontAllowCopies.isSelected(), -1, IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem().getType());
                    if (events.size() > 0) {
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    }
                }
                Platform.runLater(() -> {
                    IPTVBoss.getLayoutsEditorPane().updateChannelList();
                    if (!keepOpen.isSelected()) {
                        importStage.hide();
                    }
                });
            };
            new ProgressWait(mainContent, runnable, "Importing Layout Channel(s)", "Error Importing Layout Channel");
        });

        Button cancelButton = new Button("Cancel");
        cancelButton.setOnAction(event -> importStage.hide());

        // The spacer pushes the import and Cancel buttons to the right, leaving Switch on the
        // left.
        HBox buttonsBox = new HBox(switchButton, Utils.createHorizontalSpacer(), sourceButton, categoryButton, channelButton, cancelButton);
        buttonsBox.setSpacing(10.0);
        buttonsBox.setAlignment(Pos.BOTTOM_RIGHT);

        VBox content = new VBox(topBox, buttonsBox);

        VBox.setVgrow(categoryListView, Priority.ALWAYS);
        VBox.setVgrow(topGroupsSection, Priority.ALWAYS);
        VBox.setVgrow(channelListView, Priority.ALWAYS);
        VBox.setVgrow(topChannelsSection, Priority.ALWAYS);
        VBox.setVgrow(sourceListView, Priority.ALWAYS);
        VBox.setVgrow(topSourcesSection, Priority.ALWAYS);
        VBox.setVgrow(sourcesSection, Priority.ALWAYS);

        HBox.setHgrow(sourceListView, Priority.ALWAYS);
        HBox.setHgrow(categoryListView, Priority.ALWAYS);
        HBox.setHgrow(channelListView, Priority.ALWAYS);
        HBox.setHgrow(sourcesSection, Priority.ALWAYS);
        HBox.setHgrow(groupsSection, Priority.ALWAYS);
        HBox.setHgrow(channelsSection, Priority.ALWAYS);

        VBox.setVgrow(topBox, Priority.ALWAYS);

        content.setSpacing(15.0);
        // Focus is requested on a later pulse, after the content has been placed in the scene.
        Platform.runLater(content::requestFocus);
        // Fills the groups from the pre-selected layout. The channels stay empty until groups are
        // selected, and the buttons start matching the current selections.
        updateGroupList();
        updateButtons();
        content.setPadding(new Insets(12, 12, 12, 12));
        mainContent.getChildren().add(content);
        importFromSourceScene = new Scene(mainContent);
        importFromSourceScene.getStylesheets().add(IPTVBoss.getStyleSheet());

        // Search fields take 15% of the stage width; for example, an 800 px stage gives 120 px
        // fields.
        importStage.widthProperty().addListener((observable, oldValue, newValue) -> {
            topBox.setPrefWidth(newValue.doubleValue());
            searchGroupList.setPrefWidth(newValue.doubleValue() * 0.15);
            searchChannelList.setPrefWidth(newValue.doubleValue() * 0.15);
        });

        // Splits the height 90/10 between the lists and the buttons; for example, a 600 px stage
        // gives 540 and 60.
        stage.heightProperty().addListener((observable, oldValue, newValue) -> {
            topBox.setPrefHeight(newValue.doubleValue() * 0.9);
            buttonsBox.setPrefHeight(newValue.doubleValue() * 0.1);
        });

        // Linked-layout import is only available to Pro members; otherwise the checkbox is locked.
        if (IPTVBoss.isProMember()) {
            this.unlockPro();
        } else {
            this.lockPro();
        }
    }

    /**
     * Rebuilds the groups from the selected layouts. With no layout selected the current items are
     * left as they are, but the select-all tick is still cleared.
     */
    private void updateGroupList() {

        if (sourceListView.getSelectionModel().getSelectedItem() != null) {
            ArrayList<LayoutGroup> groups = getCategoriesFromSources();
            Collections.sort(groups);
            // List.sort is stable, so groups tied under the order comparator keep their natural
            // order from the first sort.
            groups.sort(LayoutGroup.LayoutGroupOrderComparator);

            // Has no predicate yet, so every group passes until filterGroups sets one.
            filteredGroupList = new FilteredList<>(FXCollections.observableList(groups));
            if (searchGroupList.getText().isEmpty()) {
                // With no search text, the view gets a plain wrapper over the same sorted groups
                // instead of the filtered list.
                categoryListView.setItems(FXCollections.observableList(groups));
            } else {
                categoryListView.setItems(filteredGroupList);
                this.filterGroups(searchGroupList.getText());
            }
        }
        selectGroups.setSelected(false);
    }

    /**
     * Re-reads the manager's layouts; with none, a fresh empty list is shown. The buttons are then
     * updated, since the source selection may have gone.
     */
    public void updateSourceList() {
        if (IPTVBoss.getLayoutManager().getLayouts().size() > 0) {
            sourceListView.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        } else {
            sourceListView.setItems(FXCollections.observableList(new ArrayList<>()));
        }
        this.updateButtons();
    }

    /**
     * Gathers groups from every selected layout, skipping LinkedLayoutGroups and groups whose type
     * differs from the combo box. The result follows the selection order and then each layout's
     * group order, and is empty when nothing is selected.
     */
    private ArrayList<LayoutGroup> getCategoriesFromSources() {
        ArrayList<LayoutGroup> categories = new ArrayList<>();

        if (sourceListView.getSelectionModel().getSelectedItem() != null) {
            for (Layout source : sourceListView.getSelectionModel().getSelectedItems()) {
                if (source != null) {
                    for (LayoutGroup layoutGroup : source.getLayoutGroups()) {
                        if (!(layoutGroup instanceof LinkedLayoutGroup) && layoutGroup.getType().equals(types.getSelectionModel().getSelectedItem())) {
                            categories.add(layoutGroup);
                        }
                    }
                }
            }
        }
        return categories;
    }

    private void updateChannelList() {
        // Read live from the group view, so the channels always reflect the current group
        // selection.
        ObservableList<LayoutGroup> layoutGroups = categoryListView.getSelectionModel().getSelectedItems();

        if (layoutGroups != null) {
            if (sourceListView.getSelectionModel().getSelectedItem() != null) {
                ArrayList<LayoutChannel> channels = getLayoutChannelsFromLayoutGroups(layoutGroups);
                Collections.sort(channels);

                // The always-true predicate shows every channel until filterChannels replaces it.
                filteredChannelList = new FilteredList<>(FXCollections.observableList(channels), data -> true);

                if (searchChannelList.getText().isEmpty()) {
                    channelListView.setItems(FXCollections.observableList(channels));
                } else {
                    channelListView.setItems(filteredChannelList);
                    this.filterChannels(searchChannelList.getText());
                }
                // Forces the cells to redraw even when the new items equal the old ones.
                channelListView.refresh();
            } else {
                channelListView.setItems(FXCollections.observableList(new ArrayList<>()));
            }
        } else {
            channelListView.setItems(FXCollections.observableList(new ArrayList<>()));
        }
        selectChannels.setSelected(false);
    }

    /**
     * Each group's own layout is looked up by the group's layout id and asked for that category's
     * channels of the group's type. The results are concatenated in group order, without removing
     * duplicates.
     */
    private ArrayList<LayoutChannel> getLayoutChannelsFromLayoutGroups(ObservableList<LayoutGroup> layoutGroups) {
        ArrayList<LayoutChannel> channels = new ArrayList<>();

        for (LayoutGroup group : layoutGroups) {
            channels.addAll(IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType()));
        }
        return channels;
    }

    /**
     * Each import button is enabled only while its own list has a selection, whatever the other
     * lists hold.
     */
    private void updateButtons() {
        sourceButton.setDisable(sourceListView.getSelectionModel().getSelectedItem() == null);
        categoryButton.setDisable(categoryListView.getSelectionModel().getSelectedItem() == null);
        channelButton.setDisable(channelListView.getSelectionModel().getSelectedItem() == null);
    }

    private void filterChannels(String newValue) {
        // Matches case-insensitively against the channel name that the source manager returns for
        // each entry; for example, "news" matches "BBC News".
        filteredChannelList.setPredicate(data -> StringUtils.containsIgnoreCase(IPTVBoss.getSourceManager().getChannel(data).getChannelname(), newValue));
    }

    private void filterGroups(String newValue) {
        // Case-insensitive substring match on the group's name; for example, "sport" matches "UK
        // Sports".
        filteredGroupList.setPredicate(data -> StringUtils.containsIgnoreCase(data.getName(), newValue));
    }

    public Scene getScene() {
        return importFromSourceScene;
    }

    /**
     * Read by the layout import when it runs, so ticking the box after starting has no effect on
     * an import already in progress.
     */
    public boolean isLinkedLayout() {
        return linkedLayout.isSelected();
    }

    /**
     * Same flag the three import actions pass to the layout manager.
     */
    public boolean dontAllowCopies() {
        return dontAllowCopies.isSelected();
    }

    /**
     * Refreshes sources, then groups, then the channels that depend on the group selection.
     */
    public void update() {
        updateSourceList();
        updateGroupList();
        updateChannelList();
    }

    /**
     * Exposed so callers can place overlays on the same root that ProgressWait uses.
     */
    public StackPane getStackPane() {
        return mainContent;
    }

    /**
     * Restores the plain label and re-enables the box, keeping its current tick state.
     */
    public void unlockPro() {
        linkedLayout.setText("Import as Linked Layout Group");
        linkedLayout.setDisable(false);
    }

    /**
     * Also clears the tick, so no linked import can happen while the box is locked.
     */
    public void lockPro() {
        linkedLayout.setText("\uD83D\uDD12 Import as Linked Layout Group");
        linkedLayout.setSelected(false);
        linkedLayout.setDisable(true);
    }
}
