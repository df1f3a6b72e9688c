/*
 * Holds a catalog category together with its design count. fromJson decodes it, and Jackson
 * reaches that decoding through the nested Deser named in @JsonDeserialize. catalogCategory drops
 * the count and gives back a plain CatalogCategory.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** A design category with its symbol and number of designs. */
@JsonDeserialize(using = CloudCategory.Deser.class)
public record CloudCategory(String id, String name, String symbol, int designs) {
	/**
	 * The two-argument form leaves symbol null and designs at 0.
	 */
	public CloudCategory(String id, String name) { this(id, name, null, 0); }

	/** The category without its design count. */
	public CatalogCategory catalogCategory() { return new CatalogCategory(id, name, symbol); }

	public static CloudCategory fromJson(JsonNode c) {
		return new CloudCategory(CatalogJson.string(c, "id"), CatalogJson.string(c, "name"),
				CatalogJson.optString(c, "symbol"), CatalogJson.integer(c, "designs"));
	}

	static final class Deser extends CatalogJson.NodeDeserializer<CloudCategory> {
		Deser() { super(CloudCategory.class, CloudCategory::fromJson); }
	}
}
