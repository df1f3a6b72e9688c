package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.toolpaths.ImportedMoves;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/** A toolpath being edited, with the extra state the editor keeps beside its spec. */
public final class ToolpathDraft {
    /**
     * The spec the editor writes into; setImportedStartDepth overwrites its start and cut depths
     * in place.
     */
    public ToolpathSpec spec;

    /** {@code true} for a brand-new draft. */
    public boolean isNew;

    /** The clearance tool associated with this draft. */
    public com.evmevik.burin.core.Tool clearanceTool;

    public String layerNote;

    /**
     * Imported toolpath source depths. Lets ``setImportedStartDepth`` remap
     * the depths by a shift. {@code null} for a non-imported draft.
     */
    public ImportedDepths imported;

    /**
     * Per-model depths keyed by model id; final, so the map is emptied or filled but never
     * replaced.
     */
    public final Map<UUID, Double> modelDepths = new HashMap<>();

    /** Cached imported-source depths, so depth edits can remap the stack. */
    public static final class ImportedDepths {
        public double start;     // imported start depth
        public double cut;       // imported cut depth
        public double shift;     // offset applied to the imported depths

        /**
         * Caches the stored source depths and the shift currently applied, so later edits remap
         * from the source values rather than compounding on already shifted ones.
         */
        public ImportedDepths(ImportedMoves stored) {
            ImportedMoves.Depths d = stored.importedDepths();
            this.start = d.start();
            this.cut = d.cut();
            this.shift = stored.shift();
        }

        /**
         * Exact double comparison: two caches are equal only when all three values are bit-for-bit
         * equal numbers (NaN never equals itself).
         */
        @Override public boolean equals(Object o) {
            return o instanceof ImportedDepths d && d.start == start && d.cut == cut
                && d.shift == shift;
        }

        @Override public int hashCode() { return Objects.hash(start, cut, shift); }
    }

    public ToolpathDraft(ToolpathSpec spec, boolean isNew, Tool clearanceTool) {
        this.spec = spec;
        this.isNew = isNew;
        this.clearanceTool = clearanceTool;
    }

    public UUID id() { return spec.id; }

    /**
     * Set {@code spec.startDepth} and {@code spec.cutDepth} for an imported
     * draft by shifting the imported depths so the start lands on ``target``.
     * No-op if {@code imported} is {@code null}.
     */
    public void setImportedStartDepth(double target) {
        if (imported == null) return;
        // Shift is recomputed from the cached source start each time, so repeated calls with the
        // same target give the same depths.
        imported.shift = ImportedMoves.shiftToStart(target, imported.start);
        // Start is written before cut; both use the new shift so they stay a fixed distance apart.
        spec.startDepth = ImportedMoves.startDepth(imported.start, imported.shift);
        spec.cutDepth = ImportedMoves.cutDepth(imported.cut, imported.shift);
    }
}
