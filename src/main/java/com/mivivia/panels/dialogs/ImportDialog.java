/*
 * Keeps one always-on-top import window, owned by the main stage, and swaps its two scenes in
 * place. Each switch records the window's current size and reapplies it after the new scene is
 * set, and show() reapplies the last recorded size. The window opens as soon as it is built,
 * starting on the source scene.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;

import javafx.application.Platform;
import javafx.stage.Stage;

public class ImportDialog {
    private final Stage importStage;
    private final ImportFromSourceScene importFromSourceScene;
    private final ImportFromLayoutScene importFromLayoutScene;
    /**
     * Zero means no size has been recorded yet, so show() leaves the window at its own size.
     */
    private double height = 0;
    private double width = 0;

    public ImportDialog() {
        importStage = new Stage();
        importStage.initOwner(IPTVBoss.getStage());
        importStage.setTitle("Import Channels");
        importStage.setMinWidth(600);
        importStage.setMinHeight(400);
        importStage.setResizable(true);
        importStage.setAlwaysOnTop(true);

        importFromSourceScene = new ImportFromSourceScene(importStage);
        importFromLayoutScene = new ImportFromLayoutScene (importStage);

        importStage.setScene(importFromSourceScene.getScene());

        importStage.sizeToScene();
        importStage.show();
    }

    public void show() {
        importStage.show();

        if (height != 0 && width != 0) {
            // Deferred so the recorded size is applied after the window has been shown.
            Platform.runLater(() -> {
                importStage.setHeight(height);
                importStage.setWidth(width);
            });
        }
    }

    public ImportFromSourceScene getImporrtFromSourceScene () {
        return importFromSourceScene;
    }

    public void switchToLayoutScene () {
        height = importStage.getHeight();
        width = importStage.getWidth();

        importStage.setScene(importFromLayoutScene.getScene());

        // Setting a new scene can change the window's size, so the saved size is reapplied after
        // the switch has been processed.
        Platform.runLater(() -> {
            importStage.setHeight(height);
            importStage.setWidth(width);
        });
    }

    public void switchToSourceScene() {
        height = importStage.getHeight();
        width = importStage.getWidth();

        importStage.setScene(importFromSourceScene.getScene());

        Platform.runLater(() -> {
            importStage.setHeight(height);
            importStage.setWidth(width);
        });
    }

    public Stage getStage() {
        return importStage;
    }

    public ImportFromLayoutScene getImportFromLayoutScene() { return importFromLayoutScene; }

}
