package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.Units;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A design stored in the library. Lives at
 * {@code Files/<id>.<ext>} inside the library root.
 *
 * <p>Equality is on all members. {@link Origin}: the catalog entry it
 * came from.
 */
@JsonDeserialize(using = LibraryDesign.Deser.class)
@JsonSerialize(using = LibraryDesign.Ser.class)
public final class LibraryDesign {
  /** The catalog entry an item was imported from. */
  public record Origin(String catalog, String entryID, int version, String creator, String license) {
    /** Minimal origin for callers that know only the entry identity. */
    public Origin(String catalog, String entryID, int version) {
      // Creator and license default to empty strings, not null.
      this(catalog, entryID, version, "", "");
    }
    public static Origin fromJson(JsonNode c) {
      return new Origin(CatalogJson.string(c, "catalog"), CatalogJson.string(c, "entryID"),
          CatalogJson.integer(c, "version"), CatalogJson.string(c, "creator"), CatalogJson.string(c, "license"));
    }
    public ObjectNode toJson() {
      ObjectNode o = CatalogJson.object();
      o.put("catalog", catalog);
      o.put("entryID", entryID);
      o.put("version", version);
      o.put("creator", creator);
      o.put("license", license);
      return o;
    }
  }

  public UUID id;
  public String title;
  public List<String> tags;
  public String notes;
  /** file extension: {@code svg}, {@code dxf}, … */
  public String format;
  /** filename within {@code Files/} */
  public String file;
  /** 0 when the imported paths have no bounds */
  public double width;
  public double height;
  public Instant added;
  public Instant modified;
  /** origin catalog entry; null for files added locally/imported directly */
  public Origin origin;
  /** SHA-256 of the file's bytes, as hex; null when not yet computed */
  public String contentHash;

  public LibraryDesign(UUID id, String title, List<String> tags, String notes, String format,
      String file, double width, double height, Instant added, Instant modified, Origin origin) {
    this.id = id;
    this.title = title;
    // The tags are copied, so the caller's list and this item's list can change independently. A
    // null list throws.
    this.tags = new ArrayList<>(tags);
    this.notes = notes;
    this.format = format;
    this.file = file;
    this.width = width;
    this.height = height;
    this.added = added;
    this.modified = modified;
    this.origin = origin;
  }

  /** Minimal item (no tags/notes/origin). */
  public LibraryDesign(String title, String format, String file) {
    // Each call creates a new id; added and modified come from two separate now() calls and may
    // differ slightly.
    this(UUID.randomUUID(), title, List.of(), "", format, file, 0, 0, Instant.now(), Instant.now(), null);
  }

  /** A copy carrying every field, so callers can't mutate the library through a
   *  returned item. */
  public LibraryDesign copy() {
    // tags are copied again by the constructor; origin is an immutable record and is shared.
    LibraryDesign d = new LibraryDesign(id, title, tags, notes, format, file, width, height, added, modified, origin);
    // contentHash isn't a constructor parameter, so it has to be carried over by hand.
    d.contentHash = contentHash;
    return d;
  }

  /** Size in the caller's {@code units}. */
  public String sizeText(Units units) {
    return CatalogEntry.sizeText(width, height, units);
  }

  public static LibraryDesign fromJson(JsonNode c) {
    // tags is mandatory: a missing key throws instead of becoming empty.
    List<String> tags = CatalogJson.optStrings(c, "tags"); // required
    if (tags == null) throw new CatalogJson.DecodingError("No value for key \"tags\".");
    LibraryDesign d = new LibraryDesign(
        CatalogJson.uuid(c, "id"), CatalogJson.string(c, "title"), tags, CatalogJson.string(c, "notes"),
        CatalogJson.string(c, "format"), CatalogJson.string(c, "file"),
        CatalogJson.number(c, "width"), CatalogJson.number(c, "height"),
        CatalogJson.iso8601Date(c, "added"), CatalogJson.iso8601Date(c, "modified"),
        CatalogJson.present(c, "origin") ? Origin.fromJson(c.get("origin")) : null);
    // An absent key leaves the hash null, and DesignLibrary fills it in lazily.
    d.contentHash = CatalogJson.optString(c, "contentHash");
    return d;
  }

  public ObjectNode toJson() {
    ObjectNode o = CatalogJson.object();
    o.put("id", CatalogJson.uuidString(id));
    o.put("title", title);
    o.set("tags", CatalogJson.strings(tags));
    o.put("notes", notes);
    o.put("format", format);
    o.put("file", file);
    o.set("width", CatalogJson.num(width));
    o.set("height", CatalogJson.num(height));
    o.put("added", CatalogJson.iso8601(added));
    o.put("modified", CatalogJson.iso8601(modified));
    if (origin != null) o.set("origin", origin.toJson());
    // A null hash is left out of the JSON, not written as null, so it reads back as null.
    if (contentHash != null) o.put("contentHash", contentHash);
    return o;
  }

  static final class Deser extends CatalogJson.NodeDeserializer<LibraryDesign> {
    Deser() { super(LibraryDesign.class, LibraryDesign::fromJson); }
  }
  static final class Ser extends CatalogJson.NodeSerializer<LibraryDesign> {
    Ser() { super(LibraryDesign.class, LibraryDesign::toJson); }
  }

  @Override public boolean equals(Object o) {
    if (!(o instanceof LibraryDesign b)) return false;
    // width and height are compared with ==, so NaN never equals itself and the values are matched
    // exactly.
    return id.equals(b.id) && title.equals(b.title) && tags.equals(b.tags) && notes.equals(b.notes)
        && format.equals(b.format) && file.equals(b.file) && width == b.width && height == b.height
        && added.equals(b.added) && modified.equals(b.modified) && Objects.equals(origin, b.origin)
        && Objects.equals(contentHash, b.contentHash);
  }

  @Override public int hashCode() {
    return Objects.hash(id, title, tags, notes, format, file, width, height, added, modified, origin, contentHash);
  }
}
