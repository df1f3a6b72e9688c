/*
 * Holds traced outlines as lists of pixel-space points plus the source image size. scaled and
 * placed build new lists mapped into document space and leave the stored loops unchanged. copy
 * duplicates the outer and inner lists.
 */
package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Traced loops in source-image pixels; {@link #scaled} and {@link #placed} map them
 * into document space.
 */
public final class TraceResult {
    public List<List<Vec2>> loops;
    public int imageWidth;
    public int imageHeight;

    public TraceResult(List<List<Vec2>> loops, int imageWidth, int imageHeight) {
        // Stores the given list itself, so later changes the caller makes to it show through.
        this.loops = loops;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }

    public TraceResult copy() {
        List<List<Vec2>> l = new ArrayList<>(loops.size());
        for (List<Vec2> loop : loops) l.add(new ArrayList<>(loop));
        return new TraceResult(l, imageWidth, imageHeight);
    }

    public int pointCount() {
        int n = 0;
        for (List<Vec2> l : loops) n += l.size();
        return n;
    }

    /** Loops scaled so the image is {@code toWidth} wide, offset by {@code origin}. */
    public List<List<Vec2>> scaled(double toWidth, Vec2 origin) {
        // One factor for both axes keeps proportions, and a zero width divides by 1. Scaling a
        // width of 200 to 50 gives s = 0.25, so pixel (100, 40) with origin (10, 10) lands at (35,
        // 20).
        double s = toWidth / Math.max(1, imageWidth);
        List<List<Vec2>> out = new ArrayList<>(loops.size());
        for (List<Vec2> loop : loops) {
            List<Vec2> l = new ArrayList<>(loop.size());
            for (Vec2 p : loop) l.add(new Vec2(origin.x() + p.x() * s, origin.y() + p.y() * s));
            out.add(l);
        }
        return out;
    }

    public List<List<Vec2>> scaled(double toWidth) { return scaled(toWidth, Vec2.zero); }

    /** Loops scaled to fill {@code rect}; non-proportional resizes follow it exactly. */
    public List<List<Vec2>> placed(Rect2 rect) {
        // Each axis gets its own factor. A 100×50 image placed into a 200×200 rect at (0, 0) gives
        // sx = 2 and sy = 4, so pixel (50, 25) maps to (100, 100).
        double sx = rect.width() / Math.max(1, imageWidth);
        double sy = rect.height() / Math.max(1, imageHeight);
        List<List<Vec2>> out = new ArrayList<>(loops.size());
        for (List<Vec2> l : loops) {
            List<Vec2> m = new ArrayList<>(l.size());
            for (Vec2 v : l) m.add(new Vec2(rect.minX() + v.x() * sx, rect.minY() + v.y() * sy));
            out.add(m);
        }
        return out;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof TraceResult t)) return false;
        return imageWidth == t.imageWidth && imageHeight == t.imageHeight && Objects.equals(loops, t.loops);
    }
    @Override public int hashCode() { return Objects.hash(loops, imageWidth, imageHeight); }
}
