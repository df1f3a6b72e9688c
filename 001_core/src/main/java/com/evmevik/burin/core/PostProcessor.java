/*
 * Turns generated toolpaths into G-code program text for three dialects: Next Wave .tap, modal
 * GRBL and GRBL laser. renderMarked picks the dialect's renderer, and each renderer builds a list
 * of lines: header comments first, then each toolpath's moves, then a tool-change or park sequence
 * and the end code. Every toolpath's moves pass through steps(), which may fit runs of moves into
 * G2/G3 arcs; roundedCentre checks each arc against the coordinates as they will print. All
 * positions are shifted by the job's origin offset and Z offset and formatted in the output units,
 * and the lines are joined with CRLF. Instances are plain mutable settings, with copy() and the
 * with() methods returning altered copies.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.curves.ArcOffset;
import com.evmevik.burin.core.curves.CurveFitter;
import com.evmevik.burin.core.curves.PathSegment;
import com.evmevik.burin.core.extensions.PostProcessorRegistry;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.MachineKind;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class PostProcessor {
    public enum Dialect {
        grbl, nextWave, grblLaser;
        /**
         * The raw value is simply the constant's name, so "grbl", "nextWave" and "grblLaser" are
         * the accepted strings.
         */
        public final String rawValue = name();
        public static Dialect fromRawValue(String raw) {
            // The match is exact and case-sensitive, so "GRBL" yields null, and so does a null
            // argument, because equals(null) is false.
            for (Dialect d : values()) if (d.rawValue.equals(raw)) return d;
            return null;
        }
    }

    /**
     * Renderers read only the spec's name, kind and parameters, and the result's tool and moves.
     */
    public record Entry(ToolpathSpec spec, ToolpathResult result) {}

    /**
     * All settings are public and mutable, and equals/hashCode cover every one of them, so
     * changing a field after a processor is used as a map key or compared changes its identity.
     */
    public String id, name, fileExtension;
    public Units units;
    public boolean includeComments, spindleCodes;
    /**
     * spindleDelay is in seconds, since it prints as a G04 P dwell. arcTolerance is in millimetres
     * like all internal geometry, and any value that is not above zero (including NaN) turns arc
     * fitting off.
     */
    public double spindleDelay, arcTolerance;
    public String programEnd;
    /**
     * Chooses the renderer in renderMarked and decides the comment bracket style.
     */
    public Dialect dialect;
    /**
     * Only read by the laser renderer, which falls back to a generic machine when this is null.
     */
    public LaserMachine laser;

    public PostProcessor(String id, String name, String fileExtension, Units units, boolean includeComments,
                         boolean spindleCodes, double spindleDelay, String programEnd, Dialect dialect,
                         double arcTolerance) {
        // Values are stored exactly as given; only with(boolean, double) clamps the delay.
        this.id = id; this.name = name; this.fileExtension = fileExtension; this.units = units;
        this.includeComments = includeComments; this.spindleCodes = spindleCodes; this.spindleDelay = spindleDelay;
        this.programEnd = programEnd; this.dialect = dialect; this.arcTolerance = arcTolerance;
    }
    public PostProcessor(String id, String name, String fileExtension, Units units, boolean includeComments,
                         boolean spindleCodes, String programEnd) {
        // Defaults to the GRBL dialect with a tolerance of 0, so processors built this way emit
        // only straight moves.
        this(id, name, fileExtension, units, includeComments, spindleCodes, defaultSpindleDelay, programEnd, Dialect.grbl, 0);
    }

    public PostProcessor copy() {
        // Goes through the full constructor, so every field except laser is carried across
        // directly.
        PostProcessor p = new PostProcessor(id, name, fileExtension, units, includeComments, spindleCodes, spindleDelay, programEnd, dialect, arcTolerance);
        // The laser settings are duplicated through the machine's own copy(), so the new processor
        // does not share that object.
        p.laser = laser == null ? null : laser.copy();
        return p;
    }

    public MachineKind machine() {
        // Only the laser dialect counts as a laser machine; both Next Wave and GRBL map to router.
        return dialect == Dialect.grblLaser ? MachineKind.laser : MachineKind.router;
    }

    public static PostProcessor laser(LaserMachine machine) {
        PostProcessor p = new PostProcessor(
                "laser:" + machine.id.toString().toUpperCase(Locale.ROOT), machine.name + " (GRBL laser) .nc", "nc",
                Units.millimeters, true, false, 0, "M2", Dialect.grblLaser, 0.02);
        // The machine is copied so later edits to the caller's machine do not alter this
        // processor.
        p.laser = machine.copy();
        return p;
    }

    public static final double defaultSpindleDelay = 5.0;

    /**
     * The four presets differ in dialect, units and end code. All of them use a 0.02 mm arc
     * tolerance, so arc fitting is on.
     */
    public static final PostProcessor sharkInch = new PostProcessor("shark-inch", "Next Wave Shark (inch) .tap", "tap", Units.inches, true, true, defaultSpindleDelay, "M02", Dialect.nextWave, 0.02);
    public static final PostProcessor sharkMM = new PostProcessor("shark-mm", "Next Wave Shark (mm) .tap", "tap", Units.millimeters, true, true, defaultSpindleDelay, "M02", Dialect.nextWave, 0.02);
    public static final PostProcessor grblInch = new PostProcessor("grbl-inch", "GRBL (inch) .nc", "nc", Units.inches, true, true, defaultSpindleDelay, "M30", Dialect.grbl, 0.02);
    public static final PostProcessor grblMM = new PostProcessor("grbl-mm", "GRBL (mm) .nc", "nc", Units.millimeters, true, true, defaultSpindleDelay, "M30", Dialect.grbl, 0.02);

    public PostProcessor with(boolean spindleCodes, double spindleDelay) {
        // A negative delay is clamped to 0, which also suppresses the dwell line in every
        // renderer.
        PostProcessor p = copy(); p.spindleCodes = spindleCodes; p.spindleDelay = Math.max(0, spindleDelay); return p;
    }
    /// Arc output is available in every dialect.
    public PostProcessor with(boolean arcs) {
        // 0.02 mm matches the presets; false sets 0, which makes steps() pass every move through
        // unchanged.
        PostProcessor p = copy(); p.arcTolerance = arcs ? 0.02 : 0; return p;
    }
    /**
     * steps() checks this together with arcTolerance; as written it never blocks fitting.
     */
    public boolean supportsArcs() { return true; }

    /** The generator signature for comment headers: this build's identity. */
    public static String generator() { return BuildInfo.current().nameAndDisplay(); }

    /**
     * An immutable list of the shared preset instances, while all() asks the registry, which may
     * hold more.
     */
    public static final List<PostProcessor> builtins = List.of(sharkInch, sharkMM, grblInch, grblMM);
    public static List<PostProcessor> all() { return PostProcessorRegistry.shared.all(); }

    /// Coordinate decimals: 4 in inches, 3 in millimetres.
    private int decimals() { return units == Units.inches ? 4 : 3; }

    /// Fixed-point formatting.
    static String fixed(double v, int decimals) { return CFormat.fixed(v, decimals); }

    /// `%g`-style formatting.
    static String formatG(double v) { return CFormat.g(v); }

    /// Every coordinate is rounded to its output decimals, without a negative zero.
    private String num(double mm) { var s = fixed(units.fromMM(mm), decimals()); return s.startsWith("-") && Double.parseDouble(s) == 0 ? s.substring(1) : s; }
    /**
     * The rate is converted with units.fromMM and printed with one decimal. The value is per
     * minute in output units, so it is inches per minute for inch programs.
     */
    private String feed(double mmPerMin) { return fixed(units.fromMM(mmPerMin), 1); }

    // ---- arc fitting ------------------------------------------------------------------------

    /// One emitted step: a straight move, or an arc (G2/G3) with XY centre offsets.
    private sealed interface Step permits MoveStep, ArcStep {}
    /**
     * A straight move emitted exactly as the planner produced it, dwell included.
     */
    private record MoveStep(Move move) implements Step {}
    /**
     * The move supplies the end point, kind, power, feed scale and any dwell; ij is the centre
     * minus the printed start, in mm, and clockwise selects G2.
     */
    private record ArcStep(Move move, Vec2 ij, boolean clockwise) implements Step {}

    /// Same feed/power state — the condition under which two moves may share one emitted command.
    private static boolean samePower(Float a, Float b) { return a == null ? b == null : b != null && a.floatValue() == b.floatValue(); }

    /// The two halves of a piece; used for pieces that sweep more than 180°.
    private static List<ArcOffset.Piece> halves(ArcOffset.Piece p) {
        // Splits at parameter 0.5, handing the original start and end points to the outer halves
        // so the pair still joins its neighbours exactly.
        var l = new java.util.ArrayList<ArcOffset.Piece>(2);
        l.add(p.sub(0, 0.5, p.a, null));
        l.add(p.sub(0.5, 1, null, p.b));
        return l;
    }

    /// A planner run: 3+ consecutive same-kind moves with the same power and feed scale are fitted to arcs and
    /// curves within [`arcTolerance`]; flat runs keep whichever of the curve or pure-arc form has fewer steps.
    /// Rapids, dwells, and moves without XY travel stay single moves.
    private List<Step> steps(List<Move> moves, Vec3 start, Vec2 o) {
        // Works through the list in one pass, carrying prev as the current tool position. Each
        // iteration emits one passthrough move or one whole run, then jumps i to the run's end.
        var out = new ArrayList<Step>(moves.size());
        // With fitting off, the output is one MoveStep per move, in the same order.
        if (!(arcTolerance > 0) || !supportsArcs()) { for (var m : moves) out.add(new MoveStep(m)); return out; }

        Vec3 prev = start;
        for (int i = 0; i < moves.size(); ) {
            var m = moves.get(i); var s = prev;
            // prev is null for the first toolpath of a program, so its first cutting move always
            // stays a plain move. Pure Z moves, whose XY travel is 1e-9 mm or less, also stay
            // plain.
            if (m.kind() == MoveKind.rapid || m.dwell() != null || s == null || !(m.to().xy().distance(s.xy()) > 1e-9)) {
                out.add(new MoveStep(m)); prev = m.to(); i++; continue;
            }
            int j = i + 1;
            // samePower compares boxed values: two nulls match, a null never matches a number, and
            // two numbers match by float value. A move with a dwell, or with no XY travel from the
            // move before it, ends the run.
            while (j < moves.size() && moves.get(j).kind() == m.kind() && samePower(moves.get(j).power(), m.power())
                    && samePower(moves.get(j).feedScale(), m.feedScale()) && moves.get(j).dwell() == null
                    && moves.get(j).to().xy().distance(moves.get(j - 1).to().xy()) > 1e-9) j++;
            var run = new ArrayList<>(moves.subList(i, j));
            // Two moves cannot be fitted usefully, so runs shorter than three stay as plain moves.
            if (run.size() < 3) { for (var r : run) out.add(new MoveStep(r)); }
            else {
                boolean flat = true;
                // Flatness is an exact Z comparison with the run's start, so even a tiny Z change
                // sends the run down the fitted-only branch.
                for (var r : run) if (r.to().z() != s.z()) { flat = false; break; }
                if (flat) { // keep whichever representation has fewer steps; the curve wins ties
                    // Both forms are computed in full just to compare their step counts; with a
                    // tie, the curve form is used.
                    var curves = fitted(run, s, o); var arcs = arcsOnly(run, s, o);
                    out.addAll(curves.size() <= arcs.size() ? curves : arcs);
                } else out.addAll(fitted(run, s, o));
            }
            // The next run starts from the last target of this run, which the emitted steps also
            // end on.
            prev = moves.get(j - 1).to(); i = j;
        }
        return out;
    }

    /** Arc-only representation of a run: fitted arcs, with the original moves wherever an arc can't be rendered. */
    private List<Step> arcsOnly(List<Move> run, Vec3 start, Vec2 o) {
        // Point k is the end of move k-1, with the start at index 0, so a segment ending at index
        // e replaces moves from+1 through e.
        var pts = new java.util.ArrayList<Vec2>(run.size() + 1); pts.add(start.xy());
        for (var m : run) pts.add(m.to().xy());
        var out = new java.util.ArrayList<Step>(); int from = 0;
        for (var seg : ArcFitter.fit(pts, arcTolerance)) {
            Vec2 ij = null;
            if (seg instanceof ArcFitter.Segment.Arc a) {
                // The arc step reuses the segment's last original move, so its kind, power, feed
                // scale and target Z carry over unchanged.
                ij = roundedCentre(pts.get(from), pts.get(a.end()), a.center(), o);
                if (ij != null) out.add(new ArcStep(run.get(a.end() - 1), ij, a.clockwise()));
            }
            // Reached for straight segments and for arcs that roundedCentre rejected; either way
            // the segment's original moves are emitted.
            if (ij == null) for (int k = from + 1; k <= seg.end(); k++) out.add(new MoveStep(run.get(k - 1)));
            from = seg.end();
        }
        return out;
    }

    /// Curve-fits a run and turns each fitted segment into lines and arcs (cubics via biarcs), spreading Z along
    /// the path length. A segment whose Z doesn't vary evenly, or whose arcs can't be rendered, keeps its
    /// original moves.
    private List<Step> fitted(List<Move> run, Vec3 start, Vec2 o) {
        // Works like arcsOnly but also tracks Z, so it can handle runs that ramp in depth.
        var pts = new java.util.ArrayList<Vec3>(run.size() + 1); pts.add(start);
        for (var m : run) pts.add(m.to());
        var xy = new java.util.ArrayList<Vec2>(pts.size());
        for (var p : pts) xy.add(p.xy());
        // arc-length parameterization of the run for the Z redistribution below
        var along = new double[xy.size()];
        // Cumulative XY path length. For example, the points (0,0), (3,4) and (3,10) give 0, 5 and
        // 11.
        for (int k = 1; k < xy.size(); k++) along[k] = along[k - 1] + xy.get(k).distance(xy.get(k - 1));
        // Moves built from fitted pieces take the first move's kind, power and feed scale; the run
        // guarantees that every move shares them.
        var kind = run.get(0).kind(); var power = run.get(0).power(); var scale = run.get(0).feedScale();
        var out = new java.util.ArrayList<Step>(); int from = 0;
        // The tolerance is split into 0.6 for the curve fit here and 0.4 for the biarc step below,
        // so the two errors together stay within arcTolerance.
        for (var fit : CurveFitter.fitOpen(xy, 0.6 * arcTolerance)) {
            var seg = fit.segment(); int end = fit.end();
            var original = new java.util.ArrayList<Step>();
            // This is the fallback emitted when the segment can't be replaced.
            for (int k = from + 1; k <= end; k++) original.add(new MoveStep(run.get(k - 1)));
            // only segments whose Z changes linearly along the path may be replaced; the rest keep their moves
            double z0 = pts.get(from).z(), z1 = pts.get(end).z();
            double span = along[end] - along[from]; boolean even = true;
            for (int k = from; k <= end; k++) {
                // Checks each point against linear interpolation by path length. For example, with
                // z0 = 0, z1 = -1 and along = 0, 5, 11, the middle point must lie within 0.001 mm
                // of -5/11, about -0.4545. A zero span makes every expected value z0.
                double expect = z0 + (z1 - z0) * (span > 0 ? (along[k] - along[from]) / span : 0);
                if (!(Math.abs(pts.get(k).z() - expect) <= 0.001)) { even = false; break; }
            }
            if (!even) { out.addAll(original); from = end; continue; }
            // A fitted line becomes a single move to the segment's last original target, dropping
            // the intermediate points.
            if (seg instanceof PathSegment.Line) { out.add(new MoveStep(run.get(end - 1))); from = end; continue; }
            var pieces = new java.util.ArrayList<ArcOffset.Piece>();
            if (seg instanceof PathSegment.Arc ca) {
                var p = ArcOffset.Piece.from(xy.get(from), ca.to(), ca.bulge());
                // A piece sweeping beyond the half-turn threshold is split in two, so that no
                // single G2/G3 covers more than half a circle.
                if (Math.abs(p.sweep) > 3.141592654589793) pieces.addAll(halves(p)); else pieces.add(p);
            } else {
                var c = (PathSegment.Cubic) seg;
                // the biarc pieces get 0.4 of the arc tolerance
                for (var p : ArcOffset.biarcs(xy.get(from), c.c1(), c.c2(), c.to(), 0.4 * arcTolerance))
                    if (p.isArc() && Math.abs(p.sweep) > 3.141592654589793) pieces.addAll(halves(p)); else pieces.add(p);
            }
            // The fitter returned nothing for this cubic, so the original moves stand.
            if (pieces.isEmpty()) { out.addAll(original); from = end; continue; }
            // Snaps the last piece exactly onto the segment's end point, so fitting error cannot
            // accumulate into the next segment.
            pieces.get(pieces.size() - 1).b = xy.get(end); // end exactly on the run's point
            double total = 0; for (var p : pieces) total += p.length();
            double done = 0; var steps = new java.util.ArrayList<Step>();
            for (var p : pieces) {
                done += p.length();
                // Z is spread by cumulative piece length. For example, with pieces of lengths 2
                // and 6 between Z 0 and -0.8, the ends get -0.2 and -0.8. A zero total puts z1 on
                // each piece.
                double z = z0 + (z1 - z0) * (total > 0 ? done / total : 1);
                var target = new Move(kind, new Vec3(p.b, z), power, scale, null);
                if (!p.isArc()) { steps.add(new MoveStep(target)); continue; }
                var ij = roundedCentre(p.a, p.b, p.c, o);
                // One piece that cannot be rendered discards the whole segment's pieces, so a
                // segment is never half arcs and half original moves.
                if (ij == null) { steps.clear(); break; } // unrenderable piece: keep the original run
                // A negative sweep is taken as clockwise, giving G2.
                steps.add(new ArcStep(target, ij, p.sweep < 0));
            }
            out.addAll(steps.isEmpty() ? original : steps); from = end;
        }
        return out;
    }

    /** I/J centre offsets for an arc from a to b about c, taken from the coordinates as they will print.
     *  Null when the rounded chord is empty or the rounded centre isn't equidistant from both ends; the
     *  caller then emits plain moves. */
    private Vec2 roundedCentre(Vec2 a, Vec2 b, Vec2 c, Vec2 o) {
        // Start and end are re-expressed as the printed, origin-relative values converted back to
        // mm, so the check uses what the controller will actually read.
        var s = new Vec2(q(a.x() - o.x()), q(a.y() - o.y()));
        var e = new Vec2(q(b.x() - o.x()), q(b.y() - o.y()));
        if (s.equals(e)) return null; // machine G2/G3 read a zero-length chord as a full circle
        // The centre is rounded too, then taken relative to the rounded start, which is what I/J
        // mean in incremental arc mode.
        var ij = new Vec2(q(c.x() - o.x() - s.x()), q(c.y() - o.y() - s.y()));
        var r = ij.length();
        // Accepts only when the radius measured from the start matches the radius measured from
        // the end within max(0.002, 0.0005 × r) mm. For example, r = 10 allows 0.005 mm and r = 2
        // allows 0.002 mm.
        return Math.abs(r - e.minus(s.plus(ij)).length()) <= Math.max(0.002, 0.0005 * r) ? ij : null;
    }

    /** The axis quantum: what this coordinate prints as, expressed back in mm. */
    private double q(double mm) {
        // num converts mm to output units, fixes 4 decimals in inches or 3 in mm, and drops the
        // minus sign from text that parses as zero. Parsing that text back therefore gives the
        // exact printed value.
        double v; try { v = Double.parseDouble(num(mm)); } catch (NumberFormatException e) { v = 0; }
        return units.toMM(v);
    }

    /// Dialect-correct comment: null when comments are off, and brackets in place of parentheses inside the
    /// text, since a parenthesis would end the comment.
    private String comment(String text) {
        // Returns null when comments are off; every caller passes the result through add(), which
        // skips nulls, so those header lines simply vanish.
        if (!includeComments) return null;
        var open = dialect == Dialect.nextWave ? "{" : "[";
        var close = dialect == Dialect.nextWave ? "}" : "]";
        // For example, "Pocket (2)" becomes "(Pocket [2])" in GRBL and "(Pocket {2})" in Next
        // Wave. The degree sign becomes " deg", and curly quotes become straight quotes.
        var clean = text.replace("(", open).replace(")", close)
                .replace("°", " deg").replace("×", "x").replace("“", "\"").replace("”", "\"");
        // Fold accented Latin to ASCII, then drop anything else outside the printable G-code range.
        clean = Normalizer.normalize(clean, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        // NFD splits an accented letter into a base letter and a combining mark, the marks are
        // removed, and NFC recomposes what is left, so "é" becomes "e".
        clean = Normalizer.normalize(clean, Normalizer.Form.NFC);
        var sb = new StringBuilder(clean.length());
        // Only code points 0x20 to 0x7E survive, so tabs, newlines and any remaining non-ASCII
        // characters are dropped.
        clean.codePoints().filter(c -> c >= 0x20 && c < 0x7F).forEach(sb::appendCodePoint);
        return "(" + sb + ")";
    }

    /// Renders the program; the marked form also records the line index where each toolpath starts.
    public String render(JobSetup job, List<Entry> toolpaths, ToolChange toolChange) { return renderMarked(job, toolpaths, toolChange, null).text(); }
    /**
     * clearedFloor is in mm and only appears in the header when Z zero is the material top.
     */
    public String render(JobSetup job, List<Entry> toolpaths, ToolChange toolChange, Double clearedFloor) { return renderMarked(job, toolpaths, toolChange, clearedFloor).text(); }
    public record Marked(String text, List<Integer> toolpathLines) {}
    public Marked renderMarked(JobSetup job, List<Entry> toolpaths, ToolChange toolChange) { return renderMarked(job, toolpaths, toolChange, null); }
    /**
     * marks is filled by the chosen renderer with one entry per toolpath, in input order.
     */
    public Marked renderMarked(JobSetup job, List<Entry> toolpaths, ToolChange toolChange, Double clearedFloor) {
        var marks = new ArrayList<Integer>();
        // The switch covers all three dialects, so each processor has exactly one rendering path.
        var text = switch (dialect) {
            case nextWave -> renderNextWave(job, toolpaths, toolChange, clearedFloor, marks);
            case grblLaser -> renderLaser(job, toolpaths, marks);
            case grbl -> renderGRBL(job, toolpaths, toolChange, clearedFloor, marks);
        };
        return new Marked(text, marks);
    }

    /// The cleared-floor note for the program header. Null unless a floor is given and Z zero is the
    /// material top.
    private String floorHeader(JobSetup job, Double clearedFloor) {
        // The floor is printed as a positive depth below the top, in output units.
        if (clearedFloor == null || job.zOrigin != ZOrigin.materialTop) return null;
        return comment("Z zero: material top. After the bit change, touch off on the cleared floor: it is "
                + num(clearedFloor) + " " + units.abbreviation() + " below the top");
    }

    /// The in-program bit-change note: the next tool, and — for a known floor — which face to zero on.
    private String changeComment(ToolChange change, JobSetup job) {
        // This wording is used in both the router dialects.
        var text = "Bit change: park for the " + change.nextTool();
        // The floor sentence is added only when a floor is known and Z zero is the material top;
        // otherwise only the next tool is named.
        if (change.floor() != null && job.zOrigin == ZOrigin.materialTop)
            text += ". Zero it on the cleared floor: it is " + num(change.floor()) + " "
                    + units.abbreviation() + " below the material top";
        return comment(text);
    }

    /// Render without a tool change.
    public Marked renderMarked(JobSetup job, List<Entry> toolpaths) { return renderMarked(job, toolpaths, null); }
    public String render(JobSetup job, List<Entry> toolpaths) { return render(job, toolpaths, null); }

    /** The spindle spin-up `G04 P` in seconds, rounded to tenths. */
    private String dwell() { return "G04 P" + formatG(CFormat.rounded(spindleDelay * 10.0) / 10.0); }

    /** A `G04 P` line for a baked dwell given in milliseconds. */
    private String dwellLine(double ms) {
        // Milliseconds become seconds with three decimals; for example, 250 ms prints as "G4
        // P0.250", or as "G04 P0.250" for Next Wave.
        return (dialect == Dialect.nextWave ? "G04 P" : "G4 P") + fixed(ms / 1000, 3);
    }

    /**
     * Lets renderers pass optional lines, such as a disabled comment or a missing floor note,
     * without checking for null.
     */
    private static void add(List<String> lines, String s) { if (s != null) lines.add(s); }

    private static String names(List<Entry> toolpaths) {
        var sb = new StringBuilder();
        for (int i = 0; i < toolpaths.size(); i++) { if (i > 0) sb.append(", "); sb.append(toolpaths.get(i).spec().name); }
        return sb.toString();
    }

    /**
     * Every line ends in CRLF, the last included.
     */
    private static String joined(List<String> lines) { return String.join("\r\n", lines) + "\r\n"; }

    // ---- Next Wave dialect (Shark .tap) -----------------------------------------------------

    private String renderNextWave(JobSetup job, List<Entry> toolpaths, ToolChange toolChange, Double clearedFloor, List<Integer> marks) {
        // Header values come from the first toolpath's tool, and an empty toolpath list still
        // yields a valid header and park sequence.
        var L = new ArrayList<String>();
        var tool = toolpaths.isEmpty() ? null : toolpaths.get(0).result().tool;
        var o = job.originOffset();
        double zOff = job.zOffset();
        // Home and safe Z share one height: safe Z moved by the job's Z offset.
        double home = job.safeZ + zOff;
        java.util.function.DoubleFunction<String> f = r -> "F" + feed(r);
        // Every motion line prints all three axes, because this dialect does not rely on modal
        // axis words.
        java.util.function.Function<Vec3, String> xyz = p -> "X" + num(p.x() - o.x()) + " Y" + num(p.y() - o.y()) + " Z" + num(p.z() + zOff);

        add(L, comment(" " + job.name + " ")); // Next Wave sandwiches the title with spaces
        add(L, comment(" for Next Wave Automation - generated by " + generator() + " "));
        add(L, comment(" Material Size")); add(L, comment(" X= " + num(job.width) + ", Y= " + num(job.height) + ", Z= " + num(job.thickness)));
        add(L, comment(" Z Origin for Material  = " + (job.zOrigin == ZOrigin.materialTop ? "Material Surface" : "Machine Bed")));
        add(L, floorHeader(job, clearedFloor));
        add(L, comment(" XY Origin for Material = " + job.xyOrigin.label()));
        add(L, comment(" Home Position")); add(L, comment("  X = " + num(0) + " Y = " + num(0) + " Z = " + num(home)));
        add(L, comment(" Safe Z = " + num(home)));
        add(L, comment("Toolpaths used in this file:")); add(L, comment(names(toolpaths)));
        add(L, comment("Tool used in this file: ")); if (tool != null) add(L, comment(tool.name));
        if (!spindleCodes) add(L, comment("Turn the router on before starting"));
        // The first toolpath's banner sits in the header; later banners are written inside the
        // loop.
        if (!toolpaths.isEmpty()) { add(L, comment("|---------------------------------------")); add(L, comment("| Toolpath:- '" + toolpaths.get(0).spec().name + "'")); add(L, comment("|---------------------------------------")); }

        L.add("G90"); L.add(units == Units.inches ? "G20" : "G21"); if (tool != null) L.add(f.apply(tool.feedRate));
        // The spin-up dwell is the spindle delay rounded to tenths, for example 2.44 s scaled to
        // 24.4, rounded to 24 and printed as 2.4. The spindle starts only with spindle codes on
        // and a tool known.
        if (spindleCodes && tool != null) { L.add("G0 Z" + num(home)); L.add("S" + tool.spindleRPM); L.add("M3"); if (spindleDelay > 0) L.add(dwell()); }

        Vec3 last = null;
        for (int i = 0; i < toolpaths.size(); i++) {
            var item = toolpaths.get(i); var t = item.result().tool;
            if (i > 0) {
                add(L, comment("|---------------------------------------")); add(L, comment("| Toolpath:- '" + item.spec().name + "'")); add(L, comment("|---------------------------------------"));
                // Later toolpaths set their own speed and wait again, but M3 is not repeated.
                if (spindleCodes) { L.add("S" + t.spindleRPM); if (spindleDelay > 0) L.add(dwell()); }
            }
            // The mark is the zero-based index of the toolpath's first line, taken before anything
            // of it is added.
            marks.add(L.size()); // the toolpath's first emitted line
            Move previous = null; var moves = item.result().moves;
            // last carries the previous toolpath's end, so arc fitting can begin at the first move
            // of every toolpath after the first.
            for (var step : steps(moves, last, o)) {
                if (step instanceof ArcStep a) {
                    var m = a.move();
                    // feed words follow the same rules as for straight moves
                    switch (m.kind()) {
                        case plunge -> L.add(f.apply(t.plungeRate));
                        // F is re-emitted only when the feed state changes; after an arc the check
                        // sees the arc's move as the previous one.
                        case feed -> { if (previous == null || previous.kind() != MoveKind.feed || !samePower(previous.feedScale(), m.feedScale())) L.add(f.apply(m.rate(t))); }
                        default -> L.add(f.apply(t.feedRate));
                    }
                    L.add((a.clockwise() ? "G02 " : "G03 ") + xyz.apply(m.to()) + " I" + num(a.ij().x()) + " J" + num(a.ij().y()));
                    if (m.dwell() != null) L.add(dwellLine(m.dwell()));
                    previous = m; continue;
                }
                var m = ((MoveStep) step).move();
                switch (m.kind()) {
                    // Each rapid is preceded by the tool's feed rate, so F is always reset before
                    // the G00.
                    case rapid -> { L.add(f.apply(t.feedRate)); L.add("G00 " + xyz.apply(m.to())); }
                    case plunge -> { L.add(f.apply(t.plungeRate)); L.add("G1 " + xyz.apply(m.to())); }
                    case feed -> {
                        // emit F only when the feed state changes
                        if (previous == null || previous.kind() != MoveKind.feed || !samePower(previous.feedScale(), m.feedScale()))
                            L.add(f.apply(m.rate(t)));
                        L.add("G01 " + xyz.apply(m.to()));
                    }
                }
                if (m.dwell() != null) L.add(dwellLine(m.dwell()));
                previous = m;
            }
            // An empty toolpath leaves last unchanged, so the next toolpath continues from the
            // earlier end point.
            if (!moves.isEmpty()) last = moves.get(moves.size() - 1).to();
        }
        if (toolChange != null) {
            // The machine first rises to whichever is higher, home or the change position's Z,
            // before travelling in XY.
            var p = toolChange.position(); double z = p.z() + zOff; double safe = Math.max(home, z);
            L.add("G00 Z" + num(safe)); add(L, changeComment(toolChange, job)); L.add("G00 X" + num(p.x() - o.x()) + " Y" + num(p.y() - o.y()));
            // The comparison is on printed text, so a descent that would print the same value is
            // skipped.
            if (!num(z).equals(num(safe))) L.add("G00 Z" + num(z)); // re-emit only if it moves
        } else { L.add("G00 Z" + num(home)); L.add("G00 X" + num(0) + " Y" + num(0)); }
        // A null end code ends the program without any end line.
        if (programEnd != null) L.add(programEnd);
        return joined(L);
    }

    // ---- GRBL dialect -----------------------------------------------------------------------

    private String renderGRBL(JobSetup job, List<Entry> toolpaths, ToolChange toolChange, Double clearedFloor, List<Integer> marks) {
        // Unlike Next Wave, F is not set in the header; the first cutting move carries it.
        var L = new ArrayList<String>();
        var tool = toolpaths.isEmpty() ? null : toolpaths.get(0).result().tool;
        var o = job.originOffset();
        double zOff = job.zOffset();

        add(L, comment(job.name + " - generated by " + generator()));
        add(L, comment("Material: " + num(job.width) + " x " + num(job.height) + " x " + num(job.thickness) + " " + units.abbreviation()));
        add(L, comment("XY zero: " + job.xyOrigin.label() + ", Z zero: " + job.zOrigin.label()));
        add(L, floorHeader(job, clearedFloor));
        if (tool != null) add(L, comment("Tool: " + tool.name));
        add(L, comment("Toolpaths: " + names(toolpaths)));
        if (spindleCodes) {
            if (tool != null) add(L, comment("Spindle starts at " + tool.spindleRPM + " rpm" + (spindleDelay > 0 ? " and waits " + formatG(spindleDelay) + " s before cutting" : "")));
        } else add(L, comment("Turn the router on before starting"));

        L.add("G90"); L.add(units == Units.inches ? "G20" : "G21");
        double safe = job.safeZ + zOff;
        L.add("G0 Z" + num(safe));
        // The same tenth-rounded seconds as dwell(), but with the G4 spelling this dialect uses.
        if (spindleCodes && tool != null) { L.add("M3 S" + tool.spindleRPM); if (spindleDelay > 0) L.add("G4 P" + formatG(CFormat.rounded(spindleDelay * 10.0) / 10.0)); }

        // GRBL is modal: straight moves repeat only the axis words that change, and F is emitted only when
        // the feed changes.
        var curX = ""; var curY = ""; var curZ = num(safe); String lastFeed = "";
        // curX and curY start empty, so the first move prints both axes. curZ starts at the
        // printed safe height just emitted, so an initial move at that height omits Z.
        Vec3 last = null;
        for (var entry : toolpaths) {
            var result = entry.result(); var t = result.tool;
            marks.add(L.size());
            for (var step : steps(result.moves, last, o)) {
                var words = new java.util.ArrayList<String>(); Move m; String x, y, z;
                if (step instanceof MoveStep ms) {
                    m = ms.move(); x = num(m.to().x() - o.x()); y = num(m.to().y() - o.y()); z = num(m.to().z() + zOff);
                    words.add(m.kind() == MoveKind.rapid ? "G0" : "G1");
                    // The check runs before the words are added, because adding a word updates the
                    // current value.
                    boolean moved = !x.equals(curX) || !y.equals(curY) || !z.equals(curZ);
                    if (!x.equals(curX)) { words.add("X" + x); curX = x; }
                    if (!y.equals(curY)) { words.add("Y" + y); curY = y; }
                    if (!z.equals(curZ)) { words.add("Z" + z); curZ = z; }
                    if (!moved) { // axis already there: emit the dwell alone, not a bare motion word
                        if (m.dwell() != null) L.add(dwellLine(m.dwell()));
                        continue;
                    }
                } else {
                    var a = (ArcStep) step; m = a.move();
                    x = num(m.to().x() - o.x()); y = num(m.to().y() - o.y()); z = num(m.to().z() + zOff);
                    words.add(a.clockwise() ? "G2" : "G3");
                    // Arcs always print X and Y, since an arc word needs its end point even if one
                    // axis is unchanged.
                    words.add("X" + x); words.add("Y" + y);
                    if (!z.equals(curZ)) { words.add("Z" + z); curZ = z; }
                    words.add("I" + num(a.ij().x())); words.add("J" + num(a.ij().y()));
                    curX = x; curY = y;
                }
                // The feed is tracked by printed text across all toolpaths, so a new toolpath
                // re-emits F only if its rate prints differently.
                if (m.kind() != MoveKind.rapid) { var fd = feed(m.rate(t)); if (!fd.equals(lastFeed)) { words.add("F" + fd); lastFeed = fd; } }
                L.add(String.join(" ", words));
                if (m.dwell() != null) L.add(dwellLine(m.dwell()));
            }
            if (!result.moves.isEmpty()) last = result.moves.get(result.moves.size() - 1).to();
        }

        if (toolChange != null) {
            var p = toolChange.position(); double z = p.z() + zOff; double safeZ = Math.max(safe, z);
            // The rise is skipped when Z already prints at the target height.
            if (!curZ.equals(num(safeZ))) L.add("G0 Z" + num(safeZ));
            // The spindle stops before the change comment and the XY travel.
            if (spindleCodes) L.add("M5"); // spindle off for the bit change
            add(L, changeComment(toolChange, job)); L.add("G0 X" + num(p.x() - o.x()) + " Y" + num(p.y() - o.y()));
            if (!num(z).equals(num(safeZ))) L.add("G0 Z" + num(z));
        } else {
            // Without a tool change, the program parks at safe Z and the XY origin, then stops the
            // spindle.
            if (!curZ.equals(num(safe))) L.add("G0 Z" + num(safe));
            L.add("G0 X" + num(0) + " Y" + num(0));
            if (spindleCodes) L.add("M5"); // explicit spindle stop
        }
        if (programEnd != null) L.add(programEnd);
        return joined(L);
    }

    // ---- grblLaser dialect ------------------------------------------------------------------

    private String renderLaser(JobSetup job, List<Entry> toolpaths, List<Integer> marks) {
        // Without machine settings, a generic laser machine is used for the power scale, air
        // assist and Z axis.
        var machine = laser != null ? laser : LaserMachine.generic();
        var L = new ArrayList<String>();
        var o = job.originOffset();
        double zOff = job.zOffset();

        add(L, comment(job.name + " - generated by " + generator()));
        add(L, comment("Laser: " + machine.name + ", full power S" + machine.maxPower + ", " +
                (machine.dynamicPower ? "dynamic power M4" : "constant power M3")));
        add(L, comment("Material: " + num(job.width) + " x " + num(job.height) + " mm, XY zero: " + job.xyOrigin.label()));
        add(L, comment("Toolpaths: " + names(toolpaths)));

        L.add("G90"); L.add("G21");
        // S0 with M3 or M4 leaves the beam dark until the first cutting word sets S.
        L.add((machine.dynamicPower ? "M4" : "M3") + " S0"); // laser mode on, beam dark

        // Modal output: X/Y, F and S are emitted only when they change; air assist is switched per toolpath.
        var curX = ""; var curY = ""; var curZ = ""; var lastF = ""; var lastS = ""; var airOn = false;
        // curXY plays the same role as last in the router dialects: the start point for arc
        // fitting in the next toolpath. curZ starts empty, so the first Z is always printed on
        // machines with a Z axis.
        Vec3 curXY = null;
        for (var entry : toolpaths) {
            var spec = entry.spec(); var result = entry.result(); var t = result.tool;
            // This is the toolpath's default S word, scaled by the machine from the tool's power
            // fraction.
            var s = String.valueOf(machine.sValue(t.laserPower));
            var f = feed(t.feedRate);
            add(L, comment(spec.name + ": " + f + " mm/min, " + CFormat.roundedInt(t.laserPower * 100.0) + "% power"));

            var strategy = ToolpathRegistry.shared.strategy(spec.kind);
            var airSetting = strategy == null ? null : strategy.parameter("airAssist");
            // Air is wanted only when the machine has air assist, the toolpath's strategy declares
            // an airAssist parameter and that parameter is true. It is switched only on change,
            // with M9 as the off code.
            boolean wantAir = machine.airAssist != LaserMachine.AirAssist.none && airSetting != null && spec.parameters.bool(airSetting);
            if (wantAir != airOn) { L.add(wantAir ? machine.airAssist.onCode() : "M9"); airOn = wantAir; }

            marks.add(L.size());
            for (var step : steps(result.moves, curXY, o)) {
                var words = new java.util.ArrayList<String>();
                // Z changes: a cutting step carries its Z inline; any other step moves Z first with the beam dark
                var inlineZ = (String) null;
                if (machine.hasZAxis) {
                    var zTarget = step instanceof MoveStep mz ? mz.move().to() : ((ArcStep) step).move().to();
                    // Arcs and feed moves without a dwell count as cutting steps and carry Z
                    // inline; rapids, plunges and dwelled feeds change Z first in a separate dark
                    // G0.
                    var cutStep = step instanceof MoveStep mz2 ? (mz2.move().kind() == MoveKind.feed && mz2.move().dwell() == null) : true;
                    var zs = num(zTarget.z() + zOff);
                    if (!zs.equals(curZ)) {
                        if (cutStep) inlineZ = zs;
                        else { L.add("G0 Z" + zs + (!lastS.equals("0") ? " S0" : "")); lastS = "0"; }
                        curZ = zs;
                    }
                }
                Move m;
                if (step instanceof MoveStep ms0) {
                    m = ms0.move();
                    var x = num(m.to().x() - o.x()); var y = num(m.to().y() - o.y());
                    // baked dwell: move there dark, fire in M3 for the dwell, then return to the beam-dark idle state
                    if (m.dwell() != null && m.kind() == MoveKind.feed) {
                        if (!x.equals(curX) || !y.equals(curY)) {
                            L.add("G0 X" + x + " Y" + y + (!lastS.equals("0") ? " S0" : ""));
                            curX = x; curY = y;
                        }
                        // The move's own power, if set, overrides the toolpath default for the
                        // pulse.
                        var pulseS = m.power() != null ? String.valueOf(machine.sValue(m.power())) : s;
                        L.add("M3 S" + pulseS); L.add(dwellLine(m.dwell()));
                        L.add((machine.dynamicPower ? "M4" : "M3") + " S0"); lastS = "0"; continue;
                    }
                    // A move that changes neither the printed XY nor Z produces no line at all.
                    if (x.equals(curX) && y.equals(curY) && inlineZ == null) continue;
                    words.add(m.kind() == MoveKind.feed ? "G1" : "G0");
                    if (!x.equals(curX)) words.add("X" + x);
                    if (!y.equals(curY)) words.add("Y" + y);
                    if (inlineZ != null) words.add("Z" + inlineZ);
                    curX = x; curY = y;
                } else {
                    var a = (ArcStep) step; m = a.move();
                    var x = num(m.to().x() - o.x()); var y = num(m.to().y() - o.y());
                    words.add(a.clockwise() ? "G2" : "G3");
                    words.add("X" + x); words.add("Y" + y); words.add("I" + num(a.ij().x())); words.add("J" + num(a.ij().y()));
                    if (inlineZ != null) words.add("Z" + inlineZ);
                    curX = x; curY = y;
                }
                // a move's own power and feed scale override the toolpath's
                if (m.kind() == MoveKind.feed) {
                    var ms = m.power() != null ? String.valueOf(machine.sValue(m.power())) : s;
                    if (!ms.equals(lastS)) { words.add("S" + ms); lastS = ms; }
                    // Without a feed scale, the toolpath's plain feed rate is used.
                    var mf = m.feedScale() != null ? feed(m.rate(t)) : f;
                    if (!mf.equals(lastF)) { words.add("F" + mf); lastF = mf; }
                } else if (!lastS.equals("0")) {
                    words.add("S0"); lastS = "0"; // moving = dark
                }
                L.add(String.join(" ", words));
            }
            if (!result.moves.isEmpty()) curXY = result.moves.get(result.moves.size() - 1).to();
        }

        // Air assist is turned off before the beam-off line and the final travel to the XY origin.
        if (airOn) L.add("M9");
        L.add("M5"); // beam out before any positioning
        L.add("G0 X" + num(0) + " Y" + num(0));
        if (programEnd != null) L.add(programEnd);
        return joined(L);
    }

    // field-wise equality
    @Override public boolean equals(Object o) {
        // Compares every setting, doubles with Double.compare, so NaN equals NaN and 0.0 differs
        // from -0.0. hashCode hashes the same fields, keeping the two consistent.
        if (this == o) return true;
        if (!(o instanceof PostProcessor p)) return false;
        return includeComments == p.includeComments && spindleCodes == p.spindleCodes
                && Double.compare(spindleDelay, p.spindleDelay) == 0
                && Double.compare(arcTolerance, p.arcTolerance) == 0
                && java.util.Objects.equals(id, p.id) && java.util.Objects.equals(name, p.name)
                && java.util.Objects.equals(fileExtension, p.fileExtension) && units == p.units
                && java.util.Objects.equals(programEnd, p.programEnd) && dialect == p.dialect
                && java.util.Objects.equals(laser, p.laser);
    }
    @Override public int hashCode() {
        return java.util.Objects.hash(id, name, fileExtension, units, includeComments, spindleCodes, spindleDelay, programEnd, dialect, laser, arcTolerance);
    }
}
