/*
 * Holds one asset row of a catalog index and converts it to and from Jackson trees. fromJson fills
 * absent optional keys with defaults and derives the category and format when the index leaves
 * them out. toJson writes the fields back. The nested Deser and Ser classes are named in the class
 * annotations, so Jackson databind reads and writes the type through those two methods. sizeText
 * formats the stored millimetre size for display in a chosen unit.
 */
package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Units;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * One asset in a catalog index.
 */
@JsonDeserialize(using = CatalogEntry.Deser.class)
@JsonSerialize(using = CatalogEntry.Ser.class)
public final class CatalogEntry {

    /**
     * CatalogIndex.entry matches on this and returns the first entry with an equal id. When the
     * index gives no category, the text before the first '/' supplies it.
     */
    public String id;
    public String title;
    public String summary;
    public String creator;
    public String license;
    /**
     * Category id. It is empty when neither the index nor the id gives one, and
     * CatalogIndex.allCategories skips empty ids.
     */
    public String category;
    public List<String> tags;
    /** Lowercase format name deciding the importer; the file's extension when the index gives none. */
    public String format;
    /** Path relative to the index's own URL. */
    public String file;
    /** Path relative to the index; null when the asset has no preview. */
    public String thumbnail;
    /** Finished-design size in millimetres; zero when unknown. */
    public double width;
    public double height;
    /** Size of the design file in bytes; zero when unknown. */
    public int bytes;
    public boolean featured;
    public String published;
    /** Integer version. */
    public int version;
    public boolean hasToolpaths;
    /** Tool bit names the design requires. */
    public List<String> requires;
    /** The compatible-bit rows. */
    public List<CatalogBit> bits;

    /**
     * Each list argument is copied into a fresh ArrayList, so later changes to the caller's lists
     * do not reach this entry. A null list throws NullPointerException from the ArrayList
     * constructor.
     */
    public CatalogEntry(String id, String title, String summary, String creator, String license,
                        String category, List<String> tags, String format, String file,
                        String thumbnail, double width, double height, int bytes,
                        boolean featured, String published, int version, boolean hasToolpaths,
                        List<String> requires, List<CatalogBit> bits) {
        this.id = id;
        this.title = title;
        this.summary = summary;
        this.creator = creator;
        this.license = license;
        this.category = category;
        this.tags = new ArrayList<>(tags);
        this.format = format;
        this.file = file;
        this.thumbnail = thumbnail;
        this.width = width;
        this.height = height;
        this.bytes = bytes;
        this.featured = featured;
        this.published = published;
        this.version = version;
        this.hasToolpaths = hasToolpaths;
        this.requires = new ArrayList<>(requires);
        this.bits = new ArrayList<>(bits);
    }

    /** A minimal entry: CC0, unpublished, version 1, no tags. */
    public CatalogEntry(String id, String title, String format, String file) {
        this(id, title, "", "", "CC0-1.0", "", List.of(), format, file,
                null, 0, 0, 0, false, null, 1, false, List.of(), List.of());
    }

    /**
     * The main constructor gives the copy new tags, requires and bits lists, but the CatalogBit
     * objects inside bits are the same instances as in this entry.
     */
    public CatalogEntry copy() {
        return new CatalogEntry(id, title, summary, creator, license, category, tags, format,
                file, thumbnail, width, height, bytes, featured, published, version,
                hasToolpaths, requires, bits);
    }

    /** "90 × 400 mm" in the given units (two decimals in inches). Empty when the entry stored no size. */
    public String sizeText(Units units) { return sizeText(width, height, units); }

    public static String sizeText(double width, double height, Units units) {
        // Returns empty only when neither dimension is positive. A NaN counts as not positive, and
        // a single known dimension still prints, for instance as 90 × 0 mm.
        if (!(width > 0) && !(height > 0)) return "";
        // Inches get two decimals; every other unit is passed to CFormat.fixed with zero digits.
        int digits = units == Units.inches ? 2 : 0;
        return CFormat.fixed(units.fromMM(width), digits) + " \u00d7 "
                + CFormat.fixed(units.fromMM(height), digits) + " " + units.abbreviation();
    }

    /** The extension of a path's last component: lowercase, without the dot; empty when there is none. */
    static String pathExtension(String path) {
        String p = path;
        while (p.endsWith("/") && p.length() > 1) p = p.substring(0, p.length() - 1);
        int slash = p.lastIndexOf('/');
        String last = slash < 0 ? p : p.substring(slash + 1);
        int dot = last.lastIndexOf('.');
        // Because the test is dot > 0, a name that starts with its only dot, such as ".svg", has
        // no extension, and a trailing dot gives an empty one. Example: designs/Leaf.SVG has the
        // last component Leaf.SVG and gives svg.
        return dot > 0 ? last.substring(dot + 1).toLowerCase(java.util.Locale.ROOT) : "";
    }

    public static CatalogEntry fromJson(JsonNode c) {
        String id = CatalogJson.string(c, "id");
        String title = CatalogJson.string(c, "title");
        String file = CatalogJson.string(c, "file");
        String category = CatalogJson.optString(c, "category");
        // Takes the id's prefix as the category: id "signs/welcome" gives "signs", and an id
        // without '/' gives an empty category.
        if (category == null) category = id.contains("/") ? id.substring(0, id.indexOf('/')) : "";
        // An explicit format wins; otherwise the file's extension decides.
        String format = CatalogJson.optString(c, "format");
        format = format == null ? pathExtension(file) : format;
        // Lowercasing happens after the choice, so both an explicit "SVG" and a derived extension
        // end up as "svg".
        format = format.toLowerCase(java.util.Locale.ROOT);
        String summary = CatalogJson.optString(c, "summary");
        String creator = CatalogJson.optString(c, "creator");
        String license = CatalogJson.optString(c, "license");
        List<String> tags = CatalogJson.optStrings(c, "tags");
        Double width = CatalogJson.optNumber(c, "width");
        Double height = CatalogJson.optNumber(c, "height");
        Integer bytes = CatalogJson.optInteger(c, "bytes");
        Integer version = CatalogJson.optInteger(c, "version");
        Boolean featured = CatalogJson.optBool(c, "featured");
        Boolean hasToolpaths = CatalogJson.optBool(c, "hasToolpaths");
        List<String> requires = CatalogJson.optStrings(c, "requires");
        List<CatalogBit> bits = CatalogJson.lenientArray(c.get("bits"), CatalogBit::fromJson);
        // Nulls from the opt helpers become defaults here: empty summary and creator, the CC0-1.0
        // licence, zero size and byte count, version 1, false flags and empty lists. Thumbnail and
        // published stay null.
        return new CatalogEntry(
                id, title,
                summary == null ? "" : summary,
                creator == null ? "" : creator,
                license == null ? "CC0-1.0" : license,
                category, tags == null ? List.of() : tags, format, file,
                CatalogJson.optString(c, "thumbnail"),
                width == null ? 0 : width,
                height == null ? 0 : height,
                bytes == null ? 0 : bytes,
                featured != null && featured,
                CatalogJson.optString(c, "published"),
                version == null ? 1 : version,
                hasToolpaths != null && hasToolpaths,
                requires == null ? List.of() : requires, bits);
    }

    /**
     * Every field is written, including empty strings and zero sizes, so reading the output back
     * needs no derivation of category or format. Only thumbnail and published are left out when
     * null, and fromJson reads them back as null.
     */
    public ObjectNode toJson() {
        ObjectNode o = CatalogJson.object();
        o.put("id", id);
        o.put("title", title);
        o.put("summary", summary);
        o.put("creator", creator);
        o.put("license", license);
        o.put("category", category);
        o.set("tags", CatalogJson.strings(tags));
        o.put("format", format);
        o.put("file", file);
        if (thumbnail != null) o.put("thumbnail", thumbnail);
        o.set("width", CatalogJson.num(width));
        o.set("height", CatalogJson.num(height));
        o.put("bytes", bytes);
        o.put("featured", featured);
        if (published != null) o.put("published", published);
        o.put("version", version);
        o.put("hasToolpaths", hasToolpaths);
        o.set("requires", CatalogJson.strings(requires));
        ArrayNode b = o.putArray("bits");
        for (CatalogBit bit : bits) b.add(bit.toJson());
        return o;
    }

    static final class Deser extends CatalogJson.NodeDeserializer<CatalogEntry> {
        Deser() { super(CatalogEntry.class, CatalogEntry::fromJson); }
    }
    static final class Ser extends CatalogJson.NodeSerializer<CatalogEntry> {
        Ser() { super(CatalogEntry.class, CatalogEntry::toJson); }
    }

    /**
     * Compares every field. Thumbnail and published are compared null-tolerantly because they stay
     * null when the index omits them.
     */
    @Override public boolean equals(Object o) {
        if (!(o instanceof CatalogEntry b)) return false;
        return id.equals(b.id) && title.equals(b.title) && summary.equals(b.summary)
                && creator.equals(b.creator) && license.equals(b.license)
                && category.equals(b.category) && tags.equals(b.tags) && format.equals(b.format)
                && file.equals(b.file) && Objects.equals(thumbnail, b.thumbnail)
                && width == b.width && height == b.height && bytes == b.bytes
                && featured == b.featured && Objects.equals(published, b.published)
                && version == b.version && hasToolpaths == b.hasToolpaths
                && requires.equals(b.requires) && bits.equals(b.bits);
    }
    @Override public int hashCode() {
        return Objects.hash(id, title, summary, creator, license, category, tags, format, file,
                thumbnail, width, height, bytes, featured, published, version, hasToolpaths,
                requires, bits);
    }
    /**
     * Shows only id and title, so two unequal entries can print alike.
     */
    @Override public String toString() { return "CatalogEntry[" + id + ", " + title + "]"; }
}
