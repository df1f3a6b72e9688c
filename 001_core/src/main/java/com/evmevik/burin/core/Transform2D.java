/*
 * Holds an affine map as the linear part with columns (a, b) and (c, d) plus the offset (tx, ty).
 * Factories build the basic maps, and concatenating composes them with the argument applied first.
 * The similarity and isometry tests tell callers whether arcs keep their shape under the map.
 */
package com.evmevik.burin.core;

/** Affine transform for placement, rotation, scaling, and mirroring. */
public record Transform2D(double a, double b, double c, double d, double tx, double ty) {
    public static final Transform2D identity = new Transform2D(1, 0, 0, 1, 0, 0);

    public static Transform2D translation(double x, double y) { return new Transform2D(1, 0, 0, 1, x, y); }
    public static Transform2D scale(double sx, double sy) { return new Transform2D(sx, 0, 0, sy, 0, 0); }

    public static Transform2D rotation(double r) {
        return new Transform2D(DetMath.cos(r), DetMath.sin(r), -DetMath.sin(r), DetMath.cos(r), 0, 0);
    }

    public static Transform2D rotation(double r, Vec2 about) {
        // Read right to left: shift about to the origin, rotate, then shift back, so the point
        // about itself stays fixed.
        return translation(about.x(), about.y())
                .concatenating(rotation(r))
                .concatenating(translation(-about.x(), -about.y()));
    }

    /** Transform that first applies {@code t}, then {@code this}. */
    public Transform2D concatenating(Transform2D t) {
        // This is the matrix product this × t. For example, translation(1,
        // 0).concatenating(scale(2, 2)) sends (1, 1) first to (2, 2) and then to (3, 2).
        return new Transform2D(
                a * t.a + c * t.b, b * t.a + d * t.b,
                a * t.c + c * t.d, b * t.c + d * t.d,
                a * t.tx + c * t.ty + tx,
                b * t.tx + d * t.ty + ty
        );
    }

    public Vec2 apply(Vec2 p) {
        return new Vec2(a * p.x() + c * p.y() + tx, b * p.x() + d * p.y() + ty);
    }

    /**
     * Takes the square root of |determinant|, which is exact for similarities; scale(4, 1) gives
     * 2.
     */
    public double approximateScale() { return Math.sqrt(Math.abs(a * d - b * c)); }

    public double determinant() { return a * d - b * c; }

    /** True for a uniform scale combined with rotation and/or mirroring, under which arcs stay arcs. */
    public boolean isSimilarity() {
        // The tolerance is relative to the largest linear entry, with a floor of 1e-12 so a matrix
        // of tiny entries still gets a positive bound.
        double s = Math.max(Math.max(Math.abs(a), Math.abs(b)), Math.max(Math.max(Math.abs(c), Math.abs(d)), 1e-12));
        double eps = 1e-9 * s;
        return Math.abs(a - d) <= eps && Math.abs(b + c) <= eps
                || Math.abs(a + d) <= eps && Math.abs(b - c) <= eps;
    }

    public boolean isIsometry() { return isSimilarity() && Math.abs(Math.abs(determinant()) - 1) <= 1e-9; }

    /**
     * Compares components with == instead of the record default, so -0.0 and +0.0 count as equal.
     */
    @Override public boolean equals(Object other) {
        if (!(other instanceof Transform2D o)) return false;
        return a == o.a && b == o.b && c == o.c && d == o.d && tx == o.tx && ty == o.ty;
    }

    // Adding 0.0 folds -0.0 into +0.0 so hashing agrees with ==.
    @Override public int hashCode() {
        int h = 0;
        h = 31 * h + Double.hashCode(a + 0.0);
        h = 31 * h + Double.hashCode(b + 0.0);
        h = 31 * h + Double.hashCode(c + 0.0);
        h = 31 * h + Double.hashCode(d + 0.0);
        h = 31 * h + Double.hashCode(tx + 0.0);
        h = 31 * h + Double.hashCode(ty + 0.0);
        return h;
    }
}
