package com.evmevik.burin.core;

import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/// One generated run-sheet entry, as plain data (ids as strings, `MachineKind` for the machine,
/// `double` seconds).
public record RunSheetStep(
        /// Stable key for the step; `done` membership rides on it.
        String id,
        String title,
        Tool tool,
        /// Toolpath names folded into this entry.
        List<String> toolpathNames,
        /// The toolpaths' identities, aligned with `toolpathNames`.
        List<UUID> toolpathIDs,
        /// Estimated time, summed across the folded passes.
        double seconds,
        /// Body lines, in display order.
        List<String> lines,
        MachineKind machine
) {
    /**
     * Copying the lists makes the record immutable; List.copyOf throws on a null list or a null
     * element.
     */
    public RunSheetStep {
        toolpathNames = List.copyOf(toolpathNames);
        toolpathIDs = List.copyOf(toolpathIDs);
        lines = List.copyOf(lines);
    }

    /// The key for a step: machine kind, then the board tile (if any), the tool id, and the
    /// board name (if any, lowercased with spaces as underscores), joined by dashes.
    public static String key(MachineKind machine, Integer tile, UUID toolID, String board) {
        StringBuilder k = new StringBuilder(machine == MachineKind.laser ? "laser" : "router");
        if (tile != null) k.append("-tile").append(tile);
        // Lowercasing with Locale.ROOT keeps keys the same whatever the default locale is, for
        // example the Turkish dotless i.
        k.append('-').append(toolID.toString().toLowerCase(Locale.ROOT));
        // The board name is not escaped, so dashes inside it become part of the key text.
        if (board != null && !board.isEmpty()) k.append('-').append(board.toLowerCase(Locale.ROOT).replace(" ", "_"));
        return k.toString();
    }

    /// Resolves keys into step ids: the first occurrence keeps its key; further occurrences of
    /// the same key get a `-N` counter suffix, in input order.
    public static List<String> uniqueKeys(List<String> keys) {
        Map<String, Integer> seen = new HashMap<>();
        List<String> out = new ArrayList<>(keys.size());
        for (String k : keys) {
            // Counts are per exact key: ["a","a","b","a"] gives ["a","a-2","b","a-3"].
            int n = seen.getOrDefault(k, 0) + 1;
            seen.put(k, n);
            // A generated "k-2" can collide with an input key that is literally "k-2"; that input
            // is not checked against suffixed output.
            out.add(n == 1 ? k : k + "-" + n);
        }
        return out;
    }
}
