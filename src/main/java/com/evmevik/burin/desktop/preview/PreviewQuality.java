package com.evmevik.burin.desktop.preview;

import com.evmevik.burin.core.compute.ComputeBudget;

import java.util.List;

public enum PreviewQuality {
    draft,
    fast,
    best;

    /** The raw value used to persist the chosen quality. */
    public final String rawValue = name();

    /** The qualities offered in the menu; {@code draft} is not listed. */
    public static final List<PreviewQuality> choices = List.of(fast, best);

    public String label() {
        return this == fast ? "Fast" : (this == best ? "Best" : "Draft");
    }

    /** The default quality, picked from the default compute budget. */
    public static PreviewQuality initial() {
        return ComputeBudget.defaultBudget().preferFastPreview() ? fast : best;
    }

    /** The menu's chosen raw value, mapped back to a case, or the initial on a miss. */
    public static PreviewQuality chosen(String raw) {
        for (PreviewQuality q : choices) {
            if (q.rawValue.equals(raw)) {
                return q;
            }
        }
        return initial();
    }

    /** Simulation grid ceiling, in cells. */
    public int simulationCells() {
        // Each level raises the ceiling: draft 300k, fast 800k, best 3M cells.
        return this == draft ? 300_000 : (this == fast ? 800_000 : 3_000_000);
    }

    /** Vertex budget per side of the preview mesh. */
    public int meshVertices() {
        return this == draft ? 400 : (this == fast ? 600 : 1400);
    }

    /** Largest burn/texture image side, in pixels. */
    public int burnTexture() {
        return this == draft ? 1_024 : (this == fast ? 2_048 : 4_096);
    }
}
