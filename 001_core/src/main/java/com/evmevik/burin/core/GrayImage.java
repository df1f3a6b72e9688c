package com.evmevik.burin.core;

import java.util.Arrays;

/**
 * A mutable grayscale buffer with luminance in the 0–1 range, with the
 * decode/resample/blur helpers used during import, plus the {@link #pngData()}
 * export encoding. Decoding goes through the registered {@link ImageDecoder}.
 */
public final class GrayImage {
    public final int width;
    public final int height;
    /** Row-major luminance, 0 black – 1 white. */
    public float[] pixels;

    /** Wraps a row-major buffer whose length must be width × height. */
    public GrayImage(int width, int height, float[] pixels) {
        // The array is kept without copying, so the caller must not keep writing to it.
        if (pixels.length != width * height)
            throw new IllegalArgumentException("pixel count must be width \u00d7 height");
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** The import seam: decode through the registered decoder, longest side clamped to {@code maxSide}. */
    public GrayImage(byte[] data, int maxSide) {
        this(decoded(data, maxSide));
    }

    public GrayImage(byte[] data) {
        this(data, 2048);
    }

    private GrayImage(GrayImage other) {
        this(other.width, other.height, other.pixels);
    }

    private static GrayImage decoded(byte[] data, int maxSide) {
        GrayImage g = ImageDecoder.current().decodeGray(data, maxSide);
        if (g == null) throw new DecodeError();
        return g;
    }

    /** Pixel value at (x, y); row-major luminance 0–1. */
    public float get(int x, int y) {
        return pixels[y * width + x];
    }

    public GrayImage copy() { return new GrayImage(width, height, pixels.clone()); }

    /** True when the buffer carries nothing but hard 0/1 values. */
    public boolean isBilevel() {
        for (float v : pixels) if (v != 0 && v != 1) return false;
        return true;
    }

    /** Gaussian-blurred copy, or this image when {@code sigma} is too small to matter. */
    public GrayImage blurred(double sigma) {
        // The negated test also returns this for a NaN sigma. Callers may get the same instance
        // back, not a copy.
        if (!(sigma > 0.05)) return this;
        return new GrayImage(width, height, BitmapTracer.gaussianBlur(pixels, width, height, sigma));
    }

    public static final class DecodeError extends RuntimeException {
        /** Discriminates the decode failure for localized messaging. */
        public enum Kind { unreadable }

        public final Kind kind = Kind.unreadable;

        public DecodeError() {
            super("The image could not be read. Use a PNG, JPEG, TIFF, HEIC or similar file.");
        }
    }

    /** Resamples to a target resolution with area averaging (anti-aliasing when
     *  shrinking, linear interpolation when enlarging, axes independent) via the
     *  1-D helper. */
    public GrayImage resampled(int w, int h) {
        // Nonpositive or unchanged sizes return this image itself, not a copy.
        if (w <= 0 || h <= 0 || (w == width && h == height)) return this;
        // Rows are resampled first into a w × height buffer, then each column is resampled to h.
        // This gives independent axes.
        float[] rows = new float[w * height];
        for (int y = 0; y < height; y++) {
            float[] line = resample(Arrays.copyOfRange(pixels, y * width, (y + 1) * width), w);
            System.arraycopy(line, 0, rows, y * w, w);
        }
        float[] out = new float[w * h];
        float[] col = new float[height];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < height; y++) col[y] = rows[y * w + x];
            float[] column = resample(col, h);
            for (int y = 0; y < h; y++) out[y * w + x] = column[y];
        }
        return new GrayImage(w, h, out);
    }

    /** Resamples one line from {@code v.length} to {@code n} samples: area averaging
     *  when shrinking, clamped linear interpolation when enlarging. */
    static float[] resample(float[] v, int n) {
        int m = v.length;
        if (m <= 0 || n <= 0 || m == n) return v;
        double s = m / (double) n;
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            if (s >= 1) {
                double a = i * s, b = a + s;
                double sum = 0, weight = 0;
                // Each source sample is weighted by how much of the window [a, b) it covers. For
                // example, m=4 and n=3 give s≈1.33, and output 0 blends all of v[0] with a third
                // of v[1].
                for (int k = (int) a; k < m && k < b; k++) {
                    double cover = Math.min(b, k + 1) - Math.max(a, k);
                    if (cover > 0) { sum += v[k] * cover; weight += cover; }
                }
                out[i] = (float) (weight > 0 ? sum / weight : v[Math.min(m - 1, (int) a)]);
            } else {
                // Pixel centres are aligned with (i+0.5)·s−0.5 and clamped to the edges, so
                // enlarging never reads out of bounds.
                double c = Math.min(m - 1, Math.max(0, (i + 0.5) * s - 0.5));
                int k = (int) c;
                float t = (float) (c - k);
                out[i] = k + 1 < m ? v[k] * (1 - t) + v[k + 1] * t : v[k];
            }
        }
        return out;
    }

    /** PNG of the current pixels, for export under a grayscale mode. */
    public byte[] pngData() {
        // Empty images give null instead of a PNG.
        if (width <= 0 || height <= 0) return null;
        byte[] bytes = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Values are clamped to 0–1 before scaling to 0–255, so out-of-range floats cannot
            // wrap the byte.
            bytes[i] = (byte) (int) CFormat.rounded(Math.min(1f, Math.max(0f, pixels[i])) * 255f);
        }
        return PNGCodec.encodeGray8(width, height, bytes);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GrayImage g)) return false;
        return width == g.width && height == g.height && Arrays.equals(pixels, g.pixels);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * width + height) + Arrays.hashCode(pixels);
    }
}
