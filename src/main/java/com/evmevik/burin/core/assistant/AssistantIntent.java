package com.evmevik.burin.core.assistant;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/// How the design approaches cutting.
/// Relief intents are the three 3D passes; the decoder only accepts them where explicitly allowed.
public enum AssistantIntent {
    /**
     * Each constant's raw value is the snake_case wire string, which differs from the Java
     * constant name.
     */
    cutThrough("cut_through"), vcarve("vcarve"), pocket("pocket"), onLine("on_line"), texture("texture"),
    reliefRough("relief_rough"), reliefFinish("relief_finish"), reliefDetail("relief_detail"),
    none("none");

    public final String rawValue;

    AssistantIntent(String rawValue) {
        this.rawValue = rawValue;
    }

    /// Canonical wire value.
    @JsonValue
    public String rawValue() {
        return rawValue;
    }

    /// Resolves the canonical wire value. Returns null for unrecognized strings.
    public static AssistantIntent fromRawValue(String raw) {
        // Matching is exact and case-sensitive. Callers lower-case and convert hyphens before
        // calling.
        for (AssistantIntent i : values()) if (i.rawValue.equals(raw)) return i;
        return null;
    }

    /**
     * Jackson uses this factory when reading, so an unknown string fails deserialization rather
     * than giving null.
     */
    @JsonCreator
    public static AssistantIntent decode(String raw) {
        AssistantIntent i = fromRawValue(raw);
        if (i == null) throw new IllegalArgumentException("Unknown AssistantIntent \"" + raw + "\"");
        return i;
    }

    public String label() {
        return switch (this) {
            case cutThrough -> "Cut through";
            case vcarve -> "V-carve";
            case pocket -> "Pocket";
            case onLine -> "On the line";
            case texture -> "Texture";
            case reliefRough -> "3D Roughing";
            case reliefFinish -> "3D Finishing";
            case reliefDetail -> "Detail Finishing";
            case none -> "None";
        };
    }

    /// Relief kinds are the three 3D relief passes (roughing/finishing/detail).
    /// True for none of the geometric placements.
    public boolean isRelief() {
        // The three relief constants are the only ones listed here; none and the 2D placements
        // return false.
        return this == reliefRough || this == reliefFinish || this == reliefDetail;
    }
}
