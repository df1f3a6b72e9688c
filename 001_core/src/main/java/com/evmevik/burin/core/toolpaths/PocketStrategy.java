package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.CutDirection;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.RampSettings;
import com.evmevik.burin.core.Rect2;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// Clears material **inside closed shapes**.
/// Two modes: repeated inward offset rings (default), or back-and-forth raster lines.
/// Depth is multi-pass; the last, deepest pass may re-cut the floor at its own
/// stepover.
public final class PocketStrategy implements ToolpathStrategy {

    public PocketStrategy() {
    }

    @Override
    public ToolpathKind kind() {
        return ToolpathKind.pocket;
    }

    @Override
    public String label() {
        return "Pocket";
    }

    @Override
    public String symbol() {
        return "square.fill";
    }

    @Override
    public String summary() {
        return "Clear out the area inside closed shapes.";
    }

    @Override
    public ToolType preferredToolType() {
        return ToolType.endMill;
    }

    @Override
    public SpecFeatures features() {
        return SpecFeatures.of(SpecFeatures.depthRange, SpecFeatures.direction);
    }

    /// Clear With: inward offset rings, or back-and-forth raster lines.
    public static final ParameterDescriptor clearing;

    static {
        List<ParameterDescriptor.Choice> clearingChoices = List.of(
                new ParameterDescriptor.Choice("offset", "Offset rings"),
                new ParameterDescriptor.Choice("raster", "Raster lines"));
        clearing = ParameterDescriptor.choice("clearing", "Clear with", clearingChoices,
                "offset", "Offset rings follow the shape inward. Raster lines sweep "
                + "back and forth and suit large, simple areas.", "Clearing");
    }

    /// Raster line angle, 0 = along X.
    public static final ParameterDescriptor rasterAngle =
            ParameterDescriptor.angle("rasterAngle", "Raster angle", 0, new ClosedRange(0, 180),
            "Direction of the raster lines; 0 runs along X.", "Clearing");

    /// Finishing pass stepover; 0 = same as rough.
    public static final ParameterDescriptor finalStepover =
            ParameterDescriptor.percent("finalStepover",
            "Final pass stepover",
            0, new ClosedRange(0, 0.95),
            "Spacing on the last, deepest pass, which leaves the visible "
            + "floor. Off uses the Stepover on every pass.",
            "Clearing");

    @Override
    public List<ParameterDescriptor> parameters() {
        List<ParameterDescriptor> out = new ArrayList<>(
                List.of(clearing, rasterAngle,
                        ToolpathGenerator.passCountParameter,
                        finalStepover));
        out.addAll(ToolpathGenerator.rampParameters());
        return out;
    }

    @Override
    public void generate(ToolpathInput input, MoveBuilder b,
                         List<String> warnings) {
        if (input.closed().isEmpty()) throw ToolpathError.needsClosedVectors();
        if (!input.open().isEmpty()) warnings.add("Open vectors were ignored.");
        ToolpathSpec spec = input.spec();
        double r = spec.tool.radius();
        double step = stepFor(spec, spec.tool.stepover);
        // 0 = finishing off → same as the rough stepover.
        double finalFraction = spec.parameters.doubleValue(finalStepover);
        double finalStep = finalFraction > 0 ? stepFor(spec, finalFraction) : step;
        RampSettings ramp = ToolpathGenerator.ramp(spec);

        // Rest machining: when an earlier operation cleared with a larger
        // clearance radius, only the rings from the wall up to one step past
        // that radius are cut, and always as offset rings.
        double clearR = AreaClearanceStrategy.clearanceRadius(spec.id, input.project());
        // The 1e-6 margin keeps an equal clearance radius from switching on rest mode through
        // rounding alone.
        boolean restOnly = clearR > r + 1e-6;

        // Rest machining forces offset rings even when raster is chosen.
        boolean raster = "raster".equals(spec.parameters.string(clearing)) && !restOnly;
        GenerationContext ctx = GenerationContext.current();
        DistanceField field = ctx.fieldCache.field(input.closed(), 1.0, input.fieldResolution(),
                ctx.budget.maxFieldCells(),
                () -> new DistanceField(input.closed(), 1.0,
                        input.fieldResolution()));
        ctx.checkCancelled();
        ctx.progress(0.4, "offsetting");
        List<ToolpathGenerator.LevelLoops> levels =
                rings(field, spec, r, step, raster, restOnly, clearR, ctx);
        if (levels.isEmpty()) {
            warnings.add("The tool is too large to fit inside the selected shapes.");
            return;
        }

        // Group by connected region so separate shapes are cut one after the
        // other. Rings and the raster are built per region once, not on every
        // depth pass.
        Map<Integer, List<ToolpathGenerator.LevelRing>> allRegions =
                ToolpathGenerator.groupRingsByRegion(levels);
        Map<Integer, List<List<Vec2>>> allRaster = rasterLines(allRegions, spec, step, raster);
        // Finishing pass re-cuts the floor with its own rings at the final
        // stepover.
        Map<Integer, List<ToolpathGenerator.LevelRing>> finalRegions = allRegions;
        Map<Integer, List<List<Vec2>>> finalRaster = allRaster;
        // The finishing rings are built only when the final stepover really differs. Otherwise the
        // last pass reuses the rough rings and raster.
        if (Math.abs(finalStep - step) > 1e-9) {
            finalRegions = ToolpathGenerator.groupRingsByRegion(
                    rings(field, spec, r, finalStep, raster, restOnly, clearR, ctx));
            finalRaster = rasterLines(finalRegions, spec, finalStep, raster);
        }

        List<Double> depths = ToolpathGenerator.passDepths(spec.startDepth, spec.cutDepth,
                spec.tool.stepdown, ToolpathGenerator.passCount(spec));

        double zPrev = -spec.startDepth;
        ctx.progress(0.7, "cutting");
        for (int pass = 0; pass < depths.size(); pass++) {
            ctx.checkCancelled();
            double z = -depths.get(pass);
            boolean last = pass == depths.size() - 1;
            // Only the last, deepest pass uses the finishing set. Every earlier pass uses the
            // rough rings.
            Map<Integer, List<ToolpathGenerator.LevelRing>> byRegion = last ? finalRegions : allRegions;
            Map<Integer, List<List<Vec2>>> rasterByRegion = last ? finalRaster : allRaster;
            // Regions are reordered on every pass from the tool's current position, so the order
            // can change between depths.
            for (int region : visitOrder(byRegion, b.pos.xy())) {
                if (raster) {
                    // Raster segments are 2-point polylines; zigzag alternates
                    // their direction by swapping endpoints.
                    for (List<Vec2> seg : zigzag(rasterByRegion.getOrDefault(region, List.of()),
                                                 b.pos.xy())) {
                        // A non-zero arc means a ramp entry ended away from the segment start. The
                        // tool then feeds back to the start before cutting the line.
                        double arc = ToolpathGenerator.linkOrEnter(b, seg, false, z, zPrev, field, r, ramp);
                        if (arc > 1e-9) b.feed(new Vec3(seg.get(0), z));    // ramp leg
                        b.feed(new Vec3(seg.get(1), z));
                    }
                    // After the raster sweep, trace the region's wall ring to
                    // clean up the edges the lines leave.
                    for (List<Vec2> ring : ringsOf(byRegion.get(region)))
                        cutRing(b, ring, z, zPrev, field, r, ramp);
                    continue;
                }

                // Offset mode: levels grow inward from the wall, so sorting by
                // descending level cuts the innermost rings first and works
                // outward toward the wall.
                List<ToolpathGenerator.LevelRing> sorted = new ArrayList<>(byRegion.get(region));
                sorted.sort((a, c) -> Double.compare(c.level(), a.level()));
                List<List<Vec2>> rings = new ArrayList<>(sorted.size());
                List<Rect2> bounds = new ArrayList<>(sorted.size());
                double[] levelsOf = new double[sorted.size()];
                for (int k = 0; k < sorted.size(); k++) {
                    levelsOf[k] = sorted.get(k).level();
                    rings.add(sorted.get(k).ring());
                    bounds.add(Geometry.bounds(sorted.get(k).ring()));
                }
                List<Integer> remaining = new ArrayList<>(sorted.size());
                for (int k = 0; k < sorted.size(); k++) remaining.add(k);
                while (!remaining.isEmpty()) {
                    // Among the rings of the current level, cut the one
                    // nearest the tool next.
                    double topLevel = levelsOf[remaining.get(0)];
                    List<Integer> candidates = new ArrayList<>();
                    for (int k : remaining)
                        if (Math.abs(levelsOf[k] - topLevel) < 1e-9) candidates.add(k);

                    Vec2 here = b.pos.xy();
                    int pickIdx = candidates.get(RingOrder.nearest(candidates, rings, bounds, here));
                    // The index is removed by value; `remove(int)` here would treat it as a
                    // position.
                    remaining.removeIf(k -> k == pickIdx);
                    cutRing(b, rings.get(pickIdx), z, zPrev, field, r, ramp);
                }
            }
            zPrev = z;
        }
    }

    /// Clamps the stepover fraction into [5%, 95%] of the tool diameter;
    /// floor 0.05.
    private static double stepFor(ToolpathSpec spec, double fraction) {
        // The fraction is held to 0.05–0.95 of the diameter, and the result is never below 0.05.
        // For example, a diameter of 6 with a fraction of 0.4 gives 2.4, and a fraction of 0
        // becomes 0.3.
        return Math.max(0.05, spec.tool.diameter * Math.min(Math.max(fraction, 0.05), 0.95));
    }

    /// Offset rings from the wall inward, one level per step; raster mode only
    /// needs the wall ring. Under restOnly it stops one step past clearR.
    /// Cancellation is checked every 16 levels.
    private static List<ToolpathGenerator.LevelLoops> rings(DistanceField field, ToolpathSpec spec,
                                         double r, double step, boolean raster,
                                         boolean restOnly, double clearR, GenerationContext ctx) {
        List<ToolpathGenerator.LevelLoops> levels = new ArrayList<>();
        double level = r;
        // Raster mode stops after the wall ring alone. Offset mode is capped at 5000 levels, so a
        // field whose contours never empty can't loop forever.
        while (levels.size() < (raster ? 1 : 5000)) {
            // `& 0xf` is zero every 16 levels, including level 0.
            if ((levels.size() & 0xf) == 0) ctx.checkCancelled();

            // Rest machining keeps the rings from the wall (level r) up to clearR + step. For
            // example, r = 1, clearR = 3 and step = 0.8 stop before level 4.2, cutting levels 1,
            // 1.8, 2.6, 3.4.
            if (restOnly && level > clearR + step + 1e-6) break;

            List<List<Vec2>> rings = field.contours(level);
            // An empty contour means the tool no longer fits at this level, so every deeper level
            // would be empty too.
            if (rings.isEmpty()) break;

            if (spec.direction == CutDirection.conventional) {
                // Conventional cutting runs every ring of the level the other way.
                List<List<Vec2>> rev = new ArrayList<>(rings.size());
                for (List<Vec2> ring : rings) rev.add(Geometry.reversed(ring));
                rings = rev;
            }
            levels.add(new ToolpathGenerator.LevelLoops(level, rings));
            level += step;
        }
        return levels;
    }

    /// Raster segments per region; empty when not in raster mode.
    private static Map<Integer, List<List<Vec2>>> rasterLines(
            Map<Integer, List<ToolpathGenerator.LevelRing>> byRegion, ToolpathSpec spec,
            double spacing, boolean raster) {
        Map<Integer, List<List<Vec2>>> out = new HashMap<>();
        if (!raster) return out;
        for (Map.Entry<Integer, List<ToolpathGenerator.LevelRing>> e : byRegion.entrySet())
            out.put(e.getKey(),
                    rasterSegments(ringsOf(e.getValue()),
                            spec.parameters.doubleValue(rasterAngle),
                    spacing));
        return out;
    }

    /// Links to the ring point nearest the tool, then traces the ring closed.
    private static void cutRing(MoveBuilder b, List<Vec2> ring, double z, double zTop,
                         DistanceField field, double minLevel, RampSettings ramp) {
        // The ring is rotated so it starts at its vertex nearest the tool. This shortens the link
        // move.
        List<Vec2> start = Geometry.rotatedToStart(ring, b.pos.xy());
        double arc = ToolpathGenerator.linkOrEnter(b, start, true, z, zTop, field, minLevel, ramp);
        for (Vec3 p : ToolpathGenerator.pathMoves(start, true, arc, Geometry.length(start, true), t -> z))
            b.feed(p);
    }

    /// Nearest-region-first visit order. Ties break by region key so
    /// generation stays deterministic (HashMap order must never leak in).
    private static List<Integer> visitOrder(Map<Integer, List<ToolpathGenerator.LevelRing>> byRegion, Vec2 here) {
        Map<Integer, Double> distance = new HashMap<>();
        for (Map.Entry<java.lang.Integer, java.util.List<ToolpathGenerator.LevelRing>> e : byRegion.entrySet())
            distance.put(e.getKey(), ToolpathGenerator.nearestDistance(ringsOf(e.getValue()), here));
        List<Integer> keys = new ArrayList<>(byRegion.keySet());
        keys.sort((x, y) -> {
            double dx = distance.get(x), dy = distance.get(y);
            // Distances that differ are ordered directly. Equal ones fall back to the region key,
            // so the HashMap's iteration order never decides the result.
            if (dx != dy) return dx < dy ? -1 : 1;
            return Integer.compare(x, y);
        });
        return keys;
    }

    private static List<List<Vec2>> ringsOf(List<ToolpathGenerator.LevelRing> rings) {
        List<List<Vec2>> out = new ArrayList<>(rings.size());
        for (ToolpathGenerator.LevelRing r : rings) out.add(r.ring());
        return out;
    }

    /// Raster line segments clipped to the wall rings, at `angle` degrees
    /// from +X. Segments come line by line, each running in the same direction.
    public static List<List<Vec2>> rasterSegments(List<List<Vec2>> wall, double angle, double spacing) {
        // Degrees are converted to radians. The rotation below turns the lines into horizontal
        // local y = const rows.
        double a = angle * Math.PI / 180;
        double c = DetMath.cos(a), s = DetMath.sin(a);
        // Rotate so raster lines become horizontal.
        List<List<Vec2>> local = new ArrayList<>(wall.size());
        for (List<Vec2> l : wall) {
            List<Vec2> m = new ArrayList<>(l.size());
            for (Vec2 p : l) m.add(new Vec2(p.x() * c + p.y() * s,
                    -p.x() * s + p.y() * c));
            local.add(m);
        }
        Rect2 bounds = Rect2.empty;
        for (List<Vec2> l : local) bounds = bounds.union(Geometry.bounds(l));
        List<List<Vec2>> out = new ArrayList<>();
        // A degenerate wall with no height gives no lines. This also keeps dy and n away from a
        // division by zero.
        if (bounds.isEmpty() || bounds.height() <= 1e-9) return out;
        // Line count rounds up so the spacing used never exceeds the requested one. For example, a
        // height of 10 with spacing 3 gives n = 4 and dy = 2.5.
        int n = Math.max(1, (int) Math.ceil(bounds.height() / spacing));
        double dy = bounds.height() / n;
        double[] xs = new double[16];
        for (int k = 0; k < n; k++) {
            // Lines sit at the centre of each band, half a spacing in from the bounds. Neither the
            // top nor the bottom edge is ever sampled exactly on a vertex.
            double y = bounds.minY() + (k + 0.5) * dy;
            int count = 0;
            for (List<Vec2> loop : local) {
                Vec2 prev = loop.get(loop.size() - 1);
                for (Vec2 p : loop) {
                    // Half-open crossing test: an edge counts only when its endpoints are on
                    // opposite sides of y. A vertex lying exactly on the line is therefore counted
                    // once, and horizontal edges never divide by zero.
                    if ((prev.y() > y) != (p.y() > y)) {
                        // The crossing buffer starts at 16 and doubles when full, so any number of
                        // edges per line fits.
                        if (count == xs.length) xs = Arrays.copyOf(xs, count * 2);
                        xs[count++] = prev.x() + (y - prev.y()) * (p.x() - prev.x()) / (p.y() - prev.y());
                    }
                    prev = p;
                }
            }
            // After sorting, the crossings pair up as inside spans: first-second, third-fourth,
            // and so on. Nested rings (holes) split a line into several segments this way.
            Arrays.sort(xs, 0, count);
            for (int i = 0; i + 1 < count; i += 2)
                if (xs[i + 1] - xs[i] > 1e-6) {
                    List<Vec2> seg = new ArrayList<>(2);
                    seg.add(toWorld(xs[i], y, c, s));
                    seg.add(toWorld(xs[i + 1], y, c, s));
                    out.add(seg);
                }
        }
        return out;
    }

    /// Inverse of the raster rotation: local-frame point -> world.
    private static Vec2 toWorld(double x, double y, double c, double s) {
        return new Vec2(x * c - y * s,
                x * s + y * c);
    }

    /// Boustrophedon order over raster segments: clustered into lines by normal
    /// distance, entered from the end line nearer `from`, at the nearer end of
    /// that line, with alternating directions line by line.
    static List<List<Vec2>> zigzag(List<List<Vec2>> segments, Vec2 from) {
        List<List<Vec2>> out = new ArrayList<>();
        if (segments.isEmpty()) return out;
        // Every segment shares the first segment's direction, because rasterSegments emits all of
        // them in one direction. One normal therefore keys every line.
        Vec2 dir = segments.get(0).get(1).minus(segments.get(0).get(0)).normalized();
        Vec2 normal = new Vec2(-dir.y(), dir.x());
        List<List<List<Vec2>>> lines = new ArrayList<>();
        double lastKey = Double.NaN;
        for (List<Vec2> seg : segments) {
            double key = seg.get(0).dot(normal);
            // Segments arrive line by line in order, so a change in the normal offset beyond 1e-6
            // starts a new line. The first segment has no previous key (NaN), which always opens
            // the first line.
            if (Double.isNaN(lastKey) || Math.abs(key - lastKey) > 1e-6) {
                lines.add(new ArrayList<>());
                lastKey = key;
            }
            lines.get(lines.size() - 1).add(seg);
        }
        // Enter the nearer end of the coverage.
        double firstD = ToolpathGenerator.nearestDistance(lines.get(0), from);
        double lastD = ToolpathGenerator.nearestDistance(lines.get(lines.size() - 1), from);
        if (lastD < firstD) Collections.reverse(lines);

        // The ties go to forward. The start is whichever end of the first line is closer, its
        // first segment's start or its last segment's end.
        boolean forward = lines.get(0).get(0).get(0).minus(from).lengthSquared()
                <= lines.get(0).get(lines.get(0).size() - 1).get(1).minus(from).lengthSquared();
        for (List<List<Vec2>> line : lines) {
            if (forward) {
                out.addAll(line);
            } else {
                // A backward line is emitted in reverse segment order with each segment's
                // endpoints swapped, so the tool continues from the line's far end.
                for (int k = line.size() - 1; k >= 0; k--) {
                    List<Vec2> seg = new ArrayList<>(2);
                    seg.add(line.get(k).get(1));
                    seg.add(line.get(k).get(0));
                    out.add(seg);
                }
            }
            forward = !forward;
        }
        return out;
    }
}
