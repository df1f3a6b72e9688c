package com.evmevik.burin.core.cloudfiles;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.TreeMap;

/**
 * Which cloud file a link points at: optional file ID, path, revision and content digest.
 */
public record CloudFileLink(String fileID, String path, long rev, String sha256) {

    /**
     * Keys come out in sorted order; fileID is left out when null, while path, rev and sha256 are
     * always written, even as null.
     */
    Map<String, Object> json() {
        Map<String, Object> o = new TreeMap<>();
        if (fileID != null) o.put("fileID", fileID);
        o.put("path", path);
        o.put("rev", rev);
        o.put("sha256", sha256);
        return o;
    }

    /**
     * path, rev and sha256 are required and throw IllegalArgumentException when missing or
     * mistyped; fileID may be absent or JSON null.
     */
    static CloudFileLink fromJson(JsonNode n) {
        return new CloudFileLink(
            CloudFilesJson.optString(n, "fileID"),
            CloudFilesJson.string(n, "path"),
            CloudFilesJson.int64(n, "rev"),
            CloudFilesJson.string(n, "sha256"));
    }

    /**
     * A copy bound to a different content revision (same target, same digest).
     */
    public CloudFileLink withRev(long r) {
        return new CloudFileLink(fileID, path, r, sha256);
    }
}
