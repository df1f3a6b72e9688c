/*
 * Turns the two drag points of the shared shape-drag lifecycle into the four corners of the
 * axis-aligned box they span, as a closed shape. A box with no width or no height yields no shape,
 * so nothing is previewed or committed.
 */
package com.evmevik.burin.kit;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;

import java.util.List;

/** Drag corner to corner to draw an axis-aligned rectangle polygon. */
public final class RectangleTool implements ShapeDrawingTool {
    private ShapeDrag shapeDrag;

    public ShapeDrag shapeDrag() { return shapeDrag; }
    public void setShapeDrag(ShapeDrag d) { shapeDrag = d; }

    public String id() { return "rectangle"; }
    public String label() { return "Rectangle"; }
    public String symbol() { return "rectangle"; }
    public String hint() { return "Drag corner to corner."; }

    public Shape shape(Vec2 a, Vec2 b) {
        Rect2 r = new Rect2(a, b);
        // The negated test also rejects NaN sizes; a zero-width drag returns null.
        if (!(r.width() > 1e-6 && r.height() > 1e-6)) return null;
        return new Shape(List.of(
                new Vec2(r.minX(), r.minY()), new Vec2(r.maxX(), r.minY()),
                new Vec2(r.maxX(), r.maxY()), new Vec2(r.minX(), r.maxY())), true);
    }
}
