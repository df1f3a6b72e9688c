package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.ImportedText;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Layer;
import com.evmevik.burin.core.PlacedImage;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.WoodSpecies;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.toolpaths.ImportedMoves;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** The result of importing a file.
 *  <p>
 *  Format adapters (DXF, EPS, …) produce this.
 */
public final class ImportedVectors {
    public List<VectorPath> paths;
    public List<String> warnings;
    public List<ImportNote> notes = new ArrayList<>();

    /** Units and an overall size the importer suggests for the job; null when it has no guess. */
    public SuggestedJob suggestedJob;

    public record SuggestedJob(Units units, double width, double height, double thickness, WoodSpecies species) {
        // Without a wood species.
        public SuggestedJob(Units units, double width, double height, double thickness) {
            this(units, width, height, thickness, null);
        }
        public SuggestedJob withSpecies(WoodSpecies species) {
            return new SuggestedJob(units, width, height, thickness, species);
        }
    }

    public List<ImportedText> textBlocks = new ArrayList<>();         // text found in the file
    public List<ToolpathSpec> toolpaths;
    public List<PlacedModel> models;
    public byte[] previewPNG;

    /** Recorded moves carried by the file; empty when there are none. */
    public List<ImportedMoves> importedMoves;

    /** The file's layers and groups; empty when the importer declares none. */
    public List<Layer> layers = new ArrayList<>();

    /** Placed raster images from the file. */
    public List<PlacedImage> images = new ArrayList<>();

    /** The notes, then the warnings as plain notes. */
    public List<ImportNote> allNotes() {
        // Copies so callers can change the result without touching notes.
        List<ImportNote> out = new ArrayList<>(notes);
        out.addAll(ImportNote.notes(warnings));
        return out;
    }

    /** The note text alone, for callers that have no use for the sections. */
    public List<String> messages() {
        List<String> out = new ArrayList<>();
        for (ImportNote n : allNotes()) out.add(n.line());
        return out;
    }

    /** The imported moves a project built from this result reports as in line; empty when there are none. */
    public Set<UUID> importedMovesInLine() {
        // Throws if importedMoves is null; the constructors always set a list.
        if (importedMoves.isEmpty()) return Set.of();
        // A scratch project with default job setup is built only to ask which moves are in line.
        Project p = new Project(new JobSetup(), paths, toolpaths);
        p.importedMoves = new ArrayList<>(importedMoves);
        return p.importedMovesInLine();
    }

    public ImportedVectors(List<VectorPath> paths, List<String> warnings, SuggestedJob suggestedJob,
                           List<ToolpathSpec> toolpaths, List<PlacedModel> models, byte[] previewPNG,
                           List<ImportedMoves> importedMoves) {
        // Every list is copied, so later changes to the caller's lists do not reach this result; a
        // null list throws.
        this.paths = new ArrayList<>(paths);
        this.warnings = new ArrayList<>(warnings);
        this.suggestedJob = suggestedJob;
        this.toolpaths = new ArrayList<>(toolpaths);
        this.models = new ArrayList<>(models);
        // The preview bytes are kept by reference, not copied.
        this.previewPNG = previewPNG;
        this.importedMoves = new ArrayList<>(importedMoves);
    }

    public ImportedVectors(List<VectorPath> paths, List<String> warnings, SuggestedJob suggestedJob,
                           List<ToolpathSpec> toolpaths, List<PlacedModel> models, byte[] previewPNG,
                           List<ImportedMoves> importedMoves, List<Layer> layers) {
        this(paths, warnings, suggestedJob, toolpaths, models, previewPNG, importedMoves);
        // Layers are set after the delegated constructor, replacing its empty default.
        this.layers = new ArrayList<>(layers);
    }

    // Without imported moves.
    public ImportedVectors(List<VectorPath> paths, List<String> warnings, SuggestedJob suggestedJob,
                           List<ToolpathSpec> toolpaths, List<PlacedModel> models, byte[] previewPNG) {
        this(paths, warnings, suggestedJob, toolpaths, models, previewPNG, List.of());
    }

    public ImportedVectors(List<VectorPath> paths, List<String> warnings) {
        this(paths, warnings, null, List.of(), List.of(), null);
    }

    public ImportedVectors(List<VectorPath> paths) { this(paths, List.of()); }
}
