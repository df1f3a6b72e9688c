package com.evmevik.burin.core.toolsync;

import java.util.List;
import java.util.Objects;

/** The pull verb's result: the changed records past the requested cursor. */
public final class ToolSyncPull {
    /** Identity of the shared library these records belong to. */
    public final String libraryID;
    /** The head revision this result covers. */
    public final long rev;
    /**
     * Whether the result covers the whole library rather than only changes past the cursor.
     */
    public final boolean full;
    public final int tools;
    public final int maxTools;
    public final List<ToolSyncRecord> changes;

    public ToolSyncPull(String libraryID, long rev, boolean full, int tools, int maxTools, List<ToolSyncRecord> changes) {
        this.libraryID = libraryID;
        this.rev = rev;
        this.full = full;
        this.tools = tools;
        this.maxTools = maxTools;
        this.changes = List.copyOf(changes);
    }

    public ToolSyncPull(String libraryID, long rev, boolean full, List<ToolSyncRecord> changes) {
        // A pull without counts uses 0 tools and a cap of 5000.
        this(libraryID, rev, full, 0, 5000, changes);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolSyncPull p)) {
            return false;
        }
        // libraryID must be non-null for equals; equal fields give equal hash codes here.
        return libraryID.equals(p.libraryID) && rev == p.rev && full == p.full && tools == p.tools && maxTools == p.maxTools && changes.equals(p.changes);
    }

    @Override
    public int hashCode() {
        return Objects.hash(libraryID, rev, full, tools, maxTools, changes);
    }
}
