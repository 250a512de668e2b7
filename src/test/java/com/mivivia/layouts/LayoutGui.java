package com.mivivia.layouts;

import com.mivivia.IPTVBoss;
import com.mivivia.TestSupport;
import com.mivivia.epg.EpgManager;
import com.mivivia.panels.Theme;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Supplier;

import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.Toolkit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Window;

/**
 * Runs the program's main window headless (Monocle) on a booted temporary working directory, and
 * answers the modal dialogs its handlers open, the way a user would.
 */
final class LayoutGui {

    private LayoutGui() {
    }

    /** The drag formats, registered as the GUI start does; JavaFX keeps registered formats weakly. */
    private static final List<DataFormat> DRAG_FORMATS = new ArrayList<>();

    /** Builds the main window as the GUI start does, and closes the free-user advertisement. */
    static void start() throws Exception {
        for (String format : List.of("Channels", "LayoutChannels", "LayoutGroups", "Categories", "Epgs", "EpgComponents", "ListView",
                "Projects", "SourceImports", "CategoryImports", "ChannelImports", "LayoutImports", "LayoutGroupImports", "LayoutChannelImports")) {
            if (DataFormat.lookupMimeType(format) == null) {
                DRAG_FORMATS.add(new DataFormat(format));
            }
        }
        Field theme = IPTVBoss.class.getDeclaredField("theme");
        theme.setAccessible(true);
        theme.set(null, Theme.LIGHT);
        IPTVBoss.setStyleSheet(Theme.LIGHT);
        Method show = IPTVBoss.class.getDeclaredMethod("showMainStage");
        show.setAccessible(true);
        IPTVBoss app = new IPTVBoss();
        answer(() -> invoke(show, app), pane -> click(pane, ButtonType.OK));
    }

    /** Builds the managers again and runs the start-up load on the same database: a restart. */
    static void restart() throws Exception {
        Field epgManager = IPTVBoss.class.getDeclaredField("epgManager");
        epgManager.setAccessible(true);
        epgManager.set(null, new EpgManager());
        Method load = IPTVBoss.class.getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(null);
    }

    /** Runs the action on the JavaFX thread; the first dialog it opens gets the reply. */
    static void answer(Runnable action, Consumer<DialogPane> reply) throws Exception {
        TestSupport.waitForFx();
        CompletableFuture<Void> done = CompletableFuture.runAsync(action, Platform::runLater);
        DialogPane pane = null;
        for (int i = 0; i < 400 && pane == null; i++) {
            Thread.sleep(50);
            pane = onFx(() -> Window.getWindows().stream().filter(Window::isShowing)
                    .map(w -> w.getScene().getRoot().lookup(".dialog-pane")).filter(DialogPane.class::isInstance)
                    .map(DialogPane.class::cast).findFirst().orElse(null));
        }
        DialogPane shown = pane;
        TestSupport.onFx(() -> reply.accept(shown));
        done.get(60, TimeUnit.SECONDS);
        TestSupport.waitForFx();
    }

    static void click(DialogPane pane, ButtonType type) {
        ((Button) pane.lookupButton(type)).fire();
    }

    static <T> T onFx(Supplier<T> supplier) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        TestSupport.onFx(() -> result.set(supplier.get()));
        return result.get();
    }

    /** Waits until the condition holds, for work the program hands to other threads. */
    static void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 400 && !onFx(condition::getAsBoolean); i++) {
            Thread.sleep(50);
        }
        TestSupport.waitForFx();
    }

    /** A mouse click with the button, as the program's mouse handlers receive it. */
    static void mouse(Node node, MouseButton button) {
        node.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, button, 1,
                false, false, false, false, false, false, true, false, false, false, null));
    }

    /** A drop of the content under the drag format onto the node, as a drag from the program gives. */
    static void drop(Node target, String format, Object content) {
        Dragboard board = DragboardHelper.createDragboard(Toolkit.getToolkit().createLocalClipboard());
        board.setContent(Map.of(DataFormat.lookupMimeType(format), content));
        target.fireEvent(new DragEvent(DragEvent.DRAG_DROPPED, board, 0, 0, 0, 0, TransferMode.MOVE, null, target, null));
    }

    /** The node of a pane with the given tooltip. */
    static Button button(Node pane, String tooltip) {
        return (Button) pane.lookupAll(".button").stream()
                .filter(n -> n.getProperties().get("javafx.scene.control.Tooltip") instanceof Tooltip t && t.getText().equals(tooltip))
                .findFirst().orElseThrow();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void call(Object owner, String name) {
        try {
            Method method = owner.getClass().getDeclaredMethod(name);
            method.setAccessible(true);
            method.invoke(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void invoke(Method method, Object owner) {
        try {
            method.invoke(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
