/*
 * Holds a user's identity, email details and roles, and round-trips them through JSON. fromJson
 * fills in defaults for the optional fields and toJson writes them back. The nested Deser and Ser
 * wire both directions into Jackson.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;

/**
 * A Burin Cloud user. {@link #emailVerified}/{@link #roles} are optional wire fields; absent they
 * decode to {@code false} / ["user"], and an absent display name falls back to the handle.
 */
@JsonDeserialize(using = CloudUser.Deser.class)
@JsonSerialize(using = CloudUser.Ser.class)
public record CloudUser(String id, String handle, String displayName,
                        String email, boolean emailVerified, List<String> roles) {
	/**
	 * List.copyOf makes roles unmodifiable and rejects a null list or a null role.
	 */
	public CloudUser { roles = List.copyOf(roles); }

	/**
	 * The short form means no email, not verified, and the single role "user".
	 */
	public CloudUser(String id, String handle, String displayName) {
		this(id, handle, displayName, null, false, List.of("user"));
	}

	public static CloudUser fromJson(JsonNode c) {
		String handle = CatalogJson.string(c, "handle");
		String displayName = CatalogJson.optString(c, "displayName");
		Boolean verified = CatalogJson.optBool(c, "emailVerified");
		List<String> roles = CatalogJson.optStrings(c, "roles");
		// For example, a node with handle "h1" and no displayName, emailVerified or roles decodes
		// to displayName "h1", emailVerified false and roles ["user"].
		return new CloudUser(CatalogJson.string(c, "id"), handle, displayName == null ? handle : displayName,
				CatalogJson.optString(c, "email"), verified != null && verified,
				roles == null ? List.of("user") : roles);
	}

	public ObjectNode toJson() {
		var o = CatalogJson.object();
		o.put("id", id);
		o.put("handle", handle);
		o.put("displayName", displayName);
		// email is written only when it is set, while the other fields are always written, so
		// decoding the output again keeps the stored displayName.
		if (email != null) o.put("email", email);
		o.put("emailVerified", emailVerified);
		o.set("roles", CatalogJson.strings(roles));
		return o;
	}

	static final class Deser extends CatalogJson.NodeDeserializer<CloudUser> {
		Deser() { super(CloudUser.class, CloudUser::fromJson); }
	}

	static final class Ser extends CatalogJson.NodeSerializer<CloudUser> {
		Ser() { super(CloudUser.class, CloudUser::toJson); }
	}
}
