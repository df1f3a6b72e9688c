package com.evmevik.burin.core;

/**
 * Entry-ramp settings for a toolpath.
 *
 * <p>Stored as {@code tangent}, the tangent of the ramp angle.
 */
public final class RampSettings {
    /** tan of the ramp angle. */
    public double tangent;

    /** Angle in degrees, clamped to [0.5°, 89°]. */
    public RampSettings(double angleDegrees) {
        // Clamping keeps the tangent finite and positive: 90° would diverge and 0° would give a
        // zero slope.
        double a = Math.max(0.5, Math.min(89.0, angleDegrees));
        this.tangent = DetMath.tan(a * Math.PI / 180.0);
    }

    public RampSettings copy() {
        // The angle passed here is discarded; the copied tangent overwrites it, so no clamping is
        // reapplied.
        var r = new RampSettings(45.0);
        r.tangent = this.tangent;
        return r;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RampSettings r && Double.compare(r.tangent, tangent) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(tangent);
    }
}
