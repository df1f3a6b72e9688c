/*
 * Models a whole catalog: index-level metadata, declared categories and the entries. decode reads
 * it from bytes through fromJson, and encoded writes it through toJson. fromJson rejects a
 * non-object root and gives missing keys their defaults. The lookup helpers search the lists in
 * order, so the first match wins. url turns an entry's file or thumbnail path into an address
 * relative to where the index itself lives and refuses empty paths or paths with '..'. copy
 * duplicates each entry, so edits to the copy's entries leave the original's untouched.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A catalog: metadata plus typed entries.
 */
@JsonDeserialize(using = CatalogIndex.Deser.class)
@JsonSerialize(using = CatalogIndex.Ser.class)
public final class CatalogIndex {

    /** The current schema version. */
    public static final int currentFormatVersion = 1;

    /**
     * Read from the index and written back unchanged; fromJson uses 1 when the key is missing.
     * Nothing here compares it with currentFormatVersion.
     */
    public int formatVersion;
    public String name;
    public String summary;
    public String updated;
    public String homepage;
    public List<CatalogCategory> categories;
    public List<CatalogEntry> entries;

    public CatalogIndex(int formatVersion, String name, String summary, String updated,
                        String homepage, List<CatalogCategory> categories, List<CatalogEntry> entries) {
        this.formatVersion = formatVersion;
        this.name = name;
        this.summary = summary;
        this.updated = updated;
        this.homepage = homepage;
        // Both lists are copied into new ArrayLists, and a null argument throws
        // NullPointerException.
        this.categories = new ArrayList<>(categories);
        this.entries = new ArrayList<>(entries);
    }

    /** A catalog with no entries. */
    public CatalogIndex(String name) { this(1, name, "", null, null, List.of(), List.of()); }

    /**
     * Entries are deep-copied with CatalogEntry.copy. The categories list is new but holds the
     * same CatalogCategory objects.
     */
    public CatalogIndex copy() {
        List<CatalogEntry> e = new ArrayList<>();
        for (CatalogEntry x : entries) e.add(x.copy());
        return new CatalogIndex(formatVersion, name, summary, updated, homepage, categories, e);
    }

    public static CatalogIndex decode(byte[] data) { return CatalogJson.decode(data, CatalogIndex::fromJson); }
    public byte[] encoded() { return CatalogJson.prettySorted(toJson()); }

    /** @return the entry with that id, or null. */
    public CatalogEntry entry(String id) {
        // Linear scan. With duplicate ids the first entry wins, and an id not in the list gives
        // null.
        for (CatalogEntry e : entries) if (e.id.equals(id)) return e;
        return null;
    }

    /** The display name for a category id — the index's own, then the capitalised id. */
    public String categoryName(String id) {
        for (CatalogCategory c : categories) if (c.id().equals(id)) return c.name();
        return ServicesText.capitalized(id);
    }

    /** The index's own categories, followed by any that only the entries name. */
    public List<CatalogCategory> allCategories() {
        Set<String> seen = new HashSet<>();
        for (CatalogCategory c : categories) seen.add(c.id());
        List<CatalogCategory> out = new ArrayList<>(categories);
        for (CatalogEntry e : entries) {
            // seen.add returns false for an id already declared or already added. Each entry-only
            // category therefore appears once, in the order of its first entry, and empty
            // categories are skipped. Duplicates within the declared list are kept.
            if (!e.category.isEmpty() && seen.add(e.category)) {
                out.add(new CatalogCategory(e.category, ServicesText.capitalized(e.category)));
            }
        }
        return out;
    }

    /**
     * Resolves a file or thumbnail path against the index's own URL. An already-absolute
     * URL comes back untouched; an empty path or one containing ".." gives null.
     * On {@code file} URLs the path is built from the index's directory.
     */
    public static URI url(String path, URI indexURL) {
        try {
            URI u = new URI(path);
            // A path that parses with a scheme is returned as is. A path that fails to parse falls
            // through and is treated as relative.
            if (u.getScheme() != null) return u;
        } catch (URISyntaxException ignored) { }
        // A leading '/' is stripped, so /designs/a.svg resolves beside the index, like
        // designs/a.svg, rather than from the root.
        String trimmed = path.startsWith("/") ? path.substring(1) : path;
        // This is a plain substring test, so '..' anywhere in the path returns null.
        if (trimmed.isEmpty() || trimmed.contains("..")) return null;
        if ("file".equalsIgnoreCase(indexURL.getScheme())) {
            // For a file index, the index file's directory is the base. If the index file has no
            // parent, the path stays relative and getAbsolutePath resolves it against the working
            // directory.
            File base = new File(indexURL).getParentFile();
            File resolved = base == null ? new File(trimmed) : new File(base, trimmed);
            try {
                // Where the separator is a backslash it becomes '/', and a path without a leading
                // '/', such as a drive path, gains one so the URI path is absolute.
                String abs = resolved.getAbsolutePath().replace(File.separatorChar, '/');
                // Empty authority, so the result reads back through new File(URI).
                return new URI("file", "", abs.startsWith("/") ? abs : "/" + abs, null);
            } catch (URISyntaxException e) {
                return null;
            }
        }
        // Other schemes use standard URI resolution: for an index whose path ends in
        // cat/index.json, designs/a.svg resolves to cat/designs/a.svg. A path that cannot be
        // parsed or resolved gives null.
        try { return indexURL.resolve(new URI(trimmed)); }
        catch (URISyntaxException | IllegalArgumentException e) { return null; }
    }

    public static CatalogIndex fromJson(JsonNode c) {
        // Only the root must be an object. Missing keys fall back to formatVersion 1, the name
        // Catalog, an empty summary and empty lists, while updated and homepage are left null.
        if (!c.isObject()) throw new CatalogJson.DecodingError("The catalog index isn't a JSON object.");
        Integer fv = CatalogJson.optInteger(c, "formatVersion");
        String name = CatalogJson.optString(c, "name");
        String summary = CatalogJson.optString(c, "summary");
        List<CatalogCategory> categories = CatalogJson.optArray(c, "categories", CatalogCategory::fromJson);
        List<CatalogEntry> entries = CatalogJson.optArray(c, "entries", CatalogEntry::fromJson);
        return new CatalogIndex(
                fv == null ? 1 : fv,
                name == null ? "Catalog" : name,
                summary == null ? "" : summary,
                CatalogJson.optString(c, "updated"),
                CatalogJson.optString(c, "homepage"),
                categories == null ? List.of() : categories,
                entries == null ? List.of() : entries);
    }

    /**
     * updated and homepage are written only when non-null, and fromJson reads their absence back
     * as null. The other fields are always written.
     */
    public ObjectNode toJson() {
        ObjectNode o = CatalogJson.object();
        o.put("formatVersion", formatVersion);
        o.put("name", name);
        o.put("summary", summary);
        if (updated != null) o.put("updated", updated);
        if (homepage != null) o.put("homepage", homepage);
        ArrayNode cats = o.putArray("categories");
        for (CatalogCategory cat : categories) cats.add(cat.toJson());
        ArrayNode es = o.putArray("entries");
        for (CatalogEntry e : entries) es.add(e.toJson());
        return o;
    }

    static final class Deser extends CatalogJson.NodeDeserializer<CatalogIndex> {
        Deser() { super(CatalogIndex.class, CatalogIndex::fromJson); }
    }
    static final class Ser extends CatalogJson.NodeSerializer<CatalogIndex> {
        Ser() { super(CatalogIndex.class, CatalogIndex::toJson); }
    }

    /**
     * Compares every field. updated and homepage are compared null-tolerantly because fromJson
     * leaves them null when absent. Entries are compared in list order through
     * CatalogEntry.equals.
     */
    @Override public boolean equals(Object o) {
        if (!(o instanceof CatalogIndex b)) return false;
        return formatVersion == b.formatVersion && name.equals(b.name) && summary.equals(b.summary)
                && Objects.equals(updated, b.updated) && Objects.equals(homepage, b.homepage)
                && categories.equals(b.categories) && entries.equals(b.entries);
    }
    @Override public int hashCode() {
        return Objects.hash(formatVersion, name, summary, updated, homepage, categories, entries);
    }
}
