/*
 * Builds a JavaFX dialog scene for importing sources, categories or single channels into the
 * layout selected in the layouts editor. Three lists are chained. Selecting sources rebuilds the
 * group list from their enabled categories of the chosen type. Selecting groups rebuilds the
 * channel list. Each change ends by re-enabling only the import buttons whose list has a
 * selection. The search fields swap a list's items to a FilteredList. Each import button wraps its
 * work in a Runnable handed to ProgressWait. That Runnable posts LayoutBatchEvents, then refreshes
 * the editor and hides the stage unless the keep-open box is ticked.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.events.layout.LayoutBatchEvent;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.panels.listcells.ImportCategoryCell;
import com.mivivia.panels.listcells.ImportChannelCell;
import com.mivivia.panels.listcells.ImportSourceCell;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.Source;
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
import javafx.scene.Node;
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

public class ImportFromSourceScene {

	private ListView<Source> sourceListView = null;
	private ListView<Category> categoryListView = null;
	private ListView<Channel> channelListView = null;

	/**
	 * Replaced on every updateChannelList call, so filterChannels always sets its predicate on the
	 * newest instance; the search listener relies on that.
	 */
	private FilteredList<Channel> filteredChannelList;
	/**
	 * Assigned in both branches of updateGroupList, which the constructor calls before any search
	 * text can be typed, so filterGroups has a list to act on.
	 */
	private FilteredList<Category> filteredGroupList;

	private final TextField searchChannelList;
	private final TextField searchGroupList;
	private final CheckBox selectChannels, alphabetizeChannelList, selectGroups, keepOpen, autoMappedNewChannels, dontAllowCopies;
	private final Button sourceButton, categoryButton, channelButton;
	private final Scene importFromSourceScene;
	private final Stage importStage;
	private final ComboBox<Category.Type> types;
	private final StackPane mainContent;

	@SuppressWarnings("unchecked")
	public ImportFromSourceScene(Stage stage) {
		this.importStage = stage;

		mainContent = new StackPane();

		Label sourceLabel = new Label("SOURCE");
		sourceListView = new ListView<>();
		// FXCollections.observableList wraps the source manager's list rather than copying it, so
		// the view shows that list as it stands.
		sourceListView.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
		if (sourceListView.getSelectionModel() != null) {
			// Preselecting the first source lets the constructor's updateGroupList call fill the
			// groups list as soon as the dialog opens.
			sourceListView.getSelectionModel().select(0);
		}
		sourceListView.setCellFactory(param -> new ImportSourceCell());
		sourceListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		// The three runLater calls run in the order queued, so groups are rebuilt before channels
		// read the group selection, and buttons are updated last.
		sourceListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) c -> {
			Platform.runLater(ImportFromSourceScene.this::updateGroupList);
			Platform.runLater(ImportFromSourceScene.this::updateChannelList);
			Platform.runLater(ImportFromSourceScene.this::updateButtons);
		});

		keepOpen = new CheckBox("Keep Dialog Open after Import");
		keepOpen.setMinHeight(25);

		autoMappedNewChannels = new CheckBox("Add to Layout Group included Categories");
		autoMappedNewChannels.setMinHeight(25);
		// Ticked by default; only the source and category imports pass this flag on, not the
		// channel import.
		autoMappedNewChannels.setSelected(true);
		
		dontAllowCopies = new CheckBox("Don't Import Duplicate Channels");
		dontAllowCopies.setMinHeight(25);
		dontAllowCopies.setSelected(false);

		Label groupsLabel = new Label("GROUPS");
		categoryListView = new ListView<>();
		categoryListView.setCellFactory(param -> new ImportCategoryCell());

		categoryListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		categoryListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) c -> {
			Platform.runLater(ImportFromSourceScene.this::updateChannelList);
			Platform.runLater(ImportFromSourceScene.this::updateButtons);
		});

		selectGroups = new CheckBox("");
		// Selecting all or none fires the selection listener, which rebuilds channels; this
		// handler only adds a button refresh.
		selectGroups.setOnAction(e -> {
			if (selectGroups.isSelected()) {
				categoryListView.getSelectionModel().selectAll();
			} else {
				categoryListView.getSelectionModel().clearSelection();
			}
			Platform.runLater(ImportFromSourceScene.this::updateButtons);
		});
		// A manual click on the list means the selection may no longer be "all", so the master box
		// is cleared; updateGroupList clears it too.
		categoryListView.setOnMouseClicked(event -> selectGroups.setSelected(false));

		Label channelsLabel = new Label("CHANNELS");
		channelListView = new ListView<>();
		channelListView.setCellFactory(param -> new ImportChannelCell());

		channelListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Channel selection feeds nothing else, so only the buttons need updating.
		channelListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Object>) c -> Platform.runLater(ImportFromSourceScene.this::updateButtons));

		selectChannels = new CheckBox("");
		selectChannels.setOnAction(e -> {
			if (selectChannels.isSelected()) {
				channelListView.getSelectionModel().selectAll();
			} else {
				channelListView.getSelectionModel().clearSelection();
			}
			Platform.runLater(ImportFromSourceScene.this::updateButtons);
		});

		alphabetizeChannelList = new CheckBox("Sort A to Z");
		alphabetizeChannelList.setSelected(true);
		// Re-sorts the shown channels at once; the same flag is also passed to the layout manager
		// by all three imports.
		alphabetizeChannelList.setOnAction(e -> updateChannelList());

		Label searchGroupsLabel = new Label("Search");
		searchGroupList = new TextField();
		
		final Button serachGroupClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
		serachGroupClearButton.setOnAction(event -> searchGroupList.setText(""));
		// Hidden while the field is empty; the text listener below toggles it.
		serachGroupClearButton.setVisible(false);
		
		searchGroupList.textProperty().addListener((observable, oldValue, newValue) -> {
			// Clearing the text rebuilds the full list through updateGroupList, which also resets
			// the select-all box. Non-empty text instead narrows filteredGroupList in place.
			if (newValue.isEmpty()) {
				serachGroupClearButton.setVisible(false);
				updateGroupList();
			} else {
				filterGroups(newValue);
				serachGroupClearButton.setVisible(true);
				// List.equals compares elements, so when the filter keeps every row the view may
				// keep the unfiltered list, which shows the same rows.
				if (!categoryListView.getItems().equals(filteredGroupList)) {
					categoryListView.setItems(filteredGroupList);
				}
			}
		});
		HBox searchGroups = new HBox(searchGroupsLabel, searchGroupList, serachGroupClearButton);
		searchGroups.setAlignment(Pos.CENTER_LEFT);
		searchGroups.setSpacing(5);
		
		Label searchChannelsLabel = new Label("Search");
		searchChannelList = new TextField();

		final Button serachChannelClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
		serachChannelClearButton.setOnAction(event -> searchChannelList.setText(""));
		serachChannelClearButton.setVisible(false);

		searchChannelList.textProperty().addListener((observable, oldValue, newValue) -> {
			// Mirrors the group search. Clearing the text rebuilds through updateChannelList, so
			// the chosen sort order is reapplied.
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
		searchChannels.setSpacing(5);

		types = new ComboBox<>();
		// Offers every Category.Type with LIVE preselected; changing the type rebuilds the groups
		// from the same selected sources.
		ArrayList<Category.Type> typesArray = new ArrayList<>(Arrays.asList(Category.Type.values()));
		types.setItems(FXCollections.observableList(typesArray));
		types.getSelectionModel().select(Category.Type.LIVE);
		types.setOnAction(e -> updateGroupList());

		HBox groupsLabelBox = new HBox(selectGroups, groupsLabel, types);
		groupsLabelBox.setAlignment(Pos.BOTTOM_LEFT);
		groupsLabelBox.setSpacing(3);
		// The later setAlignment call replaces the earlier one, so this row is centred vertically.
		groupsLabelBox.setAlignment(Pos.CENTER_LEFT);

		VBox topGroupsSection = new VBox(groupsLabelBox, categoryListView);
		topGroupsSection.setSpacing(3);

		HBox channelsLabelBox = new HBox(selectChannels, channelsLabel, alphabetizeChannelList);
		channelsLabelBox.setAlignment(Pos.BOTTOM_LEFT);
		channelsLabelBox.setSpacing(3);

		VBox topChannelsSection = new VBox(channelsLabelBox, channelListView);
		topChannelsSection.setSpacing(3);

		VBox topSourcesSection = new VBox(sourceLabel, sourceListView);
		topSourcesSection.setSpacing(3);

		VBox sourcesSection = new VBox(topSourcesSection, keepOpen, autoMappedNewChannels, dontAllowCopies);
		sourcesSection.setSpacing(5);

		VBox groupsSection = new VBox(topGroupsSection, searchGroups);
		groupsSection.setSpacing(5);

		VBox channelsSection = new VBox(topChannelsSection, searchChannels);
		channelsSection.setSpacing(5);

		HBox topBox = new HBox(sourcesSection, groupsSection, channelsSection);
		topBox.setSpacing(10);

		Button switchButton = new Button("Switch to Layout Import");
		// Leaves this scene by asking the menu bar's import dialog to show its layout import
		// scene.
		switchButton.setOnAction(e -> IPTVBoss.getBossMenuBar().getImportChannelDialog().switchToLayoutScene());
		sourceButton = new Button("Import Source(s)");
		categoryButton = new Button("Import Category(s)");
		channelButton = new Button("Import Channel(s)");
		
		sourceButton.setOnAction(event -> {
			Runnable runnable = () -> {
				// Each selected source becomes its own LayoutBatchEvent, all for the layout
				// currently selected in the editor. Importing three sources therefore posts three
				// events.
				if (sourceListView != null && sourceListView.getSelectionModel().getSelectedItem() != null) {
					for (Source source : sourceListView.getSelectionModel().getSelectedItems()) {
						ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addSourceToLayout(source, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), autoMappedNewChannels.isSelected(), dontAllowCopies.isSelected(), -1, alphabetizeChannelList.isSelected());
						IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
					}
				}

				// Queued after the imports so the editor's channel list is rebuilt from the
				// updated layout before the dialog may close.
				Platform.runLater(() -> {
					IPTVBoss.getLayoutsEditorPane().updateChannelList();
					if (!keepOpen.isSelected()) {
						importStage.hide();
					}
				});
			};
			// The same pattern is used by all three buttons: the work goes to ProgressWait with
			// mainContent and a title and error text.
			new ProgressWait(mainContent, runnable, "Importing Sources(s)", "Error Importing Source");
		});

		categoryButton.setOnAction(event -> {
			Runnable runnable = () -> {
				if (categoryListView != null && categoryListView.getSelectionModel().getSelectedItem() != null) {
					// Copying the selection freezes the chosen categories, so they stay fixed even
					// if the list selection changes while the import runs. All of them go into one
					// call and one batch event.
					ArrayList<Category> categories = new ArrayList<>(categoryListView.getSelectionModel().getSelectedItems());

					ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addGroupsToLayout(categories, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), autoMappedNewChannels.isSelected(), dontAllowCopies.isSelected(), -1, alphabetizeChannelList.isSelected());
					IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
				}

				Platform.runLater(() -> {
					IPTVBoss.getLayoutsEditorPane().updateChannelList();
					if (!keepOpen.isSelected()) {
						importStage.hide();
					}
				});
			};
			new ProgressWait(mainContent, runnable, "Importing Category(s)", "Error Importing Category");
		});

		channelButton.setOnAction(event -> {
			Runnable runnable = () -> {
				// Needs a group selected in the layouts editor, because the channels go into that
				// group. Its id and type are passed along. The guard checks the category selection
				// here rather than the channel selection.
				if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null && categoryListView != null && categoryListView.getSelectionModel().getSelectedItem() != null) {
					ArrayList<Channel> channels = new ArrayList<>(channelListView.getSelectionModel().getSelectedItems());
					ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addChannelsToLayout(IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem().getGroupId(),
							channels, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), dontAllowCopies.isSelected(), -1, IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem().getType(),	alphabetizeChannelList.isSelected());
					// An empty result posts no event, unlike the source and category imports.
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
			new ProgressWait(mainContent, runnable, "Importing Channel(s)", "Error Importing Channel");
		});
		Button cancelButton = new Button("Cancel");
		// Closes without importing; hiding keeps this scene object reusable for the next time the
		// stage is shown.
		cancelButton.setOnAction(event -> importStage.hide());
		HBox buttonsBox = new HBox(switchButton, Utils.createHorizontalSpacer(), sourceButton, categoryButton, channelButton, cancelButton);
		buttonsBox.setSpacing(10);
		buttonsBox.setAlignment(Pos.BOTTOM_RIGHT);

		VBox content = new VBox(topBox, buttonsBox);
		content.setSpacing(15);

		// Lists and their sections take spare vertical space, so resizing the window grows the
		// lists rather than the button row.
		VBox.setVgrow(categoryListView, Priority.ALWAYS);
		VBox.setVgrow(topGroupsSection, Priority.ALWAYS);
		VBox.setVgrow(channelListView, Priority.ALWAYS);
		VBox.setVgrow(topChannelsSection, Priority.ALWAYS);
		VBox.setVgrow(sourceListView, Priority.ALWAYS);
		VBox.setVgrow(topSourcesSection, Priority.ALWAYS);
		VBox.setVgrow(sourcesSection, Priority.ALWAYS);

		// All three columns and their lists share extra width.
		HBox.setHgrow(sourceListView, Priority.ALWAYS);
		HBox.setHgrow(categoryListView, Priority.ALWAYS);
		HBox.setHgrow(channelListView, Priority.ALWAYS);
		HBox.setHgrow(sourcesSection, Priority.ALWAYS);
		HBox.setHgrow(groupsSection, Priority.ALWAYS);
		HBox.setHgrow(channelsSection, Priority.ALWAYS);

		VBox.setVgrow(topBox, Priority.ALWAYS);

		// Deferred so the focus request runs after the constructor has finished and the content
		// sits in the scene.
		Platform.runLater(content::requestFocus);

		// Builds the groups and filteredGroupList for the preselected source. Channels appear once
		// a group is selected.
		updateGroupList();
		updateButtons();

		content.setPadding(new Insets(12, 12, 12, 12));

		mainContent.getChildren().add(content);
		importFromSourceScene = new Scene(mainContent);
		importFromSourceScene.getStylesheets().add(IPTVBoss.getStyleSheet());

		// The two search fields each take 15% of the stage width; at 800 px wide each is set to
		// 120 px.
		stage.widthProperty().addListener((observable, oldValue, newValue) -> {
			topBox.setPrefWidth(newValue.doubleValue());
			searchGroupList.setPrefWidth(newValue.doubleValue() * .15);
			searchChannelList.setPrefWidth(newValue.doubleValue() * .15);
		});

		// Splits height 90/10 between the lists and the buttons; a 600 px stage gives 540 and 60.
		stage.heightProperty().addListener((observable, oldValue, newValue) -> {
			topBox.setPrefHeight(newValue.doubleValue() * .9);
			buttonsBox.setPrefHeight(newValue.doubleValue() * .1);
		});
	}

	/**
	 * Collects the enabled categories of the chosen type from every selected source and sorts them
	 * by Category's natural order. The view shows either that list or a filtered view over it.
	 * With no source selected, the view gets an empty filtered list, so later searches still have
	 * a target.
	 */
	private void updateGroupList() {
		if (sourceListView.getSelectionModel().getSelectedItem() != null) {
			ArrayList<Category> categories = getCategoriesFromSources();
			Collections.sort(categories);
			filteredGroupList = new FilteredList<>(
					FXCollections.observableList(categories));
			// With search text present, the filter is reapplied to the fresh list, so the rebuilt
			// groups stay narrowed to what the user typed.
			if (searchGroupList.getText().isEmpty()) {
				categoryListView.setItems(FXCollections.observableList(categories));
			} else {
				categoryListView.setItems(filteredGroupList);
				filterGroups(searchGroupList.getText());
			}
		} else {
			filteredGroupList = new FilteredList<>(FXCollections.observableList(new ArrayList<>()));
			categoryListView.setItems(filteredGroupList);
		}
		selectGroups.setSelected(false);
	}

	/**
	 * With sources present, the item swap is deferred to the FX thread, and an
	 * IndexOutOfBoundsException there leaves the view empty. updateButtons runs immediately, so it
	 * sees the selection from before the swap.
	 */
	public void updateSourceList() {
		if (IPTVBoss.getSourceManager().getSources().size() > 0) {
			Platform.runLater(() -> {
				try {
					sourceListView.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
				} catch (IndexOutOfBoundsException e) {
					sourceListView.setItems(FXCollections.observableList(new ArrayList<>()));
				}
			});
		} else {
			sourceListView.setItems(FXCollections.observableList(new ArrayList<>()));
		}
		updateButtons();
	}

	/**
	 * Returns an empty list when no source is selected. Null entries in the selection are skipped,
	 * and categories from several sources are concatenated in selection order with no duplicate
	 * removal.
	 */
	private ArrayList<Category> getCategoriesFromSources() {
		ArrayList<Category> categories = new ArrayList<>();
		if (sourceListView.getSelectionModel().getSelectedItem() != null) {
			for (Source source : sourceListView.getSelectionModel().getSelectedItems()) {
				if (source != null) {
					categories.addAll(source.getEnabledCategories(types.getSelectionModel().getSelectedItem()));
				}
			}
		}
		return categories;

	}

	/**
	 * Gathers channels from the selected groups of the selected sources. It sorts them A to Z by
	 * Channel's natural order, or by Category.M3UChannelOrderComparator, then shows them plainly
	 * or through the filtered list when search text exists. It always clears the select-all box
	 * because the old selection no longer applies.
	 */
	private void updateChannelList() {
		ObservableList<Category> categories = categoryListView.getSelectionModel().getSelectedItems();
		if (categories != null) {
			if (sourceListView.getSelectionModel().getSelectedItem() != null) {
				ArrayList<Channel> channels = getChannelsFromCategories(categories);
				if (alphabetizeChannelList.isSelected()) {
					try {
						// A failing comparison is only printed, so the list is still shown, in
						// whatever order the sort left it.
						Collections.sort(channels);
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					channels.sort(Category.M3UChannelOrderComparator);
				}
				// The all-true predicate shows every channel until filterChannels replaces it.
				filteredChannelList = new FilteredList<>(FXCollections.observableList(channels), p -> true);

				if (searchChannelList.getText().isEmpty()) {
					channelListView.setItems(FXCollections.observableList(channels));
				} else {
					channelListView.setItems(filteredChannelList);
					filterChannels(searchChannelList.getText());
				}
				// Forces existing cells to redraw even when the new items compare equal to the old
				// ones.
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
	 * Each category is asked for its channels together with its own source, found by the
	 * category's source id. This lets categories from different sources be mixed in one call.
	 */
	private ArrayList<Channel> getChannelsFromCategories(ObservableList<Category> categories) {
		ArrayList<Channel> channels = new ArrayList<>();
		for (Category category : categories) {
			channels.addAll(category.getChannels(IPTVBoss.getSourceManager().getSource(category.getSourceId())));
		}
		return channels;
	}


	/**
	 * Each import button is enabled only while its own list has at least one selected item.
	 */
	private void updateButtons() {
		sourceButton.setDisable(sourceListView.getSelectionModel().getSelectedItem() == null);
		categoryButton.setDisable(categoryListView.getSelectionModel().getSelectedItem() == null);
		channelButton.setDisable(channelListView.getSelectionModel().getSelectedItem() == null);
	}

	private void filterChannels(String newValue) {
		// Case-insensitive substring match on the channel name; with text "news", a channel named
		// "BBC News" stays visible.
		filteredChannelList.setPredicate(data -> StringUtils.containsIgnoreCase(data.getChannelname(), newValue));
	}

	private void filterGroups(String newValue) {
		// Same substring rule applied to category names.
		filteredGroupList.setPredicate(data -> StringUtils.containsIgnoreCase(data.getName(), newValue));
	}

	public Scene getScene() {
		return importFromSourceScene;
	}

	/**
	 * Reports the box labelled for adding to layout group included categories.
	 */
	public boolean isLinkNewChannels() {
		return autoMappedNewChannels.isSelected();
	}
	
	public boolean dontAllowCopies() {
		return dontAllowCopies.isSelected();
	}

	/**
	 * Rebuilds all three lists in dependency order. The source items are swapped later on the FX
	 * thread, so groups and channels here come from the current source selection.
	 */
	public void update() {
		updateSourceList();
		updateGroupList();
		updateChannelList();
	}

	public StackPane getStackPane() {
		return mainContent;
	}

	/**
	 * Reflects the "Sort A to Z" box, which also governs the order used in imports.
	 */
	public boolean alphabetize() {
		return alphabetizeChannelList.isSelected();
	}
}
