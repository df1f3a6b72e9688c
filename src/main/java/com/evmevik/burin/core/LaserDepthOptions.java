package com.evmevik.burin.core;

import java.util.Objects;

/** How the laser renders varied depth: by power or by passes, each scaled to a cut's share of the deepest. */
public final class LaserDepthOptions {

    public enum Mode {
        darker,
        morePasses;

        public String label() { return this == darker ? "Darker" : "More passes"; }
    }

    public Mode mode = Mode.darker;
    /** Passes at the deepest value. */
    public int passes = defaultPasses;

    public LaserDepthOptions() {}

    public LaserDepthOptions(Mode mode) { this.mode = mode; }

    public LaserDepthOptions(Mode mode, int passes) {
        this.mode = mode;
        this.passes = passes;
    }

    /** The smallest share of full power that {@link #power} returns. */
    public static final double minimumPowerShare = 0.1;
    public static final int defaultPasses = 3;

    /** Power scaled to the depth's share of the deepest; full power when there is no depth to scale by. */
    public static double power(double depth, double deepest, double laserPower) {
        // The negated test also catches NaN, so a zero, negative or NaN deepest gives full power.
        if (!(deepest > 0)) return laserPower;
        // The share is clamped to [0.1, 1]. For example depth 2 of a deepest 10 at power 100 gives
        // 20, and depth 0.5 gives 10 rather than 5.
        return laserPower * Math.min(1, Math.max(minimumPowerShare, depth / deepest));
    }

    /** Passes scaled to the depth's share of the deepest, at least one. */
    public static int passes(double depth, double deepest, int n) {
        if (!(deepest > 0)) return Math.max(1, n);
        // Rounds half up and never goes below 1. For example, depth 1 of 3 with n = 3 gives 1, and
        // depth 2.5 gives 3. n is treated as at least 1.
        return (int) Math.max(1L, Math.round(depth / deepest * Math.max(1, n)));
    }

    @Override public boolean equals(Object o) {
        return o instanceof LaserDepthOptions x && x.mode == mode && x.passes == passes;
    }
    @Override public int hashCode() { return Objects.hash(mode, passes); }
}
