/*
 * Turns closed vectors into V-bit carving moves by reading a distance field, where a point's
 * distance to the nearest wall sets the bit's depth as distance divided by the half-angle tangent.
 * generate checks the input and pulls a cached field, then derives a list of pass depths from
 * passLimits. For each pass it cuts medial-axis stretches whose depth falls between the previous
 * and current limit, links them greedily, and runs clearFloor over the wider area whose wall
 * distance exceeds what this pass's V can reach. All passes share the MoveBuilder position, which
 * drives every nearest-first choice and every link check.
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

/** V-carving: a V-bit rides a distance field; its depth is pinned by the distance to the walls. */
public final class VCarveStrategy implements ToolpathStrategy {

    /**
     * The default of 0 means auto; generate then spaces non-final floor passes by the stepdown
     * times the half-angle tangent, or by the V stepover if that is larger.
     */
    public static final ParameterDescriptor clearStepover = ParameterDescriptor.length("clearStepover", "Stepover", 0.0, new ClosedRange(0.0, 50.0), "Spacing of the flat-floor passes before the last one. Auto keeps the ridges no taller than half a pass depth.", "V-Carve");
    static final double maxLink = 4.0;

    @Override public ToolpathKind kind() { return ToolpathKind.vcarve; }
    @Override public String label() { return "V-Carve"; }
    @Override public String symbol() { return "chevron.down"; }
    @Override public String summary() { return "Carve lettering and shapes with a V-bit, following the edges."; }
    @Override public ToolType preferredToolType() { return ToolType.vBit; }
    @Override public SpecFeatures features() { return SpecFeatures.of(SpecFeatures.flatDepth, SpecFeatures.passes, SpecFeatures.vStepover, SpecFeatures.direction); }
    @Override public List<ParameterDescriptor> parameters() { return List.of(ToolpathGenerator.passCountParameter, clearStepover); }

    /**
     * Zero means no flat depth, which flatDepth treats as the bit's full reachable depth.
     */
    @Override public double defaultCutDepth(JobSetup job) { return 0.0; }

    @Override
    public ToolpathSpec defaultSpec(String name, Tool tool, List<UUID> pathIDs, JobSetup job) {
        // The starting cut depth is the V-bit's full depth, capped at the stock thickness so a
        // deep bit never defaults below the material.
        return new ToolpathSpec(name, kind(), tool, pathIDs,
            Math.min(fullDepth(tool, job), job.thickness));
    }

    /**
     * A V-bit is as wide as its diameter at depth radius / tan; for example radius 3 and tan 0.5
     * give 6, so a cut depth of 2 yields 2, while 0 or a negative value yields 6.
     */
    public static double flatDepth(ToolpathSpec spec) {
        double full = spec.tool.radius() / spec.tool.vTan();
        return spec.cutDepth > 0 ? Math.min(spec.cutDepth, full) : full;
    }

    public static List<Double> passLimits(ToolpathSpec spec, double dMax) {
        // Pass depths down to the deepest level needed; the last one always lands on the flat depth.
        double flat = flatDepth(spec);
        // The deepest wall distance dMax only needs depth dMax / tan; for example dMax 1 with tan
        // 0.5 needs only 2 even when the flat depth is 6.
        double needed = Math.min(flat, dMax / spec.tool.vTan());
        List<Double> limits = new ArrayList<>(ToolpathGenerator.passDepths(0.0, needed,
            spec.tool.stepdown, ToolpathGenerator.passCount(spec)));
        // Forcing the last entry to the flat depth makes the final pass reach the flat floor: if
        // passDepths gave [1, 2] with a flat depth of 6, the result is [1, 6].
        if (limits.isEmpty()) limits.add(flat);
        else limits.set(limits.size() - 1, flat);
        return limits;
    }

    /** The deepest a V-bit can reach; other tools fall back to the stock thickness. */
    public static double fullDepth(Tool tool, JobSetup job) {
        return tool.type == ToolType.vBit ? tool.radius() / tool.vTan() : job.thickness;
    }

    @Override
    public void generate(ToolpathInput input, MoveBuilder out, List<String> warnings) {
        // Only closed vectors define walls for the distance field, so at least one is required and
        // open ones are dropped with a warning.
        if (input.closed().isEmpty()) throw ToolpathError.needsClosedVectors();
        if (!input.open().isEmpty()) warnings.add("Open vectors were ignored.");
        ToolpathSpec spec = input.spec();
        Tool tool = spec.tool;
        if (tool.type != ToolType.vBit)
            throw ToolpathError.invalid(
                "V-carving needs a V-bit. “" + tool.name + "” is not one (" + tool.type.label()
                + "), and the depth would be wrong everywhere. Pick a V-bit, or use a Pocket toolpath for this bit.");
        double tanHalf = tool.vTan();
        double maxToolDepth = tool.radius() / tanHalf;
        double flatDepth = flatDepth(spec);
        // The V stepover is floored at 0.02 so a zero or tiny setting cannot produce an unbounded
        // number of floor rings.
        double step = Math.max(0.02, spec.vStepover);

        GenerationContext ctx = GenerationContext.current();
        // The cache is keyed on the closed shapes and resolution and bounded by the cell budget;
        // the supplier builds a fresh field only when no cached one fits.
        var field = ctx.fieldCache.field(input.closed(), 1.0, input.fieldResolution(),
            ctx.budget.maxFieldCells(),
            () -> new DistanceField(input.closed(), 1.0, input.fieldResolution()));
        ctx.checkCancelled();
        ctx.progress(0.3, "finding the centre lines");
        double dMax = field.maxValue;
        // With a clearance radius, the floor clearance stops just past it.
        double clearR = AreaClearanceStrategy.clearanceRadius(spec.id, input.project());
        // Example: flat depth 2 and tan 0.5 put the floor edge at distance 1; with clearance
        // radius 3 and step 0.5 the floor stops at 1 + 3 + 0.1 + 0.5 = 4.6, or at dMax if that is
        // smaller.
        double floorLimit = clearR > 0
            ? Math.min(dMax, flatDepth * tanHalf + clearR + 0.1 + step)
            : dMax;
        // The warning applies only without a flat depth, when the widest spot needs more depth
        // than the bit's geometry allows and gets a flat bottom instead.
        if (spec.cutDepth <= 0 && dMax / tanHalf > maxToolDepth + 1e-6)
            warnings.add("Some areas are wider than the V-bit can reach; they were cut to the "
                + "bit's full depth with a flat bottom. Set a flat depth or use a wider bit.");
        List<List<Vec2>> axis = field.medialAxis();
        ctx.checkCancelled();
        ctx.progress(0.6, "carving");
        // Exact distances are computed once here and reused by every pass, rather than recomputed
        // per pass as the field-taking overload does.
        List<double[]> axisDistances = exactDistances(axis, field);
        var contours = new DistanceField.ContourCache(field);

        List<Double> limits = passLimits(spec, dMax);
        double clearStep = spec.parameters.doubleValue(clearStepover);
        double previous = 0;
        for (double limit : limits) {
            ctx.checkCancelled();
            // Converting depths to wall distances: a stretch is new in this pass when its distance
            // lies above dPrev (already cut) and at or below dLimit (beyond it the bit is capped
            // at this depth).
            double dPrev = previous * tanHalf, dLimit = limit * tanHalf;
            List<List<Vec3>> remaining = axisPaths(axis, axisDistances, tanHalf, dPrev, dLimit, limit);
            // Greedily take the nearest path end, reversing the path when its far end is nearer.
            while (!remaining.isEmpty()) {
                Vec2 here = out.pos.xy();
                int bestIdx = 0; double bestD = Double.POSITIVE_INFINITY; boolean reverse = false;
                for (int i = 0; i < remaining.size(); i++) {
                    List<Vec3> p = remaining.get(i);
                    double d0 = p.get(0).xy().minus(here).lengthSquared();
                    double d1 = p.get(p.size() - 1).xy().minus(here).lengthSquared();
                    // Comparisons are strict and the start is tested first, so on a tie the path
                    // keeps its forward direction and the earlier index wins.
                    if (d0 < bestD) { bestD = d0; bestIdx = i; reverse = false; }
                    if (d1 < bestD) { bestD = d1; bestIdx = i; reverse = true; }
                }
                List<Vec3> path = new ArrayList<>(remaining.remove(bestIdx));
                if (reverse) java.util.Collections.reverse(path);
                // Link between paths only when the straight shot stays under material.
                Vec3 start = path.get(0);
                // The limit is passed as the depth bound and the link length is capped at 4; if
                // the straight feed could leave the surface or cut into a wall, the move plunges
                // to the start instead.
                if (linkSafe(out.pos, start, field, tanHalf, limit, 4.0)) out.feed(start);
                else out.plunge(start.xy(), start.z());
                for (int k = 1; k < path.size(); k++) out.feed(path.get(k));
            }
            // Floor clearance runs only when area remains beyond this pass's reach, that is, when
            // the floor limit exceeds the distance this pass's V touches.
            if (floorLimit > dLimit + 1e-6) {
                // The final pass uses the V stepover; earlier ones use the clear stepover,
                // or a stepdown-based spacing when it is left on auto.
                boolean isFinal = limit == limits.get(limits.size() - 1);
                double floorStep = isFinal ? step
                    : (clearStep > 0 ? Math.max(0.02, clearStep) : Math.max(step, tool.stepdown * tanHalf));
                clearFloor(out, contours, dLimit, limit, floorStep, floorLimit,
                    spec.direction == CutDirection.conventional);
            }
            previous = limit;
        }
    }

    static List<List<Vec3>> axisPaths(List<List<Vec2>> axis, DistanceField field, double tanHalf,
                                      double from, double to, double limit) {
        // Convenience overload for callers without precomputed distances; it samples exact
        // distances on each call.
        return axisPaths(axis, exactDistances(axis, field), tanHalf, from, to, limit);
    }

    static List<List<Vec3>> axisPaths(List<List<Vec2>> axis, List<double[]> distances, double tanHalf,
                                      double from, double to, double limit) {
        double dPrev = from, dLimit = to;
        List<List<Vec3>> paths = new ArrayList<>();
        for (int bi = 0; bi < axis.size(); bi++) {
            List<Vec2> branch = axis.get(bi);
            List<Vec3> cur = new ArrayList<>();
            Vec2 qp = null; double qd = 0;
            for (int pi = 0; pi < branch.size(); pi++) {
                Vec2 p = branch.get(pi);
                double d = distances.get(bi)[pi];
                // A point is active when its wall distance exceeds the previous pass's reach,
                // meaning the earlier passes left material there.
                boolean active = d > dPrev + 1e-9;
                // Segments with equal end distances are skipped for crossing tests because the
                // interpolation below divides by d - qd.
                if (qp != null && Math.abs(d - qd) > 1e-12) {
                    boolean wasActive = qd > dPrev + 1e-9;
                    if (active != wasActive) {
                        // The crossing parameter (dPrev - qd) / (d - qd) is clamped to [0, 1]; for
                        // example qd 0.2, d 0.6 and dPrev 0.3 place the point a quarter of the way
                        // along.
                        Vec2 x = qp.lerp(p, Math.min(1.0, Math.max(0.0, (dPrev - qd) / (d - qd))));
                        if (active) {
                            cur = new ArrayList<>();
                            cur.add(new Vec3(x, -Math.min(dPrev / tanHalf, limit)));
                        } else {
                            // When the previous point was past the cap it was never added, so the
                            // cap crossing is added first to keep the path from jumping straight
                            // to the shallow exit.
                            if (qd > dLimit + 1e-6)
                                cur.add(new Vec3(qp.lerp(p, Math.min(1.0, Math.max(0.0, (dLimit - qd) / (d - qd)))), -limit));
                            cur.add(new Vec3(x, -Math.min(dPrev / tanHalf, limit)));
                            paths.add(cur);
                            cur = new ArrayList<>();
                        }
                    }
                    // Depth cap: the segment crosses dLimit where the bit tip reaches `limit`.
                    boolean capped = d > dLimit + 1e-6, wasCapped = qd > dLimit + 1e-6;
                    if (capped != wasCapped) {
                        Vec2 x = qp.lerp(p, Math.min(1.0, Math.max(0.0, (dLimit - qd) / (d - qd))));
                        if (capped) {
                            cur.add(new Vec3(x, -limit));
                            // A capped stretch is left to clearFloor; the open path is kept only
                            // if it has a real segment or began in active material.
                            if (cur.size() > 1 || active) paths.add(cur);
                            cur = new ArrayList<>();
                        } else if (active) {
                            // Dropping back under the cap starts a new path at the cap point.
                            cur = new ArrayList<>();
                            cur.add(new Vec3(x, -limit));
                        }
                    }
                }
                // Points past the cap are omitted, so each emitted path runs between the dPrev
                // boundary, cap points and active points whose depth lies within this pass.
                if (active && d <= dLimit + 1e-6)
                    cur.add(new Vec3(p, -Math.min(d / tanHalf, limit)));
                qp = p; qd = d;
            }
            if (!cur.isEmpty()) paths.add(cur);
        }
        // Branches that end with an empty path, such as fully inactive or fully capped ones, leave
        // empty lists that are removed here.
        paths.removeIf(List::isEmpty);
        return paths;
    }

    /** Flat-floor clearance: contour rings from the pass level out to dMax, cut at the given depth. */
    static void clearFloor(MoveBuilder out, DistanceField field, double dFlat, double limit,
                           double step, double dMax, boolean conventional) {
        // Convenience overload that builds a one-off contour cache; generate shares one cache
        // across passes instead.
        clearFloor(out, new DistanceField.ContourCache(field), dFlat, limit,
            step, dMax, conventional);
    }

    static void clearFloor(MoveBuilder out, DistanceField.ContourCache contours, double dFlat, double limit,
                           double step, double dMax, boolean conventional) {
        GenerationContext ctx = GenerationContext.current();
        DistanceField field = contours.field;
        List<ToolpathGenerator.LevelLoops> levels = new ArrayList<>();
        // Levels step outward from the pass's reach until dMax, stopping at the first level with
        // no rings or after 20000 levels; cancellation is checked every 16 levels.
        for (double d = dFlat; d < dMax && levels.size() < 20000; d += step) {
            if ((levels.size() & 15) == 0) ctx.checkCancelled();
            List<List<Vec2>> rings = contours.contours(d);
            if (rings.isEmpty()) break;
            // Reversing every ring flips the winding so conventional milling cuts in the opposite
            // direction to climb.
            if (conventional) rings = rings.stream().map(Geometry::reversed).toList();
            levels.add(new ToolpathGenerator.LevelLoops(d, rings));
        }
        if (levels.isEmpty()) return;
        // Every ring in this call is cut at the same depth, making the floor flat.
        double z = -limit;
        Map<Integer, List<ToolpathGenerator.LevelRing>> byRegion = ToolpathGenerator.groupRingsByRegion(levels);
        List<Integer> regions = new ArrayList<>(byRegion.keySet());
        // Sorting region keys gives a fixed order, so the k == 0 seed and ties in the distance
        // test resolve the same way each run.
        Collections.sort(regions);
        Map<Integer, List<Rect2>> regionBounds = new HashMap<>();
        for (Map.Entry<Integer, List<ToolpathGenerator.LevelRing>> e : byRegion.entrySet()) {
            List<Rect2> bs = new ArrayList<>(e.getValue().size());
            for (ToolpathGenerator.LevelRing r : e.getValue()) bs.add(Geometry.bounds(r.ring()));
            regionBounds.put(e.getKey(), bs);
        }
        // Visit the regions nearest-first.
        while (!regions.isEmpty()) {
            Vec2 here = out.pos.xy();
            int ri = 0;
            double riBest = Double.POSITIVE_INFINITY;
            for (int k = 0; k < regions.size(); k++) {
                double m = Double.POSITIVE_INFINITY;
                for (Rect2 r : regionBounds.get(regions.get(k))) m = Math.min(m, RingOrder.boxDistance2(r, here));
                if (k == 0 || m < riBest) { riBest = m; ri = k; }
            }
            int reg = regions.remove(ri);
            List<ToolpathGenerator.LevelRing> regRings = byRegion.get(reg);
            List<Rect2> regBounds = regionBounds.get(reg);
            List<Integer> order = new ArrayList<>(regRings.size());
            for (int k = 0; k < regRings.size(); k++) order.add(k);
            // Lower levels lie closer to the walls, so ascending order makes each region cut from
            // its walls inward.
            order.sort((x, y) -> Double.compare(regRings.get(x).level(), regRings.get(y).level()));
            double[] levelsOf = new double[order.size()];
            List<List<Vec2>> rings = new ArrayList<>(order.size());
            List<Rect2> bounds = new ArrayList<>(order.size());
            for (int k = 0; k < order.size(); k++) {
                int o = order.get(k);
                levelsOf[k] = regRings.get(o).level();
                rings.add(regRings.get(o).ring());
                bounds.add(regBounds.get(o));
            }
            List<Integer> remaining = new ArrayList<>(rings.size());
            for (int k = 0; k < rings.size(); k++) remaining.add(k);
            // Within a region, cut level by level starting nearest the walls,
            // taking the nearest ring of the current level each time.
            while (!remaining.isEmpty()) {
                // Because remaining stays in level order, its first entry holds the lowest level
                // still to cut, and only rings at that level are candidates.
                double lowLevel = levelsOf[remaining.get(0)];
                List<Integer> candidates = new ArrayList<>();
                for (int k : remaining)
                    if (Math.abs(levelsOf[k] - lowLevel) < 1e-9) candidates.add(k);
                Vec2 pos = out.pos.xy();
                int pickIdx = candidates.get(RingOrder.nearest(candidates, rings, bounds, pos));
                remaining.removeIf(k -> k == pickIdx);
                // Rotating the ring to start at the point nearest the current position keeps each
                // link short; the final feed back to the first point closes the loop.
                List<Vec2> start = Geometry.rotatedToStart(rings.get(pickIdx), pos);
                // linkOrPlunge receives the pass's wall distance, which the shared helper uses to
                // decide between a direct link and a plunge.
                ToolpathGenerator.linkOrPlunge(out, start.get(0), z, field, pos, dFlat);
                for (int k = 1; k < start.size(); k++) out.feed(new Vec3(start.get(k), z));
                out.feed(new Vec3(start.get(0), z));
            }
        }
    }

    /** A direct link is safe when it starts below the surface, is short enough, and the bit stays clear of the walls along the way. */
    public static boolean linkSafe(Vec3 from, Vec3 to, DistanceField field, double tanHalf,
                                   double flatDepth, double maxDistance) {
        // The check fails unless the bit starts below the surface; a zero or NaN height fails too,
        // since the comparison is negated.
        if (!(from.z() < 0)) return false;
        double dist = from.xy().distance(to.xy());
        if (dist > maxDistance) return false;
        // Sampling roughly every two cells, with at least three samples including both ends, keeps
        // the check proportional to the link's length.
        int n = Math.max(2, (int)(dist / (field.cellSize * 2)));
        for (int i = 0; i <= n; i++) {
            double t = (double)i / n;
            Vec2 x = from.xy().lerp(to.xy(), t);
            double depth = -(from.z() + (to.z() - from.z()) * t);
            // At interpolated depth h the bit's half-width is h times tan, so a wall distance
            // below that, less 0.02 of slack, means a gouge: for depth 2 and tan 0.5, a sample of
            // 0.97 fails and 0.99 passes.
            if (field.sample(x) < depth * tanHalf - 0.02) return false;
        }
        return true;
    }

    private static List<double[]> exactDistances(List<List<Vec2>> axis, DistanceField field) {
        List<double[]> out = new ArrayList<>(axis.size());
        for (List<Vec2> branch : axis) {
            double[] d = new double[branch.size()];
            // Exact distances rather than grid samples set the carve depth along the axis, so the
            // depth does not follow the field's cell steps.
            for (int k = 0; k < d.length; k++) d[k] = field.exactDistance(branch.get(k));
            out.add(d);
        }
        return out;
    }
}
