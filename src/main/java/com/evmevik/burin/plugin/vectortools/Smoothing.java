/*
 * Evens out a hand drawn path. smooth resamples it at fixed spacing and, when asked, pins sharp
 * corners found on a simplified copy onto the samples. It then low-passes the points, per run
 * between pins when there are any, and fits and cleans curves with CurveFitter. The neighbour
 * helpers wrap indices on closed paths and mirror through the end point on open ones. bezier and
 * curve separately turn a point list into a centripetal Catmull-Rom cubic curve.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.CurveFitter;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Smooths hand drawn vector paths while preserving deliberate corners. */
public final class Smoothing {
    private Smoothing() {}

    static List<Vec2> resample(List<Vec2> pts, boolean closed, double spacing) {
        if (pts.size() < 2 || !(spacing > 0)) return pts;
        List<Vec2> ring = new ArrayList<>(pts);
        if (closed) ring.add(pts.get(0));
        double total = Geometry.length(ring, false);
        if (!(total > spacing)) return pts;
        // The segment count is the rounded length over spacing, at least 3 for closed paths and 2
        // for open ones. For example, an open length of 10 with spacing 2.5 gives n 4 and step
        // 2.5, with samples at 0, 2.5, 5, 7.5 and 10.
        int n = Math.max(closed ? 3 : 2, (int) CFormat.rounded(total / spacing));
        double step = total / n;
        int seg = 0;
        double segStart = 0;
        List<Vec2> out = new ArrayList<>();
        out.add(ring.get(0));
        for (int k = 1; k < (closed ? n : n + 1); k++) {
            double target = Math.min(total, k * step);
            while (seg < ring.size() - 2 && segStart + ring.get(seg).distance(ring.get(seg + 1)) < target) {
                segStart += ring.get(seg).distance(ring.get(seg + 1));
                seg++;
            }
            double len = ring.get(seg).distance(ring.get(seg + 1));
            out.add(len > 0 ? ring.get(seg).lerp(ring.get(seg + 1), (target - segStart) / len) : ring.get(seg));
        }
        if (!closed) out.set(out.size() - 1, pts.get(pts.size() - 1));
        return out;
    }

    static List<Vec2> gaussian(List<Vec2> pts, boolean closed, double sigma) {
        int n = pts.size();
        if (n < 3 || !(sigma > 0)) return pts;
        // The kernel radius covers three sigmas. For example, sigma 4 gives r 12 and 25 weights,
        // which are normalised by wsum afterwards.
        int r = Math.max(1, (int) Math.ceil(sigma * 3));
        double[] w = new double[2 * r + 1];
        double wsum = 0;
        for (int k = -r; k <= r; k++) wsum += w[k + r] = DetMath.exp(-(k * k) / (2 * sigma * sigma));
        List<Vec2> out = new ArrayList<>(pts);
        for (int i = 0; i < n; i++) {
            // Open end points stay fixed, which is what keeps pinned corners exact when runs are
            // filtered.
            if (!closed && (i == 0 || i == n - 1)) continue;
            Vec2 acc = Vec2.zero;
            for (int k = -r; k <= r; k++) acc = acc.plus(at(pts, closed, i + k).times(w[k + r]));
            out.set(i, acc.div(wsum));
        }
        return out;
    }

    private static Vec2 at(List<Vec2> pts, boolean closed, int i) {
        int n = pts.size();
        if (closed) return pts.get(((i % n) + n) % n);
        // Past an open end the path is mirrored through the end point, so index -2 yields 2*p0 -
        // p2 and the average is not pulled back toward the interior.
        if (i < 0) return pts.get(0).times(2).minus(pts.get(Math.min(n - 1, -i)));
        if (i >= n) return pts.get(n - 1).times(2).minus(pts.get(Math.max(0, 2 * (n - 1) - i)));
        return pts.get(i);
    }

    /** Gaussian filter corrected by a second pass (2g - gg), which keeps the result closer to the input shape. */
    static List<Vec2> lowPass(List<Vec2> pts, boolean closed, double sigma) {
        List<Vec2> g = gaussian(pts, closed, sigma);
        List<Vec2> gg = gaussian(g, closed, sigma);
        List<Vec2> out = new ArrayList<>(g.size());
        for (int i = 0; i < Math.min(g.size(), gg.size()); i++) out.add(g.get(i).times(2).minus(gg.get(i)));
        return out;
    }

    static List<Vec2> corners(List<Vec2> pts, boolean closed, double angle) {
        int n = pts.size();
        List<Vec2> out = new ArrayList<>();
        if (n < 3) return out;
        for (int i = 0; i < n; i++) {
            if (!closed && (i == 0 || i == n - 1)) continue;
            Vec2 prev = pts.get((i + n - 1) % n), cur = pts.get(i), next = pts.get((i + 1) % n);
            // Gives the turn in degrees between the incoming and outgoing directions: 0 for
            // straight on, 90 for a right angle. The dot product is clamped so rounding cannot
            // push acos outside its domain.
            double turn = DetMath.acos(Math.max(-1, Math.min(1, cur.minus(prev).normalized().dot(next.minus(cur).normalized())))) * 180 / Math.PI;
            if (turn >= angle) out.add(cur);
        }
        return out;
    }

    /**
     * Resamples the path evenly and low passes it, keeping corners that turn by at least keepCorners degrees pinned
     * when given. The result is fitted with curves and cleaned.
     */
    public static VectorPath smooth(VectorPath path, double amount, Double keepCorners) {
        if (!(amount > 0) || path.points().size() < 3) return path;
        boolean closed = path.closed();
        // With amount 2, the spacing is 0.5 and sigma is 4 samples. Below amount 0.04, the 0.01
        // spacing floor makes sigma shrink instead.
        double spacing = Math.max(0.01, amount / 4);
        double sigma = amount / spacing;
        List<Vec2> corners = new ArrayList<>();
        if (keepCorners != null) {
            // Corners are looked for on a polyline simplified with tolerance 0.15 times amount, so
            // small jitter does not count as a turn.
            List<Vec2> rough = Geometry.simplifyPolyline(path.points(), amount * 0.15, closed);
            corners = corners(rough, closed, keepCorners);
        }
        List<Vec2> pts = new ArrayList<>(resample(path.points(), closed, spacing));
        // Pin each corner onto the nearest resampled point.
        List<Integer> fixed = new ArrayList<>();
        for (Vec2 c : corners) {
            int best = -1;
            for (int i = 0; i < pts.size(); i++) if (best < 0 || pts.get(i).distance(c) < pts.get(best).distance(c)) best = i;
            // When two corners are nearest the same sample, only the first is kept, and that
            // sample is replaced by the corner itself.
            if (best >= 0 && !fixed.contains(best)) { pts.set(best, c); fixed.add(best); }
        }
        Collections.sort(fixed);
        if (fixed.isEmpty()) pts = lowPass(pts, closed, sigma);
        else {
            // Filter each sub-run between pinned corners independently, keeping the corners exact.
            List<List<Vec2>> runs = new ArrayList<>();
            int n = pts.size();
            if (closed) {
                // The ring is rotated to start at the first pin. For example, n 10 with pins 2 and
                // 7 gives cuts 0, 5 and 10, and runs over samples 2 to 7 and 7, 8, 9, 0, 1, 2,
                // each ending on the next pin.
                int f0 = fixed.get(0);
                List<Vec2> r = new ArrayList<>(pts.subList(f0, n)); r.addAll(pts.subList(0, f0));
                List<Integer> cuts = new ArrayList<>();
                for (int f : fixed) cuts.add(f - f0); cuts.add(n);
                for (int k = 0; k < cuts.size() - 1; k++) {
                    int from = cuts.get(k), len = cuts.get(k + 1) - cuts.get(k);
                    List<Vec2> run = new ArrayList<>(r.subList(from, Math.min(r.size(), from + len)));
                    run.add(r.get(cuts.get(k + 1) % n));
                    runs.add(run);
                }
            } else {
                List<Integer> cuts = new ArrayList<>();
                cuts.add(0);
                // Pins at either end are skipped because the ends are run boundaries anyway.
                for (int f : fixed) if (f > 0 && f < n - 1) cuts.add(f);
                cuts.add(n - 1);
                for (int k = 0; k < cuts.size() - 1; k++)
                    runs.add(new ArrayList<>(pts.subList(cuts.get(k), cuts.get(k + 1) + 1)));
            }
            List<Vec2> joined = new ArrayList<>();
            for (List<Vec2> run : runs) {
                // Each run is filtered as open so its end pins stay fixed; runs of fewer than 3
                // points are kept as they are.
                List<Vec2> smoothed = run.size() >= 3 ? lowPass(run, false, sigma) : run;
                // Each later run drops its first point, which is the previous run's last pin.
                joined.addAll(joined.isEmpty() ? smoothed : smoothed.subList(1, smoothed.size()));
            }
            // The closed result ends on the first pin again, so that copy is removed. The point
            // list now starts at the first pin rather than at the path's old start.
            if (closed) joined.remove(joined.size() - 1);
            pts = joined;
        }
        VectorPath out = path.copy();
        out.setPoints(pts);
        // The fit tolerance scales with amount (0.04 for amount 2) with a floor of 0.005.
        return CurveFitter.fitted(out.cleaned(), Math.max(0.005, amount * 0.02)).cleaned();
    }

    public static VectorPath smooth(VectorPath path, double amount) { return smooth(path, amount, null); }

    /** Centripetal Catmull Rom through the points, flattened to within tolerance. */
    public static List<Vec2> curve(List<Vec2> through, boolean closed, double tolerance) {
        return bezier(through, closed).flattened(closed, tolerance);
    }

    public static List<Vec2> curve(List<Vec2> through, boolean closed) { return curve(through, closed, 0.01); }

    public static PathCurve bezier(List<Vec2> through, boolean closed) {
        List<Vec2> pts = new ArrayList<>();
        // Drops consecutive points within 1e-9 of each other, and on a closed path a last point
        // that repeats the first, so no segment has zero length.
        for (int i = 0; i < through.size(); i++) if (i == 0 || through.get(i).distance(through.get(i - 1)) > 1e-9) pts.add(through.get(i));
        if (closed && pts.size() > 1 && pts.get(0).distance(pts.get(pts.size() - 1)) <= 1e-9) pts.remove(pts.size() - 1);
        if (pts.size() < 3) return new PathCurve(pts, closed && pts.size() > 2);
        int n = pts.size();
        PathCurve out = new PathCurve(pts.get(0), List.of());
        // A closed curve gets one segment per point, the last returning to the start; an open one
        // gets n - 1.
        for (int i = 0; i < (closed ? n : n - 1); i++) {
            Vec2 p0 = p(pts, closed, i - 1), p1 = p(pts, closed, i), p2 = p(pts, closed, i + 1), p3 = p(pts, closed, i + 2);
            double t01 = t(p0, p1), t12 = t(p1, p2), t23 = t(p2, p3);
            // Tangents use the centripetal Catmull-Rom form, with knot spacing equal to the square
            // root of the chord length, scaled to the p1-p2 span. A third of each tangent gives
            // the Bezier control points.
            Vec2 m1 = p1.minus(p0).div(t01).minus(p2.minus(p0).div(t01 + t12)).plus(p2.minus(p1).div(t12)).times(t12);
            Vec2 m2 = p2.minus(p1).div(t12).minus(p3.minus(p1).div(t12 + t23)).plus(p3.minus(p2).div(t23)).times(t12);
            out.segments.add(PathSegment.cubic(p1.plus(m1.div(3)), p2.minus(m2.div(3)), p2));
        }
        return out;
    }

    private static double t(Vec2 a, Vec2 b) { return Math.max(1e-9, Math.sqrt(a.distance(b))); }

    private static Vec2 p(List<Vec2> pts, boolean closed, int i) {
        int n = pts.size();
        if (closed) return pts.get(((i % n) + n) % n);
        // Open ends are extended by mirroring the neighbour, for example p(-1) = 2*p0 - p1.
        if (i < 0) return pts.get(0).times(2).minus(pts.get(1));
        if (i >= n) return pts.get(n - 1).times(2).minus(pts.get(n - 2));
        return pts.get(i);
    }
}
