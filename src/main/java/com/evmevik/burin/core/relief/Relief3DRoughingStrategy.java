/*
 * Generates a roughing toolpath that lowers the stock over a relief model in stepdown layers, then
 * optionally traces the floor around the model's outline. generate builds the surface and boundary
 * once, turns each surface frame into raster lines that follow the model plus the allowance, and
 * clips them to the boundary. For each layer it keeps only the parts of those lines where material
 * remains below the layer above, and links them into the shared MoveBuilder. When the surface has
 * a background, cleanUpSilhouette then cuts offset loops at floor height, always picking the run
 * nearest the builder's current position.
 */
package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.CutDirection;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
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
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Clears the material above a 3D model in layers, leaving an allowance on
 * the surface for the finishing pass, and optionally cleans up the floor
 * around the model's silhouette.
 */
public final class Relief3DRoughingStrategy implements ToolpathStrategy {

    public static final ToolpathKind kindID = new ToolpathKind("3d-rough");

    public static final ParameterDescriptor allowance = ParameterDescriptor.length(
        "allowance", "Leave on surface", 0.5, ReliefRaster.range(0, 10),
        "Material left on the surface for the finishing pass.", "Clearing");

    public static final ParameterDescriptor clearAround = ParameterDescriptor.choice(
        "clearAround", "Clear around the model", List.of(
            new ParameterDescriptor.Choice("off", "Off"),
            new ParameterDescriptor.Choice("board", "Whole board")),
        "off",
        "Whole board lowers everything around the model to a flat floor.",
        "Background")
        .withDetail(
            "With Whole board the model stands up from a flat floor. Off cuts only the model itself.");

    public static final ParameterDescriptor clearEdges = ParameterDescriptor.choice(
        "clearEdges", "Model edges", List.of(
            new ParameterDescriptor.Choice("shape", "Clear to the model's shape"),
            new ParameterDescriptor.Choice("frame", "Keep the model's frame")), "shape",
        "With Whole board: clear the model's flat border too, or keep it as a raised plate.",
        "Background")
        .withDetail(
            "The flat border of the model's picture (its plinth) is cleared away "
            + "too, so only the raised shape stands up. Keep the frame to leave "
            + "that border as a raised plate at its own height.");

    /**
     * A stored value of 0 is shown as the automatic "Model's base" option rather than as a literal
     * zero-depth floor.
     */
    public static final ParameterDescriptor backgroundDepth = ParameterDescriptor
        .length("backgroundDepth", "Floor depth", 0,
            ReliefRaster.range(0, 500),
            "How deep the floor around the model is cut.", "Background")
        .withDetail("Model's base cuts the floor at the model's deepest point, so the model stands fully proud.")
        .zero(new ParameterDescriptor.ZeroMeans.Auto(
            "Model's base", "Depth", 3));

    @Override public ToolpathKind kind() { return kindID; }

    @Override public String label() { return "3D Roughing"; }

    @Override public String symbol() { return "mountain.2"; }

    @Override public String summary() {
        return "Clear most of the material above a 3D model in layers. Select the model's frame first.";
    }

    @Override public ToolType preferredToolType() { return ToolType.endMill; }

    @Override public SpecFeatures features() { return SpecFeatures.direction; }

    @Override
    public List<ParameterDescriptor> parameters() {
        return List.of(allowance, ReliefRaster.directionParameter,
            clearAround, clearEdges, backgroundDepth);
    }

    /**
     * The depth of the layers comes from surface.maxDepth() in generate, not from this job-level
     * value.
     */
    @Override public double defaultCutDepth(JobSetup job) { return 0.0; }

    @Override
    public Set<String> hiddenParameters(ToolpathSpec spec) {
        // The edge treatment only applies when the whole board is cleared.
        var board = "board".equals(spec.parameters.string(clearAround));
        // Any value other than "board", including a missing one, hides the edge choice.
        return board ? Set.of() : Set.of(clearEdges.key());
    }

    @Override public void generate(
        ToolpathInput input, MoveBuilder builder, List<String> warnings
    ) {
        var b = builder;
        var surface = Relief3D.surface(input, warnings);
        var tool = input.tool();
        // This is set before any move is added, so it governs the very first descent of the
        // toolpath.
        b.feedsFirstDescent = Relief3D.startsOnClearedFloor(input);
        var allow = input.spec().parameters.doubleValue(allowance);
        // The footprint resolution is min(cellSize, radius/6), but never below 0.1; for example, a
        // radius of 3 and a cellSize of 0.2 give 0.2, while a radius of 0.3 gives 0.05, which is
        // raised to 0.1.
        var fp = new ReliefSurface.Footprint(tool,
            Math.max(0.1, Math.min(surface.cellSize, tool.radius() / 6)));
        // The stepover is a fraction of the diameter, for example 6 × 0.4 = 2.4, with a floor of
        // 0.05 so that a zero stepover cannot stall the raster.
        var stepover = Math.max(0.05, tool.diameter * tool.stepover);
        var sample = Math.max(0.1,
            Math.min(surface.cellSize, tool.radius() / 3));
        // Any direction value other than "y" rasters along X.
        var alongX = !"y".equals(
            input.spec().parameters.string(ReliefRaster.directionParameter));
        // These are positive depths below the top; the layer loop negates them into Z floors.
        var levels = ToolpathGenerator.passDepths(
            0, surface.maxDepth(), tool.stepdown);
        // Region the cuts are clipped to.
        var boundary = Relief3D.boundary(input, surface);

        for (var frame : surface.frames()) {
            // Raster lines following the model plus the allowance, clipped
            // to the boundary.
            var lines = ReliefRaster.clip(
                ReliefRaster.lines(frame, stepover, sample, alongX,
                surface, fp, allow), boundary);
            GenerationContext.current().checkCancelled();
            double previous = 0;
            for (var depth : levels) {
                GenerationContext.current().checkCancelled();
                // `level` is this layer's floor, `reached` the floor left by
                // the layer above.
                var level = -depth;
                var reached = -previous;
                // Collect the stretches of each line that still lie below
                // the previous layer; short gaps between them are bridged.
                List<List<Vec3>> runs = new ArrayList<>();
                for (var line : lines) {
                    var pts = line;
                    var z = new double[pts.size()];
                    for (int i = 0; i < z.length; i++)
                        z[i] = ReliefSurface.swiftMax(level, pts.get(i).z());
                    // The bridge limit is two tool diameters expressed in samples, at least 2; a
                    // diameter of 6 with a sample of 0.5 gives 24 samples, or about 12 of travel.
                    var gap = Math.max(2, (int) (tool.diameter * 2
                        / sample));
                    Integer start = null;
                    int lastNeeded = -1;
                    for (int i = 0; i < pts.size(); i++) {
                        // A sample is needed only when it sits more than 1e-6 below the floor the
                        // previous layer left, so points lying exactly on that floor do not start
                        // a run.
                        if (z[i] < reached - 1e-6) {
                            // When the distance since the last needed sample exceeds the gap, the
                            // current run is closed at lastNeeded and a new one begins here; for
                            // example, with a gap of 24, needed samples at 10 and 40 split because
                            // 30 > 24. Shorter gaps are cut through at their combined Z.
                            if (start != null && i - lastNeeded > gap) {
                                runs.add(run(pts, z, start, lastNeeded));
                                start = i;
                            } else if (start == null) {
                                start = i;
                            }
                            lastNeeded = i;
                        }
                    }
                    // Runs end at their last needed sample, so unneeded samples after it are
                    // dropped.
                    if (start != null)
                        runs.add(run(pts, z, start, lastNeeded));
                }
                // Links travel just above the previous layer's floor.
                final double carry = reached;
                // The runs are ordered starting from the builder's current XY, so each layer
                // continues from where the previous one ended.
                for (var run : ReliefRaster.chained(runs, b.pos.xy())) {
                    var r = ReliefRaster.simplify(run, 0.02);
                    // The link's height function returns null wherever the surface does not cover
                    // a point; elsewhere it combines the previous floor with the tool height over
                    // the model.
                    ReliefRaster.link(b, r.get(0),
                            ReliefSurface.swiftMax(
                                stepover * 2.5, tool.diameter * 2),
                        sample, () -> carry + 0.5, 10.0,
                        boundary,
                        p -> surface.covers(p)
                            ? ReliefSurface.swiftMax(reached,
                                surface.toolZ(p, fp, allow))
                            : null);
                    // The first point is reached by the link, so feeding starts at index 1.
                    for (int k = 1; k < r.size(); k++) b.feed(r.get(k));
                }
                // Updating this after the layer makes the next layer treat this layer's floor as
                // the material already removed.
                previous = depth;
            }
            // With a background floor, clean up along the model's silhouette.
            var bg = surface.background;
            if (bg != null) {
                GenerationContext.current().checkCancelled();
                // This is the floor of the next-to-last layer; for levels [2, 4, 5] it is -4, and
                // with a single level it is 0. It bounds link heights during the cleanup.
                var done = levels.size() > 1
                    ? -levels.get(levels.size() - 2) : 0d;
                cleanUpSilhouette(b, surface, bg, tool, fp, allow,
                    stepover, sample, done, boundary,
                    input.spec().direction == CutDirection.climb);
            }
        }
    }

    /// Cuts along offset loops around the model at the background floor,
    /// keeping only the parts that lie on the floor, and visits them
    /// nearest-first, entering from a lead-in point where there is room.
    static void cleanUpSilhouette(
        MoveBuilder b, ReliefSurface surface, ReliefSurface.Background bg,
        Tool tool, ReliefSurface.Footprint fp, double allowance,
        double stepover, double sample, double done,
        List<List<Vec2>> boundary, boolean climb
    ) {
        var floor = bg.floor;
        // Offsetting by the tool radius plus the allowance plus 0.05 keeps the tool centre off the
        // model surface; a radius of 3 with an allowance of 0.5 gives 3.55.
        var loops = bg.offsetLoops(
            tool.radius() + allowance + 0.05);
        // Reversing each loop flips the direction of travel for climb cutting.
        if (climb) loops = loops.stream().map(Geometry::reversed).toList();
        List<List<Vec3>> closed = new ArrayList<>();
        List<List<Vec3>> open = new ArrayList<>();
        for (var loop : loops) {
            if (loop.size() < 3) continue;
            var pts = new ArrayList<Vec2>();
            for (int i = 0; i < loop.size(); i++) {
                var from = loop.get(i);
                var to = loop.get((i + 1) % loop.size());
                // Every edge, including the closing edge from the last point back to the first, is
                // split into ceil(length/sample) pieces; an edge of 1.0 with a sample of 0.3 gives
                // 4 points, at 0, 0.25, 0.5 and 0.75. The end point is added as the start of the
                // next edge.
                var n = Math.max(1,
                    (int) Math.ceil(from.distance(to) / sample));
                for (int k = 0; k < n; k++)
                    pts.add(from.lerp(to, (double) k / n));
            }
            var zs = surface.toolZ(pts, fp, allowance);
            var atFloor = new boolean[pts.size()];
            int first = -1;
            for (int i = 0; i < pts.size(); i++) {
                // A point counts as on the floor when the tool's height there is no more than 1e-9
                // above it.
                atFloor[i] = zs[i] <= floor + 1e-9;
                if (!atFloor[i] && first < 0) first = i;
            }
            if (first < 0) {
                // The whole loop lies on the floor: cut it as a closed loop.
                var whole = new ArrayList<Vec3>(pts.size());
                for (var p : pts) whole.add(new Vec3(p, floor));
                closed.add(whole);
                continue;
            }
            // Split the loop into the stretches on the floor, starting just
            // after the first sample that is off it.
            var run = new ArrayList<Vec3>();
            // Starting after an off-floor sample and wrapping once around the loop keeps any floor
            // stretch that crosses index 0 in one piece; the walk ends on that off-floor sample,
            // which flushes the last stretch.
            for (int k = 1; k <= pts.size(); k++) {
                int i = (first + k) % pts.size();
                if (atFloor[i]) {
                    run.add(new Vec3(pts.get(i), floor));
                } else if (!run.isEmpty()) {
                    open.add(run);
                    run = new ArrayList<>();
                }
            }
            if (!run.isEmpty()) open.add(run);
        }
        // With a boundary, closed loops are closed explicitly and everything
        // is clipped, which leaves only open runs.
        if (!boundary.isEmpty()) {
            // The first point is appended to each closed loop so that clipping treats it as a
            // complete ring.
            var interior = new ArrayList<List<Vec3>>(open);
            for (var c : closed) {
                var wrap = new ArrayList<>(c);
                wrap.add(c.get(0));
                interior.add(wrap);
            }
            open = ReliefRaster.clip(interior, boundary);
            closed = new ArrayList<>();
        }
        record Run(List<Vec3> pts, boolean closed) {}
        var remaining = new ArrayList<Run>();
        for (var c : closed) remaining.add(new Run(c, true));
        // Clipped open runs with fewer than two points cannot be cut and are dropped.
        for (var o : open) if (o.size() >= 2) remaining.add(new Run(o, false));
        var maxLink = ReliefSurface.swiftMax(stepover * 2.5, tool.diameter * 2);
        // Lead-in points sit this far to the side of a run's first segment: one stepover plus two
        // background cells.
        var leadOut = stepover + 2 * bg.cell;
        // Where the surface does not cover a point, the height function returns null; elsewhere it
        // combines the last roughing floor with the tool height over the model.
        Function<Vec2, Double> clearZ = p -> surface.covers(p)
            ? ReliefSurface.swiftMax(done, surface.toolZ(p, fp, allowance))
            : null;
        while (!remaining.isEmpty()) {
            // Pick the nearest run; closed runs may start at any point, open
            // runs only at their first point.
            var at = b.pos.xy();
            int best = 0;
            int bestStart = 0;
            double bestD = Double.POSITIVE_INFINITY;
            // For open runs only index 0 is tested, because of the break below; on ties the
            // earlier run and point are kept.
            for (int r = 0; r < remaining.size(); r++) {
                var run = remaining.get(r);
                for (int i = 0; i < run.pts().size(); i++) {
                    var d = run.pts().get(i).xy().distance(at);
                    if (d < bestD) {
                        bestD = d;
                        best = r;
                        bestStart = i;
                    }
                    if (!run.closed()) break;
                }
            }
            var run = remaining.remove(best);
            List<Vec3> pts;
            // A closed run is rotated to start at its nearest point and repeats that point at the
            // end; for 5 points and bestStart 2, the order is 2, 3, 4, 0, 1, 2.
            if (run.closed()) {
                pts = new ArrayList<>(run.pts().size() + 1);
                pts.addAll(run.pts().subList(bestStart, run.pts().size()));
                pts.addAll(run.pts().subList(0, bestStart));
                pts.add(pts.get(0));
            } else {
                pts = run.pts();
            }
            pts = ReliefRaster.simplify(pts, 0.02);
            // Simplifying can reduce a short run below two points, and such runs are skipped.
            if (pts.size() < 2) continue;
            // Lead-in point to the side of the first segment, used only if
            // it is well clear of the model and inside the boundary.
            var start = pts.get(0).xy();
            var d = pts.get(1).xy().minus(start).normalized();
            Vec2 lead = null;
            if (d.lengthSquared() > 0) {
                // With climb the lead-in lies on the left normal (-dy, dx), otherwise on the right
                // (dy, -dx); for d = (1, 0) these are (0, 1) and (0, -1), scaled by leadOut.
                var q = start.plus((climb ? new Vec2(-d.y(), d.x())
                    : new Vec2(d.y(), -d.x())).times(leadOut));
                var dist = bg.distanceToModel(q);
                // A null distance rejects the lead-in. Otherwise the point must be at least radius
                // + stepover + 2 cells from the model, sit at floor height, and pass leadClear.
                if (dist != null && dist >= tool.radius() + stepover + 2 * bg.cell
                    && surface.toolZ(q, fp, allowance) <= floor + 1e-9
                    && leadClear(q, boundary, tool.radius() + stepover)) {
                    lead = q;
                }
            }
            if (lead != null) {
                var air = floor + 0.5;
                ReliefRaster.link(b, new Vec3(lead, floor), maxLink, sample,
                    () -> air, 10.0, boundary, clearZ);
                // The move from the lead-in to the run start is a feed at floor height.
                b.feed(pts.get(0));
            } else {
                // Without a lead-in, the link's clearance supplier returns null.
                ReliefRaster.link(b, pts.get(0), maxLink, sample,
                    () -> null, 10.0, boundary, clearZ);
            }
            for (int k = 1; k < pts.size(); k++) b.feed(pts.get(k));
        }
    }

    /// True if `q` lies inside the boundary and at least `margin` away from
    /// its loops, or if there is no boundary.
    static boolean leadClear(Vec2 q, List<List<Vec2>> boundary, double margin) {
        // An odd number of containing loops counts as inside, so nested loops act as holes; the
        // margin test is applied only then, because && binds tighter than ||.
        return boundary.isEmpty()
            || insideCount(boundary, q) % 2 == 1
                && ReliefRaster.distanceToLoops(q, boundary) >= margin;
    }

    private static int insideCount(List<List<Vec2>> boundary, Vec2 q) {
        int n = 0;
        for (var loop : boundary)
            if (Geometry.contains(loop, q)) n++;
        return n;
    }

    /**
     * Copies samples from through to inclusive, taking XY from the line and Z from the adjusted z
     * array.
     */
    private static List<Vec3> run(List<Vec3> line, double[] z, int from, int to) {
        var run = new ArrayList<Vec3>(to - from + 1);
        for (int k = from; k <= to; k++)
            run.add(new Vec3(line.get(k).xy(), z[k]));
        return run;
    }
}
