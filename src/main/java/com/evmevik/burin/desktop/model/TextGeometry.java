package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.ImportedText;
import com.evmevik.burin.core.PathSampler;
import com.evmevik.burin.core.TextBlock;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Text to vector geometry: glyph outlines from the AWT font engine become closed {@code PathCurve} loops, laid out
 * in lines, along a curve, or from imported text items.
 */
public final class TextGeometry {
    private TextGeometry() {}

    /** Shared render context: antialiased, fractional metrics. */
    private static final FontRenderContext frc = new FontRenderContext((AffineTransform) null, true, true);

    /** Installed font families, sorted case-insensitively. */
    public static List<String> fontFamilies() {
        String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        List<String> out = new ArrayList<>(Arrays.asList(names));
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    public record Face(Font font, double scale) {
        double ascent() {
            return metrics().getAscent() * scale;
        }

        double descent() {
            return metrics().getDescent() * scale;
        }

        double leading() {
            return metrics().getLeading() * scale;
        }

        private LineMetrics metrics() {
            return font.getLineMetrics("", frc);
        }
    }

    /** A font at the reference size with kerning and ligatures on, scaled so its cap height is {@code capHeight}. */
    public static Face font(String family, boolean bold, boolean italic, double capHeight) {
        int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
        Map<TextAttribute, Object> attrs = new HashMap<>();
        attrs.put(TextAttribute.KERNING, TextAttribute.KERNING_ON);
        attrs.put(TextAttribute.LIGATURES, TextAttribute.LIGATURES_ON);
        Font f = new Font(family, style, 1).deriveFont(referenceSize).deriveFont(attrs);
        double probeCap = Math.max(1.0, capHeightAtReference(f) * 100.0 / referenceSize);
        double size = 100.0 * capHeight / probeCap;
        return new Face(f, size / referenceSize);
    }

    static final float referenceSize = 1000;

    /** Height of the first glyph's outline above the baseline, else 0.7× ascent. */
    private static double capHeightAtReference(Font f) {
        if (f.canDisplay('H')) {
            var b = f.createGlyphVector(frc, "H").getGlyphOutline(0).getBounds2D();
            if (!b.isEmpty() && -b.getMinY() > 0) return -b.getMinY();
        }
        return f.getLineMetrics("", frc).getAscent() * 0.7;
    }

    /** A laid-out glyph: outline in y-up face units relative to its pen position, or null if it has none. */
    public record Glyph(Shape path, double x, double advance) {}

    /** A laid-out line of glyphs and its total advance width. */
    public record Line(List<Glyph> glyphs, double width) {}

    public static Line glyphs(String line, Face font) {
        if (line.isEmpty()) return new Line(List.of(), 0);
        char[] chars = line.toCharArray();
        GlyphVector gv = font.font.layoutGlyphVector(frc, chars, 0, chars.length, Font.LAYOUT_LEFT_TO_RIGHT);
        int n = gv.getNumGlyphs();
        double s = font.scale;
        List<Glyph> out = new ArrayList<>();
        for (int g = 0; g < n; g++) {
            Point2D pos = gv.getGlyphPosition(g), next = gv.getGlyphPosition(g + 1);
            Shape outline = gv.getGlyphOutline(g); // y‑down, baseline at y=0
            AffineTransform t = new AffineTransform(s, 0, 0, -s, -s * pos.getX(), s * pos.getY());
            Shape path = outline == null ? null : t.createTransformedShape(outline);
            out.add(new Glyph(path, pos.getX() * s, (next.getX() - pos.getX()) * s));
        }
        double width = gv.getGlyphPosition(n).getX() * s;
        out.sort(Comparator.comparingDouble(Glyph::x)); // left to right by position
        return new Line(out, width);
    }

    static List<String> lines(String text) {
        return Arrays.asList(text.split("\n", -1));
    }

    /**
     * Outlines of multi-line text: each line aligned within the widest one, the first baseline at {@code origin}
     * and each further line one line height lower.
     */
    public static List<PathCurve> outlines(
            String text, String family, boolean bold, boolean italic, double capHeight,
            TextAlignment alignment, Vec2 origin) {
        Face font = font(family, bold, italic, capHeight);
        double lineHeight = (font.ascent() + font.descent() + font.leading()) * 1.05;
        List<Line> lines = new ArrayList<>();
        for (String l : lines(text)) {
            lines.add(glyphs(l, font));
        }
        double maxWidth = 0;
        for (Line l : lines) {
            maxWidth = Math.max(maxWidth, l.width);
        }
        List<PathCurve> loops = new ArrayList<>();
        for (int li = 0; li < lines.size(); li++) {
            Line line = lines.get(li);
            double xShift = switch (alignment) {
                case center -> (maxWidth - line.width) / 2;
                case right -> maxWidth - line.width;
                default -> 0;
            };
            Vec2 baseline = new Vec2(origin.x() + xShift, origin.y() - li * lineHeight);
            for (Glyph g : line.glyphs) {
                if (g.path == null) continue;
                loops.addAll(curves(g.path, new Vec2(baseline.x() + g.x, baseline.y())));
            }
        }
        return loops;
    }

    /** Reverses the curve when its tangent at the anchor points left, so text doesn't read upside down. */
    public record Oriented(PathSampler curve, double anchorArc) {}

    public static Oriented orient(PathSampler curve, double anchorArc, boolean reverse) {
        boolean flip = reverse;
        if (curve.tangent(anchorArc).x() < -1e-9) flip = !flip;
        if (!flip) return new Oriented(curve, anchorArc);
        return new Oriented(curve.reversed(), curve.length() - curve.normalized(anchorArc));
    }

    /** Glyph loops placed along a curve, and whether the text is longer than an open curve. */
    public record OnCurve(List<PathCurve> loops, boolean overflow) {}

    public static OnCurve outlinesOnCurve(
            String text, String family, boolean bold, boolean italic, double capHeight,
            TextAlignment alignment, PathSampler curve, double anchorArc,
            CurvePosition position, double letterSpacing) {
        Face font = font(family, bold, italic, capHeight);
        // Lines are joined with spaces into one line along the curve.
        String line = String.join(" ", lines(text));
        Line laid = glyphs(line, font);
        double spacing = Math.max(-0.5, letterSpacing);
        List<Glyph> glyphs = laid.glyphs;
        double[] pens = new double[glyphs.size()];
        double x = 0;
        for (int i = 0; i < glyphs.size(); i++) {
            pens[i] = x;
            x += glyphs.get(i).advance * (1 + spacing);
        }
        double width = glyphs.isEmpty() ? 0 : x - glyphs.get(glyphs.size() - 1).advance * spacing;
        double start = switch (alignment) {
            case center -> anchorArc - width / 2;
            case right -> anchorArc - width;
            default -> anchorArc;
        };
        boolean overflow = false;
        if (!curve.closed) {
            if (width > curve.length() + 1e-9) overflow = true;
            else start = Math.min(Math.max(start, 0.0), curve.length() - width);
        }
        double baselineOffset = switch (position) {
            case on -> -capHeight / 2;
            case below -> -capHeight;
            default -> 0;
        };
        List<PathCurve> loops = new ArrayList<>();
        for (int i = 0; i < glyphs.size(); i++) {
            Glyph g = glyphs.get(i);
            if (g.path == null) continue;
            double center = start + pens[i] + g.advance / 2;
            Vec2 p = curve.point(center), t = curve.tangent(center);
            Vec2 n = new Vec2(-t.y(), t.x()); // normal: tangent rotated by +90°
            Vec2 anchor = p.plus(n.times(baselineOffset));
            Transform2D transform = Transform2D.translation(anchor.x(), anchor.y())
                    .concatenating(Transform2D.rotation(DetMath.atan2(t.y(), t.x())))
                    .concatenating(Transform2D.translation(-g.advance / 2, 0));
            for (PathCurve loop : curves(g.path, Vec2.zero)) {
                loops.add(loop.transformed(transform));
            }
        }
        return new OnCurve(loops, overflow);
    }

    /** Converts a shape into closed loops shifted by {@code offset}; quadratic segments become cubics. */
    public static List<PathCurve> curves(Shape path, Vec2 offset) {
        List<PathCurve> loops = new ArrayList<>();
        PathCurve[] current = {null};
        Runnable finish = () -> {
            PathCurve c = current[0];
            current[0] = null;
            if (c == null || c.segments.isEmpty()) return;
            if (c.end().distance(c.start) > 1e-9) c.segments.add(PathSegment.line(c.start));
            loops.add(c);
        };
        double[] co = new double[6];
        for (PathIterator it = path.getPathIterator(null); !it.isDone(); it.next()) {
            int type = it.currentSegment(co);
            switch (type) {
                case PathIterator.SEG_MOVETO -> {
                    finish.run();
                    current[0] = new PathCurve(pointAt(co, 0, offset), new ArrayList<>());
                }
                case PathIterator.SEG_LINETO -> {
                    if (current[0] != null) current[0].segments.add(PathSegment.line(pointAt(co, 0, offset)));
                }
                case PathIterator.SEG_QUADTO -> { // quad → mathematically equivalent cubic
                    if (current[0] == null) break;
                    Vec2 last = current[0].end(), q = pointAt(co, 0, offset), to = pointAt(co, 1, offset);
                    current[0].segments.add(PathSegment.cubic(
                            last.plus(q.minus(last).times(2.0 / 3)),
                            to.plus(q.minus(to).times(2.0 / 3)), to));
                }
                case PathIterator.SEG_CUBICTO -> {
                    if (current[0] != null) {
                        current[0].segments.add(PathSegment.cubic(
                                pointAt(co, 0, offset), pointAt(co, 1, offset), pointAt(co, 2, offset)));
                    }
                }
                case PathIterator.SEG_CLOSE -> finish.run();
                default -> {}
            }
        }
        finish.run();
        return loops;
    }

    private static Vec2 pointAt(double[] co, int i, Vec2 offset) {
        return new Vec2(co[2 * i] + offset.x(), co[2 * i + 1] + offset.y());
    }

    /** Vector paths of imported text, and one text block per placed item. */
    public record ImportedLayout(List<VectorPath> paths, List<TextBlock> blocks) {}

    /** Families tried in order when an imported family isn't installed. */
    static final List<String> importFallbacks = List.of("Helvetica", "Arial", "Liberation Sans", "DejaVu Sans");

    /**
     * Lays out imported text items: resolves each family (or a fallback), aligns the text horizontally and
     * vertically, maps it through the item's placement and makes letter paths and a text block for it. Items
     * without a usable cap height or without printable letters are skipped.
     */
    public static ImportedLayout importedText(List<ImportedText> items) {
        List<VectorPath> paths = new ArrayList<>();
        List<TextBlock> blocks = new ArrayList<>();
        if (items.isEmpty()) return new ImportedLayout(paths, blocks);
        List<String> available = fontFamilies();
        String fallback = "Helvetica";
        for (String f : importFallbacks) {
            if (available.contains(f)) {
                fallback = f;
                break;
            }
        }
        for (ImportedText t : items) {
            if (!(t.capHeight > 0) || !Double.isFinite(t.capHeight)) continue; // unusable size → skip
            String resolved = ImportedText.resolveFamily(t.family, available);
            String family = resolved != null ? resolved : fallback;
            TextAlignment parsed = TextAlignment.fromRawValue(t.alignment);
            TextAlignment alignment = parsed != null ? parsed : TextAlignment.left;
            Face font = font(family, t.bold, t.italic, t.capHeight);
            double lineHeight = (font.ascent() + font.descent() + font.leading()) * 1.05;
            List<String> lines = lines(t.text);
            double width = 0;
            for (String l : lines) width = Math.max(width, glyphs(l, font).width);
            double below = (lines.size() - 1) * lineHeight;
            double x = switch (alignment) {
                case center -> -width / 2;
                case right -> -width;
                default -> 0;
            };
            double y = switch (t.vertical) {
                case "top" -> -t.capHeight;
                case "middle" -> (below - t.capHeight) / 2;
                case "bottom" -> below + font.descent();
                default -> below;
            };
            // The aligned first baseline, mapped through the placement.
            Transform2D p = t.placement;
            Vec2 origin = p.apply(new Vec2(x, y));
            List<PathCurve> loops = outlines(t.text, family, t.bold, t.italic, t.capHeight, alignment, origin);
            boolean turned = Math.abs(p.a() - 1) > 1e-12 || Math.abs(p.b()) > 1e-12
                    || Math.abs(p.c()) > 1e-12 || Math.abs(p.d() - 1) > 1e-12;
            if (turned) {
                // Apply the placement's linear part about the origin.
                Transform2D m = Transform2D.translation(origin.x(), origin.y())
                        .concatenating(new Transform2D(p.a(), p.b(), p.c(), p.d(), 0, 0))
                        .concatenating(Transform2D.translation(-origin.x(), -origin.y()));
                loops.replaceAll(c -> c.transformed(m));
            }
            UUID id = UUID.randomUUID();
            List<VectorPath> letters = letterPaths(loops, id);
            if (letters.isEmpty()) continue; // nothing printable
            for (VectorPath l : letters) l.layerID = t.layerID;
            paths.addAll(letters);
            blocks.add(new TextBlock(id, t.text, family, t.bold, t.italic, t.capHeight, alignment.rawValue(), origin));
        }
        return new ImportedLayout(paths, blocks);
    }

    /** One cleaned, closed vector path per loop in {@code group}; paths with fewer than 3 points are dropped. */
    public static List<VectorPath> letterPaths(List<PathCurve> loops, UUID group) {
        List<VectorPath> out = new ArrayList<>();
        for (PathCurve c : loops) {
            VectorPath v = new VectorPath(c, true, group).cleaned();
            if (v.points().size() >= 3) out.add(v);
        }
        return out;
    }
}
