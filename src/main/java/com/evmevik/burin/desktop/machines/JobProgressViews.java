package com.evmevik.burin.desktop.machines;

import com.evmevik.burin.core.export.ToolpathReadiness;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.JobTimeText;
import com.evmevik.burin.desktop.Icons;
import com.evmevik.burin.desktop.model.AppModel;
import com.evmevik.burin.desktop.model.ExportPlanner;
import com.evmevik.burin.desktop.model.JobTimes;
import com.evmevik.burin.desktop.model.LaserController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;

/**
 * The job readouts: plain JavaFX nodes.
 */
public final class JobProgressViews {
    private JobProgressViews() {}

    static final String secondary = "rgba(0, 0, 0, 0.5)";
    static final String tertiary = "rgba(0, 0, 0, 0.26)";

    /**
     * Picked once when the class loads; later font installs are not seen.
     */
    static final String digitsFamily = pickFamily();

    private static String pickFamily() {
        var have = Font.getFamilies();
        // The first family found in this order wins; "System" is the fallback when none is
        // installed.
        for (var family : List.of("Helvetica", "Segoe UI", "DejaVu Sans")) {
            if (have.contains(family)) {
                return family;
            }
        }
        return "System";
    }

    /** Readout style: the picked family, a size in px and a text colour. */
    public static String digitsStyle(double size, String color) {
        return "-fx-font-family: \"" + digitsFamily
            + "\"; -fx-font-size: " + size + "px; -fx-text-fill: " + color + ";";
    }

    private static Label wrapping(String style) {
        var l = new Label();
        l.setWrapText(true);
        // Keeps a wrapped label from being squeezed below the height its lines need.
        l.setMinHeight(Region.USE_PREF_SIZE);
        l.setStyle(style);
        return l;
    }

    /**
     * One job's readout: name, bars, progress text, streamed lines,
     * and the last result. Running parts hide when only a result is left;
     * the result line hides while a job runs.
     */
    public static final class JobProgressBlock extends VBox {
        private final Label name = MachineControlParts.caption("");
        private final ProgressBar bar = new ProgressBar(0);
        private final Label line = wrapping(digitsStyle(13, secondary));
        private final ThinBar linesBar = new ThinBar();
        private final Label count = wrapping(digitsStyle(11, secondary));
        private final VBox running = new VBox(4, name, bar, line, linesBar, count);
        private final Label result = MachineControlParts.caption("");

        public JobProgressBlock() {
            super(4);
            bar.setMaxWidth(Double.MAX_VALUE);
            linesBar.getStyleClass().add("lines-bar");
            VBox.setMargin(linesBar, new Insets(4, 0, 0, 0));
            // Long results wrap.
            result.setWrapText(true);
            getChildren().setAll(running, result);
        }

        /** Streamed-lines readout text. */
        public String linesText() {
            return count.getText();
        }

        public double linesFraction() {
            return linesBar.fraction();
        }

        public void refresh(LaserController c) {
            // A running job with a zero total shows no bars, and then the result line may show
            // instead.
            var showRunning = c.running() && c.total() > 0;
            LaserControlWindow.shown(running, showRunning);
            if (showRunning) {
                var p = c.progress();
                name.setText(c.jobName() != null ? c.jobName() : "Job");
                // Progress is clamped to 0..1 and a missing progress reads as 0, so the bar never
                // goes indeterminate from a negative value.
                bar.setProgress(Math.min(1, Math.max(0, p != null
                    ? p.fraction() : 0)));
                LaserControlWindow.shown(line, p != null);
                if (p != null) {
                    line.setText(p.text());
                }
                var sent = c.linesSent();
                var total = c.linesTotal();
                count.setText(JobTimeText.sentLines(sent, total));
                linesBar.setFraction(Math.min(1, Math.max(0,
                    (double) sent / Math.max(1, total))));
            }
            var r = c.lastResult();
            LaserControlWindow.shown(result, !showRunning && r != null);
            // The text is set even while hidden so a stale result never reappears when the job
            // ends.
            result.setText(r != null ? r : "");
        }
    }

    /**
     * The slim streamed-lines meter: a track and a fill sized to
     * width * fraction, re-laid-out when the width changes.
     */
    static final class ThinBar extends StackPane {
        private final Region fill = new Region();
        private double fraction;

        ThinBar() {
            var track = new Region();
            track.setStyle("-fx-background-color: rgba(0, 0, 0, 0.08); -fx-background-radius: 3;");
            // System grey fill.
            fill.setStyle("-fx-background-color: #8e8e93; -fx-background-radius: 3;");
            fill.setMaxWidth(0); // layoutFill sets the real width
            getChildren().setAll(track, fill);
            setAlignment(Pos.CENTER_LEFT);
            setMinHeight(5);
            setPrefHeight(5);
            setMaxHeight(5);
            setMaxWidth(Double.MAX_VALUE);
            // The fill width is a fixed pixel value, so it has to be recomputed whenever the track
            // width changes.
            widthProperty().addListener((o, oldValue, newValue) -> layoutFill());
        }

        double fraction() {
            return fraction;
        }

        void setFraction(double f) {
            // Clamped to 0..1 so the fill never exceeds the track or goes negative.
            fraction = Math.min(1, Math.max(0, f));
            layoutFill();
        }

        private void layoutFill() {
            // For example a 300 px wide bar at fraction 0.4 gives a 120 px fill.
            var w = getWidth() * fraction;
            // Min, pref and max are all set so the StackPane cannot stretch or shrink the fill
            // away from this width.
            fill.setMinWidth(w);
            fill.setPrefWidth(w);
            fill.setMaxWidth(w);
        }
    }

    /**
     * The muted whole-job readout. The string is JobTimes'; hidden when
     * there is none.
     */
    public static final class WholeJobLine extends Label {
        public WholeJobLine() {
            setGraphic(Icons.node("list.number", 15));
            setGraphicTextGap(9);
            setWrapText(true);
            setMinHeight(Region.USE_PREF_SIZE);
            setMaxWidth(Double.MAX_VALUE);
            setPadding(new Insets(9, 12, 9, 12));
            setStyle(digitsStyle(13, secondary)
                + " -fx-text-background-color: " + secondary + ";"
                + " -fx-background-color: rgba(40, 118, 185, 0.07);"
                + " -fx-background-radius: 10;");
            getStyleClass().add("whole-job-line");
        }

        public void refresh(AppModel model) {
            var text = JobTimes.wholeJobLine(model);
            LaserControlWindow.shown(this, text != null);
            setText(text != null ? text : "");
        }
    }

    /**
     * The toolpath readiness notices for one place: a row per notice,
     * rebuilt when a notice or its words change. Stale toolpaths are
     * recalculated once per new stale set while the notices show.
     */
    public static final class ToolpathReadinessNotices extends VBox {
        private final AppModel model;
        private final ToolpathReadiness.Place place;
        private final boolean waitingOnly;
        private ToolpathReadiness readiness;
        private List<Object> shown;
        private final AutoRecalculate auto = new AutoRecalculate();

        /**
         * @param waitingOnly show only the calculating, needs-recalculating
         *     and failed notices
         */
        public ToolpathReadinessNotices(
            AppModel model,
            ToolpathReadiness.Place place,
            boolean waitingOnly
        ) {
            super(8);
            this.model = model;
            this.place = place;
            this.waitingOnly = waitingOnly;
            setMaxWidth(Double.MAX_VALUE);
            getStyleClass().add("toolpath-readiness");
        }

        /**
         * The rows to show: a readiness with no notices gets a
         * "no toolpaths" row; waitingOnly keeps only the calculating,
         * needs-recalculating and failed notices.
         */
        public static List<ToolpathReadiness.Notice> lines(
            ToolpathReadiness r,
            boolean waitingOnly
        ) {
            // A readiness with no notices still yields one row; with waitingOnly that row is
            // filtered out unless it counts as waiting, so the result may be empty.
            var all = r.notices().isEmpty()
                ? List.<ToolpathReadiness.Notice>of(new ToolpathReadiness.NoToolpaths())
                : r.notices();
            var out = new ArrayList<ToolpathReadiness.Notice>();
            for (var n : all) {
                var waiting = n instanceof ToolpathReadiness.Calculating
                    || n instanceof ToolpathReadiness.NeedRecalculating
                    || n instanceof ToolpathReadiness.Failed;
                if (waiting || !waitingOnly) out.add(n);
            }
            return out;
        }

        public void refresh(ToolpathReadiness r) {
            readiness = r;
            var notices = lines(r, waitingOnly);
            LaserControlWindow.shown(this, !notices.isEmpty());
            // Recalculation is queued on the UI executor instead of run here, so refresh does not
            // start work during its own layout pass.
            if (auto.wants(r, !notices.isEmpty())) {
                // The machine is captured now so the queued task recalculates for this readiness
                // even if refresh is called again first.
                var machine = r.machine;
                model.ui.execute(() -> ExportPlanner.recalculateStale(model, machine));
            }
            // Rebuild when a line's words OR its bar state change
            // (progress ticks must advance).
            var key = new ArrayList<Object>(notices);
            for (var n : notices) key.add(r.text(n, place));
            // The key includes both the notices and their words, so a calculating notice whose
            // done count changed still rebuilds and its bar advances.
            if (key.equals(shown)) return;
            shown = key;
            var rows = new ArrayList<Node>();
            for (var n : notices) rows.add(row(n, r.text(n, place)));
            getChildren().setAll(rows);
        }

        /** Asks for a recalculation once per new, non-empty stale set while visible. */
        public static final class AutoRecalculate {
            private List<UUID> lastStale;

            public boolean wants(ToolpathReadiness r, boolean visible) {
                // Hiding resets the memory, so the same stale set triggers again the next time the
                // notices show.
                if (!visible) {
                    lastStale = null;
                    return false;
                }
                // Equal stale lists return false, so one stale set asks for at most one
                // recalculation while visible.
                if (lastStale != null && lastStale.equals(r.stale)) return false;
                // Copied so later changes to the readiness's list cannot make it look already
                // handled.
                lastStale = List.copyOf(r.stale);
                // An empty stale set is remembered but asks for nothing.
                return !r.stale.isEmpty();
            }
        }

        private static Label text(String text, String symbol) {
            var l = wrapping(digitsStyle(13, secondary)
                + " -fx-text-background-color: " + secondary + ";");
            l.setText(text);
            if (symbol != null) {
                l.setGraphic(Icons.node(symbol, 14));
                l.setGraphicTextGap(7);
            }
            return l;
        }

        /**
         * One notice's row: a bar while calculating, a Recalculate button
         * when stale, a delete button for failures, else just the words.
         */
        private Node row(ToolpathReadiness.Notice notice, String words) {
            if (notice instanceof ToolpathReadiness.Calculating c) {
                // A zero total shows an empty bar instead of dividing by zero; for example 3 done
                // of 12 gives 0.25.
                var bar = new ProgressBar(c.total() > 0
                    ? (double) c.done() / Math.max(1, c.total()) : 0);
                bar.setMaxWidth(260);
                bar.setPrefWidth(260);
                bar.setPrefHeight(8);
                bar.setStyle("-fx-accent: #8e8e93;");
                return new VBox(4, text(words, "hourglass"), bar);
            }
            if (notice instanceof ToolpathReadiness.NeedRecalculating) {
                var l = text(words, "arrow.clockwise");
                var recalculate = MachineControlParts.button("Recalculate",
                    () -> ExportPlanner.recalculate(model, readiness));
                recalculate.getStyleClass().add("small");
                recalculate.setMinWidth(Region.USE_PREF_SIZE);
                HBox.setHgrow(l, Priority.SOMETIMES);
                var row = new HBox(10, l, recalculate);
                row.setAlignment(Pos.CENTER_LEFT);
                return row;
            }
            if (notice instanceof ToolpathReadiness.Failed f) {
                // Reads machine from the latest readiness, so the delete button targets the
                // machine refresh last saw.
                return JobProgressViews.failedRow(model, readiness.machine, f.count(), words);
            }
            return text(words, null);
        }
    }

    /**
     * The failed-count line beside the button that deletes the failed
     * toolpaths (null machine = every machine).
     */
    public static HBox failedRow(
        AppModel model,
        MachineKind machine,
        int count,
        String words
    ) {
        var l = ToolpathReadinessNotices.text(words, "info.circle");
        HBox.setHgrow(l, Priority.SOMETIMES);
        var row = new HBox(10, l, deleteFailedButton(model, machine, count));
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private static Button deleteFailedButton(
        AppModel model,
        MachineKind machine,
        int count
    ) {
        var delete = MachineControlParts.button(
            ToolpathReadiness.deleteFailedButton(count),
            () -> ExportPlanner.confirmDeleteFailed(model, machine));
        delete.getStyleClass().addAll("small", "delete-failed-toolpaths");
        delete.setMinWidth(Region.USE_PREF_SIZE);
        return delete;
    }

    /**
     * The failed-toolpaths bar across every machine: the failure text
     * above a button that deletes them. Null when nothing failed.
     */
    public static Node failedToolpathsBar(AppModel model) {
        var r = ExportPlanner.toolpathReadiness(model, null);
        // Nothing is built when no toolpath failed, and callers must handle the null.
        if (r.failed.isEmpty()) return null;
        var warning = new ToolpathReadiness.Failed(r.failed.size(),
            r.allNothingToCut());
        var l = ToolpathReadinessNotices.text(r.text(warning), "info.circle");
        l.setMaxWidth(Double.MAX_VALUE);
        // The button sits below the text, so the text keeps its full width.
        var bar = new VBox(6, l, deleteFailedButton(model, null, warning.count()));
        bar.setPadding(new Insets(8, 10, 8, 10));
        bar.setStyle("-fx-background-color: rgba(0, 0, 0, 0.045); -fx-background-radius: 8;");
        bar.getStyleClass().add("failed-toolpaths-bar");
        return bar;
    }
}
