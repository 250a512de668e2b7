/*
 * Builds a modal preview of an EPG grid. For the channels of one live category group in the first
 * layout, it resolves each channel's tvgid to an EPG channel in the source named "USA", fetches
 * its programmes and draws each programme as a labelled box whose width follows its duration. Each
 * channel becomes one HBox row of canvases, and the rows stack in a VBox inside a ScrollPane. The
 * whole grid is built before the dialog is shown and blocks, and hour labels and programme
 * descriptions go only to standard output.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgChannel;
import com.mivivia.epg.EpgSource;
import com.mivivia.epg.Programme;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.sources.Category;
import com.mivivia.sources.SelectionType;
import com.mivivia.utils.Utils;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Optional;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class EpgTestDialog {

    public EpgTestDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();

        // When the import window exists, it becomes the owner, so this dialog is tied to that
        // always-on-top window.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart()); //Restart the transition on any input in this dialog
        dialog.setTitle("EPG Search Options");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        EpgSource source = IPTVBoss.getEpgManger().getSourceByName("USA");

        ArrayList<HBox> boxes = new ArrayList<>();
        int count = 0;
        Canvas canvas = new Canvas();
        canvas.setHeight(625);
        canvas.setWidth(800);
        GraphicsContext gc = canvas.getGraphicsContext2D();


        DateTimeFormatter f = DateTimeFormatter.ofPattern("h:mm a");
        // Starts at the current instant truncated to the hour. In a whole-hour time zone, 14:37
        // prints 2:00 PM, 3:00 PM, 4:00 PM and 5:00 PM.
        Instant instant= Instant.now().truncatedTo(ChronoUnit.HOURS);
        ZoneId z = ZoneId.systemDefault();
        ZonedDateTime userTime = instant.atZone(z);
        for (int i=1; i <= 4; i++) {
            System.out.println(userTime.format(f));
            userTime = userTime.plusHours(1);
        }

        Layout layout = IPTVBoss.getLayoutManager().getLayouts().get(0);
        LayoutGroup lg = layout.getLayoutGroupByName("USA ENTERTAINMENT", Category.Type.LIVE);
        for (LayoutChannel layoutChannel : layout.getChannels(SelectionType.CATEGORY, lg)) {
            String tvgid = IPTVBoss.getSourceManager().getSource(layoutChannel.getSourceId()).getChannel(layoutChannel.getChannelKey(), layoutChannel.getCategoryId(), Category.Type.LIVE).getTvgid();
            EpgChannel channel = source.getEpgChannel(tvgid);
            // Channels with no EPG match are skipped before the row limit is checked, so they do
            // not use up a row.
            if (channel == null) {
                continue;
            }
            // The check runs before count is incremented, so rows are built for count 0 through
            // 12, thirteen in all.
            if (count > 12) {
                break;
            }
            ArrayList<Programme> programmes = source.getProgrammes(channel.getOutputId(), 1657728694, 5);

            ArrayList<Canvas> canvases = new ArrayList<>();

            for (Programme programme : programmes) {
                // Each hour of airtime is 250 pixels wide: a 30-minute programme (1800 seconds)
                // gives 1800/3600*250 = 125 pixels. The float cast keeps the fraction instead of
                // dividing whole numbers.
                float width = ((float) (programme.getStop_timestamp() - programme.getStart_timestamp())/3600)*250;
                // Each programme gets its own canvas, reusing the outer canvas and gc variables.
                canvas = new Canvas(width, 50);
                gc = canvas.getGraphicsContext2D();

                gc.setFill(Color.LIGHTGRAY);
                gc.fillRect(0, 0, width,50);
                gc.setStroke(Color.BLACK);
                gc.strokeRect(0,0,width,50);
                // Titles are stored Base64-encoded and drawn decoded, 10 pixels in and halfway
                // down the 50-pixel box.
                gc.strokeText(Utils.decodeBase64(programme.getTitle()), 10, 25);
                // The lambda captures this iteration's programme, so each box prints its own
                // decoded description on a single click.
                canvas.setOnMouseClicked(e -> {
                    if (e.getClickCount() == 1) {
                        System.out.println(Utils.decodeBase64(programme.getDescription()));
                    }
                });
                canvases.add(canvas);

            }

            HBox hbox = new HBox();
            hbox.getChildren().addAll(canvases);
            boxes.add(hbox);

            count++;
        }

        VBox vBox = new VBox();
        vBox.getChildren().addAll(boxes);

        ScrollPane scrollPane = new ScrollPane(vBox);

        // Both fit flags stretch the content to the viewport when the content is smaller than it.
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);

        VBox content = new VBox(scrollPane);
        content.setPrefWidth(800);
        content.setPrefHeight(600);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(content);

        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
        }
    }
}
