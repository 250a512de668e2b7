package com.mivivia;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import com.mivivia.events.layout.LayoutBatchEvent;
import com.mivivia.layouts.Layout;
import com.mivivia.sources.Category;
import com.mivivia.sources.Source;
import com.mivivia.sources.m3u.M3UParser;
import com.mivivia.sources.m3u.M3USource;

import javafx.application.Platform;

/**
 * Starts the program for a test. Each test class runs in its own JVM (see the Surefire settings),
 * so the program's static state belongs to one test class.
 */
public final class TestSupport {

    public static final class Run {
        public final int exitCode;
        public final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    private TestSupport() {
    }

    /**
     * Runs the program's start-up in this JVM on a new, empty working directory: main with an
     * argument it does not know (licence check included), then the load it does before a GUI or
     * -noGui run.
     */
    public static Path boot() throws Exception {
        Path dir = Files.createTempDirectory("iptvboss");
        System.setProperty("user.dir", dir.toString());
        IPTVBoss.main(new String[]{"-test"});
        Method load = IPTVBoss.class.getDeclaredMethod("load");
        load.setAccessible(true);
        load.invoke(null);
        return dir;
    }

    /**
     * Runs FXLauncher with the arguments as a child process in the directory. The JDK's own HTTP
     * client is pointed at a closed local port, so the cloud providers' sign-in steps can't leave
     * this machine.
     */
    public static Run runProgram(Path dir, String input, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-Diptvboss.checkin.host=127.0.0.1", "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=9",
                "-Dhttps.proxyHost=127.0.0.1", "-Dhttps.proxyPort=9", "-cp", System.getProperty("java.class.path"), "com.mivivia.FXLauncher"));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        if (input != null) {
            process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        }
        process.getOutputStream().close();
        CompletableFuture<String> output = CompletableFuture.supplyAsync(() -> {
            try {
                return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                return e.toString();
            }
        });
        if (!process.waitFor(180, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        return new Run(process.exitValue(), output.get(10, TimeUnit.SECONDS));
    }

    /** Runs the action on the JavaFX thread (headless Monocle) and waits for it. */
    public static void onFx(Runnable action) throws Exception {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // started by an earlier call
        }
        Platform.setImplicitExit(false);
        CompletableFuture<Void> done = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                action.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        done.get(60, TimeUnit.SECONDS);
    }

    /** Waits until the JavaFX thread has run what was posted to it before. */
    public static void waitForFx() throws Exception {
        onFx(() -> { });
    }

    /** A test resource as a file path. */
    public static String resource(String name) throws Exception {
        return Path.of(TestSupport.class.getResource("/" + name).toURI()).toString();
    }

    /**
     * Adds an M3U source the way EditM3USource does on OK: its categories loaded from the
     * playlist, the source row and tables made, then handed to the source manager, which syncs it.
     */
    public static M3USource addM3USource(String name, String url, String username, String password) {
        boolean usesPassword = !password.isEmpty();
        M3USource source = (M3USource) IPTVBoss.getDatabase().addNewSource(name, "m3u", username, password, url, null, false, false, "",
                true, 2, "", usesPassword, 0, 0, "", "", "#0000FF", "#00FFFF", false, false, false, "", false);
        return addSource(source, new M3UParser().updateCategories(url, name, false, false, password));
    }

    /**
     * The rest of a source dialog's OK for a new source row: the loaded categories given the
     * source's id, its tables made, then the source handed to the source manager, which syncs it.
     */
    public static <S extends Source> S addSource(S source, List<Category> categories) {
        for (Category category : categories) {
            category.setSourceId(source.getSourceId());
            source.getCategoriesHashMap().computeIfAbsent(category.getType(), k -> new ArrayList<>()).add(category);
        }
        IPTVBoss.getDatabase().createCategoriesTable(source);
        IPTVBoss.getDatabase().createChannelsTable(source);
        source.saveCategories();
        IPTVBoss.getSourceManager().addSource(source, false);
        return source;
    }

    /** Registers a new layout as the database load does: its row and tables, then the manager. */
    public static Layout addLayout(String name) {
        Layout layout = new Layout(IPTVBoss.getLayoutManager().getNextLayoutId(), name);
        layout.setNewSourceCategories(new ArrayList<>());
        IPTVBoss.getDatabase().addNewLayout(layout);
        IPTVBoss.getDatabase().createLayoutGroupsTable(layout);
        IPTVBoss.getDatabase().createLayoutChannelsTable(layout);
        IPTVBoss.getLayoutManager().addLayout(layout);
        return layout;
    }

    /** Imports every included category of the source into the layout as one undoable batch. */
    public static void importSource(Source source, Layout layout, boolean linkNewChannels) {
        IPTVBoss.getEventHandler().addEvent(new LayoutBatchEvent(IPTVBoss.getLayoutManager().addSourceToLayout(source, layout, linkNewChannels, false, -1, false),
                new ArrayList<>(), new ArrayList<>(), layout.getLayoutId()));
    }
}
