package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.CutDirection;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * 3D roughing: clears most of the material above a 3D model layer by layer, leaving an allowance on the
 * surface for the finishing pass. When the surface has a background, the stock around the model's
 * silhouette is also cleared at the floor depth.
 */
public final class Relief3DRoughingStrategy implements ToolpathStrategy {
    public static final ToolpathKind kindID = new ToolpathKind("3d-rough");
    @Override public ToolpathKind kind() { return kindID; }
    @Override public String label() { return "3D Roughing"; }
    @Override public String symbol() { return "mountain.2"; }
    @Override public String summary() { return "Clear most of the material above a 3D model in layers. Select the model's frame first."; }
    @Override public ToolType preferredToolType() { return ToolType.endMill; }
    @Override public SpecFeatures features() { return SpecFeatures.direction; }

    public static final ParameterDescriptor allowance = ParameterDescriptor.length("allowance", "Allowance", 0.5,
            ReliefRaster.range(0, 10),
            "Material left on the surface for the finishing pass.", "3D");
    public static final ParameterDescriptor clearAround = ParameterDescriptor.choice("clearAround", "Clear around the model",
            List.of(new ParameterDescriptor.Choice("off", "Off"),
                    new ParameterDescriptor.Choice("board", "Whole board")),
            "off", "Whole board lowers everything around the model to a flat floor, so the model stands up from it. Off cuts only the model itself.",
            "Background");
    public static final ParameterDescriptor backgroundDepth = ParameterDescriptor.length("backgroundDepth", "Floor depth", 0.0,
            ReliefRaster.range(0, 500),
            "How deep the floor around the model is cut. 0 = the model's base (its deepest point), so it stands fully proud.", "Background");
    @Override public List<ParameterDescriptor> parameters() {
        return List.of(allowance, ReliefRaster.directionParameter, clearAround, backgroundDepth);
    }

    @Override public double defaultCutDepth(JobSetup job) { return 0; }

    @Override
    public void generate(ToolpathInput input, MoveBuilder builder, List<String> warnings) {
        var b = builder;
        var surface = Relief3D.surface(input, warnings);
        var tool = input.tool();
        b.feedsFirstDescent = Relief3D.startsOnClearedFloor(input);
        var allow = input.spec().parameters.doubleValue(allowance);
        // The footprint is sampled at the finer of the surface cell and a sixth of the tool
        // radius, but never finer than 0.1 mm, so small tools don't explode the point count.
        var fp = new ReliefSurface.Footprint(tool, Math.max(0.1, Math.min(surface.cellSize, tool.radius() / 6.0)));
        // Stepover is at least 0.05 mm so a zero or tiny stepover fraction cannot produce an
        // endless raster.
        var stepover = Math.max(0.05, tool.diameter * tool.stepover);
        var sample = Math.max(0.1, Math.min(surface.cellSize, tool.radius() / 3.0));
        var alongX = !"y".equals(input.spec().parameters.string(ReliefRaster.directionParameter));
        // Levels run from 0 down to the surface's deepest point in steps of the tool's stepdown;
        // the last level reaches the full depth.
        var levels = ToolpathGenerator.passDepths(0, surface.maxDepth(), tool.stepdown);
        // The sweep is confined to the closed outlines of the selected frames.
        var boundary = Relief3D.boundary(input, surface);
        for (var frame : surface.frames()) {
            List<List<Vec3>> compensated = ReliefRaster.clip(
                    ReliefRaster.lines(frame, stepover, sample, alongX, surface, fp, allow), boundary);
            // Raster lines are computed once per frame and reused for every level; only the
            // per-level floor and the already-cleared height change.
            GenerationContext.current().checkCancelled();
            var done = 0.0;
            for (var level : levels) {
                GenerationContext.current().checkCancelled();
                var floor = -level;
                var doneZ = -done;
                // Only feed where this level removes material below what earlier levels already
                // cleared; gaps of up to `gap` samples stay inside one run.
                var gap = Math.max(2, (int) (2.0 * tool.diameter / sample));
                List<List<Vec3>> runs = new ArrayList<>();
                for (var line : compensated) {
                    double[] z = new double[line.size()];
                    // Each point is held at this level's floor even where the compensated surface
                    // lies deeper.
                    for (int i = 0; i < z.length; i++) z[i] = ReliefSurface.swiftMax(floor, line.get(i).z()); // never below this level's floor
                    Integer start = null;
                    int lastNeeded = -1;
                    for (int i = 0; i < line.size(); i++) {
                        // A point counts as needed only when it lies more than 1e-6 below what
                        // earlier levels already cut; this skips points already cleared at the
                        // first level and on shallow plateaus.
                        if (z[i] < doneZ - 1e-6) {
                            if (start != null && i - lastNeeded > gap) {
                                runs.add(run(line, z, start, lastNeeded));
                                start = i;
                            } else if (start == null) start = i;
                            lastNeeded = i;
                        }
                    }
                    // Each run ends at its last needed point, so trailing already-cleared samples
                    // are never fed.
                    if (start != null) runs.add(run(line, z, start, lastNeeded));
                }
                // A copy of doneZ is used because the lambda below needs an effectively final
                // variable.
                double doneZ2 = doneZ;
                for (var r : ReliefRaster.chained(runs, b.pos.xy())) {
                    var pts = ReliefRaster.simplify(r, 0.02);
                    // Links between runs may feed over the surface no lower than the last cleared
                    // level; where the surface does not cover a point the callback returns null.
                    ReliefRaster.link(b, pts.get(0), ReliefSurface.swiftMax(stepover * 2.5, tool.diameter * 2),
                            sample, doneZ + 0.5, 10.0,
                            p -> surface.covers(p)
                                    ? ReliefSurface.swiftMax(doneZ2, surface.toolZ(p, fp, allow)) : null);
                    for (int k = 1; k < pts.size(); k++) b.feed(pts.get(k));
                }
                // done trails level by one step, so each level compares against the floor the
                // previous level left.
                done = level;
            }
            var bg = surface.background;
            if (bg != null) {
                GenerationContext.current().checkCancelled();
                // The silhouette links hold at the second-to-last level, the deepest level cleared
                // before the final one; with a single level this is 0.
                var done2 = levels.size() > 1 ? -levels.get(levels.size() - 2) : 0.0;
                cleanUpSilhouette(b, surface, bg, tool, fp, allow, stepover, sample, done2, boundary,
                        input.spec().direction == CutDirection.climb);
            }
        }
    }

    /// Cuts the background floor along the model's silhouette: the silhouette outlines are offset by the
    /// tool radius plus allowance, and the parts of them where the tool stays at the floor are cut, whole
    /// loops closed and the rest as open runs, in nearest-first order.
    static void cleanUpSilhouette(MoveBuilder b, ReliefSurface surface, ReliefSurface.Background bg,
                                  Tool tool, ReliefSurface.Footprint fp, double allowance, double stepover,
                                  double sample, double done, List<List<Vec2>> boundary, boolean climb) {
        double floor = bg.floor;
        // The extra 0.05 mm keeps the offset loop from brushing the allowance surface through
        // rounding.
        var loops = bg.offsetLoops(tool.radius() + allowance + 0.05);
        // Reversing every loop switches its winding, which selects the cut side for climb
        // direction.
        if (climb) {
            List<List<Vec2>> rev = new ArrayList<>(loops.size());
            for (var l : loops) rev.add(Geometry.reversed(l));
            loops = rev;
        }
        // Loops that stay at the floor all the way round are kept closed; the others are split into
        // open runs of the parts that stay at the floor.
        List<List<Vec3>> closed = new ArrayList<>();
        List<List<Vec3>> open = new ArrayList<>();
        for (var loop : loops) {
            // Loops with fewer than 3 points enclose nothing and are skipped.
            if (loop.size() < 3) continue;
            // Sample each segment every `sample` mm to find where the tool would rise above the floor.
            List<Vec2> samples = new ArrayList<>();
            for (int i = 0; i < loop.size(); i++) {
                Vec2 a = loop.get(i);
                Vec2 c = loop.get((i + 1) % loop.size());
                // At least one sample is taken per segment, so zero-length segments still add
                // their start point.
                int n = Math.max(1, (int) Math.ceil(a.distance(c) / sample));
                for (int k = 0; k < n; k++) samples.add(a.lerp(c, (double) k / n));
            }
            var zs = surface.toolZ(samples, fp, allowance);
            boolean[] atFloor = new boolean[samples.size()];
            int first = -1;
            for (int i = 0; i < samples.size(); i++) {
                atFloor[i] = zs[i] <= floor + 1e-9;
                // first is the first sample where the tool rises; starting the scan just past it
                // keeps a run that crosses the loop's seam in one piece.
                if (!atFloor[i] && first < 0) first = i;
            }
            // When no sample rises above the floor, the whole loop is cut closed.
            if (first < 0) {
                List<Vec3> whole = new ArrayList<>(samples.size());
                for (var p : samples) whole.add(new Vec3(p, floor));
                closed.add(whole);
                continue;
            }
            List<Vec3> run = new ArrayList<>();
            for (int k = 1; k <= samples.size(); k++) {
                int i = (first + k) % samples.size();
                if (atFloor[i]) {
                    run.add(new Vec3(samples.get(i), floor));
                } else if (!run.isEmpty()) {
                    open.add(run);
                    run = new ArrayList<>();
                }
            }
            if (!run.isEmpty()) open.add(run);
        }
        // With a boundary, everything (closed loops as closed polylines) is clipped to it and cut as open runs.
        if (!boundary.isEmpty()) {
            List<List<Vec3>> all = new ArrayList<>(open);
            // Closed loops get their first point appended so that clipping also keeps the closing
            // segment.
            for (var c : closed) { var l = new ArrayList<>(c); l.add(c.get(0)); all.add(l); }
            open = ReliefRaster.clip(all, boundary);
            closed = new ArrayList<>();
        }
        // Greedy order: always cut the nearest remaining run next.
        record Run(List<Vec3> pts, boolean closed) {}
        List<Run> remaining = new ArrayList<>();
        for (var c : closed) remaining.add(new Run(c, true));
        // Open runs of a single point are dropped since they give no cut.
        for (var o : open) if (o.size() >= 2) remaining.add(new Run(o, false));
        double maxLink = ReliefSurface.swiftMax(stepover * 2.5, tool.diameter * 2);
        double leadOut = stepover + 2.0 * bg.cell;
        // Link height over the model: the tool's height on the surface, but no lower than the last cleared level.
        Function<Vec2, Double> clearZ =
                p -> surface.covers(p) ? ReliefSurface.swiftMax(done, surface.toolZ(p, fp, allowance)) : null;
        while (!remaining.isEmpty()) {
            Vec2 at = b.pos.xy();
            int best = 0, bestStart = 0;
            double bestD = Double.POSITIVE_INFINITY;
            for (int r = 0; r < remaining.size(); r++) {
                var run = remaining.get(r);
                for (int i = 0; i < run.pts.size(); i++) {
                    double d = run.pts.get(i).xy().distance(at);
                    if (d < bestD) { bestD = d; best = r; bestStart = i; }
                    // Closed runs may begin at any point, so every vertex is a start candidate; an
                    // open run only at its start.
                    if (!run.closed) break; // open runs start at their first point
                }
            }
            var run = remaining.remove(best);
            List<Vec3> pts;
            if (run.closed) {
                pts = new ArrayList<>(run.pts.size() + 1);
                // The closed loop is rotated to begin at the nearest point and then closed on
                // itself.
                pts.addAll(run.pts.subList(bestStart, run.pts.size()));
                pts.addAll(run.pts.subList(0, bestStart));
                pts.add(pts.get(0));
            } else pts = run.pts;
            pts = ReliefRaster.simplify(pts, 0.02);
            // Simplification can leave fewer than two points; those runs are dropped after being
            // removed from remaining, so the loop still ends.
            if (pts.size() < 2) continue;
            // Lead in from a point off to the side of the run when that point is clear of the model,
            // at the floor and inside the boundary.
            Vec2 start = pts.get(0).xy();
            Vec2 d = pts.get(1).xy().minus(start).normalized();
            Vec2 lead = null;
            if (d.lengthSquared() > 0) {
                // The lead-in point sits leadOut to the side of the first segment: to the left for
                // climb, to the right otherwise.
                Vec2 q = start.plus((climb ? new Vec2(-d.y(), d.x()) : new Vec2(d.y(), -d.x())).times(leadOut));
                var dist = bg.distanceToModel(q);
                // The lead-in is used only when it lies clear of the model by the radius plus
                // margin, stays at the floor, and falls inside the boundary.
                if (dist != null && dist >= tool.radius() + stepover + 2.0 * bg.cell
                        && surface.toolZ(q, fp, allowance) <= floor + 1e-9
                        && (boundary.isEmpty() || insideCount(boundary, q) % 2 == 1)) lead = q;
            }
            if (lead != null) {
                ReliefRaster.link(b, new Vec3(lead, floor), maxLink, sample, floor + 0.5, 10.0, clearZ);
                b.feed(pts.get(0)); // feed from the lead-in point onto the run
            } else {
                // Without a lead-in the link is given a null height, unlike the floor + 0.5 given
                // with one.
                ReliefRaster.link(b, pts.get(0), maxLink, sample, null, 10.0, clearZ);
            }
            for (int k = 1; k < pts.size(); k++) b.feed(pts.get(k));
        }
    }

    /// Number of boundary loops containing `q`; an odd count means inside.
    private static int insideCount(List<List<Vec2>> boundary, Vec2 q) {
        int n = 0;
        for (var loop : boundary) if (com.evmevik.burin.core.Geometry.contains(loop, q)) n++;
        return n;
    }

    /**
     * Copies samples from..to inclusive with their heights clamped per level; requires from ≤ to.
     */
    private static List<Vec3> run(List<Vec3> line, double[] z, int from, int to) {
        List<Vec3> out = new ArrayList<>(to - from + 1);
        for (int k = from; k <= to; k++) out.add(new Vec3(line.get(k).xy(), z[k]));
        return out;
    }
}
