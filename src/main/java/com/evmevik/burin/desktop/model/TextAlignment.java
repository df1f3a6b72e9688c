package com.evmevik.burin.desktop.model;

/** How lines of a text block line up against its origin. rawValue is the stored string. */
public enum TextAlignment {
    left, center, right;

    public String rawValue() { return name(); }

    /** Null for unknown or null input; callers fall back to {@link #left}. */
    public static TextAlignment fromRawValue(String raw) {
        // name() never equals null or an unlisted string, so such input falls through to the null
        // return.
        for (TextAlignment a : values()) if (a.name().equals(raw)) return a;
        return null;
    }
}
