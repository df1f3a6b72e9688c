package com.evmevik.burin.core.cloudfiles;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;

/**
 * One downloaded file as the cache records it: which revision the bytes are, and when they were last used.
 */
public record CloudCacheEntry(String file, long rev, long bytes, Instant lastUsed) {
    /**
     * TreeMap keeps keys sorted, so the serialized record is stable across writes.
     */
    Map<String, Object> json() {
        var o = new TreeMap<String, Object>();
        o.put("file", file);
        o.put("rev", rev);
        o.put("bytes", bytes);
        o.put("lastUsed", CloudFilesJson.iso(lastUsed));
        return o;
    }

    static CloudCacheEntry fromJson(JsonNode n) {
        return new CloudCacheEntry(CloudFilesJson.string(n, "file"), CloudFilesJson.int64(n, "rev"), CloudFilesJson.int64(n, "bytes"),
                CloudFilesJson.date(n, "lastUsed"));
    }

    /** This entry with a new last-used moment. */
    public CloudCacheEntry usedAt(Instant t) {
        // Records are immutable; touching an entry yields a new one to store in place of the old.
        return new CloudCacheEntry(file, rev, bytes, t);
    }
}
