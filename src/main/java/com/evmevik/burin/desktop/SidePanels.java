package com.evmevik.burin.desktop;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/**
 * Slides the sidebar and inspector in and out of the {@link SplitPane}.
 * A panel takes up space in the split pane rather than overlaying it, so
 * opening one pushes the editor over and closing one hands the width back
 * to the editor.
 *
 * <p>A closed panel is a pane that is absent from the items, and the divider
 * positions are rewritten around whatever is mounted.
 */
final class SidePanels {

    static final Duration slide = Duration.millis(180);

    private final SplitPane split;
    private final Region sidebar;
    private final Region inspector;
    private final double sidebarMin;
    private final double inspectorMin;

    /** Widths the panes carry once open. Taken from the panes' preferred
     *  widths, then kept current as the panes are resized. */
    private double sidebarWidth;
    private double inspectorWidth;
    /**
     * Panel state is driven from the toggle, not from the items list: while a
     * slide is running the list does not yet show what was asked for.
     */
    private boolean sidebarShown = true;
    private boolean inspectorShown = true;
    private Timeline sidebarSlide;
    private Timeline inspectorSlide;
    /** Remainder of a slide, run before anything else touches the panel. */
    private Runnable sidebarFinish;
    private Runnable inspectorFinish;
    /** Work waiting for the inspector to finish opening. */
    private Runnable inspectorOpened;
    /**
     * Corrections left after the dividers are placed. A pane can settle a
     * little off the width it was given, so the dividers are nudged back a few
     * times; once the budget is spent, whatever settles is taken as the width.
     */
    private int corrections;
    private boolean correcting;

    SidePanels(SplitPane split, Region sidebar, Region inspector) {
        this.split = split;
        this.sidebar = sidebar;
        this.inspector = inspector;
        sidebarMin = sidebar.getMinWidth();
        inspectorMin = inspector.getMinWidth();
        sidebarWidth = sidebar.getPrefWidth();
        inspectorWidth = inspector.getPrefWidth();
        // Width changes outside a slide are either corrected back or remembered.
        sidebar.widthProperty().addListener((obs, old, now) -> widthChanged(true));
        inspector.widthProperty().addListener((obs, old, now) -> widthChanged(false));
    }

    /** Current panel state, as the user last asked for it. */
    boolean sidebarShown() { return sidebarShown; }

    boolean inspectorShown() { return inspectorShown; }

    /**
     * Brings the panels to the requested state, sliding them when
     * {@code animate} is set.
     */
    void sync(boolean sidebarCollapsed, boolean inspectorCollapsed, boolean animate) {
        // Equal values mean the requested state differs from the current one; only a change
        // triggers a slide.
        if (sidebarCollapsed == sidebarShown) {
            sidebarShown = !sidebarCollapsed;
            if (sidebarShown) open(true, animate);
            else close(true, animate);
        }
        if (inspectorCollapsed == inspectorShown) {
            inspectorShown = !inspectorCollapsed;
            if (inspectorShown) open(false, animate);
            else close(false, animate);
        }
    }

    /**
     * Runs {@code r} now if the inspector is open and not sliding, otherwise
     * once its opening slide has finished.
     */
    void whenInspectorOpen(Runnable r) {
        // Only one waiting task is kept; a later call replaces an earlier one that has not run
        // yet.
        if (inspectorShown && inspectorSlide == null) r.run();
        else inspectorOpened = r;
    }

    // ---- close / open -----------------------------------------------------

    private void close(boolean leading, boolean animate) {
        Region pane = leading ? sidebar : inspector;
        finishSlide(leading);
        if (!split.getItems().contains(pane)) return;

        double w = pane.getWidth();
        // A zero width means the pane was never laid out, so the remembered width is kept rather
        // than overwritten with nothing.
        if (w > 0) { if (leading) sidebarWidth = w; else inspectorWidth = w; }

        Runnable finish = () -> {
            split.getItems().remove(pane);
            pane.setMinWidth(leading ? sidebarMin : inspectorMin);
            restorePositions();
        };
        // The divider before the inspector is the last one, at index size minus two; with the
        // inspector as the only item this is -1 and the pane is removed outright.
        int di = leading ? 0 : split.getItems().size() - 2;
        if (!animate || di < 0 || split.getWidth() <= 0) { finish.run(); return; }

        // The pane's minimum has to be lifted before the divider can reach
        // the edge. Slide first, then let go.
        pane.setMinWidth(0);
        SplitPane.Divider d = split.getDividers().get(di);
        Timeline t = new Timeline(new KeyFrame(slide,
                new KeyValue(d.positionProperty(), leading ? 0.0 : 1.0, Interpolator.EASE_OUT)));
        start(leading, t, finish);
    }

    private void open(boolean leading, boolean animate) {
        Region pane = leading ? sidebar : inspector;
        finishSlide(leading);
        if (!split.getItems().contains(pane)) {
            // The sidebar always goes first and the inspector last, so the divider indices used
            // below hold.
            split.getItems().add(leading ? 0 : split.getItems().size(), pane);
        }

        Runnable finish = () -> {
            // Put the minimum back once the pane has landed.
            pane.setMinWidth(leading ? sidebarMin : inspectorMin);
            restorePositions();
            if (!leading && inspectorOpened != null) {
                Runnable r = inspectorOpened;
                inspectorOpened = null;
                r.run();
            }
        };
        int di = leading ? 0 : split.getItems().size() - 2;
        // Divider positions are fractions of the split pane's width, so they
        // need an actual width before a position means anything. When there
        // is none, open outright rather than animate into nowhere.
        double total = split.getWidth();
        if (!animate || di < 0 || total <= 0) { finish.run(); return; }

        // With the minimum in place the pane could not start at zero width at the edge.
        pane.setMinWidth(0);
        SplitPane.Divider d = split.getDividers().get(di);
        // Add the pane pinned at the very edge so it can reveal itself by
        // widening into the gap the divider has opened, rather than popping in.
        d.setPosition(leading ? 0.0 : 1.0);
        // Example: a 240 wide sidebar in a 1200 wide split pane lands at 0.2; a 300 wide inspector
        // lands at 1 - 0.25 = 0.75.
        double target = leading ? sidebarWidth / total
                                : 1.0 - inspectorWidth / total;
        Timeline t = new Timeline(new KeyFrame(slide,
                new KeyValue(d.positionProperty(), target, Interpolator.EASE_OUT)));
        start(leading, t, finish);
    }

    private void start(boolean leading, Timeline t, Runnable finish) {
        t.setOnFinished(e -> {
            // Clear the slide before running finish, so finish sees the panel as settled and a
            // later finishSlide does not run it twice.
            if (leading) { sidebarSlide = null; sidebarFinish = null; }
            else         { inspectorSlide = null; inspectorFinish = null; }
            finish.run();
        });
        if (leading) { sidebarSlide = t; sidebarFinish = finish; }
        else         { inspectorSlide = t; inspectorFinish = finish; }
        t.play();
    }

    /**
     * Stops a running slide and runs its finish, so a panel that changes
     * direction mid-slide still gets its minimum and positions restored.
     */
    private void finishSlide(boolean leading) {
        Timeline t = leading ? sidebarSlide : inspectorSlide;
        Runnable finish = leading ? sidebarFinish : inspectorFinish;
        if (t == null) return;
        // Stopping a Timeline does not fire its onFinished handler, so finish is run by hand
        // below.
        t.stop();
        if (leading) { sidebarSlide = null; sidebarFinish = null; }
        else         { inspectorSlide = null; inspectorFinish = null; }
        if (finish != null) finish.run();
    }

    /**
     * Places the dividers so the mounted panes get their remembered widths.
     */
    void restorePositions() {
        double total = split.getWidth();
        if (total <= 0) return;
        boolean s = split.getItems().contains(sidebar);
        boolean i = split.getItems().contains(inspector);
        split.setDividerPositions(positions(total, s, sidebarWidth, i, inspectorWidth));
        // Allow a few follow-up corrections while layout settles.
        corrections = 3;
    }

    /**
     * Keeps a mounted pane at its remembered width while corrections remain;
     * after that, adopts the width the pane settled at.
     */
    private void widthChanged(boolean leading) {
        // Ignores the width changes caused by this class's own divider nudge.
        if (correcting) return;
        boolean sliding = leading ? sidebarSlide != null : inspectorSlide != null;
        Region pane = leading ? sidebar : inspector;
        if (sliding || !split.getItems().contains(pane) || pane.getWidth() <= 0) return;

        double target = leading ? sidebarWidth : inspectorWidth;
        double delta = target - pane.getWidth();
        if (corrections <= 0) {
            // No corrections left: what settled is the width from now on.
            if (leading) sidebarWidth = pane.getWidth();
            else inspectorWidth = pane.getWidth();
            return;
        }
        // Differences under half a pixel are rounding and do not spend a correction.
        if (Math.abs(delta) < 0.5) return;
        corrections--;

        // Deferred so the split pane finishes its current layout pass before the dividers move
        // again.
        Platform.runLater(() -> {
            double total = split.getWidth();
            double[] p = split.getDividerPositions();
            if (total <= 0 || p.length == 0 || !split.getItems().contains(pane)) return;
            // The gap is measured again here, since layout may have moved the pane since the
            // change was seen.
            double d = target - pane.getWidth();
            if (leading) p[0] += d / total;
            else p[p.length - 1] -= d / total;
            correcting = true;
            try { split.setDividerPositions(p); } finally { correcting = false; }
        });
    }

    /** Dividers only run between consecutive mounted panes, so the list is
     *  that long and nothing longer. */
    static double[] positions(double total, boolean sidebar, double sidebarWidth,
                              boolean inspector, double inspectorWidth) {
        // With no panes mounted the editor is alone and there are no dividers.
        if (sidebar && inspector)
            return new double[] { sidebarWidth / total, 1.0 - inspectorWidth / total };
        if (sidebar)   return new double[] { sidebarWidth / total };
        if (inspector) return new double[] { 1.0 - inspectorWidth / total };
        return new double[0];
    }
}
