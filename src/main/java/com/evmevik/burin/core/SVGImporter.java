/*
 * Turns SVG bytes into vector paths in millimetres. The bytes are parsed into a namespace-aware
 * DOM with DTD loading and external entities switched off, and the root must be an svg element. A
 * Reader then walks the tree depth-first, putting each element's own transform under its parent's.
 * The walk starts from a root transform that maps user units to millimetres and flips y. Every
 * drawable shape becomes a path-data string for SVGPathParser. The Reader's state has an order:
 * ids are gathered when it is built, so a use can point forward, and rootTransform sets the
 * viewport size before any percentage length is read.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.catalog.ServicesText;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/// An SVG reader: shapes, paths, groups, `use` references and transforms, turned into
/// vector paths in millimetres with y pointing up. Inkscape layers become layers.
///
/// The document's size decides the scale: `width`/`height` with units against the
/// `viewBox`, or 96 user units to the inch when the file states no physical size.
/// Path data goes through `SVGPathParser`; rectangles, circles, ellipses, lines,
/// polylines and polygons are written as path data first so every shape takes the
/// same road. Text and pictures are reported, not imported.
public final class SVGImporter {
    /**
     * No instances; all work starts at importSVG.
     */
    private SVGImporter() {}

    /**
     * Goes into every ImportException raised here: code 1 for empty input or a non-SVG root, code
     * 2 for a parse or parser-setup failure.
     */
    static final String domain = "Burin.SVG";
    /**
     * Namespace URIs read through getAttributeNS: the Inkscape one for groupmode and label, the
     * XLink one for href.
     */
    static final String inkscape = "http://www.inkscape.org/namespaces/inkscape";
    static final String xlink = "http://www.w3.org/1999/xlink";

    /// Millimetres per CSS pixel.
    static final double mmPerPx = 25.4 / 96.0;

    /**
     * Paths are in document order. Layers are in the order they were first met, and the "no
     * shapes" warning, when present, comes first.
     */
    public static final class Result {
        public final List<VectorPath> paths;
        public final List<String> warnings;
        public final List<Layer> layers;

        Result(List<VectorPath> paths, List<String> warnings, List<Layer> layers) {
            this.paths = paths;
            this.warnings = warnings;
            this.layers = layers;
        }
    }

    // MARK: - Number helpers

    /// A number the way Swift's `Double(String)` reads one: the whole string, no
    /// surrounding spaces, decimal or hexadecimal, or inf/infinity/nan. Null otherwise.
    public static Double swiftDouble(String s) {
        // matches() must cover the whole string, so " 12" fails on its space while "1.", ".5",
        // "1e3" and "0x1.8p1" pass. The hex form needs its p exponent, as Double.parseDouble does.
        if (s == null || !s.matches("(?i)[+-]?(\\d+\\.?\\d*(e[+-]?\\d+)?|\\.\\d+(e[+-]?\\d+)?"
                + "|0x(\\p{XDigit}+\\.?\\p{XDigit}*|\\.\\p{XDigit}+)p[+-]?\\d+|inf|infinity|nan)")) {
            return null;
        }
        String t = s.toLowerCase(Locale.ROOT);
        try {
            // "infinity" is replaced before "inf" so it isn't turned into "Infinityinity". The
            // "Inf" already written is capitalised, so the second replace can't match inside it.
            return Double.parseDouble(t.replace("infinity", "Infinity").replace("inf", "Infinity")
                    .replace("nan", "NaN"));
        } catch (NumberFormatException e) {
            // Any input parseDouble still rejects gives null rather than an exception.
            return null;
        }
    }

    /// The string without leading and trailing whitespace and line breaks, Unicode
    /// spaces (such as no-break space) included.
    public static String trimWhitespace(String s) {
        return ServicesText.trimWhitespace(s);
    }

    // MARK: - Import

    public static Result importSVG(byte[] data) {
        // An empty file fails with code 1 before any parsing.
        if (data == null || data.length == 0) throw new ImportException(domain, 1, "The SVG file is empty.");
        Document doc = parse(data);
        Element root = doc.getDocumentElement();
        // name() compares the local name, so a prefixed svg:svg root passes as well.
        if (root == null || !"svg".equals(name(root))) {
            throw new ImportException(domain, 1, "The file isn't an SVG drawing: it has no <svg> element.");
        }
        Reader r = new Reader(doc);
        r.run(root);
        // Put at index 0 so it comes before the text and picture warnings that run added.
        if (r.paths.isEmpty()) r.warnings.add(0, "The SVG has no shapes to import.");
        // The LinkedHashMap values are copied in insertion order, so layers keep the order in
        // which the walk created them.
        return new Result(r.paths, r.warnings, new ArrayList<>(r.layers.values()));
    }

    static Document parse(byte[] data) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setValidating(false);
            f.setExpandEntityReferences(false);
            f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            f.setFeature("http://xml.org/sax/features/external-general-entities", false);
            f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // An empty string allows no protocol, so a DTD or schema that lies outside the file is
            // never fetched.
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            f.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
            DocumentBuilder b = f.newDocumentBuilder();
            // Entities that point outside the file resolve to nothing.
            b.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            // Recoverable problems pass quietly; a fatal one ends the parse with its exception.
            b.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
            return b.parse(new ByteArrayInputStream(data));
        } catch (SAXException | IOException e) {
            // SAX and IO failures both become code 2, with the parser's own message after the
            // prefix.
            throw new ImportException(domain, 2, "The SVG file couldn't be read: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new ImportException(domain, 2, "The SVG reader couldn't start: " + e.getMessage(), e);
        }
    }

    /**
     * With namespace awareness the local name drops any prefix; getNodeName covers nodes that have
     * no local name.
     */
    static String name(Node n) {
        String l = n.getLocalName();
        return l != null ? l : n.getNodeName();
    }

    /// The walk over the document, carrying the transform down and the layer along.
    static final class Reader {
        final Document doc;
        final List<VectorPath> paths = new ArrayList<>();
        final List<String> warnings = new ArrayList<>();
        /**
         * Keyed by label, so groups that share a label share one Layer. The insertion order picks
         * each layer's palette colour.
         */
        final Map<String, Layer> layers = new LinkedHashMap<>();
        /**
         * Holds the first element for each id; a later duplicate is ignored.
         */
        final Map<String, Element> ids = new HashMap<>();
        /**
         * The symbols and elements that use is expanding at the moment, used to stop reference
         * cycles.
         */
        final Set<Element> using = new HashSet<>();
        int texts, images;
        /// The viewport size in user units, for percentages.
        double viewWidth = 100, viewHeight = 100;

        /**
         * Gathering ids over the whole tree before the walk lets a use point at an element that
         * comes after it.
         */
        Reader(Document doc) {
            this.doc = doc;
            collectIDs(doc.getDocumentElement());
        }

        private void collectIDs(Element e) {
            String id = e.getAttribute("id");
            // getAttribute gives "" for an absent attribute, so only non-empty ids are stored.
            if (!id.isEmpty()) ids.putIfAbsent(id, e);
            for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element ce) collectIDs(ce);
            }
        }

        void run(Element root) {
            // rootTransform has to run first, because it sets viewWidth and viewHeight for every
            // percentage read during the walk.
            Transform2D t = rootTransform(root);
            children(root, t, null);
            if (texts > 0) {
                // For example texts = 1 gives "1 text was not imported…", and texts = 3 gives "3
                // texts were not imported…".
                warnings.add(texts + (texts == 1 ? " text was" : " texts were")
                        + " not imported. Convert text to paths (outlines) before saving the SVG.");
            }
            if (images > 0) {
                warnings.add(images + (images == 1 ? " embedded picture was" : " embedded pictures were")
                        + " not imported. Import pictures on their own.");
            }
        }

        /// User units to millimetres, y up: the viewBox fitted into the stated size, then
        /// flipped about the page height.
        Transform2D rootTransform(Element root) {
            // Reading order: userToMM acts first, then the y flip, then the shift up by the page
            // height. Example: width 100mm, height 50mm and viewBox 0 0 200 100 give a scale of
            // 0.5. User point (0,0) then lands at (0,50) and (0,100) at (0,0).
            double[] vb = numbers(root.getAttribute("viewBox"));
            Double w = physical(root.getAttribute("width"));
            Double h = physical(root.getAttribute("height"));
            Transform2D userToMM;
            double pageHeight;
            // The viewBox is used only when it has four numbers and a positive width and height;
            // otherwise the else branch treats user units as pixels.
            if (vb != null && vb.length == 4 && vb[2] > 0 && vb[3] > 0) {
                viewWidth = vb[2];
                viewHeight = vb[3];
                // A missing size comes from the other through the viewBox's aspect ratio. Width
                // 100mm with viewBox 0 0 200 100 gives a height of 50mm. With neither size stated,
                // 96 dpi applies: 200 units give about 52.92mm. A percentage width reads as not
                // stated, because physical returns null for it.
                double widthMM = w != null ? w : (h != null ? h * vb[2] / vb[3] : vb[2] * mmPerPx);
                double heightMM = h != null ? h : (w != null ? w * vb[3] / vb[2] : vb[3] * mmPerPx);
                userToMM = viewBoxTransform(vb, widthMM, heightMM, root.getAttribute("preserveAspectRatio"));
                pageHeight = heightMM;
            } else {
                // No viewBox: a user unit is a CSS pixel, whatever the stated size.
                userToMM = Transform2D.scale(mmPerPx, mmPerPx);
                // The stated size is turned back into user units so percentages still have a
                // viewport. With no height, pageHeight is 0 and the flip is about y = 0, so the
                // drawing lands at negative y.
                if (w != null) viewWidth = w / mmPerPx;
                if (h != null) viewHeight = h / mmPerPx;
                pageHeight = h != null ? h : 0;
            }
            return Transform2D.translation(0, pageHeight).concatenating(Transform2D.scale(1, -1))
                    .concatenating(userToMM);
        }

        /// The map from a viewBox onto a width × height viewport, per preserveAspectRatio.
        static Transform2D viewBoxTransform(double[] vb, double width, double height, String aspect) {
            // For "meet" the smaller scale is used so the whole viewBox fits; for "slice" the
            // larger one is used so it fills the viewport.
            double sx = width / vb[2], sy = height / vb[3];
            String a = aspect == null ? "" : aspect.trim();
            if (a.startsWith("none")) {
                // With "none" each axis is stretched on its own and no centring offset applies.
                return Transform2D.scale(sx, sy).concatenating(Transform2D.translation(-vb[0], -vb[1]));
            }
            boolean slice = a.contains("slice");
            double s = slice ? Math.max(sx, sy) : Math.min(sx, sy);
            // Only the first word is the alignment, and it is tested by case-sensitive substring.
            // "xMaxYMin" puts the leftover space all on the left and none above.
            String align = a.isEmpty() ? "xMidYMid" : a.split("\\s+")[0];
            // The leftover viewport space after scaling. Example: viewBox 0 0 100 50 in a 100 ×
            // 100 viewport with the default xMidYMid gives s = 1, dy = 50 and oy = 25, so the
            // content is centred vertically.
            double dx = width - vb[2] * s, dy = height - vb[3] * s;
            double ox = align.contains("xMin") ? 0 : align.contains("xMax") ? dx : dx / 2;
            double oy = align.contains("YMin") ? 0 : align.contains("YMax") ? dy : dy / 2;
            return Transform2D.translation(ox, oy).concatenating(Transform2D.scale(s, s))
                    .concatenating(Transform2D.translation(-vb[0], -vb[1]));
        }

        void children(Element parent, Transform2D t, Layer layer) {
            // Only element children are visited; text, comment and processing-instruction nodes
            // are skipped.
            for (Node c = parent.getFirstChild(); c != null; c = c.getNextSibling()) {
                if (c instanceof Element e) element(e, t, layer);
            }
        }

        void element(Element e, Transform2D parent, Layer layer) {
            // A hidden element drops its whole subtree, layers included.
            if (hidden(e)) return;
            Transform2D t = parent.concatenating(transform(e.getAttribute("transform")));
            switch (name(e)) {
                case "g", "a", "switch" -> {
                    Layer l = layer;
                    // Only an Inkscape layer group starts a new layer; any other group passes on
                    // the layer it received, and a layer nested in a layer takes over from the
                    // outer one.
                    if ("layer".equals(e.getAttributeNS(inkscape, "groupmode"))) l = layer(e);
                    children(e, t, l);
                }
                case "svg" -> {
                    // A nested viewport: placed at x, y and fitted from its viewBox.
                    Transform2D nested = t.concatenating(Transform2D.translation(length(e, "x", true), length(e, "y", false)));
                    double[] vb = numbers(e.getAttribute("viewBox"));
                    if (vb != null && vb.length == 4 && vb[2] > 0 && vb[3] > 0) {
                        // Percentages here resolve against the root viewport, because viewWidth
                        // and viewHeight are not changed for a nested svg.
                        double w = e.hasAttribute("width") ? length(e, "width", true) : vb[2];
                        double h = e.hasAttribute("height") ? length(e, "height", false) : vb[3];
                        nested = nested.concatenating(viewBoxTransform(vb, w, h, e.getAttribute("preserveAspectRatio")));
                    }
                    children(e, nested, layer);
                }
                case "use" -> use(e, t, layer);
                case "path" -> shape(e.getAttribute("d"), t, layer);
                case "rect" -> shape(rect(e), t, layer);
                case "circle" -> {
                    // A null direction makes a percentage radius use the normalised diagonal: for
                    // a 100 × 100 viewport that is 100, so r="10%" gives 10.
                    double r = length(e, "r", null);
                    shape(ellipse(length(e, "cx", true), length(e, "cy", false), r, r), t, layer);
                }
                case "ellipse" -> shape(ellipse(length(e, "cx", true), length(e, "cy", false),
                        length(e, "rx", true), length(e, "ry", false)), t, layer);
                case "line" -> shape("M" + length(e, "x1", true) + "," + length(e, "y1", false)
                        + "L" + length(e, "x2", true) + "," + length(e, "y2", false), t, layer);
                case "polyline", "polygon" -> {
                    double[] p = numbers(e.getAttribute("points"));
                    // Fewer than two points draws nothing. An odd trailing number is dropped by
                    // the i + 1 < p.length test.
                    if (p == null || p.length < 4) return;
                    StringBuilder d = new StringBuilder("M");
                    // points="0,0 10,0 10,10" becomes "M0.0,0.0L10.0,0.0L10.0,10.0", and a polygon
                    // adds Z to close it.
                    for (int i = 0; i + 1 < p.length; i += 2) d.append(i == 0 ? "" : "L").append(p[i]).append(',').append(p[i + 1]);
                    if (name(e).equals("polygon")) d.append('Z');
                    shape(d.toString(), t, layer);
                }
                // Only counted for the closing warnings; the element's children are not visited.
                case "text" -> texts++;
                case "image" -> images++;
                // Definitions, clip paths, masks, patterns, markers, symbols, styles and metadata
                // draw nothing of their own.
                default -> { }
            }
        }

        void use(Element e, Transform2D t, Layer layer) {
            // The XLink href comes first, and the plain href is the fallback. Only references to a
            // fragment of this same document are followed.
            String href = e.getAttributeNS(xlink, "href");
            if (href.isEmpty()) href = e.getAttribute("href");
            if (!href.startsWith("#")) return;
            Element target = ids.get(href.substring(1));
            // A reference back into itself would never end.
            if (target == null || !using.add(target)) return;
            try {
                // The use's x and y go under the parent transform. The target's own transform is
                // applied inside them, either by element() or in the symbol branch below.
                Transform2D placed = t.concatenating(Transform2D.translation(length(e, "x", true), length(e, "y", false)));
                // A symbol reached directly falls to the default case and draws nothing, so it is
                // expanded here. Its own hidden check and transform are applied, and its viewBox
                // is fitted only when the use gives both width and height.
                if (name(target).equals("symbol")) {
                    Transform2D inner = placed.concatenating(transform(target.getAttribute("transform")));
                    double[] vb = numbers(target.getAttribute("viewBox"));
                    if (vb != null && vb.length == 4 && vb[2] > 0 && vb[3] > 0 && e.hasAttribute("width") && e.hasAttribute("height")) {
                        inner = inner.concatenating(viewBoxTransform(vb, length(e, "width", true), length(e, "height", false),
                                target.getAttribute("preserveAspectRatio")));
                    }
                    if (!hidden(target)) children(target, inner, layer);
                } else {
                    // Any other target goes through element(), so its own hidden check and
                    // transform still apply.
                    element(target, placed, layer);
                }
            } finally {
                using.remove(target);
            }
        }

        Layer layer(Element g) {
            String label = g.getAttributeNS(inkscape, "label");
            if (label.isEmpty()) label = g.getAttribute("id");
            // Falls back from inkscape:label to id, then to a number. With two layers already
            // known the name is "Layer 3".
            if (label.isEmpty()) label = "Layer " + (layers.size() + 1);
            Layer existing = layers.get(label);
            if (existing != null) return existing;
            // The nth new layer takes palette entry n modulo the palette size, so colours repeat
            // in a cycle.
            Layer l = new Layer(label, Layer.palette.get(layers.size() % Layer.palette.size()));
            layers.put(label, l);
            return l;
        }

        void shape(String d, Transform2D t, Layer layer) {
            // rect() and ellipse() return null for a zero or negative size, and that null ends
            // here with nothing drawn.
            if (d == null || d.isBlank()) return;
            for (SVGPathParser.Subpath s : SVGPathParser.parse(d, t)) {
                if (s.curve().segments.isEmpty()) continue;
                VectorPath p = new VectorPath(s.curve(), s.closed());
                // A subpath that has segments but yields fewer than two points is dropped too.
                if (p.points().size() < 2) continue;
                // Without a layer, layerID keeps the value VectorPath gave it.
                if (layer != null) p.layerID = layer.id;
                paths.add(p);
            }
        }

        // MARK: Shapes as path data

        String rect(Element e) {
            double x = length(e, "x", true), y = length(e, "y", false);
            double w = length(e, "width", true), h = length(e, "height", false);
            // Written as a negated test so that NaN sizes are also rejected.
            if (!(w > 0 && h > 0)) return null;
            // "auto" counts as absent, so the other radius, or 0, is used.
            boolean hasRX = e.hasAttribute("rx") && !e.getAttribute("rx").equals("auto");
            boolean hasRY = e.hasAttribute("ry") && !e.getAttribute("ry").equals("auto");
            double rx = hasRX ? length(e, "rx", true) : 0, ry = hasRY ? length(e, "ry", false) : 0;
            // One radius given stands for both.
            if (hasRX && !hasRY) ry = rx;
            if (hasRY && !hasRX) rx = ry;
            // Radii are clamped to half the side. Example: width 10, height 4 and only rx = 3 give
            // ry = 3, which is then clamped to 2, while rx stays 3.
            rx = Math.min(Math.max(0, rx), w / 2);
            ry = Math.min(Math.max(0, ry), h / 2);
            if (rx == 0 || ry == 0) {
                return "M" + x + "," + y + "H" + (x + w) + "V" + (y + h) + "H" + x + "Z";
            }
            // Starts after the top-left corner and goes clockwise in SVG's y-down space, with one
            // quarter arc at each corner.
            return "M" + (x + rx) + "," + y + "H" + (x + w - rx)
                    + "A" + rx + "," + ry + " 0 0 1 " + (x + w) + "," + (y + ry) + "V" + (y + h - ry)
                    + "A" + rx + "," + ry + " 0 0 1 " + (x + w - rx) + "," + (y + h) + "H" + (x + rx)
                    + "A" + rx + "," + ry + " 0 0 1 " + x + "," + (y + h - ry) + "V" + (y + ry)
                    + "A" + rx + "," + ry + " 0 0 1 " + (x + rx) + "," + y + "Z";
        }

        static String ellipse(double cx, double cy, double rx, double ry) {
            if (!(rx > 0 && ry > 0)) return null;
            // Two half arcs from the rightmost point to the leftmost and back. A single arc whose
            // start and end were the same point would be left out under the SVG arc rules.
            return "M" + (cx + rx) + "," + cy
                    + "A" + rx + "," + ry + " 0 0 1 " + (cx - rx) + "," + cy
                    + "A" + rx + "," + ry + " 0 0 1 " + (cx + rx) + "," + cy + "Z";
        }

        // MARK: Attributes

        /// display:none or visibility:hidden, as an attribute or in the style.
        static boolean hidden(Element e) {
            // Presentation attributes are compared exactly after trimming; style values are
            // lower-cased first.
            if ("none".equals(trimWhitespace(e.getAttribute("display")))) return true;
            String v = trimWhitespace(e.getAttribute("visibility"));
            if (v.equals("hidden") || v.equals("collapse")) return true;
            String style = e.getAttribute("style");
            if (style.isEmpty()) return false;
            // Any declaration that hides the element counts, whatever follows it. Declarations
            // with no colon are skipped.
            for (String decl : style.split(";")) {
                int colon = decl.indexOf(':');
                if (colon < 0) continue;
                String k = trimWhitespace(decl.substring(0, colon)).toLowerCase(Locale.ROOT);
                String val = trimWhitespace(decl.substring(colon + 1)).toLowerCase(Locale.ROOT);
                if (k.equals("display") && val.equals("none")) return true;
                if (k.equals("visibility") && (val.equals("hidden") || val.equals("collapse"))) return true;
            }
            return false;
        }

        /// A coordinate or length attribute in user units; percentages are of the viewport
        /// width (horizontal), height (vertical) or their normalized diagonal (null).
        double length(Element e, String attr, Boolean horizontal) {
            String s = trimWhitespace(e.getAttribute(attr));
            // An absent or empty attribute counts as 0, as does an unreadable one through the null
            // checks below.
            if (s.isEmpty()) return 0;
            if (s.endsWith("%")) {
                Double v = swiftDouble(s.substring(0, s.length() - 1));
                if (v == null) return 0;
                double ref = horizontal == null
                        ? Math.sqrt((viewWidth * viewWidth + viewHeight * viewHeight) / 2)
                        : horizontal ? viewWidth : viewHeight;
                return v / 100 * ref;
            }
            Double mm = physical(s);
            // Unit lengths are turned into millimetres and back into CSS pixels, so "10mm" gives
            // about 37.795 user units and a bare "10" gives 10.
            return mm == null ? 0 : mm / mmPerPx;
        }

        /// A length with an optional unit, in millimetres (plain numbers are pixels).
        /// Null when empty, a percentage or unreadable.
        static Double physical(String raw) {
            String s = trimWhitespace(raw);
            if (s.isEmpty() || s.endsWith("%")) return null;
            String lower = s.toLowerCase(Locale.ROOT);
            // Units are matched as case-insensitive suffixes, and space is allowed between the
            // number and the unit. For example "2cm" gives 20 and "12pt" gives 12 × mmPerPoint. An
            // unknown suffix such as "em" leaves a number that swiftDouble rejects, so the result
            // is null.
            String[][] units = {{"mm", "1"}, {"cm", "10"}, {"in", "25.4"}, {"pt", String.valueOf(EPSImporter.mmPerPoint)},
                    {"pc", String.valueOf(25.4 / 6)}, {"px", String.valueOf(mmPerPx)}, {"q", "0.25"}};
            for (String[] u : units) {
                if (lower.endsWith(u[0])) {
                    Double v = swiftDouble(trimWhitespace(s.substring(0, s.length() - u[0].length())));
                    return v == null ? null : v * Double.parseDouble(u[1]);
                }
            }
            Double v = swiftDouble(s);
            // A bare number is taken as pixels: "96" gives 25.4mm.
            return v == null ? null : v * mmPerPx;
        }

        /// The numbers of a list attribute (viewBox, points), separated by spaces or commas.
        static double[] numbers(String s) {
            if (s == null || s.isBlank()) return null;
            List<Double> out = new ArrayList<>();
            // Also splits before a minus that follows a digit or a dot, so "10-5" reads as 10 and
            // −5. "1e-5" stays whole because 'e' comes before the minus.
            for (String part : s.trim().split("[\\s,]+|(?<=[0-9.])(?=-)")) {
                if (part.isEmpty()) continue;
                Double v = swiftDouble(part);
                // One unreadable part makes the whole list null rather than leaving a shorter
                // list.
                if (v == null) return null;
                out.add(v);
            }
            double[] a = new double[out.size()];
            for (int i = 0; i < a.length; i++) a[i] = out.get(i);
            return a;
        }

        /// The `transform` attribute: a list of matrix, translate, scale, rotate, skewX and
        /// skewY, applied right to left.
        static Transform2D transform(String s) {
            Transform2D t = Transform2D.identity;
            if (s == null || s.isBlank()) return t;
            java.util.regex.Matcher m = java.util.regex.Pattern
                    .compile("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)").matcher(s);
            // Function names are case-sensitive, and items whose arguments give no numbers are
            // skipped. Composing in reading order means "translate(10) rotate(90)" rotates first
            // and then translates.
            while (m.find()) {
                double[] a = numbers(m.group(2));
                if (a == null || a.length == 0) continue;
                Transform2D next = switch (m.group(1)) {
                    // A matrix needs exactly six numbers; with any other count it is dropped.
                    case "matrix" -> a.length == 6 ? new Transform2D(a[0], a[1], a[2], a[3], a[4], a[5]) : null;
                    case "translate" -> Transform2D.translation(a[0], a.length > 1 ? a[1] : 0);
                    case "scale" -> Transform2D.scale(a[0], a.length > 1 ? a[1] : a[0]);
                    // A centre is used only when all three numbers are there; with two numbers the
                    // rotation is about the origin.
                    case "rotate" -> a.length >= 3
                            ? Transform2D.rotation(Math.toRadians(a[0]), new Vec2(a[1], a[2]))
                            : Transform2D.rotation(Math.toRadians(a[0]));
                    case "skewX" -> new Transform2D(1, 0, DetMath.tan(Math.toRadians(a[0])), 1, 0, 0);
                    // Only skewY can reach here, because the pattern accepts just these six names.
                    default -> new Transform2D(1, DetMath.tan(Math.toRadians(a[0])), 0, 1, 0, 0);
                };
                if (next != null) t = t.concatenating(next);
            }
            return t;
        }
    }
}
