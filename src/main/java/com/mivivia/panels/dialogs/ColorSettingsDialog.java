/*
 * Builds and shows a modal theme and color settings dialog, blocking in showAndWait until it
 * closes. A combo box lists every Theme, and a new pick is handed at once to
 * IPTVBoss.setStyleSheet and updateTheme. Five rows of color pickers, one light and one dark per
 * row, are filled from the stored config. Only the OK button copies the chosen theme name and all
 * ten colors back into the shared Config object, and the dialog's own result is discarded.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.panels.Theme;
import com.mivivia.utils.Config;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ColorSettingsDialog {

	public ColorSettingsDialog() {
		// Create the custom dialog.
		Dialog<Config> dialog = new Dialog<>();
		// The dialog is owned by the import channel dialog's stage only while that dialog exists;
		// otherwise it has no owner window.
		if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
			dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
		}
		// Every input event on the dialog pane, such as a key press or a mouse move, restarts the
		// shared IPTVBoss transition from its beginning.
		dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
		dialog.setTitle("IPTVBoss Theme Settings");
		dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

		final Label themeLabel = new Label("Color Theme");
		final ComboBox<Theme> themesBox = new ComboBox<>();
		final HBox themeBox;
		themesBox.getItems().addAll(Theme.values());
		themeBox = new HBox(themeLabel, themesBox);
		// The stored theme string must match a Theme constant name exactly, since Enum.valueOf
		// throws IllegalArgumentException for an unknown name and NullPointerException for a null
		// one.
		final Theme theme = Theme.valueOf(IPTVBoss.getConfig().getTheme());
		themesBox.getSelectionModel().select(theme);
		// A theme change takes effect immediately, before OK is pressed. The pane's stylesheets
		// are cleared first so the old sheet is not left layered under the new one, and then the
		// sheet IPTVBoss selects for the new theme is added. A null value, which a combo box
		// reports while its selection is cleared, is ignored.
		themesBox.valueProperty().addListener((obs, oldTheme, newTheme) -> {
			if (newTheme != null) {
				dialog.getDialogPane().getStylesheets().clear();
				IPTVBoss.setStyleSheet(newTheme);
				dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
				IPTVBoss.updateTheme(newTheme);
			}
		});

		// Disabled channel
		final Label disabledChannelColorLabel = new Label("Disabled Channel Color (Light/Dark):");

		// Light pickers read the colors for Theme.LIGHT, while the dark pickers use the separate
		// Dark getters. Color.valueOf throws IllegalArgumentException if a stored string cannot be
		// parsed as a color.
		final ColorPicker colorPickerDisabledChannel = new ColorPicker(
				Color.valueOf(IPTVBoss.getConfig().getDisabledChannelColor(Theme.LIGHT)));
		final ColorPicker colorPickerDisabledChannelDark = new ColorPicker(
				Color.valueOf(IPTVBoss.getConfig().getDisabledChannelColorDark()));

		final HBox colorPickerDisabledChannelBox = new HBox(disabledChannelColorLabel, colorPickerDisabledChannel,
				colorPickerDisabledChannelDark);
		colorPickerDisabledChannelBox.setSpacing(5);
		colorPickerDisabledChannelBox.setAlignment(Pos.CENTER_LEFT);

		// New channel
		final Label newChannelColorLabel = new Label("New Channel Color (Light/Dark):");

		final ColorPicker colorPickerNewChannel = new ColorPicker(
				Color.valueOf(IPTVBoss.getConfig().getNewChannelColor(Theme.LIGHT)));
		final ColorPicker colorPickerNewChannelDark = new ColorPicker(
				Color.valueOf(IPTVBoss.getConfig().getNewChannelColorDark()));

		final HBox colorPickerNewChannelBox = new HBox(newChannelColorLabel, colorPickerNewChannel,
				colorPickerNewChannelDark);
		colorPickerNewChannelBox.setSpacing(5);
		colorPickerNewChannelBox.setAlignment(Pos.CENTER_LEFT);

		// Removed channel
		final Label removedChannelColorLabel = new Label("Removed Channel Color (Light/Dark):");

		final ColorPicker colorPickerRemovedChannel = new ColorPicker(
				Color.valueOf(IPTVBoss.getConfig().getRemovedChannelColor(Theme.LIGHT)));
		final ColorPicker colorPickerRemovedChannelDark = new ColorPicker(
				Color.valueOf(IPTVBoss.getConfig().getRemovedChannelColorDark()));

		final HBox colorPickerRemovedChannelBox = new HBox(removedChannelColorLabel, colorPickerRemovedChannel,
				colorPickerRemovedChannelDark);
		colorPickerRemovedChannelBox.setSpacing(5);
		colorPickerRemovedChannelBox.setAlignment(Pos.CENTER_LEFT);

		// Missing Epg
		final Label missingEpgColorLabel = new Label("Missing Epg Color (Light/Dark):");

		final ColorPicker colorPickerMissingEpg = new ColorPicker(
				Color.valueOf(IPTVBoss.getConfig().getMissingEpgColor(Theme.LIGHT)));
		final ColorPicker colorPickerMissingEpgDark = new ColorPicker(
				Color.valueOf(IPTVBoss.getConfig().getMissingEpgColorDark()));

		final HBox colorPickerMissingEpgBox = new HBox(missingEpgColorLabel, colorPickerMissingEpg,
				colorPickerMissingEpgDark);
		colorPickerMissingEpgBox.setSpacing(5);
		colorPickerMissingEpgBox.setAlignment(Pos.CENTER_LEFT);

		// Missing Logo
		final Label missingLogoColorLabel = new Label("Missing Logo Color (Light/Dark):");

		final ColorPicker colorPickerMissingLogo = new ColorPicker(
				Color.valueOf(IPTVBoss.getConfig().getMissingLogoColor(Theme.LIGHT)));
		final ColorPicker colorPickerMissingLogoDark = new ColorPicker(
				Color.valueOf(IPTVBoss.getConfig().getMissingLogoColorDark()));

		final HBox colorPickerMissingLogoBox = new HBox(missingLogoColorLabel, colorPickerMissingLogo,
				colorPickerMissingLogoDark);
		colorPickerMissingLogoBox.setSpacing(5);
		colorPickerMissingLogoBox.setAlignment(Pos.CENTER_LEFT);

		final VBox box = new VBox(themeBox, colorPickerDisabledChannelBox, colorPickerNewChannelBox,
				colorPickerRemovedChannelBox, colorPickerMissingEpgBox, colorPickerMissingLogoBox);
		box.setSpacing(15);

		final StackPane panel = new StackPane(box);

		// Set the button types.
		dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

		dialog.getDialogPane().setContent(panel);

		// Request focus on the first color picker by default.
		Platform.runLater(colorPickerDisabledChannel::requestFocus);

		// Store the chosen theme and colors in the config when the OK button
		// is clicked.
		dialog.setResultConverter(dialogButton -> {
			// Colors are stored with Color.toString, which gives the hex form that Color.valueOf
			// reads back, so pure red is saved as 0xff0000ff and reloads as the same color. Light
			// values go through the setters that take no theme argument, and dark values through
			// the Dark setters.
			if (dialogButton == ButtonType.OK) {
				final Config config = IPTVBoss.getConfig();
				config.setTheme(themesBox.getSelectionModel().getSelectedItem().toString());
				config.setDisabledChannelColor(colorPickerDisabledChannel.getValue().toString());
				config.setNewChannelColor(colorPickerNewChannel.getValue().toString());
				config.setRemovedChannelColor(colorPickerRemovedChannel.getValue().toString());
				config.setMissingEpgColor(colorPickerMissingEpg.getValue().toString());
				config.setMissingLogoColor(colorPickerMissingLogo.getValue().toString());

				config.setDisabledChannelColorDark(colorPickerDisabledChannelDark.getValue().toString());
				config.setNewChannelColorDark(colorPickerNewChannelDark.getValue().toString());
				config.setRemovedChannelColorDark(colorPickerRemovedChannelDark.getValue().toString());
				config.setMissingEpgColorDark(colorPickerMissingEpgDark.getValue().toString());
				config.setMissingLogoColorDark(colorPickerMissingLogoDark.getValue().toString());
				// The shared config instance is returned after being changed in place; the
				// constructor ignores what showAndWait returns, so these writes are the dialog's
				// only effect.
				return config;
			}
			return null;
		});

		dialog.showAndWait();
	}

}
