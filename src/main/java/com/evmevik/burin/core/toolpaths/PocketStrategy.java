/*
 * Turns closed vectors into pocket-clearing moves. It samples a distance field of the shapes and
 * takes contour rings at offsets that grow by one stepover from the tool radius. It groups those
 * rings by region and, in raster mode, turns the wall rings into hatch segments. Sharp corners of
 * the wall rings can then be reshaped. Each depth pass visits regions nearest-first and feeds
 * moves into the shared MoveBuilder, whose current position decides region order, ring order, ring
 * start points and raster sweep direction. When the last-pass stepover differs, the deepest pass
 * gets its own separately computed rings and segments.
 */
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
import java.util.Set;

/// Fill the inside of closed vectors.
///
/// Clears each region with offset rings or raster lines, pass by pass from the start depth
/// down to the cut depth.
public final class PocketStrategy implements ToolpathStrategy {

    public ToolpathKind kind() {
        return ToolpathKind.pocket;
    }

    public String label() {
        return "Pocket";
    }

    public String symbol() {
        return "square.fill";
    }

    public String summary() {
        return "Clear out the area inside closed shapes.";
    }

    public ToolType preferredToolType() {
        return ToolType.endMill;
    }

    /**
     * Declares that this strategy uses the spec's depth range and cut direction.
     */
    public SpecFeatures features() {
        return SpecFeatures.of(SpecFeatures.depthRange, SpecFeatures.direction);
    }

    /// How the interior is cleared: `"offset"` rings or `"raster"` lines.
    public static final ParameterDescriptor clearing = ParameterDescriptor.choice(
            "clearing", "Clear with",
            List.of(new ParameterDescriptor.Choice("offset", "Offset rings"),
                    new ParameterDescriptor.Choice("raster", "Raster lines")),
            "offset",
            "Offset rings follow the shape inward. Raster lines sweep back and forth.",
            "Clearing").withDetail(
            "Offset rings follow the shape inward, ring by ring. Raster lines sweep "
                    + "back and forth and suit large, simple areas.");

    /// Raster line direction in degrees; `0` runs along X.
    public static final ParameterDescriptor rasterAngle = ParameterDescriptor.angle(
            "rasterAngle", "Raster angle", 0.0, new ClosedRange(0.0, 180.0),
            "Direction of the raster lines; 0 runs along X.", "Clearing");

    /// Stepover fraction for the deepest pass; `0` uses the tool's stepover on every pass.
    public static final ParameterDescriptor finalStepover = ParameterDescriptor.percent(
            "finalStepover", "Last pass stepover", 0.0, new ClosedRange(0.0, 0.95),
            "A finer stepover on the deepest pass, which leaves the floor you see.", "Clearing")
            .withDetail(
                    "The last, deepest pass leaves the visible floor, so a smaller stepover "
                            + "there makes it smoother. Off uses the Stepover on every pass.");

    public List<ParameterDescriptor> parameters() {
        // Copied into a mutable list so the corner-relief and ramp descriptors can be appended
        // after the strategy's own four.
        List<ParameterDescriptor> out = new ArrayList<>(List.of(clearing, rasterAngle,
                ToolpathGenerator.passCountParameter, finalStepover));
        out.addAll(CornerRelief.parameters());
        out.addAll(ToolpathGenerator.rampParameters());
        return out;
    }

    public Set<String> hiddenParameters(ToolpathSpec spec) {
        return CornerRelief.hiddenParameters(spec);
    }

    /**
     * Fails outright with no closed vectors, while open vectors only add a warning; every other
     * outcome is moves on the builder or warnings.
     */
    public void generate(ToolpathInput input, MoveBuilder b, List<String> warnings) {
        if (input.closed().isEmpty()) throw ToolpathError.needsClosedVectors();
        if (!input.open().isEmpty()) warnings.add("Open vectors were ignored.");

        ToolpathSpec spec = input.spec();
        double r = spec.tool.radius();
        // Worked example: a 6 mm tool at 0.4 stepover gives 2.4 mm; see stepFor for the clamping.
        double step = stepFor(spec, spec.tool.stepover);
        // The deepest pass leaves the visible floor, so it may use its own, finer stepover.
        double finalFraction = spec.parameters.doubleValue(finalStepover);
        double finalStep = finalFraction > 0 ? stepFor(spec, finalFraction) : step;

        RampSettings ramp = ToolpathGenerator.ramp(spec);

        // A clearance radius larger than the tool radius means only the rest is cut.
        double clearR = AreaClearanceStrategy.clearanceRadius(spec.id, input.project());
        // The 1e-6 margin makes a clearance radius equal to the tool radius count as a full clear,
        // not rest clearing.
        boolean restOnly = clearR > r + 1e-6;

        // Rest clearing always uses offset rings, even when raster lines were chosen.
        boolean raster = "raster".equals(spec.parameters.string(clearing)) && !restOnly;

        GenerationContext ctx = GenerationContext.current();
        // The field comes from the context's cache, keyed by the closed vectors and resolution;
        // the lambda builds it when the cache has to supply a new one.
        DistanceField field = ctx.fieldCache.field(input.closed(), 1.0, input.fieldResolution(),
                ctx.budget.maxFieldCells(),
                () -> new DistanceField(input.closed(), 1.0, input.fieldResolution()));
        ctx.checkCancelled();
        ctx.progress(0.4, "offsetting");
        // Rings per level and per region; the last pass gets its own rings when its step differs.
        List<ToolpathGenerator.LevelLoops> levels =
                rings(field, spec, r, step, raster, restOnly, clearR, ctx);
        // No levels means even the contour at the tool radius is empty, so nothing below can be
        // cut.
        if (levels.isEmpty()) {
            warnings.add("The tool is too large to fit inside the selected shapes.");
            return;
        }
        Map<Integer, List<ToolpathGenerator.LevelRing>> allRegions = grouped(levels, spec);
        Map<Integer, List<List<Vec2>>> allRaster = rasterLines(allRegions, spec, step, raster);
        Map<Integer, List<ToolpathGenerator.LevelRing>> finalRegions = allRegions;
        Map<Integer, List<List<Vec2>>> finalRaster = allRaster;
        // Rings are recomputed only when the two steps really differ; otherwise the final maps are
        // the same objects as the all-pass maps.
        if (Math.abs(finalStep - step) > 1e-9) {
            finalRegions = grouped(rings(field, spec, r, finalStep, raster, restOnly,
                    clearR, ctx), spec);
            finalRaster = rasterLines(finalRegions, spec, finalStep, raster);
        }

        // Optional corner relief reshapes the wall rings at sharp corners.
        CornerRelief.Settings relief = CornerRelief.settings(spec);
        if (relief != null) {
            List<CornerRelief.Corner> corners = CornerRelief.corners(
                    input.closedCurves(), input.closed(), true, relief.maxAngle());
            double tol = ProfileStrategy.reliefTolerance(field.cellSize);
            // When both ring sets are the same map, it is relieved once, so corners missed there
            // are not counted twice.
            boolean same = Math.abs(finalStep - step) <= 1e-9;
            // A one-element array lets both relieved calls add to one missed-corner count.
            int[] missed = new int[1];
            allRegions = relieved(allRegions, corners, relief, r, tol, missed);
            finalRegions = same ? allRegions : relieved(finalRegions, corners, relief, r, tol, missed);
            if (missed[0] > 0) warnings.add(CornerRelief.missedWarning(relief));
        }

        List<Double> depths = ToolpathGenerator.passDepths(spec.startDepth, spec.cutDepth,
                spec.tool.stepdown, ToolpathGenerator.passCount(spec));
        // Z is negative below the surface; zPrev holds the floor of the previous pass, starting at
        // the start depth, so entries know how far down to plunge or ramp.
        double zPrev = -spec.startDepth;
        ctx.progress(0.7, "cutting");

        for (int pass = 0; pass < depths.size(); pass++) {
            ctx.checkCancelled();
            double z = -depths.get(pass);
            boolean last = pass == depths.size() - 1;
            Map<Integer, List<ToolpathGenerator.LevelRing>> byRegion = last ? finalRegions : allRegions;
            Map<Integer, List<List<Vec2>>> rasterByRegion = last ? finalRaster : allRaster;

            // Region order is recomputed every pass from where the tool finished the previous one.
            for (int reg : visitOrder(byRegion, b.pos.xy())) {
                if (raster) {
                    for (List<Vec2> seg : zigzag(rasterByRegion.getOrDefault(reg, List.of()),
                            b.pos.xy())) {
                        // Each segment is linked or entered from the current position; a positive
                        // returned arc is followed by an explicit feed to the segment start before
                        // the feed across it.
                        double arc = ToolpathGenerator.linkOrEnter(b, seg, false, z, zPrev,
                                field, r, ramp);
                        if (arc > 1e-9) b.feed(new Vec3(seg.get(0), z));
                        b.feed(new Vec3(seg.get(1), z));
                    }
                    // In raster mode only the wall level exists, so this cuts the wall rings after
                    // the hatch lines.
                    for (List<Vec2> ring : ringsOf(byRegion.get(reg)))
                        cutRing(b, ring, z, zPrev, field, r, ramp, relief != null);
                    continue;
                }
                // Innermost rings (highest level) first, working outward to the wall.
                List<ToolpathGenerator.LevelRing> sorted =
                        new ArrayList<>(byRegion.get(reg));
                // Descending level sorts inner rings before outer ones; Java's stable sort keeps
                // equal levels in their grouped order.
                sorted.sort((a, c) -> Double.compare(c.level(), a.level()));
                // Within a level the next ring is whichever lies nearest the tool, so a region
                // with several rings at one level is cleared where the cutter actually is.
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
                // Because remaining keeps the sorted order, its first entry always holds the
                // highest level left; only rings at that level compete. Example: levels 3, 3, 2
                // give a nearest choice between the two 3s, then the other 3, then the 2.
                while (!remaining.isEmpty()) {
                    double topLevel = levelsOf[remaining.get(0)];
                    List<Integer> candidates = new ArrayList<>();
                    for (int k : remaining)
                        if (Math.abs(levelsOf[k] - topLevel) < 1e-9) candidates.add(k);
                    Vec2 here = b.pos.xy();
                    // RingOrder.nearest returns a position within candidates, which is mapped back
                    // to a ring index.
                    int pick = candidates.get(RingOrder.nearest(candidates, rings, bounds, here));
                    remaining.removeIf(k -> k == pick);
                    cutRing(b, rings.get(pick), z, zPrev, field, r, ramp, relief != null);
                }
            }
            // The next pass enters from this floor.
            zPrev = z;
        }
    }

    // Groups rings by region; conventional cutting reverses every ring.
    private static Map<Integer, List<ToolpathGenerator.LevelRing>> grouped(List<ToolpathGenerator.LevelLoops> levels,
                                                  ToolpathSpec spec) {
        // Climb and any other non-conventional direction return the grouped rings unchanged;
        // conventional builds a new map with each ring reversed.
        Map<Integer, List<ToolpathGenerator.LevelRing>> byRegion = ToolpathGenerator.groupRingsByRegion(levels);
        if (spec.direction != CutDirection.conventional) return byRegion;
        Map<Integer, List<ToolpathGenerator.LevelRing>> out = new HashMap<>();
        for (var e : byRegion.entrySet()) {
            List<ToolpathGenerator.LevelRing> rev = new ArrayList<>(e.getValue().size());
            for (ToolpathGenerator.LevelRing ring : e.getValue())
                rev.add(new ToolpathGenerator.LevelRing(ring.level(), Geometry.reversed(ring.ring())));
            out.put(e.getKey(), rev);
        }
        return out;
    }

    // The walls are the outermost rings (level == radius); only they get corner relief.
    private static Map<Integer, List<ToolpathGenerator.LevelRing>> relieved(
            Map<Integer, List<ToolpathGenerator.LevelRing>> regions, List<CornerRelief.Corner> corners,
            CornerRelief.Settings relief, double r, double tol, int[] missed) {
        // Builds new maps and lists, leaving the input regions untouched; the rings that are not
        // walls keep their positions.
        Map<Integer, List<ToolpathGenerator.LevelRing>> out = new HashMap<>();
        for (var e : regions.entrySet()) {
            List<ToolpathGenerator.LevelRing> rings = e.getValue();
            List<Integer> walls = new ArrayList<>();
            List<List<Vec2>> wallRings = new ArrayList<>();
            for (int i = 0; i < rings.size(); i++)
                if (Math.abs(rings.get(i).level() - r) < 1e-9) {
                    walls.add(i);
                    wallRings.add(rings.get(i).ring());
                }
            // The relieved result is read back by position, so its k-th ring replaces the k-th
            // wall found above.
            List<List<Vec2>> done = CornerRelief.relieve(wallRings, corners, relief, r, r, tol,
                    missed);
            List<ToolpathGenerator.LevelRing> copy = new ArrayList<>(rings);
            for (int k = 0; k < walls.size(); k++)
                copy.set(walls.get(k), new ToolpathGenerator.LevelRing(rings.get(walls.get(k)).level(), done.get(k)));
            out.put(e.getKey(), copy);
        }
        return out;
    }

    private static double stepFor(ToolpathSpec spec, double fraction) {
        // The fraction is clamped to 0.05..0.95 of the diameter and the result is at least 0.05:
        // 0.01 on a 6 mm tool gives 0.3, and 0.05 on a 0.5 mm tool gives 0.025, raised to 0.05.
        return Math.max(0.05, spec.tool.diameter * Math.min(Math.max(fraction, 0.05), 0.95));
    }

    /// Contour levels one step apart, starting at the tool radius, until no contour is left.
    private static List<ToolpathGenerator.LevelLoops> rings(DistanceField field, ToolpathSpec spec, double r,
                                   double step, boolean raster, boolean restOnly, double clearR,
                                   GenerationContext ctx) {
        List<ToolpathGenerator.LevelLoops> levels = new ArrayList<>();
        // Worked example: radius 3 and step 2.4 probe levels 3, 5.4, 7.8 and so on until a level
        // yields no contour.
        double level = r;
        // Raster only needs the wall level; offset rings go on until the tool no longer fits,
        // capped at 5000 levels.
        while (levels.size() < (raster ? 1 : 5000)) {
            // Cancellation is checked on the first level and every sixteenth after it.
            if ((levels.size() & 0xF) == 0) ctx.checkCancelled();
            // Rest clearing stops one step past the clearance radius.
            if (restOnly && level > clearR + step + 1e-6) break;
            List<List<Vec2>> rings = field.contours(level);
            if (rings.isEmpty()) break;
            levels.add(new ToolpathGenerator.LevelLoops(level, rings));
            level += step;
        }
        return levels;
    }

    private static Map<Integer, List<List<Vec2>>> rasterLines(Map<Integer, List<ToolpathGenerator.LevelRing>> byRegion,
                                         ToolpathSpec spec, double spacing, boolean raster) {
        Map<Integer, List<List<Vec2>>> out = new HashMap<>();
        // Offset mode gets an empty map; generate only reads raster segments when raster is true.
        if (!raster) return out;
        for (var e : byRegion.entrySet()) {
            out.put(e.getKey(),
                    rasterSegments(ringsOf(e.getValue()), spec.parameters.doubleValue(rasterAngle), spacing));
        }
        return out;
    }

    private static void cutRing(MoveBuilder b, List<Vec2> ring, double z, double zTop, DistanceField field,
                   double minLevel, RampSettings ramp, boolean relieved) {
        // Rotating the closed ring to begin near the tool keeps the link from the previous cut
        // short.
        List<Vec2> start = Geometry.rotatedToStart(ring, b.pos.xy());
        // A corner-relief ring starts off a corner tip.
        if (relieved) start = CornerRelief.startOffTip(start);
        double arc = ToolpathGenerator.linkOrEnter(b, start, true, z, zTop, field, minLevel, ramp);
        // The ring is fed as a closed path at the constant pass depth, starting from the arc
        // length the entry already covered.
        for (Vec3 p : ToolpathGenerator.pathMoves(start, true, arc, Geometry.length(start, true),
                t -> z)) b.feed(p);
    }

    /// Regions nearest to `here` get cleared first; ties go by region key.
    private static List<Integer> visitOrder(Map<Integer, List<ToolpathGenerator.LevelRing>> byRegion, Vec2 here) {
        // Each region's distance is that of its nearest ring to the given point, computed once
        // before sorting.
        Map<Integer, Double> distance = new HashMap<>();
        for (var e : byRegion.entrySet())
            distance.put(e.getKey(), ToolpathGenerator.nearestDistance(ringsOf(e.getValue()), here));
        List<Integer> keys = new ArrayList<>(byRegion.keySet());
        keys.sort((a, c) -> {
            double da = distance.get(a), dc = distance.get(c);
            if (da != dc) return da < dc ? -1 : 1;
            return Integer.compare(a, c);
        });
        return keys;
    }

    private static List<List<Vec2>> ringsOf(List<ToolpathGenerator.LevelRing> rings) {
        List<List<Vec2>> out = new ArrayList<>(rings.size());
        for (ToolpathGenerator.LevelRing r : rings) out.add(r.ring());
        return out;
    }

    // -------------------------------------------------------------------------
    // Raster lines

    /// Parallel segments across the area inside the rings, filled by even-odd crossings.
    public static List<List<Vec2>> rasterSegments(List<List<Vec2>> wall, double angle, double spacing) {
        // The angle is taken in degrees and converted to radians.
        double a = angle * Math.PI / 180;
        double c = DetMath.cos(a), sn = DetMath.sin(a);
        // Rotate by -angle into the scanning frame: hatch lines become horizontal.
        List<List<Vec2>> local = new ArrayList<>(wall.size());
        for (List<Vec2> l : wall) {
            List<Vec2> m = new ArrayList<>(l.size());
            // Rotating by minus the angle makes hatch lines horizontal in the local frame.
            for (Vec2 p : l) m.add(new Vec2(p.x() * c + p.y() * sn, -p.x() * sn + p.y() * c));
            local.add(m);
        }
        Rect2 bounds = Rect2.empty;
        for (List<Vec2> l : local) bounds = bounds.union(Geometry.bounds(l));
        List<List<Vec2>> out = new ArrayList<>();
        // An empty or flat area yields no segments.
        if (bounds.isEmpty() || bounds.height() <= 1e-9) return out;
        // Rows are spread evenly: dy never exceeds spacing. Example: height 10 and spacing 3 give
        // n = 4, dy = 2.5, rows at minY + 1.25, 3.75, 6.25 and 8.75, so no row lies on the
        // boundary's extreme points.
        int n = Math.max(1, (int) Math.ceil(bounds.height() / spacing));
        double dy = bounds.height() / n;
        double[] xs = new double[16];
        for (int k = 0; k < n; k++) {
            double y = bounds.minY() + (k + 0.5) * dy;
            int count = 0;
            for (List<Vec2> loop : local) {
                // Starting from the last point closes each loop back to its first.
                Vec2 prev = loop.get(loop.size() - 1);
                for (Vec2 p : loop) {
                    // The half-open test counts a vertex lying on the row once and skips
                    // horizontal edges, so the division below never divides by zero.
                    if ((prev.y() > y) != (p.y() > y)) {
                        // The crossing buffer doubles whenever it fills, so any number of edges
                        // fits.
                        if (count == xs.length) xs = java.util.Arrays.copyOf(xs, count * 2);
                        xs[count++] = prev.x() + (y - prev.y()) * (p.x() - prev.x()) / (p.y() - prev.y());
                    }
                    prev = p;
                }
            }
            Arrays.sort(xs, 0, count);
            // Sorted crossings pair up as inside spans under the even-odd rule; an unpaired last
            // crossing is left out, and spans of 1e-6 or less are dropped.
            for (int i = 0; i + 1 < count; i += 2) {
                if (xs[i + 1] - xs[i] > 1e-6) {
                    List<Vec2> seg = new ArrayList<>(2);
                    seg.add(toWorld(xs[i], y, c, sn));
                    seg.add(toWorld(xs[i + 1], y, c, sn));
                    out.add(seg);
                }
            }
        }
        return out;
    }

    private static Vec2 toWorld(double x, double y, double c, double s) {
        // Rotates by plus the angle, undoing the rotation applied in rasterSegments.
        return new Vec2(x * c - y * s, x * s + y * c);
    }

    /// Orders raster segments so rows alternate direction and the sweep enters from the end
    /// nearest `from`.
    static List<List<Vec2>> zigzag(List<List<Vec2>> segments, Vec2 from) {
        List<List<Vec2>> out = new ArrayList<>();
        if (segments.isEmpty()) return out;
        // All rows are assumed parallel to the first segment, whose direction defines the row
        // normal.
        Vec2 dir = segments.get(0).get(1).minus(segments.get(0).get(0)).normalized();
        Vec2 normal = new Vec2(-dir.y(), dir.x());
        // Group into rows by their position along the normal.
        List<List<List<Vec2>>> lines = new ArrayList<>();
        double lastKey = Double.NaN;
        // Rows are found by consecutive segments sharing a normal offset within 1e-6, so segments
        // of one row must be adjacent, as rasterSegments emits them.
        for (List<Vec2> seg : segments) {
            double key = seg.get(0).dot(normal);
            if (Double.isNaN(lastKey) || Math.abs(key - lastKey) > 1e-6) {
                lines.add(new ArrayList<>());
                lastKey = key;
            }
            lines.get(lines.size() - 1).add(seg);
        }
        // Sweep from the near end.
        double firstD = ToolpathGenerator.nearestDistance(lines.get(0), from);
        double lastD = ToolpathGenerator.nearestDistance(lines.get(lines.size() - 1), from);
        // Whichever end row is nearer to the start point becomes the first row.
        if (lastD < firstD) Collections.reverse(lines);
        // The first row runs forward when its first segment's start is no farther from the point
        // than its last segment's end.
        boolean forward = lines.get(0).get(0).get(0).minus(from).lengthSquared()
                <= lines.get(0).get(lines.get(0).size() - 1).get(1).minus(from).lengthSquared();
        for (List<List<Vec2>> line : lines) {
            if (forward) {
                out.addAll(line);
            } else {
                // A reversed row visits its segments in reverse order and swaps each segment's
                // ends.
                for (int i = line.size() - 1; i >= 0; i--) {
                    List<Vec2> seg = new ArrayList<>(2);
                    seg.add(line.get(i).get(1));
                    seg.add(line.get(i).get(0));
                    out.add(seg);
                }
            }
            // Flipping after each row gives the back-and-forth sweep.
            forward = !forward;
        }
        return out;
    }

}
