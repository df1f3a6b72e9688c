package com.evmevik.burin.core.compute;

/**
 * Contiguous float arrays for line segments, with the segment direction and
 * inverse squared length precomputed so the point-to-segment distance needs
 * no divide.
 */
public final class SegmentTable {
    /**
     * Arrays stay public and mutable for fast indexed access; the arrays must keep equal lengths.
     */
    public float[] ax, ay, ex, ey, invL2;

    public int count() { return ax.length; }

    /** Build from double segment endpoint arrays. */
    public SegmentTable(double[] ax, double[] ay, double[] bx, double[] by) {
        int n = ax.length;
        this.ax = new float[n]; this.ay = new float[n];
        this.ex = new float[n]; this.ey = new float[n];
        this.invL2 = new float[n];
        for (int k = 0; k < n; k++) {
            double dx = bx[k] - ax[k], dy = by[k] - ay[k];
            this.ax[k] = (float) ax[k]; this.ay[k] = (float) ay[k];
            this.ex[k] = (float) dx;     this.ey[k] = (float) dy;
            double l2 = dx * dx + dy * dy;
            // A zero-length segment stores 0, so t becomes 0 and the distance falls back to the
            // distance to point a.
            this.invL2[k] = (float) (l2 > 0 ? 1.0 / l2 : 0);
        }
    }

    /** Squared distance from point {@code (px,py)} to segment {@code k}, in float. */
    public float distance2(int k, float px, float py) {
        float wx = px - ax[k], wy = py - ay[k];
        float t = (wx * ex[k] + wy * ey[k]) * invL2[k];
        // Clamping t to [0,1] measures to the nearest endpoint when the projection lands outside
        // the segment.
        t = t < 0 ? 0 : (t > 1 ? 1 : t);
        float dx = wx - ex[k] * t, dy = wy - ey[k] * t;
        return dx * dx + dy * dy;
    }
}
