package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.curves.Arc;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;
import com.evmevik.burin.core.extensions.ParameterDescriptor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/// Corner relief for Profile and Pocket: a round bit leaves a fillet of its own radius in every
/// sharp corner on the side it cuts, so a square part will not seat there. Relief adds a short
/// out-and-back move into each such corner, far enough for the bit's edge to reach the tip.
///
/// *   a **dog-bone** moves along the corner's bisector;
/// *   a **T-bone** moves along one of the two walls and cuts into the other.
///
/// The moves are spurs on the offset loops: the path runs to the spur's tip and straight back to
/// where it left, so they can be found again on the loop alone ([#moveRanges]).
public final class CornerRelief {
    /**
     * Only static members; never instantiated.
     */
    private CornerRelief() {}

    /// The relief's shape; `rawValue` is the stored string.
    public enum Shape {
        /**
         * rawValue is the constant's name, so renaming a constant changes the string stored in
         * specs. "off" matches neither constant.
         */
        dogbone("Dog-bone"), tbone("T-bone");

        private final String label;

        Shape(String label) {
            this.label = label;
        }

        public String rawValue() {
            return name();
        }

        public String label() {
            return label;
        }

        /// Null for "off" and for unknown values.
        public static Shape fromRawValue(String raw) {
            // An exact, case-sensitive match. A null raw value also yields null.
            for (Shape s : values()) if (s.rawValue().equals(raw)) return s;
            return null;
        }
    }

    /// A spec's relief: the shape, the widest corner relieved in degrees, and for a T-bone whether
    /// it runs along the longer of the corner's two walls.
    public record Settings(Shape shape, double maxAngle, boolean alongLonger) {}

    /// A sharp corner on the side being cut: its tip, the unit directions of its two walls away
    /// from the tip, its opening angle in radians, and the lengths of the two walls.
    public record Corner(Vec2 tip, Vec2 wall1, Vec2 wall2, double angle, double length1, double length2) {
        /// The unit direction halfway between the walls, into the cut.
        public Vec2 bisector() {
            return wall1.plus(wall2).normalized();
        }

        /// Where the bit's centre sits in the corner when it runs `offset` from both walls.
        Vec2 center(double offset) {
            // The centre lies on the bisector at offset / sin(angle/2) from the tip. For example,
            // a 90° corner with offset 3 puts it 3 / sin 45° ≈ 4.24 away.
            return tip.plus(bisector().times(offset / DetMath.sin(angle / 2)));
        }

        /// The end of the relief move: the bit's centre `offset` from the tip.
        Vec2 target(Settings s, double offset) {
            // A dog-bone ends with the centre exactly offset from the tip, so a bit of radius
            // offset touches the tip.
            if (s.shape() == Shape.dogbone) return tip.plus(bisector().times(offset));
            // A T-bone runs along one wall, keeping `offset` from it, until it is `offset` from
            // the tip: it ends on that wall's normal through the tip.
            boolean first = s.alongLonger() == (length1 >= length2);
            // On a tie in length, wall1 is chosen when alongLonger is set and wall2 when it is
            // not.
            Vec2 along = first ? wall1 : wall2, other = first ? wall2 : wall1;
            // This is the part of the other wall square to the chosen one. For example, along (1,
            // 0) and other (0.6, 0.8) give (0, 0.8), normalised to (0, 1).
            Vec2 normal = other.minus(along.times(other.dot(along))).normalized();
            return tip.plus(normal.times(offset));
        }

        /// Whether `p` lies in the corner's opening, between its two walls.
        boolean opensTo(Vec2 p) {
            Vec2 d = p.minus(tip);
            // c1 and c2 give the side of p relative to each wall. The 1e-9 slack below counts
            // points on either wall as inside the opening.
            double c1 = wall1.cross(d), c2 = d.cross(wall2);
            // The opening is under 180°, so it is the side of each wall facing the other.
            return wall1.cross(wall2) >= 0 ? c1 >= -1e-9 && c2 >= -1e-9 : c1 <= 1e-9 && c2 <= 1e-9;
        }
    }

    public static final ParameterDescriptor style = ParameterDescriptor.choice(
            "cornerRelief", "Corner relief",
            List.of(new ParameterDescriptor.Choice("off", "Off"),
                    new ParameterDescriptor.Choice(Shape.dogbone.rawValue(), Shape.dogbone.label()),
                    new ParameterDescriptor.Choice(Shape.tbone.rawValue(), Shape.tbone.label())),
            "off",
            "Cuts into sharp corners so square parts fit.", "Wall")
            .withDetail("A round bit leaves its own radius in every sharp corner. A dog-bone reaches "
                    + "into the corner along its middle; a T-bone runs along one wall and is hidden "
                    + "in the other.");
    /**
     * In degrees, from 10 to 170. By default, corners up to 90° are relieved.
     */
    public static final ParameterDescriptor maxAngle = ParameterDescriptor.angle(
            "cornerMaxAngle", "Corners up to", 90, new ClosedRange(10, 170),
            "Corners this sharp or sharper get relief.", "Wall");
    public static final ParameterDescriptor along = ParameterDescriptor.choice(
            "cornerAlong", "T-bone along",
            List.of(new ParameterDescriptor.Choice("longer", "Longer wall"),
                    new ParameterDescriptor.Choice("shorter", "Shorter wall")),
            "longer",
            "The wall the T-bone runs along; it cuts into the other one.", "Wall");

    public static List<ParameterDescriptor> parameters() {
        return List.of(style, maxAngle, along);
    }

    public static Set<String> hiddenParameters(ToolpathSpec spec) {
        return hiddenParameters(spec, true);
    }

    /// The relief fields to hide: all of them when relief is not offered, the angle and wall when
    /// it is off, the wall unless it is a T-bone.
    public static Set<String> hiddenParameters(ToolpathSpec spec, boolean offered) {
        Set<String> hidden = new HashSet<>();
        Settings s = offered ? settings(spec) : null;
        // When relief is not offered, s is null, so all three fields end up hidden.
        if (!offered) hidden.add(style.key());
        if (s == null) hidden.add(maxAngle.key());
        if (s == null || s.shape() != Shape.tbone) hidden.add(along.key());
        return hidden;
    }

    /// The spec's relief, or null when it is off.
    public static Settings settings(ToolpathSpec spec) {
        // Unknown values and "off" both give null, which means relief is off.
        Shape shape = Shape.fromRawValue(spec.parameters.string(style));
        if (shape == null) return null;
        // Any along value but "shorter", including an unset one, selects the longer wall.
        return new Settings(shape, spec.parameters.doubleValue(maxAngle),
                !"shorter".equals(spec.parameters.string(along)));
    }

    public static String missedWarning(Settings settings) {
        String name = settings.shape() == Shape.tbone ? "T-bone" : "dog-bone";
        return "Some sharp corners got no " + name + ": the bit doesn't reach into them.";
    }

    // MARK: - Finding the corners

    /// The corners of the shapes, no wider than `maxAngle` degrees, on the side being cut: inside
    /// the shapes when `inside`, else outside them. The curves give the true corners (a flattened
    /// arc has none); where they don't match the loops, the loops' vertices are used.
    public static List<Corner> corners(List<PathCurve> curves, List<List<Vec2>> loops, boolean inside,
                                       double maxAngle) {
        List<Corner> out = new ArrayList<>();
        // A degree of slack so a drawn right angle counts as 90°.
        double limit = Math.toRadians(maxAngle + 0.5);
        // Curves pair with loops by index, so they are used only when the counts match.
        boolean useCurves = curves != null && curves.size() == loops.size();
        for (int i = 0; i < loops.size(); i++) {
            List<Vec2> loop = loops.get(i);
            // A loop of fewer than three points has no corners.
            if (loop.size() < 3) continue;
            // Nesting depth under even-odd: an even depth is an outline, an odd one a hole.
            int depth = 0;
            // Containment is tested at the loop's first point only. The cost grows with the square
            // of the loop count.
            for (int k = 0; k < loops.size(); k++)
                if (k != i && Geometry.contains(loops.get(k), loop.get(0))) depth++;
            // Nesting flips which side the shape is on, and so does reversing the winding.
            boolean shapeLeft = (Geometry.signedArea(loop) > 0) == (depth % 2 == 0);
            // When cutting inside, the cut is on the shape's side; otherwise it is on the other
            // side.
            boolean cutLeft = inside == shapeLeft;
            List<Vec2[]> knots = useCurves ? curveKnots(curves.get(i)) : null;
            // Falls back to the loop's vertices when the curves can't be used or have no length.
            if (knots == null) knots = polylineKnots(loop);
            for (Vec2[] k : knots) {
                // {tip, incoming direction, outgoing direction, incoming length, outgoing length}
                Vec2 a = k[1].normalized(), b = k[2].normalized();
                if (a.lengthSquared() == 0 || b.lengthSquared() == 0) continue;
                // The signed turn from the incoming to the outgoing direction, in (−π, π].
                double turn = DetMath.atan2(a.cross(b), a.dot(b));
                // The corner's opening on the cut side. For example, a +90° turn gives π/2 on the
                // left, a 90° corner, and 3π/2 on the right, which is past any limit.
                double angle = cutLeft ? Math.PI - turn : Math.PI + turn;
                // The lower bound drops full reversals, and a straight run gives π, above the
                // 170.5° ceiling. wall1 is the incoming direction reversed, so both walls point
                // away from the tip. Wall lengths ride in the x of a Vec2.
                if (angle > 1e-3 && angle <= limit)
                    out.add(new Corner(k[0], a.negated(), b, angle, k[3].x(), k[4].x()));
            }
        }
        return out;
    }

    private static List<Vec2[]> polylineKnots(List<Vec2> loop) {
        List<Vec2[]> out = new ArrayList<>();
        int n = loop.size();
        for (int i = 0; i < n; i++) {
            Vec2 p = loop.get(i);
            // The nearest distinct neighbours, so repeated points make no corner.
            Vec2 prev = null, next = null;
            for (int s = 1; s < n && prev == null; s++) {
                Vec2 q = loop.get((i - s + n) % n);
                if (q.distance(p) > 1e-9) prev = q;
            }
            for (int s = 1; s < n && next == null; s++) {
                Vec2 q = loop.get((i + s) % n);
                if (q.distance(p) > 1e-9) next = q;
            }
            if (prev == null || next == null) continue;
            // Of a run of repeated points only the first gives a knot, so a doubled vertex yields
            // one corner.
            if (loop.get((i - 1 + n) % n).distance(p) <= 1e-9) continue;
            out.add(new Vec2[] {p, p.minus(prev), next.minus(p),
                    new Vec2(p.distance(prev), 0), new Vec2(next.distance(p), 0)});
        }
        return out;
    }

    /// The knots of a closed curve with the tangents of the segments meeting there; null when the
    /// curve has no length.
    private static List<Vec2[]> curveKnots(PathCurve curve) {
        List<PathSegment> segs = curve.segments;
        int m = segs.size();
        List<Integer> real = new ArrayList<>();
        // A segment whose end meets its start has no length and is skipped, and its neighbours
        // meet across it.
        for (int i = 0; i < m; i++) if (curve.segmentStart(i).distance(segs.get(i).end()) > 1e-9) real.add(i);
        // Fewer than two such segments make no corner. Returning null sends corners() to the
        // loop's vertices.
        if (real.size() < 2) return null;
        List<Vec2[]> out = new ArrayList<>();
        for (int r = 0; r < real.size(); r++) {
            // in is the previous real segment, wrapping from the first to the last.
            int in = real.get((r - 1 + real.size()) % real.size()), outSeg = real.get(r);
            Vec2 tip = curve.segmentStart(outSeg);
            Vec2 inFrom = curve.segmentStart(in);
            // The two lengths are chords, not lengths along the curve.
            out.add(new Vec2[] {tip, endTangent(inFrom, segs.get(in)), startTangent(tip, segs.get(outSeg)),
                    new Vec2(inFrom.distance(segs.get(in).end()), 0),
                    new Vec2(tip.distance(segs.get(outSeg).end()), 0)});
        }
        return out;
    }

    private static Vec2 startTangent(Vec2 from, PathSegment s) {
        if (s instanceof PathSegment.Arc sa) {
            Arc a = Arc.from(from, sa.to(), sa.bulge());
            // Where Arc.from gives null, the chord direction below is used.
            if (a != null) return arcTangent(a, a.startAngle());
        } else if (s instanceof PathSegment.Cubic c) {
            // A cubic leaves toward its first control point distinct from the start, else toward
            // the second, else along the chord.
            if (c.c1().distance(from) > 1e-9) return c.c1().minus(from);
            if (c.c2().distance(from) > 1e-9) return c.c2().minus(from);
        }
        return s.end().minus(from);
    }

    private static Vec2 endTangent(Vec2 from, PathSegment s) {
        if (s instanceof PathSegment.Arc sa) {
            Arc a = Arc.from(from, sa.to(), sa.bulge());
            if (a != null) return arcTangent(a, a.startAngle() + a.sweep());
        } else if (s instanceof PathSegment.Cubic c) {
            if (c.to().distance(c.c2()) > 1e-9) return c.to().minus(c.c2());
            if (c.to().distance(c.c1()) > 1e-9) return c.to().minus(c.c1());
        }
        return s.end().minus(from);
    }

    private static Vec2 arcTangent(Arc a, double at) {
        Vec2 radial = new Vec2(DetMath.cos(at), DetMath.sin(at));
        // The tangent is the radial turned a quarter anticlockwise for a positive sweep and
        // clockwise otherwise. For example, at angle 0 with a positive sweep it is (0, 1).
        return a.sweep() > 0 ? new Vec2(-radial.y(), radial.x()) : new Vec2(radial.y(), -radial.x());
    }

    // MARK: - Relieving the loops

    /// The loops with a relief move at every corner whose bit position, `offset` from both walls,
    /// lies on one of them within `tol`. A corner the loops come near but miss, in the corner's
    /// opening, could not be relieved and adds to `missed[0]`; corners far from every loop belong
    /// to other loops and are left alone.
    public static List<List<Vec2>> relieve(List<List<Vec2>> loops, List<Corner> corners, Settings settings,
                                           double offset, double r, double tol, int[] missed) {
        List<List<Vec2>> out = new ArrayList<>(loops.size());
        // The negated tests also catch NaN. In these cases the loops come back unchanged.
        if (!(offset > 1e-9) || !(r > 1e-9) || corners.isEmpty()) {
            out.addAll(loops);
            return out;
        }
        List<List<Spur>> spurs = new ArrayList<>();
        for (int i = 0; i < loops.size(); i++) spurs.add(new ArrayList<>());
        for (Corner c : corners) {
            Vec2 at = c.center(offset);
            int bestLoop = -1, bestSeg = -1;
            double bestD = Double.POSITIVE_INFINITY, bestT = 0;
            // Finds the nearest point on any segment of any loop, the closing segment included.
            for (int li = 0; li < loops.size(); li++) {
                List<Vec2> l = loops.get(li);
                int n = l.size();
                for (int k = 0; k < n; k++) {
                    Vec2 a = l.get(k), b = l.get((k + 1) % n);
                    Vec2 ab = b.minus(a);
                    double l2 = ab.lengthSquared();
                    // The projection is clamped to the segment, and a zero-length segment uses its
                    // start.
                    double t = l2 > 0 ? Math.max(0, Math.min(1, at.minus(a).dot(ab) / l2)) : 0;
                    double d = at.distance(a.plus(ab.times(t)));
                    // Strict less-than keeps the earliest candidate on ties.
                    if (d < bestD) {
                        bestD = d;
                        bestLoop = li;
                        bestSeg = k;
                        bestT = t;
                    }
                }
            }
            // This happens only when every loop is empty.
            if (bestLoop < 0) continue;
            List<Vec2> l = loops.get(bestLoop);
            Vec2 a = l.get(bestSeg), b = l.get((bestSeg + 1) % l.size());
            Vec2 on = a.lerp(b, bestT);
            // The end of a segment is the start of the next.
            if (bestT >= 1) {
                bestSeg = (bestSeg + 1) % l.size();
                bestT = 0;
                on = b;
            }
            // A corner counts as missed only when the nearest point is in its opening and no
            // farther from the tip than the bit position plus offset plus tol.
            if (bestD > tol) {
                // The loop passes this corner's opening without reaching its bit position.
                if (c.opensTo(on) && on.distance(c.tip()) <= at.distance(c.tip()) + offset + tol) missed[0]++;
                continue;
            }
            Vec2 tip = c.target(settings, offset);
            // A spur that ends where it leaves would add no move.
            if (tip.distance(on) <= 1e-6) continue;
            spurs.get(bestLoop).add(new Spur(bestSeg, bestT, on, tip));
        }
        for (int li = 0; li < loops.size(); li++) {
            List<Spur> add = spurs.get(li);
            List<Vec2> l = loops.get(li);
            if (add.isEmpty()) {
                out.add(l);
                continue;
            }
            // Sorted so the spurs are inserted in order along the loop.
            add.sort(Comparator.comparingInt(Spur::segment).thenComparingDouble(Spur::t));
            List<Vec2> relieved = new ArrayList<>(l.size() + add.size() * 3);
            int q = 0;
            for (int k = 0; k < l.size(); k++) {
                Vec2 p = l.get(k);
                relieved.add(p);
                // Spurs on segment k go after vertex k. bestT was brought into [0, 1) above, so no
                // spur belongs past the segment's end.
                while (q < add.size() && add.get(q).segment() == k) {
                    Vec2 on = add.get(q).from(), tip = add.get(q).tip();
                    // The spur leaves from the loop point nearest the bit position and comes back
                    // to it.
                    if (on.distance(relieved.get(relieved.size() - 1)) > 1e-9) relieved.add(on);
                    relieved.add(tip);
                    relieved.add(on);
                    q++;
                }
            }
            out.add(relieved);
        }
        return out;
    }

    /// A relief move to add to a loop: it leaves segment `segment` at parameter `t`, from `from`.
    private record Spur(int segment, double t, Vec2 from, Vec2 tip) {}

    // MARK: - Reading relief moves back off a loop

    /// Whether vertex i of the loop is the tip of a spur: the loop comes back from it to the point
    /// it left from.
    private static boolean isTip(List<Vec2> loop, int i) {
        int n = loop.size();
        if (n < 3) return false;
        Vec2 prev = loop.get((i - 1 + n) % n), next = loop.get((i + 1) % n);
        // This is also true for any vertex whose two neighbours coincide, spur or not.
        return prev.distance(next) <= 1e-9 && loop.get(i).distance(prev) > 1e-9;
    }

    /// The loop started where it starts unless that is a relief tip; then it starts at the point
    /// the relief move left from, so the bit never enters at a tip.
    public static List<Vec2> startOffTip(List<Vec2> loop) {
        if (!isTip(loop, 0)) return loop;
        List<Vec2> out = new ArrayList<>(loop.size());
        // Rotates by one, so the point after the tip, where the move returns, becomes the start.
        out.addAll(loop.subList(1, loop.size()));
        out.add(loop.get(0));
        return out;
    }

    /// The stretches of the closed loop, in arc length from its start, taken by relief moves. A
    /// move across the start is given as two stretches, one at each end.
    public static List<ClosedRange> moveRanges(List<Vec2> loop) {
        List<ClosedRange> out = new ArrayList<>();
        int n = loop.size();
        if (n < 3) return out;
        double[] cum = ToolpathGenerator.cumulativeArcs(loop, true);
        double total = cum[n];
        for (int i = 0; i < n; i++) {
            if (!isTip(loop, i)) continue;
            if (i == 0) {
                // A tip at vertex 0 spans the closing segment up to the end and the first segment
                // from the start.
                out.add(new ClosedRange(cum[n - 1], total));
                out.add(new ClosedRange(0, cum[1]));
            } else {
                // The range runs from the vertex before the tip to the one after it, covering the
                // way out and back.
                out.add(new ClosedRange(cum[i - 1], cum[i + 1]));
            }
        }
        out.sort(Comparator.comparingDouble(ClosedRange::lowerBound));
        return out;
    }

    /// The centre for a tab of half-length `half` at `center`, moved the least it can to clear the
    /// relief moves. With `wrap`, positions run on around the loop of length `total`; without, the
    /// tab stays within the loop's run. The centre is kept when it is already clear or no clear
    /// place is found.
    public static double tabCenter(double center, double half, List<ClosedRange> moves, double total, boolean wrap) {
        if (moves.isEmpty() || clear(center, half, moves, total, wrap)) return center;
        double best = center;
        double bestShift = Double.POSITIVE_INFINITY;
        for (ClosedRange m : moves) {
            // Each candidate places the tab flush against one end of a move.
            for (double c : new double[] {m.lowerBound() - half, m.upperBound() + half}) {
                double at = c;
                // Wraps into [0, total); for example, −2 on a loop of 100 becomes 98. Without
                // wrap, the whole tab must lie within [0, total].
                if (wrap && total > 0) at = ((at % total) + total) % total;
                else if (at < half - 1e-9 || at > total - half + 1e-9) continue;
                if (!clear(at, half, moves, total, wrap)) continue;
                double shift = Math.abs(at - center);
                // On a loop the shift is measured the shorter way round, so centre 2 and candidate
                // 98 on a loop of 100 differ by 4.
                if (wrap && total > 0) shift = Math.min(shift, total - shift);
                if (shift < bestShift) {
                    bestShift = shift;
                    best = at;
                }
            }
        }
        return best;
    }

    private static boolean clear(double center, double half, List<ClosedRange> moves, double total, boolean wrap) {
        double lo = center - half, hi = center + half;
        for (ClosedRange m : moves) {
            // Moves shifted by ±total catch overlaps across the loop's seam.
            for (double shift : wrap ? new double[] {-total, 0, total} : new double[] {0}) {
                // An open-interval test with 1e-9 slack, so a tab that just touches a move still
                // counts as clear.
                if (lo < m.upperBound() + shift - 1e-9 && hi > m.lowerBound() + shift + 1e-9) return false;
            }
        }
        return true;
    }
}
