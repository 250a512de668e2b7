/*
 * Shows every user in a list with a flag for whether the layout enables them. Right-clicking
 * toggles that flag for every selected row. Confirming with OK rewrites the layout's enabled-user
 * numbers from the flags and saves the layout to the database. LayoutUser carries one row's user
 * number, name and mutable flag between the list and that final write.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.panels.listcells.LayoutUserCell;
import com.mivivia.sources.User;

import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;

public class ManageLayoutUsers {

    public ManageLayoutUsers(Layout layout) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Manage Layout Users");
        String css = IPTVBoss.getStyleSheet();
        dialog.getDialogPane().getStylesheets().add(css);

        Label usersLabel = new Label("Users");
        ListView<LayoutUser> userListView = new ListView<>();
        userListView.setItems(FXCollections.observableList(getLayoutUsers(layout)));
        // Multiple selection lets one right-click toggle several users at once.
        userListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        userListView.setCellFactory(param -> new LayoutUserCell());

        userListView.setOnMouseClicked(click -> {
            if (click.getButton().equals(MouseButton.SECONDARY)) {
                click.consume();
                ObservableList<LayoutUser> users = userListView.getSelectionModel().getSelectedItems();
                if (users != null) {
                    for (LayoutUser layoutUser : users) {
                        layoutUser.setEnabled(!layoutUser.isEnabled());
                    }
                    // LayoutUser has no observable properties, so the cells are redrawn by hand to
                    // show the new flags.
                    userListView.refresh();
                }
            }
        });

        VBox vBox = new VBox(usersLabel, userListView);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().setContent(vBox);
        Platform.runLater(vBox::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();
        // Only OK is offered, so a present result means the changes should be saved.
        if (result.isPresent()) {
            // The enabled list is cleared and rebuilt from the rows. A user number that was
            // enabled but has no matching user had no row, so it is dropped here.
            layout.getEnabledUsersArray().clear();
            for (LayoutUser layoutUser : userListView.getItems()) {
                if (layoutUser.isEnabled()) {
                    // The row's id is a user number; a user removed while the dialog was open
                    // yields null and is skipped.
                    User user = IPTVBoss.getSourceManager().getUser(layoutUser.getUserId());
                    if (user != null) {
                        layout.addEnabledUser(user.getUserNumber());
                    }
                }
            }

            IPTVBoss.getDatabase().updateLayout(layout);
        }
    }

    /**
     * Builds one row per user in source-manager order, setting the flag when the user's number
     * appears in the layout's enabled array. For example, enabled [2, 5] and users numbered 1, 2,
     * 3 give the flags false, true, false.
     */
    private ArrayList<LayoutUser> getLayoutUsers(Layout layout) {
        ArrayList<LayoutUser> layoutUsers = new ArrayList<>();
        for (User user : IPTVBoss.getSourceManager().getUsers()) {
            boolean userEnabled = false;
            for (int match : layout.getEnabledUsersArray()) {
                if (match == user.getUserNumber()) {
                    userEnabled = true;
                    break;
                }
            }
            layoutUsers.add(new LayoutUser(user.getUserNumber(), userEnabled, user.getUserName()));
        }
        return layoutUsers;
    }

    /**
     * One list row, holding the user number, the display name and an enabled flag that the dialog
     * toggles before saving.
     */
    public static class LayoutUser {
        private final int userId;
        private boolean enabled;
        private final String name;

        protected LayoutUser(int id, boolean enabled, String name) {
            this.userId = id;
            this.enabled = enabled;
            this.name = name;
        }

        public int getUserId() {
            return userId;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        public String getName() {
            return name;
        }
    }
}
