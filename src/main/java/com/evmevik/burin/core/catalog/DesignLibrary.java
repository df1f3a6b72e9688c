package com.evmevik.burin.core.catalog;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.VectorClipboard;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ImportedVectors;
import com.evmevik.burin.core.extensions.ImporterRegistry;
import com.evmevik.burin.core.extensions.VectorImporter;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

/**
 * The design library at {@code library.json} + {@code Files/} + {@code Thumbs/}.
 */
public final class DesignLibrary {
  /** {@code Burin/Library} under the application-support directory. */
  public static Path defaultRoot() {
    return CatalogCache.applicationSupport().resolve("Burin").resolve("Library");
  }

  /**
   * Library root; library.json, Files/ and Thumbs/ all resolve beneath it.
   */
  public final Path root;

  public Path fileURL() { return root.resolve("library.json"); }
  public Path filesDirectory() { return root.resolve("Files"); }
  public Path thumbsDirectory() { return root.resolve("Thumbs"); }

  private LibraryDocument document;
  // Monitor for every document read-mutate-save.
  private final Object lock = new Object();

  public DesignLibrary(Path root) {
    this.root = root;
    LibraryDocument doc;
    try {
      // Read once at construction; later calls work on this in-memory document and only write it
      // back, never re-read it.
      doc = LibraryDocument.fromJson(
          CatalogJson.parse(java.nio.file.Files.readAllBytes(root.resolve("library.json"))));
    } catch (IOException | RuntimeException e) {
      // Any read or parse failure, including a missing items or favorites key, starts from an
      // empty document, and the next save overwrites the file.
      doc = new LibraryDocument(); // a missing/corrupt library is a fresh, empty one
    }
    document = doc;
  }

  /** A copy of every library item, in stored (newest-first) order. */
  public List<LibraryDesign> items() {
    // Items are copied under the lock so callers never hold or mutate the live list.
    synchronized (lock) {
      List<LibraryDesign> out = new ArrayList<>();
      for (LibraryDesign d : document.items) out.add(d.copy());
      return out;
    }
  }

  public List<LibraryFavorite> favorites() {
    // Returns a shallow copy of the list; LibraryFavorite is a record, so its entries need no
    // copying.
    synchronized (lock) { return new ArrayList<>(document.favorites); }
  }

  public LibraryDesign item(UUID id) {
    // Works on a snapshot from items(), so the returned item is a copy and editing it changes
    // nothing stored.
    for (LibraryDesign d : items()) if (d.id.equals(id)) return d;
    return null;
  }

  /** The design's original file under {@code Files/}. */
  public Path fileURL(LibraryDesign item) {
    return filesDirectory().resolve(item.file);
  }

  /** The design's {@code Thumbs/} PNG (filename = the item id). */
  public Path thumbnailURL(LibraryDesign item) {
    return thumbsDirectory().resolve(CatalogJson.uuidString(item.id) + ".png");
  }

  /**
   * Callers must hold the lock, as mutate does; the whole document is rewritten on every change.
   */
  private void save() {
    try {
      java.nio.file.Files.createDirectories(root);
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    new CatalogCache(root)
        .write(CatalogJson.prettySorted(document.toJson()), fileURL());
  }

  /**
   * The change and the save run under one lock, so concurrent edits can't interleave. If save
   * throws, the in-memory change is kept anyway.
   */
  private void mutate(Consumer<LibraryDocument> change) {
    synchronized (lock) {
      change.accept(document);
      save();
    }
  }

  // ===== Content hash ===========================================================

  /** SHA-256 of {@code data}, as lowercase hex. */
  public static String hash(byte[] data) {
    try {
      byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
      StringBuilder s = new StringBuilder(d.length * 2);
      // Two hex digits per byte, 64 characters in all; Locale.ROOT keeps the digits ASCII.
      for (byte b : d) s.append(String.format(Locale.ROOT, "%02x", b));
      return s.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Tier 1: the item whose file hashes to {@code data}, by its stored hash — a
   *  lookup, not a disk read, for every item that has one. */
  public LibraryDesign item(byte[] data) {
    String h = hash(data);
    // Takes one snapshot; tier 2 walks it while mutate updates the live document.
    List<LibraryDesign> all = items();
    for (LibraryDesign d : all) if (h.equals(d.contentHash)) return d;
    // Tier 2: hash the files of items that have no stored hash, recording
    // what it learns.
    LibraryDesign found = null;
    for (LibraryDesign item : all) {
      // Items with a stored hash were already ruled out by tier 1.
      if (item.contentHash != null) continue;
      byte[] bytes;
      try {
        bytes = java.nio.file.Files.readAllBytes(fileURL(item));
      } catch (IOException | RuntimeException e) {
        continue; // unreadable file: can't match, can't be healed
      }
      String ih = hash(bytes);
      try {
        // Each newly computed hash is written back, so the next lookup finds this item in tier 1.
        mutate(doc -> {
          for (LibraryDesign d : doc.items) {
            if (d.id.equals(item.id)) {
              d.contentHash = ih;
              break;
            }
          }
        });
      } catch (RuntimeException ignored) {
        // Healing is best-effort: a failed save only means re-reading next time.
      }
      // Keeps hashing after a match so every unhashed item is recorded in this pass; the first
      // match wins.
      if (ih.equals(h) && found == null) found = item;
    }
    return found;
  }

  /** Imports {@code data} in {@code format} into the library as item {@code title}. */
  public LibraryDesign add(byte[] data, String format, String title, List<String> tags,
      String notes, LibraryDesign.Origin origin, ImporterRegistry importers) {
    String ext = format.toLowerCase(Locale.ROOT);
    VectorImporter importer = importers.importer(ext);
    // Fails before any hashing or disk work when no importer handles this format.
    if (importer == null) throw CatalogError.noImporter(ext);

    // Content-addressed dedupe: the same file already in the library returns the
    // EXISTING item, checked before the import work.
    LibraryDesign existing = item(data);
    // The caller's title, tags and notes are dropped for a duplicate; the stored item comes back
    // as it is.
    if (existing != null) return existing;

    // The title plus the lowercased extension is the filename handed to the importer.
    ImportedVectors imported = importer.importVectors(data, title + "." + ext);
    // An import with no paths is rejected before anything is written.
    if (imported.paths.isEmpty()) throw CatalogError.noVectors(title);

    Rect2 b = Rect2.empty;
    for (VectorPath p : imported.paths) b = b.union(p.bounds());
    UUID id = UUID.randomUUID();
    String note = notes;
    List<ToolpathSpec> toolpaths = imported.toolpaths == null ? List.of() : imported.toolpaths;
    // Without caller notes, record the names of the toolpaths the importer supplied.
    if (note.isEmpty() && !toolpaths.isEmpty()) {
      List<String> names = new ArrayList<>();
      for (ToolpathSpec t : toolpaths) names.add(t.name);
      note = "Includes " + names.size() + " toolpath" + (names.size() == 1 ? "" : "s")
          + ": " + String.join(", ", names) + ".";
    }
    Instant now = Instant.now();
    LibraryDesign item = new LibraryDesign(
        id, title, tags, note, ext, CatalogJson.uuidString(id) + "." + ext,
        0, 0, now, now, origin);
    item.contentHash = hash(data);
    // Empty bounds leave width and height at 0.
    if (!b.isEmpty()) { item.width = b.width(); item.height = b.height(); }
    // The design file goes to disk before the document lists it; a failure here throws, and the
    // document never refers to a missing file.
    CatalogBuilder.writeAtomic(data, fileURL(item));
    byte[] png = imported.previewPNG != null ? imported.previewPNG
        : VectorThumbnail.png(imported.paths);
    if (png != null) {
      try {
        CatalogBuilder.writeAtomic(png, thumbnailURL(item));
      } catch (RuntimeException ignored) {
        // A missing thumbnail is a blank card, not a failed import.
      }
    }
    // The stored item and the returned one are separate objects, so the caller can't reach library
    // state through the return value.
    LibraryDesign stored = item.copy();
    mutate(doc -> doc.items.add(0, stored)); // newest first
    return item;
  }

  /** Convenience: import a design straight from a file.
   *  The title defaults to the filename minus its extension. */
  public LibraryDesign add(Path url, String title, List<String> tags, ImporterRegistry importers) {
    byte[] data;
    try {
      data = java.nio.file.Files.readAllBytes(url);
    } catch (IOException e) {
      throw new java.io.UncheckedIOException(e);
    }
    String ext = ImporterRegistry.pathExtension(url);
    String name = url.getFileName().toString();
    // "star.svg" with extension "svg" gives "star"; the 1 covers the dot.
    String stem = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
    return add(data, ext, title != null ? title : stem, tags, "", null, importers);
  }

  /**
   * Files the given vector paths in the library as an SVG design.
   */
  public LibraryDesign add(List<VectorPath> paths, String title, List<String> tags, ImporterRegistry importers) {
    String svg = VectorClipboard.svg(paths);
    // The SVG text goes through the byte import path, so the same vectors dedupe against an
    // earlier identical SVG.
    return add(svg.getBytes(java.nio.charset.StandardCharsets.UTF_8), "svg", title, tags, "", null, importers);
  }

  /** Removes the item and its file + thumbnail (best-effort; a stray file is only
   * disk waste). */
  public void remove(UUID id) {
    LibraryDesign item = item(id);
    if (item == null) return;
    // The entry is dropped before its files are deleted, so a failed delete leaves only an orphan
    // file.
    mutate(doc -> doc.items.removeIf(d -> d.id.equals(id)));
    try { java.nio.file.Files.deleteIfExists(fileURL(item)); } catch (IOException ignored) {}
    try { java.nio.file.Files.deleteIfExists(thumbnailURL(item)); } catch (IOException ignored) {}
  }

  /** An annotation edit: title/tags/notes only — the content hash,
   *  origin, size and thumbnail all stay. A field that is null is unchanged. */
  public void update(UUID id, String title, List<String> tags, String notes) {
    // An unknown id changes nothing, but the document is still saved.
    mutate(doc -> {
      for (LibraryDesign d : doc.items) {
        if (!d.id.equals(id)) continue;
        if (title != null) d.title = title;
        // The tags are copied so the caller's list stays separate from the stored one.
        if (tags != null) d.tags = new ArrayList<>(tags);
        if (notes != null) d.notes = notes;
        d.modified = Instant.now();
        return;
      }
    });
  }

  // ===== Per-entry queries ======================================================

  /** The item imported from the catalog entry {@code (catalog, entryID)}, if kept. */
  public LibraryDesign item(String catalog, String entryID) {
    for (LibraryDesign d : items()) {
      // Items without an origin (local imports) never match.
      if (d.origin != null && d.origin.catalog().equals(catalog)
          && d.origin.entryID().equals(entryID)) return d;
    }
    return null;
  }

  public boolean isFavorite(String catalog, String entryID) {
    for (LibraryFavorite f : favorites()) {
      if (f.catalog().equals(catalog) && f.entryID().equals(entryID)) return true;
    }
    return false;
  }

  /** Sets an entry's favorite state; at most one favorite is kept per entry. */
  public void setFavorite(boolean on, String catalog, String entryID) {
    mutate(doc -> {
      // Removing first keeps at most one favorite per entry; turning one on again replaces its
      // added time.
      doc.favorites.removeIf(f -> f.catalog().equals(catalog) && f.entryID().equals(entryID));
      if (on) doc.favorites.add(new LibraryFavorite(catalog, entryID));
    });
  }

  /** Filters items by the shared match-all-words rule, over title+tags+notes+format. */
  public List<LibraryDesign> items(String query) {
    List<String> words = CatalogSearch.words(query);
    List<LibraryDesign> all = items();
    if (words.isEmpty()) return all;
    List<LibraryDesign> out = new ArrayList<>();
    for (LibraryDesign it : all) {
      // Each query word is a substring of this lowercase text, so "sta" matches "star".
      String hay = (it.title + " " + String.join(" ", it.tags) + " " + it.notes + " " + it.format)
          .toLowerCase(Locale.ROOT);
      if (words.stream().allMatch(hay::contains)) out.add(it);
    }
    return out;
  }
}
