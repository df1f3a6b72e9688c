package com.evmevik.burin.core;

/** The plane a G2/G3 arc is drawn in, selected by G17, G18 or G19. */
public enum ArcPlane {
    xy, zx, yz;

    /**
     * The constant's name, used as its stored string.
     */
    public final String rawValue = name();

    public String word() {
        return switch (this) {
            case xy -> "G17";
            case zx -> "G18";
            case yz -> "G19";
        };
    }
}
