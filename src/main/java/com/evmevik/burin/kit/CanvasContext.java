package com.evmevik.burin.kit;

import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.Arc;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;

import java.util.List;
import java.util.UUID;

import javafx.geometry.Point2D;
import javafx.scene.canvas.GraphicsContext;

/**
 * Capabilities a design tool uses (service-locator handle kept small).
 * Coordinate spaces: <em>world</em> and <em>view</em> (Canvas pixels). The
 * overlay surface (<code>GraphicsContext</code>) is in view space — call
 * {@link #toView} to draw there.
 */
public interface CanvasContext {

    DesignHost host();

    /**
     * Multiply a world length by this to get its size in view pixels, e.g. 2 world units at scale
     * 4 span 8 pixels.
     */
    double scale();                 // view pixels per world unit
    Vec2 hoverWorld();

    Point2D toView(Vec2 p);         // world -> view pixels
    Vec2 toWorld(Point2D v);        // view pixels -> world
    /**
     * Returns the input unchanged when snapping is off.
     */
    Vec2 snap(Vec2 world);          // quantize to grid, or pass through

    double gridStep();

    /** The path under {@code world}, or null. */
    UUID hitTest(Vec2 world);

    /** Redraw the canvas (overlay included). Call after external state changes. */
    void requestRedraw();

    /** Append a closed/open polyline (world coordinates) to the overlay path for stroking. */
    void addPolyline(List<Vec2> pointsWorld, boolean closed, GraphicsContext overlay);

    /** Draw a small text label at a view-space point. */
    void drawLabel(String text, Point2D viewPoint);

    /**
     * Append a vector path's geometry to the overlay ({@code overlay.fill()} /
     * {@code .stroke()} after). Curve-aware: arcs and cubic segments are drawn
     * with {@code bezierCurveTo} rather than as a faceted polyline. Paths without
     * a {@link com.evmevik.burin.core.curves.PathCurve} fall back to
     * {@link #addPolyline}.
     */
    default void addOutline(VectorPath path, GraphicsContext overlay) {
        PathCurve c = path.curve();
        // Paths without a curve are stroked as their stored point list.
        if (c == null) { addPolyline(path.points(), path.closed(), overlay); return; }
        // The path must open with a moveTo in view space, or the first segment would join whatever
        // the overlay path already holds.
        Point2D s0 = toView(c.start);
        overlay.moveTo(s0.getX(), s0.getY());
        // Tracks the current pen position, because an arc segment stores only its end and bulge
        // and needs its start point to be expanded.
        Vec2 p = c.start;
        for (var s : c.segments) {
            if (s instanceof PathSegment.Line l) {
                lineTo(overlay, l.to());
            } else if (s instanceof PathSegment.Arc a) {
                for (var piece : Arc.cubics(p, a.to(), a.bulge())) {
                    // An arc may expand into cubic pieces or straight pieces; each is emitted the
                    // same way it would be as its own segment.
                    if (piece instanceof PathSegment.Cubic q) {
                        cubicTo(overlay, q.c1(), q.c2(), q.to());
                    } else {
                        lineTo(overlay, piece.end());
                    }
                }
            } else if (s instanceof PathSegment.Cubic q) {
                cubicTo(overlay, q.c1(), q.c2(), q.to());
            }
            // Advance the pen to this segment's end so the next arc starts at the right point.
            p = s.end();
        }
        // Open paths are left unclosed so the stroke doesn't add a return edge.
        if (path.closed()) overlay.closePath();
    }

    private void lineTo(GraphicsContext overlay, Vec2 to) {
        Point2D v = toView(to); overlay.lineTo(v.getX(), v.getY());
    }

    private void cubicTo(GraphicsContext overlay, Vec2 c1, Vec2 c2, Vec2 to) {
        Point2D a = toView(c1), b = toView(c2), e = toView(to);
        overlay.bezierCurveTo(a.getX(), a.getY(), b.getX(), b.getY(), e.getX(), e.getY());
    }
}
