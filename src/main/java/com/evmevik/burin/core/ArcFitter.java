package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Fits arcs through runs of points, so a dense run of short line segments that lies
 * on a common circle can be written as one arc instead. Only arcs whose radius lies
 * within [{@link #minRadius} … {@link #maxRadius}] are emitted; everything else
 * (including any run that isn't an arc at all) stays a straight line.
 */
public final class ArcFitter {

    private ArcFitter() {}

    public static final double defaultTolerance = 0.02;
    public static final double minRadius = 0.05;
    public static final double maxRadius = 5000;

    static final int maxRun = 2000;

    /** One stretch of the fitted output. */
    public sealed interface Segment permits Segment.Line, Segment.Arc {

        /** The point index this segment ends on (inclusive). */
        int end();

        record Line(int end) implements Segment {}

        record Arc(int end, Vec2 center, boolean clockwise) implements Segment {}

        static Segment line(int end) { return new Line(end); }

        static Segment arc(int end, Vec2 center, boolean clockwise) {
            return new Arc(end, center, clockwise);
        }
    }

    /**
     * Walks {@code points}, replacing runs that sit on a common arc with a single arc
     * segment and leaving everything else a straight line to the next point.
     *
     * <p>Each segment's {@linkplain Segment#end() end} is an index into {@code points}.
     */
    public static List<Segment> fit(List<Vec2> points, double tolerance) {
        List<Segment> out = new ArrayList<>();
        int i = 0;
        int n = points.size();
        // Needs at least two points; an empty or one-point list yields no segments.
        while (i < n - 1) {
            // Try every end offset from i+2 up until the fit fails; the last usable
            // one is the longest run this start point can anchor.
            int best = -1;
            Vec2 bestCenter = null;
            boolean bestCW = false;
            // Stops at the first null fit, since a longer run through the same start can't
            // recover; maxRun caps the scan at 2000 points per start.
            for (int j = i + 2; j < n && j - i <= maxRun; j++) {
                ArcFit candidate = arc(points, i, j, tolerance);
                if (candidate == null) break;
                // An unusable fit (radius out of range or sagitta within tolerance) doesn't end
                // the scan; a longer run may still become usable.
                if (!candidate.usable()) continue;
                best = j;
                bestCenter = candidate.center();
                bestCW = candidate.cw();
            }
            if (best >= 0) {
                out.add(Segment.arc(best, bestCenter, bestCW));
                // The next scan starts on the arc's last point, so consecutive segments share
                // endpoints.
                i = best;
            } else {
                // No arc from here: emit one line to the next point and advance by one.
                out.add(Segment.line(i + 1));
                i += 1;
            }
        }
        return out;
    }

    public static List<Segment> fit(List<Vec2> points) {
        return fit(points, defaultTolerance);
    }

    public record ArcFit(Vec2 center, boolean cw, boolean usable) {}

    /**
     * Least-squares center for {@code points[start...end]} (the two endpoints pinned),
     * turn direction, and whether the fit is well-conditioned enough to write as an
     * arc. Returns {@code null} if no fit exists (coincident endpoints, collinear
     * points, a point off the circle, or the points turning inconsistently).
     */
    public static ArcFit arc(List<Vec2> points, int start, int end, double tolerance,
                             double maxSweep) {
        Vec2 a = points.get(start);
        // Integer midpoint index; with end = start + 2 it is the single interior point.
        Vec2 m = points.get((start + end) / 2);
        Vec2 b = points.get(end);
        Vec2 center = center(points, start, end);
        if (center == null) return null;
        double radius = center.distance(a);

        double turn = (m.minus(a)).cross(b.minus(m));
        if (turn == 0) return null;  // exactly collinear, not an arc
        boolean ccw = turn > 0;

        // Every point must turn the same way and stay on the fitted circle.
        double totalDegrees = 0;
        // Angles are measured about the fitted center, starting from the first point.
        double previousAngle = DetMath.atan2(a.y() - center.y(), a.x() - center.x());
        for (int k = start + 1; k <= end; k++) {
            Vec2 p = points.get(k);
            if (Math.abs(center.distance(p) - radius) > tolerance) return null;
            // The midpoint of each original segment must stay on the circle too.
            Vec2 chordMid = points.get(k - 1).plus(p).times(0.5);
            if (Math.abs(center.distance(chordMid) - radius) > tolerance) return null;
            double angle = DetMath.atan2(p.y() - center.y(), p.x() - center.x());
            double delta = angle - previousAngle;
            // Wraps the step into (-π, π] so crossing the atan2 seam doesn't look like a reversal.
            if (delta > Math.PI) delta -= 2 * Math.PI;
            else if (delta < -Math.PI) delta += 2 * Math.PI;
            // A zero or backward step against the overall turn rejects the run.
            if (ccw ? delta <= 0 : delta >= 0) return null;
            // No single segment may span a quarter turn or more.
            if (Math.abs(delta) >= Math.PI / 2) return null;
            totalDegrees += Math.abs(delta);
            previousAngle = angle;
        }
        // Reject runs that sweep further than maxSweep.
        if (!(totalDegrees <= maxSweep + 1e-9)) return null;

        // Usable needs the radius within range and the sagitta above tolerance; e.g. radius 10
        // over a half turn gives 10·(1-cos(π/2)) = 10.
        boolean usable = radius >= minRadius
                && radius <= maxRadius
                && radius * (1 - DetMath.cos(Math.min(totalDegrees, Math.PI) / 2)) > tolerance;
        // A positive cross product means a counter-clockwise turn, so the arc is clockwise otherwise.
        boolean cw = !ccw;
        return new ArcFit(center, cw, usable);
    }

    /** Defaults {@code maxSweep} to a half turn. */
    public static ArcFit arc(List<Vec2> points, int start, int end, double tolerance) {
        return arc(points, start, end, tolerance, Math.PI);
    }

    /**
     * Least-squares circle through {@code points[start...end]} with the two endpoints
     * pinned: the center lies on the chord's perpendicular bisector, so only its offset
     * along the chord normal is fit, in closed form.
     */
    static Vec2 center(List<Vec2> points, int start, int end) {
        Vec2 a = points.get(start);
        Vec2 b = points.get(end);
        Vec2 chord = b.minus(a);
        // Negated compare also rejects NaN lengths.
        if (!(chord.lengthSquared() > 1e-18)) return null;  // coincident endpoints
        Vec2 mid = a.plus(b).times(0.5);
        Vec2 normal = new Vec2(-chord.y(), chord.x()).times(1 / chord.length());

        double numerator = 0;
        double denominator = 0;
        // Only interior points feed the fit; the endpoints are pinned, so a two-point run gives a
        // zero denominator and null.
        for (int k = start + 1; k < end; k++) {
            Vec2 p = points.get(k);
            Vec2 aMinusP = a.minus(p);
            // Each interior point gives one linear equation pi·s = qi in the offset s; the sums
            // solve it by least squares.
            double pi = 2 * aMinusP.dot(normal);
            double qi = a.lengthSquared() - p.lengthSquared()
                    - 2 * aMinusP.dot(mid);
            numerator += pi * qi;
            denominator += pi * pi;
        }
        // Zero when every interior point sits where its equation carries no weight, e.g. no
        // interior points.
        if (!(denominator > 1e-18)) return null;  // degenerate: no usable circle
        double s = numerator / denominator;
        return mid.plus(normal.times(s));
    }
}
