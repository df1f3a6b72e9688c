/*
 * Holds one merge result as ToolSyncRunner.sync consumes it: it backs up when backup is set,
 * replaces library tools when toolsChanged is set, saves state, then sends push in chunks.
 */
package com.evmevik.burin.core.toolsync;

import com.evmevik.burin.core.Tool;

import java.util.List;

/** The result of merging local tools with a pull. */
public final class ToolSyncPlan {
    /** Visible survivors. */
    public final List<Tool> tools;
    public final boolean toolsChanged;
    public final ToolSyncState state;
    public final List<ToolSyncChange> push;
    public final List<Tool> heldDeletes;
    public final boolean backup;
    public final ToolSyncSummary summary;

    public ToolSyncPlan(List<Tool> tools, boolean toolsChanged, ToolSyncState state,
            List<ToolSyncChange> push, List<Tool> heldDeletes, boolean backup, ToolSyncSummary summary) {
        // List.copyOf rejects null lists or elements; summary is stored as given, so the runner's
        // push totals add onto it.
        this.tools = List.copyOf(tools);
        this.toolsChanged = toolsChanged;
        this.state = state;
        this.push = List.copyOf(push);
        this.heldDeletes = List.copyOf(heldDeletes);
        this.backup = backup;
        this.summary = summary;
    }
}
