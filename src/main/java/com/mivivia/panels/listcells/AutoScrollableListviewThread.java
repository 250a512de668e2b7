/*
 * Runs as a daemon thread that, after a 300 ms start delay, nudges a list view's vertical scroll
 * bar every 50 ms in the current scroll mode. scrollUp, scrollDown and stopScrolling set the mode
 * from other threads, and each scroll step is posted to the FX thread with runLater. Once
 * stopScrolling has ended the run loop, setting running again does not restart it.
 */
package com.mivivia.panels.listcells;

import com.mivivia.IPTVBoss;

import javafx.application.Platform;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollBar;

public class AutoScrollableListviewThread extends Thread {

    public enum ScrollMode {
        UP, DOWN, NONE
    }

    /**
     * Volatile so that a stop requested from another thread is seen by the loop.
     */
    private volatile boolean running;
    private ScrollMode scrollMode;

    private final ScrollBar verticalScrollBar;
    private final ListView listView;

    public AutoScrollableListviewThread(ListView listView) {
        super();
        this.running = true;
        this.scrollMode = ScrollMode.NONE;
        setDaemon(true);
        this.listView = listView;
        // The lookup finds the scroll bar only once the list view's skin exists; when it returns
        // null, every tick does nothing.
        verticalScrollBar = (ScrollBar) listView.lookup(".scroll-bar:vertical");

    }

    public void run() {

        try {
            sleep(300);
        } catch (InterruptedException e) {
            IPTVBoss.getErrorHandler().handleError("AUTOSCROLL ERROR", "An Autoscroll Error Occured", e);
        }

        while (running) {
            Platform.runLater(() -> {
                if (verticalScrollBar != null && scrollMode == ScrollMode.UP) {
                    // Each tick moves the value by 2 divided by the item count, so 100 items give
                    // 0.02 per tick; upward scrolling stops when the step would take the value
                    // below 0.
                    if (verticalScrollBar.getValue() - (2.0 / listView.getItems().size()) < 0) {
                        return;
                    }
                    verticalScrollBar.setValue(verticalScrollBar.getValue() - (2.0 / listView.getItems().size()));
                } else if (verticalScrollBar != null && scrollMode == ScrollMode.DOWN) {
                    verticalScrollBar.setValue(verticalScrollBar.getValue() + (2.0 / listView.getItems().size()));
                }
            });
            try {
                sleep(50);
            } catch (InterruptedException e) {
                IPTVBoss.getErrorHandler().handleError("AUTOSCROLL ERROR", "An Autoscroll Error Occured", e);
            }
        }
    }

    public void scrollUp() {
        scrollMode = ScrollMode.UP;
        running = true;
    }

    public void scrollDown() {
        scrollMode = ScrollMode.DOWN;
        running = true;
    }

    /**
     * The loop exits after its current 50 ms sleep.
     */
    public void stopScrolling() {
        running = false;
        scrollMode = ScrollMode.NONE;
    }
}
