package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;

public final class LaserCutStyle {
    public static final double minLead = 0.2;

    private LaserCutStyle() {
    }

    /**
     * The ON intervals (arc-length distance along the path) of a cut: continuous, or perforation
     * dashes when perforating, with tabs carved out.
     */
    public static List<ClosedRange> burnIntervals(double total, boolean perforate, double cut, double skip,
            List<ClosedRange> tabs) {
        List<ClosedRange> on = new ArrayList<>();
        // Without perforation, or with a non-positive cut or negative skip, the whole length burns
        // as one interval.
        if (!(perforate && cut > 0.0 && skip >= 0.0)) {
            on.add(new ClosedRange(0.0, total));
        } else {
            double period = cut + skip;
            // Dashes start every cut + skip. For total 10, cut 3, skip 2 the ON intervals are
            // [0,3], [5,8] and [10,10] is not added because s stops before total; a final dash is
            // clipped at total.
            for (double s = 0.0; s < total - 1e-9; s += period) {
                on.add(new ClosedRange(s, Math.min(total, s + cut)));
            }
        }
        // Each tab is subtracted in turn; an interval a tab splits becomes up to two pieces, and
        // one wholly covered by a tab disappears.
        for (ClosedRange tab : tabs) {
            List<ClosedRange> next = new ArrayList<>(on.size() + 1);
            for (ClosedRange r : on) {
                // Intervals that only touch a tab at an endpoint are kept intact.
                if (tab.upperBound() <= r.lowerBound() || tab.lowerBound() >= r.upperBound()) {
                    next.add(r);
                    continue;
                }
                if (tab.lowerBound() > r.lowerBound()) {
                    next.add(new ClosedRange(r.lowerBound(), tab.lowerBound()));
                }
                if (tab.upperBound() < r.upperBound()) {
                    next.add(new ClosedRange(tab.upperBound(), r.upperBound()));
                }
            }
            on = next;
        }
        return on;
    }

    /** True when arc-length {@code s} lies strictly inside an ON interval. */
    private static boolean burns(List<ClosedRange> on, double s) {
        for (ClosedRange r : on) {
            if (s > r.lowerBound() && s < r.upperBound()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Emits the path as feed moves split at the vertices and the burn-interval boundaries, with the
     * laser powered off outside the ON intervals.
     */
    public static void tracePowered(MoveBuilder b, List<Vec2> pts, boolean closed, List<ClosedRange> on, double z) {
        if (pts.isEmpty()) {
            return;
        }
        // Break points: every vertex plus every interior burn boundary, in arc-length order.
        double[] cum = ToolpathGenerator.cumulativeArcs(pts, closed);
        double total = cum[cum.length - 1];
        List<Double> breaks = new ArrayList<>();
        for (int i = 1; i < cum.length; i++) {
            breaks.add(cum[i]);
        }
        for (ClosedRange r : on) {
            // Boundaries at 0 or total already coincide with the path start or the final vertex,
            // so only interior ones are added.
            if (r.lowerBound() > 1e-9 && r.lowerBound() < total - 1e-9) {
                breaks.add(r.lowerBound());
            }
            if (r.upperBound() > 1e-9 && r.upperBound() < total - 1e-9) {
                breaks.add(r.upperBound());
            }
        }
        breaks.sort(null);
        b.emit(MoveKind.rapid, new Vec3(pts.get(0), z));
        double prev = 0.0;
        int vertex = 1;
        for (double s : breaks) {
            // Duplicate breaks, such as a burn boundary that lands on a vertex, are skipped so no
            // zero-length move is emitted.
            if (s - prev < 1e-9) {
                continue;
            }
            Vec2 q;
            // A break that matches the next vertex emits that exact vertex rather than an
            // interpolated point, so vertices are kept bit-for-bit; the modulo maps the closing
            // vertex of a closed path back to index 0.
            if (vertex < cum.length && Math.abs(cum[vertex] - s) < 1e-9) {
                q = pts.get(vertex % pts.size());
                vertex++;
            } else {
                q = ToolpathGenerator.point(pts, cum, s);
            }
            // Laser ON when the segment's midpoint is inside a burn interval, OFF otherwise.
            b.emit(MoveKind.feed, new Vec3(q, z), burns(on, (prev + s) / 2.0) ? null : 0f);
            prev = s;
        }
    }

    /** Marks dots every {@code spacing} of arc length along the path, dwelling at each. */
    public static void traceDots(MoveBuilder b, List<Vec2> pts, boolean closed, double spacing, double dwell, Float power, double z) {
        if (pts.isEmpty() || !(spacing > 0.0)) {
            return;
        }
        double[] cum = ToolpathGenerator.cumulativeArcs(pts, closed);
        double total = cum[cum.length - 1];
        List<Double> dots = new ArrayList<>();
        // Dots sit at 0, spacing, 2·spacing, … strictly before total; on a closed path the point
        // at total equals the start, so it is not dotted twice.
        for (int k = 0; k * spacing <= total - 1e-9; k++) {
            dots.add(k * spacing);
        }
        // An open path also gets a dot at its end unless the last spaced dot already lies there.
        if (!closed && (dots.isEmpty() || total - dots.get(dots.size() - 1) > 1e-9)) {
            dots.add(total);
        }
        b.emit(MoveKind.rapid, new Vec3(pts.get(0), z));
        double prev = 0.0;
        int vertex = 1;
        for (double s : dots) {
            // ride the path through the vertices before each dot, laser off
            while (vertex < cum.length && cum[vertex] < s - 1e-9) {
                b.emit(MoveKind.feed, new Vec3(pts.get(vertex % pts.size()), z), 0f);
                vertex++;
            }
            Vec2 q;
            if (vertex < cum.length && Math.abs(cum[vertex] - s) < 1e-9) {
                q = pts.get(vertex % pts.size());
                vertex++;
            } else {
                // The dot at 0 uses the first point directly instead of interpolating.
                q = s <= 1e-12 ? pts.get(0) : ToolpathGenerator.point(pts, cum, s);
            }
            // The first dot, at 0, needs no move because the rapid already placed the head there.
            if (s - prev > 1e-9) {
                b.emit(MoveKind.feed, new Vec3(q, z), 0f);     // ride the path to the dot (laser OFF)
            }
            b.dwell(dwell, power);                              // dwell at the dot
            prev = s;
        }
    }

    public record Leads(Vec2 in, Vec2 out) {}

    /**
     * Picks the lead points for a closed loop, or null where no clean lead exists. A lead sits on the
     * scrap side of the part and is shortened or dropped when it would cross the loop.
     */
    public static Leads leads(List<Vec2> loop, double leadIn, double leadOut, double angleDegrees,
            boolean scrapOutside, List<String> warnings) {
        int n = loop.size();
        if (n < 3 || (leadIn <= 0 && leadOut <= 0)) {
            return new Leads(null, null);
        }
        Vec2 start = loop.get(0);
        // A positive signed area is taken as counter-clockwise, which decides which normal faces
        // outside.
        boolean ccw = Geometry.signedArea(loop) > 0.0;
        double radians = angleDegrees * Math.PI / 180.0;
        double ca = DetMath.cos(radians);
        double sa = DetMath.sin(radians);
        // free distance first: the minimum distance from the start point to any non-adjacent segment
        double nearest = Double.POSITIVE_INFINITY;
        // Edges 0 and n-1 touch the start point, so only edges 1 to n-2 are measured; a triangle
        // yields one edge.
        for (int i = 1; i < n - 1; i++) {
            nearest = Math.min(nearest, Math.sqrt(Geometry.distanceSquared(start, loop.get(i), loop.get(i + 1))));
        }
        Vec2 pin = null;
        Vec2 pout = null;
        if (leadIn > 0) {
            // The lead-in looks along the first edge; the lead-out looks back along the last, so
            // their natural tangent senses are opposite.
            Vec2 t = loop.get(1).minus(start).normalized();           // along the first segment, into it
            Vec2 dir = pick(loop, start, t, -1.0, ca, sa, ccw, scrapOutside);
            if (dir == null) {
                note(warnings, "Lead-in dropped on a shape with no room for it on the scrap side.");
            } else {
                double len = fit(start, dir, leadIn, loop, nearest, warnings, "Lead-in");
                pin = len > 0.0 ? start.plus(dir.times(len)) : null;
            }
        }
        if (leadOut > 0) {
            Vec2 t = start.minus(loop.get(n - 1)).normalized();       // along the last segment, arriving at the start
            Vec2 dir = pick(loop, start, t, 1.0, ca, sa, ccw, scrapOutside);
            if (dir == null) {
                note(warnings, "Lead-out dropped on a shape with no room for it on the scrap side.");
            } else {
                double len = fit(start, dir, leadOut, loop, nearest, warnings, "Lead-out");
                pout = len > 0.0 ? start.plus(dir.times(len)) : null;
            }
        }
        return new Leads(pin, pout);
    }

    /** Is this lead direction on the scrap side: a point just off the start along it lands off the part. */
    private static boolean onScrap(List<Vec2> loop, Vec2 start, Vec2 dir, boolean scrapOutside) {
        // The probe point sits 0.01 along the direction, so a lead is judged by where it first
        // leaves the start.
        Vec2 mid = start.plus(dir.times(0.01));
        return Geometry.contains(loop, mid) != scrapOutside;
    }

    /**
     * First of four candidate directions that stays on the scrap side: the preferred side normal with
     * the natural tangent sense, then the reversed tangent sense, then the same two on the other side.
     */
    private static Vec2 pick(List<Vec2> loop, Vec2 start, Vec2 t, double natural,
            double ca, double sa, boolean ccw, boolean scrapOutside) {
        Vec2 side = outward(t, ccw, scrapOutside);
        for (Vec2 s : new Vec2[]{side, side.negated()}) {
            for (double along : new double[]{natural, -natural}) {
                // The direction is the tangent scaled by cos(angle) plus the side normal scaled by
                // sin(angle); at 90 degrees it is pure normal.
                Vec2 dir = t.times(along * ca).plus(s.times(sa));
                if (onScrap(loop, start, dir, scrapOutside)) {
                    return dir;
                }
            }
        }
        return null;
    }

    /** The perpendicular of the tangent toward the scrap side; the right normal points outside a CCW loop. */
    private static Vec2 outward(Vec2 t, boolean ccw, boolean scrapOutside) {
        Vec2 right = new Vec2(t.y(), -t.x());
        boolean rightIsOutside = ccw;
        return rightIsOutside == scrapOutside ? right : right.negated();
    }

    private static void note(List<String> warnings, String w) {
        // Each warning text is recorded once, however many loops produce it.
        if (!warnings.contains(w)) warnings.add(w);
    }

    /**
     * The usable lead length: the full length when the lead doesn't cross the loop, else half the
     * free distance, or 0 (dropped, with a warning) when that is below {@code minLead}.
     */
    private static double fit(Vec2 start, Vec2 dir, double length, List<Vec2> loop,
            double nearest, List<String> warnings, String what) {
        Vec2 q = start.plus(dir.times(length));
        if (!crosses(start, q, loop)) {
            return length;
        }
        double shortened = nearest / 2.0;            // half the free distance
        // When half the free distance is still at least the full length, the full lead is kept;
        // only a shortened lead below minLead is dropped. A NaN or infinite distance also falls
        // into this branch.
        if (!(shortened >= minLead) || shortened >= length) {
            if (shortened >= length) {
                return length;
            }
            note(warnings, what + " dropped on a shape too small for it (it would cross the cut).");
            return 0.0;
        }
        return shortened;
    }

    /** True when the lead segment start–q properly crosses any non-adjacent edge of the loop. */
    private static boolean crosses(Vec2 start, Vec2 q, List<Vec2> loop) {
        int n = loop.size();
        for (int i = 1; i < n - 1; i++) {
            if (segmentsCross(start, q, loop.get(i), loop.get(i + 1))) {
                return true;
            }
        }
        return false;
    }

    static boolean segmentsCross(Vec2 a, Vec2 b, Vec2 c, Vec2 d) {
        Vec2 r = b.minus(a);
        Vec2 s = d.minus(c);
        double denom = r.cross(s);
        if (Math.abs(denom) < 1e-12) {
            return false;                            // parallel / collinear — no transversal crossing
        }
        Vec2 cma = c.minus(a);
        double t = cma.cross(s) / denom;
        double u = cma.cross(r) / denom;
        // t is the parameter along the lead and must be strictly inside (0, 1), so touching the
        // loop at the start point or ending exactly on an edge is not a crossing; u covers the
        // whole edge, endpoints included.
        return t > 1e-9 && t < 0.999999999 && u >= -1e-9 && u <= 1.000000001;
    }
}
