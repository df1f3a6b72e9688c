package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.GrayImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * Greyscale image → laser darkness field.
 * <p>
 * The source image is tone-adjusted (levels, exposure, brightness/contrast/gamma,
 * shadows/highlights, dot gain, blur, sharpen), turned into a darkness field
 * (1 = fully burn) and, depending on the {@link Mode}, passed through as grey or
 * reduced to 1 bit by error diffusion, ordered dithering, halftoning or thresholding.
 * <p>
 * The entry point is {@link #darkness}.
 */
public final class LaserImageProcessing {
    private LaserImageProcessing() {}

    // --- Error-diffusion kernels (Floyd–Steinberg, Jarvis, Stucki, Atkinson). ------
    // Each diffuses quantization error to "future" neighbours — pixels to the right on
    // the same row (dx > 0) and rows below (dy >= 1) — so a single left-to-right pass stays causal.

    /** A single error-diffusion tap: error·weight/divisor is added to (x+dx, y+dy). */
    record Tap(int dx, int dy, float weight) {}

    /** The taps of an error-diffusion kernel, together with its total weight. */
    record Kernel(List<Tap> taps, float divisor) {}

    // A builder keeps the kernels below readable as data rather than ceremony.
    private static Tap t(int dx, int dy, float w) { return new Tap(dx, dy, w); }

    private static final Kernel floydSteinbergKernel = new Kernel(
            List.of(t(1, 0, 7), t(-1, 1, 3), t(0, 1, 5), t(1, 1, 1)), 16f);

    private static final Kernel jarvisKernel = new Kernel(
            List.of(t(1, 0, 7), t(2, 0, 5), t(-2, 1, 3), t(-1, 1, 5), t(0, 1, 7), t(1, 1, 5), t(2, 1, 3),
                    t(-2, 2, 1), t(-1, 2, 3), t(0, 2, 5), t(1, 2, 3), t(2, 2, 1)), 48f);

    private static final Kernel stuckiKernel = new Kernel(
            List.of(t(1, 0, 8), t(2, 0, 4), t(-2, 1, 2), t(-1, 1, 4), t(0, 1, 8), t(1, 1, 4), t(2, 1, 2),
                    t(-2, 2, 1), t(-1, 2, 2), t(0, 2, 4), t(1, 2, 2), t(2, 2, 1)), 42f);

    /** Total weight is 6 (not 8) — Atkinson deliberately discards a quarter of the error. */
    private static final Kernel atkinsonKernel = new Kernel(
            List.of(t(1, 0, 1), t(2, 0, 1), t(-1, 1, 1), t(0, 1, 1), t(1, 1, 1), t(0, 2, 1)), 8f);

    // Integer-weight kernels: Sierra's taps sum to 32, Sierra-Lite's to 4, Burkes' to 32.
    // These diffuse in a serpentine (boustrophedon) scan, so the kernel is horizontally
    // mirrored on rows travelling right-to-left.

    record IntTap(int dx, int dy, int weight) {}

    record IntKernel(List<IntTap> taps, int divisor) {}

    private static IntTap it(int dx, int dy, int w) { return new IntTap(dx, dy, w); }

    private static final IntKernel sierraKernel = new IntKernel(
            List.of(it(1, 0, 5), it(2, 0, 3), it(-2, 1, 2), it(-1, 1, 4), it(0, 1, 5), it(1, 1, 4), it(2, 1, 2),
                    it(-1, 2, 2), it(0, 2, 3), it(1, 2, 2)), 32);

    private static final IntKernel sierraLiteKernel = new IntKernel(
            List.of(it(1, 0, 2), it(-1, 1, 1), it(0, 1, 1)), 4);

    private static final IntKernel burkesKernel = new IntKernel(
            List.of(it(1, 0, 8), it(2, 0, 4), it(-2, 1, 2), it(-1, 1, 4), it(0, 1, 8), it(1, 1, 4), it(2, 1, 2)), 32);

    /** How the greyscale source is rendered onto the laser. */
    public enum Mode {
        /** Pass grey straight through: per-segment laser power varies with each line's grey value. */
        grayscale,
        /** Error-diffusion dithering, then binary burn/skip. */
        floydSteinberg,
        /** Error-diffusion dithering with the Jarvis kernel, then binary burn/skip — a 3-row kernel that diffuses further for a smoother tone. */
        jarvis,
        /** Error-diffusion dithering with the Stucki kernel, then binary burn/skip — the crisper sibling of Jarvis. */
        stucki,
        /** Error-diffusion dithering with the Atkinson kernel, then binary burn/skip — diffuses only 3/4 of the error, so highlights blow out to clean white. */
        atkinson,
        /** Error-diffusion dithering with the Sierra kernel, then binary burn/skip — the dense third sibling of Jarvis and Stucki. */
        sierra,
        /** Error-diffusion dithering with the Sierra Lite kernel, then binary burn/skip — Sierra's two-row cut-down. */
        sierraLite,
        /** Error-diffusion dithering with the Burkes kernel, then binary burn/skip — a two-row kernel. */
        burkes,
        /** Ordered (Bayer) dithering, then binary burn/skip — a fixed threshold pattern, no error diffusion. */
        ordered,
        /** Round-dot halftone on a rotated screen, then binary burn/skip. */
        halftone,
        /** Fixed-threshold quantization, then binary burn/skip. */
        threshold,
        /** Straight map of every pixel to an on/off dot at 50% with no dithering — great for taking a screen-print halftone artwork and burning it as-is. */
        passThrough;

        /** Stable identifier for project persistence (the constant's name). */
        public final String rawValue = name();

        /** Look a mode up by its stable identifier; null if unrecognized. */
        public static Mode fromRawValue(String raw) {
            // Returns null rather than throwing, so callers loading persisted names must handle
            // unknown values.
            for (Mode m : values()) {
                if (m.rawValue.equals(raw)) return m;
            }
            return null;
        }

        /** Human-readable rendering of this mode, for UI menus and info labels. */
        public String label() {
            return switch (this) {
                case grayscale -> "Grayscale (power varies)";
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
                // default covers only passThrough today. A new constant would silently receive
                // this label.
                default -> "Pass-through (1-bit, pixel for pixel)";
            };
        }

        /** The integer-weight kernel for this mode, or null if it doesn't use one. */
        IntKernel integerKernel() {
            return switch (this) {
                case sierra -> sierraKernel;
                case sierraLite -> sierraLiteKernel;
                case burkes -> burkesKernel;
                default -> null;
            };
        }

        /** The taps and divisor for this mode's error-diffusion kernel, or null if it doesn't use one. */
        Kernel kernel() {
            return switch (this) {
                case floydSteinberg -> floydSteinbergKernel;
                case jarvis -> jarvisKernel;
                case stucki -> stuckiKernel;
                case atkinson -> atkinsonKernel;
                default -> null;
            };
        }
    }

    /**
     * Tone adjustments applied to the greyscale source before it becomes a darkness field.
     * <br><br><b>brightness:</b> -1..1  (shifts midtones; lighter if positive)
     * <br><b>contrast:</b>   -1..1  (expands/compresses around middle grey)
     * <br> <b>gamma:</b>   >1 darkens midtones, <1 lifts them
     * <br><b>invert:</b> inverts the toned image
     * <br><b>levelsBlack / levelsWhite:</b> input tone range stretched to full (0..1) before the rest
     * <br><b>sharpen:</b> unsharp-mask amount applied to the toned image (0 = off)
     * <br><b>exposure:</b> photographic stops, applied multiplicatively in linear light before the gamma curve (0 = off)
     * <br><b>shadows:</b> boost (+) or suppress (−) darker tones via a cubic bump (0 = off)
     * <br><b>highlights:</b> boost (+) or suppress (−) lighter tones via a cubic bump (0 = off)
     * <br><b>blur:</b> symmetric binomial lowpass applied before toning, radius rounded and clamped to 0..5 px (0 = off)
     * <br><b>dotGain:</b> midtone bump, printer-style dot gain (0 = off)
     */
    public static final class Adjustments {
        public double brightness;
        public double contrast;
        public double gamma;
        public boolean invert;
        // Defaults are identity.
        public double levelsBlack = 0.0;
        public double levelsWhite = 1.0;
        public double sharpen = 0.0;
        public double exposure = 0.0;
        public double shadows = 0.0;
        public double highlights = 0.0;
        public double blur = 0.0;
        public double dotGain = 0.0;

        public Adjustments(double brightness, double contrast, double gamma, boolean invert) {
            this.brightness = brightness;
            this.contrast = contrast;
            this.gamma = gamma;
            this.invert = invert;
        }

        public Adjustments() {
            this(0.0, 0.0, 1.0, false);
        }

        public Adjustments copy() {
            Adjustments a = new Adjustments(brightness, contrast, gamma, invert);
            a.levelsBlack = levelsBlack;
            a.levelsWhite = levelsWhite;
            a.sharpen = sharpen;
            a.exposure = exposure;
            a.shadows = shadows;
            a.highlights = highlights;
            a.blur = blur;
            a.dotGain = dotGain;
            return a;
        }

        /** Effective blur radius: {@code blur} rounded to whole pixels and clamped to 0..5. */
        int blurRadius() {
            // Clamping to 5 also bounds the Pascal row to 11 entries, where the largest
            // coefficient (252) cannot overflow an int.
            return (int) CFormat.rounded(Math.min(5.0, Math.max(0.0, blur)));
        }

        /** Linear-light exposure multiplier 2^exposure (1 when off). Hoist out of per-pixel loops. */
        double exposureFactor() {
            // Skipping the series when exposure is 0 keeps that case exactly 1.
            return exposure == 0.0 ? 1.0 : pow2(exposure);
        }

        double toneValue(float v) {
            return toneValue(v, exposureFactor());
        }

        /** Core tone pipeline with the exposure factor supplied, so per-pixel callers
         *  can compute pow2(exposure) once instead of once per pixel. */
        double toneValue(float v, double exposureFactor) {
            double x = v;
            // Levels: stretch [levelsBlack..levelsWhite] to full range (identity when 0..1).
            if (levelsBlack != 0.0 || levelsWhite != 1.0) {
                // The span is floored at 0.001 so that equal or inverted black/white points do not
                // divide by zero or flip the curve.
                x = Math.min(1, Math.max(0, (x - levelsBlack) / Math.max(0.001, levelsWhite - levelsBlack)));
            }
            // Exposure: a linear-light gain, applied before the gamma curve.
            if (exposure != 0.0) x = Math.min(1, x * exposureFactor);
            x += brightness;
            x = (x - 0.5) * (1.0 + contrast) + 0.5;
            // x is clamped to 0..1 before the power, and gamma is floored at 0.05, so the curve
            // stays defined and a gamma of 0 cannot flatten everything to 1.
            x = DetMath.pow(Math.min(1, Math.max(0, x)), Math.max(0.05, gamma));
            // Shadows/highlights: cubic bumps weighted toward the dark or light end (zero at 0 and 1).
            if (shadows != 0.0 || highlights != 0.0) {
                x = Math.min(1, Math.max(0, x));
                // Both bumps are zero at 0 and 1. At x = 0.25 with shadows = 1 this adds
                // 2·0.25·0.75² ≈ 0.28. The result can exceed 0..1, and callers clamp it
                // afterwards.
                x += 2.0 * shadows * x * (1.0 - x) * (1.0 - x) + 2.0 * highlights * x * x * (1.0 - x);
            }
            // Dot gain: a bump that is largest at midtones and zero at 0 and 1.
            if (dotGain > 0.0) {
                x = Math.min(1, Math.max(0, x));
                // Example: dotGain 0.25 at x = 0.5 adds 0.125.
                x += 2.0 * dotGain * x * (1.0 - x);
            }
            return x;
        }

        public float apply(float v) {
            double x = toneValue(v);
            if (invert) x = 1.0 - x;
            return (float) Math.min(1, Math.max(0, x));
        }

        public float[] applied(GrayImage img) {
            int w = img.width, h = img.height;
            int radius = blurRadius();
            // With no blur, px aliases the image's own array. It is only read here, and out is
            // always a fresh array.
            float[] px = radius > 0 ? blurred(img.pixels, w, h, radius) : img.pixels;
            double factor = exposureFactor();
            float[] out = new float[px.length];
            // The negated test also sends a NaN sharpen down the no-sharpen path.
            if (!(sharpen > 0.0)) {
                for (int i = 0; i < px.length; i++) {
                    double x = toneValue(px[i], factor);
                    if (invert) x = 1.0 - x;
                    out[i] = (float) Math.min(1.0, Math.max(0.0, x));
                }
                return out;
            }
            // Sharpening works on the toned values before inversion, and inversion is applied
            // last, so the mask sees the same tone regardless of invert.
            float[] tone = new float[px.length];
            for (int i = 0; i < px.length; i++) {
                tone[i] = (float) Math.min(1.0, Math.max(0.0, toneValue(px[i], factor)));
            }
            // The amount is capped at 1, so the mask adds at most the full difference from the
            // local blur.
            float amount = (float) Math.min(1.0, sharpen);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    float sum = 0;
                    // 3x3 binomial (1-2-1) blur, total weight 16, for the unsharp mask.
                    for (int dy = -1; dy <= 1; dy++) {
                        int yy = Math.min(h - 1, Math.max(0, y + dy));
                        for (int dx = -1; dx <= 1; dx++) {
                            int xx = Math.min(w - 1, Math.max(0, x + dx));
                            float wt = (dx == 0 ? 2 : 1) * (dy == 0 ? 2 : 1);
                            sum += wt * tone[yy * w + xx];
                        }
                    }
                    float v = tone[y * w + x];
                    float s = Math.min(1f, Math.max(0f, v + amount * (v - sum / 16f)));
                    out[y * w + x] = invert ? 1f - s : s;
                }
            }
            return out;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Adjustments a)) return false;
            return Double.compare(brightness, a.brightness) == 0
                    && Double.compare(contrast, a.contrast) == 0
                    && Double.compare(gamma, a.gamma) == 0
                    && invert == a.invert
                    && Double.compare(levelsBlack, a.levelsBlack) == 0
                    && Double.compare(levelsWhite, a.levelsWhite) == 0
                    && Double.compare(sharpen, a.sharpen) == 0
                    && Double.compare(exposure, a.exposure) == 0
                    && Double.compare(shadows, a.shadows) == 0
                    && Double.compare(highlights, a.highlights) == 0
                    && Double.compare(blur, a.blur) == 0
                    && Double.compare(dotGain, a.dotGain) == 0;
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    brightness, contrast, gamma, invert, levelsBlack, levelsWhite,
                    sharpen, exposure, shadows, highlights, blur, dotGain);
        }
    }

    /** 2^ev without Math.pow: the whole part by repeated doubling/halving, the
     *  fraction as a 20-term Taylor series of e^(frac·ln 2). */
    static double pow2(double ev) {
        double whole = Math.floor(ev);
        double frac = ev - whole;
        double result = 1.0;
        // Only one of these two loops runs, depending on the sign of whole. For example, ev = −1.5
        // gives whole −2, so the result is 1/4 times 2^0.5.
        for (int n = (int) whole; n > 0; n--) result *= 2;
        for (int n = (int) whole; n < 0; n++) result /= 2;
        if (frac == 0.0) return result;
        // frac is in [0,1), so t < ln 2 and 20 terms are more than enough for double precision.
        double t = frac * 0.6931471805599453;
        double term = 1.0;
        double sum = 1.0;
        for (int k = 1; k <= 20; k++) {
            term = term * t / k;
            sum += term;
        }
        return result * sum;
    }

    /**
     * Separable binomial blur: the weights are row 2·radius of Pascal's triangle,
     * so radius 2 is exactly the classic 1/4/6/4/1 kernel. Symmetric by
     * construction, so edges don't shift. Edges clamp, and the kernel is
     * normalized so a flat field stays flat at every radius.
     */
    static float[] blurred(float[] pixels, int w, int h, int radius) {
        if (radius <= 0) return pixels;
        // Binomial coefficients: (1+1)^(2·radius) row of Pascal's triangle.
        int[] row = {1};
        for (int i = 0; i < 2 * radius; i++) {
            int[] next = new int[row.length + 1];
            Arrays.fill(next, 1);
            // The ends stay 1 from the fill, and inner entries are sums of the two above. For
            // radius 1 this builds 1,2,1 with a sum of 4.
            for (int j = 1; j < row.length; j++) next[j] = row[j - 1] + row[j];
            row = next;
        }
        float[] weights = new float[2 * radius + 1];
        int sum = 0;
        for (int i = 0; i < weights.length; i++) { weights[i] = row[i]; sum += row[i]; }
        float total = sum;
        float[] rows = new float[pixels.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float acc = 0;
                for (int k = -radius; k <= radius; k++) {
                    int xx = Math.min(w - 1, Math.max(0, x + k));
                    acc += weights[k + radius] * pixels[y * w + xx];
                }
                // The result is divided by the total weight so that a flat field is unchanged.
                // Near edges, clamped samples repeat the border pixel instead of losing weight.
                rows[y * w + x] = acc / total;
            }
        }
        float[] out = new float[pixels.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float acc = 0;
                for (int k = -radius; k <= radius; k++) {
                    int yy = Math.min(h - 1, Math.max(0, y + k));
                    acc += weights[k + radius] * rows[yy * w + x];
                }
                out[y * w + x] = acc / total;
            }
        }
        return out;
    }

    /**
     * Parameters for {@link Mode#halftone}: a rotated round-dot screen.
     * <br><br><b>lpi:</b> screen ruling in lines per inch — lower reads bolder/dotty, higher reads smoother/finer
     * <br><b>angle:</b> screen angle in degrees (any value; fractional allowed)
     * <br><b>pixelSize:</b> real-world size of one raster pixel in millimetres — keeps the screen frequency right regardless of raster resolution
     */
    public static final class Halftone {
        public double lpi;
        public double angle;
        public double pixelSize;

        public Halftone(double lpi, double angle, double pixelSize) {
            this.lpi = lpi;
            this.angle = angle;
            this.pixelSize = pixelSize;
        }

        public Halftone() {
            this(45.0, 45.0, 0.1);
        }
    }

    /** Convenience: adjusted darkness field (1 = fully burn) for {@code mode}. */
    public static float[] darkness(GrayImage img, Mode mode, Adjustments adjustments, double threshold) {
        // This default screen is 45 lpi at 45° with 0.1 mm pixels.
        return darkness(img, mode, adjustments, threshold, new Halftone());
    }

    public static float[] darkness(GrayImage img, Mode mode, Adjustments adjustments, double threshold, Halftone halftone) {
        float[] d = adjustments.applied(img);
        // The toned image is lightness (1 = white). Flip it so that 1 means full burn for every
        // mode below.
        for (int i = 0; i < d.length; i++) d[i] = 1.0f - d[i];
        int w = img.width, h = img.height;
        switch (mode) {
            case grayscale:
                return d;
            case threshold: {
                float th = (float) threshold;
                // th is compared against darkness, so a higher threshold burns fewer pixels.
                for (int i = 0; i < d.length; i++) d[i] = d[i] >= th ? 1.0f : 0.0f;
                return d;
            }
            case passThrough: {
                // No dithering — dark pixels dot, light pixels don't.
                for (int i = 0; i < d.length; i++) d[i] = d[i] >= 0.5f ? 1.0f : 0.0f;
                return d;
            }
            default:
                break;
        }
        // halftone/ordered work straight off the 0–255 quantized levels
        if (mode == Mode.halftone) return halftone(levels(d), w, h, halftone);
        if (mode == Mode.ordered) return ordered(levels(d), w, h);
        IntKernel intK = mode.integerKernel();
        // Sierra-family and Burkes: integer weights, serpentine (boustrophedon) scan.
        if (intK != null) return diffuse(levels(d), w, h, intK);
        Kernel k = mode.kernel();
        float div = k.divisor();
        // Float kernels: a single left-to-right pass on every row.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // The 0.5 cut is fixed here; the threshold parameter only affects Mode.threshold.
                float old = d[i], nw = old >= 0.5f ? 1f : 0f;
                d[i] = nw;
                float err = old - nw;
                // A pixel already at 0 or 1 has nothing to spread, so the taps are skipped.
                if (err == 0f) continue;
                for (Tap t : k.taps()) {
                    int nx = x + t.dx(), ny = y + t.dy();
                    // ny < h is the only row check needed, because every tap has dy ≥ 0. Error
                    // sent past an edge is dropped, not conserved.
                    if (nx >= 0 && nx < w && ny < h)
                        d[ny * w + nx] += err * t.weight() / div;
                }
            }
        }
        return d;
    }

    /** Convenience: adjusted darkness field for {@code mode} (50% threshold where used). */
    public static float[] darkness(GrayImage img, Mode mode, Adjustments adjustments) {
        // 0.5 is the darkness cut for Mode.threshold.
        return darkness(img, mode, adjustments, 0.5);
    }

    /** Quantize a 0..1 darkness field to 0..255 integers (for the byte-level dither API). */
    public static int[] levels(float[] d) {
        int[] out = new int[d.length];
        for (int i = 0; i < d.length; i++)
            out[i] = (int) CFormat.rounded(Math.min(1.0f, Math.max(0.0f, d[i])) * 255.0f);
        return out;
    }

    // Bayer 8x8 threshold matrix (0..63).
    static final int[] bayer = {
        0, 32, 8, 40, 2, 34, 10, 42, 48, 16, 56, 24, 50, 18, 58, 26,
        12, 44, 4, 36, 14, 46, 6, 38, 60, 28, 52, 20, 62, 30, 54, 22,
        3, 35, 11, 43, 1, 33, 9, 41, 51, 19, 59, 27, 49, 17, 57, 25,
        15, 47, 7, 39, 13, 45, 5, 37, 63, 31, 55, 23, 61, 29, 53, 21
    };

    /** Ordered (Bayer) dither → 1 bit. {@code g} is 0..255, 0 = white. */
    public static float[] ordered(int[] g, int w, int h) {
        float[] out = new float[g.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // x & 7 and y & 7 tile the matrix every 8 pixels. These are non-negative because x
                // and y start at 0.
                int m = bayer[(y & 7) * 8 + (x & 7)];  // 0..63
                // Scale the sample across the 64 threshold levels (g=0 → no burn).
                out[y * w + x] = g[y * w + x] * 128 > (2 * m + 1) * 255 ? 1.0f : 0.0f;
            }
        }
        return out;
    }

    /**
     * Serpentine error-diffusion with an integer kernel → 1 bit. {@code g} is 0..255,
     * 0 = white. Threshold 128. The sub-{@code divisor} rounding remainder is added to
     * the first tap, so the quantization error is conserved whenever that tap is in bounds.
     */
    static float[] diffuse(int[] levels, int w, int h, IntKernel kernel) {
        // Work on a copy, because the diffused error is written into neighbouring levels and the
        // caller's array must not change.
        int[] g = levels.clone();
        float[] out = new float[g.length];
        List<IntTap> taps = kernel.taps();
        int div = kernel.divisor();
        for (int y = 0; y < h; y++) {
            // Even rows run left to right and odd rows right to left. Each tap's dx is negated on
            // odd rows so that dy = 0 taps always point at pixels not yet visited.
            boolean forward = (y % 2 == 0);
            for (int i = 0; i < w; i++) {
                int x = forward ? i : (w - 1 - i);
                int old = g[y * w + x];
                // The level is not clamped, so accumulated error can push it below 0 or above 255.
                // The threshold still works, and the next error carries the overshoot forward.
                int nw = old >= 128 ? 255 : 0;
                out[y * w + x] = nw == 255 ? 1.0f : 0.0f;
                int err = old - nw;
                if (err == 0) continue;
                // Split: e·weight/div per tap; the remainder goes to the first tap
                // (+1 dx — mirrored to −1 on right-to-left rows).
                int rest = err;
                // rest starts at the full error and loses each tap's truncated share, leaving the
                // integer-division remainder. Example: err 100 with Sierra-Lite (2,1,1)/4 gives
                // shares 50, 25, 25 and rest 0; err 7 gives 3, 1, 1 and rest 2, so the first tap
                // receives 5 and the total stays 7.
                for (IntTap t : taps) rest -= err * t.weight() / div;
                for (int k = 0; k < taps.size(); k++) {
                    IntTap t = taps.get(k);
                    int dx = forward ? t.dx() : -t.dx();
                    int nx = x + dx, ny = y + t.dy();
                    if (nx >= 0 && nx < w && ny < h)
                        g[ny * w + nx] += err * t.weight() / div + (k == 0 ? rest : 0);
                }
            }
        }
        return out;
    }

    /** Round-dot halftone on a rotated screen → 1 bit. {@code g} is 0..255, 0 = white. */
    public static float[] halftone(int[] g, int w, int h, Halftone screen) {
        // Cell size in pixels. Example: 45 lpi gives 25.4/45 ≈ 0.564 mm, and at 0.1 mm per pixel
        // that is ≈ 5.64 px per cell. lpi is floored at 1 and pixelSize at 1e-6 to prevent
        // division by zero.
        double cell = 25.4 / Math.max(1.0, screen.lpi) / Math.max(1e-6, screen.pixelSize);
        double[] sc = sinCos(screen.angle);
        double s = sc[0], c = sc[1];
        // Pass 1: assign each pixel to a cell of the rotated screen and accumulate
        // the levels per cell, so each cell's dot is sized from its average darkness.
        int[] cellOf = new int[g.length];
        HashMap<Long, Integer> index = new HashMap<>();
        ArrayList<long[]> cells = new ArrayList<>();  // {levelSum, count}
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Sample at pixel centres. The same expressions are repeated in pass 2 and must
                // stay identical so that each pixel lands in the cell counted in pass 1.
                double px = x + 0.5, py = y + 0.5;
                double u = (px * c + py * s) / cell;   // rotated screen coordinates, in cells
                double v = (py * c - px * s) / cell;
                // The two floored cell indices are packed into one long key: u in the high 32 bits
                // and v masked into the low 32 bits. Without the mask, a negative v would
                // sign-extend and overwrite u. Negative indices occur for rotated angles.
                long key = ((long) Math.floor(u)) << 32 | ((long) Math.floor(v)) & 0xffffffffL;
                Integer found = index.get(key);
                int k = (found != null) ? found : cells.size();
                if (found == null) { index.put(key, k); cells.add(new long[2]); }
                cellOf[y * w + x] = k;
                long[] sum = cells.get(k);
                sum[0] += g[y * w + x];
                sum[1]++;
            }
        }
        // Pass 2: up to half darkness, a round dot centred in the cell covers the
        // cell's darkness fraction; beyond that, the cell is dark except for a white
        // hole centred on the cell corners covering the remaining fraction.
        float[] out = new float[g.length];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double px = x + 0.5, py = y + 0.5;
                double u = (px * c + py * s) / cell;
                double v = (py * c - px * s) / cell;
                double fu = u - Math.floor(u);                 // position within the cell
                double fv = v - Math.floor(v);
                long[] sum = cells.get(cellOf[y * w + x]);
                // sum[1] is at least 1, because a cell exists only after a pixel has been added to
                // it.
                double dark = ((double) sum[0] / sum[1]) / 255.0;
                boolean on;
                if (dark <= 0.5) {
                    // Dot: area π·r² equals the darkness fraction.
                    double du = fu - 0.5, dv = fv - 0.5;
                    // A radius² of dark/π gives an area of π·r² = dark. At dark = 0.5 the radius
                    // is about 0.399, so the dot still fits inside the unit cell.
                    on = du * du + dv * dv < dark / Math.PI;
                } else {
                    // Web: quarter holes at the four corners add up to the white fraction.
                    double a = Math.min(fu, 1.0 - fu), b = Math.min(fv, 1.0 - fv);
                    // The four quarter-circles at the corners each have radius² (1−dark)/π, so
                    // together they form one full circle of area 1−dark. At dark = 0.5 this
                    // matches the dot branch's coverage.
                    on = !(a * a + b * b < (1.0 - dark) / Math.PI);
                }
                out[y * w + x] = on ? 1.0f : 0.0f;
            }
        }
        return out;
    }

    /** {sin, cos} of degrees, no Math.sin/cos: a fixed-term Taylor series on the
     *  angle reduced to its quadrant. */
    static double[] sinCos(double degrees) {
        // Java's % keeps the sign of the dividend, so a negative angle is shifted up into 0..360
        // here.
        double a = degrees % 360.0;
        if (a < 0.0) a += 360.0;
        // q is the quadrant 0..3, and r is the remainder within it (0..π/2), so the 12-term series
        // converges well.
        int q = (int) (a / 90.0);
        double r = (a - q * 90.0) * (Math.PI / 180.0), s = r, cc = 1.0, ts = r, tc = 1.0, r2 = r * r;
        for (int k = 1; k <= 12; k++) {
            double k2 = 2 * k;
            ts = ts * -r2 / (k2 * (k2 + 1));
            tc = tc * -r2 / ((k2 - 1) * k2);
            s += ts;
            cc += tc;
        }
        // Rotate the first-quadrant pair by q·90°. For example, sin(θ+90°) = cos θ and cos(θ+90°)
        // = −sin θ.
        return switch (q & 3) {
            case 0 -> new double[]{s, cc};
            case 1 -> new double[]{cc, -s};
            case 2 -> new double[]{-s, -cc};
            default -> new double[]{-cc, s};
        };
    }

}
