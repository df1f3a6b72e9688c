/*
 * Holds the whole persisted state of library.json (format version, design items, favorites) and
 * converts it to and from a Jackson tree; DesignLibrary keeps one instance and edits its lists in
 * place under its lock before writing toJson back. fromJson rejects a tree without an items or
 * favorites array, and toJson writes both lists in their current order, so the stored order
 * (newest item first) survives a round trip.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** {@code library.json}: formatVersion, the designs, the favorites. */
@JsonDeserialize(using = LibraryDocument.Deser.class)
@JsonSerialize(using = LibraryDocument.Ser.class)
public final class LibraryDocument {
  public static final int currentFormatVersion = 1;

  public int formatVersion;
  public List<LibraryDesign> items;
  public List<LibraryFavorite> favorites;

  public LibraryDocument(int formatVersion, List<LibraryDesign> items, List<LibraryFavorite> favorites) {
    this.formatVersion = formatVersion;
    // Both lists are copied into fresh ArrayLists, so the document owns them and in-place edits
    // such as add(0, …) and removeIf work even when the caller passed an immutable List.of().
    this.items = new ArrayList<>(items);
    this.favorites = new ArrayList<>(favorites);
  }
  public LibraryDocument() { this(currentFormatVersion, List.of(), List.of()); }

  /** A copy carrying independent item lists. */
  public LibraryDocument copy() {
    List<LibraryDesign> i = new ArrayList<>();
    for (LibraryDesign d : items) i.add(d.copy());
    // Items are deep-copied through LibraryDesign.copy because their fields are mutable; favorites
    // are records and only need the new list the constructor makes.
    return new LibraryDocument(formatVersion, i, favorites);
  }

  public static LibraryDocument fromJson(JsonNode c) {
    // The items and favorites keys are required — a missing one throws.
    List<LibraryDesign> items = CatalogJson.optArray(c, "items", LibraryDesign::fromJson);
    // Both arrays are fetched before the null check, so a tree missing either key fails with the
    // same single DecodingError.
    List<LibraryFavorite> favorites = CatalogJson.optArray(c, "favorites", LibraryFavorite::fromJson);
    if (items == null || favorites == null) {
      throw new CatalogJson.DecodingError("library.json is missing items or favorites.");
    }
    return new LibraryDocument(CatalogJson.integer(c, "formatVersion"), items, favorites);
  }

  public ObjectNode toJson() {
    ObjectNode o = CatalogJson.object();
    o.put("formatVersion", formatVersion);
    ArrayNode i = o.putArray("items");
    for (LibraryDesign d : items) i.add(d.toJson());
    ArrayNode f = o.putArray("favorites");
    for (LibraryFavorite x : favorites) f.add(x.toJson());
    return o;
  }

  static final class Deser extends CatalogJson.NodeDeserializer<LibraryDocument> {
    Deser() { super(LibraryDocument.class, LibraryDocument::fromJson); }
  }
  static final class Ser extends CatalogJson.NodeSerializer<LibraryDocument> {
    Ser() { super(LibraryDocument.class, LibraryDocument::toJson); }
  }

  @Override public boolean equals(Object o) {
    if (!(o instanceof LibraryDocument b)) return false;
    // List equality compares LibraryDesign.equals element by element in order, so the same items
    // in a different order make unequal documents.
    return formatVersion == b.formatVersion && items.equals(b.items) && favorites.equals(b.favorites);
  }
  @Override public int hashCode() { return Objects.hash(formatVersion, items, favorites); }
}
