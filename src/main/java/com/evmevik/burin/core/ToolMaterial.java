package com.evmevik.burin.core;

import com.evmevik.burin.core.catalog.ServicesText;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * The materials a tool can be rated for, grouped into families, and the reading of
 * material names from library folder paths.
 */
public enum ToolMaterial {
    softwood,
    hardwood,
    mdf,
    plywood,
    plastic,
    aluminum,
    brassCopper,
    steel,
    foam,
    composite;

    /** The stored identifier, equal to the constant's name. */
    public final String rawValue = name();
    /** Unknown ids return null. */
    public static ToolMaterial fromRawValue(String raw) {
        // Matching is exact and case-sensitive. A null raw never equals a constant's name, so it
        // returns null.
        for (ToolMaterial m : values()) if (m.rawValue.equals(raw)) return m;
        return null;
    }
    public String id() { return rawValue; }
    public String label() {
        return switch (this) {
            case softwood -> "Softwood";
            case hardwood -> "Hardwood";
            case mdf -> "MDF";
            case plywood -> "Plywood";
            case plastic -> "Plastic / acrylic";
            case aluminum -> "Aluminum";
            case brassCopper -> "Brass / copper";
            case steel -> "Steel / stainless";
            case foam -> "Foam";
            case composite -> "Composite";
        };
    }

    /** Family buckets for comparing a folder group against a tool. */
    public enum Family {
        wood,
        plastic,
        metal,
        foam;

        public final String rawValue = name();
        public String id() { return rawValue; }
        public String label() {
            return switch (this) {
                case wood -> "Wood & MDF";
                case plastic -> "Plastic";
                case metal -> "Metal";
                case foam -> "Foam";
            };
        }
        public Set<ToolMaterial> materials() {
            return switch (this) {
                case wood -> woods;
                // Single-member families are built on each call. The multi-member ones share the
                // static sets.
                case plastic -> Collections.unmodifiableSet(EnumSet.of(ToolMaterial.plastic));
                case metal -> metals;
                case foam -> Collections.unmodifiableSet(EnumSet.of(ToolMaterial.foam));
            };
        }
    }

    /** All four wood types. */
    public static final Set<ToolMaterial> woods =
            Collections.unmodifiableSet(EnumSet.of(softwood, hardwood, mdf, plywood));
    /** Aluminum, brass/copper, and steel. */
    public static final Set<ToolMaterial> metals =
            Collections.unmodifiableSet(EnumSet.of(aluminum, brassCopper, steel));

    /**
     * Read the materials a folder path names. Family words cover several materials,
     * and a level reading "All materials" covers every one. Nothing named gives an empty set.
     * Matching is whole-word: "ply" covers plywood but not "supply".
     */
    public static EnumSet<ToolMaterial> named(String inFolder) {
        EnumSet<ToolMaterial> out = EnumSet.noneOf(ToolMaterial.class);
        if (inFolder == null) return out;
        // Each level of the folder path can name materials on its own.
        for (String level : inFolder.split(" / ", -1)) {
            // One path level reading exactly "All materials" selects every material at once. Words
            // found in earlier levels are then not needed.
            if (ServicesText.trimSpaces(level).equals("All materials")) {
                return EnumSet.allOf(ToolMaterial.class);
            }
            // The text is lowercased with the ROOT locale, so the keyword cases match in any
            // default locale.
            for (String w : words(level.toLowerCase(Locale.ROOT))) {
                switch (w) {
                    case "softwood", "softwoods" -> out.add(softwood);
                    case "hardwood", "hardwoods" -> out.add(hardwood);
                    // Laminates, particleboard and melamine all count as mdf only. They do not
                    // count as the wider wood family.
                    case "mdf", "laminate", "laminates", "particleboard", "melamine" -> out.add(mdf);
                    case "plywood", "ply" -> out.add(plywood);
                    // Generic wood words cover every wood type.
                    case "wood", "woods", "woodworking" -> out.addAll(woods);
                    case "plastic", "plastics", "acrylic", "acrylics",
                            "hdpe", "pvc", "polycarbonate" -> out.add(plastic);
                    case "aluminum", "aluminium", "alu" -> out.add(aluminum);
                    case "brass", "copper", "bronze" -> out.add(brassCopper);
                    case "steel", "stainless", "iron" -> out.add(steel);
                    case "foam" -> out.add(foam);
                    // "carbon" as a separate word counts as composite. Matching is by whole words,
                    // so "carbide" does not match.
                    case "composite", "composites", "phenolic", "fiberglass", "carbon" -> out.add(composite);
                    default -> { }
                }
            }
        }
        return out;
    }

    /** Split text into its runs of letters, skipping empties. */
    private static java.util.List<String> words(String s) {
        java.util.List<String> out = new java.util.ArrayList<>();
        StringBuilder w = new StringBuilder();
        s.codePoints().forEach(cp -> {
            // Digits and punctuation end a word. "6mm-ply" yields "mm" and "ply", so plywood
            // matches.
            if (Character.isLetter(cp)) { w.appendCodePoint(cp); }
            else if (w.length() > 0) { out.add(w.toString()); w.setLength(0); }
        });
        if (w.length() > 0) out.add(w.toString());
        return out;
    }

    /** A set's members in declaration order. */
    public static java.util.List<ToolMaterial> ordered(java.util.Collection<ToolMaterial> set) {
        java.util.List<ToolMaterial> out = new java.util.ArrayList<>();
        // Works through the declared values, so the output keeps declaration order whatever the
        // input collection's order, with no repeats.
        for (ToolMaterial m : ToolMaterial.values()) if (set.contains(m)) out.add(m);
        return out;
    }
}
