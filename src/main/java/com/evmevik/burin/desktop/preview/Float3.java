/*
 * Holds an immutable three-float vector with component-wise arithmetic, dot and cross products,
 * length and normalisation; each operation returns a new instance and leaves its operands
 * unchanged.
 */
package com.evmevik.burin.desktop.preview;

/** A tiny float vector for mesh math: cheap enough to live inside the per-cell quad loops. */
public record Float3(float x, float y, float z) {

    public static final Float3 zero = new Float3(0, 0, 0);

    public Float3 plus(Float3 o) { return new Float3(x + o.x, y + o.y, z + o.z); }
    public Float3 minus(Float3 o) { return new Float3(x - o.x, y - o.y, z - o.z); }
    public Float3 times(float s) { return new Float3(x * s, y * s, z * s); }
    public Float3 div(float s) { return new Float3(x / s, y / s, z / s); }
    public float dot(Float3 o) { return x * o.x + y * o.y + z * o.z; }
    /**
     * Follows the right-hand rule: (1,0,0) cross (0,1,0) gives (0,0,1).
     */
    public Float3 cross(Float3 o) {
        return new Float3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x);
    }
    public float length() { return (float) Math.sqrt(dot(this)); }
    /**
     * Divides by the length, so the zero vector yields NaN components (0/0) rather than an
     * exception.
     */
    public Float3 normalized() {
        return div(length());
    }
    public float sum() { return x + y + z; }
}
