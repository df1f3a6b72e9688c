package com.evmevik.burin.core;

/// A point or direction in the plane, in millimetres.
///
/// Wire form: `{"x":…,"y":…}`.
public record Vec2(double x, double y) {
    public static final Vec2 zero = new Vec2(0, 0);

    public Vec2 plus(Vec2 o) { return new Vec2(x + o.x, y + o.y); }

    public Vec2 minus(Vec2 o) { return new Vec2(x - o.x, y - o.y); }

    public Vec2 times(double s) { return new Vec2(x * s, y * s); }

    /**
     * Dividing by zero gives infinities, or NaN for a zero component, rather than an exception.
     */
    public Vec2 div(double s) { return new Vec2(x / s, y / s); }

    public Vec2 negated() { return new Vec2(-x, -y); }

    public Vec2 withX(double v) { return new Vec2(v, y); }

    public Vec2 withY(double v) { return new Vec2(x, v); }

    /// The point a fraction `t` of the way from this one to `o`.
    public Vec2 lerp(Vec2 o, double t) { return new Vec2(x + (o.x - x) * t, y + (o.y - y) * t); }

    /**
     * The sign tells whether the angle between the vectors is under or over 90 degrees.
     */
    public double dot(Vec2 o) { return x * o.x + y * o.y; }

    /// The z of the 3-D cross product of the two vectors lifted to z = 0.
    public double cross(Vec2 o) { return x * o.y - y * o.x; }

    public double lengthSquared() { return x * x + y * y; }

    public double length() { return Math.sqrt(lengthSquared()); }

    /**
     * Math.hypot avoids overflow and underflow in the squares, unlike minus(o).length().
     */
    public double distance(Vec2 o) { return Math.hypot(x - o.x, y - o.y); }

    /// The unit vector in this direction; the zero vector stays zero.
    public Vec2 normalized() {
        double l = length();
        // Zero length, and also NaN length (NaN > 0 is false), give the zero vector instead of
        // dividing by zero.
        return l > 0 ? new Vec2(x / l, y / l) : zero;
    }
}
