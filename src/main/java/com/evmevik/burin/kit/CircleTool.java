/*
 * Circle tool: a drag's first point is the center and the second lies on the rim, so the radius is
 * their distance and shape flattens that curve.
 */
package com.evmevik.burin.kit;

import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.curves.PathCurve;

public final class CircleTool implements ShapeDrawingTool {
    private ShapeDrag shapeDrag;
    @Override public ShapeDrag shapeDrag() { return shapeDrag; }
    @Override public void setShapeDrag(ShapeDrag d) { shapeDrag = d; }

    @Override public String id() { return "circle"; }
    @Override public String label() { return "Circle"; }
    @Override public String symbol() { return "circle"; }
    @Override public String hint() { return "Drag from the center outward."; }

    @Override public Shape shape(Vec2 a, Vec2 b) {
        PathCurve c = curve(a, b);
        return c == null ? null : new Shape(c.flattened(true), true);
    }

    /** a = center, b = rim: the circle's closed curve. */
    @Override public PathCurve curve(Vec2 a, Vec2 b) {
        double rad = a.distance(b);
        // A radius of 1e-6 or less gives null, so a click without movement yields no shape; center
        // (0,0) with rim (3,4) gives radius 5.
        return rad > 1e-6 ? PathCurve.circle(a, rad) : null;
    }

    @Override public String dimensionLabel(Vec2 a, Vec2 b, Units units) {
        return radiusLabel(a, b, units);
    }
}
