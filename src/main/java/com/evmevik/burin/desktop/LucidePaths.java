package com.evmevik.burin.desktop;

import java.util.Map;

/// The scalable icon artwork, by SF-Symbol-style name: SVG path data in a 24-unit box.
/// No artwork ships yet (a blank placeholder): every name falls back to `Icons`' text glyphs.
public final class LucidePaths {
    private LucidePaths() {}

    public record Icon(String path, boolean filled) {}

    /**
     * Map.of() is immutable, so every lookup returns null and adding an entry throws.
     */
    public static final Map<String, Icon> ICONS = Map.of();
}
