package com.evmevik.burin.core.curves;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Offset a region of closed {@link PathCurve} loops inward or outward by a distance.
 *
 * Per span:
 *  - line    -> parallel line.
 *  - arc     -> concentric arc with its radius adjusted by the distance.
 *  - cubic   -> biarc approximation (pairs of arcs) within a tolerance.
 *
 * Joins between consecutive offset spans:
 *  - an arc of radius |d| around the original vertex,
 *  - or both spans trimmed to their crossing,
 *  - or a straight bridge when they do not cross.
 *
 * The raw offset is then split at its self-crossings and only the parts at the full
 * distance from the original outline, on the requested side, are kept.
 */
public final class ArcOffset {
  private ArcOffset() {}

  /** Why a region offset failed. */
  enum Failure { badDistance, mixedStretch, unclosed }
  /** Result of a region offset: loops or a failure. */
  record Outcome(List<PathCurve> loops, Failure failure) {
    static Outcome success(List<PathCurve> loops) { return new Outcome(loops, null); }
    static Outcome failure(Failure f) { return new Outcome(null, f); }
  }
  /** Result of the cleanup stage: piece loops or a failure. */
  record PieceOutcome(List<List<Piece>> loops, Failure failure) {}
  /** Public entry: offset a region of loops inward ({@code d<0}) or outward ({@code d>0}); {@code null} on failure. */
  public static List<PathCurve> offsetRegion(List<PathCurve> loops, double d, double bezTolMm) {
    Outcome r = offsetRegionOrFailure(loops, d, bezTolMm);
    return r.failure() == null ? r.loops() : null;
  }
  public static List<PathCurve> offsetRegion(List<PathCurve> loops, double d) { return offsetRegion(loops, d, 0.002); }

  /** Region offset with a structured failure. */
  static Outcome offsetRegionOrFailure(List<PathCurve> loops, double d, double bezTolMm) {
    if (d == 0 || !Double.isFinite(d)) return Outcome.failure(Failure.badDistance);
    List<List<Piece>> shapes = new ArrayList<>();
    for (PathCurve l : loops) {
      List<Piece> ps = pieces(l, bezTolMm);
      if (ps.size() >= 2) shapes.add(ps);
    }
    if (shapes.isEmpty()) return Outcome.success(new ArrayList<>());
    List<List<Vec2>> polys = new ArrayList<>();
    for (List<Piece> sh : shapes) { List<Vec2> poly = new ArrayList<>(); for (Piece p : sh) poly.addAll(p.samples(4)); polys.add(poly); }
    for (int i = 0; i < shapes.size(); i++) {
      Vec2 probe = shapes.get(i).get(0).a;
      int depth = 0;
      for (int k = 0; k < polys.size(); k++) if (k != i && Geometry.contains(polys.get(k), probe)) depth++;
      // a sub-loop inside an odd number of other loops is a hole: boundaries run CCW, holes CW.
      boolean ccw = Geometry.signedArea(polys.get(i)) > 0;
      // The probe is the first vertex of the loop; a loop whose winding does not match its nesting
      // parity is reversed, so the interior lies on the left of every loop.
      if (ccw != (depth % 2 == 0)) shapes.set(i, reversed(shapes.get(i)));
    }
    // With the interior on the left of every loop, offsetting by -d moves the outline
    // outward for d > 0 and inward for d < 0.
    double cutOffset = -d;
    List<Piece> all = new ArrayList<>(); for (List<Piece> sh : shapes) all.addAll(sh);
    Rect2 allBounds = Rect2.empty; for (Piece p : all) allBounds = allBounds.union(p.bounds());
    // The grid cell is at least |d| so that one distance query, whose box is ±d, touches only a
    // few cells; the diagonal/256 bound keeps the count of cells low when d is small.
    PieceIndex index = new PieceIndex(all, Math.max(Math.abs(cutOffset), allBounds.diagonal() / 256.0));
    double eps = 1e-6 * (1 + Math.abs(cutOffset));
    // Flattened copy of the original region for an even-odd membership test.
    double flat = Math.max(1e-3, Math.abs(cutOffset) / 8.0);
    List<List<Vec2>> region = new ArrayList<>();
    for (List<Piece> sh : shapes) { List<Vec2> poly = new ArrayList<>(); for (Piece p : sh) poly.addAll(p.flattened(flat)); region.add(poly); }
    Predicate<Vec2> inside = p -> { int c = 0; for (List<Vec2> r : region) if (Geometry.contains(r, p)) c++; return c % 2 == 1; };
    List<List<Piece>> raws = new ArrayList<>(); for (List<Piece> sh : shapes) raws.add(rawOffset(sh, cutOffset));
    // An inward offset keeps the parts inside the original region, an outward one those outside.
    PieceOutcome r = cleanup(raws, Math.abs(cutOffset), index, eps, d < 0, inside);
    if (r.failure() != null) return Outcome.failure(r.failure());
    List<PathCurve> out = new ArrayList<>();
    // drop sliver loops with a negligible area
    for (List<Piece> l : r.loops()) { PathCurve c = curve(l); if (Math.abs(Geometry.signedArea(c.flattened(true))) >= 0.025 * 0.025) out.add(c); }
    return Outcome.success(out);
  }

  static Outcome offsetRegionOrFailure(List<PathCurve> loops, double d) { return offsetRegionOrFailure(loops, d, 0.002); }

  /**
   * One span in the offset construction. Either a line {a,b} or an arc about {@code c}
   * with radius {@code r} from angle {@code a0} sweeping {@code sweep} (signed).
   */
  public static final class Piece {
    public Vec2 a, b; public Vec2 c = Vec2.zero; public double r = 0, a0 = 0, sweep = 0;
    Piece(Vec2 a, Vec2 b) { this.a = a; this.b = b; }
    Piece(Vec2 a, Vec2 b, Vec2 c, double r, double start, double sweep) { this.a = a; this.b = b; this.c = c; this.r = r; this.a0 = start; this.sweep = sweep; }
    public Piece copy() { return new Piece(a, b, c, r, a0, sweep); }
    public boolean isArc() { return r > 0; }
    public static Piece line(Vec2 a, Vec2 b) { return new Piece(a, b); }
    public static Piece arc(Vec2 c, double r, double start, double sweep) {
      return new Piece(c.plus(new Vec2(DetMath.cos(start), DetMath.sin(start)).times(r)),
                       c.plus(new Vec2(DetMath.cos(start + sweep), DetMath.sin(start + sweep)).times(r)), c, r, start, sweep);
    }
    /** A bulge segment as one arc, or a line when the bulge gives no arc. */
    public static Piece from(Vec2 p, Vec2 q, double bulge) {
      Arc arc = Arc.from(p, q, bulge);                       // null for a straight segment
      if (arc == null) return line(p, q);
      Piece pc = arc(arc.center(), arc.radius(), arc.startAngle(), arc.sweep());
      // The ends are pinned to p and q so that neighbours share bit-identical vertices, which the
      // trimming and chaining tolerances depend on.
      pc.a = p; pc.b = q;                                    // pin exact endpoints
      return pc;
    }
    public Vec2 point(double t) {
      return isArc() ? c.plus(new Vec2(DetMath.cos(a0 + sweep * t), DetMath.sin(a0 + sweep * t)).times(r)) : a.lerp(b, t);
    }
    public Vec2 startTangent() {
      return isArc() ? new Vec2(-DetMath.sin(a0), DetMath.cos(a0)).times(sweep > 0 ? 1 : -1) : b.minus(a).normalized();
    }
    public Vec2 endTangent() {
      double e = a0 + sweep;
      return isArc() ? new Vec2(-DetMath.sin(e), DetMath.cos(e)).times(sweep > 0 ? 1 : -1) : b.minus(a).normalized();
    }
    public double parameter(Vec2 p) {
      if (isArc()) {
        double d = (DetMath.atan2(p.y() - c.y(), p.x() - c.x()) - a0) * (sweep > 0 ? 1 : -1);
        // The angle is taken modulo one full turn along the direction of the sweep; values within
        // 1e-9 of a full turn become a tiny negative value, so a point at the start gives t ≈ 0
        // and not 2π/|sweep|.
        d %= 2 * Math.PI; if (d < 0) d += 2 * Math.PI; if (d > 2 * Math.PI - 1e-9) d -= 2 * Math.PI;
        return d / Math.abs(sweep);
      }
      Vec2 ab = b.minus(a); return ab.lengthSquared() > 0 ? p.minus(a).dot(ab) / ab.lengthSquared() : 0;
    }
    /** Sub-range [t0,t1] with explicit endpoint pins (kills split/trim gaps). */
    public Piece sub(double t0, double t1, Vec2 pinStart, Vec2 pinEnd) {
      Piece s = isArc() ? arc(c, r, a0 + sweep * t0, sweep * (t1 - t0)) : line(point(t0), point(t1));
      if (pinStart != null) s.a = pinStart; if (pinEnd != null) s.b = pinEnd; return s;
    }
    public Piece sub(double t0, double t1) { return sub(t0, t1, null, null); }
    public double distance(Vec2 q) {
      if (isArc()) { double t = parameter(q); if (t >= 0 && t <= 1) return Math.abs(q.distance(c) - r);
                     return Math.min(q.distance(a), q.distance(b)); }
      return Math.sqrt(Geometry.distanceSquared(q, a, b));
    }
    public Rect2 bounds() {
      Rect2 r2 = Rect2.empty.including(a).including(b);
      // Axis extremes are at multiples of π/2; k runs from -4 to 4 so angles outside [-π,π] are
      // still covered, whatever the arc's start angle.
      if (isArc()) for (int k = -4; k <= 4; k++) {
        double ang = k * Math.PI / 2; Vec2 q = c.plus(new Vec2(DetMath.cos(ang), DetMath.sin(ang)).times(r));
        double t = parameter(q); if (t >= 0 && t <= 1) r2 = r2.including(q);
      }
      return r2;
    }
    public double length() { return isArc() ? Math.abs(sweep) * r : a.distance(b); }
    /** Uniform samples in parameter space, start included and end excluded. */
    public List<Vec2> samples(int n) { List<Vec2> out = new ArrayList<>(n); for (int i = 0; i < n; i++) out.add(point((double) i / n)); return out; }
    /** Chord points at a chordal sag tolerance, end excluded. */
    public List<Vec2> flattened(double tolMm) {
      if (!isArc()) { List<Vec2> one = new ArrayList<>(1); one.add(a); return one; } // lines are exact corners
      // The step angle keeps the chord sag within tolMm: step = 2·acos(1 − tol/r); for r = 10 and
      // tol = 0.01 it is about 0.089 rad.
      double step = (r > tolMm) ? 2.0 * DetMath.acos(Math.max(-1, 1 - tolMm / r)) : Math.PI / 4;
      return samples(Math.max(1, (int) Math.ceil(Math.abs(sweep) / Math.max(step, 1e-3))));
    }
    /** Same span traversed in the opposite direction. */
    public Piece reversed() {
      Piece s = isArc() ? arc(c, r, a0 + sweep, -sweep) : line(b, a);
      s.a = b; s.b = a; return s;
    }
  }

  /** The loop traversed in the opposite direction. */
  static List<Piece> reversed(List<Piece> loop) {
    List<Piece> out = new ArrayList<>(loop.size());
    for (int i = loop.size() - 1; i >= 0; i--) out.add(loop.get(i).reversed());
    return out;
  }

  /** Decompose a closed outline into pieces with exactly-pinned shared vertices. Bezier -> biarcs. */
  static List<Piece> pieces(PathCurve curve, double tolMm) {
    List<Piece> out = new ArrayList<>(); Vec2 p = curve.start;
    for (PathSegment s : curve.segments) {
      if (s instanceof PathSegment.Line l) out.add(Piece.line(p, l.to()));
      else if (s instanceof PathSegment.Arc a) out.add(Piece.from(p, a.to(), a.bulge()));
      else { PathSegment.Cubic cb = (PathSegment.Cubic) s; out.addAll(biarcs(p, cb.c1(), cb.c2(), cb.to(), tolMm)); }
      p = s.end();
    }
    // An open outline is closed with a straight line back to its start; pieces of length 1e-9 or
    // less, and NaN lengths, are then removed.
    if (p.distance(curve.start) > 1e-9) out.add(Piece.line(p, curve.start));
    out.removeIf(x -> !(x.length() > 1e-9));
    return out;
  }

  /**
   * Biarc approximation of a single cubic Bezier.
   *
   * The cubic is fitted by a biarc between its end points and end tangents; the deviation
   * is measured at 15 interior samples. If it exceeds the tolerance, or no biarc exists,
   * the cubic is split at t = 1/2 and each half is fitted recursively. Past the recursion
   * cap a straight line is used.
   */
  public static List<Piece> biarcs(Vec2 p0, Vec2 c1, Vec2 c2, Vec2 p3, double tolMm, int depth) {
    final double tol = tolMm;
    // A cubic whose points all fall on p0 adds no pieces.
    if (!(p0.distance(p3) > 1e-9) && !(c1.distance(p0) > 1e-9) && !(c2.distance(p0) > 1e-9))
      return new ArrayList<>();
    // If a control point lies on its end point, the tangent falls back to the next control point
    // and then to the chord.
    Vec2 t0 = firstTangent(c1.minus(p0), c2.minus(p0), p3.minus(p0));
    Vec2 t1 = firstTangent(p3.minus(c2), p3.minus(c1), p3.minus(p0));
    PathSegment cubic = PathSegment.cubic(c1, c2, p3);
    if (t0 != null && t1 != null) {
      List<Piece> arcs = biarc(p0, t0, p3, t1);
      if (arcs == null) {
        // Fall through to subdivision below.
      } else {
        double dev = Double.NEGATIVE_INFINITY;
        for (int k = 1; k < 16; k++) {
          Vec2 q = cubic.point(p0, k / 16.0);
          double m = Double.POSITIVE_INFINITY; boolean firstArc = true;
          for (Piece a : arcs) { double dd = a.distance(q); if (firstArc || dd < m) m = dd; firstArc = false; }
          if (k == 1 || m > dev) dev = m;
        }
        if (dev <= tol) return arcs;
      }
    }
    // Fourteen halvings give at most 2^14 leaves; past that the part is taken as a line.
    if (depth >= 14) return new ArrayList<>(List.of(Piece.line(p0, p3)));
    PathSegment.Pair halves = cubic.split(p0, 0.5);
    if (!(halves.first() instanceof PathSegment.Cubic) || !(halves.second() instanceof PathSegment.Cubic))
      return new ArrayList<>(List.of(Piece.line(p0, p3)));
    PathSegment.Cubic a = (PathSegment.Cubic) halves.first(), b = (PathSegment.Cubic) halves.second();
    List<Piece> out = biarcs(p0, a.c1(), a.c2(), a.to(), tol, depth + 1);
    out.addAll(biarcs(a.to(), b.c1(), b.c2(), p3, tol, depth + 1));
    return out;
  }

  /** First non-degenerate normalised tangent from candidates, or {@code null}. */
  private static Vec2 firstTangent(Vec2... cands) {
    for (Vec2 v : cands) if (v.length() > 1e-9) return v.normalized();
    return null;
  }

  /** Convenience overload — defaults to depth 0. */
  public static List<Piece> biarcs(Vec2 p0, Vec2 c1, Vec2 c2, Vec2 p3, double tolMm) {
    return biarcs(p0, c1, c2, p3, tolMm, 0);
  }

  /**
   * Biarc construction between {@code p0} (tangent {@code t0}) and {@code p1} (tangent
   * {@code t1}). The junction {@code pm} is the midpoint of {@code p0 + d t0} and
   * {@code p1 - d t1}, with d solved from (v = p1-p0, t = t0+t1):
   *   d = (-(v·t) + sqrt((v·t)² + 2(1-t0·t1)(v·v))) / (2(1-t0·t1))
   *
   * Returns the two pieces, a single line for a degenerate case, or {@code null} when no
   * biarc exists.
   */
  static List<Piece> biarc(Vec2 p0, Vec2 t0, Vec2 p1, Vec2 t1) {
    Vec2 v = p1.minus(p0); if (!(v.length() > 1e-12)) return null;
    Vec2 t = t0.plus(t1);
    double denom = 2.0 * (1.0 - t0.dot(t1));
    double d;
    if (denom < 1e-12) {
      // Parallel end tangents: a straight chord along them is a line, otherwise use the
      // limiting form of the solution.
      if (Math.abs(v.normalized().cross(t0)) < 1e-9) return new ArrayList<>(List.of(Piece.line(p0, p1)));
      if (!(v.dot(t0) > 0)) return null;          // genuinely inconsistent — subdivide
      // For parallel tangents the general formula is 0/0; the limit d = v·v / (4 v·t0) is used,
      // which needs v to point along t0.
      d = v.dot(v) / (4.0 * v.dot(t0));
    } else {
      double disc = v.dot(t) * v.dot(t) + denom * v.dot(v);
      d = (-v.dot(t) + Math.sqrt(disc)) / denom;
    }
    if (!(d > 0) || !Double.isFinite(d)) return null;
    // Midpoint of (p0 + d t0) and (p1 - d t1).
    Vec2 pm = p0.plus(t0.times(d)).plus(p1.minus(t1.times(d))).times(0.5);
    Vec2 ch1 = pm.minus(p0), ch2 = p1.minus(pm);
    if (!(ch1.length() > 1e-12) || !(ch2.length() > 1e-12)) return new ArrayList<>(List.of(Piece.line(p0, p1)));
    // Twice the angle from a tangent to its chord is the sweep of the arc that is tangent there.
    double s1 = 2.0 * DetMath.atan2(t0.cross(ch1), t0.dot(ch1));   // exact inscribed angle
    double s2 = 2.0 * DetMath.atan2(ch2.cross(t1), ch2.dot(t1));
    List<Piece> out = new ArrayList<>(2);
    out.add(biarcPiece(p0, pm, s1));
    out.add(biarcPiece(pm, p1, s2));
    return out;
  }

  private static Piece biarcPiece(Vec2 a, Vec2 b, double sweep) {
    return Math.abs(sweep) < 1e-9 ? Piece.line(a, b) : Piece.from(a, b, Arc.bulge(sweep));
  }

  // Offsets every piece of a closed loop by d (to the left of travel for d > 0) and joins
  // consecutive offset pieces: by an arc around the original vertex, by trimming both to
  // their crossing, or by a straight bridge.
  static List<Piece> rawOffset(List<Piece> loop, double d) {
    int n = loop.size();
    List<Piece> raw = new ArrayList<>(n);
    for (Piece p : loop) raw.add(offset(p, d));
    Piece[] joins = new Piece[n];
    for (int i = 0; i < n; i++) {
      int j = (i + 1) % n;
      Vec2 v = loop.get(i).b, tin = loop.get(i).endTangent(), tout = loop.get(j).startTangent();
      double cross = tin.cross(tout), dot = tin.dot(tout);
      Vec2 e1 = raw.get(i).b, b2 = raw.get(j).a;
      // Ends within a tolerance that scales with |d| are snapped together, so no join is needed;
      // this is the case at smooth, tangent corners.
      if (e1.distance(b2) <= 1e-9 * (1 + Math.abs(d))) { raw.get(j).a = e1; continue; } // tangential neighbours stay contiguous
      // Signed turn of the corner; antiparallel tangents (a cusp) get a half turn signed by d.
      double turn = (Math.abs(cross) < 1e-12 && dot < 0) ? (d > 0 ? -Math.PI : Math.PI) : DetMath.atan2(cross, dot);
      // When the turn and d have opposite signs, the offset pieces move apart at the corner and
      // the gap is closed by an arc of radius |d>; otherwise they overlap and are trimmed to their
      // crossing.
      if (turn * d < 0) {
        Piece a = Piece.arc(v, Math.abs(d), DetMath.atan2(e1.y() - v.y(), e1.x() - v.x()), turn);
        a.a = e1; a.b = b2; joins[i] = a;                  // round join of radius |d| around the vertex
      } else {
        Vec2 x = carrierIntersection(raw.get(i), raw.get(j), v);
        // The crossing must lie inside piece i, though not at its start, and inside piece j,
        // though not at its end, or else trimming would reverse a piece; in that case a straight
        // bridge is used.
        if (x != null && raw.get(i).parameter(x) > 1e-9 && raw.get(i).parameter(x) <= 1 + 1e-9
            && raw.get(j).parameter(x) >= -1e-9 && raw.get(j).parameter(x) < 1 - 1e-9) {
          // Trim both pieces to the crossing, pinned exactly at x.
          Piece ri = raw.get(i), rj = raw.get(j);
          raw.set(i, ri.sub(0, ri.parameter(x), ri.a, x));
          raw.set(j, rj.sub(rj.parameter(x), 1, x, rj.b));
        } else joins[i] = Piece.line(e1, b2);
      }
    }
    List<Piece> out = new ArrayList<>();
    for (int i = 0; i < n; i++) { out.add(raw.get(i)); if (joins[i] != null) out.add(joins[i]); }
    out.removeIf(p -> !(p.length() > 1e-12));
    return out;
  }

  /** Offset a single span by d to the left of its travel direction. */
  static Piece offset(Piece p, double d) {
    if (!p.isArc()) {
      Vec2 ab = p.b.minus(p.a);
      Vec2 n = new Vec2(-ab.y(), ab.x()).normalized().times(d);
      return Piece.line(p.a.plus(n), p.b.plus(n));
    }
    // The radius changes by d, with the sign following the arc's direction.
    double r = p.r - (p.sweep > 0 ? d : -d);
    // A radius that is no longer positive collapses the arc to a line.
    double ea = p.a0 + p.sweep;
    // The fallback line runs from the start angle to the end angle at that non-positive radius,
    // which puts its ends through the centre on the far side.
    if (r <= 1e-9) return Piece.line(p.c.plus(new Vec2(DetMath.cos(p.a0), DetMath.sin(p.a0)).times(r)), p.c.plus(new Vec2(DetMath.cos(ea), DetMath.sin(ea)).times(r)));
    return Piece.arc(p.c, r, p.a0, p.sweep);
  }

  /** The carrier intersection nearest to {@code near}, or {@code null}. */
  static Vec2 carrierIntersection(Piece p, Piece q, Vec2 near) {
    Vec2 best = null; double bestD = 0;
    for (Vec2 x : carrierIntersections(p, q)) {
      double dd = x.distance(near);
      if (best == null || dd < bestD) { best = x; bestD = dd; }
    }
    return best;
  }

  static List<Vec2> carrierIntersections(Piece p, Piece q) {
    List<Vec2> out = new ArrayList<>(2);
    if (!p.isArc() && !q.isArc()) {
      Vec2 r = p.b.minus(p.a), s = q.b.minus(q.a);
      double den = r.cross(s); if (!(Math.abs(den) > 1e-15)) return out;
      out.add(p.a.plus(r.times(q.a.minus(p.a).cross(s) / den))); return out;
    }
    if (!p.isArc()) return lineCircle(p.a, p.b, q.c, q.r);
    if (!q.isArc()) return lineCircle(q.a, q.b, p.c, p.r);
    return circleCircle(p.c, p.r, q.c, q.r);
  }

  static List<Vec2> lineCircle(Vec2 a, Vec2 b, Vec2 c, double r) {
    List<Vec2> out = new ArrayList<>(2);
    Vec2 d = b.minus(a); double L = d.length(); if (!(L > 1e-15)) return out;
    Vec2 u = d.div(L), foot = a.plus(u.times(c.minus(a).dot(u)));
    // Small negative h2 from rounding is taken as a tangent touch rather than a miss.
    double h2 = r * r - foot.distance(c) * foot.distance(c); if (h2 < -1e-12 * r * r) return out;
    double h = Math.sqrt(Math.max(0, h2));
    if (h < 1e-12) out.add(foot); else { out.add(foot.minus(u.times(h))); out.add(foot.plus(u.times(h))); }
    return out;
  }

  static List<Vec2> circleCircle(Vec2 c0, double r0, Vec2 c1, double r1) {
    List<Vec2> out = new ArrayList<>(2);
    Vec2 v = c1.minus(c0); double d = v.length();
    if (!(d > 1e-15) || d > r0 + r1 + 1e-12 || d < Math.abs(r0 - r1) - 1e-12) return out;
    // a is the distance from c0 to the chord through both crossings, taken along the line of
    // centres.
    double a = (r0 * r0 - r1 * r1 + d * d) / (2 * d);
    double h = Math.sqrt(Math.max(0, r0 * r0 - a * a));
    Vec2 m = c0.plus(v.times(a / d)), perp = new Vec2(-v.y(), v.x()).div(d);
    if (h < 1e-12) out.add(m);
    else { out.add(m.plus(perp.times(h))); out.add(m.minus(perp.times(h))); }
    return out;
  }

  /** An intersection between two pieces, with its parameter on each so both can be split there. */
  public record Crossing(Vec2 point, double tp, double tq) {}

  /** The crossings of {@code p} and {@code q} that lie on BOTH spans (parameters in [0,1]). */
  public static List<Crossing> intersections(Piece p, Piece q) {
    List<Crossing> out = new ArrayList<>();
    if (!p.bounds().expanded(1e-9).intersects(q.bounds())) return out;
    for (Vec2 x : carrierIntersections(p, q)) {
      double tp = p.parameter(x), tq = q.parameter(x), tol = 1e-9;
      if (tp >= -tol && tp <= 1 + tol && tq >= -tol && tq <= 1 + tol)
        out.add(new Crossing(x, Math.min(Math.max(tp, 0), 1), Math.min(Math.max(tq, 0), 1)));
    }
    return out;
  }

  private record Cut(double t, Vec2 x) {}
  public record Key(long x, long y) {
    /** A point rounded to a micrometre grid. */
    public static Key of(Vec2 p) {
      // Points are rounded to 1e-6 units so nearly equal crossing points from different piece
      // pairs give the same key.
      return new Key((long) CFormat.rounded(p.x() * 1e6), (long) CFormat.rounded(p.y() * 1e6));
    }
  }

  /**
   * Trim of the raw offset: split each raw piece at its crossings with other pieces, cut the
   * loops into slices at those crossings, keep a slice only if it lies at least {@code d}
   * from the original outline and on the requested side of the original region, then chain
   * the kept slices back into closed loops. A slice that is only partly valid fails with
   * {@link Failure#mixedStretch}; slices that cannot be closed fail with {@link Failure#unclosed}.
   */
  static PieceOutcome cleanup(List<List<Piece>> rawLoops, double d, PieceIndex original,
      double eps, boolean keepInside, Predicate<Vec2> inside) {
    List<Piece> raw = new ArrayList<>(); for (List<Piece> l : rawLoops) raw.addAll(l);
    // The next array links each piece to its successor within its own loop, wrapping at each
    // loop's end; for loops of sizes 3 and 2 it is {1,2,0,4,3}.
    int n = raw.size(); if (n < 1) return new PieceOutcome(new ArrayList<>(), null);
    int[] next = new int[n]; int base = 0;
    for (List<Piece> l : rawLoops) { for (int k = 0; k < l.size(); k++) next[base + k] = base + ((k + 1) % l.size()); base += l.size(); }
    List<List<Cut>> cuts = new ArrayList<>(n); for (int i = 0; i < n; i++) cuts.add(new ArrayList<>());
    // Crossings touching a piece end mark where a slice must start.
    Set<Key> breakAt = new HashSet<>();
    PieceIndex idx = new PieceIndex(raw, original.cell);
    for (int i = 0; i < n; i++) for (int j : idx.candidates(raw.get(i).bounds())) {
      if (j <= i) continue;
      // Pieces that follow each other always touch at their shared vertex, so that touch is not
      // taken as a crossing; only the shared endpoint is skipped, while other crossings of the
      // pair are kept.
      Vec2 shared = (next[i] == j) ? raw.get(i).b : (next[j] == i) ? raw.get(i).a : null;
      for (Crossing c : intersections(raw.get(i), raw.get(j))) {
        Vec2 x = c.point();
        double ti = c.tp(), tj = c.tq();
        if (shared != null && x.distance(shared) <= 1e-7 * (1 + d)) continue;   // contact at the shared vertex
        if (ti > 1e-9 && ti < 1 - 1e-9) cuts.get(i).add(new Cut(ti, x));
        if (tj > 1e-9 && tj < 1 - 1e-9) cuts.get(j).add(new Cut(tj, x));
        // A crossing at or near a piece end cannot split that piece, so its point is recorded
        // instead and the piece starting there begins a new slice.
        if (ti <= 1e-9 || ti >= 1 - 1e-9 || tj <= 1e-9 || tj >= 1 - 1e-9) breakAt.add(Key.of(x));
      }
    }
    // The floor sits eps below d so offset points at exactly d, with rounding error, still pass.
    double floor = d - eps;
    // TRUE = keep, FALSE = drop, null = partly valid.
    Function<List<Piece>, Boolean> valid = slice -> {
      boolean allOK = true; boolean anyOK = false;
      for (Piece p : slice) {
        // A piece counts as valid only if three sample points, at a quarter, half and three
        // quarters, all lie at least the floor away from every original piece.
        boolean ok = original.distance(p.point(.5), floor) && original.distance(p.point(.25), floor)
            && original.distance(p.point(.75), floor);
        allOK &= ok; anyOK |= ok;
      }
      // The side test uses only the midpoint of the slice's first piece, which is enough once the
      // whole slice is at the full distance.
      if (allOK) return inside.test(slice.get(0).point(.5)) == keepInside;
      return anyOK ? null : false;
    };
    List<List<Piece>> whole = new ArrayList<>(), open = new ArrayList<>();
    base = 0;
    for (List<Piece> l : rawLoops) {
      List<Piece> subPieces = new ArrayList<>(); List<Boolean> startsSlice = new ArrayList<>();
      for (int i = base; i < base + l.size(); i++) {
        List<Cut> cs = new ArrayList<>(cuts.get(i)); cs.sort((u, w) -> Double.compare(u.t, w.t));
        double t = 0; Piece ri = raw.get(i); Vec2 start = ri.a; boolean first = breakAt.contains(Key.of(ri.a));
        // Cuts that sit no more than 1e-12 past the previous one are skipped so no zero-length
        // sub-piece is made; each later sub-piece starts a slice because it begins at a crossing.
        for (Cut cut : cs) { if (!(cut.t > t + 1e-12)) continue; subPieces.add(ri.sub(t, cut.t, start, cut.x)); startsSlice.add(first); t = cut.t; start = cut.x; first = true; }
        subPieces.add(ri.sub(t, 1, start, ri.b)); startsSlice.add(first);
      }
      base += l.size();
      if (subPieces.isEmpty()) continue;
      // A loop with no slice start has no crossings at all, so it is judged whole and kept or
      // dropped as one unit.
      int first = startsSlice.indexOf(true);
      if (first < 0) {
        Boolean ok = valid.apply(subPieces);
        if (ok == null) return new PieceOutcome(null, Failure.mixedStretch);
        if (ok) whole.add(subPieces);     // no cut: the loop is one piece
        continue;
      }
      // Slice the loop at every slice start, beginning at the first one.
      List<Piece> cur = new ArrayList<>();
      int count = subPieces.size();
      for (int k = 0; k < count; k++) {
        // Walking from the first slice start and wrapping round makes the last slice take in the
        // sub-pieces before that start, so no slice spans the loop's seam.
        int si = (first + k) % count;
        if (startsSlice.get(si) && !cur.isEmpty()) {
          Boolean ok = valid.apply(cur);
          if (ok == null) return new PieceOutcome(null, Failure.mixedStretch);
          if (ok) open.add(cur);
          cur = new ArrayList<>();
        }
        cur.add(subPieces.get(si));
      }
      if (!cur.isEmpty()) { Boolean ok = valid.apply(cur); if (ok == null) return new PieceOutcome(null, Failure.mixedStretch); if (ok) open.add(cur); }
    }
    List<List<Piece>> loops = new ArrayList<>(whole);
    double join = 1e-7 * (1 + d);
    int guardCount = 0;
    while (!open.isEmpty()) {
      List<Piece> loop = open.remove(open.size() - 1);
      // Kept slices are chained end to start within the join tolerance until the loop closes; a
      // chain with no matching next slice fails as unclosed.
      while (loop.get(loop.size() - 1).b.distance(loop.get(0).a) > join) {
        Vec2 end = loop.get(loop.size() - 1).b; int k = -1;
        for (int m = 0; m < open.size(); m++) if (open.get(m).get(0).a.distance(end) <= join) { k = m; break; }
        if (k < 0) return new PieceOutcome(null, Failure.unclosed);
        loop.addAll(open.remove(k)); guardCount++;
        // Each splice removes one open slice, so more splices than raw pieces plus two means the
        // chaining cannot finish, and it stops with unclosed.
        if (guardCount > n + 2) return new PieceOutcome(null, Failure.unclosed);
      }
      loops.add(loop);
    }
    return new PieceOutcome(loops, null);
  }

  /** Stitch adjacent pieces into a {@link PathCurve}. */
  public static PathCurve curve(List<Piece> loop) {
    List<PathSegment> segs = new ArrayList<>(loop.size());
    for (Piece p : loop) segs.add(p.isArc() ? PathSegment.arc(p.b, Arc.bulge(p.sweep)) : PathSegment.line(p.b));
    return new PathCurve(loop.get(0).a, segs);
  }

  /** Spatial hash of piece bounds on a uniform grid. */
  static final class PieceIndex {
    final List<Piece> pieces; final double cell; final Vec2 origin;
    final Map<Long, List<Integer>> buckets = new HashMap<>();
    PieceIndex(List<Piece> pieces, double cell) {
      this.pieces = pieces; this.cell = Math.max(cell, 1e-6);
      Rect2 b = Rect2.empty; for (Piece p : pieces) b = b.union(p.bounds());
      origin = b.isEmpty() ? Vec2.zero : new Vec2(b.minX(), b.minY());
      for (int i = 0; i < pieces.size(); i++) for (long key : keys(pieces.get(i).bounds()))
        buckets.computeIfAbsent(key, key0 -> new ArrayList<>()).add(i);
    }
    private List<Long> keys(Rect2 r) {
      long x0 = (long) Math.floor((r.minX() - origin.x()) / cell), x1 = (long) Math.floor((r.maxX() - origin.x()) / cell);
      long y0 = (long) Math.floor((r.minY() - origin.y()) / cell), y1 = (long) Math.floor((r.maxY() - origin.y()) / cell);
      List<Long> out = new ArrayList<>();
      // An extent of 100000 cells or more gets no keys, so such a piece is never found by a query.
      if (x1 - x0 >= 100000 || y1 - y0 >= 100000) return out;   // too large an extent yields no keys
      // The key packs x and y with multiplier 2000003; distinct cells can share a bucket, which
      // only adds candidates.
      for (long x = x0; x <= x1; x++) for (long y = y0; y <= y1; y++) out.add(x * 2000003L + y);
      return out;
    }
    List<Integer> candidates(Rect2 r) {
      Set<Integer> seen = new HashSet<>(); List<Integer> out = new ArrayList<>();
      for (long k : keys(r)) { List<Integer> bucket = buckets.get(k); if (bucket == null) continue;
        for (int i : bucket) if (seen.add(i)) out.add(i); }
      return out;
    }
    boolean distance(Vec2 q, double floor) {
      // true = no indexed piece closer than `floor`
      Rect2 r = new Rect2(q.x() - floor, q.y() - floor, q.x() + floor, q.y() + floor);
      // A piece is found only if its bounds share a cell with the box of side 2·floor around q.
      for (int i : candidates(r)) if (pieces.get(i).distance(q) < floor) return false;
      return true;
    }
  }

}
