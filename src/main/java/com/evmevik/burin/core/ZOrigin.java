package com.evmevik.burin.core;

/// Where Z=0 sits: on top of the material or on the machine bed.
///
/// Wire identity is the constant's name.
public enum ZOrigin {
    /**
     * Renaming a constant changes the wire value, so values stored under old names stop matching.
     */
    materialTop,
    machineBed;

    /// A human label for the menu and G-code comments.
    public String label() {
        return switch (this) {
            case materialTop -> "Material top";
            case machineBed -> "Machine bed";
        };
    }
}
