package com.evmevik.burin.core.cloudfiles;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * One listed file — tombstones included, so sync can see them. Fields are public and {@link #copy()} gives an editable copy.
 */
public final class CloudFile {
    /** Server-assigned id, or a local {@code "pending:…"} id for an upload that hasn't resolved yet. */
    public String id;

    public String path;
    /** Given, or derived from {@link #path} when absent. */
    public CloudFileKind kind;

    public long bytes;
    public String sha256;
    public Instant modified;
    public String device;

    /** The server's revision of this file. */
    public long rev;

    public boolean deleted;
    /** When the file was deleted. */
    public Instant deletedAt;
    /** When a deleted file is purged; {@code null} when not set. */
    public Instant purgeAt;

    /** The server's thumbnail URL, if it rendered one. */
    public String thumbnail;

    public static final String pendingPrefix = "pending:";

    public CloudFile(String id, String path, CloudFileKind kind, long bytes, String sha256, Instant modified,
            String device, long rev, boolean deleted, Instant deletedAt, Instant purgeAt, String thumbnail) {
        this.id = id;
        this.path = path;
        // A null kind is derived from the path's extension, so kind is never null afterwards.
        this.kind = kind != null ? kind : CloudFileKind.ofPath(path);
        this.bytes = bytes;
        this.sha256 = sha256;
        this.modified = modified;
        this.device = device;
        this.rev = rev;
        this.deleted = deleted;
        this.deletedAt = deletedAt;
        this.purgeAt = purgeAt;
        this.thumbnail = thumbnail;
    }

    /**
     * A live, non-deleted file whose kind comes from the path.
     */
    public CloudFile(String id, String path, long bytes, String sha256, Instant modified, String device, long rev) {
        this(id, path, null, bytes, sha256, modified, device, rev, false, null, null, null);
    }

    public CloudFile copy() {
        // Instants and strings are immutable, so this field-by-field copy is independent of the
        // original.
        return new CloudFile(id, path, kind, bytes, sha256, modified, device, rev, deleted, deletedAt, purgeAt, thumbnail);
    }

    /** The file's name, e.g. {@code "Dock Insert Bracket.burin"}. */
    public String name() {
        return CloudFilePaths.lastPathComponent(path);
    }

    /** The folder part of the path, e.g. {@code "Designs/Client"}. */
    public String folder() {
        return CloudFilePaths.deletingLastPathComponent(path);
    }

    /** The lowercased path extension ({@code "burin"}, {@code "stl"}, {@code ""}). */
    public String fileExtension() {
        return CloudFilePaths.pathExtension(path).toLowerCase(Locale.ROOT);
    }

    /** {@code true} for a row that exists only until its mutation resolves. */
    public boolean isPending() {
        // Throws if id is null; every pending row must carry the prefix.
        return id.startsWith(pendingPrefix);
    }

    /** The JSON record; absent optional fields are omitted. */
    public Map<String, Object> json() {
        var o = new TreeMap<String, Object>();
        o.put("id", id);
        o.put("path", path);
        o.put("kind", kind.rawValue());
        o.put("bytes", bytes);
        // sha256 is written even when null, unlike the optional fields below.
        o.put("sha256", sha256);
        o.put("modified", CloudFilesJson.iso(modified));
        if (device != null) o.put("device", device);
        o.put("rev", rev);
        o.put("deleted", deleted);
        if (deletedAt != null) o.put("deletedAt", CloudFilesJson.iso(deletedAt));
        if (purgeAt != null) o.put("purgeAt", CloudFilesJson.iso(purgeAt));
        if (thumbnail != null) o.put("thumbnail", thumbnail);
        return o;
    }

    /** Parse the JSON record. */
    public static CloudFile fromJson(JsonNode n) {
        var kindRaw = CloudFilesJson.string(n, "kind");
        var kind = CloudFileKind.fromRaw(kindRaw);
        // An unknown kind is rejected rather than re-derived from the path, unlike the
        // constructor's null kind.
        if (kind == null) throw new IllegalArgumentException("unknown kind");
        return new CloudFile(CloudFilesJson.string(n, "id"), CloudFilesJson.string(n, "path"), kind,
                CloudFilesJson.int64(n, "bytes"), CloudFilesJson.string(n, "sha256"), CloudFilesJson.date(n, "modified"),
                CloudFilesJson.optString(n, "device"), CloudFilesJson.int64(n, "rev"), CloudFilesJson.bool(n, "deleted"),
                CloudFilesJson.optDate(n, "deletedAt"), CloudFilesJson.optDate(n, "purgeAt"),
                CloudFilesJson.optString(n, "thumbnail"));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CloudFile f)) return false;
        // id and path are compared with equals directly, so both must be non-null here; the others
        // may be null.
        return bytes == f.bytes && rev == f.rev && deleted == f.deleted && id.equals(f.id) && path.equals(f.path)
                && kind == f.kind && Objects.equals(sha256, f.sha256) && Objects.equals(modified, f.modified)
                && Objects.equals(device, f.device) && Objects.equals(deletedAt, f.deletedAt)
                && Objects.equals(purgeAt, f.purgeAt) && Objects.equals(thumbnail, f.thumbnail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, path, kind, bytes, sha256, modified, device, rev, deleted, deletedAt, purgeAt, thumbnail);
    }

    @Override
    public String toString() {
        // Short form for logs: id, path and revision only.
        return "CloudFile(" + id + ", " + path + ", rev " + rev + (deleted ? ", deleted" : "") + ")";
    }
}
