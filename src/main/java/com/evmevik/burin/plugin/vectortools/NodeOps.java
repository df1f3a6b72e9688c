package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Node-level editing operations: delete, insert, subdivide, round, and split.
 *
 * <p>The geometry work is done by {@code PathCurve}; this class adapts its
 * results to {@code VectorPath} values.
 */
public final class NodeOps {

    private NodeOps() {}

    /** Nearest point on a path's underlying curve to some reference point. */
    public record NearestSegment(int segment, Vec2 point, double distance) {}

    /** A path with one node inserted, plus that node's index. */
    public record Inserted(VectorPath path, int index) {}

    /**
     * {@code path} with the given node indices removed, or {@code null} when the
     * outline can't be reduced that way.
     */
    public static VectorPath deleting(Collection<Integer> indices, VectorPath path) {
        PathCurve c = path.outline().deleting(indices, path.closed());
        return c == null ? null : path.withOutline(c, path.closed());
    }

    /** The point on {@code path}'s underlying curve nearest {@code point}. */
    public static NearestSegment nearestSegment(VectorPath path, Vec2 point) {
        PathCurve.Nearest n = path.outline().nearest(point);
        return n == null ? null : new NearestSegment(n.segment(), n.point(), n.distance());
    }

    /**
     * {@code path} with a node inserted on the underlying segment {@code segment},
     * at the point of that segment nearest {@code point}. Out-of-range segments
     * leave the path unchanged.
     */
    public static Inserted inserting(Vec2 point, int segment, VectorPath path) {
        PathCurve c = path.outline();
        // The returned index is the unchanged segment number, not the index of a new node.
        if (segment < 0 || segment >= c.segments.size()) return new Inserted(path, segment);
        double t = c.segments.get(segment).nearestParameter(c.segmentStart(segment), point);
        // Keep the new node strictly inside the segment.
        t = Math.min(Math.max(t, 1e-6), 0.999999);
        c.split(segment, t);
        return new Inserted(path.withOutline(c, path.closed()), segment + 1);
    }

    /** {@code path} with a node added on each of the given underlying {@code segments}. */
    public static VectorPath subdividing(Collection<Integer> segments, VectorPath path) {
        PathCurve c = path.outline();
        // Descending so earlier indices stay valid as the count grows.
        for (int i : sortedDescending(segments)) {
            // Indices out of range are skipped silently.
            if (i >= 0 && i < c.segments.size()) c.split(i, 0.5);
        }
        return path.withOutline(c, path.closed());
    }

    /**
     * {@code path} with the given nodes corner-rounded by {@code fraction}. Nodes
     * that can't be rounded are skipped, and the result is cleaned.
     */
    public static VectorPath rounding(Collection<Integer> indices, VectorPath path, double fraction) {
        PathCurve c = path.outline();
        // Descending, so an applied round never disturbs the indices below it.
        for (int k : sortedDescending(indices)) {
            // Rounding a node that cannot be rounded returns null, and that node is left as it
            // was.
            PathCurve r = c.rounding(k, path.closed(), fraction);
            if (r != null) c = r;
        }
        return path.withOutline(c, path.closed()).cleaned();
    }

    public static VectorPath rounding(Collection<Integer> indices, VectorPath path) {
        return rounding(indices, path, 0.35);
    }

    /**
     * Split a path into two paths at knot {@code index}. For a closed path the
     * loop is rotated to start at the cut, staying a single (now open) path.
     * Returns {@code [path]} unchanged when the index is out of range or an
     * endpoint of an open path.
     */
    public static List<VectorPath> breaking(int index, VectorPath path) {
        PathCurve c = path.outline();
        int n = c.knotCount(path.closed());
        // A closed path has as many knots as segments, so every index is valid to cut at.
        if (index < 0 || index >= n) return List.of(path);

        if (path.closed()) {
            List<PathSegment> segs = new ArrayList<>(c.segments.subList(index, c.segments.size()));
            // Rotates the segment list so the cut knot becomes the start; the id stays the same.
            segs.addAll(c.segments.subList(0, index));
            return List.of(path.withOutline(new PathCurve(c.knot(index), segs), false));
        }

        // Cutting at the first or last knot of an open path would leave an empty piece.
        if (index <= 0 || index >= n - 1) return List.of(path);
        VectorPath first = path.withOutline(new PathCurve(c.start, c.segments.subList(0, index)), false);
        VectorPath second = path.withOutline(new PathCurve(c.knot(index),
                c.segments.subList(index, c.segments.size())), false);
        // The first piece keeps the original id, and the second gets a fresh one so ids stay
        // unique.
        second.id = UUID.randomUUID();
        return List.of(first, second);
    }

    /**
     * Delete one underlying segment. An open path splits into up to two paths; a
     * closed path opens at that segment, and vanishes when it was its only segment.
     */
    public static List<VectorPath> deletingSegment(int segment, VectorPath path) {
        PathCurve c = path.outline();
        if (segment < 0 || segment >= c.segments.size()) return List.of(path);

        if (path.closed()) {
            int n = c.segments.size();
            int next = (segment + 1) % n;
            List<PathSegment> segs = new ArrayList<>(c.segments.subList(segment + 1, n));
            segs.addAll(c.segments.subList(0, segment));
            // A closed path with a single segment has nothing left once it is removed.
            if (segs.isEmpty()) return List.of();
            return List.of(path.withOutline(new PathCurve(c.knot(next), segs), false));
        }

        List<VectorPath> pieces = new ArrayList<>();
        if (segment > 0) {
            pieces.add(path.withOutline(new PathCurve(c.start,
                    new ArrayList<>(c.segments.subList(0, segment))), false));
        }
        if (segment + 1 < c.segments.size()) {
            VectorPath second = path.withOutline(new PathCurve(c.knot(segment + 1),
                    new ArrayList<>(c.segments.subList(segment + 1, c.segments.size()))), false);
            // The id goes to the first piece that survives; only a second piece gets a new one.
            if (!pieces.isEmpty()) second.id = UUID.randomUUID();
            pieces.add(second);
        }
        return pieces;
    }

    /**
     * The single segment whose ends the two selected node indices are, or
     * {@code null} when they aren't a pair. On a closed path the first and last
     * node indices name the closing segment.
     */
    public static Integer segment(int between, int and, VectorPath in) {
        int n = in.outline().knotCount(in.closed());
        int lo = Math.min(between, and), hi = Math.max(between, and);
        if (hi == lo + 1) return lo;
        // Requires more than two knots, since with two the pair is already caught as adjacent.
        if (in.closed() && lo == 0 && hi == n - 1 && n > 2) return n - 1;
        return null;
    }

    /**
     * {@code path} with its closure toggled. Closing adds a line back to the
     * start and cleans the result; opening removes the last segment. Null when a
     * closed path has no segments, or an open path has fewer than three nodes
     * and no curves.
     */
    public static VectorPath togglingClosed(VectorPath path) {
        PathCurve c = path.outline();
        if (path.closed()) {
            if (c.segments.isEmpty()) return null;
            // Drop the closing segment.
            c.segments.remove(c.segments.size() - 1);
            return path.withOutline(c, false);
        }
        // Two straight knots would close into a zero-area back-and-forth; curves can still enclose
        // area.
        if (c.knotCount(false) < 3 && !c.hasCurves()) return null;
        c.segments.add(PathSegment.line(c.start));
        return path.withOutline(c, true).cleaned();
    }

    static List<Integer> sortedDescending(Collection<Integer> s) {
        // The TreeSet removes duplicate indices, so no node is split or rounded twice.
        List<Integer> l = new ArrayList<>(new TreeSet<>(s));
        Collections.reverse(l);
        return l;
    }
}
