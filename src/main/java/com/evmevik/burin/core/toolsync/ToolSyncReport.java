/*
 * Filled by ToolSyncRunner.sync; backup stays null unless the merge asked for one, and tools
 * counts the library afterwards.
 */
package com.evmevik.burin.core.toolsync;

import com.evmevik.burin.core.Tool;

import java.nio.file.Path;
import java.util.List;

public final class ToolSyncReport {
    public ToolSyncSummary summary = new ToolSyncSummary();
    public List<Tool> heldDeletes = List.of();
    public Path backup;
    public int tools = 0;
    public boolean first = false;
}
