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
import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;

/**
 * A parallel raster: straight passes along one axis, one stepover apart, with every second pass
 * reversed so the rows run back and forth.
 *
 * <p>Passes can be cut to a boundary or to the region a surface covers, simplified, chained
 * nearest end to nearest end through a hash grid, and linked either by a feed across the surface
 * (when the tool is below safe height and the gap is short) or by a plunge.
 */
public final class ReliefRaster {

    private ReliefRaster() {}

    public static final double allowanceDefault = 0.5;

    public static final double shortHop = 10;

    /** Direction of the passes. Along the grain usually leaves the smoothest finish. */
    public static final ParameterDescriptor directionParameter = ParameterDescriptor.choice(
            "rasterDirection", "Raster direction", List.of(
                    new ParameterDescriptor.Choice("x", "Along X"),
                    new ParameterDescriptor.Choice("y", "Along Y")),
            "x", "The direction of the passes. Along the grain usually leaves the smoothest finish.",
            "3D");

    /**
     * Cuts every line to the parts that lie inside the boundary. Outlines may be nested loops, so
     * a point counts as inside when an odd number of loops contain it.
     */
    static List<List<Vec3>> clip(List<List<Vec3>> lines, List<List<Vec2>> boundary) {
        // An empty boundary means no clipping, and the same list instance is returned.
        if (boundary.isEmpty()) {
            return lines;
        }
        List<Rect2> boxes = new ArrayList<>();
        for (List<Vec2> loop : boundary) {
            boxes.add(Geometry.bounds(loop));
        }
        List<List<Vec3>> out = new ArrayList<>();
        for (List<Vec3> line : lines) {
            List<Vec3> run = new ArrayList<>();
            for (Vec3 p : line) {
                Vec2 q = p.xy();
                int n = 0;
                for (int i = 0; i < boundary.size(); i++) {
                    // The bounding-box test is a cheap reject before the full polygon test. It
                    // does not change the result.
                    if (boxes.get(i).contains(q) && Geometry.contains(boundary.get(i), q)) {
                        n++;
                    }
                }
                // Even-odd rule: a point inside a hole nested in an outer loop is counted twice
                // and so falls outside.
                if (n % 2 == 1) {
                    run.add(p);
                    continue;
                }
                // A point outside ends the current run, so one pass may split into several pieces.
                // Runs are never empty.
                if (!run.isEmpty()) {
                    out.add(run);
                    run = new ArrayList<>();
                }
            }
            if (!run.isEmpty()) {
                out.add(run);
            }
        }
        return out;
    }

    /** Unflipped pass positions, rows × samples. */
    record SamplePoints(List<Vec2> points, int perLine, int count) {}

    static SamplePoints samplePoints(Rect2 rect, double stepover, double sample, boolean alongX) {
        double across = alongX ? rect.height() : rect.width();
        // The +1 puts a row on both edges of the rectangle. The spacing is then shrunk to fit,
        // never enlarged. Example: height 10 with stepover 3 gives ceil(3.33) + 1 = 5 rows, spaced
        // 2.5 apart.
        int count = Math.max(1, (int) Math.ceil(across / stepover) + 1);
        // With a single row (zero height) every pass sits on the minimum edge.
        double step = count > 1 ? across / (count - 1) : 0;

        // The samples along a pass are fixed by the sample spacing, not by the stepover.
        double length = alongX ? rect.width() : rect.height();
        // At least two samples, so each pass reaches both ends of the rectangle. Example: width 10
        // with sample 4 gives 4 points spaced 3.33 apart.
        int n = Math.max(2, (int) Math.ceil(length / sample) + 1);

        // Points are stored row by row, with row li occupying indices li * n to li * n + n - 1.
        // lines() relies on this layout to pair them with the heights.
        List<Vec2> pts = new ArrayList<>(count * n);
        for (int li = 0; li < count; li++) {
            double c = (alongX ? rect.minY() : rect.minX()) + li * step;
            for (int k = 0; k < n; k++) {
                double t = (alongX ? rect.minX() : rect.minY()) + length * k / (n - 1);
                pts.add(alongX ? new Vec2(t, c) : new Vec2(c, t));
            }
        }
        return new SamplePoints(pts, n, count);
    }

    /**
     * The finish pass against a recorded surface. Every height is {@link ReliefSurface#toolZ} for
     * the given footprint and offset, and every second row is reversed.
     */
    public static List<List<Vec3>> lines(Rect2 rect, double stepover, double sample, boolean alongX,
                                         ReliefSurface surface, ReliefSurface.Footprint footprint,
                                         double offset) {
        SamplePoints sp = samplePoints(rect, stepover, sample, alongX);
        List<Vec2> pts = sp.points();
        int n = sp.perLine();
        int count = sp.count();

        // Heights come back in the same order as pts, one per point.
        double[] zs = surface.toolZ(pts, footprint, offset);
        List<List<Vec3>> out = new ArrayList<>(count);
        for (int li = 0; li < count; li++) {
            List<Vec3> line = new ArrayList<>(n);
            for (int k = 0; k < n; k++) {
                int i = li * n + k;
                line.add(new Vec3(pts.get(i), zs[i]));
            }
            // Reversal happens after the heights are attached, so each point keeps its own height.
            // The alternation follows row index, and masking may later split rows.
            if (li % 2 == 1) {
                Collections.reverse(line);
            }
            out.add(line);
        }
        // A surface that recorded a mask drops the samples it does not cover.
        return surface.hasMask() ? keepCovered(out, surface::covers) : out;
    }

    /** Splits the lines into runs of covered points; a null predicate keeps everything. */
    static List<List<Vec3>> keepCovered(List<List<Vec3>> lines, java.util.function.Predicate<Vec2> covers) {
        if (covers == null) return lines;
        List<List<Vec3>> out = new ArrayList<>();
        for (List<Vec3> line : lines) {
            List<Vec3> run = new ArrayList<>();
            for (Vec3 p : line) {
                if (covers.test(p.xy())) {
                    run.add(p);
                } else if (!run.isEmpty()) {
                    out.add(run);
                    run = new ArrayList<>();
                }
            }
            if (!run.isEmpty()) out.add(run);
        }
        return out;
    }

    /** The finish pass against a recorded surface, with no offset. */
    public static List<List<Vec3>> lines(Rect2 rect, double stepover, double sample, boolean alongX,
                                         ReliefSurface surface,
                                         ReliefSurface.Footprint footprint) {
        return lines(rect, stepover, sample, alongX, surface, footprint, 0);
    }

    /** A raster over a height function, with no coverage predicate. */
    public static List<List<Vec3>> lines(Rect2 rect, double stepover, double sample, boolean alongX,
                                         ToDoubleFunction<Vec2> zAt) {
        return lines(rect, stepover, sample, alongX, null, zAt);
    }

    /**
     * A raster over a height function, rows sampled in parallel, kept only where {@code covers}
     * holds (everywhere when it is null). A cancelled generation leaves the remaining rows empty.
     */
    public static List<List<Vec3>> lines(Rect2 rect, double stepover, double sample, boolean alongX,
                                         java.util.function.Predicate<Vec2> covers,
                                         ToDoubleFunction<Vec2> zAt) {
        double across = alongX ? rect.height() : rect.width();
        int count = Math.max(1, (int) Math.ceil(across / stepover) + 1);
        double step = count > 1 ? across / (count - 1) : 0;

        double length = alongX ? rect.width() : rect.height();
        int n = Math.max(2, (int) Math.ceil(length / sample) + 1);

        // Pre-sized with nulls so that parallel workers only set their own slot. The list size
        // never changes during the stream.
        List<List<Vec3>> out = new ArrayList<>(Collections.nCopies(count, (List<Vec3>) null));
        var ctx = com.evmevik.burin.core.compute.GenerationContext.current();
        IntStream.range(0, count).parallel().forEach(li -> {
            // Cancellation is checked once per row, and a row already being sampled is finished.
            // Returning empty rows keeps the list free of nulls for keepCovered.
            if (ctx.isCancelled()) {
                out.set(li, new ArrayList<>());
                return;
            }
            double c = (alongX ? rect.minY() : rect.minX()) + li * step;
            List<Vec3> pts = new ArrayList<>(n);
            for (int k = 0; k < n; k++) {
                double t = (alongX ? rect.minX() : rect.minY()) + length * k / (n - 1);
                Vec2 p = alongX ? new Vec2(t, c) : new Vec2(c, t);
                pts.add(new Vec3(p, zAt.applyAsDouble(p)));
            }
            if (li % 2 == 1) {
                Collections.reverse(pts);
            }
            out.set(li, pts);
        });
        return keepCovered(out, covers);
    }

    /**
     * Drop the points that lie on the line between their kept neighbours (Ramer–Douglas–Peucker,
     * 3D), so tolerance is in the part's own units.
     */
    public static List<Vec3> simplify(List<Vec3> pts, double tolerance) {
        // Lists of two or fewer points are returned as the same instance, not copied.
        if (pts.size() <= 2) return pts;
        boolean[] keep = new boolean[pts.size()];
        keep[0] = true;
        keep[pts.size() - 1] = true;
        ArrayDeque<int[]> stack = new ArrayDeque<>();
        stack.push(new int[] {0, pts.size() - 1});
        while (!stack.isEmpty()) {
            int[] ab = stack.pop();
            int a = ab[0], b = ab[1];
            // Adjacent indices have no interior point to test.
            if (b <= a + 1) continue;
            Vec3 p = pts.get(a), q = pts.get(b);
            double dx = q.x() - p.x(), dy = q.y() - p.y(), dz = q.z() - p.z();
            double len2 = dx * dx + dy * dy + dz * dz;
            double worst = 0;
            int idx = a;
            for (int i = a + 1; i < b; i++) {
                Vec3 pi = pts.get(i);
                double vx = pi.x() - p.x(), vy = pi.y() - p.y(), vz = pi.z() - p.z();
                // The projection is clamped to the segment, so distance is measured to the nearer
                // endpoint beyond either end. When the endpoints coincide, it is measured to the
                // first endpoint.
                double t = len2 > 0 ? Math.max(0, Math.min(1, (vx * dx + vy * dy + vz * dz) / len2)) : 0;
                double ex = vx - dx * t, ey = vy - dy * t, ez = vz - dz * t;
                double dist = ex * ex + ey * ey + ez * ez;
                if (dist > worst) { worst = dist; idx = i; }
            }
            // Squared distances are compared to avoid a square root. A tolerance of 0 keeps every
            // point that is off the line.
            if (worst > tolerance * tolerance) {
                keep[idx] = true;
                stack.push(new int[] {a, idx});
                stack.push(new int[] {idx, b});
            }
        }
        List<Vec3> out = new ArrayList<>();
        for (int i = 0; i < pts.size(); i++) if (keep[i]) out.add(pts.get(i));
        return out;
    }

    /**
     * Links to {@code to} by feeding across the surface when the gap is short, otherwise by a
     * plunge.
     *
     * @param maxDistance longest XY gap a feed is allowed to cross
     * @param clearZ      clear flyover height at a point
     */
    public static void link(MoveBuilder b, Vec3 to, double maxDistance,
                            ToDoubleFunction<Vec2> clearZ) {
        link(b, to, maxDistance, null, null, null, p -> clearZ.applyAsDouble(p));
    }

    /**
     * The full link. When moves exist, the tool is below safe height and the XY gap is at most
     * {@code maxDistance}, the gap is scanned and crossed by feeding at the highest clear height
     * found; otherwise, or when {@code clearZ} has no answer somewhere on the gap, the builder
     * plunges.
     *
     * @param maxDistance longest XY gap a feed is allowed to cross
     * @param step        how far the gap may be walked at a time, or null for eight steps
     * @param airAbove    passed on to {@link MoveBuilder#plunge}
     * @param hopWithin   passed on to {@link MoveBuilder#plunge}
     * @param clearZ      clear flyover height at a point, or null where there is none
     */
    public static void link(MoveBuilder b, Vec3 to, double maxDistance, Double step,
                            Double airAbove, Double hopWithin,
                            java.util.function.Function<Vec2, Double> clearZ) {
        Vec3 from = b.pos;
        double d = from.xy().distance(to.xy());
        // Falls back to a plunge when there are no moves yet, when the tool is not below safe
        // height, or when the XY gap is longer than maxDistance. The negated comparisons also send
        // a NaN height or distance to the plunge.
        if (b.moves.isEmpty() || !(from.z() < b.safeZ - 1e-9) || !(d <= maxDistance)) {
            b.plunge(to.xy(), to.z(), airAbove, hopWithin);
            return;
        }
        // The highest clear height along the straight XY path between the two points.
        double top = ReliefSurface.swiftMax(from.z(), to.z());
        // At least eight steps are always taken. A small step only adds more, for example a gap of
        // 5 with step 0.5 gives 10 steps. The 1e-6 floor keeps a zero or negative step from
        // dividing by zero.
        int n = Math.max(8, step != null
                ? (int) Math.ceil(d / Math.max(step, 1e-6)) : 8);
        // The loop runs to i == n inclusive so both gap ends are sampled, giving n + 1 points.
        for (int i = 0; i <= n; i++) {
            // A single null anywhere on the gap abandons the feed, so a partial crossing is never
            // emitted.
            Double z = clearZ.apply(from.xy().lerp(to.xy(), (double) i / n));
            if (z == null) {
                b.plunge(to.xy(), to.z(), airAbove, hopWithin);
                return;   // no clear height known here
            }
            top = ReliefSurface.swiftMax(top, z);
        }
        // Rise only when the flyover is above the current height by more than rounding.
        if (top > from.z() + 1e-9) b.feed(new Vec3(from.xy(), top));
        b.feed(new Vec3(to.xy(), top));
        // The tool only descends when the target lies below the flyover height. The drop is
        // emitted as a plunge move, not a feed.
        if (to.z() < top - 1e-9) {
            b.emit(MoveKind.plunge, to);
        }
    }

    private record Key(int x, int y) {
    }

    /**
     * Reorders the non-empty passes greedily, starting at {@code from} and always taking the pass
     * with the nearest unused end; a pass entered at its last point is reversed.
     */
    static List<List<Vec3>> chained(List<List<Vec3>> all, Vec2 from) {
        List<List<Vec3>> runs = new ArrayList<>(all.size());
        for (List<Vec3> r : all) if (!r.isEmpty()) runs.add(r);
        // With zero or one pass there is nothing to reorder, and the pass is never reversed.
        if (runs.size() <= 1) return runs;

        Vec3 first = runs.get(0).get(0);
        Vec3 last = runs.get(runs.size() - 1).get(runs.get(runs.size() - 1).size() - 1);
        // Estimated from the first start and the last end only. The floor of 1 keeps cell from
        // shrinking toward zero when these two coincide.
        double span = ReliefSurface.swiftMax(1.0,
                Math.abs(first.x() - last.x()) + Math.abs(first.y() - last.y()));
        // Expected neighbour distance if the pass ends were scattered uniformly over the raster.
        double cell = ReliefSurface.swiftMax(0.5, span / Math.sqrt(runs.size()));

        // Every pass end (even index = start, odd = end) in a coarse grid, searched outward ring
        // by ring from the current position.
        HashMap<Key, List<Integer>> grid = new HashMap<>();
        for (int i = 0; i < runs.size(); i++) {
            List<Vec3> r = runs.get(i);
            grid.computeIfAbsent(key(r.get(0).xy(), cell), k -> new ArrayList<>()).add(i * 2);
            grid.computeIfAbsent(key(r.get(r.size() - 1).xy(), cell), k -> new ArrayList<>()).add(i * 2 + 1);
        }
        boolean[] used = new boolean[runs.size()];
        List<List<Vec3>> out = new ArrayList<>(runs.size());
        Vec2 at = from;
        for (int step = 0; step < runs.size(); step++) {
            int bestEnd = -1;
            double bestD = 0;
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
                                bestD = d;
                                bestEnd = e;
                            }
                        }
                    }
                // A hit is taken once it is within the distance the searched rings cover.
                if (bestEnd >= 0 && bestD <= ring * cell) break;
            } while (++ring <= 100_000);
            // Can only stop early if every remaining end lies beyond 100,000 rings. Passes left
            // unvisited are then dropped from the result.
            if (bestEnd < 0) break;   // nothing found within the ring limit
            used[bestEnd / 2] = true;
            List<Vec3> r = runs.get(bestEnd / 2);
            List<Vec3> run = r;
            // An odd index means the pass was reached at its last point. The copy is reversed so
            // the list held in runs is left as it was.
            if (bestEnd % 2 != 0) {
                run = new ArrayList<>(r);
                Collections.reverse(run);
            }
            out.add(run);
            // The next search starts from where this pass ends, after any reversal.
            at = run.get(run.size() - 1).xy();
        }
        return out;
    }

    private static Key key(Vec2 p, double cell) {
        // The floor puts negative coordinates in their own cells. A plain cast would truncate
        // toward zero and merge cell -1 into cell 0.
        return new Key((int) Math.floor(p.x() / cell), (int) Math.floor(p.y() / cell));
    }

    static ClosedRange range(double lo, double hi) {
        return new ClosedRange(lo, hi);
    }
}
