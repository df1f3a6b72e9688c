/*
 * Represents a 2D affine map as a linear part with columns (a, b) and (c, d) plus a translation
 * (tx, ty), so a point (x, y) maps to (a·x + c·y + tx, b·x + d·y + ty). Factory methods build
 * translations, scales and rotations. concatenating composes two maps so that the argument is
 * applied first, and rotation about a point is built this way. The scale, similarity and isometry
 * checks read only the linear part, and equality compares all six components exactly.
 */
package com.evmevik.burin.core;

public record Transform2D(double a, double b, double c, double d, double tx, double ty) {

    public static final Transform2D identity = new Transform2D(1, 0, 0, 1, 0, 0);

    public static Transform2D translation(double x, double y) {
        return new Transform2D(1, 0, 0, 1, x, y);
    }

    public static Transform2D scale(double sx, double sy) {
        return new Transform2D(sx, 0, 0, sy, 0, 0);
    }

    public static Transform2D rotation(double r) {
        // The point (1, 0) maps to (cos r, sin r) and (0, 1) maps to (-sin r, cos r).
        return new Transform2D(DetMath.cos(r), DetMath.sin(r),
                -DetMath.sin(r), DetMath.cos(r), 0, 0);
    }

    public static Transform2D rotation(double r, Vec2 about) {
        // The composition reads right to left: the point is shifted so that about sits at the
        // origin, rotated, then shifted back, so about maps to itself.
        return translation(about.x(), about.y())
                .concatenating(rotation(r))
                .concatenating(translation(-about.x(), -about.y()));
    }

    /**
     * The result applies t first and then this. For example, translation(5,
     * 0).concatenating(scale(2, 2)) sends (1, 0) to (2, 0) and then to (7, 0).
     */
    public Transform2D concatenating(Transform2D t) {
        return new Transform2D(
                a * t.a + c * t.b,
                b * t.a + d * t.b,
                a * t.c + c * t.d,
                b * t.c + d * t.d,
                a * t.tx + c * t.ty + tx,
                b * t.tx + d * t.ty + ty);
    }

    public Vec2 apply(Vec2 p) {
        return new Vec2(
                a * p.x() + c * p.y() + tx,
                b * p.x() + d * p.y() + ty);
    }

    public double approximateScale() {
        // Returns the square root of the absolute determinant; for example, scale(2, 8) gives
        // sqrt(16) = 4.
        return Math.sqrt(Math.abs(a * d - b * c));
    }

    public double lengthScale() {
        return Math.sqrt(Math.abs(a * d - b * c));
    }

    public double determinant() {
        return a * d - b * c;
    }

    public boolean isSimilarity() {
        // s is the largest absolute linear entry, floored at 1e-12 so the tolerance stays positive
        // for an all-zero matrix, and eps is relative to it.
        double s = Math.max(Math.max(Math.abs(a), Math.abs(b)),
                Math.max(Math.max(Math.abs(c), Math.abs(d)), 1e-12));
        double eps = 1e-9 * s;
        // The first case is rotation with uniform scale (a = d, c = -b); the second is its
        // reflected form (a = -d, b = c).
        return (Math.abs(a - d) <= eps && Math.abs(b + c) <= eps)
                || (Math.abs(a + d) <= eps && Math.abs(b - c) <= eps);
    }

    public boolean isIsometry() {
        // The map must also have a determinant of ±1 within 1e-9, so a rotation passes while
        // scale(2, 2) fails.
        return isSimilarity() && Math.abs(Math.abs(determinant()) - 1) <= 1e-9;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Transform2D o)) {
            return false;
        }
        return a == o.a && b == o.b && c == o.c && d == o.d
                && tx == o.tx && ty == o.ty;
    }

    @Override
    public int hashCode() {
        int h = 0;
        // Adding 0.0 turns -0.0 into 0.0, so values that == treats as equal in equals also hash
        // alike.
        h = 31 * h + Double.hashCode(a + 0.0);
        h = 31 * h + Double.hashCode(b + 0.0);
        h = 31 * h + Double.hashCode(c + 0.0);
        h = 31 * h + Double.hashCode(d + 0.0);
        h = 31 * h + Double.hashCode(tx + 0.0);
        h = 31 * h + Double.hashCode(ty + 0.0);
        return h;
    }
}
