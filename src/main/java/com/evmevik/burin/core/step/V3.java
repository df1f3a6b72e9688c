package com.evmevik.burin.core.step;

/// A 3-D vector for STEP geometry: points, directions and axes in the file's own units.
/// Not the machine-space `Vec3`; the two meet only where outlines are projected.
public record V3(double x, double y, double z) {
    public V3 plus(V3 o) { return new V3(x + o.x, y + o.y, z + o.z); }

    public V3 minus(V3 o) { return new V3(x - o.x, y - o.y, z - o.z); }

    public V3 times(double s) { return new V3(x * s, y * s, z * s); }

    public V3 negated() { return new V3(-x, -y, -z); }

    public double dot(V3 o) { return x * o.x + y * o.y + z * o.z; }

    /**
     * Right-handed: (1, 0, 0) × (0, 1, 0) gives (0, 0, 1), and swapping the operands negates the
     * result.
     */
    public V3 cross(V3 o) { return new V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x); }

    public double length() { return Math.sqrt(dot(this)); }

    /// The unit vector in this direction; the zero vector stays zero.
    public V3 normalized() {
        double l = length();
        // A NaN length also fails this test, so such a vector comes back unchanged.
        return l > 0 ? times(1 / l) : this;
    }
}
