/*
 * Selects, moves, scales and rotates vector paths through a small drag state machine. mouseDown
 * picks a resize or rotate handle, a hit shape or empty space, and starts a Transforming, Moving
 * or Marquee drag. mouseDragged updates that drag and mouseUp ends it. Move and transform drags
 * copy the project at mouseDown. Each drag step restores the shapes from that copy and applies the
 * whole offset or transform afresh, so steps never compound. Handles are placed in view pixels
 * around the selection bounds, and the host's live edit is ended with the copy as its undo base or
 * cancelled.
 */
package com.evmevik.burin.kit;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.toolpaths.ImportedMoves;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;

public final class SelectTool implements DesignTool {

    /** This tool's identifier. */
    public static final String toolID = "select";

    /**
     * Handle id: `isRotate` handles rotate (`x`,`y` unused); otherwise
     * `x`,`y` ∈ −1…1 is the resting edge/corner, and a handle resting at
     * the center on an axis scales that axis alone (edges).
     */
    record Handle(boolean isRotate, int x, int y) {
        static final Handle rotate = new Handle(true, 0, 0);

        static Handle scale(int x, int y) { return new Handle(false, x, y); }
    }

    /**
     * readout is null for scaling, so mouseDragged builds a width × height readout instead;
     * rotation supplies degrees.
     */
    record TransformResult(Transform2D transform, String readout) {}

    /**
     * The tool is always in exactly one of these four states, and None is the resting state.
     */
    private sealed interface Drag permits None, Marquee, Moving, Transforming {}

    private record None() implements Drag {}

    private record Marquee(Vec2 start, Vec2 current) implements Drag {}

    /**
     * before is the project copied at mouseDown. last is the most recently applied target, which
     * skips repeated updates and decides at mouseUp whether anything moved.
     */
    private record Moving(Vec2 start, Project before, Vec2 last) implements Drag {}

    /**
     * moved stays false and readout stays empty until the first drag event, which also hides the
     * readout label.
     */
    private record Transforming(
            Handle handle, Vec2 start, Rect2 box, Project before,
            boolean moved, String readout) implements Drag {}

    private Drag drag = new None();
    private Handle hovered;

    /**
     * handleRadius is the hit distance and handleSize the drawn square side, both in view pixels.
     * rotateOffset is how far the rotate handle sits beyond the top edge.
     */
    private static final double handleRadius = 7;
    private static final double handleSize = 8;
    private static final double rotateOffset = 26;

    public String id() { return "select"; }
    public String label() { return "Select"; }
    public String symbol() { return "cursorarrow"; }
    public String hint() {
        return "Click to select, Shift-click to add, drag to move or box-select."
                + " Drag the square handles to resize (Shift: free, Alt: from"
                + " the center) and the round one to rotate (Shift: 15° steps)."
                + " Arrow keys nudge; double-click text to edit it; right-click"
                + " for a menu. Right-drag, middle-drag or Alt-drag pans;"
                + " scroll or pinch to zoom.";
    }

    public void deactivate(CanvasContext canvas) {
        // These drags opened a live edit at mouseDown, so switching tools cancels it rather than
        // leaving it open.
        if (drag instanceof Moving || drag instanceof Transforming) {
            canvas.host().cancelLiveEdit();
        }
        drag = new None();
        hovered = null;
    }

    // ---- Handles ----

    private static Rect2 selectionBox(DesignHost host) {
        // Null means no handles; callers check it before placing or hitting any.
        if (host.selection().isEmpty()) return null;
        Rect2 b = host.selectionBounds();
        return b.isEmpty() ? null : b;
    }

    private record HandlePoint(Handle handle, Point2D point) {}

    /** The 8 corner/edge handles plus rotate, padded in view pixels. */
    private static List<HandlePoint> handlePoints(Rect2 b, CanvasContext c) {
        Point2D lo = c.toView(b.minPoint());
        Point2D hi = c.toView(b.maxPoint());
        // Handles sit 4 view pixels outside the box.
        double pad = 4;
        // y-up worlds flip to y-down views, so "top" is maxY.
        double upSign = hi.getY() < lo.getY() ? -1 : 1;
        double x0 = Math.min(lo.getX(), hi.getX()) - pad;
        double x1 = Math.max(lo.getX(), hi.getX()) + pad;
        double yBottom = lo.getY() - upSign * pad;  // view y of the box's bottom
        double yTop = hi.getY() + upSign * pad;
        List<HandlePoint> out = new ArrayList<>(9);
        // The loop visits j from bottom to top and i from left to right, skipping the center. That
        // gives eight scale handles, and rotate is appended ninth.
        for (int j = -1; j <= 1; j++) {
            for (int i = -1; i <= 1; i++) {
                if (i == 0 && j == 0) continue;
                double x = i < 0 ? x0 : i > 0 ? x1 : (x0 + x1) / 2;
                double y = j < 0 ? yBottom : j > 0 ? yTop : (yBottom + yTop) / 2;
                out.add(new HandlePoint(Handle.scale(i, j), new Point2D(x, y)));
            }
        }
        out.add(new HandlePoint(
                Handle.rotate, new Point2D((x0 + x1) / 2, yTop + upSign * rotateOffset)));
        return out;
    }

    private static Handle handle(Point2D view, CanvasContext c) {
        Rect2 b = selectionBox(c.host());
        if (b == null) return null;
        Handle best = null;
        double bestD = 0;
        for (HandlePoint hp : handlePoints(b, c)) {
            double d = DetMath.hypot(hp.point().getX() - view.getX(), hp.point().getY() - view.getY());
            // Picks the nearest handle within 7 px; on an exact tie, strict < keeps the one
            // earlier in the list.
            if (d <= handleRadius && (best == null || d < bestD)) {
                best = hp.handle();
                bestD = d;
            }
        }
        return best;
    }

    /**
     * Maps the handle, the box at drag start, the start point and the current world point to a
     * transform relative to the starting shapes. Rotation turns by the angle swept about the box
     * center. Scaling moves the grabbed edge or corner while an anchor stays put.
     */
    static TransformResult transform(
            Handle handle, Rect2 b, Vec2 start, Vec2 w,
            boolean free, boolean fromCenter, boolean snapAngle) {
        if (handle.isRotate()) {
            Vec2 c = b.center();
            double a = DetMath.atan2(w.y() - c.y(), w.x() - c.x())
                    - DetMath.atan2(start.y() - c.y(), start.x() - c.x());
            while (a > Math.PI) a -= 2 * Math.PI;
            while (a <= -Math.PI) a += 2 * Math.PI;
            // Steps are π/12 (15°): 40° gives a quotient of 2.67, which rounds to 3 and yields
            // 45°.
            if (snapAngle) a = CFormat.rounded(a / (Math.PI / 12)) * (Math.PI / 12);
            return new TransformResult(
                    Transform2D.rotation(a, c),
                    CFormat.fixed(a * 180 / Math.PI, 1) + "°");
        }
        int i = handle.x(), j = handle.y();
        // The anchor is the opposite edge or corner, or the center with Alt. For an edge handle,
        // the unused axis takes the center, which has no effect because factor returns 1 there.
        Vec2 anchor = fromCenter
                ? b.center()
                : new Vec2(
                        i < 0 ? b.maxX() : i > 0 ? b.minX() : b.center().x(),
                        j < 0 ? b.maxY() : j > 0 ? b.minY() : b.center().y());
        // grab is where the dragged handle rests on the box in world units.
        Vec2 grab = new Vec2(
                i < 0 ? b.minX() : i > 0 ? b.maxX() : b.center().x(),
                j < 0 ? b.minY() : j > 0 ? b.maxY() : b.center().y());
        double sx = factor(i, grab.x(), anchor.x(), w.x());
        double sy = factor(j, grab.y(), anchor.y(), w.y());
        // Unless Shift is held, the factor that departs more from 1 wins, so a corner drag giving
        // sx 1.5 and sy 1.2 scales both axes by 1.5.
        if (i != 0 && j != 0 && !free) { // corners keep aspect unless Shift frees it
            double s = Math.abs(sx - 1) >= Math.abs(sy - 1) ? sx : sy;
            sx = s;
            sy = s;
        }
        // The scale is wrapped between translations by +anchor and −anchor.
        Transform2D t = Transform2D.translation(anchor.x(), anchor.y())
                .concatenating(Transform2D.scale(sx, sy))
                .concatenating(Transform2D.translation(-anchor.x(), -anchor.y()));
        return new TransformResult(t, null);
    }

    /**
     * Gives the ratio of the pointer's offset from the anchor to the grab point's offset: with
     * anchor 0 and grab 10, a pointer at 15 gives 1.5. The 0.01 floor stops a drag past the anchor
     * from flipping or collapsing the shapes. An unused axis, or a box with no extent on it (which
     * also catches NaN), gives 1.
     */
    private static double factor(int axis, double g, double a, double p) {
        if (axis == 0 || !(Math.abs(g - a) > 1e-9)) return 1;
        return Math.max(0.01, (p - a) / (g - a));
    }

    // ---- Interaction ----

    public void mouseMoved(ToolEvent e, CanvasContext canvas) {
        Handle h = handle(e.view(), canvas);
        // Redraws only when the hovered handle changes.
        if (!Objects.equals(h, hovered)) {
            hovered = h;
            canvas.requestRedraw();
        }
    }

    public void mouseDown(ToolEvent e, CanvasContext canvas) {
        DesignHost host = canvas.host();
        Vec2 w = e.world();
        // Shift-clicks skip the handles and always go to selection toggling.
        if (!e.modifiers().contains(KeyModifiers.shift)) {
            Handle h = handle(e.view(), canvas);
            Rect2 box = selectionBox(host);
            if (h != null && box != null) {
                host.beginLiveEdit(h.isRotate() ? "Rotate" : "Scale");
                // The project is copied before any change, so every drag step and the undo step
                // start from it.
                drag = new Transforming(h, w, box, host.project().copy(), false, "");
                return;
            }
        }
        UUID hit = canvas.hitTest(w);
        // A plain double-click on a shape that the host opens for editing starts no drag. If the
        // host declines, the click falls through to normal selection.
        if (e.clickCount() == 2
                && !e.modifiers().contains(KeyModifiers.shift)
                && hit != null
                && host.openForEditing(hit)) {
            drag = new None();
            return;
        }
        if (hit != null) {
            // Expanding groups makes a click on one member act on its whole group.
            Set<UUID> group = host.expandGroups(Set.of(hit));
            Set<UUID> sel;
            if (e.modifiers().contains(KeyModifiers.shift)) {
                sel = new LinkedHashSet<>(host.selection());
                // Shift toggles the group: it is removed if all of it is already selected,
                // otherwise all of it is added.
                if (sel.containsAll(group)) sel.removeAll(group);
                else sel.addAll(group);
                host.setSelection(sel);
            } else if (!host.selection().contains(hit)) {
                host.setSelection(group);
            }
            // A Shift-click that just deselected the hit shape starts no drag.
            if (host.selection().contains(hit)) {
                drag = new Moving(w, host.project().copy(), w);
                host.beginLiveEdit();
            }
        } else {
            // Without Shift an empty click clears the selection; with Shift the marquee adds to
            // it.
            if (!e.modifiers().contains(KeyModifiers.shift)) host.setSelection(Set.of());
            drag = new Marquee(w, w);
        }
    }

    public void mouseDragged(ToolEvent e, CanvasContext canvas) {
        DesignHost host = canvas.host();
        Vec2 w = e.world();
        if (drag instanceof Marquee m) {
            drag = new Marquee(m.start, w);
        } else if (drag instanceof Moving mv) {
            Vec2 s = mv.start;
            Vec2 target = w;
            Set<UUID> sel = host.selection();
            // Snap the grabbed point — the whole selection's bounds corner —
            // so a dragged shape lands exactly on grid intersections.
            if (host.snapToGrid()) {
                Rect2 b0 = Rect2.empty;
                for (VectorPath p : mv.before.paths) {
                    if (sel.contains(p.id)) b0 = b0.union(p.bounds());
                }
                // The selection's bounds corner is snapped rather than the pointer. With a grid of
                // 1, a corner at (1.3, 2) moved by (0.9, 0) snaps from (2.2, 2) to (2, 2), so the
                // target is start + (0.7, 0).
                Vec2 corner = canvas.snap(b0.minPoint().plus(w.minus(s)));
                target = s.plus(corner.minus(b0.minPoint()));
            }
            if (target.minus(mv.last).lengthSquared() > 0) {
                Vec2 total = target.minus(s);
                Project p = host.project();
                // Restoring first makes the offset absolute from the start.
                restoreShapes(p, mv.before);
                p.transformVectors(sel, Transform2D.translation(total.x(), total.y()));
                host.setProject(p);
            }
            // The offset is applied only when it changed; last records the target either way.
            drag = new Moving(s, mv.before, target);
        } else if (drag instanceof Transforming tr) {
            // Rotation follows the raw pointer, while scaling uses the snapped point so edges land
            // on the grid.
            Vec2 target = tr.handle.isRotate() ? w : canvas.snap(w);
            TransformResult r = transform(
                    tr.handle, tr.box, tr.start, target,
                    e.modifiers().contains(KeyModifiers.shift),
                    e.modifiers().contains(KeyModifiers.option),
                    e.modifiers().contains(KeyModifiers.shift));
            Set<UUID> sel = host.selection();
            Project p = host.project();
            restoreShapes(p, tr.before);
            p.transformVectors(sel, r.transform());
            host.setProject(p);
            Units u = host.units();
            Rect2 nb = host.selectionBounds();
            // The size readout measures the selection after this step's transform.
            String readout = r.readout() != null
                    ? r.readout()
                    : u.format(nb.width()) + " × " + u.format(nb.height())
                    + " " + u.abbreviation();
            drag = new Transforming(tr.handle, tr.start, tr.box, tr.before, true, readout);
            canvas.requestRedraw();
        }
    }

    public void mouseUp(ToolEvent e, CanvasContext canvas) {
        DesignHost host = canvas.host();
        if (drag instanceof Marquee m) {
            Rect2 r = new Rect2(m.start, m.current);
            // A marquee must exceed 3 view pixels in width or height; a smaller one counts as a
            // click. That click has already cleared the selection unless Shift was held.
            if (r.width() * canvas.scale() > 3 || r.height() * canvas.scale() > 3) {
                Set<UUID> ids = new LinkedHashSet<>();
                // Only paths fully enclosed by the box are picked, then expanded to their groups
                // and added to the existing selection.
                ids.addAll(host.project().pathIDsEnclosedBy(r));
                Set<UUID> sel = new LinkedHashSet<>(host.selection());
                sel.addAll(host.expandGroups(ids));
                host.setSelection(sel);
            }
        } else if (drag instanceof Moving mv) {
            // A click with no net movement cancels the live edit, so it leaves no undo step.
            if (mv.start.distance(mv.last) < 1e-9) host.cancelLiveEdit();
            else host.endLiveEdit(mv.before);
        } else if (drag instanceof Transforming tr) {
            if (tr.moved) host.endLiveEdit(tr.before);
            else host.cancelLiveEdit();
        }
        drag = new None();
        canvas.requestRedraw();
    }

    // ---- Overlay ----

    public void drawOverlay(GraphicsContext ctx, CanvasContext canvas) {
        if (drag instanceof Marquee m) {
            Point2D va = canvas.toView(m.start);
            Point2D vb = canvas.toView(m.current);
            double x = Math.min(va.getX(), vb.getX());
            double y = Math.min(va.getY(), vb.getY());
            double w = Math.abs(va.getX() - vb.getX());
            double h = Math.abs(va.getY() - vb.getY());
            ctx.setStroke(Palette.systemBlue);
            ctx.setLineWidth(1.2);
            ctx.setFill(Palette.alpha(Palette.systemBlue, 0.08));
            ctx.fillRect(x, y, w, h);
            ctx.strokeRect(x, y, w, h);
            return;
        }
        // Handles are hidden while moving.
        if (drag instanceof Moving) return;
        Rect2 b = selectionBox(canvas.host());
        if (b == null) return;

        List<HandlePoint> points = handlePoints(b, canvas);
        // The handle being dragged wins over the hovered one.
        Handle active = drag instanceof Transforming tr ? tr.handle : hovered;
        Point2D top = null;
        Point2D rot = null;
        for (HandlePoint hp : points) {
            if (hp.handle().equals(Handle.scale(0, 1))) top = hp.point();
            if (hp.handle().equals(Handle.rotate)) rot = hp.point();
        }
        if (top != null && rot != null) { // the rotate leash hangs off the top edge
            ctx.setStroke(Palette.alpha(Palette.systemBlue, 0.6));
            ctx.setLineWidth(1.0);
            ctx.strokeLine(top.getX(), top.getY(), rot.getX(), rot.getY());
        }
        for (HandlePoint hp : points) {
            boolean isActive = hp.handle().equals(active);
            // The active handle grows from 8 to 11 px and is filled blue.
            double size = isActive ? 11 : handleSize;
            double x = hp.point().getX() - size / 2;
            double y = hp.point().getY() - size / 2;
            ctx.setFill(isActive ? Palette.systemBlue : Palette.white);
            ctx.setStroke(Palette.systemBlue);
            ctx.setLineWidth(1.2);
            if (hp.handle().isRotate()) {
                ctx.fillOval(x, y, size, size);
                ctx.strokeOval(x, y, size, size);
            } else {
                ctx.fillRect(x, y, size, size);
                ctx.strokeRect(x, y, size, size);
            }
        }
        Vec2 h = canvas.hoverWorld();
        // The readout appears only after the first transform step has filled it in, 14 px up and
        // right of the pointer.
        if (drag instanceof Transforming tr
                && !tr.readout.isEmpty() && h != null) {
            Point2D v = canvas.toView(h);
            canvas.drawLabel(tr.readout, new Point2D(v.getX() + 14, v.getY() - 14));
        }
    }

    // ---- Undo ----

    /**
     * Restore the vector paths, imported moves, model depths and toolpath
     * depths from `before`, leaving the rest of `p` as it is.
     */
    private static void restoreShapes(Project p, Project before) {
        // Paths are rebuilt as copies, leaving before's own objects for the next restore.
        p.paths = new ArrayList<>(before.paths.size());
        for (VectorPath v : before.paths) p.paths.add(v.copy());
        p.importedMoves = new ArrayList<>(before.importedMoves.size());
        for (ImportedMoves m : before.importedMoves) p.importedMoves.add(m.sharing(m.specID));
        // Models and toolpaths are matched by id, and only their depth fields are reset; entries
        // not found in before keep their current values.
        for (PlacedModel m : p.models) {
            for (PlacedModel b : before.models) {
                if (b.id.equals(m.id)) { m.depth = b.depth; break; }
            }
        }
        for (ToolpathSpec t : p.toolpaths) {
            for (ToolpathSpec b : before.toolpaths) {
                if (b.id.equals(t.id)) {
                    t.startDepth = b.startDepth;
                    t.cutDepth = b.cutDepth;
                    break;
                }
            }
        }
    }
}
