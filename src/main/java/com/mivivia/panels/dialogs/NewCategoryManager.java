/*
 * Builds and shows a dialog that sets, per layout, which sources are in its new-source-category
 * list: a combo box picks the layout and a multi-select list shows every source, styled by whether
 * its id is in that layout's list. Changing the layout only redraws the source list, while
 * right-clicking toggles each selected source's id in the layout's list and persists the layout
 * immediately. The constructor blocks in showAndWait until the dialog closes and does nothing with
 * the result. A helper pairs each user with whether a given layout enables them, as LayoutUser
 * records.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.layouts.Layout;
import com.mivivia.sources.Source;
import com.mivivia.sources.User;

import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class NewCategoryManager {

    /**
     * Layout whose new-source-category list the source list reads and edits.
     */
    private final ComboBox<Layout> selectedLayout;
    private final ListView<Source> sourceListView;


    public NewCategoryManager(Layout selectedLay) {
        selectedLayout = new ComboBox<>();

        final Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Manage New Categories From Sources");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label SourceLabel = new Label("Layout");
        selectedLayout.setPrefWidth(155);
        selectedLayout.setItems(FXCollections.observableList(IPTVBoss.getLayoutManager().getLayouts()));
        // Preselects the layout passed in, or the first layout when null is passed.
        if (selectedLayout.getSelectionModel() != null) {
            if (selectedLay != null) {
                selectedLayout.getSelectionModel().select(selectedLay);
            } else {
                selectedLayout.getSelectionModel().select(0);
            }
        }

        final VBox layoutBox = new VBox(SourceLabel, selectedLayout);

        final Label usersLabel = new Label("Sources");
        sourceListView = new ListView<>();
        sourceListView.setItems(FXCollections.observableList(IPTVBoss.getSourceManager().getSources()));
        sourceListView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);


        sourceListView.setCellFactory(param -> new ListCell<Source>() {
            @Override
            public void updateItem(Source item, boolean empty) {
                super.updateItem(item, empty);
                this.setFont(Font.font(Font.getDefault().toString(), FontWeight.BOLD, Font.getDefault().getSize()));
                if (item != null) {
                    setText(item.getName());
                    Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
                    // Enabled styling applies when the chosen layout's list holds the source id,
                    // e.g. source 4 with list [2, 4].
                    if (layout != null && layout.getNewSourceCategories().contains(item.getSourceId())) {
                        setId("enabledcategorytext");
                    } else {
                        setId("disabledcategorytext");
                    }
                } else {
                    setText("");
                }
            }
        });

        // Re-renders the cells so styling follows the newly chosen layout.
        selectedLayout.setOnAction(event -> {
            sourceListView.refresh();
        });

        // Right-click toggles new categories for the selected sources in the chosen layout
        sourceListView.setOnMouseClicked(click -> {
            if (click.getButton().equals(MouseButton.SECONDARY)) {
                click.consume();
                // Each selected source is toggled on its own, so a mixed selection flips both
                // ways, e.g. sources 2 and 5 with list [2] leaves [5].
                ObservableList<Source> sources = sourceListView.getSelectionModel().getSelectedItems();
                if (sources != null) {
                    Layout layout = selectedLayout.getSelectionModel().getSelectedItem();
                    if (layout != null) {
                        for (Source source : sources) {
                            if (layout.getNewSourceCategories().contains(source.getSourceId())) {
                                // Integer.valueOf makes this remove(Object) rather than
                                // remove(int), so the id is not taken as a list position.
                                layout.getNewSourceCategories().remove(Integer.valueOf(source.getSourceId()));
                            } else {
                                layout.getNewSourceCategories().add(source.getSourceId());
                            }
                        }
                        // One database update after the loop persists all the toggles together.
                        IPTVBoss.getDatabase().updateLayout(layout);
                        sourceListView.refresh();
                    }
                }
            }
        });

        final VBox vBox = new VBox(usersLabel, sourceListView);

        VBox content = new VBox(layoutBox, vBox);

        content.setSpacing(15);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK);
        dialog.getDialogPane().setContent(content);
        Platform.runLater(vBox::requestFocus);
        final Optional<ButtonType> result = dialog.showAndWait();

        // The result is ignored because changes were already saved on each right-click.
        if (result.isPresent()) {
        }
    }

    /**
     * Builds one LayoutUser per source-manager user, enabled when that user's number appears in
     * the layout's enabled-users array; e.g. users 1 and 2 with array [2] give (1, false) and (2,
     * true).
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
     * Holds a user's number and name with an enabled flag for one layout; only the flag can change
     * after construction.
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
