package com.evmevik.burin.desktop;

import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.HookSwitch;
import com.evmevik.burin.desktop.model.ViewMode;
import com.evmevik.burin.desktop.platform.AppPaths;

import java.io.PrintStream;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

/**
 * Opens the real UI, times it, and exits.
 *
 * <p>Timing does not stop at "the window is on screen": it keeps going until
 * nothing is computing and the 3D preview has settled too (see
 * {@link #settleThenExit}). Where there is no display at all this returns 2
 * rather than faking a number.
 */
public final class UiTraining extends Application {
    /** The longest either wait may take. Hitting it is reported as a timeout
     * with the measured time. */
    static final double maxSeconds = 30.0;


    /**
     * Set by run before launch; read by start, which JavaFX calls on its own thread.
     */
    private static volatile Path dataDir;
    private static volatile PrintStream out = System.out;
    /**
     * Stays 1 unless the full measurement finishes, so a failed or closed window reports failure.
     */
    private static volatile int status = 1;


    /**
     * Returns 0 after a complete measurement, 1 on failure and 2 with no display.
     * Application.launch can run only once per JVM, so a second call lands in the catch and
     * returns 2.
     */
    static int run(Path data, PrintStream print) {
        dataDir = data;
        out = print;
        try {
            // Ask for GPU rendering unless the caller already chose.
            if (System.getProperty("prism.forceGPU") == null) {
                System.setProperty("prism.forceGPU", "true");
            }
            // Blocks until Platform.exit, so status is final by the time it is returned.
            Application.launch(UiTraining.class);
            return status;
        } catch (UnsupportedOperationException | IllegalStateException | UnsatisfiedLinkError e) {
            // No display at all (headless CI): there is nothing to time.
            print.println("window: skipped, no display (" + e.getMessage() + ")");
            return 2;
        }
    }


    @Override
    public void start(Stage stage) {
        try {
            // The same window as a real launch, with its own data directory
            // under "window".
            BurinApp.installPlatformHooks();
            Theme.applyToEveryWindow();
            // The license check starts as in a real launch, so the window opens behind it.
            HookSwitch license = new HookSwitch(Platform::runLater);
            license.start();
            // Model updates are posted with Platform.runLater, so they run on the FX thread.
            var model = new AppModel(null, new AppPaths(dataDir.resolve("window")), Platform::runLater, license);
            model.pasteboard = new FxPasteboard();
            BurinApp.installPluginSettings(model.defaults);


            var window = new MainWindow(stage, model);
            model.startLicensing();
            stage.show();
            // The JVM-relative time is taken right after show, before the job setup adds its work.
            double shown = sinceJvmStart();


            // Open the job setup the way a first run does, after the window is
            // shown, so its cost is part of the measurement.
            model.showJobSetup = true;
            // Without changed() the job setup flag would not reach the window until some other
            // update.
            model.changed();
            settleThenExit(window, model, shown);
        } catch (RuntimeException | Error e) {
            out.println("window: failed: " + e);
            e.printStackTrace(out);
            status = 1;
            Platform.exit();
        }
    }


    /** Polls every 200 ms until the preview has settled and nothing is
     * computing for two polls in a row (after at least a second), then shows
     * the 3D preview and waits the same way again; reports both times and
     * exits. Either wait gives up after {@link #maxSeconds}. */
    private static void settleThenExit(MainWindow window, AppModel model, double shown) {
        // One-element arrays let the key-frame lambda change these values between ticks.
        var start = new long[] {System.nanoTime()};
        var quiet = new int[] {0};
        // -1 marks the first wait as still running; afterwards it holds that wait's duration.
        var canvasSettled = new double[] {-1};
        Timeline poll = new Timeline();
        poll.getKeyFrames().add(new KeyFrame(Duration.millis(200), e -> {
            double elapsed = (System.nanoTime() - start[0]) / 1e9;
            // Both the preview and the computing set must be idle for the tick to count as quiet.
            boolean busy = !window.viewSwitch().previewSettled() || !model.computing.isEmpty();
            quiet[0] = busy ? 0 : quiet[0] + 1;
            // The one-second floor stops a window that has not started work yet from counting as
            // settled. Two quiet polls take at least 400 ms.
            if ((elapsed >= 1.0 && quiet[0] >= 2) || elapsed >= maxSeconds) {
                // A first wait that times out also lands here, so the second wait still runs. Its
                // reported time is then at least maxSeconds.
                if (canvasSettled[0] < 0) {
                    // Show the 3D preview, then measure again from zero.
                    canvasSettled[0] = elapsed;
                    window.viewSwitch().show(ViewMode.preview);
                    // The second wait gets its own clock and quiet count, so each reported time
                    // covers only its own wait.
                    start[0] = System.nanoTime();
                    quiet[0] = 0;
                    return;
                }
                poll.stop();
                out.printf("window: shown %.2f s after the JVM started, settled %.2f s later; "
                                + "3D preview settled in %.2f s%s%n",
                        shown, canvasSettled[0], elapsed,
                        elapsed >= maxSeconds ? " (timed out)" : "");
                status = 0;
                // Hide every other window before exiting.
                for (Window w : new ArrayList<>(Window.getWindows())) {
                    if (w != window.stage()) w.hide();
                }
                // Deferred so the current key-frame handler returns before the toolkit shuts down.
                Platform.runLater(Platform::exit);
            }
        }));
        poll.setCycleCount(Animation.INDEFINITE);
        poll.play();
    }


    /** Seconds since the JVM was started, or -1 when the start time is not
     *  known. */
    static double sinceJvmStart() {
        // Not every platform reports a start instant, hence the -1.
        Instant t0 = ProcessHandle.current().info().startInstant().orElse(null);
        return t0 == null ? -1 : java.time.Duration.between(t0, Instant.now())
                .toNanos() / 1e9;
    }


}
