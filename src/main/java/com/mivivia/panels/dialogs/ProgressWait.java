/*
 * Runs a caller's Runnable on a background thread while a grey overlay with a title, a message
 * line and a spinner covers a pane. The menu bar stays disabled for the whole run. The instance
 * registers itself with the progress-wait handler so other code can update its message, title and
 * error name while the work runs. When the task ends, with or without an exception, the overlays
 * are removed, the menu bar is re-enabled and the handler's current instance is cleared.
 */
package com.mivivia.panels.dialogs;

import com.mivivia.IPTVBoss;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

public class ProgressWait {
    /**
     * Receives the full overlay with labels: the caller's pane if one was given, otherwise the
     * application layout.
     */
    private final StackPane mainContent;
    /**
     * Non-null only when the caller supplied a pane. The application layout then also gets a
     * spinner-only overlay.
     */
    private StackPane secondaryPane = null;
    private final String title;
    private String errorName;
    private Label label;
    private Label titleLabel;

    /**
     * Registration happens before the task starts, so code inside the runnable can already reach
     * this instance through the handler.
     */
    public ProgressWait(StackPane pane, Runnable runnable, String title, String errorName) {
        if (pane != null) {
            mainContent = pane;
            secondaryPane = IPTVBoss.getLayout();
        } else {
            mainContent =  IPTVBoss.getLayout();
        }
        this.title = title;
        this.errorName = errorName;
        IPTVBoss.getProgressWaitHandler().setCurrentProgresWait(this);
        startProgressTask(runnable);
    }

    private StackPane createProgressPane(Runnable runnable) {
        ProgressIndicator indicator = new ProgressIndicator();
        indicator.setMaxHeight(50);
        indicator.setMaxWidth(50);
        titleLabel = new Label(title);
        titleLabel.setFont(Font.font("Arial", FontWeight.BOLD, 24));
        titleLabel.setTextFill(Color.BLACK);
        label = new Label("");
        label.setFont(Font.font("Arial", FontWeight.BOLD, 24));
        label.setTextFill(Color.BLACK);
        VBox box = new VBox(titleLabel, label, indicator);
        box.setSpacing(10);
        box.setAlignment(Pos.CENTER);
        StackPane pane = new StackPane();
        pane.setAlignment(Pos.CENTER);
        pane.setStyle("-fx-background-color: rgba(160,160,160,0.7)");
        pane.getChildren().add(box);

        StackPane secondaryProgressPane = new StackPane();

        if (secondaryPane != null) {
            ProgressIndicator secondaryIndicator = new ProgressIndicator();
                secondaryIndicator.setMaxHeight(50);
                secondaryIndicator.setMaxWidth(50);
             secondaryProgressPane.setAlignment(Pos.CENTER);
             secondaryProgressPane.setStyle("-fx-background-color: rgba(160,160,160,0.7)");
             secondaryProgressPane.getChildren().add(secondaryIndicator);
        }

        // The runnable runs on the worker thread. Scene changes are posted with Platform.runLater
        // because nodes may only be changed on the FX thread.
        Task<Void> task = new Task<Void>() {
            @Override
            protected Void call() {
                runnable.run();
                Platform.runLater(() -> {
                    mainContent.getChildren().remove(pane);
                    if (secondaryPane != null) {
                        secondaryPane.getChildren().remove(secondaryProgressPane);
                    }
                    IPTVBoss.getProgressWaitHandler().setCurrentProgresWait(null);
                    IPTVBoss.getBossMenuBar().enable();
                });
                return null;
            }
        };
        // The failure handler runs on the FX thread and reads errorName at that moment, so a
        // setErrorName call made during the run takes effect. A Throwable that is not an Exception
        // is only printed.
        task.setOnFailed(evt -> {
            if (task.getException() instanceof Exception) {
                IPTVBoss.getErrorHandler().handleError(errorName, title, (Exception) task.getException());
            } else {
                System.out.println(task.getException().getMessage());
            }
            mainContent.getChildren().remove(pane);
            if (secondaryPane != null) {
                secondaryPane.getChildren().remove(secondaryProgressPane);
            }
            IPTVBoss.getBossMenuBar().enable();
            IPTVBoss.getProgressWaitHandler().setCurrentProgresWait(null);
        });
        // The secondary overlay is added right after the thread starts. The main overlay is added
        // by startProgressTask after this method returns. When the constructor runs on the FX
        // thread, both adds come before the posted removal can run.
        new Thread(task).start();
        if (secondaryPane != null) {
            secondaryPane.getChildren().add(secondaryProgressPane);
        }
        return pane;
    }

    private void startProgressTask(Runnable runnable) {
        // The menu bar is disabled before any work starts. Both the success and the failure path
        // enable it again.
        IPTVBoss.getBossMenuBar().disable();
        StackPane progress = createProgressPane(runnable);
        mainContent.getChildren().add(progress);
    }

    /**
     * Safe to call from the worker thread because the label update is posted to the FX thread. The
     * label exists as soon as the constructor returns.
     */
    public void setMessage(String message)  {
        Platform.runLater(() -> {
            label.setText(message);
        });
    }

    public void setTitle(String title) {
        Platform.runLater(() -> {
            titleLabel.setText(title);
        });
    }

    /**
     * The new name is applied on the FX thread, the same thread the failure handler reads it on.
     */
    public void setErrorName(String errorName) {
        Platform.runLater(() -> {
            this.errorName = errorName;
        });
    }
}
