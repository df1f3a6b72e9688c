package com.evmevik.burin.core.toolsync;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

/** The receiver's verdict on one change of a submitted push batch. */
public final class ToolSyncResult {
    public final String id;
    /** The result status, e.g. "conflict". */
    public final String status;
    /** The record's revision after the change. */
    public final long rev;
    public final boolean deleted;
    /** The record's JSON bytes, if any. */
    public final byte[] json;

    public ToolSyncResult(String id, String status, long rev, boolean deleted, byte[] json) {
        // The id is lowercased like in ToolSyncRecord so results match records by id; the id must
        // be non-null.
        this.id = id.toLowerCase(Locale.ROOT);
        this.status = status;
        this.rev = rev;
        this.deleted = deleted;
        this.json = json;
    }

    /** A result without JSON bytes. */
    public ToolSyncResult(String id, String status, long rev, boolean deleted) {
        // The JSON bytes are null here, and equality treats null as different from an empty array.
        this(id, status, rev, deleted, null);
    }

    public boolean isConflict() {
        // status must be non-null, or this throws.
        return status.equals("conflict");
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolSyncResult r)) {
            return false;
        }
        return id.equals(r.id) && status.equals(r.status) && rev == r.rev && deleted == r.deleted
                && Arrays.equals(json, r.json);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, status, rev, deleted, Arrays.hashCode(json));
    }
}
