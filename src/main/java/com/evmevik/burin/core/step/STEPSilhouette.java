package com.evmevik.burin.core.step;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.curves.ArcOffset;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

/**
 * Outer-boundary extraction for open contours.
 *
 * <p>Method: split every piece at its axis-aligned-extremum parameters so each
 * arc piece is monotone; compute crossings with
 * {@link ArcOffset#intersections} and T-junctions, splitting the pieces there;
 * snap-weld the vertices; trace the faces of the resulting planar graph; keep
 * the loops with positive area that are not contained in a larger loop.
 */
public final class STEPSilhouette {
    private STEPSilhouette() { }

    /** Outer boundaries with the default tolerance. */
    public static List<PathCurve> outerBoundaries(List<PathCurve> curves) {
        return outerBoundaries(curves, 0.002);
    }

    public static List<PathCurve> outerBoundaries(List<PathCurve> curves, double tolerance) {
        List<ArcOffset.Piece> raw = new ArrayList<>();
        for (PathCurve c : curves) raw.addAll(openPieces(c, tolerance));
        List<ArcOffset.Piece> pieces = new ArrayList<>();
        for (ArcOffset.Piece p : raw)
            for (ArcOffset.Piece s : splitAtExtremes(p)) if (s.length() > 1e-9) pieces.add(s);
        // With fewer than two pieces there is nothing to cross, and no closed face is produced.
        if (pieces.size() < 2) return new ArrayList<>();

        Rect2 box = Rect2.empty;
        for (ArcOffset.Piece p : pieces) box = box.union(p.bounds());
        // One topology scale for the whole part: vertices closer than 1 ppm of the
        // part diagonal (taken as at least 100) are one topological vertex.
        double snap = 1e-6 * Math.max(100.0, box.diagonal());

        // 1. Candidate pairs from a sweep over x on the snap-expanded boxes; each
        //    crossing within snap of both pieces cuts both of them.
        int count = pieces.size();
        List<List<Cut>> cuts = new ArrayList<>(count);
        for (int i = 0; i < count; i++) cuts.add(new ArrayList<>());
        Rect2[] boxes = new Rect2[count];
        for (int i = 0; i < count; i++) boxes[i] = pieces.get(i).bounds().expanded(snap);
        List<int[]> pairs = new ArrayList<>();
        List<Integer> active = new ArrayList<>();
        List<Integer> byX = new ArrayList<>(count);
        for (int i = 0; i < count; i++) byX.add(i);
        byX.sort((ia, ib) -> {
            double xa = boxes[ia].minX(), xb = boxes[ib].minX();
            return xa != xb ? (xa < xb ? -1 : 1) : Integer.compare(ia, ib);
        });
        for (int i : byX) {
            // Boxes whose maxX is left of the current minX can never overlap later boxes in
            // x-sorted order, so they leave the active list.
            active.removeIf(ja -> boxes[ja].maxX() < boxes[i].minX());
            for (int j : active)
                if (boxes[j].minY() <= boxes[i].maxY() && boxes[i].minY() <= boxes[j].maxY())
                    pairs.add(new int[]{Math.min(i, j), Math.max(i, j)});
            active.add(i);
        }
        // Sorting pairs makes the order in which cuts are added reproducible.
        pairs.sort((pa, pb) -> pa[0] != pb[0] ? Integer.compare(pa[0], pb[0]) : Integer.compare(pa[1], pb[1]));
        for (int[] pair : pairs) {
            int i = pair[0], j = pair[1];
            for (ArcOffset.Crossing c : ArcOffset.intersections(pieces.get(i), pieces.get(j))) {
                Vec2 x = c.point();
                // Crossings that are reported but lie farther than snap from either piece are
                // ignored, so neither piece is cut there.
                if (!(pieces.get(i).distance(x) <= snap && pieces.get(j).distance(x) <= snap)) continue;
                cuts.get(i).add(new Cut(c.tp(), x));
                cuts.get(j).add(new Cut(c.tq(), x));
            }
            // 1b. T-junctions: an endpoint of one piece lying in the interior of
            //     another cuts that other piece there.
            for (int[] kl : new int[][]{{i, j}, {j, i}}) {
                int k = kl[0], l = kl[1];
                for (Vec2 e : new Vec2[]{pieces.get(l).a, pieces.get(l).b}) {
                    if (!(pieces.get(k).distance(e) <= snap)) continue;
                    double t = pieces.get(k).parameter(e);
                    // Endpoints at or very near a piece's own end do not create a cut, because the
                    // pieces already meet there.
                    if (t > 1e-9 && t < 1 - 1e-9) cuts.get(k).add(new Cut(t, e));
                }
            }
        }

        // 2. Split pieces at their cuts, in parameter order.
        List<ArcOffset.Piece> subs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            ArcOffset.Piece p = pieces.get(i);
            List<Cut> ts = new ArrayList<>();
            // Cuts at a piece's end parameters are discarded. The appended cut at t = 1 uses the
            // exact endpoint b, so the last sub-piece ends precisely where the piece did.
            for (Cut c : cuts.get(i)) if (c.t > 1e-9 && c.t < 1 - 1e-9) ts.add(c);
            ts.sort((ca, cb) -> ca.t < cb.t ? -1 : (cb.t < ca.t ? 1 : 0));
            ts.add(new Cut(1.0, p.b));
            double t0 = 0;
            Vec2 a = p.a;
            for (Cut c : ts) {
                // Cuts closer than 1e-12 in parameter would produce zero-length pieces, so the
                // later one is skipped and the earlier point stands.
                if (!(c.t - t0 > 1e-12)) continue;
                subs.add(p.sub(t0, c.t, a, c.p));
                t0 = c.t;
                a = c.p;
            }
        }
        // 3. Snap-weld vertices through a grid of snap-sized cells and drop
        // duplicate edges (same end vertices and same midpoint key).
        List<Vec2> verts = new ArrayList<>();
        Map<Long, List<Integer>> grid = new HashMap<>();
        java.util.function.ToIntFunction<Vec2> vertex = p -> {
            // For example, with snap = 1e-4, x = 0.00025 falls in cell 2.
            long cx = (long) Math.floor(p.x() / snap), cy = (long) Math.floor(p.y() / snap);
            for (int dx = -1; dx <= 1; dx++)
                for (int dy = -1; dy <= 1; dy++) {
                    List<Integer> cell = grid.get(cellKey(cx + dx, cy + dy));
                    if (cell == null) continue;
                    // The 3×3 cell neighbourhood covers every point within snap of p, because
                    // cells are snap-sized. The first match in scan order wins, so welding depends
                    // on insertion order.
                    for (int v : cell) if (verts.get(v).distance(p) <= snap) return v;
                }
            verts.add(p);
            grid.computeIfAbsent(cellKey(cx, cy), k -> new ArrayList<>()).add(verts.size() - 1);
            return verts.size() - 1;
        };
        List<Edge> edges = new ArrayList<>();
        Set<List<Long>> seen = new HashSet<>();
        for (ArcOffset.Piece s : subs) {
            int u = vertex.applyAsInt(s.a), v = vertex.applyAsInt(s.b);
            // A sub-piece whose ends weld to one vertex has no usable edge and is dropped.
            if (u == v) continue;
            ArcOffset.Key m = ArcOffset.Key.of(s.point(0.5));
            List<Long> key = Arrays.asList((long) Math.min(u, v), (long) Math.max(u, v),
                    m.x() / 10L, m.y() / 10L);
            if (!seen.add(key)) continue;
            ArcOffset.Piece piece = s.copy();
            piece.a = verts.get(u);
            piece.b = verts.get(v);
            edges.add(new Edge(piece, u, v));
        }
        if (edges.isEmpty()) return new ArrayList<>();

        // 5. Half-edges and rotation system: outgoing half-edges of each vertex
        // sorted by angle, then curvature.
        int halfCount = 2 * edges.size();
        ArcOffset.Piece[] half = new ArcOffset.Piece[halfCount];
        double[] angle = new double[halfCount], curv = new double[halfCount];
        for (int h = 0; h < halfCount; h++) {
            half[h] = (h % 2 == 0) ? edges.get(h / 2).piece : edges.get(h / 2).piece.reversed();
            angle[h] = angle(half[h]);
            curv[h] = curvature(half[h]);
        }
        List<List<Integer>> out = new ArrayList<>(verts.size());
        for (int v = 0; v < verts.size(); v++) out.add(new ArrayList<>());
        for (int e = 0; e < edges.size(); e++) {
            out.get(edges.get(e).u).add(2 * e);
            out.get(edges.get(e).v).add(2 * e + 1);
        }
        int[] rank = new int[halfCount];
        for (List<Integer> list : out) {
            list.sort((ha, hb) -> {
                if (angle[ha] != angle[hb]) return angle[ha] < angle[hb] ? -1 : 1;
                // Two pieces can leave a vertex along the same tangent. Signed curvature orders
                // them, with a line (0) between a clockwise arc (negative) and a counter-clockwise
                // arc (positive).
                if (curv[ha] != curv[hb]) return curv[ha] < curv[hb] ? -1 : 1; // tangent split
                // Half-edge index is the final tie-break, so the comparator is total and the sort
                // is deterministic.
                return Integer.compare(ha, hb);
            });
            for (int i = 0; i < list.size(); i++) rank[list.get(i)] = i;
        }
        boolean[] done = new boolean[verts.size()];
        List<Loop> loops = new ArrayList<>();
        List<Integer> order = new ArrayList<>(verts.size());
        for (int v = 0; v < verts.size(); v++) order.add(v);
        // Components are started from their lowest-x, then lowest-y vertex. This fixes which face
        // each walk yields and keeps the output order deterministic.
        order.sort((va, vb) -> {
            Vec2 p = verts.get(va), q = verts.get(vb);
            if (p.x() != q.x()) return p.x() < q.x() ? -1 : 1;
            return p.y() < q.y() ? -1 : (q.y() < p.y() ? 1 : 0);
        });
        for (int start : order) {
            if (done[start] || out.get(start).isEmpty()) continue;
            // 5a. Mark every vertex of this component as done.
            List<Integer> stack = new ArrayList<>();
            stack.add(start);
            done[start] = true;
            while (!stack.isEmpty()) {
                int v = stack.remove(stack.size() - 1);
                for (int h : out.get(v)) {
                    int t = to(edges, h);
                    if (!done[t]) {
                        done[t] = true;
                        stack.add(t);
                    }
                }
            }
            // Starting half-edge: the first in angular order counted from straight up.
            int first = -1;
            for (int h : out.get(start)) {
                if (first < 0) { first = h; continue; }
                // upKey biases an exactly upward direction to sort last. On a tie the rotation
                // rank decides, so the same half-edge is chosen for the same input.
                double kh = upKey(angle[h]), kf = upKey(angle[first]);
                boolean before = kh != kf ? kh < kf : rank[h] < rank[first];
                if (before) first = h;
            }
            List<Integer> walk = new ArrayList<>();
            int h = first;
            int steps = 0;
            do {
                walk.add(h);
                // Next half-edge: the one after the arrival's twin in the rotation
                // order at the arrival vertex (by rank, so ties cannot steer).
                List<Integer> list = out.get(to(edges, h));
                // Rank order is a strict total order even when angles tie, so the successor is
                // always well defined. Taking the entry after the twin's rank turns
                // counter-clockwise at each vertex, which traces the face to the right of the
                // incoming edge.
                h = list.get((rank[h ^ 1] + 1) % list.size());
                steps++;
            } while (h != first && steps <= 2 * edges.size() + 4);
            if (h != first) continue; // walk did not close

            // 5b. Bridge spurs: 2-spikes (h followed immediately by its twin)
            // contribute zero area — drop them (iterating, nesting bridges).
            List<Integer> kept = new ArrayList<>();
            for (int x : walk) {
                // Half-edges come in pairs h and h^1 (2e and 2e+1), so x^1 is the twin. A twin
                // directly after its edge is an out-and-back spike, and popping the stack cancels
                // nested spikes as well.
                if (!kept.isEmpty() && kept.get(kept.size() - 1) == (x ^ 1)) kept.remove(kept.size() - 1);
                else kept.add(x);
            }
            // Spikes that straddle the seam, one at the end and one at the start of the walk, are
            // peeled off pairwise until none remain.
            while (kept.size() >= 2 && kept.get(0) == (kept.get(kept.size() - 1) ^ 1)) {
                kept.remove(0);
                kept.remove(kept.size() - 1);
            }
            if (kept.size() < 2) continue; // fully consumed by spikes — no face

            // 6. Build the loop curve from the walked pieces, merging collinear
            // lines and co-circular arcs.
            List<ArcOffset.Piece> walked = new ArrayList<>(kept.size());
            for (int x : kept) walked.add(half[x]);
            PathCurve curve = ArcOffset.curve(merged(walked));
            // 7. Keep only loops whose signed area is above the snap-scale floor.
            List<Vec2> poly = curve.flattened(true, tolerance);
            double area = Geometry.signedArea(poly);
            // The area floor is 100·snap². With snap = 1e-4 that is 1e-6. Clockwise faces have
            // negative area and fail here too, so the unbounded outer face is discarded.
            if (area > snap * snap * 100.0) { // drops micro loops
                loops.add(new Loop(curve, poly));
            }
        }
        // Drop any loop whose start point and middle polygon point both lie inside
        // a loop of larger area.
        List<PathCurve> keptLoops = new ArrayList<>();
        for (int i = 0; i < loops.size(); i++) {
            Loop l = loops.get(i);
            double la = Geometry.signedArea(l.poly);
            boolean inside = false;
            for (int j = 0; j < loops.size(); j++) {
                Loop o = loops.get(j);
                // Only a strictly larger loop can contain another. Two tests, the start point and
                // the middle polygon point, guard against a loop that merely touches the
                // container.
                if (j == i || !(Geometry.signedArea(o.poly) > la)) continue;
                if (Geometry.contains(o.poly, l.curve.start)
                        && Geometry.contains(o.poly, l.poly.get(l.poly.size() / 2))) {
                    inside = true;
                    break;
                }
            }
            if (!inside) keptLoops.add(l.curve);
        }
        keptLoops.sort((ca, cb) -> {
            double ax = q(ca.bounds().minX()), bx = q(cb.bounds().minX());
            if (ax != bx) return ax < bx ? -1 : 1;
            double ay = q(ca.bounds().minY()), by = q(cb.bounds().minY());
            return ay < by ? -1 : (by < ay ? 1 : 0);
        });
        return keptLoops;
    }

    private static long cellKey(long x, long y) {
        // The multiplier packs two cell coordinates into one key. Different cells can share a key
        // when |y| is large, but the distance test above still rejects points that are not close.
        return x * 2000003L + y;
    }

    private static int to(List<Edge> edges, int h) {
        return (h % 2 == 0) ? edges.get(h / 2).v : edges.get(h / 2).u;
    }

    private static double curvature(ArcOffset.Piece p) {
        // Signed curvature is 1/r, positive for counter-clockwise sweep. For example, r = 2 with
        // negative sweep gives -0.5.
        return p.isArc() ? (p.sweep > 0 ? 1.0 : -1.0) / p.r : 0.0;
    }

    private static double angle(ArcOffset.Piece p) {
        Vec2 t = p.startTangent();
        double a = DetMath.atan2(t.y(), t.x());
        if (a < 0) a += 2 * Math.PI;
        // Guards values that round to 2π, so a direction just below 0° and one at 0° share the key
        // 0 and compare equal.
        return a >= 2 * Math.PI - 1e-12 ? 0.0 : a;
    }

    /** Angle measured counter-clockwise from straight up, with a tiny bias so an
     *  exactly upward direction sorts last. */
    private static double upKey(double angle) {
        double x = angle - Math.PI / 2 - 1e-12;
        return x < 0 ? x + 2 * Math.PI : x;
    }

    private static double q(double v) {
        // Quantizing to 1e-6 makes near-equal coordinates compare equal, so the y tie-break
        // applies consistently.
        return CFormat.rounded(v * 1_000_000.0); // 1e-6 steps: stable loop ordering
    }

    /** An open contour as pieces: lines and arcs map directly, cubics are
     *  approximated by biarcs within the tolerance. */
    static List<ArcOffset.Piece> openPieces(PathCurve curve, double tolerance) {
        List<ArcOffset.Piece> out = new ArrayList<>();
        Vec2 p = curve.start;
        for (PathSegment s : curve.segments) {
            if (s instanceof PathSegment.Line l) out.add(ArcOffset.Piece.line(p, l.to()));
            else if (s instanceof PathSegment.Arc a) out.add(ArcOffset.Piece.from(p, a.to(), a.bulge()));
            else {
                PathSegment.Cubic c = (PathSegment.Cubic) s;
                out.addAll(ArcOffset.biarcs(p, c.c1(), c.c2(), c.to(), tolerance));
            }
            p = s.end();
        }
        return out;
    }

    /** Split a piece at its axis-aligned-extremum parameters (arcs: multiples of
     *  pi/2 inside the sweep) so every resulting piece is monotone. */
    static List<ArcOffset.Piece> splitAtExtremes(ArcOffset.Piece p) {
        if (!p.isArc()) return List.of(p);
        List<Double> ts = new ArrayList<>();
        // k from -8 to 8 covers quarter-turn angles over ±4π, enough for any a0 in that range plus
        // a sweep.
        for (int k = -8; k <= 8; k++) {
            double ang = k * Math.PI / 2;
            double t = (ang - p.a0) / p.sweep;
            if (t > 1e-9 && t < 1 - 1e-9) ts.add(t);
        }
        if (ts.isEmpty()) return List.of(p);
        ts.sort((ta, tb) -> ta < tb ? -1 : (tb < ta ? 1 : 0));
        ts.add(1.0);
        List<ArcOffset.Piece> out = new ArrayList<>();
        double t0 = 0;
        Vec2 a = p.a;
        for (double t : ts) {
            Vec2 b = (t == 1.0) ? p.b : p.point(t);
            out.add(p.sub(t0, t, a, b));
            t0 = t;
            a = b;
        }
        return out;
    }

    /** Rejoin consecutive pieces: collinear lines by cross product, co-centric
     *  arcs by (center, radius, winding) up to about a half-turn. */
    static List<ArcOffset.Piece> merged(List<ArcOffset.Piece> loop) {
        List<ArcOffset.Piece> out = new ArrayList<>();
        for (ArcOffset.Piece p : loop) {
            if (out.isEmpty()) {
                out.add(p);
                continue;
            }
            ArcOffset.Piece last = out.get(out.size() - 1);
            if (!last.isArc() && !p.isArc()) {
                Vec2 d1 = last.b.minus(last.a), d2 = p.b.minus(p.a);
                // The positive dot product excludes lines that run back along themselves, which
                // are collinear but opposite.
                if (Math.abs(d1.normalized().cross(d2.normalized())) < 1e-9 && d1.dot(d2) > 0) {
                    out.set(out.size() - 1, ArcOffset.Piece.line(last.a, p.b));
                    continue;
                }
            } else if (last.isArc() && p.isArc()
                    && last.c.distance(p.c) < 1e-7 * Math.max(1.0, p.r)
                    && Math.abs(last.r - p.r) < 1e-7 * Math.max(1.0, p.r)
                    && (last.sweep > 0) == (p.sweep > 0)
                    && Math.abs(last.sweep + p.sweep) <= Math.PI + 1e-9) {
                ArcOffset.Piece m = ArcOffset.Piece.arc(last.c, last.r, last.a0, last.sweep + p.sweep);
                m.a = last.a;
                // The original endpoints are kept so the merged arc still joins its neighbours
                // exactly at welded vertices.
                m.b = p.b; // keep the original endpoints
                out.set(out.size() - 1, m);
                continue;
            }
            out.add(p);
        }
        return out;
    }

    private record Cut(double t, Vec2 p) { }

    private static final class Edge {
        final ArcOffset.Piece piece;
        final int u, v;

        Edge(ArcOffset.Piece piece, int u, int v) {
            this.piece = piece;
            this.u = u;
            this.v = v;
        }
    }

    private record Loop(PathCurve curve, List<Vec2> poly) { }
}
