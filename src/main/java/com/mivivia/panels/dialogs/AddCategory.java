/*
 * Asks for a category name in a modal dialog and, on OK, appends a new live Category to the given
 * list view unless a category with that name is already listed, ignoring case. The constructor
 * blocks in showAndWait, so the outcome is settled when it returns and getCategory can be read
 * right after construction.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.sources.Category;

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

public class AddCategory {

    /**
     * Set only when the constructor appended a new category; otherwise it stays null.
     */
    private Category category;

    public AddCategory(ListView<Category> categoriesList, int sourceId) {
        Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        // Any input on the dialog pane restarts the shared transition from its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("Add Category");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        Label projectNameLabel = new Label("Category Name:");
        TextField categoryName = new TextField();

        HBox addProject = new HBox(projectNameLabel, categoryName);
        addProject.setSpacing(10);
        addProject.setAlignment(Pos.CENTER_LEFT);

        VBox layoutNameBox = new VBox(addProject);

        VBox pane = new VBox(layoutNameBox);
        pane.setSpacing(25);

        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(pane);

        // Queued before showAndWait blocks, so the focus request runs once the dialog is on
        // screen.
        Platform.runLater(categoryName::requestFocus);
        Optional<ButtonType> result = dialog.showAndWait();

        if (result.isPresent() && result.get() == ButtonType.OK) {
            if (!categoryName.getText().isEmpty()) {
                String name = categoryName.getText();
                if (!name.isEmpty()) {
                    boolean exists = false;

                    // The loop variable shadows the field, so after the loop category means the
                    // field again. Matching ignores case: typing "news" next to an existing "News"
                    // adds nothing.
                    for (Category category : categoriesList.getItems()) {
                        if (category.getName().equalsIgnoreCase(name)) {
                            exists = true;
                            break;
                        }
                    }

                    if (!exists) {
                        // The list's current size is passed, e.g. 3 for a list of three, which is
                        // also the index the category takes when it is appended below.
                        category = (new Category(Category.Type.LIVE, name, name, name, "", true, categoriesList.getItems().size(), sourceId,
                                false, false, -200));
                        categoriesList.getItems().add(category);
                        categoriesList.refresh();
                    }
                }
            }
        }
    }

    /**
     * Null when the dialog was cancelled, the name was empty or the name was already listed.
     */
    public Category getCategory() {
        return category;
    }

}
