/*
 * A favorited catalog entry plus the moment it was favorited, stored in library.json as catalog,
 * entryID and an ISO-8601 added string; DesignLibrary finds and removes favorites by catalog and
 * entryID alone, while the record's own equals also compares added.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.time.Instant;

/**
 * A favorited catalog entry, keyed by {@code (catalog, entryID)}.
 */
@JsonDeserialize(using = LibraryFavorite.Deser.class)
@JsonSerialize(using = LibraryFavorite.Ser.class)
public record LibraryFavorite(String catalog, String entryID, Instant added) {

  /** Favorites the entry as of now. */
  public LibraryFavorite(String catalog, String entryID) {
    // Stamps the current time; setFavorite removes any existing match and then builds a new
    // favorite with this constructor, so turning a favorite on again replaces its added time.
    this(catalog, entryID, Instant.now());
  }

  public static LibraryFavorite fromJson(JsonNode c) {
    return new LibraryFavorite(CatalogJson.string(c, "catalog"), CatalogJson.string(c, "entryID"),
        CatalogJson.iso8601Date(c, "added"));
  }

  public ObjectNode toJson() {
    ObjectNode o = CatalogJson.object();
    o.put("catalog", catalog);
    o.put("entryID", entryID);
    o.put("added", CatalogJson.iso8601(added));
    return o;
  }

  static final class Deser extends CatalogJson.NodeDeserializer<LibraryFavorite> {
    Deser() { super(LibraryFavorite.class, LibraryFavorite::fromJson); }
  }

  static final class Ser extends CatalogJson.NodeSerializer<LibraryFavorite> {
    Ser() { super(LibraryFavorite.class, LibraryFavorite::toJson); }
  }
}
