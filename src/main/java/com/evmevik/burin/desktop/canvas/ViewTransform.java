/*
 * Maps between world coordinates in millimetres (Y pointing up) and view pixels (Y pointing down)
 * using one scale and two offsets, so that view = world × scale + offsetX horizontally and offsetY
 * − world × scale vertically. The public fields are shared mutable state: zoom, pan and fit
 * rewrite them and every later conversion reads them. Two static helpers pick a readable grid
 * spacing for the current scale and round a point onto that grid.
 */
package com.evmevik.burin.desktop.canvas;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;

import javafx.geometry.Point2D;

public final class ViewTransform {
    public double scale = 2.0;     // px per mm
    public double offsetX = 40;
    public double offsetY = 400;   // X right, Y up

    public static final double minScale = 0.02, maxScale = 400;

    public Point2D toView(Vec2 p) { return new Point2D(p.x() * scale + offsetX, offsetY - p.y() * scale); }
    public Vec2 toWorld(Point2D p) { return new Vec2((p.getX() - offsetX) / scale, (offsetY - p.getY()) / scale); }
    public double viewX(double worldX) { return worldX * scale + offsetX; }
    public double viewY(double worldY) { return offsetY - worldY * scale; }

    /**
     * The world point under (vx, vy) is taken before the scale changes, and the offsets are then
     * solved so that point maps back to the same pixel. The scale is clamped first, so at 300 a
     * factor of 2 gives 400.
     */
    public void zoom(double factor, double vx, double vy) {
        Vec2 w = toWorld(new Point2D(vx, vy));
        scale = Math.min(Math.max(scale * factor, minScale), maxScale);
        offsetX = vx - w.x() * scale;
        offsetY = vy + w.y() * scale;
    }

    public void pan(double dx, double dy) { offsetX += dx; offsetY += dy; }

    /**
     * Each margin is removed from both sides, leaving at least 50 px. For a 100×50 mm rectangle in
     * a 600×400 area with margin 20, the scale is min(560/100, 360/50) = 5.6, then the rectangle
     * is centred in the full area.
     */
    public void fit(Rect2 r, double left, double top, double width, double height, double margin) {
        double w = Math.max(width - margin * 2, 50);
        double h = Math.max(height - margin * 2, 50);
        // A zero-sized rectangle is clamped to 1e-9 so the divisions stay finite; the scale then
        // clamps to maxScale.
        double rw = Math.max(r.width(), 1e-9), rh = Math.max(r.height(), 1e-9);
        scale = Math.min(Math.max(Math.min(w / rw, h / rh), minScale), maxScale);
        offsetX = left + (width - rw * scale) / 2 - r.minX() * scale;
        offsetY = top + (height - rh * scale) / 2 + r.maxY() * scale;
    }

    /**
     * Returns the first candidate, in millimetres, that spans at least 24 px. For millimetres at
     * scale 2, the 20 mm step is the first to reach 40 px. If none reaches 24 px, the largest
     * candidate is used.
     */
    public static double gridStep(Units u, double scale) {
        double[] candidates = u == Units.inches ? new double[]{0.0625, 0.125, 0.25, 0.5, 1, 2, 6, 12} : new double[]{1, 2, 5, 10, 20, 50, 100, 200};
        for (double s : candidates) if (u.toMM(s) * scale >= 24) return u.toMM(s);
        return u.toMM(candidates[candidates.length - 1]);
    }

    /**
     * g must be non-zero.
     */
    public static Vec2 snap(Vec2 p, double g) {
        return new Vec2(CFormat.rounded(p.x() / g) * g, CFormat.rounded(p.y() / g) * g);
    }
}
