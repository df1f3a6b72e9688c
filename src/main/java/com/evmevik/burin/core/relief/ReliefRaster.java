package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ParameterDescriptor;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;

/**
 * The raster-finishing toolpath: parallel passes across a region, each point set to the tool height
 * over the surface, plus the helpers that clip, simplify, link and order the resulting runs.
 */
public final class ReliefRaster {
    private ReliefRaster() {}

    /** The pass direction parameter. */
    public static final ParameterDescriptor directionParameter = ParameterDescriptor.choice(
            "rasterDirection", "Raster direction",
            List.of(new ParameterDescriptor.Choice("x", "Along X"),
                    new ParameterDescriptor.Choice("y", "Along Y")),
            "x", "The direction of the passes. Along the grain usually leaves the smoothest finish.",
            "Clearing");

    /** Default stock allowance (mm). */
    public static final double allowanceDefault = 0.5;
    /** Default longest hop (mm) linked without retracting. */
    public static final double shortHop = 10.0;

    /** Keeps only the parts of the lines inside the boundary; a line is split wherever it leaves the
     *  boundary and re-enters, so no run bridges a gap. An empty boundary keeps everything. */
    static List<List<Vec3>> clip(List<List<Vec3>> lines, List<List<Vec2>> boundary) {
        if (boundary.isEmpty()) return lines;
        List<Rect2> boxes = new ArrayList<>();
        for (List<Vec2> loop : boundary) boxes.add(Geometry.bounds(loop));
        List<List<Vec3>> out = new ArrayList<>();
        for (List<Vec3> line : lines) {
            List<Vec3> run = new ArrayList<>();
            for (Vec3 p : line) {
                Vec2 q = p.xy();
                // Even-odd over the loops: interior loops of a band are holes, not material.
                int n = 0;
                for (int i = 0; i < boundary.size(); i++)
                    if (boxes.get(i).contains(q) && Geometry.contains(boundary.get(i), q)) n++;
                if (n % 2 == 1) run.add(p);
                else if (!run.isEmpty()) {
                    out.add(run);
                    run = new ArrayList<>();
                }
            }
            // The run still open at the end of the line is kept too.
            if (!run.isEmpty()) out.add(run);
        }
        return out;
    }

    /** The sample points of all scan lines in one list, {@code perLine} points per line, {@code count} lines. */
    record SamplePoints(List<Vec2> points, int perLine, int count) {}

    /** Lays out the scan lines across the rectangle: at most {@code stepover} apart, the first and last on
     *  the edges, with points at most {@code sample} apart along each line. */
    static SamplePoints samplePoints(Rect2 rect, double stepover, double sample, boolean alongX) {
        double across = alongX ? rect.height() : rect.width();
        // The count rounds up so lines are never more than stepover apart. For example, a 10 mm
        // height at 3 mm stepover gives ceil(3.33) + 1 = 5 lines, 2.5 mm apart. A zero-width
        // rectangle gives one line with step 0.
        int count = Math.max(1, (int) Math.ceil(across / stepover) + 1);
        double step = count > 1 ? across / (count - 1) : 0;
        double length = alongX ? rect.width() : rect.height();
        // At least two points per line, so both ends are always sampled and n - 1 is never zero.
        int n = Math.max(2, (int) Math.ceil(length / sample) + 1);
        List<Vec2> pts = new ArrayList<>(count * n);
        for (int li = 0; li < count; li++) {
            double c = (alongX ? rect.minY() : rect.minX()) + li * step;
            for (int k = 0; k < n; k++) {
                // Positions are computed as length * k / (n - 1) rather than by adding a step each
                // time, so the last point lands exactly on the far edge.
                double t = (alongX ? rect.minX() : rect.minY()) + length * k / (n - 1);
                pts.add(alongX ? new Vec2(t, c) : new Vec2(c, t));
            }
        }
        return new SamplePoints(pts, n, count);
    }

    /** One tool position per sample point, its height from {@link ReliefSurface#toolZ} for the footprint.
     *  The points of every scan line go through one {@link ReliefSurface#toolZ} batch. */
    public static List<List<Vec3>> lines(Rect2 rect, double stepover, double sample, boolean alongX,
                                         ReliefSurface surface, ReliefSurface.Footprint footprint, double offset) {
        SamplePoints sp = samplePoints(rect, stepover, sample, alongX);
        List<Vec2> pts = sp.points();
        int n = sp.perLine(), count = sp.count();
        double[] zs = surface.toolZ(pts, footprint, offset);
        List<List<Vec3>> out = new ArrayList<>(count);
        for (int li = 0; li < count; li++) {
            List<Vec3> line = new ArrayList<>(n);
            // The flat index li * n + k matches the order in which samplePoints laid the points
            // out.
            for (int k = 0; k < n; k++) line.add(new Vec3(pts.get(li * n + k), zs[li * n + k]));
            if (li % 2 == 1) Collections.reverse(line); // Boustrophedon: alternate direction per pass
            out.add(line);
        }
        // With a mask, each line is split where the surface does not cover the point.
        return surface.hasMask() ? keepCovered(out, surface::covers) : out;
    }

    /** Keeps, along each line, only the runs of points the test accepts; a line is split at every rejected
     *  stretch. A null test keeps everything. */
    static List<List<Vec3>> keepCovered(List<List<Vec3>> lines, Predicate<Vec2> covers) {
        if (covers == null) return lines;
        List<List<Vec3>> out = new ArrayList<>();
        for (List<Vec3> line : lines) {
            List<Vec3> run = new ArrayList<>();
            for (Vec3 p : line) {
                if (covers.test(p.xy())) run.add(p);
                else if (!run.isEmpty()) {
                    out.add(run);
                    run = new ArrayList<>();
                }
            }
            if (!run.isEmpty()) out.add(run);
        }
        return out;
    }

    /** As the footprint overload, with no offset. */
    public static List<List<Vec3>> lines(Rect2 rect, double stepover, double sample, boolean alongX,
                                         ReliefSurface surface, ReliefSurface.Footprint footprint) {
        return lines(rect, stepover, sample, alongX, surface, footprint, 0);
    }

    /** Lines sampled through a height function, with no coverage test. */
    public static List<List<Vec3>> lines(Rect2 rect, double stepover, double sample, boolean alongX,
                                         ToDoubleFunction<Vec2> zAt) {
        return lines(rect, stepover, sample, alongX, null, zAt);
    }

    /** Lines sampled through a height function, the scan lines computed in parallel; points the
     *  {@code covers} test rejects are dropped (a null test keeps all). */
    public static List<List<Vec3>> lines(Rect2 rect, double stepover, double sample, boolean alongX,
                                         Predicate<Vec2> covers,
                                         ToDoubleFunction<Vec2> zAt) {
        double across = alongX ? rect.height() : rect.width();
        int count = Math.max(1, (int) Math.ceil(across / stepover) + 1);
        double step = count > 1 ? across / (count - 1) : 0;
        double length = alongX ? rect.width() : rect.height();
        int n = Math.max(2, (int) Math.ceil(length / sample) + 1);
        // Each line is filled in its own slot, so the order is preserved; a cancelled generation leaves
        // the remaining lines empty.
        List<List<Vec3>> out = new ArrayList<>(Collections.nCopies(count, (List<Vec3>) null));
        GenerationContext ctx = GenerationContext.current();
        IntStream.range(0, count).parallel().forEach(li -> {
            // A cancelled line is stored as an empty list, not left null, so keepCovered can
            // iterate over it.
            if (ctx.isCancelled()) { out.set(li, new ArrayList<>()); return; }
            double c = (alongX ? rect.minY() : rect.minX()) + li * step;
            List<Vec3> pts = new ArrayList<>(n);
            for (int k = 0; k < n; k++) {
                double t = (alongX ? rect.minX() : rect.minY()) + length * k / (n - 1);
                Vec2 p = alongX ? new Vec2(t, c) : new Vec2(c, t);
                pts.add(new Vec3(p, zAt.applyAsDouble(p)));
            }
            if (li % 2 == 1) Collections.reverse(pts); // Boustrophedon
            out.set(li, pts);
        });
        return keepCovered(out, covers);
    }

    /** Ramer–Douglas–Peucker simplification: drops points of a dense stroke that lie within
     *  {@code tolerance} of the kept path. Endpoints are always kept. */
    public static List<Vec3> simplify(List<Vec3> pts, double tolerance) {
        if (pts.size() <= 2) return pts;
        boolean[] keep = new boolean[pts.size()];
        keep[0] = true;
        keep[pts.size() - 1] = true;
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[]{0, pts.size() - 1});
        while (!stack.isEmpty()) {
            int[] ab = stack.pop();
            int a = ab[0], b = ab[1];
            // Spans with no interior point need no test.
            if (b <= a + 1) continue;
            Vec3 p = pts.get(a), q = pts.get(b);
            double dx = q.x() - p.x(), dy = q.y() - p.y(), dz = q.z() - p.z();
            double len2 = dx * dx + dy * dy + dz * dz;
            double worst = 0;
            int idx = a;
            for (int i = a + 1; i < b; i++) {
                Vec3 pi = pts.get(i);
                double vx = pi.x() - p.x(), vy = pi.y() - p.y(), vz = pi.z() - p.z();
                // The projection is clamped to the segment, so the distance is measured to the
                // chord's nearest end when the point lies past it. A zero-length chord measures
                // from its start point.
                double t = len2 > 0 ? Math.max(0, Math.min(1, (vx * dx + vy * dy + vz * dz) / len2)) : 0;
                double ex = vx - dx * t, ey = vy - dy * t, ez = vz - dz * t;
                double dist = ex * ex + ey * ey + ez * ez;
                if (dist > worst) {
                    worst = dist;
                    idx = i;
                }
            }
            // Squared distances are compared, which avoids a square root per point.
            if (worst > tolerance * tolerance) {
                keep[idx] = true;
                stack.push(new int[]{a, idx});
                stack.push(new int[]{idx, b});
            }
        }
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) if (keep[i]) out.add(pts.get(i));
        return out;
    }

    /** Links to the next run's entry. A short hop feeds flat at the highest clearance height sampled along
     *  the line between the two entries, then plunges into the cut; otherwise the builder's plunge move
     *  is used. */
    public static void link(MoveBuilder b, Vec3 to, double maxDistance, ToDoubleFunction<Vec2> clearZ) {
        link(b, to, maxDistance, null, null, null, p -> clearZ.applyAsDouble(p));
    }

    /** As {@link #link(MoveBuilder, Vec3, double, ToDoubleFunction)}, with the connector sampled at most
     *  {@code step} apart and the plunge parameters {@code airAbove} and {@code hopWithin}.
     *  {@code clearZ} may return {@code null}, which forces the plunge. */
    public static void link(MoveBuilder b, Vec3 to, double maxDistance, Double step, Double airAbove,
                            Double hopWithin, Function<Vec2, Double> clearZ) {
        link(b, to, maxDistance, step, () -> airAbove, hopWithin, List.of(), clearZ);
    }

    /** As the fixed-lift overload, but {@code airAbove} is read only when a plunge is made, and a hop whose
     *  straight line crosses the {@code boundary} loops always plunges. */
    public static void link(MoveBuilder b, Vec3 to, double maxDistance, Double step, Supplier<Double> airAbove,
                            Double hopWithin, List<List<Vec2>> boundary, Function<Vec2, Double> clearZ) {
        Vec3 from = b.pos;
        double d = from.xy().distance(to.xy());
        // Flat traverse only when there are moves already, the tool is below the safe height, the hop is
        // short, and the straight line between the entries does not cross the boundary.
        if (b.moves.isEmpty() || !(from.z() < b.safeZ - 1e-9) || !(d <= maxDistance)
                || crosses(from.xy(), to.xy(), boundary)) {
            b.plunge(to.xy(), to.z(), airAbove.get(), hopWithin);
            return;
        }
        // The traverse height starts at the higher of the two entry heights and is raised to every
        // sampled clearance along the hop.
        double top = ReliefSurface.swiftMax(from.z(), to.z());
        // At least 8 intervals (9 samples) are taken even for a short hop; with a step, a 10 mm
        // hop at step 0.5 gives 20 intervals. The 1e-6 floor keeps a zero step from dividing by
        // zero.
        int n = Math.max(8, step != null ? (int) Math.ceil(d / Math.max(step, 1e-6)) : 8);
        for (int i = 0; i <= n; i++) {
            Double z = clearZ.apply(from.xy().lerp(to.xy(), i / (double) n));
            // A null clearance means the height at that sample is unknown, so the flat traverse is
            // abandoned for a plunge.
            if (z == null) {
                b.plunge(to.xy(), to.z(), airAbove.get(), hopWithin);
                return;
            }
            top = ReliefSurface.swiftMax(top, z);
        }
        // The climb is emitted only when the traverse is higher than the current position, so a
        // hop already at the top needs no vertical move.
        if (top > from.z() + 1e-9) b.feed(new Vec3(from.xy(), top)); // Climb clear at the entry
        b.feed(new Vec3(to.xy(), top));
        // No plunge is emitted when the entry is already at the traverse height.
        if (to.z() < top - 1e-9) b.emit(MoveKind.plunge, to);        // Enter the cut from above
    }

    /** Whether the segment {@code a→b} crosses or touches any edge of the boundary loops; collinear edges
     *  count only where they overlap the segment's box. */
    static boolean crosses(Vec2 a, Vec2 b, List<List<Vec2>> loops) {
        if (loops.isEmpty()) return false;
        double minX = Math.min(a.x(), b.x()), minY = Math.min(a.y(), b.y());
        double maxX = Math.max(a.x(), b.x()), maxY = Math.max(a.y(), b.y());
        for (List<Vec2> loop : loops) {
            // Loops with fewer than two points have no edge and are ignored.
            if (loop.size() < 2) continue;
            for (int i = 0; i < loop.size(); i++) {
                Vec2 c = loop.get(i), e = loop.get((i + 1) % loop.size());
                // Edges whose box misses the segment's box by more than 1e-9 are skipped before
                // the cross products.
                if (Math.max(c.x(), e.x()) < minX - 1e-9 || Math.min(c.x(), e.x()) > maxX + 1e-9) continue;
                if (Math.max(c.y(), e.y()) < minY - 1e-9 || Math.min(c.y(), e.y()) > maxY + 1e-9) continue;
                double d1 = cross(c, e, a), d2 = cross(c, e, b), d3 = cross(a, b, c), d4 = cross(a, b, e);
                // This is the standard test with the cross products: each segment's ends lie on
                // opposite sides of the other's line, with near-zero values counting as touching.
                // When both ends of the segment lie on the edge's line, the edge counts only if it
                // overlaps the segment's box within 1e-9.
                if (((d1 > 0) != (d2 > 0) || Math.abs(d1) < 1e-12 || Math.abs(d2) < 1e-12)
                        && ((d3 > 0) != (d4 > 0) || Math.abs(d3) < 1e-12 || Math.abs(d4) < 1e-12)
                        && !(Math.abs(d1) < 1e-12 && Math.abs(d2) < 1e-12
                        && (Math.max(c.x(), e.x()) + 1e-9 < minX || Math.min(c.x(), e.x()) - 1e-9 > maxX
                        || Math.max(c.y(), e.y()) + 1e-9 < minY || Math.min(c.y(), e.y()) - 1e-9 > maxY)))
                    return true;
            }
        }
        return false;
    }

    private static double cross(Vec2 o, Vec2 p, Vec2 q) {
        return (p.x() - o.x()) * (q.y() - o.y()) - (p.y() - o.y()) * (q.x() - o.x());
    }

    /** Distance from {@code p} to the nearest edge of the loops; infinite when there is no edge. */
    static double distanceToLoops(Vec2 p, List<List<Vec2>> loops) {
        double best = Double.POSITIVE_INFINITY;
        for (List<Vec2> loop : loops) {
            if (loop.size() < 2) continue;
            for (int i = 0; i < loop.size(); i++) {
                Vec2 a = loop.get(i), c = loop.get((i + 1) % loop.size());
                Vec2 ab = c.minus(a);
                double len2 = ab.lengthSquared();
                // A degenerate edge, where both points coincide, measures the distance to that
                // point.
                double t = len2 > 0
                        ? Math.max(0, Math.min(1, ((p.x() - a.x()) * ab.x() + (p.y() - a.y()) * ab.y()) / len2)) : 0;
                best = Math.min(best, p.distance(a.plus(ab.times(t))));
            }
        }
        return best;
    }

    /** A nearest-neighbour chain of the non-empty runs starting from {@code from}: each next run is the one
     *  with the closest unvisited end, found by searching a grid of run ends ring by ring outward from the
     *  tool. A run entered at its last point is reversed. */
    static List<List<Vec3>> chained(List<List<Vec3>> all, Vec2 from) {
        List<List<Vec3>> runs = new ArrayList<>(all.size());
        for (List<Vec3> r : all) if (!r.isEmpty()) runs.add(r);
        // With zero or one run the order is fixed; the start point plays no part.
        if (runs.size() <= 1) return runs;
        Vec3 first = runs.get(0).get(0), last = runs.get(runs.size() - 1).get(runs.get(runs.size() - 1).size() - 1);
        // The grid cell is sized from the Manhattan distance between the first run's start and the
        // last run's end, spread over the square root of the run count, with floors of 1 and 0.5
        // mm. For example, a span of 200 mm over 100 runs gives 20 mm cells.
        double span = ReliefSurface.swiftMax(1, Math.abs(first.x() - last.x()) + Math.abs(first.y() - last.y()));
        double cell = ReliefSurface.swiftMax(0.5, span / Math.sqrt(runs.size()));
        // Each entry encodes one run end as 2 * run + end, so e / 2 is the run index and e % 2 is
        // 0 for its first point and 1 for its last.
        HashMap<Key, List<Integer>> grid = new HashMap<>();           // Encoded endpoint: 2 * run + end.
        for (int i = 0; i < runs.size(); i++) {
            List<Vec3> r = runs.get(i);
            // Both ends of every run are indexed, so a run may be entered from either end.
            grid.computeIfAbsent(key(r.get(0).xy(), cell), k -> new ArrayList<>()).add(i * 2);
            grid.computeIfAbsent(key(r.get(r.size() - 1).xy(), cell), k -> new ArrayList<>()).add(i * 2 + 1);
        }
        boolean[] used = new boolean[runs.size()];
        List<List<Vec3>> out = new ArrayList<>(runs.size());
        Vec2 at = from;
        for (int step = 0; step < runs.size(); step++) {
            int bestEnd = -1;
            double bestD = 0;
            // Expand grid rings outward until the best end found is within the searched radius,
            // giving up after 100000 rings.
            Key c = key(at, cell);
            int ring = 0;
            do {
                for (int dy = -ring; dy <= ring; dy++)
                    for (int dx = -ring; dx <= ring; dx++) {
                        if (Math.max(Math.abs(dx), Math.abs(dy)) != ring) continue;
                        List<Integer> ends = grid.get(new Key(c.x() + dx, c.y() + dy));
                        if (ends == null) continue;
                        for (int e : ends) {
                            if (used[e / 2]) continue;
                            List<Vec3> r = runs.get(e / 2);
                            Vec2 p = e % 2 == 0 ? r.get(0).xy() : r.get(r.size() - 1).xy();
                            double d = p.distance(at);
                            if (bestEnd < 0 || d < bestD) {
                                bestEnd = e;
                                bestD = d;
                            }
                        }
                    }
            } while ((bestEnd < 0 || !(bestD <= ring * cell)) && ++ring <= 100000);
            if (bestEnd < 0) break;
            used[bestEnd / 2] = true;
            List<Vec3> r = runs.get(bestEnd / 2);
            List<Vec3> run = r;
            // Only runs entered at their last point are copied before reversing; the caller's list
            // is never reversed in place.
            if (bestEnd % 2 != 0) {
                run = new ArrayList<>(r);
                Collections.reverse(run);
            }
            out.add(run);
            // The next search starts from the exit of the run just added.
            at = run.get(run.size() - 1).xy();
        }
        return out;
    }

    private static Key key(Vec2 p, double cell) {
        return new Key((int) Math.floor(p.x() / cell), (int) Math.floor(p.y() / cell));
    }

    private record Key(int x, int y) {}

    /** A closed range from {@code lo} to {@code hi}. */
    static ClosedRange range(double lo, double hi) {
        return new ClosedRange(lo, hi);
    }
}
