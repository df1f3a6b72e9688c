/*
 * Fixed JavaFX color constants: opaque hues given as 0–255 RGB, label and separator colors as
 * black at partial opacity, and a helper that replaces a color's opacity.
 */
package com.evmevik.burin.kit;

import javafx.scene.paint.Color;

/** The Apple-style system colors, usable in JavaFX. */
public final class Palette {
    private Palette() {}

    public static final Color systemBlue   = Color.rgb(0, 122, 255);
    public static final Color systemRed    = Color.rgb(255, 59, 48);
    public static final Color systemGreen  = Color.rgb(40, 205, 65);
    public static final Color systemOrange = Color.rgb(255, 149, 0);
    public static final Color systemPink   = Color.rgb(255, 45, 85);
    public static final Color systemPurple = Color.rgb(175, 82, 222);
    public static final Color systemYellow = Color.rgb(255, 204, 0);

    /**
     * These are black with alpha, so they darken whatever background lies beneath instead of being
     * a fixed gray.
     */
    public static final Color labelColor = Color.rgb(0, 0, 0, 0.85);
    public static final Color secondaryLabelColor = Color.rgb(0, 0, 0, 0.50);
    public static final Color separatorColor = Color.rgb(0, 0, 0, 0.10);
    public static final Color windowBackgroundColor = Color.rgb(236, 236, 236);
    public static final Color controlAccentColor = systemBlue;
    public static final Color white = Color.WHITE;
    public static final Color black = Color.BLACK;

    /** The same color with opacity {@code a}. */
    public static Color alpha(Color c, double a) {
        // Keeps red, green and blue from c and sets opacity to a, which the Color constructor
        // requires to lie between 0 and 1.
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), a);
    }
}
