package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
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
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Laser Engrave: scanlines and outline filling for laser jobs. */
public final class LaserEngraveStrategy implements ToolpathStrategy {

    public static final ToolpathKind kindID = new ToolpathKind("laser-fill");

    public static final ParameterDescriptor interval = ParameterDescriptor.length("lineInterval", "Line interval", 0.1,
            new ClosedRange(0.02, 5.0), "Distance between lines. About the beam width gives a solid fill.", "Fill")
            .withDetail("Larger is faster and lighter.");
    public static final ParameterDescriptor angle = ParameterDescriptor.angle("scanAngle", "Scan direction", 0.0,
            new ClosedRange(0.0, 180.0), "0° scans left to right; 90° scans front to back.", "Fill");
    public static final ParameterDescriptor bidirectional = ParameterDescriptor.bool("bidirectional", "Scan both ways",
            true, "Engrave on the way back too. About twice as fast; turn off if edges look ragged.", "Fill");
    public static final ParameterDescriptor crossHatch = ParameterDescriptor.bool("crossHatch", "Cross-hatch", false,
            "Add a second fill at right angles for a more even, darker result.", "Fill");

    /** Engrave styles, keyed by their stored raw value. */
    public enum Mode {
        fill("fill"), line("line"), fillLine("fillLine"), offsetFill("offsetFill");

        public final String rawValue;
        Mode(String rawValue) { this.rawValue = rawValue; }

        public static Mode fromRawValue(String raw) {
            for (Mode m : values()) if (m.rawValue.equals(raw)) return m;
            return null;
        }
    }

    public static final ParameterDescriptor mode = ParameterDescriptor.choice("mode", "Engrave style", List.of(
                    new ParameterDescriptor.Choice(Mode.fill.rawValue, "Fill"),
                    new ParameterDescriptor.Choice(Mode.line.rawValue, "Line"),
                    new ParameterDescriptor.Choice(Mode.fillLine.rawValue, "Fill + line"),
                    new ParameterDescriptor.Choice(Mode.offsetFill.rawValue, "Offset fill")),
            Mode.fill.rawValue,
            "Fill with lines, burn the outline, do both, or fill in rings that follow the outline.", "Engrave")
            .withDetail("Fill scans the shapes with lines. Line burns only their outlines. "
                    + "Fill + line does both, with the outline at its own power and speed. "
                    + "Offset fill follows the outline inward in rings.");

    public static final ParameterDescriptor linePower = ParameterDescriptor.percent("linePower", "Outline power", 0.0,
            new ClosedRange(0.0, 1.0), "Power for the outline after the fill, so it can be darker.", "Outline");
    public static final ParameterDescriptor lineSpeed = ParameterDescriptor.feed("lineSpeed", "Outline speed", 0.0,
            new ClosedRange(0.0, 30000.0), "Speed for the outline after the fill.", "Outline");

    @Override public ToolpathKind kind() { return kindID; }
    @Override public String label() { return "Laser Engrave"; }
    @Override public String symbol() { return "line.3.horizontal"; }
    @Override public String summary() { return "Fill shapes with laser lines, for solid lettering and artwork."; }
    @Override public ToolType preferredToolType() { return ToolType.laser; }
    @Override public MachineKind machine() { return MachineKind.laser; }

    @Override public SpecFeatures features() { return SpecFeatures.of(); }

    static final ParameterDescriptor airOff = ParameterDescriptor.bool(
            "airAssist", "Air assist", false,
            "Turns the air pump on for this toolpath (needs air assist set up for the laser).", "Laser");

    @Override public List<ParameterDescriptor> parameters() {
        return List.of(mode, interval, angle, bidirectional, crossHatch, LaserParameters.overscan,
                LaserParameters.scanOffset, linePower, lineSpeed, LaserParameters.passes,
                LaserParameters.passTable, LaserParameters.powerMode, LaserParameters.zStep,
                LaserParameters.followSurface, LaserParameters.focusOffset, airOff);
    }

    @Override public Set<String> hiddenParameters(ToolpathSpec specDraft) {
        Mode m = Mode.fromRawValue(specDraft.parameters.string(mode));
        if (m == null) m = Mode.fill;
        Set<String> hidden = new HashSet<>();
        // Passes grey out once a pass table drives the per-pass powers and speeds.
        if (specDraft.parameters.bool(LaserParameters.passTable)) {
            hidden.add(LaserParameters.passes.key());
        }
        // Focus nudge only applies when following the surface.
        if (specDraft.parameters.string(LaserParameters.followSurface).equals("off")) {
            hidden.add(LaserParameters.focusOffset.key());
        }
        // Offset fills and line traces follow the shape's outline, so the scanline controls are moot
        if (m == Mode.line || m == Mode.offsetFill) {
            for (ParameterDescriptor d : List.of(angle, bidirectional, crossHatch,
                    LaserParameters.overscan, LaserParameters.scanOffset)) {
                hidden.add(d.key());
            }
        }
        if (m == Mode.line) {
            hidden.add(interval.key());
        }
        // The outline-only controls are moot unless Fill + line is outlining with its own settings
        if (m != Mode.fillLine) {
            hidden.add(linePower.key());
            hidden.add(lineSpeed.key());
        }
        return hidden;
    }

    @Override public double defaultCutDepth(JobSetup job) { return 0.0; }

    @Override
    public void generate(ToolpathInput input, MoveBuilder b, List<String> warnings) {
        ParameterValues p = input.spec().parameters;
        Mode m = Mode.fromRawValue(p.string(mode));
        if (m == null) m = Mode.fill;

        // Line traces and fill + line engraves use the open vectors too
        boolean tracesOpen = m == Mode.line || m == Mode.fillLine;
        // With no closed loops, only a Line or Fill + line job that has open vectors can go on;
        // every other mode has nothing it can burn.
        if (input.closed().isEmpty() && (!tracesOpen || input.open().isEmpty())) {
            throw ToolpathError.needsClosedVectors();
        }
        if (!input.open().isEmpty() && !tracesOpen) {
            // Open paths can't be filled; report that they were skipped.
            warnings.add("Open vectors can't be filled; they were ignored. "
                    + "Use Laser Cut or the Line engrave style to trace them.");
        }
        LaserParameters.startFollowing(b, input, warnings);
        // The interval is clamped to 0.02, the bottom of its range, so the scanline and ring loops
        // always advance; a stored 0 or negative value would otherwise never finish.
        final double step = Math.max(0.02, p.doubleValue(interval));
        final boolean both = p.bool(bidirectional);
        final List<Double> angles = new ArrayList<>();
        angles.add(p.doubleValue(angle));
        // Cross-hatch adds a second angle 90 degrees on, so 30 also scans at 120; each pass then
        // burns the full fill twice.
        if (p.bool(crossHatch)) angles.add(angles.get(0) + 90);

        // Per-pass plan: z heights + power/feed multipliers from the pass table
        // (or one flat pass at the current params when the table is off).
        List<LaserParameters.PassPlan> plan = LaserParameters.passPlan(input.spec());
        double[] heights = LaserParameters.passHeights(plan.size(),
                p.doubleValue(LaserParameters.zStep), input.job(), warnings);

        // Saved so the builder's power and feed scale are restored after the passes.
        final Float savedPower = b.passPower;
        final Float savedScale = b.feedScale;
        final double overscan = p.doubleValue(LaserParameters.overscan);
        final double offset = p.doubleValue(LaserParameters.scanOffset);
        // When following the surface, hop by the run-up plus one line interval.
        if (b.follow != null) b.followHop = overscan + step;
        final Vec2 floor = LaserParameters.travelFloor(input.job());
        boolean shortened = false;
        // Gap threshold for emitRow: at least 10, or four overscans.
        final double breakGap = Math.max(10.0, 4.0 * overscan);
        // Fill + line outlines with its own power and feed scale when they are set;
        // zero leaves them unset.
        final double lp = p.doubleValue(linePower);
        final double ls = p.doubleValue(lineSpeed);
        // Zero power or speed means "use the pass settings", so null is passed instead of a zero
        // that would burn nothing or stall the head.
        final Float outlinePower = m == Mode.fillLine && lp > 0 ? (float) lp : null;
        final Float outlineScale = m == Mode.fillLine
                && ls > 0 && input.spec().tool.feedRate > 0
                ? (float) (ls / input.spec().tool.feedRate) : null;
        // Offset fill rings are computed once and reused for every pass.
        List<List<Vec2>> rings = m == Mode.offsetFill
                // At least two samples per ring step so the isos resolve tight gaps
                ? offsetRings(input.closed(), step, Math.min(input.fieldResolution(), step / 2))
                : List.of();
        try {
            for (int pass = 0; pass < heights.length; pass++) {
                double z = heights[pass];
                b.passPower = plan.get(pass).power();
                b.feedScale = plan.get(pass).feedScale();
                if (m == Mode.fill || m == Mode.fillLine) {
                    for (double a : angles) {
                        List<List<Segment>> lines = scanlines(input.closed(), step, a);
                        for (int i = 0; i < lines.size(); i++) {
                            List<Segment> line = lines.get(i);
                            // In both-ways mode every odd line runs backwards, so the head snakes
                            // instead of returning to one side between lines.
                            boolean reverse = both && i % 2 == 1;
                            List<LaserParameters.Run> runs = new ArrayList<>(line.size());
                            for (int k = 0; k < line.size(); k++) {
                                // A reversed line also takes its segments in reverse order, so the
                                // burns stay in travel order along the line.
                                Segment seg = line.get(reverse ? line.size() - 1 - k : k);
                                // Reversed lines burn from their far end back
                                runs.add(new LaserParameters.Run(reverse ? seg.to() : seg.from(),
                                        reverse ? seg.from() : seg.to(), null));
                            }
                            // The flag only collects across lines and passes; the warning is added
                            // once after all passes.
                            shortened |= LaserParameters.emitRow(b, runs, overscan, offset,
                                    breakGap, z, floor);
                        }
                    }
                }
                if (m == Mode.line || m == Mode.fillLine) {
                    // Line mode passes no outline power or scale; Fill + line passes its own.
                    outline(b, input.closed(), z, outlinePower, outlineScale);
                    openLines(b, input.open(), z, outlinePower, outlineScale);
                }
                // Rings were built once before the loop, so each pass retraces the same geometry
                // at its own height.
                if (m == Mode.offsetFill) traceRings(b, rings, step, z);
            }
            if (shortened) {
                warnings.add("The run-up before some lines was shortened so the "
                        + "head never travels past the job's origin (the material's bottom-left corner). "
                        + "For the full run-up, move the design in from that edge by the Overscan amount.");
            }
        } finally {
            b.passPower = savedPower;
            b.feedScale = savedScale;
        }
    }

    /**
     * Trace every closed loop, inside loops first, each started at the point
     * nearest the head.
     */
    static void outline(MoveBuilder b, List<List<Vec2>> loops, double z,
                                Float power, Float feedScale) {
        // Inner loops go first, likely so a part is not freed or moved before its holes are
        // burned.
        for (List<Vec2> loop : LaserCutStrategy.insideFirst(loops, b.pos.xy())) {
            List<Vec2> ordered = Geometry.rotatedToStart(loop, b.pos.xy());
            LaserParameters.trace(b, ordered, true, z, power, feedScale);
        }
    }

    /**
     * Trace the open vectors, nearest path first, entering from whichever end
     * is closer.
     */
    static void openLines(MoveBuilder b, List<List<Vec2>> paths, double z,
                                  Float power, Float feedScale) {
        for (List<Vec2> path : ToolpathGenerator.orderNearest(paths, b.pos.xy(), false)) {
            List<Vec2> pts = new ArrayList<>(path);
            // The copy keeps the input path untouched when it is reversed to start at the nearer
            // end.
            if (pts.get(pts.size() - 1).distance(b.pos.xy()) < pts.get(0).distance(b.pos.xy())) {
                Collections.reverse(pts);
            }
            LaserParameters.trace(b, pts, false, z, power, feedScale);
        }
    }

    /**
     * Concentric offset-fill rings, starting half an interval inside the loops
     * and stepping inward by the interval, returned innermost first.
     */
    public static List<List<Vec2>> offsetRings(List<List<Vec2>> loops, double interval, double cellSize) {
        GenerationContext ctx = GenerationContext.current();
        // The rings come from contours of a distance field over the loops at the given cell size.
        DistanceField field = new DistanceField(loops, 1, cellSize);
        List<List<List<Vec2>>> levels = new ArrayList<>();
        // The first ring sits half an interval inside the edge, so its burn line reaches to about
        // the outline; with interval 0.1 levels run 0.05, 0.15, 0.25 and so on.
        double level = interval / 2;
        // 5000 levels cap the loop for very large shapes or very small intervals; checking for
        // cancel every 16 levels keeps the loop responsive without checking on every level.
        while (levels.size() < 5000) {
            if ((levels.size() & 15) == 0) ctx.checkCancelled();
            List<List<Vec2>> rings = field.contours(level);
            if (rings.isEmpty()) break;
            levels.add(rings);
            level += interval;
        }
        List<List<Vec2>> out = new ArrayList<>();
        // Levels are collected outside-in and emitted innermost first.
        for (int i = levels.size() - 1; i >= 0; i--) out.addAll(levels.get(i));
        return out;
    }

    /**
     * Trace every offset ring as a closed loop; a ring close to the previous one
     * at the same height is joined by a feed, any other by a rapid.
     */
    static void traceRings(MoveBuilder b, List<List<Vec2>> rings, double interval, double z) {
        boolean joined = false;
        for (List<Vec2> ring : rings) {
            List<Vec2> r = startedNearest(ring, b.pos.xy());
            if (r.isEmpty()) continue;
            Vec2 first = r.get(0);
            // Joined only when the head already sits at this pass's followed height
            if (joined && b.pos.xy().distance(first) <= interval * 1.5 + 1e-6
                    && Math.abs(b.pos.z() - b.followedZ(new Vec3(b.pos.xy(), z))) < 1e-9) {
                b.emit(MoveKind.feed, new Vec3(first, z));   // adjacent ring: drag the scan over
            } else {
                b.emit(MoveKind.rapid, new Vec3(first, z));  // otherwise rapid to the ring start
            }
            for (int i = 1; i < r.size(); i++) b.emit(MoveKind.feed, new Vec3(r.get(i), z));
            // Returning to the first point closes the ring; startedNearest does not repeat it.
            b.emit(MoveKind.feed, new Vec3(first, z));
            joined = true;
        }
    }

    /** start the loop at the vertex/edge-point nearest p. */
    static List<Vec2> startedNearest(List<Vec2> loop, Vec2 p) {
        int n = loop.size();
        // Loops with fewer than two points have no edge to search and come back unchanged.
        if (n < 2) return loop;
        int bestI = 0; double bestD = Double.POSITIVE_INFINITY; Vec2 bestQ = loop.get(0);
        for (int i = 0; i < n; i++) {
            Vec2 a = loop.get(i), c = loop.get((i + 1) % n);
            Vec2 ab = c.minus(a);
            double len2 = ab.dot(ab);
            // Degenerate edges of near-zero length take their start point, avoiding a divide by
            // zero.
            double t = len2 > 1e-18 ? Math.min(1, Math.max(0, p.minus(a).dot(ab) / len2)) : 0;
            Vec2 q = a.plus(ab.times(t));
            double d = q.distance(p);
            if (d < bestD) { bestD = d; bestI = i; bestQ = q; }
        }
        List<Vec2> out = new ArrayList<>(n + 1);
        // A nearest point on a vertex, within 1e-9, starts the loop there rather than adding a
        // duplicate point beside it.
        if (bestQ.distance(loop.get(bestI)) < 1e-9) {
            out.addAll(loop.subList(bestI, n)); out.addAll(loop.subList(0, bestI));
        } else if (bestQ.distance(loop.get((bestI + 1) % n)) < 1e-9) {
            int j = (bestI + 1) % n; out.addAll(loop.subList(j, n)); out.addAll(loop.subList(0, j));
        } else {
            // A point inside an edge becomes a new first vertex, so the result has n + 1 points.
            out.add(bestQ); out.addAll(loop.subList(bestI + 1, n)); out.addAll(loop.subList(0, bestI + 1));
        }
        return out;
    }

    /** One scanline segment, in real coordinates - a burn run between two crossings. */
    public record Segment(Vec2 from, Vec2 to) {}

    /**
     * Scanlines at `angle` degrees: lines parallel to x at `interval` spacing over the
     * loops' bounds in the rotated frame, clipped to their insides by even-odd crossings.
     */
    public static List<List<Segment>> scanlines(List<List<Vec2>> loops, double interval, double angleDegrees) {
        double t = angleDegrees * Math.PI / 180;
        // The trig comes via DetMath.
        double c = DetMath.cos(t), s = DetMath.sin(t);
        List<List<Vec2>> rotated = new ArrayList<>(loops.size());
        Rect2 bounds = Rect2.empty;
        for (List<Vec2> loop : loops) {
            List<Vec2> r = new ArrayList<>(loop.size());
            // Points are rotated by minus the angle so every scanline is horizontal in this frame;
            // fromScan rotates back.
            for (Vec2 p : loop) r.add(new Vec2(p.x() * c + p.y() * s, -p.x() * s + p.y() * c));
            rotated.add(r);
            bounds = bounds.union(Geometry.bounds(r));
        }
        List<List<Segment>> lines = new ArrayList<>();
        if (bounds.isEmpty() || interval <= 0) return lines;
        // Lines start half an interval in from the bounds, so a shape 1 tall with interval 0.1
        // gets 10 lines, at 0.05 to 0.95.
        for (double y = bounds.minY() + interval / 2; y < bounds.maxY(); y += interval) {
            double[] xs = new double[16];
            int count = 0;
            for (List<Vec2> loop : rotated) {
                Vec2 prev = loop.get(loop.size() - 1);
                for (Vec2 cur : loop) {
                    // The half-open test counts a vertex lying exactly on the line once, not
                    // twice, which keeps the crossings paired, and it skips horizontal edges so
                    // the divide below never sees zero.
                    if ((prev.y() > y) != (cur.y() > y)) {
                        // The crossing buffer doubles from 16 as needed.
                        if (count == xs.length) xs = Arrays.copyOf(xs, count * 2);
                        xs[count++] = prev.x() + (y - prev.y()) * (cur.x() - prev.x()) / (cur.y() - prev.y());
                    }
                    prev = cur;
                }
            }
            Arrays.sort(xs, 0, count);
            List<Segment> line = new ArrayList<>();
            for (int i = 0; i + 1 < count; i += 2) {
                // Sorted crossings pair up as inside spans under the even-odd rule; spans of 1e-4
                // or less are dropped as slivers.
                if (xs[i + 1] - xs[i] > 1e-4) {
                    Vec2 l = new Vec2(xs[i], y);
                    Vec2 r2 = new Vec2(xs[i + 1], y);
                    line.add(new Segment(fromScan(l, c, s), fromScan(r2, c, s)));
                }
            }
            // Lines with no span are left out, so line parity for both-ways mode counts only lines
            // that burn.
            if (!line.isEmpty()) lines.add(line);
        }
        return lines;
    }

    private static Vec2 fromScan(Vec2 p, double c, double s) {
        return new Vec2(p.x() * c - p.y() * s, p.x() * s + p.y() * c);
    }
}
