/*
 * Holds one imported text item (its string, font family and style, cap height, alignment,
 * placement and layer) as a mutable record with value equality. It also resolves a requested font
 * family against the families that are available. The lookup tries three stages in order: an exact
 * match ignoring case and punctuation, then the request with trailing style words removed, then a
 * table of known family prefixes.
 */
package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class ImportedText {
    public ImportedText(String text, String family, boolean bold, boolean italic, double capHeight,
            String alignment, String vertical, Transform2D placement, UUID layerID) {
        this.text = text;
        this.family = family;
        this.bold = bold;
        this.italic = italic;
        this.capHeight = capHeight;
        this.alignment = alignment;
        this.vertical = vertical;
        this.placement = placement;
        this.layerID = layerID;
    }

    public String text;

    /** The font family, or null. */
    public String family;

    public boolean bold;

    public boolean italic;

    public double capHeight;

    public String alignment;

    public String vertical;

    public Transform2D placement;

    public UUID layerID;

    /** Font family name prefixes mapped to common installed families. */
    static final String[][] aliases = {
        {"zapfhumanist", "Optima"},
        {"swiss721", "Helvetica"},
        {"dutch801", "Times New Roman"},
        {"zapfcalligraphic", "Palatino"},
        {"humanist521", "Gill Sans"},
        {"geometric231", "Futura"},
        {"arialmt", "Arial"},
        {"timesnewromanps", "Times New Roman"},
        {"couriernewps", "Courier New"}
    };

    /**
     * Entries are lower case because the last word of a request is lowercased before it is checked
     * against this set.
     */
    static final Set<String> styleWords = Set.of("regular", "bold", "italic", "oblique",
        "light", "medium", "semibold", "black", "thin", "condensed", "narrow", "bt", "mt", "std",
        "pro", "roman");

    /**
     * Keeps only ASCII letters and digits after lowercasing, so "Times New-Roman 2" becomes
     * "timesnewroman2"; accented and other non-ASCII letters are dropped.
     */
    static String squeezed(String s) {
        StringBuilder b = new StringBuilder();
        s.toLowerCase(Locale.ROOT).codePoints()
            .filter(c -> (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
            .forEach(b::appendCodePoint);
        return b.toString();
    }

    /**
     * The available family that best serves a requested one, or null
     * when none is found. Names compare squeezed, so "ZapfHumanist"
     * and "Zapf Humanist" agree.
     */
    public static String resolveFamily(String requested, List<String> available) {
        if (requested == null || requested.isEmpty()) return null;
        Map<String, String> byKey = new HashMap<>();
        // When several available names squeeze to the same key, the first one in the list wins.
        for (String f : available) byKey.putIfAbsent(squeezed(f), f);
        String hit = byKey.get(squeezed(requested));
        if (hit != null) return hit;
        // Strip trailing style words and weights: "Helvetica Bold" serves.
        List<String> words = new ArrayList<>();
        // Repeated separators produce empty pieces, which are skipped.
        for (String w : requested.split("[ \\-_]")) if (!w.isEmpty()) words.add(w);
        // At least one word is always kept, and stripping stops at the first trailing word that is
        // neither a style word nor accepted by DXFImporter.swiftInt; "Helvetica Bold Italic" tries
        // "helveticabold" and then "helvetica".
        while (words.size() > 1) {
            String last = words.get(words.size() - 1);
            if (styleWords.contains(last.toLowerCase(Locale.ROOT)) || DXFImporter.swiftInt(last) != null) {
                words.remove(words.size() - 1);
                hit = byKey.get(squeezed(String.join("", words)));
                if (hit != null) return hit;
            } else break;
        }
        String key = squeezed(requested);
        // Aliases are tried in table order; "Swiss721 BT Roman" squeezes to "swiss721btroman",
        // which matches the "swiss721" prefix and returns the available spelling of Helvetica.
        for (String[] alias : aliases) {
            if (key.startsWith(alias[0])) {
                hit = byKey.get(squeezed(alias[1]));
                if (hit != null) return hit;
            }
        }
        return null;
    }

    /**
     * Text, alignment, vertical and placement must be non-null here; only family and layerID are
     * compared null-tolerantly.
     */
    @Override public boolean equals(Object o) {
        if (!(o instanceof ImportedText)) return false;
        ImportedText t = (ImportedText) o;
        return text.equals(t.text) && Objects.equals(family, t.family)
            && bold == t.bold && italic == t.italic && capHeight == t.capHeight
            && alignment.equals(t.alignment) && vertical.equals(t.vertical)
            && placement.equals(t.placement) && Objects.equals(layerID, t.layerID);
    }
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[]{ text, family, bold, italic, capHeight, alignment, vertical, placement, layerID });
    }
    /**
     * Bold, italic and layerID are left out of this text.
     */
    @Override public String toString() {
        return "ImportedText(" + text + ", " + family + ", " + capHeight + ", " + alignment + "/" + vertical + ", " + placement + ")";
    }
}
