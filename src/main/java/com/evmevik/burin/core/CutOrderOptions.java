package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** Chain-level ordering options of a project. */
public final class CutOrderOptions {
    /** When on, toolpaths are grouped by bit to save tool changes. On by default. */
    @JsonProperty("groupByBit")
    public boolean groupByBit = true;

    public CutOrderOptions() {}

    public CutOrderOptions(boolean groupByBit) {
        this.groupByBit = groupByBit;
    }

    /** An independent copy; every field must be carried here. */
    public CutOrderOptions copy() {
        return new CutOrderOptions(groupByBit);
    }

    @Override
    public boolean equals(Object o) {
        // Pattern matching returns false for null and for other types.
        return o instanceof CutOrderOptions c && c.groupByBit == groupByBit;
    }

    @Override
    public int hashCode() { return Objects.hash(groupByBit); }
}
