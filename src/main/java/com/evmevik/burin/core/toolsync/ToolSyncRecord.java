package com.evmevik.burin.core.toolsync;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/**
 * One synced record. {@code id} is lowercased at construction so identities never differ by case.
 * {@code json} holds the record's raw JSON bytes.
 */
public final class ToolSyncRecord {
    public final String id;
    public final long rev;
    public final boolean deleted;
    /**
     * The array is stored without copying; equality and hashing compare its contents.
     */
    public final byte[] json;

    public ToolSyncRecord(String id, long rev, boolean deleted, byte[] json) {
        // The id must be non-null. Lowercasing keeps equals and hashCode case-insensitive on id.
        this.id = id.toLowerCase(Locale.ROOT);
        this.rev = rev;
        this.deleted = deleted;
        this.json = json;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolSyncRecord r)) {
            return false;
        }
        return id.equals(r.id) && rev == r.rev && deleted == r.deleted
                && Arrays.equals(json, r.json);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, rev, deleted, Arrays.hashCode(json));
    }

    @Override
    public String toString() {
        return "ToolSyncRecord(" + id + ", rev " + rev + (deleted ? ", deleted" : "") + ")";
    }
}
