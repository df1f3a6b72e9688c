package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;

/** Converts polylines into line and arc segments for G-code output.
 *
 *  A candidate arc's centre is fitted to the run's samples. Every sample and every midpoint between
 *  neighbouring samples is then checked against that centre and radius (deviation {@code <= tolerance})
 *  before the arc is accepted. Angles use {@link DetMath}. */
public final class ArcFitter {

    private ArcFitter() {}

    /** One piece of a fitted path. */
    public sealed interface Segment permits Segment.Line, Segment.Arc {
        /** Index of the point this segment ends at. */
        int end();

        record Line(int end) implements Segment {}

        /** {@code clockwise} is {@code true} when the samples turn with a negative cross product. */
        record Arc(int end, Vec2 center, boolean clockwise) implements Segment {}

        static Segment line(int end) {
            return new Line(end);
        }

        static Segment arc(int end, Vec2 center, boolean clockwise) {
            return new Arc(end, center, clockwise);
        }
    }

    /** Greedily covers {@code points} with arcs, each extended as far as it stays valid, falling back to a
     *  single line segment where no usable arc starts. */
    public static List<Segment> fit(List<Vec2> points, double tolerance) {
        List<Segment> out = new ArrayList<>();
        int i = 0;
        int n = points.size();
        while (i < n - 1) {
            int bestEnd = -1;
            Vec2 bestCenter = null;
            boolean bestCW = false;
            // The run grows from three points up to maxRun points; the first geometric rejection
            // ends the search, since a longer run through the same start can only fail again.
            for (int j = i + 2; j < n && (j - i) <= maxRun; j++) {
                ArcFit a = arc(points, i, j, tolerance);
                if (a == null) break;
                // Keeps the longest usable run. An unusable but valid run does not stop the loop,
                // so a flat start can still grow into an arc.
                if (a.usable) { bestEnd = j; bestCenter = a.center; bestCW = a.cw; }
            }
            // With no usable arc, exactly one line segment is emitted and the walk advances by a
            // single point. With fewer than two points the result is empty.
            if (bestEnd >= 0) { out.add(Segment.arc(bestEnd, bestCenter, bestCW)); i = bestEnd; }
            else { out.add(Segment.line(i + 1)); i++; }
        }
        return out;
    }

    /** Fits with the default tolerance. */
    public static List<Segment> fit(List<Vec2> points) {
        return fit(points, defaultTolerance);
    }

    public record ArcFit(Vec2 center, boolean cw, boolean usable) {}

    /** Fits an arc through {@code p[i..j]}. Returns {@code null} when the run is geometrically rejected. The
     *  4-arg overload below caps the sweep at π. */
    public static ArcFit arc(List<Vec2> p, int i, int j, double tol, double maxSweep) {
        // The middle sample only sets the turning direction; the centre comes from the
        // least-squares fit.
        Vec2 a = p.get(i), b = p.get((i + j) / 2), c = p.get(j);
        Vec2 center = centre(p, i, j);
        if (center == null) return null;
        double r = center.distance(a);
        double cross = b.minus(a).cross(c.minus(b));
        // Collinear start, middle and end give no direction, so the run is rejected rather than
        // fitted.
        if (cross == 0) return null;
        boolean ccw = cross > 0;
        // Single walk validating EVERY sample against the fitted centre/radius, accumulating the sweep.
        double sweep = 0;
        double prevAngle = DetMath.atan2(a.y() - center.y(), a.x() - center.x());
        for (int k = i + 1; k <= j; k++) {
            Vec2 q = p.get(k);
            if (Math.abs(center.distance(q) - r) > tol) return null;
            // Checking the chord midpoints as well as the samples keeps a sparse run from cutting
            // inside the arc by more than the tolerance.
            Vec2 mid = p.get(k - 1).plus(q).times(0.5);
            if (Math.abs(center.distance(mid) - r) > tol) return null;
            double ang = DetMath.atan2(q.y() - center.y(), q.x() - center.x());
            double d = ang - prevAngle;
            // Wraps the step into (-π, π] so crossing the atan2 branch cut at ±π does not read as
            // a full turn.
            if (d > Math.PI) d -= 2 * Math.PI; else if (d < -Math.PI) d += 2 * Math.PI;
            // Every step must turn the same way as the start-middle-end direction; a reversal or a
            // zero step rejects the run.
            if (ccw ? d <= 0 : d >= 0) return null;
            // A single step of a quarter turn or more is rejected, which keeps the wrap above
            // unambiguous.
            if (Math.abs(d) >= Math.PI / 2) return null;
            sweep += Math.abs(d);
            prevAngle = ang;
        }
        // The negated comparison also rejects a NaN sweep. The 1e-9 slack admits a half circle
        // whose summed steps round slightly above π.
        if (!(sweep <= maxSweep + 1e-9)) return null;
        // An arc is only worth emitting when its bulge `r(1 - cos(sweep/2))` exceeds the tolerance and its
        // radius is in range; flatter runs go out as line segments. A run flagged unusable is still returned
        // so the search can keep extending it.
        boolean usable = r >= 0.05 && r <= 5000 && r * (1 - DetMath.cos(Math.min(sweep, Math.PI) / 2)) > tol;
        return new ArcFit(center, !ccw, usable);
    }

    public static ArcFit arc(List<Vec2> p, int i, int j, double tol) {
        return arc(p, i, j, tol, Math.PI);
    }

    /** Largest radius accepted for a usable arc. */
    public static final double maxRadius = 5000.0;

    /** Smallest radius accepted for a usable arc. */
    public static final double minRadius = 0.05;

    /** Default fit tolerance. */
    public static final double defaultTolerance = 0.02;

    /** Longest single run the search will try, in points. */
    static final int maxRun = 2000;

    /** Least-squares centre on the perpendicular bisector of the chord {@code p[i]..p[j]}, fitted over the
     *  interior samples. {@code null} when the chord or the fit is degenerate. */
    static Vec2 centre(List<Vec2> p, int i, int j) {
        Vec2 a = p.get(i), c = p.get(j);
        Vec2 chord = c.minus(a);
        // The chord length is divided by below, so coincident end points are rejected first; the
        // negation also catches NaN.
        if (!(chord.lengthSquared() > 1e-18)) return null;
        Vec2 m = a.plus(c).times(0.5);
        Vec2 u = new Vec2(-chord.y(), chord.x()).times(1 / chord.length()); // perpendicular to the chord
        double num = 0, den = 0;
        // Only interior samples feed the fit. A three-point run therefore fits exactly through its
        // middle sample.
        for (int k = i + 1; k < j; k++) {
            Vec2 q = p.get(k);
            // Equal distance from a and q for the centre m + t*u gives alpha * t = beta.
            Vec2 d = a.minus(q);
            double alpha = 2 * d.dot(u);
            double beta = a.lengthSquared() - q.lengthSquared() - 2 * d.dot(m);
            // Minimises Σ(alpha·t − beta)², whose solution is t = Σ alpha·beta / Σ alpha².
            num += alpha * beta; den += alpha * alpha;
        }
        // den is near zero when every interior sample lies on the chord's bisector direction,
        // giving no constraint on t.
        if (!(den > 1e-18)) return null;
        return m.plus(u.times(num / den));
    }
}
