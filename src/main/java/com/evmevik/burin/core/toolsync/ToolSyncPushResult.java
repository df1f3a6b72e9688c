package com.evmevik.burin.core.toolsync;

import java.util.List;
import java.util.Objects;

/** The push verb's result: the per-change results of the submitted batch and the new head revision. */
public final class ToolSyncPushResult {
    /**
     * The fields make up value equality, so a new field must be added to both equals and hashCode.
     */
    public final String libraryID;
    /** The revision the pushes were checked against. */
    public final long fromRev;
    /** The new head. */
    public final long rev;
    public final int tools;
    public final List<ToolSyncResult> results;

    public ToolSyncPushResult(String libraryID, long fromRev, long rev, int tools, List<ToolSyncResult> results) {
        this.libraryID = libraryID;
        this.fromRev = fromRev;
        this.rev = rev;
        this.tools = tools;
        this.results = List.copyOf(results);
    }

    public ToolSyncPushResult(String libraryID, long fromRev, long rev, List<ToolSyncResult> results) {
        // The tool count defaults to 0 when it isn't given.
        this(libraryID, fromRev, rev, 0, results);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolSyncPushResult p)) {
            return false;
        }
        return libraryID.equals(p.libraryID) && fromRev == p.fromRev && rev == p.rev && tools == p.tools && results.equals(p.results);
    }

    @Override
    public int hashCode() {
        return Objects.hash(libraryID, fromRev, rev, tools, results);
    }
}
