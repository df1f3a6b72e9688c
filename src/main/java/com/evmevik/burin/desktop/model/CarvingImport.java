package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.GrayImage;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.cloudfiles.CloudFileKind;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.ModelFootprint;
import com.evmevik.burin.core.relief.ModelFormat;
import com.evmevik.burin.core.relief.PlacedModel;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Importing 3D models, drawings and projects: the pending {@link ModelImport}, the extension
 * lists and the entry points that start an import. Static over {@link AppModel}. Also
 * {@link #dropFiles} (handling everything dropped on the window) and {@link #placeModel}
 * (turning an import into placed {@link PlacedModel}s).
 */
public final class CarvingImport {

    private CarvingImport() {}

    /** A pending 3D-model/depth-map import: the raw bytes (so re-decoding on orientation/units change
     * needs no second read), the parsed height map, and the chosen options. */
    public static final class ModelImport {
        /**
         * A fresh random id per import, so two imports of the same file still tell apart.
         */
        public final UUID id = UUID.randomUUID();
        public final Path url;
        /**
         * The whole file as read; reread decodes from these bytes again instead of touching the
         * file.
         */
        public final byte[] data;
        /** The mesh format, or null for a depth-map picture. */
        public final ModelFormat format;
        /** The units the mesh file is read in. */
        public Units fileUnits = Units.millimeters;
        /** Which face points up (meshes only). */
        public HeightMap.Orientation orientation = HeightMap.Orientation.top;
        /**
         * Passed to the picture decoder by reread; read always starts with false.
         */
        public boolean invert = false;
        /** Whether the background is left out of the placed model (default on). */
        public boolean leaveOutBackground = true;
        /** A removed background mask kept for re-enabling without re-reading. */
        public boolean[] savedMask;
        /** What the size fields open with; null otherwise. */
        public SizeHint sizeHint;
        /**
         * Replaced on every reread, so a held reference goes stale after an orientation, invert or
         * units change.
         */
        public HeightMap map;
        /** The mesh's full x/y/z extent in its file units (meshes only). */
        public Vec3 fileSize;

        public ModelImport(Path url, byte[] data, ModelFormat format, HeightMap map, Vec3 fileSize) {
            this.url = url;
            this.data = data;
            this.format = format;
            this.map = map;
            this.fileSize = fileSize;
        }

        public String name() { return url.getFileName().toString(); }
        public boolean isMesh() { return format != null; }

        /** The map to place: a mesh keeps its own map; a picture is stretched over the full range. */
        public HeightMap placedMap() {
            // A picture's levels are stretched to fill the full range, so a faint picture still
            // carves to the chosen depth.
            return format == null ? map.fittedToFullRange() : map;
        }

        /** A picture's own light-to-dark levels as a fraction of full range; null for a mesh or when
         * the map has no range. */
        public Double pictureRange() {
            if (format != null) return null;
            HeightMap.Range r = map.heightRange();
            // For example levels from 0.30 to 0.36 give 0.06, which is under the nearly-flat limit
            // of 0.1.
            return r == null ? null : r.hi() - r.lo();
        }

        /** Applies {@link #leaveOutBackground} to a picture's mask, keeping a removed mask for later. */
        public void applyBackgroundChoice() {
            if (format != null) return;
            if (leaveOutBackground) {
                // The saved mask is put back only when it still fits the map cell for cell; after
                // a reread changes the map's size, the background stays in.
                if (map.mask == null && savedMask != null
                        && savedMask.length == map.values.length) map.mask = savedMask;
            } else if (map.mask != null) {
                // Keeping the mask lets the user turn the background back off without decoding
                // again.
                savedMask = map.mask;
                map.mask = null;
            }
        }

        /** Whether the dialog asks for file units: only for meshes whose format doesn't carry them. */
        public boolean showsFileUnits() {
            return format != null && !format.carriesUnits();
        }

        /** The mesh's full X/Y/Z size in millimeters given the chosen file units. */
        public Vec3 fileSizeMM() {
            return fileSize == null ? null : new Vec3(fileUnits.toMM(fileSize.x()), fileUnits.toMM(fileSize.y()),
                    fileUnits.toMM(fileSize.z()));
        }

        /** Human notes about this model against the material, shown in the import sheet before
         * placement. */
        public List<String> warnings(JobSetup job, double width, double height, double depth) {
            List<String> out = new ArrayList<>();
            Units u = job.units;
            // The big-file case: scaled to fit.
            Vec3 s = fileSizeMM();
            // The 1e-6 slack keeps a model that matches the material exactly, up to rounding, from
            // being reported as bigger.
            if (s != null && (s.x() > job.width + 1e-6 || s.y() > job.height + 1e-6))
                out.add("The model in the file is "
                        + u.format(s.x()) + " × " + u.format(s.y()) + " " + u.abbreviation()
                        + ", bigger than the " + u.format(job.width) + " × " + u.format(job.height)
                        + " " + u.abbreviation() + " material; it is scaled down to fit.");
            // This note is left out when the chosen depth is already past the material, since the
            // deeper-than-material note below covers that.
            if (s != null && s.z() > job.thickness + 1e-6 && depth <= job.thickness + 1e-6)
                // Only when the chosen depth itself stays within the material.
                out.add("The model in the file is "
                        + u.format(s.z()) + " " + u.abbreviation()
                        + " tall, more than the material's " + u.format(job.thickness) + " "
                        + u.abbreviation() + "; the depth is reduced to suit.");
            // Only one of the two depth notes can show; being past the whole thickness wins over
            // being past half.
            if (depth > job.thickness + 1e-6) out.add("Deeper than the material (" + u.format(job.thickness) + " " + u.abbreviation() + " thick).");
            else if (depth > job.thickness / 2 + 1e-6) out.add("Deeper than half the material; little will be left under the carving.");
            if (width > job.width + 1e-6 || height > job.height + 1e-6) out.add("Wider than the material; the frame will run off the edge.");
            // When the darkest and brightest parts of a picture differ by almost nothing, the relief
            // comes out flat and what variation there is gets stretched over the whole depth.
            Double r = pictureRange();
            // A range of 0.06 reads as "6% of black to white".
            if (r != null && r < NEARLY_FLAT_RANGE)
                out.add("The picture's light and dark levels differ very little ("
                    + Math.round(r * 100) + "% of black to white), so the relief is nearly flat"
                    + " and the little variation there is gets stretched over the whole depth."
                    + " A picture with stronger light-to-dark differences carves better.");
            return out;
        }

        /** Below this picture range the relief counts as nearly flat. */
        public static final double NEARLY_FLAT_RANGE = 0.1;
    }

    /** A model's suggested width, height and depth. */
    public record Size(double width, double height, double depth) {}

    /** The dimensions a source already knows, offered to the size fields as their start values:
     * a width, and optionally a height. */
    public record SizeHint(double width, Double height) {}

    /** The file-reading half of an import: the decoded map and, for meshes, the file's size. */
    public record Read(HeightMap map, Vec3 size) {}

    /** Picture extensions, and whole-project extensions that take the project import path. */
    public static final List<String> imageExtensions = List.of("png", "jpg", "jpeg", "tif", "tiff", "bmp", "gif");
    public static final List<String> projectExtensions = List.of("crv3d", "crv");

    /** Pick a file to import — a mesh, a picture to be a depth map, a drawing, or a whole project —
     * from Cloud Files or the open panel. */
    public static void importModel(AppModel m) {
        // Copied into a mutable list, since further extensions are appended below.
        List<String> exts = new ArrayList<>(ModelFormat.allExtensions());
        exts.addAll(projectExtensions);
        exts.addAll(List.of("step", "stp"));
        exts.addAll(imageExtensions);
        // Plugin extensions are added only when not already listed, so the open panel gets no
        // duplicates.
        for (String e : m.plugins.importers.fileExtensions())
            if (!exts.contains(e)) exts.add(e);
        m.choose(new CloudPick("Import 3D Model", "Import",
                Set.of(CloudFileKind.model, CloudFileKind.crv, CloudFileKind.vector, CloudFileKind.picture),
                null, () -> {
            var urls = m.dialogs.open(List.of(new Dialogs.FileType(
                    "3D model, depth map, project or drawing", exts)), false,
                    "Choose a 3D model (STL, OBJ, 3MF or STEP), a grayscale depth map (white is high), a CRV project (.crv, .crv3d) or a drawing (DXF, SVG, EPS…)");
            if (!urls.isEmpty()) importModelChoice(m, urls);
        }, url -> importModelChoice(m, List.of(url))));
    }

    public static void importModelChoice(AppModel m, List<Path> urls) {
        if (urls.isEmpty()) return;
        Path first = urls.get(0);
        // STEP is checked first, so a STEP file never reaches the mesh or importer checks.
        if (STEPImport.isSTEP(first)) {
            m.prepareSTEPImport(first);
            return;
        }
        // Whole projects take the project path.
        if (projectExtensions.contains(extension(first))) {
            m.importVectors(urls);
            return;
        }
        // Mesh and picture files belong to the relief pipeline before the importer list is asked.
        boolean reliefFormat = ModelFormat.detect(first) != null
            || LaserJobs.isImageFile(first);
        if (!reliefFormat && m.plugins.importers.importer(first) != null) {
            // Plugin-importer files are vector drawings.
            m.importVectors(urls);
            return;
        }
        prepareModelImport(m, first);
    }

    /** Lowercased extension of a path, "" when there is none. */
    static String extension(Path p) {
        // getFileName is null for a root path, which then counts as having no extension.
        String n = p.getFileName() == null ? "" : p.getFileName().toString();
        int dot = n.lastIndexOf('.');
        // A trailing dot yields ""; a name like ".png" yields "png".
        return dot < 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** Whether a file might be a relief picture, judged by its extension. */
    public static boolean looksLikeAPicture(Path url) {
        // Wider than imageExtensions: heic and webp are included here.
        return List.of("png", "jpg", "jpeg", "tif", "tiff", "heic", "bmp", "gif", "webp").contains(extension(url));
    }

    /** Read a model off the calling thread and surface the result on the UI thread. */
    public static void prepareModelImport(AppModel m, Path url) {
        // Set before the thread starts so the UI can show a loading state at once.
        m.modelLoading = url.getFileName().toString();
        m.changed();
        // The read and decode run off the UI thread; all model fields change only inside
        // m.ui.execute.
        Thread t = new Thread(() -> {
            ModelImport result = null;
            String failure = null;
            try {
                result = read(url);
            } catch (RuntimeException e) {
                failure = e.getMessage() != null ? e.getMessage() : e.toString();
            }
            final ModelImport r = result;
            final String f = failure;
            m.ui.execute(() -> {
                m.modelLoading = null;
                if (r != null) {
                    m.modelImport = r;
                    // The Cloud Files kind follows the file extension, not the detected format.
                    m.cloudFiles.imported(url, LaserJobs.isImageFile(url)
                            ? CloudFileKind.picture
                            : CloudFileKind.model);
                } else {
                    m.alert = new AlertMessage("Couldn't import the 3D model", f);
                }
                m.changed();
            });
        }, "burin-model-import");
        // A daemon thread does not keep the application alive if it quits mid-import.
        t.setDaemon(true);
        t.start();
    }

    /** Decode {@code data} with the given orientation/invert choices. Meshes decode to a relief
     * surface plus their size in file units; pictures decode as brightness. */
    public static Read readModel(Path url, byte[] data,
                                        ModelFormat format,
                                        HeightMap.Orientation orientation, boolean invert) {
        if (format != null) {
            // Both decoders are given 1000 as an extra argument here.
            HeightMap.STLModel r = HeightMap.fromModel(data, format, orientation, 1000);
            return new Read(r.map(), r.size());
        }
        return new Read(HeightMap.fromImage(new GrayImage(data, 1000), invert, true), null);
    }

    /** Reads a file into a pending import. */
    public static ModelImport read(Path url) {
        byte[] data;
        try { data = Files.readAllBytes(url); } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage() != null ? e.getMessage() : e.toString(), e);
        }
        ModelFormat format =
                ModelFormat.detect(url);
        // Content detection only when the extension named nothing, and never for a picture.
        if (format == null && !looksLikeAPicture(url))
            format = ModelFormat.detect(data, null);
        Read r = readModel(url, data, format, HeightMap.Orientation.top, false);
        return new ModelImport(url, data, format, r.map(), r.size());
    }

    public static ModelImport loadModelImport(AppModel m, Path url) {
        try {
            return read(url);
        } catch (RuntimeException e) {
            String why = e.getMessage() != null ? e.getMessage() : e.toString();
            // The alert is shown on the UI thread.
            m.ui.execute(() -> {
                m.alert = new AlertMessage("Couldn't import the 3D model", why);
                m.changed();
            });
            return null;
        }
    }

    /** Re-derive the preview after an orientation/invert/units toggle from the kept bytes. Meshes
     * refresh the reported size too; pictures keep their background choice applied. */
    public static ModelImport reread(ModelImport m) {
        Read r = readModel(m.url, m.data, m.format, m.orientation, m.invert);
        m.map = r.map();
        // A picture has no file size, so fileSize stays null for it.
        if (m.format != null) m.fileSize = r.size();
        // A fresh map comes with its own mask, so the background choice must be applied again.
        m.applyBackgroundChoice();
        return m;
    }

    /** Everything dropped in one go. Returns false when there was nothing to open or import. */
    public static boolean dropFiles(AppModel m, List<Path> urls) {
        // A BURIN project takes priority over anything dropped with it.
        for (Path url : urls) {
            String ext = extension(url);
            if (ext.equals("burin") || ext.equals("json")) {
                m.confirmDiscard(() -> m.openFile(url));
                return true;
            }
        }
        // An untouched, empty document.
        boolean fresh = m.project().paths.isEmpty() && m.project().toolpaths.isEmpty()
            && m.project().models.isEmpty() && !m.dirty;
        List<Path> models = new ArrayList<>();
        List<Path> drawings = new ArrayList<>();
        for (Path url : urls) {
            // A file can land in both lists when it has a mesh extension and a plugin importer
            // claims it too.
            if (ModelFormat.detect(url) != null) models.add(url);
            var importer = m.plugins.importers.importer(url);
            if (importer != null) drawings.add(url);
        }
        // STEP files take their own preparation path; the first one found is used.
        Path step = null;
        for (Path d : drawings) if (STEPImport.isSTEP(d)) { step = d; break; }
        // STEP files are kept apart so the drawing import never receives them.
        drawings.removeIf(STEPImport::isSTEP);
        if (step != null && models.isEmpty() && drawings.isEmpty()) {
            // In an empty document a single STEP file is opened directly rather than prepared for
            // import.
            if (fresh) m.openFile(step);
            else m.prepareSTEPImport(step);
            return true;
        }
        if (models.isEmpty() && drawings.isEmpty()) {
            // No 3D file or drawing among them: a picture is placed as an image.
            for (Path url : urls)
                if (LaserJobs.isImageFile(url)) {
                    LaserJobs.placeImage(m, url);
                    return true;
                }
            return false;
        }
        // An empty document opens the first thing dropped; the rest is imported into it.
        Path first = !models.isEmpty() ? models.get(0) : drawings.get(0);
        if (fresh) {
            m.openFile(first);
            // A single dropped file is fully handled by opening it.
            if (models.size() + drawings.size() == 1 && step == null) return true;
        }
        // When a drawing was opened, it is skipped here so it is not imported twice.
        if (!drawings.isEmpty() && !(fresh && models.isEmpty() && drawings.size() == 1))
            m.importVectors(fresh && models.isEmpty()
                ? new ArrayList<>(drawings.subList(1, drawings.size())) : drawings);
        // When the first mesh was the file opened it is not imported again; otherwise only the
        // first mesh is imported, and a STEP file is prepared only when no mesh is.
        if (!models.isEmpty() && !(fresh && models.get(0).equals(first)))
            prepareModelImport(m, models.get(0));
        else if (step != null) m.prepareSTEPImport(step);
        return true;
    }

    /** Turn an import into placed models: each piece becomes a vector frame traced around it (holes
     * drawn too) plus a {@link PlacedModel} whose mask keeps the exact contour, all in one undo step.
     * Returns the first placed model, or null if nothing was placed. */
    public static PlacedModel placeModel(AppModel m, HeightMap map, String name,
                                                double width, double height, double depth) {
        return placeModel(m, map, name, width, height, depth, null);
    }

    public static PlacedModel placeModel(AppModel m, HeightMap map, String name,
                                                double width, double height, double depth, Vec2 center) {
        Vec2 c = center != null ? center : m.project().job.materialRect().center();
        // The rectangle is centered on c; y runs upward, so row 0 of the map is at maxY.
        Rect2 whole = new Rect2(c.x() - width / 2, c.y() - height / 2, c.x() + width / 2, c.y() + height / 2);
        double cellW = width / map.width, cellH = height / map.height;
        List<HeightMap.Piece> pieces = List.of(new HeightMap.Piece(map, 0, 0));
        if (map.mask != null) {
            List<HeightMap.Piece> found = map.footprintPieces();
            // A null or empty piece list falls back to the whole map as a single piece.
            if (found != null && !found.isEmpty()) pieces = found;
        }
        List<VectorPath> paths = new ArrayList<>();
        List<PlacedModel> models = new ArrayList<>();
        for (int i = 0; i < pieces.size(); i++) {
            HeightMap.Piece piece = pieces.get(i);
            HeightMap pm = piece.map();
            byte[] png = pm.pngData();
            // A piece with no PNG data is skipped, so fewer models than pieces can result.
            if (png == null) continue;
            // Rows count down from the top: with height 100 over a 50-row map (cellH 2), a piece
            // at y0 10 with 5 rows spans y from maxY-30 to maxY-20.
            Rect2 rect = new Rect2(whole.minX() + piece.x0() * cellW,
                    whole.maxY() - (piece.y0() + pm.height) * cellH,
                    whole.minX() + (piece.x0() + pm.width) * cellW, whole.maxY() - piece.y0() * cellH);
            // A masked piece is framed by its traced outline; otherwise by its rectangle.
            ModelFootprint.Outline outline = pm.mask == null ? null
                    : ModelFootprint.outline(pm.mask, pm.width, pm.height, rect);
            VectorPath frame;
            List<VectorPath> holes = new ArrayList<>();
            if (outline != null) {
                // One group for the outline and its holes.
                UUID group = outline.holes().isEmpty() ? null : UUID.randomUUID();
                frame = new VectorPath(outline.outer(), true, group);
                for (List<Vec2> hole : outline.holes()) holes.add(new VectorPath(hole, true, group));
            } else {
                frame = new VectorPath(List.of(new Vec2(rect.minX(), rect.minY()), new Vec2(rect.maxX(), rect.minY()),
                        new Vec2(rect.maxX(), rect.maxY()), new Vec2(rect.minX(), rect.maxY())), true);
            }
            paths.add(frame);
            paths.addAll(holes);
            // The model is tied to its frame by the frame's id.
            PlacedModel model = new PlacedModel(frame.id, png, depth,
                    pieces.size() > 1 ? name + " (" + (i + 1) + ")" : name);
            model.mask = pm.maskPNGData();
            models.add(model);
        }
        if (models.isEmpty()) return null;
        // All frames and models are added in one mutate, giving one undo step.
        m.mutate("Import 3D model " + name, p -> { p.paths.addAll(paths); p.models.addAll(models); });
        Set<UUID> selection = new HashSet<>();
        // Holes are selected together with their frames.
        for (VectorPath p : paths) selection.add(p.id);
        m.setSelection(selection);
        m.sidebarTab = SidebarTab.toolpaths;
        m.zoomToFitRequest++;
        // Tell the assistant which frames now hold a model.
        List<UUID> frames = new ArrayList<>();
        for (PlacedModel pm : models) frames.add(pm.frameID);
        m.assistant.modelPlaced(frames);
        return models.get(0);
    }

    /** The first size for an import: the size hint wins, then the mesh's own size, else a fraction of
     * the material; the aspect is the map's own. Bounded to 80% of the material. */
    public static Size suggestedModelSize(AppModel m, ModelImport mi) {
        JobSetup job = m.project().job;
        // Width over height of the map, for example 200 by 100 cells gives 2.
        double aspect = (double) mi.map.width / (double) mi.map.height;
        Vec3 size = mi.fileSizeMM();
        double w = mi.sizeHint != null ? mi.sizeHint.width()
            : size != null ? size.x() : job.width * 0.6;
        // On 300 mm material the width is at most 240, and 0.6 gives 180 when there is no hint and
        // no mesh size.
        if (w > job.width * 0.8) w = job.width * 0.8;
        double h = w / aspect;
        if (h > job.height * 0.8) {
            h = job.height * 0.8;
            w = h * aspect;
        }
        // The mesh depth scales with the width: a 100 mm wide, 20 mm tall mesh set to 50 mm wide
        // gets 10 mm of depth.
        double scale = size != null ? w / Math.max(size.x(), 1e-6) : 1.0;
        double depth = size != null ? size.z() * scale : Math.min(6.0, job.thickness / 2);
        // Depth is at least 0.5 but capped at half the thickness, and the cap wins when the
        // thickness is under 1.
        return new Size(w, h, Math.min(Math.max(0.5, depth), job.thickness / 2));
    }

    /** Set a placed model's carve depth. */
    public static void setModelDepth(AppModel m, UUID id, double depth) {
        // An unknown id changes nothing and adds no undo step.
        if (m.project().models.stream().noneMatch(x -> x.id.equals(id))) return;
        m.mutate("3D model depth", p -> p.setModelDepth(id, depth));
    }

    /** Set whether a placed model keeps its width/height proportions locked. */
    public static void setModelProportionsLocked(AppModel m, UUID id, boolean locked) {
        if (m.project().models.stream().noneMatch(x -> x.id.equals(id))) return;
        m.mutate(locked ? "Lock 3D model proportions" : "Unlock 3D model proportions",
                p -> p.setModelProportionsLocked(id, locked));
    }

    /** The remembered edge-cleanup width, millimeters. */
    public static final String modelCleanWidthKey = "modelCleanWidth";
    public static final double defaultModelCleanWidth = 3.0;

    public static double modelCleanWidth(AppModel m) {
        return m.defaults.doubleValue(modelCleanWidthKey, defaultModelCleanWidth);
    }

    public static void setModelCleanWidth(AppModel m, double mm) {
        m.defaults.set(modelCleanWidthKey, mm);
    }

    /** Strip narrow bumps out of a placed model's outline in one undo step. When the width would
     * remove the whole model, or nothing that narrow is found, an alert says so. */
    public static void cleanModelEdges(AppModel m, UUID id, double width) {
        if (m.project().models.stream().noneMatch(x -> x.id.equals(id))) return;
        // An array, so the mutate lambda can hand its result back out.
        Double[] removed = {null};
        m.mutate("Clean up 3D model edges", p -> removed[0] = p.cleanModelEdges(id, width));
        // Cleaning can remove paths, so selected ids that are gone are dropped.
        pruneSelection(m);
        // A null result means the width would remove the whole model; 0 means nothing was removed.
        if (removed[0] == null) {
            m.alert = new AlertMessage("Clean Up Edges",
                    "That width would remove the whole model. Try a smaller one.");
        } else if (removed[0] == 0) {
            m.alert = new AlertMessage("Clean Up Edges",
                    "No bumps that narrow were found. Try a larger width, or remove a bump by editing the outline's nodes.");
        }
        m.changed();
    }

    /** Drop selected ids whose paths no longer exist in the project. */
    static void pruneSelection(AppModel m) {
        var ids = new HashSet<UUID>();
        for (VectorPath p : m.project().paths) ids.add(p.id);
        var sel = new LinkedHashSet<UUID>();
        for (UUID id : m.selection()) if (ids.contains(id)) sel.add(id);
        // A new selection is set only when something was dropped; the LinkedHashSet keeps the
        // original order.
        if (sel.size() != m.selection().size()) m.setSelection(sel);
    }

    /** After a node edit, trim models whose outlines changed, and prune the selection if any were. */
    public static void trimModelsAfterNodeEdit(AppModel m, Project before) {
        // Only node edits made with the node tool trigger trimming.
        if (!"com.burin.vector.nodes".equals(m.activeToolID())
                || m.project().models.isEmpty()) return;
        if (!m.project().trimModels(before).isEmpty()) pruneSelection(m);
    }

    /** Compares the models' depths as stored in the file with the loaded ones and returns an alert
     * naming the models whose depth was reset, or null. */
    public static AlertMessage modelDepthResetAlert(byte[] data,
            Project loaded) {
        Project raw;
        try {
            raw = BurinJson.decode(data, Project.class);
        } catch (RuntimeException e) {
            // Models missing from loaded count as reset too.
            return null;   // unreadable: nothing to report
        }
        List<String> names = new ArrayList<>();
        for (var r : raw.models) {
            var now = loaded.models.stream().filter(x -> x.id.equals(r.id)).findFirst().orElse(null);
            if (now == null || now.depth != r.depth) names.add(r.name);
        }
        if (names.isEmpty()) return null;
        Units u = loaded.job.units;
        // 6 is used only when no loaded model has the first name.
        double depth = 6;
        for (var x : loaded.models) if (x.name.equals(names.get(0))) { depth = x.depth; break; }
        boolean one = names.size() == 1;
        return new AlertMessage("3D model depth reset",
                (one ? "A 3D model" : names.size() + " 3D models")
                + " had an impossible depth (a bug in resizing, fixed now) and "
                + (one ? "was" : "were") + " reset to "
                + u.format(depth) + " " + u.abbreviation()
                + ". Set the depth you want in the inspector, then save.");
    }

    /** A PNG file in the temporary folder named after the relief prompt (at most 40 characters,
     * slashes replaced). */
    public static Path reliefFile(String prompt) {
        String s = prompt.strip();
        // The prompt is cut to 40 characters before slashes are replaced, so the name cannot reach
        // a subfolder.
        String name = (s.length() > 40 ? s.substring(0, 40) : s).replace("/", "-");
        return Path.of(System.getProperty("java.io.tmpdir"), "AI relief - " + name + ".png");
    }

}
