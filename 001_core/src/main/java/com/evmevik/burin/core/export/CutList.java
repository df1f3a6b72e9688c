/*
 * Turns a project's toolpaths into a list of machinable cuts and moves that list to and from a
 * compact JSON form. `build` walks the toolpaths in project order. It filters each one through the
 * enable switches, `unsupportedReason` and the results map, then turns the referenced vector paths
 * into `Profile`, `Pocket` or `Drill` cuts, logging every rejected toolpath in `skipped`. `json`
 * writes the document by hand through `object`, `number` and `string`, so key order and number
 * formatting are fixed. `parse` reads it back leniently through Jackson, filling defaults for
 * missing fields. `skipped` and `included` are never written, so a parsed list always has both
 * empty.
 */
package com.evmevik.burin.core.export;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinException;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.catalog.CatalogJson;
import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.curves.PathSegment;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.toolpaths.AreaClearanceStrategy;
import com.evmevik.burin.core.toolpaths.ProfileStrategy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Machine-readable cut list export: profiles (with tabs), pockets and
    drill holes derived from the project's toolpaths. What can't be cut
    lands in `skipped` with a reason instead of in `cuts`.

    Numbers are written with six decimal places, keys sorted, compact
    separators. */
public final class CutList {

    /** The stock: width, height and thickness, with its origin. */
    public record Stock(double width, double height, double thickness, Vec2 origin) {
        /**
         * Shorthand for stock whose origin is `Vec2.zero`, the form `build` always uses.
         */
        public Stock(double width, double height, double thickness) {
            this(width, height, thickness, Vec2.zero);
        }
    }

    /** What the cut list produces.
        - `all` — every cut.
        - `partsOnly` — separated parts only.

        The wire strings are the case names. */
    public enum Parts {
        /**
         * `partsOnly` is spelled exactly as it travels on the wire, since `rawValue` is the
         * constant's name.
         */
        all, partsOnly;

        public final String rawValue;

        Parts() { rawValue = name(); }

        /** The case with wire rawValue `raw`, or null. */
        public static Parts fromRawValue(String raw) {
            // A linear scan with `equals`, so a null or unknown `raw` falls through to null rather
            // than throwing; callers choose their own fallback.
            for (Parts p : values()) {
                if (p.rawValue.equals(raw)) return p;
            }
            return null;
        }
    }

    /** Tabs left on a profile: count per shape, width and thickness. */
    public record Tabs(int count, double width, double thickness) {}

    /** One curve in the stock frame and whether it is closed. */
    public record Curve(PathCurve curve, boolean closed) {}

    /** One cut. `cutDepth` is the final cut depth below the stock face. */
    public sealed interface Cut permits Profile, Pocket, Drill {
        String name();
        double cutDepth();
    }

    /** A shape cut along its curves. */
    public record Profile(
        String name, ProfileSide side, double toolDiameter, double allowance,
        double startDepth, double cutDepth,
        /** Tabs to leave as the part is cut free; null = no tabs. */
        Tabs tabs, List<Curve> paths) implements Cut {
        /**
         * `List.copyOf` makes the record immutable and independent of the caller's list; it also
         * rejects a null list or null elements.
         */
        public Profile { paths = List.copyOf(paths); }
    }

    /** Areas inside closed paths, cleared of material. */
    public record Pocket(String name, double toolDiameter, double startDepth,
                         double cutDepth, List<Curve> paths) implements Cut {
        /**
         * Same immutable copy as in `Profile`, so a built pocket can't change after the fact.
         */
        public Pocket { paths = List.copyOf(paths); }
    }

    /** Holes of one diameter, at their centers. */
    public record Drill(String name, double diameter, double startDepth,
                        double cutDepth, List<Vec2> centers) implements Cut {
        /**
         * Immutable copy of the centers; a drill with an empty list is never built by `build`, but
         * `parse` can produce one.
         */
        public Drill { centers = List.copyOf(centers); }
    }

    /** A toolpath that produced no cut, with the reason. */
    public record Skipped(String name, ToolpathKind kind, String reason) {}

    /**
     * Nothing sets this except the field initializer, and `parse` never reads a units key, so
     * every list reports "mm".
     */
    public String units = "mm";
    public String name;
    public Stock stock;
    public Parts parts;
    /**
     * Cuts keep toolpath order from the project, and the JSON array keeps that order too; only
     * object keys get sorted.
     */
    public List<Cut> cuts;
    /** Toolpaths that produced no cut, so the user knows what won't be cut. */
    public List<Skipped> skipped;
    /** Ids of the toolpaths behind `cuts` (not written to JSON). */
    public List<UUID> included;

    /**
     * Each list is copied into a fresh `ArrayList`, so the caller's lists stay unshared and the
     * new ones stay mutable.
     */
    public CutList(String name, Stock stock, Parts parts, List<Cut> cuts,
                   List<Skipped> skipped, List<UUID> included) {
        this.name = name; this.stock = stock; this.parts = parts;
        this.cuts = new ArrayList<>(cuts); this.skipped = new ArrayList<>(skipped);
        this.included = new ArrayList<>(included);
    }

    /** An empty cut list producing all parts. */
    public CutList(String name, Stock stock) {
        this(name, stock, Parts.all, List.of(), List.of(), List.of());
    }

    // -- Classification ----------------------------------------------------

    static final Set<String> laserKinds = Set.of(
            "laser-cut", "laser-fill", "laser-image");
    /**
     * Matched with `equals` against `spec.kind`, like the built-in kinds in `unsupportedReason`.
     */
    static final ToolpathKind helicalBore =
            new ToolpathKind("com.burin.sample.helical-bore");

    /** Why a toolpath can't feed the cut list, or null when it emits cuts.
        Laser toolpaths (by tool, kind or strategy), imported moves and any
        kind not listed here are rejected. */
    public static String unsupportedReason(ToolpathSpec spec) {
        // The laser test runs first, so a profile or pocket kind using a laser tool is still
        // rejected as a laser toolpath.
        String k = spec.kind.rawValue();
        // Null for kinds with no registered strategy; the null check below keeps those from
        // failing the machine test.
        var strategy = ToolpathRegistry.shared.strategy(spec.kind);
        if (spec.tool.isLaser() || laserKinds.contains(k) ||
                (strategy != null && strategy.machine() == MachineKind.laser)) {
            return "laser toolpaths don't change the solid";
        } else if (k.equals("imported-moves")) {
            return "imported moves have no exact shape";
        } else if (List.of(ToolpathKind.profile, ToolpathKind.pocket,
                ToolpathKind.drill, AreaClearanceStrategy.kindID,
                helicalBore).contains(spec.kind)) {
            // Exactly five kinds pass here, and `build` needs a branch for each of them.
            return null;
        } else {
            return "no exact surface (export 3MF or OBJ for it)";
        }
    }

    // -- Build -------------------------------------------------------------

    /** Build from the enabled toolpaths, the project's stock, and the
        results; only calculated toolpaths emit cuts. Paths reference the
        project's vector curves by id. */
    public static CutList build(Project project, Map<UUID, ToolpathResult> results) {
        // Default: honour the enable switches and let the content choose `parts`.
        return build(project, results, true, null);
    }

    /** A non-null `parts` is kept as given; null picks the default from the
        content. */
    public static CutList build(Project project, Map<UUID, ToolpathResult> results,
                                Parts parts) {
        // Same enable filtering as the two-argument form, with the caller's `parts` choice passed
        // through.
        return build(project, results, true, parts);
    }

    /** `enabledOnly` = false builds from every toolpath, ignoring the
        toolpath's own switch and its layer's output switch. */
    public static CutList build(Project project, Map<UUID, ToolpathResult> results,
                                boolean enabledOnly, Parts parts) {
        // Only the job's name and stock size are used from the setup.
        JobSetup job = project.job;
        Map<UUID, VectorPath> byID = new HashMap<>();
        // `putIfAbsent` keeps the first path when two share an id, so later duplicates are never
        // looked up.
        for (VectorPath p : project.paths) byID.putIfAbsent(p.id, p);

        List<Cut> cuts = new ArrayList<>();
        List<Skipped> skipped = new ArrayList<>();
        List<UUID> included = new ArrayList<>();
        for (ToolpathSpec spec : project.toolpaths) {
            // The checks run in a fixed order and each ends with `continue`, so a toolpath gets at
            // most one skip entry. Turned off wins over layer output, which wins over unsupported,
            // which wins over not calculated.
            if (enabledOnly && !spec.exportEnabled) {
                skipped.add(new Skipped(spec.name, spec.kind, "turned off"));
                continue;
            }
            // With `enabledOnly` false, both switch checks are bypassed and only support and
            // calculation decide.
            if (enabledOnly && !project.isToolpathOutput(spec)) {
                skipped.add(new Skipped(spec.name, spec.kind,
                        "its layer's output is off"));
                continue;
            }
            // Null means the kind is one of the five cut-producing kinds handled below.
            String reason = unsupportedReason(spec);
            if (reason != null) {
                skipped.add(new Skipped(spec.name, spec.kind, reason));
                continue;
            }
            // Only the presence of a result matters; its contents are never read, since cuts come
            // from the vector paths themselves.
            if (results.get(spec.id) == null) {
                skipped.add(new Skipped(spec.name, spec.kind,
                        "not calculated yet"));
                continue;
            }

            List<VectorPath> paths = new ArrayList<>();
            // Ids with no matching path are dropped silently; if none match, the toolpath ends up
            // skipped as having no shapes.
            for (UUID id : spec.pathIDs) {
                VectorPath p = byID.get(id);
                if (p != null) paths.add(p);
            }
            List<Curve> curves = new ArrayList<>();
            for (VectorPath p : paths) {
                // Paths without a stored curve get one built from their points, so every `Curve`
                // holds a `PathCurve` either way.
                curves.add(new Curve(p.curve() != null ? p.curve() :
                        new PathCurve(p.points(), p.closed()), p.closed()));
            }
            // Pockets use only this closed subset, while profiles take every curve, open ones
            // included.
            List<Curve> closed = new ArrayList<>();
            for (Curve c : curves) if (c.closed()) closed.add(c);

            // The cut count before this toolpath shows, after the branches, whether it contributed
            // anything.
            int before = cuts.size();
            if (spec.kind.equals(ToolpathKind.profile)) {
                // Tabs become null when disabled or when the count is zero, so the JSON writes
                // `null` rather than an empty tab set.
                Tabs tabs = spec.tabs.enabled && spec.tabs.countPerShape > 0
                        ? new Tabs(spec.tabs.countPerShape, spec.tabs.width, spec.tabs.thickness)
                        : null;
                // A profile is emitted whenever any curve exists, open or closed.
                if (!curves.isEmpty()) {
                    cuts.add(new Profile(spec.name, spec.side, spec.tool.diameter,
                            spec.parameters.doubleValue(ProfileStrategy.allowance),
                            spec.startDepth, spec.cutDepth, tabs, curves));
                }
            } else if (spec.kind.equals(ToolpathKind.pocket) ||
                    spec.kind.equals(AreaClearanceStrategy.kindID)) {
                // Open shapes can't bound an area, so a pocket with only open paths emits nothing.
                if (!closed.isEmpty())
                    cuts.add(new Pocket(spec.name, spec.tool.diameter,
                            spec.startDepth, spec.cutDepth, closed));
            } else if (spec.kind.equals(ToolpathKind.drill)) {
                List<Vec2> centers = new ArrayList<>();
                // Each closed path contributes its bounding-box center as a hole position; the
                // path's actual size is ignored and the tool diameter is written instead.
                for (VectorPath p : paths) if (p.closed()) centers.add(p.bounds().center());
                if (!centers.isEmpty())
                    cuts.add(new Drill(spec.name, spec.tool.diameter,
                            spec.startDepth, spec.cutDepth, centers));
            } else {
                // Holes at least as wide as the tool: one drill cut per hole
                // size, in the order sizes first appear.
                List<Long> order = new ArrayList<>();
                // Only the helical-bore kind reaches this branch. It needs the three structures
                // because `HashMap` has no order, so `order` records the keys as sizes first
                // appear.
                Map<Long, Double> diameters = new HashMap<>();
                // All centers sharing a size key end up in one `Drill`.
                Map<Long, List<Vec2>> holes = new HashMap<>();
                // Open paths are skipped, like in the plain drill branch.
                for (VectorPath p : paths) {
                    if (!p.closed()) continue;
                    Rect2 b = p.bounds();
                    // The hole size is the smaller side of the bounding box: a 10 × 12 box counts
                    // as a 10 hole.
                    double d = Math.min(b.width(), b.height());
                    // The 1e-6 slack lets a hole equal to the tool pass despite float error: with
                    // a tool of 6, a d of 5.9999995 is kept. Negated `>=` also drops NaN sizes.
                    if (!(d >= spec.tool.diameter - 0.000001)) continue;
                    // The key is the size scaled by a million and passed through
                    // `CFormat.rounded`, so near-identical sizes can share one drill. The first
                    // size seen for a key is the one written.
                    long key = (long) CFormat.rounded(d * 1_000_000);
                    if (!holes.containsKey(key)) {
                        order.add(key); diameters.put(key, d);
                        holes.put(key, new ArrayList<>());
                    }
                    holes.get(key).add(b.center());
                }
                // One drill per distinct size, named after the toolpath, so several cuts can share
                // one name.
                for (long k : order)
                    cuts.add(new Drill(spec.name, diameters.get(k), spec.startDepth,
                            spec.cutDepth, holes.get(k)));
            }

            // A calculated toolpath with nothing cuttable is user-visible.
            if (cuts.size() == before) {
                // The toolpath is calculated but produced nothing, so it is reported instead of
                // silently vanishing, and its id is left out of `included`.
                skipped.add(new Skipped(spec.name, spec.kind, "no shapes it can cut"));
                continue;
            }
            // Only toolpaths that added at least one cut are listed, in project order.
            included.add(spec.id);
        }
        // An empty job name falls back to "Part"; the stock origin is always zero here.
        CutList list = new CutList(job.name.isEmpty() ? "Part" : job.name,
                new Stock(job.width, job.height, job.thickness),
                Parts.all, cuts, skipped, included);
        // An explicit choice from the caller wins; otherwise the content
        // decides.
        list.parts = parts != null ? parts : list.defaultParts();
        return list;
    }

    /** Whether a cut goes through the full stock thickness. */
    public boolean isThrough(Cut c) {
        // A 1e-9 tolerance counts near-equal depths as through: with thickness 18, a depth of
        // 17.9999999995 is through.
        return c.cutDepth() >= stock.thickness() - 1e-9;
    }

    /** Separated parts when any outside profile goes all the way through;
        otherwise all. */
    public Parts defaultParts() {
        // The first through outside profile settles it; pockets, drills, inside and on-line
        // profiles never switch the default.
        for (Cut c : cuts)
            if (c instanceof Profile p && p.side() == ProfileSide.outside &&
                    isThrough(p))
                return Parts.partsOnly;
        return Parts.all;
    }

    /** Whether parts-only is chosen while some profile has tabs. */
    public boolean partsOnlyDropsTabs() {
        // Tabs only matter here when the list is set to separated parts; with `all` nothing is
        // dropped.
        if (parts != Parts.partsOnly) return false;
        for (Cut c : cuts)
            if (c instanceof Profile p && p.tabs() != null) return true;
        return false;
    }

    // -- JSON --------------------------------------------------------------

    public byte[] json() {
        // Pairs may go in any order because `object` sorts them. `skipped` and `included` are left
        // out of the document.
        List<String[]> o = new ArrayList<>();
        o.add(new String[] { "units", string(units) });
        o.add(new String[] { "name", string(name) });
        o.add(new String[] { "parts", string(parts.rawValue) });
        o.add(new String[] { "stock", object(List.of(
                new String[] { "width", number(stock.width()) },
                new String[] { "height", number(stock.height()) },
                new String[] { "thickness", number(stock.thickness()) },
                new String[] { "origin", point(stock.origin()) })) });
        List<String> cs = new ArrayList<>();
        for (Cut c : cuts) cs.add(cutJSON(c));
        // The array is built directly rather than through `object`, so cuts keep list order.
        o.add(new String[] { "cuts", "[" + String.join(",", cs) + "]" });
        return object(o).getBytes(StandardCharsets.UTF_8);
    }

    static String cutJSON(Cut c) {
        if (c instanceof Profile p) {
            // Absent tabs are written as the JSON literal `null`; `count` is an integer, so it
            // bypasses `number`.
            String t = p.tabs() == null ? "null" :
                    object(List.of(
                            new String[] { "count", String.valueOf(p.tabs().count()) },
                            new String[] { "width", number(p.tabs().width()) },
                            new String[] { "thickness", number(p.tabs().thickness()) }));
            return object(List.of(
                    new String[] { "kind", string("profile") },
                    new String[] { "name", string(p.name()) },
                    new String[] { "side", string(p.side().rawValue) },
                    new String[] { "toolDiameter", number(p.toolDiameter()) },
                    new String[] { "allowance", number(p.allowance()) },
                    new String[] { "startDepth", number(p.startDepth()) },
                    new String[] { "cutDepth", number(p.cutDepth()) },
                    new String[] { "tabs", t },
                    new String[] { "paths", curves(p.paths()) }));
        }
        if (c instanceof Pocket pocket) {
            return object(List.of(
                    new String[] { "kind", string("pocket") },
                    new String[] { "name", string(pocket.name()) },
                    new String[] { "toolDiameter", number(pocket.toolDiameter()) },
                    new String[] { "startDepth", number(pocket.startDepth()) },
                    new String[] { "cutDepth", number(pocket.cutDepth()) },
                    new String[] { "paths", curves(pocket.paths()) }));
        }
        // `Cut` is sealed to three types, so anything that is neither profile nor pocket is a
        // drill.
        Drill d = (Drill) c;
        List<String> pts = new ArrayList<>();
        for (Vec2 v : d.centers()) pts.add(point(v));
        return object(List.of(
                new String[] { "kind", string("drill") },
                new String[] { "name", string(d.name()) },
                new String[] { "diameter", number(d.diameter()) },
                new String[] { "startDepth", number(d.startDepth()) },
                new String[] { "cutDepth", number(d.cutDepth()) },
                new String[] { "centers", "[" + String.join(",", pts) + "]" }));
    }

    /**
     * Wraps each curve's object form in a JSON array, preserving path order.
     */
    private static String curves(List<Curve> paths) {
        List<String> out = new ArrayList<>();
        for (Curve c : paths) out.add(curveJSON(c));
        return "[" + String.join(",", out) + "]";
    }

    /**
     * Segments are encoded positionally, without type tags: the array length tells them apart. A
     * line is [x,y], an arc is [x,y,bulge], and a cubic is [c1x,c1y,c2x,c2y,x,y]. `parse` relies
     * on those lengths of 2, 3 and 6.
     */
    static String curveJSON(Curve c) {
        List<String> segs = new ArrayList<>();
        for (PathSegment s : c.curve().segments) {
            if (s instanceof PathSegment.Line l) {
                segs.add("[" + number(l.to().x()) + "," + number(l.to().y()) + "]");
            } else if (s instanceof PathSegment.Arc a) {
                segs.add("[" + number(a.to().x()) + "," + number(a.to().y()) +
                        "," + number(a.bulge()) + "]");
            } else {
                // Any segment that is neither a line nor an arc is cast to a cubic.
                PathSegment.Cubic cu = (PathSegment.Cubic) s;
                segs.add("[" + number(cu.c1().x()) + "," + number(cu.c1().y()) +
                        "," + number(cu.c2().x()) + "," + number(cu.c2().y()) +
                        "," + number(cu.to().x()) + "," + number(cu.to().y()) + "]");
            }
        }
        // The start point is separate because each segment carries only its end and control
        // points.
        return object(List.of(
                new String[] { "start", point(c.curve().start) },
                new String[] { "segments", "[" + String.join(",", segs) + "]" },
                new String[] { "closed", c.closed() ? "true" : "false" }));
    }

    /** Compact JSON object with keys sorted ascending. */
    static String object(List<String[]> pairs) {
        // Sorting a copy leaves the caller's list order untouched; `compareTo` orders keys by
        // UTF-16 code units.
        List<String[]> sorted = new ArrayList<>(pairs);
        sorted.sort((a, b) -> a[0].compareTo(b[0]));
        List<String> out = new ArrayList<>();
        // Only keys are escaped here; values arrive already encoded as JSON text.
        for (String[] p : sorted) out.add(string(p[0]) + ":" + p[1]);
        return "{" + String.join(",", out) + "}";
    }

    static String point(Vec2 p) {
        return "[" + number(p.x()) + "," + number(p.y()) + "]";
    }

    /** Fixed six decimal places with trailing zeros stripped. Non-finite
        values encode as 0 so the document stays valid. */
    public static String number(double v) {
        // NaN and infinities have no JSON form, so they become 0.
        if (!Double.isFinite(v)) return "0";
        // Relies on `CFormat.fixed` giving exactly six decimals, so the trimming below touches
        // only the fraction.
        String s = CFormat.fixed(v, 6);
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == '0') end--;
        s = s.substring(0, end);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        // A tiny negative such as -0.0000001 formats as -0.000000 and trims to -0, which is
        // normalised to 0.
        return s.equals("-0") ? "0" : s;
    }

    /** Minimal JSON string escape: quote, backslash and the control
        characters; everything else raw. */
    public static String string(String s) {
        // Iterates code points so a surrogate pair is appended whole rather than as two halves.
        StringBuilder out = new StringBuilder("\"");
        s.codePoints().forEach(u -> {
            switch (u) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (u < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", u));
                    else out.appendCodePoint(u);
                }
            }
        });
        return out.append('"').toString();
    }

    // -- Parse -------------------------------------------------------------

    /** Thrown when a cut list can't be read. */
    public static final class ParseError extends BurinException {
        /**
         * A single fixed message; the underlying Jackson error is not carried along.
         */
        public ParseError() { super("The cut list couldn't be read."); }
    }

    public static CutList parse(byte[] data) {
        JsonNode o;
        try {
            // Any read failure collapses into `ParseError`, so callers deal with one exception
            // type.
            o = CatalogJson.MAPPER.readTree(data);
        } catch (IOException e) {
            throw new ParseError();
        }
        // Rejects input whose root is absent or is not an object, such as a bare array.
        if (o == null || !o.isObject()) throw new ParseError();
        // Stock is the one required object; a missing `cuts` array just gives an empty list.
        if (o.get("stock") == null || !o.get("stock").isObject()) throw new ParseError();
        JsonNode st = o.get("stock");
        List<Cut> cuts = new ArrayList<>();
        JsonNode cs = o.get("cuts");
        if (cs != null && cs.isArray()) {
            for (JsonNode c : cs) {
                // Non-object entries are dropped quietly, unlike an unknown `kind`, which fails
                // the whole parse.
                if (!c.isObject()) continue;
                // A missing or non-string name reads as the empty string.
                String name = text(c.get("name"), "");
                List<Curve> paths = new ArrayList<>();
                JsonNode ps = c.get("paths");
                if (ps != null && ps.isArray())
                    for (JsonNode p : ps) paths.add(curve(p));
                String kind = c.get("kind") != null && c.get("kind").isTextual()
                        ? c.get("kind").textValue() : null;
                if ("profile".equals(kind)) {
                    JsonNode t = c.get("tabs");
                    // A tab object with missing fields yields zeros; the count is truncated by the
                    // cast, so 2.7 becomes 2.
                    Tabs tabs = t != null && t.isObject()
                            ? new Tabs((int) num(t.get("count")),
                                    num(t.get("width")), num(t.get("thickness"))) : null;
                    // A missing side defaults to "on", and an unrecognised side also falls back to
                    // `on`.
                    ProfileSide side = ProfileSide.fromRawValue(text(c.get("side"), "on"));
                    cuts.add(new Profile(name, side != null ? side : ProfileSide.on,
                            num(c.get("toolDiameter")), num(c.get("allowance")),
                            num(c.get("startDepth")), num(c.get("cutDepth")), tabs, paths));
                } else if ("pocket".equals(kind)) {
                    cuts.add(new Pocket(name, num(c.get("toolDiameter")),
                            num(c.get("startDepth")), num(c.get("cutDepth")), paths));
                } else if ("drill".equals(kind)) {
                    List<Vec2> centers = new ArrayList<>();
                    JsonNode ce = c.get("centers");
                    if (ce != null && ce.isArray())
                        for (JsonNode p : ce) centers.add(pt(p));
                    cuts.add(new Drill(name, num(c.get("diameter")),
                            num(c.get("startDepth")), num(c.get("cutDepth")), centers));
                } else {
                    // A missing, non-string or unknown kind makes the whole document unreadable
                    // rather than dropping one cut.
                    throw new ParseError();
                }
            }
        }
        // An unknown `parts` value reads as all.
        Parts parts = Parts.fromRawValue(text(o.get("parts"), "all"));
        // `skipped` and `included` come back empty since JSON never holds them, and `units` keeps
        // its "mm" default.
        return new CutList(text(o.get("name"), ""),
                new Stock(num(st.get("width")), num(st.get("height")),
                        num(st.get("thickness")), pt(st.get("origin"))),
                parts != null ? parts : Parts.all, cuts, List.of(), List.of());
    }

    /**
     * Lenient reading: missing fields, strings, nulls, arrays and objects all read as 0, while
     * booleans read as 1 or 0.
     */
    private static double num(JsonNode v) {
        if (v == null) return 0;
        if (v.isNumber()) return v.doubleValue();
        if (v.isBoolean()) return v.booleanValue() ? 1 : 0;
        return 0;
    }

    /**
     * Only a real JSON string counts; numbers are not converted to text.
     */
    private static String text(JsonNode v, String fallback) {
        return v != null && v.isTextual() ? v.textValue() : fallback;
    }

    /**
     * Missing coordinates pad with 0: [5] reads as (5, 0), and a non-array reads as the origin.
     */
    private static Vec2 pt(JsonNode v) {
        if (v != null && v.isArray())
            return new Vec2(v.size() > 0 ? num(v.get(0)) : 0,
                    v.size() > 1 ? num(v.get(1)) : 0);
        return new Vec2(0, 0);
    }

    /**
     * If any entry in `segments` is not an array, every segment is discarded, leaving a curve that
     * is only its start point.
     */
    private static Curve curve(JsonNode v) {
        List<PathSegment> segs = new ArrayList<>();
        JsonNode ss = v != null && v.isObject() ? v.get("segments") : null;
        boolean allArrays = ss != null && ss.isArray();
        if (allArrays)
            for (JsonNode s : ss) if (!s.isArray()) { allArrays = false; break; }
        if (allArrays) {
            for (JsonNode s : ss) {
                double[] n = new double[s.size()];
                for (int i = 0; i < n.length; i++) n[i] = num(s.get(i));
                // Segment type comes from the array length as `curveJSON` writes it. Other lengths
                // become a line: [1,2,3,4] is a line to (1,2), and [] is a line to (0,0).
                switch (n.length) {
                    case 2 -> segs.add(PathSegment.line(new Vec2(n[0], n[1])));
                    case 3 -> segs.add(PathSegment.arc(new Vec2(n[0], n[1]), n[2]));
                    case 6 -> segs.add(PathSegment.cubic(new Vec2(n[0], n[1]),
                            new Vec2(n[2], n[3]), new Vec2(n[4], n[5])));
                    default -> segs.add(PathSegment.line(new Vec2(
                            n.length > 0 ? n[0] : 0, n.length > 1 ? n[1] : 0)));
                }
            }
        }
        // Only a literal JSON `true` makes the curve closed; missing or non-boolean values mean
        // open.
        JsonNode closed = v != null && v.isObject() ? v.get("closed") : null;
        return new Curve(new PathCurve(
                pt(v != null && v.isObject() ? v.get("start") : null), segs),
                closed != null && closed.isBoolean() && closed.booleanValue());
    }

    // -- Identity ----------------------------------------------------------

    @Override public boolean equals(Object o) {
        // Every field takes part, `skipped` and `included` too, so a built list with skips never
        // equals its parsed JSON.
        if (!(o instanceof CutList b)) return false;
        return units.equals(b.units) && name.equals(b.name) && stock.equals(b.stock) &&
                parts == b.parts && cuts.equals(b.cuts) && skipped.equals(b.skipped) &&
                included.equals(b.included);
    }

    @Override public int hashCode() {
        // Hashes the same fields `equals` compares, keeping the two consistent.
        return Objects.hash(units, name, stock, parts, cuts, skipped, included);
    }

    @Override public String toString() {
        // A short form for logs: stock, skipped and included are left out.
        return "CutList(" + name + ", " + parts + ", " + cuts + ")";
    }
}
