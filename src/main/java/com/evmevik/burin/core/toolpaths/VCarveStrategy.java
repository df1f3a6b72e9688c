/*
 * Generates V-carve moves for closed shapes. It builds (or reuses) a distance field over the
 * closed vectors and traces its medial axis, taking each axis sample's exact distance once. For
 * each pass depth from `passLimits`, it cuts the stretches of axis that this pass newly reaches,
 * chained nearest-first, then clears the flat floor with contour rings wherever the shape is wider
 * than the V reaches at that depth. Depth and distance are tied by depth = distance /
 * `tool.vTan()`. `builder.feedScale` is shared state between `generate` and `clearFloor`, and each
 * restores it in a `finally`.
 */
package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.CutDirection;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/// Cuts by *depth*. The machine follows the shape's center line (the medial axis) and varies Z with the
/// distance to the edges, taken from a distance field.
public final class VCarveStrategy implements ToolpathStrategy {
    /**
     * Default 0 means auto: `generate` uses this value only when it is above 0, otherwise max(V
     * stepover, stepdown × tanHalf).
     */
    public static final ParameterDescriptor clearStepover = ParameterDescriptor.length(
            "clearStepover", "Stepover", 0, new ClosedRange(0, 50),
            "Spacing of the flat-floor passes before the last one.", "Clearing")
            .withDetail("Auto keeps the ridges they leave no taller than half a pass depth. Only the last "
                    + "pass's floor is seen.");
    /**
     * Fraction of feed for the last pass; a value below 1 is written to `builder.feedScale` for
     * that pass only.
     */
    public static final ParameterDescriptor finalPassFeed = ParameterDescriptor.percent(
            "finalPassFeed", "Last pass feed", 1.0, new ClosedRange(0.1, 1), null, null);
    /**
     * Longest XY link, in field units, that `linkSafe` accepts as a feed; longer links make
     * `generate` plunge instead.
     */
    static final double maxLink = 4.0;

    @Override
    public ToolpathKind kind() {
        return ToolpathKind.vcarve;
    }

    @Override
    public String label() {
        return "V-Carve";
    }

    @Override
    public String symbol() {
        return "chevron.down";
    }

    @Override
    public String summary() {
        return "Carve lettering and shapes with a V-bit, following the edges.";
    }

    @Override
    public ToolType preferredToolType() {
        return ToolType.vBit;
    }

    @Override
    public boolean usesBitStepover() {
        return false;
    }

    @Override
    public SpecFeatures features() {
        return SpecFeatures.of(
                SpecFeatures.flatDepth,
                SpecFeatures.passes,
                SpecFeatures.vStepover,
                SpecFeatures.direction);
    }

    @Override
    public List<ParameterDescriptor> parameters() {
        return List.of(ToolpathGenerator.passCountParameter, clearStepover);
    }

    @Override
    public double defaultCutDepth(JobSetup job) {
        return 0;
    }

    @Override
    public ToolpathSpec defaultSpec(final String name, final Tool tool, final List<UUID> pathIDs,
                                    final JobSetup job) {
        // Cut depth is the cone depth for a V-bit and the stock thickness otherwise, capped by
        // thickness: radius 3, vTan 1 and 2 mm stock give 2.
        return new ToolpathSpec(name, kind(), tool, pathIDs,
                Math.min(fullDepth(tool, job), job.thickness));
    }

    /// Depth of the flat bottom: the cut depth when one is set, capped at the bit's full cone depth.
    public static double flatDepth(final ToolpathSpec spec) {
        // Depth at which the cone reaches the bit's full radius, e.g. radius 3 and vTan 0.5 give
        // 6.
        final double full = spec.tool.radius() / spec.tool.vTan();
        // A cut depth of zero or less counts as unset and yields the full cone depth.
        return spec.cutDepth > 0 ? Math.min(spec.cutDepth, full) : full;
    }

    /// Per-pass depth limits: the shared schedule with the last pass at the flat depth.
    public static List<Double> passLimits(final ToolpathSpec spec, final double dMax) {
        // The last pass always floors at the flat depth, even when every shape is narrow enough to
        // finish shallower.
        final double flat = flatDepth(spec);
        final List<Double> limits = new ArrayList<>(passReach(spec, dMax));
        // An empty schedule still yields one pass, at the flat depth.
        if (limits.isEmpty()) {
            limits.add(flat);
        } else {
            limits.set(limits.size() - 1, flat);
        }
        return limits;
    }

    /// Pass depths down to as deep as the widest area needs, capped at the flat depth.
    public static List<Double> passReach(final ToolpathSpec spec, final double dMax) {
        // Depth that reaches the widest point: dMax 2 with vTan 0.5 needs 4, and a flat depth of 3
        // caps it at 3.
        final double needed = Math.min(flatDepth(spec), dMax / spec.tool.vTan());
        return ToolpathGenerator.passDepths(0, needed, spec.tool.stepdown, ToolpathGenerator.passCount(spec));
    }

    /// Full cone depth of a V-bit; for any other bit, the stock thickness.
    public static double fullDepth(final Tool tool, final JobSetup job) {
        return tool.type == ToolType.vBit ? tool.radius() / tool.vTan() : job.thickness;
    }

    @Override
    public void generate(final ToolpathInput input, final MoveBuilder builder, final List<String> warnings) {
        // Only closed shapes have an inside to carve, so having none is an error, while open ones
        // are just skipped.
        if (input.closed().isEmpty()) {
            throw ToolpathError.needsClosedVectors();
        }
        if (!input.open().isEmpty()) {
            warnings.add("Open vectors were ignored.");
        }
        final ToolpathSpec spec = input.spec();
        final Tool tool = spec.tool;
        // Every depth below comes from the cone angle, so a non-V bit is rejected outright.
        if (tool.type != ToolType.vBit) {
            throw ToolpathError.invalid("V-carving needs a V-bit. “" + tool.name + "” is not one ("
                    + tool.type.label() + "), and the depth would be wrong everywhere. Pick a V-bit, or use a "
                    + "Pocket toolpath for this bit.");
        }
        // Depth at distance d from the edge is d / tanHalf.
        final double tanHalf = tool.vTan();
        final double maxToolDepth = tool.radius() / tanHalf;
        final double flatDepth = flatDepth(spec);
        // The floor ring loop steps by this, so the 0.02 minimum keeps a zero or negative stepover
        // from stalling it.
        final double step = Math.max(0.02, spec.vStepover);

        final GenerationContext ctx = GenerationContext.current();
        // The cache supplies the field for these shapes and resolution, and the factory builds one
        // when it has none; the budget's cell cap is passed along.
        final DistanceField field = ctx.fieldCache.field(input.closed(), 1.0, input.fieldResolution(),
                ctx.budget.maxFieldCells(), () -> new DistanceField(input.closed(), 1.0, input.fieldResolution()));
        ctx.checkCancelled();
        ctx.progress(0.3, "finding the center lines");
        // With an area clearance radius set, floor clearing stops a little past it.
        final double dMax = field.maxValue;
        // A clearance radius above zero limits floor clearing to flat reach + radius + 0.1 + one
        // step: flat 2, tanHalf 0.5, radius 3 and step 0.2 give 1 + 3 + 0.1 + 0.2 = 4.3, or dMax
        // if that is smaller.
        final double clearR = AreaClearanceStrategy.clearanceRadius(spec.id, input.project());
        final double floorLimit = clearR > 0
                ? Math.min(dMax, flatDepth * tanHalf + clearR + 0.1 + step)
                : dMax;
        // Checks the deepest depth actually cut, the flat depth or the widest point's depth,
        // whichever is smaller.
        final String deep = ToolpathGenerator.depthWarning(
                Math.min(flatDepth, dMax / tanHalf), input.job());
        if (deep != null) {
            warnings.add(deep);
        }
        // Warns only when no flat depth was set and the widest area needs more than the cone
        // depth.
        if (spec.cutDepth <= 0 && dMax / tanHalf > maxToolDepth + 1e-6) {
            warnings.add("Some areas are wider than the V-bit can reach; they were cut to the bit's full "
                    + "depth with a flat bottom. Set a flat depth or use a wider bit.");
        }

        // Center lines, with exact distances so depths don't depend on the grid.
        final List<List<Vec2>> axis = field.medialAxis();
        ctx.checkCancelled();
        ctx.progress(0.6, "carving");
        // Computed once here and reused by every pass, so each pass avoids re-querying the field.
        final List<double[]> axisDistances = exactDistances(axis, field);
        // Contours are cached across passes for floor clearing.
        final DistanceField.ContourCache contours = new DistanceField.ContourCache(field);

        // Uses the grid maximum as the widest distance when sizing the pass schedule.
        final List<Double> limits = passLimits(spec, dMax);
        final double clearStep = spec.parameters.doubleValue(clearStepover);
        // Depth of the prior pass; starting at 0 makes the first pass cut from the edge inward.
        double previous = 0;
        final float finalFeed = (float) spec.parameters.doubleValue(finalPassFeed);
        try {
        for (final double limit : limits) {
            ctx.checkCancelled();
            // The last pass runs at the reduced finishing feed.
            builder.feedScale = limit == limits.get(limits.size() - 1) && finalFeed < 1 ? finalFeed : null;
            // Converts depths to distances from the edge: tanHalf 0.5, previous 1 and limit 2 give
            // dPrev 0.5 and dLimit 1.
            final double dPrev = previous * tanHalf;
            final double dLimit = limit * tanHalf; // distance from the edge reached at this pass's depth
            // Paths within this level, nearest-neighbour chained.
            List<List<Vec3>> remaining = axisPaths(axis, axisDistances, tanHalf, dPrev, dLimit, limit);
            // Greedy chaining: squared distances from the head to each path's start and end are
            // compared; on a tie the earlier path, and its start over its end, wins because the
            // tests are strict.
            while (!remaining.isEmpty()) {
                final Vec2 here = builder.pos.xy();
                int bestIdx = 0;
                double bestD = Double.POSITIVE_INFINITY;
                boolean reverse = false;
                for (int i = 0; i < remaining.size(); i++) {
                    final List<Vec3> p = remaining.get(i);
                    final double d0 = p.get(0).xy().minus(here).lengthSquared();
                    final double d1 = p.get(p.size() - 1).xy().minus(here).lengthSquared();
                    if (d0 < bestD) {
                        bestD = d0;
                        bestIdx = i;
                        reverse = false;
                    }
                    if (d1 < bestD) {
                        bestD = d1;
                        bestIdx = i;
                        reverse = true;
                    }
                }
                final List<Vec3> path = new ArrayList<>(remaining.remove(bestIdx));
                // Entering from the end means cutting the path backwards so the feed starts at the
                // near point.
                if (reverse) Collections.reverse(path);
                final Vec3 start = path.get(0);
                // Feed straight to the next path when the link stays inside the cut; otherwise plunge.
                if (linkSafe(builder.pos, start, field, tanHalf, limit, maxLink)) {
                    builder.feed(start);
                } else {
                    builder.plunge(start.xy(), start.z());
                }
                for (int k = 1; k < path.size(); k++) {
                    builder.feed(path.get(k));
                }
            }
            // Clear the flat floor where the shape is wider than the V reaches at this depth.
            if (floorLimit > dLimit + 1e-6) {
                boolean isFinal = limit == limits.get(limits.size() - 1);
                // The last pass uses the V stepover; earlier ones the clearing stepover, or by default one
                // at least as wide as a pass depth reaches.
                final double floorStep = isFinal ? step : clearStep > 0
                        ? Math.max(0.02, clearStep)
                        : Math.max(step, tool.stepdown * tanHalf);
                // Rings run from this pass's reach out to `floorLimit` at the pass's depth,
                // reversed for conventional cutting.
                clearFloor(builder, contours, dLimit, limit, floorStep, floorLimit,
                        spec.direction == CutDirection.conventional);
            }
            // The next pass's axis stretches start where this pass's reach ended.
            previous = limit;
        }
        } finally {
            // Resets the feed scale even if a cancel check or an error leaves the loop early.
            builder.feedScale = null;
        }
    }

    /// Center-line paths between the distances `from` and `to`, computing the exact distances first.
    static List<List<Vec3>> axisPaths(final List<List<Vec2>> axis, final DistanceField field,
                                      final double tanHalf, final double from, final double to, final double limit) {
        // Convenience overload that queries exact distances on every call.
        return axisPaths(axis, exactDistances(axis, field), tanHalf, from, to, limit);
    }

    /// Exact bit-center distance of every sample of the traced center lines.
    private static List<double[]> exactDistances(final List<List<Vec2>> axis, final DistanceField field) {
        // One array per branch, index-aligned with that branch's samples.
        final List<double[]> out = new ArrayList<>(axis.size());
        for (final List<Vec2> branch : axis) {
            final double[] d = new double[branch.size()];
            for (int k = 0; k < d.length; k++) {
                d[k] = field.exactDistance(branch.get(k));
            }
            out.add(d);
        }
        return out;
    }

    /**
     * Walks each branch, keeping samples with dPrev < d ≤ dLimit at depth min(d / tanHalf, limit).
     * Where the distance crosses dPrev or dLimit between two samples, it interpolates the crossing
     * point linearly in distance and ends or starts a path there, so a pass's paths meet the
     * previous pass's and the floor's edges.
     */
    static List<List<Vec3>> axisPaths(final List<List<Vec2>> axis, final List<double[]> distances,
                                      final double tanHalf, final double from, final double to, final double limit) {
        final double dPrev = from;
        final double dLimit = to;
        final List<List<Vec3>> paths = new ArrayList<>();
        for (int bi = 0; bi < axis.size(); bi++) {
            final List<Vec2> branch = axis.get(bi);
            List<Vec3> cur = new ArrayList<>();
            Vec2 qp = null;
            double qd = 0;
            for (int pi = 0; pi < branch.size(); pi++) {
                final Vec2 p = branch.get(pi);
                final double d = distances.get(bi)[pi];
                boolean active = d > dPrev + 1e-9;
                // Skips crossing tests between samples of equal distance, which would divide by
                // zero in the interpolation.
                if (qp != null && Math.abs(d - qd) > 1e-12) {
                    boolean wasActive = qd > dPrev + 1e-9;
                    if (active != wasActive) {
                        // Clamped interpolation: qd 0.4, d 0.8 and dPrev 0.5 give t = 0.25.
                        final Vec2 x = qp.lerp(p, Math.min(1, Math.max(0, (dPrev - qd) / (d - qd))));
                        if (active) {
                            cur = new ArrayList<>();
                            cur.add(new Vec3(x, -Math.min(dPrev / tanHalf, limit)));
                        } else {
                            // Leaving the active band straight from beyond the reach adds the
                            // reach crossing first, so the path still ends at the pass depth
                            // before rising.
                            if (qd > dLimit + 1e-6) {
                                cur.add(new Vec3(qp.lerp(p, Math.min(1, Math.max(0, (dLimit - qd) / (d - qd)))),
                                        -limit));
                            }
                            cur.add(new Vec3(x, -Math.min(dPrev / tanHalf, limit)));
                            paths.add(cur);
                            cur = new ArrayList<>();
                        }
                    }
                    // Split where the distance crosses this pass's limit; past it the floor clearing takes over.
                    boolean capped = d > dLimit + 1e-6;
                    boolean wasCapped = qd > dLimit + 1e-6;
                    if (capped != wasCapped) {
                        final Vec2 x = qp.lerp(p, Math.min(1, Math.max(0, (dLimit - qd) / (d - qd))));
                        if (capped) {
                            cur.add(new Vec3(x, -limit));
                            // A lone crossing point is kept only when the current sample is inside
                            // the band.
                            if (cur.size() > 1 || active) paths.add(cur);
                            cur = new ArrayList<>();
                        } else if (active) {
                            cur = new ArrayList<>();
                            cur.add(new Vec3(x, -limit));
                        }
                    }
                }
                // Samples beyond this pass's reach are left to floor clearing.
                if (active && d <= dLimit + 1e-6) {
                    cur.add(new Vec3(p, -Math.min(d / tanHalf, limit)));
                }
                qp = p;
                qd = d;
            }
            // Flushes the path still open when a branch ends inside the band.
            if (!cur.isEmpty()) {
                paths.add(cur);
            }
        }
        // Drops the empty lists left by resets at band crossings.
        paths.removeIf(List::isEmpty);
        return paths;
    }

    /// Clears the floor at `depth` with contour rings from distance `level` inward up to `dMax`, spaced by
    /// `step`.
    static void clearFloor(final MoveBuilder b, final DistanceField field, final double level, final double depth,
                           final double step, final double dMax, final boolean conventional) {
        // Convenience overload that builds a fresh contour cache on every call.
        clearFloor(b, new DistanceField.ContourCache(field), level, depth, step, dMax, conventional);
    }

    /// Same, reading the contours from a shared cache.
    static void clearFloor(final MoveBuilder b, final DistanceField.ContourCache contours, final double level,
                           final double depth, final double step, final double dMax, final boolean conventional) {
        final double dFlat = level;
        final GenerationContext ctx = GenerationContext.current();
        final DistanceField field = contours.field;
        final List<ToolpathGenerator.LevelLoops> levels = new ArrayList<>();
        // Example: level 1, dMax 2 and step 0.5 give levels 1 and 1.5; the loop also stops at the
        // first empty level or after 20000 levels.
        for (double d = dFlat; d < dMax && levels.size() < 20000; d += step) {
            // Checks for cancel once every 16 levels.
            if ((levels.size() & 0xF) == 0) ctx.checkCancelled();
            final List<List<Vec2>> rings = contours.contours(d);
            if (rings.isEmpty()) {
                break;
            }
            levels.add(new ToolpathGenerator.LevelLoops(d, rings));
        }
        if (levels.isEmpty()) {
            return;
        }
        final double z = -depth;
        final Float wallScale = b.feedScale;
        try {
        // Rings grouped by connected region, reversed for conventional cutting.
        final Map<Integer, List<ToolpathGenerator.LevelRing>> byRegion = ToolpathGenerator.groupRingsByRegion(levels);
        final Map<Integer, List<ToolpathGenerator.LevelRing>> regions = conventional
                ? reverseRings(byRegion) : byRegion;
        List<Integer> regionOrder = new ArrayList<>(regions.keySet());
        // Sorted keys make the first region, and ties, deterministic.
        Collections.sort(regionOrder);
        // Bounds of each ring, computed once for the ordering.
        final Map<Integer, List<Rect2>> regionBounds = new HashMap<>();
        for (final var e : regions.entrySet()) {
            final List<Rect2> bs = new ArrayList<>(e.getValue().size());
            for (final var r : e.getValue()) bs.add(Geometry.bounds(r.ring()));
            regionBounds.put(e.getKey(), bs);
        }
        while (!regionOrder.isEmpty()) {
            // Next region nearest the head; finish it from the outside in before crossing to another.
            final Vec2 here = b.pos.xy();
            int ri = 0;
            double riBest = Double.POSITIVE_INFINITY;
            for (int k = 0; k < regionOrder.size(); k++) {
                double m = Double.POSITIVE_INFINITY;
                for (final Rect2 r : regionBounds.get(regionOrder.get(k))) {
                    m = Math.min(m, RingOrder.boxDistance2(r, here));
                }
                // Taking k == 0 unconditionally ensures a pick even when every box distance is
                // infinite.
                if (k == 0 || m < riBest) {
                    riBest = m;
                    ri = k;
                }
            }
            final int reg = regionOrder.remove(ri);
            final List<ToolpathGenerator.LevelRing> regRings = regions.get(reg);
            final List<Rect2> regBounds = regionBounds.get(reg);
            final List<Integer> order = new ArrayList<>(regRings.size());
            for (int k = 0; k < regRings.size(); k++) order.add(k);
            // Ascending level means the ring along the wall is cut first and rings step inward
            // from it.
            order.sort((x, y) -> Double.compare(regRings.get(x).level(), regRings.get(y).level()));
            final double[] levelsOf = new double[order.size()];
            final List<List<Vec2>> rings = new ArrayList<>(order.size());
            final List<Rect2> bounds = new ArrayList<>(order.size());
            for (int k = 0; k < order.size(); k++) {
                final int o = order.get(k);
                levelsOf[k] = regRings.get(o).level();
                rings.add(regRings.get(o).ring());
                bounds.add(regBounds.get(o));
            }
            final List<Integer> remaining = new ArrayList<>(rings.size());
            for (int k = 0; k < rings.size(); k++) remaining.add(k);
            while (!remaining.isEmpty()) {
                // Pick the nearest ring among those at the lowest remaining level.
                final double lowLevel = levelsOf[remaining.get(0)];
                final List<Integer> candidates = new ArrayList<>();
                for (final int k : remaining) {
                    if (Math.abs(levelsOf[k] - lowLevel) < 1e-9) candidates.add(k);
                }
                final Vec2 pos = b.pos.xy();
                final int pickIdx = candidates.get(RingOrder.nearest(candidates, rings, bounds, pos));
                remaining.removeIf(k -> k == pickIdx);
                // Only the ring along the wall keeps the incoming feed scale.
                b.feedScale = Math.abs(levelsOf[pickIdx] - dFlat) < 1e-9 ? wallScale : null;
                // Starts the ring at the vertex nearest the head to keep the link short.
                List<Vec2> start = Geometry.rotatedToStart(rings.get(pickIdx), pos);
                // Links to the ring's start at floor depth when the field allows it, or plunges.
                ToolpathGenerator.linkOrPlunge(b, start.get(0), z, field, pos, dFlat);
                for (int k = 1; k < start.size(); k++) {
                    b.feed(new Vec3(start.get(k), z));
                }
                // Returns to the first vertex so the ring is cut closed.
                b.feed(new Vec3(start.get(0), z));
            }
        }
        } finally {
            // Restores the caller's scale, since ring selection overwrote it.
            b.feedScale = wallScale;
        }
    }

    /**
     * Copies each region with every ring's point order reversed, keeping levels and region keys.
     */
    private static Map<Integer, List<ToolpathGenerator.LevelRing>> reverseRings(
            final Map<Integer, List<ToolpathGenerator.LevelRing>> regions) {
        final Map<Integer, List<ToolpathGenerator.LevelRing>> out = new HashMap<>();
        for (final var entry : regions.entrySet()) {
            final List<ToolpathGenerator.LevelRing> rings = new ArrayList<>(entry.getValue().size());
            for (final var r : entry.getValue()) {
                rings.add(new ToolpathGenerator.LevelRing(r.level(), Geometry.reversed(r.ring())));
            }
            out.put(entry.getKey(), rings);
        }
        return out;
    }

    /// Whether a straight link between two 3D points keeps the bit within its cone the whole way.
    public static boolean linkSafe(final Vec3 from, final Vec3 to, final DistanceField field,
                                   final double tanHalf, final double flatDepth, final double maxDistance) {
        final Vec3 p = from;
        final Vec3 q = to;
        // `!(z < 0)` also rejects a NaN depth.
        if (!(p.z() < 0)) {
            return false; // the start point has no depth to ride, so there is nothing to link from
        }
        // Links longer than `maxDistance` fail before any sampling.
        final double dist = p.xy().distance(q.xy());
        if (dist > maxDistance) {
            return false;
        }
        // Samples about every two cells with at least three points: distance 3 and cell size 0.5
        // give n = 3, so four samples.
        final int n = Math.max(2, (int) (dist / (field.cellSize * 2)));
        for (int i = 0; i <= n; i++) {
            final double t = (double) i / n;
            final Vec2 x = p.xy().lerp(q.xy(), t);
            final double depth = -(p.z() + (q.z() - p.z()) * t);
            // Each sample needs a field distance of at least its interpolated depth × tanHalf,
            // less 0.02 of slack, or the cone would cut past an edge.
            if (field.sample(x) < depth * tanHalf - 0.02) {
                return false;
            }
        }
        return true;
    }
}
