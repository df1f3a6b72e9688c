package com.evmevik.burin.core.curves;

import com.evmevik.burin.core.ArcFitter;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Turns sampled point polylines back into analytic curves.
 *
 * Corners are found by turning angle, then each smooth run is fitted piece by
 * piece as a straight line, a circular arc, or a least-squares cubic. Every
 * candidate span is validated against the original points, so fits stay within
 * the requested tolerance.
 */
public final class CurveFitter {
  /**
   * Not read anywhere in this class; fitting uses the tolerance passed in by the caller.
   */
  public static final double sampleTolerance = 0.01;

  private CurveFitter() {}

  /**
   * end is the index in the fitted point list where this segment finishes; the next segment starts
   * there.
   */
  public record Fitted(PathSegment segment, int end) {}

  /**
   * Fits a polyline into a curve. Repeated points are dropped, as is a closing
   * point that repeats the first one.
   *
   * @param cornerAngle turning angle (degrees) above which a vertex is a corner
   */
  public static PathCurve fit(List<Vec2> points, boolean closed, double tolerance, double cornerAngle) {
    // Drops consecutive points closer than 1e-9 so later direction vectors never come from
    // zero-length steps.
    List<Vec2> pts = new ArrayList<>();
    for (int i = 0; i < points.size(); i++) {
      if (i == 0 || points.get(i).distance(points.get(i - 1)) > 1e-9) {
        pts.add(points.get(i));
      }
    }
    // A closing point equal to the first is removed because closure is implied, and it would
    // otherwise form a zero-length edge at the seam.
    if (closed && pts.size() > 1 && pts.get(0).distance(pts.get(pts.size() - 1)) <= 1e-9) {
      pts.remove(pts.size() - 1);
    }
    // Too few distinct points to fit: they are returned as a plain polyline.
    if (pts.size() < (closed ? 3 : 2)) {
      return new PathCurve(pts, closed && pts.size() > 2);
    }

    int n = pts.size();
    // A vertex is a corner when the dot product of its unit in and out directions falls below
    // cos(cornerAngle). At 40 degrees the limit is about 0.766, so a 90 degree turn (dot 0) counts
    // as a corner.
    double limit = DetMath.cos(cornerAngle * Math.PI / 180.0);
    List<Integer> corners = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      if (isCorner(pts, i, n, closed, limit)) {
        corners.add(i);
      }
    }

    // A closed contour is fitted starting at a corner so no run wraps the seam;
    // free-drawn loops may have none, in which case the seam becomes a smooth joint.
    boolean smoothStart = false;
    if (closed) {
      // Rotates the contour so it starts at the first corner, and shifts corner indices to match.
      // With n=10 and the first corner at 4, the order becomes 4..9,0..3 and a corner at 7 moves
      // to 3.
      int s = corners.isEmpty() ? 0 : corners.get(0);
      List<Vec2> rotated = new ArrayList<>(pts.subList(s, n));
      rotated.addAll(pts.subList(0, s));
      pts = rotated;
      for (int k = 0; k < corners.size(); k++) {
        corners.set(k, (corners.get(k) - s + n) % n);
      }
      // Index 0 is always a breakpoint on a closed contour, even when it is not a real corner.
      if (corners.isEmpty() || corners.get(0) != 0) {
        corners.add(0, 0);
      }
      // Only when the inserted start is the sole breakpoint and is smooth do tangents wrap across
      // the seam.
      smoothStart = !isCorner(pts, 0, n, closed, limit) && corners.equals(List.of(0));
    }

    // Run breakpoints over the contour as given. Closed contours duplicate the
    // start to close the final run back onto it.
    List<Vec2> all = new ArrayList<>(pts);
    if (closed) {
      // Index n is a copy of the start, so the last run ends back on it.
      all.add(pts.get(0));
    }
    List<Integer> ends = new ArrayList<>(corners);
    if (closed) {
      ends.add(n);
    } else {
      // Open endpoints are already corners from isCorner, so this only adds n-1 when it is
      // missing.
      if (ends.isEmpty() || ends.get(ends.size() - 1) != n - 1) {
        ends.add(n - 1);
      }
    }

    PathCurve out = new PathCurve(all.get(0), List.of());
    for (int k = 0; k + 1 < ends.size(); k++) {
      int a = ends.get(k);
      int b = ends.get(k + 1);
      // Skips empty runs between equal breakpoints.
      if (b <= a) {
        continue;
      }
      for (Fitted f : fitRun(all, a, b, tolerance, smoothStart)) {
        out.segments.add(f.segment());
      }
    }
    // Make sure a closed ring ends exactly on its start point.
    if (closed && !out.segments.isEmpty()) {
      PathSegment last = out.segments.get(out.segments.size() - 1);
      Vec2 lastEnd = last.end();
      if (!lastEnd.equals(out.start)) {
        Vec2 start = out.start;
        // mapped rewrites every point equal to lastEnd, including a cubic handle that happens to
        // coincide with it.
        out.segments.set(out.segments.size() - 1, last.mapped(p -> p.equals(lastEnd) ? start : p));
      }
    }
    return out;
  }

  private static boolean isCorner(List<Vec2> pts, int i, int n, boolean closed, double limit) {
    // Open endpoints always break runs, so no run tries to extend past them.
    if (!closed && (i == 0 || i == n - 1)) {
      return true;
    }
    // Indices wrap modulo n, so on closed contours the first and last vertices see their
    // neighbours across the seam.
    Vec2 a = pts.get(i).minus(pts.get((i + n - 1) % n)).normalized();
    Vec2 b = pts.get((i + 1) % n).minus(pts.get(i)).normalized();
    return a.dot(b) < limit;
  }

  public static PathCurve fit(List<Vec2> points, boolean closed, double tolerance) {
    return fit(points, closed, tolerance, 40);
  }

  /**
   * Re-fits sampled geometry into the path's outline. Paths that already carry a
   * curve, or too little data to be worth fitting, come back unchanged.
   */
  public static VectorPath fitted(VectorPath path, double tolerance, double cornerAngle) {
    // Each threshold is one point above the minimum that fit itself accepts.
    if (path.curve() != null || path.points().size() < (path.closed() ? 4 : 3)) {
      return path;
    }
    return path.withOutline(fit(path.points(), path.closed(), tolerance, cornerAngle), path.closed());
  }

  public static VectorPath fitted(VectorPath path, double tolerance) {
    return fitted(path, tolerance, 40);
  }

  /**
   * True when a path looks like a sampled curve waiting to be fitted: a point
   * polyline of at least 8 points whose median segment length is below 0.5.
   */
  public static boolean looksSampled(VectorPath path) {
    if (path.curve() != null || path.points().size() < 8) {
      return false;
    }
    List<Vec2> p = path.points();
    List<Double> lengths = new ArrayList<>();
    for (int i = 1; i < p.size(); i++) {
      lengths.add(p.get(i).distance(p.get(i - 1)));
    }
    if (path.closed()) {
      lengths.add(p.get(0).distance(p.get(p.size() - 1)));
    }
    Collections.sort(lengths);
    // For an even count this takes the upper middle length. With 8 open points there are 7
    // lengths, and the median is index 3.
    return lengths.get(lengths.size() / 2) < 0.5;
  }

  /**
   * Fits an open sampled polyline into a chain of segments with exact endpoints,
   * breaking the runs at corners.
   */
  public static List<Fitted> fitOpen(List<Vec2> pts, double tolerance, double cornerAngle) {
    int n = pts.size();
    if (n < 2) {
      return new ArrayList<>();
    }
    double limit = DetMath.cos(cornerAngle * Math.PI / 180.0);
    List<Integer> ends = new ArrayList<>();
    ends.add(0);
    // Only interior vertices are tested. 0 and n-1 are always run ends. Unlike fit, no repeated
    // points are removed here.
    for (int i = 1; i < n - 1; i++) {
      if (pts.get(i).minus(pts.get(i - 1)).normalized().dot(
          pts.get(i + 1).minus(pts.get(i)).normalized()) < limit) {
        ends.add(i);
      }
    }
    ends.add(n - 1);
    List<Fitted> out = new ArrayList<>();
    for (int k = 0; k + 1 < ends.size(); k++) {
      int a = ends.get(k);
      int b = ends.get(k + 1);
      if (b > a) {
        out.addAll(fitRun(pts, a, b, tolerance, false));
      }
    }
    return out;
  }

  public static List<Fitted> fitOpen(List<Vec2> pts, double tolerance) {
    return fitOpen(pts, tolerance, 40);
  }

  /**
   * Greedy fit: from i, it tries spans of growing length (i+2, i+4, i+8, ...) until one fails,
   * then bisects. With i=0, if 8 fits and 16 fails, it searches between 8 and 16. This assumes a
   * span that fails does not fit again once it grows longer.
   */
  static List<Fitted> fitRun(List<Vec2> pts, int a, int b, double tolerance, boolean wrapTangent) {
    List<Fitted> out = new ArrayList<>();
    int i = a;
    while (i < b) {
      int good = i + 1;
      // A one-step line always fits, so it is the fallback when nothing longer works.
      PathSegment best = PathSegment.line(pts.get(i + 1));
      Integer bad = null;
      int step = 1;
      // Gallop to bracket the longest fittable span...
      while (bad == null) {
        int j = Math.min(b, good + step);
        PathSegment s = piece(pts, i, j, a, b, tolerance, wrapTangent);
        if (s != null) {
          best = s;
          good = j;
          if (j == b) {
            break;
          }
          step *= 2;
        } else {
          bad = j;
        }
      }
      // ...then bisect between the last fit and the first failure.
      if (bad != null) {
        int hi = bad;
        int lo = good;
        while (hi - lo > 1) {
          int m = (lo + hi) / 2;
          PathSegment s = piece(pts, i, m, a, b, tolerance, wrapTangent);
          if (s != null) {
            best = s;
            lo = m;
          } else {
            hi = m;
          }
        }
        good = lo;
      }
      out.add(new Fitted(best, good));
      i = good;
    }
    return out;
  }

  /** The best segment spanning i..j, or null when nothing up to the tolerance fits. */
  static PathSegment piece(List<Vec2> pts, int i, int j, int a, int b, double tol, boolean wrap) {
    if (j == i + 1) {
      return PathSegment.line(pts.get(j)); // exact regardless of data
    }
    if (lineFits(pts, i, j, tol)) {
      // The data is straight to tolerance; a line beats any curve.
      return PathSegment.line(pts.get(j));
    }
    // The sweep cap of 1.5π is handed to ArcFitter.
    ArcFitter.ArcFit arc = ArcFitter.arc(pts, i, j, tol, Math.PI * 1.5);
    if (arc != null && arc.usable()) {
      Vec2 start = pts.get(i);
      Vec2 c = arc.center();
      double sweep = 0;
      // The sweep is summed step by step, with each step wrapped into [-π, π]. This keeps arcs of
      // more than π turning the right way instead of taking the short way around.
      double prev = DetMath.atan2(start.y() - c.y(), start.x() - c.x());
      for (int k = i + 1; k <= j; k++) {
        double ang = DetMath.atan2(pts.get(k).y() - c.y(), pts.get(k).x() - c.x());
        double d = ang - prev;
        if (d > Math.PI) {
          d -= 2 * Math.PI;
        } else if (d < -Math.PI) {
          d += 2 * Math.PI;
        }
        sweep += d;
        prev = ang;
      }
      return PathSegment.arc(pts.get(j), Arc.bulge(sweep));
    }
    // End tangents are estimated from the data, so neighbouring cubics meet with similar
    // directions.
    return cubic(pts, i, j, tangent(pts, i, a, b, wrap, true), tangent(pts, j, a, b, wrap, false), tol);
  }

  /** Whether every interior point of i..j lies within tolerance of the straight chord. */
  static boolean lineFits(List<Vec2> pts, int i, int j, double tol) {
    double tol2 = tol * tol;
    Vec2 pi = pts.get(i);
    Vec2 pj = pts.get(j);
    for (int k = i + 1; k < j; k++) {
      if (Geometry.distanceSquared(pts.get(k), pi, pj) > tol2) {
        return false;
      }
    }
    return true;
  }

  static Vec2 tangent(List<Vec2> pts, int at, int a, int b, boolean wrap, boolean forward) {
    int span = 2;
    // A central difference over two points on each side. Indices are clamped to the run, or
    // wrapped on a smooth closed seam. If that difference has zero length, the immediate
    // neighbours are used instead.
    Vec2 d = pts.get(tangentIndex(at + span, a, b, wrap)).minus(pts.get(tangentIndex(at - span, a, b, wrap)));
    return d.length() > 0 ? d.normalized()
        : pts.get(Math.min(at + 1, b)).minus(pts.get(Math.max(at - 1, a))).normalized();
  }

  private static int tangentIndex(int m, int a, int b, boolean wrap) {
    int n = b - a;
    // Wrap example: a=0, b=10, m=-2 gives 8. Clamping gives 0.
    return wrap ? a + (((m - a) % n) + n) % n : Math.min(Math.max(m, a), b);
  }

  /**
   * Fits a cubic to points i..j with fixed endpoints and tangent directions — a
   * least-squares fit with Newton reparameterization — and accepts it only when
   * the sampled spline itself stays within tolerance of every point.
   */
  static PathSegment cubic(List<Vec2> pts, int i, int j, Vec2 t0, Vec2 t1, double tol) {
    Vec2 p0 = pts.get(i);
    Vec2 p3 = pts.get(j);
    List<Vec2> seg = pts.subList(i, j + 1);
    int count = seg.size();
    double[] u = new double[count];
    for (int k = 1; k < count; k++) {
      u[k] = u[k - 1] + seg.get(k).distance(seg.get(k - 1));
    }
    double total = u[count - 1];
    // The negated test also rejects NaN lengths.
    if (!(total > 1e-12)) {
      return null;
    }
    // Chord-length parameters in [0,1] are the first guess.
    for (int k = 0; k < count; k++) {
      u[k] /= total;
    }

    for (int round = 0; round < 12; round++) {
      Vec2[] cs = solve(seg, u, p0, p3, t0, t1);
      Vec2 c1 = cs[0];
      Vec2 c2 = cs[1];
      double worst = 0;
      for (int k = 0; k < count; k++) {
        worst = Math.max(worst, bez(p0, c1, c2, p3, u[k]).distance(seg.get(k)));
      }
      if (worst <= tol) {
        // Validate the spline densely against the raw points — parametric fits must
        // never drift off the trace between sample stations.
        double tol2 = tol * tol;
        // Between each pair of samples, four points at fifths of the parameter step must lie
        // within tol of their chord.
        for (int k = 1; k < count; k++) {
          for (int q = 1; q <= 4; q++) {
            double t = u[k - 1] + (u[k] - u[k - 1]) * q / 5.0;
            if (Geometry.distanceSquared(bez(p0, c1, c2, p3, t), seg.get(k - 1), seg.get(k)) > tol2) {
              return null;
            }
          }
        }
        return PathSegment.cubic(c1, c2, p3);
      }
      // Errors above 100 times the tolerance are treated as hopeless and abandon the span.
      if (worst > 100 * tol) {
        return null; // don't burn Newton passes on spans that will never fit
      }
      for (int k = 1; k < count - 1; k++) { // Newton-Raphson reparameterization
        double t = u[k];
        double mt = 1 - t;
        Vec2 q = bez(p0, c1, c2, p3, t);
        Vec2 d1 = c1.minus(p0).times(3 * mt * mt).plus(c2.minus(c1).times(6 * mt * t)).plus(p3.minus(c2).times(3 * t * t));
        Vec2 d2 = c2.minus(c1.times(2)).plus(p0).times(6 * mt).plus(p3.minus(c2.times(2)).plus(c1).times(6 * t));
        Vec2 diff = q.minus(seg.get(k));
        double num = diff.dot(d1);
        double den = d1.dot(d1) + diff.dot(d2);
        if (Math.abs(den) > 1e-12) {
          // Parameters are clamped to [0,1], and the update is skipped when the Newton denominator
          // is near zero.
          u[k] = Math.min(1, Math.max(0, t - num / den));
        }
      }
    }
    return null;
  }

  private static Vec2 bez(Vec2 p0, Vec2 c1, Vec2 c2, Vec2 p3, double t) {
    double mt = 1 - t;
    return p0.times(mt * mt * mt).plus(c1.times(3 * mt * mt * t)).plus(c2.times(3 * mt * t * t)).plus(p3.times(t * t * t));
  }

  /**
   * Least-squares handle lengths for fixed control directions, falling back to a
   * third of the chord when a length comes out too short.
   */
  private static Vec2[] solve(List<Vec2> seg, double[] u, Vec2 p0, Vec2 p3, Vec2 t0, Vec2 t1) {
    double c00 = 0, c01 = 0, c11 = 0, x0 = 0, x1 = 0;
    for (int k = 0; k < u.length; k++) {
      double t = u[k];
      double mt = 1 - t;
      Vec2 a1 = t0.times(3 * mt * mt * t);
      Vec2 a2 = t1.times(-3 * mt * t * t);
      c00 += a1.dot(a1);
      c01 += a1.dot(a2);
      c11 += a2.dot(a2);
      Vec2 tmp = seg.get(k).minus(p0.times(mt * mt * mt + 3 * mt * mt * t).plus(p3.times(3 * mt * t * t + t * t * t)));
      x0 += a1.dot(tmp);
      x1 += a2.dot(tmp);
    }
    double det = c00 * c11 - c01 * c01;
    double al;
    double ar;
    // When the matrix is near-singular, both lengths become 0 and fall through to the chord
    // fallback.
    if (Math.abs(det) > 1e-12) {
      al = (x0 * c11 - x1 * c01) / det;
      ar = (c00 * x1 - c01 * x0) / det;
    } else {
      al = ar = 0;
    }
    double chord = p0.distance(p3);
    // A negative or near-zero handle length would flip or collapse a tangent. In that case both
    // handles become one third of the chord.
    if (al < 1e-6 * chord || ar < 1e-6 * chord) {
      al = ar = chord / 3.0;
    }
    return new Vec2[] {p0.plus(t0.times(al)), p3.minus(t1.times(ar))};
  }
}
