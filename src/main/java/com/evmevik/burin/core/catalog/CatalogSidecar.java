/*
 * Maps a bit's sidecar metadata between a Jackson node tree and a record of nine optional fields.
 * fromJson picks each key with the matching typed optional accessor from CatalogJson, and toJson
 * emits only non-null fields, so reading and writing back keeps the same set of keys. Deser and
 * Ser connect both methods to Jackson through the record's annotations, and a type mismatch in any
 * field surfaces as Jackson's MismatchedInputException.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * A {@code <bit>.json} sidecar — optional metadata beside a bit's bundle.
 */
@JsonDeserialize(using = CatalogSidecar.Deser.class)
@JsonSerialize(using = CatalogSidecar.Ser.class)
public record CatalogSidecar(String title, String summary, String creator, String license,
                             List<String> tags, Boolean featured, String published,
                             Integer version, List<CatalogBit> bits) {

    /**
     * An empty sidecar — every field {@code null}.
     */
    public CatalogSidecar() {
        this(null, null, null, null, null, null, null, null, null);
    }

    /**
     * Each key must have its exact JSON type when present: "featured": 1 is rejected as not a
     * Boolean, while "version": 2.0 is accepted as the integer 2. The published value stays a raw
     * string and is not checked as a date here.
     */
    public static CatalogSidecar fromJson(JsonNode obj) {
        return new CatalogSidecar(
                CatalogJson.optString(obj, "title"),
                CatalogJson.optString(obj, "summary"),
                CatalogJson.optString(obj, "creator"),
                CatalogJson.optString(obj, "license"),
                CatalogJson.optStrings(obj, "tags"),
                CatalogJson.optBool(obj, "featured"),
                CatalogJson.optString(obj, "published"),
                CatalogJson.optInteger(obj, "version"),
                CatalogJson.optArray(obj, "bits", CatalogBit::fromJson));
    }

    /**
     * Writing only non-null fields mirrors fromJson, where absent and JSON null both read as null.
     */
    public ObjectNode toJson() {
        ObjectNode json = CatalogJson.object();
        if (title != null) {
            json.put("title", title);
        }
        if (summary != null) {
            json.put("summary", summary);
        }
        if (creator != null) {
            json.put("creator", creator);
        }
        if (license != null) {
            json.put("license", license);
        }
        if (tags != null) {
            json.set("tags", CatalogJson.strings(tags));
        }
        if (featured != null) {
            json.put("featured", featured);
        }
        if (published != null) {
            json.put("published", published);
        }
        // Written as an integer node, so a version read from 2.0 comes back out as 2.
        if (version != null) {
            json.put("version", version);
        }
        if (bits != null) {
            ArrayNode array = json.putArray("bits");
            for (CatalogBit b : bits) {
                array.add(b.toJson());
            }
        }
        return json;
    }

    static final class Deser extends CatalogJson.NodeDeserializer<CatalogSidecar> {

        Deser() {
            super(CatalogSidecar.class, CatalogSidecar::fromJson);
        }

    }

    static final class Ser extends CatalogJson.NodeSerializer<CatalogSidecar> {

        Ser() {
            super(CatalogSidecar.class, CatalogSidecar::toJson);
        }

    }

}
