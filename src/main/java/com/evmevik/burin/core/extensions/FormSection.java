package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.ToolpathKind;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

/** The CAM form's section vocabulary (headings + sort ranks), so the form builder and each editor
 *  agree on where a field files. {@code ordered()} sorts items by this table, with ties keeping
 *  their original order. */
public final class FormSection {
    public static final String bit = "Bit", feeds = "Feeds & speeds", depth = "Depth", wall = "Wall",
            bottom = "Bottom", clearing = "Clearing", endMill = "End mill", endMillFeeds = "End mill feeds & speeds",
            entry = "Entry & direction", cutOrder = "Cut order", vectors = "Vectors";

    /**
     * Gaps of ten leave room for new titles; 80 is reserved for unknown ones and 35 for wall when
     * it moves up.
     */
    private static final Map<String, Integer> ranks = Map.ofEntries(
        Map.entry(endMill, 10), Map.entry(endMillFeeds, 12), Map.entry(bit, 20),
        Map.entry(feeds, 30), Map.entry(depth, 40), Map.entry(wall, 50),
        Map.entry(bottom, 60), Map.entry(clearing, 70),
        Map.entry(entry, 90), Map.entry(cutOrder, 100),
        Map.entry(vectors, 110));
    /** Unknown titles fall here: between clearing and entry & direction. */
    public static final int specificRank = 80;

    /** Position in the form; 80 when unknown. */
    public static int rank(String title) {
        // A null title is not looked up, since Map.ofEntries rejects null keys; it ranks as
        // unknown.
        Integer r = title == null ? null : ranks.get(title);
        return r != null ? r : specificRank;
    }

    private FormSection() {}
    public static boolean clearingFollowsEndMill(ToolpathKind kind) { return ToolpathKind.pocket.equals(kind); }

    /** With an end mill on a pocket, clearing moves up beside the end mill's feeds and wall moves up
     *  between feeds and depth. Otherwise {@code rank(title)} answers verbatim. */
    public static int rank(String title, boolean endMillOn, ToolpathKind kind) {
        if (endMillOn && clearingFollowsEndMill(kind)) {
            // Clearing ranks 14 here: after end mill feeds (12) and before bit (20).
            if (clearing.equals(title)) return rank(endMillFeeds) + 2;
            // Wall ranks 35, between feeds (30) and depth (40).
            if (wall.equals(title))     return 35;
        }
        return rank(title);
    }

    /** Sort items by {@link #rank(String)}. Stable: ties keep their original relative order. */
    public static <T> List<T> ordered(List<T> items, Function<T, String> title) {
        return ordered(items, FormSection::rank, title);
    }

    /** Sort by an explicit rank function rather than the global table. Stable as well. */
    public static <T> List<T> ordered(List<T> items, ToIntFunction<String> rank, Function<T, String> title) {
        List<T> out = new ArrayList<>(items);
        // List.sort is stable, so equal ranks, including every unknown title at 80, keep their
        // input order; the input list is copied, not changed.
        out.sort(Comparator.comparingInt(t -> rank.applyAsInt(title.apply(t))));
        return out;
    }
}
