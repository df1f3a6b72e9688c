package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.GrainDirection;

/**
 * The texture-mapped look of the stock: a wood photograph wrapped over the rectangle and
 * read pixel-by-pixel.
 *
 * Photographs are tiled, and a wrap-around seam would show — so sampling mirrors the image at
 * its edges, making the tiling period twice the photo and free of seams.
 */
public record WoodTexture(int width, int height, byte[] pixels, double mmAcross,
                          GrainDirection grain)
{
    /** Texture with the photo lying along x. */
    public WoodTexture(int width, int height, byte[] pixels, double mmAcross)
    {
        this(width, height, pixels, mmAcross, GrainDirection.x);
    }

    /** The same texture with another direction (the pixels are shared, not copied). */
    public WoodTexture withGrain(GrainDirection g)
    {
        return g == grain ? this
            : new WoodTexture(width, height, pixels, mmAcross,
            g == null ? GrainDirection.x : g);
    }

    /** Map a stock coordinate onto the photo axes per the grain direction (a transpose for y,
     * self-inverse). */
    public static double[] photoCoordinates(double x, double y, GrainDirection grain)
    {
        return grain == GrainDirection.y ? new double[]{ y, x } : new double[]{ x, y };
    }

    /** Mirror-tile a coordinate into [0, n): the image reflects at each edge (period 2n), so
     * value n-1 and value n are equal and the repeat has no seam. */
    private static int mirrored(double v, int n)
    {
        // Example with n = 4, period 8: v = -1 gives i = -1, shifted to 7, mirrored to 0; v = 5
        // gives 8 - 1 - 5 = 2.
        int period = 2 * n, i = (int) Math.floor(v) % period;
        // Java's % keeps the sign of the dividend, so negative coordinates need shifting back into
        // [0, period).
        if (i < 0) i += period;
        return i < n ? i : period - 1 - i;
    }

    private int offset(double x, double y)
    {
        // Example: a 2650-pixel-wide photo spread over 265 mm gives 10 pixels per mm.
        double scale = width / mmAcross;          // photo pixels per mm
        double[] uv = photoCoordinates(x, y, grain);
        // Rows come from the photo v axis and columns from u; each pixel takes 4 bytes, so the
        // index is multiplied by 4.
        return (mirrored(uv[1] * scale, height) * width + mirrored(uv[0] * scale, width)) * 4;
    }

    /** The wood colour at a stock coordinate, in [0, 1]. */
    public Float3 color(double x, double y)
    {
        int i = offset(x, y);
        return new Float3(
            pixels[i] & 0xff, pixels[i + 1] & 0xff, pixels[i + 2] & 0xff).div(255f);
    }

    /** The photograph's average colour, read over a coarse grid. */
    public Float3 averageColor()
    {
        double sr = 0, sg = 0, sb = 0;
        // The stride keeps the sample count near 20,000 or fewer; for example, 4,000,000 pixels
        // gives a stride of 200.
        int stride = Math.max(1, (width * height) / 20_000), n = 0;
        for (int i = 0; i < width * height; i += stride)
        {
            sr += pixels[i * 4] & 0xff;
            sg += pixels[i * 4 + 1] & 0xff;
            sb += pixels[i * 4 + 2] & 0xff;
            n++;
        }
        // The floor of 1 prevents dividing by zero when there are no pixels.
        double d = Math.max(1, n);
        return new Float3((float) (sr / d / 255), (float) (sg / d / 255), (float) (sb / d / 255));
    }

    /** Perceptual brightness of {@link #averageColor()}, 0…1. */
    public double luminance()
    {
        Float3 c = averageColor();
        return 0.2126 * c.x() + 0.7152 * c.y() + 0.0722 * c.z();
    }

    /** The mirror-tiled period along (x, y), in mm, in the grain frame. */
    public double[] period()
    {
        // Example: a 2000×1000 photo at 265 mm across has a period of 530 mm along the grain and
        // 265 mm across it.
        double along = 2 * mmAcross, across = 2 * mmAcross * height / (double) width;
        return grain == GrainDirection.y ? new double[]{ across, along } : new double[]{ along, across };
    }

    private int argbAt(int offset)
    {
        return 0xff000000 | (pixels[offset] & 0xff) << 16 | (pixels[offset + 1] & 0xff) << 8 | (pixels[offset + 2] & 0xff);
    }

    /**
     * A small ARGB image of part of the surface. (x0, y0) is the world position of the image's
     * bottom-left corner; the first row is the highest y. Sampling is the same mirror-tiled map
     * as {@link #color}.
     */
    public int[] image(double x0, double y0, double widthMM, double heightMM, int pixelsWide, int pixelsHigh)
    {
        int w = Math.max(1, pixelsWide), h = Math.max(1, pixelsHigh);
        int[] out = new int[w * h];
        double sx = widthMM / w, sy = heightMM / h;
        for (int r = 0; r < h; r++)
        {
            double y = y0 + heightMM - (r + 0.5) * sy;
            for (int c = 0; c < w; c++) out[r * w + c] = argbAt(offset(x0 + (c + 0.5) * sx, y));
        }
        return out;
    }

    /**
     * One full mirror-tiled period as an ARGB image — every source pixel, reflected about its
     * edges, so the period repeats without seams.
     */
    public int[] tilePixels()
    {
        int[] size = tileSize();
        int tw = size[0], th = size[1];
        int[] out = new int[tw * th];
        boolean alongY = grain == GrainDirection.y;
        for (int r = 0; r < th; r++)
        {
            // Image rows run from top to bottom, but y increases upward, so row 0 takes the
            // highest y.
            int yi = th - 1 - r; // the first row is the highest y
            for (int c = 0; c < tw; c++)
            {
                // With grain along y the axes are swapped, matching photoCoordinates.
                int pc = mirroredIndex(alongY ? yi : c, width);
                int pr = mirroredIndex(alongY ? c : yi, height);
                out[r * tw + c] = argbAt((pr * width + pc) * 4);
            }
        }
        return out;
    }

    /** Pixels per mirror-tiled period along (x, y) — the seamless repeat of {@link #tilePixels}. */
    public int[] tileSize()
    {
        return grain == GrainDirection.y ? new int[]{ 2 * height, 2 * width } : new int[]{ 2 * width, 2 * height };
    }

    /** A reflective tile index: identity inside [0, n), mirrored beyond it. */
    private static int mirroredIndex(int i, int n)
    {
        // Only valid for i in [0, 2n); tilePixels never passes anything outside that range.
        return i < n ? i : 2 * n - 1 - i;
    }
}
