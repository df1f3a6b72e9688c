package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Pure geometry helpers for panel UVs, selection and rendering. Work in canvas
 * pixels (origin top-left, y down); UV conversion lives in the panel model.
 */
public final class Geometry {
    public static final double curveTolerance = 0.01;

    private Geometry() {}

    /** Axis-aligned bounds of the points; infinite extremes when the list is empty. */
    public static Rect2 bounds(List<Vec2> pts) {
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (Vec2 p : pts) {
            minX = Math.min(minX, p.x()); minY = Math.min(minY, p.y());
            maxX = Math.max(maxX, p.x()); maxY = Math.max(maxY, p.y());
        }
        return new Rect2(minX, minY, maxX, maxY);
    }

    /** Signed area (shoelace). Positive for counter-clockwise in y-up coordinates. */
    public static double signedArea(List<Vec2> pts) {
        int n = pts.size();
        if (n < 3) return 0;
        double s = 0;
        Vec2 prev = pts.get(n - 1);
        for (Vec2 p : pts) {
            // The shoelace term wraps by starting prev at the last point, which includes the
            // closing edge without an extra step.
            s += prev.x() * p.y() - p.x() * prev.y();
            prev = p;
        }
        return s / 2;
    }

    /** Polyline length; closed adds the closing edge. */
    public static double length(List<Vec2> pts, boolean closed) {
        int n = pts.size();
        if (n < 2) return 0;
        double l = 0;
        for (int i = 1; i < n; i++) l += pts.get(i).distance(pts.get(i - 1));
        if (closed) l += pts.get(n - 1).distance(pts.get(0));
        return l;
    }

    /** Even-odd ray-cast point-in-polygon test. */
    public static boolean contains(List<Vec2> pts, Vec2 p) {
        int n = pts.size();
        if (n < 3) return false;
        boolean inside = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            Vec2 a = pts.get(i), b = pts.get(j);
            // The half-open comparison counts a vertex on the ray's height for only one of its two
            // edges. This avoids double toggles, and horizontal edges never enter, so the division
            // below never divides by zero.
            if ((a.y() > p.y()) != (b.y() > p.y())) {
                double x = a.x() + (p.y() - a.y()) * (b.x() - a.x()) / (b.y() - a.y());
                if (p.x() < x) inside = !inside;
            }
        }
        return inside;
    }

    /** Rotate a closed ring so the vertex nearest {@code nearest} leads. */
    public static List<Vec2> rotatedToStart(List<Vec2> pts, Vec2 nearest) {
        int n = pts.size();
        if (n <= 1) return new ArrayList<>(pts);
        int best = 0;
        double bestD = Double.POSITIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            double d = pts.get(i).minus(nearest).lengthSquared();
            if (d < bestD) { bestD = d; best = i; }
        }
        List<Vec2> out = new ArrayList<>(n);
        if (best == 0) {
            out.addAll(pts);
            return out;
        }
        out.addAll(pts.subList(best, n));
        out.addAll(pts.subList(0, best));
        return out;
    }

    /** Squared distance from point to segment a→b. */
    public static double distanceSquared(Vec2 point, Vec2 segmentA, Vec2 segmentB) {
        Vec2 ab = segmentB.minus(segmentA);
        double l2 = ab.lengthSquared();
        // A degenerate segment falls back to point distance and avoids dividing by zero.
        if (l2 <= 0) return point.minus(segmentA).lengthSquared();
        double t = Math.max(0, Math.min(1, point.minus(segmentA).dot(ab) / l2));
        return point.minus(segmentA.plus(ab.times(t))).lengthSquared();
    }

    /** Douglas–Peucker simplification of an open polyline or a closed ring. */
    public static List<Vec2> simplifyPolyline(List<Vec2> pts, double tolerance, boolean closed) {
        if (pts.size() <= 2) return new ArrayList<>(pts);
        double tol2 = tolerance * tolerance;
        if (closed) {
            // Split a ring at its farthest vertex from the first, simplify both
            // halves, then stitch them back together without duplicating endpoints.
            int far = 0;
            double farD = -1;
            for (int i = 0; i < pts.size(); i++) {
                double d = pts.get(i).minus(pts.get(0)).lengthSquared();
                if (d > farD) { farD = d; far = i; }
            }
            // If every vertex coincides with the first, the ring collapses to that single point.
            if (far == 0) {
                List<Vec2> one = new ArrayList<>(1);
                one.add(pts.get(0));
                return one;
            }
            List<Vec2> first = new ArrayList<>(pts.subList(0, far + 1));
            List<Vec2> second = new ArrayList<>(pts.subList(far, pts.size()));
            second.add(pts.get(0)); // close the ring so it chains back to the start
            List<Vec2> a = rdp(first, tol2);
            List<Vec2> b = rdp(second, tol2);
            List<Vec2> out = new ArrayList<>(a);
            // The ends of b are dropped because its first point is a's last (the far vertex) and
            // its last is the appended copy of pts[0].
            if (b.size() > 2) out.addAll(b.subList(1, b.size() - 1));
            return out;
        }
        return rdp(pts, tol2);
    }

    /**
     * Douglas–Peucker, iterative over an explicit segment stack to avoid
     * deep recursion on large inputs. Keeps the first and last points and any point
     * farther than {@code tol2} from the chord between them, splitting at the
     * farthest such point; survivors are returned in original order.
     */
    private static List<Vec2> rdp(List<Vec2> pts, double tol2) {
        int n = pts.size();
        if (n <= 2) return new ArrayList<>(pts);
        boolean[] keep = new boolean[n];
        keep[0] = true;
        keep[n - 1] = true;
        // Segment work stack as flat [start,end] pairs, grown on overflow.
        int[] stack = new int[2 * n + 4];
        int sp = 0;
        stack[sp++] = 0;
        stack[sp++] = n - 1;
        while (sp > 0) {
            int e = stack[--sp];
            int s = stack[--sp];
            // Segments with no interior points have nothing to test.
            if (e <= s + 1) continue;
            double maxD = -1;
            int idx = s;
            Vec2 ps = pts.get(s), pe = pts.get(e);
            for (int i = s + 1; i < e; i++) {
                double d = distanceSquared(pts.get(i), ps, pe);
                if (d > maxD) { maxD = d; idx = i; }
            }
            if (maxD > tol2) {
                keep[idx] = true;
                if (sp + 4 > stack.length) stack = Arrays.copyOf(stack, stack.length * 2);
                stack[sp++] = s;
                stack[sp++] = idx;
                stack[sp++] = idx;
                stack[sp++] = e;
            }
        }
        List<Vec2> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) if (keep[i]) out.add(pts.get(i));
        return out;
    }

    /** Flattens a cubic Bezier into segment endpoints (last point included). */
    public static List<Vec2> flattenCubic(Vec2 start, Vec2 control1, Vec2 control2, Vec2 end, double tolerance) {
        double dd1 = start.minus(control1.times(2)).plus(control2).length();
        double dd2 = control1.minus(control2.times(2)).plus(end).length();
        double dd = Math.max(dd1, dd2);
        // The segment count scales with the square root of the second-difference magnitude over
        // the tolerance, clamped to 1..1000. For example, dd = 8 with tolerance 0.01 gives
        // ceil(sqrt(600)) = 25 segments.
        int n = (int) Math.max(1, Math.min(1000, Math.ceil(Math.sqrt(dd * 6 / (8 * tolerance)))));
        List<Vec2> out = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            double t = (double) i / n, mt = 1 - t;
            double a = mt * mt * mt, b = 3 * mt * mt * t, c = 3 * mt * t * t, d = t * t * t;
            out.add(new Vec2(a * start.x() + b * control1.x() + c * control2.x() + d * end.x(),
                    a * start.y() + b * control1.y() + c * control2.y() + d * end.y()));
        }
        return out;
    }

    public static List<Vec2> flattenCubic(Vec2 start, Vec2 control1, Vec2 control2, Vec2 end) {
        return flattenCubic(start, control1, control2, end, curveTolerance);
    }

    /** Lifts a quadratic Bezier to cubic and subdivides it. */
    public static List<Vec2> flattenQuad(Vec2 start, Vec2 control, Vec2 end, double tolerance) {
        // Quadratic control points become cubic ones at 2/3 of the way from each end toward the
        // quad control. This is the exact degree elevation.
        return flattenCubic(start,
                start.plus(control.minus(start).times(2.0 / 3)),
                end.plus(control.minus(end).times(2.0 / 3)),
                end, tolerance);
    }

    public static List<Vec2> flattenQuad(Vec2 start, Vec2 control, Vec2 end) {
        return flattenQuad(start, control, end, curveTolerance);
    }

    /** An arc as endpoints; the point at the start angle is not included. */
    public static List<Vec2> arcPoints(Vec2 center, double radius, double startAngle, double sweep, double tolerance) {
        // The !(radius > 0) form also rejects a NaN radius.
        if (!(radius > 0) || sweep == 0) return new ArrayList<>();
        double maxStep;
        if (radius <= tolerance) {
            maxStep = Math.PI / 4;
        } else {
            // The step is the angle whose sagitta equals the tolerance. Clamping the acos argument
            // at -1 covers tolerance > 2·radius, and the 0.01 floor bounds the point count.
            maxStep = Math.max(0.01, 2 * DetMath.acos(Math.max(-1, 1 - tolerance / radius)));
        }
        // At least two points are produced, so a circle never degenerates to a single chord.
        int n = (int) Math.max(2, Math.ceil(Math.abs(sweep) / maxStep));
        List<Vec2> out = new ArrayList<>(n);
        for (int i = 1; i <= n; i++) {
            double a = startAngle + sweep * i / n;
            out.add(new Vec2(center.x() + radius * DetMath.cos(a), center.y() + radius * DetMath.sin(a)));
        }
        return out;
    }

    public static List<Vec2> arcPoints(Vec2 center, double radius, double startAngle, double sweep) {
        return arcPoints(center, radius, startAngle, sweep, curveTolerance);
    }

    public static List<Vec2> circlePoints(Vec2 center, double radius, double tolerance) {
        List<Vec2> pts = arcPoints(center, radius, 0, 2 * Math.PI, tolerance);
        // The last arc point lands back at angle 0, which is re-added explicitly at the front
        // instead.
        if (!pts.isEmpty()) pts.remove(pts.size() - 1); // drop the closing duplicate
        // Start at angle 0 (right of centre).
        List<Vec2> out = new ArrayList<>(pts.size() + 1);
        out.add(new Vec2(center.x() + radius, center.y()));
        out.addAll(pts);
        return out;
    }

    public static List<Vec2> circlePoints(Vec2 center, double radius) {
        return circlePoints(center, radius, curveTolerance);
    }

    /** Returns a new list with elements in reverse order. */
    public static <T> List<T> reversed(List<T> list) {
        List<T> out = new ArrayList<>(list);
        Collections.reverse(out);
        return out;
    }
}
