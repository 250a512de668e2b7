/*
 * Builds the JavaFX layout editor: a group list for the chosen layout and channel type, a channel
 * list for the selected group, and forms for channel and group options. Selection drives the
 * screen. Choosing a layout or type rebuilds the groups. Selecting groups fills the group form and
 * reloads the channel list. Selecting channels fills the channel form and the linked EPG source
 * and EPG-ID combos. Every edit becomes a modify, remove or batch event holding old and new values
 * as strings, which is handed to the application's event handler; Ctrl+Z and Ctrl+Y call its undo
 * and redo. Selecting several channels sets a shared multi-edit flag. Fields stay locked until
 * their label is clicked, and a save writes only unlocked fields.
 */
package com.mivivia.panels;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.epg.EpgDummyChannel;
import com.mivivia.epg.EpgManager;
import com.mivivia.epg.EpgRealChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.events.IPTVBossEvent;
import com.mivivia.events.layout.LayoutBatchEvent;
import com.mivivia.events.layout.channel.LayoutChannelComponent;
import com.mivivia.events.layout.channel.LayoutChannelModifyEvent;
import com.mivivia.events.layout.channel.RemoveLayoutChannelEvent;
import com.mivivia.events.layout.group.LayoutGroupComponent;
import com.mivivia.events.layout.group.LayoutGroupModifyEvent;
import com.mivivia.events.layout.group.RemoveLayoutGroupEvent;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.layouts.LayoutManager;
import com.mivivia.layouts.LinkedLayoutGroup;
import com.mivivia.panels.dialogs.AddLayoutGroup;
import com.mivivia.panels.dialogs.AdjustEPGOffset;
import com.mivivia.panels.dialogs.BatchReplaceName;
import com.mivivia.panels.dialogs.ChannelInfoDialog;
import com.mivivia.panels.dialogs.EditDummyEpg;
import com.mivivia.panels.dialogs.EpgSearchResults;
import com.mivivia.panels.dialogs.EpgSettings;
import com.mivivia.panels.dialogs.PrefixSuffix;
import com.mivivia.panels.dialogs.ProgressWait;
import com.mivivia.panels.listcells.AutoScrollableListviewThread;
import com.mivivia.panels.listcells.LayoutChannelCell;
import com.mivivia.panels.listcells.LayoutGroupCell;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.Source;
import com.mivivia.utils.ImageDownloader;
import com.mivivia.utils.Utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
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
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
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
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

public class LayoutEditorGUI {

    /**
     * Preview of the selected channel's logo. It is filled by loadLogo or set to the no-signal
     * image, and its fit size follows the stage size.
     */
    private final ImageView logo;

    /**
     * Groups of the selected layout and type, in multiple-selection mode. Its selection drives the
     * group form and the channel list.
     */
    private final ListView<LayoutGroup> groupsList;
    private final CheckBox selectGroups;

    private final TextField groupName;

    /**
     * Reflects and toggles the auto channel-name EPG flag of the single selected group;
     * updateGroup disables it when zero or several groups are selected.
     */
    private final CheckBox autoEpgCheckbox;

    /**
     * Threshold a rated EPG match must strictly exceed before doAutoEpgSearch assigns it.
     */
    private final ComboBox<Double> sensitivity;

    private final Button saveGroupButton;
    private final Button mergeGroupsButton;

    /**
     * The source combo drives the EPG-ID combo: a value listener rebuilds the EPG-ID items through
     * updateTvgidModel whenever a source is chosen.
     */
    private ComboBox<EpgSource> tvgsource;
    private ComboBox<EpgChannel> tvgid;

    private final TextField channelName;
    private final TextField channelNumber;
    /**
     * Red warning shown by checkNumber when the typed number belongs to a channel outside the
     * current selection.
     */
    private final Label alreadyInUse;

    private final TextField tvglogo;
    /**
     * Channels of the single selected group, ordered by their stored order; multiple selection is
     * allowed so bulk actions can work on several at once.
     */
    private final ListView<LayoutChannel> channelList = new ListView<>();
    private final CheckBox selectChannels;
    /**
     * Rebuilt by updateChannelList on every reload. It is used as the list's items only while the
     * channel search box holds text.
     */
    private FilteredList<LayoutChannel> filteredChannelList;
    /**
     * Rebuilt by updateGroupList. It replaces the plain group items only while the group search
     * box holds text.
     */
    private FilteredList<LayoutGroup> filteredGroupList;

    private final Button saveChannelButton;

    private final Button openStreamButton;
    private final Button openEpgButton;

    private final Button searchEpgButton;
    private final Button autoEpgButton;

    private final Button revertChannelName;
    private final Button showInfo;

    private final TextField searchChannelList;
    private final TextField searchGroupList;

    private final Button getLogoButton;
    private final Button getM3ULogoButton;

    /**
     * Root pane returned by getStackPane. Enter in a channel field moves focus here so the field
     * stops taking keys.
     */
    private final StackPane editorPane;

    private final TextFlow numOfChannels;
    private final TextFlow linkedGroupInfo;

    /**
     * Shows the provider's original channel name next to the editable name.
     */
    private final Text orgChannelName;
    private final Text SourceName;

    private final Button addDummyEpgButton;
    private final Button editDummyEpgButton;
    private final Button editOffsetEpgButton;

    /**
     * The one auto-scroll worker shared by both lists. It is created only when none is running and
     * is set back to null when scrolling stops.
     */
    private AutoScrollableListviewThread autoScrollThread = null;

    /**
     * Shown by the image downloader when a logo cannot be fetched; noSignal is shown when logo
     * loading is off or nothing is selected.
     */
    private final Image notFound = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("LogoNotFound.png")));
    private final Image noSignal = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("NoSignal.png")));

    /**
     * Set by cancelEpgMultiSearch and checked before each dialog in a multi-channel manual EPG
     * search, so the rest of the batch can be skipped.
     */
    private boolean cancelEpgMultSearch;

    // Sentinel sources: -200 is the "NO EPG" entry, -300 the channel name dummy
    private final EpgSource blank = new EpgSource(-200, "NO EPG", "", false, "NOEPG", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, false, "", 0, false, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "");
    /**
     * A synthetic source holding the five timed dummy entries added by setupChannelDummy; it is
     * offered in the source combo unless dummy EPG is disabled in config.
     */
    private final EpgSource timedDummy = new EpgSource(-300, "CHANNEL NAME DUMMY", "", false, "CHANNELNAMEDUMMY", new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), 0, false, "", 0, false, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "");
    /**
     * The single "None" entry listed when the NO EPG source is chosen. Its empty id means
     * selecting it stores an empty EPG-ID.
     */
    EpgRealChannel blankChan = new EpgRealChannel();

    /**
     * True while more than one channel is selected. setDisableChannelComponents sets it, and label
     * clicks check it before unlocking a field.
     */
    private boolean mulitEditEnabled = false;

    /**
     * Replaced on every loadLogo call so an older download can be cancelled and a new one started.
     */
    private ImageDownloader imageDownloader = new ImageDownloader();
    private final CheckBox ignoreNameChanges;
    private final CheckBox autoUpdateLogo;
    private final ComboBox<String> autoUpdateLogoSource;
    private final CheckBox enabled;

    /**
     * The layout being edited. Almost every action reads its selection for channel lookups, custom
     * number checks and the layout id put on batch events.
     */
    private final ComboBox<Layout> selectedLayout = new ComboBox<>();

    private final ComboBox<Category.Type> types;

    /**
     * Snapshot taken by copy or cut and used by pasteSelection. isCut decides whether the paste
     * also removes the originals.
     */
    private ArrayList<LayoutChannel> channelClipboard;
    private boolean isCut;

    /**
     * Builds every control and its handlers, places them in nested boxes, registers undo and redo
     * keys on the main layout, and ties control sizes to the stage's width and height.
     */
    public LayoutEditorGUI(Stage stage) {

        Label SourceLabel = new Label("Layout");
        selectedLayout.setPrefWidth(155.0);
        // A layout change reloads the groups first, then the channels, because the channel list
        // depends on the group selection.
        selectedLayout.setOnAction(event -> {
            updateGroupList();
            updateChannelList();
        });
        updateLayoutList();
        HBox selectedListBox = new HBox(SourceLabel, selectedLayout);
        selectedListBox.setSpacing(5.0);
        selectedListBox.setAlignment(Pos.CENTER_LEFT);

        Label typesLable = new Label("Type");
        types = new ComboBox<>();
        // Every channel type is offered, with LIVE chosen first so the editor opens on live
        // groups.
        types.setItems(FXCollections.observableList(new ArrayList<>(Arrays.asList(Category.Type.values()))));
        types.getSelectionModel().select(Category.Type.LIVE);
        HBox selectedTypeBox = new HBox(typesLable, types);
        selectedTypeBox.setSpacing(5.0);
        selectedTypeBox.setAlignment(Pos.CENTER_LEFT);
        // The timed dummy source must hold its entries before any channel selection can list them
        // in the EPG-ID combo.
        setupChannelDummy();
        // The empty id is what gets written when "None" is picked. The name "None" is the marker
        // getChannelSaveEvents tests to store an empty EPG-ID.
        blankChan.setId("");
        ArrayList<String> names = new ArrayList<>();
        names.add("None");
        blankChan.setNames(names);
        blankChan.setLogo("");
        blankChan.setSourceId(blank.getSourceid());

        Label groupLabel = new Label("GROUPS");

        groupsList = new ListView<>();
        setupGroupsList();
        Button toUpperCaseGroup = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("uppercase.png"), 16, false, "Uppercase");
        toUpperCaseGroup.setOnMouseClicked(e -> setUpperCaseGroups());
        Button toLowerCaseGroup = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("lowercase.png"), 16, false, "Sentence Case");
        toLowerCaseGroup.setOnMouseClicked(e -> setLowerCaseGroups());
        Button sortAZGroup = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("sortaz.png"), 16, false, "Sort A to Z");
        sortAZGroup.setOnMouseClicked(e -> sortGroupsAtoZ());
        mergeGroupsButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("merge.png"), 16, false, "Merge Groups");
        // Merges the selected groups; mergeGroups keeps the first one in selection order as the
        // target.
        mergeGroupsButton.setOnMouseClicked(e -> mergeGroups(getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems())));
        Button addGroup = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("addGroup.png"), 16, false, "Add Group");
        // The new group's order is one past the current group count, so with 12 groups the dialog
        // receives 13. The current group and channel selections are passed along as well.
        addGroup.setOnMouseClicked(e -> new AddLayoutGroup(getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()), getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), selectedLayout.getSelectionModel().getSelectedItem(), selectedLayout.getSelectionModel().getSelectedItem().getLayoutGroups().size() + 1));
        Button removeGroup = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("removeSource.png"), 16, false, "Remove Group");
        removeGroup.setOnMouseClicked(e -> removeSelectedGroups());

        HBox groupButtons = new HBox(toUpperCaseGroup, toLowerCaseGroup, sortAZGroup, mergeGroupsButton, addGroup, removeGroup);
        groupButtons.setSpacing(1);
        groupButtons.setAlignment(Pos.BOTTOM_LEFT);

        selectGroups = new CheckBox("");
        // Select-all checkbox for groups. Any click in the list unticks it, so it reflects only an
        // explicit select-all.
        selectGroups.setOnAction(e -> {
            if (selectGroups.isSelected()) {
                groupsList.getSelectionModel().selectAll();
            } else {
                groupsList.getSelectionModel().clearSelection();
            }
        });

        // Changing the type reloads the groups of that type and clears the select-all tick,
        // because the old selection no longer applies.
        types.setOnAction(e -> {
            updateGroupList();
            selectGroups.setSelected(false);
        });

        HBox groupLabelandSelectBox = new HBox(selectGroups, groupLabel);
        groupLabelandSelectBox.setAlignment(Pos.BOTTOM_LEFT);
        groupLabelandSelectBox.setSpacing(3);

        HBox groupLabelBox = new HBox(groupLabelandSelectBox, groupButtons);
        groupLabelBox.setAlignment(Pos.BOTTOM_LEFT);
        groupLabelBox.setSpacing(5);
        groupLabelBox.setPadding(new Insets(3, 0, 3, 0));

        Label searchGroupsLabel = new Label("Search");
        searchGroupList = new TextField();
        Button serachGroupsButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachGroupsButton.setOnAction(event -> searchGroupList.setText(""));
        serachGroupsButton.setVisible(false);
        // Empty text restores the full, unfiltered list through updateGroupList. Other text sets a
        // case-insensitive name predicate and swaps the filtered list in only when it is not
        // already the items, which avoids resetting the list on every keystroke.
        searchGroupList.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                serachGroupsButton.setVisible(false);
                updateGroupList();
            } else {
                filterGroups(newValue);
                serachGroupsButton.setVisible(true);
                if (!groupsList.getItems().equals(filteredGroupList)) {
                    groupsList.setItems(filteredGroupList);
                }
            }
        });
        HBox searchGroups = new HBox(searchGroupsLabel, searchGroupList, serachGroupsButton);
        searchGroups.setAlignment(Pos.CENTER_LEFT);
        searchGroups.setSpacing(5.0);

        VBox groupsTop = new VBox(selectedListBox, selectedTypeBox, groupLabelBox, groupsList);
        groupsTop.setSpacing(5.0);
        VBox groupsBox = new VBox(groupsTop, searchGroups);
        groupsBox.setSpacing(5.0);

        Label channelLabel = new Label("CHANNELS");
        setupChannelList();
        Button toUpperCase = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("uppercase.png"), 16, false, "Uppercase");
        toUpperCase.setOnMouseClicked(e -> setUpperCase());
        Button toLowerCase = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("lowercase.png"), 16, false, "Sentence Case");
        toLowerCase.setOnMouseClicked(e -> setLowerCase());
        Button sortAZChannel = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("sortaz.png"), 16, false, "Sort A to Z");
        sortAZChannel.setOnMouseClicked(e -> sortChannelsAtoZ());
        Button sortEpgChannel = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("sortepg.png"), 16, false, "Sort by Missing EPG/Logo");
        sortEpgChannel.setOnMouseClicked(e -> sortChannelsEPG());
        Button findReplaceChannel = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("findreplace.png"), 16, false, "Find and Replace");
        findReplaceChannel.setOnMouseClicked(e -> batchEdit());
        Button prefixSuffix = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("prefix.png"), 16, false, "Add Prefix/Suffix");
        prefixSuffix.setOnMouseClicked(e -> addPrefixSuffix());
        Button removeChannel = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("removeSource.png"), 16, false, "Remove Channel");
        removeChannel.setOnMouseClicked(e -> removeSelectedChannels());

        HBox channelButtons = new HBox(toUpperCase, toLowerCase, sortAZChannel, sortEpgChannel, findReplaceChannel, prefixSuffix, removeChannel);
        channelButtons.setSpacing(1);
        channelButtons.setAlignment(Pos.BOTTOM_LEFT);

        selectChannels = new CheckBox("");
        selectChannels.setOnAction(e -> {
            if (selectChannels.isSelected()) {
                channelList.getSelectionModel().selectAll();
            } else {
                channelList.getSelectionModel().clearSelection();
            }
        });

        HBox channelLabelandSelectBox = new HBox(selectChannels, channelLabel);
        channelLabelandSelectBox.setAlignment(Pos.BOTTOM_LEFT);
        channelLabelandSelectBox.setSpacing(3);

        HBox channelLabelBox = new HBox(channelLabelandSelectBox, channelButtons);
        channelLabelBox.setAlignment(Pos.CENTER_LEFT);
        channelLabelBox.setSpacing(5);
        channelLabelBox.setPadding(new Insets(3, 0, 3, 0));

        Label searchChannelsLabel = new Label("Search");
        searchChannelList = new TextField();
        Button searchChannelsButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        searchChannelsButton.setOnAction(event -> searchChannelList.setText(""));
        searchChannelsButton.setVisible(false);
        // Same pattern as the group search: clearing reloads the group's channels, while typing
        // filters by the source channel name and swaps in the filtered list once.
        searchChannelList.textProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.isEmpty()) {
                searchChannelsButton.setVisible(false);
                updateChannelList();
            } else {
                filterChannels(newValue);
                searchChannelsButton.setVisible(true);
                if (!channelList.getItems().equals(filteredChannelList)) {
                    channelList.setItems(filteredChannelList);
                }
            }
        });
        HBox searchChannels = new HBox(searchChannelsLabel, searchChannelList, searchChannelsButton);
        searchChannels.setAlignment(Pos.CENTER_LEFT);
        searchChannels.setSpacing(5.0);

        VBox channelsTop = new VBox(channelLabelBox, channelList);
        VBox channelsBox = new VBox(channelsTop, searchChannels);
        channelsBox.setSpacing(5.0);

        Label channelOptionsLabel = new Label("CHANNEL OPTIONS");
        HBox channelOptionsLabelBox = new HBox(channelOptionsLabel);
        channelOptionsLabelBox.setAlignment(Pos.CENTER);

        Label channelNameLabel = new Label("CHANNEL NAME");
        // In multi-edit mode the channel fields start disabled; clicking this label unlocks the
        // name field for a bulk change.
        HBox channelNameLabelBox = Utils.getToolTipHelper("The channel name as it will appear in the player and guide. Click on box label to enable editing in multiedit mode", 350, channelNameLabel);
        orgChannelName = new Text();
        channelNameLabelBox.getChildren().add(orgChannelName);
        channelNameLabelBox.setAlignment(Pos.CENTER_LEFT);
        channelName = new TextField();

        setupTextField(channelName, channelNameLabel);

        HBox channelNameTextfield = new HBox(channelName, createHorizontalSpacer());
        VBox channelNameBox = new VBox(channelNameLabelBox, channelNameTextfield);

        Label channelNumberLabel = new Label("CHANNEL NUMBER");
        HBox channelNumberLabelBox = Utils.getToolTipHelper("The channel number that will be assigned to the channel. When set to -1, IPTVBoss will automatically assign a channel number. Click on box label to enable editing in multiedit mode", 350, channelNumberLabel);
        channelNumber = new TextField();
        // Re-checks for a number clash on every keystroke so the warning tracks what is typed.
        channelNumber.textProperty().addListener((observable, oldValue, newValue) -> checkNumber(newValue));
        setupTextField(channelNumber, channelNumberLabel);
        alreadyInUse = new Label("***Already in Use");
        alreadyInUse.setTextFill(Color.RED);
        alreadyInUse.setVisible(false);
        HBox channelNumberHBox = new HBox(channelNumber, alreadyInUse, createHorizontalSpacer());
        VBox channelNumberBox = new VBox(channelNumberLabelBox, channelNumberHBox);

        Label tvgidLabel = new Label("EPG-ID");
        HBox tvgidLabelBox = Utils.getToolTipHelper("The currently selected EVG Channel. Click on box label to enable editing in multiedit mode", 350, tvgidLabel);
        tvgidLabelBox.setAlignment(Pos.CENTER_LEFT);

        addDummyEpgButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("addGroup.png"), 16, false, "Add Dummy EPG");
        // The dialog returns the new dummy channel. The EPG-ID items are rebuilt, and the new
        // channel is selected in a later runLater. updateTvgidModel posts its own runLater first,
        // so this selection runs after it and wins.
        addDummyEpgButton.setOnAction(e -> {
            EpgDummyChannel chan = new EditDummyEpg().editDummyEpg(IPTVBoss.getEpgManger().getSourceByName("DUMMY"), null, null, false);
            updateTvgidModel(tvgsource.getSelectionModel().getSelectedItem());
            Platform.runLater(() -> tvgid.getSelectionModel().select(chan));
        });
        addDummyEpgButton.setDisable(true);

        editDummyEpgButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("edit.png"), 16, false, "Edit Dummy EPG");
        // Only works when the selected EPG-ID entry is a dummy channel. The edited channel is
        // reselected after the model rebuild, as in the add handler.
        editDummyEpgButton.setOnAction(e -> {
            if (tvgid.getSelectionModel().getSelectedItem() instanceof EpgDummyChannel dummy) {
                EpgDummyChannel chan = new EditDummyEpg().editDummyEpg(IPTVBoss.getEpgManger().getSourceByName("DUMMY"), dummy, null, true);
                updateTvgidModel(tvgsource.getSelectionModel().getSelectedItem());
                Platform.runLater(() -> tvgid.getSelectionModel().select(chan));
            }
        });
        editDummyEpgButton.setDisable(true);

        editOffsetEpgButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("offset.png"), 16, false, "EPG Offset");
        // Gathers the real EPG channels behind every selected layout channel. A layout channel is
        // skipped when its source channel, its EPG source, or a real (non-dummy) EPG channel for
        // its EPG-ID is missing. The offset dialog opens only if at least one remains.
        editOffsetEpgButton.setOnAction(e -> {
            ArrayList<EpgRealChannel> channels = new ArrayList<>();
            for (LayoutChannel layoutChannel : channelList.getSelectionModel().getSelectedItems()) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                if (channel != null) {
                    String epgid = channel.getTvgid();
                    EpgSource epgSource = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                    if (epgSource != null) {
                        EpgChannel channel1 = epgSource.getEgpChannelFromOutputId(epgid);
                        if (channel1 instanceof EpgRealChannel) {
                            channels.add((EpgRealChannel) channel1);
                        }
                    }
                }
            }

            if (!channels.isEmpty()) {
                new AdjustEPGOffset(channels);
            }
        });
        editOffsetEpgButton.setDisable(true);

        HBox epgButtonsBox = new HBox(addDummyEpgButton, editDummyEpgButton, editOffsetEpgButton);
        epgButtonsBox.setSpacing(2.0);
        epgButtonsBox.setAlignment(Pos.CENTER_LEFT);

        HBox tvgidLabelWithButtonBox = new HBox(tvgidLabelBox, epgButtonsBox);
        tvgidLabelWithButtonBox.setSpacing(5);
        tvgidLabelWithButtonBox.setAlignment(Pos.CENTER_LEFT);

        tvgid = new ComboBox<>();
        setupLabelListener(tvgid, tvgidLabel);
        // Typing a letter or digit while the combo has focus scrolls its popup to the first entry
        // starting with that character. Other keys are ignored.
        tvgid.setOnKeyPressed(event -> {
            String pressed = event.getText();
            boolean isAlphaNumeric = pressed != null && pressed.chars().allMatch(Character::isLetterOrDigit);
            if (isAlphaNumeric) {
                EpgChannel chan = getChannelByLetter(pressed);
                if (chan != null) {
                    scrollComboBox(chan);
                }
            }
        });

        Label tvgSourceLabel = new Label("EPG SOURCE");
        HBox tvgSourceLabelBox = Utils.getToolTipHelper("The currently selected TVG Source. Click on box label to enable editing in multiedit mode", 350, tvgSourceLabel);
        tvgsource = new ComboBox<>();
        // The source and EPG-ID combos are unlocked together because an EPG-ID is only meaningful
        // within its source.
        tvgSourceLabel.setOnMouseClicked(e -> {
            if (mulitEditEnabled && tvgsource.isDisable()) {
                tvgsource.setDisable(false);
                startMultiEdit();
            }
            if (mulitEditEnabled && tvgid.isDisable()) {
                tvgid.setDisable(false);
                startMultiEdit();
            }
        });
        // Fires for user picks and for the programmatic select in updateChannel alike, so the
        // EPG-ID list always matches the shown source.
        tvgsource.valueProperty().addListener((observableValue, oldEpgSource, newEpgSrouce) -> {
            if (newEpgSrouce != null) {
                updateTvgidModel(newEpgSrouce);
            }
        });

        getLogoButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("getepg.png"), 16, false, "Get Logo from EPG");
        // updateLogoFromEpg returns false when no logo could be applied, which triggers an
        // information alert instead of a silent no-op.
        getLogoButton.setOnAction(e -> {
            boolean result = updateLogoFromEpg();
            if (!result) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Logo From EPG");
                alert.setHeaderText(null);
                alert.setContentText("EPG does not contain a logo!");
                alert.showAndWait();
            }
        });

        getM3ULogoButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("getm3u.png"), 16, false, "Get Logo from M3U");
        // Same flow as the EPG logo button, but the logo comes from the channel's original
        // playlist entry.
        getM3ULogoButton.setOnAction(e -> {
            boolean result = updateLogoFromM3U();
            if (!result) {
                Alert alert = new Alert(Alert.AlertType.INFORMATION);
                alert.setTitle("Logo From M3U");
                alert.setHeaderText(null);
                alert.setContentText("M3U does not contain a logo!");
                alert.showAndWait();
            }
        });

        Label channelLogoLabel = new Label("CHANNEL LOGO");
        HBox channelLogoLabelBox = Utils.getToolTipHelper("The http link to the logo that will be assigned to the channel. Click on box label to enable editing in multiedit mode", 350, channelLogoLabel);
        channelLogoLabelBox.setAlignment(Pos.CENTER_LEFT);
        HBox channelLogoLabelWithButtons = new HBox(channelLogoLabelBox, getLogoButton, getM3ULogoButton);
        channelLogoLabelWithButtons.setSpacing(10);
        channelLogoLabelWithButtons.setAlignment(Pos.CENTER_LEFT);
        tvglogo = new TextField();
        setupTextField(tvglogo, channelLogoLabel);
        VBox logoBox = new VBox(channelLogoLabelWithButtons, tvglogo);

        Label autoSensitivity = new Label("Sensitivity:");
        HBox autoSensitivitybox = Utils.getToolTipHelper("Sets the sensitiviy of the auto EPG matching. Recommended setting is 0.9.", 200, autoSensitivity);
        autoSensitivitybox.setAlignment(Pos.CENTER_LEFT);

        sensitivity = new ComboBox<>();
        // Twenty thresholds from 1.00 down to 0.05 in steps of 0.05. 0.90 is preselected, matching
        // the tooltip's advice.
        List<Double> options = Arrays.asList(1.00, 0.95, 0.90, 0.85, 0.80, 0.75, 0.70, 0.65, 0.60,
                0.55, 0.50, 0.45, 0.40, 0.35, 0.30, 0.25, 0.20, 0.15, 0.10, 0.05);
        sensitivity.setItems(FXCollections.observableList(options));
        sensitivity.getSelectionModel().select(0.90);

        HBox sensitivityBox = new HBox(autoSensitivitybox, sensitivity);
        sensitivityBox.setAlignment(Pos.CENTER_LEFT);
        sensitivityBox.setSpacing(5);

        revertChannelName = new Button("Revert to Provider Name");
        revertChannelName.setOnAction(e -> revertChannelName());

        showInfo = new Button("Channel Info");
        // The info dialog shows only the first selected channel's source channel.
        showInfo.setOnAction(e -> new ChannelInfoDialog(IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem())));

        HBox checkboxes = new HBox(revertChannelName, createHorizontalSpacer(), showInfo);
        checkboxes.setSpacing(15);
        checkboxes.setAlignment(Pos.CENTER_LEFT);

        Label epgAssignment = new Label("EPG Assignment:");
        HBox epgAssignmentLabelBox = Utils.getToolTipHelper("- Auto, attempts to automatically assign the epg and is based on Sensitivity. \n" +
                "- Manual, finds likely matches and prompts for a selection. \n" +
                "** Remember to enable only those EPGs that you wish to use for current matching under the EPG Search Options", 300, epgAssignment);
        epgAssignmentLabelBox.setAlignment(Pos.CENTER_LEFT);
        Button selectEpgsButton = new Button("Search Options");
        selectEpgsButton.setOnAction(e -> new EpgSettings());
        searchEpgButton = new Button("Manual");
        searchEpgButton.setOnAction(e -> doEpgSearch());
        autoEpgButton = new Button("Auto");
        autoEpgButton.setOnAction(e -> doAutoEpgSearch());
        HBox epgAssignmentButtoms = new HBox(autoEpgButton, searchEpgButton, selectEpgsButton);
        epgAssignmentButtoms.setAlignment(Pos.CENTER_LEFT);
        epgAssignmentButtoms.setSpacing(5);

        saveChannelButton = new Button("Save Channel(s)");
        // Saves every unlocked field for all selected channels, then returns focus to the channel
        // list so keyboard navigation continues.
        saveChannelButton.setOnAction(e -> {
            saveCurrentChannel();
            channelList.requestFocus();
        });
        saveChannelButton.setDisable(true);

        openStreamButton = new Button("Open Stream");
        openStreamButton.setOnAction(e -> {
            openStream();
        });
        openStreamButton.setDisable(true);

        openEpgButton = new Button("Open EPG");
        openEpgButton.setOnAction(e -> showEpg(channelList.getSelectionModel().getSelectedItem()));
        openEpgButton.setDisable(true);

        SourceName = new Text();
        HBox SourceNameBox = new HBox(SourceName);
        SourceNameBox.setAlignment(Pos.CENTER);

        HBox epgButtonsBottom = new HBox(sensitivityBox);
        epgButtonsBottom.setSpacing(10.0);
        epgButtonsBottom.setAlignment(Pos.CENTER_LEFT);

        HBox epgAssignmentBox = new HBox(epgButtonsBottom, epgAssignmentLabelBox, epgAssignmentButtoms);
        epgAssignmentBox.setAlignment(Pos.CENTER_LEFT);
        epgAssignmentBox.setSpacing(10);

        HBox epgSourceSection = new HBox(tvgsource);
        epgSourceSection.setSpacing(15);
        epgSourceSection.setAlignment(Pos.CENTER_LEFT);

        VBox epgSourceBox = new VBox(tvgSourceLabelBox, epgSourceSection);

        HBox epgTvgidSection = new HBox(tvgid);
        epgTvgidSection.setSpacing(15);
        epgTvgidSection.setAlignment(Pos.CENTER_LEFT);

        VBox tvgidBox = new VBox(tvgidLabelWithButtonBox, epgTvgidSection);

        HBox endButtons = new HBox(saveChannelButton, createHorizontalSpacer(), SourceNameBox, createHorizontalSpacer(), openEpgButton, openStreamButton);

        ignoreNameChanges = new CheckBox("Ignore Name Changes");
        // These checkboxes save as soon as they are toggled, without the Save button. The same
        // holds for the logo source combo while auto update is ticked, and for the Enabled box.
        ignoreNameChanges.setOnAction(event -> saveCurrentChannel());

        autoUpdateLogoSource = new ComboBox<>();
        ArrayList<String> sourceOptions = new ArrayList<>();
        sourceOptions.add("XML");
        sourceOptions.add("M3U");

        autoUpdateLogo = new CheckBox("Auto Update Logo on Sync from: ");
        autoUpdateLogoSource.setItems(FXCollections.observableList(sourceOptions));
        autoUpdateLogoSource.setOnAction(event -> {
            if (autoUpdateLogo.isSelected()) {
                saveCurrentChannel();
            }
        });
        // The source combo is enabled only while auto update is on. The save then records both the
        // flag and, if unlocked, the source.
        autoUpdateLogo.setOnAction(event -> {
            if (autoUpdateLogo.isSelected()) {
                autoUpdateLogoSource.setDisable(false);
            } else {
                autoUpdateLogoSource.setDisable(true);
            }
            saveCurrentChannel();
        });

        HBox logoUpdateBox = new HBox(autoUpdateLogo, autoUpdateLogoSource);
        logoUpdateBox.setSpacing(5);
        logoUpdateBox.setAlignment(Pos.CENTER_LEFT);

        enabled = new CheckBox("Enabled");
        enabled.setOnAction(event -> {
            saveCurrentChannel();
        });

        HBox checkboxesBox = new HBox(enabled, ignoreNameChanges, logoUpdateBox);
        checkboxesBox.setSpacing(10);
        checkboxesBox.setAlignment(Pos.CENTER_LEFT);

        VBox shorterChannelInfo = new VBox(channelNameBox, createVerticlSpacer(), channelNumberBox, createVerticlSpacer(),
                epgSourceBox, createVerticlSpacer(), tvgidBox, createVerticlSpacer(), epgAssignmentBox, createVerticlSpacer(),
                logoBox, createVerticlSpacer(), checkboxesBox, createVerticlSpacer(), checkboxes, createVerticlSpacer(), endButtons);

        logo = new ImageView(new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("LogoNotFound.png"))));
        logo.setPreserveRatio(true);

        // Clicking the preview reloads the logo of the first selected channel, even when automatic
        // logo loading is off.
        logo.setOnMouseClicked(e -> {
            if (channelList.getSelectionModel().getSelectedItem() != null) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
                loadLogo(channel);
            }
        });

        Label groupOptionsLabel = new Label("GROUP OPTIONS");
        HBox groupOptionsBox = new HBox(groupOptionsLabel);
        groupOptionsBox.setAlignment(Pos.CENTER);

        Label groupNameLabel = new Label("GROUP NAME");
        HBox groupNameLabelBox = Utils.getToolTipHelper("The Group name that will appear in the player and guide.", 300, groupNameLabel);
        groupName = new TextField();
        // Enter in the group name saves the group, which can rename it or merge it into a
        // same-named group.
        groupName.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                saveCurrentGroup();
            }
        });

        groupNameLabelBox.setAlignment(Pos.CENTER_LEFT);
        VBox groupNameBox = new VBox(groupNameLabelBox, groupName);

        saveGroupButton = new Button("Save Group(s)");
        // With no group selected the button does nothing. Otherwise it saves, refreshes the cells,
        // then calls close on the application's database.
        saveGroupButton.setOnAction(e -> {
            ArrayList<LayoutGroup> selection = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
            if (selection.size() > 0) {
                saveCurrentGroup();
                groupsList.refresh();
                IPTVBoss.getDatabase().close();
            }
        });

        saveGroupButton.setDisable(true);

        HBox topBox = new HBox(groupNameBox, createHorizontalSpacer(), saveGroupButton);
        numOfChannels = new TextFlow();
        linkedGroupInfo = new TextFlow();
        HBox groupBox = new HBox(numOfChannels, createHorizontalSpacer(), linkedGroupInfo);

        autoEpgCheckbox = new CheckBox("Use Channel Name EPG Dummy for Unassigned Channels");
        // Fires only for the first selected group and only while the box is enabled, which
        // updateGroup allows for a single selection. An event is raised only when the ticked state
        // differs from the group's, storing "true"/"false" strings.
        autoEpgCheckbox.setOnAction(e -> {
            LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
            if (group != null) {
                if (!autoEpgCheckbox.isDisable()) {
                    if (group.isAutoChannelEPG() != autoEpgCheckbox.isSelected()) {
                        HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                        String[] values = Utils.getArrayValues("" + group.isAutoChannelEPG(), "" + autoEpgCheckbox.isSelected());
                        toChange.put(LayoutGroupComponent.AUTOEPG, values);
                        IPTVBoss.getEventHandler().addEvent(new LayoutGroupModifyEvent(group, toChange, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems())));
                    }
                }
            }
        });

        VBox groupsInfo = new VBox(topBox, createVerticlSpacer(), autoEpgCheckbox, createVerticlSpacer(), groupBox);
        HBox groupSection = new HBox(groupsInfo);
        groupSection.setPadding(new Insets(10, 10, 10, 10));
        groupSection.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, new CornerRadii(10), BorderWidths.DEFAULT)));

        for (Node child : groupSection.getChildren()) {
            VBox.setMargin(child, new Insets(10, 25, 10, 25));
        }

        VBox logoV = new VBox(logo);
        logoV.setAlignment(Pos.CENTER);
        logoV.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, CornerRadii.EMPTY, BorderWidths.DEFAULT)));
        logoV.setBackground(new Background(new BackgroundFill(Color.LIGHTGRAY, CornerRadii.EMPTY, Insets.EMPTY)));
        logoV.setFillWidth(true);

        AnchorPane channelSection = new AnchorPane();
        channelSection.getChildren().addAll(shorterChannelInfo, logoV);
        channelSection.setPadding(new Insets(0, 10, 0, 0));

        AnchorPane.setTopAnchor(shorterChannelInfo, 10.0);
        AnchorPane.setLeftAnchor(shorterChannelInfo, 10.0);

        AnchorPane.setTopAnchor(logoV, 10.0);
        AnchorPane.setRightAnchor(logoV, 10.0);

        channelSection.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, new CornerRadii(10), BorderWidths.DEFAULT)));

        VBox rightSide = new VBox(channelOptionsLabelBox, channelSection, createVerticlSpacer(), groupOptionsBox, groupSection);

        VBox.setMargin(groupsBox, new Insets(10, 10, 10, 10));
        VBox.setMargin(channelsBox, new Insets(10, 10, 10, 10));
        HBox listviews = new HBox(groupsBox, channelsBox, rightSide);
        HBox.setMargin(listviews, new Insets(10, 10, 10, 10));
        listviews.setFillHeight(true);
        listviews.setSpacing(25);

        VBox layout = new VBox(listviews);
        layout.setSpacing(10);

        editorPane = new StackPane(layout);

        KeyCombination cntrlZ = new KeyCodeCombination(KeyCode.Z, KeyCombination.CONTROL_DOWN);
        // An event filter on the main layout sees Ctrl+Z before any focused control can consume
        // it, so undo works wherever focus is.
        IPTVBoss.getLayout().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (cntrlZ.match(event)) {
                IPTVBoss.getEventHandler().undo();
            }
        });

        KeyCombination cntrlY = new KeyCodeCombination(KeyCode.Y, KeyCombination.CONTROL_DOWN);
        IPTVBoss.getLayout().addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (cntrlY.match(event)) {
                IPTVBoss.getEventHandler().redo();
            }
        });

        StackPane.setMargin(editorPane, new Insets(10, 10, 10, 10));

        groupsBox.setMinWidth(220.0);
        channelsBox.setMinWidth(235.0);

        // Widths are fixed fractions of the stage width. At 1600 px, for example, the groups box
        // gets 320, the channels box 560, and the logo fits 272 wide.
        stage.widthProperty().addListener((observable, oldValue, newValue) -> {
            groupsBox.setPrefWidth(newValue.doubleValue() * 0.2);
            channelsBox.setPrefWidth(newValue.doubleValue() * 0.35);
            groupSection.setPrefWidth(newValue.doubleValue() * 0.45);
            groupsInfo.setPrefWidth(newValue.doubleValue() * 0.45);
            channelSection.setPrefWidth(newValue.doubleValue() * 0.45);
            tvgid.setPrefWidth(newValue.doubleValue() * 0.23);
            tvgsource.setPrefWidth(newValue.doubleValue() * 0.23);
            channelName.setPrefWidth(newValue.doubleValue() * 0.25);
            channelNumber.setPrefWidth(newValue.doubleValue() * 0.14);
            channelNameBox.setPrefWidth(newValue.doubleValue() * 0.28);
            shorterChannelInfo.setPrefWidth(newValue.doubleValue() * 0.48);
            groupSection.setPrefWidth(newValue.doubleValue() * 0.25);
            logo.setFitWidth(newValue.doubleValue() * 0.17);
            logoV.setPrefWidth(newValue.doubleValue() * 0.18);
            searchGroupList.setPrefWidth(newValue.doubleValue() * 0.11);
            searchChannelList.setPrefWidth(newValue.doubleValue() * 0.13);
        });

        // Heights follow the stage height the same way. At 1000 px the lists get 900 and the logo
        // fits 240 high.
        stage.heightProperty().addListener((observable, oldValue, newValue) -> {
            groupsList.setPrefHeight(newValue.doubleValue() * 0.9);
            channelList.setPrefHeight(newValue.doubleValue() * 0.9);
            groupsBox.setPrefHeight(newValue.doubleValue() * 0.9);
            channelsBox.setPrefHeight(newValue.doubleValue() * 0.9);
            channelSection.setPrefHeight(newValue.doubleValue() * 0.65);
            shorterChannelInfo.setPrefHeight(newValue.doubleValue() * 0.61);
            groupSection.setPrefHeight(newValue.doubleValue() * 0.15);
            logo.setFitHeight(newValue.doubleValue() * 0.24);
            logoV.setPrefHeight(newValue.doubleValue() * 0.25);
        });

        // Fills the groups of the initially chosen layout and type, then puts the group form into
        // the matching state.
        updateGroupList();
        updateGroup();
    }

    /**
     * Adds five timed dummy entries, 30, 60, 120, 240 and 360 minutes, to the channel-name dummy
     * source. Each has the same id and original id and the source's id. The constructor calls this
     * once; each further call would append five more entries.
     */
    private void setupChannelDummy() {

        EpgRealChannel time30 = new EpgRealChannel();
        time30.setId("TimedDummy30");
        time30.setOriginalId("TimedDummy30");
        ArrayList<String> names30 = new ArrayList<>();
        names30.add("Channel Dummy 30mins");
        time30.setNames(names30);
        time30.setLogo("");
        time30.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(time30);

        EpgRealChannel timed60 = new EpgRealChannel();
        timed60.setId("TimedDummy60");
        timed60.setOriginalId("TimedDummy60");
        ArrayList<String> names60 = new ArrayList<>();
        names60.add("Channel Dummy 60mins");
        timed60.setNames(names60);
        timed60.setLogo("");
        timed60.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed60);

        EpgRealChannel timed120 = new EpgRealChannel();
        timed120.setId("TimedDummy120");
        timed120.setOriginalId("TimedDummy120");
        ArrayList<String> names120 = new ArrayList<>();
        names120.add("Channel Dummy 120mins");
        timed120.setNames(names120);
        timed120.setLogo("");
        timed120.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed120);

        EpgRealChannel timed240 = new EpgRealChannel();
        timed240.setId("TimedDummy240");
        timed240.setOriginalId("TimedDummy240");
        ArrayList<String> names240 = new ArrayList<>();
        names240.add("Channel Dummy 240mins");
        timed240.setNames(names240);
        timed240.setLogo("");
        timed240.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed240);

        EpgRealChannel timed360 = new EpgRealChannel();
        timed360.setId("TimedDummy360");
        timed360.setOriginalId("TimedDummy360");
        ArrayList<String> names360 = new ArrayList<>();
        names360.add("Channel Dummy 360mins");
        timed360.setNames(names360);
        timed360.setLogo("");
        timed360.setSourceId(timedDummy.getSourceid());
        timedDummy.addEpgChannel(timed360);
    }

    /**
     * For each selected group it emits removal events for all its channels in the current layout,
     * then for the group itself. If the group is a template item, removals for its linked groups
     * follow. Everything goes out as one batch, which is submitted even when no group is selected
     * and the event list is empty.
     */
    private void removeSelectedGroups() {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if (groups.size() > 0) {
            for (LayoutGroup group : groups) {
                ArrayList<LayoutChannel> channelList = selectedLayout.getSelectionModel().getSelectedItem().getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType());
                for (LayoutChannel chan : channelList) {
                    events.add(new RemoveLayoutChannelEvent(chan, false));
                }
                events.add(new RemoveLayoutGroupEvent(group, groups, channels));
                if (IPTVBoss.getLayoutManager().isTemplateItem(group)) {
                    ArrayList<LayoutGroup> groupArray = IPTVBoss.getLayoutManager().getLinkedLayoutGroups(group);
                    for (LayoutGroup lgroup : groupArray) {
                        events.add(new RemoveLayoutGroupEvent(lgroup, groups, channels));
                    }
                }
            }
        }
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
    }

    /**
     * Emits one modify event per selected channel. Channels whose name already matches the
     * provider name get an event with an empty change map, so the batch still covers the whole
     * selection.
     */
    private void revertChannelName() {
        ArrayList<LayoutChannel> list = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : list) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
            if (!channel.getChannelname().equals(channel.getOrginalChannelName())) {
                String[] values = Utils.getArrayValues(channel.getChannelname(), channel.getOrginalChannelName());
                toChange.put(LayoutChannelComponent.NAME, values);
            }
            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
        }
        if (events.size() > 0) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()), selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
    }

    /**
     * Non-numeric text raises NumberFormatException and is ignored, leaving the warning as it was.
     * A number counts as a clash only when its owner is not among the selected channels. If number
     * 105 belongs to channel A and A is selected, no warning appears.
     */
    private void checkNumber(String newValue) {
        try {
            int newValueInt = Integer.parseInt(newValue);
            boolean conflict = false;
            if (selectedLayout.getSelectionModel().getSelectedItem().getCustomChannelNumbers().get(newValueInt) != null) {
                conflict = true;
                for (LayoutChannel channel : channelList.getSelectionModel().getSelectedItems()) {
                    if (selectedLayout.getSelectionModel().getSelectedItem().getCustomChannelNumbers().get(newValueInt).equals(channel)) {
                        conflict = false;
                        break;
                    }
                }
                alreadyInUse.setVisible(conflict);
            } else {
                alreadyInUse.setVisible(false);
            }

        } catch (NumberFormatException ignored) {
        }
    }

    /**
     * Runs in a progress dialog. The first group in the list is the target. If that target is a
     * linked group, nothing is merged. Other groups with a different id that are not linked are
     * absorbed, and linked groups in the selection are left alone.
     */
    private void mergeGroups(ArrayList<LayoutGroup> groups) {

        if (groups != null && groups.size() > 0) {
            Runnable runnable = () -> {
                ObjectMapper mapper = new ObjectMapper();
                LayoutGroup merge = groups.get(0);

                if (merge instanceof LinkedLayoutGroup) {
                    return;
                }

                ArrayList<LayoutGroup> groupsToRemove = new ArrayList<>();
                ArrayList<IPTVBossEvent> events = new ArrayList<>();

                for (LayoutGroup toAdd : groups) {
                    if (merge.getGroupId() != toAdd.getGroupId() && !(toAdd instanceof LinkedLayoutGroup)) {
                        groupsToRemove.add(toAdd);
                    }
                }

                // Moved channels are appended after the target's channels. With 4 channels in the
                // target and 3 to move, the moved ones get orders 5, 6 and 7.
                int size = selectedLayout.getSelectionModel().getSelectedItem().getChannels(SelectionType.CATEGORY, merge.getGroupId(), merge.getType()).size() + 1;
                String original = null;
                try {
                    // The target's category list is serialised before and after the merge.
                    // Comparing the two JSON strings shows whether anything changed, and the
                    // strings become the event's old and new values. addAll changes the target's
                    // list in place before any event is applied.
                    original = mapper.writer().writeValueAsString(merge.getNewChannelCategories());
                    String newValue = null;
                    for (LayoutGroup toRemove : groupsToRemove) {
                        ArrayList<LayoutChannel> channels = IPTVBoss.getLayoutManager().getLayout(toRemove.getLayoutId()).getChannels(SelectionType.CATEGORY, toRemove.getGroupId(), toRemove.getType());
                        for (LayoutChannel chan : channels) {
                            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                            String[] values = Utils.getArrayValues("" + chan.getGroupId(), "" + merge.getGroupId());
                            toChange.put(LayoutChannelComponent.GROUP, values);
                            String[] values2 = Utils.getArrayValues("" + chan.getOrder(), "" + size);
                            toChange.put(LayoutChannelComponent.ORDER, values2);
                            events.add(new LayoutChannelModifyEvent(chan, toChange));
                            size++;
                        }
                        merge.getNewChannelCategories().addAll(toRemove.getNewChannelCategories());
                    }
                    newValue = mapper.writer().writeValueAsString(merge.getNewChannelCategories());
                    if (!original.equals(newValue)) {
                        HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                        String[] values = Utils.getArrayValues(original, newValue);
                        toChange.put(LayoutGroupComponent.CATEGORIES, values);
                        events.add(new LayoutGroupModifyEvent(merge, toChange, null));
                    }
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                // Removal events come after all move events, so the channels are reassigned before
                // their old groups go. Linked copies of template groups are removed too.
                for (LayoutGroup toRemove : groupsToRemove) {
                    events.add(new RemoveLayoutGroupEvent(toRemove, null, null));
                    if (IPTVBoss.getLayoutManager().isTemplateItem(toRemove)) {
                        ArrayList<LayoutGroup> groupArray = IPTVBoss.getLayoutManager().getLinkedLayoutGroups(toRemove);
                        for (LayoutGroup linkedGroup : groupArray) {
                            events.add(new RemoveLayoutGroupEvent(linkedGroup, null, null));
                        }
                    }
                }
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), null, merge.getLayoutId()));
                // List updates touch JavaFX controls, so they are posted to the FX thread. The
                // merged group is then reselected and its channels are shown.
                Platform.runLater(() -> {
                    updateGroupList();
                    groupsList.getSelectionModel().select(merge);
                    updateChannelList();
                });
            };
            new ProgressWait(null, runnable, "Merging Groups", "Error Merging Groups");
        }
    }

    /**
     * Reloads the layout combo from the layout manager and selects the first layout.
     */
    public void updateLayoutList() {
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (selectedLayout.getSelectionModel() != null) {
            selectedLayout.getSelectionModel().select(0);
        }
    }

    /**
     * Emits a NAME event for every selected group, even one already in upper case. The current
     * channel selection is attached so it can be restored.
     */
    private void setUpperCaseGroups() {
        ArrayList<LayoutGroup> selection = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutGroup group : selection) {
            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
            toChange.put(LayoutGroupComponent.NAME, Utils.getArrayValues(group.getName(), group.getName().toUpperCase()));
            events.add(new LayoutGroupModifyEvent(group, toChange, channels));
        }
        if (events.size() > 0) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
        groupsList.refresh();
        channelList.refresh();
    }

    /**
     * capitalizeFully lowers the rest of each word, so "NEWS CHANNEL" becomes "News Channel".
     */
    private void setLowerCaseGroups() {
        ArrayList<LayoutGroup> selection = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutGroup group : selection) {
            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
            toChange.put(LayoutGroupComponent.NAME, Utils.getArrayValues(group.getName(), WordUtils.capitalizeFully(group.getName())));
            events.add(new LayoutGroupModifyEvent(group, toChange, channels));
        }
        if (events.size() > 0) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
        groupsList.refresh();
        channelList.refresh();
    }

    /**
     * Returns the first entry in list order whose leading character equals the pressed one,
     * ignoring case, or null. Sources sorted by EPG id match on the output id; other sources match
     * on the first name. Entries with an empty key are skipped.
     */
    private EpgChannel getChannelByLetter(String pressed) {
        EpgSource source = tvgsource.getSelectionModel().getSelectedItem();
        List<EpgChannel> chans = tvgid.getItems();
        for (EpgChannel chan : chans) {
            if (source.isSortByEpgId()) {
                if (chan.getOutputId() != null && chan.getOutputId().length() > 0) {
                    if (chan.getOutputId().substring(0, 1).equalsIgnoreCase(pressed)) {
                        return chan;
                    }
                }
            } else if (chan.getNames().get(0) != null && chan.getNames().get(0).length() > 0) {
                if (chan.getNames().get(0).substring(0, 1).equalsIgnoreCase(pressed)) {
                    return chan;
                }
            }
        }
        return null;
    }

    private void openStream() {
        Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
        if (channel != null) {
            // The stream title is the channel name and key joined by " - ".
            IPTVBoss.getVlcOpen().OpenStream(channel.getChannelname() + " - " + channel.getChannelKey(), channel.getChannelUrl(false, null), 0);
        }
    }

    public void showEpg(LayoutChannel layoutChannel) {
        IPTVBoss.getBossMenuBar().getEpgViewerPane(layoutChannel);
    }

    /**
     * One NAME event per selected channel, holding its current and upper-cased source name. The
     * list is refreshed only when exactly one group is selected, because only then does it show
     * channels.
     */
    private void setUpperCase() {
        ArrayList<LayoutChannel> selection = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selection) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
            toChange.put(LayoutChannelComponent.NAME, Utils.getArrayValues(channel.getChannelname(), channel.getChannelname().toUpperCase()));
            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
        }
        if (events.size() > 0) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), selection, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
        if (groupsList.getSelectionModel().getSelectedItems().size() == 1) {
            channelList.refresh();
        }
    }

    private void setLowerCase() {
        ArrayList<LayoutChannel> selection = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel layoutChannel : selection) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
            // capitalizeFully lowers acronyms, and the replaceAll chain restores a fixed set in
            // order. "CBS NEWS HD" becomes "Cbs News Hd", then "CBS News HD". "Fhd" is handled
            // before "Hd", so "FHD" is not split.
            toChange.put(LayoutChannelComponent.NAME, Utils.getArrayValues(channel.getChannelname(), WordUtils.capitalizeFully(channel.getChannelname()).replaceAll("Fhd", "FHD").replaceAll("Sd", "SD").replaceAll("Hd", "HD").replaceAll("Amc", "AMC").replaceAll("Cbs", "CBS").replaceAll("Nbc", "NBC").replaceAll("Fox", "FOX").replaceAll("Abc", "ABC")));
            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
        }
        if (events.size() > 0) {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), selection, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
        if (groupsList.getSelectionModel().getSelectedItems().size() == 1) {
            channelList.refresh();
        }
    }

    /**
     * Copies the live selection so later selection changes cannot alter a list already placed in
     * an event.
     */
    public ArrayList<LayoutGroup> getLayoutGroupArray(ObservableList<LayoutGroup> selectedItems) {
        return new ArrayList<>(selectedItems);
    }

    public ArrayList<LayoutChannel> getLayoutChannelArray(ObservableList<LayoutChannel> selectedItems) {
        return new ArrayList<>(selectedItems);
    }

    /**
     * Enter saves every unlocked channel field for the selection, then moves focus to the root
     * pane.
     */
    private void setupTextField(TextField textField, Label label) {
        textField.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                saveCurrentChannel();
                editorPane.requestFocus();
            }
        });
        setupLabelListener(textField, label);
    }

    /**
     * Clicking a field's label in multi-edit mode unlocks that one field and puts the buttons into
     * the multi-edit state. Locked fields keep their value out of the next save.
     */
    private void setupLabelListener(Node node, Label label) {
        label.setOnMouseClicked(e -> {
            if (mulitEditEnabled && node.isDisable()) {
                node.setDisable(false);
                startMultiEdit();
            }
        });
    }

    private void setupGroupsList() {
        groupsList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Deferred with runLater so the selection has settled. The channel search and select-all
        // are cleared before the channel list reloads, so they never carry over from another
        // group.
        groupsList.getSelectionModel().getSelectedItems().addListener((ListChangeListener<LayoutGroup>) c -> Platform.runLater(() -> {
            searchChannelList.setText("");
            selectChannels.setSelected(false);
            updateGroup();
            updateChannelList();
            channelList.scrollTo(0);
        }));

        groupsList.setCellFactory(param -> new LayoutGroupCell());

        groupsList.setOnMouseClicked(event -> {
            selectGroups.setSelected(false);
            // Shift plus right click removes the selected groups. A plain right click toggles each
            // selected group's enabled flag.
            if (event.getButton().equals(MouseButton.SECONDARY) && event.isShiftDown()) {
                event.consume();
                removeSelectedGroups();
            } else if (event.getButton().equals(MouseButton.SECONDARY)) {
                event.consume();
                ArrayList<IPTVBossEvent> events = new ArrayList<>();
                ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
                ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
                if (groups.size() > 0) {
                    for (LayoutGroup group : groups) {
                        HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                        // Linked groups receive the template's old and new values, not their own,
                        // so they end up in the same state as the template.
                        String[] values = Utils.getArrayValues("" + group.isEnabled(), "" + !group.isEnabled());
                        toChange.put(LayoutGroupComponent.ENABLED, values);
                        events.add(new LayoutGroupModifyEvent(group, toChange, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems())));
                        if (IPTVBoss.getLayoutManager().isTemplateItem(group)) {
                            ArrayList<LayoutGroup> groupArray = IPTVBoss.getLayoutManager().getLinkedLayoutGroups(group);
                            for (LayoutGroup linkedGroup : groupArray) {
                                HashMap<LayoutGroupComponent, String[]> toChange2 = new HashMap<>();
                                String[] values2 = Utils.getArrayValues("" + group.isEnabled(), "" + !group.isEnabled());
                                toChange2.put(LayoutGroupComponent.ENABLED, values2);
                                events.add(new LayoutGroupModifyEvent(linkedGroup, toChange2, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems())));
                            }
                        }
                    }
                }
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
            }
        });

        setupAutoScroll(groupsList);

        DataFormat sourceFromSource = DataFormat.lookupMimeType("SourceImports");
        DataFormat categoryFromSource = DataFormat.lookupMimeType("CategoryImports");
        DataFormat layoutFromLayout = DataFormat.lookupMimeType("LayoutImports");
        DataFormat groupFromLayout = DataFormat.lookupMimeType("LayoutGroupImports");

        // A drop is accepted only onto an empty group list from another node, carrying one of the
        // four import formats. Imports therefore fill only a layout or type that has no groups
        // yet.
        groupsList.setOnDragOver(event -> {
            if (event.getGestureSource() != groupsList && groupsList.getItems().isEmpty()) {
                if (event.getDragboard().getContent(sourceFromSource) != null ||
                        event.getDragboard().getContent(layoutFromLayout) != null ||
                        event.getDragboard().getContent(groupFromLayout) != null ||
                        event.getDragboard().getContent(categoryFromSource) != null) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
            }
            event.consume();
        });

        // Dims the list while an acceptable drag hovers over it; the exit handler restores full
        // opacity.
        groupsList.setOnDragEntered(event -> {
            if (event.getGestureSource() != groupsList && groupsList.getItems().isEmpty()) {
                if (event.getDragboard().getContent(sourceFromSource) != null ||
                        event.getDragboard().getContent(layoutFromLayout) != null ||
                        event.getDragboard().getContent(groupFromLayout) != null ||
                        event.getDragboard().getContent(categoryFromSource) != null) {
                    groupsList.setOpacity(0.3);
                }
            }
        });

        groupsList.setOnDragExited(event -> {
            if (event.getGestureSource() != groupsList) {
                if (event.getDragboard().getContent(sourceFromSource) != null ||
                        event.getDragboard().getContent(layoutFromLayout) != null ||
                        event.getDragboard().getContent(groupFromLayout) != null ||
                        event.getDragboard().getContent(categoryFromSource) != null) {
                    groupsList.setOpacity(1);
                }
            }
        });

        groupsList.setOnDragDropped((DragEvent event) -> {
            Dragboard db = event.getDragboard();
            boolean success = false;

            // Each branch reads and casts the payload on the FX thread. If that fails, the error
            // is reported and the handler returns before marking the drop. The import itself runs
            // in a progress dialog using the options of the open import dialog. The resulting
            // events are submitted as a batch with empty selections, then the channel list is
            // reloaded.
            if (db.getContent(sourceFromSource) != null && groupsList.getItems().isEmpty()) {
                ArrayList<Source> sourcesToCopy;
                try {
                    sourcesToCopy = (ArrayList<Source>) db.getContent(sourceFromSource);
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                    return;
                }
                Runnable runnable = () -> {
                    for (Source source : sourcesToCopy) {
                        // Sources are imported one by one, each as its own batch; -1 is passed as
                        // the position argument.
                        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addSourceToLayout(source, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().isLinkNewChannels(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(), -1, IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    }
                    Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                };
                new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, "Importing Sources(s)", "Error Importing Source");
                success = true;
            } else if (db.getContent(categoryFromSource) != null && groupsList.getItems().isEmpty()) {
                ArrayList<Category> categoriesToCopy;
                try {
                    categoriesToCopy = (ArrayList<Category>) db.getContent(categoryFromSource);
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                    return;
                }
                Runnable runnable = () -> {
                    // All dragged categories are imported in one call and submitted as a single
                    // batch.
                    ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addGroupsToLayout(categoriesToCopy, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().isLinkNewChannels(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(), -1, IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                };
                new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, "Importing Category(s)", "Error Importing Category");
                success = true;
            } else if (db.getContent(layoutFromLayout) != null && groupsList.getItems().isEmpty()) {
                ArrayList<Layout> layoutsToCopy;
                try {
                    layoutsToCopy = (ArrayList<Layout>) db.getContent(layoutFromLayout);
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                    return;
                }
                Runnable runnable = () -> {
                    // Layouts are copied one at a time. The linked-layout option decides whether
                    // the copies stay linked.
                    for (Layout layout : layoutsToCopy) {
                        ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutToLayout(layout, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().isLinkedLayout(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies());
                        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    }
                    Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                };
                new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, "Importing Layout(s)", "Error Importing Layout");
                success = true;
            } else if (db.getContent(groupFromLayout) != null && groupsList.getItems().isEmpty()) {
                ArrayList<LayoutGroup> groupsToCopy;
                try {
                    groupsToCopy = (ArrayList<LayoutGroup>) db.getContent(groupFromLayout);
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                    return;
                }
                Runnable runnable = () -> {
                    // All dragged layout groups go in one call and one batch, using the
                    // layout-import options.
                    ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutGroupsToLayout(groupsToCopy, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().isLinkedLayout(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies());
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                    Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                };

                new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, "Importing Layout Group(s)", "Error Importing Layout Group");
                success = true;
            }
            event.setDropCompleted(success);
        });
        groupsList.setOnDragDone(Event::consume);
    }

    private void setupChannelList() {
        channelList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // Deferred so updateChannel reads the settled selection after each change.
        channelList.getSelectionModel().getSelectedItems().addListener((ListChangeListener<LayoutChannel>) c -> Platform.runLater(this::updateChannel));

        channelList.setOnMouseClicked(event -> {
            selectChannels.setSelected(false);
            // A right click toggles the enabled flag of every selected channel in one batch.
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                event.consume();
                ArrayList<IPTVBossEvent> events = new ArrayList<>();
                ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
                if (channels.size() > 0) {
                    for (LayoutChannel channel : channels) {
                        HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                        String[] values = Utils.getArrayValues("" + channel.isEnabled(), "" + !channel.isEnabled());
                        toChange.put(LayoutChannelComponent.ENABLED, values);
                        events.add(new LayoutChannelModifyEvent(channel, toChange));
                    }
                }
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
            }
        });

        channelList.setCellFactory(param -> new LayoutChannelCell());

        setupAutoScroll(channelList);

        DataFormat channelFromSource = DataFormat.lookupMimeType("ChannelImports");
        DataFormat channelFromLayout = DataFormat.lookupMimeType("LayoutChannelImports");

        // Like the group list, this accepts channel drags only while the list is empty.
        channelList.setOnDragOver(event -> {
            if (event.getGestureSource() != channelList && channelList.getItems().isEmpty()) {
                if (event.getDragboard().getContent(channelFromSource) != null || event.getDragboard().getContent(channelFromLayout) != null) {
                    event.acceptTransferModes(TransferMode.MOVE);
                }
            }
            event.consume();
        });

        channelList.setOnDragEntered(event -> {
            if (event.getGestureSource() != channelList && channelList.getItems().isEmpty()) {
                if (event.getDragboard().getContent(channelFromSource) != null || event.getDragboard().getContent(channelFromLayout) != null) {
                    channelList.setOpacity(0.3);
                }
            }
        });

        channelList.setOnDragExited(event -> {
            if (event.getGestureSource() != channelList) {
                if (event.getDragboard().getContent(channelFromSource) != null || event.getDragboard().getContent(channelFromLayout) != null) {
                    channelList.setOpacity(1);
                }
            }
        });

        channelList.setOnDragDropped((DragEvent event) -> {
            Dragboard db = event.getDragboard();
            boolean success = false;

            // A channel import needs a target group. Here the check runs inside the task, and a
            // batch is submitted only if the manager returned events.
            if (db.getContent(channelFromSource) != null && channelList.getItems().isEmpty()) {
                ArrayList<Channel> channelsToCopy;
                try {
                    channelsToCopy = (ArrayList<Channel>) db.getContent(channelFromSource);
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                    return;
                }
                Runnable runnable = () -> {
                    // Nothing is imported unless a group is selected. The payload is read before
                    // the task starts.
                    if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null) {
                        LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                        if (layoutGroup != null) {
                            ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addChannelsToLayout(layoutGroup.getGroupId(), channelsToCopy, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().dontAllowCopies(), -1, layoutGroup.getType(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().alphabetize());
                            if (events.size() > 0) {
                                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                                Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                            }
                        }
                    }
                };
                new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImporrtFromSourceScene().getStackPane(), runnable, "Importing Channel(s)", "Error Importing Channel");
                success = true;
            } else if (db.getContent(channelFromLayout) != null && channelList.getItems().isEmpty()) {
                // For layout channels the group check runs before the payload is read. The drop is
                // still reported as completed when no group is selected.
                if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null) {
                    ArrayList<LayoutChannel> channelsToCopy;
                    try {
                        channelsToCopy = (ArrayList<LayoutChannel>) db.getContent(channelFromLayout);
                    } catch (Exception e) {
                        IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                        return;
                    }
                    Runnable runnable = () -> {
                        LayoutGroup layoutGroup = IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem();
                        if (layoutGroup != null) {
                            ArrayList<IPTVBossEvent> events = IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(layoutGroup.getGroupId(), channelsToCopy, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem(), IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().dontAllowCopies(), -1, layoutGroup.getType());
                            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), new ArrayList<>(), IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                            Platform.runLater(() -> IPTVBoss.getLayoutsEditorPane().updateChannelList());
                        }
                    };
                    new ProgressWait(IPTVBoss.getBossMenuBar().getImportChannelDialog().getImportFromLayoutScene().getStackPane(), runnable, "Importing Layout Channel(s)", "Error Importing Layout Channel");
                }
                success = true;
            }
            event.setDropCompleted(success);
        });
        channelList.setOnDragDone(Event::consume);
    }

    /**
     * Removes the selected channels and renumbers the rest in one batch, restoring the group and
     * channel selections.
     */
    public void removeSelectedChannels() {
        ArrayList<LayoutChannel> channels = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = getChannelRemoveEvents(channels, false);
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
    }

    /**
     * Each remaining channel in the visible list has its order lowered by the total number
     * removed, whatever its position. With three channels removed, one at order 7 moves to 4. The
     * clipboard flag is passed to each removal event.
     */
    public ArrayList<IPTVBossEvent> getChannelRemoveEvents(ArrayList<LayoutChannel> channels, boolean clipboard) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        int count = 0;
        ArrayList<LayoutChannel> remaining = new ArrayList<>(channelList.getItems());
        if (channels.size() > 0) {
            for (LayoutChannel chan : channels) {
                events.add(new RemoveLayoutChannelEvent(chan, clipboard));
                remaining.remove(chan);
                count++;
            }
        }
        for (LayoutChannel channel : remaining) {
            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
            String[] values = Utils.getArrayValues(Integer.toString(channel.getOrder()), Integer.toString(channel.getOrder() - count));
            toChange.put(LayoutChannelComponent.ORDER, values);
            events.add(new LayoutChannelModifyEvent(channel, toChange));
        }
        return events;
    }

    /**
     * During a drag, a pointer within 100 px of the list's top or bottom edge starts one scroll
     * worker in that direction. In between, the worker stops. On a 600 px list, a drag at y = 550
     * passes the 500 mark and scrolls down. Drop and drag-done also stop it.
     */
    private void setupAutoScroll(ListView listview) {
        listview.addEventFilter(DragEvent.DRAG_DROPPED, (EventHandler<DragEvent>) event -> {
            stopAutoScroll();
        });
        listview.addEventFilter(DragEvent.DRAG_DONE, (EventHandler<DragEvent>) event -> {
            stopAutoScroll();
        });
        listview.addEventFilter(DragEvent.DRAG_OVER, (EventHandler<DragEvent>) event -> {
            double proximity = 100;
            Bounds tableBounds = listview.getLayoutBounds();
            double dragY = event.getY();
            double topYProximity = (tableBounds.getMinY() + proximity);
            double bottomYProximity = (tableBounds.getMaxY() - proximity);
            if (dragY < topYProximity) {
                // A worker is created only when none exists. Crossing from the top zone straight
                // into the bottom zone keeps the first worker until the pointer passes through the
                // middle.
                if (autoScrollThread == null) {
                    autoScrollThread = new AutoScrollableListviewThread(listview);
                    autoScrollThread.scrollUp();
                    autoScrollThread.start();
                }
            } else if (dragY > bottomYProximity) {
                if (autoScrollThread == null) {
                    autoScrollThread = new AutoScrollableListviewThread(listview);
                    autoScrollThread.scrollDown();
                    autoScrollThread.start();
                }
            } else {
                if (autoScrollThread != null) {
                    autoScrollThread.stopScrolling();
                    autoScrollThread = null;
                }
            }
        });
    }

    private void stopAutoScroll() {
        if (autoScrollThread != null) {
            autoScrollThread.stopScrolling();
            autoScrollThread = null;
        }
    }

    /**
     * With several channels, a search dialog opens for each in turn in multi mode until
     * cancelEpgMultiSearch sets the flag. A single channel gets one dialog in single mode.
     */
    private void doEpgSearch() {
        ArrayList<LayoutChannel> layoutChannels = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        if (layoutChannels.size() > 0) {
            if (layoutChannels.size() > 1) {
                cancelEpgMultSearch = false;
                for (LayoutChannel chan : layoutChannels) {
                    if (chan != null) {
                        if (!cancelEpgMultSearch) {
                            doChannelSearch(chan, true);
                        }
                    }
                }
            } else {
                LayoutChannel chan = channelList.getSelectionModel().getSelectedItem();
                if (chan != null) {
                    doChannelSearch(chan, false);
                }
            }
        }
    }

    /**
     * Runs in a progress dialog. For each selected channel, common prefixes are stripped from the
     * name, the EPG manager rates candidates, and the highest rating strictly above the
     * sensitivity wins. At 0.90, ratings 0.88, 0.93 and 0.97 pick 0.97, and a rating of exactly
     * 0.90 is rejected.
     */
    private void doAutoEpgSearch() {
        Runnable runnable = () -> {
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            for (LayoutChannel layoutChan : channelList.getSelectionModel().getSelectedItems()) {
                Channel chan = IPTVBoss.getSourceManager().getChannel(layoutChan);
                HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                String channel = Utils.getChannelNameWithoutCommonPrefixs(chan.getChannelname());
                ArrayList<EpgManager.RatedChannel> channels = IPTVBoss.getEpgManger().getRatedChannels(channel, sensitivity.getSelectionModel().getSelectedItem());

                EpgManager.RatedChannel epgChan = null;
                double highestRating = 0;
                for (EpgManager.RatedChannel ratedChannel : channels) {
                    if (ratedChannel.getRating() > sensitivity.getSelectionModel().getSelectedItem()) {
                        if (ratedChannel.getRating() > highestRating) {
                            epgChan = ratedChannel;
                            highestRating = ratedChannel.getRating();
                        }
                    }
                }

                if (epgChan != null) {
                    // The EPG-ID and source are recorded only when they differ. A matched channel
                    // always yields an event, even when its change map stays empty.
                    if (!chan.getTvgid().equals(epgChan.getChannel().getOutputId())) {
                        String[] values = Utils.getArrayValues(chan.getTvgid(), epgChan.getChannel().getOutputId());
                        toChange.put(LayoutChannelComponent.TVGID, values);
                    }

                    if (chan.getEpgSourceId() != epgChan.getSource().getSourceid()) {
                        String[] values = Utils.getArrayValues("" + chan.getEpgSourceId(), "" + epgChan.getSource().getSourceid());
                        toChange.put(LayoutChannelComponent.EPGSOURCE, values);
                    }

                    String tvgLogo = epgChan.getChannel().getLogo();
                    // A non-empty logo template entry for the channel's original id overrides the
                    // EPG logo. The logo is applied only when auto EPG logos are enabled in
                    // config.
                    if (epgChan.getSource().isUseLogoTemplate()) {
                        String tvgLogoFromTemplate = epgChan.getSource().getLogoTemplate().get(epgChan.getChannel().getOriginalId());
                        if (tvgLogoFromTemplate != null) {
                            if (!tvgLogoFromTemplate.isEmpty()) {
                                tvgLogo = tvgLogoFromTemplate;
                            }
                        }
                    }
                    if (IPTVBoss.getConfig().isUseEpgLogoAuto() && tvgLogo != null && !tvgLogo.isEmpty() && !chan.getTvglogo().equals(tvgLogo)) {
                        String[] values = Utils.getArrayValues(chan.getTvglogo(), tvgLogo);
                        toChange.put(LayoutChannelComponent.TVGLOGO, values);
                    }
                    events.add(new LayoutChannelModifyEvent(layoutChan, toChange));
                }
            }
            if (events.size() > 0) {
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()), selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
            }
        };
        new ProgressWait(null, runnable, "Assigning EPGs", "Error Assigning EPGs");
    }

    /**
     * Opens find-and-replace only when at least one group is selected.
     */
    private void batchEdit() {
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if (!groups.isEmpty()) {
            new BatchReplaceName(groups, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()), selectedLayout.getValue());
        }
    }

    /**
     * With fewer than two channels selected, the whole list is sorted in natural order. Otherwise
     * only the span from the lowest to the highest selected index is sorted, including unselected
     * rows in between. Selected indices 7, 3 and 5 sort rows 3 through 7. The new positions are
     * then saved as orders.
     */
    private void sortChannelsAtoZ() {
        LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
        if (group != null) {
            if (channelList.getSelectionModel().getSelectedItems().size() < 2) {
                Collections.sort(channelList.getItems());
            } else {
                ArrayList<Integer> indices = new ArrayList<>(channelList.getSelectionModel().getSelectedIndices());
                Collections.sort(indices);
                Collections.sort(channelList.getItems().subList(indices.get(0), indices.get(indices.size() - 1) + 1));
            }
            saveChannelOrder(getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()));
        }
        Platform.runLater(() -> IPTVBoss.getSourceGUIPane().update());
    }

    /**
     * Same span rule as for channels. saveGroupsOrder then writes each enabled group's list
     * position as its order.
     */
    private void sortGroupsAtoZ() {
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if (groupsList.getSelectionModel().getSelectedItems().size() < 2) {
            Collections.sort(groupsList.getItems());
        } else {
            ArrayList<Integer> indices = new ArrayList<>(groupsList.getSelectionModel().getSelectedIndices());
            Collections.sort(indices);
            Collections.sort(groupsList.getItems().subList(indices.get(0), indices.get(indices.size() - 1) + 1));
        }
        saveGroupsOrder(groups);
    }

    /**
     * Reorders the whole channel list with the missing EPG/logo comparator and saves the new
     * positions.
     */
    private void sortChannelsEPG() {
        LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
        if (group != null) {
            channelList.getItems().sort(LayoutManager.AssignedEPGComparator);
            saveChannelOrder(getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()));
        }
    }

    /**
     * After the dialog returns, the channel list is refreshed when a group is selected so the new
     * names show.
     */
    private void addPrefixSuffix() {
        ArrayList<LayoutGroup> groups = getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems());
        if (!groups.isEmpty()) {
            new PrefixSuffix(groups, getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems()), selectedLayout.getValue());
            LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
            if (group != null) {
                channelList.refresh();
            }
        }
    }

    /**
     * In multi-edit, Save becomes available once a field is unlocked, while actions that need one
     * channel are disabled.
     */
    private void startMultiEdit() {
        openStreamButton.setDisable(true);
        openEpgButton.setDisable(true);
        saveChannelButton.setDisable(false);
        searchEpgButton.setDisable(true);
        revertChannelName.setDisable(true);
        showInfo.setDisable(true);
        getLogoButton.setDisable(true);
        getM3ULogoButton.setDisable(true);
        autoEpgButton.setDisable(true);
    }

    /**
     * Case-insensitive substring match on the group name.
     */
    private void filterGroups(String newValue) {
        filteredGroupList.setPredicate(data -> StringUtils.containsIgnoreCase(data.getName(), newValue));
    }

    private void doChannelSearch(LayoutChannel chan, boolean multi) {
        new EpgSearchResults(chan, "", multi);
    }

    /**
     * Matches on the source channel's name, looked up for each item, since the layout channel is
     * shown under that name.
     */
    private void filterChannels(String newValue) {
        filteredChannelList.setPredicate(data -> StringUtils.containsIgnoreCase(IPTVBoss.getSourceManager().getChannel(data).getChannelname(), newValue));
    }

    /**
     * When auto-loading is on, the first selected channel's logo is fetched; otherwise the
     * no-signal image is shown.
     */
    public void handleLogoButton() {
        if (IPTVBoss.getConfig().isAutoLoadLogos()) {
            if (channelList.getSelectionModel().getSelectedItem() != null) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
                loadLogo(channel);
            }
        } else {
            logo.setImage(noSignal);
        }
    }

    /**
     * With several channels, each channel's EPG source must exist, and its EPG channel is found by
     * EPG-ID in the database, with any non-empty template logo preferred. Those with a logo get an
     * event, possibly with an empty change map. This branch always returns true.
     */
    private boolean updateLogoFromEpg() {
        if (channelList.getSelectionModel().getSelectedItems().size() > 1) {
            ArrayList<LayoutChannel> list = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            for (LayoutChannel layoutChannel : list) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                EpgSource source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
                if (source != null) {
                    EpgChannel chan = IPTVBoss.getDatabase().getEpgChannelFromOutputId(channel.getTvgid());
                    if (chan != null) {
                        String tvgLogo = chan.getLogo();
                        if (chan.getSource().isUseLogoTemplate()) {
                            String tvgLogoFromTemplate = chan.getSource().getLogoTemplate().get(chan.getOriginalId());
                            if (tvgLogoFromTemplate != null) {
                                if (!tvgLogoFromTemplate.isEmpty()) {
                                    tvgLogo = tvgLogoFromTemplate;
                                }
                            }
                        }
                        if (tvgLogo != null && !tvgLogo.isEmpty()) {
                            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                            if (!channel.getTvglogo().equals(tvgLogo)) {
                                String[] values = Utils.getArrayValues(channel.getTvglogo(), tvgLogo);
                                toChange.put(LayoutChannelComponent.TVGLOGO, values);
                            }
                            events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
                        }
                    }
                }
            }
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), list, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
            return true;
        } else {
            // With one channel, the logo of the EPG-ID combo's current entry is used without
            // template lookup. An event is raised only if the logo differs. True means the entry
            // had a logo and the source channel exists.
            EpgChannel chan = tvgid.getSelectionModel().getSelectedItem();
            if (chan != null && !chan.getLogo().isEmpty()) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
                if (channel != null) {
                    HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                    if (!channel.getTvglogo().equals(chan.getLogo())) {
                        String[] values = Utils.getArrayValues(channel.getTvglogo(), chan.getLogo());
                        toChange.put(LayoutChannelComponent.TVGLOGO, values);
                        IPTVBoss.getEventHandler().addEvent(new LayoutChannelModifyEvent(channelList.getSelectionModel().getSelectedItem(), toChange));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With several channels, each whose original playlist logo is present gets an event. True is
     * returned only if at least one did.
     */
    private boolean updateLogoFromM3U() {
        if (channelList.getSelectionModel().getSelectedItems().size() > 1) {
            ArrayList<LayoutChannel> list = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
            ArrayList<IPTVBossEvent> events = new ArrayList<>();
            for (LayoutChannel layoutChannel : list) {
                Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
                if (channel.getOrgLogo() != null && !channel.getOrgLogo().isEmpty()) {
                    HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                    if (!channel.getTvglogo().equals(channel.getOrgLogo())) {
                        String[] values = Utils.getArrayValues(channel.getTvglogo(), channel.getOrgLogo());
                        toChange.put(LayoutChannelComponent.TVGLOGO, values);
                    }
                    events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
                }
            }
            if (events.size() > 0) {
                IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), list, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
                return true;
            }
        } else {
            // With one channel, true means an original logo exists, whether or not it differs from
            // the current logo.
            Channel channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem());
            if (channel != null && channel.getOrgLogo() != null && !channel.getOrgLogo().isEmpty()) {
                HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                if (!channel.getTvglogo().equals(channel.getOrgLogo())) {
                    String[] values = Utils.getArrayValues(channel.getTvglogo(), channel.getOrgLogo());
                    toChange.put(LayoutChannelComponent.TVGLOGO, values);
                    IPTVBoss.getEventHandler().addEvent(new LayoutChannelModifyEvent(channelList.getSelectionModel().getSelectedItem(), toChange));
                }
                return true;
            }
        }
        return false;
    }

    /**
     * A single change goes to the handler as a plain modify event. Two or more are wrapped in one
     * batch that restores the group and channel selections.
     */
    public void saveCurrentChannel() {
        ArrayList<LayoutChannel> channels = new ArrayList<>(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = getChannelSaveEvents(channels);
        if (events.size() < 2) {
            if (!events.isEmpty()) {
                LayoutChannelModifyEvent event = (LayoutChannelModifyEvent) events.get(0);
                if (event != null) {
                    IPTVBoss.getEventHandler().addEvent(event);
                }
            }
        } else {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, getLayoutGroupArray(groupsList.getSelectionModel().getSelectedItems()), channels, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
    }

    /**
     * Compares only the unlocked controls with each selected channel's stored values and builds
     * one event per channel that changed. In multi-edit mode, only fields unlocked by a label
     * click are applied to every channel.
     */
    private ArrayList<IPTVBossEvent> getChannelSaveEvents(ArrayList<LayoutChannel> channels) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        int count = 0;
        for (LayoutChannel layoutChannel : channels) {
            Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
            EpgChannel newEpgChannel = null;
            HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
            if (channel != null) {
                if (!channelName.isDisable()) {
                    if (!channel.getChannelname().equals(channelName.getText())) {
                        String[] values = Utils.getArrayValues(channel.getChannelname(), channelName.getText());
                        toChange.put(LayoutChannelComponent.NAME, values);
                    }
                }
                if (!channelNumber.isDisable()) {
                    int newNumber;
                    try {
                        newNumber = Integer.parseInt(channelNumber.getText());
                    } catch (NumberFormatException nfe) {
                        newNumber = -1;
                    }

                    // Empty, non-numeric or values below 1 become -1, which tells the layout to
                    // assign the number itself. A positive number is shifted by the conflicts
                    // already skipped, which gives a multi-selection consecutive numbers.
                    if (newNumber < 1) {
                        newNumber = -1;
                    } else {
                        newNumber = newNumber + count;
                    }

                    // Skip past numbers already taken by other channels
                    if (newNumber != -1) {
                        // Numbers owned by another channel are skipped, and count grows with each
                        // skip. Typing 100 for three free channels: the first gets 100. The second
                        // tries 100, finds the first there, takes 101 and sets count to 1. The
                        // third tries 101, finds the second, and takes 102.
                        while (selectedLayout.getSelectionModel().getSelectedItem().getCustomChannelNumbers().get(newNumber) != null) {
                            if (!selectedLayout.getSelectionModel().getSelectedItem().getCustomChannelNumbers().get(newNumber).equals(layoutChannel)) {
                                newNumber++;
                                count++;
                            } else {
                                break;
                            }
                        }
                    }
                    if (layoutChannel.getCustomChannelNumber() != newNumber) {
                        String[] values = Utils.getArrayValues(Integer.toString(layoutChannel.getCustomChannelNumber()), Integer.toString(newNumber));
                        toChange.put(LayoutChannelComponent.NUMBER, values);
                        // The layout's number map is updated at once, before the event is applied.
                        // That is how the next channel in this loop sees the number as taken.
                        selectedLayout.getSelectionModel().getSelectedItem().getCustomChannelNumbers().put(newNumber, layoutChannel);
                    }
                }

                int newSourceValue = -1;
                if (!tvgid.isDisable() && tvgid.getSelectionModel().getSelectedItem() != null) {
                    String newValue;
                    // The "None" entry stores an empty EPG-ID when the channel's current EPG
                    // source exists. The picked entry is remembered so a matching logo can be
                    // applied below.
                    if (tvgid.getSelectionModel().getSelectedItem().getStringNames().contains("None") && IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()) != null) {
                        newValue = "";
                    } else {
                        newValue = tvgid.getSelectionModel().getSelectedItem().getOutputId();
                    }
                    if (!channel.getTvgid().equals(newValue)) {
                        String[] values = Utils.getArrayValues(channel.getTvgid(), newValue);
                        toChange.put(LayoutChannelComponent.TVGID, values);
                        newEpgChannel = tvgid.getSelectionModel().getSelectedItem();
                    }
                }

                // No selected source yields -1, which is compared with the channel's stored source
                // id.
                if (tvgsource.getSelectionModel().getSelectedItem() != null) {
                    newSourceValue = tvgsource.getSelectionModel().getSelectedItem().getSourceid();
                }
                if (!tvgsource.isDisable() && channel.getEpgSourceId() != newSourceValue) {
                    String[] values = Utils.getArrayValues("" + channel.getEpgSourceId(), "" + newSourceValue);
                    toChange.put(LayoutChannelComponent.EPGSOURCE, values);
                }

                // A manually edited logo wins. Otherwise, with auto EPG logos enabled and a real
                // EPG channel newly chosen, its logo or a non-empty template logo is applied.
                if (!tvglogo.isDisable() && !channel.getTvglogo().equals(tvglogo.getText())) {
                    String[] values = Utils.getArrayValues(channel.getTvglogo(), tvglogo.getText());
                    toChange.put(LayoutChannelComponent.TVGLOGO, values);
                } else if (IPTVBoss.getConfig().isUseEpgLogoAuto()) {
                    if (newEpgChannel instanceof EpgRealChannel) {
                        EpgRealChannel realChannel = (EpgRealChannel) newEpgChannel;
                        String tvgLogo = realChannel.getLogo();
                        if (realChannel.getSource().isUseLogoTemplate()) {
                            String tvgLogoFromTemplate = realChannel.getSource().getLogoTemplate().get(realChannel.getOriginalId());
                            if (tvgLogoFromTemplate != null) {
                                if (!tvgLogoFromTemplate.isEmpty()) {
                                    tvgLogo = tvgLogoFromTemplate;
                                }
                            }
                        }
                        if (channel.getTvglogo() != null && tvgLogo != null && !tvgLogo.isEmpty() && !channel.getTvglogo().equals(tvgLogo)) {
                            String[] values = Utils.getArrayValues(channel.getTvglogo(), tvgLogo);
                            toChange.put(LayoutChannelComponent.TVGLOGO, values);
                        }
                    }
                }

                if (!ignoreNameChanges.isDisable()) {
                    if (channel.isIgnoreNameChanges() != ignoreNameChanges.isSelected()) {
                        String[] values = Utils.getArrayValues("" + channel.isIgnoreNameChanges(), "" + ignoreNameChanges.isSelected());
                        toChange.put(LayoutChannelComponent.IGNORENAMECHANGES, values);
                    }
                }

                if (!autoUpdateLogo.isDisable()) {
                    if (channel.isUpdateLogoOnSync() != autoUpdateLogo.isSelected()) {
                        String[] values = Utils.getArrayValues("" + channel.isUpdateLogoOnSync(), "" + autoUpdateLogo.isSelected());
                        toChange.put(LayoutChannelComponent.AUTOUPDATELOGOS, values);
                    }
                }

                // A missing stored source counts as empty, so any picked source counts as a
                // change.
                String logoUpdateSource = channel.getUpdateLogoSource();
                if (logoUpdateSource == null) {
                    logoUpdateSource = "";
                }

                if (!autoUpdateLogoSource.isDisable()) {
                    if (!logoUpdateSource.equalsIgnoreCase(autoUpdateLogoSource.getSelectionModel().getSelectedItem())) {
                        String[] values = Utils.getArrayValues("" + logoUpdateSource, "" + autoUpdateLogoSource.getSelectionModel().getSelectedItem());
                        toChange.put(LayoutChannelComponent.AUTOUPDATELOGOSOURCE, values);
                    }
                }

                if (!enabled.isDisable()) {
                    if (layoutChannel.isEnabled() != enabled.isSelected()) {
                        String[] values = Utils.getArrayValues("" + layoutChannel.isEnabled(), "" + enabled.isSelected());
                        toChange.put(LayoutChannelComponent.ENABLED, values);
                    }
                }

                // Channels with nothing changed produce no event, so saving an unchanged form adds
                // nothing to undo history.
                if (!toChange.isEmpty()) {
                    events.add(new LayoutChannelModifyEvent(layoutChannel, toChange));
                }
            }
        }
        return events;
    }

    /**
     * A single group change is submitted directly, several as one batch. A rename that merges
     * returns no events because getGroupSaveEvents has already submitted its own batch.
     */
    private void saveCurrentGroup() {
        ArrayList<LayoutGroup> groups = new ArrayList<>(groupsList.getSelectionModel().getSelectedItems());
        ArrayList<LayoutChannel> channelReturn = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ArrayList<IPTVBossEvent> events = getGroupSaveEvents(groups);
        if (events.size() < 2) {
            if (!events.isEmpty()) {
                LayoutGroupModifyEvent event = (LayoutGroupModifyEvent) events.get(0);
                if (event != null) {
                    IPTVBoss.getEventHandler().addEvent(event);
                }
            }
        } else {
            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groups, channelReturn, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
        }
        groupsList.refresh();
    }

    /**
     * Only the name is saved, and only while the name field is unlocked, which updateGroup allows
     * for a single group.
     */
    private ArrayList<IPTVBossEvent> getGroupSaveEvents(ArrayList<LayoutGroup> groups) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ObjectMapper mapper = new ObjectMapper();
        for (LayoutGroup group : groups) {
            if (group != null) {
                if (!groupName.isDisable()) {
                    if (!group.getName().equals(groupName.getText())) {
                        String newValue = groupName.getText();
                        // Renaming onto an existing group name merges this group into it
                        if (selectedLayout.getSelectionModel().getSelectedItem().getLayoutGroupByName(newValue, group.getType()) != null) {
                            LayoutGroup merged = selectedLayout.getSelectionModel().getSelectedItem().getLayoutGroupByName(newValue, group.getType());
                            // Moved channels continue after the target's channel count. With 8 in
                            // the target, they get 9, 10, and so on.
                            int order = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId()).getChannels(SelectionType.CATEGORY, merged.getGroupId(), merged.getType()).size();
                            order++;
                            ArrayList<LayoutChannel> channels = IPTVBoss.getLayoutsEditorPane().getLayoutChannelArray(IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItems());
                            Layout layout = IPTVBoss.getLayoutManager().getLayout(group.getLayoutId());
                            ArrayList<LayoutChannel> channelList = layout.getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType());
                            for (LayoutChannel channel : channelList) {
                                HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                                String[] values = Utils.getArrayValues("" + channel.getGroupId(), "" + merged.getGroupId());
                                toChange.put(LayoutChannelComponent.GROUP, values);
                                String[] values2 = Utils.getArrayValues("" + channel.getOrder(), "" + order);
                                toChange.put(LayoutChannelComponent.ORDER, values2);
                                events.add(new LayoutChannelModifyEvent(channel, toChange));
                                order++;
                            }
                            ArrayList<Category> categories = group.getNewChannelCategories();
                            String original = null;
                            try {
                                original = mapper.writer().writeValueAsString(merged.getNewChannelCategories());
                                merged.getNewChannelCategories().addAll(categories);
                                String newValue2 = mapper.writer().writeValueAsString(merged.getNewChannelCategories());
                                if (!original.equals(newValue2)) {
                                    HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                                    String[] values = Utils.getArrayValues(original, newValue2);
                                    toChange.put(LayoutGroupComponent.CATEGORIES, values);
                                    events.add(new LayoutGroupModifyEvent(merged, toChange, null));
                                }
                            } catch (JsonProcessingException e) {
                                e.printStackTrace();
                            }
                            events.add(new RemoveLayoutGroupEvent(group, groups, channels));
                            if (IPTVBoss.getLayoutManager().isTemplateItem(group)) {
                                ArrayList<LayoutGroup> groupArray = IPTVBoss.getLayoutManager().getLinkedLayoutGroups(group);
                                for (LayoutGroup linkedGroup : groupArray) {
                                    events.add(new RemoveLayoutGroupEvent(linkedGroup, groups, channels));
                                }
                            }
                            IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groups, channels, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                            // The merge is queued here as its own batch, so nothing is left for
                            // the caller to queue.
                            return new ArrayList<>();
                        } else {
                            HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                            String[] values = Utils.getArrayValues(group.getName(), newValue);
                            toChange.put(LayoutGroupComponent.NAME, values);
                            LayoutGroupModifyEvent event = new LayoutGroupModifyEvent(group, toChange, new ArrayList<>(IPTVBoss.getLayoutsEditorPane().getChannelList().getSelectionModel().getSelectedItems()));
                            events.add(event);
                            // The name is set on the group object right away, so the refresh after
                            // saving shows it before the event is applied.
                            group.setName(newValue);
                        }
                    }
                }
            }
        }
        return events;
    }

    /**
     * The form shows the first selected channel. With no resolvable channel, every field is
     * cleared and locked and the source combo is emptied. Otherwise the fields are filled, and
     * locked or unlocked according to single or multiple selection.
     */
    public void updateChannel() {
        Channel channel = null;
        boolean multiSelect = channelList.getSelectionModel().getSelectedItems().size() > 1;
        if (channelList.getSelectionModel().getSelectedItems().size() > 0) {
            channel = IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItems().get(0));
        }
        if (channel == null) {
            tvgid.getSelectionModel().clearSelection();
            channelName.setText("");
            channelNumber.setText("");
            orgChannelName.setText("");
            SourceName.setText("");
            tvglogo.setText("");
            logo.setImage(noSignal);
            setDisableChannelComponents(true, multiSelect);
            addDummyEpgButton.setDisable(true);
            editDummyEpgButton.setDisable(true);
            editOffsetEpgButton.setDisable(true);
            ignoreNameChanges.setDisable(true);
            autoUpdateLogo.setDisable(true);
            autoUpdateLogoSource.setDisable(true);
            enabled.setDisable(true);
            tvgsource.setItems(FXCollections.observableList(new ArrayList<>()));
            mulitEditEnabled = false;
        } else {
            channelName.setText(channel.getChannelname());
            channelNumber.setText("" + channelList.getSelectionModel().getSelectedItems().get(0).getCustomChannelNumber());
            orgChannelName.setText(channel.getOrginalChannelName());

            SourceName.setText(IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getName());
            tvglogo.setText(channel.getTvglogo());
            setDisableChannelComponents(false, multiSelect);
            ignoreNameChanges.setSelected(channel.isIgnoreNameChanges());
            // The auto-update box is cleared before the source combo is set. Setting the combo
            // fires its action, which would save if the box still showed the previous channel's
            // tick.
            autoUpdateLogo.setSelected(false);
            if (channel.getUpdateLogoSource() != null && !channel.getUpdateLogoSource().isEmpty()) {
                autoUpdateLogoSource.getSelectionModel().select(channel.getUpdateLogoSource());
            } else {
                autoUpdateLogoSource.getSelectionModel().select("XML");
            }
            autoUpdateLogo.setSelected(channel.isUpdateLogoOnSync());
            if (autoUpdateLogo.isSelected()) {
                autoUpdateLogoSource.setDisable(false);
            } else {
                autoUpdateLogoSource.setDisable(true);
            }
            enabled.setSelected(channelList.getSelectionModel().getSelectedItem().isEnabled());
            if (IPTVBoss.getConfig().isAutoLoadLogos() && !mulitEditEnabled) {
                loadLogo(channel);
            } else {
                logo.setImage(noSignal);
            }
            // Clearing first means selecting the source below always changes the value. The
            // listener then rebuilds the EPG-ID list even when the new channel uses the same
            // source.
            tvgsource.getSelectionModel().clearSelection();
            tvgsource.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getEpgSources()));
            if (!tvgsource.getItems().contains(blank)) {
                tvgsource.getItems().add(blank);
            }
            if (!tvgsource.getItems().contains(timedDummy) && !IPTVBoss.getConfig().isDisableDummyEpg()) {
                tvgsource.getItems().add(timedDummy);
            }
            EpgSource source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
            // An EPG source whose EPG-ID is not a key in the database falls back to NO EPG, except
            // the channel-name dummy. An unknown source id shows the timed dummy for -300 when
            // dummies are allowed, and NO EPG otherwise.
            if (source != null) {
                if (!IPTVBoss.getDatabase().hasEpgidKey(IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem()).getTvgid())) {
                    if (source.getSourceid() != -300) {
                        source = blank;
                    }
                }
            } else {
                if (channel.getEpgSourceId() == -300 && !IPTVBoss.getConfig().isDisableDummyEpg()) {
                    source = timedDummy;
                } else {
                    source = blank;
                }
            }
            tvgsource.getSelectionModel().select(source);
        }
    }

    /**
     * Any running download is cancelled and a fresh downloader replaces the field. The thread
     * holds its own local reference, so a later replacement cannot redirect it. The image is set
     * on the preview by the downloader.
     */
    private void loadLogo(Channel channel) {
        if (imageDownloader.isLoading()) {
            imageDownloader.cancelDownload();
        }
        imageDownloader = new ImageDownloader();
        ImageDownloader downloader = imageDownloader;
        Thread thread = new Thread(() -> {
            String url = channel.getTvglogo();
            downloader.downloadImage(url, logo, channel, notFound);
        });
        thread.start();
    }

    /**
     * Dummy buttons are enabled for a source named "dummy", and the offset button for any other
     * source except "no epg". The EPG-ID items are blankChan for NO EPG, the timed entries for the
     * channel-name dummy when allowed, or else the source's own channels.
     */
    private void updateTvgidModel(EpgSource source) {
        if (source != null) {
            if (source.getName().equalsIgnoreCase("dummy")) {
                addDummyEpgButton.setDisable(false);
                editDummyEpgButton.setDisable(false);
                editOffsetEpgButton.setDisable(true);
            } else {
                addDummyEpgButton.setDisable(true);
                editDummyEpgButton.setDisable(true);
                editOffsetEpgButton.setDisable(source.getName().equalsIgnoreCase("no epg"));
            }
            if (source.getSourceid() == -200) {
                ArrayList<EpgChannel> blankArray = new ArrayList<>();
                blankArray.add(blankChan);
                tvgid.setItems(FXCollections.observableList(blankArray));
            } else if (source.getSourceid() == -300 && !IPTVBoss.getConfig().isDisableDummyEpg()) {
                tvgid.setItems(FXCollections.observableList(timedDummy.getEpgChannels()));
            } else {
                tvgid.setItems(FXCollections.observableList(source.getEpgChannels()));
            }
            if (channelList.getSelectionModel().getSelectedItem() != null) {
                // Selection waits for a runLater so the new items are in place. It picks the
                // channel's current EPG entry if the list contains it. If no entry is found, the
                // first item is selected and the popup scrolls to the top.
                Runnable runnable = () -> {
                    EpgChannel channel;
                    if (source.getSourceid() == -200) {
                        channel = blankChan;
                    } else {
                        channel = getEpgChannel(IPTVBoss.getSourceManager().getChannel(channelList.getSelectionModel().getSelectedItem()));
                    }
                    if (channel != null) {
                        if (tvgid.getItems().contains(channel)) {
                            tvgid.getSelectionModel().select(channel);
                            if (tvgid.getSelectionModel().getSelectedItem() == null) {
                                tvgid.getSelectionModel().select(0);
                            }
                            scrollComboBox(tvgid.getSelectionModel().getSelectedItem());
                        }
                    } else {
                        tvgid.getSelectionModel().select(0);
                        scrollComboBox(null);
                    }
                };
                Platform.runLater(runnable);
            }
        }
    }

    /**
     * Looks up the channel's EPG-ID in the source currently shown in the combo, or returns null
     * when none is chosen.
     */
    public EpgChannel getEpgChannel(Channel m3uChan) {
        EpgSource source = tvgsource.getSelectionModel().getSelectedItem();
        if (source != null) {
            return source.getEgpChannelFromOutputId(m3uChan.getTvgid());
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void scrollComboBox(EpgChannel selectedItem) {
        // Reach the popup list through the internal skin class, falling back to the public one
        try {
            // The popup list is reached through the internal skin class's getListView first. If
            // reflection fails, the public skin's getPopupContent is tried. If both fail, nothing
            // scrolls. The target row is two above the item, so an item at index 10 scrolls to 8.
            Class comboListSkin = Class.forName("com.sun.javafx.scene.control.skin.ComboBoxListViewSkin");
            Method method = comboListSkin.getMethod("getListView");
            ListView<EpgChannel> listview = (ListView<EpgChannel>) method.invoke(tvgid.getSkin());
            int index = 0;
            if (selectedItem != null) {
                index = listview.getItems().indexOf(selectedItem) - 2;
            }
            listview.scrollTo(index);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException ex) {
            try {
                Class comboListSkin = Class.forName("javafx.scene.control.skin.ComboBoxListViewSkin");
                Method method = comboListSkin.getMethod("getPopupContent");
                ListView<EpgChannel> listview = (ListView<EpgChannel>) method.invoke(tvgid.getSkin());
                int index = 0;
                if (selectedItem != null) {
                    index = listview.getItems().indexOf(selectedItem) - 2;
                }
                listview.scrollTo(index);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | ClassNotFoundException e) {
            }
        }
    }

    /**
     * Three states. With no group, the form is cleared and locked. With several groups, the name
     * and auto EPG stay locked but Save is enabled, and the count shows no number. With one group,
     * everything is filled and enabled, with linked-layout info for linked groups.
     */
    public void updateGroup() {
        boolean multiSelect = groupsList.getSelectionModel().getSelectedItems().size() > 1;
        LayoutGroup group = null;
        if (groupsList.getSelectionModel().getSelectedItems().size() > 0) {
            group = groupsList.getSelectionModel().getSelectedItems().get(0);
        }
        if (group == null) {
            groupName.setText("");
            groupName.setDisable(true);

            autoEpgCheckbox.setSelected(false);
            autoEpgCheckbox.setDisable(true);
            updateChannelCount(false, null);
            updateLinkedGroup(false, null);
            saveGroupButton.setDisable(true);
            selectChannels.setDisable(true);
        } else if (multiSelect) {
            groupName.setText("");
            groupName.setDisable(true);
            autoEpgCheckbox.setSelected(false);
            autoEpgCheckbox.setDisable(true);
            updateChannelCount(false, group);
            updateLinkedGroup(false, null);
            saveGroupButton.setDisable(false);
            selectChannels.setDisable(true);
        } else {
            groupName.setDisable(false);
            groupName.setText(group.getName());

            autoEpgCheckbox.setSelected(group.isAutoChannelEPG());
            autoEpgCheckbox.setDisable(false);

            updateChannelCount(true, group);
            if (group instanceof LinkedLayoutGroup) {
                updateLinkedGroup(true, (LinkedLayoutGroup) group);
            } else {
                updateLinkedGroup(false, null);
            }
            saveGroupButton.setDisable(false);
            selectChannels.setDisable(false);
        }
    }

    /**
     * When true, appends the number of channels the group has in the selected layout; otherwise
     * only the label shows.
     */
    private void updateChannelCount(boolean b, LayoutGroup group) {
        numOfChannels.getChildren().clear();
        Text start;
        if (b) {
            start = new Text("Channels: " + selectedLayout.getSelectionModel().getSelectedItem().getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType()).size() + " ");
            start.setId("defaulttext");
        } else {
            start = new Text("Channels: ");
        }
        numOfChannels.getChildren().addAll(start);
    }

    /**
     * When true, shows the name of the layout the linked group comes from; otherwise the text is
     * empty.
     */
    private void updateLinkedGroup(boolean b, LinkedLayoutGroup group) {
        linkedGroupInfo.getChildren().clear();
        Text start;
        if (b) {
            start = new Text("Linked Layout: " + IPTVBoss.getLayoutManager().getLayout(group.getLinkedLayoutId()).getName());
            start.setId("defaulttext");
        } else {
            start = new Text("");
        }
        linkedGroupInfo.getChildren().addAll(start);
    }

    /**
     * With a single selection, the edit fields follow b and the multi-edit flag is cleared. Stream
     * and EPG viewing are allowed only for pro members. With several channels, all per-channel
     * fields are locked whatever b is, and the flag is set. The shared actions below follow b in
     * both cases.
     */
    private void setDisableChannelComponents(boolean b, boolean multiSelect) {
        if (!multiSelect) {
            mulitEditEnabled = false;
            tvgid.setDisable(b);
            channelName.setDisable(b);
            channelNumber.setDisable(b);
            tvglogo.setDisable(b);
            tvgsource.setDisable(b);
            saveChannelButton.setDisable(b);
            if (IPTVBoss.isProMember()) {
                openStreamButton.setDisable(b);
                openEpgButton.setDisable(b);
            } else {
                openStreamButton.setDisable(true);
                openEpgButton.setDisable(true);
            }
        } else {
            mulitEditEnabled = true;
            tvgid.setDisable(true);
            channelName.setDisable(true);
            channelNumber.setDisable(true);
            tvglogo.setDisable(true);
            tvgsource.setDisable(true);
            saveChannelButton.setDisable(true);
            openStreamButton.setDisable(true);
            openEpgButton.setDisable(true);
        }
        searchEpgButton.setDisable(b);
        revertChannelName.setDisable(b);
        showInfo.setDisable(b);
        if (IPTVBoss.isProMember()) {
            autoEpgButton.setDisable(b);
        } else {
            autoEpgButton.setDisable(true);
        }
        getLogoButton.setDisable(b);
        getM3ULogoButton.setDisable(b);
        ignoreNameChanges.setDisable(b);
        autoUpdateLogo.setDisable(b);
        enabled.setDisable(b);
    }

    /**
     * Channel numbers are reassigned before loading, so the list shows current numbers. A single
     * group loads its channels sorted by order, with any active search reapplied. No group or
     * several groups empty the list and enable Merge only when two or more are selected.
     */
    public void updateChannelList() {
        if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
            selectedLayout.getSelectionModel().getSelectedItem().assignChannelNumbers();
            boolean multiSelect = groupsList.getSelectionModel().getSelectedItems().size() > 1;
            LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
            if (group != null && !multiSelect) {
                if (selectedLayout.getValue() != null) {
                    ArrayList<LayoutChannel> channels = new ArrayList<>(selectedLayout.getValue().getChannels(SelectionType.CATEGORY, group.getGroupId(), group.getType()));
                    channels.sort(LayoutGroup.LayoutChannelOrderComparator);
                    filteredChannelList = new FilteredList<>(FXCollections.observableList(channels), p -> true);
                    if (searchChannelList.getText().isEmpty()) {
                        channelList.setItems(FXCollections.observableList(channels));
                    } else {
                        channelList.setItems(filteredChannelList);
                        filterChannels(searchChannelList.getText());
                    }
                    channelList.refresh();
                } else {
                    channelList.setItems(FXCollections.observableList(new ArrayList<>()));
                }
                mergeGroupsButton.setDisable(true);
            } else {
                channelList.setItems(FXCollections.observableList(new ArrayList<>()));
                mergeGroupsButton.setDisable(groupsList.getSelectionModel().getSelectedItems().size() <= 1);
            }
        }
    }

    /**
     * Clears the channel list and source name, then loads the selected type's groups sorted by
     * order, reapplying any search text.
     */
    public void updateGroupList() {
        if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
            channelList.setItems(FXCollections.observableList(new ArrayList<>()));
            SourceName.setText("");
            if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
                ArrayList<LayoutGroup> groups = selectedLayout.getSelectionModel().getSelectedItem().getLayoutGroups(types.getSelectionModel().getSelectedItem());
                groups.sort(LayoutGroup.LayoutGroupOrderComparator);
                filteredGroupList = new FilteredList<>(FXCollections.observableList(groups));
                if (searchGroupList.getText().isEmpty()) {
                    groupsList.setItems(FXCollections.observableList(groups));
                } else {
                    groupsList.setItems(filteredGroupList);
                    filterGroups(searchGroupList.getText());
                }
            }
            groupsList.refresh();
        }
    }

    /**
     * A region that takes all spare vertical space, spreading the form rows out.
     */
    private Node createVerticlSpacer() {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    private Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Stops a multi-channel manual search before its next dialog.
     */
    public void cancelEpgMultiSearch() {
        cancelEpgMultSearch = true;
    }

    public void refreshChannelList() {
        channelList.refresh();
    }

    public void refreshGroupList() {
        groupsList.refresh();
    }

    public ListView<LayoutChannel> getChannelList() {
        return channelList;
    }

    /**
     * Reorders the current items by stored order without reloading them from the layout.
     */
    public void sortChannelList() {
        channelList.getItems().sort(LayoutGroup.LayoutChannelOrderComparator);
    }

    public ListView<LayoutGroup> getGroupsList() {
        return groupsList;
    }

    /**
     * Sets the pro-locked labels each time the pane is fetched, so membership changes show on the
     * next fetch.
     */
    public StackPane getStackPane() {
        if (IPTVBoss.isProMember()) {
            unlockPro();
        } else {
            lockPro();
        }
        return editorPane;
    }

    /**
     * Scrolls so the selected channel sits up to 15 rows below the top. Index 40 scrolls to 25,
     * and index 6 clamps to 0. Disabled channels are not scrolled to.
     */
    public void scrollToSelectedChannel() {
        if (channelList.getSelectionModel() != null) {
            if (channelList.getSelectionModel().getSelectedItem() != null) {
                if (channelList.getSelectionModel().getSelectedItem().isEnabled()) {
                    int selectedIndex = channelList.getSelectionModel().getSelectedIndex();
                    selectedIndex -= 15;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    channelList.scrollTo(selectedIndex);
                }
            }
        }
    }

    public void scrollToSelectedGroup() {
        if (groupsList.getSelectionModel() != null) {
            if (groupsList.getSelectionModel().getSelectedItem() != null) {
                if (groupsList.getSelectionModel().getSelectedItem().isEnabled()) {
                    int selectedIndex = groupsList.getSelectionModel().getSelectedIndex();
                    selectedIndex -= 15;
                    if (selectedIndex < 0) {
                        selectedIndex = 0;
                    }
                    groupsList.scrollTo(selectedIndex);
                }
            }
        }
    }

    public EpgSource getCurrentSource() {
        return tvgsource.getSelectionModel().getSelectedItem();
    }

    public String getCurrentEpgid() {
        return tvgid.getSelectionModel().getSelectedItem() != null ? tvgid.getSelectionModel().getSelectedItem().getOutputId() : null;
    }

    /**
     * Each channel whose stored order differs from its current index in the visible list gets an
     * ORDER event. Orders here are zero-based, so a channel at index 2 with order 5 goes from "5"
     * to "2". The batch restores the current group and the given channels.
     */
    public void saveChannelOrder(ArrayList<LayoutChannel> channelsToReturn) {
        LayoutGroup group = groupsList.getSelectionModel().getSelectedItem();
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        for (LayoutChannel channel : channelList.getItems()) {
            if (channel.getOrder() != channelList.getItems().indexOf(channel)) {
                HashMap<LayoutChannelComponent, String[]> toChange = new HashMap<>();
                String[] values = Utils.getArrayValues(Integer.toString(channel.getOrder()), Integer.toString(channelList.getItems().indexOf(channel)));
                toChange.put(LayoutChannelComponent.ORDER, values);
                events.add(new LayoutChannelModifyEvent(channel, toChange));
            }
        }

        ArrayList<LayoutGroup> groupReturnArray = new ArrayList<>();
        groupReturnArray.add(group);
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groupReturnArray, channelsToReturn, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
    }

    /**
     * Every enabled group gets an ORDER event with its list index, even if unchanged. Disabled
     * groups keep their stored order.
     */
    public void saveGroupsOrder(ArrayList<LayoutGroup> groupsToReturn) {
        ArrayList<IPTVBossEvent> events = new ArrayList<>();
        ArrayList<LayoutChannel> channelsToReturn = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        for (LayoutGroup group : groupsList.getItems()) {
            if (group.isEnabled()) {
                HashMap<LayoutGroupComponent, String[]> toChange = new HashMap<>();
                String[] values = Utils.getArrayValues(Integer.toString(group.getOrder()), Integer.toString(groupsList.getItems().indexOf(group)));
                toChange.put(LayoutGroupComponent.ORDER, values);
                events.add(new LayoutGroupModifyEvent(group, toChange, channelsToReturn));
            }
        }
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, groupsToReturn, channelsToReturn, selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
    }

    public void sortGroupsList() {
        groupsList.getItems().sort(LayoutGroup.LayoutGroupOrderComparator);
    }

    /**
     * Also used by the drop handlers to find the layout that receives imports. getLayoutsComboBox
     * returns the same combo.
     */
    public ComboBox<Layout> getSelectedLayout() {
        return selectedLayout;
    }

    public ComboBox<Layout> getLayoutsComboBox() {
        return selectedLayout;
    }

    /**
     * The selected channels are taken out and reinserted at index 0 in selection order. All new
     * positions are then saved and the view scrolls to the selection.
     */
    public void moveSelectedChannelsToTop() {
        ArrayList<LayoutChannel> channelsToMove = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ObservableList<LayoutChannel> items = channelList.getItems();
        for (LayoutChannel channel : channelsToMove) {
            items.remove(channel);
        }
        int i = 0;
        items.addAll(i, channelsToMove);
        IPTVBoss.getLayoutsEditorPane().saveChannelOrder(channelsToMove);
        scrollToSelectedChannel();
    }

    /**
     * Same as moving to the top, but the channels are appended after the remaining items.
     */
    public void moveSelectedChannelsToBottom() {
        ArrayList<LayoutChannel> channelsToMove = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        ObservableList<LayoutChannel> items = channelList.getItems();
        for (LayoutChannel channel : channelsToMove) {
            items.remove(channel);
        }
        int i = items.size();
        items.addAll(i, channelsToMove);
        IPTVBoss.getLayoutsEditorPane().saveChannelOrder(channelsToMove);
        scrollToSelectedChannel();
    }

    /**
     * Copy and cut only take a snapshot of the selection; nothing changes until pasteSelection
     * runs.
     */
    public void copySelectedChannels() {
        channelClipboard = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        isCut = false;
    }

    public void cutSelectedChannels() {
        channelClipboard = getLayoutChannelArray(channelList.getSelectionModel().getSelectedItems());
        isCut = true;
    }

    /**
     * Inserts the clipboard at the target channel's order in the selected group. After a cut, the
     * removal events come before the additions so the originals are removed and renumbered first.
     * Copies are allowed in the add call. The clipboard is emptied afterwards, so each copy or cut
     * pastes once.
     */
    public void pasteSelection(LayoutChannel layoutChannel) {
        if (IPTVBoss.getLayoutsEditorPane().getGroupsList().getSelectionModel().getSelectedItem() != null) {
            if (channelClipboard != null && !channelClipboard.isEmpty()) {
                int index = layoutChannel.getOrder();
                ArrayList<IPTVBossEvent> events = new ArrayList<>();
                if (isCut) {
                    ArrayList<IPTVBossEvent> removeEvents = getChannelRemoveEvents(channelClipboard, true);
                    events.addAll(removeEvents);
                }
                events.addAll(IPTVBoss.getLayoutManager().addLayoutChannelsToLayout(groupsList.getSelectionModel().getSelectedItem().getGroupId(), channelClipboard, selectedLayout.getSelectionModel().getSelectedItem(), false, index, groupsList.getSelectionModel().getSelectedItem().getType()));
                if (events.size() > 0) {
                    ArrayList<LayoutChannel> returnTo = new ArrayList<>();
                    returnTo.add(layoutChannel);
                    IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(events, new ArrayList<>(), returnTo, IPTVBoss.getLayoutsEditorPane().getSelectedLayout().getSelectionModel().getSelectedItem().getLayoutId()));
                }
                channelClipboard = null;
                isCut = false;
            }
        }
    }

    /**
     * Plain labels for pro members; lockPro adds a lock symbol to the same three buttons.
     */
    public void unlockPro() {
        autoEpgButton.setText("Auto");
        openEpgButton.setText("Open EPG");
        openStreamButton.setText("Open Stream");
    }

    public void lockPro() {
        autoEpgButton.setText("🔒 Auto");
        openEpgButton.setText("🔒 Open EPG");
        openStreamButton.setText("🔒 Open Stream");
    }

    public ArrayList<LayoutChannel> getChannelClipboard() {
        return channelClipboard;
    }
}
