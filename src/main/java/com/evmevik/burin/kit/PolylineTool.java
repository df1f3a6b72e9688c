/*
 * Builds one vector path from clicked points, held in a private list that each click grows. A
 * click within 8 view pixels of the first point closes the path once there are at least three
 * points. A double-click or Return ends it as an open path. Escape throws the points away.
 * Finishing hands the points to the host as a cleaned VectorPath and clears the list. While points
 * exist, the overlay previews them plus the hover position.
 */
package com.evmevik.burin.kit;

import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.scene.canvas.GraphicsContext;

/** Click points, double-click / Return to finish, click the first point to close. */
public final class PolylineTool implements DesignTool {
    private List<Vec2> points = new ArrayList<>();

    public List<Vec2> points() { return Collections.unmodifiableList(points); }

    public String id() { return "polyline"; }
    public String label() { return "Polyline"; }
    public String symbol() { return "scribble"; }
    public String hint() {
        return "Click to add points. Click the first point to close, double-click or Return to finish.";
    }

    public void deactivate(CanvasContext canvas) { points = new ArrayList<>(); }

    public void mouseDown(ToolEvent e, CanvasContext canvas) {
        // A double-click ends the path without adding its own position as a point.
        if (e.clickCount() >= 2) { finish(false, canvas); return; }
        Vec2 s = e.snapped();
        // World distance times the canvas scale gives view pixels: at scale 4, a click 1.5 units
        // from the first point is 6 px away and closes the path.
        if (points.size() >= 3 && s.distance(points.get(0)) * canvas.scale() < 8) {
            finish(true, canvas);
            return;
        }
        points.add(s);
    }

    public boolean keyDown(ToolKey key, CanvasContext canvas) {
        if (key.special() == ToolKey.Special.enter) { finish(false, canvas); return true; }
        if (key.special() == ToolKey.Special.escape) {
            // Returning false when there is nothing to discard leaves Escape unhandled by this
            // tool.
            if (points.isEmpty()) return false;
            points = new ArrayList<>();
            return true;
        }
        return false;
    }

    public void drawOverlay(GraphicsContext ctx, CanvasContext canvas) {
        if (points.isEmpty()) return;
        // A copy, so the hover point is drawn but never stored.
        List<Vec2> pts = new ArrayList<>(points);
        Vec2 h = canvas.hoverWorld();
        if (h != null) pts.add(h);
        ctx.setStroke(Palette.systemBlue);
        ctx.setLineWidth(1.2);
        ctx.beginPath();
        canvas.addPolyline(pts, false, ctx);
        ctx.stroke();
    }

    private void finish(boolean closed, CanvasContext canvas) {
        // The list is swapped out before the path is built, so the tool starts a new path however
        // the commit goes.
        List<Vec2> pts = points;
        points = new ArrayList<>();
        // Closed paths need three points and open ones two; Return after a single click only
        // clears it.
        if (pts.size() >= (closed ? 3 : 2)) {
            canvas.host().addPaths(List.of(new VectorPath(pts, closed).cleaned()), true);
        }
        canvas.requestRedraw();
    }
}
