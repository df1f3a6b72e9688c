package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Boolean ("Pathfinder") operations on polygons (planar regions bounded by
 * loops of edges).
 *
 * The algorithm is a planar arrangement ("overlay"):
 *
 * 1. split every operand edge at every intersection it has with another edge
 *    (of the same operand too, which is how a self-overlapping polygon gets
 *    cleaned); collinear overlaps are split too;
 * 2. for every edge piece, sample the filling predicate just to the left and
 *    right to decide whether it borders the result;
 * 3. keep each bordering piece once, oriented with the result on its left;
 * 4. at every vertex, link the incoming piece to the outgoing piece with the
 *    smallest turn, tracing the result's boundary loops.
 *
 * The filling predicate is evaluated against the ORIGINAL inputs, which is what
 * makes non-commutative operations (difference, xor) correct.
 */
public final class PolygonClipper {
    private PolygonClipper() {}

    public enum Operation {
        /** Everything inside either shape. */
        union,
        /** Only the area inside both shapes. */
        intersection,
        /** The first shape minus the second. */
        difference,
        /** One of the two, but not where they overlap. */
        xor
    }

    public enum FillRule {
        /** Inside = crossed by an odd number of the operand's edges. */
        evenOdd,
        /** Inside = positive winding number. */
        positive
    }

    /**
     * Boolean operation on two loop sets under the even-odd fill rule.
     * An empty list means an empty result.
     */
    public static List<List<Vec2>> compute(List<List<Vec2>> a, List<List<Vec2>> b, Operation op) {
        return compute(a, b, op, FillRule.evenOdd);
    }

    /**
     * Boolean operation on two loop sets. The filling predicate is evaluated
     * against the ORIGINAL inputs, which is what makes the non-commutative
     * operations (difference, xor) correct.
     */
    public static List<List<Vec2>> compute(List<List<Vec2>> a, List<List<Vec2>> b,
                                           Operation op, FillRule rule) {
        // Each flag in f is whether the sample point lies inside that operand; f[0] is a, f[1] is
        // b.
        Predicate<boolean[]> filled = switch (op) {
            case union -> f -> f[0] || f[1];
            case intersection -> f -> f[0] && f[1];
            case difference -> f -> f[0] && !f[1];
            case xor -> f -> f[0] != f[1];
        };
        return overlay(List.of(a, b), rule, filled);
    }

    /**
     * Re-links a vector's loops into a clean, simple boundary under the given
     * fill rule: overlapping rings union, self-intersections collapse, duplicate
     * nodes coalesce. An empty list means the vector encloses no area.
     */
    public static List<List<Vec2>> clean(List<List<Vec2>> loops, FillRule rule) {
        return overlay(List.of(loops), rule, f -> f[0]);
    }

    /** Union of any number of loop sets in one pass. */
    public static List<List<Vec2>> union(List<List<List<Vec2>>> operands) {
        return overlay(operands, FillRule.evenOdd, f -> {
            for (boolean x : f) if (x) return true;
            return false;
        });
    }

    /** Intersection of any number of loop sets in one pass. */
    public static List<List<Vec2>> intersection(List<List<List<Vec2>>> operands) {
        // Without this guard an empty operand list would reach overlay, which returns empty
        // anyway; the early return just skips the work.
        if (operands.isEmpty()) return new ArrayList<>();
        return overlay(operands, FillRule.evenOdd, f -> {
            for (boolean x : f) if (!x) return false;
            return true;
        });
    }

    // ----- arrangement -----

    private static final class Edge {
        final Vec2 a, b;
        final int operand;
        List<Vec2> cuts = new ArrayList<>();
        Edge(Vec2 a, Vec2 b, int operand) { this.a = a; this.b = b; this.operand = operand; }
    }

    record Key(VKey a, VKey b) {}
    record VKey(long x, long y) {}
    private record Piece(Vec2 from, Vec2 to) {}

    /** Overlays any number of operands; {@code filled} sees one membership flag per operand. */
    static List<List<Vec2>> overlay(List<List<List<Vec2>>> operands, FillRule rule,
                                    Predicate<boolean[]> filled) {
        // Operand edges, in coordinate units. The node-merge tolerance scales
        // with the model's size.
        List<Edge> edges = new ArrayList<>();
        Rect2 bounds = Rect2.empty;
        for (int k = 0; k < operands.size(); k++) {
            for (List<Vec2> loop : operands.get(k)) {
                // Loops with fewer than three points enclose no area and add no edges; zero-length
                // edges from repeated points are skipped too.
                if (loop.size() < 3) continue;
                for (int i = 0; i < loop.size(); i++) {
                    Vec2 p = loop.get(i), q = loop.get((i + 1) % loop.size());
                    if (!p.equals(q)) {
                        edges.add(new Edge(p, q, k));
                        // Only edge start points are added, which covers every vertex because each
                        // loop closes back on itself.
                        bounds = bounds.including(p);
                    }
                }
            }
        }
        if (edges.isEmpty()) return new ArrayList<>();
        // The 1e-9 floor keeps the tolerances above zero when all points coincide. Example: a
        // 100×100 box has diag ≈ 141.4, so snap ≈ 1.4e-8.
        double diag = Math.max(1e-9, bounds.maxPoint().minus(bounds.minPoint()).length());
        // Merge tolerance: identifies nodes and drops degenerate pieces.
        double snap = diag * 1e-10;

        // Split every edge at its intersections with the rest of the input.
        splitAtIntersections(edges, diag * 1e-10);

        // Ray-cast/winding state per operand.
        List<BandIndex> indexes = new ArrayList<>();
        for (int k = 0; k < operands.size(); k++) {
            List<Vec2[]> es = new ArrayList<>();
            for (Edge e : edges) if (e.operand == k) es.add(new Vec2[]{e.a, e.b});
            indexes.add(new BandIndex(es, bounds));
        }
        Predicate<Vec2> inside = p -> {
            boolean[] f = new boolean[indexes.size()];
            for (int k = 0; k < f.length; k++) {
                BandIndex idx = indexes.get(k);
                // Even-odd uses the crossing count; the positive rule needs the
                // winding number.
                f[k] = rule == FillRule.evenOdd
                        ? idx.crossings(p) % 2 == 1
                        : idx.winding(p) > 0;
            }
            return filled.test(f);
        };

        // Keep the pieces whose two sides differ in the result, oriented with
        // the result on the left; duplicate directed pieces are kept once.
        List<Piece> pieces = new ArrayList<>();
        Set<Key> seen = new HashSet<>();
        for (Edge e : edges) {
            List<Vec2> pts = e.cuts;
            for (int i = 0; i < pts.size() - 1; i++) {
                Vec2 p = pts.get(i), q = pts.get(i + 1);
                Vec2 d = q.minus(p);
                double len = d.length();
                // Pieces no longer than snap would collapse to a single node key and give no
                // usable normal.
                if (len <= snap) continue;
                Vec2 n = new Vec2(-d.y(), d.x()).div(len);
                Vec2 m = p.plus(q).div(2);
                // Sample the result just off the piece, but not so far that a
                // thin intrusion slips between sample and piece.
                double off = Math.min(len * 0.25, diag * 1e-6);
                boolean left = inside.test(m.plus(n.times(off)));
                boolean right = inside.test(m.minus(n.times(off)));
                // Equal sides mean the piece lies inside or outside the result, not on its
                // boundary.
                if (left == right) continue;
                Piece piece = left ? new Piece(p, q) : new Piece(q, p);
                Key key = new Key(key(piece.from, snap), key(piece.to, snap));
                // Coincident input edges yield the same directed piece more than once; keeping one
                // stops the tracer from seeing parallel duplicates.
                if (seen.add(key)) pieces.add(piece);
            }
        }

        // Trace loops: at each node pick the outgoing piece with the smallest
        // turn from the incoming one.
        Map<VKey, List<Integer>> outgoing = new HashMap<>();
        for (int i = 0; i < pieces.size(); i++) {
            outgoing.computeIfAbsent(key(pieces.get(i).from, snap), x -> new ArrayList<>()).add(i);
        }
        boolean[] used = new boolean[pieces.size()];
        List<List<Vec2>> loops = new ArrayList<>();
        for (int start = 0; start < pieces.size(); start++) {
            if (used[start]) continue;
            List<Vec2> loop = new ArrayList<>();
            int cur = start;
            boolean closed = false;
            used[start] = true;
            while (true) {
                loop.add(pieces.get(cur).from);
                VKey endKey = key(pieces.get(cur).to, snap);
                Vec2 back = pieces.get(cur).from.minus(pieces.get(cur).to);
                double backAngle = DetMath.atan2(back.y(), back.x());
                int best = -1;
                double bestTurn = Double.POSITIVE_INFINITY;
                for (int j : outgoing.getOrDefault(endKey, List.of())) {
                    // The start piece is still allowed so the walk can close its loop.
                    if (used[j] && j != start) continue;
                    Vec2 d = pieces.get(j).to.minus(pieces.get(j).from);
                    // The turn is measured clockwise from the reversed incoming direction into (0,
                    // 2π], so the smallest value is the tightest turn and a straight reversal
                    // ranks last.
                    double turn = backAngle - DetMath.atan2(d.y(), d.x());
                    while (turn <= 1e-12) turn += Math.PI * 2; // a U-turn ranks last
                    while (turn > Math.PI * 2 + 1e-12) turn -= Math.PI * 2;
                    if (turn < bestTurn) { bestTurn = turn; best = j; }
                }
                // A dead end leaves closed false, and the partial walk is dropped.
                if (best < 0) break;
                if (best == start) { closed = true; break; }
                used[best] = true;
                cur = best;
            }
            if (closed) {
                List<Vec2> simplified = removeCollinear(loop, snap * 10);
                // Loops whose area is at most snap × diag are treated as slivers and dropped.
                if (simplified.size() >= 3 && Math.abs(Geometry.signedArea(simplified)) > snap * diag) {
                    loops.add(simplified);
                }
            }
        }
        return loops;
    }

    /** Splits all edges at mutual intersections, recording cut points per edge. */
    private static void splitAtIntersections(List<Edge> edges, double tol) {
        int n = edges.size();
        for (Edge e : edges) { e.cuts = new ArrayList<>(); e.cuts.add(e.a); e.cuts.add(e.b); }
        // Grid broad phase.
        Rect2 b = Rect2.empty;
        for (Edge e : edges) b = b.including(e.a).including(e.b);
        // About √n cells per axis. Indices run from 0 to cells inclusive because the max edge
        // lands exactly on cells, hence the stride of cells + 1.
        int cells = Math.max(1, (int) Math.sqrt(n));
        double cw = Math.max(b.width(), 1e-9) / cells, ch = Math.max(b.height(), 1e-9) / cells;
        Map<Integer, List<Integer>> grid = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            Edge e = edges.get(i);
            int x0 = (int) ((Math.min(e.a.x(), e.b.x()) - b.minX()) / cw);
            int x1 = (int) ((Math.max(e.a.x(), e.b.x()) - b.minX()) / cw);
            int y0 = (int) ((Math.min(e.a.y(), e.b.y()) - b.minY()) / ch);
            int y1 = (int) ((Math.max(e.a.y(), e.b.y()) - b.minY()) / ch);
            for (int x = Math.max(0, x0); x <= Math.min(cells, x1); x++) {
                for (int y = Math.max(0, y0); y <= Math.min(cells, y1); y++) {
                    grid.computeIfAbsent(y * (cells + 1) + x, k -> new ArrayList<>()).add(i);
                }
            }
        }
        Set<Long> tested = new HashSet<>();
        for (List<Integer> list : grid.values()) {
            if (list.size() <= 1) continue;
            for (int x = 0; x < list.size(); x++) for (int y = x + 1; y < list.size(); y++) {
                int i = Math.min(list.get(x), list.get(y)), j = Math.max(list.get(x), list.get(y));
                // Pairs that share several cells are tested only once; the key packs i in the high
                // 32 bits and j in the low bits.
                if (!tested.add((long) i << 32 | j)) continue;
                intersect(i, j, edges, tol);
            }
        }
        // Order each edge's cut points along the edge.
        for (Edge e : edges) {
            // Cuts are sorted by their parameter along a→b, so consecutive cuts bound the pieces.
            // The 1e-300 floor avoids dividing by zero.
            Vec2 a = e.a; Vec2 d = e.b.minus(a); double l2 = Math.max(d.lengthSquared(), 1e-300);
            e.cuts.sort((p, q) -> {
                double tp = p.minus(a).dot(d) / l2, tq = q.minus(a).dot(d) / l2;
                return tp < tq ? -1 : tq < tp ? 1 : 0;
            });
        }
    }

    private static void intersect(int i, int j, List<Edge> edges, double tol) {
        Edge ei = edges.get(i), ej = edges.get(j);
        Vec2 p = ei.a, r = ei.b.minus(p), q = ej.a, s = ej.b.minus(q);
        double rl = r.length(), sl = s.length();
        double rxs = r.cross(s);
        Vec2 qp = q.minus(p);
        // The parallel test is relative to both lengths, so it does not depend on scale.
        if (Math.abs(rxs) <= 1e-12 * rl * sl) {
            // Parallel; handle collinear overlap by recording endpoints as cuts.
            if (Math.abs(qp.cross(r)) / rl <= tol) {
                // Collinear (within tolerance); project overlap endpoints.
                for (int m = 0; m < 4; m++) {
                    Vec2 pt = new Vec2[]{ej.a, ej.b, ei.a, ei.b}[m];
                    Edge e = new Edge[]{ei, ei, ej, ej}[m];
                    Vec2 d = e.b.minus(e.a);
                    double t = pt.minus(e.a).dot(d) / d.lengthSquared();
                    // Only points strictly inside an edge are added; its own endpoints are already
                    // present as cuts.
                    if (t > 1e-12 && t < 1 - 1e-12) e.cuts.add(pt);
                }
            }
            return;
        }
        double t = qp.cross(s) / rxs, u = qp.cross(r) / rxs;
        // tol is a distance, so it is turned into a fraction of each edge's length.
        double et = tol / rl, eu = tol / sl; // parameter-space tolerance
        if (t < -et || t > 1 + et || u < -eu || u > 1 + eu) return;
        Vec2 x = p.plus(r.times(t));
        // Snap near-endpoint x onto the shared endpoint.
        if (t <= et) x = ei.a;
        else if (t >= 1 - et) x = ei.b;
        else if (u <= eu) x = ej.a;
        else if (u >= 1 - eu) x = ej.b;
        if (t > et && t < 1 - et) ei.cuts.add(x);
        if (u > eu && u < 1 - eu) ej.cuts.add(x);
    }

    static VKey key(Vec2 p, double q) {
        // Points within about q of each other usually get the same key, but two points on either
        // side of a rounding boundary can still land in neighbouring cells.
        return new VKey((long) CFormat.rounded(p.x() / q), (long) CFormat.rounded(p.y() / q));
    }

    static List<Vec2> removeCollinear(List<Vec2> loop, double tol) {
        List<Vec2> pts = loop;
        boolean changed = true;
        // Passes repeat until nothing changes. A loop is never reduced below three points, because
        // a pass that would leave fewer is discarded.
        while (changed && pts.size() > 3) {
            changed = false;
            List<Vec2> out = new ArrayList<>();
            int n = pts.size();
            for (int i = 0; i < n; i++) {
                Vec2 prev = out.isEmpty() ? pts.get((i + n - 1) % n) : out.get(out.size() - 1);
                Vec2 cur = pts.get(i), next = pts.get((i + 1) % n);
                if (cur.equals(prev) || (Geometry.distanceSquared(cur, prev, next) <= tol * tol
                        && cur.minus(prev).dot(next.minus(cur)) >= 0)) {
                    changed = true; // drop collinear-and-between, or duplicate
                    continue;
                }
                out.add(cur);
            }
            if (out.size() < 3) break;
            pts = out;
        }
        return new ArrayList<>(pts);
    }

    /** Horizontal-band ray-cast index for crossing counts and winding numbers. */
    static final class BandIndex {
        private final double minY, bandHeight;
        private final List<List<Vec2[]>> bands;
        BandIndex(List<Vec2[]> edges, Rect2 bounds) {
            // Example: 100 edges give 20 bands. The count is capped at 4096 and never below 1.
            int count = Math.max(1, Math.min(4096, (int) Math.sqrt(edges.size()) * 2));
            this.minY = bounds.minY();
            this.bandHeight = Math.max(bounds.height(), 1e-9) / count;
            this.bands = new ArrayList<>(count);
            for (int k = 0; k < count; k++) bands.add(new ArrayList<>());
            for (Vec2[] e : edges) {
                // Each edge is listed in every band its y-span touches, clamped to the index
                // range.
                int lo = Math.max(0, Math.min(count - 1, (int) ((Math.min(e[0].y(), e[1].y()) - bounds.minY()) / bandHeight)));
                int hi = Math.max(0, Math.min(count - 1, (int) ((Math.max(e[0].y(), e[1].y()) - bounds.minY()) / bandHeight)));
                for (int k = lo; k <= hi; k++) bands.get(k).add(e);
            }
        }
        private List<Vec2[]> band(double y) {
            int k = (int) ((y - minY) / bandHeight);
            // Points above or below the bounds see no edges, so they count as outside.
            return k < 0 || k >= bands.size() ? List.of() : bands.get(k);
        }
        int crossings(Vec2 p) {
            int n = 0;
            for (Vec2[] e : band(p.y())) {
                Vec2 a = e[0], b = e[1];
                // This is a half-open test on y, so a vertex touching the ray is counted only once
                // across its two edges.
                if ((a.y() > p.y()) == (b.y() > p.y())) continue;
                double x = a.x() + (p.y() - a.y()) * (b.x() - a.x()) / (b.y() - a.y());
                if (x > p.x()) n++;
            }
            return n;
        }
        /** Sum of edge orientations crossing a horizontal ray to the right (winding number). */
        int winding(Vec2 p) {
            int w = 0;
            for (Vec2[] e : band(p.y())) {
                Vec2 a = e[0], b = e[1];
                if ((a.y() > p.y()) == (b.y() > p.y())) continue;
                double x = a.x() + (p.y() - a.y()) * (b.x() - a.x()) / (b.y() - a.y());
                // Upward edges add one and downward edges subtract one, so with the positive rule
                // the loop orientation decides what is filled.
                if (x > p.x()) w += b.y() > a.y() ? 1 : -1;
            }
            return w;
        }
    }
}
