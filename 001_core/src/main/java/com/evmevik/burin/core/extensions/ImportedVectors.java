package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Layer;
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

/**
 * What a {@link VectorImporter} read from a design file: the {@link #paths} and {@link #warnings}, and optionally
 * a suggested job setup, toolpaths, model placements, a preview image, imported machine moves and layers. The
 * optional parts default to empty or null.
 */
public final class ImportedVectors {
    /**
     * A job's units, stock size and, optionally, wood species as declared by the file itself.
     */
    public record SuggestedJob(Units units, double width, double height, double thickness,
                               WoodSpecies species) {
        /** Without a wood species. */
        public SuggestedJob(Units units, double width, double height, double thickness) {
            this(units, width, height, thickness, null);
        }

        public SuggestedJob withSpecies(WoodSpecies species) {
            return new SuggestedJob(units, width, height, thickness, species);
        }
    }

    public List<VectorPath> paths;
    public List<String> warnings;
    /** The file's own job declaration, or null when it doesn't declare one. */
    public SuggestedJob suggestedJob;
    /** The file's own toolpaths; empty when it has none. */
    public List<ToolpathSpec> toolpaths;
    /** The file's own model placements; empty when it has none. */
    public List<PlacedModel> models;
    /** A preview image of the source, or null when the file carries none. */
    public byte[] previewPNG;
    /** Machine moves the file declared; empty when it has none. */
    public List<ImportedMoves> importedMoves;
    /** Layers the file declared; empty when it has none. */
    public List<Layer> layers;

    public ImportedVectors(List<VectorPath> paths, List<String> warnings, SuggestedJob suggestedJob,
                           List<ToolpathSpec> toolpaths, List<PlacedModel> models, byte[] previewPNG,
                           List<ImportedMoves> importedMoves) {
        this.paths = new ArrayList<>(paths);
        this.warnings = new ArrayList<>(warnings);
        this.suggestedJob = suggestedJob;
        this.toolpaths = new ArrayList<>(toolpaths);
        this.models = new ArrayList<>(models);
        this.previewPNG = previewPNG;
        this.importedMoves = new ArrayList<>(importedMoves);
        // The seven-argument form always starts with empty layers; the eight-argument form
        // replaces them afterwards.
        this.layers = new ArrayList<>();
    }

    public ImportedVectors(List<VectorPath> paths, List<String> warnings, SuggestedJob suggestedJob,
                           List<ToolpathSpec> toolpaths, List<PlacedModel> models, byte[] previewPNG,
                           List<ImportedMoves> importedMoves, List<Layer> layers) {
        this(paths, warnings, suggestedJob, toolpaths, models, previewPNG, importedMoves);
        // Replaces the empty list set by the delegated constructor with a copy of the given
        // layers.
        this.layers = new ArrayList<>(layers);
    }

    /** Builds a throwaway project from the imported paths, toolpaths and moves and asks it which imported moves
     *  are in line; empty when there are no imported moves. */
    public Set<UUID> importedMovesInLine() {
        // Short-circuits so no project is built when there is nothing to check.
        if (importedMoves.isEmpty()) return Set.of();
        // The project uses a default JobSetup, so the answer depends only on the paths, toolpaths
        // and moves.
        var p = new Project(new JobSetup(), paths, toolpaths);
        // Copied so the project can't change this object's list.
        p.importedMoves = new ArrayList<>(importedMoves);
        return p.importedMovesInLine();
    }

    public ImportedVectors(List<VectorPath> paths, List<String> warnings, SuggestedJob suggestedJob,
                           List<ToolpathSpec> toolpaths, List<PlacedModel> models, byte[] previewPNG) {
        this(paths, warnings, suggestedJob, toolpaths, models, previewPNG, List.of());
    }

    public ImportedVectors(List<VectorPath> paths, List<String> warnings) {
        this(paths, warnings, null, List.of(), List.of(), null);
    }

    public ImportedVectors(List<VectorPath> paths) {
        this(paths, List.of());
    }
}
