package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.toolpaths.ProfileStrategy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Decides the order the cut is done in: inside before outside so a part is not freed before its
 * holes are cut, shortest travel between shapes, and fewer tool changes.
 */
public final class CutOrder {
  private CutOrder() {}

  /** The section the cut-order settings are listed under. */
  public static final String orderSection = "Cut order";

  /** Inside-first setting, on by default. */
  public static final ParameterDescriptor insideFirstLaser = ParameterDescriptor.bool(
      "insideFirst",
      "Inside before outside",
      true,
      "Holes and inner details first, so a part doesn't drop out before its holes are cut.",
      orderSection).withDetail(
      "Shapes that sit inside other shapes (holes, inner details) are cut before the"
          + " shape around them.");

  /** The same, off by default. */
  public static final ParameterDescriptor insideFirstProfile = ParameterDescriptor.bool(
      "insideFirst",
      "Inside before outside",
      false,
      "Holes and inner details first, so a part stays held while its holes are cut.",
      orderSection).withDetail(
      "Shapes that sit inside other shapes (holes, inner details) are cut before the"
          + " shape around them.");

  /** Shortest travel between shapes. */
  public static final ParameterDescriptor optimiseTravel = ParameterDescriptor.bool(
      "optimiseTravel",
      "Shortest travel",
      true,
      "Cuts the shapes in the order that keeps the moves between them short.",
      orderSection).withDetail("Off: the shapes are cut in the order the vectors were drawn or imported.");

  // ---- Program ordering: group by bit ----------------------------------------------------

  /**
   * Whether {@code spec} cuts through the stock, reading the cut depth through {@link
   * ProfileStrategy#effectiveCutDepth}.
   */
  public static boolean cutsThrough(ToolpathSpec spec, JobSetup job) {
    boolean throughCapable = spec.kind.equals(ToolpathKind.profile)
        || spec.kind.equals(ToolpathKind.pocket)
        || spec.kind.equals(ToolpathKind.drill);
    // The 1e-9 tolerance lets a depth equal to the stock thickness up to rounding count as
    // through.
    return throughCapable && ProfileStrategy.effectiveCutDepth(spec) >= job.thickness - 1e-9;
  }

  /**
   * Orders the program so that specs sharing a bit are cut together. Specs are collected into runs;
   * a run ends where the priority changes or at a through-cut, which stays in place as a run of its
   * own. Inside a run the specs are grouped by tool in order of first appearance, so a run on one bit
   * keeps its order. {@code priorities} holds each spec's priority, so grouping never crosses a
   * priority boundary.
   */
  public static List<ToolpathSpec> groupedByBit(List<ToolpathSpec> specs, List<Integer> priorities, JobSetup job) {
    var out = new ArrayList<ToolpathSpec>();
    var segment = new ArrayList<ToolpathSpec>();
    for (int i = 0; i < specs.size(); i++) {
      var s = specs.get(i);
      // A change in priority closes the current run, so specs from different priorities are never
      // regrouped together.
      if (i > 0 && !priorities.get(i).equals(priorities.get(i - 1))) flush(segment, out);
      // A through-cut flushes the pending run and goes out alone, so nothing is moved across it.
      if (cutsThrough(s, job)) {
        flush(segment, out);
        out.add(s);
      } else segment.add(s);
    }
    flush(segment, out);
    return out;
  }

  /** Group a segment by bit, then append it to {@code out}. Each tool's group takes the place of its
   *  first occurrence and each later copy joins its group, so a segment on one bit is unchanged. */
  private static void flush(List<ToolpathSpec> segment, List<ToolpathSpec> out) {
    var tools = new ArrayList<Tool>();
    var buckets = new ArrayList<List<ToolpathSpec>>();
    for (var s : segment) {
      int found = -1;
      for (int i = 0; i < tools.size(); i++) if (tools.get(i).id.equals(s.tool.id)
          && tools.get(i).equals(s.tool)) {
        found = i;
        break;
      }
      if (found >= 0) buckets.get(found).add(s);
      else {
        tools.add(s.tool);
        buckets.add(new ArrayList<>(List.of(s)));
      }
    }
    if (!out.isEmpty()) {
      // Start with the bit already in the spindle (the tool of the last spec emitted), which saves
      // a change.
      var spindle = out.get(out.size() - 1).tool;
      // The loop starts at 1 because the spindle bit already in first place needs no move.
      for (int i = 1; i < tools.size(); i++) {
        if (tools.get(i).id.equals(spindle.id) && tools.get(i).equals(spindle)) {
          // Only the order of whole groups changes; the specs within each group keep their segment
          // order.
          buckets.add(0, buckets.remove(i));
          break;
        }
      }
    }
    for (var b : buckets) out.addAll(b);
    // Cleared so the caller's list can be reused for the next run.
    segment.clear();
  }

  /**
   * Orders the loops. {@code insideFirst} holds a loop back until the loops inside it are cut;
   * {@code optimize} picks the nearest next loop; with both off the drawn order is kept.
   */
  public static List<List<Vec2>> orderLoops(
      List<List<Vec2>> loops, Vec2 start, boolean insideFirst, boolean optimize) {
    // With both off, the input list itself is returned, not a copy.
    if (insideFirst && optimize) return insideFirst(loops, start);
    if (optimize) return ToolpathGenerator.orderNearest(loops, start);
    if (insideFirst) return holesFirstKeepingOrder(loops);
    return loops;
  }

  private record Inside(int[] waiting, List<List<Integer>> releases) {}

  /**
   * The returned counts say how many smaller loops each loop waits for, and the lists say which
   * loops each cut releases.
   */
  private static Inside insideLoops(List<List<Vec2>> loops) {
    int n = loops.size();
    var areas = new double[n];
    var boxes = new Rect2[n];
    for (int i = 0; i < n; i++) {
      areas[i] = Math.abs(Geometry.signedArea(loops.get(i)));
      var r = Rect2.empty;
      for (var p : loops.get(i)) r = r.including(p);
      boxes[i] = r;
    }
    var waiting = new int[n];
    var releases = new ArrayList<List<Integer>>();
    for (int i = 0; i < n; i++) releases.add(new ArrayList<>());
    for (int i = 0; i < n; i++) {
      // Loops with fewer than 3 points enclose nothing and never wait, though they can still
      // release others.
      if (loops.get(i).size() < 3) continue;
      // Loop i waits for every smaller loop whose first point lies inside it; cutting that loop
      // releases one of i's waits.
      for (int j = 0; j < n; j++) {
        // Only strictly smaller loops count, so two loops of equal area never wait on each other
        // and no cycle forms from equal sizes.
        if (j == i || loops.get(j).isEmpty() || areas[j] >= areas[i]) continue;
        var p = loops.get(j).get(0);
        // The bounding box is a quick reject before the full point-in-loop test.
        if (!boxes[i].contains(p) || !Geometry.contains(loops.get(i), p)) continue;
        waiting[i]++;
        releases.get(j).add(i);
      }
    }
    return new Inside(waiting, releases);
  }

  /**
   * Which loops are holes: a loop whose first point lies inside an odd number of larger loops.
   */
  public static boolean[] holes(List<List<Vec2>> loops) {
    int n = loops.size();
    var areas = new double[n];
    var boxes = new Rect2[n];
    for (int i = 0; i < n; i++) {
      areas[i] = Math.abs(Geometry.signedArea(loops.get(i)));
      var r = Rect2.empty;
      for (var p : loops.get(i)) r = r.including(p);
      boxes[i] = r;
    }
    var holes = new boolean[n];
    for (int i = 0; i < n; i++) {
      // An empty loop has no first point and counts as not a hole.
      if (loops.get(i).isEmpty()) continue;
      var p = loops.get(i).get(0);
      int depth = 0;
      for (int j = 0; j < n; j++) {
        // Only strictly larger loops are counted, so each containing ring adds one level: inside
        // one outline is a hole, inside two is solid again.
        if (j == i || loops.get(j).size() < 3 || areas[j] <= areas[i]) continue;
        if (boxes[j].contains(p) && Geometry.contains(loops.get(j), p)) depth++;
      }
      holes[i] = depth % 2 == 1;
    }
    return holes;
  }

  /** Inside before outside and the shortest travel between the shapes, together. */
  public static List<List<Vec2>> insideFirst(List<List<Vec2>> loops, Vec2 start) {
    var in = insideLoops(loops);
    var waiting = in.waiting().clone();
    var remaining = new ArrayList<Integer>();
    for (int i = 0; i < loops.size(); i++) remaining.add(i);
    var out = new ArrayList<List<Vec2>>();
    var here = start;
    while (!remaining.isEmpty()) {
      var free = new ArrayList<Integer>();
      for (int i : remaining) if (waiting[i] == 0) free.add(i);
      // No loop is ready: fall back to every remaining loop.
      if (free.isEmpty()) free.addAll(remaining);
      int pick = free.get(0);
      double best = ToolpathGenerator.nearestDistance(List.of(loops.get(pick)), here);
      for (int k = 1; k < free.size(); k++) {
        double d = ToolpathGenerator.nearestDistance(List.of(loops.get(free.get(k))), here);
        if (d < best) {
          best = d;
          pick = free.get(k);
        }
      }
      // Removed by value, not index, because pick is a loop number.
      remaining.remove(Integer.valueOf(pick));
      for (int i : in.releases().get(pick)) waiting[i]--;
      var loop = loops.get(pick);
      out.add(loop);
      // The next distance is measured from the start point the chosen loop will actually begin at,
      // nearest to the current position; an empty loop leaves it where it was.
      if (!loop.isEmpty()) here = Geometry.rotatedToStart(loop, here).get(0);
    }
    return out;
  }

  /**
   * Inside before outside, keeping the drawn order otherwise: the first ready loop in drawn order
   * is taken next.
   */
  static List<List<Vec2>> holesFirstKeepingOrder(List<List<Vec2>> loops) {
    var in = insideLoops(loops);
    var waiting = in.waiting().clone();
    var remaining = new ArrayList<Integer>();
    for (int i = 0; i < loops.size(); i++) remaining.add(i);
    var out = new ArrayList<List<Vec2>>();
    while (!remaining.isEmpty()) {
      // If no loop is ready, the first remaining one is taken.
      int at = 0;
      // If nothing is ready, at stays 0 and the earliest remaining loop is taken.
      for (int k = 0; k < remaining.size(); k++) if (waiting[remaining.get(k)] == 0) { at = k; break; }
      int pick = remaining.remove(at);
      for (int i : in.releases().get(pick)) waiting[i]--;
      out.add(loops.get(pick));
    }
    return out;
  }

  /**
   * Groups the loops by the source outline nearest to each loop's first point, in source order.
   */
  public static List<List<Vec2>> inSourceOrder(
      List<List<Vec2>> loops, List<List<Vec2>> sources) {
    // With one or no outline there is nothing to group by, so the input list is returned as is.
    if (sources.size() <= 1) return loops;
    int[] keys = new int[loops.size()];
    for (int l = 0; l < loops.size(); l++) {
      var loop = loops.get(l);
      // Empty loops keep key 0 and sort with the first outline.
      if (loop.isEmpty()) continue;
      var p = loop.get(0);
      var bestD = Double.POSITIVE_INFINITY;
      int best = 0;
      for (int i = 0; i < sources.size(); i++) {
        var s = sources.get(i);
        if (s.isEmpty()) continue;
        double d = Double.POSITIVE_INFINITY;
        for (int k = 0; k < s.size(); k++)
          d = Math.min(d, Geometry.distanceSquared(p, s.get(k), s.get((k + 1) % s.size())));
        // Strict less-than means that on equal distance the earlier outline wins.
        if (d < bestD) {
          bestD = d;
          best = i;
        }
      }
      keys[l] = best;
    }
    // Ties fall back to the index, keeping the drawn order within one outline.
    var idx = new ArrayList<Integer>();
    for (int i = 0; i < loops.size(); i++) idx.add(i);
    idx.sort(java.util.Comparator.comparingInt((Integer i) -> keys[i]).thenComparingInt(i -> i));
    var out = new ArrayList<List<Vec2>>();
    for (int i : idx) out.add(loops.get(i));
    return out;
  }
}
