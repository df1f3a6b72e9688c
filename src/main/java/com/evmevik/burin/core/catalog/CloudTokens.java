/*
 * Holds a session's two tokens and its user, and converts them to and from JSON. fromJson requires
 * accessToken, refreshToken and a user object. toJson writes the same three keys, with the user
 * nested through CloudUser.toJson. The nested Deser and Ser hook both directions into Jackson.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * A session's access and refresh tokens together with its user.
 */
@JsonDeserialize(using = CloudTokens.Deser.class)
@JsonSerialize(using = CloudTokens.Ser.class)
public record CloudTokens(String accessToken, String refreshToken, CloudUser user) {
	/**
	 * Returns a new record with the same tokens and a new user, because record fields can't be
	 * changed in place.
	 */
	public CloudTokens withUser(CloudUser user) { return new CloudTokens(accessToken, refreshToken, user); }

	public static CloudTokens fromJson(JsonNode c) {
		return new CloudTokens(CatalogJson.string(c, "accessToken"), CatalogJson.string(c, "refreshToken"),
				CloudUser.fromJson(CatalogJson.required(c, "user")));
	}

	public ObjectNode toJson() {
		var o = CatalogJson.object();
		o.put("accessToken", accessToken);
		o.put("refreshToken", refreshToken);
		o.set("user", user.toJson());
		return o;
	}

	static final class Deser extends CatalogJson.NodeDeserializer<CloudTokens> {
		Deser() { super(CloudTokens.class, CloudTokens::fromJson); }
	}

	static final class Ser extends CatalogJson.NodeSerializer<CloudTokens> {
		Ser() { super(CloudTokens.class, CloudTokens::toJson); }
	}
}
