/*
 * Lists the materials a tool can suit, groups them into coarse families, and turns free-text group
 * paths into material sets. `named` splits a group path into levels, and `words` breaks each
 * lowercased level into letter runs. Each recognised word then adds its material, and a generic
 * wood word adds the whole `woods` set. `fromRawValue` maps a stored id back to a constant.
 * `ordered` puts any collection into declaration order for display.
 */
package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public enum ToolMaterial {
    /**
     * Each constant's `rawValue` is its name, so renaming a constant changes the id that
     * `fromRawValue` matches.
     */
    softwood, hardwood, mdf, plywood, plastic, aluminum, brassCopper, steel, foam, composite;

    /** Coarse material family grouping the tool materials. */
    public enum Family {
        wood, plastic, metal, foam;

        /** See {@link ToolMaterial#rawValue}. */
        public final String rawValue = name();

        /** The raw value, used as the stable id. */
        public String id() {
            return rawValue;
        }

        public String label() {
            return switch (this) {
            case wood -> "Wood & MDF";
            case plastic -> "Plastic";
            case metal -> "Metal";
            case foam -> "Foam";
            };
        }

        /**
         * Each returned set is unmodifiable; `composite` belongs to no family.
         */
        public Set<ToolMaterial> materials() {
            return switch (this) {
            case wood -> woods;
            case plastic -> Collections.unmodifiableSet(EnumSet.of(ToolMaterial.plastic));
            case metal -> metals;
            case foam -> Collections.unmodifiableSet(EnumSet.of(ToolMaterial.foam));
            };
        }
    }

    public final String rawValue = name();

    public static final Set<ToolMaterial> woods = Collections.unmodifiableSet(EnumSet.of(softwood, hardwood, mdf, plywood));
    public static final Set<ToolMaterial> metals = Collections.unmodifiableSet(EnumSet.of(aluminum, brassCopper, steel));

    /**
     * A linear, case-sensitive scan; an unknown id, or null, returns null because `equals(null)`
     * is false.
     */
    public static ToolMaterial fromRawValue(String rawValue) {
        for (var v : ToolMaterial.values()) {
            if (v.rawValue.equals(rawValue))
                return v;
        }
        return null;
    }

    /** The raw value, used as the stable id. */
    public String id() {
        return rawValue;
    }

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
        // Only `composite` reaches this branch, since every other constant is listed.
        default -> "Composite";
        };
    }

    /**
     * Every material the words of a group path (levels split by " / ")
     * name, e.g. "Carbide / Aluminum". Unknown words are ignored.
     */
    public static EnumSet<ToolMaterial> named(String group) {
        // A null group gives an empty set rather than an error.
        EnumSet<ToolMaterial> out = EnumSet.noneOf(ToolMaterial.class);
        if (group == null)
            return out;
        // For example, "Carbide / Aluminum" splits into "carbide", which is ignored, and
        // "aluminum", which gives {aluminum}. Slashes without spaces still separate words, because
        // `words` also splits at them.
        for (var level : group.split(" / ")) {
            // `Locale.ROOT` keeps lowercasing from depending on the default locale.
            for (var w : words(level.toLowerCase(Locale.ROOT))) {
                switch (w) {
                case "softwood", "softwoods" -> out.add(softwood);
                case "hardwood", "hardwoods" -> out.add(hardwood);
                // A generic wood word adds all four wood materials at once.
                case "wood", "woods", "woodworking" -> out.addAll(woods);
                case "mdf", "laminate", "laminates", "particleboard", "melamine" -> out.add(mdf);
                case "plywood", "ply" -> out.add(plywood);
                case "plastic", "plastics", "acrylic", "acrylics", "hdpe", "pvc", "polycarbonate" -> out.add(plastic);
                case "aluminum", "aluminium", "alu" -> out.add(aluminum);
                case "brass", "copper", "bronze" -> out.add(brassCopper);
                case "steel", "stainless", "iron" -> out.add(steel);
                case "foam" -> out.add(foam);
                case "composite", "composites", "phenolic", "fiberglass", "carbon" -> out.add(composite);
                default -> {
                }
                }
            }
        }
        return out;
    }

    /** Letter runs of {@code s}, split at every non-letter. */
    private static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length();) {
            int cp = s.codePointAt(i);
            // `isLetter` works on whole code points, so accented letters stay inside a word.
            // Digits and punctuation end a word, so "mdf-ply" reads as "mdf" and "ply".
            if (Character.isLetter(cp)) {
                cur.appendCodePoint(cp);
            } else if (cur.length() > 0) {
                out.add(cur.toString());
                cur.setLength(0);
            }
            // Stepping by `charCount` keeps a surrogate pair together as one code point.
            i += Character.charCount(cp);
        }
        // Without this flush, a word that ends the string would be dropped.
        if (cur.length() > 0)
            out.add(cur.toString());
        return out;
    }

    /** Stable, sensible order for chips (declaration order, filtered). */
    public static List<ToolMaterial> ordered(Collection<ToolMaterial> set) {
        // Iterating `values()` fixes the order, whatever the input collection's order is, and
        // lists each material once.
        List<ToolMaterial> out = new ArrayList<>();
        for (var m : ToolMaterial.values()) {
            if (set.contains(m))
                out.add(m);
        }
        return out;
    }
}
