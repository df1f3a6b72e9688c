package com.evmevik.burin.kit;

import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.PathCurve;

import java.util.List;

import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;

/**
 * The drag lifecycle shared by every shape tool: drag, preview, commit one
 * vector path; drags of two view pixels or less are ignored. An implementation
 * supplies the resulting {@link Shape}, a preview label, and the
 * {@link #shapeDrag}/{@link #setShapeDrag} accessors; the
 * {@link #mouseDown}/{@link #mouseDragged}/{@link #mouseUp}/{@link #drawOverlay}
 * behaviour comes from the default methods here.
 */
public interface ShapeDrawingTool extends DesignTool {

    /** What an implementation hands back: an open or closed polyline. */
    record Shape(List<Vec2> points, boolean closed) {}

    /** The in-progress drag, or {@code null} between drags. */
    ShapeDrag shapeDrag();

    /**
     * Set to null between drags; every default method treats null as no drag in progress.
     */
    void setShapeDrag(ShapeDrag drag);

    /** The shape to draw while the drag goes from {@code a} to {@code b}. */
    Shape shape(Vec2 a, Vec2 b);

    /**
     * An exact curve to commit instead of the polyline {@link #shape} sampled, for tools
     * defined by true arcs. The default {@code null} commits {@code shape}'s points.
     */
    default PathCurve curve(Vec2 a, Vec2 b) { return null; }

    /**
     * Dimension readout shown beside the cursor — the drag's bounding
     * width × height.
     */
    default String dimensionLabel(Vec2 a, Vec2 b, Units u) {
        return u.format(Math.abs(b.x() - a.x())) + " × " + u.format(Math.abs(b.y() - a.y()))
                + " " + u.abbreviation();
    }

    /** A readout of the distance from {@code a} to {@code b} as a radius. */
    default String radiusLabel(Vec2 a, Vec2 b, Units u) {
        return "R " + u.format(a.distance(b)) + " " + u.abbreviation();
    }

    // ---- Lifecycle defaults ----

    default void deactivate(CanvasContext canvas) { setShapeDrag(null); }

    default void mouseDown(ToolEvent e, CanvasContext canvas) {
        // Both ends start at the snapped press point, so a press with no drag is a zero-length
        // drag.
        setShapeDrag(new ShapeDrag(e.snapped(), e.snapped()));
    }

    default void mouseDragged(ToolEvent e, CanvasContext canvas) {
        ShapeDrag d = shapeDrag();
        if (d != null) d.current = e.snapped();
    }

    default void mouseUp(ToolEvent e, CanvasContext canvas) {
        ShapeDrag d = shapeDrag();
        // The drag is cleared before any early return, so a rejected shape still ends the drag.
        setShapeDrag(null);
        if (d == null) return;
        Shape s = shape(d.start, d.current);
        // Drags of 2 view pixels or less, or a null shape, commit nothing.
        if (s == null || !(d.start.distance(d.current) * canvas.scale() > 2)) return;
        PathCurve c = curve(d.start, d.current);
        // A tool's exact curve takes precedence; the points from shape are then only the preview.
        VectorPath path = c != null
                ? new VectorPath(c, s.closed())
                : new VectorPath(s.points(), s.closed());
        canvas.host().addPaths(List.of(path), true);
    }

    default void drawOverlay(GraphicsContext ctx, CanvasContext canvas) {
        ShapeDrag d = shapeDrag();
        if (d == null) return;
        Shape s = shape(d.start, d.current);
        if (s == null) return;
        ctx.setStroke(Palette.systemBlue);
        ctx.setLineWidth(1.2);
        ctx.beginPath();
        canvas.addPolyline(s.points(), s.closed(), ctx);
        ctx.stroke();
        // The label is offset up and right of the cursor so it does not sit under the pointer.
        Point2D b = canvas.toView(d.current);
        canvas.drawLabel(
                dimensionLabel(d.start, d.current, canvas.host().units()),
                new Point2D(b.getX() + 12, b.getY() - 8));
    }
}
