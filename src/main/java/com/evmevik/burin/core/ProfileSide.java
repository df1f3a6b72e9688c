package com.evmevik.burin.core;

/**
 * Which side of the drawn path the tool rides.
 * <p>
 * Pure, UI-free domain model.
 */
public enum ProfileSide {
    outside,
    inside,
    on;

    /** Machine-readable value (the constant's name). */
    public final String rawValue = name();

    /** @return the case with the given raw value, or {@code null}. */
    public static ProfileSide fromRawValue(String raw) {
        for (ProfileSide s : values()) {
            if (s.rawValue.equals(raw)) return s;
        }
        return null;
    }

    /** User-facing label (capitalized). */
    public String label() {
        // Assumes a non-empty name; "outside" becomes "Outside".
        return Character.toUpperCase(rawValue.charAt(0)) + rawValue.substring(1);
    }
}
