/*
 * Holds a tool change's parking position, the next tool's name and an optional floor.
 */
package com.evmevik.burin.core;

public record ToolChange(Vec3 position, String nextTool, Double floor) {

    public ToolChange(Vec3 position, String nextTool) {
        this(position, nextTool, null);
    }

}
