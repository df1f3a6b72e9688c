/*
 * Encodes a dragged layer or toolpath id as a prefixed string and parses such strings back, giving
 * null for anything malformed.
 */
package com.evmevik.burin.desktop.model;

import java.util.Locale;
import java.util.UUID;

/** What a layers-panel row drags. */
public record LayersDragItem(boolean isLayer, UUID id) {
    /** Parses a dragboard entry: {@code layer:<uuid>} or {@code toolpath:<uuid>}. */
    public static LayersDragItem parse(String s) {
        if (s == null) return null;
        // The string is split at its first colon, so "layer:…" gives colon 5; a string with no
        // colon is not a drag entry.
        int colon = s.indexOf(':');
        if (colon < 0) return null;
        UUID id;
        try { id = UUID.fromString(s.substring(colon + 1)); }
        catch (IllegalArgumentException bad) { return null; }
        // Any prefix other than the two known ones, such as "group", yields null.
        return switch (s.substring(0, colon)) {
            case "layer" -> new LayersDragItem(true, id);
            case "toolpath" -> new LayersDragItem(false, id);
            default -> null;
        };
    }

    /**
     * The uppercase id still parses back, since UUID.fromString accepts either hex case.
     */
    public static String layer(UUID id) { return "layer:" + id.toString().toUpperCase(Locale.ROOT); }
    public static String toolpath(UUID id) { return "toolpath:" + id.toString().toUpperCase(Locale.ROOT); }
}
