package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * The kind of toolpath an operation generates: a bare identifier that any {@link
 * com.evmevik.burin.core.extensions.ToolpathStrategy} can claim.
 *
 * <p>A few built-in kinds (profile, pocket, drill, vcarve) are named here; the rest live entirely
 * in the strategy that owns them.
 */
public record ToolpathKind(String rawValue) {
    /**
     * Delegating mode lets the kind be read from a bare JSON string, and JsonValue writes it back
     * the same way.
     */
    @JsonCreator(mode = JsonCreator.Mode.DELEGATING)
    public ToolpathKind {
        // Any string is accepted, including ones no strategy claims. Those fail only at generation
        // time.
        if (rawValue == null) throw new IllegalArgumentException("ToolpathKind needs a raw value");
    }

    @JsonValue
    public String rawValue() { return rawValue; }

    public static final ToolpathKind profile = new ToolpathKind("profile");
    public static final ToolpathKind pocket = new ToolpathKind("pocket");
    public static final ToolpathKind drill = new ToolpathKind("drill");
    public static final ToolpathKind vcarve = new ToolpathKind("vcarve");

    @Override
    public String toString() { return rawValue; }

    public String label() {
        // The label looks up the shared registry only, so kinds registered elsewhere show their
        // raw value.
        var s = com.evmevik.burin.core.extensions.ToolpathRegistry.shared.strategy(this);
        return s != null ? s.label() : rawValue;
    }
}
