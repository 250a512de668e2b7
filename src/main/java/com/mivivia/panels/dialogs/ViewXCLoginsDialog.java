/*
 * Shows a modal dialog listing the enabled users of one layout, and copies a row's login details
 * to the system clipboard when the row is clicked. The table columns are username, password plus
 * layout id, earliest expiry and highest connection limit. The constructor fills the layout combo
 * box, selects the given layout or the first one, builds the table through updateContent and then
 * blocks in showAndWait until the dialog closes. Each later selection change reruns updateContent,
 * which builds a new table and pane but reuses the layoutBox and copied nodes held in fields.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.sources.User;
import com.mivivia.utils.Utils;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayList;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.util.Duration;

public class ViewXCLoginsDialog {

    Dialog<ButtonType> dialog = new Dialog<>();
    private final ComboBox<Layout> selectedLayout;
    private final Text copied;
    /**
     * Built once in the constructor and placed into every pane that updateContent builds, so the
     * combo box and its selection survive each rebuild.
     */
    private final VBox layoutBox;



    public ViewXCLoginsDialog(Layout toOpen) {

        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("XC Logins");

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);

        Label layoutLabel = new Label("LAYOUT");
        selectedLayout = new ComboBox<>();
        selectedLayout.setPrefWidth(155);
        // The rebuild is deferred with runLater so it runs after the selection change has been
        // fully processed.
        selectedLayout.setOnAction(event -> Platform.runLater(this::updateContent));
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        if (toOpen != null) {
            selectedLayout.getSelectionModel().select(toOpen);
        } else {
            // With an empty layout list select(0) selects nothing, so updateContent leaves the
            // dialog without content.
            selectedLayout.getSelectionModel().select(0);
        }
        layoutBox = new VBox(layoutLabel, selectedLayout);

        // The notice must exist before updateContent runs, because each rebuilt table box contains
        // it and row clicks show and hide it.
        copied = new Text();
        copied.setFill(Color.DARKBLUE);
        copied.setText("User Info Copied to Clipboard");
        copied.setVisible(false);
        updateContent();

        Platform.runLater(selectedLayout::requestFocus);

        dialog.showAndWait();
    }

    /**
     * Builds a new table of the selected layout's enabled users and replaces the dialog content;
     * when no layout is selected it does nothing, leaving any earlier content in place.
     */
    private void updateContent() {
        if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
            ArrayList<User> users = selectedLayout.getSelectionModel().getSelectedItem().getEnabledUsers();

            TableView<User> tableView = new TableView<>();
            tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
            tableView.setPrefHeight(250);
            tableView.setPrefWidth(500);

            TableColumn<User, String> usernameCol = new TableColumn<>("Username");
            usernameCol.setCellValueFactory(new PropertyValueFactory<>("userName"));
            usernameCol.setEditable(false);

            TableColumn<User, String> passwordCol = new TableColumn<>("Password");
            // Shows the stored password followed by the layout id, the same value a row click
            // copies; with password abc and layout id 7 the cell reads abc7.
            passwordCol.setCellValueFactory(tc -> new ReadOnlyStringWrapper(tc.getValue().getPassword() + selectedLayout.getSelectionModel().getSelectedItem().getLayoutId()));
            passwordCol.setEditable(false);

            TableColumn<User, String> expiryCol = new TableColumn<>("Expiry");
            expiryCol.setCellValueFactory(tc -> new ReadOnlyStringWrapper(getExpiry(tc.getValue())));
            TableColumn<User, String> maxConnsCol = new TableColumn<>("Max Connections");
            maxConnsCol.setCellValueFactory(tc -> new ReadOnlyStringWrapper(getMaxConnections(tc.getValue())));

            tableView.getItems().addAll(users);

            tableView.getColumns().add(usernameCol);
            tableView.getColumns().add(passwordCol);
            tableView.getColumns().add(expiryCol);
            tableView.getColumns().add(maxConnsCol);

            tableView.setRowFactory(tv -> {
                TableRow<User> row = new TableRow<>();
                row.setOnMouseClicked(event -> {
                    // Only primary-button clicks on rows that hold a user copy anything; empty
                    // filler rows have no item.
                    if (!row.isEmpty() && event.getButton()== MouseButton.PRIMARY) {
                        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
                        // The copied text has three lines: the URL built from server address, port
                        // and a trailing slash, then the username, then the password with the
                        // layout id appended.
                        String url = "URL: " + IPTVBoss.getConfig().getServerUrl() + ":" + IPTVBoss.getConfig().getServerPort() + "/";
                        String username = "Username: " + row.getItem().getUserName();
                        String password = "Password: " + row.getItem().getPassword() + selectedLayout.getSelectionModel().getSelectedItem().getLayoutId();
                        StringSelection stringSelection = new StringSelection(url + "\n" + username + "\n" + password);
                        clipboard.setContents(stringSelection, null);
                        copied.setVisible(true);
                        // Each click starts its own 1.5 second timeline, so after quick repeated
                        // clicks the first timeline to finish hides the notice.
                        Timeline timeline = new Timeline(new KeyFrame(
                                Duration.millis(1500),
                                ae -> copied.setVisible(false)));
                        timeline.play();
                    }
                });
                return row ;
            });
            // Adding the shared copied Text to this new box detaches it from the previous box,
            // since a JavaFX node has only one parent.
            VBox tableBox = new VBox(tableView, copied);
            tableBox.setAlignment(Pos.CENTER);
            tableBox.setSpacing(3);
            VBox pane = new VBox(layoutBox, tableBox);
            pane.setSpacing(25);
            dialog.getDialogPane().setContent(pane);
            dialog.getDialogPane().setPrefWidth(tableView.getPrefWidth());
            Platform.runLater(layoutBox::requestFocus);
        }
    }

    /**
     * Returns the earliest nonzero credential expiry formatted by Utils.convertDate, or Unknown
     * when there are no credentials or every expiry is 0. Zero counts as unknown: for expiries 0,
     * 300, 200 the first leaves min at 0, the second sets it to 300 and the third lowers it to
     * 200.
     */
    private String getExpiry(User user) {
        long min = 0;
        for (User.Credential credential : user.getCredentials()) {
            if (min == 0) {
                min = credential.getExpiry();
            } else if (credential.getExpiry() != 0 && credential.getExpiry() < min) {
                min = credential.getExpiry();
            }
        }
        if (min == 0) {
            return "Unknown";
        } else {
            return Utils.convertDate(min);
        }
    }

    /**
     * Returns the largest connection limit among the credentials as text, skipping values equal to
     * unknown in any letter case and values that fail to parse; for 2, unknown and 5 it returns 5,
     * and when nothing above zero is found it returns Unknown.
     */
    private String getMaxConnections(User user) {
        int max = 0;
        for (User.Credential credential : user.getCredentials()) {
            if (!credential.getMaxConnections().equalsIgnoreCase("unknown")) {
                try {
                    int cons = Integer.parseInt(credential.getMaxConnections());
                    if (cons > max) {
                        max = cons;
                    }
                } catch (NumberFormatException ignored) {}
            }
        }
        if (max == 0) {
            return "Unknown";
        } else {
            return "" + max;
        }
    }
}
