/*
 * Turns a greyscale image into per-pixel laser power from 0 to 1, with rows running top to bottom.
 * Adjustments first maps each luminance through levels, brightness, contrast, gamma, optional
 * sharpening and inversion. darkness then flips that result so dark pixels get high power, and
 * picks a rendering by Mode. Four modes diffuse error over floats in raster order. Sierra, Sierra
 * Lite, Burkes, ordered and halftone first quantize to 0…255 integers through levels. Halftone
 * rotates its screen with sinCos, and the kernel tables are shared immutable lists.
 */
package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.GrayImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Image processing for laser raster engraving: a tone curve, then greyscale,
 * error-diffusion, ordered, halftone or threshold darkness. The halftone
 * screen is evaluated in the rotated screen frame.
 */
public final class LaserImageProcessing {

    private LaserImageProcessing() {}

    public enum Mode {
        grayscale, floydSteinberg, jarvis, stucki, atkinson,
        sierra, sierraLite, burkes, ordered, halftone, threshold, passThrough;

        /**
         * Each raw value is the constant's exact name, so fromRawValue matches case-sensitively
         * and returns null for unknown text or null.
         */
        public final String rawValue = name();

        public static Mode fromRawValue(String s) {
            for (Mode m : values()) if (m.rawValue.equals(s)) return m;
            return null;
        }

        public String label() {
            return switch (this) {
                case grayscale -> "Greyscale (power varies)";
                case floydSteinberg -> "Dither: Floyd\u2013Steinberg";
                case jarvis -> "Dither: Jarvis";
                case stucki -> "Dither: Stucki";
                case atkinson -> "Dither: Atkinson";
                case sierra -> "Dither: Sierra";
                case sierraLite -> "Dither: Sierra Lite";
                case burkes -> "Dither: Burkes";
                case ordered -> "Dither: Ordered (Bayer 8 \u00d7 8)";
                case halftone -> "Halftone (round dots)";
                case threshold -> "Threshold (black and white)";
                case passThrough -> "Pass-through (1-bit, pixel for pixel)";
            };
        }

        /** Integer-weight kernel for Sierra, Sierra Lite and Burkes, or null. */
        IntKernel integerKernel() {
            // Only these three modes get an integer kernel, and darkness sends exactly these three
            // to diffuse.
            return switch (this) {
                case sierra -> sierraKernel;
                case sierraLite -> sierraLiteKernel;
                case burkes -> burkesKernel;
                default -> null;
            };
        }

        /** Standard error-diffusion kernel, or null. */
        Kernel kernel() {
            // The default branch of darkness only ever receives these four modes, because every
            // other mode has its own case there, so k is never null in that branch.
            return switch (this) {
                case floydSteinberg -> floydSteinbergKernel;
                case jarvis -> jarvisKernel;
                case stucki -> stuckiKernel;
                case atkinson -> atkinsonKernel;
                default -> null;
            };
        }
    }

    /** Tone curve (levels, brightness, contrast, gamma, sharpen, invert). */
    public static final class Adjustments {
        public double brightness, contrast, gamma;
        public boolean invert;
        /**
         * Input levels (0...1): the black point clips to 0 and the white
         * point to 1, the span between stretches to full range — the classic
         * Levels tool. 0...1 maps everything unchanged.
         */
        public double levelsBlack = 0.0, levelsWhite = 1.0;
        /**
         * Unsharp-mask strength (capped at 1): blends a 3 x 3 Gaussian out of
         * the tone map to crisp edges before dithering. 0 = off.
         */
        public double sharpen = 0.0;

        public Adjustments(double brightness, double contrast, double gamma, boolean invert) {
            this.brightness = brightness; this.contrast = contrast;
            this.gamma = gamma; this.invert = invert;
        }

        public Adjustments() { this(0, 0, 1.0, false); }

        public Adjustments copy() {
            Adjustments a = new Adjustments(brightness, contrast, gamma, invert);
            a.levelsBlack = levelsBlack; a.levelsWhite = levelsWhite; a.sharpen = sharpen;
            return a;
        }

        /** Luminance -> tone-mapped v (levels, brightness, contrast, gamma). */
        double toneValue(float v) {
            double x = v;
            // The default 0…1 range skips this step, so values pass through exactly. Example:
            // black 0.2 and white 0.8 map 0.5 to 0.5, 0.2 to 0 and 0.9 to 1 after the clamp. The
            // 0.001 floor keeps the divisor positive when white is at or below black.
            if (levelsBlack != 0 || levelsWhite != 1.0) {
                x = Math.min(1, Math.max(0,
                        (x - levelsBlack) / Math.max(0.001, levelsWhite - levelsBlack)));
            }
            x += brightness;
            // Contrast pivots around mid-grey. With contrast 0.5, 0.7 becomes 0.2 × 1.5 + 0.5 =
            // 0.8, while 0.5 stays fixed.
            x = (x - 0.5) * (1 + contrast) + 0.5;
            // The value is clamped before the exponent is applied, and gamma is floored at 0.05.
            return DetMath.pow(Math.min(1, Math.max(0, x)), Math.max(0.05, gamma));
        }

        public float apply(float v) {
            double x = toneValue(v);
            // Inversion comes after the whole curve, so levels and gamma still shape the original
            // luminance.
            if (invert) x = 1 - x;
            return (float) Math.min(1, Math.max(0, x));
        }

        /** Tone-mapped luminance plane, sharpened if enabled. */
        public float[] applied(GrayImage img) {
            float[] px = img.pixels;
            float[] out = new float[px.length];
            // The negated test also treats a NaN strength as off.
            if (!(sharpen > 0)) {
                for (int i = 0; i < px.length; i++) out[i] = apply(px[i]);
                return out;
            }
            int w = img.width, h = img.height;
            // The tone plane is kept un-inverted so the blur works on the same values that are
            // sharpened. Inversion happens per pixel at the end.
            float[] tone = new float[px.length];
            for (int i = 0; i < px.length; i++) {
                tone[i] = (float) Math.min(1.0, Math.max(0.0, toneValue(px[i])));
            }
            float amount = (float) Math.min(1.0, sharpen);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float sum = 0;
                    for (int dy = -1; dy <= 1; dy++) {
                        // Out-of-range neighbours clamp to the nearest edge pixel, which repeats
                        // the border.
                        int yy = Math.min(h - 1, Math.max(0, y + dy));
                        for (int dx = -1; dx <= 1; dx++) {
                            int xx = Math.min(w - 1, Math.max(0, x + dx));
                            // The weights are the outer product of 1-2-1, so corners count 1,
                            // edges 2 and the centre 4, 16 in total, which is why the sum is
                            // divided by 16.
                            float wt = (dx == 0 ? 2f : 1f) * (dy == 0 ? 2f : 1f);
                            sum += wt * tone[yy * w + xx];
                        }
                    }
                    float v = tone[y * w + x];
                    // The pixel is pushed away from its blurred neighbourhood. Example: v 0.8,
                    // blur mean 0.6 and amount 0.5 give 0.8 + 0.5 × 0.2 = 0.9.
                    float s = v + amount * (v - sum / 16.0f);
                    s = Math.min(1.0f, Math.max(0.0f, s));
                    out[y * w + x] = invert ? 1.0f - s : s;
                }
            }
            return out;
        }

        /**
         * Double.compare makes NaN equal to NaN and keeps 0.0 apart from -0.0, which matches the
         * boxed values that hashCode uses.
         */
        @Override public boolean equals(Object o) {
            if (!(o instanceof Adjustments a)) return false;
            return Double.compare(brightness, a.brightness) == 0
                    && Double.compare(contrast, a.contrast) == 0
                    && Double.compare(gamma, a.gamma) == 0
                    && invert == a.invert
                    && Double.compare(levelsBlack, a.levelsBlack) == 0
                    && Double.compare(levelsWhite, a.levelsWhite) == 0
                    && Double.compare(sharpen, a.sharpen) == 0;
        }

        @Override public int hashCode() {
            return Objects.hash(brightness, contrast, gamma, invert,
                    levelsBlack, levelsWhite, sharpen);
        }
    }

    /** Screen geometry for Halftone mode. */
    public static final class Halftone {
        public double lpi, angle, pixelSize;
        public Halftone(double lpi, double angle, double pixelSize) {
            this.lpi = lpi; this.angle = angle; this.pixelSize = pixelSize;
        }
        public Halftone() { this(45, 45, 0.1); }
    }

    /** Darkness with the default screen. */
    public static float[] darkness(GrayImage img, Mode mode, Adjustments adjustments,
                                   double threshold) {
        // The default screen is 45 lines per inch at 45 degrees with 0.1 pixels.
        return darkness(img, mode, adjustments, threshold, new Halftone());
    }

    /** Darkness per pixel 0...1 (1 = full power), y-down. */
    public static float[] darkness(GrayImage img, Mode mode, Adjustments adjustments,
                                   double threshold, Halftone screen) {
        // applied returns a new array, so the in-place edits below never touch img.
        float[] d = adjustments.applied(img);
        // Darkness is one minus tone: a white pixel gets 0 power and black gets 1.
        for (int i = 0; i < d.length; i++) d[i] = 1 - d[i];
        int w = img.width, h = img.height;
        switch (mode) {
            case grayscale -> { return d; }
            case threshold -> {
                float th = (float) threshold;
                // A pixel exactly at the threshold counts as dark: 0.5 against 0.5 gives 1.
                for (int i = 0; i < d.length; i++) d[i] = d[i] >= th ? 1 : 0;
                return d;
            }
            case passThrough -> {
                // This mode ignores the threshold argument and always cuts at 0.5.
                for (int i = 0; i < d.length; i++) d[i] = d[i] >= 0.5f ? 1 : 0;
                return d;
            }
            // Each pixel snaps to 0 or 1 and its error is spread onto later pixels, so neighbours
            // may leave 0…1 before their turn. Taps never point upward, so only the left, right
            // and bottom edges are checked, and error aimed past them is dropped. Floyd–Steinberg
            // example: 0.3 becomes 0, and its right neighbour gains 0.3 × 7 / 16 = 0.13125.
            default -> {
                Kernel k = mode.kernel();
                float div = k.divisor();
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int i = y * w + x;
                        float old = d[i];
                        float nw = old >= 0.5f ? 1 : 0;
                        d[i] = nw;
                        float err = old - nw;
                        if (err == 0f) continue;
                        for (Tap t : k.taps()) {
                            int nx = x + t.dx(), ny = y + t.dy();
                            if (nx < 0 || nx >= w || ny >= h) continue;
                            d[ny * w + nx] += err * t.weight() / div;
                        }
                    }
                }
                return d;
            }
            // These kernels work on integer levels, with odd rows scanned right to left.
            case sierra, sierraLite, burkes ->
                    // Integer-weight kernels, serpentine scan.
                    { return diffuse(levels(d), w, h, mode.integerKernel()); }
            case ordered -> { return ordered(levels(d), w, h); }
            case halftone -> { return halftone(levels(d), w, h, screen); }
        }
    }

    /** Darkness with the default threshold (0.5) and screen. */
    public static float[] darkness(GrayImage img, Mode mode, Adjustments adjustments) {
        // Falls back to a cut at 0.5 and the default halftone screen.
        return darkness(img, mode, adjustments, 0.5);
    }

    /** Quantize to byte space (0...255). */
    public static int[] levels(float[] d) {
        // Each value is clamped before scaling, so an overshoot of 1.2 becomes 255 and a negative
        // value becomes 0.
        int[] out = new int[d.length];
        for (int i = 0; i < d.length; i++) {
            out[i] = (int) CFormat.rounded(
                    Math.min(1f, Math.max(0f, d[i])) * 255);
        }
        return out;
    }

    // Bayer 8 x 8 ordered matrix.
    static final int[] bayer = {
        0, 32, 8, 40, 2, 34, 10, 42,
        48, 16, 56, 24, 50, 18, 58, 26,
        12, 44, 4, 36, 14, 46, 6, 38,
        60, 28, 52, 20, 62, 30, 54, 22,
        3, 35, 11, 43, 1, 33, 9, 41,
        51, 19, 59, 27, 49, 17, 57, 25,
        15, 47, 7, 39, 13, 45, 5, 37,
        63, 31, 55, 23, 61, 29, 53, 21,
    };

    /** Ordered-dither darkness. */
    public static float[] ordered(int[] g, int w, int h) {
        float[] out = new float[g.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The low three bits of x and y tile the 8 × 8 matrix across the image.
                int m = bayer[(y & 7) * 8 + (x & 7)];
                // In integers this tests g/255 > (m + 0.5)/64. Example: g 128 against m 32 gives
                // 16384 against 16575, which is off, while g 130 gives 16640, which is on. g 0
                // never fires, and g 255 fires for every m.
                out[y * w + x] = g[y * w + x] * 128 > (2 * m + 1) * 255 ? 1 : 0;
            }
        }
        return out;
    }

    /** Serpentine integer diffusion. `levels` in byte space; returns black=1. */
    static float[] diffuse(int[] levels, int w, int h, IntKernel kernel) {
        // The work is done on a copy, so the caller's levels array is left unchanged.
        int[] g = levels.clone();
        float[] out = new float[g.length];
        List<IntTap> taps = kernel.taps();
        int div = kernel.divisor();
        for (int y = 0; y < h; y++) {
            // Even rows run left to right and odd rows run right to left. The tap offsets are
            // mirrored on the reverse rows.
            boolean forward = y % 2 == 0;
            for (int i = 0; i < w; i++) {
                int x = forward ? i : (w - 1 - i);
                int old = g[y * w + x];
                int nw = old >= 128 ? 255 : 0;
                out[y * w + x] = nw == 255 ? 1 : 0;
                int err = old - nw;
                if (err == 0) continue;
                // Integer division truncates, so the shares can fall short of err, and rest holds
                // the shortfall. Sierra Lite with err 127: the shares are 63, 31 and 31, rest is
                // 2, and the first tap gets 65. If the first tap is off the image, its share and
                // rest are both dropped.
                int rest = err; // remainder lands on the first tap, kept exact
                for (IntTap t : taps) rest -= err * t.weight() / div;
                for (int k = 0; k < taps.size(); k++) {
                    IntTap t = taps.get(k);
                    int nx = x + (forward ? t.dx() : -t.dx()), ny = y + t.dy();
                    if (nx < 0 || nx >= w || ny >= h) continue;
                    g[ny * w + nx] += err * t.weight() / div + (k == 0 ? rest : 0);
                }
            }
        }
        return out;
    }

    /** Halftone darkness: each screen cell gets one dot sized to its mean darkness. */
    public static float[] halftone(int[] g, int w, int h, Halftone screen) {
        // 25.4 / lpi gives millimetres per screen line, and dividing by the pixel size gives
        // pixels per cell. Example: 45 lpi at 0.1 gives about 5.64 pixels.
        double cell = 25.4 / Math.max(1.0, screen.lpi)
                / Math.max(1e-6, screen.pixelSize);
        double[] sc = sinCos(screen.angle);
        double s = sc[0], c = sc[1];

        int[] cellOf = new int[g.length];
        HashMap<Long, Integer> index = new HashMap<>();
        ArrayList<long[]> cells = new ArrayList<>();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double px = x + 0.5, py = y + 0.5;
                // Rotates the pixel centre by the screen angle and scales it so that whole numbers
                // of u and v mark cell borders.
                double u = (px * c + py * s) / cell;
                double v = (py * c - px * s) / cell;
                // floor(u) goes into the high 32 bits. floor(v) is masked so that a negative v
                // cannot overwrite those high bits.
                long key = ((long) Math.floor(u)) << 32 | ((long) Math.floor(v) & 0xffffffffL);
                Integer k = index.get(key);
                // Cells are numbered in the order they are first seen. Each holds the sum of its
                // levels and its pixel count, so the mean needs this full first pass.
                if (k == null) { k = cells.size(); index.put(key, k); cells.add(new long[2]); }
                cellOf[y * w + x] = k;
                long[] sum = cells.get(k);
                sum[0] += g[y * w + x];
                sum[1]++;
            }
        }

        float[] out = new float[g.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double px = x + 0.5, py = y + 0.5;
                double u = (px * c + py * s) / cell;
                double v = (py * c - px * s) / cell;
                double fu = u - Math.floor(u), fv = v - Math.floor(v); // 0...1 within cell
                long[] sum = cells.get(cellOf[y * w + x]);
                // Cells cut by the image border average only the pixels inside the image.
                double dark = (sum[0] / (double) sum[1]) / 255.0;
                boolean on;
                if (dark <= 0.5) {
                    double du = fu - 0.5, dv = fv - 0.5; // Euclidean dot on, grows with ink
                    // A circle of area dark has r² = dark/π, so the dot covers that fraction of
                    // the cell. At 0.25 the radius is about 0.282.
                    on = du * du + dv * dv < dark / Math.PI;
                } else {
                    // Toroidal dot off, grows as the cell lightens (ink stays
                    // connected in the shadows).
                    double a = Math.min(fu, 1 - fu), b = Math.min(fv, 1 - fv);
                    on = !(a * a + b * b < (1 - dark) / Math.PI);
                }
                out[y * w + x] = on ? 1 : 0;
            }
        }
        return out;
    }

    /** sin/cos via a 12-term Taylor series after reduction to a quadrant. */
    static double[] sinCos(double degrees) {
        // The angle is reduced to 0…360 and split into a quadrant q and a remainder r in 0…π/2.
        // Each series term comes from the previous one by multiplying by -r² over the next two
        // factorial factors.
        double a = degrees % 360.0;
        if (a < 0) a += 360.0;
        int q = (int) (a / 90.0);
        double r = (a - q * 90.0) * (Math.PI / 180.0);
        double s = r, c = 1.0, ts = r, tc = 1.0, r2 = r * r;
        for (int k = 1; k <= 12; k++) {
            double k2 = 2 * k;
            ts = ts * (-r2) / (k2 * (k2 + 1));
            tc = tc * (-r2) / ((k2 - 1) * k2);
            s += ts;
            c += tc;
        }
        // The quadrant swaps and negates the results. At 120°, q is 1 and r is 30°, giving sin
        // 0.866 and cos -0.5. q & 3 folds a rounded 360 back to quadrant 0.
        return switch (q & 3) {
            case 0 -> new double[] { s, c };
            case 1 -> new double[] { c, -s };
            case 2 -> new double[] { -s, -c };
            default -> new double[] { -c, s };
        };
    }

    // Standard error-diffusion kernels
    record Tap(int dx, int dy, float weight) {}
    /**
     * The weights in each float kernel except Atkinson sum to its divisor, so all of the error is
     * passed on.
     */
    record Kernel(List<Tap> taps, float divisor) {}

    private static Tap t(int dx, int dy, float w) { return new Tap(dx, dy, w); }

    private static final Kernel floydSteinbergKernel = new Kernel(List.of(
        t(1, 0, 7), t(-1, 1, 3), t(0, 1, 5), t(1, 1, 1)), 16);

    private static final Kernel jarvisKernel = new Kernel(List.of(
        t(1, 0, 7), t(2, 0, 5), t(-2, 1, 3), t(-1, 1, 5), t(0, 1, 7),
        t(1, 1, 5), t(2, 1, 3), t(-2, 2, 1), t(-1, 2, 3), t(0, 2, 5),
        t(1, 2, 3), t(2, 2, 1)), 48);

    private static final Kernel stuckiKernel = new Kernel(List.of(
        t(1, 0, 8), t(2, 0, 4), t(-2, 1, 2), t(-1, 1, 4), t(0, 1, 8),
        t(1, 1, 4), t(2, 1, 2), t(-2, 2, 1), t(-1, 2, 2), t(0, 2, 4),
        t(1, 2, 2), t(2, 2, 1)), 42);

    /**
     * The six weights of 1 over a divisor of 8 pass on only three quarters of the error.
     */
    private static final Kernel atkinsonKernel = new Kernel(List.of(
        t(1, 0, 1), t(2, 0, 1), t(-1, 1, 1), t(0, 1, 1), t(1, 1, 1),
        t(0, 2, 1)), 8);

    /** Integer-weight kernels. */
    record IntTap(int dx, int dy, int weight) {}
    /**
     * The Sierra and Burkes weights sum to 32 and the Sierra Lite weights sum to 4, each equal to
     * its divisor, which lets diffuse's remainder correction keep the error total exact.
     */
    record IntKernel(List<IntTap> taps, int divisor) {}
    private static IntTap it(int dx, int dy, int w) { return new IntTap(dx, dy, w); }

    private static final IntKernel sierraKernel = new IntKernel(List.of(
        it(1, 0, 5), it(2, 0, 3),
        it(-2, 1, 2), it(-1, 1, 4), it(0, 1, 5), it(1, 1, 4), it(2, 1, 2),
        it(-1, 2, 2), it(0, 2, 3), it(1, 2, 2)), 32);

    private static final IntKernel sierraLiteKernel = new IntKernel(List.of(
        it(1, 0, 2), it(-1, 1, 1), it(0, 1, 1)), 4);

    private static final IntKernel burkesKernel = new IntKernel(List.of(
        it(1, 0, 8), it(2, 0, 4),
        it(-2, 1, 2), it(-1, 1, 4), it(0, 1, 8), it(1, 1, 4), it(2, 1, 2)), 32);
}
