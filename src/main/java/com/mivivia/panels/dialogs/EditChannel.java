/*
 * Shows a modal dialog that adds a live channel to the selected category of a source, or, when
 * edit is true, renames or relinks the channel selected in channelsList. After OK with a non-empty
 * name, add mode creates a new Channel keyed by its stream link unless that category already has a
 * channel with the same key. Edit mode changes the selected channel in place. Both paths end by
 * asking the EditCustomSource to refresh its channel list.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;
import com.mivivia.sources.Channel;
import com.mivivia.sources.SelectionType;
import com.mivivia.sources.Source;

import java.util.Optional;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class EditChannel {
	public EditChannel(EditCustomSource ecs, ListView<Category> categoriesList, ListView<Channel> channelsList,
			Source source, boolean edit) {
		// Create the custom dialog.
		Dialog<ButtonType> dialog = new Dialog<>();
		if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
			dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
		}
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
		dialog.setTitle("Add Channel");
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

		final Label projectNameLabel = new Label("Channel Name:");
		final TextField channelName = new TextField();
		channelName.setMinWidth(250);
		final HBox projectNameBox = new HBox(projectNameLabel, channelName);
		projectNameBox.setSpacing(10);
		projectNameBox.setAlignment(Pos.CENTER_LEFT);

		final Label streamLinkLabel = new Label("Stream Link:");
		final TextField streamLink = new TextField();
		streamLink.setMinWidth(400);
		final HBox steamLinkBox = new HBox(streamLinkLabel, streamLink);
		steamLinkBox.setSpacing(10);
		steamLinkBox.setAlignment(Pos.CENTER_LEFT);

		final Label logoLabel = new Label("Channel Logo:");
		final TextField logo = new TextField();
		logo.setMinWidth(400);
		final HBox logoBox = new HBox(logoLabel, logo);
		logoBox.setSpacing(10);
		logoBox.setAlignment(Pos.CENTER_LEFT);

		// Edit mode expects a channel to be selected in channelsList; the fields start with its
		// name, its logo and the URL returned by getChannelUrl(false, null).
		if (edit) {
			dialog.setTitle("Edit Channel");
			channelName.setText(channelsList.getSelectionModel().getSelectedItem().getChannelname());
			streamLink.setText(channelsList.getSelectionModel().getSelectedItem().getChannelUrl(false, null));
			logo.setText(channelsList.getSelectionModel().getSelectedItem().getTvglogo());

		}

		final VBox layoutNameBox = new VBox(projectNameBox, steamLinkBox, logoBox);
		layoutNameBox.setSpacing(10);
		final VBox pane = new VBox(layoutNameBox);
		pane.setSpacing(25);

		// Set the button types.
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		dialog.getDialogPane().setContent(pane);
		// Request focus on the name field by default.
		Platform.runLater(channelName::requestFocus);

		Optional<ButtonType> result = dialog.showAndWait();
		if (result.isPresent() && result.get() == ButtonType.OK ) {
			// An empty name, like Cancel, closes the dialog with no change and no list refresh.
			if (!channelName.getText().isEmpty()) {
				if (!edit) {
					boolean exists = false;
					for (Channel channel : source.getChannels(SelectionType.CATEGORY,
							categoriesList.getSelectionModel().getSelectedItem().getId(), Category.Type.LIVE)) {
						if (channel.getChannelKey().equalsIgnoreCase(streamLink.getText())) {
							exists = true;
							break;
						}
					}
					// The key and the URL are both the stream link, and the original name, logo
					// and category start out equal to the entered ones.
					if (!exists) {
						final Channel channel = new Channel();
						channel.setChannelKey(streamLink.getText());
						channel.setChannelUrl(streamLink.getText());
						channel.setChannelName(channelName.getText());
						channel.setOrginalChannelName(channelName.getText());
						channel.setTvglogo(logo.getText());
						channel.setOrgLogo(logo.getText());
						channel.setSourceId(source.getSourceId());
						channel.setOriginalCategoryId(categoriesList.getSelectionModel().getSelectedItem().getId());
						channel.setCategoryId(categoriesList.getSelectionModel().getSelectedItem().getId());
						channel.setType(Category.Type.LIVE);
						channel.setLastSync(source.getLastSync());
						channel.setTvgid("");
						channel.setDuration("-1");
						source.addNewChannel(channel);
					}
				} else {
					final Channel channel = channelsList.getSelectionModel().getSelectedItem();
					// The stream link is the channel key, so a changed link re-adds the channel.
					if (!channel.getChannelKey().equals(streamLink.getText())) {
						source.removeChannel(channel);
						channel.setChannelKey(streamLink.getText());
						channel.setChannelUrl(streamLink.getText());
						channel.setChannelName(channelName.getText());
						channel.setTvglogo(logo.getText());

						source.addNewChannel(channel);
					} else {
						channel.setChannelName(channelName.getText());
						channel.setTvglogo(logo.getText());
						source.updateChannel(channel);
					}

				}
				// Runs after both paths, including when a duplicate blocked the add.
				ecs.updateChannelList();
			}
		}
	}

}
