package com.evmevik.burin.core.step;

import com.evmevik.burin.core.DXFImporter;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.curves.Arc;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import static com.evmevik.burin.core.DetMath.atan2;
import static com.evmevik.burin.core.DetMath.cos;
import static com.evmevik.burin.core.DetMath.sin;
import static com.evmevik.burin.core.DetMath.tan;
import static java.lang.Math.PI;

/**
 * Silhouette contours of revolved faces (cylinder, cone, sphere, torus) in a STEP model.
 */
final class STEPContours {
  STEPContours(STEPOutlines.Extractor x) { this.x = x; }

  final STEPOutlines.Extractor x;

  enum Kind { cylinder, cone, sphere, torus }

  /**
   * Where a point lies on the surface: {@code theta} around the axis; for a cylinder/cone {@code s}
   * is the height along the axis, for a sphere it is the latitude, for a torus the minor-circle
   * angle. {@code onAxis} marks a point on the axis, where theta is undefined.
   */
  record Param(double theta, double s, boolean onAxis) {}

  /** A revolved surface with its placement. */
  static final class Revolved {
    final Kind kind;
    final Placement p;
    /** cylinder/cone radius, sphere radius, or torus minor radius */
    final double r;
    /** torus major radius */
    final double major;
    /** cone tangent of the half-angle */
    final double tanAngle;

    Revolved(Kind kind, Placement p, double r, double major, double tanAngle) {
      this.kind = kind;
      this.p = p;
      this.r = r;
      this.major = major;
      this.tanAngle = tanAngle;
    }

    /** The surface coordinates of a point, as described for {@link Param}. */
    Param param(V3 q) {
      V3 d = q.minus(p.o);
      double x = d.dot(p.x), y = d.dot(p.y), z = d.dot(p.z);
      double rho = Math.sqrt(x * x + y * y);
      double theta = atan2(y, x);
      // The on-axis tolerance scales with the surface size, at least 1e-9 in absolute terms; for a
      // torus it uses minor plus major radius.
      boolean onAxis = rho < 1e-9 * Math.max(1.0, r + major);
      return switch (kind) {
        case cylinder, cone -> new Param(theta, z, onAxis);
        // Latitude in [-π/2, π/2]: rho is never negative, so atan2 never leaves that range.
        case sphere -> new Param(theta, atan2(z, rho), onAxis);
        // Minor-circle angle measured about the tube centre at distance major from the axis, in
        // (-π, π].
        case torus -> new Param(theta, atan2(z, rho - major), onAxis);
      };
    }

    /** The surface point at the given coordinates. */
    V3 point(double theta, double s) {
      V3 radial = p.x.times(cos(theta)).plus(p.y.times(sin(theta)));
      return switch (kind) {
        case cylinder -> p.o.plus(radial.times(r)).plus(p.z.times(s));
        // The radius grows by tanAngle per unit of height; s = 0 is the reference circle of radius
        // r.
        case cone -> p.o.plus(radial.times(r + s * tanAngle)).plus(p.z.times(s));
        case sphere -> p.o.plus(radial.times(r * cos(s))).plus(p.z.times(r * sin(s)));
        case torus -> p.o.plus(radial.times(major + r * cos(s))).plus(p.z.times(r * sin(s)));
      };
    }
  }

  Revolved revolved(STEPEntity e) {
    Placement p = x.placement(e.get(1));
    Double a = e.get(2).doubleValue();
    // The NaN-rejecting form !(a > 0) also refuses zero and negative radii.
    if (p == null || a == null || !(a > 0)) return null;
    switch (e.name()) {
      case "CYLINDRICAL_SURFACE" -> {
        return new Revolved(Kind.cylinder, p, a, 0, 0);
      }
      case "CONICAL_SURFACE" -> {
        Double av = e.get(3).doubleValue();
        if (av == null) return null;
        double angle = av;
        // Angles of a right angle or more are taken as degrees.
        if (angle >= PI / 2) angle *= PI / 180;
        // Half-angles of π/2 or more, including converted degree values at or past 90, give no
        // cone and return null.
        if (!(angle < PI / 2 - 1e-9)) return null;
        return new Revolved(Kind.cone, p, a, 0, tan(angle));
      }
      case "SPHERICAL_SURFACE" -> {
        return new Revolved(Kind.sphere, p, a, 0, 0);
      }
      case "TOROIDAL_SURFACE" -> {
        // Arguments: position, major radius, minor radius.
        Double minor = e.get(3).doubleValue();
        if (minor == null || !(minor > 0)) return null;
        // For a torus the first radius is the major one, so r holds the minor radius and major
        // holds a.
        return new Revolved(Kind.torus, p, minor, a, 0);
      }
      default -> {
        return null;
      }
    }
  }

  record ContourLine(boolean isAngle, double value) {
    static ContourLine angle(double v) { return new ContourLine(true, v); }

    static ContourLine height(double v) { return new ContourLine(false, v); }
  }

  // ---- the silhouette ---------------------------------------------------------------------

  /** A point in surface parameters: {@code theta} (unwrapped across the seam) and {@code s}. */
  record UV(double theta, double s) {}

  /** A crossing of a contour line with a loop: its parameter and whether the line enters the face. */
  record Hit(double u, boolean enter) {}

  record Span(double u0, double u1) {}

  /** A face's silhouette: 2D curves, and extreme points in world space. */
  record Silhouette(List<PathCurve> curves, List<V3> extremes) {
    static final Silhouette none = new Silhouette(List.of(), List.of());
  }

  /**
   * The silhouette of a revolved face under placement {@code t}, for views along or across the
   * surface's axis; {@link Silhouette#none} otherwise.
   */
  Silhouette silhouette(STEPEntity face, Placement t) {
    if (!face.name().equals("ADVANCED_FACE")) return Silhouette.none;
    STEPEntity surface = x.file.get(face.get(2));
    Revolved s = surface != null ? revolved(surface) : null;
    if (s == null) return Silhouette.none;
    // Only views across or along the axis are handled.
    V3 toward = t.inverse().rotate(x.axes.toward());
    double dx = toward.dot(s.p.x), dy = toward.dot(s.p.y), dz = toward.dot(s.p.z);
    // Across means the view is perpendicular to the axis and along means parallel to it, both
    // within 1e-6 of the cosine.
    boolean across = Math.abs(dz) < 1e-6;
    boolean along = Math.abs(dz) > 1 - 1e-6;
    if (!across && !along) return Silhouette.none;
    // The azimuth of the view direction; meridians at side ± π/2 are the ones seen edge-on,
    // forming the outline.
    double side = atan2(dy, dx);
    List<ContourLine> lines = List.of(), crowns = List.of();
    switch (s.kind) {
      case cylinder, cone -> {
        if (across) {
          lines =
              List.of(
                  ContourLine.angle(side + PI / 2), ContourLine.angle(side - PI / 2));
          // Crowns are the rulings nearest and farthest from the viewer; their covered ends become
          // extreme points.
          crowns = List.of(ContourLine.angle(side), ContourLine.angle(side + PI));
        }
      }
      case sphere -> {
        // Viewed along the axis the outline is the equator; otherwise two meridians.
        if (along) {
          lines = List.of(ContourLine.height(0));
          crowns = List.of(ContourLine.angle(0));
        } else {
          lines =
              List.of(
                  ContourLine.angle(side + PI / 2), ContourLine.angle(side - PI / 2));
          crowns = List.of(ContourLine.angle(side), ContourLine.angle(side + PI));
        }
      }
      case torus -> {
        if (along) {
          // The rim circles of the tube: outer, plus inner when the tube does not reach the axis.
          lines =
              s.major - s.r > 1e-9
                  ? List.of(ContourLine.height(0), ContourLine.height(PI))
                  : List.of(ContourLine.height(0));
          crowns = List.of(ContourLine.height(PI / 2), ContourLine.height(-PI / 2));
        }
      }
    }
    if (lines.isEmpty()) return Silhouette.none;
    Boolean senseValue = face.get(3).bool();
    // A missing same-sense flag is taken as true.
    boolean sense = senseValue == null || senseValue;
    List<List<UV>> loops = paramLoops(face, s);
    if (loops.isEmpty()) return Silhouette.none;

    List<PathCurve> curves = new ArrayList<>();
    for (var line : lines)
      for (var sp : covered(line, loops, s.kind, sense)) {
        var c = contourCurve(line, sp.u0, sp.u1, s, t);
        if (c != null) curves.add(c);
      }
    List<V3> extremes = new ArrayList<>();
    for (var line : crowns)
      for (var sp : covered(line, loops, s.kind, sense)) {
        double u0 = sp.u0, u1 = sp.u1;
        if (line.isAngle) {
          double th = line.value;
          // On a sphere the extremes are the poles (viewed along the axis) or the equator
          // point (viewed across), when the covered span reaches them.
          if (s.kind == Kind.sphere) {
            double[] vs =
                along
                    ? new double[] {-PI / 2, PI / 2}
                    : new double[] {0};
            for (double v : vs)
              if (v >= u0 - 1e-9 && v <= u1 + 1e-9) extremes.add(t.apply(s.point(th, v)));
          } else {
            // The end points of the covered span on the crown ruling.
            extremes.add(t.apply(s.point(th, u0)));
            extremes.add(t.apply(s.point(th, u1)));
          }
        } else {
          // For a height crown only the start of each covered span is recorded.
          extremes.add(t.apply(s.point(u0, line.value)));
        }
      }
    return new Silhouette(curves, extremes);
  }

  /** The face's bound loops in surface parameters, with theta unwrapped across the seam. */
  List<List<UV>> paramLoops(STEPEntity face, Revolved s) {
    List<List<UV>> out = new ArrayList<>();
    List<STEPValue> bounds = face.get(1).list();
    for (STEPValue b : bounds != null ? bounds : List.<STEPValue>of()) {
      STEPEntity bound = x.file.get(b);
      STEPEntity loopEntity = bound != null ? x.file.get(bound.get(1)) : null;
      if (loopEntity == null || !loopEntity.name().equals("EDGE_LOOP")) continue;
      List<V3> pts = new ArrayList<>();
      List<STEPValue> oes = loopEntity.get(1).list();
      for (STEPValue oe : oes != null ? oes : List.<STEPValue>of()) {
        STEPEntity o = x.file.get(oe);
        STEPEntity edge = o != null ? x.file.get(o.get(3)) : null;
        if (edge == null || !edge.name().equals("EDGE_CURVE")) continue;
        var e = edgeSamples(edge);
        // An oriented edge with orientation false is walked backwards, so the loop runs end to
        // end.
        if (Boolean.FALSE.equals(o.get(4).bool())) Collections.reverse(e);
        // Drops the first sample of each following edge, because it repeats the last point of the
        // edge before it.
        if (!pts.isEmpty() && !e.isEmpty()) e.remove(0);
        pts.addAll(e);
      }
      // A bound flagged false reverses the whole loop.
      if (Boolean.FALSE.equals(bound.get(2).bool())) Collections.reverse(pts);
      if (pts.size() < 2) continue;
      // Unwrap theta across the seam; points on the axis have no theta and keep the previous
      // one. On a torus s is an angle too and is unwrapped as well.
      List<UV> loop = new ArrayList<>();
      for (V3 q : pts) {
        Param pr = s.param(q);
        if (loop.isEmpty()) {
          // A first point on the axis takes theta 0, because it has no angle of its own.
          loop.add(new UV(pr.onAxis ? 0 : pr.theta, pr.s));
          continue;
        }
        UV prev = loop.get(loop.size() - 1);
        // Each step adds the shortest signed turn, so a loop crossing the ±π seam keeps a
        // continuous theta, e.g. 3.1 then -3.1 gives 3.1 then about 3.18.
        double th = pr.onAxis ? prev.theta : prev.theta + wrap(pr.theta - prev.theta);
        double hh = s.kind == Kind.torus ? prev.s + wrap(pr.s - prev.s) : pr.s;
        loop.add(new UV(th, hh));
      }
      out.add(loop);
    }
    return out;
  }

  static double wrap(double a) {
    // Result lies in (-π, π]; for example 3π/2 maps to -π/2 and -π maps to π.
    a %= 2 * PI;
    if (a > PI) a -= 2 * PI;
    if (a <= -PI) a += 2 * PI;
    return a;
  }

  /**
   * The spans of a contour line covered by the face, in the line's own parameter ({@code s} for an
   * angle line, {@code theta} for a height line), found from the line's crossings with the loops.
   */
  List<Span> covered(
      ContourLine line, List<List<UV>> loops, Kind kind, boolean sense) {
    double twoPi = 2 * PI, eps = 1e-7;
    List<Hit> hits = new ArrayList<>();
    // Parameter range of all loop edges.
    double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
    for (var loop : loops)
      for (int i = 1; i < loop.size(); i++) {
        UV a = loop.get(i - 1), b = loop.get(i);
        if (line.isAngle) {
          double th = line.value;
          lo = Math.min(lo, Math.min(a.theta, b.theta));
          hi = Math.max(hi, Math.max(a.theta, b.theta));
          // An edge lying on the line yields no spans.
          if (Math.abs(wrap(a.theta - th)) < eps && Math.abs(wrap(b.theta - th)) < eps)
            return new ArrayList<>();
          // Crossings with every 2π copy of the line.
          double l = Math.min(a.theta, b.theta), h = Math.max(a.theta, b.theta);
          if (h - l <= 1e-12) continue;
          // k starts at the first copy th + 2πk at or above l and stops before h, so crossings in
          // every turn of an unwrapped edge are found.
          for (double k = Math.ceil((l - th) / twoPi); th + k * twoPi < h; k++) {
            double xx = th + k * twoPi;
            double f = (xx - a.theta) / (b.theta - a.theta);
            // Entry or exit depends on the direction theta moves along the edge, flipped when the
            // face sense is false.
            hits.add(new Hit(a.s + (b.s - a.s) * f, (b.theta > a.theta) == sense));
          }
        } else {
          double hv = line.value;
          lo = Math.min(lo, Math.min(a.s, b.s));
          hi = Math.max(hi, Math.max(a.s, b.s));
          // An edge lying on the line yields no spans.
          boolean periodic = kind == Kind.torus;
          if (near(a.s, hv, periodic, eps) && near(b.s, hv, periodic, eps))
            return new ArrayList<>();
          // On a torus s is periodic, so every 2π copy of the line counts.
          double l = Math.min(a.s, b.s), h = Math.max(a.s, b.s);
          if (h - l <= 1e-12) continue;
          double k = periodic ? Math.ceil((l - hv) / twoPi) : 0;
          // A non-periodic height line crosses at most once, on the half-open range [l, h), so a
          // vertex shared by two edges is not counted twice.
          if (periodic || (hv >= l && hv < h)) while (hv + k * twoPi < h) {
            double xx = hv + k * twoPi;
            double f = (xx - a.s) / (b.s - a.s);
            double u = (a.theta + (b.theta - a.theta) * f) % twoPi;
            if (u < 0) u += twoPi;
            // Values within 1e-9 of 2π fold to 0, so the same point is not listed at both ends of
            // the circle.
            if (u > twoPi - 1e-9) u = 0;
            hits.add(new Hit(u, (b.s < a.s) == sense));
            if (!periodic) break;
            k += 1;
          }
        }
      }
    hits.sort(
        (p, q) -> {
          if (Math.abs(p.u - q.u) > 1e-9) return p.u < q.u ? -1 : 1;
          // At a shared parameter the exit comes before the next entry.
          if (!p.enter && q.enter) return -1;
          if (!q.enter && p.enter) return 1;
          return 0;
        });

    if (!line.isAngle) { // height line: spans in theta, around the full circle
      double hv = line.value;
      if (hits.isEmpty())
        // No crossings: the whole circle is covered when it lies strictly inside the loops'
        // s range (never assumed on a torus).
        return new ArrayList<>(
            kind != Kind.torus && hv > lo + eps && hv < hi - eps
                ? List.of(new Span(0, twoPi))
                : List.of());
      // Crossings that do not strictly alternate cannot be paired, so the line yields nothing.
      if (!alternates(hits)) return new ArrayList<>();
      int start = 0;
      while (!hits.get(start).enter) start++;
      List<Span> out = new ArrayList<>();
      int n = hits.size();
      for (int j = 0; j < n; j++) {
        if (!hits.get((start + j) % n).enter) continue;
        Hit e = hits.get((start + j) % n), l = hits.get((start + j + 1) % n);
        // A span that passes through theta = 0 ends one turn later, e.g. enter 5.5 then exit 0.5
        // gives span 5.5 to about 6.78.
        double end = l.u > e.u ? l.u : l.u + twoPi;
        if (end - e.u > 1e-9) out.add(new Span(e.u, end));
      }
      return out;
    }
    // Angle line: spans in s. On a sphere s is bounded by the poles; elsewhere a span left
    // open at either end yields nothing.
    double th = line.value;
    double d0 = kind == Kind.sphere ? -PI / 2 : Double.NEGATIVE_INFINITY;
    double d1 = kind == Kind.sphere ? PI / 2 : Double.POSITIVE_INFINITY;
    if (hits.isEmpty()) {
      if (kind != Kind.sphere) return new ArrayList<>();
      double k = Math.ceil((lo - th) / twoPi);
      return new ArrayList<>(
          hi - lo >= twoPi - 1e-6 || th + k * twoPi <= hi
              ? List.of(new Span(d0, d1))
              : List.of());
    }
    if (!alternates(hits)) return new ArrayList<>();
    List<Span> out = new ArrayList<>();
    Double from = hits.get(0).enter ? null : d0;
    // Starting with an exit means the span began at d0; an infinite d0 (not a sphere) gives no
    // span.
    if (from != null && !Double.isFinite(from)) return new ArrayList<>();
    for (Hit h : hits) {
      if (h.enter) {
        from = h.u;
      } else if (from != null) {
        if (h.u - from > 1e-9) out.add(new Span(from, h.u));
        from = null;
      }
    }
    if (from != null) {
      if (!Double.isFinite(d1)) return new ArrayList<>();
      out.add(new Span(from, d1));
    }
    return out;
  }

  /** Whether {@code v} lies within {@code eps} of {@code hv}, modulo 2π when periodic. */
  private static boolean near(double v, double hv, boolean periodic, double eps) {
    return periodic ? Math.abs(wrap(v - hv)) < eps : Math.abs(v - hv) < eps;
  }

  /** True when entries and exits are equal in number and strictly alternate. */
  private static boolean alternates(List<Hit> hits) {
    int enters = 0;
    for (Hit h : hits) if (h.enter) enters++;
    if (enters * 2 != hits.size()) return false;
    for (int i = 1; i < hits.size(); i++) if (hits.get(i).enter == hits.get(i - 1).enter) return false;
    return true;
  }

  /** The 2D curve of a contour line between parameters {@code u0} and {@code u1}, or null. */
  PathCurve contourCurve(ContourLine line, double u0, double u1, Revolved s, Placement t) {
    if (s.kind == Kind.cylinder || s.kind == Kind.cone) {
      if (!line.isAngle) return null;
      double th = line.value;
      // A ruling is a straight line.
      Vec2 a = x.to2D(s.point(th, u0), t), b = x.to2D(s.point(th, u1), t);
      return a.distance(b) > 1e-9 ? new PathCurve(a, List.of(PathSegment.line(b))) : null;
    }
    if (s.kind == Kind.sphere && line.isAngle) {
      // A meridian: a circular arc in the plane of the axis.
      double th = line.value;
      V3 e1 = s.p.x.times(cos(th)).plus(s.p.y.times(sin(th)));
      return planeArc(s.p.o, e1, s.p.z, s.r, u0, u1, t);
    }
    // A latitude circle, swept in theta.
    if (s.kind == Kind.sphere) return planeArc(s.p.o, s.p.x, s.p.y, s.r, u0, u1, t);
    if (s.kind == Kind.torus && !line.isAngle)
      return planeArc(s.p.o, s.p.x, s.p.y, s.major + s.r * cos(line.value), u0, u1, t);
    return null;
  }

  /** A span of a circle, as arcs of at most half a turn each. */
  PathCurve planeArc(V3 o, V3 e1, V3 e2, double radius, double u0, double u1, Placement t) {
    if (!(radius > 1e-9 && u1 - u0 > 1e-9)) return null;
    // Arc direction is flipped when the circle's normal faces away from the viewer after
    // placement.
    double facing = t.rotate(e1.cross(e2)).dot(x.axes.toward()) > 0 ? 1 : -1;
    // Splits the sweep into parts of at most π each, e.g. 1.5π gives 2 arcs of 0.75π; the 1e-9
    // keeps an exact π as one arc.
    int n = Math.max(1, (int) Math.ceil((u1 - u0) / PI - 1e-9));
    double step = (u1 - u0) / n;
    Vec2 start = at(o, e1, e2, radius, u0, t);
    List<PathSegment> segs = new ArrayList<>();
    for (int i = 1; i <= n; i++)
      segs.add(PathSegment.arc(at(o, e1, e2, radius, u0 + step * i, t), Arc.bulge(step * facing)));
    return new PathCurve(start, segs);
  }

  private Vec2 at(V3 o, V3 e1, V3 e2, double radius, double u, Placement t) {
    return x.to2D(o.plus(e1.times(radius * cos(u))).plus(e2.times(radius * sin(u))), t);
  }

  // ---- edge sampling ---------------------------------------------------------------------------

  private static final Set<String> wrappers =
      Set.of(
          "SURFACE_CURVE", "SEAM_CURVE", "INTERSECTION_CURVE", "BOUNDED_SURFACE_CURVE",
          "TRIMMED_CURVE");

  /** Samples an edge curve in 3D, with its exact vertices at the ends. */
  List<V3> edgeSamples(STEPEntity edge) {
    V3 v1 = x.vertex(edge.get(1)), v2 = x.vertex(edge.get(2));
    if (v1 == null || v2 == null) return new ArrayList<>();
    Boolean fv = edge.get(4).bool();
    boolean forward = fv == null || fv;
    STEPValue curveRef = edge.get(3);
    // Unwraps at most four nested wrapper curves to reach the underlying geometry.
    for (int i = 0; i < 4; i++) {
      STEPEntity c = x.file.get(curveRef);
      if (c == null || !wrappers.contains(c.name())) break;
      curveRef = c.get(1);
    }
    STEPEntity c = x.file.get(curveRef);
    if (c == null) return new ArrayList<>(List.of(v1, v2));
    // Matching end vertices mean a full turn, since the angle difference alone would be zero.
    boolean closedEdge = v1.minus(v2).length() < 1e-9;
    switch (c.name()) {
      case "CIRCLE", "ELLIPSE" -> {
        Placement p = x.placement(c.get(1));
        if (p == null) break;
        Double raValue = c.get(2).doubleValue();
        double ra = raValue != null ? raValue : 0;
        Double rbValue = c.get(3).doubleValue();
        double rb = c.name().equals("CIRCLE") ? ra : (rbValue != null ? rbValue : 0);
        if (!(ra > 0 && rb > 0)) break;
        double t0 = STEPOutlines.Extractor.param(v1, p, ra, rb), t1 = STEPOutlines.Extractor.param(v2, p, ra, rb);
        double dt =
            forward
                ? (closedEdge ? 2 * PI : STEPOutlines.Extractor.positiveAngle(t1 - t0))
                : (closedEdge ? -2 * PI : -STEPOutlines.Extractor.positiveAngle(t0 - t1));
        // At least 4 samples and one per π/32 of sweep, e.g. a full circle gives 64.
        int n = Math.max(4, (int) Math.ceil(Math.abs(dt) / (PI / 32)));
        List<V3> out = new ArrayList<>(n + 1);
        for (int i = 0; i <= n; i++) {
          double u = t0 + dt * i / n;
          out.add(p.o.plus(p.x.times(ra * cos(u))).plus(p.y.times(rb * sin(u))));
        }
        out.set(0, v1); // exact endpoints rather than the computed samples
        out.set(n, v2);
        return out;
      }
      case "LINE" -> {
        return new ArrayList<>(List.of(v1, v2));
      }
      default -> {
        // Evaluate the spline and keep the run between the samples nearest the two vertices.
        STEPOutlines.Extractor.Spline s = x.spline(c);
        if (s == null) break;
        List<Vec2> cxy = new ArrayList<>(), cz = new ArrayList<>();
        // The z coordinates are evaluated as the x of a second 2D spline so the 2D evaluator can
        // be reused with the same knots and weights.
        for (V3 q : s.control()) {
          cxy.add(new Vec2(q.x(), q.y()));
          cz.add(new Vec2(q.z(), 0));
        }
        var xy = DXFImporter.evaluateBSpline(s.degree(), s.knots(), cxy, s.weights());
        var z = DXFImporter.evaluateBSpline(s.degree(), s.knots(), cz, s.weights());
        List<V3> pts = new ArrayList<>();
        for (int i = 0; i < Math.min(xy.size(), z.size()); i++)
          pts.add(new V3(xy.get(i).x(), xy.get(i).y(), z.get(i).x()));
        // Nearest samples are indices into the evaluated points; the edge keeps the run between
        // them.
        int i = nearest(pts, v1), j = nearest(pts, v2);
        List<V3> run;
        if (i == j || closedEdge) {
          // Closed or degenerate: the whole curve, in the edge's direction.
          run = new ArrayList<>(pts);
          if (!forward) Collections.reverse(run);
        } else if (i < j) {
          run = new ArrayList<>(pts.subList(i, j + 1));
        } else {
          run = new ArrayList<>(pts.subList(j, i + 1));
          Collections.reverse(run);
        }
        if (run.size() < 2) return new ArrayList<>(List.of(v1, v2));
        run.set(0, v1);
        run.set(run.size() - 1, v2);
        return run;
      }
    }
    return new ArrayList<>(List.of(v1, v2));
  }

  private static int nearest(List<V3> pts, V3 q) {
    int best = 0;
    for (int k = 1; k < pts.size(); k++)
      if (pts.get(k).minus(q).length() < pts.get(best).minus(q).length()) best = k;
    return best;
  }
}
