/*
 * Opens a modal editor for one layout's EPG arrangement and saves the result to the database when
 * the user presses OK. Three list views (title, description, components to remove) get the same
 * drag, drop and right-click behaviour from setupListView. A palette of Text nodes, each wired by
 * setupComponent, starts a drag that carries a one-element ArrayList of EpgComponent under the
 * shared "EpgComponents" data format, and the drop handler reads that format back. The lists start
 * from the layout's stored sections, or from a fixed default when the title section is empty. On
 * OK the result converter copies all three lists into the layout, and the constructor then stores
 * it, returning only after the dialog closes.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.enums.EpgComponent;
import com.mivivia.epg.enums.EpgSections;
import com.mivivia.layouts.Layout;
import com.mivivia.panels.listcells.EpgComponentCell;

import java.util.ArrayList;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.input.InputEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public class EditEpgOverride {

    private final Layout layout;

    public EditEpgOverride(Layout layout) {
        this.layout = layout;

        Dialog<Layout> dialog = new Dialog<>();
        // The dialog gets an owner only when the import channel dialog exists; otherwise it opens
        // without an owner stage.
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }
        // The filter runs before child controls see the event, so every input of any type inside
        // the pane replays the shared IPTVBoss transition from its start.
        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());
        dialog.setTitle("EPG Layout Override");
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        StackPane mainContent = new StackPane();
        Label epgLayoutLabel = new Label("EPG LAYOUT OVERRIDE");
        HBox epgLayoutLabelBox = new HBox(epgLayoutLabel);
        epgLayoutLabelBox.setAlignment(Pos.CENTER);

        Label titleLabel = new Label("Title");
        ListView<EpgComponent> title = new ListView<>();
        // Each of the three lists gets identical drop, highlight and right-click removal handling.
        setupListView(title);
        VBox titleBox = new VBox(titleLabel, title);

        Label descriptionLabel = new Label("Description");
        ListView<EpgComponent> description = new ListView<>();
        setupListView(description);
        VBox descriptionBox = new VBox(descriptionLabel, description);

        Label toRemoveLabel = new Label("Remove Components");
        ListView<EpgComponent> toRemove = new ListView<>();
        setupListView(toRemove);
        VBox toRemoveBox = new VBox(toRemoveLabel, toRemove);

        HBox layoutEditor = new HBox(titleBox, descriptionBox, toRemoveBox);
        layoutEditor.setSpacing(10);
        layoutEditor.setAlignment(Pos.CENTER);

        // setupComponent turns the shown text back into a constant with EpgComponent.valueOf, so
        // each text must equal its constant's name.
        Text titleComp = new Text(EpgComponent.TITLE.toString()); setupComponent(titleComp);
        Text subtitle = new Text(EpgComponent.SUBTITLE.toString()); setupComponent(subtitle);
        Text subtitleSports = new Text(EpgComponent.SUBTITLE_SPORTS.toString()); setupComponent(subtitleSports);
        Text subtitleNonSports = new Text(EpgComponent.SUBTITLE_NONSPORTS.toString()); setupComponent(subtitleNonSports);
        Text descriptionComp = new Text(EpgComponent.DESCRIPTION.toString()); setupComponent(descriptionComp);
        Text category = new Text(EpgComponent.CATEGORY.toString()); setupComponent(category);
        Text newTag = new Text(EpgComponent.NEW_TAG.toString()); setupComponent(newTag);
        Text rating = new Text(EpgComponent.RATING.toString()); setupComponent(rating);
        Text credits = new Text(EpgComponent.CREDITS.toString()); setupComponent(credits);
        Text audio = new Text(EpgComponent.AUDIO.toString()); setupComponent(audio);
        Text episodeNum = new Text(EpgComponent.EPISODE_NUMBER.toString()); setupComponent(episodeNum);
        Text previously = new Text(EpgComponent.PREVIOUSLY_SHOWN.toString()); setupComponent(previously);
        Text date = new Text(EpgComponent.DATE.toString()); setupComponent(date);
        Text length = new Text(EpgComponent.LENGTH.toString()); setupComponent(length);
        Text video = new Text(EpgComponent.VIDEO.toString()); setupComponent(video);
        Text icon = new Text(EpgComponent.ICON.toString()); setupComponent(icon);
        Text language = new Text(EpgComponent.LANGUAGE.toString()); setupComponent(language);
        Text subtitles = new Text(EpgComponent.SUBTITLES_TYPE.toString()); setupComponent(subtitles);
        Text newline = new Text(EpgComponent.NEXT_LINE.toString()); setupComponent(newline);
        Text pipe = new Text(EpgComponent.PIPE.toString()); setupComponent(pipe);
        Text hyphen = new Text(EpgComponent.HYPHEN.toString()); setupComponent(hyphen);
        Text comma = new Text(EpgComponent.COMMA.toString()); setupComponent(comma);
        Text colon = new Text(EpgComponent.COLON.toString()); setupComponent(colon);
        Text semicolon = new Text(EpgComponent.SEMICOLON.toString()); setupComponent(semicolon);
        Text openbracket = new Text(EpgComponent.OPENBRACKET.toString()); setupComponent(openbracket);
        Text closebracket = new Text(EpgComponent.CLOSEBRACKET.toString()); setupComponent(closebracket);

        HBox componentList = new HBox(titleComp, subtitle, newTag, subtitleSports, subtitleNonSports, newline);
        componentList.setSpacing(20);
        componentList.setAlignment(Pos.CENTER);
        HBox componentList2 = new HBox(descriptionComp, category, rating, credits, video, audio, episodeNum);
        componentList2.setSpacing(20);
        componentList2.setAlignment(Pos.CENTER);
        HBox componentList3 = new HBox(previously, date, length, icon, language, subtitles);
        componentList3.setSpacing(20);
        componentList3.setAlignment(Pos.CENTER);
        HBox componentList4 = new HBox(pipe, hyphen, comma, colon, semicolon, openbracket, closebracket);
        componentList4.setSpacing(20);
        componentList4.setAlignment(Pos.CENTER);

        // Four rows of palette items, laid out only for display; dragging does not depend on which
        // row an item is in.
        VBox componentsListBox = new VBox(componentList, componentList2, componentList3, componentList4);
        componentsListBox.setSpacing(10);
        componentsListBox.setPadding(new Insets(10,10,10,10));

        // Only the title section decides the branch: an empty or null title list falls back to the
        // defaults even when the other two sections hold entries.
        if (layout.getComponents(EpgSections.TITLE) != null && !layout.getComponents(EpgSections.TITLE).isEmpty()) {
            // The list views wrap the lists returned by getComponents, and the OK handler reads
            // them back through getItems.
            title.setItems(FXCollections.observableList(layout.getComponents(EpgSections.TITLE)));
            description.setItems(FXCollections.observableList(layout.getComponents(EpgSections.DESCRIPTION)));
            toRemove.setItems(FXCollections.observableList(layout.getComponents(EpgSections.TO_REMOVE)));
        } else {
            // No stored override yet: start from the default arrangement
            ArrayList<EpgComponent> titleComponents = new ArrayList<>();
            titleComponents.add(EpgComponent.TITLE);
            titleComponents.add(EpgComponent.NEW_TAG);
            titleComponents.add(EpgComponent.NEXT_LINE);
            titleComponents.add(EpgComponent.SUBTITLE_SPORTS);

            ArrayList<EpgComponent> descriptionComponents = new ArrayList<>();
            descriptionComponents.add(EpgComponent.SUBTITLE_NONSPORTS);
            descriptionComponents.add(EpgComponent.NEXT_LINE);
            descriptionComponents.add(EpgComponent.DESCRIPTION);

            // The default leaves CATEGORY and all the punctuation components (pipe, hyphen, comma,
            // colon, semicolon, brackets) out of all three lists; they can still be dragged in
            // from the palette.
            ArrayList<EpgComponent> tRemove = new ArrayList<>();
            tRemove.add(EpgComponent.DATE);
            tRemove.add(EpgComponent.SUBTITLE);
            tRemove.add(EpgComponent.AUDIO);
            tRemove.add(EpgComponent.CREDITS);
            tRemove.add(EpgComponent.PREVIOUSLY_SHOWN);
            tRemove.add(EpgComponent.RATING);
            tRemove.add(EpgComponent.LANGUAGE);
            tRemove.add(EpgComponent.ICON);
            tRemove.add(EpgComponent.SUBTITLES_TYPE);
            tRemove.add(EpgComponent.LENGTH);
            tRemove.add(EpgComponent.VIDEO);
            tRemove.add(EpgComponent.EPISODE_NUMBER);

            title.setItems(FXCollections.observableList(titleComponents));
            description.setItems(FXCollections.observableList(descriptionComponents));
            toRemove.setItems(FXCollections.observableList(tRemove));
        }



        final VBox box = new VBox(epgLayoutLabelBox, layoutEditor, componentsListBox);
        box.setSpacing(10);


        mainContent.getChildren().add(box);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(mainContent);
        // Deferred with runLater so the focus request runs once the dialog is showing, and the
        // header label rather than a list starts out focused.
        Platform.runLater(epgLayoutLabel::requestFocus);

        // Any button other than OK, including closing the window, returns null, which showAndWait
        // reports as an empty Optional, so nothing is written.
        dialog.setResultConverter(dialogButton -> {
            if (dialogButton == ButtonType.OK) {
                // Each list's current items are copied into a new ArrayList, because a drop into
                // an empty list replaces the list view's item list with a different object.
                ArrayList<EpgComponent> titleOneArray = new ArrayList<EpgComponent>(title.getItems());
                ArrayList<EpgComponent> descriptionOneArray = new ArrayList<EpgComponent>(description.getItems());
                ArrayList<EpgComponent> toRemoveArray = new ArrayList<EpgComponent>(toRemove.getItems());

                layout.updateEpgLayout(EpgSections.TITLE, titleOneArray);
                layout.updateEpgLayout(EpgSections.DESCRIPTION, descriptionOneArray);
                layout.updateEpgLayout(EpgSections.TO_REMOVE, toRemoveArray);

                return layout;
            }
            return null;
        });

        // Blocks until the dialog closes; the database write below happens only for an OK result.
        Optional<Layout> result = dialog.showAndWait();
        result.ifPresent(updatedLayout -> {
            IPTVBoss.getDatabase().updateLayout(updatedLayout);
        });

    }

    /**
     * Makes a list view a drop target for palette components. A drop fills an empty list or adds
     * to a filled one, and a right-click removes the selected entry.
     */
    private void setupListView(ListView<EpgComponent> listView) {
        // EpgComponentCell renders every entry, including repeated NEXT_LINE entries.
        listView.setCellFactory(param -> new EpgComponentCell());

        listView.setMaxWidth(200);
        listView.setMaxHeight(275);

        // setupComponent looks up the same identifier, so the palette's drag content and these
        // handlers agree on the format.
        DataFormat epgComponents = DataFormat.lookupMimeType("EpgComponents");

        listView.setOnDragOver(event -> {
            // A move is accepted only into a list that is not the drag source, and only when the
            // drag carries components.
            if (event.getGestureSource() != listView
                    && event.getDragboard().getContent(epgComponents) != null) {
                event.acceptTransferModes(TransferMode.MOVE);
            }
            // Consumed whether or not the drag was accepted, so the event does not reach parent
            // nodes.
            event.consume();
        });

        // While a valid drag hovers over another list, it is dimmed to 0.3 opacity; the exit
        // handler below checks the same condition and restores it, so the two stay paired.
        listView.setOnDragEntered(event -> {
            if (event.getGestureSource() != listView
                    && event.getDragboard().getContent(epgComponents) != null) {
                listView.setOpacity(0.3);
            }
        });

        listView.setOnDragExited(event -> {
            if (event.getGestureSource() != listView && event.getDragboard().getContent(epgComponents) != null) {
                listView.setOpacity(1);
            }
        });

        // The drop handler merges the dragged components into this list and tells the source
        // whether the drop succeeded.
        listView.setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            boolean success = false;
            // A drop without component data leaves the list untouched and reports the drop as not
            // completed.
            if (db.getContent(epgComponents) != null) {
                ObservableList<EpgComponent> items = listView.getItems();
                ArrayList<EpgComponent> compsToAdd;
                try {
                    // Unchecked cast of the dragboard content; if it fails, the error handler
                    // reports it and the handler returns without calling setDropCompleted.
                    compsToAdd = (ArrayList<EpgComponent>) db.getContent(epgComponents);
                } catch (Exception e) {
                    IPTVBoss.getErrorHandler().handleError("Group List Error", "An Error Occured in a Drag Event", e);
                    return;
                }

                // An empty list takes the dragged list as its new items, for example dropping
                // TITLE gives [TITLE]. A filled list appends each component not already present,
                // except NEXT_LINE, which may repeat: [TITLE, NEXT_LINE] plus NEXT_LINE becomes
                // [TITLE, NEXT_LINE, NEXT_LINE], while a second TITLE changes nothing but still
                // counts as success.
                if (items.isEmpty()) {
                    listView.setItems(FXCollections.observableList(compsToAdd));
                } else {
                    for (EpgComponent comp : compsToAdd) {
                        if (!listView.getItems().contains(comp) || comp.equals(EpgComponent.NEXT_LINE)) {
                            listView.getItems().add(comp);
                        }
                    }
                }
                listView.refresh();
                listView.getSelectionModel().clearSelection();
                success = true;
            }
            event.setDropCompleted(success);
        });

        // Consumes the drag-done event without changing any items.
        listView.setOnDragDone(event -> {
            event.consume();
        });

        // Right-click removes the selected entry, not the one under the pointer; with no selection
        // the index is -1 and nothing is removed.
        listView.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.SECONDARY)) {
                event.consume();
                int index = listView.getSelectionModel().getSelectedIndex();
                if (index >= 0) {
                    listView.getItems().remove(index);
                }
                listView.refresh();
                listView.getSelectionModel().clearSelection();
            }
        });
    }

    /**
     * The id sets the CSS style of the palette item, and the drag handler turns the item into drag
     * content that any of the list views can accept.
     */
    private void setupComponent(Text title) {
        title.setId("defaulttext");
        DataFormat epgComponents = DataFormat.lookupMimeType("EpgComponents");
        DataFormat listView = DataFormat.lookupMimeType("ListView");

        title.setOnDragDetected(event -> {
            ArrayList<EpgComponent> compsToMove = new ArrayList<>();
            // valueOf throws IllegalArgumentException if the text is not exactly a constant's
            // name.
            compsToMove.add(EpgComponent.valueOf(title.getText()));
            Dragboard dragboard = title.startDragAndDrop(TransferMode.MOVE);
            ClipboardContent content = new ClipboardContent();
            content.put(epgComponents, compsToMove);
            // A second entry holds the Text node's toString under the "ListView" format; the drop
            // handlers in this class read only the "EpgComponents" entry.
            content.put(listView, title.toString());
            dragboard.setContent(content);
        });


    }

}
