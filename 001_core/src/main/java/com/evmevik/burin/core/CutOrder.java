package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.ParameterDescriptor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** The order cuts run in: the order-related parameters and the ways toolpaths and loops are
 *  sequenced. */
public final class CutOrder {
    private CutOrder() {}

    /** Panel section collecting the controls that decide the order things run in. */
    public static final String orderSection = "Order";

    /** Inside before outside, on by default (laser). */
    public static final ParameterDescriptor insideFirstLaser = ParameterDescriptor.bool(
        "insideFirst", "Inside before outside", true,
        "Cut shapes that sit inside other shapes (holes, inner details) before the shape around "
            + "them, so a part doesn't drop out before its holes are cut.", orderSection);

    /** Inside before outside, off by default (profile). */
    public static final ParameterDescriptor insideFirstProfile = ParameterDescriptor.bool(
        "insideFirst", "Inside before outside", false,
        "Cut shapes that sit inside other shapes (holes, inner details) before the shape around "
            + "them, so a part stays held while its holes are cut.", orderSection);

    public static final ParameterDescriptor optimiseTravel = ParameterDescriptor.bool(
        "optimiseTravel", "Optimise travel", true,
        "Cut the shapes in the order that keeps the moves between them short. Off: in the order "
            + "the vectors were drawn or imported.", orderSection);

    /** Whether a profile, pocket or drill toolpath cuts down to (or past) the full stock
     *  thickness. */
    public static boolean cutsThrough(ToolpathSpec spec, JobSetup job) {
        boolean throughCapable = spec.kind.equals(ToolpathKind.profile)
            || spec.kind.equals(ToolpathKind.pocket)
            || spec.kind.equals(ToolpathKind.drill);
        // The 1e-9 margin lets a depth equal to the thickness, after float error, still count as
        // through.
        return throughCapable && spec.cutDepth >= job.thickness - 1e-9;
    }

    /** Groups toolpaths by bit to save tool changes. A run ends where the priority changes or
     *  at a through cut; through cuts keep their place, and within each run the other toolpaths
     *  are grouped by bit (see {@link #flush}). */
    public static List<ToolpathSpec> groupedByBit(List<ToolpathSpec> specs, List<Integer> priorities, JobSetup job) {
        List<ToolpathSpec> out = new ArrayList<>();
        List<ToolpathSpec> segment = new ArrayList<>();
        for (int i = 0; i < specs.size(); i++) {
            ToolpathSpec s = specs.get(i);
            // A priority change closes the current run, so bit grouping never moves a toolpath
            // across priorities. priorities must line up index-for-index with specs.
            if (i > 0 && !priorities.get(i).equals(priorities.get(i - 1))) flush(segment, out);
            // The run is flushed first, so every cut queued before a through cut still runs before
            // it.
            if (cutsThrough(s, job)) { flush(segment, out); out.add(s); }
            else segment.add(s);
        }
        flush(segment, out);
        return out;
    }

    /** Append a run of non-through cuts to `out`: one bucket per bit, in first-appearance order,
     *  except that the bucket of the bit last used in `out` is moved to the front. */
    private static void flush(List<ToolpathSpec> segment, List<ToolpathSpec> out) {
        List<Tool> tools = new ArrayList<>();
        List<List<ToolpathSpec>> buckets = new ArrayList<>();
        for (ToolpathSpec s : segment) {
            int found = -1;
            for (int i = 0; i < tools.size(); i++) {
                // The same-bit test matches ClearedFloor.sameBit: the id and equal parameters must
                // both match.
                if (tools.get(i).id.equals(s.tool.id) && tools.get(i).equals(s.tool)) { found = i; break; }
            }
            if (found >= 0) buckets.get(found).add(s);
            else { tools.add(s.tool); buckets.add(new ArrayList<>(List.of(s))); }
        }
        if (!out.isEmpty()) {
            Tool spindle = out.get(out.size() - 1).tool;
            // Starts at 1 because bucket 0 is already first. Putting the bit already in the
            // spindle first saves one change.
            for (int i = 1; i < tools.size(); i++) {
                if (tools.get(i).id.equals(spindle.id) && tools.get(i).equals(spindle)) {
                    buckets.add(0, buckets.remove(i));
                    break;
                }
            }
        }
        for (List<ToolpathSpec> b : buckets) out.addAll(b);
        segment.clear();
    }

    /** The order a toolpath runs its loops in. **Inside before outside** runs shapes that sit
     *  inside other shapes before the shape around them; **Optimise travel** keeps the moves
     *  between shapes short; with both off the loops keep their given order. */
    public static List<List<Vec2>> orderLoops(List<List<Vec2>> loops, Vec2 start, boolean insideFirst, boolean optimise) {
        if (insideFirst && optimise) return insideFirst(loops, start);
        if (optimise) return ToolpathGenerator.orderNearest(loops, start);
        if (insideFirst) return holesFirstKeepingOrder(loops);
        return loops;
    }

    /** Whether `remaining[i]` contains the first point of a strictly smaller remaining loop, so
     *  two loops on the same outline can't block each other. */
    private static boolean blocked(List<List<Vec2>> remaining, List<Double> area, int i) {
        for (int j = 0; j < remaining.size(); j++) {
            if (j != i && !remaining.get(j).isEmpty() && area.get(j) < area.get(i)
                    && Geometry.contains(remaining.get(i), remaining.get(j).get(0))) {
                return true;
            }
        }
        return false;
    }

    /** Greedy inside-first ordering: repeatedly cut the nearest loop that nothing smaller still
     *  sits inside (any loop when all are blocked). */
    public static List<List<Vec2>> insideFirst(List<List<Vec2>> loops, Vec2 start) {
        List<List<Vec2>> remaining = new ArrayList<>(loops);
        List<Double> area = new ArrayList<>();
        for (List<Vec2> l : loops) area.add(Math.abs(Geometry.signedArea(l)));
        List<List<Vec2>> out = new ArrayList<>();
        Vec2 here = start;
        while (!remaining.isEmpty()) {
            List<Integer> free = new ArrayList<>();
            for (int i = 0; i < remaining.size(); i++) if (!blocked(remaining, area, i)) free.add(i);
            // If every loop blocks another (for example nested cycles), all loops become
            // candidates so the loop always finishes.
            if (free.isEmpty()) { for (int i = 0; i < remaining.size(); i++) free.add(i); }
            int pick = free.get(0);
            // Ties keep the earliest free index, so the result is deterministic.
            double best = ToolpathGenerator.nearestDistance(List.of(remaining.get(pick)), here);
            for (int k = 1; k < free.size(); k++) {
                double d = ToolpathGenerator.nearestDistance(List.of(remaining.get(free.get(k))), here);
                if (d < best) { best = d; pick = free.get(k); }
            }
            List<Vec2> loop = remaining.remove(pick);
            area.remove(pick);
            out.add(loop);
            // The next search measures from where this loop starts, which is also where it ends
            // after rotation; an empty loop leaves it where it was.
            if (!loop.isEmpty()) here = Geometry.rotatedToStart(loop, here).get(0);
        }
        return out;
    }

    /** Inside-first without travel optimisation: repeatedly takes the first loop in the given
     *  order that nothing smaller still sits inside. */
    static List<List<Vec2>> holesFirstKeepingOrder(List<List<Vec2>> loops) {
        List<List<Vec2>> remaining = new ArrayList<>(loops);
        List<Double> area = new ArrayList<>();
        for (List<Vec2> l : loops) area.add(Math.abs(Geometry.signedArea(l)));
        List<List<Vec2>> out = new ArrayList<>();
        while (!remaining.isEmpty()) {
            int pick = 0;
            for (int i = 0; i < remaining.size(); i++) {
                // If nothing is free, pick stays 0 and the first remaining loop is taken.
                if (!blocked(remaining, area, i)) { pick = i; break; }
            }
            out.add(remaining.remove(pick));
            area.remove(pick);
        }
        return out;
    }

    /** Stable-sorts the loops by the index of the source outline nearest to each loop's first
     *  point. */
    public static List<List<Vec2>> inSourceOrder(List<List<Vec2>> loops, List<List<Vec2>> sources) {
        if (sources.size() <= 1) return loops;
        int[] keys = new int[loops.size()];
        for (int l = 0; l < loops.size(); l++) {
            List<Vec2> loop = loops.get(l);
            // An empty loop keeps key 0 and sorts among the first outline's loops.
            if (loop.isEmpty()) continue;
            Vec2 p = loop.get(0);
            int best = 0;
            double bestD = Double.POSITIVE_INFINITY;
            for (int i = 0; i < sources.size(); i++) {
                List<Vec2> s = sources.get(i);
                if (s.isEmpty()) continue;
                double d = Double.POSITIVE_INFINITY;
                for (int k = 0; k < s.size(); k++) {
                    d = Math.min(d, Geometry.distanceSquared(p, s.get(k), s.get((k + 1) % s.size())));
                }
                if (d < bestD) { bestD = d; best = i; }
            }
            keys[l] = best;
        }
        List<Integer> idx = new ArrayList<>();
        for (int i = 0; i < loops.size(); i++) idx.add(i);
        // Ties are broken by the original index, which keeps the sort stable.
        idx.sort(Comparator.<Integer>comparingInt(i -> keys[i]).thenComparingInt(i -> i));
        List<List<Vec2>> out = new ArrayList<>();
        for (int i : idx) out.add(loops.get(i));
        return out;
    }
}
