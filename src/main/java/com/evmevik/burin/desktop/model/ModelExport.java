package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.StockSimulator;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.compute.ComputeBudget;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.MeshSolid;
import com.evmevik.burin.core.relief.OBJWriter;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.ThreeMFWriter;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/** Exports the job as a single 3D model: placed models, and optionally the calculated piece. */
public final class ModelExport {
    private ModelExport() {}

    /** The 3D-model formats Burin can write. */
    public enum Format {
        threeMF("3mf"), obj("obj"), step("step");
        public final String rawValue;
        Format(String rawValue) { this.rawValue = rawValue; }
        /** Key under which to remember the last-picked format. */
        public static final String storageKey = "exportModel.format";
        public String label() { return switch (this) { case threeMF -> "3MF"; case obj -> "OBJ"; default -> "STEP"; }; }
        public String fileExtension() { return rawValue; }
        public static Format fromRawValue(String raw) {
            if (raw == null) return null;
            for (Format c : Format.values()) if (c.rawValue.equals(raw)) return c;
            return null;
        }
        /** The format implied by an exported file's extension; 3MF when it names none Burin knows. */
        public static Format from(Path url) {
            String ext = CarvingImport.extension(url);
            if ("stp".equals(ext)) return step;
            Format f = fromRawValue(ext);
            return f != null ? f : threeMF;
        }
    }

    /** What the exported model contains. */
    public enum Kind {
        piece, model;
        public final String rawValue = name();
        public String label() { return this == piece ? "Finished piece (as in the 3D preview)" : "3D model only"; }
        public static Kind fromRawValue(String raw) {
            if (raw == null) return null;
            for (Kind c : Kind.values()) if (c.rawValue.equals(raw)) return c;
            return null;
        }
    }

    /** How detailed the exported surface is. Affects file size, not the machine path. */
    public enum Detail {
        fast, best;
        public final String rawValue = name();
        public String label() { return this == fast ? "Fast" : "Best"; }
        public int meshVertices() { return this == fast ? 600 : 1_400; }
        public int simulationCells() { return this == fast ? 800_000 : 3_000_000; }
        public static Detail fromRawValue(String raw) {
            if (raw == null) return null;
            for (Detail c : Detail.values()) if (c.rawValue.equals(raw)) return c;
            return null;
        }
    }

    public static final String formatKey = "exportModel.format";
    public static final String detailKey = "exportModel.detail";

    /** Calculated router toolpaths that are shown. */
    public static List<ToolpathResult> calculatedRouterResults(AppModel app) {
        List<ToolpathResult> out = new ArrayList<>();
        for (ToolpathSpec spec : app.project().toolpaths) {
            if (!app.project().isToolpathShown(spec)) continue;
            if (app.machine(spec) != MachineKind.router) continue;
            ToolpathResult result = app.results.get(spec.id);
            if (result != null) out.add(result);
        }
        return out;
    }

    /** Whether any shown router toolpath is calculated. */
    public static boolean hasCalculatedToolpaths(AppModel app) {
        return !calculatedRouterResults(app).isEmpty();
    }

    /** Whether anything can be exported at all. */
    public static boolean canExportModel(AppModel app) {
        return hasCalculatedToolpaths(app) || !app.project().models.isEmpty();
    }

    /** The sensible default: the finished piece when calculated, otherwise just the models. */
    public static Kind defaultKind(AppModel app) {
        return hasCalculatedToolpaths(app) ? Kind.piece : Kind.model;
    }

    /** Shown router toolpaths that have no result yet, for the pre-export hint. */
    public static List<ToolpathSpec> uncalculatedRouterToolpaths(AppModel app) {
        List<ToolpathSpec> out = new ArrayList<>();
        for (ToolpathSpec spec : app.project().toolpaths) {
            if (!app.project().isToolpathShown(spec)) continue;
            if (app.machine(spec) != MachineKind.router) continue;
            if (app.results.get(spec.id) == null) out.add(spec);
        }
        return out;
    }

    /** The placed models an export should include. When {@code ids} is non-null and non-empty it
     *  decides: every placed model whose id is listed, in project order. Otherwise the current
     *  model selection decides, and — when nothing is selected — all models. */
    public static List<PlacedModel> modelsForExport(AppModel app, List<UUID> ids) {
        List<PlacedModel> all = app.project().models;
        if (ids != null && !ids.isEmpty()) {
            List<PlacedModel> out = new ArrayList<>();
            for (PlacedModel m : all) if (ids.contains(m.id)) out.add(m);
            return out;
        }
        List<PlacedModel> selected = new ArrayList<>();
        for (PlacedModel m : all) if (app.selection().contains(m.frameID)) selected.add(m);
        return selected.isEmpty() ? new ArrayList<>(all) : selected;
    }

    /** The mesh grids an export of this kind would build, for sizing it up front. */
    public static List<MeshSolid.ReliefGrid> grid(AppModel app, Kind kind, Detail detail, List<UUID> modelIDs) {
        JobSetup job = app.project().job;
        List<MeshSolid.ReliefGrid> out = new ArrayList<>();
        if (kind == Kind.piece) {
            // Clamping the area to at least 1 keeps the cell size positive when the job has zero
            // width or height. Cells never go below 0.05. For example, a 300 × 200 job at Fast
            // gives sqrt(60000 / 800000) ≈ 0.274 per cell, so nx = ceil(300 / 0.274) + 1 = 1097.
            double area = Math.max(1.0, job.width * job.height);
            double cell = Math.max(0.05, Math.sqrt(area / detail.simulationCells()));
            // Adding 1 turns a count of cells into a count of grid points. Both axes keep at least
            // 2 points, so the grid always spans a nonzero area.
            int nx = Math.max(2, (int) Math.ceil(job.width / cell) + 1);
            int ny = Math.max(2, (int) Math.ceil(job.height / cell) + 1);
            MeshSolid.SimulatorGrid simGrid = MeshSolid.simulatorGrid(nx, ny, cell, job.width, job.height, detail.meshVertices());
            out.add(new MeshSolid.ReliefGrid(simGrid.cols(), simGrid.rows()));
        } else {
            for (PlacedModel placed : modelsForExport(app, modelIDs)) {
                try {
                    HeightMap map = new HeightMap(placed.heights);
                    out.add(MeshSolid.reliefGrid(map.width, map.height, detail.meshVertices()));
                } catch (RuntimeException unreadable) {
                    // A model whose heights can't be read adds nothing to the estimate.
                }
            }
        }
        return out;
    }

    /** Estimated triangle count and file sizes of an export. */
    public static MeshSolid.Estimate estimate(AppModel app, Kind kind, Detail detail) {
        // These totals are ints, so a very large estimate summed over many grids can overflow.
        int triangles = 0;
        int modelBytes = 0;
        int zipped = 0;
        // Passing null for the ids means the current selection (or every model) decides, which
        // matches the synchronous export path.
        for (MeshSolid.ReliefGrid g : grid(app, kind, detail, null)) {
            MeshSolid.Estimate e = MeshSolid.estimate(g.cols(), g.rows());
            triangles += e.triangles();
            modelBytes += e.modelBytes();
            zipped += e.zippedBytes();
        }
        return new MeshSolid.Estimate(triangles, modelBytes, zipped);
    }

    /** Thrown when there is nothing to export. */
    public static final class ExportError extends RuntimeException {
        public ExportError(String message) { super(message); }
    }

    /** One placed model to export; {@code mask} is an alpha mask aligned to heights, or null. */
    public record Relief(String name, byte[] heights, byte[] mask, Rect2 frame, double depth) {
        public Relief(String name, byte[] heights, Rect2 frame, double depth) { this(name, heights, null, frame, depth); }
    }

    /** Everything being exported, gathered on the calling thread. {@code results} are the calculated
     *  router toolpaths whose simulation makes up the piece; empty for a model export. */
    public record Job(Kind kind, Detail detail, JobSetup job, String title, List<ToolpathResult> results,
                      List<Relief> reliefs) {}

    /** Check the precondition and gather everything to build, on the calling thread. */
    public static Job prepare(AppModel app, Kind kind, Detail detail, List<UUID> modelIDs) {
        // The job is copied here so that edits made while the worker builds cannot change what
        // gets exported.
        JobSetup job = app.project().job.copy();
        String title = job.name.isEmpty() ? "job" : job.name;
        if (kind == Kind.piece) {
            List<ToolpathResult> results = calculatedRouterResults(app);
            if (results.isEmpty()) throw new ExportError("No calculated router toolpaths to export. Calculate them first.");
            return new Job(kind, detail, job, title, results, List.of());
        }
        List<PlacedModel> models = modelsForExport(app, modelIDs);
        if (models.isEmpty()) throw new ExportError("No 3D model is placed. Import one with File ▸ Import 3D Model….");
        List<Relief> reliefs = new ArrayList<>();
        for (PlacedModel placed : models) {
            VectorPath frame = null;
            // A model is sized by the path whose id equals its frameID. Models with no such path,
            // or whose path has a zero or negative extent, are skipped without an error.
            for (VectorPath path : app.project().paths) if (path.id.equals(placed.frameID)) { frame = path; break; }
            if (frame == null) continue;
            Rect2 bounds = frame.bounds();
            if (!(bounds.width() > 0 && bounds.height() > 0)) continue;
            // Depth is floored at 0.01 so a zero or negative depth still yields a solid with
            // thickness.
            reliefs.add(new Relief(placed.name, placed.heights, placed.mask, bounds, Math.max(0.01, placed.depth)));
        }
        // This is thrown only when every model was skipped. If some models were skipped and others
        // kept, the export goes ahead with just the kept ones.
        if (reliefs.isEmpty()) throw new ExportError("The placed models have no frame to size them by.");
        return new Job(kind, detail, job, title, List.of(), reliefs);
    }

    /** Build the mesh objects in the core. Call off the main thread. */
    public static List<ThreeMFWriter.Object> build(Job job) {
        if (job.kind() == Kind.piece) {
            // Simulate the calculated toolpaths onto a plain workpiece and keep that shape.
            String name = job.job().name.isEmpty() ? "Finished piece" : job.job().name;
            GenerationContext ctx = new GenerationContext(ComputeBudget.defaultBudget());
            // The simulation runs under the default compute budget carried by this context.
            return GenerationContext.run(ctx, () -> {
                StockSimulator sim = new StockSimulator(job.job(), job.detail().simulationCells());
                // Results are applied in project toolpath order, so later toolpaths cut the stock
                // that earlier ones left.
                for (ToolpathResult result : job.results()) sim.apply(result);
                var pieceSolid = MeshSolid.fromSimulator(sim, job.detail().meshVertices())
                        .translated((float) job.job().thickness);   // lifted by the stock thickness
                return List.of(new ThreeMFWriter.Object(name, pieceSolid));
            });
        }
        ArrayList<ThreeMFWriter.Object> objects = new ArrayList<>();
        for (Relief relief : job.reliefs()) {
            HeightMap map = HeightMap.fromPNG(relief.heights(), relief.mask());
            // Lift each model by its depth so it rises off the floor.
            MeshSolid solid = MeshSolid.fromRelief(map, relief.frame(), relief.depth(), job.detail().meshVertices())
                    .translated((float) relief.depth());
            objects.add(new ThreeMFWriter.Object(relief.name(), solid));
        }
        return objects;
    }

    /** Prepare and build in one step, on the calling thread. */
    public static List<ThreeMFWriter.Object> build(AppModel app, Kind kind, Detail detail, List<UUID> modelIDs) {
        return build(prepare(app, kind, detail, modelIDs));
    }

    /** The encoded bytes of {@code objects} in the chosen {@code format}. STEP is not written,
     *  so its data is empty. */
    public static byte[] encode(List<ThreeMFWriter.Object> objects, Format format, String jobName) {
        // STEP yields empty data, so choosing it writes a zero-byte file.
        if (format == Format.step) return new byte[0];
        return format == Format.obj ? OBJWriter.data(objects) : ThreeMFWriter.data(objects, jobName);
    }

    /**
     * Write an exported model file to {@code dest}: render into a dot-named temporary file in the
     * same directory, then swap it in with one atomic move (falling back to a replacing move where
     * the filesystem cannot do an atomic one) — so a failed write never leaves {@code dest} half
     * written.
     */
    public static void writeModelFile(byte[] data, Path dest) throws IOException {
        Path absolute = dest.toAbsolutePath();
        Path parent = absolute.getParent();
        if (parent != null) Files.createDirectories(parent);
        // The temporary file sits beside the destination so the move stays on one filesystem,
        // which an atomic move needs. The leading dot hides it, and the random suffix keeps
        // concurrent exports from colliding.
        Path temp = absolute.resolveSibling(
                "." + dest.getFileName() + "." + UUID.randomUUID().toString().substring(0, 8) + ".tmp");
        Files.write(temp, data);
        try {
            // The move targets dest as given rather than the absolute path, which resolves the
            // same way against the working directory.
            Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException notAtomic) {
            // Fall back to a plain replacing move.
            Files.move(temp, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Export the job as a single 3D model. Never blocks the UI: the mesh is built and encoded
     * on a background worker and only the save panel and result alert run back on the UI
     * thread. {@code true} on success.
     */
    public static CompletableFuture<Boolean> exportModel(AppModel app, Format format, Kind kind, Detail detail,
                                                          List<UUID> modelIDs) {
        CompletableFuture<Boolean> done = new CompletableFuture<>();
        // Only one background export runs at a time. A second request completes with false
        // immediately, without showing an alert.
        if (app.modelExportBusy) { done.complete(false); return done; }
        Job job;
        try { job = prepare(app, kind, detail, modelIDs); }
        catch (ExportError error) {
            app.alert = new AlertMessage("Couldn't export the 3D model", error.getMessage());
            app.changed();
            done.complete(false);
            return done;
        }
        // The busy flag is set only after prepare has succeeded, so a precondition failure never
        // leaves it stuck on.
        app.modelExportBusy = true;
        app.changed();

        // The build runs on the worker thread below.
        Thread worker = new Thread(() -> {
            String failure = null;
            byte[] data = null;
            int triangles = 0;
            try {
                List<ThreeMFWriter.Object> objects = build(job);
                for (ThreeMFWriter.Object object : objects) triangles += object.mesh().triangleCount();
                data = encode(objects, format, job.title());
            } catch (RuntimeException | OutOfMemoryError cause) {
                failure = AppModel.message(cause instanceof Exception ? (Exception) cause
                        : new RuntimeException("Not enough memory for this detail; try Fast."));
            }
            // The file is written on the UI thread once a destination has been chosen.
            final byte[] modelData = data;
            final int modelTriangles = triangles;
            final String errorDetail = failure;
            app.ui.execute(() -> {
                // The flag is cleared before any branch, so every outcome, including a cancelled
                // save panel, re-enables export.
                app.modelExportBusy = false;
                if (errorDetail != null) {
                    app.alert = new AlertMessage("Couldn't export the 3D model", errorDetail);
                    app.changed();
                    done.complete(false);
                    return;
                }
                // Add the extension only when the chosen name does not already carry it.
                String base = job.title().replaceAll("[/\\\\:]", "-");
                String ext = format.fileExtension();
                Path chosen = app.dialogs.save(base + "." + ext,
                        new Dialogs.FileType(format.label() + " 3D model", java.util.List.of(ext)));
                // A cancelled save panel completes with false and shows no alert.
                if (chosen == null) { app.changed(); done.complete(false); return; }
                String name = chosen.getFileName().toString();
                // The comparison is case-insensitive, so a name ending in ".3MF" keeps its
                // extension and is not doubled.
                if (!name.toLowerCase(java.util.Locale.ROOT).endsWith("." + ext)) {
                    chosen = chosen.resolveSibling(name + "." + ext);
                }
                try {
                    // The write runs on the UI thread, so a large file blocks it for the length of
                    // the write.
                    writeModelFile(modelData, chosen);
                } catch (java.io.IOException writeError) {
                    app.alert = new AlertMessage("Couldn't export the 3D model",
                            AppModel.message(writeError));
                    app.changed();
                    done.complete(false);
                    return;
                }
                app.showModelExport = false;
                java.util.List<String> written = java.util.List.of(chosen.getFileName().toString());
                app.alert = new AlertMessage("3D model saved",
                        savedMessage(written, format, kind, modelTriangles, modelData.length));
                app.changed();
                done.complete(true);
            });
        }, "burin-model-export");
        // A daemon worker does not keep the JVM alive if the app quits during a build. In that
        // case the future may never complete.
        worker.setDaemon(true);
        worker.start();
        return done;
    }

    /** The "what was written" summary, including the unit and where the file opens. */
    static String savedMessage(List<String> written, Format format, Kind kind, int triangles, int bytes) {
        // Every format other than OBJ gets the 3MF hint.
        String opens = format == Format.obj
                ? "Opens in Blender and most CAD programs."
                : "Opens in PrusaSlicer, Bambu Studio, Cura and Windows 3D Viewer.";
        String what = kind == Kind.piece ? "the finished piece" : "the 3D model";
        // The size is in binary megabytes: 1,048,576 bytes is 1.0 MB. Sizes of 10 MB and above are
        // shown without a decimal.
        double megabytes = bytes / 1_048_576.0;
        return "Saved " + what + " as " + String.join(", ", written) + ": "
                + String.format(Locale.US, "%,d", triangles) + " triangles, "
                + CFormat.fixed(megabytes, megabytes >= 10 ? 0 : 1) + " MB, in millimeters. " + opens;
    }

    /** Synchronous variant: build on the calling thread and write atomically to the URL,
     *  returning whether it succeeded (errors go to an alert). */
    public static boolean exportModel(AppModel app, Format format, Kind kind, Detail detail, Path url) {
        // Without an explicit format, the file's extension decides.
        Format chosenFormat = format != null ? format : Format.from(url);
        try {
            // Unlike the background export, this path does not check or set the busy flag. It also
            // does not add a missing extension to the URL.
            Job job = prepare(app, kind, detail, null);
            byte[] data = encode(build(job), chosenFormat, job.title());
            writeModelFile(data, url);
            return true;
        } catch (IOException | RuntimeException e) {
            String why = AppModel.message(e);
            // The alert is posted through the UI executor so this method can be called from any
            // thread.
            app.ui.execute(() -> { app.alert = new AlertMessage("Couldn't export the 3D model", why); app.changed(); });
            return false;
        }
    }
}
