/*
 * Turns the bytes of an ASCII DXF file into millimetre paths, layers and placed text. importDXF
 * decodes the bytes, splits them into code/value pairs, and hands them to a Drawing. Drawing.read
 * files each section into the unit code, the layer and style tables, the block definitions and the
 * model-space entity list, and it must run before convert. convert walks the entities under a
 * unit-scale transform, recursing through INSERTs, and collects pieces, text and skip counts in
 * the Drawing's fields. It then joins open pieces per layer with joinChains and builds the Result.
 * The static helpers below turn bulge polylines, arcs, ellipses and B-splines into PathCurve
 * segments.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.curves.Arc;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/// A DXF reader: the HEADER's units, the LAYER and STYLE tables, blocks, and the model-space
/// entities LINE, LWPOLYLINE, POLYLINE/VERTEX, ARC, CIRCLE, ELLIPSE, SPLINE, SOLID/TRACE,
/// HATCH boundaries, TEXT, MTEXT and INSERT (with attributes and arrays), nested to any depth.
///
/// Geometry comes out in millimetres. Open pieces that meet end to end on one layer are joined
/// into chains, and chains that return to their start are closed. Layers that carry geometry
/// come back as layers; text comes back as placed text for the host to set in a font.
public final class DXFImporter {
    /**
     * Holds only static members and is never instantiated.
     */
    private DXFImporter() {}

    /**
     * Passed as the first argument of every ImportException thrown here: code 1 for an empty file,
     * 2 for a binary DXF, 3 for text that isn't a readable DXF.
     */
    static final String domain = "Burin.DXF";

    /// Endpoints closer than this (mm) are joined.
    static final double joinTolerance = 1e-3;

    /// Blocks nested deeper than this are left out (a block that inserts itself never ends).
    static final int maxDepth = 24;

    // MARK: - Records

    /// One group: its code and its value line.
    public record Pair(int code, String value) {}

    /// A polyline vertex and the bulge of the edge that leaves it.
    public record Vertex(Vec2 point, double bulge) {}

    /// Text as found: content, font, size, alignment and where it sits.
    public record RawText(String text, String family, boolean bold, boolean italic, double height,
                          String alignment, String vertical, Transform2D transform, String layer) {}

    /// Pieces joined end to end, and whether the chain returns to its start.
    public record Chain(PathCurve curve, boolean closed) {}

    /// One entity: its type and its groups, plus the VERTEX or ATTRIB entities that
    /// follow a POLYLINE or INSERT up to SEQEND.
    public static final class Entity {
        /**
         * Trimmed and upper-cased by entities(), so the type switches compare upper-case names.
         */
        public final String type;
        /**
         * The groups after the entity's 0 group, in file order, with values untrimmed; every
         * lookup trims.
         */
        public final List<Pair> codes;
        /**
         * Filled only by entities(), and only for a POLYLINE or for an INSERT whose group 66 is 1;
         * every other entity keeps it empty.
         */
        final List<Entity> children = new ArrayList<>();

        Entity(String type, List<Pair> codes) {
            this.type = type;
            this.codes = codes;
        }

        /// The first value of a group, or null.
        public String value(int code) {
            // The first match wins, so repeated groups such as an LWPOLYLINE's 10s give only the
            // first vertex here; readers that need them all walk codes themselves.
            for (Pair p : codes) if (p.code() == code) return p.value();
            return null;
        }

        /**
         * The value is trimmed before SVGImporter.swiftDouble parses it; an absent group gives
         * null.
         */
        public Double doubleValue(int code) {
            String v = value(code);
            return v != null ? SVGImporter.swiftDouble(SVGImporter.trimWhitespace(v)) : null;
        }

        /**
         * The fallback stands in both when the group is absent and when the parse gives null.
         */
        public double doubleOr(int code, double fallback) {
            Double v = doubleValue(code);
            return v != null ? v : fallback;
        }

        /**
         * Goes through swiftInt, so text like "3.0" or a number outside the int range gives null
         * and intOr falls back.
         */
        Integer intValue(int code) {
            String v = value(code);
            return v != null ? swiftInt(SVGImporter.trimWhitespace(v)) : null;
        }

        public int intOr(int code, int fallback) {
            Integer v = intValue(code);
            return v != null ? v : fallback;
        }

        /// Every value of a group, in order.
        List<String> values(int code) {
            // Used by hasSources for the repeated 97 groups of a HATCH.
            List<String> out = new ArrayList<>();
            for (Pair p : codes) if (p.code() == code) out.add(p.value());
            return out;
        }

        /// The extrusion direction (210/220/230), or null when the entity gives none.
        public double[] extrusion() {
            // A missing component defaults to 0 for x and y and 1 for z, so a lone 230 of -1 gives
            // {0, 0, -1}.
            Double x = doubleValue(210), y = doubleValue(220), z = doubleValue(230);
            // Null lets ocs skip the axis work for entities that give no direction.
            if (x == null && y == null && z == null) return null;
            return new double[]{x != null ? x : 0, y != null ? y : 0, z != null ? z : 1};
        }

        /**
         * Reads the x group and the group ten higher for y, so point(10) reads 10/20 and point(11)
         * reads 11/21; a missing coordinate is 0 and z is not read.
         */
        Vec2 point(int code) {
            return new Vec2(doubleOr(code, 0), doubleOr(code + 10, 0));
        }

        /**
         * No 8 group means layer "0", the layer entity() swaps for the inherited one inside
         * blocks.
         */
        String layer() {
            String l = value(8);
            return l == null ? "0" : SVGImporter.trimWhitespace(l);
        }
    }

    /**
     * What importDXF returns: paths with layer ids set, warnings in the order convert adds them,
     * the layers in use, and the placed texts.
     */
    public static final class Result {
        public final List<VectorPath> paths;
        public final List<String> warnings;
        public final List<Layer> layers;
        public final List<ImportedText> texts;

        Result(List<VectorPath> paths, List<String> warnings, List<Layer> layers, List<ImportedText> texts) {
            this.paths = paths;
            this.warnings = warnings;
            this.layers = layers;
            this.texts = texts;
        }
    }

    // MARK: - Import

    public static Result importDXF(byte[] data) {
        // Null and zero-length input both fail with code 1 before any decoding.
        if (data == null || data.length == 0) throw new ImportException(domain, 1, "The DXF file is empty.");
        // The binary form is recognised by its leading signature alone, compared byte by byte.
        if (startsWith(data, "AutoCAD Binary DXF")) {
            throw new ImportException(domain, 2, "This is a binary DXF, which can't be read. Save it as an ASCII DXF and import that.");
        }
        // Decode, split into pairs, then read and convert: read must fill the Drawing's tables
        // before convert uses them.
        List<Pair> pairs = pairs(decode(data));
        Drawing d = new Drawing();
        d.read(pairs);
        return d.convert();
    }

    private static boolean startsWith(byte[] data, String prefix) {
        // Compares each byte against the prefix's char; the prefix is ASCII, and bytes above 127
        // are negative in Java, so they never match.
        if (data.length < prefix.length()) return false;
        for (int i = 0; i < prefix.length(); i++) if (data[i] != prefix.charAt(i)) return false;
        return true;
    }

    /// UTF-8 when the bytes are valid UTF-8 (2007 and later), else the Windows code page
    /// older files use.
    static String decode(byte[] data) {
        // REPORT makes the decoder throw on any malformed or unmappable input rather than
        // substitute, which is what sends non-UTF-8 files to the fallback.
        try {
            String s = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(data)).toString();
            // A leading byte order mark is dropped so the first code line parses as a number.
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        } catch (CharacterCodingException e) {
            // windows-1252 when the runtime has it, ISO-8859-1 otherwise; new String replaces any
            // byte it can't map instead of throwing, so this branch never fails.
            Charset cp = Charset.isSupported("windows-1252") ? Charset.forName("windows-1252") : StandardCharsets.ISO_8859_1;
            return new String(data, cp);
        }
    }

    /// The file as code/value pairs. A code line that isn't a number means this isn't DXF.
    static List<Pair> pairs(String text) {
        // Splits on CRLF, CR or LF; the -1 limit keeps trailing empty strings, so code and value
        // lines stay paired by index.
        String[] lines = text.split("\r\n|\r|\n", -1);
        List<Pair> out = new ArrayList<>(lines.length / 2);
        // Lines are read two at a time, code then value; an unpaired last line is dropped.
        for (int i = 0; i + 1 < lines.length; i += 2) {
            String codeLine = SVGImporter.trimWhitespace(lines[i]);
            // A blank code line is tolerated only when it is the last pair, as at the end of a
            // file that ends in extra newlines.
            if (codeLine.isEmpty() && i + 2 >= lines.length) break;
            Integer code = swiftInt(codeLine);
            if (code == null) {
                throw new ImportException(domain, 3, "The file isn't a readable DXF: line " + (i + 1)
                        + " should hold a group code.");
            }
            // The value is kept untrimmed; later readers trim where they need to.
            out.add(new Pair(code, lines[i + 1]));
            // Stops at the EOF marker, so anything after it is ignored.
            if (code == 0 && SVGImporter.trimWhitespace(lines[i + 1]).equals("EOF")) break;
        }
        // A text file that happens to hold numeric code lines still fails here unless some 0 group
        // reads SECTION.
        boolean section = false;
        for (Pair p : out) {
            if (p.code() == 0 && SVGImporter.trimWhitespace(p.value()).equals("SECTION")) {
                section = true;
                break;
            }
        }
        if (!section) throw new ImportException(domain, 3, "The file isn't a DXF drawing: it has no sections.");
        return out;
    }

    /// Entities split at their 0 groups, with VERTEX and ATTRIB runs folded into the
    /// POLYLINE or INSERT they belong to.
    static List<Entity> entities(List<Pair> pairs) {
        // First pass: a new entity at each 0 group; groups seen before the first 0 group have no
        // owner and are dropped.
        List<Entity> flat = new ArrayList<>();
        Entity current = null;
        for (Pair p : pairs) {
            if (p.code() == 0) {
                current = new Entity(SVGImporter.trimWhitespace(p.value()).toUpperCase(Locale.ROOT), new ArrayList<>());
                flat.add(current);
            } else if (current != null) {
                current.codes.add(p);
            }
        }
        // Second pass: owner is the POLYLINE or attribute-bearing INSERT whose VERTEX and ATTRIB
        // run is being collected.
        List<Entity> out = new ArrayList<>();
        Entity owner = null;
        for (Entity e : flat) {
            // For POLYLINE, VERTEX, VERTEX, SEQEND, LINE the output is POLYLINE with two children,
            // then LINE; SEQEND itself is never output.
            if (owner != null) {
                if (e.type.equals("SEQEND")) {
                    owner = null;
                    continue;
                }
                if (e.type.equals("VERTEX") || e.type.equals("ATTRIB")) {
                    owner.children.add(e);
                    continue;
                }
                // Any other entity type ends the run without a SEQEND and is then output as usual.
                owner = null;
            }
            out.add(e);
            // An INSERT without 66 = 1 collects nothing, so ATTRIBs after it stay top-level
            // entities and are drawn by entity()'s TEXT/ATTRIB case.
            if (e.type.equals("POLYLINE") || (e.type.equals("INSERT") && e.intOr(66, 0) == 1)) owner = e;
        }
        return out;
    }

    // MARK: - The drawing

    record Block(String name, Vec2 base, List<Entity> entities) {}

    /**
     * color is "#RRGGBB"; off is true when the layer's colour number is negative.
     */
    record LayerInfo(String color, boolean off) {}

    /// A curve ready to place: its layer and whether it is already closed.
    record Piece(PathCurve curve, boolean closed, String layer) {}

    /**
     * The state of one import. read fills insUnits, layerTable, styles, blocks and entities;
     * convert then fills pieces, texts, skipped, missingBlocks and open through entity() and
     * insert().
     */
    static final class Drawing {
        /**
         * Stays 0 unless the header sets it; 0 gives scale 1 and the "doesn't say which units"
         * warning.
         */
        int insUnits = 0;
        /**
         * Insertion order is kept, so convert lists used layers in table order; keys are trimmed
         * but keep their case.
         */
        final Map<String, LayerInfo> layerTable = new LinkedHashMap<>();
        /**
         * Style names upper-cased to a font family; passed to DXFHatchText for text and MTEXT.
         */
        final Map<String, String> styles = new HashMap<>();
        /**
         * Keyed by upper-cased name, so INSERT lookups ignore case; a later BLOCK with the same
         * name replaces the earlier one.
         */
        final Map<String, Block> blocks = new HashMap<>();
        /**
         * Replaced wholesale when an ENTITIES section is read, so the last such section wins.
         */
        List<Entity> entities = new ArrayList<>();

        /**
         * Curves already carry their full transform, ending in the root unit scale.
         */
        final List<Piece> pieces = new ArrayList<>();
        final List<RawText> texts = new ArrayList<>();
        /**
         * A TreeMap, so the skip warning lists labels in sorted order.
         */
        final Map<String, Integer> skipped = new TreeMap<>();
        final Set<String> missingBlocks = new HashSet<>();
        /**
         * Names of blocks being expanded along the current INSERT chain; insert uses it to catch a
         * block that reaches itself.
         */
        final Set<String> open = new HashSet<>();

        /**
         * Scans for SECTION groups; the section's name is taken only from the pair right after it
         * when that pair has code 2.
         */
        void read(List<Pair> pairs) {
            int i = 0;
            while (i < pairs.size()) {
                Pair p = pairs.get(i);
                if (p.code() == 0 && SVGImporter.trimWhitespace(p.value()).equals("SECTION")) {
                    String name = i + 1 < pairs.size() && pairs.get(i + 1).code() == 2
                            ? SVGImporter.trimWhitespace(pairs.get(i + 1).value()).toUpperCase(Locale.ROOT) : "";
                    int end = i + 1;
                    // The body ends before the next ENDSEC; with no ENDSEC it runs to the end of
                    // the pairs.
                    while (end < pairs.size() && !(pairs.get(end).code() == 0
                            && SVGImporter.trimWhitespace(pairs.get(end).value()).equals("ENDSEC"))) end++;
                    // Math.min covers an ENDSEC right after SECTION: end is i + 1, so the body is
                    // the empty sublist from i + 1 to i + 1.
                    List<Pair> body = pairs.subList(Math.min(i + 2, end), end);
                    switch (name) {
                        case "HEADER" -> header(body);
                        case "TABLES" -> tables(body);
                        case "BLOCKS" -> blocks(body);
                        case "ENTITIES" -> entities = entities(body);
                        default -> { }
                    }
                    // Resumes after ENDSEC, so pairs inside a section are never taken as new
                    // SECTION markers.
                    i = end + 1;
                } else {
                    i++;
                }
            }
        }

        /**
         * Code 9 names the variable that the following groups belong to; only a 70 under $INSUNITS
         * is used, and an unparsable value leaves insUnits as it was.
         */
        void header(List<Pair> body) {
            String variable = null;
            for (Pair p : body) {
                if (p.code() == 9) {
                    variable = SVGImporter.trimWhitespace(p.value());
                } else if ("$INSUNITS".equals(variable) && p.code() == 70) {
                    Integer v = swiftInt(SVGImporter.trimWhitespace(p.value()));
                    if (v != null) insUnits = v;
                }
            }
        }

        /**
         * Each table record is an entity here; TABLE and ENDTAB entries and other record types
         * match neither branch and are passed over.
         */
        void tables(List<Pair> body) {
            for (Entity e : entities(body)) {
                if (e.type.equals("LAYER")) {
                    String name = e.value(2);
                    if (name == null) continue;
                    // A layer without 62 gets 7, which aciColor turns into black.
                    int aci = e.intOr(62, 7);
                    Integer rgb = e.intValue(420);
                    // A true colour in 420 wins over the index; the mask keeps the low 24 bits, so
                    // 16711680 gives "#FF0000".
                    String color = rgb != null ? String.format(Locale.ROOT, "#%06X", rgb & 0xFFFFFF) : aciColor(Math.abs(aci));
                    // put on an existing name replaces its value but keeps its first position in
                    // the LinkedHashMap.
                    layerTable.put(SVGImporter.trimWhitespace(name), new LayerInfo(color, aci < 0));
                } else if (e.type.equals("STYLE")) {
                    String name = e.value(2);
                    if (name == null) continue;
                    // A TrueType style names its family in the ACAD extended data (1000),
                    // otherwise the font file stands for it.
                    String family = null;
                    boolean acad = false;
                    for (Pair p : e.codes) {
                        // Each 1001 group switches the flag, so only 1000 groups that follow an
                        // ACAD application name count, and only the first of them.
                        if (p.code() == 1001) acad = SVGImporter.trimWhitespace(p.value()).equals("ACAD");
                        else if (acad && p.code() == 1000 && family == null) family = SVGImporter.trimWhitespace(p.value());
                    }
                    String file = e.value(3);
                    // The font file in group 3 is used only when no family came from the extended
                    // data.
                    if ((family == null || family.isEmpty()) && file != null && !SVGImporter.trimWhitespace(file).isEmpty()) {
                        family = fontFileFamily(SVGImporter.trimWhitespace(file));
                    }
                    // Styles that yield no family are left out of the map entirely.
                    if (family != null && !family.isEmpty()) {
                        styles.put(SVGImporter.trimWhitespace(name).toUpperCase(Locale.ROOT), family);
                    }
                }
            }
        }

        /**
         * Entities between a BLOCK and its ENDBLK belong to that block; anything outside such a
         * pair is dropped.
         */
        void blocks(List<Pair> body) {
            Block current = null;
            for (Entity e : entities(body)) {
                switch (e.type) {
                    case "BLOCK" -> {
                        String name = e.value(2);
                        // A BLOCK without a name is stored under the empty name; its base point
                        // comes from 10/20.
                        current = new Block(name == null ? "" : SVGImporter.trimWhitespace(name), e.point(10), new ArrayList<>());
                        blocks.put(current.name().toUpperCase(Locale.ROOT), current);
                    }
                    case "ENDBLK" -> current = null;
                    default -> {
                        if (current != null) current.entities().add(e);
                    }
                }
            }
        }

        /**
         * Every top-level entity starts at depth 0 under a uniform scale by the unit factor and
         * with no inherited layer.
         */
        Result convert() {
            double scale = unitScale(insUnits);
            Transform2D root = Transform2D.scale(scale, scale);
            for (Entity e : entities) {
                // Paper-space entities belong to layouts, not the drawing.
                if (e.intOr(67, 0) == 1) continue;
                entity(e, root, null, 0);
            }

            List<String> warnings = new ArrayList<>();
            // The unit warnings appear only when something was actually imported.
            if (!pieces.isEmpty() || !texts.isEmpty()) {
                if (insUnits == 0) {
                    warnings.add("The DXF doesn't say which units it uses, so it was read as millimetres.");
                } else if (scale == 1 && insUnits != 4) {
                    warnings.add("The DXF's units (code " + insUnits + ") aren't known, so it was read as millimetres.");
                }
            }

            // Open pieces join per layer; closed ones stand as they are.
            Map<String, List<PathCurve>> openByLayer = new LinkedHashMap<>();
            List<Piece> placed = new ArrayList<>();
            for (Piece p : pieces) {
                if (p.closed()) placed.add(p);
                else openByLayer.computeIfAbsent(p.layer(), k -> new ArrayList<>()).add(p.curve());
            }
            for (Map.Entry<String, List<PathCurve>> e : openByLayer.entrySet()) {
                for (Chain c : joinChains(e.getValue(), joinTolerance)) placed.add(new Piece(c.curve(), c.closed(), e.getKey()));
            }

            // Layers in use come in the layer table's order, any the table lacks after them.
            Set<String> used = new HashSet<>();
            for (Piece p : placed) used.add(p.layer());
            for (RawText t : texts) used.add(t.layer());
            Map<String, Layer> layers = new LinkedHashMap<>();
            // Table layers come first in table order; layer() adds any others later in first-use
            // order.
            for (String name : layerTable.keySet()) if (used.contains(name)) layer(layers, name);
            List<VectorPath> paths = new ArrayList<>();
            for (Piece p : placed) {
                // After cleaning, paths with no segments or fewer than two points are dropped; the
                // layer was already created in the used-layer loop, so it stays listed.
                PathCurve c = p.curve().cleaned();
                if (c.segments.isEmpty()) continue;
                VectorPath v = new VectorPath(c, p.closed());
                if (v.points().size() < 2) continue;
                v.layerID = layer(layers, p.layer()).id;
                paths.add(v);
            }
            List<ImportedText> out = new ArrayList<>();
            for (RawText t : texts) {
                out.add(new ImportedText(t.text(), t.family(), t.bold(), t.italic(), t.height(), t.alignment(),
                        t.vertical(), t.transform(), layer(layers, t.layer()).id));
            }

            if (!skipped.isEmpty()) {
                List<String> parts = new ArrayList<>();
                // Each entry reads as count then label, for example "2 dimension, 1 point".
                for (Map.Entry<String, Integer> e : skipped.entrySet()) parts.add(e.getValue() + " " + e.getKey());
                warnings.add("Some drawing objects weren't imported: " + String.join(", ", parts) + ".");
            }
            if (!missingBlocks.isEmpty()) {
                // Copied into a TreeSet so the missing names come out sorted.
                warnings.add("Some inserted blocks aren't defined in the file: " + String.join(", ", new java.util.TreeSet<>(missingBlocks)) + ".");
            }
            // Goes to the front, ahead of any unit or skip warnings.
            if (paths.isEmpty() && out.isEmpty()) warnings.add(0, "The DXF has nothing that can be imported.");
            return new Result(paths, warnings, new ArrayList<>(layers.values()), out);
        }

        /**
         * Creates a layer the first time a name is asked for and returns the same one after that;
         * a name the table lacks gets black and stays visible.
         */
        Layer layer(Map<String, Layer> layers, String name) {
            return layers.computeIfAbsent(name, n -> {
                LayerInfo info = layerTable.get(n);
                Layer l = new Layer(n, info != null ? info.color() : "#000000");
                if (info != null && info.off()) l.visible = false;
                return l;
            });
        }

        /**
         * Counts per label; the counts feed the summary warning in convert.
         */
        void skip(String type) {
            skipped.merge(type, 1, Integer::sum);
        }

        /**
         * Null or empty curves are dropped here, so callers may pass results of helpers that
         * return null.
         */
        void add(PathCurve c, boolean closed, String layer, Transform2D t) {
            if (c == null || c.segments.isEmpty()) return;
            pieces.add(new Piece(t != null ? c.transformed(t) : c, closed, layer));
        }

        /// One entity under the transform {@code t}; {@code inherited} is the layer of the
        /// INSERT it sits in, which entities on layer 0 take on.
        void entity(Entity e, Transform2D t, String inherited, int depth) {
            // The inheritance chains through nested blocks: an entity on layer 0 in a block
            // inserted on layer 0 inside an INSERT on layer A ends up on A.
            String layer = e.layer();
            if (inherited != null && layer.equals("0")) layer = inherited;
            switch (e.type) {
                case "LINE" -> {
                    Vec2 a = e.point(10), b = e.point(11);
                    // A zero-length line adds nothing.
                    if (a.distance(b) > 0) add(new PathCurve(a, List.of(PathSegment.line(b))), false, layer, t);
                }
                case "LWPOLYLINE" -> {
                    List<Vertex> verts = new ArrayList<>();
                    Double x = null;
                    // Vertices arrive as 10 then 20; a 20 without a pending 10 is ignored, and
                    // each 42 overwrites the bulge of the most recent vertex.
                    for (Pair p : e.codes) {
                        switch (p.code()) {
                            case 10 -> x = number(p);
                            case 20 -> {
                                if (x != null) verts.add(new Vertex(new Vec2(x, orZero(number(p))), 0));
                                x = null;
                            }
                            case 42 -> {
                                if (!verts.isEmpty()) {
                                    Vertex last = verts.remove(verts.size() - 1);
                                    verts.add(new Vertex(last.point(), orZero(number(p))));
                                }
                            }
                            default -> { }
                        }
                    }
                    // Bit 1 of group 70 closes the polyline, adding the edge from the last vertex
                    // back to the first.
                    boolean closed = (e.intOr(70, 0) & 1) != 0;
                    // compose applies the entity's object coordinate system first and then the
                    // outer transform.
                    if (verts.size() >= 2) add(bulgeCurve(verts, closed), closed, layer, compose(t, ocs(e)));
                }
                case "POLYLINE" -> {
                    int flags = e.intOr(70, 0);
                    // Bits 16 and 64 mark mesh kinds; the whole entity is counted once as "3D
                    // mesh".
                    if ((flags & 16) != 0 || (flags & 64) != 0) {
                        skip("3D mesh");
                        return;
                    }
                    // With bit 8 set, bulges are ignored and no object coordinate system is
                    // applied; only the outer transform is.
                    boolean space = (flags & 8) != 0;
                    List<Vertex> verts = new ArrayList<>();
                    for (Entity v : e.children) {
                        if (!v.type.equals("VERTEX")) continue;
                        // Spline frame control points are not on the curve.
                        if ((v.intOr(70, 0) & 16) != 0) continue;
                        verts.add(new Vertex(v.point(10), space ? 0 : v.doubleOr(42, 0)));
                    }
                    boolean closed = (flags & 1) != 0;
                    // Fewer than two usable vertices draw nothing.
                    if (verts.size() >= 2) add(bulgeCurve(verts, closed), closed, layer, space ? t : compose(t, ocs(e)));
                }
                case "CIRCLE" -> {
                    double r = e.doubleOr(40, 0);
                    // A circle is always a closed piece, so it never enters chain joining.
                    if (r > 0) add(PathCurve.circle(e.point(10), r), true, layer, compose(t, ocs(e)));
                }
                case "ARC" -> {
                    double r = e.doubleOr(40, 0);
                    if (!(r > 0)) return;
                    double s = e.doubleOr(50, 0), end = e.doubleOr(51, 360);
                    // The sweep is brought into (0, 360]: start 350, end 10 gives -340, then 20;
                    // equal angles give 0, then 360, a full closed circle. A missing end angle
                    // defaults to 360.
                    double sweep = end - s;
                    while (sweep <= 0) sweep += 360;
                    while (sweep > 360) sweep -= 360;
                    add(arcCurve(e.point(10), r, s, sweep), sweep >= 360, layer, compose(t, ocs(e)));
                }
                case "ELLIPSE" -> {
                    Vec2 major = e.point(11);
                    double ratio = e.doubleOr(40, 1);
                    // A zero or NaN major axis or ratio fails the negated test and draws nothing.
                    if (!(major.length() > 0) || !(ratio > 0)) return;
                    double t0 = e.doubleOr(41, 0), t1 = e.doubleOr(42, 2 * Math.PI);
                    // A parameter span of a full turn, or of almost nothing, is read as the whole
                    // ellipse.
                    boolean full = Math.abs(t1 - t0) >= 2 * Math.PI - 1e-9 || Math.abs(t1 - t0) < 1e-12;
                    if (full) t1 = t0 + 2 * Math.PI;
                    while (t1 <= t0) t1 += 2 * Math.PI;
                    double[] n = e.extrusion();
                    // With a negative extrusion z, the arc is built over the negated range and
                    // reversed. No object coordinate system is composed for ELLIPSE, only the
                    // outer transform.
                    PathCurve c = n != null && n[2] < 0
                            ? ellipseCurve(e.point(10), major, ratio, -t1, -t0).reversed()
                            : ellipseCurve(e.point(10), major, ratio, t0, t1);
                    add(c, full, layer, t);
                }
                case "SPLINE" -> spline(e, layer, t);
                case "SOLID", "TRACE" -> {
                    // Without a fourth corner, p4 repeats the third, so the outline is a triangle.
                    Vec2 p1 = e.point(10), p2 = e.point(11), p3 = e.point(12), p4 = e.value(13) != null ? e.point(13) : p3;
                    // The outline visits the stored corners in the order 1, 2, 4, 3.
                    List<Vec2> pts = new ArrayList<>(List.of(p1, p2, p4));
                    if (!p4.equals(p3)) pts.add(p3);
                    add(new PathCurve(pts, true), true, layer, compose(t, ocs(e)));
                }
                case "HATCH" -> {
                    // An associative hatch fills boundaries drawn elsewhere in the file.
                    if (e.intOr(71, 0) == 1 && hasSources(e)) return;
                    for (PathCurve loop : DXFHatchText.hatchLoops(e)) add(loop, true, layer, compose(t, ocs(e)));
                }
                case "TEXT", "ATTRIB" -> {
                    RawText r = DXFHatchText.text(e, styles, layer, t);
                    // A null result from DXFHatchText adds no text.
                    if (r != null) texts.add(r);
                }
                case "MTEXT" -> {
                    RawText r = DXFHatchText.mtext(e, styles, layer, t);
                    if (r != null) texts.add(r);
                }
                // The INSERT's own resolved layer is what its layer-0 contents inherit.
                case "INSERT" -> insert(e, t, layer, depth);
                // Definitions, viewports and layout furniture draw nothing.
                case "ATTDEF", "VIEWPORT", "SEQEND", "ENDBLK", "BLOCK" -> { }
                case "DIMENSION", "ARC_DIMENSION", "LARGE_RADIAL_DIMENSION" -> skip("dimension");
                case "LEADER", "MLEADER", "MULTILEADER", "TOLERANCE" -> skip("leader");
                case "POINT" -> skip("point");
                case "IMAGE", "WIPEOUT", "OLE2FRAME", "OLEFRAME" -> skip("picture");
                case "3DFACE", "3DSOLID", "BODY", "REGION", "SURFACE", "MESH", "POLYFACE" -> skip("3D object");
                case "RAY", "XLINE" -> skip("construction line");
                // Unknown types are counted under their own type name, for example "HELIX".
                default -> skip(e.type);
            }
        }

        /**
         * True when any 97 group parses to a count above zero.
         */
        private static boolean hasSources(Entity e) {
            for (String v : e.values(97)) {
                Integer n = swiftInt(SVGImporter.trimWhitespace(v));
                if (n != null && n > 0) return true;
            }
            return false;
        }

        void spline(Entity e, String layer, Transform2D t) {
            int degree = e.intOr(71, 3);
            int flags = e.intOr(70, 0);
            List<Double> knots = new ArrayList<>(), weights = new ArrayList<>();
            List<Vec2> ctrl = new ArrayList<>(), fit = new ArrayList<>();
            Double cx = null, fx = null;
            // Knots come from 40, weights from 41 (1 when unparsable), control points from 10/20
            // and fit points from 11/21, each x waiting for the y that follows it.
            for (Pair p : e.codes) {
                switch (p.code()) {
                    case 40 -> knots.add(orZero(number(p)));
                    case 41 -> weights.add(number(p) != null ? number(p) : 1.0);
                    case 10 -> cx = number(p);
                    case 20 -> {
                        if (cx != null) ctrl.add(new Vec2(cx, orZero(number(p))));
                        cx = null;
                    }
                    case 11 -> fx = number(p);
                    case 21 -> {
                        if (fx != null) fit.add(new Vec2(fx, orZero(number(p))));
                        fx = null;
                    }
                    default -> { }
                }
            }
            // Weights are used only when there is exactly one per control point; otherwise the
            // spline is taken as non-rational.
            PathCurve c = splineCurve(degree, knots, ctrl, weights.size() == ctrl.size() ? weights : List.of());
            // Fallbacks in order: the exact spline, then a curve through at least two fit points,
            // then the bare control polygon.
            if (c == null && fit.size() >= 2) c = throughPoints(fit);
            if (c == null && ctrl.size() >= 2) c = new PathCurve(ctrl, false);
            if (c == null) return;
            // Closed when flag bit 1 is set, or when a curve of more than one segment ends within
            // 1e-9 of its start.
            boolean closed = (flags & 1) != 0 || (c.segments.size() > 1 && c.end().distance(c.start) <= 1e-9);
            add(c, closed, layer, t);
        }

        void insert(Entity e, Transform2D t, String layer, int depth) {
            // Attributes are stored where they appear, outside the block's own frame.
            for (Entity a : e.children) entity(a, t, null, depth);
            String name = e.value(2);
            if (name == null) return;
            name = SVGImporter.trimWhitespace(name);
            // Lookup upper-cases the name to match the keys built in blocks().
            Block b = blocks.get(name.toUpperCase(Locale.ROOT));
            if (b == null) {
                // Recorded as written in the INSERT, trimmed, for the missing-block warning.
                missingBlocks.add(name);
                return;
            }
            // open.add fails when the block is already being expanded higher up this INSERT chain;
            // both that and the depth cap are counted as "self-inserting block".
            if (depth >= maxDepth || !open.add(b.name())) {
                skip("self-inserting block");
                return;
            }
            // The finally removes the block from open even when an entity throws, so a later
            // sibling INSERT of the same block isn't taken for recursion.
            try {
                Vec2 at = e.point(10);
                double sx = e.doubleOr(41, 1), sy = e.doubleOr(42, 1);
                double rotation = Math.toRadians(e.doubleOr(50, 0));
                // Column and row counts below 1 become 1; 44 and 45 space the columns and rows.
                int cols = Math.max(1, e.intOr(70, 1)), rows = Math.max(1, e.intOr(71, 1));
                double colStep = e.doubleOr(44, 0), rowStep = e.doubleOr(45, 0);
                Transform2D o = compose(t, ocs(e));
                for (int r = 0; r < rows; r++) {
                    for (int c = 0; c < cols; c++) {
                        // Array spacing runs along the rotated axes, unscaled.
                        Transform2D local = Transform2D.translation(at.x(), at.y())
                                .concatenating(Transform2D.rotation(rotation))
                                .concatenating(Transform2D.translation(c * colStep, r * rowStep))
                                .concatenating(Transform2D.scale(sx, sy))
                                .concatenating(Transform2D.translation(-b.base().x(), -b.base().y()));
                        // The INSERT's object coordinate system and the outer transform apply
                        // after the local placement.
                        Transform2D inner = compose(o, local);
                        // Contents inherit the INSERT's layer and go one level deeper.
                        for (Entity child : b.entities()) entity(child, inner, layer, depth + 1);
                    }
                }
            } finally {
                open.remove(b.name());
            }
        }

        private static Double number(Pair p) {
            // The value is trimmed before parsing; the result may be null, which callers turn into
            // 0 or 1.
            return SVGImporter.swiftDouble(SVGImporter.trimWhitespace(p.value()));
        }

        private static double orZero(Double d) {
            return d != null ? d : 0;
        }
    }

    /// Millimetres per drawing unit for a $INSUNITS code; 1 for unitless and unknown codes.
    static double unitScale(int code) {
        return switch (code) {
            case 1 -> 25.4;
            case 2 -> 304.8;
            case 3 -> 1_609_344;
            case 5 -> 10;
            case 6 -> 1000;
            case 7 -> 1_000_000;
            case 8 -> 25.4e-6;
            case 9 -> 0.0254;
            case 10 -> 914.4;
            case 11 -> 1e-7;
            case 12 -> 1e-6;
            case 13 -> 1e-3;
            case 14 -> 100;
            case 15 -> 10_000;
            case 16 -> 100_000;
            default -> 1;
        };
    }

    /// The AutoCAD Color Index as "#RRGGBB". 7 (white on black, black on white) reads as black.
    static String aciColor(int aci) {
        // Both 0 and 7 reach the default branch, fall outside both ranges, and come out black.
        double r, g, b;
        switch (aci) {
            case 1 -> { r = 1; g = 0; b = 0; }
            case 2 -> { r = 1; g = 1; b = 0; }
            case 3 -> { r = 0; g = 1; b = 0; }
            case 4 -> { r = 0; g = 1; b = 1; }
            case 5 -> { r = 0; g = 0; b = 1; }
            case 6 -> { r = 1; g = 0; b = 1; }
            case 8 -> { r = g = b = 0.5; }
            case 9 -> { r = g = b = 0.75; }
            default -> {
                if (aci >= 10 && aci <= 249) {
                    // Hue in 15° steps by the tens; the units pick the shade, odd ones paler.
                    double hue = (aci / 10 - 1) * 15.0;
                    double[] levels = {1.0, 0.65, 0.5, 0.3, 0.15};
                    // Units 0–1 pick 1.0, 2–3 pick 0.65, 4–5 pick 0.5, 6–7 pick 0.3 and 8–9 pick
                    // 0.15.
                    double v = levels[(aci % 10) / 2];
                    double[] c = hueColor(hue);
                    boolean pale = aci % 2 == 1;
                    r = v * (pale ? 0.5 + c[0] / 2 : c[0]);
                    g = v * (pale ? 0.5 + c[1] / 2 : c[1]);
                    b = v * (pale ? 0.5 + c[2] / 2 : c[2]);
                } else if (aci >= 250 && aci <= 255) {
                    double[] greys = {0.2, 0.314, 0.412, 0.51, 0.745, 1.0};
                    // 250 picks the darkest grey and 255 picks white.
                    r = g = b = greys[aci - 250];
                } else {
                    r = g = b = 0;
                }
            }
        }
        // The channels here are fractions from 0 to 1, which Layer.hex turns into the returned
        // string.
        return Layer.hex(r, g, b);
    }

    private static double[] hueColor(double hue) {
        // A full-saturation hue ramp: hue 90 gives h = 1.5 and x = 1 - |1.5 - 1| = 0.5, so case 1
        // returns {0.5, 1, 0}.
        double h = hue / 60.0;
        double x = 1 - Math.abs(h % 2 - 1);
        // The largest hue aciColor sends is 345 (index 249), h = 5.75, which lands in the default
        // case.
        return switch ((int) h) {
            case 0 -> new double[]{1, x, 0};
            case 1 -> new double[]{x, 1, 0};
            case 2 -> new double[]{0, 1, x};
            case 3 -> new double[]{0, x, 1};
            case 4 -> new double[]{x, 0, 1};
            default -> new double[]{1, 0, x};
        };
    }

    // MARK: - Shared helpers

    /// An integer the way Swift's `Int(String)` reads one: optional sign and digits, the
    /// whole string. Null otherwise, or when it doesn't fit.
    public static Integer swiftInt(String s) {
        // The regex rejects blanks, inner spaces, decimals and the empty string before parsing.
        if (s == null || !s.matches("[+-]?[0-9]+")) return null;
        try {
            // Long.parseLong covers every string of up to 18 digits; longer ones that overflow
            // long throw and give null, and values outside the int range also give null.
            long v = Long.parseLong(s);
            return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (int) v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /// A font family from a font file name: "arialbd.ttf" gives "Arial", "romans.shx" gives
    /// "romans".
    public static String fontFileFamily(String name) {
        String file = name;
        // Drops everything up to the last slash of either kind, then the extension; dot > 0 keeps
        // a name that starts with a dot whole.
        int slash = Math.max(file.lastIndexOf('/'), file.lastIndexOf('\\'));
        if (slash >= 0) file = file.substring(slash + 1);
        int dot = file.lastIndexOf('.');
        String stem = dot > 0 ? file.substring(0, dot) : file;
        String key = stem.toLowerCase(Locale.ROOT);
        String[][] known = {
                {"arial", "Arial"}, {"times", "Times New Roman"}, {"cour", "Courier New"},
                {"verdana", "Verdana"}, {"tahoma", "Tahoma"}, {"calibri", "Calibri"},
                {"georgia", "Georgia"}, {"segoeui", "Segoe UI"}, {"trebuc", "Trebuchet MS"},
                {"comic", "Comic Sans MS"}, {"impact", "Impact"}, {"consola", "Consolas"},
        };
        // "timesbi.ttf" and "C:\\Fonts\\verdanaz.ttf" give "Times New Roman" and "Verdana"; a stem
        // with any other suffix, such as "calibril", is returned as is, in its original case.
        for (String[] k : known) {
            // The style suffixes Windows font files carry: bd, i, bi, z.
            if (key.equals(k[0]) || (key.startsWith(k[0]) && key.substring(k[0].length()).matches("bd|i|bi|z|b|ab|n|nb"))) {
                return k[1];
            }
        }
        return stem;
    }

    /// {@code outer} after {@code inner}; either may be null (no transform).
    public static Transform2D compose(Transform2D outer, Transform2D inner) {
        // Null stands for no transform, so composing with null returns the other operand
        // unchanged.
        if (outer == null) return inner;
        if (inner == null) return outer;
        return outer.concatenating(inner);
    }

    /// The entity's object coordinate system onto the world's x/y plane by the arbitrary
    /// axis algorithm, or null when the extrusion is the plain +Z.
    public static Transform2D ocs(Entity ent) {
        // The direction is normalised first; a zero or NaN length gives null, as does a direction
        // that is already +Z.
        double[] e = ent.extrusion();
        if (e == null) return null;
        double len = Math.sqrt(e[0] * e[0] + e[1] * e[1] + e[2] * e[2]);
        if (!(len > 0)) return null;
        double nx = e[0] / len, ny = e[1] / len, nz = e[2] / len;
        if (Math.abs(nx) < 1e-12 && Math.abs(ny) < 1e-12 && nz > 0) return null;
        double ax, ay, az;
        // Near the z axis, within 1/64 in both x and y, the x axis comes from world Y × N,
        // otherwise from world Z × N. For N = (0, 0, -1) that gives Ax = (-1, 0, 0) and By = (0,
        // 1), a mirror in x.
        if (Math.abs(nx) < 1.0 / 64 && Math.abs(ny) < 1.0 / 64) {
            // World Y × N
            ax = nz;
            ay = 0;
            az = -nx;
        } else {
            // World Z × N
            ax = -ny;
            ay = nx;
            az = 0;
        }
        double al = Math.sqrt(ax * ax + ay * ay + az * az);
        ax /= al;
        ay /= al;
        az /= al;
        // N × Ax
        double bx = ny * az - nz * ay, by = nz * ax - nx * az;
        // Built from the x and y components of Ax and By with no translation; the z parts are
        // dropped.
        return new Transform2D(ax, ay, bx, by, 0, 0);
    }

    /// A polyline from vertices and their bulges (positive counter-clockwise). Closed adds
    /// the edge from the last vertex back to the first. Null without vertices.
    public static PathCurve bulgeCurve(List<Vertex> verts, boolean closed) {
        // The bulge of vertex i shapes the edge leaving it; the last vertex's bulge is used only
        // when the curve is closed.
        if (verts.isEmpty()) return null;
        PathCurve c = new PathCurve(verts.get(0).point(), List.of());
        for (int i = 1; i < verts.size(); i++) edge(c, verts.get(i - 1).bulge(), verts.get(i).point());
        if (closed && verts.size() > 1) edge(c, verts.get(verts.size() - 1).bulge(), verts.get(0).point());
        return c;
    }

    private static void edge(PathCurve c, double bulge, Vec2 to) {
        // Edges shorter than 1e-12 are skipped, so repeated vertices add no zero-length segments.
        if (!(c.end().distance(to) > 1e-12)) return;
        // A non-finite or near-zero bulge gives a straight line.
        c.segments.add(Math.abs(bulge) > 1e-12 && Double.isFinite(bulge) ? PathSegment.arc(to, bulge) : PathSegment.line(to));
    }

    /// A circular arc from {@code startDeg} sweeping {@code sweepDeg} (negative clockwise),
    /// as exact arc segments of at most a half turn.
    public static PathCurve arcCurve(Vec2 center, double radius, double startDeg, double sweepDeg) {
        // The start point is built even when nothing follows; a zero radius or sweep returns a
        // segment-free curve, which add then drops.
        double a0 = Math.toRadians(startDeg), sweep = Math.toRadians(sweepDeg);
        Vec2 start = center.plus(new Vec2(DetMath.cos(a0), DetMath.sin(a0)).times(radius));
        PathCurve c = new PathCurve(start, List.of());
        if (!(radius > 0) || sweep == 0 || !Double.isFinite(sweep)) return c;
        boolean full = Math.abs(sweep) >= 2 * Math.PI - 1e-12;
        // A full turn is two halves; otherwise ceil(|sweep| / π) pieces, with the 1e-9 keeping
        // exactly 180° at one piece. A 270° sweep gives 2 pieces of 135° each.
        int n = full ? 2 : Math.max(1, (int) Math.ceil(Math.abs(sweep) / Math.PI - 1e-9));
        double bulge = Arc.bulge(sweep / n);
        for (int i = 1; i <= n; i++) {
            double a = a0 + sweep * i / n;
            // The last point of a full circle is set to the start itself, so the curve closes
            // exactly.
            Vec2 p = i == n && full ? start : center.plus(new Vec2(DetMath.cos(a), DetMath.sin(a)).times(radius));
            c.segments.add(PathSegment.arc(p, bulge));
        }
        return c;
    }

    /// An elliptic arc counter-clockwise from parameter {@code t0} to {@code t1} (radians), as
    /// cubic pieces of at most a quarter turn. The minor axis is the major turned a quarter
    /// counter-clockwise and scaled by {@code ratio}.
    public static PathCurve ellipseCurve(Vec2 center, Vec2 major, double ratio, double t0, double t1) {
        // Minor axis: the major axis turned a quarter turn anticlockwise and scaled by ratio.
        Vec2 minor = new Vec2(-major.y(), major.x()).times(ratio);
        Vec2 start = ellipsePoint(center, major, minor, t0);
        PathCurve c = new PathCurve(start, List.of());
        double span = t1 - t0;
        if (!(span > 0)) return c;
        boolean full = span >= 2 * Math.PI - 1e-9;
        // One cubic per quarter turn or less: a full ellipse gives n = 4 and delta = π/2.
        int n = Math.max(1, (int) Math.ceil(span / (Math.PI / 2) - 1e-9));
        double delta = span / n;
        // Handle length along the tangent: for delta = π/2, k = 4/3 × tan(π/8), about 0.5523.
        double k = 4.0 / 3.0 * DetMath.tan(delta / 4);
        for (int i = 0; i < n; i++) {
            double a = t0 + delta * i, b = t0 + delta * (i + 1);
            Vec2 pa = ellipsePoint(center, major, minor, a);
            // On a full ellipse the last end point is set to the start, so no gap is left.
            Vec2 pb = i == n - 1 && full ? start : ellipsePoint(center, major, minor, b);
            c.segments.add(PathSegment.cubic(pa.plus(ellipseTangent(major, minor, a).times(k)),
                    pb.minus(ellipseTangent(major, minor, b).times(k)), pb));
        }
        return c;
    }

    /**
     * Point at parameter t: the centre plus cos t of the major axis and sin t of the minor.
     */
    private static Vec2 ellipsePoint(Vec2 c, Vec2 major, Vec2 minor, double t) {
        return c.plus(major.times(DetMath.cos(t))).plus(minor.times(DetMath.sin(t)));
    }

    /**
     * Derivative of ellipsePoint with respect to t, scaled by k to give the cubic handles.
     */
    private static Vec2 ellipseTangent(Vec2 major, Vec2 minor, double t) {
        return major.times(-DetMath.sin(t)).plus(minor.times(DetMath.cos(t)));
    }

    /// A B-spline as a path: exact cubic pieces when it is polynomial of degree 3 or less,
    /// sampled otherwise (rational or higher degree). Null when the knots don't fit the
    /// control points.
    public static PathCurve splineCurve(int degree, List<Double> knots, List<Vec2> ctrl, List<Double> weights) {
        // The knot count must be control points + degree + 1: four control points of degree 3 need
        // eight knots.
        if (degree < 1 || ctrl.size() < 2 || knots.size() != ctrl.size() + degree + 1) return null;
        double[] k = new double[knots.size()];
        for (int i = 0; i < k.length; i++) k[i] = knots.get(i);
        boolean rational = false;
        if (weights != null && weights.size() == ctrl.size()) {
            // Rational only when some weight differs from 1; all-1 weights go the exact cubic
            // route.
            for (double w : weights) if (w != 1) rational = true;
        }
        if (!rational) {
            // splineBeziers returns null for degree above 3 or for bad knots, which falls through
            // to sampling.
            PathCurve c = splineBeziers(degree, k, ctrl);
            if (c != null) return c;
        }
        double[] w = null;
        if (rational) {
            w = new double[weights.size()];
            for (int i = 0; i < w.length; i++) w[i] = weights.get(i);
        }
        // Sampling needs valid knots too; without them the spline gives null and spline() tries
        // its fallbacks.
        if (!validKnots(degree, k, ctrl.size())) return null;
        List<Vec2> pts = evaluateBSpline(degree, k, ctrl, w);
        return pts.size() >= 2 ? new PathCurve(pts, false) : null;
    }

    private static boolean validKnots(int p, double[] knots, int n) {
        if (p < 1 || n < p + 1 || knots.length != n + p + 1) return false;
        // Knots must not decrease; NaN fails the negated comparison as well.
        for (int i = 1; i < knots.length; i++) if (!(knots[i] >= knots[i - 1])) return false;
        // The curve's own range from knots[p] to knots[n] must be non-empty.
        return knots[n] > knots[p];
    }

    /// A polynomial B-spline of degree 1–3 as cubic Bézier spans, by inserting every knot
    /// of the curve's range up to full multiplicity. Null for other degrees or knots that
    /// don't fit.
    public static PathCurve splineBeziers(int degree, double[] knots, List<Vec2> control) {
        int p = degree;
        if (p < 1 || p > 3 || !validKnots(p, knots, control.size())) return null;
        List<Double> u = new ArrayList<>();
        for (double v : knots) u.add(v);
        List<Vec2> pts = new ArrayList<>(control);
        // lo and hi bound the curve's parameter range; knots outside it are not part of the curve.
        double lo = knots[p], hi = knots[control.size()];
        // The distinct knot values over the curve's range.
        List<Double> distinct = new ArrayList<>();
        // Knots are compared exactly, so values that differ only by rounding count as distinct.
        for (int i = p; i <= control.size(); i++) {
            double v = knots[i];
            if (distinct.isEmpty() || distinct.get(distinct.size() - 1) != v) distinct.add(v);
        }
        for (double v : distinct) {
            int mult = 0;
            for (double x : u) if (x == v) mult++;
            // Each distinct value is raised to multiplicity p. For degree 3, knots
            // 0,0,0,0,1,2,2,2,2 and five control points, knot 1 is inserted twice, leaving seven
            // points.
            for (int s = mult; s < p; s++) {
                if (!insertKnot(u, pts, p, v)) return null;
            }
        }
        int n = pts.size();
        PathCurve c = null;
        for (int s = p; s < n; s++) {
            // Each non-empty span inside the range holds p + 1 Bézier points; in the example those
            // are points 0–3 and 3–6, two cubics sharing point 3.
            if (!(u.get(s) < u.get(s + 1)) || u.get(s) < lo || u.get(s + 1) > hi) continue;
            List<Vec2> b = pts.subList(s - p, s + 1);
            if (c == null) c = new PathCurve(b.get(0), List.of());
            switch (p) {
                case 1 -> c.segments.add(PathSegment.line(b.get(1)));
                // Degree 2 is raised to a cubic: each handle lies two thirds of the way from an
                // end point to the middle point.
                case 2 -> c.segments.add(PathSegment.cubic(b.get(0).plus(b.get(1).minus(b.get(0)).times(2.0 / 3)),
                        b.get(2).plus(b.get(1).minus(b.get(2)).times(2.0 / 3)), b.get(2)));
                default -> c.segments.add(PathSegment.cubic(b.get(1), b.get(2), b.get(3)));
            }
        }
        return c;
    }

    /// Boehm's insertion of one knot; false when no span holds it.
    private static boolean insertKnot(List<Double> u, List<Vec2> pts, int p, double v) {
        int k = -1;
        // The last span with u[i] ≤ v < u[i+1], which is the rightmost span when v is already a
        // knot.
        for (int i = 0; i + 1 < u.size(); i++) {
            if (u.get(i) <= v && v < u.get(i + 1)) k = i;
        }
        if (k < 0) {
            // The end of the range: insert into the last non-empty span.
            for (int i = u.size() - 2; i >= 0; i--) {
                if (u.get(i) < u.get(i + 1) && u.get(i + 1) == v) {
                    k = i;
                    break;
                }
            }
        }
        if (k < p) return false;
        List<Vec2> q = new ArrayList<>(pts.size() + 1);
        // Points up to k - p stay, p new points are blended from neighbours by the factor a, and
        // points from k on stay, so the list grows by one.
        for (int i = 0; i <= k - p; i++) q.add(pts.get(i));
        for (int i = k - p + 1; i <= k; i++) {
            double den = u.get(i + p) - u.get(i);
            double a = den > 0 ? (v - u.get(i)) / den : 0;
            q.add(pts.get(i - 1).times(1 - a).plus(pts.get(i).times(a)));
        }
        for (int i = k; i < pts.size(); i++) q.add(pts.get(i));
        pts.clear();
        pts.addAll(q);
        // The knot goes in after index k, keeping u non-decreasing and one longer, matching the
        // points.
        u.add(k + 1, v);
        return true;
    }

    /// Points along a B-spline (rational with {@code weights}), a fixed number per knot span
    /// so splines with the same knots give the same count. Knots that don't fit give the
    /// control points back.
    public static List<Vec2> evaluateBSpline(int degree, double[] knots, List<Vec2> control, double[] weights) {
        int n = control.size(), p = degree;
        // Bad knots give back a copy of the control points.
        if (!validKnots(p, knots, n)) return new ArrayList<>(control);
        boolean rational = weights != null && weights.length == n;
        final int perSpan = 32;
        List<Vec2> out = new ArrayList<>();
        int last = -1;
        // Each non-empty span gives perSpan samples from its start, and the end of the last span
        // is added once: two such spans give 65 points.
        for (int s = p; s < n; s++) {
            if (!(knots[s] < knots[s + 1])) continue;
            for (int j = 0; j < perSpan; j++) {
                double t = knots[s] + (knots[s + 1] - knots[s]) * j / perSpan;
                out.add(deBoor(s, t, p, knots, control, rational ? weights : null));
            }
            last = s;
        }
        if (last >= 0) out.add(deBoor(last, knots[last + 1], p, knots, control, rational ? weights : null));
        return out;
    }

    /**
     * de Boor's scheme in homogeneous coordinates over span k; a zero divisor gives a = 0, and the
     * final divide uses 1 when the blended weight is 0.
     */
    private static Vec2 deBoor(int k, double t, int p, double[] u, List<Vec2> ctrl, double[] w) {
        double[] x = new double[p + 1], y = new double[p + 1], h = new double[p + 1];
        for (int j = 0; j <= p; j++) {
            Vec2 c = ctrl.get(j + k - p);
            double wt = w != null ? w[j + k - p] : 1;
            x[j] = c.x() * wt;
            y[j] = c.y() * wt;
            h[j] = wt;
        }
        for (int r = 1; r <= p; r++) {
            for (int j = p; j >= r; j--) {
                double den = u[j + 1 + k - r] - u[j + k - p];
                double a = den > 0 ? (t - u[j + k - p]) / den : 0;
                x[j] = (1 - a) * x[j - 1] + a * x[j];
                y[j] = (1 - a) * y[j - 1] + a * y[j];
                h[j] = (1 - a) * h[j - 1] + a * h[j];
            }
        }
        double wt = h[p] != 0 ? h[p] : 1;
        return new Vec2(x[p] / wt, y[p] / wt);
    }

    /// A smooth curve through points (Catmull–Rom as cubic pieces), for splines given only
    /// by fit points.
    static PathCurve throughPoints(List<Vec2> pts) {
        PathCurve c = new PathCurve(pts.get(0), List.of());
        int n = pts.size();
        for (int i = 0; i + 1 < n; i++) {
            // The end points stand in for the missing neighbours, so the first and last handles
            // follow the first and last chords.
            Vec2 p0 = pts.get(Math.max(0, i - 1)), p1 = pts.get(i), p2 = pts.get(i + 1), p3 = pts.get(Math.min(n - 1, i + 2));
            // Handles are a sixth of the neighbour chord: two points give handles a sixth of the
            // way in from each end, on the straight line.
            c.segments.add(PathSegment.cubic(p1.plus(p2.minus(p0).times(1.0 / 6)), p2.minus(p3.minus(p1).times(1.0 / 6)), p2));
        }
        return c;
    }

    /// Joins pieces whose ends meet within {@code tolerance}, reversing pieces as needed.
    /// A chain whose end comes back to its start is closed, its end snapped onto the start.
    public static List<Chain> joinChains(List<PathCurve> pieces, double tolerance) {
        double tol = Math.max(tolerance, 0);
        // A cell of twice the tolerance (at least 2e-9) keeps any end within tol of a point in
        // that point's cell or one next to it.
        double cell = Math.max(tol, 1e-9) * 2;
        Map<Long, List<Integer>> grid = new HashMap<>();
        for (int i = 0; i < pieces.size(); i++) {
            PathCurve p = pieces.get(i);
            // Each piece is filed under the cells of both ends, so a match can be found at either
            // end.
            grid.computeIfAbsent(key(p.start, cell), k -> new ArrayList<>()).add(i);
            grid.computeIfAbsent(key(p.end(), cell), k -> new ArrayList<>()).add(i);
        }
        boolean[] used = new boolean[pieces.size()];
        List<Chain> out = new ArrayList<>();
        for (int i = 0; i < pieces.size(); i++) {
            if (used[i]) continue;
            used[i] = true;
            PathCurve chain = pieces.get(i).copy();
            // A piece that already closes on its own is taken as it is and never extended.
            if (!closes(chain, tol)) {
                // Forward from the end, then backward from the start.
                while (true) {
                    int j = nearest(grid, pieces, used, chain.end(), tol, cell);
                    if (j < 0) break;
                    used[j] = true;
                    PathCurve next = pieces.get(j);
                    // The match may touch at its far end; it is then reversed so it starts where
                    // the chain ends.
                    if (next.start.distance(chain.end()) > tol) next = next.reversed();
                    chain.segments.addAll(next.segments);
                    if (closes(chain, tol)) break;
                }
                while (!closes(chain, tol)) {
                    int j = nearest(grid, pieces, used, chain.start, tol, cell);
                    if (j < 0) break;
                    used[j] = true;
                    PathCurve prev = pieces.get(j);
                    // Likewise for the backward pass: the match is reversed when its start, not
                    // its end, touches the chain's start.
                    if (prev.end().distance(chain.start) > tol) prev = prev.reversed();
                    List<PathSegment> segs = new ArrayList<>(prev.segments);
                    segs.addAll(chain.segments);
                    // The chain is rebuilt to begin at the prepended piece's start.
                    chain = new PathCurve(prev.start, segs);
                }
            }
            boolean closed = closes(chain, tol);
            if (closed) {
                int last = chain.segments.size() - 1;
                Vec2 start = chain.start;
                // The end is moved onto the start, a shift of at most tol, so closed paths close
                // exactly.
                chain.segments.set(last, withEnd(chain.segments.get(last), start));
            }
            out.add(new Chain(chain, closed));
        }
        return out;
    }

    private static boolean closes(PathCurve c, double tol) {
        // A closing gap must be within tol.
        if (c.segments.isEmpty() || c.end().distance(c.start) > tol) return false;
        // A single straight edge can't enclose anything.
        return c.segments.size() > 1 || !(c.segments.get(0) instanceof PathSegment.Line);
    }

    private static PathSegment withEnd(PathSegment s, Vec2 p) {
        // An arc keeps its bulge and a cubic its handles; only the end point changes.
        if (s instanceof PathSegment.Arc a) return PathSegment.arc(p, a.bulge());
        if (s instanceof PathSegment.Cubic c) return PathSegment.cubic(c.c1(), c.c2(), p);
        return PathSegment.line(p);
    }

    /// The lowest-numbered unused piece with an end within tol of {@code p}, or -1.
    private static int nearest(Map<Long, List<Integer>> grid, List<PathCurve> pieces, boolean[] used,
                               Vec2 p, double tol, double cell) {
        // Only the 3×3 block of cells around p is searched, which the cell size makes enough.
        long cx = (long) Math.floor(p.x() / cell), cy = (long) Math.floor(p.y() / cell);
        int best = -1;
        for (long dx = -1; dx <= 1; dx++) {
            for (long dy = -1; dy <= 1; dy++) {
                List<Integer> list = grid.get(pack(cx + dx, cy + dy));
                if (list == null) continue;
                for (int j : list) {
                    // Indices at or above the best so far are skipped, so the lowest index wins
                    // whatever order the grid returns.
                    if (used[j] || (best >= 0 && j >= best)) continue;
                    PathCurve q = pieces.get(j);
                    if (q.start.distance(p) <= tol || q.end().distance(p) <= tol) best = j;
                }
            }
        }
        return best;
    }

    private static long key(Vec2 p, double cell) {
        return pack((long) Math.floor(p.x() / cell), (long) Math.floor(p.y() / cell));
    }

    private static long pack(long x, long y) {
        // Different cells can share a key; nearest re-checks real distances, so a shared key only
        // adds candidates.
        return x * 0x9E3779B97F4A7C15L ^ y;
    }
}
