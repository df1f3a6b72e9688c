/*
 * Maps a repository manifest between a Jackson node tree and a record whose six fields are all
 * optional. fromJson reads each key through CatalogJson's optional accessors, and toJson writes
 * back only the non-null fields, so an absent key stays absent after a round trip. The nested
 * Deser and Ser, named by the record's annotations, hand these two methods to Jackson so an
 * ObjectMapper can read or write the record directly.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * A repository's <code>manifest.json</code>, with its optional {@code categories}.
 */
@JsonDeserialize(using = CatalogManifest.Deser.class)
@JsonSerialize(using = CatalogManifest.Ser.class)
public record CatalogManifest(String name, String summary, String homepage, String creator, String license,
                              List<CatalogCategory> categories) {

    /**
     * An empty manifest — every field {@code null}.
     */
    public CatalogManifest() {
        // With every field null, toJson of this instance yields an empty object.
        this(null, null, null, null, null, null);
    }

    /**
     * A key that is absent or holds JSON null becomes null; a present value of the wrong type,
     * such as "name": 5, throws DecodingError instead of being dropped.
     */
    public static CatalogManifest fromJson(JsonNode obj) {
        return new CatalogManifest(
                CatalogJson.optString(obj, "name"),
                CatalogJson.optString(obj, "summary"),
                CatalogJson.optString(obj, "homepage"),
                CatalogJson.optString(obj, "creator"),
                CatalogJson.optString(obj, "license"),
                CatalogJson.optArray(obj, "categories", CatalogCategory::fromJson));
    }

    /**
     * Null fields are omitted rather than written as JSON null, so the output holds only keys that
     * carry values.
     */
    public ObjectNode toJson() {
        ObjectNode json = CatalogJson.object();
        if (name != null) {
            json.put("name", name);
        }
        if (summary != null) {
            json.put("summary", summary);
        }
        if (homepage != null) {
            json.put("homepage", homepage);
        }
        if (creator != null) {
            json.put("creator", creator);
        }
        if (license != null) {
            json.put("license", license);
        }
        if (categories != null) {
            ArrayNode array = json.putArray("categories");
            for (CatalogCategory c : categories) {
                array.add(c.toJson());
            }
        }
        return json;
    }

    static final class Deser extends CatalogJson.NodeDeserializer<CatalogManifest> {

        Deser() {
            super(CatalogManifest.class, CatalogManifest::fromJson);
        }

    }

    static final class Ser extends CatalogJson.NodeSerializer<CatalogManifest> {

        Ser() {
            super(CatalogManifest.class, CatalogManifest::toJson);
        }

    }

}
