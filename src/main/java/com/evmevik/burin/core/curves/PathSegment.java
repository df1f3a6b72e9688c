package com.evmevik.burin.core.curves;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Vec2;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * One piece of a curve path, starting from the previous segment's end point:
 * a straight line, a circular arc, or a cubic Bezier.
 *
 * Arcs store a signed <em>bulge</em> derived from their sweep angle.
 */
public sealed interface PathSegment permits PathSegment.Line, PathSegment.Arc, PathSegment.Cubic {
  record Line(Vec2 to) implements PathSegment {
    @Override public Vec2 end() { return to; }
  }

  record Arc(Vec2 to, double bulge) implements PathSegment {
    @Override public Vec2 end() { return to; }

    /**
     * The bulge is compared with ==, so 0.0 equals -0.0 and a NaN bulge never equals itself.
     */
    @Override public boolean equals(Object o) {
      return o instanceof Arc a && a.to.equals(to) && a.bulge == bulge;
    }

    @Override public int hashCode() {
      // Adding 0.0 turns -0.0 into 0.0, so hashCode agrees with equals.
      return 31 * to.hashCode() + Double.hashCode(bulge + 0.0);
    }
  }

  record Cubic(Vec2 c1, Vec2 c2, Vec2 to) implements PathSegment {
    @Override public Vec2 end() { return to; }
  }

  static PathSegment line(Vec2 to) { return new Line(to); }

  static PathSegment arc(Vec2 to, double bulge) { return new Arc(to, bulge); }

  static PathSegment cubic(Vec2 c1, Vec2 c2, Vec2 to) { return new Cubic(c1, c2, to); }

  Vec2 end();

  default boolean isLine() { return this instanceof Line; }

  /** A copy with every point run through {@code f}. */
  default PathSegment mapped(UnaryOperator<Vec2> f) {
    if (this instanceof Line l) {
      return new Line(f.apply(l.to));
    }
    if (this instanceof Arc a) {
      return new Arc(f.apply(a.to), a.bulge);
    }
    Cubic c = (Cubic) this;
    return new Cubic(f.apply(c.c1), f.apply(c.c2), f.apply(c.to));
  }

  /** The point at parameter {@code t} in [0,1] along this segment leaving from {@code from}. */
  default Vec2 point(Vec2 from, double t) {
    if (this instanceof Line l) {
      return from.lerp(l.to, t);
    }
    if (this instanceof Arc s) {
      // When Arc.from gives no arc, the segment is treated as a straight line. The same rule
      // applies in nearestParameter and split.
      com.evmevik.burin.core.curves.Arc a = com.evmevik.burin.core.curves.Arc.from(from, s.to, s.bulge);
      if (a == null) {
        return from.lerp(s.to, t);
      }
      return a.point(a.startAngle() + a.sweep() * t);
    }
    Cubic c = (Cubic) this;
    double mt = 1 - t;
    return from.times(mt * mt * mt)
        .plus(c.c1.times(3 * mt * mt * t))
        .plus(c.c2.times(3 * mt * t * t))
        .plus(c.to.times(t * t * t));
  }

  /**
   * The parameter in [0,1] along this segment nearest to {@code p} (from
   * {@code from}). Lines and arcs answer analytically; cubics by coarse sampling
   * refined with a ternary search around the best sample.
   */
  default double nearestParameter(Vec2 from, Vec2 p) {
    if (this instanceof Line l) {
      Vec2 d = l.to.minus(from);
      return d.lengthSquared() > 0 ? Math.max(0, Math.min(1, p.minus(from).dot(d) / d.lengthSquared())) : 0;
    }
    if (this instanceof Arc s) {
      com.evmevik.burin.core.curves.Arc a = com.evmevik.burin.core.curves.Arc.from(from, s.to, s.bulge);
      if (a == null) {
        return new Line(s.to).nearestParameter(from, p);
      }
      // The angle from the start is measured in the sweep's direction and reduced into [0, 2π).
      double d = (DetMath.atan2(p.y() - a.center().y(), p.x() - a.center().x()) - a.startAngle())
          * (a.sweep() >= 0 ? 1 : -1);
      d %= 2 * Math.PI;
      if (d < 0) {
        d += 2 * Math.PI;
      }
      if (d <= Math.abs(a.sweep())) {
        return d / Math.abs(a.sweep());
      }
      // A point outside the sweep is snapped to whichever endpoint is closer.
      return p.distance(from) <= p.distance(s.to) ? 0 : 1; // outside the sweep: nearest is an endpoint
    }
    double best = 0;
    double bestD = Double.POSITIVE_INFINITY;
    // Takes 33 coarse samples at steps of 1/32.
    for (int i = 0; i <= 32; i++) {
      double t = i / 32.0;
      double d = point(from, t).distance(p);
      if (d < bestD) {
        bestD = d;
        best = t;
      }
    }
    // The ternary search stays within ±1/32 of the best sample and assumes the distance has a
    // single minimum there. Thirty rounds shrink the interval by a factor of about (2/3)^30.
    double lo = Math.max(0, best - 1.0 / 32);
    double hi = Math.min(1, best + 1.0 / 32);
    for (int k = 0; k < 30; k++) {
      double m1 = lo + (hi - lo) / 3;
      double m2 = hi - (hi - lo) / 3;
      if (point(from, m1).distance(p) < point(from, m2).distance(p)) {
        hi = m2;
      } else {
        lo = m1;
      }
    }
    return (lo + hi) / 2;
  }

  record Pair(PathSegment first, PathSegment second) {}

  /**
   * Splits this segment leaving from {@code from} at parameter {@code t} into two
   * segments tracing the original: lines into two lines, cubics by de Casteljau,
   * and arcs into two arcs of the same circle (or two lines if the arc is degenerate).
   */
  default Pair split(Vec2 from, double t) {
    if (this instanceof Line l) {
      // The second line starts at the split point implicitly, as the end of the first.
      return new Pair(new Line(from.lerp(l.to, t)), new Line(l.to));
    }
    if (this instanceof Arc s) {
      com.evmevik.burin.core.curves.Arc a = com.evmevik.burin.core.curves.Arc.from(from, s.to, s.bulge);
      if (a == null) {
        return new Pair(new Line(from.lerp(s.to, t)), new Line(s.to));
      }
      Vec2 m = point(from, t);
      // point maps t linearly onto the angle, so each half gets the same fraction of the sweep.
      return new Pair(new Arc(m, com.evmevik.burin.core.curves.Arc.bulge(a.sweep() * t)),
          new Arc(s.to, com.evmevik.burin.core.curves.Arc.bulge(a.sweep() * (1 - t))));
    }
    Cubic c = (Cubic) this;
    Vec2 a = from.lerp(c.c1, t);
    Vec2 b = c.c1.lerp(c.c2, t);
    Vec2 cc = c.c2.lerp(c.to, t);
    Vec2 d = a.lerp(b, t);
    Vec2 e = b.lerp(cc, t);
    Vec2 m = d.lerp(e, t);
    // The shared point m is both the end of the first cubic and the start of the second.
    return new Pair(new Cubic(a, d, m), new Cubic(e, cc, c.to));
  }

  /** This segment as a cubic from {@code from} (arcs via their cubic approximation). */
  default PathSegment asCubic(Vec2 from) {
    if (this instanceof Line l) {
      // Handles at thirds of the line make a straight cubic with uniform speed.
      return new Cubic(from.lerp(l.to, 1.0 / 3), from.lerp(l.to, 2.0 / 3), l.to);
    }
    if (this instanceof Arc s) {
      List<PathSegment> parts = com.evmevik.burin.core.curves.Arc.cubics(from, s.to, s.bulge);
      // When the arc needs several cubics, only the outer handles are kept, so the single cubic
      // only approximates the arc.
      if (parts.size() > 1 && parts.get(0) instanceof Cubic a && parts.get(parts.size() - 1) instanceof Cubic z) {
        return new Cubic(a.c1, z.c2, s.to);
      }
      // A single part is returned as it is.
      return parts.get(0);
    }
    return this;
  }
}
