package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A category a catalog sorts its entries into: the id entries name, the display name, and an
 * optional symbol name.
 */
@JsonDeserialize(using = CatalogCategory.Deser.class)
@JsonSerialize(using = CatalogCategory.Ser.class)
public record CatalogCategory(String id, String name, String symbol) {

    /** A category with no symbol. */
    public CatalogCategory(String id, String name) { this(id, name, null); }

    /** The id and name are required; the symbol may be absent. */
    public static CatalogCategory fromJson(JsonNode c) {
        return new CatalogCategory(CatalogJson.string(c, "id"), CatalogJson.string(c, "name"),
                CatalogJson.optString(c, "symbol"));
    }

    /** A null symbol is left out, so decoding the result gives back the same category. */
    public ObjectNode toJson() {
        ObjectNode o = CatalogJson.object();
        o.put("id", id);
        o.put("name", name);
        if (symbol != null) o.put("symbol", symbol);
        return o;
    }

    static final class Deser extends CatalogJson.NodeDeserializer<CatalogCategory> {
        Deser() { super(CatalogCategory.class, CatalogCategory::fromJson); }
    }

    static final class Ser extends CatalogJson.NodeSerializer<CatalogCategory> {
        Ser() { super(CatalogCategory.class, CatalogCategory::toJson); }
    }
}
