package com.evmevik.burin.core;

import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/// DXF HATCH boundary loops and TEXT/MTEXT/ATTRIB placement.
final class DXFHatchText {
    // MARK: HATCH boundary loops → fill outlines
    // A HATCH carries one or more boundary loops (group 91); each is either a polyline
    // loop (92 bit 2, with optional 42 bulges) or a list of edges — group 72 selects
    // lines, arcs, elliptic arcs and B-splines. Loops flagged with bit 8 are skipped.
    static final double edgeGap = 1.0e-6;

    private DXFHatchText() {}

    /// Cursor over the raw pair list for the nested boundary records.
    static final class Codes {
        final List<DXFImporter.Pair> codes;
        int i;

        Codes(List<DXFImporter.Pair> codes, int i) {
            this.codes = codes;
            this.i = i;
        }

        Integer code() {
            return i < codes.size() ? codes.get(i).code() : null;
        }

        String take(int code) {
            if (i >= codes.size() || codes.get(i).code() != code) {
                return null;
            }
            i += 1;
            return codes.get(i - 1).value();
        }

        Double doubleValue(int code) {
            String v = take(code);
            return v != null ? SVGImporter.swiftDouble(SVGImporter.trimWhitespace(v)) : null;
        }

        Integer intValue(int code) {
            String v = take(code);
            return v != null ? DXFImporter.swiftInt(SVGImporter.trimWhitespace(v)) : null;
        }

        int intOr(int code, int fallback) {
            Integer v = intValue(code);
            return v != null ? v : fallback;
        }

        Vec2 point(int code) {
            Double x = doubleValue(code);
            if (x == null) {
                return null;
            }
            Double y = doubleValue(code + 10);
            if (y == null) {
                return null;
            }
            return new Vec2(x, y);
        }
    }

    static List<PathCurve> hatchLoops(DXFImporter.Entity ent) {
        List<PathCurve> loops = new ArrayList<>();
        int start = -1;
        for (int k = 0; k < ent.codes.size(); k++) {
            if (ent.codes.get(k).code() == 91) {
                start = k;
                break;
            }
        }
        if (start < 0) {
            return loops;
        }
        Codes c = new Codes(ent.codes, start);
        // The loop count is clamped to 0…100000, so a negative or huge group 91 can't drive an
        // unbounded loop; the loop also stops early when group 92 runs out.
        int count = Math.min(Math.max(0, c.intOr(91, 0)), 100_000);
        // Every pass has to consume this loop's trailing 97/330 source handles before the next
        // pass looks for its 92 flag; otherwise those handles would be scanned over as noise.
        for (int l = 0; l < count; l += 1) {
            // Skip ahead to the next loop's 92 flag (or a 75 code).
            while (c.code() != null && c.code() != 92 && c.code() != 75) {
                c.i += 1;
            }
            // A 75 code stops the skip above but is not a 92, so reaching it ends the loop parsing
            // here.
            Integer flags = c.intValue(92);
            if (flags == null) {
                break;  // malformed — stop rather than misparse what follows
            }
            PathCurve loop = null;
            if ((flags & 2) != 0) {
                // For polyline loops, group 72 is the has-bulge flag, not an edge type. Without
                // it, any 42 codes are left unread and every bulge is 0.
                boolean bulges = c.intOr(72, 0) != 0;
                c.intValue(73);  // closed flag — polylines close themselves
                int n = Math.max(0, c.intOr(93, 0));
                List<DXFImporter.Vertex> verts = new ArrayList<>();
                for (int k = 0; k < n; k += 1) {
                    Vec2 p = c.point(10);
                    if (p == null) {
                        // A short vertex list keeps the vertices read so far, leaving the cursor
                        // on whatever code follows.
                        break;
                    }
                    double b = 0;
                    if (bulges) {
                        Double d = c.doubleValue(42);
                        b = d != null ? d : 0;
                    }
                    verts.add(new DXFImporter.Vertex(p, b));
                }
                // The second argument closes the polyline, so no closing chord is added in this
                // branch.
                loop = DXFImporter.bulgeCurve(verts, true);
            } else {
                int n = Math.max(0, c.intOr(93, 0));
                for (int k = 0; k < n; k += 1) {
                    Integer type = c.intValue(72);
                    if (type == null) {
                        break;
                    }
                    // A null edge means an unknown type or a missing field. The cursor's position
                    // is then uncertain, so the edge list is abandoned; segments joined so far are
                    // kept.
                    PathCurve edge = hatchEdge(type, c);
                    if (edge == null) {
                        break;
                    }
                    // Edges with no segments, such as a zero-radius arc, are skipped so they can't
                    // add a bridging line to a stray point.
                    if (!edge.segments.isEmpty()) {
                        loop = joined(loop, edge);
                    }
                }
                // Close the loop: a near-closed end is snapped onto the start, otherwise
                // a closing chord is added.
                if (loop != null && !loop.segments.isEmpty()) {
                    // A gap within edgeGap (1e-6) is treated as closed. Only the last segment's
                    // points equal to the exact end are moved onto the start, so the shape keeps
                    // its count of segments.
                    if (loop.end().distance(loop.start) <= edgeGap) {
                        Vec2 end = loop.end();
                        Vec2 st = loop.start;
                        int last = loop.segments.size() - 1;
                        PathSegment taggedLast = loop.segments.get(last);
                        loop.segments.set(last, taggedLast.mapped(q -> q.equals(end) ? st : q));
                    } else {
                        loop.segments.add(PathSegment.line(loop.start));
                    }
                }
            }
            // Source boundary handles (97 count, then 330 references) belong to this loop.
            Integer sources = c.intValue(97);
            // A negative count reads no handles. A missing 330 stops the count early without
            // moving the cursor.
            if (sources != null) {
                for (int k = 0; k < Math.max(0, sources); k += 1) {
                    if (c.take(330) == null) {
                        break;
                    }
                }
            }
            // Bit 8 loops are still parsed in full so the cursor lands past them; they are only
            // left out of the result.
            if ((flags & 8) == 0 && loop != null && !loop.segments.isEmpty()) {
                loops.add(loop);
            }
        }
        return loops;
    }

    /// Appends an edge to the loop, reversing it when its end meets the loop, or
    /// bridging with a line when neither end does.
    static PathCurve joined(PathCurve loop, PathCurve edge) {
        if (loop == null) {
            // The first edge is copied because later edges are appended in place onto the returned
            // curve.
            return edge.copy();
        }
        PathCurve l = loop;
        // The forward match is checked first. An edge that meets the loop at both ends keeps its
        // own direction.
        if (edge.start.distance(l.end()) <= edgeGap) {
            l.segments.addAll(edge.segments);
        } else if (edge.end().distance(l.end()) <= edgeGap) {
            l.segments.addAll(edge.reversed().segments);
        } else {
            l.segments.add(PathSegment.line(edge.start));
            l.segments.addAll(edge.segments);
        }
        return l;
    }

    static PathCurve hatchEdge(int type, Codes c) {
        switch (type) {
            case 1:
                Vec2 a = c.point(10);
                if (a == null) {
                    return null;
                }
                Vec2 b = c.point(11);
                if (b == null) {
                    return null;
                }
                return new PathCurve(a, List.of(PathSegment.line(b)));
            case 2: {
                Vec2 center = c.point(10);
                if (center == null) {
                    return null;
                }
                Double r = c.doubleValue(40);
                if (r == null) {
                    return null;
                }
                Double s = c.doubleValue(50);
                if (s == null) {
                    return null;
                }
                Double e = c.doubleValue(51);
                if (e == null) {
                    return null;
                }
                // A missing 73 defaults to counter-clockwise.
                boolean ccw = c.intOr(73, 1) != 0;
                // Written as !(r > 0) so that NaN also counts as degenerate.
                if (!(r > 0)) {
                    return new PathCurve(center, List.of());  // degenerate edge — contributes nothing
                }
                // The sweep is forced into (0, 360]. For example, ccw from 350 to 10 gives a sweep
                // of -340, which becomes 20. Equal angles give a full 360 circle instead of
                // nothing.
                double sweep = e - s;
                while (sweep <= 0) {
                    sweep += 360;
                }
                sweep = Math.min(sweep, 360);
                // A clockwise arc is passed with negated start and sweep. For example, s=90, e=0
                // clockwise becomes start -90, sweep -270.
                return DXFImporter.arcCurve(center, r, ccw ? s : -s,
                    ccw ? sweep : -sweep);
            }
            case 3: {
                Vec2 center = c.point(10);
                if (center == null) {
                    return null;
                }
                Vec2 major = c.point(11);
                if (major == null) {
                    return null;
                }
                Double ratio = c.doubleValue(40);
                if (ratio == null) {
                    return null;
                }
                Double s = c.doubleValue(50);
                if (s == null) {
                    return null;
                }
                Double e = c.doubleValue(51);
                if (e == null) {
                    return null;
                }
                boolean ccw = c.intOr(73, 1) != 0;
                // A span this close to 360 (in either direction) is taken as a full ellipse.
                // Otherwise both angles would map to the same parameter and the wrap below would
                // pick the wrong span.
                boolean full = Math.abs(e - s) >= 359.999999999;
                // The bounds arrive in degrees; convert them to ellipse parameters. A
                // clockwise edge is built counter-clockwise and then reversed.
                if (ccw) {
                    double startParam = ellipseParam(s, ratio);
                    double endParam =
                        full ? startParam + 2 * Math.PI : ellipseParam(e, ratio);
                    while (endParam <= startParam) {
                        endParam += 2 * Math.PI;
                    }
                    return DXFImporter.ellipseCurve(center, major, ratio,
                        startParam, endParam);
                } else {
                    // For clockwise edges, the bounds are swapped and negated so the ccw build
                    // runs from e to s; reversing the result restores the travel direction.
                    double startParam = -ellipseParam(e, ratio);
                    double endParam =
                        full ? startParam + 2 * Math.PI : -ellipseParam(s, ratio);
                    while (endParam <= startParam) {
                        endParam += 2 * Math.PI;
                    }
                    return DXFImporter.ellipseCurve(center, major, ratio,
                        startParam, endParam).reversed();
                }
            }
            case 4: {
                // If group 94 is missing, the degree defaults to 3.
                int degree = c.intOr(94, 3);
                boolean rational = c.intOr(73, 0) != 0;
                c.intValue(74);  // periodic flag — unused
                int nk = Math.max(0, c.intOr(95, 0));
                int nc = Math.max(0, c.intOr(96, 0));
                List<Double> knots = new ArrayList<>();
                for (int k = 0; k < nk; k += 1) {
                    Double v = c.doubleValue(40);
                    if (v == null) {
                        break;
                    }
                    knots.add(v);
                }
                List<Vec2> ctrl = new ArrayList<>();
                List<Double> weights = new ArrayList<>();
                for (int k = 0; k < nc; k += 1) {
                    Vec2 p = c.point(10);
                    if (p == null) {
                        break;
                    }
                    ctrl.add(p);
                    if (rational) {
                        Double w = c.doubleValue(42);
                        // A missing weight becomes 1, which keeps the weights list the same length
                        // as the control points for rational splines.
                        weights.add(w != null ? w : 1.0);
                    }
                }
                // An optional fit group may follow: `97` count, then that many fit points
                // (11/21) and start/end tangents (12, 13). The fit points are kept as a
                // fallback polyline when the spline itself cannot be built.
                List<Vec2> fit = new ArrayList<>();
                Integer next = c.code();
                if (next != null && next == 97) {
                    int save = c.i;
                    int nf = c.intOr(97, 0);
                    Integer after = c.code();
                    // The 97 is treated as a fit count only when a fit point 11 follows, or when
                    // the count is zero or less. Otherwise the 97 belongs to the loop's
                    // source-handle group, and the cursor is rewound so hatchLoops can read it.
                    if (nf <= 0 || after != null && after == 11) {
                        for (int k = 0; k < Math.max(0, nf); k += 1) {
                            Vec2 p = c.point(11);
                            if (p == null) {
                                break;
                            }
                            fit.add(p);
                        }
                        c.point(12);
                        c.point(13);
                    } else {
                        c.i = save;
                    }
                }
                PathCurve curve = DXFImporter.splineCurve(degree, knots, ctrl, weights);
                if (curve != null) {
                    return curve;
                }
                // A single fit point can't form a path, so that case fails the edge, as does a
                // spline with no fit points.
                return fit.size() >= 2 ? new PathCurve(fit, false) : null;
            }
            default:
                return null;
        }
    }

    /// Convert a DXF ellipse angle (degrees) into the ellipse parameter in radians,
    /// scaling the sine term by the axis ratio.
    private static double ellipseParam(double deg, double ratio) {
        double a = deg * Math.PI / 180.0;
        // The ratio is floored at 1e-12 so that a zero or negative ratio doesn't divide by zero.
        // For example, 90° with ratio 0.5 still gives π/2, and 45° gives atan2(2,1)≈1.107.
        return DetMath.atan2(DetMath.sin(a) / Math.max(ratio, 1e-12), DetMath.cos(a));
    }

    // MARK: Text placement
    static String styleFamily(DXFImporter.Entity ent, Map<String, String> styles) {
        String style = ent.value(7);
        if (style == null) {
            style = "STANDARD";
        }
        // Style names are matched case-insensitively, with keys expected in upper case. A missing
        // style maps to STANDARD, and an unknown style returns null.
        return styles.get(style.toUpperCase(Locale.ROOT));
    }

    static DXFImporter.RawText text(DXFImporter.Entity ent, Map<String, String> styles, String layer,
                             Transform2D ctx) {
        // Constant ATTRIBs (flag bit 0) are not placed.
        if (ent.type.equals("ATTRIB") && (ent.intOr(70, 0) & 1) != 0) {
            return null;
        }
        String raw = ent.value(1);
        if (raw == null) {
            return null;
        }
        // Decode `\U+XXXX` escapes, then `%%` codes, then trim.
        String text = trimmedText(percentCodes(unicodeEscapes(raw)));
        if (text.isEmpty()) {
            return null;
        }
        Double h = ent.doubleValue(40);
        double height = h != null && h > 0 ? h : 2.5;
        int horizontal = ent.intOr(72, 0);
        // ATTRIB stores its vertical justification in group 74 because its 73 means something
        // else.
        int verticalCode = ent.intOr(ent.type.equals("ATTRIB") ? 74 : 73, 0);
        Vec2 p10 = new Vec2(ent.doubleOr(10, 0), ent.doubleOr(20, 0));
        Double x11 = ent.doubleValue(11);
        Double y11 = ent.doubleValue(21);
        Vec2 p11 = x11 != null && y11 != null ? new Vec2(x11, y11) : null;
        // For ALIGNED/FIT, the baseline direction overrides group 50. When the two points
        // coincide, rotation falls back to 50.
        boolean fitted = horizontal == 3 || horizontal == 5;  // ALIGNED / FIT → baseline p10-p11
        double rotation = ent.doubleOr(50, 0) * Math.PI / 180.0;
        if (fitted && p11 != null && !p11.equals(p10)) {
            rotation = DetMath.atan2(p11.y() - p10.y(), p11.x() - p10.x());
        }
        // Any non-default justification anchors at the second point, or at the first if 11/21 are
        // absent.
        Vec2 anchor = (horizontal == 0 && verticalCode == 0) || fitted ? p10
            : (p11 != null ? p11 : p10);  // baseline-left default, second point for other alignments
        String alignment = horizontal == 1 || horizontal == 4 ? "center"
            : (horizontal == 2 ? "right" : "left");
        String vertical = horizontal == 4 ? "middle"
            : (verticalCode == 1 ? "bottom" : (verticalCode == 2 ? "middle" : (verticalCode == 3 ? "top" : "baseline")));
        int flags = ent.intOr(71, 0);
        Double w = ent.doubleValue(41);
        // Group 41 is the width factor; a missing or non-positive value means 1. The mirror flags
        // negate this scale instead of adding another transform.
        double width = w != null && w > 0 ? w : 1;
        // Flag bit 2 mirrors in x, bit 4 in y.
        Transform2D local = Transform2D.translation(anchor.x(), anchor.y())
            .concatenating(Transform2D.rotation(rotation))
            .concatenating(Transform2D.scale((flags & 2) != 0 ? -width : width,
                (flags & 4) != 0 ? -1.0 : 1.0));
        // The order is context, then OCS, then local placement. If composition fails, only the
        // local transform is used.
        Transform2D t = DXFImporter.compose(DXFImporter.compose(ctx, DXFImporter.ocs(ent)), local);
        return new DXFImporter.RawText(
            text, styleFamily(ent, styles), false, false,
            height, alignment, vertical,
            t != null ? t : local, layer);
    }

    static DXFImporter.RawText mtext(DXFImporter.Entity ent, Map<String, String> styles, String layer,
                              Transform2D ctx) {
        StringBuilder rawB = new StringBuilder();
        for (DXFImporter.Pair p : ent.codes) {
            // Group 3 chunks come before group 1 in the output no matter where group 1 sits in the
            // pair list.
            if (p.code() == 3) {  // chunks come before group 1, concatenated in order
                rawB.append(p.value());
            }
        }
        String one = ent.value(1);
        rawB.append(one != null ? one : "");
        MText m = mtextPlain(rawB.toString());
        // Strip the inline formatting, then decode `%%` codes and trim.
        String text = trimmedText(percentCodes(m.text));
        if (text.isEmpty()) {
            return null;
        }
        Double b40 = ent.doubleValue(40);
        double base = b40 != null && b40 > 0 ? b40 : 2.5;
        // An absolute `\H` replaces the base outright; a relative one is multiplied onto it.
        double height = m.height != null ? (m.relativeHeight ? base * m.height : m.height) : base;
        // A zero, negative or NaN inline height falls back to the base.
        if (!(height > 0)) {
            height = base;
        }
        // The attachment point is clamped to 1…9, and its row and column are taken from it. For
        // example, 5 → (4%3, 4/3) = center, middle, and 9 → right, baseline.
        int attach = Math.min(9, Math.max(1, ent.intOr(71, 1)));
        String alignment = new String[] { "left", "center", "right" }[(attach - 1) % 3];
        String vertical = new String[] { "top", "middle", "baseline" }[(attach - 1) / 3];
        Vec2 p = new Vec2(ent.doubleOr(10, 0), ent.doubleOr(20, 0));
        Double dx = ent.doubleValue(11);
        Double dy = ent.doubleValue(21);
        Transform2D local;
        // A zero direction vector also counts as absent, which keeps dl non-zero below.
        if (dx != null && dy != null && (dx != 0.0 || dy != 0)) {
            double dz = ent.doubleOr(31, 0);
            // Text x axis from the direction vector; the y axis is the extrusion
            // normal crossed with it.
            double[] e0 = ent.extrusion();
            double[] e = e0 != null ? e0 : new double[] { 0.0, 0, 1.0 };
            double el = Math.sqrt(e[0] * e[0] + e[1] * e[1] + e[2] * e[2]);
            double[] n = el > 0 ? new double[] { e[0] / el, e[1] / el, e[2] / el } : new double[] { 0.0, 0, 1.0 };
            double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
            double[] x = { dx / dl, dy / dl, dz / dl };
            // Only the x and y parts of n × x are needed, because the transform is 2D. The z part
            // of x is used here but then dropped from the first column.
            double yx = n[1] * x[2] - n[2] * x[1];
            double yy = n[2] * x[0] - n[0] * x[2];
            local = new Transform2D(x[0], x[1], yx, yy, p.x(), p.y());
        } else {
            Transform2D turn = Transform2D.rotation(
                ent.doubleOr(50, 0) * Math.PI / 180.0);
            Transform2D o = DXFImporter.ocs(ent);
            // Without a direction vector, rotation 50 is applied inside the OCS, and then the
            // result is translated to the insertion point.
            local = Transform2D.translation(p.x(), p.y()).concatenating(o != null ? o.concatenating(turn) : turn);
        }
        Transform2D t = DXFImporter.compose(ctx, local);
        return new DXFImporter.RawText(
            text,
            m.family != null ? m.family : styleFamily(ent, styles),
            m.bold, m.italic,
            height, alignment, vertical,
            t != null ? t : local, layer);
    }

    /// Plain text plus the leading inline formatting of an MTEXT body: font family,
    /// height, and bold/italic from the font string.
    static final class MText {
        String text;
        String family;
        boolean bold;
        boolean italic;
        Double height;
        boolean relativeHeight;
    }

    /// One pass over the MTEXT body. Controls with a `;`-terminated argument are consumed
    /// with it; toggles are dropped; escaped characters print literally; an unknown
    /// control prints its letter.
    static MText mtextPlain(String raw) {
        int[] s = raw.codePoints().toArray();
        StringBuilder out = new StringBuilder();
        MText m = new MText();
        // Only the leading font applies.
        boolean fontSeen = false;
        // Braces and zero-output controls leave shown false, so a font or height inside a leading
        // {…} still counts as leading.
        boolean shown = false;  // a glyph has been emitted — later `\f`/`\H` are ignored
        int i = 0;
        while (i < s.length) {
            int ch = s[i];
            if (ch == '{' || ch == '}') {  // group braces scope formatting runs
                i += 1;
                continue;
            }
            // A trailing lone backslash falls through and is printed as is.
            if (ch == '\\' && i + 1 < s.length) {
                int code = s[i + 1];
                int[] end = new int[1];
                if (code == 65 || code == 67 || code == 81 || code == 84
                    || code == 87 || code == 99 || code == 112) {
                    // \A \C \Q \T \W \c \p — consume the argument, contribute nothing.
                    argument(s, i, end);
                    i = end[0];
                    continue;
                } else if (code == 70 || code == 102) {
                    // font change — `\f`/`\F`, optionally `Name|b1|i1;`.
                    String arg = argument(s, i, end);
                    i = end[0];
                    if (!fontSeen && !shown) {
                        fontSeen = true;
                        // The family comes first; style flags follow after `|`.
                        String[] parts = arg.split("\\|", -1);
                        String name = parts[0];
                        m.family = name.contains(".") ? DXFImporter.fontFileFamily(name)
                            : (name.isEmpty() ? null : name);
                        for (int k = 1; k < parts.length; k += 1) {
                            if (parts[k].equals("b1")) {
                                m.bold = true;
                            }
                            if (parts[k].equals("i1")) {
                                m.italic = true;
                            }
                        }
                    }
                    continue;
                } else if (code == 72) {
                    // height — `\H8;` absolute or `\H2x;` relative. Only the leading one applies.
                    String arg = argument(s, i, end);
                    i = end[0];
                    if (m.height == null && !shown) {
                        if (arg.endsWith("x") || arg.endsWith("X")) {
                            Double v = SVGImporter.swiftDouble(arg.substring(0, arg.length() - 1));
                            if (v != null) {
                                m.height = v;
                                m.relativeHeight = true;
                            }
                        } else {
                            Double v = SVGImporter.swiftDouble(arg);
                            if (v != null) {
                                m.height = v;
                            }
                        }
                    }
                    continue;
                } else if (code == 75 || code == 76 || code == 79
                    || code == 107 || code == 108 || code == 111) {
                    i += 2;  // strike / underline / overline toggles
                    continue;
                } else if (code == 77 || code == 109) {  // \M+ multibyte character
                    // \M+ plus five characters is skipped as a block. The min stops the index from
                    // running past the end on a short tail.
                    i = Math.min(s.length, i + 8);
                    continue;
                } else if (code == 78 || code == 80 || code == 88) {  // column / paragraph breaks
                    out.append('\n');
                    i += 2;
                    continue;
                } else if (code == 83) {
                    // stack `\Snum^den;` — rendered as a fraction with `/`.
                    String arg = argument(s, i, end);
                    i = end[0];
                    out.append(arg.replace("^", "/").replace("#", "/"));
                    shown = true;
                    continue;
                } else if (code == 85 || code == 117) {
                    // Unicode scalar `\U+XXXX`; a malformed sequence keeps only the letter.
                    Integer u = hexScalar(s, i + 2);
                    if (u != null) {
                        out.appendCodePoint(u);
                        shown = true;
                        // Only the 4-digit form is decoded. The index moves past \, U, + and the
                        // four digits.
                        i += 7;  // U + 4 hex digits
                    } else {
                        out.appendCodePoint(code);
                        shown = true;
                        i += 2;
                    }
                    continue;
                } else if (code == 92 || code == 123 || code == 125) {
                    out.appendCodePoint(code);  // escaped backslash and braces print literally
                    shown = true;
                    i += 2;
                    continue;
                } else if (code == 126) {
                    out.append(' ');  // nonbreaking space
                    shown = true;
                    i += 2;
                    continue;
                } else {
                    out.appendCodePoint(code);  // unknown control — strip only the `\`
                    shown = true;
                    i += 2;
                    continue;
                }
            }
            out.appendCodePoint(ch);
            shown = true;
            i += 1;
        }
        m.text = out.toString();
        return m;
    }

    /// Read a `;`-terminated control argument starting at `s[i]` = `\`; `end[0]` lands just
    /// past the `;` (or at the end if it never comes).
    private static String argument(int[] s, int i, int[] end) {
        int j = i + 2;
        StringBuilder arg = new StringBuilder();
        while (j < s.length && s[j] != ';') {
            arg.appendCodePoint(s[j]);
            j += 1;
        }
        // If no ';' comes, end is clamped to the string length, so the rest of the text is taken
        // as the argument.
        end[0] = Math.min(s.length, j + 1);
        return arg.toString();
    }

    /// Decode `+XXXX` starting at `s[i]` = `+`; returns the scalar, or null when it is
    /// not four hex digits or is a surrogate.
    static Integer hexScalar(int[] s, int i) {
        // This needs s[i]..s[i+4] to be in bounds.
        if (i + 4 >= s.length || s[i] != '+') {
            return null;
        }
        int v = 0;
        for (int k = 1; k <= 4; k += 1) {
            int d = Character.digit(s[i + k], 16);
            // The > 'f' check rejects the non-ASCII digits and fullwidth letters that
            // Character.digit accepts.
            if (d < 0 || s[i + k] > 'f') {
                return null;
            }
            v = v * 16 + d;
        }
        return (v >= 0xD800 && v <= 0xDFFF) ? null : (Integer) v;
    }

    /// Rewrite every `\U+XXXX` run to its literal character. Malformed runs pass through
    /// untouched.
    static String unicodeEscapes(String raw) {
        int[] s = raw.codePoints().toArray();
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length) {
            Integer u = (s[i] == '\\' && i + 1 < s.length
                && (s[i + 1] == 'U' || s[i + 1] == 'u'))
                ? hexScalar(s, i + 2) : null;
            if (u != null) {
                out.appendCodePoint(u);
                i += 7;  // `\U+` plus four hex digits
                continue;
            }
            out.appendCodePoint(s[i]);
            i += 1;
        }
        return out.toString();
    }

    /// Decode `%%` control codes: `%%d %%c %%p` (symbols), `%%nnn` (code points),
    /// `%%%` (literal percent). Underline/strikethrough/overline toggles drop; any other
    /// pair is emitted unchanged.
    static String percentCodes(String raw) {
        int[] s = raw.codePoints().toArray();
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length) {
            if (s[i] == '%' && i + 2 < s.length && s[i + 1] == 37) {
                int c = s[i + 2];
                switch (c) {
                    case 68:
                    case 100:
                        out.append('°');  // %%d / %%D  degree
                        i += 3;
                        continue;
                    case 80:
                    case 112:
                        out.append('±');  // %%p / %%P  plus-minus
                        i += 3;
                        continue;
                    case 67:
                    case 99:
                        out.append('Ø');  // %%c / %%C  diameter
                        i += 3;
                        continue;
                    case 85:
                    case 117:
                    case 75:
                    case 107:
                    case 79:
                    case 111:
                        i += 3;  // underline / strikethrough / overline toggles
                        continue;
                    case 37:
                        out.append('%');  // literal percent
                        i += 3;
                        continue;
                    default:
                        if (c >= 0x30 && c <= 0x39) {
                            int j = i + 2;
                            int v = 0;
                            // At most three decimal digits are read, so the largest code point
                            // here is 999. For example, %%176 → °.
                            while (j < s.length && j < i + 5 && s[j] >= 0x30
                                && s[j] <= 0x39) {
                                v = v * 10 + (s[j] - 0x30);
                                j += 1;
                            }
                            // Zero and surrogates are dropped; the digits are consumed either way.
                            if (v > 0 && (v < 0xD800 || v > 0xDFFF)) {
                                out.appendCodePoint(v);
                            }
                            i = j;
                            continue;
                        }
                        // An unknown letter breaks to the line below, which emits just the first
                        // '%'. The next pass then reads the second '%' together with the letter.
                        break;
                }
            }
            out.appendCodePoint(s[i]);  // not a control pair — emit the leading `%` unchanged
            i += 1;
        }
        return out.toString();
    }

    /// DXF whitespace for trimming TEXT payloads: SPACE, NEWLINE, TAB, and NO-BREAK SPACE.
    private static boolean blank(int c) {
        return c == 32 || c == 10 || c == 9 || c == 0xA0;
    }

    /// Trim trailing whitespace; returns "" when nothing visible remains.
    static String trimmedText(String s) {
        // Only trailing blanks are removed. Leading indentation is kept, because alignment depends
        // on it.
        int[] cps = s.codePoints().toArray();
        int n = cps.length;
        while (n > 0 && blank(cps[n - 1])) {
            n -= 1;
        }
        boolean visible = false;
        for (int k = 0; k < n; k += 1) {
            if (!blank(cps[k])) {
                visible = true;
                break;
            }
        }
        if (!visible) {
            return "";
        }
        return new String(cps, 0, n);
    }
}
