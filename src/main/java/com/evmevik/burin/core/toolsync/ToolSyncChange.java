package com.evmevik.burin.core.toolsync;

import com.evmevik.burin.core.Tool;

import java.util.Objects;
import java.util.UUID;

/** One change to send to the server (part of the {@link ToolSyncEngine#merge} contract). */
public final class ToolSyncChange {
    /**
     * Compared by equals, not by key(); two IDs differing only in case are distinct here.
     */
    public final UUID id;
    /** The last remote revision this device saw for the tool; {@code 0} for a tool never synced. */
    public final long baseRev;
    /** The tool to save, or {@code null} to delete it. */
    public final Tool tool;

    public ToolSyncChange(UUID id, long baseRev, Tool tool) {
        this.id = id;
        this.baseRev = baseRev;
        this.tool = tool;
    }

    /** {@code true} if this change deletes the tool. */
    public boolean isDelete() {
        return tool == null;
    }

    @Override public boolean equals(Object o) {
        // Two changes are equal only when ID, base revision and tool content all match; a delete
        // equals only another delete.
        if (!(o instanceof ToolSyncChange c)) return false;
        return id.equals(c.id) && baseRev == c.baseRev && Objects.equals(tool, c.tool);
    }

    @Override public int hashCode() {
        return Objects.hash(id, baseRev, tool);
    }

    @Override public String toString() {
        return "ToolSyncChange(" + id + ", base " + baseRev + (tool == null ? ", delete" : ", " + tool) + ")";
    }
}
