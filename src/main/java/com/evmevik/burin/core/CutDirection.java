package com.evmevik.burin.core;

/** Climb vs Conventional milling. rawValue is the stored string. */
public enum CutDirection {
    climb, conventional;

    public final String rawValue = name();

    public static CutDirection fromRawValue(String raw) {
        for (CutDirection d : values()) if (d.rawValue.equals(raw)) return d;
        // Returns null for unknown or null input; callers must handle that.
        return null;
    }

    /** User-facing label, e.g. "Climb". */
    public String label() {
        // Assumes a non-empty name; "conventional" becomes "Conventional".
        return Character.toUpperCase(rawValue.charAt(0)) + rawValue.substring(1);
    }
}
