/*
 * Shows a list of checkboxes, one for each EPG source except the one named "NO EPG" (compared
 * without case), each set from the source's current search inclusion. The select-all box sets
 * every checkbox to its own state. On OK each checkbox's state is written back to the source whose
 * name matches its label, and Cancel changes nothing.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;
import com.mivivia.epg.EpgSource;

import java.util.ArrayList;
import java.util.Optional;

import javafx.collections.FXCollections;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.InputEvent;
import javafx.scene.layout.VBox;

public class EpgSettings {

    public EpgSettings() {


        Dialog<ButtonType> dialog = new Dialog<>();
        if (IPTVBoss.getBossMenuBar().getImportChannelDialog() != null) {
            dialog.initOwner(IPTVBoss.getBossMenuBar().getImportChannelDialog().getStage());
        }

        dialog.getDialogPane().addEventFilter(InputEvent.ANY, evt -> IPTVBoss.getTransition().playFromStart());

        dialog.setTitle("EPG Search Options");
        dialog.setResizable(true);
        dialog.getDialogPane().getStylesheets().add(IPTVBoss.getStyleSheet());

        
        Label epgLabel = new Label("EPGs to Include in Search:");
        
        ArrayList<CheckBox> epgs = new ArrayList<>();

        
        for (EpgSource source : IPTVBoss.getEpgManger().getEpgSources()) {
            if (!source.getName().equalsIgnoreCase("NO EPG")) {
                CheckBox box = new CheckBox(source.getName());
                box.setSelected(source.isIncludedInSearch());
                epgs.add(box);
            }
        }

        // Starts unchecked whatever the sources' current state, so the first click always selects
        // everything.
        CheckBox selectEPGs = new CheckBox("SELECT ALL");
        
        ListView<CheckBox> checkboxes = new ListView<>(FXCollections.observableList(epgs));

        VBox content = new VBox(selectEPGs, checkboxes);
        content.setSpacing(15.0);

        selectEPGs.setOnAction(e-> {
            if (selectEPGs.isSelected()) {
                for (CheckBox box : epgs) {
                    box.setSelected(true);
                }
            } else {
                for (CheckBox box : epgs) {
                    box.setSelected(false);
                }
            }
        });


        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().setContent(content);

        Optional<ButtonType> result = dialog.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            for (CheckBox box : epgs) {
                // Sources are found again by the checkbox label, so this depends on
                // getSourceByName returning the source whose name that checkbox shows.
                EpgSource source = IPTVBoss.getEpgManger().getSourceByName(box.getText());
                source.setIncludeInSearch(box.isSelected());
            }
        }

    }

}
