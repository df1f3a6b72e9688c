package com.evmevik.burin.core;

/// Where X=0, Y=0 sits on the material.
///
/// Wire identity is the constant's name.
public enum XYOrigin {
    /**
     * Renaming a constant changes its wire identity, so values saved or sent under the old name
     * stop matching.
     */
    bottomLeft,
    bottomRight,
    topLeft,
    topRight,
    center;

    /// A human label for the menu and G-code comments.
    public String label() {
        return switch (this) {
            case bottomLeft -> "Bottom left";
            case bottomRight -> "Bottom right";
            case topLeft -> "Top left";
            case topRight -> "Top right";
            case center -> "Center";
        };
    }
}
