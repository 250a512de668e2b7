package com.mivivia.utils;

import com.mivivia.IPTVBoss;

import java.util.Objects;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * The window shown while the program loads: its icon and the current loading message.
 */
public class SplashScreen {

    private final Label message = new Label("Loading...");

    /**
     * Shows the splash on the stage. When the task succeeds the splash closes and onLoaded runs on
     * the FX thread; when it fails the splash closes and the failure is reported.
     */
    public void showSplash(Stage stage, Task<Void> task, Runnable onLoaded) {
        Image icon = new Image(Objects.requireNonNull(IPTVBoss.class.getResourceAsStream("icon.png")));
        ImageView iconView = new ImageView(icon);
        iconView.setFitWidth(128);
        iconView.setPreserveRatio(true);
        VBox content = new VBox(15, iconView, message);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(20));
        Scene scene = new Scene(content, 420, 240);
        scene.getStylesheets().add(IPTVBoss.getStyleSheet());
        stage.initStyle(StageStyle.UNDECORATED);
        stage.getIcons().add(icon);
        stage.setScene(scene);
        task.setOnSucceeded(e -> {
            stage.close();
            onLoaded.run();
        });
        task.setOnFailed(e -> {
            stage.close();
            Throwable failure = task.getException();
            IPTVBoss.getErrorHandler().handleError("Loading Error", "IPTVBoss failed to load",
                    failure instanceof Exception ? (Exception) failure : new Exception(failure));
        });
        stage.show();
    }

    /**
     * May be called from any thread; the text changes on the FX thread.
     */
    public void setText(String text) {
        Platform.runLater(() -> message.setText(text));
    }
}
