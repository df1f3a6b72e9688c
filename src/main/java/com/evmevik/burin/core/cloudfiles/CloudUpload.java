/*
 * Holds one queued upload's record (the staged file it reads from, its size and hash, its kind and
 * target path) and round-trips it through a sorted JSON map via json() and fromJson(). Only path
 * and the renames and restarts counters can change after construction. So copy() carries the
 * counters across by hand, and hashCode keys on id alone, so an entry keeps its hash when its path
 * changes.
 */
package com.evmevik.burin.core.cloudfiles;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.UUID;

/** One queued file upload: its staged bytes plus this JSON record. */
public final class CloudUpload {
    public final UUID id;
    public final CloudFileKind kind;
    public String path;     // rename-follows
    public final String name;
    public final String staged; // staged-file leaf
    public final long bytes;
    public final String sha256;
    public final String localKey; // null when absent
    public final String thumbnail;
    public final Instant queued;
    public int renames = 0;
    public int restarts = 0;

    public CloudUpload(UUID id, CloudFileKind kind, String path, String name, String staged, long bytes,
            String sha256, String localKey, String thumbnail, Instant queued) {
        this.id = id; this.kind = kind; this.path = path; this.name = name; this.staged = staged;
        this.bytes = bytes; this.sha256 = sha256; this.localKey = localKey;
        this.thumbnail = thumbnail; this.queued = queued;
    }

    /**
     * The constructor always starts both counters at zero, so they are copied separately; without
     * that step a copy would not equal its source under equals().
     */
    public CloudUpload copy() {
        CloudUpload u = new CloudUpload(id, kind, path, name, staged, bytes, sha256, localKey, thumbnail, queued);
        u.renames = renames; u.restarts = restarts; return u;
    }

    /** "pending:<uuid>" */
    public String pendingID() { return "pending:" + CatalogJson.uuidString(id); }

    /**
     * A TreeMap writes keys in sorted order, so the same record always serializes identically. A
     * null localKey or thumbnail is left out rather than written as null, and fromJson reads it
     * back through optString.
     */
    Map<String, Object> json() {
        Map<String, Object> o = new TreeMap<>();
        o.put("id", CatalogJson.uuidString(id));
        o.put("kind", kind.rawValue());
        o.put("path", path);
        o.put("name", name);
        o.put("staged", staged);
        o.put("bytes", bytes);
        o.put("sha256", sha256);
        if (localKey != null) o.put("localKey", localKey);
        if (thumbnail != null) o.put("thumbnail", thumbnail);
        o.put("queued", CloudFilesJson.iso(queued));
        o.put("renames", (long) renames);
        o.put("restarts", (long) restarts);
        return o;
    }

    /**
     * A kind string that fromRaw doesn't recognize is rejected with IllegalArgumentException
     * before anything is built. The counters are restored after construction because the
     * constructor does not take them.
     */
    static CloudUpload fromJson(JsonNode n) {
        CloudFileKind kind = CloudFileKind.fromRaw(CloudFilesJson.string(n, "kind"));
        if (kind == null) throw new IllegalArgumentException("unknown kind");
        CloudUpload u = new CloudUpload(
                UUID.fromString(CloudFilesJson.string(n, "id")), kind,
                CloudFilesJson.string(n, "path"), CloudFilesJson.string(n, "name"),
                CloudFilesJson.string(n, "staged"), CloudFilesJson.int64(n, "bytes"),
                CloudFilesJson.string(n, "sha256"),
                CloudFilesJson.optString(n, "localKey"), CloudFilesJson.optString(n, "thumbnail"),
                CloudFilesJson.date(n, "queued"));
        u.renames = (int) CloudFilesJson.int64(n, "renames");
        u.restarts = (int) CloudFilesJson.int64(n, "restarts");
        return u;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof CloudUpload u)) return false;
        return id.equals(u.id) && kind == u.kind && path.equals(u.path) && name.equals(u.name)
                && staged.equals(u.staged) && bytes == u.bytes && sha256.equals(u.sha256)
                && Objects.equals(localKey, u.localKey) && Objects.equals(thumbnail, u.thumbnail)
                && queued.equals(u.queued) && renames == u.renames && restarts == u.restarts;
    }
    /**
     * Hashes on id only. Uploads that are equal always share an id, so this agrees with equals(),
     * and a rename that changes path leaves the hash unchanged.
     */
    @Override public int hashCode() { return id.hashCode(); }
    @Override public String toString() { return "CloudUpload(" + path + ", " + bytes + " bytes)"; }
}
