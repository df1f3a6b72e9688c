package com.evmevik.burin.core.catalog;

import java.util.List;
import java.util.Locale;

/**
 * The catalog's license vocabulary.
 */
public final class CatalogLicense {

    private CatalogLicense() {}

    /** The user-facing name for a license identifier (tolerant of differing case). */
    public static String name(String id) {
        // Matching is case-insensitive, but an unknown id is returned exactly as given.
        return switch (id.toUpperCase(Locale.ROOT)) {
            case "CC0-1.0", "CC0" -> "Public domain (CC0)";
            case "CC-BY-4.0", "CC-BY" -> "Creative Commons Attribution";
            case "CC-BY-SA-4.0", "CC-BY-SA" -> "Creative Commons Attribution-ShareAlike";
            case "CC-BY-NC-4.0", "CC-BY-NC" -> "Creative Commons Non-Commercial";
            case "CC-BY-NC-SA-4.0", "CC-BY-NC-SA" -> "Creative Commons Non-Commercial ShareAlike";
            case "MIT" -> "MIT";
            case "PERSONAL", "ALL-RIGHTS-RESERVED", "PROPRIETARY" -> "Personal use only";
            default -> id;
        };
    }

    /** Whether the license permits commercial use (used to filter the library). */
    public static boolean allowsCommercialUse(String id) {
        String u = id.toUpperCase(Locale.ROOT);
        // Any id containing "NC" is treated as non-commercial, and so is any id outside the known
        // list, such as an unrecognised one that happens to contain those letters.
        return !u.contains("NC") && !List.of("PERSONAL", "ALL-RIGHTS-RESERVED", "PROPRIETARY").contains(u);
    }

    /** Whether the license requires attribution (a "BY" condition). */
    public static boolean requiresAttribution(String id) {
        // A substring test: any id containing "BY", in any case, counts as requiring attribution.
        return id.toUpperCase(Locale.ROOT).contains("BY");
    }

}
