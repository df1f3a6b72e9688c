package com.evmevik.burin.desktop;

import com.evmevik.burin.core.BuildInfo;
import com.evmevik.burin.core.SplashPolicy;
import com.evmevik.burin.desktop.panels.VersionCard;

import javafx.animation.AnimationTimer;
import javafx.animation.FadeTransition;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

/** Startup splash: a transparent, always-on-top {@link VersionCard} centred
 *  on the primary screen while the app boots.  It fades once the main window
 *  is ready and a minimum dwell has passed.  See {@link SplashPolicy} for the
 *  modes. */
public final class Splash {

    /** Title of the splash window. */
    public static final String title = "Makivo splash";

    /** How many render pulses to wait after the snapshot before running the
     *  next step. */
    static final int framesAfterRender = 4;

    private final SplashPolicy.Mode mode;
    private Stage stage;
    private long shownAt;
    private boolean windowReady;
    private boolean fading;

    private Splash(SplashPolicy.Mode mode) { this.mode = mode; }

    /** Creates the splash for the given mode and, unless it is skip, shows it
     *  immediately. */
    public static Splash start(SplashPolicy.Mode mode) {
        Splash s = new Splash(mode);
        // In skip mode no stage is made, so afterPainted runs its task at once and the fade never
        // starts.
        if (mode != SplashPolicy.Mode.skip) s.show();
        return s;
    }

    public boolean isShowing() { return stage != null && stage.isShowing(); }

    public SplashPolicy.Mode mode() { return mode; }

    private void show() {
        StackPane card = VersionCard.splash(BuildInfo.current());
        StackPane root = new StackPane(card);
        root.setStyle("-fx-background-color: transparent;");
        root.setPadding(new Insets(40));
        Scene scene = new Scene(root, Color.TRANSPARENT);
        Theme.apply(scene);

        stage = new Stage(StageStyle.TRANSPARENT);
        stage.setTitle(title);
        stage.setScene(scene);
        stage.setAlwaysOnTop(true);
        stage.setResizable(false);
        stage.sizeToScene();
        Rectangle2D screen = Screen.getPrimary().getVisualBounds();
        // Center once the splash window's real size is known.
        stage.setOnShown(e -> {
            // Uses the screen's visual bounds, so the splash is centred clear of taskbars; the
            // size is only final once the window is shown.
            stage.setX(screen.getMinX() + (screen.getWidth() - stage.getWidth()) / 2);
            stage.setY(screen.getMinY() + (screen.getHeight() - stage.getHeight()) / 2);
        });
        stage.show();
        shownAt = System.nanoTime();
        // If readiness already arrived while we were showing, start the fade.
        if (windowReady) scheduleFade();
    }

    /** Runs {@code next} (via runLater) once the splash scene has rendered
     *  and a few more pulses have passed, or after a one-second fallback,
     *  whichever comes first.  Runs {@code next} immediately when there is no
     *  splash stage. */
    public void afterPainted(Runnable next) {
        if (stage == null) { next.run(); return; }
        boolean[] done = {false};
        // Guards so next runs exactly once, whichever of the fallback or the frame counter
        // finishes first.
        Runnable once = () -> { if (!done[0]) { done[0] = true; Platform.runLater(next); } };
        // Bound the wait against a stalled pulse.
        PauseTransition fallback = new PauseTransition(Duration.seconds(1));
        fallback.setOnFinished(e -> once.run());
        fallback.play();
        // After the snapshot has rendered, count a few more pulses.
        stage.getScene().snapshot(rendered -> {
            new AnimationTimer() {
                private int frames;
                @Override public void handle(long now) {
                    if (++frames >= framesAfterRender) { stop(); fallback.stop(); once.run(); }
                }
            }.start();
            return null;
        }, null);
    }

    /** Called once the main window is ready. The splash then fades, but never
     *  before the minimum dwell has elapsed. */
    public void mainWindowReady() {
        windowReady = true;
        if (stage != null) scheduleFade();
    }

    private void scheduleFade() {
        // Only the show mode fades on its own; the fading flag stops a second schedule.
        if (mode != SplashPolicy.Mode.show || fading) return;
        fading = true;
        // Keep the splash up for at least 1.2 s after it was shown.
        double remaining = Math.max(0, 1.2 - (System.nanoTime() - shownAt) / 1e9);
        PauseTransition wait = new PauseTransition(Duration.seconds(remaining));
        wait.setOnFinished(e -> fade());
        wait.play();
    }

    private void fade() {
        Stage s = stage;
        // The splash may have been closed during the dwell; in that case there is nothing to fade.
        if (s == null || !s.isShowing()) return;
        FadeTransition ft = new FadeTransition(Duration.seconds(0.35), s.getScene().getRoot());
        ft.setFromValue(1);
        ft.setToValue(0);
        ft.setOnFinished(e -> { s.close(); stage = null; });
        ft.play();
    }

    /** Closes the splash immediately. */
    public void close() {
        if (stage != null) stage.close();
        stage = null;
    }
}
