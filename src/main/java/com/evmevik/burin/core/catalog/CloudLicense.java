/*
 * Holds a license's id, name and commercial-use flag, decoded by fromJson from the id, name and
 * commercial fields. Jackson runs the same decoding through the nested Deser named in
 * @JsonDeserialize.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

/** A design license and whether it allows commercial use. */
@JsonDeserialize(using = CloudLicense.Deser.class)
public record CloudLicense(String id, String name, boolean commercial) {
	public static CloudLicense fromJson(JsonNode c) {
		return new CloudLicense(CatalogJson.string(c, "id"), CatalogJson.string(c, "name"),
				CatalogJson.bool(c, "commercial"));
	}

	static final class Deser extends CatalogJson.NodeDeserializer<CloudLicense> {
		Deser() { super(CloudLicense.class, CloudLicense::fromJson); }
	}
}
