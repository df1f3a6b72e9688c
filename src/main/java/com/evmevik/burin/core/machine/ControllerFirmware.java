package com.evmevik.burin.core.machine;

/**
 * The firmware a controller runs.
 */
public enum ControllerFirmware {

    grbl("grbl"),

    /**
     * The stored name is all lower case, unlike the constant's name.
     */
    grblHAL("grblhal"),

    fluidNC("fluidnc"),

    nextWave("nextwave"),

    marlin("marlin"),

    buildbotics("buildbotics"),

    /**
     * Onefinity has its own firmware but shares the buildbotics family.
     */
    onefinity("onefinity");

    /** The stored name. */
    public final String rawValue;

    ControllerFirmware(String rawValue) {
        this.rawValue = rawValue;
    }

    /** The firmware with this stored name, or {@code null} if none matches. */
    public static ControllerFirmware fromRawValue(String raw) {
        // Case-sensitive: "grblHAL" does not match; only "grblhal" does.
        for (var f : values())
            if (f.rawValue.equals(raw))
                return f;

        return null;
    }

    public String label() {
        return switch (this) {
            case grbl -> "GRBL";
            case grblHAL -> "grblHAL";
            case fluidNC -> "FluidNC";
            case nextWave -> "Next Wave Shark";
            case marlin -> "Marlin";
            case buildbotics -> "Buildbotics";
            case onefinity -> "Onefinity";
        };
    }

    /** The family this firmware belongs to. */
    public ControllerFamily family() {
        return switch (this) {
            // Next Wave is in the GRBL family, as ControllerChoice treats it.
            case grbl, grblHAL, fluidNC, nextWave -> ControllerFamily.grbl;
            case marlin -> ControllerFamily.marlin;
            case buildbotics, onefinity -> ControllerFamily.buildbotics;
        };
    }
}
