package com.evmevik.burin.core;

import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.toolpaths.ImportedMovesStrategy;
import com.evmevik.burin.core.toolpaths.ProfileStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.DoubleUnaryOperator;

/** Shared machining helpers and the top-level dispatcher. */
public final class ToolpathGenerator {
    private ToolpathGenerator() {}

    /** Working resolution for the distance fields, in job units. */
    public static volatile double fieldResolution = 0.05;

    /** The traced topology of one offset level: the level height and its working rings. */
    public record LevelLoops(double level, List<List<Vec2>> loops) {}

    /** One ring at exactly one level. */
    public record LevelRing(double level, List<Vec2> ring) {}

    /** Generates a toolpath with the given registry, inside the given generation context. */
    public static ToolpathResult generate(ToolpathSpec spec, Project project,
            ToolpathRegistry registry, GenerationContext context) {
        // Runs under the context's cancellation scope.
        return GenerationContext.run(context, () -> generate(spec, project, registry));
    }

    public static ToolpathResult generate(ToolpathSpec spec, Project project, GenerationContext context) {
        return generate(spec, project, ToolpathRegistry.shared, context);
    }

    public static ToolpathResult generate(ToolpathSpec spec, Project project, ToolpathRegistry registry) {
        ToolpathStrategy strategy = registry.strategy(spec.kind);
        if (strategy == null) throw ToolpathError.unknownKind(spec.kind.rawValue());
        // Laser strategies need a laser tool, and router strategies a router bit.
        if ((strategy.machine() == MachineKind.laser) != spec.tool.isLaser()) {
            throw ToolpathError.invalid(strategy.machine() == MachineKind.laser
                    ? strategy.label() + " needs laser settings. Pick a preset from the Laser folder of the Tool Library."
                    : "A laser can't run a " + strategy.label()
                    + " toolpath. Pick a router bit, or use Laser Cut or Laser Engrave.");
        }
        List<VectorPath> vectors = new ArrayList<>();
        for (var v : project.paths(spec.pathIDs)) vectors.add(v.cleaned());
        // The imported-moves kind is the only one that may run with no vector paths selected.
        if (vectors.isEmpty() && !spec.kind.equals(ImportedMovesStrategy.kindID)) throw ToolpathError.noVectors();

        List<String> warnings = new ArrayList<>();
        MoveBuilder b = new MoveBuilder(project.job.safeZ);
        List<List<Vec2>> closed = new ArrayList<>();
        List<PathCurve> closedCurves = new ArrayList<>();
        List<List<Vec2>> open = new ArrayList<>();
        // Closed shapes need at least 3 points to bound an area, and open ones at least 2 to form
        // a segment. Shorter paths are dropped without a warning.
        for (var v : vectors) if (v.closed() && v.points().size() >= 3) {
            closed.add(v.points());
            closedCurves.add(v.outline());
        }
        for (var v : vectors) if (!v.closed() && v.points().size() >= 2) open.add(v.points());

        var reaches = ProfileStrategy.effectiveCutDepth(spec);
        // Only the cut depth is checked against the material. Strategies with a flat depth, or
        // with no cut depth, get no warning here.
        if (reaches > project.job.thickness + 1e-6
                && strategy.features().contains(SpecFeatures.cutDepth)
                && !strategy.features().contains(SpecFeatures.flatDepth)) {
            warnings.add(tooDeepWarning(reaches, project.job));
        }

        var input = new ToolpathInput(spec, project, closed, open, fieldResolution, closedCurves);
        strategy.generate(input, b, warnings);
        // This is checked after the strategy returns and before finishing, so a cancelled run
        // throws and is never returned as a partial result.
        GenerationContext.current().checkCancelled();
        b.finish();

        // No moves with no warning is allowed only when the skin setting is expected to leave
        // nothing to cut.
        if (b.moves.isEmpty() && !ProfileStrategy.skinLeavesNothing(spec)) {
            warnings.add("No toolpath could be generated — the tool may be too large for the selected shapes.");
        }
        return new ToolpathResult(spec.id, spec.tool, b.moves, warnings);
    }

    /** Convenience overload reading the shared registry. */
    public static ToolpathResult generate(ToolpathSpec spec, Project project) {
        return generate(spec, project, ToolpathRegistry.shared);
    }

    /** Auto (0, the default) takes as many passes as the bit's pass depth needs; a set count
     *  splits the depth into that many equal passes. */
    public static final ParameterDescriptor passCountParameter = ParameterDescriptor.integer(
            "passCount", "Number of passes", 0, new ClosedRange(0.0, 100.0),
            "Auto takes as many passes as the bit's pass depth needs.", "Depth")
            .withDetail("Set splits the depth into that many equal passes.");

    public static int passCount(ToolpathSpec spec) {
        // A negative stored count is treated as 0, which means auto.
        return Math.max(0, spec.parameters.integer(passCountParameter));
    }

    /** The Z levels of a depth cut. Auto (count ≤ 0) bites no deeper than the bit's pass
     *  depth; a set count (count ≥ 1) splits the depth into that many equal passes,
     *  whatever the bit. */
    public static List<Double> passDepths(double start, double end, double stepdown, int count) {
        if (count <= 0) return passDepths(start, end, stepdown);
        double total = end - start;
        List<Double> out = new ArrayList<>();
        // The negated test also returns empty when the depth is NaN, zero or upward.
        if (!(total > 1e-9)) return out;
        // Levels step by total / count, so count 4 over 0 to 2 gives 0.5, 1.0, 1.5 and 2.0,
        // whatever the stepdown.
        for (int k = 1; k <= count; k++) out.add(start + total * k / count);
        return out;
    }

    /** The Z levels of successive passes, first to last, each no deeper than the stepdown.
     *  Empty when there is no depth to cut. */
    public static List<Double> passDepths(double start, double end, double stepdown) {
        double total = end - start;
        List<Double> out = new ArrayList<>();
        if (!(total > 1e-9)) return out;
        // The 1e-9 keeps an exact multiple from rounding up to an extra pass: 3 / 1.5 gives 2
        // passes, not 3. The stepdown is floored at 0.01 so zero or negative values can't divide
        // by zero or loop without end.
        int n = Math.max(1, (int) Math.ceil(total / Math.max(stepdown, 0.01) - 1e-9));
        // Equal slices, deepest last, so the final pass reaches the floor exactly.
        for (int k = 1; k <= n; k++) out.add(start + total * (double) k / n);
        return out;
    }

    /** Move from a point to the next ring start at depth z. When the bit is already at that
     *  depth and the straight transit is short and stays at or above minLevel in the field
     *  (sampled along the way, with a small margin), feed across; otherwise plunge. */
    public static void linkOrPlunge(MoveBuilder b, Vec2 to, double z, DistanceField field,
            Vec2 from, double minLevel) {
        Vec2 q = to;
        Vec2 p = from;
        // Empty moves means nothing has been cut yet. The builder's position can equal z before
        // any move, and that should not count as already at depth.
        boolean atDepth = Math.abs(b.pos.z() - z) < 1e-9 && !b.moves.isEmpty();
        if (atDepth) {
            double dist = p.distance(q);
            // The line is sampled about every two field cells, with at least 3 samples including
            // both ends.
            int samples = Math.max(2, (int) (dist / (field.cellSize * 2)));
            // Only short transits are fed across.
            boolean ok = dist < 50;
            if (ok) for (int i = 0; i <= samples; i++) {
                // A link may dip 0.02 below minLevel before it is treated as leaving the region,
                // so sampling noise at the boundary does not force a plunge.
                if (field.sample(p.lerp(q, (double) i / samples)) < minLevel - 0.02) { ok = false; break; }
            }
            if (ok) {
                b.feed(new Vec3(q, z));
                return;
            }
        }
        b.plunge(q, z);
    }

    /** Squared distance from a point to the nearest vertex of a set of loops. */
    public static double nearestDistance(List<List<Vec2>> loops, Vec2 p) {
        double best = Double.POSITIVE_INFINITY;
        for (var l : loops) for (var q : l) {
            double dx = q.x() - p.x();
            double dy = q.y() - p.y();
            best = Math.min(best, dx * dx + dy * dy);
        }
        return best;
    }

    /** Order closed shapes greedily by nearest vertex from a start point. */
    public static List<List<Vec2>> orderNearest(List<List<Vec2>> items, Vec2 start) {
        return orderNearest(items, start, true);
    }

    /** Open polylines are chained by their nearer endpoint. */
    public static List<List<Vec2>> orderNearest(List<List<Vec2>> items, Vec2 start, boolean closed) {
        List<List<Vec2>> remaining = new ArrayList<>(items);
        List<List<Vec2>> out = new ArrayList<>(items.size());
        Vec2 here = start;
        while (!remaining.isEmpty()) {
            int idx = 0;
            double best = Double.POSITIVE_INFINITY;
            for (int k = 0; k < remaining.size(); k++) {
                var item = remaining.get(k);
                // A closed loop counts by its nearest vertex, since it can start anywhere. An open
                // polyline counts by its nearer end.
                double d = closed ? nearestDistance(List.of(item), here)
                        : Math.min(item.get(0).minus(here).lengthSquared(),
                                   item.get(item.size() - 1).minus(here).lengthSquared());
                // Strict < keeps the earliest item when distances tie, so the order is stable for
                // equal candidates.
                if (d < best) { best = d; idx = k; }
            }
            var item = remaining.remove(idx);
            out.add(item);
            // A closed shape continues from its vertex nearest the current position; an open
            // one from its last point.
            here = closed ? Geometry.rotatedToStart(item, here).get(0) : item.get(item.size() - 1);
        }
        return out;
    }

    /** Group every level's rings by the outermost level's region that contains them.
     *  Regions are the first level's rings with positive signed area; a ring belongs to the
     *  first region, smallest first, that contains its first or middle vertex, or to region 0. */
    public static Map<Integer, List<LevelRing>> groupRingsByRegion(List<LevelLoops> levels) {
        Map<Integer, List<LevelRing>> byRegion = new HashMap<>();
        if (levels.isEmpty()) return byRegion;
        var firstLoops = levels.get(0).loops();
        List<Integer> outerIndices = new ArrayList<>();
        for (int i = 0; i < firstLoops.size(); i++) {
            // Only rings with positive signed area are regions. The others stay out of the region
            // list and are assigned by containment like inner rings.
            if (Geometry.signedArea(firstLoops.get(i)) > 0.0) outerIndices.add(i);
        }
        // Ascending by area, so smaller regions are tested before the ones containing them.
        outerIndices.sort((x, y) -> Double.compare(
                Geometry.signedArea(firstLoops.get(x)),
                Geometry.signedArea(firstLoops.get(y))));
        List<List<Vec2>> outer = new ArrayList<>(outerIndices.size());
        for (int i : outerIndices) outer.add(firstLoops.get(i));

        for (int li = 0; li < levels.size(); li++) {
            var lv = levels.get(li);
            for (int ri = 0; ri < lv.loops().size(); ri++) {
                var ring = lv.loops().get(ri);
                // At the outermost level a region ring is its own region.
                int region = (li == 0) ? outerIndices.indexOf(ri) : -1;
                if (region < 0) {
                    // A ring in no region falls into region 0, the smallest outer region. It joins
                    // the group for that region index even if the index has no ring.
                    region = 0;
                    for (int k = 0; k < outer.size(); k++) {
                        var o = outer.get(k);
                        // Both the first and the middle vertex are tested, so a ring is still
                        // placed when one of the two lies on the region's edge.
                        if (Geometry.contains(o, ring.get(0)) || Geometry.contains(o, ring.get(ring.size() / 2))) {
                            region = k;
                            break;
                        }
                    }
                }
                byRegion.computeIfAbsent(region, r -> new ArrayList<>()).add(new LevelRing(lv.level(), ring));
            }
        }
        return byRegion;
    }

    /** Ramp entry parameters. */
    public static final ParameterDescriptor rampParameter = ParameterDescriptor.bool(
            "ramp", "Ramp into the cut", false,
            "Enters each pass at an angle instead of plunging straight down.", "Entry & direction")
            .withDetail("The bit slopes down along the path into each pass. Gentler on the bit and "
                    + "the machine than a straight plunge.");
    public static final ParameterDescriptor rampAngleParameter = ParameterDescriptor.angle(
            "rampAngle", "Ramp angle", 15.0, new ClosedRange(1.0, 45.0), null, "Entry & direction");

    /** The ramp toggle and its angle, declared once for every strategy that offers them. */
    public static List<ParameterDescriptor> rampParameters() {
        return List.of(rampParameter, rampAngleParameter);
    }

    public static RampSettings ramp(ToolpathSpec spec) {
        // Returns null when ramping is off. Callers pass that to enter, which then plunges
        // straight down.
        if (!spec.parameters.bool(rampParameter)) return null;
        return new RampSettings(spec.parameters.doubleValue(rampAngleParameter));
    }

    /** Cumulative length at each vertex; index n is the closing edge when closed. */
    public static double[] cumulativeArcs(List<Vec2> path, boolean closed) {
        int n = path.size();
        // A closed path of n vertices has n edges, so it gets one extra slot. The array is never
        // empty, so the last element gives the total even for empty input.
        double[] cum = new double[Math.max(1, closed && n > 1 ? n + 1 : n)];
        for (int i = 1; i < n; i++) cum[i] = cum[i - 1] + path.get(i).distance(path.get(i - 1));
        if (closed && n > 1) cum[n] = cum[n - 1] + path.get(n - 1).distance(path.get(0));
        return cum;
    }

    /** Fold unbounded travel onto the cycle: triangle-wave for an open path, where the
     *  end-to-start leg exists only to be retraced back. */
    public static double arcPosition(double traveled, double total, boolean closed) {
        // A path of zero or NaN length has nowhere to go, so every position folds to 0.
        if (!(total > 1e-12)) return 0;
        if (closed) {
            // Java's % keeps the sign of the dividend, so a negative remainder is shifted up by
            // one period into [0, total).
            double r = traveled % total;
            return r < 0 ? r + total : r;
        }
        // An open path is walked out and back, so the period is twice its length. With total 10,
        // traveled 13 folds to 7 and traveled 25 folds to 5.
        double r = traveled % (2 * total);
        if (r < 0) r += 2 * total;
        return r > total ? 2 * total - r : r;
    }

    /** Interpolate the point at arc `s` around the path. */
    public static Vec2 point(List<Vec2> path, double[] cum, double s) {
        int n = path.size();
        if (n <= 1) return path.get(0);
        int lo = 1;
        int hi = cum.length - 1;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            // This finds the first vertex index whose cumulative length reaches s. Index 0 is
            // skipped so that i - 1 is always a valid segment start.
            if (cum[mid] < s) lo = mid + 1; else hi = mid;
        }
        int i = lo;
        // % n wraps index n back to vertex 0, which is the closing edge of a closed path.
        Vec2 a = path.get((i - 1) % n);
        Vec2 b = path.get(i % n);
        double len = cum[i] - cum[i - 1];
        // t is clamped to [0, 1], so an s past the end returns the last point. A zero-length
        // segment returns its start point.
        double t = len > 1e-12 ? Math.min(1, Math.max(0, (s - cum[i - 1]) / len)) : 0;
        return a.lerp(b, t);
    }

    /** Walk `length` of arc starting at fromArc, Z from a function of traveled distance, with
     *  holding-tab heights folded in and a break at every vertex and tab edge. */
    public static List<Vec3> pathMoves(List<Vec2> path, boolean closed, double fromArc, double length,
            DoubleUnaryOperator z, List<ClosedRange> tabs, double tabZ) {
        // A point, not a path: nothing to walk.
        if (path.size() <= 1 || !(length > 1e-12)) return new ArrayList<>();
        double[] cum = cumulativeArcs(path, closed);
        double total = cum[cum.length - 1];
        if (!(total > 1e-12)) return new ArrayList<>();

        List<Double> breaks = new ArrayList<>();
        breaks.add(length);
        double period = closed ? total : 2 * total;
        // Vertex positions along one cycle; an open path is also walked back, so its vertices
        // are mirrored onto the return leg.
        List<Double> marks = new ArrayList<>();
        for (int k = 0; k < cum.length - 1; k++) marks.add(cum[k]);
        if (!closed) for (double c : cum) marks.add(2 * total - c);
        // Tab edges are breaks too, so the lift onto a tab and the drop off it get their own moves.
        for (var iv : tabs) marks.add(iv.lowerBound());
        for (var iv : tabs) marks.add(iv.upperBound());
        if (!closed) for (var iv : tabs) {
            marks.add(2 * total - iv.lowerBound());
            marks.add(2 * total - iv.upperBound());
        }
        // Enough whole periods to cover fromArc + length, plus one, so every mark that falls
        // inside the walked span is found on some lap.
        int laps = (int) Math.ceil((fromArc + length) / period) + 1;
        for (double m : marks) for (int k = 0; k <= laps; k++) {
            double t = m + k * period - fromArc;
            // Marks on the start or end of the span are dropped, so no zero-length move is made
            // there. The end itself is already added as the first break.
            if (t > 1e-9 && t < length - 1e-9) breaks.add(t);
        }
        double[] br = new double[breaks.size()];
        for (int k = 0; k < br.length; k++) br[k] = breaks.get(k);
        Arrays.sort(br);

        List<Vec3> out = new ArrayList<>();
        double currentZ = z.applyAsDouble(0);
        double prevT = 0;
        for (double t : br) {
            // Breaks closer than 1e-9 would only repeat a point, so they are skipped.
            if (t - prevT < 1e-9) continue;
            // The midpoint of a segment decides whether it is on a tab, since the breaks put tab
            // edges at segment ends.
            boolean tab = inTab((prevT + t) / 2, tabs, fromArc, total, closed);
            // A tab lifts; it never lowers — a pass above the tab top stays where it is.
            double startZ = tab ? Math.max(z.applyAsDouble(prevT), tabZ) : z.applyAsDouble(prevT);
            // A Z step at a tab edge or ramp change gets its own point at the old position first.
            // The lift is then vertical and not a slope across the segment.
            if (Math.abs(startZ - currentZ) > 1e-9)
                out.add(new Vec3(point(path, cum, arcPosition(fromArc + prevT, total, closed)), startZ));
            double endZ = tab ? Math.max(z.applyAsDouble(t), tabZ) : z.applyAsDouble(t);
            out.add(new Vec3(point(path, cum, arcPosition(fromArc + t, total, closed)), endZ));
            currentZ = endZ;
            prevT = t;
        }
        return out;
    }

    private static boolean inTab(double t, List<ClosedRange> tabs, double fromArc, double total, boolean closed) {
        if (tabs.isEmpty()) return false;
        double a = arcPosition(fromArc + t, total, closed);
        for (var r : tabs) if (r.contains(a)) return true;
        return false;
    }

    public static List<Vec3> pathMoves(List<Vec2> path, boolean closed, double fromArc, double length, DoubleUnaryOperator z) {
        return pathMoves(path, closed, fromArc, length, z, List.of(), 0);
    }

    /** Position over the path at fromArc and enter to depth z: with a ramp, plunge to zTop and
     *  descend along the path at the ramp angle; otherwise plunge straight to z. Returns the
     *  arc position where entry ended. */
    public static double enter(MoveBuilder b, List<Vec2> path, boolean closed, double fromArc,
            double z, double zTop, RampSettings ramp, List<ClosedRange> tabs, double tabZ) {
        double[] cum = cumulativeArcs(path, closed);
        double total = cum.length > 0 ? cum[cum.length - 1] : 0;
        Vec2 startPoint = point(path, cum, arcPosition(fromArc, total, closed));
        // A path without length has nothing to ramp along, so it plunges straight.
        if (ramp != null && zTop > z + 1e-9 && total > 1e-9) {
            b.plunge(startPoint, zTop);
            // The horizontal run is depth over the ramp slope: a descent of 3 at tangent 0.5 ramps
            // over 6 units of arc, wrapping around the path if it is shorter.
            double length = (zTop - z) / ramp.tangent;
            double tangent = ramp.tangent;
            for (Vec3 p : pathMoves(path, closed, fromArc, length, d -> zTop - d * tangent, tabs, tabZ))
                b.emit(MoveKind.plunge, p);
            // Returns where the ramp ended, so the pass can continue from that point around the
            // path.
            return arcPosition(fromArc + length, total, closed);
        }
        b.plunge(startPoint, z);
        return arcPosition(fromArc, total, closed);
    }

    /** Tab-free convenience for callers without holding tabs. */
    public static double enter(MoveBuilder b, List<Vec2> path, boolean closed, double fromArc, double z, double zTop, RampSettings ramp) {
        return enter(b, path, closed, fromArc, z, zTop, ramp, List.of(), 0);
    }

    /** Entry from the start of the path. */
    public static double enter(MoveBuilder b, List<Vec2> path, boolean closed, double z, double zTop, RampSettings ramp) {
        return enter(b, path, closed, 0.0, z, zTop, ramp);
    }

    /** Feed across to the path start at the current depth when the bit is already at depth z
     *  and the short transit stays at or above minLevel; otherwise enter the path from its
     *  start. Returns the arc position where entry ended. */
    public static double linkOrEnter(MoveBuilder b, List<Vec2> path, boolean closed, double z, double zTop,
            DistanceField field, double minLevel, RampSettings ramp) {
        Vec2 here = b.pos.xy();
        boolean atDepth = Math.abs(b.pos.z() - z) < 1e-9 && !b.moves.isEmpty();
        if (atDepth) {
            Vec2 q = path.get(0);
            double dist = here.distance(q);
            int samples = Math.max(2, (int) (dist / (field.cellSize * 2)));
            boolean ok = dist < 50;
            if (ok) for (int i = 0; i <= samples; i++)
                if (field.sample(here.lerp(q, (double) i / samples)) < minLevel - 0.02) { ok = false; break; }
            // A fed link ends at the path start, so the pass begins at arc 0.
            if (ok) { b.feed(new Vec3(q, z)); return 0; }
        }
        return enter(b, path, closed, z, zTop, ramp);
    }

    public static String depthWarning(double depth, JobSetup job) {
        // Returns null when the depth is within the material thickness. The 1e-6 slack stops
        // rounding from warning on an exact full-depth cut.
        return (depth > job.thickness + 1e-6) ? tooDeepWarning(depth, job) : null;
    }

    public static String tooDeepWarning(double depth, JobSetup job) {
        Units u = job.units;
        double over = depth - job.thickness;
        return "Cut depth " + u.format(depth) + " " + u.abbreviation() + " is "
                + u.format(over) + " " + u.abbreviation() + " deeper than the material ("
                + u.format(job.thickness) + " " + u.abbreviation() + "). "
                + "The bit will cut into the spoilboard or machine bed.";
    }
}
