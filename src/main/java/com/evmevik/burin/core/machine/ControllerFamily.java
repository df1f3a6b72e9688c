package com.evmevik.burin.core.machine;

/**
 * The kind of conversation a controller needs: GRBL, Marlin or
 * Onefinity / Buildbotics.
 */
public enum ControllerFamily {

    grbl("grbl"),

    marlin("marlin"),

    buildbotics("buildbotics");

    /** The stored name. */
    public final String rawValue;

    ControllerFamily(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The family with this stored name, or {@code null} if none matches. */
    public static ControllerFamily fromRawValue(String raw) {
        // Matches exactly, case included; a null raw gives null.
        for (var f : values())
            if (f.rawValue.equals(raw))
                return f;

        return null;
    }

    public String label() {
        return switch (this) {
            case grbl -> "GRBL";
            case marlin -> "Marlin";
            case buildbotics -> "Onefinity / Buildbotics";
        };
    }
}
