/*
 * Maps local points into a parent frame by rotating along three axes, then shifting by an origin;
 * placements chain with compose and are undone with inverse.
 */
package com.evmevik.burin.core.step;

/** A rigid placement (location): an origin and three axes that a shape's local coordinates map into. */
final class Placement {
    final V3 o, x, y, z;
    Placement(V3 o, V3 x, V3 y, V3 z) { this.o = o; this.x = x; this.y = y; this.z = z; }
    static final Placement identity = new Placement(new V3(0, 0, 0), new V3(1, 0, 0), new V3(0, 1, 0), new V3(0, 0, 1));
    V3 apply(V3 p) { return o.plus(rotate(p)); }
    V3 rotate(V3 v) { return x.times(v.x()).plus(y.times(v.y())).plus(z.times(v.z())); }
    /**
     * The result applies b first, then this placement.
     */
    Placement compose(Placement b) { return new Placement(apply(b.o), rotate(b.x), rotate(b.y), rotate(b.z)); }
    Placement inverse() {
        // Transposing the axes inverts the rotation only when they are orthonormal.
        V3 rx = new V3(x.x(), y.x(), z.x()), ry = new V3(x.y(), y.y(), z.y()), rz = new V3(x.z(), y.z(), z.z());
        Placement inv = new Placement(new V3(0, 0, 0), rx, ry, rz);
        return new Placement(inv.rotate(o).negated(), rx, ry, rz);
    }
}
