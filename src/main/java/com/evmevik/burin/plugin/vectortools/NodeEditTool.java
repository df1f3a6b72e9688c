/*
 * Implements the node-editing tool for vector paths. Canvas mouse and key events edit either a set
 * of selected knots, each a path id plus an index, or one picked segment, and only on paths that
 * are in the host's object selection. A press picks one of four drag states: handle, knots,
 * marquee or none. Each drag step rebuilds the edited paths from a project copy taken at the
 * press, and mouseUp ends or cancels the host's live edit. Structural edits (delete, insert,
 * break, round, subdivide, open or close) build replacement paths through NodeOps and then go
 * through replace. Every state change runs changed(), which feeds outside listeners and the
 * options panel's update.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.HandleRef;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.kit.CanvasContext;
import com.evmevik.burin.kit.DesignHost;
import com.evmevik.burin.kit.DesignTool;
import com.evmevik.burin.kit.KeyModifiers;
import com.evmevik.burin.kit.Palette;
import com.evmevik.burin.kit.ToolEvent;
import com.evmevik.burin.kit.ToolKey;
import com.evmevik.burin.kit.ToolMenuItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.StrokeLineCap;

// Nodes: edit the points of the selected vectors (drag one or several
// together; shift-click extends, a marquee box selects, Delete removes,
// arrow keys nudge, Break/Round/Add change shape); double-clicking a line
// adds a point there; dragging a selected point's handle reshapes the curve.
public final class NodeEditTool implements DesignTool {
    public static final String toolID = "com.burin.vector.nodes";

    /**
     * Refers to a knot by path id and index into knots(); selectedSegment reuses it with a segment
     * index. Indices go stale once a path is renumbered, which is why most edits clear the
     * selection afterwards.
     */
    record NodeRef(UUID path, int index) {}

    /**
     * At most one gesture is in progress, and each step replaces the record rather than mutating
     * it. The moved flag decides on mouseUp whether the live edit is ended or cancelled.
     */
    private sealed interface Drag {}
    private record None() implements Drag {}
    /**
     * start is the press point, anchor the pressed knot's position, before the project copy each
     * drag step rebuilds from, and original every selected knot's position at the press (null
     * where a ref no longer resolved).
     */
    private record Nodes(Vec2 start, Vec2 anchor, Project before,
                          Map<NodeRef, Vec2> original, boolean moved) implements Drag {}
    /**
     * mirror is fixed at the press: true only when the handle's knot is smooth and Option is not
     * held.
     */
    private record Handle(UUID path, HandleRef ref, Project before,
                           boolean mirror, boolean moved) implements Drag {}
    /**
     * Both corners are in world coordinates; current follows the pointer.
     */
    private record Marquee(Vec2 start, Vec2 current) implements Drag {}

    /**
     * point is the handle's position and knot the knot it hangs from; the overlay draws a
     * connector between them and mouseDown hit-tests point.
     */
    private record VisibleHandle(VectorPath path, HandleRef ref, Vec2 point, Vec2 knot) {}

    /**
     * Keeps insertion order; it is always replaced wholesale, never mutated in place.
     */
    private Set<NodeRef> selected = new LinkedHashSet<>();
    private NodeRef selectedSegment;                  // a line picked, awaiting Delete
    private String note;                              // explanation of the last refused action
    /**
     * Stays None between gestures and after a press on a graphic or a line.
     */
    private Drag drag = new None();
    /**
     * Stored by activate and by the event handlers so that menu and button actions, which get no
     * CanvasContext, can reach the host; those actions return early while it is null.
     */
    private CanvasContext canvas;
    private final List<Runnable> listeners = new ArrayList<>();
    /**
     * Single slot, overwritten by each newly built options panel.
     */
    private Runnable optionsListener;

    /**
     * At a canvas scale of 2, for example, 8 / 2 = 4 world units.
     */
    private static final double hitRadius = 8; // pts on screen, divided by scale for world

    public String id() { return toolID; }
    public String label() { return "Nodes"; }
    public String symbol() { return "point.3.connected.trianglepath.dotted"; }
    public String hint() { return "Click a vector, then drag its points. Shift-click or drag a box to select several; Delete removes them; arrow keys nudge. Click a line to pick it and Delete removes just that line. Double-click a line to add a point."; }

    /**
     * Builds a fresh panel on every call; its constructor takes over optionsListener.
     */
    public Node optionsView() { return new Options(this).root; }

    public void addListener(Runnable r) { listeners.add(r); }
    // A non-empty node selection ends a line pick and clears the note, so
    // the two Deletes never compete.
    private void setSelected(Set<NodeRef> s) {
        // Copies the set, so callers can pass immutable Set.of values and later edits don't alias
        // them.
        selected = new LinkedHashSet<>(s);
        if (!selected.isEmpty()) { note = null; selectedSegment = null; }
        changed();
    }
    private void changed() {
        // Iterates over a copy, so a listener that registers another listener cannot disturb the
        // loop.
        for (Runnable r : List.copyOf(listeners)) r.run();
        if (optionsListener != null) optionsListener.run();
    }
    Set<NodeRef> selected() { return Collections.unmodifiableSet(selected); }
    String note() { return note; }
    NodeRef selectedSegment() { return selectedSegment; }
    /**
     * Does not touch the node selection; callers that pick a line clear selected themselves first.
     */
    private void setSelectedSegment(NodeRef s) {
        selectedSegment = s;
        changed();
    }

    public void activate(CanvasContext canvas) {
        this.canvas = canvas;
        // Entering with a multi-selection: start node selection from scratch.
        if (canvas.host().selection().size() > 1) setSelected(Set.of());
    }
    /**
     * Resets the drag and both selections so the next activation starts clean; a knot drag still
     * in progress has its live edit cancelled.
     */
    public void deactivate(CanvasContext canvas) {
        if (drag instanceof Nodes) canvas.host().cancelLiveEdit();
        drag = new None();
        setSelected(Set.of());
        setSelectedSegment(null);
    }

    /**
     * Returns the selected graphics that are vector paths, in project order, so knots are shown
     * and edited only on selected graphics; it is empty when nothing is selected.
     */
    private List<VectorPath> editedPaths(DesignHost host) {
        List<VectorPath> out = new ArrayList<>();
        Set<UUID> sel = host.selection();
        for (VectorPath p : host.project().paths) if (sel.contains(p.id)) out.add(p);
        return out;
    }

    /**
     * Returns the nearest knot within the screen radius across all edited paths. The strict <
     * keeps the first one found on a tie. Example: at r = 4, knots at distances 3 and 3.5 give the
     * one at 3.
     */
    private NodeRef nodeHit(Vec2 p, CanvasContext canvas) {
        double r = hitRadius / canvas.scale();
        NodeRef best = null; double bestD = 0;
        for (VectorPath path : editedPaths(canvas.host())) {
            List<Vec2> knots = path.knots();
            for (int i = 0; i < knots.size(); i++) {
                double d = knots.get(i).distance(p);
                if (d <= r && (best == null || d < bestD)) { best = new NodeRef(path.id, i); bestD = d; }
            }
        }
        return best;
    }

    /**
     * Tries, in order: a handle of a selected knot, a knot, a double-click insert on a segment, a
     * single-click line pick, a graphic under the pointer, and finally a marquee.
     */
    public void mouseDown(ToolEvent e, CanvasContext canvas) {
        this.canvas = canvas;
        var host = canvas.host();
        double r = hitRadius / canvas.scale();

        // Handles of the selected nodes come first.
        VisibleHandle h = null;
        // Finds the single nearest handle overall, then checks it against the radius below.
        for (VisibleHandle v : visibleHandles(host)) {
            if (h == null || v.point().distance(e.world()) < h.point().distance(e.world())) h = v;
        }
        // A path without a curve offers no handle drag, so the press falls through to knot hits.
        if (h != null && h.point().distance(e.world()) <= r && h.path().curve() != null) {
            var c = h.path().curve();
            host.beginLiveEdit();
            // The copy taken here is what every mouseDragged step rebuilds this path from.
            drag = new Handle(h.path().id, h.ref(), host.project().copy(),
                    c.isSmooth(h.ref(), h.path().closed()) && !e.modifiers().contains(KeyModifiers.option),
                    false);
            return;
        }

        NodeRef hit = nodeHit(e.world(), canvas);
        if (hit != null) {
            if (e.modifiers().contains(KeyModifiers.shift)) {
                Set<NodeRef> s = new LinkedHashSet<>(selected);
                // Shift toggles: remove returns false when the knot was absent, and only then is
                // it added.
                if (!s.remove(hit)) s.add(hit);
                setSelected(s);
            } else if (!selected.contains(hit)) {
                setSelected(Set.of(hit));
            }
            // The pressed knot is the anchor: the drag snaps it to the pointer and shifts every
            // other selected knot by the same delta.
            Vec2 anchor = point(hit, host);
            // After a shift-click that removed the knot, hit is no longer selected, so no drag
            // starts.
            if (selected.contains(hit) && anchor != null) {
                Map<NodeRef, Vec2> original = new LinkedHashMap<>();
                // point returns null for a stale ref; such entries are skipped in mouseDragged.
                for (NodeRef n : selected) original.put(n, point(n, host));
                host.beginLiveEdit();
                drag = new Nodes(e.world(), anchor, host.project().copy(), original, false);
                return;
            }
            return; // clicked a deselected node with shift held: selection change only
        }

        // Empty area. Double-click on a segment adds a point.
        if (e.clickCount() >= 2) {
            // The first path whose nearest segment lies within r takes the point, which is not
            // necessarily the nearest path overall.
            for (VectorPath path : editedPaths(host)) {
                var s = NodeOps.nearestSegment(path, e.world());
                if (s != null && s.distance() <= r) {
                    var inserted = NodeOps.inserting(s.point(), s.segment(), path);
                    Map<UUID, List<VectorPath>> changes = new LinkedHashMap<>();
                    changes.put(path.id, List.of(inserted.path()));
                    replace(changes, host, "Add Node");
                    // The new knot's index comes from inserting, so it can be selected right after
                    // the replace.
                    setSelected(Set.of(new NodeRef(path.id, inserted.index())));
                    return;
                }
            }
        }

        // Single click on a line (without shift) picks it for Delete.
        if (e.clickCount() < 2 && !e.modifiers().contains(KeyModifiers.shift)) {
            NearLine near = nearestLine(e.world(), host, r);
            if (near != null) {
                // Cleared directly rather than through setSelected; the setSelectedSegment call
                // that follows notifies listeners once for both changes.
                selected = new LinkedHashSet<>();
                setSelectedSegment(new NodeRef(near.path().id, near.segment().segment()));
                canvas.requestRedraw();
                return;
            }
        }
        // A click that missed every line drops any earlier line pick.
        if (selectedSegment != null) setSelectedSegment(null);

        // No node, no line: a graphic under the click becomes the object
        // selection, as with the Select tool.
        UUID id = canvas.hitTest(e.world());
        if (id != null) {
            var sel = host.selection();
            // The object selection changes only when the graphic is not yet selected, or when
            // several are selected and Shift is not held (that collapses them to this one).
            // Clicking the only selected graphic changes nothing.
            if (!sel.contains(id) || (sel.size() > 1 && !e.modifiers().contains(KeyModifiers.shift))) {
                if (e.modifiers().contains(KeyModifiers.shift)) {
                    var u = new LinkedHashSet<>(sel); u.add(id); host.setSelection(u);
                } else {
                    host.setSelection(Set.of(id));
                }
                // The selection moved to a different graphic: its old nodes
                // no longer mean anything here.
                setSelected(Set.of());
            }
            // Returns in every case, so a press on a graphic never starts a marquee.
            return;
        }
        // Without Shift the marquee replaces the knot selection; with Shift, mouseUp adds to the
        // current one.
        if (!e.modifiers().contains(KeyModifiers.shift)) setSelected(Set.of());
        drag = new Marquee(e.world(), e.world());
    }

    public void mouseDragged(ToolEvent e, CanvasContext canvas) {
        var host = canvas.host();
        if (drag instanceof Nodes n) {
            // Only the anchor's landing point is snapped, and the rest follow by the same delta.
            // Example: anchor (10,10), press (10.4,10), pointer (12.4,10) gives (12,10); if snap
            // keeps that, delta (2,0) is added to every original position.
            Vec2 target = canvas.snap(n.anchor().plus(e.world().minus(n.start())));
            Vec2 delta = target.minus(n.anchor());
            Map<NodeRef, Vec2> targets = new LinkedHashMap<>();
            for (var en : n.original().entrySet()) {
                if (en.getValue() != null) targets.put(en.getKey(), en.getValue().plus(delta));
            }
            // Each step rebuilds from the press-time project, so deltas replace one another rather
            // than accumulate.
            moveNodes(targets, n.before(), host);
            drag = new Nodes(n.start(), n.anchor(), n.before(), n.original(), true);
            canvas.requestRedraw();
        } else if (drag instanceof Handle hd) {
            // Starts each step from the press-time path and a copy of its curve, so the handle
            // moves relative to the original shape.
            var orig = find(hd.before(), hd.path());
            int i = indexOf(host.project(), hd.path());
            // Ignores the step if the path was removed or lost its curve during the drag.
            if (orig == null || orig.curve() == null || i < 0) return;
            var c = orig.curve().copy();
            c.moveHandle(hd.ref(), canvas.snap(e.world()), hd.mirror(), orig.closed());
            Project p = host.project();
            // Overwrites the path at its current index in the host's project, then hands the
            // project back with setProject.
            p.paths.set(i, orig.withOutline(c, orig.closed()));
            host.setProject(p);
            drag = new Handle(hd.path(), hd.ref(), hd.before(), hd.mirror(), true);
            canvas.requestRedraw();
        } else if (drag instanceof Marquee m) {
            drag = new Marquee(m.start(), e.world());
            canvas.requestRedraw();
        }
    }

    public void mouseUp(ToolEvent e, CanvasContext canvas) {
        var host = canvas.host();
        if (drag instanceof Nodes n) {
            // A press without any movement cancels the live edit, so a plain click records no
            // edit.
            if (n.moved()) host.endLiveEdit(n.before()); else host.cancelLiveEdit();
        } else if (drag instanceof Handle hd) {
            if (hd.moved()) host.endLiveEdit(hd.before()); else host.cancelLiveEdit();
        } else if (drag instanceof Marquee m) {
            // Built from two corners, so a box dragged in any direction selects.
            Rect2 r = new Rect2(m.start(), m.current());
            // Starts from the current selection; a press without Shift already emptied it in
            // mouseDown.
            Set<NodeRef> s = new LinkedHashSet<>(selected);
            for (VectorPath path : editedPaths(host)) {
                List<Vec2> knots = path.knots();
                for (int i = 0; i < knots.size(); i++) {
                    if (r.contains(knots.get(i))) s.add(new NodeRef(path.id, i));
                }
            }
            setSelected(s);
        }
        // Every gesture ends in None, including presses that started no drag.
        drag = new None();
        canvas.requestRedraw();
    }

    public boolean keyDown(ToolKey key, CanvasContext canvas) {
        this.canvas = canvas;
        // A picked line takes priority: only Delete and Escape act on it, and other keys return
        // false, so arrows don't nudge while a line is picked.
        if (selectedSegment != null) {
            // Plain character keys are reported as unhandled, leaving them to the host.
            if (key.special() == null) return false;
            return switch (key.special()) {
                case delete, forwardDelete -> { deleteLine(); yield true; }
                case escape -> { setSelectedSegment(null); canvas.requestRedraw(); yield true; }
                default -> false;
            };
        }
        if (selected.isEmpty() || key.special() == null) return false;
        double step = canvas.host().units() == Units.inches ? 0.254 : 0.1; // 0.01" or 0.1mm
        // Shift multiplies the step by ten: 2.54 (0.1") or 1 mm.
        double s = key.modifiers().contains(KeyModifiers.shift) ? step * 10 : step;
        return switch (key.special()) {
            case delete, forwardDelete -> { deleteNodes(); yield true; }
            case escape -> { setSelected(Set.of()); canvas.requestRedraw(); yield true; }
            case left -> { nudge(new Vec2(-s, 0)); yield true; }
            case right -> { nudge(new Vec2(s, 0)); yield true; }
            // Up adds to y and down subtracts from it.
            case up -> { nudge(new Vec2(0, s)); yield true; }
            case down -> { nudge(new Vec2(0, -s)); yield true; }
            default -> false;
        };
    }

    /**
     * Pairs the path with the nearest-segment result (segment index, nearest point, distance)
     * found for it.
     */
    private record NearLine(VectorPath path, NodeOps.NearestSegment segment) {}

    // A selectable line: the nearest segment within distance r.
    private NearLine nearestLine(Vec2 p, DesignHost host, double r) {
        NearLine best = null;
        for (VectorPath path : editedPaths(host)) {
            NodeOps.NearestSegment s = NodeOps.nearestSegment(path, p);
            if (s != null && s.distance() <= r
                    && (best == null || s.distance() < best.segment().distance())) {
                best = new NearLine(path, s);
            }
        }
        return best;
    }

    // A node offers Delete/Break; a line is picked and offers Delete Line and
    // Add Point Here; elsewhere only Delete Line, when there is a line to delete.
    @Override
    public List<ToolMenuItem> contextMenuItems(Vec2 world, CanvasContext canvas) {
        this.canvas = canvas;
        DesignHost host = canvas.host();
        NodeRef hit = nodeHit(world, canvas);
        if (hit != null) {
            if (!selected.contains(hit)) setSelected(Set.of(hit));
            canvas.requestRedraw();
            boolean many = selected.size() > 1;
            return List.of(
                    new ToolMenuItem(many ? "Delete " + selected.size() + " Points" : "Delete Point", this::deleteNodes),
                    new ToolMenuItem("Break Here", !many, this::breakAtNode));
        }
        NearLine near = nearestLine(world, host, hitRadius / canvas.scale());
        // Away from any knot or line, Delete Line is still offered when lineToDelete finds one,
        // for example two selected knots on the same path.
        if (near == null) return lineToDelete() == null ? List.of()
                : List.of(new ToolMenuItem("Delete Line", this::deleteLine));
        var path = near.path();
        var s = near.segment();
        // Picking the line clears the knot selection, as a left-click on a line does.
        selected = new LinkedHashSet<>();
        setSelectedSegment(new NodeRef(path.id, s.segment()));
        canvas.requestRedraw();
        return List.of(
                new ToolMenuItem("Delete Line", this::deleteLine),
                new ToolMenuItem("Add Point Here", () -> {
                    // Looks the path up again by id when the item runs, because the project may
                    // have changed since the menu opened; the insertion point and segment index
                    // are the ones captured then.
                    if (this.canvas == null) return;
                    var h = this.canvas.host();
                    var current = find(h.project(), path.id);
                    if (current == null) return;
                    var inserted = NodeOps.inserting(s.point(), s.segment(), current);
                    Map<UUID, List<VectorPath>> changes = new LinkedHashMap<>();
                    changes.put(current.id, List.of(inserted.path()));
                    replace(changes, h, "Add Node");
                    setSelected(Set.of(new NodeRef(current.id, inserted.index())));
                }));
    }

    // The handles of every selected node on the edited paths, with the knot
    // each belongs to.
    private List<VisibleHandle> visibleHandles(DesignHost host) {
        List<VisibleHandle> out = new ArrayList<>();
        for (VectorPath p : editedPaths(host)) {
            var c = p.curve();
            if (c == null) continue;
            for (NodeRef n : selected) {
                if (n.path().equals(p.id) && n.index() < c.knotCount(p.closed())) {
                    for (HandleRef h : c.handles(n.index(), p.closed())) {
                        Vec2 q = c.handlePoint(h);
                        if (q != null) out.add(new VisibleHandle(p, h, q, c.handleKnot(h)));
                    }
                }
            }
        }
        return out;
    }

    /**
     * Draws handles, then knots, then the picked line, then the marquee, so later layers sit on
     * top.
     */
    public void drawOverlay(GraphicsContext ctx, CanvasContext canvas) {
        var host = canvas.host();
        double size = 6;
        // Handles of selected nodes.
        ctx.setStroke(Palette.alpha(Palette.systemBlue, 0.7));
        ctx.setFill(Palette.white);
        ctx.setLineWidth(1);
        for (VisibleHandle h : visibleHandles(host)) {
            Point2D a = canvas.toView(h.knot()), b = canvas.toView(h.point());
            ctx.strokeLine(a.getX(), a.getY(), b.getX(), b.getY());
            // Each 7-pixel circle is offset by half its size (3.5) so it is centred on the handle.
            ctx.fillOval(b.getX() - 3.5, b.getY() - 3.5, 7, 7);
            ctx.strokeOval(b.getX() - 3.5, b.getY() - 3.5, 7, 7);
        }
        // Node points: an open vector's first point is a circle, all else squares.
        for (VectorPath path : editedPaths(host)) {
            List<Vec2> knots = path.knots();
            for (int i = 0; i < knots.size(); i++) {
                Point2D p = canvas.toView(knots.get(i));
                // Each 6-pixel marker is centred on its knot by subtracting half its size.
                double x = p.getX() - size / 2, y = p.getY() - size / 2;
                boolean sel = selected.contains(new NodeRef(path.id, i));
                ctx.setFill(sel ? Palette.systemBlue : Palette.white);
                ctx.setStroke(Palette.systemBlue);
                ctx.setLineWidth(1);
                if (i == 0 && !path.closed()) {
                    ctx.fillOval(x, y, size, size);
                    ctx.strokeOval(x, y, size, size);
                } else {
                    ctx.fillRect(x, y, size, size);
                    ctx.strokeRect(x, y, size, size);
                }
            }
        }
        // The picked line, drawn thick in red.
        var segPath = selectedSegment == null ? null
                : find(host.project(), selectedSegment.path());
        if (segPath != null) {
            var c = segPath.outline();
            int k = selectedSegment.index();
            if (k >= 0 && k < c.segments.size()) {
                // A one-segment curve starting at knot k is flattened into a polyline, so only
                // that segment is stroked.
                var piece = new PathCurve(c.knot(k), List.of(c.segments.get(k)));
                // save and restore keep the red colour, width and round cap from leaking into
                // later drawing.
                ctx.save();
                ctx.beginPath();
                canvas.addPolyline(piece.flattened(false), false, ctx);
                ctx.setStroke(Palette.systemRed);
                ctx.setLineWidth(4);
                ctx.setLineCap(StrokeLineCap.ROUND);
                ctx.stroke();
                ctx.restore();
            }
        }
        // Marquee.
        if (drag instanceof Marquee m) {
            Point2D a = canvas.toView(m.start()), b = canvas.toView(m.current());
            // Normalises the corners so the width and height are non-negative whatever way the box
            // was dragged.
            double x = Math.min(a.getX(), b.getX()), y = Math.min(a.getY(), b.getY());
            double w = Math.abs(a.getX() - b.getX()), h = Math.abs(a.getY() - b.getY());
            ctx.setStroke(Palette.systemBlue);
            ctx.setFill(Palette.alpha(Palette.systemBlue, 0.08));
            ctx.fillRect(x, y, w, h);
            ctx.strokeRect(x, y, w, h);
        }
    }

    int selectedCount() { return selected.size(); }

    // MARK: node ops

    private static VectorPath find(Project p, UUID id) {
        for (VectorPath v : p.paths) if (v.id.equals(id)) return v;
        return null;
    }

    /**
     * Same scan as find, giving the list position or -1.
     */
    private static int indexOf(Project p, UUID id) {
        for (int i = 0; i < p.paths.size(); i++) if (p.paths.get(i).id.equals(id)) return i;
        return -1;
    }

    /**
     * Null when the path is gone or the index is out of range for its current knots.
     */
    private Vec2 point(NodeRef ref, DesignHost host) {
        VectorPath p = find(host.project(), ref.path());
        if (p == null) return null;
        List<Vec2> k = p.knots();
        return ref.index() >= 0 && ref.index() < k.size() ? k.get(ref.index()) : null;
    }

    /**
     * Groups the targets by path. It rebuilds each path from its version in before, moves each
     * knot whose index is below knotCount, writes the result at the path's current index, and
     * calls setProject once. Paths missing from either project are skipped.
     */
    private void moveNodes(Map<NodeRef, Vec2> targets, Project before, DesignHost host) {
        Map<UUID, List<NodeRef>> byID = new LinkedHashMap<>();
        for (NodeRef r : targets.keySet()) {
            byID.computeIfAbsent(r.path(), k -> new ArrayList<>()).add(r);
        }
        Project p = host.project();
        for (var en : byID.entrySet()) {
            VectorPath orig = find(before, en.getKey());
            int i = indexOf(p, en.getKey());
            if (orig == null || i < 0) continue;
            PathCurve c = orig.outline();
            int n = c.knotCount(orig.closed());
            for (NodeRef r : en.getValue()) {
                // Never null here, since the groups are built from the keys of targets.
                if (r.index() < n) c.moveKnot(r.index(), targets.get(r), orig.closed());
            }
            p.paths.set(i, orig.withOutline(c, orig.closed()));
        }
        host.setProject(p);
    }

    /**
     * Groups selected knot indices by path, in the order paths were first selected; the index sets
     * are unordered, so editCurves sorts them.
     */
    private Map<UUID, Set<Integer>> byPath() {
        Map<UUID, Set<Integer>> out = new LinkedHashMap<>();
        for (NodeRef r : selected) out.computeIfAbsent(r.path(), k -> new HashSet<>()).add(r.index());
        return out;
    }

    /**
     * Deletes the selected knots path by path; a null result from NodeOps.deleting marks a refused
     * path, and the others are still applied.
     */
    void deleteNodes() {
        if (canvas == null) return;
        DesignHost host = canvas.host();
        Map<UUID, List<VectorPath>> changes = new LinkedHashMap<>();
        boolean refused = false;
        for (var en : byPath().entrySet()) {
            VectorPath path = find(host.project(), en.getKey());
            if (path == null) continue;
            VectorPath p = NodeOps.deleting(en.getValue(), path);
            if (p != null) changes.put(en.getKey(), List.of(p));
            else refused = true;
        }
        replace(changes, host, "Delete Nodes");
        setSelected(Set.of());
        // The note is set after the selection is cleared, so it survives until a later non-empty
        // selection clears it; changed() pushes it to the panel.
        if (refused) {
            note = "A vector needs at least 2 points (3 if closed). To remove a whole vector, use the Select tool and Delete.";
            changed();
        }
    }

    // The one line Delete Line would remove right now: a line picked with
    // the single-click, or the segment between exactly two selected points.
    // Null when there isn't one; the options panel disables its button on
    // exactly this being null.
    NodeRef lineToDelete() {
        if (selectedSegment != null) return selectedSegment;
        // Needs exactly two selected knots on the same path; NodeOps.segment yields null when it
        // finds no segment for the pair.
        if (selected.size() != 2 || canvas == null) return null;
        List<NodeRef> refs = new ArrayList<>(selected);
        if (!refs.get(0).path().equals(refs.get(1).path())) return null;
        VectorPath path = find(canvas.host().project(), refs.get(0).path());
        if (path == null) return null;
        Integer s = NodeOps.segment(refs.get(0).index(), refs.get(1).index(), path);
        return s == null ? null : new NodeRef(path.id, s);
    }

    // Delete Line: remove the picked segment, or the line between the two
    // selected points, keeping its end points.
    void deleteLine() {
        if (canvas == null) return;
        DesignHost host = canvas.host();
        NodeRef line = lineToDelete();
        if (line == null) return;
        VectorPath path = find(host.project(), line.path());
        if (path == null) return;
        List<VectorPath> pieces = NodeOps.deletingSegment(line.index(), path);
        Map<UUID, List<VectorPath>> changes = new LinkedHashMap<>();
        changes.put(path.id, pieces);
        replace(changes, host, "Delete Line");
        // An emptied vector is gone: drop it from the selection.
        if (pieces.isEmpty()) {
            Set<UUID> sel = new LinkedHashSet<>(host.selection());
            sel.remove(path.id);
            host.setSelection(sel);
        }
        // Both the knot selection and the line pick are cleared; the setSelectedSegment call
        // notifies listeners.
        selected = new LinkedHashSet<>();
        setSelectedSegment(null);
    }

    /**
     * Subdivides each path after its selected knots; the selection is cleared because the new
     * knots shift later indices.
     */
    void addNodes() {
        if (canvas == null) return;
        DesignHost host = canvas.host();
        Map<UUID, List<VectorPath>> changes = new LinkedHashMap<>();
        for (var en : byPath().entrySet()) {
            VectorPath path = find(host.project(), en.getKey());
            if (path != null) changes.put(en.getKey(), List.of(NodeOps.subdividing(en.getValue(), path)));
        }
        replace(changes, host, "Add Nodes");
        setSelected(Set.of());
    }

    /**
     * Rounds the selected corners path by path; the selection is then cleared because the indices
     * may no longer match.
     */
    void roundCorners() {
        if (canvas == null) return;
        DesignHost host = canvas.host();
        Map<UUID, List<VectorPath>> changes = new LinkedHashMap<>();
        for (var en : byPath().entrySet()) {
            VectorPath path = find(host.project(), en.getKey());
            if (path != null) changes.put(en.getKey(), List.of(NodeOps.rounding(en.getValue(), path)));
        }
        replace(changes, host, "Round Corners");
        setSelected(Set.of());
    }

    /**
     * Works only with exactly one knot selected; breaking can yield several pieces, which replace
     * selects and adds to the toolpaths.
     */
    void breakAtNode() {
        if (canvas == null || selected.size() != 1) return;
        DesignHost host = canvas.host();
        NodeRef r = selected.iterator().next();
        VectorPath path = find(host.project(), r.path());
        if (path == null) return;
        Map<UUID, List<VectorPath>> changes = new LinkedHashMap<>();
        changes.put(path.id, NodeOps.breaking(r.index(), path));
        replace(changes, host, "Break Path");
        setSelected(Set.of());
    }

    // Applies a curve edit to each path's selected knots, highest index
    // first. If an edit changes a path's segment count, the node indices no
    // longer match, so the node selection is cleared.
    private interface CurveEdit {
        void apply(PathCurve c, List<Integer> knotsDescending, boolean closed);
    }
    /**
     * Compares each path's segment count before and after the edit. Example: a 4-segment path that
     * ends with 5 segments sets renumbered, and the whole knot selection is cleared.
     */
    private void editCurves(String title, CurveEdit change) {
        if (canvas == null) return;
        DesignHost host = canvas.host();
        Map<UUID, List<VectorPath>> changes = new LinkedHashMap<>();
        boolean renumbered = false;
        for (var en : byPath().entrySet()) {
            VectorPath path = find(host.project(), en.getKey());
            if (path == null) continue;
            PathCurve c = path.outline();
            int before = c.segments.size();
            // Knots are handed over highest first, so an edit that inserts segments does not shift
            // the indices of knots still to be done.
            change.apply(c, NodeOps.sortedDescending(en.getValue()), path.closed());
            renumbered = renumbered || c.segments.size() != before;
            changes.put(en.getKey(), List.of(path.withOutline(c, path.closed())));
        }
        replace(changes, host, title);
        if (renumbered) setSelected(Set.of());
    }

    /**
     * Touches both segments around each knot, outgoing then incoming; either can be null, as at an
     * open path's ends, and is then skipped.
     */
    void makeCurves() { editCurves("Make Curve", (c, knots, closed) -> { for (int k : knots) { Integer o = c.outgoing(k, closed); if (o != null) c.makeCurve(o); Integer i = c.incoming(k, closed); if (i != null) c.makeCurve(i); } }); }
    void makeLines() { editCurves("Make Line", (c, knots, closed) -> { for (int k : knots) { Integer o = c.outgoing(k, closed); if (o != null) c.makeLine(o); Integer i = c.incoming(k, closed); if (i != null) c.makeLine(i); } }); }
    void smoothNodes() { editCurves("Smooth Node", (c, knots, closed) -> { for (int k : knots) c.smooth(k, closed); }); }
    /**
     * Acts on every edited path, whether or not any of its knots are selected; a null from
     * togglingClosed leaves that path out of the changes.
     */
    void toggleClosed() {
        if (canvas == null) return;
        DesignHost host = canvas.host();
        Map<UUID, List<VectorPath>> changes = new LinkedHashMap<>();
        for (VectorPath path : editedPaths(host)) {
            VectorPath p = NodeOps.togglingClosed(path);
            if (p != null) changes.put(path.id, List.of(p));
        }
        replace(changes, host, "Open/Close Path");
        setSelected(Set.of());
    }

    /**
     * Each key press becomes one separate step: the pre-nudge copy is passed to both moveNodes and
     * endLiveEdit.
     */
    private void nudge(Vec2 d) {
        if (canvas == null) return;
        DesignHost host = canvas.host();
        Project before = host.project().copy();
        host.beginLiveEdit();
        Map<NodeRef, Vec2> targets = new HashMap<>();
        for (NodeRef r : selected) {
            Vec2 p = point(r, host);
            if (p != null) targets.put(r, p.plus(d));
        }
        moveNodes(targets, before, host);
        host.endLiveEdit(before);
        canvas.requestRedraw();
    }

    /**
     * Each entry maps an existing path id to its replacement list. The edit is built on a copy of
     * the project and is bracketed by beginLiveEdit and endLiveEdit with the pre-edit copy.
     * Nothing happens when there are no changes.
     */
    private void replace(Map<UUID, List<VectorPath>> changes, DesignHost host, String title) {
        if (changes.isEmpty()) return;
        Project before = host.project().copy();
        host.beginLiveEdit();
        Project p = host.project().copy();
        Set<UUID> selection = new LinkedHashSet<>(host.selection());
        for (var en : changes.entrySet()) {
            UUID id = en.getKey();
            int i = indexOf(p, id);
            if (i < 0) continue;
            p.paths.remove(i);
            // Removing at i and inserting the replacements at i keeps the path's position in the
            // list; an empty replacement list deletes the path.
            p.paths.addAll(i, en.getValue());
            // Split pieces keep formers' tool assignments; newly selected.
            List<UUID> extra = new ArrayList<>();
            // Any replacement whose id differs from the old one is a new piece.
            for (VectorPath piece : en.getValue()) if (!piece.id.equals(id)) extra.add(piece.id);
            if (!extra.isEmpty()) {
                // Each toolpath that listed the old path gets the new piece ids appended, so the
                // pieces keep its tool assignment.
                for (ToolpathSpec t : p.toolpaths) {
                    if (t.pathIDs.contains(id)) {
                        List<UUID> ids = new ArrayList<>(t.pathIDs);
                        ids.addAll(extra);
                        t.pathIDs = ids;
                    }
                }
                // The new pieces join the object selection, so their knots stay editable.
                selection.addAll(extra);
                host.setSelection(selection);
            }
        }
        host.setProject(p);
        host.endLiveEdit(before);
        if (canvas != null) canvas.requestRedraw();
    }

    // MARK: options panel

    private static final class Options {
        /**
         * Holds the count label, the note label and the button grid in a column.
         */
        final VBox root;
        Options(NodeEditTool tool) {
            Label count = new Label();
            count.setStyle("-fx-font-size: 0.85em; -fx-text-fill: -fx-mid-text-color;");
            Label note = new Label();
            note.setWrapText(true);
            note.setStyle("-fx-font-size: 0.85em; -fx-text-fill: #ff9500;");
            // The only button without a tooltip.
            Button delete = button("Delete", null, tool::deleteNodes);
            Button addAfter = button("Add After", "Add a point halfway along the line after each selected point", tool::addNodes);
            Button round = button("Round", "Replace each selected corner with a curve", tool::roundCorners);
            Button brk = button("Break", "Cut the vector at the selected point", tool::breakAtNode);
            Button deleteLine = button("Delete Line",
                    "Remove the line between two points, keeping the points: click the line, or select the two points at its ends",
                    tool::deleteLine);
            Button curve = button("Curve", "Turn the segments either side of each selected point into curves with handles to drag", tool::makeCurves);
            Button line = button("Line", "Straighten the segments either side of each selected point", tool::makeLines);
            Button smooth = button("Smooth", "Line up the handles so the outline passes smoothly through each selected point. Hold Option while dragging a handle to make a corner.", tool::smoothNodes);
            Button toggle = button("Open / Close", "Join an open vector's ends, or open a closed one", tool::toggleClosed);
            GridPane grid = new GridPane();
            grid.setHgap(6);
            grid.setVgap(6);
            grid.addRow(0, delete, addAfter);
            grid.addRow(1, round, brk);
            grid.addRow(2, deleteLine);
            grid.addRow(3, curve, line);
            grid.addRow(4, smooth, toggle);
            root = new VBox(6, count, note, grid);
            // Recomputes everything from the tool's state on each changed(). Example: n = 1 shows
            // "1 point selected" and n = 3 shows "3 points selected"; a picked line overrides
            // both.
            Runnable update = () -> {
                int n = tool.selectedCount();
                count.setText(tool.selectedSegment() != null ? "1 line selected"
                        : n == 0 ? "No points selected" : n + " point" + (n == 1 ? "" : "s") + " selected");
                String msg = tool.note();
                note.setText(msg == null ? "" : msg);
                note.setVisible(msg != null);
                // Unmanaged while there is no note, so the empty label takes no space.
                note.setManaged(msg != null);
                // Break and Delete Line have their own rules below; Open / Close is never disabled
                // here.
                for (Button b : List.of(delete, addAfter, round, curve, line, smooth)) b.setDisable(n == 0);
                brk.setDisable(n != 1);
                deleteLine.setDisable(tool.lineToDelete() == null);
            };
            update.run();
            // Stored after the first run; a panel built later takes over this slot.
            tool.optionsListener = update;
        }

        /**
         * A null help text leaves the button without a tooltip.
         */
        private static Button button(String title, String help, Runnable action) {
            Button b = new Button(title);
            b.setOnAction(e -> action.run());
            if (help != null) b.setTooltip(new Tooltip(help));
            return b;
        }
    }
}
