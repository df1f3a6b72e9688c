package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Axis-aligned rectangle in double-precision space.
 * <p>
 * Mirrors {@link Vec2}'s double-valued axes. All operations are total and return a value
 * (no exceptions).
 */
public record Rect2 (
        double minX,
        double minY,
         double maxX,
        double maxY 
) {

    /** The rectangle spanned by two corner points, in any order. */
    public Rect2(Vec2 a, Vec2 b) {
        this(Math.min(a.x(), b.x()), Math.min(a.y(), b.y()), Math.max(a.x(), b.x()), Math.max(a.y(), b.y()));
    }

    /** The empty rectangle (positive-infinite-min / negative-infinite-max; an empty bounds). */
    public static final Rect2 empty = new Rect2(Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

    /**
     * New rectangle with {@code minX} replaced.
     *
     * @return the new {@link Rect2}
     */
    public Rect2 withMinX(double minX) {
        return new Rect2(minX, this.minY, this.maxX, this.maxY);
    }

    /**
     * New rectangle with {@code minY} replaced.
     *
     * @return the new {@link Rect2}
     */
    public Rect2 withMinY(double minY) {
        return new Rect2(this.minX, minY, this.maxX, this.maxY);
    }

    /**
     * New rectangle with {@code maxX} replaced.
     *
     * @return the new {@link Rect2}
     */
    public Rect2 withMaxX(double maxX) {
        return new Rect2(this.minX, this.minY, maxX, this.maxY);
    }

    /**
     * New rectangle with {@code maxY} replaced.
     *
     * @return the new {@link Rect2}
     */
    public Rect2 withMaxY(double maxY) {
        return new Rect2(this.minX, this.minY, this.maxX, maxY);
    }

    /** @return true when the minimum exceeds the maximum on either axis. */
    public boolean isEmpty() {
        return this.minX > this.maxX || this.minY > this.maxY;
    }

    /** @return maxX − minX (negative for an empty rect). */
    public double width() {
        return this.maxX - this.minX;
    }

    /** @return maxY − minY (negative for an empty rect). */
    public double height() {
        return this.maxY - this.minY;
    }

    /**
     * {@code ((minX + maxX)/2, (minY + maxY)/2)} — non-finite for an empty rect.
     */
    public Vec2 center() {
        return new Vec2((this.minX + this.maxX) / 2, (this.minY + this.maxY) / 2);
    }

    /**
     * @return the corner {@code (minX, minY)}
     */
    public Vec2 minPoint() {
        return new Vec2(this.minX, this.minY);
    }

    /**
     * @return the corner {@code (maxX, maxY)}
     */
    public Vec2 maxPoint() {
        return new Vec2(this.maxX, this.maxY);
    }

    /**
     * The bbox diagonal. An empty rect reports 0.
     */
    public double diagonal() {
        // Checked first because an empty rect has infinite negative extents whose squares would
        // give infinity.
        return isEmpty() ? 0 : Math.sqrt(this.width() * this.width() + this.height() * this.height());
    }

    /**
     * Smallest rectangle containing both {@code this} and {@code other} (component-wise
     * min/max). An {@code empty} operand is absorbed by infinite components, so
     * {@code r.union(Rect2.empty)} is an identity.
     *
     * @return the new {@link Rect2}
     */
    public Rect2 union(Rect2 other) {
        return new Rect2(Math.min(this.minX, other.minX), Math.min(this.minY, other.minY), Math.max(this.maxX, other.maxX), Math.max(this.maxY, other.maxY));
    }

    /**
     * Smallest rectangle containing {@code this} and the point {@code p}. Folding one point
     * into {@code empty} yields a zero-width/height rect.
     *
     * @return the new {@link Rect2}
     */
    public Rect2 including(Vec2 p) {
        return new Rect2(Math.min(this.minX, p.x()), Math.min(this.minY, p.y()), Math.max(this.maxX, p.x()), Math.max(this.maxY, p.y()));
    }

    /**
     * Grown outward by {@code by} on every side.
     *
     * @return the new {@link Rect2}
     */
    public Rect2 expanded(double by) {
        return new Rect2(this.minX - by, this.minY - by, this.maxX + by, this.maxY + by);
    }

    public boolean contains(Vec2 p) {
        // Edges count as inside; always false for the empty rect.
        return p.x() >= this.minX && p.x() <= this.maxX && p.y() >= this.minY && p.y() <= this.maxY;
    }

    /** @return whether {@code other} lies entirely within this rect (shared edge counts as inside). */
    public boolean contains(Rect2 other) {
        return other.minX >= this.minX && other.maxX <= this.maxX && other.minY >= this.minY && other.maxY <= this.maxY;
    }

    /** @return whether the rects overlap or touch; empty rects never intersect. */
    public boolean intersects(Rect2 other) {
        // Written as negated comparisons so an empty operand, with infinite min above infinite
        // max, fails at least one test.
        return !(other.minX > this.maxX) && !(other.maxX < this.minX) && !(other.minY > this.maxY) && !(other.maxY < this.minY);
    }

    /**
     * Exact component equality — same contract as {@link Vec2}. Rounding differences between
     * two derivations of the same mathematical rect must be tolerated by callers (e.g. compare
     * {@link #width()} to a tile size with an epsilon), never by loosening this.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Rect2 o)) return false;
        return this.minX == o.minX && this.minY == o.minY && this.maxX == o.maxX && this.maxY == o.maxY;
    }

    /** Bit-level hash consistent with {@link #equals} (−0.0 folded like 0.0). */
    @Override
    public int hashCode() {
        List<Double> list = new ArrayList<>();
        // Adding 0.0 turns −0.0 into 0.0, matching equals where −0.0 == 0.0 is true.
        list.add(this.minX + 0.0);
        list.add(this.minY + 0.0);
        list.add(this.maxX + 0.0);
        list.add(this.maxY + 0.0);
        int h = 0;
        for (double v : list) h = 31 * h + Double.hashCode(v + 0.0);
        return h;
    }

}
