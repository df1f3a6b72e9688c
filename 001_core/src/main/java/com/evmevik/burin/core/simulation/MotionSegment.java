package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;

/**
 * One useful move: a straight line, or an arc about a centre. An arc's sweep always runs in its
 * direction and is never zero, so a closed arc is a full turn.
 */
public final class MotionSegment {
    public enum Kind { rapid, cut, dwell }

    public Kind kind;
    public Vec3 start;
    public Vec3 end;
    public Vec2 center;
    public boolean clockwise;
    public double feed;
    /** Commanded laser power, normalised to the maximum power. Zero for rapids. */
    public double power;
    public double seconds;
    public int line;

    public MotionSegment(Kind kind, Vec3 start, Vec3 end, Vec2 center, boolean clockwise, double feed, double power, double seconds, int line) {
        this.kind = kind;
        this.start = start;
        this.end = end;
        this.center = center;
        this.clockwise = clockwise;
        this.feed = feed;
        this.power = power;
        this.seconds = seconds;
        this.line = line;
    }

    public MotionSegment(Kind kind, Vec3 start, Vec3 end, double feed, double seconds, int line) {
        this(kind, start, end, null, false, feed, 0, seconds, line);
    }

    public MotionSegment copy() {
        return new MotionSegment(kind, start, end, center, clockwise, feed, power, seconds, line);
    }

    /** Signed arc sweep up to a full turn; zero for a straight line. */
    public double sweep() {
        Vec2 c = center;
        if (c == null) return 0;
        double a0 = DetMath.atan2(start.y() - c.y(), start.x() - c.x());
        double a1 = DetMath.atan2(end.y() - c.y(), end.x() - c.x());
        // Both angles lie in -π..π, so the raw difference is within -2π..2π before wrapping.
        double d = a1 - a0;
        if (clockwise) {
            while (d >= -1e-12) d -= 6.283185307179586;
        } else {
            while (d <= 1e-12) d += 6.283185307179586;
        }
        return d;
    }

    public double length() {
        Vec2 c = center;
        if (c == null) return start.distance(end);
        // The radius is taken at the start; the end's radius only affects point().
        double r = start.xy().distance(c);
        double arc = Math.abs(sweep()) * r;
        double dz = end.z() - start.z();
        // Helical length: the arc length and the Z rise combined as legs of a right triangle.
        return Math.sqrt(arc * arc + dz * dz);
    }

    /** Point at fraction {@code at} in 0..1. */
    public Vec3 point(double at) {
        double f = Math.min(1, Math.max(0, at));
        Vec2 c = center;
        if (c == null)
            return new Vec3(start.x() + (end.x() - start.x()) * f, start.y() + (end.y() - start.y()) * f, start.z() + (end.z() - start.z()) * f);
        double r0 = start.xy().distance(c);
        double r1 = end.xy().distance(c);
        // The radius is blended from start to end so the arc still ends exactly at its end point.
        double r = r0 + (r1 - r0) * f;
        double a = DetMath.atan2(start.y() - c.y(), start.x() - c.x()) + sweep() * f;
        return new Vec3(c.x() + r * DetMath.cos(a), c.y() + r * DetMath.sin(a), start.z() + (end.z() - start.z()) * f);
    }

    /** A densified polyline. The tolerance bounds the chord error on arcs; lines return the end only. */
    public List<Vec3> polyline(double tolerance) {
        var v = new ArrayList<Vec3>();
        Vec2 c = center;
        if (c == null) {
            v.add(end);
            return v;
        }
        double r = Math.max(start.xy().distance(c), 1e-6);
        // Step angle whose chord sags by at most the tolerance: 2·acos(1 − tol/r). E.g. r = 1, tol
        // = 0.02 gives about 0.40 rad.
        double maxStep = 2 * DetMath.acos(Math.max(-1.0, Math.min(1.0, 1 - Math.max(1e-4, tolerance) / r)));
        // The step is floored at 1e-3 rad so a tiny tolerance cannot demand unbounded points; at
        // least one point is always produced.
        int n = Math.max(1, (int) Math.ceil(Math.abs(sweep()) / Math.max(1e-3, maxStep)));
        for (int k = 1; k <= n; k++) v.add(point(k / (double) n));
        return v;
    }

    public List<Vec3> polyline() {
        return polyline(0.02);
    }
}
