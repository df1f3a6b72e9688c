/*
 * Holds limits and delete confirmations for ToolSyncEngine.merge; ToolSyncRunner.sync copies its
 * own policy each run and swaps in that run's confirmedDeletes.
 */
package com.evmevik.burin.core.toolsync;

import com.evmevik.burin.core.Tool;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Local safety knobs plus deletion decisions confirmed by the user in this pass. */
public final class ToolSyncPolicy {
    public int silentDeleteLimit = 5;
    public int backupRemovalThreshold = 3;
    public int backupUpdateThreshold = 50;
    public Set<UUID> confirmedDeletes = new HashSet<>();
    public List<Tool> starterTools = Tool.defaults;

    public ToolSyncPolicy() {
    }

    public ToolSyncPolicy(Set<UUID> confirmedDeletes) {
        this.confirmedDeletes = new HashSet<>(confirmedDeletes);
    }

    /**
     * confirmedDeletes goes into a new set, so edits to the copy never reach this policy;
     * starterTools stays the same list reference.
     */
    public ToolSyncPolicy copy() {
        ToolSyncPolicy p = new ToolSyncPolicy(confirmedDeletes);
        p.silentDeleteLimit = silentDeleteLimit;
        p.backupRemovalThreshold = backupRemovalThreshold;
        p.backupUpdateThreshold = backupUpdateThreshold;
        p.starterTools = starterTools;
        return p;
    }
}
