package com.evmevik.burin.desktop.preview;

import javafx.scene.Cursor;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;

/** Scrub bar for the cut animation: clicking the track jumps, dragging and scrolling scrub at a rate that follows the speed of the motion. */
public final class ScrubTrack extends Pane {
    public static final double INSET = 10;

    private final CutAnimationController controller;
    private final Rectangle track = new Rectangle();
    private final Rectangle fill = new Rectangle();
    private final Circle knob = new Circle(7, Color.WHITE);

    private final Speed drag = new Speed();
    private final Speed wheel = new Speed();
    private double wheelX;
    private double time;
    /**
     * Starts above zero so knobX never divides by zero before setValue runs.
     */
    private double duration = 1e-3;

    public ScrubTrack(CutAnimationController controller) {
        this.controller = controller;
        setMinHeight(22);
        setPrefHeight(22);
        setMinWidth(160);
        track.setHeight(4);
        track.setArcWidth(4);
        track.setArcHeight(4);
        track.setFill(Color.gray(0.5, 0.35));
        fill.setHeight(4);
        fill.setArcWidth(4);
        fill.setArcHeight(4);
        fill.setFill(Color.rgb(0x00, 0x7A, 0xFF));
        knob.setStroke(Color.gray(0.5, 0.6));
        knob.setStrokeWidth(0.5);
        getChildren().addAll(track, fill, knob);
        setCursor(Cursor.DEFAULT);
        setPickOnBounds(true);

        setOnMousePressed(e -> {
            if (isDisabled()) {
                return;
            }
            double x = e.getX();
            // Presses within 12 px of the knob count as grabbing it, so the time does not jump. A
            // press elsewhere maps x across the usable width to a time.
            if (Math.abs(x - knobX()) > 12 && duration > 0) {
                controller.jump((x - INSET) / usable() * duration); // track click jumps
            }
            // Paused even when the press did not jump, so the drag that follows scrubs a still
            // frame.
            controller.setPlaying(false); // pressing pauses playback
            drag.begin(x, now());
            knob.setRadius(8);
            e.consume();
        });
        setOnMouseDragged(e -> {
            if (isDisabled()) {
                return;
            }
            double dx = drag.move(e.getX(), now());
            if (dx != 0) {
                controller.scrub(dx, drag.pixelsPerSecond, usable());
            }
            e.consume();
        });
        setOnMouseReleased(e -> knob.setRadius(7));

        setOnScroll(e -> {
            if (isDisabled()) {
                return;
            }
            // Whichever axis moved more is used. Vertical is negated so that scrolling down moves
            // forward.
            double d = Math.abs(e.getDeltaX()) >= Math.abs(e.getDeltaY()) ? e.getDeltaX() : -e.getDeltaY();
            if (d == 0) {
                return;
            }
            // Wheel deltas are summed into a virtual pointer position, so Speed can treat
            // scrolling like a drag.
            wheelX += d;
            double dx = wheel.move(wheelX, now());
            if (dx != 0) {
                controller.scrub(dx, wheel.pixelsPerSecond, usable());
            }
            e.consume();
        });
        // A new scroll gesture resets the wheel speed so earlier motion can't boost it.
        addEventHandler(ScrollEvent.SCROLL_STARTED, e -> wheel.begin(wheelX, now()));
        addEventHandler(MouseEvent.MOUSE_EXITED, e -> {
            // Leaving the track resets the wheel speed unless the primary button is held.
            if (!e.isPrimaryButtonDown()) {
                wheel.begin(wheelX, now());
            }
        });

        widthProperty().addListener((obs, o, n) -> layoutKnob());
        heightProperty().addListener((obs, o, n) -> layoutKnob());
    }

    /** Tracks pointer positions and keeps a smoothed speed in pixels per second. */
    static final class Speed {
        /**
         * Null until the first move or begin. The first move only records the position and returns
         * 0.
         */
        private Double lastX;
        private double lastTime;
        double pixelsPerSecond;

        void begin(double x, double time) {
            lastX = x;
            lastTime = time;
            pixelsPerSecond = 0; // first motion after a reset starts without stale speed
        }

        /** Returns the signed delta since the last position and blends the instant speed into the smoothed one. */
        double move(double x, double time) {
            if (lastX == null) {
                begin(x, time);
                return 0;
            }
            double dx = x - lastX;
            // The 4 ms floor stops events with close timestamps from producing huge speeds.
            double dt = Math.max(0.004, time - lastTime);
            lastX = x;
            lastTime = time;
            double instant = Math.abs(dx) / dt;
            // An exponential blend at 0.4 weight. From 100 px/s, an instant 200 gives 140.
            pixelsPerSecond = pixelsPerSecond == 0 ? instant : pixelsPerSecond * 0.6 + instant * 0.4;
            return dx;
        }
    }

    private static double now() {
        return System.nanoTime() / 1e9;
    }

    private double usable() {
        // At least 1 px, so the time mapping never divides by zero on a narrow or unlaid-out pane.
        return Math.max(1, getWidth() - 2 * INSET);
    }

    private double knobX() {
        return INSET + usable() * (duration > 0 ? time / duration : 0);
    }

    /** Orange knob when on, white otherwise. */
    public void setMicro(boolean on) {
        knob.setFill(on ? Color.rgb(0xFF, 0x95, 0x00) : Color.WHITE);
    }

    public void setValue(double time, double duration) {
        this.time = time;
        // The floor keeps the knob mapping finite when the duration is zero or negative.
        this.duration = Math.max(duration, 1e-3);
        layoutKnob();
    }

    private void layoutKnob() {
        double h = getHeight(), x = knobX();
        track.setX(INSET - 2);
        track.setY(h / 2 - 2);
        // The track extends 2 px past each inset so its rounded ends sit beyond the knob's range.
        track.setWidth(Math.max(0, getWidth() - 2 * INSET + 4));
        fill.setX(INSET - 2);
        fill.setY(h / 2 - 2);
        fill.setWidth(Math.max(0, x - INSET + 2));
        knob.setCenterX(x);
        knob.setCenterY(h / 2);
    }
}
