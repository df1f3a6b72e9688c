/*
 * Lets the user drag between two anchors to read a distance and, with Keep on, stores the result
 * as a Dimension in the project's DimensionSet. A press first looks for an existing dimension
 * under the cursor: a hit starts a live edit that moves it, otherwise a Measuring drag starts from
 * an anchor that snaps to the nearest vector knot. The drag state, the finished line, the readout,
 * the selected id and the dimension count are shared by the mouse handlers, drawOverlay and the
 * Options panel, which is refreshed through changed(). Adding, deleting, clearing and changing the
 * kind of dimensions all go through edit(), which wraps each change in one undo step.
 */
package com.evmevik.burin.plugin.vectortools;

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
 * Measure a distance on the design and, optionally, leave it there: drag between
 * two points, whose ends snap to vector points, and the distance is shown.
 * <p>
 * With Keep on, the measurement is stored as a {@link Dimension} in the project
 * and selected. Dragging a kept dimension moves it as one undo step; Delete
 * removes the selected one.
 */
public final class MeasureTool implements DesignTool {
    public static final String toolID = "com.burin.vector.measure";

    /**
     * Settings keys for Keep and for the kind; the kind is stored by its enum name and read back
     * by kindFromSettings.
     */
    static final String keepKey = "measure.keep";
    static final String kindKey = "measure.kind";

    /**
     * Boolean.TRUE.equals makes a missing (null) setting count as off.
     */
    private boolean keep = Boolean.TRUE.equals(VectorToolsSettings.bool(keepKey));
    private Dimension.Kind kind = kindFromSettings();

    // What the panel shows: the current measurement, which dimension is
    // selected, and how many there are. The panel reads them when notified.
    private String readout;
    /**
     * Id of the selected dimension, or null. It is looked up afresh in the project each time it is
     * used, so an id that no longer exists simply matches nothing.
     */
    private UUID selectedDimension;
    /**
     * Read by the panel only to enable Remove All; set on activate and after each edit().
     */
    private int dimensionCount = 0;

    /**
     * The gesture in progress: None between gestures, Measuring from anchor a to the current point
     * b, or MovingDimension while a kept dimension is dragged. Each press replaces it and each
     * release resets it to None.
     */
    private sealed interface Drag {}
    private record None() implements Drag {}
    private record Measuring(Dimension.Anchor a, Vec2 b) implements Drag {}
    /** Moving a dimension: one undo step, taken only if it actually moved. */
    private record MovingDimension(UUID id, Project before, boolean moved) implements Drag {}

    private Drag drag = new None();
    /**
     * Ends of the last finished measurement, still drawn after the drag ends; null hides it. It is
     * cleared on the next press, on deactivate and on Escape.
     */
    private Vec2[] last;
    /**
     * Kept from activate and from each press so the panel's buttons, which have no canvas of their
     * own, can reach the host; until it is set they do nothing.
     */
    private CanvasContext canvas;
    private Runnable optionsListener;

    /**
     * Compares the stored string with each constant's name; a missing or unrecognised name falls
     * back to aligned.
     */
    private static Dimension.Kind kindFromSettings() {
        String s = VectorToolsSettings.string(kindKey);
        if (s != null) for (Dimension.Kind k : Dimension.Kind.values()) if (k.name().equals(s)) return k;
        return Dimension.Kind.aligned;
    }

    @Override public String id() { return toolID; }
    @Override public String label() { return "Measure"; }
    @Override public String symbol() { return "lines.measurement.horizontal"; }
    @Override public String hint() {
        return "Drag between two points to measure; the ends snap to vector points. "
            + "Turn on Keep to leave a dimension on the drawing. "
            + "Drag a dimension to move it; Delete removes the selected one.";
    }

    // Settings, as the panel reads and writes them.
    boolean keep() { return keep; }
    void setKeep(boolean v) { keep = v; VectorToolsSettings.set(keepKey, v); }

    Dimension.Kind kind() { return kind; }
    /**
     * Stores the choice as the default for new dimensions and also applies it to the selected
     * dimension, which records its own undo step.
     */
    void setKind(Dimension.Kind k) {
        kind = k; VectorToolsSettings.set(kindKey, k.name());
        setKindOfSelected(k);
    }

    String readout() { return readout; }
    UUID selectedDimension() { return selectedDimension; }
    int dimensionCount() { return dimensionCount; }

    private void changed() { if (optionsListener != null) optionsListener.run(); }

    /**
     * Each call builds a new panel whose constructor replaces optionsListener, so only the most
     * recently built panel is refreshed.
     */
    @Override public Node optionsView() {
        var options = new Options(this);
        return options.root;
    }

    @Override public void activate(CanvasContext canvas) {
        this.canvas = canvas;
        dimensionCount = DimensionSet.load(canvas.host().project()).items.size();
        changed();
    }

    /**
     * A dimension drag cut short by a tool switch cancels its live edit so the begun edit is not
     * left open; then all transient state is dropped and the panel is told.
     */
    @Override public void deactivate(CanvasContext canvas) {
        if (drag instanceof MovingDimension) canvas.host().cancelLiveEdit();
        drag = new None();
        last = null;
        readout = null;
        selectedDimension = null;
        changed();
    }

    /**
     * Pick radius in screen pixels; dividing by canvas.scale() gives world units, e.g. 4 at scale
     * 2.
     */
    private static final double hitRadius = 8;

    /** An anchor at the pressed point: a vector point when it is near enough, else the snapped location. */
    private Dimension.Anchor anchor(ToolEvent e, CanvasContext canvas) {
        double r = hitRadius / canvas.scale();
        Dimension.Anchor best = null;
        double bestD = 0;
        for (VectorPath path : canvas.host().project().paths) {
            // Paths whose bounds, grown by r, don't contain the point are skipped before their
            // knots are checked.
            if (!path.bounds().expanded(r).contains(e.world())) continue;
            List<Vec2> knots = path.knots();
            for (int i = 0; i < knots.size(); i++) {
                Vec2 q = knots.get(i);
                double d = q.distance(e.world());
                // Keeps the closest knot within r; on a tie the first one found stays. The anchor
                // records the path id and knot index as well as the position.
                if (d <= r && (best == null || d < bestD)) {
                    best = new Dimension.Anchor(q, path.id, i);
                    bestD = d;
                }
            }
        }
        // With no knot in range the anchor is a free point at the host's snapped location.
        return best != null ? best : new Dimension.Anchor(e.snapped());
    }

    /** The dimension under a world point, topmost first. */
    private UUID dimensionHit(Vec2 p, CanvasContext canvas) {
        Project project = canvas.host().project();
        double r = hitRadius / canvas.scale();
        List<Dimension> items = DimensionSet.load(project).items;
        // Walks backwards so the last-added dimension wins where several overlap; distances are
        // compared squared against r * r, which needs no square root.
        for (int i = items.size() - 1; i >= 0; i--) {
            Dimension.Layout l = items.get(i).layout(project);
            if (Geometry.distanceSquared(p, l.start(), l.end()) <= r * r) return items.get(i).id();
        }
        return null;
    }

    @Override public void mouseDown(ToolEvent e, CanvasContext canvas) {
        this.canvas = canvas;
        last = null;
        UUID hit = dimensionHit(e.world(), canvas);
        // A dimension hit takes priority, so a press on a kept dimension never starts a new
        // measurement.
        if (hit != null) {
            selectedDimension = hit;
            canvas.host().beginLiveEdit();
            // The copy is taken before the move starts so mouseUp can give endLiveEdit the
            // pre-move project as its undo state.
            drag = new MovingDimension(hit, canvas.host().project().copy(), false);
            readout = null;
        } else {
            selectedDimension = null;
            Dimension.Anchor a = anchor(e, canvas);
            // Both ends start at the anchor, so the first readout is for a zero distance.
            drag = new Measuring(a, a.point());
            readout = Dimensions.measurementText(a.point(), a.point(), canvas.host().units());
        }
        changed();
    }

    @Override public void mouseDragged(ToolEvent e, CanvasContext canvas) {
        if (drag instanceof Measuring m) {
            // Only the snapped position of the moving end is kept; mouseUp builds its full anchor
            // again from the release event.
            Vec2 b = anchor(e, canvas).point();
            drag = new Measuring(m.a(), b);
            readout = Dimensions.measurementText(m.a().point(), b, canvas.host().units());
            changed();
        } else if (drag instanceof MovingDimension m) {
            Project project = canvas.host().project();
            // The set is reloaded from the live project on every drag event, the matching entry is
            // replaced with one at the offset computed from the pointer, and the set is saved back
            // and pushed to the host.
            DimensionSet set = DimensionSet.load(project);
            for (int i = 0; i < set.items.size(); i++) {
                Dimension d = set.items.get(i);
                if (d.id().equals(m.id())) {
                    set.items.set(i, d.withOffset(d.offset(e.world(), project)));
                    set.save(project);
                    canvas.host().setProject(project);
                    break;
                }
            }
            // Any drag event marks the gesture as moved, even if no entry matched, so only a press
            // followed directly by a release cancels instead of committing.
            drag = new MovingDimension(m.id(), m.before(), true);
        }
        canvas.requestRedraw();
    }

    @Override public void mouseUp(ToolEvent e, CanvasContext canvas) {
        DesignHost host = canvas.host();
        if (drag instanceof Measuring m) {
            Dimension.Anchor a = m.a();
            Dimension.Anchor b = anchor(e, canvas);
            // A click with no drag measures nothing; a real gap measures and, when
            // Keep is on, stays, and is the one selected.
            if (a.point().distance(b.point()) * canvas.scale() > 3) {
                last = new Vec2[] { a.point(), b.point() };
                readout = Dimensions.measurementText(a.point(), b.point(), host.units());
                if (keep) {
                    // The fourth argument is 14 screen pixels turned into world units, e.g. 7 at
                    // scale 2. The dimension is built before edit() so its id can be selected
                    // afterwards.
                    Dimension d = new Dimension(a, b, kind, 14 / canvas.scale());
                    edit(host, set -> set.items.add(d));
                    selectedDimension = d.id();
                }
            } else {
                readout = null;
            }
            changed();
        } else if (drag instanceof MovingDimension m) {
            // A press that never dragged cancels the live edit instead of committing it.
            if (m.moved()) host.endLiveEdit(m.before());
            else host.cancelLiveEdit();
        }
        drag = new None();
        canvas.requestRedraw();
    }

    /**
     * Returns true only when the key was used; Delete with no selection, or Escape with nothing
     * shown, passes the key on.
     */
    @Override public boolean keyDown(ToolKey key, CanvasContext canvas) {
        if (key.special() == null) return false;
        return switch (key.special()) {
            case delete, forwardDelete -> {
                if (selectedDimension == null) yield false;
                deleteSelected();
                yield true;
            }
            case escape -> {
                if (last == null && selectedDimension == null) yield false;
                last = null; readout = null; selectedDimension = null;
                changed(); canvas.requestRedraw();
                yield true;
            }
            default -> false;
        };
    }

    @Override public void drawOverlay(GraphicsContext ctx, CanvasContext canvas) {
        // While measuring, the line follows the drag; afterwards last keeps the finished line on
        // screen.
        Vec2[] line = drag instanceof Measuring m ? new Vec2[] { m.a().point(), m.b() } : last;
        if (line != null) {
            var a = line[0]; var b = line[1];
            ctx.setStroke(Palette.systemOrange);
            ctx.setLineWidth(1.5);
            ctx.setLineDashes(new double[] { 4, 3 });
            ctx.beginPath();
            canvas.addPolyline(List.of(a, b), false, ctx);
            ctx.stroke();
            // Dashes are reset after stroking so later drawing on the same context is solid.
            ctx.setLineDashes((double[]) null);
            ctx.setFill(Palette.systemOrange);
            for (Vec2 p : List.of(a, b)) {
                var v = canvas.toView(p);
                // Each end gets a 6-pixel dot centred on it in view space.
                ctx.fillOval(v.getX() - 3, v.getY() - 3, 6, 6);
            }
            if (readout != null) {
                // The label sits at the midpoint in view space, moved 8 pixels right and 18 up.
                var m = canvas.toView(a.plus(b).div(2));
                canvas.drawLabel(readout, new Point2D(m.getX() + 8, m.getY() - 18));
            }
        }
        // Highlight the selected dimension.
        if (selectedDimension != null) {
            Project project = canvas.host().project();
            for (Dimension d : DimensionSet.load(project).items) {
                if (!d.id().equals(selectedDimension)) continue;
                Dimension.Layout l = d.layout(project);
                ctx.setStroke(Palette.alpha(Palette.systemBlue, 0.35));
                ctx.setLineWidth(6);
                ctx.beginPath();
                canvas.addPolyline(List.of(l.start(), l.end()), false, ctx);
                ctx.stroke();
                break;
            }
        }
    }

    /** Applies a change to the project's dimensions as one undo step. */
    private void edit(DesignHost host, Consumer<DimensionSet> change) {
        // The copy is taken before beginLiveEdit and before the change, so endLiveEdit receives
        // the pre-change project as its undo state; the live project is then edited in place and
        // handed back through setProject.
        Project before = host.project().copy();
        host.beginLiveEdit();
        Project p = host.project();
        DimensionSet set = DimensionSet.load(p);
        change.accept(set);
        set.save(p);
        host.setProject(p);
        host.endLiveEdit(before);
        dimensionCount = set.items.size();
        changed();
        // The host passed in need not come from the stored canvas, so the redraw is skipped while
        // no canvas is known.
        if (canvas != null) canvas.requestRedraw();
    }

    void deleteSelected() {
        if (canvas == null || selectedDimension == null) return;
        // The id is copied to a local before the edit, because the field is cleared right after.
        UUID id = selectedDimension;
        edit(canvas.host(), set -> set.items.removeIf(d -> d.id().equals(id)));
        selectedDimension = null;
        changed();
    }

    void removeAll() {
        if (canvas == null) return;
        edit(canvas.host(), set -> set.items.clear());
        selectedDimension = null;
        changed();
    }

    /** Change the selected dimension's measurement direction, as one undo step. */
    void setKindOfSelected(Dimension.Kind k) {
        // Choosing the kind the selected dimension already has records no undo step.
        if (canvas == null || selectedDimension == null) return;
        UUID id = selectedDimension;
        DesignHost host = canvas.host();
        Dimension current = null;
        // Scans the whole list without stopping, so when several entries match, the last one
        // decides.
        for (Dimension d : DimensionSet.load(host.project()).items) if (d.id().equals(id)) current = d;
        if (current == null || current.kind() == k) return;
        edit(host, set -> {
            for (int i = 0; i < set.items.size(); i++) {
                if (set.items.get(i).id().equals(id)) set.items.set(i, set.items.get(i).withKind(k));
            }
        });
    }

    /** The options panel: Keep, the measurement direction, the readout and the delete actions. */
    private static final class Options {
        final VBox root;

        Options(MeasureTool tool) {
            CheckBox keep = new CheckBox("Keep as a dimension");
            keep.setSelected(tool.keep());
            // Each control writes straight through to the tool, which also stores the setting.
            keep.selectedProperty().addListener((o, old, on) -> tool.setKeep(on));

            ChoiceBox<Dimension.Kind> kind = new ChoiceBox<>(FXCollections.observableArrayList(Dimension.Kind.values()));
            kind.setConverter(new StringConverter<>() {
                @Override public String toString(Dimension.Kind k) {
                    if (k == null) return "";
                    return switch (k) {
                        case aligned -> "Along the line";
                        case horizontal -> "Across (X)";
                        case vertical -> "Up (Y)";
                    };
                }
                // A ChoiceBox has no text entry, so only the display direction is needed.
                @Override public Dimension.Kind fromString(String s) { return null; }
            });
            kind.setValue(tool.kind());
            // Null values are ignored so they never reach setKind, which calls k.name().
            kind.valueProperty().addListener((o, old, v) -> { if (v != null) tool.setKind(v); });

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
                new HBox(6, delete, removeAll)
            );

            // A null readout hides the label and takes it out of layout, so no blank row remains.
            // Delete needs a selection, and Remove All needs at least one dimension.
            Runnable update = () -> {
                String r = tool.readout();
                readout.setText(r == null ? "" : r);
                readout.setVisible(r != null);
                readout.setManaged(r != null);
                delete.setDisable(tool.selectedDimension() == null);
                removeAll.setDisable(tool.dimensionCount() == 0);
            };
            update.run();
            // Registering replaces any earlier panel's listener.
            tool.optionsListener = update;
        }
    }
}
