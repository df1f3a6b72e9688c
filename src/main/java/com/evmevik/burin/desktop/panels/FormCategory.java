package com.evmevik.burin.desktop.panels;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.scene.paint.Color;

/**
 * UI category colors and icon glyphs, one source used everywhere a category is
 * shown, plus the WCAG contrast helpers and the settings-heading lookup.
 */
public enum FormCategory {

    bit(
        "Bit & speeds", "#AF52DE", "#BF5AF2", "wrench.and.screwdriver",
        "M14.7 6.3a1 1 0 0 0 0 1.4l1.6 1.6a1 1 0 0 0 1.4 0l3.106-3.105c.32-.322.863-.22.983.218a6 6 0 0 1-8.259 7.057l-7.91 7.91a1 1 0 0 1-2.999-3l7.91-7.91a6 6 0 0 1 7.057-8.259c.438.12.54.662.219.984z"),
    depth(
        "Depth", "#5856D6", "#5E5CE6", "arrow.down.to.line",
        "M12 17V3 M6 11l6 6 6-6 M19 21H5"),
    wall(
        "Wall", "#30B0C7", "#40C8E0", "square.dashed",
        "M5 3a2 2 0 0 0-2 2 M19 3a2 2 0 0 1 2 2 M21 19a2 2 0 0 1-2 2 M5 21a2 2 0 0 1-2-2 M9 3h1 M9 21h1 M14 3h1 M14 21h1 M3 9v1 M21 9v1 M3 14v1 M21 14v1"),
    bottom(
        "Bottom & holding", "#A2845E", "#AC8E68", "square.bottomhalf.filled",
        "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z M3 15h18"),
    clearing(
        "Clearing & surface", "#34C759", "#30D158", "square.grid.3x3",
        "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1 -2 2h-14a2 2 0 0 1 -2 -2v-14a2 2 0 0 1 2 -2Z M3 9h18 M3 15h18 M9 3v18 M15 3v18"),
    // Plunge / ramp / helix / direction.
    motion(
        "Motion", "#32ADE6", "#64D2FF", "arrow.triangle.turn.up.right.diamond",
        "M12 13v8 M12 3v3 M18 6a2 2 0 0 1 1.387.56l2.307 2.22a1 1 0 0 1 0 1.44l-2.307 2.22A2 2 0 0 1 18 13H6a2 2 0 0 1-1.387-.56l-2.306-2.22a1 1 0 0 1 0-1.44l2.306-2.22A2 2 0 0 1 6 6z"),
    laser(
        "Laser beam & power", "#FF2D55", "#FF375F", "light.beacon.max",
        "M7 18v-6a5 5 0 1 1 10 0v6 M5 21a1 1 0 0 0 1 1h12a1 1 0 0 0 1-1v-1a2 2 0 0 0-2-2H7a2 2 0 0 0-2 2z M21 12h1 M18.5 4.5L18 5 M2 12h1 M12 2v1 M4.929 4.929l.707.707 M12 12v6"),
    adjust(
        "Picture adjustments", "#8E8E93", "#98989D", "slider.horizontal.3",
        "M21 4h-7 M10 4H3 M21 12h-9 M8 12H3 M21 20h-5 M12 20H3 M14 2v4 M8 10v4 M16 18v4"),
    // Cut order and output.
    order(
        "Cut order", "#8E8E93", "#98989D", "list.number",
        "M10 12h11 M10 18h11 M10 6h11 M4 10h2 M4 6h1v4 M6 18H4c0-1 2-2 2-3s-1-1.5-2-1");

    /** Stable display title. */
    public final String title;
    /** Fill color, light appearance. */
    public final String lightHex;
    /** Fill color, dark appearance. */
    public final String darkHex;
    /** The symbol name. */
    public final String symbol;
    /** The outline path used to render the glyph. */
    public final String iconPath;

    /** Minimum WCAG contrast for a chip's white glyph (the non-text UI component bar). */
    public static final double minimumGlyphContrast = 3.0;

    /**
     * The contrast a chip fill is darkened to clear. It sits {@code 0.1} above
     * {@link #minimumGlyphContrast} so the fill still clears the minimum after it
     * is rounded to an 8-bit hex.
     */
    public static final double chipContrastTarget = 3.1;

    /** Chip fill for the neutral uncategorized bucket. */
    public static final String uncategorizedLightHex = "#8E8E93";
    public static final String uncategorizedDarkHex = "#98989D";
    public static final String uncategorizedSymbol = "gearshape";
    public static final String uncategorizedIconPath =
        "M9.671 4.136a2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1-2.33 4.033 2.34 2.34 0 0 0-3.319 1.915 2.34 2.34 0 0 1-4.659 0 2.34 2.34 0 0 0-3.32-1.915 2.34 2.34 0 0 1-2.33-4.033 2.34 2.34 0 0 0 0-3.831A2.34 2.34 0 0 1 6.35 6.051a2.34 2.34 0 0 0 3.319-1.915 "
          + "M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0Z";

    FormCategory(String title, String lightHex, String darkHex, String symbol, String iconPath) {
        this.title = title;
        this.lightHex = lightHex;
        this.darkHex = darkHex;
        this.symbol = symbol;
        this.iconPath = iconPath;
    }

    public Color color(boolean dark) { return Color.web(dark ? darkHex : lightHex); }

    /** The color for the current app appearance. */
    public Color color() { return color(darkTheme()); }

    /**
     * The category colour as a tinted-chip fill: deepened, never brightened, until
     * white reads on it.
     */
    public Color chipFill(boolean dark) { return Color.web(chipFillHex(dark)); }

    /** The hex of {@link #chipFill(boolean)}. */
    public String chipFillHex(boolean dark) {
        // Uses the fill for the given appearance, darkened from that appearance's floor.
        return chipFillHex(dark ? darkHex : lightHex, minimumChipDarkening(dark));
    }

    /**
     * The floor a given fill's darkening may not go under: {@code 0.25} for light
     * {@link #wall}, zero otherwise.
     */
    public double minimumChipDarkening(boolean dark) {
        // Only the light wall fill starts at 25% darker; every other case starts at the original
        // color.
        return dark || this != wall ? 0 : 0.25;
    }

    /**
     * Darkens {@code hex}, starting from the {@code darkening} floor, until the
     * filled chip reaches {@link #chipContrastTarget}.
     */
    public static String chipFillHex(String lightHex, double darkening) {
        Color base = Color.web(lightHex);
        // Darken in 1% steps, never past fully black.
        double factor = Math.max(0, Math.min(1, darkening));
        // Steps until white on the fill reaches the target or the factor hits 1 (black), so the
        // loop always ends, within about 100 steps.
        while (factor < 1 && contrast(Color.WHITE, darkened(base, factor)) < chipContrastTarget) {
            factor = Math.min(1, factor + 0.01);
        }
        return toHex(darkened(base, factor));
    }

    public static String chipFillHex(String lightHex) { return chipFillHex(lightHex, 0); }

    /** App-appearance query. */
    public static boolean darkTheme() {
        // Always the light theme for now.
        return false;
    }

    /** Settings-section headings, lower-cased, mapped to their category. */
    private static final Map<String, FormCategory> headings = new HashMap<>();

    static {
        Map<FormCategory, List<String>> table = Map.of(
            bit, List.of("Bit", "Feeds & speeds", "Feeds and speeds", "Tool",
                         "This bit", "End mill", "End mill feeds & speeds",
                         "Cutting", "Geometry"),
            depth, List.of("Depth", "Drilling", "Inlay"),
            wall, List.of("Wall", "Side"),
            bottom, List.of("Bottom", "Tabs", "Background"),
            clearing, List.of("Clearing", "Stepover", "Fill", "Texture", "3D", "Surface", "Detail"),
            motion, List.of("Entry & direction", "Entry and direction", "Cut direction",
                            "Plunge", "Ramp", "Helix"),
            laser, List.of("Laser", "Laser defaults", "Beam", "Cut style", "Engrave",
                           "Outline", "Scanning"),
            adjust, List.of("Adjust", "Image", "Picture"),
            order, List.of("Cut order", "Order", "Output"));
        table.forEach((cat, names) -> {
            // Keys are lower-cased with Locale.ROOT so the lookup matches forHeading's
            // normalization in every locale; a repeated heading would keep only its last category.
            for (String n : names) headings.put(n.toLowerCase(java.util.Locale.ROOT), cat);
        });
    }

    /** The category for a settings-section heading, or {@code null}. */
    public static FormCategory forHeading(String heading) {
        // Trims and lower-cases the heading, so "  Feeds & Speeds " finds bit.
        return heading == null ? null : headings.get(heading.strip().toLowerCase(
                java.util.Locale.ROOT));
    }

    /** A category by its enum name, or {@code null}. */
    public static FormCategory named(String name) {
        if (name == null) return null;
        // Matches the enum constant name, not the display title, ignoring case and surrounding
        // spaces.
        for (FormCategory c : values()) if (c.name().equalsIgnoreCase(name.strip())) return c;
        return null;
    }

    /** WCAG 2.x contrast ratio between two colors, in 1..21. */
    public static double contrast(Color a, Color b) {
        double la = luminance(a), lb = luminance(b);
        double hi = Math.max(la, lb), lo = Math.min(la, lb);
        // The 0.05 terms keep the ratio finite for black; white on black gives (1.05)/(0.05) = 21.
        return (hi + 0.05) / (lo + 0.05);
    }

    /** Relative luminance (WCAG) — sRGB gamma-decoded. */
    public static double luminance(Color c) {
        return 0.2126 * linear(c.getRed()) + 0.7152 * linear(c.getGreen())
            + 0.0722 * linear(c.getBlue());
    }

    private static double linear(double ch) {
        // The sRGB decode: a linear segment at or below 0.04045, the 2.4 power curve above it.
        return ch <= 0.04045 ? ch / 12.92 : Math.pow((ch + 0.055) / 1.055, 2.4);
    }

    /** The color scaled toward black by {@code amount} in {@code 0...1}. */
    public static Color darkened(Color c, double amount) {
        // Clamps the amount, so values outside 0..1 never produce channels outside 0..1.
        double k = 1 - Math.max(0, Math.min(1, amount));
        return Color.color(c.getRed() * k, c.getGreen() * k, c.getBlue() * k);
    }

    /** The color as an uppercase {@code #RRGGBB}, channels rounded from 0..1 to 0..255. */
    static String toHex(Color c) {
        // The epsilon absorbs floating-point error just below a half step before rounding.
        final double eps = 1e-6;
        // Locale.ROOT keeps the hex digits ASCII whatever the default locale is.
        return String.format(java.util.Locale.ROOT, "#%02X%02X%02X",
                Math.round(c.getRed() * 255 + eps),
                Math.round(c.getGreen() * 255 + eps),
                Math.round(c.getBlue() * 255 + eps));
    }

    /** Glyph path data for category icons. */
    static final class Glyphs {
        static final String wrench = "M14.7 6.3a1 1 0 0 0 0 1.4l1.6 1.6a1 1 0 0 0 1.4 0l3.106-3.105c.32-.322.863-.22.983.218a6 6 0 0 1-8.259 7.057l-7.91 7.91a1 1 0 0 1-2.999-3l7.91-7.91a6 6 0 0 1 7.057-8.259c.438.12.54.662.219.984z";
        static final String squareDashed = "M5 3a2 2 0 0 0-2 2 M19 3a2 2 0 0 1 2 2 M21 19a2 2 0 0 1-2 2 M5 21a2 2 0 0 1-2-2 M9 3h1 M9 21h1 M14 3h1 M14 21h1 M3 9v1 M21 9v1 M3 14v1 M21 14v1";
        static final String grid3x3 = "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1 -2 2h-14a2 2 0 0 1 -2 -2v-14a2 2 0 0 1 2 -2Z M3 9h18 M3 15h18 M9 3v18 M15 3v18";
        static final String listNumber = "M10 12h11 M10 18h11 M10 6h11 M4 10h2 M4 6h1v4 M6 18H4c0-1 2-2 2-3s-1-1.5-2-1";
        static final String gear = "M9.671 4.136a2.34 2.34 0 0 1 4.659 0 2.34 2.34 0 0 0 3.319 1.915 2.34 2.34 0 0 1 2.33 4.033 2.34 2.34 0 0 0 0 3.831 2.34 2.34 0 0 1-2.33 4.033 2.34 2.34 0 0 0-3.319 1.915 2.34 2.34 0 0 1-4.659 0 2.34 2.34 0 0 0-3.32-1.915 2.34 2.34 0 0 1-2.33-4.033 2.34 2.34 0 0 0 0-3.831A2.34 2.34 0 0 1 6.35 6.051a2.34 2.34 0 0 0 3.319-1.915 M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0Z";
        static final String arrowDownToLine = "M12 17V3 M6 11l6 6 6-6 M19 21H5";
        static final String panelBottom =
        "M5 3h14a2 2 0 0 1 2 2v14a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V5a2 2 0 0 1 2-2z M3 15h18";
        static final String signpost =
        "M12 13v8 M12 3v3 M18 6a2 2 0 0 1 1.387.56l2.307 2.22a1 1 0 0 1 0 1.44l-2.307 2.22A2 2 0 0 1 18 13H6a2 2 0 0 1-1.387-.56l-2.306-2.22a1 1 0 0 1 0-1.44l2.306-2.22A2 2 0 0 1 6 6z";
        static final String siren =
        "M7 18v-6a5 5 0 1 1 10 0v6 M5 21a1 1 0 0 0 1 1h12a1 1 0 0 0 1-1v-1a2 2 0 0 0-2-2H7a2 2 0 0 0-2 2z M21 12h1 M18.5 4.5L18 5 M2 12h1 M12 2v1 M4.929 4.929l.707.707 M12 12v6";
        static final String sliders =
        "M21 4h-7 M10 4H3 M21 12h-9 M8 12H3 M21 20h-5 M12 20H3 M14 2v4 M8 10v4 M16 18v4";

        private Glyphs() {}
    }
}
