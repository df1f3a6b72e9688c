package com.evmevik.burin.core;

/// A point in machine space, in millimetres (z up).
///
/// Wire form: `{"x":…,"y":…,"z":…}`.
public record Vec3(double x, double y, double z) {
    public Vec3(Vec2 xy, double z) { this(xy.x(), xy.y(), z); }

    /**
     * Drops z. Use the Vec3(Vec2, double) constructor to lift back.
     */
    public Vec2 xy() { return new Vec2(x, y); }

    public double distance(Vec3 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        // Plain squares under sqrt, unlike Vec2.distance, so very large coordinates can overflow
        // to infinity.
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public Vec3 withX(double v) { return new Vec3(v, y, z); }

    public Vec3 withY(double v) { return new Vec3(x, v, z); }

    public Vec3 withZ(double v) { return new Vec3(x, y, v); }

    /// The point a fraction `t` of the way from this one to `o`.
    public Vec3 lerp3(Vec3 o, double t) {
        // A t outside 0...1 extrapolates past either end.
        return new Vec3(x + (o.x - x) * t, y + (o.y - y) * t, z + (o.z - z) * t);
    }
}
