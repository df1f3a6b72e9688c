/*
 * Measures a polyline by arc length so positions and directions can be looked up by distance along
 * it. The constructor builds a table of running lengths from the cleaned points. point and tangent
 * read it by binary search after normalized wraps the distance on a closed path or clamps it on an
 * open one. arc goes the other way, from a location to a distance, and reversed builds a new
 * sampler over the points in opposite order.
 */
package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class PathSampler {

    public final List<Vec2> points;
    public final boolean closed;
    /**
     * cumulative[i] is the path length from the first point to point i. A closed path has one
     * extra entry for the closing segment, so the last entry is the total length.
     */
    public final double[] cumulative;

    public PathSampler(List<Vec2> points, boolean closed) {
        List<Vec2> pts = new VectorPath(points, closed).cleaned().points();
        this.points = pts;
        // A path with fewer than three points after cleaning is treated as open.
        this.closed = closed && pts.size() >= 3;

        int n = pts.size();
        // Sized at least 1, so an empty path still has length 0.
        double[] cum = new double[Math.max(1, n + (this.closed ? 1 : 0))];
        cum[0] = 0;
        int len = 1;
        if (n > 1) {
            for (int i = 1; i < n; i++) {
                cum[len++] = cum[i - 1] + pts.get(i).distance(pts.get(i - 1));
            }
        }
        if (this.closed) {
            cum[len] = cum[n - 1] + pts.get(n - 1).distance(pts.get(0));
            len++;
        }
        this.cumulative = (len == cum.length) ? cum : Arrays.copyOf(cum, len);
    }

    public PathSampler(VectorPath path) {
        this(path.points(), path.closed());
    }

    public double length() {
        return cumulative[cumulative.length - 1];
    }

    private int segmentCount() {
        return cumulative.length - 1;
    }

    public double normalized(double s) {
        double length = length();
        // Zero, tiny or NaN length all map to 0.
        if (!(length > 1e-12)) {
            return 0;
        }
        if (closed) {
            // Closed paths wrap: with length 10, -3 maps to 7 and 23 maps to 3. Open paths clamp
            // to the ends instead.
            double r = s % length;
            return r < 0 ? r + length : r;
        }
        return Math.min(Math.max(s, 0.0), length);
    }

    /**
     * Binary search for the first segment whose end distance is at least at, so a distance exactly
     * on a vertex belongs to the earlier segment. With cumulative [0, 2, 5, 9], at 5 gives segment
     * 1.
     */
    private int segment(double at) {
        if (segmentCount() <= 0) {
            return 0;
        }
        int lo = 0, hi = segmentCount() - 1;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            if (cumulative[mid + 1] < at) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private Vec2 endA(int i) {
        return points.get(i % points.size());
    }

    /**
     * The modulo makes the closing segment of a closed path end at points[0].
     */
    private Vec2 endB(int i) {
        return points.get((i + 1) % points.size());
    }

    public Vec2 point(double at) {
        if (points.size() <= 1) {
            return points.isEmpty() ? Vec2.zero : points.get(0);
        }
        double s = normalized(at);
        int i = segment(s);
        Vec2 a = endA(i), b = endB(i);
        double len = cumulative[i + 1] - cumulative[i];
        // A zero-length segment returns its start point.
        double t = len > 1e-12 ? Math.min(1.0, Math.max(0.0, (s - cumulative[i]) / len)) : 0.0;
        return a.lerp(b, t);
    }

    public Vec2 tangent(double at) {
        if (points.size() <= 1) {
            return new Vec2(1, 0);
        }
        double s = normalized(at);
        int i = segment(s), tries = 0;
        // Zero-length segments are skipped forward, wrapping past the last, with at most one try
        // per segment; if all are empty, the direction falls back to (1, 0).
        while (cumulative[i + 1] - cumulative[i] <= 1e-12 && tries < segmentCount()) {
            i = (i + 1) % segmentCount();
            tries++;
        }
        Vec2 d = endB(i).minus(endA(i));
        return d.length() > 1e-12 ? d.times(1.0 / d.length()) : new Vec2(1, 0);
    }

    /**
     * Projects onto every segment in turn and returns the arc position of the closest projection;
     * on a tie the earlier segment wins.
     */
    public double arc(Vec2 nearest) {
        if (points.size() <= 1) {
            return 0;
        }
        double bestS = 0, bestD = Double.POSITIVE_INFINITY;
        for (int i = 0; i < segmentCount(); i++) {
            Vec2 a = endA(i), b = endB(i);
            Vec2 d = b.minus(a);
            double len2 = d.lengthSquared();
            double t = len2 > 1e-18
                    ? Math.min(1.0, Math.max(0.0, nearest.minus(a).dot(d) / len2))
                    : 0.0;
            Vec2 q = a.lerp(b, t);
            double dist = q.distance(nearest);
            if (dist < bestD) {
                bestD = dist;
                bestS = cumulative[i] + t * (cumulative[i + 1] - cumulative[i]);
            }
        }
        return bestS;
    }

    public PathSampler reversed() {
        if (closed) {
            List<Vec2> r = new ArrayList<>(points.size());
            // Point 0 stays first so the start position is unchanged: A, B, C, D becomes A, D, C,
            // B.
            r.add(points.get(0));
            for (int i = points.size() - 1; i >= 1; i--) {
                r.add(points.get(i));
            }
            return new PathSampler(r, true);
        }
        return new PathSampler(Geometry.reversed(points), false);
    }
}
