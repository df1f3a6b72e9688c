package com.evmevik.burin.core;

/**
 * One bit change in the program: where the machine stops and which bit comes next.
 *
 * @param position     where the spindle stops for the change.
 * @param nextTool     name of the bit to fit.
 * @param floor        the Z the coming pass runs at, or {@code null}.
 * @param laserModule  whether this change brings on the laser module.
 * @param nextTile     the tile the change leads to, or {@code null}.
 */
public record ToolChange(Vec3 position, String nextTool, Double floor, boolean laserModule, Integer nextTile) {

    /** No floor, no laser module, no tile. */
    public ToolChange(Vec3 position, String nextTool) {
        // All the shorter constructors fill the unused fields with null or false.
        this(position, nextTool, null, false, null);
    }

    /** No laser module, no tile. */
    public ToolChange(Vec3 position, String nextTool, Double floor) {
        this(position, nextTool, floor, false, null);
    }

    /** No tile. */
    public ToolChange(Vec3 position, String nextTool, Double floor, boolean laserModule) {
        this(position, nextTool, floor, laserModule, null);
    }

    /** A change leading to {@code tile}, keeping {@code nextTool}. */
    public static ToolChange forTile(int tile, Vec3 position, String nextTool) {
        return new ToolChange(position, nextTool, null, false, tile);
    }
}
