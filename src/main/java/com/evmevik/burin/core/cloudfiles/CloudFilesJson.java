package com.evmevik.burin.core.cloudfiles;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.time.Instant;
import java.time.format.DateTimeFormatter;

/**
 * Strict reads over a Jackson tree + ISO-8601 instant codec.
 */
final class CloudFilesJson {

    private CloudFilesJson() {}

    /** Canonical ISO-8601 strings live in {@link CatalogJson}. */
    static String iso(Instant t) {
        return CatalogJson.iso8601(t);
    }

    /** Key exists and is not JSON null. */
    static boolean present(JsonNode n, String key) {
        JsonNode v = n.get(key);
        return v != null && !v.isNull();
    }

    static String string(JsonNode n, String key) {
        JsonNode v = n.get(key);
        // An absent key and a non-text value, including JSON null, both throw; use optString when
        // the field may be missing.
        if (v == null || !v.isTextual()) throw new IllegalArgumentException(key + " is not a String");
        return v.textValue();
    }

    /** Optional field: absent or JSON null → null. */
    static String optString(JsonNode n, String key) {
        return present(n, key) ? string(n, key) : null;
    }

    /** JSON integer only; fractional numbers are an error. */
    static long int64(JsonNode n, String key) {
        JsonNode v = n.get(key);
        if (v == null || !v.isIntegralNumber()) throw new IllegalArgumentException(key + " is not an integer");
        // Integral values past the long range are not rejected here; longValue returns whatever
        // Jackson converts them to.
        return v.longValue();
    }

    static boolean bool(JsonNode n, String key) {
        JsonNode v = n.get(key);
        if (v == null || !v.isBoolean()) throw new IllegalArgumentException(key + " is not a Bool");
        return v.booleanValue();
    }

    static Instant date(JsonNode n, String key) {
        // Absent, non-text and unparseable values all give null from parseDate and so all fail the
        // same way here.
        Instant t = parseDate(n.get(key));
        if (t == null) throw new IllegalArgumentException(key + " is not an ISO 8601 date");
        return t;
    }

    /** Optional date: absent or JSON null → null. */
    static Instant optDate(JsonNode n, String key) {
        return present(n, key) ? date(n, key) : null;
    }

    /**
     * ISO-8601 offset date-time parse (offset or Z, with or without fractional seconds); null when not parseable.
     */
    static Instant parseDate(JsonNode v) {
        if (v == null || !v.isTextual()) return null;
        try {
            // Requires an offset or Z; a local date-time without one does not parse and gives
            // null.
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(v.textValue(), Instant::from);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
