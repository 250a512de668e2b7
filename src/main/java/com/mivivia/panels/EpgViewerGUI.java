/*
 * Builds a JavaFX EPG browser: the chosen layout fills the group combo box, the chosen group fills
 * the channel list, selecting a channel loads its programmes, and selecting a programme shows its
 * description. The selection listeners defer the programme and description refreshes with
 * Platform.runLater, so each runs after the selection change has settled. Double-clicking a
 * channel opens the layout editor for it; double-clicking a programme plays the live stream or,
 * for a past programme inside the catchup window, a timeshift URL. A search field switches the
 * view to a FilteredList that is rebuilt on each channel refresh. update() reloads layouts, groups
 * and channels in that order, and getStackPane() supplies the root node.
 */
package com.mivivia.panels;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.Programme;
import com.mivivia.epg.enums.EpgComponent;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.layouts.LinkedLayoutGroup;
import com.mivivia.panels.listcells.EpgLayoutChannelCell;
import com.mivivia.panels.listcells.ImportLayoutGroupCell;
import com.mivivia.panels.listcells.ProgrammeCell;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.Source;
import com.mivivia.utils.Utils;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;

public class EpgViewerGUI {
	private final ComboBox<Layout> layoutComboBox;
	private final ComboBox<LayoutGroup> groupComboBox;
	private final ListView<LayoutChannel> channelListView;
	private final ListView<Programme> programmeListView;
	/**
	 * Starts as an empty filtered list so filterChannels can set a predicate before any group is
	 * loaded. updateChannelList replaces it with a new FilteredList for each channel set, which is
	 * why it is not final.
	 */
	private FilteredList<LayoutChannel> filteredChannelList = new FilteredList<>(FXCollections.observableList(new ArrayList<LayoutChannel>()));
	private final TextField searchChannelList;
	private final StackPane mainContent;
	private final Text description;
	/**
	 * Start-time pattern for the timeshift URL: four-digit year, month and day joined by dashes,
	 * then a colon, then hour and minute joined by a dash.
	 */
	private final DateTimeFormatter format = DateTimeFormatter.ofPattern("uuuu-MM-dd:HH-mm");

	public EpgViewerGUI(Stage stage) {
		mainContent = new StackPane();
		Label sourceLabel = new Label("LAYOUT");
		layoutComboBox = new ComboBox<>();
		layoutComboBox.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
		// The first layout is selected before setOnAction is installed, so this selection loads no
		// groups or channels; update() has to do that.
		if (layoutComboBox.getSelectionModel() != null)
			layoutComboBox.getSelectionModel().select(0);
		// Groups must be refreshed before channels, because updateChannelList reads the group
		// combo box's selection.
		layoutComboBox.setOnAction((e) -> {
			updateGroupList();
            updateChannelList();
		});

		Label groupsLabel = new Label("GROUPS");
		groupComboBox = new ComboBox<>();
		groupComboBox.setCellFactory(param -> new ImportLayoutGroupCell());
		groupComboBox.setOnAction((e) -> updateChannelList());

		Label channelsLabel = new Label("CHANNELS");
		channelListView = new ListView<>();
        channelListView.setCellFactory(param -> new EpgLayoutChannelCell());
        channelListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        channelListView.setEditable(false);
        channelListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<? super LayoutChannel>) c -> Platform.runLater(this::updateProgrammesListView));
        channelListView.setOnMouseClicked(event -> {
			if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
				event.consume();
				LayoutChannel layoutChannel = channelListView.getSelectionModel().getSelectedItem();
        		IPTVBoss.getBossMenuBar().getLayoutEditorPane(layoutChannel);
			}
		});

		Label programmesLabel = new Label("Programmes");
        programmeListView = new ListView<>();
        programmeListView.setCellFactory(param -> new ProgrammeCell());
        programmeListView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        programmeListView.getSelectionModel().getSelectedItems().addListener((ListChangeListener<? super Programme>) c -> Platform.runLater(this::updateProgramDescription));
        programmeListView.setOnMouseClicked(event -> {
			if (event.getButton().equals(MouseButton.PRIMARY) && event.getClickCount() == 2) {
				event.consume();
				Programme programme = programmeListView.getSelectionModel().getSelectedItem();
				if (programme != null){
					// Programme timestamps are epoch seconds. They are compared in UTC with the
					// current time to choose between live, catchup and upcoming playback.
					Instant startTime = Instant.ofEpochSecond(programme.getStart_timestamp());
					LocalDateTime startDateTime = LocalDateTime.ofInstant(startTime, ZoneOffset.UTC);
					Instant stopTime = Instant.ofEpochSecond(programme.getStop_timestamp());
					LocalDateTime stopDateTime = LocalDateTime.ofInstant(stopTime, ZoneOffset.UTC);
					LocalDateTime current = LocalDateTime.now(ZoneOffset.UTC);
					// Resolves the source channel behind the selected layout channel; without one
					// there is no URL to play.
					Channel channel = IPTVBoss.getSourceManager().getChannel(channelListView.getSelectionModel().getSelectedItem());
					if (channel == null) {
						return;
					}
					// A programme airing now, with the start strictly before now and the stop
					// strictly after, plays the channel's live URL with length 0.
					if(current.isAfter(startDateTime) && current.isBefore(stopDateTime)){
						IPTVBoss.getVlcOpen().OpenStream(channel.getChannelname() + " - " + channel.getChannelKey(), channel.getChannelUrl(false,null), 0);
					}
					else if(stopDateTime.isBefore(current)){
						// Falls back to the live stream when catchup is off or the programme
						// started at or before now minus catchupDays. For example, with 3 catchup
						// days, a programme that began 4 days ago plays live.
						if(!channel.catchupEnabled() || !startDateTime.isAfter(current.minusDays(channel.getCatchupDays()))){
							IPTVBoss.getVlcOpen().OpenStream(channel.getChannelname() + " - " + channel.getChannelKey(), channel.getChannelUrl(false,null), 0);
							return;
						}
						// Past programme within the catchup window: play it through the source's timeshift stream
						Source source = IPTVBoss.getSourceManager().getSource(channel.getSourceId());
						// Duration in whole minutes. A programme from 1800 to 5400 seconds gives
						// 3600 seconds, which becomes 60, used both in the URL and as the player
						// length.
						int length = (int) (programme.getStop_timestamp() - programme.getStart_timestamp());
						length = length / 60;
						String time = startDateTime.format(format);
						String streamUrl = source.getUrl() + "streaming/timeshift.php?username=" + source.getUsername() + "&password=" + source.getPassword() + "&stream=" + channel.getChannelKey() + "&start=" + time + "&duration=" + length;
						IPTVBoss.getVlcOpen().OpenStream(channel.getChannelname() + " - " + channel.getChannelKey(), streamUrl, length);
					}
					else {
						// Programmes that have not finished and are not strictly airing now, such
						// as upcoming ones, also open the live stream.
						IPTVBoss.getVlcOpen().OpenStream(channel.getChannelname() + " - " + channel.getChannelKey(), channel.getChannelUrl(false,null), 0);
					}
				}
			}
		});

		
		Label searchChannelsLabel = new Label("Search");
        searchChannelList = new TextField();
        Button serachChannelClearButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("close.png"), 16, false, "Clear Text");
        serachChannelClearButton.setOnAction(event -> searchChannelList.setText(""));
        serachChannelClearButton.setVisible(false);
        // Empty text hides the clear button and reloads the full list through updateChannelList.
        // Any other text sets the predicate on filteredChannelList and puts that list in the view.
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
        searchChannels.setSpacing(5);

		HBox groupsLabelBox = new HBox(groupsLabel, groupComboBox);
        groupsLabelBox.setAlignment(Pos.CENTER_LEFT);
        groupsLabelBox.setSpacing(3);

		VBox topChannelsSection = new VBox(channelsLabel, channelListView);
        topChannelsSection.setSpacing(3);

		HBox sourcesSection = new HBox(sourceLabel, layoutComboBox);
        sourcesSection.setAlignment(Pos.CENTER_LEFT);
        sourcesSection.setSpacing(3);

		VBox channelsSection = new VBox(topChannelsSection, searchChannels);
        channelsSection.setSpacing(5);

		VBox layoutBox = new VBox(sourcesSection, groupsLabelBox, channelsSection);
        layoutBox.setSpacing(10);

		VBox programmesSection = new VBox(programmesLabel, programmeListView);
        programmesSection.setSpacing(3);
        programmesSection.setMinWidth(200);

        description = new Text();
		description.setId("defaulttext");
		description.setWrappingWidth(380);
		description.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
		HBox guideBox = new HBox(description);
        guideBox.setMinWidth(400);
		guideBox.setPadding(new Insets(10, 10, 10, 10));
		guideBox.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, new CornerRadii(10), BorderWidths.DEFAULT)));
		for (Node child : guideBox.getChildren()) {
			VBox.setMargin(child, new Insets(10, 25, 10, 25));
		}

		HBox content = new HBox(layoutBox, programmesSection, guideBox);
		content.setSpacing(25);
        content.setPadding(new Insets(12, 12, 12, 12));
        content.setSpacing(15);

		HBox.setHgrow(guideBox, Priority.ALWAYS);
		HBox.setHgrow(description, Priority.ALWAYS);
		VBox.setVgrow(guideBox, Priority.ALWAYS);
		VBox.setVgrow(description, Priority.ALWAYS);

		VBox.setVgrow(topChannelsSection, Priority.ALWAYS);
        VBox.setVgrow(channelListView, Priority.ALWAYS);
        VBox.setVgrow(channelsSection, Priority.ALWAYS);
        HBox.setHgrow(channelsSection, Priority.ALWAYS);
        HBox.setHgrow(channelListView, Priority.ALWAYS);
		HBox.setHgrow(programmesSection, Priority.ALWAYS);
        HBox.setHgrow(programmeListView, Priority.ALWAYS);
		VBox.setVgrow(programmesSection, Priority.ALWAYS);
        VBox.setVgrow(programmeListView, Priority.ALWAYS);
        HBox.setHgrow(content, Priority.ALWAYS);
        HBox.setHgrow(mainContent, Priority.ALWAYS);
        VBox.setVgrow(content, Priority.ALWAYS);
        VBox.setVgrow(mainContent, Priority.ALWAYS);
        // Binding to the stage size makes the content follow the window as it is resized.
        content.prefHeightProperty().bind(stage.heightProperty());
        content.prefWidthProperty().bind(stage.widthProperty());

        mainContent.getChildren().add(content);
	}

    /**
     * Description text is decoded with Utils.decodeBase64 before display. When nothing is
     * selected, the text is blanked.
     */
    private void updateProgramDescription(){
		if (programmeListView.getSelectionModel().getSelectedItem() != null){
			description.setText(Utils.decodeBase64(programmeListView.getSelectionModel().getSelectedItem().getDescription()));
		} 
		else {
            description.setText("");
		}
	}

    /**
     * Fills the programme list for the selected channel. It resolves the channel's EPG source,
     * fetches programmes over a history window, sorts them and selects the one airing now. Each
     * path without data shows a single "No Information" placeholder that starts now and has no
     * stop time.
     */
    public void updateProgrammesListView() {
        if (channelListView.getSelectionModel().getSelectedItem() != null) {
			LayoutChannel layoutChannel = channelListView.getSelectionModel().getSelectedItem();
			Channel channel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
			EpgSource source;
			// -300 is the channel-name dummy EPG source, built here on the fly
			if (channel.getEpgSourceId() == -300) {
                ArrayList<EpgComponent> title = new ArrayList<EpgComponent>();
                title.add(EpgComponent.TITLE);
                ArrayList<EpgComponent> desc = new ArrayList<EpgComponent>();
                desc.add(EpgComponent.DESCRIPTION);
                source = new EpgSource(-300, "CHANNEL NAME DUMMY", "", false, "CHANNELNAMEDUMMY", title, desc, new ArrayList<EpgComponent>(), 0, false, "", 0.0, false, "#0000FF", "#00FFFF", -1, new ArrayList<>(), "", false, "");
            }
			else 
				source = IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId());
			// A missing source, or one with id -200, gets the placeholder without any fetch. The
			// placeholder title goes through Utils.encodeBase64, the counterpart of the decoding
			// applied to descriptions.
			if (source == null || source.getSourceid() == -200) {
				Programme programme = new Programme();
			    // Epoch milliseconds divided by 1000 gives epoch seconds, the unit the Programme
			    // timestamps use.
			    programme.setStart_timestamp(Instant.now().toEpochMilli() / 1000);
			    programme.setTitle(Utils.encodeBase64("No Information"));
			    ArrayList<Programme> programmes = new ArrayList<>();
			    programmes.add(programme);
				programmeListView.setItems(FXCollections.observableList(programmes));
			}
			else {
				// History window: 7200 seconds by default, or catchupDays times 86400. For
				// example, 7 days gives 604800 seconds, so past programmes that can still be
				// played stay listed.
				int seconds = 7200;
				if(channel.catchupEnabled()) {
					seconds = channel.getCatchupDays() * 86400;
				}
                ArrayList<Programme> programmes = new ArrayList<>();
				// Ids -300 and -100 take their programmes from the EPG writer's
				// getDummyEpgPrograms, keyed by tvg id, instead of from the source's own store.
				if (channel.getEpgSourceId() == -300 || channel.getEpgSourceId() == -100) {
					Channel epgChannel = IPTVBoss.getSourceManager().getChannel(layoutChannel);
					String tvgid = epgChannel.getTvgid();
					if(epgChannel.getEpgSourceId() == -300){
						// For the channel-name dummy, the key is the channel name cut down to
						// letters and digits, then ".d", then the tvg id's digits. For example,
						// name "News 24" with tvg id "news.24" gives "News24.d24".
						String suffix = epgChannel.getTvgid().replaceAll("[^0-9]", "");
						tvgid = epgChannel.getChannelname().replaceAll("[^A-Za-z0-9]", "") + ".d" + suffix;
					}
					programmes = IPTVBoss.getEpgWriter().getDummyEpgPrograms(source, tvgid, null, false);
				}
                else {
                    // Asks the source for programmes from now minus the window in epoch seconds,
                    // passing -1 as the last argument.
                    programmes = source.getProgrammes(layoutChannel, (Instant.now().minusSeconds(seconds).toEpochMilli() / 1000), -1);
				}

                if (programmes == null || programmes.isEmpty()) {
					Programme programme = new Programme();
					programme.setStart_timestamp(Instant.now().toEpochMilli() / 1000);
					programme.setTitle(Utils.encodeBase64("No Information"));
					programmes = new ArrayList<>();
					programmes.add(programme);
					programmeListView.setItems(FXCollections.observableList(programmes));
				}
				else {
					// Sorted by Programme's natural order before scrollToCurrentProgram, which
					// picks the first match in list order.
					Collections.sort(programmes);
					programmeListView.setItems(FXCollections.observableList(programmes));
					scrollToCurrentProgram();
				}
			}
			// Forces the cells to redraw even when the same items are set again.
			programmeListView.refresh();
		}
		else {
			Programme programme = new Programme();
			programme.setStart_timestamp(Instant.now().toEpochMilli() / 1000);
			programme.setTitle(Utils.encodeBase64("No Information"));
			ArrayList<Programme> programmes = new ArrayList<>();
			programmes.add(programme);
			programmeListView.setItems(FXCollections.observableList(programmes));
		}
    }

    /**
     * Selects and scrolls to the first programme whose start is strictly before now and whose stop
     * is strictly after. If none matches, the selection is left as it is. Selecting triggers the
     * listener that fills the description.
     */
    private void scrollToCurrentProgram(){
		Programme program = null;
		for (Programme programme : programmeListView.getItems()) {
			Instant startTime = Instant.ofEpochSecond(programme.getStart_timestamp());
            LocalDateTime startDateTime = LocalDateTime.ofInstant(startTime, ZoneOffset.UTC);
            Instant stopTime = Instant.ofEpochSecond(programme.getStop_timestamp());
            LocalDateTime stopDateTime = LocalDateTime.ofInstant(stopTime, ZoneOffset.UTC);
            LocalDateTime current = LocalDateTime.now(ZoneOffset.UTC);
            if (current.isAfter(startDateTime) && current.isBefore(stopDateTime)) {
                program = programme;
				break;
            }
		}
		if (program != null) {
			programmeListView.getSelectionModel().clearSelection();
			programmeListView.getSelectionModel().select(program);
			programmeListView.scrollTo(program);
		}
	}

	/**
	 * Loads the LIVE groups of the selected layout. The list is sorted in natural order and then
	 * stably by LayoutGroupOrderComparator, so the natural order breaks ties. With no layout
	 * selected, the previous items stay.
	 */
	void updateGroupList() {
		if (layoutComboBox.getSelectionModel().getSelectedItem() != null) {
			ArrayList<LayoutGroup> groups = layoutComboBox.getSelectionModel().getSelectedItem().getLayoutGroups(Category.Type.LIVE);
			Collections.sort(groups);
			groups.sort(com.mivivia.layouts.LayoutGroup.LayoutGroupOrderComparator);
			groupComboBox.setItems(FXCollections.observableList(groups));
		}
	}

	/**
	 * Replaces the combo items with the layout manager's layouts, or with a new empty list when
	 * there are none.
	 */
	public void updateLayoutList() {
		if (IPTVBoss.getLayoutManager().getLayouts().size() > 0) {
			layoutComboBox.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
		}
		else {
			layoutComboBox.setItems(FXCollections.observableList(new ArrayList<Layout>()));
		}
	}

	/**
	 * Needs both a layout and a group selected; otherwise the channel list is emptied. A linked
	 * group is resolved to the group it points to in its linked layout, so its channels come from
	 * that layout.
	 */
	void updateChannelList() {
		if (layoutComboBox.getSelectionModel().getSelectedItem() != null && groupComboBox.getSelectionModel().getSelectedItem() != null) {
			// Channel numbers are reassigned on the selected layout before the channels are read
			// and sorted.
			layoutComboBox.getSelectionModel().getSelectedItem().assignChannelNumbers();
			ArrayList<LayoutChannel> channels = null;
			LayoutGroup group = groupComboBox.getSelectionModel().getSelectedItem();
			if (group instanceof LinkedLayoutGroup) {
				LinkedLayoutGroup linkedGroup = (LinkedLayoutGroup) group;
				Layout layout = IPTVBoss.getLayoutManager().getLayout(linkedGroup.getLinkedLayoutId());
				channels = layout.getChannels(SelectionType.CATEGORY, layout.getLayoutGroup(linkedGroup.getLinkedGroupId()));
			}
			else {
				channels = group.getLayout().getChannels(SelectionType.CATEGORY, group);
			}
			// Disabled channels are dropped before sorting with LayoutChannelOrderComparator.
			channels = removeDisabledChannels(channels);
			channels.sort(LayoutGroup.LayoutChannelOrderComparator);
			// The new FilteredList wraps the same channels and accepts all of them. The view shows
			// the plain list when the search is empty; otherwise it shows the filtered list with
			// the current text reapplied, so changing the group keeps the search.
			filteredChannelList = new FilteredList<>(FXCollections.observableList(channels), data -> true);
			if (searchChannelList.getText().isEmpty()) {
				channelListView.setItems(FXCollections.observableList(channels));
			}
			else {
                channelListView.setItems(filteredChannelList);
                filterChannels(searchChannelList.getText());
			}
			channelListView.refresh();
		}
		else {
			channelListView.setItems(FXCollections.observableList(new ArrayList<LayoutChannel>()));
		}
	}

	/**
	 * Copies enabled channels, in input order, into a new list; the list passed in is left
	 * unchanged.
	 */
	private ArrayList<LayoutChannel> removeDisabledChannels(ArrayList<LayoutChannel> channels) {
        ArrayList<LayoutChannel> toReturn = new ArrayList<>();
        for (LayoutChannel channel : channels) {
            if (channel.isEnabled()) {
                toReturn.add(channel);
            }
        }
        return toReturn;
    }

    /**
     * Case-insensitive substring match of the search text against each entry's source channel
     * name. For example, "news" matches "World News HD".
     */
    private void filterChannels(String newValue) {
        filteredChannelList.setPredicate(data -> {
            return StringUtils.containsIgnoreCase(IPTVBoss.getSourceManager().getChannel(data).getChannelname(), newValue);
        });
    }

	/**
	 * The order matters: groups depend on the layout selection, and channels depend on both
	 * selections.
	 */
	public void update() {
		updateLayoutList();
		updateGroupList();
		updateChannelList();
	}

	public StackPane getStackPane() {
		return mainContent;
	}

	/**
	 * Returns the same ListView as getChannelListView.
	 */
	public ListView<LayoutChannel> getChannelList() {
		return channelListView;
	}

	public ComboBox<Layout> getLayoutComboBox() {
		return layoutComboBox;
	}

	public ComboBox<LayoutGroup> getGroupComboBox() {
		return groupComboBox;
	}

	public ListView<LayoutChannel> getChannelListView() {
		return channelListView;
	}
}
