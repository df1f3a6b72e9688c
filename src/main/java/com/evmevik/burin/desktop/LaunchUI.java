package com.evmevik.burin.desktop;

import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.catalog.LibraryDesign;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.desktop.model.AlertMessage;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.BitAdvice;
import com.evmevik.burin.desktop.model.DemoMachine;
import com.evmevik.burin.desktop.model.ExportPlanner;
import com.evmevik.burin.desktop.panels.ChatWindow;
import com.evmevik.burin.desktop.panels.ShareDesignDialog;
import com.evmevik.burin.desktop.panels.ToolpathsBar;
import com.evmevik.burin.desktop.platform.FxImages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.MenuButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.WritableImage;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import javax.imageio.ImageIO;

/** Env-var hooks that drive a fresh launch into a specific UI state. */
public final class LaunchUI {

    /** Minimum time after the snapshot hook starts before a capture may be
     *  taken, once the UI has been quiet for a couple of polls. */
    static final double settleSeconds = 2.0;

    /** The snapshot is taken and the app exits after this long regardless. */
    static final double maxSeconds = 90.0;

    private LaunchUI() {}

    /**
     * Reads launch hooks from the given environment map; each hook is independent, and an absent
     * or empty variable leaves that part of the launch untouched.
     */
    public static void run(MainWindow window, AppModel model, Map<String, String> env) {
        String sheet = env.get("BURIN_SHEET");
        if (sheet != null && sheet.equalsIgnoreCase("share")) {
            List<LibraryDesign> items = model.library.libraryItems();
            // Only shown when the library has at least one design; with an empty library the sheet
            // hook does nothing.
            if (!items.isEmpty()) Platform.runLater(
                    () -> ShareDesignDialog.show(window.stage(), model.library, items.get(0)));
        }
        String alert = env.get("BURIN_ALERT");
        if (alert != null && !alert.isEmpty()) {
            try {
                List<String> lines = Files.readAllLines(Path.of(alert));
                // The first line is the title and the rest is the body; an empty file gives an
                // empty title and body, and a one-line file gives an empty body.
                String title = lines.isEmpty() ? "" : lines.get(0);
                model.alert = new AlertMessage(title,
                        String.join("\n", lines.subList(Math.min(1, lines.size()), lines.size())));
                model.changed();
            } catch (IOException e) { System.err.println("BURIN_ALERT: " + e.getMessage()); }
        }
        String ask = env.get("BURIN_DELETE_FAILED");
        // Only armed while a toolpath state override is set. Any value other than laser, cnc or
        // router passes a null machine kind.
        if (ask != null && !ask.isEmpty() && model.toolpathStateOverride != null) {
            MachineKind laser = switch (ask.toLowerCase(Locale.ROOT)) {
                case "laser" -> MachineKind.laser;
                case "cnc", "router" -> MachineKind.router;
                default -> null;
            };
            // Delayed by 1.5 s so the window is shown before the confirmation appears.
            PauseTransition wait = new PauseTransition(Duration.seconds(1.5));
            wait.setOnFinished(e -> Platform.runLater(
                    () -> ExportPlanner.confirmDeleteFailed(model, laser)));
            wait.play();
        }
        boolean collapse = env.get("BURIN_CHAT_COLLAPSED") != null;
        boolean chatMenu = "open".equals(env.get("BURIN_CHAT_MENU"));
        if (collapse || chatMenu) {
            // Wait until the assistant has been idle for a few ticks (or the
            // tick limit is reached), then collapse and/or open the chat menu.
            Timeline wait = new Timeline();
            // ticks[0] counts all polls and ticks[1] counts consecutive polls with the assistant
            // idle; any running poll resets the idle count.
            int[] ticks = {0, 0};
            wait.getKeyFrames().add(new KeyFrame(Duration.millis(100), e -> {
                ticks[1] = model.assistant.isRunning() ? 0 : ticks[1] + 1;
                // Fires after 3 idle polls in a row (300 ms) or after 300 polls, about 30 s after
                // the 600 ms delay, whichever comes first.
                if (ticks[1] < 3 && ++ticks[0] < 300) return;
                wait.stop();
                if (collapse) model.assistant.setMessagesCollapsed(true);
                if (chatMenu) Platform.runLater(() -> window.sidebar().chat().showMenu());
            }));
            wait.setCycleCount(Timeline.INDEFINITE);
            wait.setDelay(Duration.millis(600));
            wait.play();
        }
        // Demo machine only.
        String stress = env.get("BURIN_CHAT_STRESS");
        // Ignored unless the demo machine is enabled, even when the variable is set.
        if (stress != null && DemoMachine.enabled()) chatStress(window, model, stress);
        String dir = env.get("BURIN_SNAPSHOT");
        if (dir != null && !dir.isEmpty()) scheduleSnapshot(window, model, Path.of(dir));
    }

    /** <cycles>[:<seed>].  A cycle walks a fixed sequence of chat, sidebar,
     *  tooltip and menu steps with random spacing between them; the seed makes
     *  a run repeatable.  Exits the app when all cycles are done. */
    static void chatStress(MainWindow window, AppModel model, String spec) {
        // For example "5:42" gives 5 cycles with seed 42, and "5" gives 5 cycles with a time-based
        // seed.
        String[] parts = spec.strip().split(":");
        int cycles;
        long seed;
        try {
            // Zero or negative counts are raised to one cycle.
            cycles = Math.max(1, Integer.parseInt(parts[0]));
            seed = parts.length > 1 ? Long.parseLong(parts[1]) : System.nanoTime();
        } catch (NumberFormatException e) {
            System.err.println("BURIN_CHAT_STRESS: expected <cycles>[:<seed>], got " + spec);
            return;
        }
        // Turned off before the steps run, so the stress steps do not save chat state.
        model.assistant.stopSavingForCheck();
        AppModel.panelsHookActive = true;
        ToolpathsBar bar = window.viewSwitch().toolpathsBar();
        String profile = ToolpathKind.profile.rawValue();
        Runnable tooltip = () -> {
            Tooltip t = bar.isVisible() ? bar.tooltip(profile) : null;
            ButtonBase b = bar.button(profile);
            // The tooltip is only shown when the bar is visible and the button has screen bounds;
            // otherwise the step does nothing.
            Bounds at = b != null ? b.localToScreen(b.getBoundsInLocal()) : null;
            if (t != null && at != null)
                t.show(window.stage(), at.getMinX(), at.getMaxY() + 6);
        };
        Runnable menu = () -> {
            if (bar.isVisible() && bar.button("More") instanceof MenuButton m)
                m.show();
        };
        Runnable hide = () -> {
            Tooltip t = bar.tooltip(profile);
            if (t != null) t.hide();
            if (bar.button("More") instanceof MenuButton m) m.hide();
        };
        // Fourteen steps per cycle. Every toggleSidebar is paired, so the sidebar ends each cycle
        // as it started.
        List<Runnable> steps = List.of(
                model::focusChat,
                () -> model.assistant.setFloatingCollapsed(true),
                () -> model.assistant.setFloatingCollapsed(false),
                model::toggleSidebar,
                tooltip, model::focusChat,
                menu, () -> model.assistant.setFloatingCollapsed(true),
                model::focusChat, hide,
                model::toggleSidebar, model::focusChat,
                () -> model.assistant.setFloating(false),
                model::focusChat);
        Random random = new Random(seed);
        // The total number of steps to run; for example, 5 cycles gives 70 steps.
        int total = cycles * steps.size();
        int[] at = {0};
        System.err.println("BURIN_CHAT_STRESS: " + cycles + " cycles, seed " + seed);
        // Alternate between running the next step directly and posting it
        // through Platform.runLater.
        Runnable[] next = new Runnable[1];
        next[0] = () -> {
            if (at[0] >= total) {
                System.err.println("BURIN_CHAT_STRESS: done, " + cycles + " cycles; the chat window's sync re-entered "
                        + ChatWindow.reentered() + " times");
                Platform.exit();
                System.exit(0);
                return;
            }
            // The index wraps, so each cycle replays the same step order.
            steps.get(at[0] % steps.size()).run();
            if (++at[0] % steps.size() == 0)
                System.err.println("BURIN_CHAT_STRESS: cycle " + (at[0] / steps.size()));
            // Random spacing between steps.
            Duration wait = Duration.millis(1 + random.nextInt(160));
            PauseTransition p = new PauseTransition(wait);
            // The parity of the step count picks between a direct call and a runLater post, so
            // both re-entry paths are exercised.
            if (at[0] % 2 == 0) p.setOnFinished(e -> next[0].run());
            else p.setOnFinished(e -> Platform.runLater(next[0]));
            p.play();
        };
        // Give the launch hooks above a beat to finish before the first step.
        PauseTransition start = new PauseTransition(Duration.seconds(2));
        start.setOnFinished(e -> next[0].run());
        start.play();
    }

    // BURIN_SNAPSHOT=<dir> exports the rendered UI to PNG: every open window
    // is written once the UI has gone quiet, then the app exits.
    private static void scheduleSnapshot(MainWindow window, AppModel model, Path dir) {
        // Elapsed time is measured from scheduling, not from the first poll.
        long start = System.nanoTime();
        int[] quiet = {0};
        Timeline poll = new Timeline();
        poll.getKeyFrames().add(new KeyFrame(Duration.millis(250), e -> {
            double elapsed = (System.nanoTime() - start) / 1_000_000_000.0;
            // A running assistant does not count as busy when BURIN_CHAT is "streaming".
            boolean replying = model.assistant.isRunning()
                    && !"streaming".equalsIgnoreCase(System.getenv("BURIN_CHAT"));
            // Any one of these flags counts as busy and resets the quiet count.
            boolean busy = !window.viewSwitch().previewSettled()
                    || !model.computing.isEmpty() || replying
                    || model.modelExportBusy || model.stepExportBusy != null
                    || model.toolSync.busy() || model.cloudFiles.busy()
                    || model.gcodeExportBusy || model.jobProgressPreviewBusy
                    || BitAdvice.running.get() > 0;
            // Quiet polls must be consecutive; each busy poll starts the count again.
            quiet[0] = busy ? 0 : quiet[0] + 1;
            // Needs at least settleSeconds elapsed and two quiet polls (500 ms), or the maxSeconds
            // cap, so a UI that never settles is still written.
            if ((elapsed >= settleSeconds && quiet[0] >= 2) || elapsed >= maxSeconds) {
                poll.stop();
                // Name of the focused window, for the log line.
                String focused = Window.getWindows().stream()
                        .filter(Window::isFocused)
                        .map(w -> w instanceof Stage s && s.getTitle() != null
                                ? s.getTitle() : w.getClass().getSimpleName())
                        .findFirst().orElse("none");
                // Windows are written before exiting. A failure to write is logged, and the app
                // still exits with status 0.
                int written = snapshotAll(dir);
                // Where the canvas sits on the screen.
                Bounds canvas = window.viewSwitch().center().localToScreen(
                        window.viewSwitch().center().getLayoutBounds());
                // The null check skips the canvas line when the centre node is not on screen.
                if (canvas != null)
                    System.err.printf(Locale.ROOT,
                            "BURIN_SNAPSHOT: canvas at %.0f,%.0f, %.0f x %.0f%n",
                            canvas.getMinX(), canvas.getMinY(),
                            canvas.getWidth(), canvas.getHeight());
                System.err.println("BURIN_SNAPSHOT: wrote " + written
                        + " window(s) to " + dir + " (focused: " + focused + ")");
                Platform.exit();
                System.exit(0);
            }
        }));
        poll.setCycleCount(Timeline.INDEFINITE);
        poll.play();
    }

    /** Writes one PNG per open window into `dir`; names are the titles,
     *  sanitised, deduplicated; returns how many were written. */
    static int snapshotAll(Path dir) {
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            System.err.println("BURIN_SNAPSHOT: can't create " + dir + ": " + e.getMessage());
            return 0;
        }
        Set<String> used = new HashSet<>();
        int n = 0;
        // Iterates over a copy because the live window list can change while snapshots are taken.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            Scene scene = w.getScene();
            if (!w.isShowing() || scene == null) continue;
            String title = w instanceof Stage s
                    && s.getTitle() != null && !s.getTitle().isBlank()
                    ? s.getTitle() : "window";
            String name = fileName(title);
            // A second window with the same title must not overwrite the first.
            String candidate = name;
            // Names are compared case-insensitively. Two windows titled "Main" become "Main" and
            // "Main-2".
            for (int i = 2; !used.add(candidate.toLowerCase(Locale.ROOT)); i++)
                candidate = name + "-" + i;
            try {
                // Scroll every scroll pane to the requested position, if any.
                Double scroll = scrollFraction();
                if (scroll != null && scene.getRoot() != null) {
                    for (Node node : scene.getRoot().lookupAll(".scroll-pane")) {
                        if (node instanceof ScrollPane sp) {
                            // Maps the fraction onto the pane's own range; for example, 0.5 with
                            // vmin 0 and vmax 1 scrolls to 0.5.
                            sp.setVvalue(sp.getVmin() + scroll
                                    * (sp.getVmax() - sp.getVmin()));
                        }
                    }
                    // Settle before writing.
                    scene.getRoot().applyCss();
                    scene.getRoot().layout();
                }
                WritableImage image = scene.snapshot(null);
                ImageIO.write(FxImages.toBuffered(image), "png",
                        dir.resolve(candidate + ".png").toFile());
                // The stage frame is printed so a reader can tell which window
                // a capture shows and where it sits on screen.
                System.err.printf(Locale.ROOT,
                        "BURIN_SNAPSHOT: %s.png at %.0f,%.0f, %.0f x %.0f%n",
                        candidate, w.getX(), w.getY(), w.getWidth(), w.getHeight());
                n++;
            } catch (IOException | RuntimeException e) {
                System.err.println("BURIN_SNAPSHOT: " + title + ": " + e.getMessage());
            }
        }
        return n;
    }

    /** Where a sheet should be scrolled before it is written: a fraction
     *  from 0.0 (top) to 1.0 (bottom), or null to leave it alone. */
    static Double scrollFraction() {
        String v = System.getenv("BURIN_SHEET_SCROLL");
        // BURIN_SHEET_SCROLL takes precedence; BURIN_SNAPSHOT_SCROLL is used only when the first
        // is unset.
        if (v == null) v = System.getenv("BURIN_SNAPSHOT_SCROLL");
        return scrollFraction(v);
    }

    /** Accepts named positions or a number clamped to [0, 1]; anything else
     *  gives null. */
    static Double scrollFraction(String v) {
        if (v == null) return null;
        return switch (v.strip().toLowerCase(Locale.ROOT)) {
            case "top" -> 0.0;
            case "center", "centre", "middle" -> 0.5;
            case "bottom" -> 1.0;
            default -> {
                try {
                    // Out-of-range numbers are clamped: "2" gives 1.0 and "-1" gives 0.0. NaN is
                    // not clamped by min/max.
                    yield Math.min(1.0, Math.max(0.0,
                            Double.parseDouble(v.strip())));
                } catch (NumberFormatException e) { yield null; }
            }
        };
    }

    static String fileName(String title) {
        // Replaces characters that are invalid in common file systems, plus control characters,
        // with underscores; for example "a/b:c" becomes "a_b_c".
        String s = title.strip().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        return s.isEmpty() ? "window" : s;
    }
}
