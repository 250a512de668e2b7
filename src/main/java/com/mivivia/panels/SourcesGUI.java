/*
 * Builds the sources screen as a JavaFX pane with two halves: a playlist-source list and an
 * EPG-source list, each next to a details panel. A selection change in either list calls
 * updateComponents or updateEpgComponents. These copy the selected item's fields into the Text
 * nodes and enable or disable that half's action buttons, so the handlers read the current
 * selection instead of keeping their own copy. Add, edit and remove actions open dialog classes or
 * call SourceManager and EpgManager, then rebuild the list with updateSourceListView or
 * updateEpgListView. Syncs run inside ProgressWait and send their UI updates back through
 * Platform.runLater.
 */
package com.mivivia.panels;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgManager;
import com.mivivia.epg.EpgSource;
import com.mivivia.panels.dialogs.ConfirmAction;
import com.mivivia.panels.dialogs.EditCustomSource;
import com.mivivia.panels.dialogs.EditDummyEpgSource;
import com.mivivia.panels.dialogs.EditEpg;
import com.mivivia.panels.dialogs.EditM3USource;
import com.mivivia.panels.dialogs.EditXCSource;
import com.mivivia.panels.dialogs.OutputLogoTemplate;
import com.mivivia.panels.dialogs.ProgressWait;
import com.mivivia.panels.dialogs.ShowAddedChannels;
import com.mivivia.panels.dialogs.ShowDeletedChannels;
import com.mivivia.panels.listcells.EpgCell;
import com.mivivia.panels.listcells.SourceCell;
import com.mivivia.sources.Channel;
import com.mivivia.sources.CustomSource;
import com.mivivia.sources.Source;
import com.mivivia.sources.SourceManager;
import com.mivivia.sources.m3u.M3USource;
import com.mivivia.sources.xc.XCSource;
import com.mivivia.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import javafx.application.Platform;
import javafx.collections.FXCollections;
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
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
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
import javafx.stage.Stage;

/**
 * Owns both list views and every widget of the two details panels. The constructor builds the
 * whole layout once, and later calls only change text, visibility and disabled state.
 */
public class SourcesGUI {

    /**
     * Root node of the screen; getStackPane returns it after applying the current Pro lock state.
     */
    private final StackPane settingsPane;
    private final SourceManager pm;
    /**
     * Wraps the source manager's own list, so it shows the same objects the manager holds.
     */
    private final ListView<Source> pmList;
    /**
     * Uses multiple selection, so checkbox changes, sorting and removal can act on several EPG
     * sources at once.
     */
    private final ListView<EpgSource> epgList;
    private final EpgManager epgm;

    private final Text totalChannels;
    private final Text activeChannels;
    private final Text deletedChannels;
    private final Text addedChannels;
    private final Text lastSync;
    private final Text lastOutput;
    private final Text SourceName;
    private final Text pExpiry;
    private final Text pMax;

    private final Label pExpiryLabel;
    private final Label pMaxLabel;

    private final Button syncSource;
    private final Button editSourceButton;
    private final Button viewRemovedButton;
    private final Button viewAddedButton;
    private final Button addEpgButton;

    private final CheckBox includeInSearch;
    private final CheckBox sortByEpgId;

    private final Text lastSyncEpg;
    private final Text lastOutputEpg;
    private final Text epgName;
    /**
     * Note next to the EPG name; updateEpgComponents shows it only for a non-custom EPG when the
     * user is not a Pro member.
     */
    private final Text sourceWontOutput;

    private final Text numEpgChannels;

    /**
     * Holds the selected EPG's languages; it is emptied and disabled for sources whose source id
     * is -100.
     */
    private final ComboBox<String> langs;

    private final Button syncEpg;
    private final Button editEpgButton;
    private final Button mapEpgButton;

    private final Button outputLogoTemplate;

    /**
     * Holds the donate image; lockPro shows it and unlockPro hides and disables it.
     */
    private final HBox donateBox;

    public SourcesGUI(SourceManager pm, EpgManager epgm, Stage stage) {
        this.pm = pm;
        this.epgm = epgm;

        // Each of the three add buttons checks the same limit: without Pro membership, a new
        // source is refused once the count reaches getMaxSources. With a maximum of 3 and three
        // sources present, the fourth add shows the error alert instead of the dialog. The add
        // path passes null and false to the dialog, where the edit paths pass the selected source
        // and true.
        Button addSourceButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("AddM3u.png"), 16, false, "Add M3U Source");
        addSourceButton.setOnAction(e -> {
            if (!IPTVBoss.isProMember() && IPTVBoss.getSourceManager().getSources().size() >= IPTVBoss.getMaxSources()) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                error.setContentText("You have reached your maximum number of Playlist Sources: " + IPTVBoss.getMaxSources() + ". Please visit vendor.example and purchase an IPTVBoss Pro Subscription to enable adding more Playlist Sources.");
                error.show();
            } else {
                new EditM3USource(null, false);
            }
        });
        Button addXCSourceButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("AddApi.png"), 16, false, "Add XC Source");
        addXCSourceButton.setOnAction(e -> {
            if (!IPTVBoss.isProMember() && IPTVBoss.getSourceManager().getSources().size() >= IPTVBoss.getMaxSources()) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                error.setContentText("You have reached your maximum number of Playlist Sources: " + IPTVBoss.getMaxSources() + ". Please visit vendor.example and purchase an IPTVBoss Pro Subscription to enable adding more Playlist Sources.");
                error.show();
            } else {
                // The XC dialog takes five further arguments, which every call in this class
                // passes as null.
                new EditXCSource(null, false, null, null, null, null, null);
            }
        });
        Button addCustomSourceButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("AddCus.png"), 16, false, "Add Custom Source");
        addCustomSourceButton.setOnAction(e -> {
            if (!IPTVBoss.isProMember() && IPTVBoss.getSourceManager().getSources().size() >= IPTVBoss.getMaxSources()) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                error.setContentText("You have reached your maximum number of Playlist Sources: " + IPTVBoss.getMaxSources() + ". Please visit vendor.example and purchase an IPTVBoss Pro Subscription to enable adding more Playlist Sources.");
                error.show();
            } else {
                new EditCustomSource(null, false);
            }
        });
        Button removeSourceButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("removeSource.png"), 16, false, "Remove Source(s)");
        removeSourceButton.setOnAction(e -> {
            // Removal runs only if the user confirms in ConfirmAction, and removeSource reads the
            // selection at that moment.
            Runnable runnable = this::removeSource;
            new ConfirmAction("Removing Source(s)", "Are you sure you want to remove the selected Sources?", runnable, "Error Removing Sources");
        });
        HBox SourceButtons = new HBox(addSourceButton, addXCSourceButton, addCustomSourceButton, removeSourceButton);
        SourceButtons.setSpacing(1);
        SourceButtons.setAlignment(Pos.BOTTOM_LEFT);

        Label SourceLabel = new Label("IPTV SOURCES");
        HBox SourceLabelBox = new HBox(SourceLabel, SourceButtons);
        SourceLabelBox.setAlignment(Pos.CENTER_LEFT);
        SourceLabelBox.setSpacing(5);

        // FXCollections.observableList wraps the manager's list without copying it. Changes made
        // straight to the manager's list raise no change events, which is why the code calls
        // refresh and rebuilds the list after edits.
        pmList = new ListView<>(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
        // Fires on every selection change, including the change to null after clearSelection, so
        // the details panel is also emptied when nothing is selected.
        pmList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateComponents());
        pmList.setCellFactory(param -> new SourceCell());
        // A double click opens the edit dialog that matches the source's concrete type.
        // updateSourceListView(null) then rebuilds the list and clears the selection, which
        // empties the details panel.
        pmList.setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                Source list = pmList.getSelectionModel().getSelectedItem();
                if (list != null) {
                    if (list instanceof XCSource) {
                        new EditXCSource((XCSource) list, true, null, null, null, null, null);
                        updateSourceListView(null);
                    } else
                    if (list instanceof M3USource) {
                        new EditM3USource((M3USource)list, true);
                        updateSourceListView(null);
                    } else
                    if (list instanceof CustomSource) {
                        new EditCustomSource((CustomSource)list, true);
                        updateSourceListView(null);
                    }
                }
            }
        });

        Button addEpgSourceButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("addEpg.png"), 16, false, "Add EPG");
        addEpgSourceButton.setOnAction(e -> {
            // The EPG add button checks the EPG source count against getMaxEpgSources for users
            // who are not Pro members.
            if (!IPTVBoss.isProMember() && IPTVBoss.getEpgManger().getEpgSources().size() > IPTVBoss.getMaxEpgSources()) {
                Alert error = new Alert(Alert.AlertType.ERROR);
                error.setContentText("You have reached your maximum number of EPG Sources: " + IPTVBoss.getMaxEpgSources() + ". Please visit vendor.example and an IPTVBoss Pro Subscription to enable adding more EPG Sources.");
                error.show();
            } else {
                new EditEpg(null, false);
            }
        });
        Button removeEpgSourceButton = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("removeSource.png"), 16, false, "Remove EPG(s)");
        removeEpgSourceButton.setOnAction(e -> {
            Runnable runnable = this::removeEpgSource;
            new ConfirmAction("Removing Epg(s)", "Are you sure you want to remove the selected EPGs?", runnable, "Error Removing EPGs");
        });
        Button sortAZEPGs = Utils.getImageButton(IPTVBoss.class.getResourceAsStream("sortaz.png"), 16, false, "Sort A to Z");
        // Sorts either every EPG source or the span of selected ones, then saves the new positions
        // (see sortEPGsAtoZ).
        sortAZEPGs.setOnMouseClicked(e -> sortEPGsAtoZ());
        HBox epgButtons = new HBox(addEpgSourceButton, removeEpgSourceButton, sortAZEPGs);
        epgButtons.setSpacing(1);
        epgButtons.setAlignment(Pos.BOTTOM_LEFT);
        Label epgSourceLabel = new Label("EPG SOURCES");
        HBox epgLabelBox = new HBox(epgSourceLabel, epgButtons);
        epgLabelBox.setAlignment(Pos.CENTER_LEFT);
        epgLabelBox.setSpacing(5);

        // The manager's list is sorted before it is wrapped, so the first display follows the same
        // order that updateEpgListView produces later.
        IPTVBoss.getEpgManger().sort();
        epgList = new ListView<>(FXCollections.observableList(IPTVBoss.getEpgManger().getEpgSources()));
        // With several rows selected, getSelectedItem gives the most recently selected one, and
        // the details panel shows that item.
        epgList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        epgList.setCellFactory(param -> new EpgCell());
        epgList.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> updateEpgComponents());
        epgList.setOnMouseClicked(click -> {
            if (click.getClickCount() == 2) {
                EpgSource source = epgList.getSelectionModel().getSelectedItem();
                if (source != null) {
                    // A source named "dummy", in any case, opens its own dialog. The same name
                    // test disables sync, blocks mapping and skips removal elsewhere in this
                    // class.
                    if (source.getName().equalsIgnoreCase("dummy")) {
                        new EditDummyEpgSource(source);
                    } else {
                        new EditEpg(source, true);
                    }
                }
            }
        });

        VBox SourceControl = new VBox(pmList);
        SourceControl.setFillWidth(true);
        VBox epgControl = new VBox(epgList);
        epgControl.setFillWidth(true);

        Label pnLabel = new Label("NAME");
        SourceName = new Text("");
        SourceName.setId("defaulttext");
        pExpiryLabel = new Label("EXPIRY");
        pExpiry = new Text("");
        pExpiry.setId("defaulttext");
        pMaxLabel = new Label("MAX CONNECTIONS");
        pMax = new Text("");
        pMax.setId("defaulttext");

        Label channels = new Label("CHANNELS");

        Label tChannels = new Label("    Total: ");
        totalChannels = new Text("");
        totalChannels.setId("defaulttext");

        Label aChannels = new Label("    Active: ");
        activeChannels = new Text("");
        activeChannels.setId("activechanneltext");

        Label dChannels = new Label("    Removed By Provider: ");
        deletedChannels = new Text("");
        deletedChannels.setId("removedchanneltext");
        // Clicking the removed or added count opens the same view as the VIEW REMOVED or VIEW
        // ADDED button.
        deletedChannels.setOnMouseClicked(e -> viewRemoved());

        Label adChannels = new Label("    Added By Provider: ");
        addedChannels = new Text("");
        addedChannels.setId("addedchanneltext");
        addedChannels.setOnMouseClicked(e -> viewAdded());

        Label lastSyncLabel = new Label("LAST SYNC");
        lastSync = new Text("");
        lastSync.setId("defaulttext");
        Label lastOutputLabel = new Label("LAST OUTPUT");
        lastOutput = new Text("");
        lastOutput.setId("defaulttext");
        syncSource = new Button("SYNC");
        // The sync runs inside ProgressWait. An IOException or SQLException goes to the error
        // handler, and the refresh and layout update after the try run in every outcome.
        syncSource.setOnAction(e -> {
            Source list = pmList.getSelectionModel().getSelectedItem();
            if (list != null) {
                Runnable runnable = () -> {
                    try {
                        list.sync(false, false);
                    } catch (IOException ioException) {
                        IPTVBoss.getErrorHandler().handleError("Error Parsing Source", "There was an error parsing Source: " + list.getName() + ". Check your url/file and try agian", ioException);
                    } catch (SQLException sqlException) {
                        Platform.runLater(() -> IPTVBoss.getErrorHandler().handleError("SQL Database Error", "An SQL Database Error Occured. See details below", sqlException));
                    }
                    // The list redraw happens inside the runnable itself; the details panel and
                    // layouts are updated afterwards on the JavaFX thread.
                    pmList.refresh();
                    Platform.runLater(() -> {
                        updateComponents();
                        IPTVBoss.getLayoutManager().updateLayouts();
                    });
                };
                new ProgressWait(null, runnable, "Syncing Source: " + list.getName(), "Error Parsing Source");
            }
        });

        // requireNonNull makes a missing donate.png fail with a NullPointerException while the
        // screen is being built.
        Image image = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("donate.png")));
        ImageView button = new ImageView(image);
        button.setPreserveRatio(true);
        button.setFitHeight(75.0);
        // Clicking the donate image opens a fixed web page. The URL is a constant, and a
        // MalformedURLException from it is swallowed.
        button.setOnMouseClicked(e -> {
            try {
                URL url = new URL("https://vendor.example");
                Utils.openWebpage(url);
            } catch (MalformedURLException ignored) {
            }
        });
        donateBox = new HBox(button);
        donateBox.setAlignment(Pos.CENTER);
        VBox name = new VBox(pnLabel, SourceName);
        VBox expiry = new VBox(pExpiryLabel, pExpiry);
        VBox maxCons = new VBox(pMaxLabel, pMax);
        HBox nameBox = new HBox(name, expiry, maxCons);
        // A spacing of 150 separates the name, expiry and max-connection columns; updateComponents
        // hides the last two for sources that are not XC.
        nameBox.setSpacing(150);
        HBox totalChannelsBox = new HBox(tChannels, totalChannels);
        HBox activeChannelsBox = new HBox(aChannels, activeChannels);
        HBox deletedChannelsBox = new HBox(dChannels, deletedChannels);
        HBox addedChannelsBox = new HBox(adChannels, addedChannels);

        VBox channelInfo1 = new VBox(channels, totalChannelsBox, activeChannelsBox, addedChannelsBox, deletedChannelsBox);
        // The horizontal spacer grows to fill the row, which pushes donateBox to the right edge of
        // the channel-count area.
        HBox channelInfo = new HBox(channelInfo1, createHorizontalSpacer(), donateBox);

        VBox lastSyncB = new VBox(lastSyncLabel, lastSync);
        VBox lastOutputB = new VBox(lastOutputLabel, lastOutput);
        editSourceButton = new Button("SOURCE SETTINGS");
        // Opens the same type-specific dialogs as a double click, but does not rebuild the list
        // afterwards, so the selection stays.
        editSourceButton.setOnAction(e -> {
            Source list = pmList.getSelectionModel().getSelectedItem();
            if (list != null) {
                if (list instanceof XCSource) {
                    new EditXCSource((XCSource) list, true, null, null, null, null, null);
                } else
                if (list instanceof M3USource) {
                    new EditM3USource((M3USource)list, true);
                } else
                if (list instanceof CustomSource){
                    new EditCustomSource((CustomSource) list, true);
                }
            }
        });

        viewAddedButton = new Button("VIEW ADDED");
        viewAddedButton.setOnAction(e -> viewAdded());
        viewRemovedButton = new Button("VIEW REMOVED");
        viewRemovedButton.setOnAction(e -> viewRemoved());
        addEpgButton = new Button("ADD EPG");
        addEpgButton.setOnAction(e -> addEpgFromSource());

        HBox SourceDetailsButtons = new HBox(syncSource, editSourceButton, viewAddedButton, viewRemovedButton, addEpgButton);
        SourceDetailsButtons.setSpacing(10);

        HBox dateBox = new HBox(lastSyncB, lastOutputB);
        dateBox.setSpacing(15);
        lastSyncB.setMinWidth(200.0);
        // Vertical spacers between sections share any extra height evenly.
        VBox SourceDetails = new VBox(nameBox, createVerticlSpacer(), channelInfo, createVerticlSpacer(), dateBox, createVerticlSpacer(), SourceDetailsButtons);
        SourceDetails.setPadding(new Insets(10, 10, 10, 10));
        SourceDetails.setFillWidth(true);

        Label epgnLabel = new Label("NAME");
        epgName = new Text("");
        epgName.setId("defaulttext");

        Label epgChannels = new Label("EPG CHANNELS");

        Label epgChannelsTotal = new Label("    Total: ");
        numEpgChannels = new Text("");
        numEpgChannels.setId("defaulttext");

        Label lastSyncEpgLabel = new Label("LAST SYNC");
        lastSyncEpg = new Text("");
        lastSyncEpg.setId("defaulttext");
        Label lastOutputEpgLabel = new Label("LAST OUTPUT");
        lastOutputEpg = new Text("");
        lastOutputEpg.setId("defaulttext");

        // The new checkbox value is written to every selected EPG source. The box's shown state
        // comes from getSelectedItem alone (see updateEpgComponents), so with a mixed selection
        // one click sets all of them to one value.
        includeInSearch = new CheckBox("Included EPG in Search");
        includeInSearch.setOnAction(e -> {
            if (epgList.getSelectionModel().getSelectedItem() != null) {
                for (EpgSource source : epgList.getSelectionModel().getSelectedItems()) {
                    source.setIncludeInSearch(includeInSearch.isSelected());
                }
            }
        });

        sortByEpgId = new CheckBox("Sort by Epg-ID (When unchecked, sort is by Display Name)");
        // Works like includeInSearch: every selected EPG gets the same sort-by-id flag.
        sortByEpgId.setOnAction(e -> {
            if (epgList.getSelectionModel().getSelectedItem() != null) {
                for (EpgSource source : epgList.getSelectionModel().getSelectedItems()) {
                    source.setSortByEpgid(sortByEpgId.isSelected());
                }
            }
        });

        syncEpg = new Button("SYNC");
        // Needs a selected EPG source. updateEpgComponents enables this button only when exactly
        // one source is selected and its name is not "dummy". The selection is read once for the
        // progress title and again inside the runnable.
        syncEpg.setOnAction(e -> {
            Runnable runnable = () -> {
                epgList.getSelectionModel().getSelectedItem().sync();
                Runnable run = this::updateEpgComponents;
                Platform.runLater(run);
            };
            new ProgressWait(null, runnable, "Syncing EPG: " + epgList.getSelectionModel().getSelectedItem().getName(), "Error Syncing EPG");
        });
        editEpgButton = new Button("EPG SETTINGS");
        // Opens the dummy-source dialog for a source named "dummy" and EditEpg for any other; with
        // nothing selected it does nothing.
        editEpgButton.setOnAction(e -> {
            EpgSource list = epgList.getSelectionModel().getSelectedItem();
            if (list != null && !list.getName().equalsIgnoreCase("dummy")) {
                new EditEpg(list, true);
            } else if (list != null && list.getName().equalsIgnoreCase("dummy")) {
                new EditDummyEpgSource(list);
            }
        });

        mapEpgButton = new Button("Map EPG to Source");
        // Hands the selected EPG to the manager's assignEpgs; sources named "dummy" are never
        // mapped.
        mapEpgButton.setOnAction(e -> {
            EpgSource list = epgList.getSelectionModel().getSelectedItem();
            if (list != null && !list.getName().equalsIgnoreCase("dummy")) {
                IPTVBoss.getEpgManger().assignEpgs(list);
            }
        });

        outputLogoTemplate = new Button("Output Logo Template");
        // Opens the logo template for the selected EPG; updateEpgComponents enables the button
        // only for one non-dummy EPG and a Pro member.
        outputLogoTemplate.setOnAction(e -> new OutputLogoTemplate(epgList.getSelectionModel().getSelectedItem()));

        HBox epgDetailsButtons = new HBox(syncEpg, editEpgButton, mapEpgButton, outputLogoTemplate);
        epgDetailsButtons.setSpacing(10);

        sourceWontOutput = new Text("*This source can be mapped, but will not output unless you obtain a IPTVBoss Pro Subscription from vendor.example");
        sourceWontOutput.setId("disabledcategorytext");
        HBox hbox = new HBox(epgName, sourceWontOutput);
        hbox.setSpacing(5);
        VBox epgNameB = new VBox(epgnLabel, hbox);
        HBox tEpgChannels = new HBox(epgChannelsTotal, numEpgChannels);
        VBox sourceInfo = new VBox(epgChannels, tEpgChannels);

        Label langLabel = new Label("PREFERRED LANGUAGE");

        langs = new ComboBox<>();
        // Stores the chosen language on the selected EPG and writes it to the database. This is
        // skipped when nothing is selected or the source id is -100, matching the case where the
        // combo box is disabled.
        langs.setOnAction(event -> {
            if ((epgList.getSelectionModel() != null) && (epgList.getSelectionModel().getSelectedItem() != null) && (epgList.getSelectionModel().getSelectedItem().getSourceid() != -100)) {
                epgList.getSelectionModel().getSelectedItem().setPreferredLang(langs.getSelectionModel().getSelectedItem());
                IPTVBoss.getDatabase().updateEpgSource(epgList.getSelectionModel().getSelectedItem());
            }
        });

        VBox preferredLangbox = new VBox(langLabel, langs);
        HBox sourceInfoPlusPreferred = new HBox(sourceInfo, preferredLangbox);
        sourceInfoPlusPreferred.setSpacing(50);

        VBox lastSyncSource = new VBox(lastSyncEpgLabel, lastSyncEpg);
        lastSyncSource.setMinWidth(200.0);
        VBox lastOutPutSource = new VBox(lastOutputEpgLabel, lastOutputEpg);

        HBox dateEpgBox = new HBox(lastSyncSource, lastOutPutSource);
        dateEpgBox.setSpacing(15);

        VBox checkboxes = new VBox(includeInSearch, sortByEpgId);
        checkboxes.setSpacing(5);
        VBox epgSourceDetails = new VBox(epgNameB, createVerticlSpacer(), sourceInfoPlusPreferred, createVerticlSpacer(), dateEpgBox, createVerticlSpacer(), checkboxes, createVerticlSpacer(), epgDetailsButtons);
        epgSourceDetails.setPadding(new Insets(10, 10, 10, 10));
        epgSourceDetails.setFillWidth(true);

        HBox SourceContent = new HBox(SourceControl, SourceDetails);
        SourceContent.setSpacing(25);
        VBox top = new VBox(SourceLabelBox, SourceContent);

        HBox epgContent = new HBox(epgControl, epgSourceDetails);
        epgContent.setSpacing(25);
        VBox bottom = new VBox(epgLabelBox, epgContent);

        VBox pane = new VBox(top, bottom);
        pane.setSpacing(10);
        pane.setPadding(new Insets(10, 10, 10, 10));

        // The list takes a quarter of the stage width and the details panel three quarters, so a
        // 1200-pixel-wide stage gives 300 and 900. The list never shrinks below 150.
        SourceControl.prefWidthProperty().bind(stage.widthProperty().multiply(0.25));
        SourceControl.setMinWidth(150);
        SourceDetails.prefWidthProperty().bind(stage.widthProperty().multiply(0.75));
        SourceDetails.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, new CornerRadii(10), BorderWidths.DEFAULT)));

        epgControl.prefWidthProperty().bind(stage.widthProperty().multiply(0.25));
        epgControl.setMinWidth(150);
        epgSourceDetails.prefWidthProperty().bind(stage.widthProperty().multiply(0.75));
        epgSourceDetails.setBorder(new Border(new BorderStroke(Color.BLACK, BorderStrokeStyle.SOLID, new CornerRadii(10), BorderWidths.DEFAULT)));

        settingsPane = new StackPane(pane);

        // With nothing selected yet, these calls empty every details field and disable the
        // per-item buttons.
        updateComponents();
        updateEpgComponents();
    }

    /**
     * With fewer than two EPGs selected, the whole list is sorted. Otherwise only the run from the
     * lowest to the highest selected index is sorted, unselected items inside it included. For
     * selected indices 5, 2 and 7, the indices sort to 2, 5, 7 and subList(2, 8) sorts items 2
     * through 7, leaving the rest in place. Sorting the subList writes into the ListView's items,
     * and saveEPGsOrder then stores the resulting positions.
     */
    private void sortEPGsAtoZ() {
        if (epgList.getSelectionModel().getSelectedItems().size() < 2) {
            epgList.getItems().sort(EpgSource.epgSourceComparator);
        } else {
            ArrayList<Integer> indices = new ArrayList<>(epgList.getSelectionModel().getSelectedIndices());
            Collections.sort(indices);
            epgList.getItems().subList(indices.get(0), indices.get(indices.size() - 1) + 1).sort(EpgSource.epgSourceComparator);
        }
        saveEPGsOrder();
    }

    /**
     * Each EPG's order becomes its current index in the view, so after a sort the first item gets
     * 0 and the third gets 2. Every source is written to the database, not only the ones that
     * moved.
     */
    private void saveEPGsOrder() {
        for (EpgSource source : epgList.getItems()) {
            source.setOrder(epgList.getItems().indexOf(source));
            IPTVBoss.getDatabase().updateEpgSource(source);
        }
    }

    /**
     * Asks the EPG manager to create an EPG source from the selected playlist source.
     * updateComponents disables the button when unlockAddEpg finds that such an EPG already
     * exists.
     */
    private void addEpgFromSource() {
        Source source = pmList.getSelectionModel().getSelectedItem();
        if (source != null) {
            IPTVBoss.getEpgManger().addEpgSourceFromSource(source);
        }
    }

    /**
     * The dialog opens only if the selected source has added channels. Afterwards the source
     * renumbers its channels and the counts are refreshed, because the dialog may have changed
     * them.
     */
    private void viewAdded() {
        ArrayList<Channel> added = IPTVBoss.getSourceManager().getAddedChannels(pmList.getSelectionModel().getSelectedItem());
        if (!added.isEmpty()) {
            new ShowAddedChannels(added);
            pmList.getSelectionModel().getSelectedItem().updateChannelNumbers();
            updateComponents();
        }
    }

    /**
     * Works like viewAdded for channels the provider removed; the dialog also gets the source so
     * it can act on it.
     */
    private void viewRemoved() {
        ArrayList<Channel> deleted = IPTVBoss.getSourceManager().getDeleledChannels(pmList.getSelectionModel().getSelectedItem());
        if (!deleted.isEmpty()) {
            new ShowDeletedChannels(pmList.getSelectionModel().getSelectedItem(), deleted);
            updateComponents();
        }
    }

    /**
     * Fills the EPG panel from getSelectedItem. A multi-selection still shows the focused item's
     * details and keeps the checkboxes enabled, but disables sync, edit, map and logo output. A
     * single source named "dummy" keeps editing but not syncing. The logo button is enabled only
     * for a single non-dummy source when the user is a Pro member.
     */
    private void updateEpgComponents() {
        if (epgList.getSelectionModel().getSelectedItem() != null) {
            if (epgList.getSelectionModel().getSelectedItem().isCustom()) {
                sourceWontOutput.setVisible(false);
            } else {
                sourceWontOutput.setVisible(!IPTVBoss.isProMember());
            }
            epgName.setText("    " + epgList.getSelectionModel().getSelectedItem().getName());
            if (epgList.getSelectionModel().getSelectedItems().size() > 1) {
                syncEpg.setDisable(true);
                editEpgButton.setDisable(true);
                mapEpgButton.setDisable(true);
                outputLogoTemplate.setDisable(true);
            } else {
                if (epgList.getSelectionModel().getSelectedItem().getName().equalsIgnoreCase("dummy")) {
                    syncEpg.setDisable(true);
                } else {
                    syncEpg.setDisable(false);
                    mapEpgButton.setDisable(false);
                    if (IPTVBoss.isProMember()) {
                        outputLogoTemplate.setDisable(false);
                    }
                }
                editEpgButton.setDisable(false);
            }
            includeInSearch.setDisable(false);
            sortByEpgId.setDisable(false);
            // A source id of -100 disables language choice. Any other id loads that source's
            // languages and preselects its preferred one.
            if (epgList.getSelectionModel().getSelectedItem().getSourceid() != -100) {
                langs.setDisable(false);
                langs.setItems(FXCollections.observableList(epgList.getSelectionModel().getSelectedItem().getLangs()));
                langs.getSelectionModel().select(epgList.getSelectionModel().getSelectedItem().getPreferredLang());
            } else {
                langs.setDisable(true);
                langs.getItems().clear();
            }
            lastSyncEpg.setText("    " + epgList.getSelectionModel().getSelectedItem().getLastSync());
            lastOutputEpg.setText("    " + epgList.getSelectionModel().getSelectedItem().getLastOutput());
            // Shows the size of the EPG's channel list as a plain number.
            numEpgChannels.setText("" + epgList.getSelectionModel().getSelectedItem().getEpgChannels().size());

            // The checkboxes show the focused source's flags; the action handlers then apply a
            // click to the whole selection.
            includeInSearch.setSelected(epgList.getSelectionModel().getSelectedItem().isIncludedInSearch());
            sortByEpgId.setSelected(epgList.getSelectionModel().getSelectedItem().isSortByEpgId());
        } else {
            sourceWontOutput.setVisible(false);
            epgName.setText("");
            syncEpg.setDisable(true);
            editEpgButton.setDisable(true);
            mapEpgButton.setDisable(true);
            outputLogoTemplate.setDisable(true);
            lastSyncEpg.setText("");
            lastOutputEpg.setText("");
            numEpgChannels.setText("");
            langs.setDisable(true);
            langs.getItems().clear();
            includeInSearch.setSelected(false);
            includeInSearch.setDisable(true);
            sortByEpgId.setDisable(true);
            sortByEpgId.setSelected(false);
        }
    }

    /**
     * Fills the source panel from the selected source. The type string "xc", compared without
     * regard to case, decides whether expiry and max connections are shown, and the item is cast
     * to XCSource for those values.
     */
    private void updateComponents() {
        if (pmList.getSelectionModel().getSelectedItem() != null) {
            SourceName.setText("    " + pmList.getSelectionModel().getSelectedItem().getName());
            if (pmList.getSelectionModel().getSelectedItem().getType().equalsIgnoreCase("xc")) {
                long expiry;
                try {
                    // A non-numeric expiry string becomes -1, which is passed to Utils.convertDate
                    // instead of letting the exception escape.
                    expiry = Long.parseLong(((XCSource) pmList.getSelectionModel().getSelectedItem()).getExpiry());
                } catch (NumberFormatException e) {
                    expiry = -1L;
                }
                pExpiry.setText("    " + Utils.convertDate(expiry));
                pMax.setText("    " + ((XCSource) pmList.getSelectionModel().getSelectedItem()).getMaxConnections());
                pExpiry.setVisible(true);
                pMax.setVisible(true);
                pExpiryLabel.setVisible(true);
                pMaxLabel.setVisible(true);

            } else {
                pExpiry.setVisible(false);
                pMax.setVisible(false);
                pExpiryLabel.setVisible(false);
                pMaxLabel.setVisible(false);
            }
            // The channel counts are already strings on the source and are shown as they are.
            totalChannels.setText(pmList.getSelectionModel().getSelectedItem().getTotalChannels());
            activeChannels.setText(pmList.getSelectionModel().getSelectedItem().getActiveChannels());
            deletedChannels.setText(pmList.getSelectionModel().getSelectedItem().getDeletedChannels());
            addedChannels.setText(pmList.getSelectionModel().getSelectedItem().getAddedChannels());
            lastSync.setText("    " + pmList.getSelectionModel().getSelectedItem().getLastSync());
            lastOutput.setText("    " + pmList.getSelectionModel().getSelectedItem().getLastOutput());
            // If more than one source is selected, all per-source actions are disabled while the
            // details still show the focused item.
            if (pmList.getSelectionModel().getSelectedItems().size() > 1) {
                syncSource.setDisable(true);
                editSourceButton.setDisable(true);
                viewRemovedButton.setDisable(true);
                viewAddedButton.setDisable(true);
                addEpgButton.setDisable(true);
            } else {
                syncSource.setDisable(false);
                editSourceButton.setDisable(false);
                viewRemovedButton.setDisable(false);
                viewAddedButton.setDisable(false);
                // A true result from unlockAddEpg disables ADD EPG, so the button is usable only
                // while no EPG with this source's link exists.
                addEpgButton.setDisable(unlockAddEpg());
            }
        } else {
            SourceName.setText("");
            pExpiry.setText("");
            pMax.setText("");
            pExpiry.setVisible(false);
            pMax.setVisible(false);
            pExpiryLabel.setVisible(false);
            pMaxLabel.setVisible(false);
            totalChannels.setText("");
            activeChannels.setText("");
            deletedChannels.setText("");
            addedChannels.setText("");
            lastSync.setText("");
            lastOutput.setText("");
            syncSource.setDisable(true);
            editSourceButton.setDisable(true);
            viewRemovedButton.setDisable(true);
            viewAddedButton.setDisable(true);
            addEpgButton.setDisable(true);
        }
    }

    public ListView<Source> getSourcesList() {
        return pmList;
    }

    // True when an EPG source with the selected source's EPG link already exists
    private boolean unlockAddEpg() {
        Source selectedSource = pmList.getSelectionModel().getSelectedItem();
        // The link is compared without regard to case, and EPGs with a null URL are skipped. If
        // the link itself is null, equalsIgnoreCase returns false for every EPG, so the method
        // returns false.
        String epgLink = IPTVBoss.getEpgManger().getEpgLinkFromSource(selectedSource);
        for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
            if (source.getUrl() != null && source.getUrl().equalsIgnoreCase(epgLink)) {
                return true;
            }
        }
        return false;
    }

    private void removeSource() {
        // The selection is copied first because removing sources can change the selection the loop
        // would otherwise be iterating.
        ArrayList<Source> selectedSources = new ArrayList<>(pmList.getSelectionModel().getSelectedItems());
        for (Source listName : selectedSources) {
            pm.removeSource(listName);
        }
        // The list rebuild is queued on the JavaFX thread, which also clears the selection and
        // empties the details panel.
        Platform.runLater(() -> updateSourceListView(null));
    }

    private void removeEpgSource() {
        ArrayList<EpgSource> selectedEpgs = new ArrayList<>(epgList.getSelectionModel().getSelectedItems());
        for (EpgSource listName : selectedEpgs) {
            // Sources named "dummy" are skipped, so a selection that includes one removes only the
            // others.
            if (!listName.getName().equalsIgnoreCase("dummy")) {
                epgm.removeEpgSource(listName);
            }
        }
        // Rebuilds the EPG list and also refreshes the source panel, since ADD EPG depends on
        // which EPG sources still exist.
        Platform.runLater(() -> {
            updateEpgListView(null);
            updateComponents();
        });
    }

    /**
     * The Pro state is applied on every call, so the pane reflects the membership at the time it
     * is fetched.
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
     * Clears the selection before swapping in a fresh wrapper around the manager's list, then
     * reselects the given source if there is one. Passing null leaves nothing selected and an
     * empty details panel.
     */
    public void updateSourceListView(Source list) {
        pmList.getSelectionModel().clearSelection();
        pmList.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
        if (list != null) {
            pmList.getSelectionModel().select(list);
        }
        pmList.refresh();
        updateComponents();
    }

    public void updateEpgListView(EpgSource source) {
        epgList.getSelectionModel().clearSelection();
        // Sorts the manager's list first, so the rebuilt view follows the manager's order before
        // the given source is reselected.
        IPTVBoss.getEpgManger().sort();
        epgList.setItems(FXCollections.observableList(IPTVBoss.getEpgManger().getEpgSources()));
        if (source != null) {
            epgList.getSelectionModel().select(source);
        }
        epgList.refresh();
        updateEpgComponents();
    }

    /**
     * A Region with ALWAYS horizontal grow takes up the spare width in an HBox.
     */
    private Node createHorizontalSpacer() {
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * The vertical counterpart: it takes up spare height in a VBox, and several of them share it.
     */
    private Node createVerticlSpacer() {
        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        return spacer;
    }

    /**
     * Redraws the source list right away and queues both details panels for an update on the
     * JavaFX thread; the EPG list itself is not refreshed here.
     */
    public void update() {
        pmList.refresh();
        Runnable run = () -> {
            updateComponents();
            updateEpgComponents();
        };
        Platform.runLater(run);
    }

    /**
     * Removes the lock glyph from the logo button label and hides the donate box. Whether the logo
     * button is enabled is still decided by updateEpgComponents.
     */
    public void unlockPro() {
        outputLogoTemplate.setText("Output Logo Template");
        donateBox.setDisable(true);
        donateBox.setVisible(false);
    }

    /**
     * Puts the lock glyph on the logo button label and shows the donate box again.
     */
    public void lockPro() {
        outputLogoTemplate.setText("🔒 Output Logo Template");
        donateBox.setDisable(false);
        donateBox.setVisible(true);
    }
}
