/*
 * Gives each of six surface patterns a relief from 0 to 1 at a position in tile units, with height
 * dispatching on the constant to one closed-form function. A seeded integer hash feeds value
 * noise, which feeds four-octave fbm, while smoothstep, clamp and bevel shape the profiles.
 * Nothing is stored, so equal inputs always give equal heights.
 */
package com.evmevik.burin.plugin.texture;

import com.evmevik.burin.core.DetMath;

/**
 * The texture's designs, as deterministic relief functions.
 *
 * <p>Every pattern maps a position (in units of the tile size) to a relief in
 * 0...1. Everything here is a pure function of position and seed, which is
 * what lets the field be rebuilt for every clearing pass.
 */
public enum TexturePattern {

    basketWeave,
    woodGrain,
    waves,
    hammered,
    rattan,
    twill;

    public String rawValue() {
        return this.name();
    }

    /**
     * Any other string, null included, gives null.
     */
    public static TexturePattern fromRawValue(String raw) {
        for (TexturePattern t : values())
            if (t.name().equals(raw)) return t;
        return null;
    }

    public String label() {
        switch (this) {
            case basketWeave: return "Basket weave";
            case woodGrain: return "Wood grain";
            case waves: return "Waves";
            case hammered: return "Hammered";
            case rattan: return "Rattan";
            case twill: return "Twill";
        }
        // Every constant has a case above, so this is reached only if a constant is added without
        // one.
        throw new MatchException(null, null);
    }

    /** What {@code tileSize} means for this pattern. */
    public String tileMeaning() {
        switch (this) {
            case basketWeave: return "Width of one block of strands.";
            case woodGrain: return "Spacing of the grain lines.";
            case waves: return "Distance between wave crests.";
            case hammered: return "Size of one hammer mark.";
            case rattan: return "Distance between neighbouring upright stakes.";
            case twill: return "Width of one strap.";
        }
        throw new MatchException(null, null);
    }

    /** Relief at {@code (u, v)} in tile units, 0 (lowest) to 1 (highest). */
    public double height(double u, double v, long seed) {
        switch (this) {
            case basketWeave: return basketWeave(u, v);
            case woodGrain: return woodGrain(u, v, seed);
            case waves: return waves(u, v);
            case hammered: return hammered(u, v, seed);
            case rattan: return rattan(u, v, seed);
            case twill: return twill(u, v, seed);
        }
        throw new MatchException(null, null);
    }

    // ---- individual patterns ----------------------------------------------
    // Each is a closed form over the tile.

    static double basketWeave(double u, double v) {
        // Cells are whole tile units; cells with an even index sum run their strands along v, odd
        // ones along u, giving alternating blocks.
        double iCell = Math.floor(u), jCell = Math.floor(v);
        double fu = u - iCell, fv = v - jCell;
        boolean verticalCell = (((long) (iCell + jCell)) & 1L) == 0L;
        double strands = 3.0;
        double alongCell = verticalCell ? fv : fu;
        double acrossCell = verticalCell ? fu : fv;
        // Each cell holds three strands, each with a rounded sqrt-of-sine top; at u = v = 0.5 the
        // strand centre gives a profile of 1.
        double s = alongCell * strands - Math.floor(alongCell * strands);
        double profile = Math.sqrt(DetMath.sin(Math.PI * s));
        // Strands fall to 45% of their height at the cell edges across them and reach full height
        // 0.22 units in.
        double tuck = smoothstep(0, 0.22, min(acrossCell, 1 - acrossCell));
        return profile * (0.45 + 0.55 * tuck);
    }

    static double woodGrain(double u, double v, long seed) {
        // The low-frequency warp bends the grain lines, which peak once per tile unit of v; fibre
        // adds at most ±0.075 of fine noise.
        double warp = 0.9 * fbm(u * 0.12, v * 0.5, seed);
        double grain = 0.5 + 0.5 * DetMath.cos(2 * Math.PI * (v + warp));
        double fibre = 0.15 * (fbm(u * 2.5, v * 9.0, seed + 17) - 0.5);
        return clamp(0.1 + 0.9 * DetMath.pow(grain, 1.6) + fibre);
    }

    static double waves(double u, double v) {
        // Sway shifts the crests by up to a quarter tile and repeats every four tile units along
        // u.
        double sway = 0.25 * DetMath.sin(2 * Math.PI * u * 0.25);
        return 0.5 + 0.5 * DetMath.cos(2 * Math.PI * (v + sway));
    }

    static double hammered(double u, double v, long seed) {
        // Each cell holds one point jittered into 0.15...0.85 of it. A point two cells away is
        // always more than 1.15 units off, beyond the 0.75 radius, so the 3×3 search finds every
        // point that can dent here.
        long ci = (long) Math.floor(u), cj = (long) Math.floor(v);
        double best = Double.POSITIVE_INFINITY;
        for (int oj = -1; oj <= 1; oj++)
            for (int oi = -1; oi <= 1; oi++) {
                long i = ci + oi, j = cj + oj;
                double px = i + 0.15 + 0.7 * hash(i, j, seed);
                double py = j + 0.15 + 0.7 * hash(i, j, seed + 911);
                best = min(best, (u - px) * (u - px) + (v - py) * (v - py));
            }
        double radius = 0.75;
        double d = Math.sqrt(best) / radius;
        // Spherical dent, 0 at a point and 1 from the radius on: a distance of 0.375 gives d = 0.5
        // and a height of about 0.13.
        return d >= 1.0 ? 1.0 : 1.0 - Math.sqrt(1.0 - d * d);
    }

    static double rattan(double u, double v, long seed) {
        double rowHeight = 0.42;
        long j = (long) Math.floor(v / rowHeight);
        double fj = v / rowHeight - j;

        // Upright stakes: a rounded strand beside every whole u.
        double du = Math.abs(u - rounded(u));
        // band is non-zero only for du between 0.008 and 0.132, so each stake shows as two ridges,
        // one either side of a whole u.
        double t = Math.abs(du - 0.07) / 0.062;
        double band = t >= 1.0 ? 0.0 : Math.sqrt(1.0 - DetMath.pow(t, 4.0));
        double tie = 0.5 * band * (0.7 + 0.3
                * smoothstep(0.0, 0.3, min(fj, 1.0 - fj)));

        // Weavers: each row passes over every other stake, shifted by one on odd rows.
        double i = Math.floor((u - (j & 1L)) / 2.0 + 0.5) * 2.0 + (j & 1L);
        double d = Math.abs(u - i);
        double over = 1.0 - smoothstep(0.4, 0.8, d);
        double rounding = Math.sqrt(1.0 - DetMath.pow(1.0 - over, 2.0));
        double wobble = 0.06 * (hash((long) i, j, seed) - 0.5);
        // tilt falls from 1 at the row's bottom to 0.62 at its top, plus up to ±0.03 of wobble;
        // lip makes a sharp step where each row starts.
        double tilt = 0.62 + 0.38 * (1.0 - fj) + wobble;
        double lip = Math.sqrt(smoothstep(0.0, 0.1, fj));

        // Strands inside the row: slightly domed with a finely lifted rib.
        double rib = 0.86 + 0.14 * Math.sqrt(DetMath.sin(Math.PI * ((fj * 4.0) - Math.floor(fj * 4.0))));

        double crown = (0.2 + 0.8 * rounding) * tilt * rib * (0.55 + 0.45 * lip);
        return clamp(max(tie, crown));
    }

    static double twill(double x, double y, long seed) {
        // 2/2 twill: straps run along y = x and y = -x in alternate lanes.
        double s = Math.sqrt(0.5);
        // The coordinates are rotated 45 degrees, so whole a and c mark the lane edges.
        double a = (x + y) * s, c = (y - x) * s;
        long i = (long) Math.floor(a), j = (long) Math.floor(c);
        double fa = a - Math.floor(a), fc = c - Math.floor(c);
        double bottom = 0.38;
        double altitude = 0.05;

        // Pockets where both rounded lane indices are even.
        double pa = Math.abs(a - rounded(a)), pc = Math.abs(c - rounded(c));
        boolean pocket = (((long) rounded(a)) & 1L) == 0L && (((long) rounded(c)) & 1L) == 0L
                && max(pa, pc) < 0.2;

        // Java's % keeps the dividend's sign, so the added 4 maps i + j = -1 to lane 3; lanes 0
        // and 1 put the a-strap on top, lanes 2 and 3 the c-strap.
        long lane = ((i + j) % 4 + 4) % 4;
        boolean aOverC = lane < 2;
        double underCell = aOverC ? fa : fc;
        double alongStrap = aOverC ? (lane + fc) / 2.0 : (lane - 2 + fa) / 2.0;
        double overCell = aOverC ? fc : fa;
        double ca = min(underCell, 1 - underCell);
        double cb = min(alongStrap, 1 - alongStrap) * 2.0;
        double ends = 0.18;
        // This is the distance to the nearest strap edge. When both distances are under 0.18 it is
        // measured from a corner circle instead, which rounds the strap ends.
        double cond = (ca < ends && cb < ends)
                ? ends - Math.sqrt((ends - ca) * (ends - ca) + (ends - cb) * (ends - cb))
                : min(ca, cb);
        double down = 0.8 + 0.2 * smoothstep(0.0, 0.45, cb);
        double wave = 0.04 * (fbm(a * 0.7, c * 0.7, seed) - 0.5);
        double strapTop = (down + wave) * bevel(cond, altitude);
        double foundation = bottom * bevel(min(overCell, 1 - overCell), altitude);
        if (pocket) {
            // The straps dip away around the pocket, leaving a small dome.
            double d = 0.2 - max(pa, pc);
            double dome = 0.12 + 0.08 * (1 - (pa * pa + pc * pc) / 0.08);
            return clamp(max(dome, min(max(strapTop, foundation), 1.0 - smoothstep(0.0, 0.05, d))));
        }
        return clamp(max(strapTop, foundation));
    }

    private static double bevel(double d, double altitude) {
        // The result is zero until d passes 0.025 and full from 0.165.
        return Math.sqrt(smoothstep(0, 0.14, d - altitude / 2));
    }

    // ---- noise ------------------------------------------------------------

    static double rounded(double x) {
        // Halves round away from zero, so -2.5 gives -3, where Math.round gives -2.
        double a = Math.abs(x);
        double r = Math.floor(a);
        if (a - r >= 0.5) r += 1.0;
        return Math.copySign(r, x);
    }

    static double min(double a, double b) { return b < a ? b : a; }
    static double max(double a, double b) { return b >= a ? b : a; }
    static double clamp(double x) { return min(1.0, max(0.0, x)); }
    static double smoothstep(double a, double b, double x) {
        double t = clamp((x - a) / (b - a));
        return t * t * (3 - 2 * t);
    }

    static double hash(long x, long y, long seed) {
        // Multiplies and xor-shifts mix the indices and the seed, and the top 53 bits are scaled
        // into [0, 1).
        long h = x * -7046029254386353131L;
        h ^= y * -4417276706812531889L;
        h ^= seed * 1609587929392839161L;
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        h ^= h >>> 27;
        h *= -7723592293110705685L;
        h ^= h >>> 31;
        return (h >>> 11) / 9_007_199_254_740_992.0;
    }

    static double valueNoise(double x, double y, long seed) {
        // Blends the hashes at the four surrounding corners with smoothstep weights, so the result
        // is continuous across cells and stays within [0, 1).
        long ix = (long) Math.floor(x), iy = (long) Math.floor(y);
        double fx = x - Math.floor(x), fy = y - Math.floor(y);
        double ux = fx * fx * (3 - 2 * fx), uy = fy * fy * (3 - 2 * fy);
        double a = hash(ix, iy, seed), b = hash(ix + 1, iy, seed);
        double c = hash(ix, iy + 1, seed), d = hash(ix + 1, iy + 1, seed);
        return (a * (1 - ux) + b * ux) * (1 - uy) + (c * (1 - ux) + d * ux) * uy;
    }

    /** Four octaves of value noise, ~0..1. */
    static double fbm(double x, double y, long seed) {
        // Each octave doubles the frequency, halves the weight and shifts the seed by 101; the
        // weights sum to 0.9375.
        double sum = 0, amp = 0.5, f = 1;
        for (int o = 0; o < 4; o++) {
            sum += amp * valueNoise(x * f, y * f, seed + o * 101L);
            amp *= 0.5;
            f *= 2;
        }
        return sum / 0.9375; // max possible of the sum above
    }
}
