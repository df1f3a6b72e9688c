/*
 * Measures the distance between two snapped points on the canvas and, with keep on, stores the
 * measurement as a dimension in the project. Mouse events drive the state held in `drag`. A press
 * on an existing dimension opens a live edit that moves it; any other press starts a measurement
 * between anchors from `anchor()`. Release then finishes the measurement, or ends or cancels the
 * live edit. Additions, deletions and kind changes go through `edit()`, which makes each one a
 * single undoable step. `changed()` tells the options panel, through `optionsListener`, whenever
 * the readout, selection or dimension count may have changed.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.DisplayOrder;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.kit.CanvasContext;
import com.evmevik.burin.kit.DesignHost;
import com.evmevik.burin.kit.DesignTool;
import com.evmevik.burin.kit.Palette;
import com.evmevik.burin.kit.ToolEvent;
import com.evmevik.burin.kit.ToolKey;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;

import javafx.collections.FXCollections;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

/**
 * Measure — an on-canvas measuring tool with an optional dimension mode. With
 * <b>Keep</b> off, dragging from a point to a point shows a readout of the
 * distance. With <b>Keep</b> on the same gesture also adds a {@link Dimension}
 * to the project.
 *
 * <p>A dimension's ends snap to the nearest vector knot within reach, otherwise
 * to the snapped point under the cursor. A finished dimension is selectable,
 * draggable, and deletable with the Delete key or from the options panel.
 */
public final class MeasureTool implements DesignTool {

    public static final String toolID = "com.burin.vector.measure";

    /**
     * Settings keys under which the keep flag and the dimension kind persist between tool
     * instances.
     */
    static final String keepKey = "measure.keep";
    static final String kindKey = "measure.kind";

    private boolean keep;
    /**
     * Read from settings when the tool is built, falling back to `aligned`.
     */
    private Dimension.Kind kind = kindFromSettings();
    private String readout;
    /**
     * Cleared on deactivate, on Escape, on deletion, and on any press that misses a dimension.
     */
    private UUID selectedDimension;
    /**
     * Cached for the options panel's Remove All button; it is refreshed only in `activate` and
     * `edit`.
     */
    private int dimensionCount = 0;

    /** What a press is currently doing. */
    private sealed interface Drag permits None, Measuring, MovingDimension {}
    private record None() implements Drag {}
    private record Measuring(Dimension.Anchor a, Vec2 b) implements Drag {}
    /**
     * `before` is the project copy taken at press, handed to `endLiveEdit` as the undo baseline;
     * `moved` tells a plain click from a real drag.
     */
    private record MovingDimension(UUID id, Project before, boolean moved) implements Drag {}

    private Drag drag = new None();
    /**
     * Two points, start then end, set on a release longer than the click threshold and cleared on
     * the next press, Escape or deactivate.
     */
    private Vec2[] last;   // the finished measurement shown until replaced
    /**
     * Kept so the options panel's actions can reach the host; `deleteSelected`, `removeAll` and
     * `setKindOfSelected` do nothing until `activate` or `mouseDown` has set it.
     */
    private CanvasContext canvas;
    /**
     * Set by each `Options` constructor, so only the most recently built panel is notified.
     */
    private Runnable optionsListener;

    /**
     * In view pixels; divided by `canvas.scale()` to get world units, so at scale 2 the reach is 4
     * world units.
     */
    private static final double hitRadius = 8.0;

    public MeasureTool() {
        // A missing setting (null) counts as off.
        this.keep = Boolean.TRUE.equals(VectorToolsSettings.bool(keepKey));
    }

    private static Dimension.Kind kindFromSettings() {
        String s = VectorToolsSettings.string(kindKey);
        // Names are compared exactly, so a stored value that matches no kind also falls back to
        // `aligned`.
        if (s != null) for (Dimension.Kind k : Dimension.Kind.values())
            if (k.name().equals(s)) return k;
        return Dimension.Kind.aligned;
    }

    @Override public String id()     { return toolID; }
    @Override public String label()  { return "Measure"; }
    @Override public String symbol() { return "lines.measurement.horizontal"; }

    @Override public String hint() {
        return "Drag between two points to measure; the ends snap to vector points. "
                + "Turn on Keep to leave a dimension on the drawing. Drag a dimension "
                + "to move it; Delete removes the selected one.";
    }

    boolean keep() { return keep; }
    void setKeep(boolean v) {
        keep = v;
        VectorToolsSettings.set(keepKey, v);
    }

    Dimension.Kind kind() { return kind; }
    void setKind(Dimension.Kind k) {
        kind = k;
        VectorToolsSettings.set(kindKey, k.name());
        // This may write an undoable edit to the project when the selected dimension has a
        // different kind.
        setKindOfSelected(k);   // switching kind while one is selected restyles it
    }

    /** The current measurement text, or {@code null}. */
    String readout() { return readout; }

    /** The dimension currently selected, or {@code null}. */
    UUID selectedDimension() { return selectedDimension; }

    int dimensionCount() { return dimensionCount; }

    /**
     * Does nothing when no options panel is listening.
     */
    private void changed() { if (optionsListener != null) optionsListener.run(); }

    @Override
    public Node optionsView() {
        return new Options(this).root;
    }

    @Override public void activate(CanvasContext canvas) {
        this.canvas = canvas;
        // Counts the dimensions already stored in the project so Remove All starts in the right
        // state.
        dimensionCount = DimensionSet.load(canvas.host().project()).items.size();
        changed();
    }

    @Override public void deactivate(CanvasContext canvas) {
        // A move in progress still has a live edit open; it is cancelled so the host is not left
        // mid-edit.
        if (drag instanceof MovingDimension) canvas.host().cancelLiveEdit();
        drag = new None();
        last = null;
        readout = null;
        selectedDimension = null;
        changed();
    }

    /**
     * The nearest vector knot within reach of {@code e}, or — if none — the
     * snapped world point under the cursor.
     */
    private Dimension.Anchor anchor(ToolEvent e, CanvasContext canvas) {
        // Converts the pixel reach into world units at the current zoom.
        double r = hitRadius / canvas.scale();
        Dimension.Anchor best = null;
        double bestD = 0;
        for (VectorPath path : canvas.host().project().paths) {
            // Cheap rejection: paths whose bounds, widened by the reach, do not contain the cursor
            // cannot have a knot within reach.
            if (!path.bounds().expanded(r).contains(e.world())) continue;
            List<Vec2> knots = path.knots();
            for (int i = 0; i < knots.size(); i++) {
                Vec2 q = knots.get(i);
                double d = q.distance(e.world());
                // The strict `<` keeps the first knot found when two are equally close.
                if (d <= r && (best == null || d < bestD)) {
                    // The anchor records which path and knot index it came from, as well as the
                    // point.
                    best = new Dimension.Anchor(q, path.id, i);
                    bestD = d;
                }
            }
        }
        if (best != null) return best;
        // No knot is within reach, so the grid- or object-snapped cursor position is used.
        return new Dimension.Anchor(e.snapped());
    }

    /** The dimension under {@code p}, topmost first, or {@code null}. */
    private UUID dimensionHit(Vec2 p, CanvasContext canvas) {
        Project project = canvas.host().project();
        double r = hitRadius / canvas.scale();
        List<Dimension> items = DimensionSet.load(project).items;
        // Walks from the end of the list, so when dimensions overlap the later-stored one is hit
        // first.
        for (int i = items.size() - 1; i >= 0; i--) {
            Dimension.Layout l = items.get(i).layout(project);
            // Compares squared distances to the dimension's drawn line with `r * r`, which avoids
            // a square root.
            if (Geometry.distanceSquared(p, l.start(), l.end()) <= r * r)
                return items.get(i).id();
        }
        return null;
    }

    // ==================== input ====================

    @Override
    public void mouseDown(ToolEvent e, CanvasContext canvas) {
        this.canvas = canvas;
        // Any press drops the previous finished measurement from the overlay.
        last = null;

        UUID hit = dimensionHit(e.world(), canvas);
        if (hit != null) {
            selectedDimension = hit;
            // The live edit is opened before the project copy is taken, and no change has been
            // made yet, so `before` holds the state prior to the move.
            canvas.host().beginLiveEdit();
            drag = new MovingDimension(hit, canvas.host().project().copy(), false);
            readout = null;
            changed();
            return;
        }
        selectedDimension = null;

        Dimension.Anchor a = anchor(e, canvas);
        // A measurement starts at zero length with both ends on the press anchor, so the readout
        // shows zero at first.
        drag = new Measuring(a, a.point());
        readout = Dimensions.measurementText(a.point(), a.point(), canvas.host().units());
        changed();
    }

    @Override
    public void mouseDragged(ToolEvent e, CanvasContext canvas) {
        if (drag instanceof Measuring m) {
            // The moving end snaps again on every drag event, so it can land on a knot or fall
            // back to the snapped cursor.
            Vec2 b = anchor(e, canvas).point();
            drag = new Measuring(m.a(), b);
            readout = Dimensions.measurementText(m.a().point(), b, canvas.host().units());
            changed();
        } else if (drag instanceof MovingDimension m) {
            Project project = canvas.host().project();
            DimensionSet set = DimensionSet.load(project);
            for (int i = 0; i < set.items.size(); i++) {
                Dimension d = set.items.get(i);
                if (d.id().equals(m.id())) {
                    // The new offset is derived from the cursor position and written straight into
                    // the project inside the live edit opened at press.
                    set.items.set(i, d.withOffset(d.offset(e.world(), project)));
                    set.save(project);
                    canvas.host().setProject(project);
                    break;
                }
            }
            // Marking the drag as moved makes the release commit through `endLiveEdit` instead of
            // cancelling.
            drag = new MovingDimension(m.id(), m.before(), true);
        }
        canvas.requestRedraw();
    }

    @Override
    public void mouseUp(ToolEvent e, CanvasContext canvas) {
        DesignHost host = canvas.host();
        if (drag instanceof Measuring m) {
            Dimension.Anchor a = m.a();
            Dimension.Anchor b = anchor(e, canvas);
            // Releases closer than 3 view pixels to the start are treated as clicks; at scale 2
            // the world distance must exceed 1.5.
            if (a.point().distance(b.point()) * canvas.scale() > 3) {
                last = new Vec2[]{ a.point(), b.point() };
                readout = Dimensions.measurementText(a.point(), b.point(), host.units());
                if (keep) {
                    // The dimension line sits 14 view pixels from the measured points, stored in
                    // world units at the current zoom.
                    Dimension d = new Dimension(a, b, kind, 14.0 / canvas.scale());
                    edit(host, set -> set.items.add(d));
                    // The new dimension becomes the selection so Delete or a kind change applies
                    // to it straight away.
                    selectedDimension = d.id();
                }
            } else {
                readout = null;
            }
            changed();
        } else if (drag instanceof MovingDimension m) {
            // An unmoved press on a dimension only selects it, so its live edit is cancelled and
            // no undo step is recorded.
            if (m.moved()) host.endLiveEdit(m.before());
            else host.cancelLiveEdit();
        }
        drag = new None();
        canvas.requestRedraw();
    }

    @Override
    public boolean keyDown(ToolKey key, CanvasContext canvas) {
        // Plain character keys are not handled and go back to the host.
        if (key.special() == null) return false;
        switch (key.special()) {
            case delete, forwardDelete -> {
                // With nothing selected, Delete is passed on so the host can handle it.
                if (selectedDimension == null) return false;
                deleteSelected();
                return true;
            }
            case escape -> {
                // Escape is consumed only when there is a measurement or a selection to clear.
                if (last == null && selectedDimension == null) return false;
                last = null;
                readout = null;
                selectedDimension = null;
                changed();
                canvas.requestRedraw();
                return true;
            }
            default -> { return false; }
        }
    }

    @Override
    public void drawOverlay(GraphicsContext ctx, CanvasContext canvas) {
        // The measurement in flight, and the last one we drew.
        Vec2[] line = drag instanceof Measuring m
                ? new Vec2[]{ m.a().point(), m.b() }
                : last;
        if (line != null) {
            Vec2 a = line[0], b = line[1];
            ctx.setStroke(Palette.systemOrange);
            ctx.setLineWidth(1.5);
            ctx.setLineDashes(4, 3);
            ctx.beginPath();
            canvas.addPolyline(List.of(a, b), false, ctx);
            ctx.stroke();
            // Dashes are reset so later drawing on the same context is solid.
            ctx.setLineDashes((double[]) null);

            // End dots.
            ctx.setFill(Palette.systemOrange);
            for (Vec2 p : List.of(a, b)) {
                Point2D v = canvas.toView(p);
                // Each end dot is 6 view pixels across, centred on the point.
                ctx.fillOval(v.getX() - 3, v.getY() - 3, 6, 6);
            }

            if (readout != null) {
                // The label sits at the segment's midpoint, moved 8 pixels right and 18 up in view
                // space.
                Point2D m = canvas.toView(a.plus(b).div(2.0));
                canvas.drawLabel(readout, new Point2D(m.getX() + 8, m.getY() - 18));
            }
        }

        // A selected dimension gets a translucent highlight along its line.
        if (selectedDimension != null) {
            Project project = canvas.host().project();
            // Looks up the selected dimension by id and stops after drawing the first match.
            for (Dimension d : DimensionSet.load(project).items) {
                if (!d.id().equals(selectedDimension)) continue;
                Dimension.Layout l = d.layout(project);
                ctx.setStroke(Palette.alpha(Palette.systemBlue, 0.35));
                ctx.setLineWidth(6);
                ctx.beginPath();
                canvas.addPolyline(List.of(l.start(), l.end()), false, ctx);
                ctx.stroke();
                return;
            }
        }
    }

    // ==================== mutations ====================

    /** Edits the dimension set in one undoable step. */
    private void edit(DesignHost host, Consumer<DimensionSet> change) {
        // The project is copied before the live edit opens, so `endLiveEdit` gets the state prior
        // to the change as its undo baseline.
        Project before = host.project().copy();
        host.beginLiveEdit();
        Project p = host.project();
        DimensionSet set = DimensionSet.load(p);
        change.accept(set);
        set.save(p);
        host.setProject(p);
        host.endLiveEdit(before);
        // The count is taken from the edited set, so Remove All's enabled state follows each
        // addition and removal.
        dimensionCount = set.items.size();
        changed();
        if (canvas != null) canvas.requestRedraw();
    }

    void deleteSelected() {
        if (canvas == null || selectedDimension == null) return;
        // Copied to a local because the lambda needs an effectively final value, and the field is
        // cleared afterwards.
        UUID id = selectedDimension;
        edit(canvas.host(), set -> set.items.removeIf(d -> d.id().equals(id)));
        selectedDimension = null;
        // `edit` already notified the panel, but before the selection was cleared, so it is
        // notified again.
        changed();
    }

    void removeAll() {
        if (canvas == null) return;
        edit(canvas.host(), set -> set.items.clear());
        selectedDimension = null;
        changed();
    }

    void setKindOfSelected(Dimension.Kind k) {
        if (canvas == null || selectedDimension == null) return;
        UUID id = selectedDimension;
        DesignHost host = canvas.host();
        Dimension current = null;
        // If several dimensions shared the id, the loop would keep the last match.
        for (Dimension d : DimensionSet.load(host.project()).items)
            if (d.id().equals(id)) current = d;
        // Skips the edit when the kind is unchanged, so no empty undo step is recorded.
        if (current == null || current.kind() == k) return;
        edit(host, set -> {
            for (int i = 0; i < set.items.size(); i++)
                if (set.items.get(i).id().equals(id))
                    set.items.set(i, set.items.get(i).withKind(k));
        });
    }

    // ==================== options ====================

    /** Options for measuring. */
    private static final class Options {

        final VBox root;

        Options(MeasureTool tool) {
            CheckBox keep = new CheckBox("Keep as a dimension");
            keep.setSelected(tool.keep());
            // Each toggle goes through `setKeep`, which also saves the setting.
            keep.selectedProperty().addListener((o, a, b) -> tool.setKeep(b));

            // Kinds are listed in display order by their names.
            Function<Dimension.Kind, String> kindName = k ->
                    switch (k) {
                        case aligned    -> "Along the line";
                        case horizontal -> "Across (X)";
                        case vertical   -> "Up (Y)";
                    };
            List<Dimension.Kind> kinds =
                    DisplayOrder.sorted(List.of(Dimension.Kind.values()), kindName);
            ChoiceBox<Dimension.Kind> kind = new ChoiceBox<>(FXCollections.observableArrayList(kinds));
            kind.setConverter(new StringConverter<>() {
                // The converter is used only for display; `fromString` is never needed because a
                // choice box is not typed into.
                @Override public String toString(Dimension.Kind k) { return k == null ? "" : kindName.apply(k); }
                @Override public Dimension.Kind fromString(String s) { return null; }
            });
            kind.setValue(tool.kind());
            // Null values are ignored so clearing the choice never reaches `setKind`.
            kind.valueProperty().addListener((o, a, b) -> { if (b != null) tool.setKind(b); });

            Label readout = new Label();
            readout.setStyle("-fx-font-family: monospace;");

            Button delete = new Button("Delete Dimension");
            delete.setOnAction(e -> tool.deleteSelected());
            Button removeAll = new Button("Remove All");
            removeAll.setOnAction(e -> tool.removeAll());

            root = new VBox(6,
                    keep,
                    new HBox(6, new Label("Measure"), kind),
                    readout,
                    new HBox(6, delete, removeAll));

            // Reads the tool's current state each time it runs; an absent readout is hidden and
            // unmanaged, so it takes no space in the layout.
            Runnable update = () -> {
                String r = tool.readout();
                readout.setText(r == null ? "" : r);
                readout.setVisible(r != null);
                readout.setManaged(r != null);
                delete.setDisable(tool.selectedDimension() == null);
                removeAll.setDisable(tool.dimensionCount() == 0);
            };
            update.run();
            // Replaces any earlier panel's listener, so this panel is the one `changed()` updates
            // from now on.
            tool.optionsListener = update;
        }
    }
}
