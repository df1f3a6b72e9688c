package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

/**
 * Fits runs of a flattened path with arcs in a plane. Each candidate arc is
 * accepted only if the segments grbl would emit for it stay within tolerance
 * of the original points.
 */
public final class PlaneArcFitter {
    private PlaneArcFitter() {}

    public static final double grblArcTolerance = 0.002;
    public static final double gouge = 0.002;
    static final double fineArcTolerance = 0.0001;
    // Longest run of points tried as one piece.
    static final int maxRun = 2000;

    public record Piece(int end, Vec2 offset, boolean clockwise) {}

    private static double safeMax(final double x, final double y) { return y >= x ? y : x; }
    private static double safeMin(final double x, final double y) { return y < x ? y : x; }

    public static List<Piece> fit(final List<Vec2> points, final ArcPlane plane,
            final double tolerance, final DoubleUnaryOperator round) {
        final var n = points.size();
        final var out = new ArrayList<Piece>();
        int i = 0;
        // Each pass emits one piece from i; if no arc fits, a single straight segment to i + 1 is
        // used, so the loop always moves on.
        while (i < n - 1) {
            int good = i + 1;
            Piece best = null;
            // Double the span until a piece fails, up to maxRun.
            Integer bad = null;
            // Spans grow 2, 4, 8 and so on, stopping at the first failure, past the last point, or
            // beyond maxRun.
            for (int span = 2; i + span < n && span <= maxRun; span *= 2) {
                final var p = piece(points, i, i + span, plane, tolerance, round);
                if (p != null) { good = i + span; best = p; continue; }
                bad = i + span;
                break;
            }
            if (bad == null) {
                // Try the longest allowed span as well.
                final var top = Math.min(n - 1, i + maxRun);
                if (top > good) {
                    final var p = piece(points, i, top, plane, tolerance, round);
                    if (p != null) { good = top; best = p; } else bad = top;
                }
            }
            if (bad != null) {
                // Bisect between the last span that fit and the first that failed.
                int hi = bad, lo = good;
                while (hi - lo > 1) {
                    final int mid = (lo + hi) / 2;
                    final var p = piece(points, i, mid, plane, tolerance, round);
                    if (p != null) { lo = mid; best = p; } else hi = mid;
                }
                good = lo;
            }
            // After bisection, best may belong to a shorter span than good; in that case a single
            // line step is emitted instead.
            if (best == null || best.end() != good) { out.add(new Piece(i + 1, null, false)); good = i + 1; }
            else out.add(best);
            i = good;
        }
        return out;
    }

    /// Feasible range of signed curvature for a candidate arc.
    private static final class Band {
        double kLo = Double.NEGATIVE_INFINITY, kHi = Double.POSITIVE_INFINITY;
        boolean possible = true;
    }

    /// Narrows the band so that the arc from `a` to `b` passes above `q`
    /// (`lower`) or below it; marks the band impossible when `q` lies outside
    /// the span of the chord on the wrong side.
    private static void constrain(final Band band, final Vec2 a, final Vec2 b, final double c,
            final double s, final Vec2 q, final boolean lower) {
        final var qa = q.minus(a);
        final var bq = b.minus(q);
        final double cross = qa.cross(bq);
        // The chord direction sign s makes above and below independent of whether the chord runs
        // left or right.
        final boolean above = -s * cross > 0;
        // A point outside the chord's span can't be bounded by curvature; only its side decides
        // whether the band stays possible.
        if (a.minus(q).dot(b.minus(q)) >= 0) { if (lower == above) band.possible = false; return; }
        final double k = -s * 2 * cross / (qa.length() * bq.length() * c);
        if (lower) band.kLo = safeMax(band.kLo, k); else band.kHi = safeMin(band.kHi, k);
    }
    private static final double[] samples = {0, .25, .5, .75};

    static Piece piece(final List<Vec2> p, final int i, final int j, final ArcPlane plane,
            final double tolerance, final DoubleUnaryOperator round) {
        final var a = p.get(i); final var b = p.get(j);
        final var d = b.minus(a);
        final double c = d.length();
        if (!(c > 1e-9)) return null;
        final double s = d.x() > 0 ? 1 : -1;
        final var band = new Band();
        // Upper points sit 0.8 of the tolerance above the samples, leaving room for the segmented
        // arc to stray.
        final double ceiling = .8 * tolerance;
        for (int k = i; k < j; k++) {
            final var start = p.get(k); final var end = p.get(k + 1);
            for (final double t : samples) {
                // The start point a is skipped since every arc passes through it.
                if (k > i || t > 0) {
                    final var q = start.lerp(end, t);
                    constrain(band, a, b, c, s, q, true);
                    constrain(band, a, b, c, s, new Vec2(q.x(), q.y() + ceiling), false);
                }
            }
            if (!band.possible) return null;
        }
        final double kLo = band.kLo, kHi = band.kHi;
        if (!(kLo <= kHi)) return null;
        if (kLo <= 0 && kHi >= 0)
            // Zero curvature fits: accept a straight line if it stays within tolerance.
            return within(java.util.List.of(b), p, i, j, s, grblArcTolerance, tolerance) ? new Piece(j, null, false) : null;
        final double k = .5 * (kLo + kHi);
        final double r = 1 / Math.abs(k);
        // Radii from 0.05 to 5000 are allowed, and the chord must be shorter than the diameter.
        if (!(r >= ArcFitter.minRadius && r <= ArcFitter.maxRadius && 2 * r > c * (1 + 1e-9))) return null;
        final var up = new Vec2(-d.y(), d.x()).times(s / c);
        final var bulge = k > 0 ? up : up.times(-1);
        final var center = a.plus(b).times(.5).minus(bulge.times(Math.sqrt(r * r - c * c / 4)));
        final var off = new Vec2(round.applyAsDouble(center.x() - a.x()), round.applyAsDouble(center.y() - a.y()));
        final double rr = off.length();
        // The rounded center must still be about equally far from both ends.
        if (!(Math.abs(rr - b.minus(a.plus(off)).length()) <= safeMax(grblArcTolerance, .0005 * rr))) return null;
        final boolean cwUW = (k > 0) == (s > 0);
        final boolean clockwise = plane == ArcPlane.zx ? !cwUW : cwUW;
        // Check the segments grbl would emit at its own and at a finer arc tolerance.
        for (final double[] pass : new double[][]{{grblArcTolerance, grblArcTolerance, tolerance},
                {fineArcTolerance, .0019, tolerance - fineArcTolerance}}) {
            final var path = grblArc(a, off, b, plane, clockwise, pass[0]);
            if (path == null || !within(path, p, i, j, s, pass[1], pass[2])) return null;
        }
        return new Piece(j, off, clockwise);
    }

    /// Swaps the axes for the zx plane.
    private static Vec2 axes(final ArcPlane plane, final Vec2 v) { return plane == ArcPlane.zx ? new Vec2(v.y(), v.x()) : v; }

    /// Reproduces grbl's arc segmentation: the intermediate chord points
    /// followed by the endpoint, or null for an arc of half a turn or more.
    public static List<Vec2> grblArc(final Vec2 a, final Vec2 offset, final Vec2 b,
            final ArcPlane plane, final boolean clockwise, final double arcTolerance) {
        final var pos = axes(plane, a); final var o = axes(plane, offset); final var target = axes(plane, b);
        final var center = pos.plus(o);
        final var r0 = new Vec2(-o.x(), -o.y());
        final var rt = target.minus(center);
        final double radius = o.length();
        double travel = DetMath.atan2(r0.x() * rt.y() - r0.y() * rt.x(), r0.x() * rt.x() + r0.y() * rt.y());
        // The 5e-7 margin makes coincident ends count as a full turn, which is then rejected.
        if (clockwise) { if (travel >= -5e-7) travel -= 2 * Math.PI; }
        else if (travel <= 5e-7) travel += 2 * Math.PI;
        if (!(Math.abs(travel) < Math.PI)) return null;
        // Segment count follows the chord sagitta rule: with radius 10 and tolerance 0.002 each
        // segment spans about 0.4 of arc length.
        final int segments = (int)Math.floor(Math.abs(.5 * travel * radius) / Math.sqrt(arcTolerance * (2 * radius - arcTolerance)));
        final var out = new ArrayList<Vec2>(Math.max(1, segments + 1));
        if (segments > 1) {
            final double step = travel / segments;
            for (int k = 1; k < segments; k++) {
                final double theta = step * k;
                final double ct = DetMath.cos(theta), st = DetMath.sin(theta);
                out.add(axes(plane, center.plus(new Vec2(r0.x() * ct - r0.y() * st, r0.x() * st + r0.y() * ct))));
            }
        }
        // The exact endpoint b is appended so rounding of the center never shifts the end.
        out.add(b);
        return out;
    }

    private static double value(final List<Vec2> line, final int to, final double u, final double s, final int[] k) {
        // Interpolate y at u along a polyline monotone in x, advancing the
        // cursor k and clamping to the current segment.
        while (k[0] < to - 2 && (line.get(k[0] + 1).x() - u) * s < 0) k[0]++;
        final var a = line.get(k[0]); final var b = line.get(k[0] + 1);
        final double t = (u - a.x()) / (b.x() - a.x());
        return a.y() + (b.y() - a.y()) * safeMin(1, safeMax(0, t));
    }

    static boolean within(final List<Vec2> path, final List<Vec2> p, final int i, final int j,
            final double s, final double low, final double high) {
        // The path must advance strictly in x; then each polyline's points must
        // lie within [-low, high] of the other, ending at p[j].
        final var q = new ArrayList<Vec2>(path.size() + 1);
        q.add(p.get(i)); q.addAll(path);
        for (int k = 1; k < q.size(); k++) if ((q.get(k).x() - q.get(k - 1).x()) * s <= 0) return false;
        final int[] k = {i};
        // Each emitted point must sit between low below and high above the original polyline.
        for (int v = 1; v < q.size() - 1; v++) { final var qv = q.get(v); final double gap = qv.y() - value(p, j + 1, qv.x(), s, k); if (gap < -low || gap > high) return false; }
        final int[] m = {0};
        // Each original point must lie within the same band of the emitted path, checked in the
        // other direction.
        for (int v = i + 1; v < j; v++) { final var pv = p.get(v); final double gap = value(q, q.size(), pv.x(), s, m) - pv.y(); if (gap < -low || gap > high) return false; }
        final var last = q.get(q.size() - 1);
        return Math.abs(last.x() - p.get(j).x()) < 1e-9 && Math.abs(last.y() - p.get(j).y()) < 1e-9;
    }
}
