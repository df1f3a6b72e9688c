/*
 * Ellipse tool: the two drag points are opposite corners of a box, and the ellipse inscribed in
 * that box is returned as a curve or flattened into a shape.
 */
package com.evmevik.burin.kit;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.curves.PathCurve;

public final class EllipseTool implements ShapeDrawingTool {
    private ShapeDrag shapeDrag;
    @Override public ShapeDrag shapeDrag() { return shapeDrag; }
    @Override public void setShapeDrag(ShapeDrag d) { shapeDrag = d; }

    @Override public String id() { return "ellipse"; }
    @Override public String label() { return "Ellipse"; }
    @Override public String symbol() { return "oval"; }
    @Override public String hint() { return "Drag corner to corner."; }

    @Override public Shape shape(Vec2 a, Vec2 b) {
        PathCurve c = curve(a, b);
        return c == null ? null : new Shape(c.flattened(true), true);
    }

    /** The closed ellipse inscribed in the a–b rectangle. */
    @Override public PathCurve curve(Vec2 a, Vec2 b) {
        Rect2 r = new Rect2(a, b);
        // Both sides must exceed 1e-6, so a purely horizontal or vertical drag gives null; corners
        // (0,0) and (4,2) give center (2,1) with radii 2 and 1.
        if (r.width() > 1e-6 && r.height() > 1e-6) {
            return PathCurve.ellipse(r.center(), r.width() / 2, r.height() / 2);
        }
        return null;
    }
}
