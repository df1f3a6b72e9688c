/*
 * Turns a height grid into shaded pixel colours. bake clips a cell rectangle to the grid, splits
 * its rows into strips of 64 and runs them through Parallel.concurrentPerform. Each strip
 * box-blurs its own padded block of heights at a fine and a coarse radius, then gives every cell a
 * normal from central differences, a light from the key, fill and sky tables, an occlusion factor
 * from blurred height minus cell height, and a depth tint. The result goes through a gamma table
 * and scales the Albedo colour. sample must fill heights first, at least margin() cells past the
 * rectangle.
 */
package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Parallel;
import com.evmevik.burin.core.StockSimulator;

/**
 * Bakes the stock heightfield's shading into pixel colours: key, fill and sky light on the
 * surface normal, occlusion from a fine and a coarse blurred height, and a tint with depth.
 */
public record StockLighting(int width, int height, double texelX, double texelY,
                            float deepest, int wallSpread) {

    /**
     * Unit light directions; only their clamped dot products with the normal are used, as Lambert
     * terms.
     */
    static final double[] KEY = PbrMaterial.normalize(-1.0, -0.7, 0.9);
    static final double[] FILL = PbrMaterial.normalize(1.0, 0.4, 0.5);
    /**
     * Key weight is the linear value of sRGB 0.78; fill is 900/2800 of it, about 0.32 times the
     * key.
     */
    static final double KEY_WEIGHT = srgbToLinear(0.78);
    static final double FILL_WEIGHT = StockLighting.KEY_WEIGHT * 900.0 / 2800.0;
    static final double AMBIENT_FILL = 0.3;
    /**
     * With full fine and coarse occlusion, 1 - (0.5 + 0.3) = 0.2, which the 0.35 floor then lifts
     * to 0.35.
     */
    static final float FINE_OCCLUSION = 0.5f;
    static final float COARSE_OCCLUSION = 0.3f;
    static final float OCCLUSION_GAIN = 2.0f;
    static final float MINIMUM_OCCLUSION = 0.35f;
    /**
     * At the deepest depth, the depth factor is 1 - 0.05 = 0.95.
     */
    static final float DEPTH_TINT = 0.05f;
    /**
     * Compared squared against squared gradient length, so a slope above 2.5 mm per mm marks a
     * wall.
     */
    static final double WALL_SLOPE = 2.5;
    static final double FINE_RADIUS = 0.5;
    static final double COARSE_RADIUS = 2.5;
    /**
     * Static fields initialise in textual order, so this table must come before FLAT_LIGHT, whose
     * rawLight call reads it.
     */
    static final double[] SKY_LIGHT = skyLight();

    /** Sky light per normal z in [-1, 1], averaged cosine-weighted over the hemisphere around
     *  the normal, from a sky that darkens with angle away from straight up. */
    private static double[] skyLight() {
        // 65 bins step normal z by 1/32 from -1 to 1, so bin 32 is z = 0 and bin 64 is z = 1.
        final int bins = 65;
        final int thetas = 32;
        final int phis = 64;
        final double[] out = new double[bins];
        for (int b = 0; b < bins; b++) {
            final double z = -1.0 + 2.0 * b / (bins - 1);
            final double s = Math.sqrt(1.0 - z * z);
            double sum = 0.0;
            double weight = 0.0;
            for (int i = 0; i < thetas; i++) {
                // Midpoint samples of the polar angle over [0, π/2]; cos·sin weights each
                // direction by cosine and by solid angle.
                final double t = (i + 0.5) / thetas * Math.PI / 2.0;
                final double w = DetMath.cos(t) * DetMath.sin(t);
                for (int k = 0; k < phis; k++) {
                    final double p = (k + 0.5) / phis * 2.0 * Math.PI;
                    // World z of the sample direction about a normal tilted by the angle whose
                    // sine is s. Sky brightness falls from 0.95 straight up to 0.675 at the
                    // horizon and 0.40 straight down, decoded to linear before averaging.
                    final double dz = z * DetMath.cos(t) - s * DetMath.sin(t) * DetMath.cos(p);
                    sum += srgbToLinear(0.95
                            - 0.55 * DetMath.acos(Math.max(-1.0, Math.min(1.0, dz))) / Math.PI) * w;
                    weight += w;
                }
            }
            out[b] = sum / weight;
        }
        return out;
    }

    /** Key, fill and sky light for a unit normal, before normalisation. */
    static double rawLight(final double nx, final double ny, final double nz) {
        // Maps nz from [-1, 1] onto [0, 64]; for example nz = 0.5 gives x = 48. The clamp keeps i
        // + 1 in range, so nz = 1 gives i = 63 and f = 1, the last entry.
        final double x = (nz + 1.0) / 2.0 * (SKY_LIGHT.length - 1);
        final int i = Math.min(SKY_LIGHT.length - 2, Math.max(0, (int) x));
        final double f = x - i;
        final double sky = SKY_LIGHT[i] * (1.0 - f) + SKY_LIGHT[i + 1] * f;
        return KEY_WEIGHT * Math.max(0.0, nx * KEY[0] + ny * KEY[1] + nz * KEY[2])
                + FILL_WEIGHT * Math.max(0.0, nx * FILL[0] + ny * FILL[1] + nz * FILL[2]) + sky;
    }

    /**
     * Raw light of an upward normal, used to normalise; for (0, 0, 1) the key term is
     * KEY_WEIGHT·KEY[2].
     */
    static final double FLAT_LIGHT = rawLight(0.0, 0.0, 1.0);
    static final float GAMMA_RANGE = 2.0f;

    /** Light for a unit normal, scaled so a flat, upward face gets 1. */
    static double light(final double nx, final double ny, final double nz) {
        // A flat face gets 0.3 + 0.7 = 1; faces turned to the key can exceed 1, which GAMMA_RANGE
        // allows up to 2.
        return AMBIENT_FILL + 0.7 * rawLight(nx, ny, nz) / FLAT_LIGHT;
    }

    static double srgbToLinear(final double c) {
        // Standard sRGB-to-linear decoding.
        return c <= 0.04045 ? c / 12.92 : DetMath.pow((c + 0.055) / 1.055, 2.4);
    }

    static final float[] GAMMA_TABLE = gammaTable();

    /** Linear light in [0, GAMMA_RANGE] to display gamma, in 2048 steps. */
    private static float[] gammaTable() {
        // 2049 entries so that index 2048 maps to linear 2. The exponent is 1/2.2, so index 1024,
        // linear 1, maps to 1.
        final float[] t = new float[2049];
        for (int i = 0; i <= 2048; i++) {
            t[i] = (float) DetMath.pow(i / 2048.0 * GAMMA_RANGE, 0.45454545454545453);
        }
        return t;
    }

    /** The margin the height grids must carry past every shaded texel for the blurs and the
     *  wall slope probes. */
    public int margin() {
        // The coarse blur needs rc cells. Wall probes read the fine blur up to wallSpread away,
        // and that blur reaches rf further. The extra cell covers the one-cell central
        // differences.
        return Math.max(radius(COARSE_RADIUS), radius(FINE_RADIUS) + wallSpread) + 1;
    }

    /** Texels spanning {@code mm} at the grid's resolution, clamped to [1, 48]. */
    private int radius(final double mm) {
        // At 0.1 mm texels the fine radius is 5 and the coarse radius is 25. At 0.2 mm, 2.5 rounds
        // up to 3 and 12.5 rounds up to 13.
        return Math.max(1, Math.min(48,
            (int) Math.round(mm / Math.min(texelX, texelY))));
    }

    /**
     * Shades the texels of the inclusive rectangle [c0..c1]×[r0..r1], clipped to the grid, into
     * {@code pixels} at four bytes per texel with rows flipped; {@code bgra} swaps red and blue.
     */
    public void bake(final float[] heights,
                     final int c0, final int r0, final int c1, final int r1,
                     final Albedo albedo, final byte[] pixels, final boolean bgra) {
        final int cc0 = Math.max(0, c0);
        final int rr0 = Math.max(0, r0);
        final int cc1 = Math.min(width - 1, c1);
        final int rr1 = Math.min(height - 1, r1);
        // A rectangle that is empty after clipping returns before the size check.
        if (cc0 > cc1 || rr0 > rr1) {
            return;
        }
        if (heights.length != width * height || pixels.length != width * height * 4) {
            throw new IllegalArgumentException("size mismatch");
        }
        final int strip = 64;   // scanlines per task; each task blurs its own padded block
        // Ceiling of the row count over 64; rows 0..127 give (127 + 64) / 64 = 2 strips.
        final int strips = (rr1 - rr0 + strip) / strip;
        final int w = width;
        final int ht = height;
        final double tx = texelX;
        final double ty = texelY;
        // The 0.5 floor bounds depthK for shallow stock.
        final float deep = Math.max(0.5f, deepest);
        final int rf = radius(FINE_RADIUS);
        final int rc = radius(COARSE_RADIUS);
        // Height difference for full occlusion: blur radius in mm halved. At rf = 5 and 0.1 mm
        // texels, that is 0.25 mm.
        final float mmF = (float) (rf * Math.min(tx, ty)) / OCCLUSION_GAIN;
        final float mmC = (float) (rc * Math.min(tx, ty)) / OCCLUSION_GAIN;
        // Light terms pre-scaled as in light(), so the per-texel sum needs no division.
        final double lights = 0.7 / FLAT_LIGHT;
        final double ambient = AMBIENT_FILL;
        final double kw = KEY_WEIGHT * lights;
        final double fw = FILL_WEIGHT * lights;
        final double[] sky = new double[SKY_LIGHT.length];
        for (int i = 0; i < sky.length; i++) {
            sky[i] = SKY_LIGHT[i] * lights;
        }
        final double skyLast = sky.length - 1;
        final float[] gamma = GAMMA_TABLE;
        // 2048 / 2 = 1024 table steps per unit of linear light.
        final float gammaScale = (gamma.length - 1) / GAMMA_RANGE;
        final float depthK = DEPTH_TINT / deep;
        // Byte offsets of red and blue inside each four-byte pixel; byte 3 is never written.
        final int ri = bgra ? 2 : 0;
        final int bi = bgra ? 0 : 2;
        // A spread of at least 1 keeps the wide probe distinct from the centre cell.
        final int spread = Math.max(1, wallSpread);
        final double wall2 = WALL_SLOPE * WALL_SLOPE;
        // Each task writes only its own rows of pixels and allocates its own blur buffers; heights
        // and tables are only read.
        Parallel.concurrentPerform(strips, k -> {
            final int s0 = rr0 + k * strip;
            final int s1 = Math.min(rr1, s0 + strip - 1);
            // The strip's block, widened by the wall spread so slope probes stay inside it.
            final int ea0 = Math.max(0, cc0 - spread);
            final int ea1 = Math.min(w - 1, cc1 + spread);
            final int eb0 = Math.max(0, s0 - spread);
            final int eb1 = Math.min(ht - 1, s1 + spread);
            final int ew = ea1 - ea0 + 1;
            final float[] fine = boxBlur(heights, w, ht, ea0, ea1, eb0, eb1, rf);
            final float[] coarse = boxBlur(heights, w, ht, ea0, ea1, eb0, eb1, rc);
            final float[] rgb = new float[3];
            for (int r = s0; r <= s1; r++) {
                final int rd = Math.max(0, r - 1);
                final int ru = Math.min(ht - 1, r + 1);
                // Zero when the grid has one row, so gy becomes 0 instead of a division by zero.
                final double dyInv = ru > rd ? 1.0 / ((ru - rd) * ty) : 0.0;
                final int row = r * w;
                final int rowD = rd * w;
                final int rowU = ru * w;
                // Rows are flipped: row 0 is written to the last output row.
                final int rowPx = (ht - 1 - r) * w * 4;
                for (int c = cc0; c <= cc1; c++) {
                    float z = heights[row + c];
                    final int cl = Math.max(0, c - 1);
                    final int cr = Math.min(w - 1, c + 1);
                    // Central difference, which becomes one-sided at the grid edge and 0 for a
                    // one-column grid.
                    double gx = cr > cl ? (heights[row + cr] - heights[row + cl]) / ((cr - cl) * tx) : 0.0;
                    double gy = (heights[rowU + c] - heights[rowD + c]) * dyInv;
                    final int wl = Math.max(0, c - spread);
                    final int wr = Math.min(w - 1, c + spread);
                    final int wd = Math.max(0, r - spread);
                    final int wu = Math.min(ht - 1, r + spread);
                    // Slope over a baseline of spread cells; steep takes the larger of this and
                    // the one-cell slope, so narrow walls are still caught.
                    final double wx = wr > wl ? (heights[row + wr] - heights[row + wl]) / ((wr - wl) * tx) : 0.0;
                    final double wy = wu > wd ? (heights[wu * w + c] - heights[wd * w + c]) / ((wu - wd) * ty) : 0.0;
                    final double steep = Math.max(wx * wx + wy * wy, gx * gx + gy * gy);
                    final boolean wall = steep > wall2;
                    if (wall) {
                        // On steep walls take the direction from the fine blur, keeping the steepness.
                        final int fr = (r - eb0) * ew;
                        // Fine-blur gradient over the same wide baseline. Its direction replaces
                        // the raw one, rescaled to length sqrt(steep).
                        final double bx = wr > wl ? (fine[fr + wr - ea0] - fine[fr + wl - ea0]) / ((wr - wl) * tx)
                                : 0.0;
                        final double by = wu > wd
                                ? (fine[(wu - eb0) * ew + c - ea0] - fine[(wd - eb0) * ew + c - ea0])
                                / ((wu - wd) * ty) : 0.0;
                        final double bl = Math.sqrt(bx * bx + by * by);
                        if (bl > 1e-9) {
                            final double scale = Math.sqrt(steep) / bl;
                            gx = bx * scale;
                            gy = by * scale;
                        }
                    }
                    // Unit normal of the surface z = h(x, y), namely (-gx, -gy, 1) over its
                    // length.
                    final double inv = 1.0 / Math.sqrt(gx * gx + gy * gy + 1.0);
                    final double nx = -gx * inv;
                    final double ny = -gy * inv;
                    final double nz = inv;
                    // Same interpolation as rawLight. nz lies in (0, 1], so only the upper half of
                    // the table is reached.
                    final double sx = (nz + 1.0) / 2.0 * skyLast;
                    final int si = Math.min(sky.length - 2, (int) sx);
                    final double sf = sx - si;
                    final double lit = ambient + kw * Math.max(0.0, nx * KEY[0] + ny * KEY[1] + nz * KEY[2])
                            + fw * Math.max(0.0, nx * FILL[0] + ny * FILL[1] + nz * FILL[2])
                            + sky[si] * (1.0 - sf) + sky[si + 1] * sf;
                    final int b = (r - eb0) * ew + (c - ea0);
                    if (wall) {
                        // On walls z becomes the fine blur, so occF is 0 and ao is 1; the depth
                        // tint then uses the blurred height.
                        z = fine[b];
                    }
                    final float occF = Math.min(1.0f, Math.max(0.0f, (fine[b] - z) / mmF));
                    final float occC = Math.min(1.0f, Math.max(0.0f, (coarse[b] - z) / mmC));
                    final float ao = Math.max(MINIMUM_OCCLUSION,
                            1.0f - occF * (FINE_OCCLUSION + COARSE_OCCLUSION * occC));
                    // Only depth below zero tints. For example, deep = 2 and z = -1 give depthK =
                    // 0.025 and depth 0.975.
                    final float depth = 1.0f - depthK * Math.min(deep, Math.max(0.0f, -z));
                    // g is clamped to 2048. A flat unoccluded cell at z ≥ 0 gets g = 1024, so
                    // shade is 1 and the albedo passes through unchanged.
                    final float g = Math.min(gamma.length - 1, (float) lit * depth * gammaScale);
                    // Capping gi at 2047 keeps gi + 1 valid; g = 2048 interpolates with fraction
                    // 1.
                    final int gi = Math.min(gamma.length - 2, (int) g);
                    final float shade = (gamma[gi] + (gamma[gi + 1] - gamma[gi]) * (g - gi)) * ao;
                    albedo.at(c, r, rgb);
                    final int p = rowPx + c * 4;
                    pixels[p + ri] = byte8(rgb[0] * shade);
                    pixels[p + 1] = byte8(rgb[1] * shade);
                    pixels[p + bi] = byte8(rgb[2] * shade);
                }
            }
        });
    }

    static byte byte8(final float v) {
        // The value is clamped to [0, 1] and scaled; 1.0 gives 255, stored as the byte 0xFF.
        return (byte) (int) (Math.min(1.0f, Math.max(0.0f, v)) * 255.0f);
    }

    /** Box blur of radius {@code radius} over the block [c0..c1]×[r0..r1], reading clamped
     *  neighbours outside the grid; returns the block row by row. */
    static float[] boxBlur(final float[] h, final int w, final int ht, final int c0, final int c1,
                           final int r0, final int r1, final int radius) {
        // Separable blur in two passes. Each output is the mean of 2R+1 samples, taken as a
        // difference of running sums. Reads past the grid repeat the edge cell.
        final int R = radius;
        final int bw = c1 - c0 + 1;
        final int ra = Math.max(0, r0 - R);
        final int rb = Math.min(ht - 1, r1 + R);
        final double n = 2 * R + 1;
        // Horizontal pass over every row the vertical pass reads, via prefix sums.
        final float[] across = new float[(rb - ra + 1) * bw];
        // Holds 2R+1 extra slots; entry 0 stays 0 as the empty sum.
        final double[] prefix = new double[bw + 2 * R + 1];
        for (int r = ra; r <= rb; r++) {
            double sum = 0.0;
            for (int k = 0; k < bw + 2 * R; k++) {
                sum += h[r * w + Math.min(w - 1, Math.max(0, c0 - R + k))];
                prefix[k + 1] = sum;
            }
            for (int c = 0; c < bw; c++) {
                // Output column c averages grid columns c0 - R + c through c0 + R + c.
                across[(r - ra) * bw + c] = (float) ((prefix[c + 2 * R + 1] - prefix[c]) / n);
            }
        }
        // Vertical pass.
        final float[] out = new float[(r1 - r0 + 1) * bw];
        final double[] column = new double[r1 - r0 + 2 * R + 2];
        for (int c = 0; c < bw; c++) {
            double sum = 0.0;
            for (int k = 0; k < r1 - r0 + 1 + 2 * R; k++) {
                // Clamping to [ra, rb] matches clamping to the grid, because ra and rb stop only
                // at grid edges.
                sum += across[(Math.min(rb, Math.max(ra, r0 - R + k)) - ra) * bw + c];
                column[k + 1] = sum;
            }
            for (int r = 0; r <= r1 - r0; r++) {
                out[r * bw + c] = (float) ((column[r + 2 * R + 1] - column[r]) / n);
            }
        }
        return out;
    }

    /** Resamples the simulator's heights into {@code heights} over [c0..c1]×[r0..r1]: a
     *  straight copy when the grids match, bilinear otherwise. */
    static void sample(final StockSimulator sim, final float[] heights, final int width,
                       final double texelX, final double texelY,
                       final int c0, final int r0, final int c1, final int r1) {
        final double h = sim.cellSize;
        final int nx = sim.nx;
        final int ny = sim.ny;
        if (c0 > c1 || r0 > r1) {
            return;
        }
        final float[] hs = sim.heights;
        // The direct copy uses nx as the row stride for both arrays, which holds only because
        // width equals nx.
        if (width == nx && texelX == h && texelY == h) {
            for (int r = r0; r <= r1; r++) {
                System.arraycopy(hs, r * nx + c0, heights, r * nx + c0, c1 - c0 + 1);
            }
            return;
        }
        for (int r = r0; r <= r1; r++) {
            // Target rows past the simulator's far edge take its last row; j1 is clamped so the
            // bilinear read stays inside.
            final double fy = Math.min(ny - 1, r * texelY / h);
            final int j0 = (int) fy;
            final int j1 = Math.min(ny - 1, j0 + 1);
            final float wy = (float) (fy - j0);
            for (int c = c0; c <= c1; c++) {
                final double fx = Math.min(nx - 1, c * texelX / h);
                final int i0 = (int) fx;
                final int i1 = Math.min(nx - 1, i0 + 1);
                final float wx = (float) (fx - i0);
                final float a = hs[j0 * nx + i0] * (1.0f - wx) + hs[j0 * nx + i1] * wx;
                final float b = hs[j1 * nx + i0] * (1.0f - wx) + hs[j1 * nx + i1] * wx;
                // A target cell on an exact simulator node takes that height directly instead of
                // the weighted sum.
                heights[r * width + c] = wx == 0.0f && wy == 0.0f ? hs[j0 * nx + i0] : a * (1.0f - wy) + b * wy;
            }
        }
    }

    /**
     * at is called from several bake strips at once, so implementations may run concurrently.
     */
    public interface Albedo {
        /** Writes the colour of the texel at (col, row) into {@code rgb}. */
        void at(int col, int row, float[] rgb);
    }
}
