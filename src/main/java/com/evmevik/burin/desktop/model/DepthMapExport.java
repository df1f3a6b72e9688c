package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.DepthMapImage;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.ReliefTrace;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/** Depth-map PNG export for placed models, and retracing a depth map as an image.
 *  Operates on an {@link AppModel}'s project. */
public final class DepthMapExport {
    private DepthMapExport() {}

    /** Save-panel type for the PNG depth-map output. */
    public static final Dialogs.FileType pngType = new Dialogs.FileType("PNG image", List.of("png"));

    /** A depth-map PNG from a height map + real-world size + options, or null when it
     *  can't be made. Core of the model's depth-map exports. */
    public static byte[] pngData(HeightMap map, double width, double height, double depth, DepthMapImage.Options options) {
        // Written as a negated "all positive" test so NaN sizes are rejected too, as well as zero
        // or negative ones.
        if (!(map.width > 0 && map.height > 0 && width > 0 && height > 0)) { return null; }
        int[] dims = DepthMapImage.pixelSize(map, width, height, options.dpi);
        int pw = dims[0], ph = dims[1];
        int[] grey = DepthMapImage.grey(map, pw, ph, options.invert);
        int[] samples = DepthMapImage.samples(grey, options.bitDepth);
        boolean wide = options.bitDepth == DepthMapImage.BitDepth.sixteen;
        // The raster type must match the sample range: 16-bit samples need an unsigned-short
        // raster, 8-bit a byte raster.
        BufferedImage img = new BufferedImage(pw, ph, wide ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY);
        img.getRaster().setPixels(0, 0, pw, ph, samples);
        // The DPI is recomputed from the rounded pixel count over the real size in mm, so the
        // stored resolution matches the pixels actually written. For example, 254 px across 25.4
        // mm gives 254 dpi.
        double dpiX = pw / (width / 25.4), dpiY = ph / (height / 25.4);
        try {
            // When no PNG writer is registered, next() throws NoSuchElementException. The catch
            // below turns that into null.
            ImageWriter writer = ImageIO.getImageWritersByFormatName("png").next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
            String format = "javax_imageio_png_1.0";
            IIOMetadataNode root = new IIOMetadataNode(format);
            IIOMetadataNode phys = new IIOMetadataNode("pHYs");
            // pHYs stores pixels per metre. For example, 300 dpi / 0.0254 gives 11811.
            phys.setAttribute("pixelsPerUnitXAxis", Long.toString(Math.round(dpiX / 0.0254)));
            phys.setAttribute("pixelsPerUnitYAxis", Long.toString(Math.round(dpiY / 0.0254)));
            phys.setAttribute("unitSpecifier", "meter");
            root.appendChild(phys);
            IIOMetadataNode text = new IIOMetadataNode("tEXt");
            IIOMetadataNode entry = new IIOMetadataNode("tEXtEntry");
            entry.setAttribute("keyword", "Description");
            entry.setAttribute("value", DepthMapImage.description(options.invert, depth, width, height));
            text.appendChild(entry);
            root.appendChild(text);
            // Merged into the writer's default metadata, so the other default chunks are kept. The
            // root name must be the native PNG format name.
            meta.mergeTree(format, root);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
                writer.setOutput(ios);
                writer.write(null, new IIOImage(img, null, meta), param);
            } finally {
                // Disposed in finally so the writer is released even when writing fails.
                writer.dispose();
            }
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /** PNG depth map for a placed model, sized to its frame; null when it can't be made. */
    public static byte[] depthMapPNG(Project p, UUID modelID, DepthMapImage.Options options) {
        PlacedModel m = model(p, modelID);
        // A missing model and a model whose frame path is gone both give null.
        VectorPath frame = m == null ? null : frame(p, m);
        if (frame == null) { return null; }
        Rect2 b = frame.bounds();
        // pngData treats the frame's width and height as millimetres.
        return pngData(m.heightMap(), b.width(), b.height(), m.depth, options);
    }

    /** The placed model for an ID, or null. */
    static PlacedModel model(Project p, UUID id) {
        if (id == null) { return null; }
        // Returns the first match. A null ID returns before any equals call.
        for (var m : p.models) { if (m.id.equals(id)) { return m; } }
        return null;
    }

    /** The sheet path a model's height map is masked to (its frame). */
    static VectorPath frame(Project p, PlacedModel m) {
        // A null or dangling frameID matches nothing and gives null.
        for (var v : p.paths) { if (v.id.equals(m.frameID)) { return v; } }
        return null;
    }

    /** Open the depth-map export sheet for a model (by ID, else the selected one, else
     *  the only one); no-op when there is none. */
    public static void openDepthMapExport(AppModel m, UUID modelID) {
        PlacedModel pm = model(m.project(), modelID);
        // Fallback order: the given ID, then the selection, then the project's only model.
        if (pm == null) { pm = m.selectedModel(); }
        if (pm == null && m.project().models.size() == 1) { pm = m.project().models.get(0); }
        if (pm == null) { return; }
        m.depthMapModelID = pm.id;
        m.showDepthMapExport = true;
        m.changed();
    }

    /** Convenience: the depth map PNG for a model of the app's project, or null on failure. */
    public static byte[] depthMapPNG(AppModel m, UUID modelID, DepthMapImage.Options options) {
        // heightMap() or the frame lookup may throw; this overload turns that into null.
        try {
            return depthMapPNG(m.project(), modelID, options);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Present a save panel and write a PNG depth map. Returns true once a map was written. */
    public static boolean saveDepthMap(AppModel m, UUID modelID, DepthMapImage.Options options) {
        PlacedModel pm = model(m.project(), modelID);
        // A missing model returns false without an alert.
        if (pm == null) { return false; }
        // The PNG is made before the save panel, so a failure is reported before a file is chosen.
        byte[] png = depthMapPNG(m, modelID, options);
        if (png == null) {
            m.alert = new AlertMessage("Save Depth Map", "The depth map couldn't be made. Try a lower DPI.");
            m.changed();
            return false;
        }
        Path url = m.dialogs.save(fileStem(pm.name) + " depth map.png", pngType);
        if (url == null) { return false; }
        String name = url.getFileName().toString();
        // ".png" is added when missing, case-insensitively: "map" becomes "map.png", and "map.PNG"
        // is kept.
        if (!name.toLowerCase(Locale.ROOT).endsWith(".png")) {
            url = url.resolveSibling(name + ".png");
        }
        try {
            Files.write(url, png);
        } catch (IOException e) {
            // Some exceptions carry no message, so toString() is used instead.
            m.alert = new AlertMessage("Save Depth Map", e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.toString());
            m.changed();
            return false;
        }
        // The sheet closes only after a successful write.
        m.showDepthMapExport = false;
        return true;
    }

    /** An 8-bit depth-map PNG for a model, as an image-trace seed: the height map
     *  rendered to the frame's size plus the frame bounds and a default trace level. */
    public static TraceSeed depthMapTraceSeed(AppModel m, UUID modelID) {
        PlacedModel pm = model(m.project(), modelID);
        VectorPath frame = pm == null ? null : frame(m.project(), pm);
        if (frame == null) { return null; }
        HeightMap map;
        try {
            map = pm.heightMap();
        } catch (RuntimeException e) {
            return null;
        }
        Rect2 b = frame.bounds();
        // The trace seed is always 8-bit with default options, whatever the user's export
        // settings.
        byte[] png = pngData(map, b.width(), b.height(), pm.depth, new DepthMapImage.Options(DepthMapImage.BitDepth.eight));
        if (png == null) { return null; }
        Double level = ReliefTrace.defaultLevel(map, pm.depth);
        return new TraceSeed(png, fileStem(pm.name) + " depth map", b, "the model", true,
                level == null ? null : level / Math.max(pm.depth, 1e-9));
    }

    /** Open the image-trace sheet seeded with a model's depth map. From the depth-map
     *  sheet the trace is queued until that sheet closes. */
    public static void traceDepthMapAsImage(AppModel m, UUID modelID, boolean fromSheet) {
        UUID id = modelID;
        if (id == null && m.selectedModel() != null) { id = m.selectedModel().id; }
        if (id == null && m.project().models.size() == 1) { id = m.project().models.get(0).id; }
        if (id == null) { return; }
        TraceSeed seed = depthMapTraceSeed(m, id);
        if (seed == null) { return; }
        if (fromSheet) {
            // While the depth-map sheet is up, the seed is only queued. presentQueuedImageTrace
            // shows it once that sheet has closed.
            m.queuedImageTraceSeed = seed;
            m.showTraceDetail = false;
        } else {
            m.imageTraceSeed = seed;
            m.showImageTrace = true;
        }
        m.changed();
    }

    /** Present a retrace queued via {@link #traceDepthMapAsImage}, once the depth-map
     *  sheet has closed. No-op when nothing is queued. */
    public static void presentQueuedImageTrace(AppModel m) {
        TraceSeed seed = m.queuedImageTraceSeed;
        if (seed == null) { return; }
        // Cleared before presenting, so a queued seed is shown at most once.
        m.queuedImageTraceSeed = null;
        m.imageTraceSeed = seed;
        m.showImageTrace = true;
        m.changed();
    }

    /** A model name with any file extension removed — default suggested file name
     *  ("Bunny.bmp" → "Bunny"); "Model" when empty. */
    public static String fileStem(String name) {
        String n = name == null ? "" : name;
        int slash = n.lastIndexOf('/');
        int dot = n.lastIndexOf('.');
        // The dot must come at least one character after the last slash. So ".hidden" and "dir/.x"
        // are kept whole, "a.b.c" gives "a.b", and "Bunny." gives "Bunny".
        String stem = dot > slash + 1 ? n.substring(0, dot) : n;
        return stem.isEmpty() ? "Model" : stem;
    }

    /** Run env-gated depth-map automation:
     *  {@code BURIN_SHEET=depthtrace} opens the first model's retrace sheet;
     *  {@code BURIN_SHEET=depthmap} opens its depth-map export sheet;
     *  {@code BURIN_SAVE_DEPTH_MAP=/path.png} writes its depth map (options from
     *  {@code BURIN_DEPTH_MAP_OPTIONS=8|16,invert,dpi=N}). Returns true when any
     *  of these ran. */
    public static boolean runDepthMapHooks(AppModel m, Map<String, String> env) {
        boolean ran = false;
        if ("depthtrace".equals(env.get("BURIN_SHEET")) && !m.project().models.isEmpty()) {
            PlacedModel first = m.project().models.get(0);
            // Selects the first model's frame before opening the sheet.
            m.setSelection(Set.of(first.frameID));
            traceDepthMapAsImage(m, first.id, false);
            ran = true;
        }
        if ("depthmap".equals(env.get("BURIN_SHEET")) && !m.project().models.isEmpty()) {
            PlacedModel first = m.project().models.get(0);
            m.setSelection(Set.of(first.frameID));
            openDepthMapExport(m, first.id);
            ran = true;
        }
        String path = env.get("BURIN_SAVE_DEPTH_MAP");
        if (path != null && !m.project().models.isEmpty()) {
            DepthMapImage.Options o = depthMapOptions(env.getOrDefault("BURIN_DEPTH_MAP_OPTIONS", ""));
            byte[] png = depthMapPNG(m, m.project().models.get(0).id, o);
            if (png != null) {
                try {
                    Files.write(Path.of(path), png);
                    System.err.println("Saved depth map " + path);
                } catch (IOException e) {
                    System.err.println("Depth map not saved: " + e.getLocalizedMessage());
                }
            }
            // Counts as run even when no PNG was made or the write failed.
            ran = true;
        }
        return ran;
    }

    /** Depth-map options from a {@code BURIN_DEPTH_MAP_OPTIONS} value, comma-joined
     *  tokens: {@code 8|16}, {@code invert}, {@code dpi=N}. */
    public static DepthMapImage.Options depthMapOptions(String spec) {
        DepthMapImage.Options o = new DepthMapImage.Options();
        // An empty spec splits to one empty token, which leaves all defaults. Unknown tokens are
        // ignored, and later tokens win: "8,16" gives 16-bit.
        for (String raw : spec.split(",")) {
            String part = raw.strip().toLowerCase(Locale.ROOT);
            if (part.equals("8")) { o.bitDepth = DepthMapImage.BitDepth.eight; }
            if (part.equals("16")) { o.bitDepth = DepthMapImage.BitDepth.sixteen; }
            if (part.equals("invert")) { o.invert = true; }
            if (part.startsWith("dpi=")) {
                try {
                    // A malformed number keeps the default DPI.
                    o.dpi = Double.parseDouble(part.substring(4));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return o;
    }
}
