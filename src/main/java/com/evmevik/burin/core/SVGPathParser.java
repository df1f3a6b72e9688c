package com.evmevik.burin.core;

import com.evmevik.burin.core.curves.Arc;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;

import java.util.ArrayList;
import java.util.List;

/// The SVG 1.1 path-data parser -- the bit between the markup and the mathematics.
///
/// Everything downstream of it thinks in a tiny vocabulary -- lines, cubic curves,
/// arcs -- and this file is the adapter. It accepts the full `d` mini-language: every
/// command in both cases (`M L H V C S Q T A Z`), relative and absolute, the implicit
/// repetition of a command's arguments, and both the loose comma-and-space punctuation
/// and the compact form SVGs are actually written in (`M10,20L30,40`, `C1 2 3 4 5 6`).
///
/// Circular arcs and straight edges stay *exact* (an arc becomes knots with exact
/// bulges, a line a line); curves flatten at a tolerance the caller picks. When the
/// matrix flips orientation every bulge sign is reversed, so a drawn arc keeps its
/// bend after a mirror.
public final class SVGPathParser {
    private SVGPathParser() {}

    // MARK: - Output

    /// One subpath: its flattened points under the mapped transform, whether it was
    /// closed by `Z`, and the segment curve it was flattened from.
    public record Subpath(List<Vec2> points, boolean closed, PathCurve curve) {}

    // MARK: - Tokenizer

    /// Path-data tokenizer: commands, numbers in SVG order, and arc flags (a single
    /// `1` or `0`, possibly glued to the next argument).
    static final class Tokenizer {
        final char[] chars;
        int i = 0;

        Tokenizer(String s) {
            chars = s.toCharArray();
        }

        void skipSeparators() {
            while (i < chars.length && (chars[i] == ' ' || chars[i] == ',' || chars[i] == '\n' || chars[i] == '\t' || chars[i] == '\r')) {
                i++;
            }
        }

        Character command() {
            skipSeparators();
            // The exponent letters are excluded so `1e5` is never split into a number and a
            // command; any other letter, known or not, is returned as a command.
            if (i < chars.length && Character.isLetter(chars[i]) && chars[i] != 'e' && chars[i] != 'E') {
                return chars[i++];
            }
            return null;
        }

        boolean atEnd() {
            skipSeparators();
            return i >= chars.length;
        }

        /// One SVG number: sign, digits, fraction, exponent -- then stop, so two
        /// numbers jammed together (`0.50.5`) still split in the right place.
        Double number() {
            skipSeparators();
            int start = i;
            // The sign is consumed before digits, so `10-5` yields 10 and then -5 without a
            // separator.
            if (i < chars.length && (chars[i] == '+' || chars[i] == '-')) i++;
            boolean sawDigit = false;
            boolean sawDot = false;
            while (i < chars.length) {
                char c = chars[i];
                if (Character.isDigit(c)) { sawDigit = true; i++; }
                else if (c == '.' && !sawDot) { sawDot = true; i++; }
                else break;
            }
            // An exponent is taken only when a digit follows the optional sign; otherwise `i`
            // stays before the `e` and the number ends there.
            if (sawDigit && i < chars.length && (chars[i] == 'e' || chars[i] == 'E')) {
                int j = i + 1;
                if (j < chars.length && (chars[j] == '+' || chars[j] == '-')) j++;
                if (j < chars.length && Character.isDigit(chars[j])) {
                    i = j;
                    while (i < chars.length && Character.isDigit(chars[i])) i++;
                }
            }
            // No digits at all (a bare sign or dot) rewinds to the start, so the caller sees null
            // and nothing is consumed.
            if (!sawDigit) { i = start; return null; }
            try {
                return Double.parseDouble(new String(chars, start, i - start));
            } catch (NumberFormatException e) {
                return null; // a malformed literal: the caller abandons the command
            }
        }

        /// One arc flag: a single `0` or `1` digit, consumed without looking for a
        /// full number (that is the whole point of flags in a compact path string).
        Boolean flag() {
            skipSeparators();
            // Only one character is read, so `a1 1 0 0110 20` reads flags 0 and 1 and then 10 as
            // x.
            if (i < chars.length && (chars[i] == '0' || chars[i] == '1')) {
                return chars[i++] == '1';
            }
            return null;
        }
    }

    // MARK: - Public API

    /// Parse an SVG path `d` string into its subpaths, every coordinate mapped
    /// through `t`, flattened at `tolerance`.
    public static List<Subpath> parse(String d, Transform2D transform, double tolerance) {
        return new Parse(d, transform, tolerance).run();
    }

    /// The convenience form at a tolerance of 0.01.
    public static List<Subpath> parse(String d, Transform2D transform) {
        return parse(d, transform, 0.01);
    }

    private static final class Parse {

        final Tokenizer tk;
        final Transform2D t;
        final double tolerance;

        // Output and current subpath. `segs` carries the logical traversal (arcs as
        // exact knots, Béziers as cubics) in mapped coordinates; it flattens at flush.
        final List<Subpath> out = new ArrayList<>();
        List<PathSegment> segs = new ArrayList<>();
        Vec2 segStart = Vec2.zero; // mapped coordinates of the subpath's first point
        final boolean keepsCircles;
        final boolean flips;

        // Current point and subpath start, in user coordinates.
        Vec2 cur = Vec2.zero;
        Vec2 start = Vec2.zero;
        /// The added-to point for relative coordinates: `cur` for a relative command,
        /// the origin for an absolute one.
        Vec2 base = Vec2.zero;

        Parse(String d, Transform2D t, double tolerance) {
            this.tk = new Tokenizer(d);
            this.t = t;
            this.tolerance = tolerance;
            // Exact arcs are kept only under a similarity map; any other map can turn a circle
            // into an ellipse, so those arcs become cubics.
            this.keepsCircles = t.isSimilarity();
            // A negative determinant mirrors the plane; bulge signs are negated below so an arc
            // keeps its bend on screen.
            this.flips = t.determinant() < 0;
        }

        /**
         * An empty subpath (a lone `M`, or `M` straight after `M`) emits nothing; `segs` is always
         * reset.
         */
        void flush(boolean closed) {
            if (!segs.isEmpty()) {
                PathCurve c = new PathCurve(segStart, segs);
                out.add(new Subpath(c.flattened(closed, tolerance), closed, c));
            }
            segs = new ArrayList<>();
        }

        void lineTo(Vec2 p) {
            segs.add(PathSegment.line(t.apply(p)));
            cur = p;
        }

        void cubic(Vec2 c1, Vec2 c2, Vec2 p) {
            segs.add(PathSegment.cubic(t.apply(c1), t.apply(c2), t.apply(p)));
            cur = p;
        }

        /// A coordinate pair, resolved against the relative base. Null abandons the
        /// command.
        Vec2 pt() {
            Double x = tk.number();
            if (x == null) return null;
            Double y = tk.number();
            if (y == null) return null;
            // `base` is `cur` for a relative command, so `l 5 5` from (10,10) gives (15,15).
            return new Vec2(base.x() + x, base.y() + y);
        }

        List<Subpath> run() {
            // `lastCtrl` is the control point that `S` and `T` reflect; it is meaningful only
            // right after a matching command.
            Vec2 lastCtrl = null;
            char lastCmd = ' ';
            Character cmd = null;

            while (!tk.atEnd()) {
                Character next = tk.command();
                if (next != null) {
                    cmd = next;
                } else if (cmd == null) {
                    break; // data with no command yet: uninterpretable, stop
                } else if (cmd == 'M') {
                    cmd = 'L'; // repeated moveto arguments are linetos
                } else if (cmd == 'm') {
                    cmd = 'l';
                }
                boolean rel = Character.isLowerCase(cmd);
                // `base` is taken once per command group; `cur` is updated by every step.
                base = rel ? cur : Vec2.zero;
                Vec2 ctrl = null;

                switch (Character.toUpperCase(cmd)) {
                    case 'M' -> {
                        Vec2 p = pt();
                        // A failed read sets `cmd` to null, so later bare numbers stop parsing
                        // instead of being misread.
                        if (p == null) { cmd = null; continue; }
                        // The previous subpath is emitted open; only `Z` emits a closed one.
                        flush(false);
                        cur = p;
                        start = p;
                        segStart = t.apply(p);
                    }
                    case 'L' -> {
                        Vec2 p = pt();
                        if (p == null) { cmd = null; continue; }
                        lineTo(p);
                    }
                    case 'H' -> {
                        Double x = tk.number();
                        if (x == null) { cmd = null; continue; }
                        lineTo(new Vec2(rel ? cur.x() + x : x, cur.y()));
                    }
                    case 'V' -> {
                        Double y = tk.number();
                        if (y == null) { cmd = null; continue; }
                        lineTo(new Vec2(cur.x(), rel ? cur.y() + y : y));
                    }
                    case 'C' -> {
                        Vec2 c1 = pt();
                        Vec2 c2 = c1 == null ? null : pt();
                        Vec2 p = c2 == null ? null : pt();
                        if (p == null) { cmd = null; continue; }
                        cubic(c1, c2, p);
                        ctrl = c2;
                    }
                    case 'S' -> {
                        Vec2 c2 = pt();
                        Vec2 p = c2 == null ? null : pt();
                        if (p == null) { cmd = null; continue; }
                        // The first control mirrors the previous second control about `cur`, e.g.
                        // cur (10,0) and lastCtrl (8,2) give (12,-2); after a non-cubic command it
                        // falls back to `cur`.
                        Vec2 c1 = "CScs".indexOf(lastCmd) >= 0 && lastCtrl != null
                            ? cur.times(2).minus(lastCtrl) : cur;
                        cubic(c1, c2, p);
                        ctrl = c2;
                    }
                    case 'Q' -> {
                        Vec2 q = pt();
                        Vec2 p = q == null ? null : pt();
                        if (p == null) { cmd = null; continue; }
                        // Quadratic control raised to the two cubic controls.
                        cubic(cur.plus(q.minus(cur).times(2.0 / 3.0)),
                              p.plus(q.minus(p).times(2.0 / 3.0)), p);
                        ctrl = q;
                    }
                    case 'T' -> {
                        Vec2 p = pt();
                        if (p == null) { cmd = null; continue; }
                        // `T` reflects only a quadratic control; `ctrl = q` below lets a chain of
                        // `T` commands keep reflecting.
                        Vec2 q = "QTqt".indexOf(lastCmd) >= 0 && lastCtrl != null
                            ? cur.times(2).minus(lastCtrl) : cur;
                        cubic(cur.plus(q.minus(cur).times(2.0 / 3.0)),
                              p.plus(q.minus(p).times(2.0 / 3.0)), p);
                        ctrl = q;
                    }
                    case 'A' -> {
                        Double rx = tk.number();
                        Double ry = rx == null ? null : tk.number();
                        Double rot = ry == null ? null : tk.number();
                        Boolean large = rot == null ? null : tk.flag();
                        Boolean sweep = large == null ? null : tk.flag();
                        Double x = sweep == null ? null : tk.number();
                        Double y = x == null ? null : tk.number();
                        if (y == null) { cmd = null; continue; }
                        Vec2 p = new Vec2(base.x() + x, base.y() + y);
                        EllipticalArc e = keepsCircles
                            ? EllipticalArc.of(cur, p, rx, ry, rot, large, sweep) : null;
                        // The radii are compared after scaling, relative to the larger of rx and
                        // 1, so a tiny unequal pair still counts as a circle.
                        if (e != null && (Math.abs(e.rx - e.ry) <= 1e-9 * Math.max(e.rx, 1))) {
                            // An exact circular arc: knots carrying bulges, one segment
                            // per half turn at most.
                            int n = Math.max(1, (int) Math.ceil(Math.abs(e.dtheta) / Math.PI - 1e-9));
                            for (int i = 1; i <= n; i++) {
                                // The last knot is the parsed endpoint itself, so the next command
                                // starts exactly where this one ended.
                                Vec2 q = i == n ? p : e.point(e.theta1 + e.dtheta * i / n);
                                double bulge = Arc.bulge(e.dtheta / n);
                                segs.add(PathSegment.arc(t.apply(q), flips ? -bulge : bulge));
                            }
                        } else {
                            // Elliptical, or a map that doesn't keep circles -> cubic pieces.
                            for (Cubic seg : arcToCubics(cur, p, rx, ry, rot, large, sweep)) {
                                cubic(seg.c1, seg.c2, seg.to);
                            }
                        }
                        // `cur` is set here because the circular branch adds segments directly
                        // rather than through `cubic`.
                        cur = p;
                    }
                    case 'Z' -> {
                        // A closing edge is added only when the last point is more than 1e-9 from
                        // the start; a path already back at its start gets no zero-length edge.
                        if (!segs.isEmpty() && segs.get(segs.size() - 1).end().distance(segStart) > 1e-9) {
                            segs.add(PathSegment.line(segStart)); // the closing edge, explicit
                        }
                        flush(true);
                        // After `Z` the next command starts from the subpath's first point, as SVG
                        // requires.
                        segStart = t.apply(start);
                        cur = start;
                        lastCmd = cmd;
                        lastCtrl = null;
                        cmd = null;
                        continue;
                    }
                    default -> { cmd = null; continue; } // unknown command: stop this data
                }
                // Reached only after a successful command; failed or closing branches `continue`
                // first.
                lastCmd = cmd;
                lastCtrl = ctrl;
            }
            flush(false);
            return out;
        }
    }

    // MARK: - Arc geometry

    record Cubic(Vec2 c1, Vec2 c2, Vec2 to) {}

    /// SVG endpoint-parameterized arc -> cubic Bézier pieces, via the endpoint to
    /// center conversion.
    static List<Cubic> arcToCubics(Vec2 from, Vec2 to, double rx, double ry,
                                    double rotation, boolean large, boolean sweep) {
        EllipticalArc e = EllipticalArc.of(from, to, rx, ry, rotation, large, sweep);
        List<Cubic> segs = new ArrayList<>();
        if (e == null) {
            // Equal second control and endpoint give a cubic that draws as a straight line.
            segs.add(new Cubic(from, to, to)); // degenerate arc: a straight edge
            return segs;
        }
        // Pieces span at most a quarter turn; 4/3·tan(δ/4) is the usual cubic control length for
        // one such arc.
        int n = Math.max(1, (int) Math.ceil(Math.abs(e.dtheta) / (Math.PI / 2)));
        double delta = e.dtheta / n;
        double k = 4.0 / 3.0 * DetMath.tan(delta / 4);
        double th = e.theta1;
        for (int i = 0; i < n; i++) {
            double th2 = th + delta;
            Vec2 a = e.point(th);
            // The final piece ends at the exact endpoint, so rounding in `point` leaves no gap.
            Vec2 b = (i == n - 1) ? to : e.point(th2);
            segs.add(new Cubic(
                a.plus(e.derivative(th).times(k)),
                b.minus(e.derivative(th2).times(k)),
                b));
            th = th2;
        }
        return segs;
    }

    /// An SVG ellipse in center form plus its x-axis rotation; enough to place
    /// points, compute bulges, and detect circles.
    static final class EllipticalArc {
        Vec2 center;
        double rx;
        double ry;
        double cp;
        double sp; // cos/sin of the x-axis rotation
        double theta1;
        double dtheta;

        private EllipticalArc() {}

        /// The W3C endpoint -> center conversion, or null for the degenerate cases
        /// (zero radius, coincident endpoints), which render as straight edges.
        static EllipticalArc of(Vec2 from, Vec2 to, double rx, double ry,
                                double rotation, boolean large, boolean sweep) {
            EllipticalArc e = new EllipticalArc();
            e.rx = Math.abs(rx);
            e.ry = Math.abs(ry);
            // Zero radius or identical endpoints yield null; callers draw a straight line or
            // nothing.
            if (e.rx == 0 || e.ry == 0 || from.equals(to)) return null;
            double phi = rotation * Math.PI / 180;
            e.cp = DetMath.cos(phi);
            e.sp = DetMath.sin(phi);
            // Step 1: endpoint midpoint into the ellipse's frame.
            double dx = (from.x() - to.x()) / 2, dy = (from.y() - to.y()) / 2;
            double x1 = e.cp * dx + e.sp * dy;
            double y1 = -e.sp * dx + e.cp * dy;
            // Step 2: radii scaled up if the ellipse falls short of reaching.
            double lambda = x1 * x1 / (e.rx * e.rx) + y1 * y1 / (e.ry * e.ry);
            // When lambda exceeds 1 the ellipse is too small to join the endpoints, so both radii
            // grow by √lambda until it just fits.
            if (lambda > 1) { e.rx *= Math.sqrt(lambda); e.ry *= Math.sqrt(lambda); }
            // Step 3: the frame's center.
            double rX = e.rx, rY = e.ry;
            double num = rX * rX * rY * rY - rX * rX * y1 * y1 - rY * rY * x1 * x1;
            double den = rX * rX * y1 * y1 + rY * rY * x1 * x1;
            // Clamping at zero guards against a slightly negative value from rounding after
            // scaling up the radii.
            double coef = Math.sqrt(swiftMax(0, num / den));
            // Of the two possible centers, this picks the one that matches the large-arc and sweep
            // flags.
            if (large == sweep) coef = -coef;
            double cxp = coef * rX * y1 / rY, cyp = -coef * rY * x1 / rX;
            // Step 4: center back to user space; step 5: the sweep angles.
            e.center = new Vec2(e.cp * cxp - e.sp * cyp + (from.x() + to.x()) / 2,
                                e.sp * cxp + e.cp * cyp + (from.y() + to.y()) / 2);
            e.theta1 = angle(1, 0, (x1 - cxp) / rX, (y1 - cyp) / rY);
            e.dtheta = angle((x1 - cxp) / rX, (y1 - cyp) / rY,
                             (-x1 - cxp) / rX, (-y1 - cyp) / rY);
            // Forces the sweep sign to match the flag: clockwise negative, counter-clockwise
            // positive.
            if (!sweep && e.dtheta > 0) e.dtheta -= 2 * Math.PI;
            if (sweep && e.dtheta < 0) e.dtheta += 2 * Math.PI;
            return e;
        }

        private static double swiftMax(double a, double b) { return b > a ? b : a; }

        private static double angle(double ux, double uy, double vx, double vy) {
            return DetMath.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
        }

        Vec2 point(double th) {
            return new Vec2(
                center.x() + rx * DetMath.cos(th) * cp - ry * DetMath.sin(th) * sp,
                center.y() + rx * DetMath.cos(th) * sp + ry * DetMath.sin(th) * cp);
        }

        Vec2 derivative(double th) {
            return new Vec2(
                -rx * DetMath.sin(th) * cp - ry * DetMath.cos(th) * sp,
                -rx * DetMath.sin(th) * sp + ry * DetMath.cos(th) * cp);
        }
    }
}
