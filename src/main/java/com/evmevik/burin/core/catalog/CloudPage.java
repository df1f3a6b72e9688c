/*
 * Holds one page of designs plus the cursor for the next page. fromJson requires an items array
 * and decodes its elements leniently through CloudDesign.fromJson. nextCursor may be absent, in
 * which case it stays null.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

/**
 * A page of designs + the next-page cursor. {@link #items} holds the leniently decoded designs.
 */
@JsonDeserialize(using = CloudPage.Deser.class)
public record CloudPage(List<CloudDesign> items, String nextCursor) {
	/**
	 * List.copyOf makes an unmodifiable copy, so later changes to the caller's list don't reach
	 * the page.
	 */
	public CloudPage { items = List.copyOf(items); }
	public CloudPage(List<CloudDesign> items) { this(items, null); }

	public static CloudPage fromJson(JsonNode c) {
		var items = CatalogJson.required(c, "items");
		if (!items.isArray()) throw new CatalogJson.DecodingError("\"items\" is not an array.");
		return new CloudPage(CatalogJson.lenientArray(items, CloudDesign::fromJson),
				CatalogJson.optString(c, "nextCursor"));
	}

	static final class Deser extends CatalogJson.NodeDeserializer<CloudPage> {
		Deser() { super(CloudPage.class, CloudPage::fromJson); }
	}
}
