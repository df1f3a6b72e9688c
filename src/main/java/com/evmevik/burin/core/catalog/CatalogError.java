/*
 * Carries one catalog failure as an exception whose kind decides which fields matter: text for
 * most kinds, status and url for http, and bytes and limit for tooLarge. The fields a kind does
 * not use are left null or zero. Each static factory fills only its kind's fields. The private
 * constructor builds the user-facing message through describe before storing the fields, so the
 * message matches them. equals and hashCode compare the kind and the five detail fields.
 */
package com.evmevik.burin.core.catalog;

import com.evmevik.burin.core.BurinException;

import java.util.Objects;

/**
 * Why a catalog could not be fetched, read, or opened — each case carries enough to
 * tell the user where to look.
 */
public final class CatalogError extends BurinException {

    /**
     * noVectors has no case of its own in describe and takes the default message. A kind added
     * here would get that message too unless describe gains a case for it.
     */
    public enum Kind { badAddress, http, unreadableIndex, tooLarge, noImporter, missingFile, noVectors }

    public final Kind kind;
    /** Detail for every kind except http and tooLarge. */
    public final String text;
    /** http. */
    public final int status;
    /** http. */
    public final String url;
    /** tooLarge. */
    public final int bytes;
    /** tooLarge. */
    public final int limit;

    /**
     * Private, so every instance comes from a factory, and the fields the chosen kind does not use
     * stay at null or zero.
     */
    private CatalogError(Kind kind, String text, int status, String url, int bytes, int limit) {
        super(describe(kind, text, status, url, bytes, limit));
        this.kind = kind;
        this.text = text;
        this.status = status;
        this.url = url;
        this.bytes = bytes;
        this.limit = limit;
    }

    public static CatalogError badAddress(String text) {
        return new CatalogError(Kind.badAddress, text, 0, null, 0, 0);
    }
    public static CatalogError http(int status, String url) {
        return new CatalogError(Kind.http, null, status, url, 0, 0);
    }
    public static CatalogError unreadableIndex(String text) {
        return new CatalogError(Kind.unreadableIndex, text, 0, null, 0, 0);
    }
    public static CatalogError tooLarge(int bytes, int limit) {
        return new CatalogError(Kind.tooLarge, null, 0, null, bytes, limit);
    }
    /**
     * The format goes into text. describe prefixes it with a dot, so "svg" reads as No importer is
     * installed for .svg files.
     */
    public static CatalogError noImporter(String format) {
        return new CatalogError(Kind.noImporter, format, 0, null, 0, 0);
    }
    public static CatalogError missingFile(String text) {
        return new CatalogError(Kind.missingFile, text, 0, null, 0, 0);
    }
    public static CatalogError noVectors(String text) {
        return new CatalogError(Kind.noVectors, text, 0, null, 0, 0);
    }

    static String describe(Kind kind, String text, int status, String url,
                           int bytes, int limit) {
        switch (kind) {
            case badAddress: return "“" + text + "” is not a catalog address. It should end in index.json.";
            // Status 404 gets its own not-found wording. Any other status, including 0, is
            // reported with its number and the url.
            case http: return status == 404
                    ? "The catalog was not found at " + url + "."
                    : "The catalog server returned an error (" + status + ") for " + url + ".";
            case unreadableIndex: return "The catalog index could not be read: " + text;
            case tooLarge: return "The file is " + ServicesText.byteCount(bytes)
                    + "; Makivo downloads catalog files up to " + ServicesText.byteCount(limit) + ".";
            case noImporter: return "No importer is installed for ." + text + " files.";
            case missingFile: return "The design file is missing: " + text;
            default: return "“" + text + "” has no vectors Makivo can cut (a project that only holds"
                    + " toolpaths, such as spoilboard flattening, has nothing to save).";
        }
    }

    /**
     * Compares the fields only, not the message text.
     */
    @Override public boolean equals(Object o) {
        if (!(o instanceof CatalogError b)) return false;
        return kind == b.kind && Objects.equals(text, b.text) && status == b.status
                && Objects.equals(url, b.url) && bytes == b.bytes && limit == b.limit;
    }
    @Override public int hashCode() { return Objects.hash(kind, text, status, url, bytes, limit); }
}
