package com.evmevik.burin.core.cloudfiles;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinJson;

import java.io.IOException;
import java.time.Instant;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The whole cached filesystem as one JSON document.
 */
public final class CloudFilesState {

    public static final int currentFormat = 1;

    public int format;
    /** The signed-in account this cache belongs to. */
    public final String accountID;
    public long rev;
    /** Path → live or trashed file row. */
    public Map<String, CloudFile> files;
    /** Last known storage usage; absent until the first refresh. */
    public CloudFilesUsage usage;
    /** Last instant a full read reconciled the cache. */
    public Instant lastFullRefresh;
    /** Link records by key. */
    public Map<String, CloudFileLink> links;
    /** Cache entries by key. */
    public Map<String, CloudCacheEntry> cache;

    /**
     * The files map keeps insertion order; links and cache have no order, and encode sorts all
     * three anyway.
     */
    public CloudFilesState(String accountID) {
        this.format = currentFormat;
        this.accountID = accountID;
        this.rev = 0;
        this.files = new LinkedHashMap<>();
        this.links = new HashMap<>();
        this.cache = new HashMap<>();
    }

    /**
     * Every map is copied into a TreeMap so key order, and so the encoded bytes, do not depend on
     * map iteration order.
     */
    public byte[] encode() {
        Map<String, Object> o = new TreeMap<>();
        o.put("format", (long) format);
        o.put("accountID", accountID);
        o.put("rev", rev);
        Map<String, Object> f = new TreeMap<>();
        for (Map.Entry<String, CloudFile> e : files.entrySet()) f.put(e.getKey(), e.getValue().json());
        o.put("files", f);
        // usage and lastFullRefresh are left out when null; decode reads their absence back as
        // null.
        if (usage != null) o.put("usage", usage.json());
        if (lastFullRefresh != null) o.put("lastFullRefresh", CloudFilesJson.iso(lastFullRefresh));
        Map<String, Object> l = new TreeMap<>();
        for (Map.Entry<String, CloudFileLink> e : links.entrySet()) l.put(e.getKey(), e.getValue().json());
        o.put("links", l);
        Map<String, Object> c = new TreeMap<>();
        for (Map.Entry<String, CloudCacheEntry> e : cache.entrySet()) c.put(e.getKey(), e.getValue().json());
        o.put("cache", c);
        return BurinJson.encode(o);
    }

    /**
     * Missing {@code usage} or {@code lastFullRefresh} → null; the files, links and cache sections are required.
     * Format is not validated here (unknown format decodes; callers compare against {@link #currentFormat}).
     */
    public static CloudFilesState decode(byte[] data) {
        JsonNode n;
        try {
            // Parse failures are rethrown as IllegalArgumentException, the same type every field
            // check below throws.
            n = BurinJson.mapper().readTree(data);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        // An empty document gives null from readTree, and top-level arrays and scalars are
        // rejected too.
        if (n == null || !n.isObject()) throw new IllegalArgumentException("not an object");
        CloudFilesState s = new CloudFilesState(CloudFilesJson.string(n, "accountID"));
        // format is read as a long and cast to int without a range check.
        s.format = (int) CloudFilesJson.int64(n, "format");
        s.rev = CloudFilesJson.int64(n, "rev");
        for (Map.Entry<String, JsonNode> e : object(n, "files")) {
            s.files.put(e.getKey(), CloudFile.fromJson(e.getValue()));
        }
        // Unlike the files, links and cache sections, usage may be missing or JSON null.
        if (CloudFilesJson.present(n, "usage")) s.usage = CloudFilesUsage.fromJson(n.get("usage"));
        s.lastFullRefresh = CloudFilesJson.optDate(n, "lastFullRefresh");
        for (Map.Entry<String, JsonNode> e : object(n, "links")) {
            s.links.put(e.getKey(), CloudFileLink.fromJson(e.getValue()));
        }
        for (Map.Entry<String, JsonNode> e : object(n, "cache")) {
            s.cache.put(e.getKey(), CloudCacheEntry.fromJson(e.getValue()));
        }
        return s;
    }

    /** Object members of a required section (absent or non-object → decode error). */
    private static Set<Map.Entry<String, JsonNode>> object(JsonNode n, String key) {
        JsonNode v = n.get(key);
        if (v == null || !v.isObject()) throw new IllegalArgumentException(key + " is not an object");
        return v.properties();
    }
}
