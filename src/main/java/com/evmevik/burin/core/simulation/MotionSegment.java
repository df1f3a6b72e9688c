package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.ArcPlane;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;

/** One motion the machine can perform, as the simulator re-reads it back from the emitted G-Code. */
public final class MotionSegment {

    /** {@code dwell} is a G4 pause — no travel, just holds in place. */
    public enum Kind { rapid, cut, dwell }

    public Kind kind;
    public Vec3 start;
    public Vec3 end;
    /** Non-null for an arc: its center, in machine space. */
    public Vec3 center;
    /** Arc plane (G17/G18/G19). */
    public ArcPlane plane;
    public boolean clockwise;
    /** Active feed at this move, mm/min. */
    public double feed;
    /** Normalized power, 0…1. */
    public double power;
    /** Duration of this move, seconds. */
    public double seconds;
    /** 0-based source line index. */
    public int line;

    public MotionSegment(Kind kind, Vec3 start, Vec3 end, Vec3 center, ArcPlane plane, boolean clockwise,
                         double feed, double power, double seconds, int line) {
        this.kind = kind; this.start = start; this.end = end; this.center = center; this.plane = plane;
        this.clockwise = clockwise; this.feed = feed; this.power = power; this.seconds = seconds; this.line = line;
    }

    public MotionSegment(Kind kind, Vec3 start, Vec3 end, Vec3 center, boolean clockwise,
                         double feed, double power, double seconds, int line) {
        this(kind, start, end, center, ArcPlane.xy, clockwise, feed, power, seconds, line);
    }

    public MotionSegment(Kind kind, Vec3 start, Vec3 end, double feed, double seconds, int line) {
        this(kind, start, end, null, ArcPlane.xy, false, feed, 0, seconds, line);
    }

    /** A copy of this segment — endpoints, center, plane, direction, feed, power, seconds and line. */
    public MotionSegment copy() {
        return new MotionSegment(kind, start, end, center, plane, clockwise, feed, power, seconds, line);
    }

    /**
     * Rotates axes so the arc plane becomes x/y and its normal becomes z; fromPlane is the inverse
     * rotation.
     */
    private Vec3 inPlane(Vec3 p) {
        return switch (plane) {
            case zx -> new Vec3(p.z(), p.x(), p.y());
            case yz -> new Vec3(p.y(), p.z(), p.x());
            default -> p;
        };
    }

    private Vec3 fromPlane(Vec3 p) {
        return switch (plane) {
            case zx -> new Vec3(p.y(), p.z(), p.x());
            case yz -> new Vec3(p.z(), p.x(), p.y());
            default -> p;
        };
    }

    /** Signed arc sweep (radians; negative for clockwise), or 0 for straight moves. */
    public double sweep() {
        if (center == null) return 0;
        Vec3 start = inPlane(this.start);
        Vec3 end = inPlane(this.end);
        Vec3 c = inPlane(this.center);
        double a0 = DetMath.atan2(start.y() - c.y(), start.x() - c.x());
        double a1 = DetMath.atan2(end.y() - c.y(), end.x() - c.x());
        double d = a1 - a0;
        // Forces a nonzero sweep in the commanded direction: equal start and end angles mean a
        // full circle, e.g. start = end gives -2π clockwise.
        if (clockwise) {
            while (d >= -1e-12) d -= Math.PI * 2;
        } else {
            while (d <= 1e-12) d += Math.PI * 2;
        }
        return d;
    }

    /** Path length of this move in millimeters, including the helical rise for arcs. */
    public double length() {
        if (center == null) return start.distance(end);
        Vec3 start = inPlane(this.start);
        Vec3 end = inPlane(this.end);
        Vec3 c = inPlane(this.center);
        // Radius is measured at the start point only; a mismatched end radius is not reflected in
        // the length.
        double r = start.xy().distance(c.xy());
        double arc = Math.abs(sweep()) * r;
        double dz = end.z() - start.z();
        // Helix length: the in-plane arc and the rise along the normal axis combined by
        // Pythagoras.
        return Math.sqrt(arc * arc + dz * dz);
    }

    /** The position at fraction {@code at} (clamped to 0…1) along this move. */
    public Vec3 point(double at) {
        double f = Math.min(1.0, Math.max(0, at));
        if (center == null) {
            return new Vec3(
                    start.x() + (end.x() - start.x()) * f,
                    start.y() + (end.y() - start.y()) * f,
                    start.z() + (end.z() - start.z()) * f);
        }
        Vec3 start = inPlane(this.start);
        Vec3 end = inPlane(this.end);
        Vec3 c = inPlane(this.center);
        double r0 = start.xy().distance(c.xy());
        double r1 = end.xy().distance(c.xy());
        // The radius is interpolated linearly, so an end point off the circle is reached by a
        // spiral.
        double r = r0 + (r1 - r0) * f;
        double a = DetMath.atan2(start.y() - c.y(), start.x() - c.x()) + sweep() * f;
        return fromPlane(new Vec3(c.x() + r * DetMath.cos(a), c.y() + r * DetMath.sin(a),
                start.z() + (end.z() - start.z()) * f));
    }

    /**
     * Polyline vertices along this move (excluding the start point). A straight move returns just
     * its endpoint; an arc is split into enough steps to keep each chord within {@code tolerance}
     * millimeters of the arc.
     */
    public List<Vec3> polyline(double tolerance) {
        List<Vec3> out = new ArrayList<>();
        if (center == null) {
            out.add(end);
            return out;
        }
        // The 1e-6 floor avoids dividing by zero for a degenerate radius.
        double r = Math.max(inPlane(start).xy().distance(inPlane(center).xy()), 1e-6);
        // Chord sagitta r(1 - cos(θ/2)) ≤ tolerance gives θ = 2·acos(1 - tol/r); e.g. r = 10 mm,
        // tol 0.02 mm gives about 0.127 rad.
        double maxStep = 2 * DetMath.acos(Math.max(-1, Math.min(1,
                1 - Math.max(0.0001, tolerance) / r)));
        // At least one step; the 0.001 floor caps the count when the tolerance is tiny.
        int n = Math.max(1, (int) Math.ceil(Math.abs(sweep()) / Math.max(0.001, maxStep)));
        for (int k = 1; k <= n; k++) out.add(point((double) k / n));
        return out;
    }

    /** {@link #polyline(double)} with a 0.02 mm tolerance. */
    public List<Vec3> polyline() {
        return polyline(0.02);
    }
}
