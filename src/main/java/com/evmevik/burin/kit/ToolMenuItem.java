package com.evmevik.burin.kit;

/**
 * One row of a tool's custom context menu. {@code run} is the handler
 * performed when the row is chosen.
 */
public record ToolMenuItem(String title, boolean enabled, Runnable run) {

    /** An always-enabled item. */
    public ToolMenuItem(String title, Runnable run) {
        // Enabled is always true for items built this way.
        this(title, true, run);
    }
}
