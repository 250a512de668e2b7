/*
 * Builds and shows a modal dialog that adds a new M3U source or edits an existing one, depending
 * on the edit flag, and applies the result once the dialog closes. Field listeners validate the
 * name and link as the user types, and the Load Categories button fetches categories from the link
 * and fills three lists (live, VOD, series). Right-clicking a list flips whether the selected
 * categories are included. On OK, the result converter either writes the form back into the source
 * being edited or creates a new source in the database. The constructor then runs the update or
 * add step on the returned source.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;
import com.mivivia.sources.Category.Type;
import com.mivivia.sources.Source;
import com.mivivia.sources.m3u.M3UParser;
import com.mivivia.sources.m3u.M3USource;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.util.Callback;

public class EditM3USource {

	private final ListView<Category> liveCategoriesList;
	private final ListView<Category> vodCategoriesList;
	private final ListView<Category> seriesCategoriesList;
	/**
	 * Root of the dialog content; ProgressWait is given this pane while categories load.
	 */
	private final StackPane mainContent;
	/**
	 * Red message shown when a load returns no categories; getCategories shows and hides it.
	 */
	private final Label noCategoriesFound;
	/**
	 * The source being edited; only read when the edit flag is true, by checkName, getCategories
	 * and the edit branches of the constructor.
	 */
	private final M3USource list;
	private final TextField sourceName;
	
	/**
	 * Everything happens inside the constructor: it builds the form, blocks in showAndWait, then
	 * saves or adds the source, so callers only create an instance. With edit true the form is
	 * prefilled from listToEdit.
	 */
	public EditM3USource(M3USource listToEdit, boolean edit) {

		ArrayList<Category> liveCategories = new ArrayList<>();
		ArrayList<Category> vodCategories = new ArrayList<>();
		ArrayList<Category> seriesCategories = new ArrayList<>();

		this.list = listToEdit;
		
		Dialog<M3USource> dialog = new Dialog<>();
		// The dialog belongs to the import-channel dialog's stage only while that dialog exists;
		// otherwise it has no explicit owner.
		if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
			dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
		}
		// Every input event inside the dialog restarts the application's shared transition from
		// the start.
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
		dialog.setTitle("Add M3U Source");
		dialog.setResizable(true);
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
		
		mainContent = new StackPane();
		
		Label alreadyInUse = new Label("***Already in Use");
		alreadyInUse.setTextFill(Color.RED);
		alreadyInUse.setVisible(false);
		Label SourceNameLabel = new Label("NAME");
		sourceName = new TextField();
		// The name is re-checked on every keystroke; checkName needs the edit flag so that, when
		// editing, the source's own name does not count as already in use.
		sourceName.textProperty().addListener((observable, oldValue, newValue) -> checkName(newValue, sourceName, alreadyInUse, edit));
		sourceName.setMaxWidth(250);
		
		HBox nameBox = new HBox(SourceNameLabel, alreadyInUse);
		nameBox.setSpacing(3);
		
		VBox SourceNameBox = new VBox(nameBox, sourceName);
		
		Label SourceLinkLabel = new Label("Source LINK/FILE LOCATION");
		SourceLinkLabel.setMinWidth(600);

		TextField sourceLink = new TextField();
		sourceLink.setMinWidth(600);
		// Typing only toggles the "error" style class; the text itself is read later by the load
		// button and the result converter.
		sourceLink.textProperty().addListener((observable, oldValue, newValue) -> validate(sourceLink));
		
		FileChooser chooser = new FileChooser();
		chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("M3U Files", "*.m3u"));
		Button browse = new Button("Browse");

		// The chooser opens in the last folder used, held in slot 0 of the shared
		// last-file-location array, and a chosen file's parent folder is written back there for
		// the next browse.
		browse.setOnAction(e -> {
			if (!IPTVBoss.getLastFileLocation()[0].isEmpty()) {
				chooser.setInitialDirectory(new File(IPTVBoss.getLastFileLocation()[0]));
			}
			File file = chooser.showOpenDialog(IPTVBoss.getStage());
			if (file != null) {
				sourceLink.setText(file.getAbsolutePath());
				IPTVBoss.getLastFileLocation()[0] = file.getParent();
			}
		});
		
		HBox SourceLinkpart2 = new HBox(sourceLink, browse);
		SourceLinkpart2.minWidth(650);
		VBox SourceLinkBox = new VBox(SourceLinkLabel, SourceLinkpart2);

		CheckBox usesPassword = new CheckBox("Source uses Username/Password");
		
		Label usernameLabel = new Label("USERNAME");
		TextField username = new TextField();
		username.textProperty().addListener((observable, oldValue, newValue) -> validate(username));
		sourceName.setMaxWidth(230);
		VBox usernameBox = new VBox(usernameLabel, username);
		usernameBox.setMinWidth(230);
		Label passwordLabel = new Label("PASSWORD");
		TextField password = new TextField();
		password.textProperty().addListener((observable, oldValue, newValue) -> validate(password));
		sourceName.setMaxWidth(230);
		VBox passwordBox = new VBox(passwordLabel, password);
		passwordBox.setMinWidth(230);
		
		HBox listDetailsBox = new HBox(usesPassword, usernameBox, passwordBox);
		listDetailsBox.setAlignment(Pos.CENTER_LEFT);
		listDetailsBox.setSpacing(20);
		
		// The username and password fields are enabled only while the checkbox is ticked; the
		// result converter saves empty credentials when it is not.
		usesPassword.setOnAction((e) -> {
			if (usesPassword.isSelected()) {
				username.setDisable(false);
				password.setDisable(false);
			} else {
				username.setDisable(true);
				password.setDisable(true);
			}
		});
		
		Label prefixLabel = new Label("PREFIX/SUFFIX");
		CheckBox useAsPrefix = new CheckBox("Use As Prefix");
		HBox prefixLabelBox = new HBox(prefixLabel, useAsPrefix);
		prefixLabelBox.setSpacing(5);
		TextField prefix = new TextField();
		prefix.setMaxWidth(230);
		VBox prefixBox = new VBox(prefixLabelBox, prefix);
		prefixBox.setMinWidth(230);
		
		Label SourceColorLabel = new Label("Source Color");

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
		// The options are 0 to 5, so each item equals its index; selecting index 2 makes 2 days
		// the default.
		Integer[] daysList = new Integer[6];
		for (int i = 0; i < 6; i++) {
			daysList[i] = i;
		}
		ComboBox<Integer> days = new ComboBox<>();
		days.getItems().addAll(daysList);
		days.getSelectionModel().select(2);
		
		HBox autoRemoveBox = new HBox(autoRemove, days, daysLabel);
		autoRemoveBox.setSpacing(5);
		
		CheckBox autoEnableGroups = new CheckBox("Automatically Enable New Categories Added by Provider");
		autoEnableGroups.setSelected(true);
		CheckBox addEpgSource = new CheckBox("Add EPG Source for this Source");
		addEpgSource.setSelected(false);
		CheckBox usesTokens = new CheckBox("Provider uses Tokens");
		usesTokens.setSelected(false);
		Label liveLabel = new Label("LIVE CATEGORIES");
		HBox liveBox = new HBox(liveLabel);
		liveBox.setAlignment(Pos.BASELINE_CENTER);
		liveCategoriesList = new ListView<>(FXCollections.observableList(liveCategories));
		liveCategoriesList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		liveCategoriesList.setCellFactory(getCallbackListener());
		// A right click flips the included flag of every selected category, null entries skipped,
		// and refresh() redraws the cells so the cell factory can apply the matching style id.
		liveCategoriesList.setOnMouseClicked(event -> {
		    if (event.getButton().equals(MouseButton.SECONDARY)) {
		    	ObservableList<Category> selections = liveCategoriesList.getSelectionModel().getSelectedItems();
		    	for (Category category : selections) {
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
		    	ObservableList<Category> selections = vodCategoriesList.getSelectionModel().getSelectedItems();
		    	for (Category category : selections) {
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
		    	ObservableList<Category> selections = seriesCategoriesList.getSelectionModel().getSelectedItems();
		    	for (Category category : selections) {
		    		if (category != null) {
				        category.setIncluded(!category.isIncluded());
		    		}
		        }
		        seriesCategoriesList.refresh();
		    }
		});
		
		// Stays null when adding; the button is only created and placed in the layout in edit
		// mode.
		Button convertToXC = null;
		if (edit) {
			dialog.setTitle("Edit M3U Source");
			
			sourceName.setText(list.getName());
			sourceLink.setText(list.getUrl());
			usesTokens.setSelected(list.isUsesToken());
			addEpgSource.setVisible(false);
			addEpgSource.setDisable(true);
			// Selects by index, which works because each item equals its index; a stored value of
			// 3 selects the item 3.
			days.getSelectionModel().select(list.getDaysToWaitForRemoval());
			autoSync.setSelected(list.syncOnStart());
			ignoreVod.setSelected(list.isIgnoreVod());
			ignoreSeries.setSelected(list.isIgnoreSeries());
			colorPicker.setValue(Color.valueOf(list.getColor()));
			colorPickerDark.setValue(Color.valueOf(list.getDarkColor()));
			autoRemove.setSelected(list.autoDeleteRemoved());
			autoEnableGroups.setSelected(list.isAutoEnableNewCategories());
			prefix.setText(list.getPrefix());
			useAsPrefix.setSelected(list.isUseAsPrefix());
			
			liveCategoriesList.getItems().clear();
			vodCategoriesList.getItems().clear();
			seriesCategoriesList.getItems().clear();
			// Each category type may have no list in the map, so each lookup is null-checked
			// before its items are copied in.
			if (list.getCategoriesHashMap().get(Type.LIVE) != null) {
				liveCategoriesList.getItems().addAll(list.getCategoriesHashMap().get(Type.LIVE));
			}
			usesPassword.setSelected(list.isUsesPassword());
			if (usesPassword.isSelected()) {
				username.setDisable(false);
				password.setDisable(false);
				password.setText(list.getPassword());
				username.setText(list.getUsername());
			} else {
				username.setDisable(true);
				password.setDisable(true);
			}
			if (list.getCategoriesHashMap().get(Type.VOD) != null) {
				vodCategoriesList.getItems().addAll(list.getCategoriesHashMap().get(Type.VOD));
			}
			if (list.getCategoriesHashMap().get(Type.SERIES) != null) {
				seriesCategoriesList.getItems().addAll(list.getCategoriesHashMap().get(Type.SERIES));
			}
			
			convertToXC = new Button("Convert to XC Playlist");
			
			// Hands the source and the current link and credential text to the converter, then
			// closes this dialog without going through OK.
			convertToXC.setOnAction((e) -> {
				new M3UtoXCConverter(list, sourceLink.getText(), username.getText(), password.getText());
				dialog.close();
			});
			
		} 
		
		noCategoriesFound = new Label("Could Not Load Categories. Check Your Source Link/File");
		noCategoriesFound.setTextFill(Color.RED);
		noCategoriesFound.setVisible(false);
		HBox noCategoriesFoundB = new HBox(noCategoriesFound);
		noCategoriesFoundB.setAlignment(Pos.BASELINE_CENTER);
		Button getGroupsButton = new Button("Load Categories");
	
		getGroupsButton.setFont(Font.font("Arial", FontWeight.BOLD, 14));


		// The gray border clears any red mark left by an earlier failed load or by the OK check.
		getGroupsButton.setOnAction(f -> {
			getGroupsButton.setStyle("-fx-border-color: gray;");
			HashMap<String, String> values = getParameters(sourceLink.getText());
			// A link whose query string has both username and password keys looks like an XC-style
			// link, so the user is asked before anything is loaded.
			if (values.containsKey("password") && values.containsKey("username")) {
				//it may be an xc style source entry. lets politely check with user.
				Dialog<ButtonType> confirm = new Dialog<>();
				if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
					confirm.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
				}
				confirm.setTitle("USE XC API?");
				confirm.getDialogPane().getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);

				Text text = new Text();
				text.setText("It appears you are entering an XC type source. If so, it is HIGHLY RECOMMENDED to add this source using API. Would you like to change to an API source?");
				text.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
				text.setFill(Color.DARKRED);
				text.setWrappingWidth(350);

				VBox box = new VBox(text);
				box.setPrefWidth(350);
				confirm.getDialogPane().setContent(box);
				Platform.runLater(box::requestFocus);
				Optional<ButtonType> result = confirm.showAndWait();
				if (result.isPresent() && result.get() == ButtonType.YES) {
					dialog.close();
					Platform.runLater(() -> new EditXCSource(null, false, sourceName.getText(), sourceLink.getText().split("\\?")[0], values.get("username"), values.get("password"), values.get("output")));
				} else {
					// Declining falls through to the same category load as a link without
					// credentials. The password field's text is passed even when the checkbox is
					// unticked.
					Runnable runnable = () -> getCategories(sourceLink.getText(), sourceName.getText(), getGroupsButton, edit, ignoreVod.isSelected(), ignoreSeries.isSelected(), password.getText());
					@SuppressWarnings("unused")
					ProgressWait progressWait = new ProgressWait(mainContent, runnable, "Loading Categories", "Error Loading Categories");
				}
				
			} else {
				Runnable runnable = () -> getCategories(sourceLink.getText(), sourceName.getText(), getGroupsButton, edit, ignoreVod.isSelected(), ignoreSeries.isSelected(), password.getText());
				@SuppressWarnings("unused")
				ProgressWait progressWait = new ProgressWait(mainContent, runnable, "Loading Categories", "Error Loading Categories");
			}
		});

		// JavaFX event filters run before the onAction handler, so consuming the event here stops
		// the load whenever the name or link is blank.
		getGroupsButton.addEventFilter(ActionEvent.ACTION, ae -> {
			if (isValid(sourceName, sourceLink)) {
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
		HBox hBox = new HBox(ignoreVod, ignoreSeries);
		hBox.setSpacing(10);
		VBox box = null;
		// Only the edit layout appends the convert button, since it is null in add mode.
		if (edit) {
			box = new VBox(SourceNameBox, SourceLinkBox, listDetailsBox, prefixBox, colorPickerBox, hBox, autoSync, autoEnableGroups, autoRemoveBox, usesTokens, addEpgSource, groupsButtonBox, categoriesListBox, convertToXC);
		} else {						
			box = new VBox(SourceNameBox, SourceLinkBox, listDetailsBox, prefixBox, colorPickerBox, hBox, autoSync, autoEnableGroups, autoRemoveBox, usesTokens, addEpgSource, groupsButtonBox, categoriesListBox);
		}
		box.setSpacing(10);
		mainContent.getChildren().add(box);
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
		dialog.getDialogPane().setContent(mainContent);
		// Deferred so that focus is requested after the dialog content has been set up.
		Platform.runLater(sourceName::requestFocus);
		// Convert the result to Source when the OK button is clicked.
		dialog.setResultConverter(dialogButton -> {
			// Any button other than OK, including closing the window, leads to the null return at
			// the end, so showAndWait yields an empty Optional.
			if (dialogButton == ButtonType.OK) {
				if (edit) {
					list.setName(sourceName.getText());
					list.setUrl(sourceLink.getText());
					list.setDaysToWaitForRemoval(days.getSelectionModel().getSelectedItem());
					list.setColor(colorPicker.getValue().toString());
					list.setDarkColor(colorPickerDark.getValue().toString());
					list.setSyncOnStart(autoSync.isSelected());
					list.setIgnoreVod(ignoreVod.isSelected());
					list.setIgnoreSeries(ignoreSeries.isSelected());
					list.setAutoDeleteRemoved(autoRemove.isSelected());
					list.setAutoEnableNewCategories(autoEnableGroups.isSelected());
					list.setUsesToken(usesTokens.isSelected());
					list.setUsesPassword(usesPassword.isSelected());
					// Unticking the checkbox erases any stored credentials rather than keeping
					// them hidden.
					if (usesPassword.isSelected()) {
						list.setPassword(password.getText());
						list.setUsername(username.getText());
					} else {
						list.setPassword("");
						list.setUsername("");
					}
					list.setPrefix(prefix.getText());
					list.setUseAsPrefix(useAsPrefix.isSelected());
					// Ensures all three type lists exist so that the clear-and-copy steps below
					// never dereference null. The map lists are replaced by the dialog's current
					// items, and this keeps any include flags toggled in the lists.
					list.getCategoriesHashMap().computeIfAbsent(Type.LIVE, k -> new ArrayList<>());
					list.getCategoriesHashMap().computeIfAbsent(Type.VOD, k -> new ArrayList<>());
					list.getCategoriesHashMap().computeIfAbsent(Type.SERIES, k -> new ArrayList<>());
					list.getCategoriesHashMap().get(Type.LIVE).clear();
					list.getCategoriesHashMap().get(Type.LIVE).addAll(liveCategoriesList.getItems());
					list.getCategoriesHashMap().get(Type.VOD).clear();
					list.getCategoriesHashMap().get(Type.VOD).addAll(vodCategoriesList.getItems());
					list.getCategoriesHashMap().get(Type.SERIES).clear();
					list.getCategoriesHashMap().get(Type.SERIES).addAll(seriesCategoriesList.getItems());
					list.saveCategories();
					return list;					
				} else {
					String passWord;
					String userName;
					if (usesPassword.isSelected()) {
						passWord = password.getText();
						userName = username.getText();
					} else {
						passWord = "";
						userName = "";
					}
					// Creates the source row first, because the source id it assigns is needed to
					// stamp the loaded categories. The literal zeros and empty strings fill
					// parameters this form does not collect.
					M3USource source = (M3USource) IPTVBoss.getDatabase().addNewSource(sourceName.getText(), "m3u", userName, passWord, sourceLink.getText(), null, autoSync.isSelected(), autoRemove.isSelected(), "", autoEnableGroups.isSelected(), days.getSelectionModel().getSelectedItem(), "", usesPassword.isSelected(), 0, 0, "", "", colorPicker.getValue().toString(), colorPickerDark.getValue().toString(), usesTokens.isSelected(), ignoreVod.isSelected(), ignoreSeries.isSelected(), prefix.getText(), useAsPrefix.isSelected());
					// Categories loaded in add mode have no owning source yet, so each one is
					// given the new source's id before being stored.
					for (Category category : liveCategoriesList.getItems()) {
						category.setSourceId(source.getSourceId());
					}
					for (Category category : vodCategoriesList.getItems()) {
						category.setSourceId(source.getSourceId());
					}
					for (Category category : seriesCategoriesList.getItems()) {
						category.setSourceId(source.getSourceId());
					}
					source.getCategoriesHashMap().computeIfAbsent(Type.LIVE, k -> new ArrayList<>());
					source.getCategoriesHashMap().computeIfAbsent(Type.VOD, k -> new ArrayList<>());
					source.getCategoriesHashMap().computeIfAbsent(Type.SERIES, k -> new ArrayList<>());
					source.getCategoriesHashMap().get(Type.LIVE).clear();
					source.getCategoriesHashMap().get(Type.LIVE).addAll(liveCategoriesList.getItems());
					source.getCategoriesHashMap().get(Type.VOD).clear();
					source.getCategoriesHashMap().get(Type.VOD).addAll(vodCategoriesList.getItems());
					source.getCategoriesHashMap().get(Type.SERIES).clear();
					source.getCategoriesHashMap().get(Type.SERIES).addAll(seriesCategoriesList.getItems());

					// The categories and channels tables for the new source are created before its
					// categories are saved.
					IPTVBoss.getDatabase().createCategoriesTable(source);
					IPTVBoss.getDatabase().createChannelsTable(source);
					source.saveCategories();
					return source;
				}
			}
			return null;
		});

		// The OK button is looked up from the dialog pane so that a filter can be attached to it.
		Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
		// Keeps the dialog open while the name or link is blank, while the name is in use or not
		// alphanumeric, or while no category of any type has been loaded. validateCategories also
		// turns the load button's border red or gray.
		okButton.addEventFilter(ActionEvent.ACTION, ae -> {
			// isValid runs first and marks both fields. Because of the short-circuit,
			// validateCategories, and its border colouring of the load button, only runs once the
			// name and link are non-blank.
			if (isValid(sourceName, sourceLink) || !validateCategories(getGroupsButton) || alreadyInUse.isVisible()) {
				ae.consume();
			}
		});

		// Blocks until the dialog closes and yields whatever the result converter returned.
		Optional<M3USource> result = dialog.showAndWait();

		// In edit mode the returned object is the same list instance; in add mode it is the newly
		// created source.
		result.ifPresent(Source -> {
			if (edit) {
				// Saving the source, syncing it and updating the default user run inside
				// ProgressWait's runnable. The source list view and layouts are then refreshed
				// through Platform.runLater.
				Runnable runnable = () -> {
					IPTVBoss.getDatabase().updateSource(list);
					Source.sync(true, false);
					IPTVBoss.getSourceManager().updateDefaultUser(Source);
					Runnable later = () -> {
						IPTVBoss.getSourceGUIPane().updateSourceListView(Source);
						IPTVBoss.getLayoutManager().updateLayouts();
					};
					Platform.runLater(later);
				};
				@SuppressWarnings("unused")
				ProgressWait progressWait = new ProgressWait(null, runnable, "Updating Source: " + Source.getName(), "Error Updating Source");
			} else {
				// The hidden "Add EPG Source" checkbox only matters here, since edit mode hides
				// and disables it.
				IPTVBoss.getSourceManager().addSource(Source, addEpgSource.isSelected());
			}
		});    
		
	}

	/**
	 * Returns true when the name or the link is blank, the opposite of what the name suggests;
	 * callers consume the event on true. Both fields are always validated, so both get their error
	 * style updated.
	 */
	private boolean isValid(TextField SourceName, TextField SourceLink) {
		boolean result = true;

		if (!validate(SourceName)) {
			result = false;
		}
		if (!validate(SourceLink)) {
			result = false;
		}
		return !result;
	}

	/**
	 * Returns false for empty or whitespace-only text and adds the "error" style class once;
	 * otherwise it removes every "error" entry and returns true.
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

	/**
	 * Fails only when all three lists are empty; one category of any type is enough. The load
	 * button's border turns red on failure and gray on success.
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
	 * Each cell shows the category name in bold and sets a CSS id of "enabledcategorytext" or
	 * "disabledcategorytext" from the included flag. Empty cells get blank text.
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
	 * Spaces are dropped for the character check and, in add mode, turned into underscores for the
	 * lookup. "My Source" is looked up as "My_Source" and checked as "MySource". When editing,
	 * hasSourcesWithName is given this source along with the raw name.
	 */
	private void checkName(String newValue, TextField SourceName, Label alreadyInUse, boolean edit) {
		String tableNameNoSpaces = newValue.replaceAll(" ", "");
		if (!edit) {
			String tableName = newValue.replaceAll(" ", "_");
			if (IPTVBoss.getSourceManager().hasSources(tableName)) {
				invalidName(SourceName, alreadyInUse, true);
			} else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")){
				invalidName(SourceName, alreadyInUse, false);
			} else {
				validName(SourceName, alreadyInUse);
			}
		} else {
			if (IPTVBoss.getSourceManager().hasSourcesWithName(list, newValue)) {
				invalidName(SourceName, alreadyInUse, true);
			} else if (!tableNameNoSpaces.matches("[a-zA-Z0-9]*")){
				invalidName(SourceName, alreadyInUse, false);
			} else {
				validName(SourceName, alreadyInUse);
			}
		}
	}

	/**
	 * Marks the field with the "error" class and shows the label. sameName chooses between the "in
	 * use" text and the "alphanumeric only" text.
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
	 * Removes the name error and hides the label, then calls validate so that a blank name is
	 * still marked as an error.
	 */
	private void validName(TextField SourceName, Label alreadyInUse) {
		ObservableList<String> styleClass = SourceName.getStyleClass();
		styleClass.removeAll(Collections.singleton("error"));
		alreadyInUse.setVisible(false);
		validate(SourceName);    
	}
	
	/**
	 * The parser fetches categories for the link. Updates to the list views are posted with
	 * Platform.runLater so they happen on the JavaFX application thread. In add mode the three
	 * lists are rebuilt from the result. In edit mode new categories are merged into the stored
	 * source and the lists are reloaded from that source's map.
	 */
	private void getCategories(String url, String name, Button button, boolean edit, boolean ignoreVod, boolean ignoreSeries, String password) {
		List<Category> categories = new M3UParser().updateCategories(url, name, ignoreVod, ignoreSeries, password);

		// An empty result counts as a failed load: the message is shown and the button gets a red
		// border.
		if (!categories.isEmpty()) {
			if (!edit) {
				Runnable runnable = () -> {
					liveCategoriesList.getItems().clear();
					vodCategoriesList.getItems().clear();
					seriesCategoriesList.getItems().clear();
					for (Category cat : categories) {
						if (cat.getType().equals(Type.LIVE)) {
							liveCategoriesList.getItems().add(cat);
						} else if (cat.getType().equals(Type.VOD)) {
							vodCategoriesList.getItems().add(cat);
						} else if (cat.getType().equals(Type.SERIES)) {
							seriesCategoriesList.getItems().add(cat);
						}
					}
					noCategoriesFound.setVisible(false);
				};
				Platform.runLater(runnable);
			} else {
				Runnable runnable = () -> {
					// A parsed category is added to the managed source's map only when getCategory
					// finds no match for its id, source id and type. Matches are left alone, so
					// their existing include flags stay.
					Source source = IPTVBoss.getSourceManager().getSource(list.getSourceId());
					for (Category category : categories) {
						Category cat = source.getCategory(category.getId(), list.getSourceId(), category.getType().toString());

						if (cat == null) {
							category.setSourceId(list.getSourceId());
							source.getCategoriesHashMap().computeIfAbsent(category.getType(), k -> new ArrayList<>()).add(category);
						}
					}
					liveCategoriesList.getItems().clear();
					vodCategoriesList.getItems().clear();
					seriesCategoriesList.getItems().clear();
					// The lists are refilled from the edited source's map rather than from the
					// parsed results.
					if (list.getCategoriesHashMap().get(Type.LIVE) != null) {
						liveCategoriesList.getItems().addAll(list.getCategoriesHashMap().get(Type.LIVE));
					}
					if (list.getCategoriesHashMap().get(Type.VOD) != null) {
						vodCategoriesList.getItems().addAll(list.getCategoriesHashMap().get(Type.VOD));
					}
					if (list.getCategoriesHashMap().get(Type.SERIES) != null) {
						seriesCategoriesList.getItems().addAll(list.getCategoriesHashMap().get(Type.SERIES));
					}
				};
				Platform.runLater(runnable);
			}
		} else {
			noCategoriesFound.setVisible(true);
			button.setStyle("-fx-border-color: red;");
		}
	}
	
	/**
	 * Splits the query string into key/value pairs. Only a URL with exactly one "?" is parsed, and
	 * pairs without "=" are skipped. Splitting with limit 2 keeps any "=" inside a value, so
	 * "a=b=c" maps "a" to "b=c".
	 */
	private static HashMap<String, String> getParameters(String url) {
        
		HashMap<String, String> values = new HashMap<>();
		String[] urlSplit = url.split("\\?");
		
		if (urlSplit.length == 2) {
		    String[] requestParamValues = urlSplit[1].split("&");
		    for (String pairParam : requestParamValues) {
		        String[] valuesPair = pairParam.split("=", 2);
		        if (valuesPair.length > 1) {
			        values.put(valuesPair[0], valuesPair[1]);		        	
		        }
		    }
		    
		}
		return values;
	}
	
}
