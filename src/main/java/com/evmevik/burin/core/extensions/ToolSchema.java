package com.evmevik.burin.core.extensions;

import com.fasterxml.jackson.core.type.TypeReference;
import com.evmevik.burin.core.BurinJson;

import java.util.LinkedHashMap;
import java.util.Map;

/** A tool's name, description and JSON-Schema parameters document, kept as the raw string in
 * {@link #parametersJSON}; {@link #parameters()} exposes it parsed. */
public record ToolSchema(String name, String description, String parametersJSON) {
    /** The parameters schema parsed to a map. Falls back to an empty object schema on unparseable input. */
    public Map<String, Object> parameters() {
        try {
            // Parse failures, and a literal "null", both give the fallback schema below.
            Map<String, Object> m = BurinJson.mapper().readValue(parametersJSON, new TypeReference<LinkedHashMap<String, Object>>() {});
            if (m != null) return m;
        } catch (Exception ignored) { }
        var d = new LinkedHashMap<String, Object>();
        d.put("type", "object");
        // A new map each call, so callers may change it freely.
        return d;
    }
}
