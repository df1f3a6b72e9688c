package com.evmevik.burin.core.curves;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

/**
 * A circular arc. Built from two endpoints and a bulge {@code b = tan(θ/4)},
 * where θ is the signed included sweep. Trigonometry goes through DetMath.
 */
public record Arc(Vec2 center, double radius, double startAngle, double sweep) {

    /** Arc from chord (from→to) and bulge; null when degenerate. */
    public static Arc from(Vec2 from, Vec2 to, double bulge) {
        Vec2 chord = to.minus(from);
        double c = chord.length();
        // Written as !(c > 1e-12) so a NaN chord length is also treated as degenerate.
        if (!(c > 1e-12) || Math.abs(bulge) <= 1e-12 || !Double.isFinite(bulge)) {
            return null; // straight line or degenerate
        }
        // Perpendicular from chord midpoint to center.
        Vec2 left = new Vec2(-chord.y(), chord.x()).div(c);
        // Signed offset of the center from the chord midpoint; for bulge 1 (a semicircle) it is 0,
        // so the center lies on the midpoint.
        double sagitta = c * (1 - bulge * bulge) / (4 * bulge);
        Vec2 center = from.plus(to).times(0.5).plus(left.times(sagitta));
        // For chord 2 and bulge 1 this gives radius 1.
        double radius = c * (1 + bulge * bulge) / (4 * Math.abs(bulge));
        double startAngle = DetMath.atan2(from.y() - center.y(), from.x() - center.x());
        // Inverts bulge = tan(θ/4); the sign of the bulge sets the direction of the sweep.
        double sweep = 4.0 * DetMath.atan(bulge); // signed
        return new Arc(center, radius, startAngle, sweep);
    }

    /** Bulge for a sweep angle θ: tan(θ/4). */
    public static double bulge(double sweep) { return DetMath.tan(sweep / 4.0); }

    /**
     * Approximate an arc with cubic Béziers, splitting so no piece sweeps more
     * than 90°. Uses the standard kappa control distance.
     */
    public static List<PathSegment> cubics(Vec2 from, Vec2 to, double bulge) {
        Arc arc = from(from, to, bulge);
        List<PathSegment> out = new ArrayList<>();
        if (arc == null) {
            out.add(PathSegment.line(to));
            return out;
        }
        // Rounds up in steps of 90°; the -1e-9 keeps a sweep of exactly 180° at 2 pieces instead
        // of 3.
        int n = (int) Math.max(1, Math.ceil(Math.abs(arc.sweep) / (Math.PI / 2) - 1e-9));
        double step = arc.sweep / n;
        // For a 90° step, k is about 0.5523, the usual control-handle ratio for a quarter circle.
        double k = (4.0 / 3.0) * DetMath.tan(step / 4.0);
        double a = arc.startAngle;
        Vec2 p0 = from;
        for (int i = 0; i < n; i++) {
            double a1 = a + step;
            // The last piece ends at the exact endpoint, so rounding in arc.point cannot leave a
            // gap at to.
            Vec2 p3 = i == n - 1 ? to : arc.point(a1);
            // Tangent directions scaled by the control length.
            Vec2 t0 = new Vec2(-DetMath.sin(a), DetMath.cos(a)).times(arc.radius * k);
            Vec2 t1 = new Vec2(-DetMath.sin(a1), DetMath.cos(a1)).times(arc.radius * k);
            Vec2 c1 = p0.plus(t0);
            Vec2 c2 = p3.minus(t1);
            out.add(PathSegment.cubic(c1, c2, p3));
            p0 = p3;
            a = a1;
        }
        return out;
    }

    /** Point at parameter angle. */
    public Vec2 point(double at) {
        return new Vec2(center.x() + radius * DetMath.cos(at),
            center.y() + radius * DetMath.sin(at));
    }

    /** Whether a parameter angle lies within the arc's sweep. */
    public boolean contains(double angle) {
        double d = (angle - startAngle) * (sweep >= 0 ? 1 : -1);
        // Java's % keeps the sign of the dividend, so negatives are shifted into [0, 2π) below.
        d %= 2 * Math.PI;
        if (d < 0) d += 2 * Math.PI;
        return d <= Math.abs(sweep);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof Arc a)) return false;
        return center.equals(a.center) && radius == a.radius
            && startAngle == a.startAngle && sweep == a.sweep;
    }
    @Override public int hashCode() {
        int h = center.hashCode();
        // Adding 0.0 makes -0.0 hash like +0.0, matching equals, which compares with == and treats
        // the two zeros as equal.
        h = 31 * h + Double.hashCode(radius + 0.0);
        h = 31 * h + Double.hashCode(startAngle + 0.0);
        h = 31 * h + Double.hashCode(sweep + 0.0);
        return h;
    }
}
