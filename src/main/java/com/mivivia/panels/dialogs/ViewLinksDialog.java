/*
 * Shows, for one layout at a time, the M3U and EPG download links with copy buttons. The user
 * switches layouts in a combo box, and when more than one user exists they can pick a user whose
 * personal M3U links replace the layout-level ones. The constructor fills the layout list, selects
 * the requested layout or the first one, builds content once through updateContent and blocks in
 * showAndWait. Each layout change rebuilds the whole content pane around the same layoutBox. Each
 * user change goes through updateLinks, which rewrites the text fields and copy handlers taken
 * from the latest rebuild.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.sources.User;
import com.mivivia.utils.Utils;

import java.util.Comparator;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ViewLinksDialog {
    /**
     * These fields stay null until a rebuild shows the user picker, and each such rebuild replaces
     * them with the controls now displayed.
     */
    private TextField m3uLink = null;
    private TextField tinym3uLink = null;
    private Button m3uLinkButton = null;
    private Button tinyM3uLinkButton = null;
    private ComboBox<User> users = null;
    private final ComboBox<Layout> selectedLayout;
    private final VBox layoutBox;
    /**
     * Created at field initialization, before the constructor body runs, so updateContent can set
     * its content during construction.
     */
    Dialog<ButtonType> dialog = new Dialog<>();

    public ViewLinksDialog(Layout toOpen) {
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Download Links");

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label layoutLabel = new Label("LAYOUT");
        selectedLayout = new ComboBox<>();
        selectedLayout.setPrefWidth(155);
        // The rebuild is queued with runLater, so it runs on the FX thread after the current
        // selection event has finished.
        selectedLayout.setOnAction(event -> Platform.runLater(this::updateContent));
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        // A null toOpen falls back to index 0. With an empty layout list nothing is selected, and
        // updateContent leaves the pane without content.
        if (toOpen != null) {
            selectedLayout.getSelectionModel().select(toOpen);
        } else {
            selectedLayout.getSelectionModel().select(0);
        }
        // layoutBox is created once and placed in every rebuilt pane. JavaFX moves a node to its
        // new parent, so it never appears twice.
        layoutBox = new VBox(layoutLabel, selectedLayout);
        updateContent();
        Platform.runLater(selectedLayout::requestFocus);
        dialog.showAndWait();
    }

    private void updateContent() {
        if (selectedLayout.getSelectionModel().getSelectedItem() != null) {
            Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
            Label m3uLinkLabel = new Label("M3U LINKS");
            HBox dbM3uBox = Utils.getLinkBox("Cloud Provider Link: ", layout.getM3ULink());
            HBox tinyM3uBox = Utils.getLinkBox("Tinyurl Link: ", layout.getTinyURLM3ULink());
            VBox m3uLinks;
            // The user picker appears only when the source manager holds more than one user
            // overall. The combo lists just this layout's enabled users, ordered by user number.
            if (IPTVBoss.getSourceManager().getUsers().size() > 1) {
                Label epgLinkLabel = new Label("USER");
                HBox dbEpgBox = new HBox(epgLinkLabel);
                users = new ComboBox<>();
                users.setMinWidth(150);
                users.setMaxWidth(150);
                VBox usersBox = new VBox(dbEpgBox, users);
                users.setItems(FXCollections.observableList(FXCollections.observableList(layout.getEnabledUsers())));
                users.getItems().sort(Comparator.comparingInt(User::getUserNumber));
                users.setOnAction(event -> updateLinks(layout));
                VBox epgLinks = new VBox(m3uLinkLabel, dbM3uBox, tinyM3uBox);
                epgLinks.setSpacing(5);
                m3uLinks = new VBox(usersBox, epgLinks);
                m3uLinks.setSpacing(25);
                // The text field and copy button are pulled out of the HBoxes built by getLinkBox
                // so their contents can be swapped per user.
                m3uLink = getTextFeildFromHBox(dbM3uBox);
                tinym3uLink = getTextFeildFromHBox(tinyM3uBox);
                m3uLinkButton = getButtonFromHBox(dbM3uBox);
                tinyM3uLinkButton = getButtonFromHBox(tinyM3uBox);
                // Selecting the first user fills the fields at once. If the layout has no enabled
                // users, nothing is selected and the layout-level links remain.
                users.getSelectionModel().select(0);
                User user = users.getSelectionModel().getSelectedItem();
                if (user != null) {
                    m3uLink.setText(user.getM3uLink(layout));
                    tinym3uLink.setText(user.getTinyM3uLink(layout));
                    m3uLinkButton.setOnAction(e -> Utils.copyToClipboard(user.getM3uLink(layout)));
                    tinyM3uLinkButton.setOnAction(e -> Utils.copyToClipboard(user.getTinyM3uLink(layout)));
                }
            } else {
                m3uLinks = new VBox(m3uLinkLabel, dbM3uBox, tinyM3uBox);
                m3uLinks.setSpacing(5);
            }

            Label epgLinkLabel = new Label("EPG XML LINKS");
            HBox dbEpgBox = Utils.getLinkBox("Cloud Provider Link: ", layout.getEPGLink());
            HBox tinyEpgBox = Utils.getLinkBox("Tinyurl Link: ", layout.getTinyURLEPGLink());
            VBox epgLinks = new VBox(epgLinkLabel, dbEpgBox, tinyEpgBox);
            epgLinks.setSpacing(5);

            VBox epgGZLinks = null;
            // The GZ section is added only for layouts that upload a zipped EPG.
            if (layout.isUploadZippedEPG()) {
                Label epgGZLinkLabel = new Label("EPG GZ LINKS");
                HBox dbGZEpgBox = Utils.getLinkBox("Cloud Provider Link: ", layout.getEPGGZLink());
                HBox tinyGZEpgBox = Utils.getLinkBox("Tinyurl Link: ", layout.getTinyURLEPGGZLink());
                epgGZLinks = new VBox(epgGZLinkLabel, dbGZEpgBox, tinyGZEpgBox);
                epgGZLinks.setSpacing(5);
            }
            VBox content;
            if (epgGZLinks != null) {
                content = new VBox(m3uLinks, epgLinks, epgGZLinks);
            } else {
                content = new VBox(m3uLinks, epgLinks);
            }

            content.setSpacing(25);
            VBox pane = new VBox(layoutBox, content);
            pane.setSpacing(25);
            dialog.getDialogPane().setContent(pane);
            Platform.runLater(layoutBox::requestFocus);
        }
    }

    /**
     * Runs when the user combo changes. The layout is the one captured when that combo was built,
     * and a null selection leaves the fields as they are.
     */
    private void updateLinks(Layout layout) {
        User user = users.getSelectionModel().getSelectedItem();
        if (user != null) {
            m3uLink.setText(user.getM3uLink(layout));
            tinym3uLink.setText(user.getTinyM3uLink(layout));
            m3uLinkButton.setOnAction(e -> Utils.copyToClipboard(user.getM3uLink(layout)));
            tinyM3uLinkButton.setOnAction(e -> Utils.copyToClipboard(user.getTinyM3uLink(layout)));
        }
    }

    /**
     * Returns the first TextField among the box's children in order, or null when there is none.
     */
    private TextField getTextFeildFromHBox(HBox dbM3uBox) {
        for (Node node : dbM3uBox.getChildren()) {
            if (node instanceof TextField) {
                return (TextField) node;
            }
        }
        return null;
    }

    /**
     * Returns the first Button among the box's children in order, or null when there is none.
     */
    private Button getButtonFromHBox(HBox dbM3uBox) {
        for (Node node : dbM3uBox.getChildren()) {
            if (node instanceof Button) {
                return (Button) node;
            }
        }
        return null;
    }
}
