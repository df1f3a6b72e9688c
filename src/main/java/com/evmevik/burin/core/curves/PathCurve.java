package com.evmevik.burin.core.curves;

import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.DXFImporter;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/**
 * A contour as a start point and one {@link PathSegment} per edge: a line, a
 * bulge arc or a cubic. JSON: <code>{"segments": [[x,y], [x,y,bulge],
 * [c1x, c1y, c2x, c2y, x, y], ...], "start": [x,y]}</code>.
 */
@com.fasterxml.jackson.databind.annotation.JsonSerialize(using = PathCurve.Serializer.class)
@com.fasterxml.jackson.databind.annotation.JsonDeserialize(using = PathCurve.Deserializer.class)
public final class PathCurve {
    public Vec2 start;
    public List<PathSegment> segments;

    public PathCurve(Vec2 start, List<PathSegment> segments) {
        this.start = start;
        this.segments = new ArrayList<>(segments);
    }

    /** An all-line path over {@code polyline}; {@code closed} appends the
     *  closing edge back to the start. */
    public PathCurve(List<Vec2> polyline, boolean closed) {
        start = polyline.isEmpty() ? Vec2.zero : polyline.get(0);
        segments = new ArrayList<>(Math.max(0, polyline.size()));
        for (int i = 1; i < polyline.size(); i++) segments.add(PathSegment.line(polyline.get(i)));
        if (closed && polyline.size() > 1) segments.add(PathSegment.line(start));
    }

    public PathCurve copy() {
        return new PathCurve(start, segments);
    }

    public Vec2 end() {
        return segments.isEmpty() ? start : segments.get(segments.size() - 1).end();
    }

    public static PathCurve circle(Vec2 center, double radius) {
        // Two half-circle arcs (bulge 1).
        var c = center;
        var r = radius;
        return new PathCurve(c.plus(new Vec2(r, 0)), List.of(
            PathSegment.arc(c.minus(new Vec2(r, 0)), 1.0),
            PathSegment.arc(c.plus(new Vec2(r, 0)), 1.0)));
    }

    /** An ellipse as the unit circle scaled by {@code (rx, ry)} and moved to
     *  {@code center}. */
    public static PathCurve ellipse(Vec2 center, double rx, double ry) {
        // The translation is composed with the scale so that the scale applies to the unit circle
        // first; the result is not a similarity, so its arcs become cubics.
        return circle(Vec2.zero, 1.0).transformed(
            Transform2D.translation(center.x(), center.y()).concatenating(Transform2D.scale(rx, ry)));
    }

    public static PathCurve roundedRectangle(Rect2 r, double radius) {
        // The radius is clamped to [0, half the shorter side]; for a 10×4 rectangle with radius 5,
        // k = 2.
        var k = Math.min(Math.max(0, radius), Math.min(r.width() / 2, r.height() / 2));
        // Written negated so that a NaN radius also falls back to the plain rectangle.
        if (!(k > 1e-9)) {
            return new PathCurve(List.of(
                new Vec2(r.minX(), r.minY()), new Vec2(r.maxX(), r.minY()),
                new Vec2(r.maxX(), r.maxY()), new Vec2(r.minX(), r.maxY())), true);
        }
        // The bulge of a quarter turn, used for all four fillets, which run in the same turning
        // direction.
        var q = Arc.bulge(Math.PI / 2);
        List<PathSegment> segs = new ArrayList<>();
        var start = new Vec2(r.minX() + k, r.minY());
        // Degenerate edges (k = a half-extent) are simply omitted: the previous
        // fillet's end already sits on the next fillet's start.
        edge(segs, new Vec2(r.maxX() - k, r.minY()));
        segs.add(PathSegment.arc(new Vec2(r.maxX(), r.minY() + k), q));
        edge(segs, new Vec2(r.maxX(), r.maxY() - k));
        segs.add(PathSegment.arc(new Vec2(r.maxX() - k, r.maxY()), q));
        edge(segs, new Vec2(r.minX() + k, r.maxY()));
        segs.add(PathSegment.arc(new Vec2(r.minX(), r.maxY() - k), q));
        edge(segs, new Vec2(r.minX(), r.minY() + k));
        segs.add(PathSegment.arc(start, q));
        // With k equal to half the width, the first edge would end where the path starts; that
        // zero-length line is removed.
        if (!segs.isEmpty() && segs.get(0).end().equals(start)) segs.remove(0);
        return new PathCurve(start, segs);
    }

    private static void edge(List<PathSegment> segs, Vec2 p) {
        if (segs.isEmpty() || !segs.get(segs.size() - 1).end().equals(p)) {
            segs.add(PathSegment.line(p));
        }
    }

    public boolean hasCurves() {
        for (var s : segments) if (!(s instanceof PathSegment.Line)) return true;
        return false;
    }

    /** Every knot, open or closed (closed drops the duplicated end). */
    public List<Vec2> knots(boolean closed) {
        List<Vec2> k = new ArrayList<>(segments.size() + 1);
        k.add(start);
        for (var s : segments) k.add(s.end());
        if (closed && k.size() > 1) k.remove(k.size() - 1);
        return k;
    }

    /** The straight-line approximation, arcs and cubics sampled within
     *  {@code tolerance}; closed drops an end that repeats the start. */
    public List<Vec2> flattened(boolean closed, double tolerance) {
        List<Vec2> out = new ArrayList<>(segments.size() + 1);
        out.add(start);
        var p = start;
        for (var s : segments) {
            if (s instanceof PathSegment.Line) {
                out.add(s.end());
            } else if (s instanceof PathSegment.Arc sa) {
                var a = Arc.from(p, sa.to(), sa.bulge());
                if (a != null) {
                    out.addAll(Geometry.arcPoints(a.center(), a.radius(), a.startAngle(), a.sweep(), tolerance));
                    // The last sample is replaced by the exact arc end so that rounding in the
                    // sampling never shifts the knot.
                    out.set(out.size() - 1, sa.to());
                } else {
                    // A null arc means the bulge and ends give no circle, so the segment is kept
                    // as a straight edge.
                    out.add(sa.to());
                }
            } else {
                var c = (PathSegment.Cubic) s;
                out.addAll(Geometry.flattenCubic(p, c.c1(), c.c2(), c.to(), tolerance));
            }
            p = s.end();
        }
        // Only an end within 1e-9 of the start is dropped; an open contour drawn with closed =
        // true keeps its last point.
        if (closed && out.size() > 1 && out.get(out.size() - 1).distance(start) <= 1e-9) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    public List<Vec2> flattened(boolean closed) {
        return flattened(closed, 0.01);
    }

    /** True bounds: arc extrema at the cardinal angles, cubic extrema at the
     *  derivative roots. */
    public Rect2 bounds() {
        var r = Rect2.empty.including(start);
        var p = start;
        for (var s : segments) {
            r = r.including(s.end());
            if (s instanceof PathSegment.Arc sa) {
                var a = Arc.from(p, sa.to(), sa.bulge());
                if (a != null) {
                    // Angles from -2π to 2π in quarter turns, so every cardinal direction is
                    // tested whichever side of zero the arc's start angle and sweep fall on.
                    for (int k = -4; k <= 4; k++) {
                        var ang = k * Math.PI / 2;
                        if (a.contains(ang)) r = r.including(a.point(ang));
                    }
                }
            } else if (s instanceof PathSegment.Cubic c) {
                var ts = cubicExtrema(p.x(), c.c1().x(), c.c2().x(), c.to().x());
                ts.addAll(cubicExtrema(p.y(), c.c1().y(), c.c2().y(), c.to().y()));
                for (double t : ts) {
                    var mt = 1 - t;
                    // Bernstein form of the cubic at t; for example t = 0.5 weights the four
                    // points 1/8, 3/8, 3/8, 1/8.
                    r = r.including(p.times(mt * mt * mt)
                        .plus(c.c1().times(3 * mt * mt * t))
                        .plus(c.c2().times(3 * mt * t * t))
                        .plus(c.to().times(t * t * t)));
                }
            }
            p = s.end();
        }
        return r;
    }

    /** The same geometry traversed backwards. */
    public PathCurve reversed() {
        var n = segments.size();
        List<PathSegment> segs = new ArrayList<>(n);
        Vec2[] froms = new Vec2[n];
        var from = start;
        for (int i = 0; i < n; i++) {
            // Each segment stores only its end, so every segment's start is recorded first; the
            // reversed segment then ends there.
            froms[i] = from;
            from = segments.get(i).end();
        }
        for (int i = n - 1; i >= 0; i--) {
            var s = segments.get(i);
            var f = froms[i];
            if (s instanceof PathSegment.Line) {
                segs.add(PathSegment.line(f));
            } else if (s instanceof PathSegment.Arc) {
                // Running the arc the other way turns it the other way, so the bulge changes sign
                // while its size stays the same.
                segs.add(PathSegment.arc(f, -((PathSegment.Arc) s).bulge()));
            } else {
                var c = (PathSegment.Cubic) s;
                // A reversed cubic swaps its control points: the old c2 now sits next to the new
                // start.
                segs.add(PathSegment.cubic(c.c2(), c.c1(), f));
            }
        }
        // The old end becomes the new start; an empty path keeps its start.
        return new PathCurve(end(), segs);
    }

    /** The same shape under {@code t}. Knots and control points are mapped
     *  directly; similarities keep arcs (bulge negated when the transform
     *  reverses orientation); other maps turn arcs into cubics. */
    public PathCurve transformed(Transform2D t) {
        var similarity = t.isSimilarity();
        final var flip = t.determinant() < 0;
        var out = new PathCurve(t.apply(start), List.of());
        var p = start;
        for (var s : segments) {
            // Under a shear or unequal scale a circle becomes no circle, so the arc is first
            // turned into cubics and their points are then mapped.
            if (s instanceof PathSegment.Arc && !similarity) {
                var a = (PathSegment.Arc) s;
                // The cubics need the arc's start point p, which is the previous segment's end
                // taken from the source path.
                for (var c : Arc.cubics(p, a.to(), a.bulge())) out.segments.add(c.mapped(t::apply));
            } else if (s instanceof PathSegment.Arc a) {
                // A mirror reverses turning direction, so a negative determinant flips the bulge
                // sign.
                out.segments.add(PathSegment.arc(t.apply(a.to()), flip ? -a.bulge() : a.bulge()));
            } else {
                out.segments.add(s.mapped(t::apply));
            }
            p = s.end();
        }
        return out;
    }

    /** Drops segments that end within {@code tolerance} of where they start,
     *  keeping cubics whose control points reach farther. */
    public PathCurve cleaned(double tolerance) {
        var out = new PathCurve(start, List.of());
        for (var s : segments) {
            // Compared with the end of the output so far, so a run of short steps is measured from
            // the last segment kept, not from each step's own start.
            var p = out.end();
            if (s.end().distance(p) > tolerance) {
                out.segments.add(s);
                continue;
            }
            // A cubic whose ends meet can still be a loop; it is kept when a control point lies
            // beyond the tolerance.
            if (s instanceof PathSegment.Cubic
                && Math.max(((PathSegment.Cubic) s).c1().distance(p), ((PathSegment.Cubic) s).c2().distance(p)) > tolerance) {
                out.segments.add(s);
            }
        }
        return out;
    }

    public PathCurve cleaned() {
        return cleaned(1e-6);
    }

    /** Interior roots of one coordinate's cubic derivative. */
    public static List<Double> cubicExtrema(double p0, double p1, double p2, double p3) {
        // Coefficients of the derivative divided by 3: a·t² + b·t + c with a = -p0+3p1-3p2+p3, b =
        // 2(p0-2p1+p2), c = p1-p0.
        var a = -p0 + 3 * p1 - 3 * p2 + p3;
        var b = 2 * (p0 - 2 * p1 + p2);
        var c = p1 - p0;
        List<Double> roots = new ArrayList<>(2);
        if (Math.abs(a) < 1e-12) {
            // Near-zero cubic term: the derivative is linear, so its single root is -c/b; if b is
            // also near zero the coordinate is monotone and has no interior extremum.
            if (Math.abs(b) > 1e-12) roots.add(-c / b);
        } else {
            // A negative discriminant means the derivative never crosses zero, so the coordinate
            // is monotone across the span and adds no extremum.
            var disc = b * b - 4 * a * c;
            if (disc >= 0) {
                var s = Math.sqrt(disc);
                roots.add((-b + s) / (2 * a));
                roots.add((-b - s) / (2 * a));
            }
        }
        // Keeps only roots strictly inside (0, 1); the endpoints are already in the bounds, and
        // the negated comparisons also drop NaN.
        roots.removeIf(t -> !(t > 0) || !(t < 1));
        return roots;
    }

    // ── Knot editing ──────────────────────────────────────────────────────

    public int knotCount(boolean closed) {
        return closed ? segments.size() : segments.size() + 1;
    }

    public Vec2 knot(int k) {
        return k == 0 ? start : segments.get(k - 1).end();
    }

    public Integer incoming(int k, boolean closed) {
        // On a closed path knot 0 is entered by the last segment, which ends back at the start; an
        // open path has no incoming segment there.
        return k > 0 ? Integer.valueOf(k - 1) : (closed && !segments.isEmpty() ? Integer.valueOf(segments.size() - 1) : null);
    }

    public Integer outgoing(int k, boolean closed) {
        // On a closed path the last knot index equals segments.size() - 1, and each knot below
        // segments.size() has an outgoing segment; closed is not needed.
        return k < segments.size() ? k : null;
    }

    public Vec2 segmentStart(int i) {
        return i == 0 ? start : segments.get(i - 1).end();
    }

    /** Moves a knot, dragging the incoming cubic's c2 and the outgoing cubic's
     *  c1 along. */
    public void moveKnot(int k, Vec2 to, boolean closed) {
        Vec2 p = to;
        // The offset d moves the adjacent control points with the knot, so each handle keeps its
        // shape relative to the knot.
        var d = p.minus(knot(k));
        var i = incoming(k, closed);
        if (i != null) {
            var s = segments.get(i);
            if (s instanceof PathSegment.Line) {
                segments.set(i, PathSegment.line(p));
            } else if (s instanceof PathSegment.Arc) {
                segments.set(i, PathSegment.arc(p, ((PathSegment.Arc) s).bulge()));
            } else {
                var c = (PathSegment.Cubic) s;
                segments.set(i, PathSegment.cubic(c.c1(), c.c2().plus(d), p));
            }
        }
        var o = outgoing(k, closed);
        if (o != null && segments.get(o) instanceof PathSegment.Cubic) {
            var c = (PathSegment.Cubic) segments.get(o);
            segments.set(o, PathSegment.cubic(c.c1().plus(d), c.c2(), c.to()));
        }
        // Knot 0 is the start, which no segment stores; on a closed path the last segment's end
        // was moved above as well.
        if (k == 0) start = p;
    }

    public record Nearest(int segment, double t, Vec2 point, double distance) {}

    public Nearest nearest(Vec2 to) {
        Nearest best = null;
        for (int i = 0; i < segments.size(); i++) {
            var from = segmentStart(i);
            var t = segments.get(i).nearestParameter(from, to);
            var p = segments.get(i).point(from, t);
            var d = p.distance(to);
            if (best == null || d < best.distance) best = new Nearest(i, t, p, d);
        }
        return best;
    }

    /** Splits {@code segment} at parameter {@code at}, replacing it by its two
     *  parts. */
    public void split(int segment, double at) {
        var ab = segments.get(segment).split(segmentStart(segment), at);
        segments.set(segment, ab.first());
        segments.add(segment + 1, ab.second());
    }

    /** The path with the knots in {@code indices} removed. A run of lines across
     *  removed knots becomes one line; a mixed run becomes one cubic taking the
     *  run's first and last control points. Null when too few knots survive. */
    public PathCurve deleting(Collection<Integer> indices, boolean closed) {
        var del = new HashSet<>(indices);
        var n = knotCount(closed);
        List<Integer> keep = new ArrayList<>();
        for (int i = 0; i < n; i++) if (!del.contains(i)) keep.add(i);
        // An open path needs 2 knots and a closed one 3 to keep a shape; the curve case below is
        // the exception.
        if (keep.size() < (closed ? 3 : 2)) {
            // Two survivors of a closed path with curves still enclose an area.
            if (!(closed && keep.size() >= 2 && hasCurves())) {
                return null;
            }
        }
        var out = new PathCurve(knot(keep.get(0)), List.of());
        // Runs in knot-index units; the closing run may wrap past knot n.
        List<int[]> pairs = new ArrayList<>();
        for (int i = 0; i + 1 < keep.size(); i++) pairs.add(new int[] {keep.get(i), keep.get(i + 1)});
        // The closing pair adds n to its end, so the loop m < b walks past the last segment and m
        // % count wraps to segment 0.
        if (closed) pairs.add(new int[] {keep.get(keep.size() - 1), keep.get(0) + n});
        var count = segments.size();
        for (var ab : pairs) {
            var a = ab[0];
            var b = ab[1];
            List<PathSegment> run = new ArrayList<>();
            for (int m = a; m < b; m++) run.add(segments.get(m % count));
            if (run.size() == 1) {
                out.segments.add(run.get(0));
            } else if (run.stream().allMatch(s -> s instanceof PathSegment.Line)) {
                // b % n maps the wrapped index back to a knot; for the closing run it is knot 0,
                // the start.
                out.segments.add(PathSegment.line(knot(b % n)));
            } else {
                // Only the outer handles of the run survive: c1 of its first segment and c2 of its
                // last, each taken after conversion to a cubic.
                var first = run.get(0).asCubic(segmentStart(a % count));
                var last = run.get(run.size() - 1).asCubic(segmentStart((b - 1) % count));
                // When either end does not become a cubic, the run adds no segment.
                if (first instanceof PathSegment.Cubic && last instanceof PathSegment.Cubic) {
                    var f = (PathSegment.Cubic) first;
                    var l = (PathSegment.Cubic) last;
                    out.segments.add(PathSegment.cubic(f.c1(), l.c2(), l.to()));
                }
            }
        }
        return out;
    }

    /** A fillet at a corner knot whose two incident segments are lines: the
     *  incoming line is trimmed by {@code fraction} of the shorter leg and an
     *  arc turning through the corner's angle joins it to the outgoing line.
     *  Null when the corner is not line-line, a leg has zero length or the
     *  knot does not turn. */
    public PathCurve rounding(int knot, boolean closed, double fraction) {
        int k = knot;
        var i = incoming(k, closed);
        var o = outgoing(k, closed);
        if (i == null || o == null || i.equals(o)
            || !(segments.get(i) instanceof PathSegment.Line)
            || !(segments.get(o) instanceof PathSegment.Line)) {
            return null;
        }
        var corner = knot(k);
        var prev = segmentStart(i);
        var next = segments.get(o).end();
        var u = prev.minus(corner);
        var v = next.minus(corner);
        if (!(u.length() > 1e-9) || !(v.length() > 1e-9)) return null;
        // A straight knot has no corner to round.
        var turn = DetMath.atan2(corner.minus(prev).cross(next.minus(corner)),
            corner.minus(prev).dot(next.minus(corner)));
        if (!(Math.abs(turn) > 1e-6)) return null;
        // Both legs are trimmed by the same length d, a fraction of the shorter leg, so the points
        // a and b lie at equal distances from the corner.
        var d = fraction * Math.min(u.length(), v.length());
        var a = corner.plus(u.normalized().times(d));
        var b = corner.plus(v.normalized().times(d));
        var c = copy();
        c.segments.set(i, PathSegment.line(a));
        // The arc goes after the trimmed incoming line and ends at b; the outgoing line still ends
        // at next, so it now runs from b.
        c.segments.add(i + 1, PathSegment.arc(b, Arc.bulge(turn)));
        // With knot 0 on a closed path, the arc now ends the path, so the start moves to b to keep
        // the contour joined.
        if (k == 0) c.start = b;
        return c;
    }

    // ── Handle editing ────────────────────────────────────────────────────

    /** Both handles of a knot: the incoming segment's end-sided c2 and the
     *  outgoing segment's start-sided c1, for segments that are cubics. */
    public List<HandleRef> handles(int atKnot, boolean closed) {
        List<HandleRef> out = new ArrayList<>(2);
        var i = incoming(atKnot, closed);
        if (i != null && segments.get(i) instanceof PathSegment.Cubic) out.add(new HandleRef(i, false));
        var o = outgoing(atKnot, closed);
        if (o != null && segments.get(o) instanceof PathSegment.Cubic) out.add(new HandleRef(o, true));
        return out;
    }

    public Vec2 handlePoint(HandleRef h) {
        if (h.segment() < 0 || h.segment() >= segments.size()
            || !(segments.get(h.segment()) instanceof PathSegment.Cubic)) return null;
        var c = (PathSegment.Cubic) segments.get(h.segment());
        return h.first() ? c.c1() : c.c2();
    }

    public Vec2 handleKnot(HandleRef h) {
        return h.first() ? segmentStart(h.segment()) : segments.get(h.segment()).end();
    }

    /** The other handle at the knot shared with {@code h}, if any. */
    public HandleRef opposite(HandleRef h, boolean closed) {
        // A c1 handle belongs to the knot where its segment starts, and a c2 handle to the knot
        // where it ends.
        var k = h.first() ? h.segment() : h.segment() + 1;
        // On a closed path the last segment's end is knot 0, so the index wraps.
        if (closed) k %= segments.size();
        for (var o : handles(k, closed)) if (!o.equals(h)) return o;
        return null;
    }

    /** Moves one handle to {@code to}; with {@code mirror} the opposite handle
     *  turns to stay collinear and keeps its own length. */
    public void moveHandle(HandleRef h, Vec2 to, boolean mirror, boolean closed) {
        Vec2 p = to;
        if (!(segments.get(h.segment()) instanceof PathSegment.Cubic)) return;
        var c = (PathSegment.Cubic) segments.get(h.segment());
        segments.set(h.segment(), h.first()
            ? PathSegment.cubic(p, c.c2(), c.to())
            : PathSegment.cubic(c.c1(), p, c.to()));
        if (!mirror) return;
        var o = opposite(h, closed);
        if (o == null) return;
        var q = handlePoint(o);
        if (q == null) return;
        var knot = handleKnot(h);
        // The mirrored handle points away from the moved one through the knot; when p lands on the
        // knot there is no direction and nothing else moves.
        var dir = knot.minus(p).normalized();
        if (!(dir.length() > 0)) return;
        var len = q.distance(knot);
        if (!(segments.get(o.segment()) instanceof PathSegment.Cubic)) return;
        var oc = (PathSegment.Cubic) segments.get(o.segment());
        var np = knot.plus(dir.times(len));
        segments.set(o.segment(), o.first()
            ? PathSegment.cubic(np, oc.c2(), oc.to())
            : PathSegment.cubic(oc.c1(), np, oc.to()));
    }

    public boolean isSmooth(HandleRef h, boolean closed) {
        var o = opposite(h, closed);
        if (o == null) return false;
        var a = handlePoint(h);
        var b = handlePoint(o);
        if (a == null || b == null) return false;
        var k = handleKnot(h);
        var u = a.minus(k).normalized();
        var v = b.minus(k).normalized();
        // Smooth means the two handles point within 3 degrees of exactly opposite directions.
        return u.length() > 0 && v.length() > 0 && u.dot(v) < -DetMath.cos(0.05235987755982988);
    }

    /** Turns one segment into cubics (lines into one degenerate bezier, arcs
     *  into their cubic approximation). Returns the count it became. */
    public int makeCurve(int segment) {
        var from = segmentStart(segment);
        var s = segments.get(segment);
        if (s instanceof PathSegment.Line) {
            segments.set(segment, s.asCubic(from));
            return 1;
        }
        if (s instanceof PathSegment.Arc) {
            var parts = Arc.cubics(from, s.end(), ((PathSegment.Arc) s).bulge());
            segments.remove(segment);
            segments.addAll(segment, parts);
            return parts.size();
        }
        return 1;
    }

    public void makeLine(int segment) {
        segments.set(segment, PathSegment.line(segments.get(segment).end()));
    }

    /** Makes a knot smooth: its incident segments become cubics and both
     *  handles turn onto the averaged tangent, keeping their lengths. */
    public void smooth(int knot, boolean closed) {
        var o = outgoing(knot, closed);
        // The outgoing segment is converted first, since it comes after the knot and so cannot
        // move the knot's index.
        if (o != null) makeCurve(o);
        var i = incoming(knot, closed);
        if (i != null) {
            int k = knot;
            // Converting the incoming segment may add segments before the knot.
            var added = makeCurve(i) - 1;
            // An arc before the knot becomes several cubics and moves the knot's index up by the
            // added count; on a closed path knot 0's incoming segment is the last one, which does
            // not shift it.
            if (i < k) k += added;
            knot = k;
        }
        var hs = handles(knot, closed);
        if (hs.size() != 2) return;
        var a = handlePoint(hs.get(0));
        var b = handlePoint(hs.get(1));
        if (a == null || b == null) return;
        var kn = handleKnot(hs.get(1));
        var inDir = kn.minus(a).normalized();
        var outDir = b.minus(kn).normalized();
        // The new tangent is the bisector of the incoming and outgoing directions; opposite
        // directions cancel, and then nothing changes.
        var dir = inDir.plus(outDir).normalized();
        if (!(dir.length() > 0)) return;
        // Handle lengths are kept, with a small floor so that a handle lying on the knot still
        // gets a direction.
        var la = Math.max(a.distance(kn), 1e-6);
        var lb = Math.max(b.distance(kn), 1e-6);
        moveHandle(hs.get(0), kn.minus(dir.times(la)), false, closed);
        moveHandle(hs.get(1), kn.plus(dir.times(lb)), false, closed);
    }

    // ── Kernel pass-throughs ──────────────────────────────────────────────

    /** A B-spline as cubic Bezier spans; see {@link DXFImporter#splineBeziers}. */
    public static PathCurve spline(int degree, double[] knots, java.util.List<Vec2> control) {
        return DXFImporter.splineBeziers(degree, knots, control);
    }

    /** See {@link DXFImporter#joinChains}. */
    public static java.util.List<DXFImporter.Chain> joinChains(
        java.util.List<PathCurve> pieces, double tolerance) {
        return DXFImporter.joinChains(pieces, tolerance);
    }

    // ── Value semantics + wire ────────────────────────────────────────────

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PathCurve c)) return false;
        return start.equals(c.start) && segments.equals(c.segments);
    }

    @Override
    public int hashCode() {
        return Objects.hash(start, segments);
    }

    @Override
    public String toString() {
        return "PathCurve(start: " + start + ", segments: " + segments + ")";
    }

    public static final class Serializer extends com.fasterxml.jackson.databind.JsonSerializer<PathCurve> {
        @Override
        public void serialize(PathCurve c, com.fasterxml.jackson.core.JsonGenerator g,
                              com.fasterxml.jackson.databind.SerializerProvider sp) throws java.io.IOException {
            g.writeStartObject();
            g.writeFieldName("segments");
            g.writeStartArray();
            for (var s : c.segments) {
                if (s instanceof PathSegment.Line) {
                    var p = s.end();
                    BurinJson.writeNumbers(g, p.x(), p.y());
                } else if (s instanceof PathSegment.Arc a) {
                    BurinJson.writeNumbers(g, a.to().x(), a.to().y(), a.bulge());
                } else {
                    var q = (PathSegment.Cubic) s;
                    BurinJson.writeNumbers(g, q.c1().x(), q.c1().y(), q.c2().x(), q.c2().y(), q.to().x(), q.to().y());
                }
            }
            g.writeEndArray();
            g.writeFieldName("start");
            BurinJson.writeNumbers(g, c.start.x(), c.start.y());
            g.writeEndObject();
        }
    }

    public static final class Deserializer extends com.fasterxml.jackson.databind.JsonDeserializer<PathCurve> {
        @Override
        public PathCurve deserialize(com.fasterxml.jackson.core.JsonParser p,
                                     com.fasterxml.jackson.databind.DeserializationContext ctxt) throws java.io.IOException {
            var n = (com.fasterxml.jackson.databind.JsonNode) p.readValueAsTree();
            var s = n.get("start");
            // Only the start is checked for shape; a segment's size picks its kind: 2 a line, 3 an
            // arc with bulge, 6 a cubic.
            if (s == null || !s.isArray() || s.size() != 2) throw com.fasterxml.jackson.databind.JsonMappingException.from(p, "start needs x, y");
            var segs = n.get("segments");
            if (segs == null || !segs.isArray()) throw com.fasterxml.jackson.databind.JsonMappingException.from(p, "segments missing");
            List<PathSegment> out = new ArrayList<>(segs.size());
            for (var v : segs) {
                switch (v.size()) {
                    case 2 -> out.add(PathSegment.line(new Vec2(v.get(0).asDouble(), v.get(1).asDouble())));
                    case 3 -> out.add(PathSegment.arc(new Vec2(v.get(0).asDouble(), v.get(1).asDouble()), v.get(2).asDouble()));
                    case 6 -> out.add(PathSegment.cubic(new Vec2(v.get(0).asDouble(), v.get(1).asDouble()),
                        new Vec2(v.get(2).asDouble(), v.get(3).asDouble()), new Vec2(v.get(4).asDouble(), v.get(5).asDouble())));
                    default -> throw com.fasterxml.jackson.databind.JsonMappingException.from(p, "segment with " + v.size() + " numbers");
                }
            }
            return new PathCurve(new Vec2(s.get(0).asDouble(), s.get(1).asDouble()), out);
        }
    }
}
