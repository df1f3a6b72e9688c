package com.evmevik.burin.plugin.texture;

import com.evmevik.burin.core.DetMath;

public enum TexturePattern {
    basketWeave, woodGrain, waves, hammered, rattan, twill;

    public String rawValue() { return name(); }

    /**
     * Returns null for any unknown or null raw string; callers choose their own fallback.
     */
    public static TexturePattern fromRawValue(String raw) {
        for (TexturePattern p : values()) if (p.name().equals(raw)) return p;
        return null;
    }

    public String label() {
        return switch (this) {
            case basketWeave -> "Basket weave";
            case woodGrain -> "Wood grain";
            case waves -> "Waves";
            case hammered -> "Hammered";
            case rattan -> "Rattan";
            case twill -> "Twill";
        };
    }

    /** What the tile size controls for this pattern. */
    public String tileMeaning() {
        return switch (this) {
            case basketWeave -> "Width of one block of strands.";
            case woodGrain -> "Spacing of the grain lines.";
            case waves -> "Distance between wave crests.";
            case hammered -> "Size of one hammer mark.";
            case rattan -> "Distance between neighboring upright stakes.";
            case twill -> "Width of one strap.";
        };
    }

    /** The pattern's height at tile coordinates (u, v), one tile per unit. */
    public double height(double u, double v, long seed) {
        return switch (this) {
            case basketWeave -> basketWeave(u, v);
            case woodGrain -> woodGrain(u, v, seed);
            case waves -> waves(u, v);
            case hammered -> hammered(u, v, seed);
            case rattan -> rattan(u, v, seed);
            case twill -> twill(u, v, seed);
        };
    }

    // MARK: - Patterns

    /**
     * A woven mat: checkered tiles whose strands alternate direction, each strand a rounded
     * sine profile that tucks down toward the tile's ends.
     */
    static double basketWeave(double u, double v) {
        double i = Math.floor(u), j = Math.floor(v);
        double fx = u - i, fy = v - j;
        // Even i+j runs the strands along u, odd i+j along v.
        boolean across = ((long) (i + j) & 1) == 0;
        double blocks = 3;             // strands per tile
        double a = across ? fy : fx;   // position across the strands
        double along = across ? fx : fy; // position along the strands
        double k = a * blocks;
        double s = k - Math.floor(k);
        // The square root flattens each strand's top: at s = 0.5 the run is 1, while at s = 0.1 it
        // is about 0.56 rather than 0.31.
        double run = Math.sqrt(DetMath.sin(Math.PI * s));
        // The tuck reaches full height 0.22 of a tile in from either end, so a strand end drops to
        // 45% of the crest height.
        double tuck = smoothstep(0, 0.22, min(along, 1 - along));
        return run * (0.45 + 0.55 * tuck);
    }

    /**
     * Grain lines warped by seeded noise, with faint fiber noise on top.
     */
    static double woodGrain(double u, double v, long seed) {
        // Warping is stretched along u (0.12 against 0.5), so the grain lines meander slowly along
        // their length.
        double warp = 0.9 * fbm(u * 0.12, v * 0.5, seed);
        double rings = 0.5 + 0.5 * DetMath.cos(2 * Math.PI * (v + warp));
        double fiber = 0.15 * (fbm(u * 2.5, v * 9.0, seed + 17) - 0.5);
        // Raising to the power 1.6 narrows the raised rings; the +0.1 lifts the troughs off zero
        // before the fiber noise is added.
        return clamp(DetMath.pow(rings, 1.6) * 0.9 + 0.1 + fiber);
    }

    /** Parallel wave ridges with the crests swaying gently along the lines. */
    static double waves(double u, double v) {
        // One sway period spans four tiles along u, and the crest shifts by at most a quarter of a
        // tile.
        double sway = 0.25 * DetMath.sin(2 * Math.PI * u * 0.25);
        return 0.5 + 0.5 * DetMath.cos(2 * Math.PI * (v + sway));
    }

    /**
     * Round dimples around a jittered point grid (seed-stable), shaped by the distance to
     * the nearest site.
     */
    static double hammered(double u, double v, long seed) {
        long ci = (long) Math.floor(u), cj = (long) Math.floor(v);
        double best = Double.POSITIVE_INFINITY;
        // Sites stay within 0.15..0.85 of their own cell, so the nearest one always lies in the
        // 3x3 block around the point.
        for (int dj = -1; dj <= 1; dj++) {
            for (int di = -1; di <= 1; di++) {
                long x = ci + di, y = cj + dj;
                // Each cell's site is jittered inside its own cell.
                double cx = x + 0.15 + 0.7 * hash(x, y, seed);
                double cy = y + 0.15 + 0.7 * hash(x, y, seed + 911);
                best = min(best, (u - cx) * (u - cx) + (v - cy) * (v - cy));
            }
        }
        double r = 0.75; // mark radius in tile units
        double d = Math.sqrt(best) / r;
        // This is a spherical cap: height 1 at and beyond the mark radius, and 0 at a site's
        // center.
        return d >= 1 ? 1 : 1 - Math.sqrt(1 - d * d);
    }

    /**
     * Rattan: rows of weavers passing over and under, brick-offset from row to row, with
     * thin upright stakes at every integer position.
     */
    static double rattan(double u, double v, long seed) {
        double rowHeight = 0.42;
        double r = Math.floor(v / rowHeight);
        long row = (long) r;
        double fy = v / rowHeight - r;   // position within the row, 0..1
        double k = rounded(u);           // nearest stake position
        double du = Math.abs(u - k);
        // Stake: a narrow rounded strand beside each integer position.
        double t = Math.abs(du - 0.07) / 0.062;
        double strand = t >= 1 ? 0 : Math.sqrt(1 - DetMath.pow(t, 4));
        double stake = 0.5 * strand * (0.7 + 0.3 * smoothstep(0, 0.3, min(fy, 1 - fy)));
        // Weaver centers fall on even u in even rows and on odd u in odd rows, two units apart,
        // which gives the brick offset.
        double c = Math.floor((u - (row & 1)) / 2 + 0.5) * 2 + (row & 1); // brick: odd rows shift by one
        double dx = Math.abs(u - c);     // distance from the weaver's center
        double over = 1 - smoothstep(0.4, 0.8, dx);
        double rounding = Math.sqrt(1 - DetMath.pow(1 - over, 2));
        // The weaver slopes across the row, with a small seeded wobble per weaver.
        double tilt = 0.62 + 0.38 * (1 - fy) + 0.06 * (hash((long) c, row, seed) - 0.5);
        double lip = Math.sqrt(smoothstep(0, 0.1, fy));
        double s = 4 * fy - Math.floor(4 * fy);          // four ribs per row
        double rib = 0.86 + 0.14 * Math.sqrt(DetMath.sin(Math.PI * s));
        double weaver = (0.2 + 0.8 * rounding) * tilt * rib * (0.55 + 0.45 * lip);
        return clamp(max(stake, weaver));
    }

    /**
     * Twill: beveled straps in a diagonal frame in a 2-2 repeat, each strap lying over its
     * crossing neighbor, with small square caps at every other lattice point.
     */
    static double twill(double x, double y, long seed) {
        // Frame turned by 45 degrees.
        double u = (x + y) * Math.sqrt(0.5), v = (y - x) * Math.sqrt(0.5);
        long i = (long) Math.floor(u), j = (long) Math.floor(v);
        double fx = u - Math.floor(u), fy = v - Math.floor(v);
        double gap = 0.05;           // gap between neighboring straps
        // Square caps on the lattice points with even coordinates.
        double gi = rounded(u), gj = rounded(v);
        double pu = Math.abs(u - gi), pv = Math.abs(v - gj);
        boolean pocket = ((long) gi & 1) == 0 && ((long) gj & 1) == 0 && max(pu, pv) < 0.2;
        // floorMod keeps the 2-2 cycle continuous across negative i + j, where % would return
        // negative phases.
        long p = Math.floorMod(i + j, 4);  // 0,1 upright; 2,3 lying (2-2)
        boolean upright = p < 2;
        double across = upright ? fx : fy; // across the strap's width
        // along runs 0..1 over the two cells of a strap, so each strap is two lattice cells long.
        double along = upright ? (p + fy) / 2 : (p - 2 + fx) / 2; // along the strap's run
        double crossing = upright ? fy : fx; // toward the crossing strap
        double edge = min(across, 1 - across);
        double end = min(along, 1 - along) * 2;
        double r = 0.18;             // corner rounding radius
        // Near a strap corner the distance follows a circle of radius r rather than a square edge,
        // which rounds the corner.
        double corner = edge < r && end < r
            ? r - Math.sqrt((r - edge) * (r - edge) + (r - end) * (r - end)) : min(edge, end);
        double dip = 0.8 + 0.2 * smoothstep(0, 0.45, end);
        double wave = 0.04 * (fbm(u * 0.7, v * 0.7, seed) - 0.5);
        double top = (dip + wave) * bevel(corner, gap);
        double under = 0.38 * bevel(min(crossing, 1 - crossing), gap);
        if (pocket) {
            double d = 0.2 - max(pu, pv);
            double dome = 0.12 + 0.08 * (1 - (pu * pu + pv * pv) / 0.08);
            // The cap cuts the strap down in a 0.05-wide ring just inside its square edge, then
            // rises as a low dome.
            return clamp(max(dome, min(max(top, under), 1 - smoothstep(0, 0.05, d))));
        }
        return clamp(max(top, under));
    }

    /** Rounded shoulder rising from the strap gap. */
    private static double bevel(double d, double gap) {
        // Height stays 0 inside half the gap on each side, then rises over 0.14 units.
        return Math.sqrt(smoothstep(0, 0.14, d - gap / 2));
    }

    // MARK: - Geometry helpers

    /** Nearest integer, with halves rounded away from zero. */
    static double rounded(double x) {
        double a = Math.abs(x);
        double f = Math.floor(a);
        // The fractional part is taken from the absolute value, so halves round away from zero:
        // -2.5 gives -3.
        if (a - f >= 0.5) f += 1;
        return Math.copySign(f, x);
    }

    static double min(double a, double b) { return b < a ? b : a; }
    /**
     * When a is NaN, max returns b, and clamp(NaN) gives 0.
     */
    static double max(double a, double b) { return b >= a ? b : a; }
    static double clamp(double x) { return min(1, max(0, x)); }
    static double smoothstep(double a, double b, double x) {
        double t = clamp((x - a) / (b - a)); return t * t * (3 - 2 * t);
    }

    // MARK: - Noise (hash lattice, seed-stable)

    static double hash(long x, long y, long seed) {
        long h = x * 0x9E3779B97F4A7C15L;
        h ^= y * 0xC2B2AE3D27D4EB4FL;
        h ^= seed * 0x165667919E3779B9L;
        h ^= (h >>> 31);
        h *= 0xBF58476D1CE4E5B9L;
        h ^= (h >>> 27);
        h *= 0x94D049BB133111EBL;
        h ^= (h >>> 31);
        // The top 53 bits become a double in [0, 1), so this never returns 1.
        return (h >>> 11) / (double) (1L << 53);
    }

    static double valueNoise(double x, double y, long seed) {
        long ix = (long) Math.floor(x), iy = (long) Math.floor(y);
        double fx = x - Math.floor(x), fy = y - Math.floor(y);
        double sx = fx * fx * (3 - 2 * fx), sy = fy * fy * (3 - 2 * fy);
        double a = hash(ix, iy, seed), b = hash(ix + 1, iy, seed);
        double c = hash(ix, iy + 1, seed), d = hash(ix + 1, iy + 1, seed);
        return (a * (1 - sx) + b * sx) * (1 - sy) + (c * (1 - sx) + d * sx) * sy;
    }

    static double fbm(double x, double y, long seed) {
        double sum = 0, amp = 0.5, f = 1;
        for (int o = 0; o < 4; o++) {
            sum += amp * valueNoise(x * f, y * f, seed + o * 101);
            amp *= 0.5;
            f *= 2;
        }
        // The weights are 0.5 + 0.25 + 0.125 + 0.0625 = 0.9375, so dividing brings the maximum to
        // 1.
        return sum / 0.9375; // the series' amplitude sum - normalized to 0..1
    }
}
