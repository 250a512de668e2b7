/*
 * Collects a layout name and, on OK with a non-empty name, either copies an existing layout under
 * that name or registers a brand-new layout with default settings, both through the layout
 * manager. The combo box of existing layouts is enabled only while the copy checkbox is ticked,
 * and the checkbox decides which path runs. Everything happens inside the constructor, which
 * blocks until the dialog closes.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;

import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AddLayout {

    public AddLayout() {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Add Layout");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label projectNameLabel = new Label("Layout Name:");
        TextField layoutName = new TextField();

        HBox addProject = new HBox(projectNameLabel, layoutName);
        addProject.setSpacing(10);
        addProject.setAlignment(Pos.CENTER_LEFT);

        HBox nameBox = new HBox(projectNameLabel);
        nameBox.setSpacing(3);
        VBox layoutNameBox = new VBox(nameBox, addProject);

        CheckBox copyProject = new CheckBox("Copy Layout");
        copyProject.setSelected(false);

        ComboBox<Layout> layouts = new ComboBox<>();
        // FXCollections.observableList wraps the manager's list rather than copying it, so the
        // choices are the manager's current layouts.
        layouts.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        layouts.setDisable(true);

        // Enables the layout chooser only while copying is requested, keeping it disabled by
        // default.
        copyProject.setOnAction((event) -> {
            layouts.setDisable(!copyProject.isSelected());
        });

        VBox copyBox = new VBox(copyProject, layouts);
        copyBox.setSpacing(10);

        VBox pane = new VBox(layoutNameBox, copyBox);
        pane.setSpacing(25);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);

        Platform.runLater(layoutName::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            if (!layoutName.getText().isEmpty()) {
                // With copy ticked but no layout chosen in the combo box, OK creates nothing.
                if (copyProject.isSelected()) {
                    Layout layout = layouts.getSelectionModel().getSelectedItem();
                    if (layout != null) {
                        IPTVBoss.getLayoutManager().copyLayout(layoutName.getText(), layout);
                    }
                } else {
                    String name = layoutName.getText();
                    // The id comes from the layout manager so it is assigned there rather than
                    // chosen here.
                    Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), name);
                    layout.setStartingChannelNumber(1);
                    // File names follow the layout name: "Sports" gives "Sports.m3u" and
                    // "Sports.xml".
                    layout.setM3uFileName(layout.getName() + ".m3u");
                    layout.setEpgFileName(layout.getName() + ".xml");
                    // Resolved against the JVM working directory, e.g. /opt/app gives
                    // /opt/app/output.
                    layout.setOutputDirectory(System.getProperty("user.dir") + "/output");
                    // A new layout starts with an empty list rather than null.
                    layout.setNewSourceCategories(new ArrayList<>());
                    IPTVBoss.getLayoutManager().addNewLayout(layout);
                }
            }
        }
    }

}
