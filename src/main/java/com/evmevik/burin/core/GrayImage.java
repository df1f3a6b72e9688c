package com.evmevik.burin.core;

import java.util.Arrays;

public final class GrayImage {
    public final int width;
    public final int height;

    /** Brightness 0 (black) ... 1 (white), row-major. */
    public float[] pixels;

    public GrayImage(int width, int height, float[] pixels) {
        // The only size check; every other constructor goes through this one.
        if (pixels.length != width * height) {
            throw new IllegalArgumentException("pixel count must be width × height");
        }
        this.width = width;
        this.height = height;
        this.pixels = pixels;
    }

    /** Decodes image data, scaled so no side exceeds maxSide. */
    public GrayImage(byte[] data, int maxSide) {
        // Fails with DecodeError when the decoder returns null, rather than building an empty
        // image.
        this(decoded(data, maxSide));
    }

    public GrayImage(byte[] data) {
        this(data, 2048);
    }

    /** The image could not be read or decoded. */
    public static final class DecodeError extends RuntimeException {
        public enum Kind { unreadable }

        public final Kind kind;

        public DecodeError() {
            super("The image could not be read. Use a PNG, JPEG, TIFF, HEIC or similar file.");
            this.kind = Kind.unreadable;
        }
    }

    private GrayImage(GrayImage other) {
        this(other.width, other.height, other.pixels);
    }

    private static GrayImage decoded(byte[] data, int maxSide) {
        GrayImage img = ImageDecoder.current().decodeGray(data, maxSide);
        if (img == null) throw new DecodeError();
        return img;
    }

    /** Brightness of the pixel at x, y (0 black … 1 white). */
    public float get(int x, int y) {
        return pixels[y * width + x];
    }

    /** An independent copy of this image. */
    public GrayImage copy() {
        return new GrayImage(width, height, pixels.clone());
    }

    /** True when every pixel is pure black or pure white. */
    public boolean isBilevel() {
        for (float v : pixels) if (v != 0f && v != 1f) return false;
        return true;
    }

    /** This image rotated by quarter turns, clockwise. */
    public GrayImage rotated(int quarterTurns) {
        // Normalizes any integer, negative included, to 0..3: -1 becomes 3 (three clockwise
        // turns), 5 becomes 1.
        int q = ((quarterTurns % 4) + 4) % 4;
        if (q == 0) return this;
        int w = width;
        int h = height;
        if (q == 2) {
            float[] out = new float[pixels.length];
            // A half turn is the pixel array read backwards, so width and height keep their
            // places.
            for (int i = 0; i < pixels.length; i++) out[i] = pixels[pixels.length - 1 - i];
            return new GrayImage(w, h, out);
        }
        float[] out = new float[pixels.length];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                float v = pixels[y * w + x];
                if (q == 1) out[x * h + (h - 1 - y)] = v;  // a quarter turn clockwise
                else        out[(w - 1 - x) * h + y] = v;
            }
        // Quarter turns swap the sides, so a 4×2 image comes back 2×4.
        return new GrayImage(h, w, out);
    }

    /** This image mirrored left to right. */
    public GrayImage flippedHorizontally() {
        float[] out = pixels.clone();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                out[y * width + x] = pixels[y * width + (width - 1 - x)];
        return new GrayImage(width, height, out);
    }

    /** This image mirrored top to bottom. */
    public GrayImage flippedVertically() {
        float[] out = pixels.clone();
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                out[y * width + x] = pixels[(height - 1 - y) * width + x];
        return new GrayImage(width, height, out);
    }

    /** This image padded with white to a target aspect ratio (width over height). */
    public GrayImage padded(double aspect) {
        // Written as a negated test so a NaN aspect also returns the image unchanged.
        if (!(aspect > 0 && width > 0 && height > 0)) return this;
        double own = (double) width / height;
        if (Math.abs(own - aspect) < 1e-9) return this;
        int w = width;
        int h = height;
        // Only one side grows; the max keeps rounding from ever shrinking the image. A 100×50
        // image padded to aspect 3 becomes 150×50.
        if (own < aspect) w = Math.max(width, (int) CFormat.rounded(height * aspect));
        else              h = Math.max(height, (int) CFormat.rounded(width / aspect));
        if (w == width && h == height) return this;
        float[] out = new float[w * h];
        Arrays.fill(out, 1f);                                    // white padding
        // Integer division centres the original; an odd margin leaves the extra pixel on the right
        // or bottom.
        int x0 = (w - width) / 2;
        int y0 = (h - height) / 2;
        for (int y = 0; y < height; y++)
            for (int x = 0; x < width; x++)
                out[(y + y0) * w + x + x0] = pixels[y * width + x];
        return new GrayImage(w, h, out);
    }

    /**
     * This image softened by a Gaussian blur of the given size.
     *
     * @param sigma
     *        The standard deviation in image pixels. A sigma of 0.05,
     *        or less, returns the image unchanged.
     */
    public GrayImage blurred(double sigma) {
        // The negated test also passes NaN straight through unchanged.
        if (!(sigma > 0.05)) return this;
        return new GrayImage(width, height,
            BitmapTracer.gaussianBlur(pixels, width, height, sigma));
    }

    /** This image resampled to a new size. */
    public GrayImage resampled(int w, int h) {
        // A zero or negative size, or the current size, returns this same instance, not a copy.
        if (!(w > 0 && h > 0) || (w == width && h == height)) return this;
        // Separable pass: rows are resized first to the new width at the old height, then each
        // column to the new height.
        float[] rows = new float[w * height];                    // horizontal pass
        for (int y = 0; y < height; y++) {
            float[] line = resample(Arrays.copyOfRange(pixels, y * width, (y + 1) * width), w);
            System.arraycopy(line, 0, rows, y * w, w);
        }
        float[] out = new float[w * h];                          // vertical pass
        float[] col = new float[height];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < height; y++) col[y] = rows[y * w + x];
            float[] column = resample(col, h);
            for (int y = 0; y < h; y++) out[y * w + x] = column[y];
        }
        return new GrayImage(w, h, out);
    }

    /** Resample one row to a new size: area averaging when shrinking, linear when
        enlarging. */
    static float[] resample(float[] v, int n) {
        int m = v.length;
        if (m <= 0 || n <= 0 || m == n) return v;
        // s is input samples per output sample; s >= 1 means shrinking.
        double s = (double) m / n;
        float[] out = new float[n];
        for (int i = 0; i < n; i++) {
            if (s >= 1) {
                // Output i covers input span [i*s, i*s+s). With 10 in and 4 out, s = 2.5 and
                // output 1 averages half of v[2], all of v[3] and v[4] at weights 0.5, 1 and 1.
                double lo = i * s, hi = lo + s, sum = 0, weight = 0;
                for (int k = (int) lo; k < m && k < hi; k++) {
                    double cover = Math.min(hi, k + 1) - Math.max(lo, k);
                    if (cover > 0) {
                        sum += v[k] * cover;
                        weight += cover;
                    }
                }
                // Falls back to the nearest sample when no input overlaps, which keeps the value
                // defined.
                out[i] = (float) (weight > 0 ? sum / weight : v[Math.min(m - 1, (int) lo)]);
            } else {
                // Centre-aligned mapping, clamped to the valid range; enlarging 2 to 4 gives
                // source positions 0, 0.25, 0.75 and 1.
                double c = Math.min(m - 1, Math.max(0d, (i + 0.5) * s - 0.5));
                int k = (int) c;
                float t = (float) (c - k);
                // The last sample has no right neighbour, so it is copied as is.
                out[i] = k + 1 < m ? v[k] * (1 - t) + v[k + 1] * t : v[k];
            }
        }
        return out;
    }

    /** The image as 8-bit grayscale PNG data, or null when there is no image. */
    public byte[] pngData() {
        if (width <= 0 || height <= 0) return null;
        byte[] bytes = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            // Clamped first so values outside 0..1 cannot wrap when narrowed to a byte; 1 maps to
            // 255.
            float v = Math.min(1f, Math.max(0f, pixels[i]));
            bytes[i] = (byte) (int) CFormat.rounded(v * 255f);
        }
        return PNGCodec.encodeGray8(width, height, bytes);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof GrayImage)) return false;
        GrayImage g = (GrayImage) o;
        return width == g.width && height == g.height && Arrays.equals(pixels, g.pixels);
    }
    @Override public int hashCode() {
        return 31 * (31 * width + height) + Arrays.hashCode(pixels);
    }
}
