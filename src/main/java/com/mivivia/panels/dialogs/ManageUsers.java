/*
 * Builds and shows a dialog for editing users: a combo box picks the user, text fields and a check
 * box edit that user's name, email address and enabled flag, a table lists the user's source
 * credentials, and a list marks which layouts the user is enabled in. Selecting a user calls
 * updateTableView, which rebuilds the table and copies the user's fields into the editors. Leaving
 * or pressing Enter in a field, or toggling the check box, calls saveUser, which writes the
 * editors back to the selected user and the database. All of this runs in the constructor, which
 * blocks in showAndWait until the dialog closes, then saves every listed user and updates the
 * layouts pane.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.panels.listcells.CredentialCell;
import com.mivivia.sources.SourceManager;
import com.mivivia.sources.User;
import com.mivivia.utils.Utils;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.control.cell.TextFieldListCell;
import javafx.scene.input.InputEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ManageUsers {

    /**
     * Editors for the currently selected user; updateTableView fills them from the user and
     * saveUser copies them back.
     */
    private final TextField name;
    private final TextField emailAddress;
    private final ComboBox<User> users;
    /**
     * Credential rows of the selected user; its columns are recreated on every updateTableView
     * call.
     */
    private final TableView<User.Credential> tableView;
    /**
     * Lists the layout manager's layouts; each cell styles itself by whether the selected user's
     * number is in that layout's enabled users.
     */
    private final ListView<Layout> userLayouts;
    private final Button removeUser;
    private final CheckBox enabled;


    public ManageUsers() {
        final Dialog<ButtonType> dialog = new Dialog<>();
        // The import channel dialog's stage becomes the owner only when that dialog exists;
        // otherwise no owner is set.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        // Any input inside the dialog restarts the application's shared transition.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Manage Users");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        tableView = new TableView<>();
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        tableView.setPrefHeight(250);

        final Label usersLabel = new Label("USER");
        HBox usersLabelBox = new HBox(usersLabel);
        users = new ComboBox<>();
        users.setMinWidth(150);
        users.setMaxWidth(150);
        final VBox usersBox = new VBox(usersLabelBox, users);

        final Label usersNameLabel = new Label("USER NAME");
        name = new TextField();
        name.setMinWidth(150);
        name.setMaxWidth(150);
        // The listener fires on focus gain and loss; oldValue true means focus was just lost, so
        // edits are saved when the user tabs or clicks away.
        name.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                saveUser(users.getSelectionModel().getSelectedItem());
            }
        });
        name.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                saveUser(users.getSelectionModel().getSelectedItem());
            }
        });
        final Label emailAddressLabel = new Label("Email Address");
        emailAddress = new TextField();
        emailAddress.setMinWidth(300);
        emailAddress.setMaxWidth(450);
        emailAddress.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (oldValue) {
                saveUser(users.getSelectionModel().getSelectedItem());
            }
        });
        emailAddress.setOnKeyPressed(keyEvent -> {
            if (keyEvent.getCode() == KeyCode.ENTER) {
                saveUser(users.getSelectionModel().getSelectedItem());
            }
        });

        removeUser = new Button("Remove User");

        // The target user is captured before ConfirmAction is built, so a later change of
        // selection does not change which user the runnable removes.
        removeUser.setOnAction(event -> {
            if (users.getSelectionModel().getSelectedItem() != null) {
                User user = users.getSelectionModel().getSelectedItem();
                Runnable runnable = () -> {
                    removeUser(user);
                };
                new ConfirmAction("Remove User", "Are you sure you want to remove the selected User (" + user.getUserName() + ")?", runnable, "Error Removing User");
            }
        });

        final Button updateCredentials = new Button("Refresh Credentials");
        // Only credentials whose enabled flag is set are refreshed, then the table is rebuilt so
        // the refreshed values show.
        updateCredentials.setOnAction(event -> {
            if (users.getSelectionModel().getSelectedItem() != null) {
                User user = users.getSelectionModel().getSelectedItem();
                for (User.Credential credential : user.getCredentials()) {
                    if (credential.getEnabled()) {
                        credential.refresh();
                    }
                }
                updateTableView();
            }
        });


        // The observable list wraps the layout manager's own list, so it reflects that list's
        // contents but gets no change events from edits made on it directly.
        userLayouts = new ListView<>(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        userLayouts.setCellFactory(param -> new TextFieldListCell<Layout>() {
            @Override
            public void updateItem(Layout item, boolean empty) {
                super.updateItem(item, empty);
                // Each update re-applies a bold default font; the CSS id set below picks the
                // enabled or disabled look.
                this.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                if (item != null) {
                    setText(item.getName());
                    if (users.getSelectionModel().getSelectedItem() != null) {
                        // A layout shows as enabled only if its enabled-users array holds the
                        // selected user's number, e.g. user 3 with array [1, 3] gives
                        // enabledcategorytext.
                        if (item.getEnabledUsersArray().contains(users.getSelectionModel().getSelectedItem().getUserNumber())) {
                            setId("enabledcategorytext");
                        } else {
                            setId("disabledcategorytext");
                        }
                    } else {
                        setId("disabledcategorytext");
                    }

                } else {
                    // Empty cells clear their text so a reused cell shows nothing.
                    setText("");
                }
            }
        });

        // Right-click toggles the selected layout for the selected user
        userLayouts.setOnMouseClicked(event -> {
            // The click is consumed, the selected user's number is flipped in or out of the
            // selected layout, the cells are redrawn so the style follows, and the layout is
            // persisted at once.
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                event.consume();
                if (users.getSelectionModel().getSelectedItem() != null && userLayouts.getSelectionModel().getSelectedItem() != null) {
                    if (userLayouts.getSelectionModel().getSelectedItem().getEnabledUsersArray().contains(users.getSelectionModel().getSelectedItem().getUserNumber())) {
                        userLayouts.getSelectionModel().getSelectedItem().removedEnabledUser(users.getSelectionModel().getSelectedItem().getUserNumber());
                    } else {
                        userLayouts.getSelectionModel().getSelectedItem().addEnabledUser(users.getSelectionModel().getSelectedItem().getUserNumber());
                    }
                    userLayouts.refresh();
                    IPTVBoss.getDatabase().updateLayout(userLayouts.getSelectionModel().getSelectedItem());
                }
            }
        });
        userLayouts.setPrefHeight(325);


        enabled = new CheckBox("User Enabled");
        // Toggling the check box saves immediately, together with the current name and email text.
        enabled.setOnAction(event -> saveUser(users.getSelectionModel().getSelectedItem()));

        VBox usersNameBox = new VBox(usersNameLabel, name);
        VBox emailAddressBox = new VBox(emailAddressLabel, emailAddress);
        HBox userInfoBox = new HBox(usersNameBox, emailAddressBox);
        userInfoBox.setSpacing(25);
        userInfoBox.setAlignment(Pos.CENTER_LEFT);
        // The combo box is filled and sorted before index 0 is selected, so the first user in
        // comparator order is preselected.
        updateUserList();
        users.getSelectionModel().select(0);

        users.setOnAction(event -> {
            updateTableView();
        });

        // Called directly because the selection above happened before the action handler was
        // registered, so it did not load the table or editors.
        updateTableView();

        final Button addNewUser = new Button("Add User");

        addNewUser.setOnAction(event -> {
            // New users are created only while the count is below IPTVBoss.getMaxUsers(); e.g.
            // with a maximum of 5 and 5 users, the error path runs instead.
            if (IPTVBoss.getSourceManager().getUsers().size() < IPTVBoss.getMaxUsers()) {
                User user = IPTVBoss.getSourceManager().addNewUser();
                updateUserList();
                // Clearing first makes selecting the new user a value change, which through the
                // combo box action reloads the table and editors.
                users.getSelectionModel().clearSelection();
                users.getSelectionModel().select(user);
            } else {
                // The alert appears only when running with a GUI; the message is logged in either
                // case.
                if (IPTVBoss.isUsingGUI()) {
                    Alert error = new Alert(Alert.AlertType.ERROR);
                    error.setContentText("You have reached your maximum number of users: " + IPTVBoss.getMaxUsers() + ". Please visit vendor-site.example to add or upgrade your subscription.");
                    error.show();
                }
                IPTVBoss.getLogger().write("You have reached your maximum number of users: " + IPTVBoss.getMaxUsers() + ". Please visit vendor-site.example to add or upgrade your subscription.");
            }


        });

        HBox hbox = new HBox(usersBox, userInfoBox);
        hbox.setAlignment(Pos.CENTER_LEFT);
        hbox.setSpacing(25);
        hbox.setMinWidth(400);

        HBox buttons = new HBox(addNewUser, removeUser, updateCredentials, enabled);
        buttons.setSpacing(10);
        buttons.setAlignment(Pos.CENTER_LEFT);


        final VBox vBox = new VBox(hbox, buttons, tableView);
        vBox.setSpacing(10);
        final Label groupLabel = new Label("ENABLED LAYOUTS");
        VBox userLayoutsBox = new VBox(groupLabel, userLayouts);
        HBox pane = new HBox(vBox, userLayoutsBox);
        pane.setSpacing(15);


        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);
        dialog.getDialogPane().setContent(pane);
        Platform.runLater(vBox::requestFocus);
        // Blocks here until the dialog closes; the rest of the constructor runs only afterwards.
        final Optional<ButtonType> result = dialog.showAndWait();

        // When a result is present, every user in the combo box is written to the database and the
        // layouts pane is updated so layout membership changes show.
        if (result.isPresent()) {
            for (User user : users.getItems()) {
                IPTVBoss.getDatabase().updateUser(user);
            }

            IPTVBoss.getLayoutsGUIPane().update();

        }
    }

    /**
     * The combo box gets a list backed by the source manager's users, so sorting it here also
     * reorders the source manager's list itself.
     */
    private void updateUserList() {
        users.setItems(FXCollections.observableList(FXCollections.observableList(IPTVBoss.getSourceManager().getUsers())));
        users.getItems().sort(SourceManager.userAlphabetizeComparator);
    }


    /**
     * User number 1 is never removed; any other user leaves the source manager's list and the
     * database, then the combo box is refilled and reset to its first entry.
     */
    private void removeUser(User user) {
        if (user.getUserNumber() != 1) {
            IPTVBoss.getSourceManager().getUsers().remove(user);
            IPTVBoss.getDatabase().removeUser(user);
            // Deferred with Platform.runLater so the combo box is updated on the JavaFX
            // application thread whichever thread runs the confirmed action.
            Platform.runLater(() -> {
                users.setItems(FXCollections.observableList(FXCollections.observableList(IPTVBoss.getSourceManager().getUsers())));
                users.getSelectionModel().clearSelection();
                users.getSelectionModel().select(0);
            });
        }
    }

    /**
     * Does nothing with no selected user; otherwise all three editors are copied even if only one
     * changed, the user is persisted and the list is re-sorted with the source manager's
     * comparator so a renamed user moves to its sorted place.
     */
    private void saveUser(User user) {
        if (user != null) {
            user.setUserName(name.getText());
            user.setEnabled(enabled.isSelected());
            user.setEmailAddress(emailAddress.getText());
            IPTVBoss.getDatabase().updateUser(user);
            updateUserList();
        }
    }


    /**
     * Rebuilds the credential table for the selected user and loads that user's values into the
     * editors; nothing changes when no user is selected.
     */
    private void updateTableView() {
        if (users.getSelectionModel().getSelectedItem() != null) {
            User user = users.getSelectionModel().getSelectedItem();
            // The wrapper is backed by the user's own credential list, so table edits land
            // directly in the User object.
            ObservableList<User.Credential> credentials = FXCollections.observableList(user.getCredentials());
            tableView.setItems(credentials);
            tableView.setEditable(true);

            TableColumn<User.Credential, String> SourceCol = new TableColumn<>("Source");
            // The source name is looked up by the credential's source id each time a cell value is
            // requested.
            SourceCol.setCellValueFactory(tc -> new ReadOnlyStringWrapper(IPTVBoss.getSourceManager().getSource(tc.getValue().getSourceId()).getName()));

            TableColumn<User.Credential, String> usernameCol = new TableColumn<>("Username");
            usernameCol.setCellValueFactory(new PropertyValueFactory<>("username"));
            usernameCol.setEditable(true);
            // Username and password cells are both CredentialCell, built with true for the
            // username column and false for the password column.
            usernameCol.setCellFactory(param -> new CredentialCell(true));

            // A commit writes the new text to the credential at the edited row; the database sees
            // it only when the user is next saved.
            usernameCol.setOnEditCommit(t -> t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setUsername(t.getNewValue()));

            TableColumn<User.Credential, String> passwordCol = new TableColumn<>("Password");
            passwordCol.setCellValueFactory(new PropertyValueFactory<>("password"));
            passwordCol.setEditable(true);
            passwordCol.setCellFactory(param -> new CredentialCell(false));
            passwordCol.setOnEditCommit(t -> t.getTableView().getItems().get(
                    t.getTablePosition().getRow()).setPassword(t.getNewValue()));

            TableColumn<User.Credential, Boolean> enabledCol = new TableColumn<>("Enabled");
            enabledCol.setCellValueFactory(new PropertyValueFactory<>("enabled"));
            enabledCol.setCellFactory(tc -> new CheckBoxTableCell<>());

            TableColumn<User.Credential, String> expiryCol = new TableColumn<>("Expiry");
            // Expiry is shown as the text Utils.convertDate produces from the stored value.
            expiryCol.setCellValueFactory(tc -> new ReadOnlyStringWrapper(Utils.convertDate(tc.getValue().getExpiry())));

            TableColumn<User.Credential, String> maxConsCol = new TableColumn<>("Max Connections");
            maxConsCol.setCellValueFactory(new PropertyValueFactory<>("maxConnections"));

            tableView.getColumns().setAll(SourceCol, usernameCol, passwordCol, enabledCol, expiryCol, maxConsCol);

            // The editors are filled after the table so a later saveUser writes back this user's
            // values rather than the previous user's.
            tableView.setPrefWidth(650);
            name.setText(user.getUserName());
            emailAddress.setText(user.getEmailAddress());
            enabled.setSelected(user.isEnabled());
            // Redraws the layout list so enabled styling follows the newly selected user.
            userLayouts.refresh();
            // Removal is disabled for user number 1, which is never removed.
            removeUser.setDisable(user.getUserNumber() == 1);
        }
    }
}
