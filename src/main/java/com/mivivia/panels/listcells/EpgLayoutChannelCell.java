/*
 * Shows a layout channel as a row: an optional channel-number prefix, the bold name of the channel
 * it maps to, and a catch-up icon when that channel supports it. The name colour encodes the
 * channel's state, checked in a fixed order. The order is: last sync differing from its source's,
 * disabled, newly added, missing EPG data or logo, the -300 EPG ID, and otherwise the colour of
 * its EPG source or stream source. Each update runs on a later JavaFX pulse, so the cell's content
 * is rebuilt after updateItem returns.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;

import java.util.Objects;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

public class EpgLayoutChannelCell extends TextFieldListCell<LayoutChannel> {
    private final TextField textField = new TextField();

    @Override
    public void updateItem(final LayoutChannel item, final boolean empty) {
        // All work, including the superclass update, is deferred with Platform.runLater. Item and
        // empty are captured, so a later call queues another update that runs after this one.
        Platform.runLater(() -> {
            HBox display;
            Text text = new Text();
            Text chan = new Text();
            super.updateItem(item, empty);
            if (item != null) {
                // A layout channel without a matching source channel renders as an empty cell
                // below.
                Channel channel = IPTVBoss.getSourceManager().getChannel(item);
                setText(null);
                // When channel numbers are off, chan stays empty but is still placed in the HBox.
                if(IPTVBoss.getConfig().isUseChannelNumbers()){
                    chan.setText(getChanNumber(item));
                    chan.setId("defaulttext");
                    chan.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                }

                if (channel != null) {
                    // requireNonNull makes a missing catchup.png resource fail here with a
                    // NullPointerException.
                    ImageView imageView = new ImageView(new Image(Objects.requireNonNull(IPTVBoss.class.getResource("catchup.png")).toExternalForm()));
                    imageView.setPreserveRatio(true);
                    imageView.setSmooth(true);
                    imageView.setFitWidth(18);
                    text.setText(channel.toString());
                    text.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                    // A last-sync string that differs from the source's own last sync gives the
                    // removed colour, and this outranks every other state.
                    if (channel.getLastSync().equalsIgnoreCase(IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getLastSync())) {
                        text.setFill(Color.valueOf(IPTVBoss.getSourceManager().getSource(channel.getSourceId()).getColor(IPTVBoss.getTheme())));
                        if (item.isEnabled()) {
                            // The new-channel colour is set first and can be overridden below.
                            // When missing-EPG highlighting applies to a live channel, one of the
                            // five branches always sets the fill, so the new-channel colour never
                            // survives there.
                            if (channel.getAddedToBoss() > IPTVBoss.getPreviousGUIOpen())
                                text.setFill(Color.valueOf(IPTVBoss.getConfig().getNewChannelColor(IPTVBoss.getTheme())));
                            if (IPTVBoss.getConfig().isHighlightMissingEpg() && channel.getType().equals(Category.Type.LIVE)) {
                                // && binds tighter than ||, so this is missing EPG when no EPG
                                // source is found for an ID other than -300, or whenever the ID is
                                // -200.
                                if (IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()) == null && channel.getEpgSourceId() != -300 || channel.getEpgSourceId() == -200) {
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingEpgColor(IPTVBoss.getTheme())));
                                } else if (channel.getEpgSourceId() != -300 && !IPTVBoss.getDatabase().hasEpgidKey(channel.getTvgid())) {
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingEpgColor(IPTVBoss.getTheme())));
                                } else if (IPTVBoss.getConfig().isHighlightMissingLogo() && (channel.getTvglogo() == null || channel.getTvglogo().isEmpty())) {
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme())));
                                } else if (channel.getEpgSourceId() == -300) {
                                    text.setFill(Color.valueOf(IPTVBoss.getConfig().getDummyEpgColor()));
                                } else {
                                    // Reached only with an ID other than -200 and -300 whose
                                    // source lookup succeeded, so getSourceById is non-null here.
                                    text.setFill(Color.valueOf(IPTVBoss.getEpgManger().getSourceById(channel.getEpgSourceId()).getColor(IPTVBoss.getTheme())));
                                }
                            } else if (IPTVBoss.getConfig().isHighlightMissingLogo() && (channel.getTvglogo() == null || channel.getTvglogo().isEmpty())) {
                                text.setFill(Color.valueOf(IPTVBoss.getConfig().getMissingLogoColor(IPTVBoss.getTheme())));
                            }
                        } else {
                            text.setFill(Color.valueOf(IPTVBoss.getConfig().getDisabledChannelColor(IPTVBoss.getTheme())));
                        }
                    } else {
                        text.setFill(Color.valueOf(IPTVBoss.getConfig().getRemovedChannelColor(IPTVBoss.getTheme())));
                    }
                    if (channel.catchupEnabled()) {
                        display = new HBox(chan, text, imageView);
                    } else {
                        display = new HBox(chan, text);
                    }
                    display.setAlignment(Pos.CENTER_LEFT);
                    display.setSpacing(3);
                    setGraphic(display);
                } else {
                    setText("");
                    setGraphic(null);
                }
            } else {
                setText("");
                setGraphic(null);
            }
        });
    }

    /**
     * Returns an empty prefix for disabled items; otherwise the custom number wins unless it is
     * -1. For example, custom 12 gives "12: ", and custom -1 with channel number 5 gives "5: ".
     */
    private String getChanNumber(final LayoutChannel item) {
        String prefix = "";
        if (item.isEnabled())
            prefix = item.getCustomChannelNumber() != -1 ? item.getCustomChannelNumber() + ": " : item.getChannelNumber() + ": ";
        return prefix;
    }

}
