package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinJson;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * A memory card's file listing and capacity, as the card reports them. Each fact
 * that was not reported stays null.
 *
 * @param total the card's capacity in bytes; null when not reported
 * @param used bytes in use; null when not reported
 * @param occupation percent in use, 0 to 100; null when not reported or out of range
 */
public record CardListing(List<Entry> files, Double total, Double used, Double occupation) {

    public record Entry(String name, String size, Double bytes, boolean directory) {
        /** The name without any leading path. */
        public String bareName() {
            int slash = name.lastIndexOf('/');
            return slash >= 0 ? name.substring(slash + 1) : name;
        }
    }

    /** Free bytes: from the used bytes, else from the occupation, else null. */
    public Double free() {
        if (total == null) return null;
        // Used beyond total clamps to zero free rather than going negative.
        if (used != null) return Math.max(0, total - used);
        // For example a total of 1000 bytes at 25% occupation leaves 750 free.
        if (occupation != null) return Math.max(0, total * (100 - occupation) / 100);
        return null;
    }

    /**
     * The card's entry for a file's bare name, file entries only, exact spelling
     * first, then ignoring case.
     */
    public Entry find(String name) {
        // Only the bare name is compared, so whatever path the caller passes is ignored.
        String wanted = bare(name);
        for (Entry e : files) {
            if (!e.directory() && e.bareName().equals(wanted)) return e;
        }
        // The case-blind pass runs only after no exact match exists, so an exact spelling always
        // wins.
        for (Entry e : files) {
            if (!e.directory() && e.bareName().equalsIgnoreCase(wanted)) return e;
        }
        return null;
    }

    private static String bare(String name) {
        int slash = name.lastIndexOf('/');
        return slash >= 0 ? name.substring(slash + 1) : name;
    }

    /**
     * The card's listing document: a top-level array of entries, or an object with the
     * entries under {@code files}, {@code file} or {@code entries} and optional
     * {@code total}, {@code used} and {@code occupation}. Returns null when the body
     * does not describe a card at all.
     */
    public static CardListing parse(String body) {
        if (body == null || body.isBlank()) return null;
        JsonNode root;
        try {
            root = BurinJson.mapper().readTree(body.strip());
        } catch (IOException | RuntimeException e) {
            return null;
        }
        if (root == null) return null;
        JsonNode list = null;
        if (root.isArray()) {
            list = root;
        } else if (root.isObject()) {
            // The first key holding an array wins, in this order.
            for (String key : List.of("files", "file", "entries")) {
                JsonNode n = root.get(key);
                if (n != null && n.isArray()) {
                    list = n;
                    break;
                }
            }
        } else {
            return null;
        }
        List<Entry> files = new ArrayList<>();
        if (list != null) {
            for (JsonNode item : list) {
                if (!item.isObject()) continue;
                String name = text(item, "name");
                // The short name stands in only when the name is missing or empty; entries with
                // neither are skipped.
                if (name == null || name.isEmpty()) name = text(item, "shortname");
                if (name == null || name.isEmpty()) continue;
                String size = text(item, "size");
                Double bytes = parseBytes(size);
                boolean dir = item.path("type").asText("").equalsIgnoreCase("dir")
                        || item.path("dir").asBoolean(false)
                        || item.path("directory").asBoolean(false)
                        || size != null && size.strip().equals("-1");
                files.add(new Entry(name, size == null ? "" : size.strip(), dir ? null : bytes, dir));
            }
        }
        Double total = root.isObject() ? parseBytes(text(root, "total")) : null;
        Double used = root.isObject() ? parseBytes(text(root, "used")) : null;
        Double percent = null;
        if (root.isObject()) {
            String occ = text(root, "occupation");
            if (occ != null) {
                // A trailing percent sign is accepted; an out-of-range value below is dropped as
                // unreported.
                percent = Grbl.parseDouble(occ.replace("%", "").strip());
            }
            if (percent != null && (percent < 0 || percent > 100)) percent = null;
        }
        // An object with no entry list and no capacity figures is not a card listing; an empty
        // list still counts.
        if (list == null && total == null && used == null) return null;
        return new CardListing(List.copyOf(files), total, used, percent);
    }

    private static String text(JsonNode o, String key) {
        JsonNode n = o.get(key);
        // Objects and arrays read as absent; numbers come back as their text, so sizes and totals
        // parse the same either way.
        return n == null || n.isNull() || n.isContainerNode() ? null : n.asText();
    }

    /**
     * Bytes from a bare number or a number with a TB, GB, MB, KB or B suffix; the
     * suffixes are read as powers of 1024. Null when not a non-negative number.
     */
    public static Double parseBytes(String text) {
        if (text == null) return null;
        String t = text.strip().toUpperCase(Locale.ROOT);
        if (t.isEmpty()) return null;
        double unit = 1;
        String[][] units = {{"TB", "1099511627776"}, {"GB", "1073741824"}, {"MB", "1048576"}, {"KB", "1024"}, {"B", "1"}};
        for (String[] u : units) {
            // The longest suffixes are tried first, so "MB" is never read as a bare "B".
            if (t.endsWith(u[0])) {
                unit = Double.parseDouble(u[1]);
                t = t.substring(0, t.length() - u[0].length()).strip();
                break;
            }
        }
        Double v = Grbl.parseDouble(t);
        return v == null || !Double.isFinite(v) || v < 0 ? null : v * unit;
    }

    /**
     * Whether a listed size is judged the same as {@code bytes}. Null when the listed
     * size cannot be read. A bare byte count must match exactly; a suffixed size
     * matches within half a step of its last shown digit.
     */
    public static Boolean sizeMatches(String listed, long bytes) {
        if (listed == null) return null;
        String t = listed.strip().toUpperCase(Locale.ROOT);
        double unit = 1;
        String[][] units = {{"TB", "1099511627776"}, {"GB", "1073741824"}, {"MB", "1048576"}, {"KB", "1024"}, {"B", "1"}};
        for (String[] u : units) {
            if (t.endsWith(u[0])) {
                unit = Double.parseDouble(u[1]);
                t = t.substring(0, t.length() - u[0].length()).strip();
                break;
            }
        }
        Double v = Grbl.parseDouble(t);
        if (v == null || !Double.isFinite(v) || v < 0) return null;
        // Rounded so a listed "1024.0" still matches 1024 exactly.
        if (unit == 1) return Math.round(v) == bytes; // byte counts are exact
        int dot = t.indexOf('.');
        int decimals = dot < 0 ? 0 : t.length() - dot - 1;
        double step = Math.pow(10, -decimals); // one unit in the last shown digit
        // For example "1.5 MB" has a step of 0.1 MB, so any size from 1.45 to 1.55 MB matches; the
        // 1e-9 absorbs floating error at the edges.
        return Math.abs(bytes / unit - v) <= step / 2 + 1e-9; // bounds inclusive
    }
}
