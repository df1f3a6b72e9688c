package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.GrainDirection;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.SawCut;
import com.evmevik.burin.core.WoodSpecies;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javax.imageio.ImageIO;

/**
 * The bundled wood photographs used to wrap the stock with a board's face. Per-species cut
 * variants are preferred; species without one fall back to the plain image.
 */
public final class WoodTextures
{
    private WoodTextures() {}

    private static final String folder = "/com/evmevik/burin/desktop/woods/";

    /** One photo edge maps to this many mm. */
    public static final double mmAcross = 265.0;

    /** The largest side of a canvas tile, in pixels. */
    public static final int maxTileSide = 1536;

    /** Decoded photos memoised by resource URL. */
    private static final Map<String, WoodTexture> cache = new HashMap<>();

    /** Downscaled repeating tiles memoised by species-cut-grain key — what the canvas paints. */
    private static final Map<String, CanvasTile> tiles = new HashMap<>();

    /**
     * The resource names to try for a species and cut, most specific first: the cut variant
     * (for species that support cuts), then the plain `rawValue` image.
     */
    public static List<String> candidateNames(WoodSpecies species, SawCut cut)
    {
        List<String> names = new ArrayList<>();
        // Generic has no bundled photo, so it gets an empty list and every lookup resolves to
        // null.
        if (species == WoodSpecies.generic) return names; // no bundled photo
        if (species.supportsCut())
            names.add(species.rawValue + "-" + (cut == null ? SawCut.flat : cut).rawValue);
        names.add(species.rawValue);
        return names;
    }

    /** The first candidate that resolves to a photograph, or null.
     * The lookup is injected so the selection logic is testable without the bundle. */
    public static URL resolve(WoodSpecies species, SawCut cut, Function<String, URL> find)
    {
        for (String name : candidateNames(species, cut))
        {
            URL u = find.apply(name);
            if (u != null) return u;
        }
        return null;
    }

    public static URL bundledPhoto(String name)
    {
        return WoodTextures.class.getResource(folder + name + ".jpg");
    }

    /** The photograph for a species and cut, or null when none is shipped. Generic has no image;
     * cuts that lack a variant fall back to the plain photograph. */
    public static URL url(WoodSpecies species)
    {
        return url(species, SawCut.flat);
    }

    public static URL url(WoodSpecies species, SawCut cut)
    {
        return resolve(species, cut, WoodTextures::bundledPhoto);
    }

    /**
     * The cut whose photograph {@link #url(WoodSpecies, SawCut)} will actually serve, or null
     * when nothing is shipped. When the plain photograph stands in, this is `flat`.
     */
    public static SawCut photoCut(WoodSpecies species, SawCut cut, Function<String, URL> find)
    {
        SawCut c = cut == null ? SawCut.flat : cut;
        URL url = resolve(species, c, find);
        if (url == null) return null;
        // Species without cuts only ever have the plain photo, which counts as flat.
        if (!species.supportsCut()) return SawCut.flat;
        String path = url.getPath();
        String file = path.substring(path.lastIndexOf('/') + 1);
        // A cut is reported only when the file served has exactly the cut-variant name; the plain
        // fallback reports flat.
        return file.equals(species.rawValue + "-" + c.rawValue + ".jpg") ? c : SawCut.flat;
    }

    public static SawCut photoCut(WoodSpecies species, SawCut cut)
    {
        return photoCut(species, cut, WoodTextures::bundledPhoto);
    }

    /**
     * Why the requested cut is not the one shown, for readouts — null when it is, when nothing
     * is shipped, or when the species has no cuts.
     */
    public static String missingCutNote(WoodSpecies species, SawCut cut)
    {
        if (!species.supportsCut()) return null;
        SawCut c = cut == null ? SawCut.flat : cut;
        SawCut shown = photoCut(species, c);
        // No note is given when the requested cut is shown, and none when nothing is shipped at
        // all.
        if (shown == null || shown == c) return null;
        return "No " + plain(c) + " photo for " + species.shortLabel() + " yet, so this shows " + plain(shown) + ".";
    }

    private static String plain(SawCut c)
    {
        return c.label().toLowerCase(Locale.ROOT).replace(" (plain)", "");
    }

    /** The wood photograph for a job — species, effective cut, and grain direction. */
    public static WoodTexture texture(JobSetup job)
    {
        return texture(job.species, job.effectiveCut(), job.grainDirection);
    }

    /** The plain (flat-cut) texture for a species; null if the species has no photograph. */
    public static WoodTexture texture(WoodSpecies species)
    {
        return texture(species, SawCut.flat, GrainDirection.x);
    }

    /** A per-species, per-cut, per-grain-direction texture, or null when there is no readable photograph. */
    public static WoodTexture texture(WoodSpecies species, SawCut cut, GrainDirection grain)
    {
        URL url = url(species, cut);
        if (url == null) return null;
        String key = url.toExternalForm();
        // The lock is held only for the lookup, so two threads can both decode the same photo; the
        // later put overwrites with an equal texture.
        synchronized (cache)
        {
            WoodTexture t = cache.get(key);
            // One decoded copy is cached per URL, and grain variants are made on demand while
            // sharing its pixel array.
            if (t != null) return t.withGrain(grain);
        }

        BufferedImage image;
        try (InputStream in = url.openStream())
        {
            image = ImageIO.read(in);
        }
        catch (IOException e)
        {
            return null;
        }
        // ImageIO.read returns null when no installed reader can decode the stream.
        if (image == null) return null;

        int w = image.getWidth(), h = image.getHeight();
        int[] argb = image.getRGB(0, 0, w, h, null, 0, w);
        byte[] pixels = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++)
        {
            int p = argb[i];
            // The byte casts keep only the low 8 bits of each shift, which pulls out R, G and B
            // from the packed ARGB value.
            pixels[i * 4] = (byte) (p >> 16);
            pixels[i * 4 + 1] = (byte) (p >> 8);
            pixels[i * 4 + 2] = (byte) p;
            // Alpha is forced to opaque so argbAt and the canvas never see transparency.
            pixels[i * 4 + 3] = (byte) 0xff;
        }
        WoodTexture t = new WoodTexture(w, h, pixels, mmAcross);
        synchronized (cache)
        {
            cache.put(key, t);
        }
        return t.withGrain(grain);
    }

    /**
     * A seamless texture tile for the canvas: the photograph's mirror period (see
     * {@link WoodTexture#tilePixels}) downscaled so its largest side is at most
     * {@link #maxTileSide}, with its period in mm and the photograph's luminance.
     */
    public record CanvasTile(int width, int height, int[] argb,
                             double periodX, double periodY, double luminance)
    {
    }

    /** The memoisation key of a job's tile: species, effective cut and grain direction. */
    static String tileKey(JobSetup job)
    {
        return job.species.rawValue + "-" + job.effectiveCut().rawValue + "-" + job.grainDirection.rawValue;
    }

    /** The job's tile, memoised. Null when the species has no photograph. */
    public static CanvasTile canvasTile(JobSetup job)
    {
        String key = tileKey(job);
        synchronized (tiles)
        {
            CanvasTile tile = tiles.get(key);
            if (tile != null) return tile;
        }

        WoodTexture t = texture(job);
        if (t == null) return null;

        int[] size = t.tileSize();
        int[] full = t.tilePixels();
        // The scale is never above 1, so tiles only shrink. Example: a 2000×1000 period gives s =
        // 0.768, producing a 1536×768 tile.
        double s = Math.min(1, maxTileSide / (double) Math.max(size[0], size[1]));
        // Each side is at least 1 pixel, so very thin periods do not round down to an empty image.
        int tw = Math.max(1, (int) Math.round(size[0] * s)), th = Math.max(1, (int) Math.round(size[1] * s));

        int[] argb = full;
        // Resampling is skipped when no shrink is needed, and the full period is used directly.
        if (tw != size[0] || th != size[1])
        {
            // Resample the period through a scratch RGB image.
            BufferedImage src = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
            src.setRGB(0, 0, size[0], size[1], full, 0, size[0]);
            BufferedImage dst = new BufferedImage(tw, th, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
            g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, tw, th, null);
            g.dispose();
            argb = dst.getRGB(0, 0, tw, th, null, 0, tw);
            // Reading back a TYPE_INT_RGB image may leave the alpha byte as zero, so it is set to
            // opaque here.
            for (int i = 0; i < argb.length; i++) argb[i] |= 0xff000000; // force opaque alpha
        }

        // The period in mm comes from the texture, not the pixel size, so a downscaled tile still
        // covers the same real distance.
        double[] period = t.period();
        CanvasTile tile = new CanvasTile(tw, th, argb, period[0], period[1], t.luminance());
        synchronized (tiles)
        {
            tiles.put(key, tile);
        }
        return tile;
    }

    /**
     * The wood rendered at a plate's real size and grain, as ARGB pixels. Null when the wood
     * has no photograph.
     */
    public static int[] swatch(WoodSpecies species, SawCut cut, GrainDirection grain,
                               double widthMM, double heightMM, int pixelsWide, int pixelsHigh)
    {
        WoodTexture t = texture(species, cut, grain);
        // The swatch is sampled from the origin, so its pattern lines up with a stock area that
        // starts at (0, 0).
        return t == null ? null : t.image(0, 0, widthMM, heightMM, pixelsWide, pixelsHigh);
    }
}
