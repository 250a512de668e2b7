/*
 * Asks for a group name and a category type, and on OK with a non-empty name hands the work to the
 * application's event handler as an AddLayoutGroupEvent. The dialog itself changes no layout data;
 * it passes along the caller's layout, order, current groups and current channels together with
 * the chosen type, and the queued event carries out the change.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.events.layout.group.AddLayoutGroupEvent;
import com.mivivia.layouts.Layout;
import com.mivivia.layouts.LayoutChannel;
import com.mivivia.layouts.LayoutGroup;
import com.mivivia.sources.Category;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class AddLayoutGroup {

    public AddLayoutGroup(ArrayList<LayoutChannel> currentChannels, ArrayList<LayoutGroup> currentGroups, Layout layout, int order) {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Add Group");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        // initOwner has to be called before the dialog is shown; here it still runs before
        // showAndWait.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        Label groupNameLabel = new Label("New Group Name:");
        TextField groupName = new TextField();

        HBox addGroup = new HBox(groupNameLabel, groupName);
        addGroup.setSpacing(10);
        addGroup.setAlignment(Pos.CENTER_LEFT);

        Label typeLabel = new Label("TYPE");
        ComboBox<Category.Type> types = new ComboBox<>();
        // Offers every Category.Type constant in declaration order.
        types.setItems(FXCollections.observableList(new ArrayList<>(Arrays.asList(Category.Type.values()))));
        // Preselecting the first entry means types.getValue() already holds a type when OK is
        // pressed without touching the box.
        types.getSelectionModel().select(0);

        VBox typeBox = new VBox(typeLabel, types);

        VBox contentBox = new VBox(addGroup, typeBox);
        contentBox.setSpacing(10);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(contentBox);

        Platform.runLater(groupName::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            // Only the empty string is rejected, so a name of spaces passes, and " Kids " is sent
            // with its spaces.
            if (!groupName.getText().isEmpty()) {
                String name = groupName.getText();
                // The -1 values, the empty list and false are passed as fixed arguments for every
                // group this dialog adds.
                IPTVBoss.getEventHandler().addEvent(new AddLayoutGroupEvent(name, layout, order, currentGroups, currentChannels, -1, -1, new ArrayList<>(), types.getValue(), false));
            }
        }
    }

}
