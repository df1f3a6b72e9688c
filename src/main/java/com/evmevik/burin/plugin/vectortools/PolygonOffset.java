package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

/** Offsets (inflates/deflates) the shapes traced by vector paths. Closed loops are oriented by containment,
 *  offset edge by edge with joins at their vertices, and the raw result is cleaned through
 *  {@link PolygonClipper} with the positive fill rule. Open paths are turned into their outline: the path
 *  buffered by the offset distance. Round joins are sampled via {@link DetMath} and
 *  {@link Geometry#arcPoints}. */
public final class PolygonOffset {
    private PolygonOffset() {}

    /** Join behaviour at corners and open-path ends:
     *  {@code round} — circular arcs;
     *  {@code sharp} — mitred corners (bevelled past the miter limit) and extended, flat ends. */
    public enum Corners {
        round,
        sharp;
        public final String rawValue = name();
        public static Corners fromRawValue(String name) {
            for (Corners c : values()) if (c.rawValue.equals(name)) return c;
            return null;
        }
    }

    /** Miter join cut-off: a corner whose spike extends past this many offset-distances is bevelled instead. */
    static final double miterLimit = 4.0;

    /** Offset of closed [loops]. Negative [distance] insets/shrinks. Output loops are the cleaned boundaries. */
    public static List<List<Vec2>> offset(
        List<List<Vec2>> loops,
        double distance,
        Corners corners,
        double tolerance
    ) {
        // Containment parity makes outer rings counterclockwise and holes clockwise, so one signed
        // distance grows outers while shrinking holes.
        final List<List<Vec2>> oriented = orientForFill(loops);
        // A zero distance returns the reoriented rings without clipping; rings under three points
        // are already dropped.
        if (distance == 0) return oriented;
        final List<List<Vec2>> raw = new ArrayList<>();
        for (List<Vec2> l : oriented) raw.add(rawOffset(l, distance, corners, tolerance, false));
        // Positive fill keeps the surviving regions of the raw, possibly self-intersecting loops.
        return PolygonClipper.clean(raw, PolygonClipper.FillRule.positive);
    }

    public static List<List<Vec2>> offset(List<List<Vec2>> loops, double distance, Corners corners) {
        return offset(loops, distance, corners, 0.01);
    }

    public static List<List<Vec2>> offset(List<List<Vec2>> loops, double distance) {
        return offset(loops, distance, Corners.round, 0.01);
    }

    /** The outline of the open polyline [path]: the path buffered by {@code distance}, with joins and ends
     *  shaped per [corners]. Returns empty for fewer than two points or a distance that is not positive. */
    public static List<List<Vec2>> outline(
        List<Vec2> path,
        double distance,
        Corners corners,
        double tolerance
    ) {
        // The negated test also rejects NaN, which a plain distance <= 0 test would let through.
        if (!(distance > 0) || path.size() < 2) return new ArrayList<>();
        // [sharp] only: extend both end points outward along their end segments by the distance.
        final List<Vec2> pts = new ArrayList<>(path);
        final int n = pts.size();
        if (corners == Corners.sharp) {
            // d0 points away from the second point and d1 away from the second-to-last, so both
            // ends grow outward.
            final Vec2 d0 = pts.get(0).minus(pts.get(1)).normalized();
            final Vec2 d1 = pts.get(n - 1).minus(pts.get(n - 2)).normalized();
            pts.set(0, pts.get(0).plus(d0.times(distance)));
            pts.set(n - 1, pts.get(n - 1).plus(d1.times(distance)));
        }
        // Walk the path there and back (end points not repeated) to form a closed loop whose offset is the outline.
        List<Vec2> loop = new ArrayList<>(pts);
        // For points A,B,C the loop is A,B,C,B: a zero-area ring whose offset on both sides gives
        // the buffer.
        for (int i = n - 2; i >= 1; i--) loop.add(pts.get(i));
        if (loop.size() < 3) {
            // a lone segment: add its midpoint so the loop has three points
            loop = new ArrayList<>(List.of(pts.get(0), pts.get(1), pts.get(1).lerp(pts.get(0), 0.5)));
        }
        // alwaysJoin forces joins at the two end reversals, where cross is zero and the path would
        // otherwise get no cap.
        final List<Vec2> raw = rawOffset(loop, distance, corners, tolerance, true);
        return PolygonClipper.clean(List.of(raw), PolygonClipper.FillRule.positive);
    }

    public static List<List<Vec2>> outline(List<Vec2> path, double distance, Corners corners) {
        return outline(path, distance, corners, 0.01);
    }

    public static List<List<Vec2>> outline(List<Vec2> path, double distance) {
        return outline(path, distance, Corners.round, 0.01);
    }

    // ───── orientation ─────

    /** Reorient each closed ring by containment parity: even-nested CCW, odd-nested CW (outer = +area).
     *  Rings with fewer than three points are dropped. */
    static List<List<Vec2>> orientForFill(List<List<Vec2>> loops) {
        final List<List<Vec2>> out = new ArrayList<>();
        for (int i = 0; i < loops.size(); i++) {
            final List<Vec2> loop = loops.get(i);
            if (loop.size() < 3) continue;
            // The first edge's midpoint is the probe, which avoids testing a vertex shared with
            // another ring.
            final Vec2 probe = loop.get(0).plus(loop.get(1)).div(2.0);
            int depth = 0;
            for (int j = 0; j < loops.size(); j++) {
                if (j != i && Geometry.contains(loops.get(j), probe)) depth++;
            }
            // Depth 0 is outer (CCW), depth 1 is a hole (CW), and depth 2 is an island inside a
            // hole (CCW again).
            final boolean wantCCW = (depth % 2) == 0;
            final double area = Geometry.signedArea(loop);
            final boolean isCCW = area > 0;
            out.add(isCCW == wantCCW ? loop : Geometry.reversed(loop));
        }
        return out;
    }

    // ───── raw per-edge offset + joins (no self-intersection removal) ─────

    /** Right-hand unit normal of edge [a]->[b] (outward for a CCW loop). */
    private static Vec2 normal(Vec2 a, Vec2 b) {
        // A zero-length edge normalizes a zero vector, so repeated consecutive points should be
        // removed first.
        final Vec2 t = b.minus(a).normalized();
        return new Vec2(t.y(), -t.x());
    }

    static List<Vec2> rawOffset(
        List<Vec2> loop,
        double d,
        Corners corners,
        double tol,
        boolean alwaysJoin
    ) {
        final int n = loop.size();
        final List<Vec2> out = new ArrayList<>(n * 2);
        for (int i = 0; i < n; i++) {
            final Vec2 prev = loop.get(((i + n - 1) % n));
            final Vec2 cur = loop.get(i);
            final Vec2 next = loop.get(((i + 1) % n));
            final Vec2 n0 = normal(prev, cur);
            final Vec2 n1 = normal(cur, next);
            final Vec2 a = cur.plus(n0.times(d));
            final Vec2 b = cur.plus(n1.times(d));
            // A positive cross is a left turn; with a positive distance its outer gap needs a
            // join.
            final double cross = (cur.minus(prev)).cross(next.minus(cur));
            // A dot near -1 means the path doubles back on itself, as at the ends of an outline
            // loop.
            final boolean reversal = n0.dot(n1) < -0.999999;
            // Corners turning away from the offset side leave a gap that gets a join; the others emit both
            // offset points through the corner itself and are cleaned up later.
            final boolean outerGap = (cross * d > 0) || (alwaysJoin && reversal);
            // Inner corners emit a, cur, b, which overlap each other; the positive-fill clean
            // removes that overlap.
            if (!outerGap) {
                out.add(a);
                out.add(cur);
                out.add(b);
                continue;
            }
            switch (corners) {
                case sharp: {
                    final Vec2 bis = n0.plus(n1);
                    final double c = bis.dot(n1);
                    // Miter length over distance is sqrt(2/c); for a right angle c = 1, giving
                    // about 1.41, below the limit of 4.
                    final double miterLen = c > 1e-9 ? Math.sqrt(2.0 / c) : Double.POSITIVE_INFINITY;
                    if (reversal || c <= 1e-9 || miterLen > miterLimit) {
                        out.add(a);
                        out.add(b);
                    } else out.add(cur.plus(bis.times(d / c)));
                    break;
                }
                // Round join: an arc around the corner from a to b, sampled within tol.
                case round:
                default: {
                    out.add(a);
                    final double a0 = DetMath.atan2(n0.y(), n0.x());
                    final double a1 = DetMath.atan2(n1.y(), n1.x());
                    double sweep = a1 - a0;
                    while (sweep > Math.PI) sweep -= 2.0 * Math.PI;
                    while (sweep <= -Math.PI) sweep += 2.0 * Math.PI; // ∈ (−π, π]
                    // A reversal sweeps a half turn to cap the end, and its sign follows the
                    // offset side.
                    if (reversal) sweep = (d > 0.0) ? Math.PI : -Math.PI; // a full half-turn cap
                    // The sweep is forced to follow the offset side, so an arc never cuts back
                    // across the corner.
                    if ((d > 0.0) && sweep < 0.0) sweep += 2.0 * Math.PI;
                    if ((d < 0.0) && sweep > 0.0) sweep -= 2.0 * Math.PI;
                    // With a negative distance the point at radius |d| lies opposite the normal,
                    // so the start angle turns by π.
                    final double startAngle = (d > 0.0) ? a0 : (a0 + Math.PI);
                    final List<Vec2> arc = Geometry.arcPoints(cur, Math.abs(d), startAngle, sweep, tol);
                    if (!arc.isEmpty()) out.addAll(arc.subList(0, arc.size() - 1)); // drop the last point; b follows
                    out.add(b);
                    break;
                }
            }
        }
        return out;
    }
}
