package com.evmevik.burin.core;

import java.util.Arrays;
import java.util.List;

/** Traces a {@link GrayImage} into closed polygon contours: optional blur, a threshold level, and a
 *  marching-squares pass ({@link ContourBuilder}) over a field padded with a one-texel background ring.
 *  Transcendentals use {@link DetMath}.
 */
public final class BitmapTracer {

    private BitmapTracer() {}

    public static TraceResult trace(GrayImage image, TraceOptions options) {
        int w = image.width, h = image.height;
        float[] ink;
        if (options.invert) {
            // The pixel array is shared here, not copied; the blur below writes only to new
            // arrays.
            ink = image.pixels;
        } else { // ink is the inverse of brightness
            ink = new float[image.pixels.length];
            for (int i = 0; i < ink.length; i++) ink[i] = 1 - image.pixels[i];
        }
        // Smoothing at or below 0.05 is skipped, since the kernel would be almost a single tap.
        if (options.smoothing > 0.05) ink = gaussianBlur(ink, w, h, options.smoothing);
        // A 1-texel boundary ring below the level keeps every contour closed.
        int gw = w + 2, gh = h + 2;
        // Clamped to [0.001, 0.999] so the −t background is always strictly below the level and
        // ink at 0 or 1 still crosses it.
        float t = (float) Math.max(0.001, Math.min(0.999, options.threshold));
        float[] field = new float[gw * gh];
        Arrays.fill(field, -t);
        for (int y = 0; y < h; y++) {
            // Row h − y leaves row 0 and row h + 1 as background; image row 0 lands at lattice row
            // h.
            int row = (h - y) * gw; // y-down source -> y-up lattice
            for (int x = 0; x < w; x++) field[row + x + 1] = ink[y * w + x] - t;
        }
        // The origin of −0.5 with unit spacing puts texel centres at pixel centres once the ring
        // offset is removed.
        ContourBuilder b = new ContourBuilder(new Vec2(-0.5, -0.5), 1, gw, gh);
        for (int gy = 0; gy < gh - 1; gy++)
            for (int gx = 0; gx < gw - 1; gx++) {
                int i = gy * gw + gx;
                // Corners are passed counter-clockwise from the lower left: (gx, gy), (gx+1, gy),
                // (gx+1, gy+1), (gx, gy+1).
                b.addCell(gx, gy, field[i], field[i + 1], field[i + gw + 1], field[i + gw]);
            }
        // Floors of 0.05 on the simplify tolerance and 0.25 on the area drop noise loops even when
        // the options ask for less.
        List<List<Vec2>> loops = b.loops(Math.max(0.05, options.simplifyTolerance), Math.max(0.25, options.minArea));
        return new TraceResult(loops, w, h);
    }

    public static TraceResult trace(GrayImage image) {
        return trace(image, new TraceOptions());
    }

    /** Separable Gaussian blur with clamped edges. */
    public static float[] gaussianBlur(float[] src, int w, int h, double sigma) {
        // The radius spans three sigma and is at least one. Example: sigma 1.2 gives r = 4 and a
        // 9-tap kernel.
        int r = Math.max(1, (int) Math.ceil(sigma * 3));
        float[] kernel = new float[2 * r + 1];
        for (int i = -r; i <= r; i++)
            kernel[i + r] = (float) DetMath.exp(-(double) (i * i) / (2 * sigma * sigma));
        float sum = 0;
        for (float k : kernel) sum += k;
        // Normalised so a flat field keeps its value after blurring.
        for (int i = 0; i < kernel.length; i++) kernel[i] /= sum;
        float[] tmp = new float[src.length];
        float[] out = new float[src.length];
        for (int y = 0; y < h; y++) {
            int row = y * w;
            for (int x = 0; x < w; x++) {
                float acc = 0;
                // Edge indices are clamped, repeating the border pixel instead of darkening toward
                // zero.
                for (int i = -r; i <= r; i++) acc += kernel[i + r] * src[row + Math.min(w - 1, Math.max(0, x + i))];
                tmp[row + x] = acc;
            }
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float acc = 0;
                for (int i = -r; i <= r; i++) acc += kernel[i + r] * tmp[Math.min(h - 1, Math.max(0, y + i)) * w + x];
                out[y * w + x] = acc;
            }
        }
        return out;
    }
}
