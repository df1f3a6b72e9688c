package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Which kind of GRBL controller is on the other end of the link.
 */
public enum GrblFlavor {
    grbl11("grbl11"), nextWave("nextWave");

    public final String rawValue;

    GrblFlavor(String rawValue) {
        this.rawValue = rawValue;
    }

    @JsonValue
    public String rawValue() {
        return rawValue;
    }

    /**
     * Returns null for an unknown raw value; decode throws instead.
     */
    public static GrblFlavor fromRawValue(String rawValue) {
        for (GrblFlavor v : values()) if (v.rawValue.equals(rawValue)) return v;
        return null;
    }

    /**
     * Used by Jackson, so a stored flavor that is not recognised fails to load instead of becoming
     * null.
     */
    @JsonCreator
    public static GrblFlavor decode(String value) {
        GrblFlavor v = fromRawValue(value);
        if (v == null) throw new IllegalArgumentException("Unknown GrblFlavor \"" + value + "\"");
        return v;
    }

    /** How the settings screen names it once connected. */
    public String label() {
        return this == grbl11 ? "GRBL 1.1" : "Next Wave Shark (Piranha, GRBL 0.9)";
    }

    /**
     * Answers the GRBL settings dump ($$); otherwise it is only ever asked for its parser state.
     */
    public boolean answersSettings() {
        return this == grbl11;
    }

    /**
     * Reports the work-coordinate offset on its own; otherwise it is asked for with $# after a
     * command that changes it.
     */
    public boolean reportsWorkOffset() {
        return this == grbl11;
    }

    /**
     * Supports $J= jogging and the realtime feed and spindle overrides.
     */
    public boolean hasJogAndOverrides() {
        return this == grbl11;
    }

    /** How much the streamer may have outstanding at the controller at once. */
    public int streamCapacity() {
        // grbl11 may have up to 127 outstanding units at once. Any other flavor sends one line and
        // waits for its ok.
        return this == grbl11 ? 127 : 1;
    }
}
