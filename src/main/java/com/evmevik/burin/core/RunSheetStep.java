/*
 * Describes one run-sheet step as a record whose list fields become immutable copies on
 * construction. key builds a step identifier, uniqueKeys adds a suffix to repeated identifiers,
 * and switchToLaser holds fixed instruction text.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/// One step of a run sheet. `tools` defaults to just `tool` when not given.
public record RunSheetStep(String id, String title, Tool tool, List<String> toolpathNames, List<UUID> toolpathIDs, double seconds, List<String> lines, MachineKind machine, List<Tool> tools) {
    public RunSheetStep {
        toolpathNames = List.copyOf(toolpathNames);
        toolpathIDs = List.copyOf(toolpathIDs);
        lines = List.copyOf(lines);
        // If tools is null, it becomes an empty list when tool is also null, or a one-item list of
        // tool otherwise. A given list is copied as it is, even if it leaves out tool. List.copyOf
        // throws NullPointerException on a null list or a null element.
        tools = tools == null ? tool == null ? List.of() : List.of(tool) : List.copyOf(tools);
    }

    public RunSheetStep(String id, String title, Tool tool, List<String> toolpathNames, List<UUID> toolpathIDs, double seconds, List<String> lines, MachineKind machine) {
        this(id, title, tool, toolpathNames, toolpathIDs, seconds, lines, machine, null);
    }

    /// The form `<machine>[-tile<n>]-<tool-id>[-<board>]`, lowercased, with
    /// spaces in the board replaced by underscores.
    public static String key(final MachineKind machine, final Integer tile, final UUID toolID, final String board) {
        // Any machine other than laser is keyed as "router". For example, (laser, 2, id, "Top
        // Board") gives "laser-tile2-" plus the lowercased id plus "-top_board". Only spaces in
        // the board name are replaced.
        final var key = new StringBuilder(machine == MachineKind.laser ? "laser" : "router");
        if (tile != null) key.append("-tile").append(tile);
        key.append('-').append(toolID.toString().toLowerCase(Locale.ROOT));
        if (board != null && !board.isEmpty()) key.append('-').append(board.toLowerCase(Locale.ROOT).replace(" ", "_"));
        return key.toString();
    }

    /// Appends -2, -3, ... to each repeat of a key.
    public static List<String> uniqueKeys(final List<String> keys) {
        final var seen = new HashMap<String, Integer>();
        final var out = new ArrayList<String>(keys.size());
        for (final var key : keys) {
            // The counts are kept per exact key, so ["a", "b", "a", "a"] becomes ["a", "b", "a-2",
            // "a-3"], and the first occurrence keeps its plain key.
            final int count = seen.getOrDefault(key, 0) + 1;
            seen.put(key, count);
            out.add(count == 1 ? key : key + "-" + count);
        }
        return out;
    }

    public static final String switchToLaser = "Router files first. Then switch from the spindle to the laser: stop the spindle, fit the laser and keep the same X and Y zero.";
}
