package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.CurveFitter;
import com.evmevik.burin.kit.CanvasContext;
import com.evmevik.burin.kit.DesignHost;
import com.evmevik.burin.kit.DesignTool;
import com.evmevik.burin.kit.Palette;
import com.evmevik.burin.kit.ToolEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.shape.StrokeLineJoin;

/**
 * Draw a path by dragging. The recorded points are simplified, or smoothed when
 * automatic smoothing is on, and then fitted with curves. When the stroke ends
 * near where it began it is closed.
 */
public final class FreehandTool implements DesignTool {
    /**
     * Persisted identity of the tool; changing it breaks anything that looks the tool up by id.
     */
    public static final String toolID = "com.burin.vector.freehand";

    private List<Vec2> stroke = new ArrayList<>();

    @Override public String id() { return toolID; }
    @Override public String label() { return "Freehand"; }
    @Override public String symbol() { return "pencil.and.scribble"; }
    @Override public String hint() { return "Drag to draw; finish near the start to close the shape. Automatic smoothing is set below and in Settings."; }
    @Override public Node optionsView() { return SmoothingSettings.view(true); }

    @Override public void deactivate(CanvasContext canvas) { stroke = new ArrayList<>(); }

    @Override
    public void mouseDown(ToolEvent e, CanvasContext canvas) {
        stroke = new ArrayList<>();
        stroke.add(e.world());
    }

    @Override
    public void mouseDragged(ToolEvent e, CanvasContext canvas) {
        // Skips samples closer than one screen pixel to the last kept one, so a slow drag doesn't
        // pile up near-duplicate points; the test is in view pixels, so it holds at any zoom.
        if (!stroke.isEmpty() && stroke.get(stroke.size() - 1).distance(e.world()) * canvas.scale() < 1) return;
        stroke.add(e.world());
        canvas.requestRedraw();
    }

    @Override
    public void mouseUp(ToolEvent e, CanvasContext canvas) {
        try {
            List<Vec2> pts = stroke;
            double px = 1 / canvas.scale();
            // Strokes of fewer than three samples or shorter than six screen pixels are treated as
            // clicks and add nothing; the negated comparison also rejects a NaN length.
            if (pts.size() < 3 || !(Geometry.length(pts, false) > 6 * px)) return;

            VectorPath drawn = finish(pts, px, 0);
            if (drawn == null) return;
            DesignHost host = canvas.host();
            // The snapshot is taken before the live edit opens, so endLiveEdit can record the
            // whole draw as one undo step.
            Project before = host.project().copy();
            host.beginLiveEdit("Draw");
            Project p = host.project().copy();
            VectorPath path = drawn;
            if (SmoothingSettings.automatic()) {
                // Smoothing runs on the same raw samples, not on the plain fit, and falls back to
                // the plain fit when it yields nothing.
                VectorPath smoothed = finish(pts, px, SmoothingSettings.strength());
                if (smoothed != null) {
                    path = smoothed;
                    // The smoothed path keeps the plain path's id so the remembered original
                    // matches the path that is added.
                    path.id = drawn.id;
                    var originals = SmoothingOriginals.load(p);
                    originals.remember(List.of(drawn), p);
                    byte[] data = originals.data();
                    // An empty store is removed from the project rather than kept as an empty
                    // entry.
                    if (data == null) p.pluginData.remove("com.burin.vector.smoothing");
                    else p.pluginData.put("com.burin.vector.smoothing", data);
                }
            }
            p.paths.add(path);
            host.setProject(p);
            host.setSelection(Set.of(path.id));
            host.endLiveEdit(before);
        } finally {
            // Runs on every exit, including the early returns, so a rejected stroke never lingers
            // in the overlay.
            stroke = new ArrayList<>();
            canvas.requestRedraw();
        }
    }

    /** Strength step to smoothing amount in points: nothing, gentle, medium, strong. */
    private static final double[] amounts = { 0, 2, 5, 10 };

    /**
     * Builds the finished path from samples; px is world units per screen pixel, and
     * smoothing picks a step in amounts, capped at the last. Returns null when fitting leaves too
     * few points: under three closed or two open.
     */
    static VectorPath finish(List<Vec2> pts, double px, int smoothing) {
        // Close when the ends are near each other and the stroke is long enough.
        double closeDistance = 12 * px;
        // Needs at least eight samples, ends within twelve pixels, and a length over four times
        // that gap; at scale 1 that is within 12 and longer than 48, so a short hook isn't closed.
        boolean closed = pts.size() >= 8
            && pts.get(0).distance(pts.get(pts.size() - 1)) <= closeDistance
            && Geometry.length(pts, false) > 4 * closeDistance;
        // Drop a closing duplicate point so it isn't a zero-length edge.
        List<Vec2> raw = new ArrayList<>(pts);
        if (closed) raw.remove(raw.size() - 1);

        VectorPath path = new VectorPath(raw, closed);
        if (smoothing > 0) {
            // Smooth the whole line, then fit it gently so the curves stay clean.
            path = Smoothing.smooth(path, amounts[Math.min(3, smoothing)] * px);
        } else {
            // Drop the points that hardly change the line, then fit what survives.
            path.setPoints(Geometry.simplifyPolyline(raw, 0.5 * px, closed));
        }
        // The fitting tolerance is half a screen pixel with a floor of 0.005, so it stays positive
        // at very high zoom.
        VectorPath c = CurveFitter.fitted(path.cleaned(), Math.max(0.005, 0.5 * px)).cleaned();
        return c.points().size() >= (c.closed() ? 3 : 2) ? c : null;
    }

    @Override
    public void drawOverlay(GraphicsContext ctx, CanvasContext canvas) {
        if (stroke.size() < 2) return;
        ctx.setStroke(Palette.systemBlue);
        ctx.setLineWidth(1.5);
        ctx.setLineJoin(StrokeLineJoin.ROUND);
        ctx.beginPath();
        canvas.addPolyline(stroke, false, ctx);
        ctx.stroke();
    }
}
