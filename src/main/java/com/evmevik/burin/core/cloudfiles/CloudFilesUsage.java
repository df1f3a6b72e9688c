package com.evmevik.burin.core.cloudfiles;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Account storage vs quota and trash bytes, with an optional per-file size limit.
 */
public final class CloudFilesUsage {
    public long usedBytes;
    public long quotaBytes;
    /** Bytes in the trash. */
    public long trashBytes;
    public Long maxFileBytes;

    public CloudFilesUsage(long usedBytes, long quotaBytes, long trashBytes, Long maxFileBytes) {
        this.usedBytes = usedBytes;
        this.quotaBytes = quotaBytes;
        this.trashBytes = trashBytes;
        this.maxFileBytes = maxFileBytes;
    }

    /** Trash 0, no per-file limit. */
    public CloudFilesUsage(long usedBytes, long quotaBytes) {
        this(usedBytes, quotaBytes, 0, null);
    }

    public CloudFilesUsage copy() {
        return new CloudFilesUsage(usedBytes, quotaBytes, trashBytes, maxFileBytes);
    }

    /** 0 when no quota is known yet. */
    public double fraction() {
        // With no quota (0 or negative) this gives 0, so nearlyFull stays false too.
        return quotaBytes > 0 ? (double) usedBytes / quotaBytes : 0;
    }

    /**
     * Never negative, even when usage already exceeds the quota.
     */
    public long freeBytes() { return Math.max(0, quotaBytes - usedBytes); }

    /** The warning state: within the nearly-full threshold of a known quota. */
    public boolean nearlyFull() { return quotaBytes > 0 && fraction() >= CloudFilesLimits.nearlyFullFraction; }

    /** The stop state: the account is entirely full. */
    public boolean full() { return quotaBytes > 0 && usedBytes >= quotaBytes; }

    /**
     * Whether {@code bytes} still fit within the quota. Optimistic while the quota is unknown; exact to the byte otherwise.
     */
    public boolean fits(long bytes) {
        // A quota of 0 or less means not yet known, so everything fits. usedBytes + bytes is not
        // checked for overflow.
        return quotaBytes <= 0 || usedBytes + bytes <= quotaBytes;
    }

    Map<String, Object> json() {
        Map<String, Object> o = new TreeMap<>();
        o.put("usedBytes", usedBytes);
        o.put("quotaBytes", quotaBytes);
        o.put("trashBytes", trashBytes);
        if (maxFileBytes != null) o.put("maxFileBytes", maxFileBytes);
        return o;
    }

    static CloudFilesUsage fromJson(JsonNode n) {
        return new CloudFilesUsage(
            CloudFilesJson.int64(n, "usedBytes"),
            CloudFilesJson.int64(n, "quotaBytes"),
            CloudFilesJson.present(n, "trashBytes") ? CloudFilesJson.int64(n, "trashBytes") : 0,
            CloudFilesJson.present(n, "maxFileBytes") ? CloudFilesJson.int64(n, "maxFileBytes") : null);
    }

    @Override
    public boolean equals(Object o) {
        // Field-by-field value equality although the fields are mutable; a usage changed after
        // going into a hash set or map is lost by that set or map.
        return o instanceof CloudFilesUsage u
            && usedBytes == u.usedBytes
            && quotaBytes == u.quotaBytes
            && trashBytes == u.trashBytes
            && Objects.equals(maxFileBytes, u.maxFileBytes);
    }

    @Override
    public int hashCode() { return Objects.hash(usedBytes, quotaBytes, trashBytes, maxFileBytes); }

    @Override
    public String toString() {
        return "CloudFilesUsage(" + usedBytes + " of " + quotaBytes + ", trash " + trashBytes + ")";
    }
}
