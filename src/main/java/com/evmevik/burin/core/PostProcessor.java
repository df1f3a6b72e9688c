package com.evmevik.burin.core;

import com.evmevik.burin.core.curves.ArcOffset;
import com.evmevik.burin.core.curves.CurveFitter;
import com.evmevik.burin.core.curves.PathSegment;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.PostProcessorRegistry;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.machine.ControllerFamily;
import com.evmevik.burin.core.machine.GrblFlavor;
import com.evmevik.burin.core.toolpaths.LaserParameters;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * Turns a job's toolpaths into G-code for a router or laser controller.
 *
 * <p>The built-in posts are plain data ({@code builtins}); user posts made in
 * the post editor run the custom writer ({@code renderCustom}). The full list
 * of posts comes from {@link PostProcessorRegistry}. Router posts write
 * spindle codes; laser posts write {@code S} power words with {@code M3}
 * (constant power) or {@code M4} (dynamic power).
 */
public final class PostProcessor {

    /**
     * The layout renderer behind this post. {@code custom} posts are built by
     * the user in the post editor; the custom writer ({@code renderCustom})
     * produces their output.
     */
    public enum Dialect {
        /** GRBL router. */
        grbl,
        /** Next Wave router. */
        nextWave,
        /** GRBL laser, written with one of the {@link LaserLayout}s. */
        grblLaser,
        /** Next Wave laser, with the {@code $DL} fire-control notice. */
        nextWaveLaser,
        /** A user post built in the post editor; draft at {@link #custom}, rendered
         *  by the custom writer ({@code renderCustom}). */
        custom;

        public final String rawValue;

        Dialect() {
            rawValue = name();
        }

        /** The case whose {@link #rawValue} is {@code raw} (the stored form). */
        public static Dialect fromRawValue(String raw) {
            for (Dialect value : values()) {
                if (value.rawValue.equals(raw)) return value;
            }
            return null;
        }
    }

    /** One toolpath to write: its settings and its computed moves. */
    public record Entry(ToolpathSpec spec, ToolpathResult result) { }

    public String id, name, fileExtension;
    public Units units;
    public boolean includeComments;

    /** Router: emit spindle on/off (M3/M5) and a dwell after spin-up. */
    public boolean spindleCodes;
    public double spindleDelay;

    /** Closing M-code (e.g. M02, M30). */
    public String programEnd;

    /** Which renderer writes this post. `custom` runs the custom writer
     *  ({@code renderCustom}); posts made in the post editor carry a
     *  {@link CustomPost} draft in {@link #custom}. */
    public Dialect dialect;

    /** Laser machine driving this post (laser dialects only). */
    public LaserMachine laser;

    /** Tolerance (mm) for the fit that turns runs of straight moves into
     *  `G2`/`G3` arcs; `0` writes straight lines only. See {@link ArcFitter}. */
    public double arcTolerance;

    /** The user's draft when this post was built in the post editor. */
    public CustomPost custom;

    /** The controller's highest spindle RPM: S words above it are clamped
     *  when written. `null` = unset, no clamp. */
    public Integer maxRPM;

    /** Where the laser parks at the end (`null` = origin). */
    public Vec2 laserEnd;

    /** The longest line this controller accepts: comments past it are cut
     *  on output. `null` = no cap. */
    public Integer maxLineLength;

    /** Per-controller startup and power words for GRBL laser posts. */
    public LaserLayout laserLayout;

    /** A spindle S value, never negative and clamped to {@link #maxRPM} when set. */
    int spindleS(int rpm) {
        int value = Math.max(0, rpm);
        // Values are never negative. A maxRPM of 0 or less counts as unset, so 24000 stays 24000
        // unless maxRPM is positive and lower.
        return maxRPM != null && maxRPM > 0 ? Math.min(value, maxRPM) : value;
    }

    /** Default spin-up wait in seconds. */
    public static final double defaultSpindleDelay = 5.0;

    public PostProcessor(String id, String name, String fileExtension, Units units, boolean includeComments,
                         boolean spindleCodes, double spindleDelay, String programEnd, Dialect dialect,
                         double arcTolerance) {
        this.id = id;
        this.name = name;
        this.fileExtension = fileExtension;
        this.units = units;
        this.includeComments = includeComments;
        this.spindleCodes = spindleCodes;
        this.spindleDelay = spindleDelay;
        this.programEnd = programEnd;
        this.dialect = dialect;
        this.arcTolerance = arcTolerance;
    }

    public PostProcessor(String id, String name, String fileExtension, Units units, boolean includeComments,
                         boolean spindleCodes, String programEnd) {
        this(id, name, fileExtension, units, includeComments, spindleCodes, defaultSpindleDelay, programEnd,
                Dialect.grbl, 0);
    }

    public PostProcessor copy() {
        PostProcessor p = new PostProcessor(id, name, fileExtension, units, includeComments, spindleCodes,
                spindleDelay, programEnd, dialect, arcTolerance);
        p.laser = laser == null ? null : laser.copy();
        p.custom = custom == null ? null : custom.copy();
        p.maxRPM = maxRPM;
        p.laserEnd = laserEnd;
        p.maxLineLength = maxLineLength;
        p.laserLayout = laserLayout;
        return p;
    }

    /** Whether this post is a user post built in the post editor. */
    public boolean isUserPost() {
        // Requires both the custom dialect and an id starting with "custom-".
        return dialect == Dialect.custom && id != null && id.startsWith("custom-");
    }

    /** The Grbl streaming family this post's syntax belongs to, or `null` for lasers. */
    public GrblFlavor streamFamily() {
        return switch (dialect) {
            case grbl -> GrblFlavor.grbl11;
            case nextWave -> GrblFlavor.nextWave;
            // A custom post without a draft has no stream family.
            case custom -> custom != null ? custom.streamFamily() : null;
            default -> null;
        };
    }

    /** Whether this post writes bit changes, so several bits can share one
     *  file. Only custom posts whose draft asks for it. */
    public boolean writesBitChanges() {
        return dialect == Dialect.custom && custom != null && custom.writesBitChanges();
    }

    /** Whether this post writes one file for all bits by default. */
    public boolean oneFileByDefault() {
        // writesBitChanges being true guarantees custom is non-null here.
        return writesBitChanges() && custom.oneFileByDefault();
    }

    /** The posts derived from the controller profiles in {@link ControllerProfile}. */
    public static List<PostProcessor> controllerPosts() {
        return ControllerProfile.controllerPosts();
    }

    /** The profile behind this post, if catalog-derived. */
    public ControllerProfile controllerProfile() {
        return ControllerProfile.profile(id);
    }

    /** The custom-writer post for a user-built draft. */
    public static PostProcessor custom(CustomPost draft) {
        PostProcessor post = new PostProcessor(draft.postID(), draft.displayName(), draft.ext, draft.units,
                draft.comments, true, draft.spinUpMs != null ? draft.spinUpMs / 1000.0 : defaultSpindleDelay,
                draft.programEnd.isEmpty() ? null : draft.programEnd,
                Dialect.custom, draft.arcs == CustomPost.ArcMode.off ? 0 : 0.02);
        // The post keeps its own copy of the draft, so later edits to the draft do not reach it.
        post.custom = draft.copy();
        return post;
    }

    /** Whether the post's controller runs in laser mode: every dialect but
     *  the Next Wave ones. */
    public boolean laserMode() {
        // Every dialect except the two Next Wave ones counts as laser mode, including plain GRBL
        // routers.
        return dialect != Dialect.nextWave && dialect != Dialect.nextWaveLaser;
    }

    /** The S value that runs the laser at full power, or `null` for routers. */
    public Double laserFullPower() {
        if (machine() != MachineKind.laser) return null;
        // Without a configured machine, the generic one supplies the power scale.
        LaserMachine module = laser != null ? laser : LaserMachine.generic();
        return dialect == Dialect.grblLaser
                ? (laserLayout != null ? laserLayout : LaserLayout.grbl).fullPower(module)
                : (double) module.maxPower;
    }

    /** Whether this controller fires the laser on motion alone, without a
     *  laser-on code. GRBL laser layouts only. */
    public boolean laserFiresWithoutOn() {
        return dialect == Dialect.grblLaser && laserLayout != null && laserLayout.firesWithoutOn;
    }

    /** The named laser profile this post was made from, matched by the
     *  suffix of its id; `null` when none matches. */
    public LaserProfile laserProfile() {
        if (dialect != Dialect.grblLaser || laserLayout == null || id == null) return null;
        for (LaserProfile profile : LaserProfile.all) {
            // The id is matched on the ":" + profile id suffix.
            if (id.endsWith(":" + profile.id)) return profile;
        }
        return null;
    }

    /** Whether this post writes pauses in milliseconds. Only custom posts can. */
    public boolean dwellsInMilliseconds() {
        return custom != null && custom.pauseUnits() == CustomPost.DwellUnits.milliseconds;
    }

    /** The machine this post targets. */
    public MachineKind machine() {
        return dialect == Dialect.grblLaser || dialect == Dialect.nextWaveLaser
                ? MachineKind.laser : MachineKind.router;
    }

    /** A laser post for the given machine: a Next Wave laser post for Next
     *  Wave controllers, a GRBL laser post otherwise. */
    public static PostProcessor laser(LaserMachine machine) {
        // Arcs are only on for machines that take curves as arcs.
        double arcs = machine.curvesAsArcs ? 0.02 : 0;
        if (machine.controller == GrblFlavor.nextWave) {
            // The laser id uses the machine id in upper case, independent of locale.
            PostProcessor post = new PostProcessor("laser:" + machine.id.toString().toUpperCase(Locale.ROOT),
                    machine.name + " (Next Wave laser) .tap", "tap", Units.inches, true, false, 0, "M02",
                    Dialect.nextWaveLaser, arcs);
            post.laser = machine.copy();
            return post;
        }
        PostProcessor post = new PostProcessor("laser:" + machine.id.toString().toUpperCase(Locale.ROOT),
                machine.name + " (GRBL laser) .nc", "nc", Units.millimeters, true, false, 0, "M2",
                Dialect.grblLaser, arcs);
        post.laser = machine.copy();
        return post;
    }

    /** The post for a streamed laser job: the Marlin profile for Marlin
     *  machines, {@link #laser(LaserMachine)} otherwise. */
    public static PostProcessor streamedLaser(LaserMachine machine) {
        return machine.family() == ControllerFamily.marlin
                ? LaserProfile.marlin.post(machine)
                : laser(machine);
    }

    // The four built-in router posts.
    public static final PostProcessor sharkInch = new PostProcessor(
            "shark-inch", "Next Wave Shark (inch) .tap", "tap",
            Units.inches, true, true, defaultSpindleDelay, "M02", Dialect.nextWave, 0.02);
    public static final PostProcessor sharkMM = new PostProcessor(
            "shark-mm", "Next Wave Shark (mm) .tap", "tap",
            Units.millimeters, true, true, defaultSpindleDelay, "M02", Dialect.nextWave, 0.02);
    public static final PostProcessor grblInch = new PostProcessor(
            "grbl-inch", "GRBL (inch) .nc", "nc",
            Units.inches, true, true, defaultSpindleDelay, "M30", Dialect.grbl, 0.02);
    public static final PostProcessor grblMM = new PostProcessor(
            "grbl-mm", "GRBL (mm) .nc", "nc",
            Units.millimeters, true, true, defaultSpindleDelay, "M30", Dialect.grbl, 0.02);

    /** The notice line written before each burn in Next Wave laser files. */
    public static final String nextWaveLaserNotice = "$DLDanger! Laser File Detected.";

    /** Realtime controller characters, dropped from comments so a label can't
     *  act as a control command while streaming. */
    static final String realtimeCharacters = "!?~";

    /** Next Wave laser files write the notice before every burn. */
    static final boolean nextWaveNoticeEveryBurn = true;

    /** The lowest home Z (mm) for Next Wave laser files: 0.8 inches. */
    public static final double nextWaveLaserHomeZ = 20.32;

    public PostProcessor with(boolean spindleCodes, double spindleDelay) {
        PostProcessor p = copy();
        p.spindleCodes = spindleCodes;
        // A negative delay is stored as 0.
        p.spindleDelay = Math.max(0, spindleDelay);
        return p;
    }

    /** The same post with arc fitting on or off; lasers that don't take
     *  curves as arcs stay off. */
    public PostProcessor with(boolean arcFitting) {
        PostProcessor p = copy();
        // A laser that does not take curves as arcs stays at 0 even when fitting is asked for.
        p.arcTolerance = arcFitting && (laser == null || laser.curvesAsArcs) ? 0.02 : 0;
        return p;
    }

    /** Whether this post may emit G2/G3 arcs; every dialect does. */
    public boolean supportsArcs() { return true; }

    /** The Next Wave layout — router and laser dialects both. */
    private boolean isNextWaveLayout() {
        return dialect == Dialect.nextWave || dialect == Dialect.nextWaveLaser;
    }

    /** Whether this dialect writes arcs on the ZX and YZ planes (`G18`/`G19`
     *  with I/K or J/K offsets). GRBL routers only. */
    public boolean supportsPlaneArcs() {
        return dialect == Dialect.grbl;
    }

    /** The program name and version written in post headers. */
    public static String generator() {
        return BuildInfo.current().nameAndDisplay();
    }

    public static final List<PostProcessor> builtins =
            List.of(sharkInch, sharkMM, grblInch, grblMM);

    /** Every available post, from the shared registry. */
    public static List<PostProcessor> all() {
        return PostProcessorRegistry.shared.all();
    }

    private int decimals() {
        // Decimal places: a draft's own setting when present, otherwise 4 for inches and 3 for mm.
        return custom != null ? custom.decimals : units == Units.inches ? 4 : 3;
    }

    /** Fixed-point formatting. */
    static String fixed(double value, int places) {
        return CFormat.fixed(value, places);
    }

    /** The `%g` rendering of a value. */
    static String formatG(double value) {
        return CFormat.g(value);
    }

    /** A number in the post's units; negative zero is written without its sign. */
    private String num(double value) {
        String s = fixed(units.fromMM(value), decimals());
        // Rounding can yield "-0.000". The sign is dropped so that equal positions compare equal
        // as strings and files do not show -0.
        if (s.startsWith("-") && Double.parseDouble(s) == 0.0) s = s.substring(1);
        return s;
    }

    private String feed(double feedPerMinute) {
        // Feeds use one decimal place unless a draft sets its own.
        return fixed(units.fromMM(feedPerMinute), custom != null ? custom.feedDecimals : 1);
    }

    private boolean writesHelices() {
        return custom == null || custom.helices;
    }

    private sealed interface Step permits MoveStep, ArcStep, PlaneArcStep { }

    private record MoveStep(Move move) implements Step { }

    private record ArcStep(Move move, Vec2 ij, boolean clockwise) implements Step { }

    private record PlaneArcStep(Move move, ArcPlane plane, Vec2 offset, boolean clockwise) implements Step { }

    /** Whether two optional values are equal (both null or the same value). */
    private static boolean samePower(Float a, Float b) {
        // The same test also serves for feed scales.
        return a == null ? b == null : b != null && a.floatValue() == b.floatValue();
    }

    /** The line-and-arc steps writing {@code moves} becomes. With arc fitting
     *  off every move stays a move. */
    private List<Step> steps(List<Move> moves, Vec3 start, Vec2 o) {
        return steps(moves, start, o, 0.0);
    }

    /** Runs of moves sharing kind, power and feed scale, free of dwells and
     *  with no zero-length XY steps, are fitted: non-flat runs try plane arcs
     *  where the post supports them, the rest go through the XY fitters. */
    private List<Step> steps(List<Move> moves, Vec3 start, Vec2 o, double zOff) {
        List<Step> out = new ArrayList<>(moves.size());
        // A tolerance of 0 or less, or a post without arcs, keeps every move one to one.
        if (arcTolerance <= 0 || !supportsArcs()) {
            for (Move move : moves) out.add(new MoveStep(move));
            return out;
        }
        Vec3 prev = start;
        int i = 0;
        while (i < moves.size()) {
            Move cur = moves.get(i);
            Vec3 s = prev;
            // A move is written as it is when it is a rapid, has a dwell, has no known start, or
            // does not move in XY (1e-9 mm or less). Such moves would break an arc fit or carry a
            // pause that must stay on its own line.
            if (cur.kind() == MoveKind.rapid || cur.dwell() != null || s == null
                    || cur.to().xy().distance(s.xy()) <= 1e-9) {
                out.add(new MoveStep(cur));
                prev = cur.to();
                i++;
                continue;
            }
            int j = i + 1;
            // A run grows while the moves share kind, power and feed scale, carry no dwell, and
            // each one moves in XY. Any change ends the run, so a fitted arc never merges
            // different feeds or powers.
            while (j < moves.size() && moves.get(j).kind() == cur.kind()
                    && samePower(moves.get(j).power(), cur.power())
                    && samePower(moves.get(j).feedScale(), cur.feedScale())
                    && moves.get(j).dwell() == null
                    && moves.get(j).to().xy().distance(moves.get(j - 1).to().xy()) > 1e-9) j++;
            List<Move> run = new ArrayList<>(moves.subList(i, j));
            List<Step> rows = null;
            // Plane arcs are tried only on runs of three or more moves that change Z, and only on
            // posts that can write them. A null result falls back to the XY fit.
            if (run.size() >= 3 && supportsPlaneArcs() && !flat(run, s)) rows = planeSteps(run, s, o, zOff);
            out.addAll(rows != null ? rows : xySteps(run, s, o));
            prev = moves.get(j - 1).to();
            i = j;
        }
        return out;
    }

    private static boolean flat(List<Move> run, Vec3 s) {
        // This is an exact float comparison: any Z difference at all counts as not flat.
        for (Move move : run) if (move.to().z() != s.z()) return false;
        return true;
    }

    /** The XY fit of a run: short runs stay moves; flat runs take whichever
     *  of the curve fit and the arcs-only fit writes fewer steps. */
    private List<Step> xySteps(List<Move> run, Vec3 s, Vec2 o) {
        List<Step> out = new ArrayList<>(run.size());
        // Fewer than three moves gives the fitters nothing useful to reduce, so they stay lines.
        if (run.size() < 3) {
            for (Move mv : run) out.add(new MoveStep(mv));
        } else if (flat(run, s)) {
            var curves = fitted(run, s, o);
            var arcs = arcsOnly(run, s, o);
            // On a tie the curve fit wins.
            if (curves.size() <= arcs.size()) out.addAll(curves);
            else out.addAll(arcs);
        } else {
            out.addAll(fitted(run, s, o));
        }
        return out;
    }

    private record Row(ArcPlane plane, int dir) { }

    /** A written number read back in mm; unparsable text reads as 0. */
    private double written(String text) {
        double value;
        try {
            value = Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
            value = 0.0;
        }
        return units.toMM(value);
    }

    /** Plane arcs for a non-flat run: stretches that stay on one written X
     *  (YZ plane) or Y (ZX plane), moving one way and changing Z, are fitted
     *  with {@link PlaneArcFitter}; the rest goes through the XY fit. `null`
     *  when no plane arc is found. */
    private List<Step> planeSteps(List<Move> run, Vec3 start, Vec2 o, double zOff) {
        List<Vec3> pts = new ArrayList<>(run.size() + 1);
        pts.add(start);
        for (Move move : run) pts.add(move.to());
        int np = pts.size();
        // Comparisons use the written strings, so "same X" means the same after rounding to the
        // post's decimals.
        String[] xs = new String[np], ys = new String[np], zs = new String[np];
        for (int i = 0; i < np; i++) {
            Vec3 p = pts.get(i);
            xs[i] = num(p.x() - o.x());
            ys[i] = num(p.y() - o.y());
            zs[i] = num(p.z() + zOff);
        }
        // Fitters round candidate values exactly as num would write them.
        var round = (DoubleUnaryOperator) this::q;
        IntFunction<Row> row = i -> {
            // A step lies in the ZX plane when its written Y is unchanged and X changes. dir
            // records whether X rises (1) or falls (-1), so one stretch never reverses direction.
            if (ys[i].equals(ys[i + 1]) && !xs[i].equals(xs[i + 1])) {
                return new Row(ArcPlane.zx, written(xs[i + 1]) > written(xs[i]) ? 1 : -1);
            }
            // The same test for the YZ plane, with the roles of X and Y swapped.
            if (xs[i].equals(xs[i + 1]) && !ys[i].equals(ys[i + 1])) {
                return new Row(ArcPlane.yz, written(ys[i + 1]) > written(ys[i]) ? 1 : -1);
            }
            // A step that changes both X and Y, or neither, is in no plane.
            return null;
        };
        List<Step> out = new ArrayList<>();
        int gapFrom = 0;
        boolean found = false;
        for (int k = 0; k < run.size(); ) {
            Row r = row.apply(k);
            if (r == null) { k++; continue; }
            int e = k + 1;
            while (e < run.size()) {
                Row n = row.apply(e);
                // The stretch ends at the first step that changes plane or direction.
                if (n == null || n.plane() != r.plane() || n.dir() != r.dir()) break;
                e++;
            }
            int from = k, to = e;
            k = e;
            // A stretch needs at least two moves to hold an arc.
            if (to - from < 2) continue;
            boolean changes = false;
            // A stretch whose written Z never changes is left to the XY fit.
            for (int p = from + 1; p <= to; p++) if (!zs[p].equals(zs[from])) { changes = true; break; }
            if (!changes) continue;
            List<Vec2> uw = new ArrayList<>(to - from + 1);
            for (int p = from; p <= to; p++) {
                // The fitter works in written coordinates read back in mm: the first axis is the
                // in-plane coordinate, the second is Z.
                uw.add(new Vec2(written(r.plane() == ArcPlane.zx ? xs[p] : ys[p]), written(zs[p])));
            }
            var pieces = PlaneArcFitter.fit(uw, r.plane(), arcTolerance, round);
            boolean anyArc = false;
            for (var piece : pieces) if (piece.offset() != null) { anyArc = true; break; }
            // A fit with no arcs gains nothing, so the stretch is left for the XY fit.
            if (!anyArc) continue;
            found = true;
            // Moves between the previous stretch and this one go through the XY fit, starting from
            // the point before them.
            if (gapFrom < from) out.addAll(xySteps(new ArrayList<>(run.subList(gapFrom, from)), pts.get(gapFrom), o));
            for (var piece : pieces) {
                // A piece's end index counts points from the start of the stretch. Point p is the
                // end of move p - 1, so the move for a piece is from + end - 1.
                Move move = run.get(from + piece.end() - 1);
                if (piece.offset() != null) out.add(new PlaneArcStep(move, r.plane(), piece.offset(), piece.clockwise()));
                else out.add(new MoveStep(move));
            }
            gapFrom = to;
        }
        // A null result means no plane arc was found, and the caller falls back to the XY fit of
        // the whole run.
        if (!found) return null;
        if (gapFrom < run.size()) {
            out.addAll(xySteps(new ArrayList<>(run.subList(gapFrom, run.size())), pts.get(gapFrom), o));
        }
        return out;
    }

    /** The arcs-only fit: exactly what {@link ArcFitter#fit} finds. */
    private List<Step> arcsOnly(List<Move> run, Vec3 start, Vec2 o) {
        List<Vec2> pts = new ArrayList<>(run.size() + 1);
        pts.add(start.xy());
        for (Move m : run) pts.add(m.to().xy());
        List<Step> out = new ArrayList<>();
        int from = 0;
        for (var seg : ArcFitter.fit(pts, arcTolerance)) {
            Vec2 ij = null;
            if (seg instanceof ArcFitter.Segment.Arc a) {
                ij = roundedCenter(pts.get(from), pts.get(a.end()), a.center(), o);
                if (ij != null) out.add(new ArcStep(run.get(a.end() - 1), ij, a.clockwise()));
            }
            if (ij == null) for (int k = from + 1; k <= seg.end(); k++) out.add(new MoveStep(run.get(k - 1)));
            from = seg.end();
        }
        return out;
    }

    /** A piece's two halves, joined at the midpoint. */
    private static List<ArcOffset.Piece> halves(ArcOffset.Piece p) {
        List<ArcOffset.Piece> h = new ArrayList<>(2);
        h.add(p.sub(0, 0.5, p.a, null));
        h.add(p.sub(0.5, 1, null, p.b));
        return h;
    }

    /** The curve fit: lines, arcs and cubics from {@link CurveFitter}, cubics
     *  turned into biarcs. Z is spread along the pieces by length when it
     *  changes evenly; otherwise, or when an arc's center can't be written,
     *  the original moves stay. */
    private List<Step> fitted(List<Move> run, Vec3 start, Vec2 o) {
        List<Vec3> pts = new ArrayList<>(run.size() + 1);
        pts.add(start);
        for (Move m : run) pts.add(m.to());
        List<Vec2> xy = new ArrayList<>(pts.size());
        for (Vec3 p : pts) xy.add(p.xy());
        // along[i] is the XY path length from the run's start to point i, used to spread Z.
        double[] along = new double[xy.size()];
        for (int i = 1; i < xy.size(); i++) {
            along[i] = along[i - 1] + xy.get(i).distance(xy.get(i - 1));
        }
        MoveKind kind = run.get(0).kind();
        Float power = run.get(0).power();
        Float scale = run.get(0).feedScale();
        List<Step> out = new ArrayList<>();
        int from = 0;
        // The curve fit uses 0.6 of the arc tolerance (0.012 mm at 0.02), which leaves room for
        // the biarc step below.
        for (var fit : CurveFitter.fitOpen(xy, 0.6 * arcTolerance)) {
            PathSegment seg = fit.segment();
            int end = fit.end();
            List<Step> original = new ArrayList<>();
            for (int k = from + 1; k <= end; k++) original.add(new MoveStep(run.get(k - 1)));
            double z0 = pts.get(from).z(), z1 = pts.get(end).z();
            double span = along[end] - along[from];
            boolean even = true;
            for (int k = from; k <= end && even; k++) {
                // Z counts as "even" when every point lies within 1e-3 mm of a linear ramp by XY
                // distance along the run. A run with zero length expects z0 everywhere.
                double expect = z0 + (z1 - z0) * (span > 0 ? (along[k] - along[from]) / span : 0);
                if (!(Math.abs(pts.get(k).z() - expect) <= 1e-3)) even = false;
            }
            // Uneven Z, or a helix on a post that does not write helices, keeps the original
            // moves, so the fit never invents a Z path.
            if (!even || (!writesHelices() && z0 != z1)) {
                out.addAll(original);
                from = end;
                continue;
            }
            List<ArcOffset.Piece> pieces;
            if (seg instanceof PathSegment.Line) {
                out.add(new MoveStep(run.get(end - 1)));
                from = end;
                continue;
            } else if (seg instanceof PathSegment.Arc a) {
                ArcOffset.Piece p = ArcOffset.Piece.from(xy.get(from), a.to(), a.bulge());
                // Arcs sweeping more than half a turn are split in two. Each half then stays at or
                // under π, where a center offset is unambiguous.
                if (Math.abs(p.sweep) > Math.PI + 1e-9) pieces = halves(p);
                else {
                    pieces = new ArrayList<>();
                    pieces.add(p);
                }
            } else {
                var c = (PathSegment.Cubic) seg;
                pieces = new ArrayList<>();
                // Biarcs use 0.4 of the tolerance (0.008 mm at 0.02).
                for (var p : ArcOffset.biarcs(xy.get(from), c.c1(), c.c2(), c.to(), 0.4 * arcTolerance)) {
                    // The same half-turn limit applies to each biarc piece.
                    if (p.isArc() && Math.abs(p.sweep) > Math.PI + 1e-9) pieces.addAll(halves(p));
                    else pieces.add(p);
                }
            }
            // When the fitter returns no pieces, the original moves are kept.
            if (pieces.isEmpty()) {
                out.addAll(original);
                from = end;
                continue;
            }
            // The last piece is snapped to the run's exact end point so that fitting error does
            // not carry into the next segment.
            pieces.get(pieces.size() - 1).b = xy.get(end);
            double total = 0, done = 0;
            for (var p : pieces) total += p.length();
            List<Step> steps = new ArrayList<>();
            for (var p : pieces) {
                done += p.length();
                // Z is spread by cumulative piece length. When the total length is 0, the full Z
                // change goes on every piece.
                double z = z0 + (z1 - z0) * (total > 0 ? done / total : 1.0);
                Move target = new Move(kind, new Vec3(p.b, z), power, scale, null);
                if (!p.isArc()) { steps.add(new MoveStep(target)); continue; }
                Vec2 ij = roundedCenter(p.a, p.b, p.c, o);
                if (ij != null) steps.add(new ArcStep(target, ij, p.sweep < 0));
                else {
                    // If any arc's center cannot be written, the whole segment falls back to its
                    // original moves rather than mixing pieces.
                    steps.clear();
                    break;
                }
            }
            out.addAll(steps.isEmpty() ? original : steps);
            from = end;
        }
        return out;
    }

    /** Arcs split into pieces of at most 90 degrees, for posts that write
     *  arcs with an R radius. Z is spread evenly over the pieces; the dwell
     *  stays on the last one. */
    private static List<Step> quarterTurns(List<Step> steps, Vec3 start) {
        List<Step> out = new ArrayList<>();
        Vec3 prev = start;
        for (Step step : steps) {
            if (!(step instanceof ArcStep arc)) {
                out.add(step);
                // Tracks where the tool is after every step, not just arcs, so that the next arc's
                // start is correct.
                prev = step instanceof MoveStep ms ? ms.move.to() : ((PlaneArcStep) step).move.to();
                continue;
            }
            Move m = arc.move;
            Vec3 s = prev;
            prev = m.to();
            // Without a known start there is no center to split around, so the arc is passed
            // through unsplit.
            if (s == null) {
                out.add(step);
                continue;
            }
            Vec2 c = new Vec2(s.x(), s.y()).plus(arc.ij);
            double r = arc.ij.length();
            double a0 = Math.atan2(s.y() - c.y(), s.x() - c.x());
            double a1 = Math.atan2(m.to().y() - c.y(), m.to().x() - c.x());
            double sweep = a1 - a0;
            // Forces the sweep to follow the arc's direction. Coinciding start and end angles
            // become a full turn of 2π, not 0, so a closed circle is still split.
            if (arc.clockwise) while (sweep >= 0) sweep -= 2 * Math.PI;
            else while (sweep <= 0) sweep += 2 * Math.PI;
            // The number of quarter-turn pieces. A sweep of 3π/2 gives 3 pieces and π gives 2. The
            // 1e-9 keeps an exact quarter turn at one piece instead of letting float noise push it
            // to 2.
            int n = (int) Math.ceil(Math.abs(sweep) / (Math.PI / 2) - 1e-9);
            if (n <= 1) {
                out.add(step);
                continue;
            }
            Vec2 from = new Vec2(s.x(), s.y());
            for (int k = 1; k <= n; k++) {
                double t = (double) k / n;
                double a = a0 + sweep * t;
                // The last piece ends on the exact original point rather than a recomputed one, so
                // rounding never drifts the end of the arc.
                Vec2 p = k == n ? new Vec2(m.to().x(), m.to().y())
                        : new Vec2(c.x() + r * Math.cos(a), c.y() + r * Math.sin(a));
                // Z is spread linearly by piece index. The original move's dwell goes only on the
                // final piece (see the next statement).
                double z = s.z() + (m.to().z() - s.z()) * t;
                Move piece = new Move(m.kind(), new Vec3(p, z), m.power(), m.feedScale(),
                        k == n ? m.dwell() : null);
                // Each piece's offset is measured from that piece's own start, because I/J and R
                // are always relative to the current position.
                out.add(new ArcStep(piece, c.minus(from), arc.clockwise));
                from = p;
            }
        }
        return out;
    }

    /** The arc's center offset at written precision; null when the rounded
     *  endpoints coincide or no longer lie on one circle around it. */
    private Vec2 roundedCenter(Vec2 a, Vec2 b, Vec2 c, Vec2 o) {
        // Start and end are rounded exactly as they will be written, so the check below tests the
        // numbers the controller reads rather than the unrounded geometry.
        Vec2 s = new Vec2(q(a.x() - o.x()), q(a.y() - o.y()));
        Vec2 e = new Vec2(q(b.x() - o.x()), q(b.y() - o.y()));
        // When both ends round to the same written point, there is no chord to fix the arc on, so
        // the caller keeps the original moves.
        if (s.equals(e)) return null;
        Vec2 ij = new Vec2(q(c.x() - o.x() - s.x()), q(c.y() - o.y() - s.y()));
        double r = ij.length();
        // Accepts the rounded offset only if the rounded end point is still about one radius from
        // the center. The allowed gap is max(0.002, 0.0005 * r): for r = 10 it is 0.005, and for r
        // = 2 the 0.002 floor applies. Otherwise the controller would see two different radii and
        // could reject the arc.
        return Math.abs(r - e.minus(s.plus(ij)).length()) <= Math.max(0.002, 0.0005 * r) ? ij : null;
    }

    /** A value rounded as it would be written, back in mm. */
    private double q(double mm) {
        double v;
        try {
            v = Double.parseDouble(num(mm));
        } catch (NumberFormatException e) {
            v = 0.0;
        }
        return units.toMM(v);
    }

    /** A comment line in the controller's syntax, or null when comments are off. */
    private String comment(String text) {
        if (!includeComments) return null;
        return commentLine(commentText(text));
    }

    /** Wraps already-cleaned text as a comment, cut to the line-length cap. */
    private String commentLine(String text) {
        String body = text;
        // Leave room for the two comment delimiters.
        if (maxLineLength != null && body.length() + 2 > maxLineLength) {
            // Cuts the body so that the line with its two delimiters fits the cap. For example,
            // with a cap of 10 the body keeps 8 characters, and a cap below 2 leaves an empty
            // body.
            int keep = Math.max(0, Math.min(body.length(), maxLineLength - 2));
            body = body.substring(0, keep);
        }
        CustomPost.CommentStyle style = custom != null ? custom.commentStyle
                : laserLayout != null ? laserLayout.commentStyle : null;
        // Only a semicolon style writes "; "; every other case, including no style, uses
        // parentheses.
        boolean semicolon = style == CustomPost.CommentStyle.semicolon;
        return semicolon ? "; " + body : "(" + body + ")";
    }

    /** Display text made safe for a comment: parentheses become the layout's
     *  brackets, a few symbols become ASCII, diacritics are dropped, and only
     *  printable ASCII without realtime characters remains. */
    private String commentText(String text) {
        // Parentheses inside text would close the comment early, so they become braces on Next
        // Wave and square brackets elsewhere.
        String open = isNextWaveLayout() ? "{" : "[";
        String close = isNextWaveLayout() ? "}" : "]";
        String step1 = text.replace("(", open).replace(")", close)
                .replace("\u00B0", " deg").replace("\u00D7", "x")
                .replace("\u201C", "\"").replace("\u201D", "\"");
        // Decomposes characters and removes combining marks, so an accented letter keeps its base
        // letter before the ASCII filter runs.
        step1 = Normalizer.normalize(step1, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        step1 = Normalizer.normalize(step1, Normalizer.Form.NFC);
        StringBuilder out = new StringBuilder(step1.length());
        step1.codePoints()
                .filter(c -> c >= 32 && c < 127 && realtimeCharacters.indexOf(c) < 0)
                .forEach(out::appendCodePoint);
        return out.toString();
    }

    /** Renders a finished job. */
    public String render(JobSetup job, List<Entry> toolpaths, ToolChange toolChange) {
        return renderMarked(job, toolpaths, toolChange, null).text;
    }

    /** With a header note for a Z zero on the material top when the next bit
     *  touches off on a floor {@code clearedFloor} below it. */
    public String render(JobSetup job, List<Entry> toolpaths, ToolChange toolChange, Double clearedFloor) {
        return renderMarked(job, toolpaths, toolChange, clearedFloor).text;
    }

    /** {@link #render} with the bit number custom posts write. */
    public String render(JobSetup job, List<Entry> toolpaths, ToolChange toolChange, Double clearedFloor, int toolNumber) {
        return renderMarked(job, toolpaths, toolChange, clearedFloor, toolNumber).text;
    }

    /** Rendered text with the line index where each toolpath starts. */
    public record Marked(String text, List<Integer> toolpathLines) { }

    public Marked renderMarked(JobSetup job, List<Entry> toolpaths, ToolChange toolChange) {
        return renderMarked(job, toolpaths, toolChange, null);
    }

    public Marked renderMarked(JobSetup job, List<Entry> toolpaths, ToolChange toolChange, Double clearedFloor) {
        return renderMarked(job, toolpaths, toolChange, clearedFloor, 1);
    }

    public Marked renderMarked(JobSetup job, List<Entry> toolpaths, ToolChange toolChange, Double clearedFloor, int toolNumber) {
        List<Integer> marks = new ArrayList<>();
        String text = switch (dialect) {
            case grbl -> renderGRBL(job, toolpaths, toolChange, clearedFloor, marks);
            case nextWave -> renderNextWave(job, toolpaths, toolChange, clearedFloor, marks);
            // Metric-only layouts render from a copy switched to mm, so this post's own units stay
            // unchanged.
            case grblLaser -> { // metric-only layouts write millimeters
                PostProcessor post = this;
                if (laserLayout != null && laserLayout.metricOnly) {
                    post = copy();
                    post.units = Units.millimeters;
                }
                yield post.renderLaser(job, toolpaths, marks);
            }
            case nextWaveLaser -> { // always written in inches
                // Next Wave laser output is always in inches. The copy keeps this post unchanged.
                PostProcessor post = copy();
                post.units = Units.inches;
                yield post.renderNextWaveLaser(job, toolpaths, marks);
            }
            case custom -> { // arcs off strips the tolerance
                PostProcessor post = copy();
                // With arcs off, the copy gets a tolerance of 0 so that steps writes straight
                // lines only.
                if (custom != null && custom.arcs == CustomPost.ArcMode.off) post.arcTolerance = 0;
                // A single-file render is a one-section job.
                yield post.renderCustom(job, List.of(new BitSection(toolNumber, toolpaths, clearedFloor, toolChange)),
                        false, marks, new ArrayList<>());
            }
        };
        return new Marked(text, marks);
    }

    /** One bit's part of a one-file job: its toolpaths, the cleared floor
     *  it touches off on, and the tool change after it. */
    public record BitSection(int toolNumber, List<Entry> toolpaths, Double clearedFloor, ToolChange toolChange) {
        public BitSection {
            // The section holds its own unmodifiable list, so later changes to the caller's list
            // do not affect it.
            toolpaths = List.copyOf(toolpaths);
        }

        public BitSection(int toolNumber, List<Entry> toolpaths) {
            this(toolNumber, toolpaths, null, null);
        }

        public BitSection(int toolNumber, List<Entry> toolpaths, ToolChange toolChange) {
            this(toolNumber, toolpaths, null, toolChange);
        }
    }

    /** A rendered one-file bit-change job with its line markers. */
    public record OneFile(String text, List<Integer> toolpathLines, List<Integer> bitLines) { }

    /** One file for several bits, with bit changes between them. Custom
     *  posts only. */
    public String renderOneFile(JobSetup job, List<BitSection> bits) {
        return renderOneFileMarked(job, bits).text;
    }

    public OneFile renderOneFileMarked(JobSetup job, List<BitSection> bits) {
        // Only the custom writer knows how to write bit changes between sections.
        if (dialect != Dialect.custom) throw new IllegalStateException(
                "only custom-layout posts write bit changes in one file");
        PostProcessor post = copy();
        if (custom != null && custom.arcs == CustomPost.ArcMode.off) post.arcTolerance = 0;
        List<Integer> marks = new ArrayList<>();
        List<Integer> bitMarks = new ArrayList<>();
        String text = post.renderCustom(job, bits, true, marks, bitMarks);
        return new OneFile(text, marks, bitMarks);
    }

    /** The header note on setting Z after a bit change, when Z zero is the
     *  material top and the next bit touches off on a cleared floor. */
    private String floorHeader(JobSetup job, Double clearedFloor) {
        if (clearedFloor != null && job.zOrigin == ZOrigin.materialTop) {
            String depth = num(clearedFloor) + " " + units.abbreviation();
            return comment("Z zero: material top. After the bit change, touch off on the cleared floor and set Z to -" + depth
                    + ", not 0: the floor is " + depth + " below the top");
        }
        return null;
    }

    /** The comment at a tool change: laser module, next tile, or bit change. */
    private String changeComment(ToolChange change, JobSetup job) {
        if (change.laserModule()) return comment("Park to fit the laser module");
        if (change.nextTile() != null) {
            return comment("Tile " + change.nextTile() + " next: parked clear of the board. Raise Z, then slide the board");
        }
        return comment(bitChangeText(change.nextTool(), change.floor(), true, job));
    }

    private String bitChangeText(String nextTool, Double floor, boolean parked, JobSetup job) {
        String text = (parked ? "Bit change: park for the " : "Bit change: fit the ") + nextTool;
        if (floor != null && job.zOrigin == ZOrigin.materialTop) {
            String depth = num(floor) + " " + units.abbreviation();
            text += ". Touch it off on the cleared floor and set Z to -" + depth
                    + ", not 0: the floor is " + depth + " below the material top";
        }
        return text;
    }

    public Marked renderMarked(JobSetup job, List<Entry> toolpaths) {
        return renderMarked(job, toolpaths, null);
    }

    /** One tool's paths only, with no tool change. */
    public String render(JobSetup job, List<Entry> toolpaths) {
        return render(job, toolpaths, null);
    }

    private String dwell() {
        // The delay is rounded to one decimal place before it is written.
        return "G04 P" + formatG(CFormat.rounded(spindleDelay * 10.0) / 10.0);
    }

    /** A pause of the given milliseconds, written in seconds. */
    private String dwellLine(double milliseconds) {
        // Milliseconds are written as seconds with three decimals: 250 ms becomes P0.250.
        return (isNextWaveLayout() ? "G04 P" : "G4 P") + fixed(milliseconds / 1000, 3);
    }

    private static void add(List<String> list, String line) {
        if (line != null) list.add(line);
    }

    private static String names(List<Entry> toolpaths) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < toolpaths.size(); i++) {
            if (i > 0) sb.append(", ");
            sb.append(toolpaths.get(i).spec().name);
        }
        return sb.toString();
    }

    private static String joined(List<String> lines) {
        // Every line, including the last, ends in CRLF.
        return String.join("\r\n", lines) + "\r\n";
    }

    // Next Wave router layout.

    private String renderNextWave(JobSetup job, List<Entry> toolpaths, ToolChange toolChange, Double clearedFloor, List<Integer> marks) {
        List<String> lines = new ArrayList<>();
        // Header lines use the first toolpath's tool, and an empty job has none.
        Tool tool = toolpaths.isEmpty() ? null : toolpaths.get(0).result().tool;
        Vec2 o = job.originOffset();
        double zOff = job.zOffset();
        double home = job.safeZ + zOff;

        var f = (DoubleFunction<String>) mm -> "F" + feed(mm);
        var xyz = (Function<Vec3, String>) pos ->
                "X" + num(pos.x() - o.x()) + " Y" + num(pos.y() - o.y()) + " Z" + num(pos.z() + zOff);
        var segmentHeader = (Consumer<String>) n -> {
            add(lines, comment("|---------------------------------------"));
            add(lines, comment("| Toolpath:- '" + n + "'"));
            add(lines, comment("|---------------------------------------"));
        };

        add(lines, comment(" " + job.name + " "));
        add(lines, comment(" for Next Wave Automation - generated by " + generator() + " "));
        add(lines, comment(" Material Size"));
        add(lines, comment(" X= " + num(job.width) + ", Y= " + num(job.height) + ", Z= " + num(job.thickness)));
        add(lines, comment(" Z Origin for Material  = " + (job.zOrigin == ZOrigin.materialTop ? "Material Surface" : "Machine Bed")));
        add(lines, floorHeader(job, clearedFloor));
        add(lines, comment(" XY Origin for Material = " + job.xyOrigin.label()));
        add(lines, comment(" Home Position"));
        add(lines, comment("  X = " + num(0) + " Y = " + num(0) + " Z = " + num(home)));
        add(lines, comment(" Safe Z = " + num(home)));
        add(lines, comment("Toolpaths used in this file:"));
        add(lines, comment(names(toolpaths)));
        add(lines, comment("Tool used in this file: "));
        if (tool != null) add(lines, comment(tool.name));

        if (!spindleCodes) add(lines, comment("Turn the router on before starting"));

        if (!toolpaths.isEmpty()) segmentHeader.accept(toolpaths.get(0).spec().name);

        lines.add("G90");
        // The units word must come before any coordinates.
        lines.add(units == Units.inches ? "G20" : "G21");
        if (tool != null) lines.add(f.apply(tool.feedRate));
        lines.add("G0 Z" + num(home));

        if (spindleCodes && tool != null) {
            lines.add("S" + spindleS(tool.spindleRPM));
            lines.add("M3");
            if (spindleDelay > 0) lines.add(dwell());
        }

        Vec3 last = null;
        for (int i = 0; i < toolpaths.size(); i++) {
            Entry item = toolpaths.get(i);
            // Later toolpaths take their own tool's speed, but the M3 is written only once, at the
            // start.
            Tool t = item.result().tool; // each toolpath's own tool
            if (i > 0) {
                segmentHeader.accept(item.spec().name);
                if (spindleCodes) {
                    lines.add("S" + spindleS(t.spindleRPM));
                    if (spindleDelay > 0) lines.add(dwell());
                }
            }
            marks.add(lines.size());
            Move previous = null;
            List<Move> moves = item.result().moves;
            for (Step step : steps(moves, last, o)) {
                // Plane arcs are produced only when supportsPlaneArcs is true, which excludes this
                // dialect.
                if (step instanceof PlaneArcStep) throw new IllegalStateException(
                        "only posts that supportsPlaneArcs (GRBL routers) write plane arcs");
                if (step instanceof ArcStep a) {
                    Move m = a.move;
                    switch (m.kind()) {
                    case plunge:
                        lines.add(f.apply(t.plungeRate));
                        break;
                    case feed:
                        // a feed word only when the feed changes
                        if (previous == null || previous.kind() != MoveKind.feed
                                || !samePower(previous.feedScale(), m.feedScale())) {
                            lines.add(f.apply(m.rate(t)));
                        }
                        break;
                    default:
                        lines.add(f.apply(t.feedRate));
                        break;
                    }
                    lines.add((a.clockwise ? "G02 " : "G03 ") + xyz.apply(m.to()) +
                        " I" + num(a.ij.x()) + " J" + num(a.ij.y()));
                    if (m.dwell() != null) lines.add(dwellLine(m.dwell()));
                    previous = m;
                    continue;
                }
                Move m = ((MoveStep) step).move;
                switch (m.kind()) {
                case plunge:
                    lines.add(f.apply(t.plungeRate));
                    lines.add("G1 " + xyz.apply(m.to()));
                    break;
                case feed:
                    if (previous == null || previous.kind() != MoveKind.feed
                            || !samePower(previous.feedScale(), m.feedScale())) {
                        lines.add(f.apply(m.rate(t)));
                    }
                    lines.add("G01 " + xyz.apply(m.to()));
                    break;
                case rapid:
                    // This layout writes a feed word before every rapid as well.
                    lines.add(f.apply(t.feedRate));
                    lines.add("G00 " + xyz.apply(m.to()));
                    break;
                default:
                    break;
                }
                if (m.dwell() != null) lines.add(dwellLine(m.dwell()));
                previous = m;
            }
            if (!moves.isEmpty()) {
                // The next toolpath's fit starts where this one ended.
                last = moves.get(moves.size() - 1).to();
            }
        }

        if (toolChange != null) {
            // Rise to the travel height, then park at the change position.
            Vec3 p = toolChange.position();
            double z = p.z() + zOff;
            // The travel height is the higher of safe Z and the change position, so the tool never
            // drops before moving across.
            double travel = Math.max(home, z);
            lines.add("G00 Z" + num(travel));
            add(lines, changeComment(toolChange, job));
            lines.add("G00 X" + num(p.x() - o.x()) + " Y" + num(p.y() - o.y()));
            // The final Z move is skipped when it would write the same height as the travel
            // height.
            if (!num(z).equals(num(travel))) lines.add("G00 Z" + num(z));
        } else {
            lines.add("G00 Z" + num(home));
            lines.add("G00 X" + num(0) + " Y" + num(0));
        }
        if (programEnd != null) lines.add(programEnd);

        return joined(lines);
    }

    /** The GRBL router layout: modal words written only when they change,
     *  XY arcs with I/J and, where fitted, ZX/YZ plane arcs. */
    private String renderGRBL(JobSetup job, List<Entry> toolpaths, ToolChange toolChange, Double clearedFloor, List<Integer> marks) {
        List<String> lines = new ArrayList<>();
        Tool tool = toolpaths.isEmpty() ? null : toolpaths.get(0).result().tool;
        Vec2 o = job.originOffset();
        double zOff = job.zOffset();

        add(lines, comment(job.name + " - generated by " + generator()));
        add(lines, comment("Material: " + num(job.width) + " x " + num(job.height) + " x " + num(job.thickness) + " " + units.abbreviation()));
        add(lines, comment("XY zero: " + job.xyOrigin.label() + ", Z zero: " + job.zOrigin.label()));
        add(lines, floorHeader(job, clearedFloor));
        if (tool != null) add(lines, comment("Tool: " + tool.name));
        add(lines, comment("Toolpaths: " + names(toolpaths)));
        if (spindleCodes) {
            if (tool != null) add(lines, comment("Spindle starts at " + spindleS(tool.spindleRPM) + " rpm"
                    + (spindleDelay > 0 ? " and waits " + formatG(spindleDelay) + " s before cutting" : "")));
        } else {
            add(lines, comment("Turn the router on before starting"));
        }

        // Fit every toolpath first, each starting where the previous one ended.
        List<List<Step>> fittedSteps = new ArrayList<>(toolpaths.size());
        Vec3 last = null;
        for (Entry entry : toolpaths) {
            List<Move> moves = entry.result().moves;
            fittedSteps.add(steps(moves, last, o, zOff));
            if (!moves.isEmpty()) last = moves.get(moves.size() - 1).to();
        }
        lines.add("G90");
        lines.add(units == Units.inches ? "G20" : "G21");
        lines.add(ArcPlane.xy.word());
        double safe = job.safeZ + zOff;
        lines.add("G0 Z" + num(safe));
        if (spindleCodes && tool != null) {
            lines.add("M3 S" + spindleS(tool.spindleRPM));
            if (spindleDelay > 0) lines.add("G4 P" + formatG(CFormat.rounded(spindleDelay * 10.0) / 10.0));
        }

        // Coordinates and feeds are written only when their value changes.
        String curX = "", curY = "", curZ = num(safe), lastFeed = "";
        ArcPlane plane = ArcPlane.xy;
        for (int ti = 0; ti < toolpaths.size(); ti++) {
            ToolpathResult result = toolpaths.get(ti).result();
            marks.add(lines.size());
            for (Step step : fittedSteps.get(ti)) {
                List<String> words = new ArrayList<>();
                Move m;
                if (step instanceof MoveStep) {
                    m = ((MoveStep) step).move;
                    String x = num(m.to().x() - o.x()), y = num(m.to().y() - o.y()), z = num(m.to().z() + zOff);
                    words.add(m.kind() == MoveKind.rapid ? "G0" : "G1");
                    // A move that doesn't change the written position is left
                    // out; only its dwell is written.
                    boolean moved = false;
                    if (!x.equals(curX)) { words.add("X" + x); moved = true; }
                    if (!y.equals(curY)) { words.add("Y" + y); moved = true; }
                    if (!z.equals(curZ)) { words.add("Z" + z); moved = true; }
                    if (!moved) {
                        if (m.dwell() != null) lines.add(dwellLine(m.dwell()));
                        continue;
                    }
                    curX = x; curY = y; curZ = z;
                } else if (step instanceof ArcStep) {
                    ArcStep a = (ArcStep) step;
                    m = a.move;
                    if (plane != ArcPlane.xy) {
                        lines.add(ArcPlane.xy.word());
                        plane = ArcPlane.xy;
                    }
                    String x = num(m.to().x() - o.x()), y = num(m.to().y() - o.y()), z = num(m.to().z() + zOff);
                    words.add(a.clockwise ? "G2" : "G3");
                    words.add("X" + x); words.add("Y" + y);
                    // Arcs always write X and Y, because an arc needs its end point; Z is written
                    // only when it changes (a helix).
                    if (!z.equals(curZ)) words.add("Z" + z);
                    words.add("I" + num(a.ij.x())); words.add("J" + num(a.ij.y()));
                    curX = x; curY = y; curZ = z;
                } else {
                    PlaneArcStep planeArc = (PlaneArcStep) step;
                    m = planeArc.move;
                    if (plane != planeArc.plane) {
                        lines.add(planeArc.plane.word());
                        plane = planeArc.plane;
                    }
                    String x = num(m.to().x() - o.x()), y = num(m.to().y() - o.y()), z = num(m.to().z() + zOff);
                    words.add(planeArc.clockwise ? "G2" : "G3");
                    if (planeArc.plane == ArcPlane.zx) {
                        // ZX plane offsets: I along X, K along Z
                        words.add("X" + x);
                        words.add("Z" + z);
                        // The off-plane coordinate is written only when it changes, which makes a
                        // helical plane arc.
                        if (!y.equals(curY)) words.add("Y" + y);
                        words.add("I" + num(planeArc.offset.x()));
                        words.add("K" + num(planeArc.offset.y()));
                    } else {
                        // YZ plane offsets: J along Y, K along Z
                        words.add("Y" + y);
                        words.add("Z" + z);
                        if (!x.equals(curX)) words.add("X" + x);
                        words.add("J" + num(planeArc.offset.x()));
                        words.add("K" + num(planeArc.offset.y()));
                    }
                    curX = x; curY = y; curZ = z;
                }
                if (m.kind() != MoveKind.rapid) {
                    String fd = feed(m.rate(result.tool));
                    if (!fd.equals(lastFeed)) {
                        words.add("F" + fd);
                        lastFeed = fd;
                    }
                }
                lines.add(String.join(" ", words));
                if (m.dwell() != null) lines.add(dwellLine(m.dwell()));
            }
            // Returning to G17 here means every later arc and the next toolpath start on the XY
            // plane.
            if (plane != ArcPlane.xy) { // every toolpath ends on the XY plane
                lines.add(ArcPlane.xy.word());
                plane = ArcPlane.xy;
            }
        }
        if (toolChange != null) {
            // Rise to the travel height, stop the spindle, park at the change position.
            Vec3 p = toolChange.position();
            double z = p.z() + zOff;
            double travel = Math.max(safe, z);
            // The rise is skipped when Z is already written at the travel height.
            if (!curZ.equals(num(travel))) lines.add("G0 Z" + num(travel));
            // The spindle stops after rising, so the bit leaves the cut still turning.
            if (spindleCodes) lines.add("M5");
            add(lines, changeComment(toolChange, job));
            lines.add("G0 X" + num(p.x() - o.x()) + " Y" + num(p.y() - o.y()));
            if (!num(z).equals(num(travel))) lines.add("G0 Z" + num(z));
        } else {
            if (!curZ.equals(num(safe))) lines.add("G0 Z" + num(safe));
            lines.add("G0 X" + num(0) + " Y" + num(0));
            if (spindleCodes) lines.add("M5");
        }
        if (programEnd != null) lines.add(programEnd);

        return joined(lines);
    }

    // Laser — M3 (constant power) by default, M4 (dynamic power) where asked.

    /** The GRBL laser layout: the layout's start lines, per-toolpath power
     *  mode and air assist, modal X/Y/S/F words, G0/G1/G2/G3 moves, Z only
     *  on machines with a Z axis, then the laser off, a park move and the
     *  layout's end lines. */
    private String renderLaser(JobSetup job, List<Entry> toolpaths, List<Integer> marks) {
        LaserMachine machine = laser != null ? laser : LaserMachine.generic();
        LaserLayout layout = laserLayout != null ? laserLayout : LaserLayout.grbl;
        List<String> lines = new ArrayList<>();
        IntFunction<String> g = i -> layout.twoDigitG ? "G0" + i : "G" + i;
        DoubleFunction<String> sWord = rate -> layout.sWord(rate, machine);
        Vec2 o = job.originOffset();
        // Layouts without their own laser-on code switch power modes with M3/M4.
        boolean powerModes = layout.laserOn == null;
        // A dot is a feed move with a dwell. Controllers that fire only while moving cannot burn
        // one, so dots are skipped.
        Predicate<Move> leftOutDot = mv -> layout.dots == LaserLayout.Dots.leftOut
                && mv.kind() == MoveKind.feed && mv.dwell() != null;

        add(lines, comment(job.name + " - generated by " + generator()));
        String mode = layout.powerText != null ? layout.powerText
                : (machine.dynamicPower ? "dynamic power M4" : "constant power M3");
        add(lines, comment("Laser: " + machine.name + ", full power S" + layout.fullPowerWord(machine) + ", " + mode));
        add(lines, comment("Material: " + num(job.width) + " x " + num(job.height) + " " + units.abbreviation()
                + ", XY zero: " + job.xyOrigin.label()));
        add(lines, comment("Toolpaths: " + names(toolpaths)));
        for (String note : layout.notes) add(lines, comment(note));
        if (toolpaths.stream().anyMatch(e -> e.result().moves.stream().anyMatch(leftOutDot))) {
            add(lines, comment("Dots and pierces are left out: this controller fires the laser only while moving"));
        }

        lines.add("G90");
        lines.add(units == Units.inches ? "G20" : "G21");
        // Layouts with a focus base move Z by the material thickness.
        if (layout.focusBase != null) {
            double base = layout.focusBase;
            double allowance = base - job.thickness;
            if (allowance < 0) add(lines, comment("The material is thicker than the "
                    + num(base) + " " + units.abbreviation() + " focus range: focus by hand"));
            // The focus base minus the thickness gives Z: a base of 20 with 6 mm material gives
            // Z-14. Thicker material gives Z0 (num drops the sign).
            lines.add(g.apply(0) + " Z" + num(-Math.max(0.0, allowance)));
        }
        lines.addAll(layout.start);
        // Arm the laser at zero power.
        if (layout.laserOn != null) {
            // An empty laser-on code writes nothing.
            if (!layout.laserOn.isEmpty()) lines.add(layout.laserOn);
        } else {
            lines.add((machine.dynamicPower ? "M4" : "M3") + " S0");
        }
        boolean dynamic = machine.dynamicPower;
        String curX = "", curY = "", curZ = "";
        // Z includes the machine's focus height on top of the job offset.
        double zOff = job.zOffset() + machine.focusHeight;
        // The last written feed and power words.
        String[] last = {"", ""};
        String travelF = layout.travelFeed ? feed(machine.rapidRate) : null;
        // Words for a travel move: S0 where the layout needs it, and the travel feed.
        BiConsumer<List<String>, Boolean> travelWords = (ws, beamOff) -> {
            // S0 is added only when the beam is not already known to be off and the last power was
            // not 0. In every case, the power is then recorded as 0.
            if (layout.travel == LaserLayout.Travel.s0 && !beamOff && !last[1].equals("0")) {
                ws.add("S0");
            }
            last[1] = "0";
            if (travelF != null) {
                ws.add("F" + travelF);
                last[0] = travelF;
            }
        };
        boolean g1Modal = false, airOn = false;
        Vec3 lastTo = null;
        for (Entry entry : toolpaths) {
            ToolpathSpec spec = entry.spec();
            ToolpathResult result = entry.result();
            Tool tool = result.tool;

            String toolS = sWord.apply(tool.laserPower);
            String f = feed(tool.feedRate);
            // Only layouts with power modes can switch per toolpath. The others keep the machine's
            // mode.
            boolean wantDynamic = powerModes ? LaserParameters.effectiveDynamicPower(spec, machine) : dynamic;
            String modeNote = wantDynamic == machine.dynamicPower ? ""
                : wantDynamic ? ", dynamic power M4" : ", constant power M3";
            add(lines, comment(spec.name + ": " + f + " " + units.abbreviation() + "/min, "
                + CFormat.roundedInt(tool.laserPower * 100.0) + "% power" + modeNote));
            // Air assist is on for the toolpaths that ask for it.
            ToolpathStrategy strategy = ToolpathRegistry.shared.strategy(spec.kind);
            ParameterDescriptor blastSetting = strategy == null ? null : strategy.parameter("airAssist");
            boolean wantAir = machine.airAssist != LaserMachine.AirAssist.none
                && blastSetting != null && spec.parameters.bool(blastSetting);
            // Air assist changes only at toolpath boundaries, and only when the wanted state
            // differs.
            if (wantAir != airOn) {
                lines.add(wantAir ? machine.airAssist.onCode() : "M9");
                airOn = wantAir;
            }
            if (wantDynamic != dynamic) {
                lines.add((wantDynamic ? "M4" : "M3") + " S0");
                dynamic = wantDynamic;
                // Switching the mode writes S0, so the next cut must write its power again.
                last[1] = "0";
            }

            marks.add(lines.size());
            for (Step step : steps(result.moves, lastTo, o)) {
                if (step instanceof PlaneArcStep) throw new IllegalStateException(
                        "lasers don't write plane arcs");
                if (step instanceof MoveStep ms && leftOutDot.test(ms.move)) continue;
                List<String> words = new ArrayList<>();
                // Z is written only on machines with a Z axis: with a cut's
                // line, or as its own travel move.
                String inlineZ = null;
                if (machine.hasZAxis) {
                    Vec3 target;
                    boolean cutting;
                    if (step instanceof MoveStep ms) {
                        target = ms.move.to();
                        cutting = ms.move.kind() == MoveKind.feed && ms.move.dwell() == null;
                    } else {
                        target = ((ArcStep) step).move.to();
                        cutting = true;
                    }
                    String z = num(target.z() + zOff);
                    if (!z.equals(curZ)) {
                        // A cut carries its Z on the same line. A travel or dot lifts or drops on
                        // its own G0 line first.
                        if (cutting) inlineZ = z; // shares the cut's line
                        else {
                            List<String> w = new ArrayList<>(List.of(g.apply(0), "Z" + z));
                            travelWords.accept(w, false);
                            lines.add(String.join(" ", w));
                            // A G0 line ends G1 modality, so the next dot must write G1 again.
                            g1Modal = false;
                        }
                        curZ = z;
                    }
                }
                Move m;
                if (step instanceof MoveStep) {
                    m = ((MoveStep) step).move;
                    String x = num(m.to().x() - o.x()), y = num(m.to().y() - o.y());
                    // A feed move with a dwell is a dot: travel there, then
                    // fire in place for the dwell and drop back to S0.
                    if (m.dwell() != null && m.kind() == MoveKind.feed) {
                        if (!x.equals(curX) || !y.equals(curY)) {
                            List<String> w = new ArrayList<>(List.of(g.apply(0), "X" + x, "Y" + y));
                            travelWords.accept(w, false);
                            lines.add(String.join(" ", w));
                            curX = x; curY = y;
                            g1Modal = false;
                        }
                        if (!g1Modal) {
                            lines.add(g.apply(1) + " F" + f);
                            last[0] = f;
                            g1Modal = true;
                        }
                        String s = m.power() != null ? sWord.apply(m.power()) : toolS;
                        // A dot always fires with M3 (constant power). M4 would scale power to the
                        // zero speed of a stationary beam. The line after the dwell restores the
                        // toolpath's mode at S0.
                        lines.add("M3 S" + s);
                        lines.add(dwellLine(m.dwell()));
                        lines.add((dynamic ? "M4" : "M3") + " S0");
                        last[1] = "0";
                        continue;
                    }
                    // A move whose written XY is unchanged and needs no Z is dropped.
                    if (x.equals(curX) && y.equals(curY) && inlineZ == null) continue; // repeated position
                    words.add(m.kind() == MoveKind.feed ? g.apply(1) : g.apply(0));
                    if (!x.equals(curX)) words.add("X" + x);
                    if (!y.equals(curY)) words.add("Y" + y);
                    if (inlineZ != null) words.add("Z" + inlineZ);
                    curX = x; curY = y;
                } else {
                    ArcStep a = (ArcStep) step;
                    m = a.move;
                    String x = num(m.to().x() - o.x()), y = num(m.to().y() - o.y());
                    words.add(g.apply(a.clockwise ? 2 : 3));
                    words.add("X" + x); words.add("Y" + y);
                    words.add("I" + num(a.ij.x())); words.add("J" + num(a.ij.y()));
                    if (inlineZ != null) words.add("Z" + inlineZ);
                    curX = x; curY = y;
                }
                // A cut writes its power and feed when they change (power on
                // every cut where the layout asks); travel moves take the
                // travel words.
                if (m.kind() == MoveKind.feed) {
                    String s = m.power() != null ? sWord.apply(m.power()) : toolS;
                    // everyCut layouts repeat S on every cut line.
                    if (!s.equals(last[1]) || layout.power == LaserLayout.PowerWords.everyCut) {
                        words.add("S" + s); last[1] = s;
                    }
                    // Feeds are recomputed only for scaled moves. The others reuse the tool's feed
                    // string.
                    String mf = m.feedScale() != null ? feed(m.rate(tool)) : f;
                    if (!mf.equals(last[0])) { words.add("F" + mf); last[0] = mf; }
                } else {
                    travelWords.accept(words, false);
                }
                g1Modal = m.kind() == MoveKind.feed;
                lines.add(String.join(" ", words));
            }
            if (!result.moves.isEmpty()) lastTo = result.moves.get(result.moves.size() - 1).to();
        }
        if (airOn) lines.add("M9");
        if (!layout.laserOff.isEmpty()) lines.add(layout.laserOff);
        // Park in XY only.
        Vec2 endXY = laserEnd != null ? laserEnd : Vec2.zero;
        List<String> home = new ArrayList<>(List.of(g.apply(0), "X" + num(endXY.x()), "Y" + num(endXY.y())));
        // When a laser-off line was written, the park move does not add S0.
        travelWords.accept(home, !layout.laserOff.isEmpty());
        lines.add(String.join(" ", home));
        lines.addAll(layout.end);
        if (programEnd != null) lines.add(programEnd);

        // Whether lines end in CRLF or LF depends on the layout.
        String eol = layout.crlf ? "\r\n" : "\n";
        return String.join(eol, lines) + eol;
    }

    // Next Wave laser layout ($DL).

    private record NextWavePosition(String x, String y, String z) {
        String words() {
            return "X" + x + " Y" + y + " Z" + z;
        }
    }

    private record LaserStep(Move move, ArcStep arc) { }

    /** The Next Wave laser layout, in inches: the Next Wave header, then per
     *  toolpath a travel to each cut and, for each burning run of feed moves,
     *  the `$DL` notice with `S0`/`M3` before the run and `S0` after it. Cut
     *  lines carry their own S value; constant power only. */
    private String renderNextWaveLaser(JobSetup job, List<Entry> toolpaths, List<Integer> marks) {
        LaserMachine machine = laser != null ? laser : LaserMachine.generic();
        NextWaveLaserWriter w = new NextWaveLaserWriter();
        List<String> lines = w.lines;
        Tool tool = toolpaths.isEmpty() ? null : toolpaths.get(0).result().tool;
        Vec2 o = job.originOffset();
        double zOff = job.zOffset();
        String safeZ = num(job.safeZ + zOff);
        // Home Z is at least nextWaveLaserHomeZ (20.32 mm, 0.8 in), even when safe Z is lower.
        String homeZ = num(Math.max(job.safeZ, nextWaveLaserHomeZ) + zOff);

        // A move's written position; machines without Z stay at the Z offset.
        Function<Move, NextWavePosition> at = m -> new NextWavePosition(num(m.to().x() - o.x()),
                num(m.to().y() - o.y()), num(machine.hasZAxis ? m.to().z() + zOff : zOff));

        var segmentHeader = (Consumer<String>) n -> {
            add(lines, comment("|---------------------------------------"));
            add(lines, comment("| Toolpath:- '" + n + "'"));
            add(lines, comment("|---------------------------------------"));
        };

        add(lines, comment(" " + job.name + " "));
        add(lines, comment(" for Next Wave Automation - generated by " + generator() + " "));
        add(lines, comment(" Material Size"));
        add(lines, comment(" X= " + num(job.width) + ", Y= " + num(job.height) + ", Z= " + num(job.thickness)));
        add(lines, comment(" Z Origin for Material  = " + (job.zOrigin == ZOrigin.materialTop ? "Material Surface" : "Machine Bed")));
        add(lines, comment(" XY Origin for Material = " + job.xyOrigin.label()));
        add(lines, comment(" Home Position"));
        add(lines, comment("  X = " + num(0) + " Y = " + num(0) + " Z = " + homeZ));
        add(lines, comment(" Safe Z = " + safeZ));
        add(lines, comment("Toolpaths used in this file:"));
        add(lines, comment(names(toolpaths)));
        add(lines, comment("Tool used in this file: "));
        if (tool != null) add(lines, comment(tool.name));
        add(lines, comment("Laser: " + machine.name + ", full power S" + machine.maxPower + ", constant power M3"));

        if (!toolpaths.isEmpty()) segmentHeader.accept(toolpaths.get(0).spec().name);

        lines.add("G90");
        lines.add("G20");
        if (tool != null) {
            w.setFeed("F" + feed(tool.feedRate));
        }

        boolean noticed = false;
        boolean airOn = false;
        Vec3 last = null;
        for (int i = 0; i < toolpaths.size(); i++) {
            ToolpathSpec spec = toolpaths.get(i).spec();
            ToolpathResult result = toolpaths.get(i).result();
            Tool t = result.tool;
            if (i > 0) segmentHeader.accept(spec.name);
            // A toolpath that asked for dynamic power is noted as written in
            // constant power.
            LaserParameters.PowerMode mode = LaserParameters.PowerMode.of(spec.parameters.string(LaserParameters.powerMode));
            boolean askedDynamic = mode == LaserParameters.PowerMode.dynamic
                    || mode == LaserParameters.PowerMode.laser && machine.dynamicPower;
            add(lines, comment(spec.name + ": " + feed(t.feedRate) + " in/min, "
                + CFormat.roundedInt(t.laserPower * 100.0) + "% power"
                + (askedDynamic ? ", constant power M3 (this controller has no M4)" : "")));
            ToolpathStrategy strategy = ToolpathRegistry.shared.strategy(spec.kind);
            ParameterDescriptor blastSetting = strategy == null ? null : strategy.parameter("airAssist");
            boolean wantAir = machine.airAssist != LaserMachine.AirAssist.none
                && blastSetting != null && spec.parameters.bool(blastSetting);
            if (wantAir != airOn) {
                lines.add(wantAir ? machine.airAssist.onCode() : "M9");
                airOn = wantAir;
            }
            marks.add(lines.size());

            int toolS = machine.sValue(t.laserPower);
            ToIntFunction<Move> sValue =
                    move -> move.power() != null ? machine.sValue(move.power()) : toolS;
            Predicate<Move> burns = move ->
                    move.kind() == MoveKind.feed && sValue.applyAsInt(move) > 0;
            List<LaserStep> fitted = new ArrayList<>();
            for (Step step : steps(result.moves, last, o)) {
                if (step instanceof PlaneArcStep) throw new IllegalStateException(
                        "lasers don't write plane arcs");
                if (step instanceof ArcStep a) fitted.add(new LaserStep(a.move, a));
                else fitted.add(new LaserStep(((MoveStep) step).move, null));
            }
            if (!result.moves.isEmpty()) last = result.moves.get(result.moves.size() - 1).to();

            // Non-feed moves are gathered into one travel to the next cut,
            // crossing at the highest Z among them.
            Move pending = null;
            double pendingTop = Double.NEGATIVE_INFINITY;
            for (int k = 0; k < fitted.size(); ) {
                Move m = fitted.get(k).move();
                ArcStep arc = fitted.get(k).arc();
                if (m.kind() != MoveKind.feed) {
                    pending = m;
                    // The highest written Z of the gathered travel moves, read back as a number in
                    // inches.
                    pendingTop = Math.max(pendingTop, Double.parseDouble(at.apply(m).z()));
                    k++;
                    continue;
                }
                if (pending != null) {
                    nextWaveTravel(w, at.apply(pending), pendingTop, safeZ, t);
                    pending = null;
                    pendingTop = Double.NEGATIVE_INFINITY;
                } else if (w.cur == null) {
                    // The first cut with no travel before it still needs the opening safe-height
                    // approach.
                    nextWaveTravel(w, at.apply(m), Double.NEGATIVE_INFINITY, safeZ, t);
                }
                // A burning run lasts to the last burning move among the
                // feed moves that follow.
                if (burns.test(m)) {
                    int end = k;
                    // A burning run extends to the last burning move before the next non-feed
                    // move. Feeds at S0 between burns stay inside the run and are written with S0.
                    for (int j = k; j < fitted.size() && fitted.get(j).move().kind() == MoveKind.feed; j++) {
                        if (burns.test(fitted.get(j).move())) end = j;
                    }
                    lines.add("$DLDanger! Laser File Detected.");
                    lines.add("S0");
                    lines.add("M3");
                    noticed = true;
                    int sNow = sValue.applyAsInt(m);
                    // The run's first power is written on its own line before any cut.
                    lines.add(" S" + sNow);
                    for (int r = k; r <= end; r++) {
                        Move rm = fitted.get(r).move();
                        ArcStep rArc = fitted.get(r).arc();
                        int sv = sValue.applyAsInt(rm);
                        if (rm.dwell() != null) {
                            // a dot fires at its own power
                            if (sv != sNow) { w.power("S" + sv); sNow = sv; }
                            lines.add(dwellLine(rm.dwell()));
                        } else {
                            NextWavePosition to = at.apply(rm);
                            // Repeated positions are skipped, but arcs are always written, because
                            // a full circle ends where it starts.
                            if (!to.equals(w.cur) || rArc != null) {
                                nextWaveCut(w, rm, rArc, to, sv, t);
                                sNow = sv;
                            }
                        }
                    }
                    // Every run ends by dropping the power to S0. power() skips it when the
                    // previous line is already S0.
                    w.power("S0");
                    k = end + 1;
                    continue;
                }
                // Feeds that do not burn and fall outside a run are written at S0, or as a pause.
                if (m.dwell() != null) lines.add(dwellLine(m.dwell()));
                else {
                    NextWavePosition to = at.apply(m);
                    if (!to.equals(w.cur) || arc != null) {
                        nextWaveCut(w, m, arc, to, 0, t);
                    }
                }
                k++;
            }
        }

        if (airOn) lines.add("M9");
        lines.add("G00  Z" + homeZ);
        lines.add("G00  X" + num(0) + "  Y" + num(0));
        if (programEnd != null) lines.add(programEnd);

        return joined(lines);
    }

    /** The lines of a Next Wave laser file, with the current feed and position. */
    private static final class NextWaveLaserWriter {
        final List<String> lines = new ArrayList<>();
        String feedNow = "";
        NextWavePosition cur;

        void setFeed(String f) { if (!f.equals(feedNow)) { lines.add(f); feedNow = f; } }

        /** Adds a power line unless it repeats the previous line. */
        void power(String s) {
            // This stops back-to-back duplicate S lines, such as S0 written twice.
            if (lines.isEmpty() || !lines.get(lines.size() - 1).equals(s)) lines.add(s);
        }
    }

    /** One cut move: G01 for lines, G02/G03 with I/J for arcs, each with its S value. */
    private void nextWaveCut(NextWaveLaserWriter w, Move m, ArcStep arc,
            NextWavePosition to, int s, Tool t) {
        w.setFeed("F" + feed(m.rate(t)));
        if (arc != null) {
            // An arc writes Z only when it changes or when no position has been written yet.
            String z = w.cur != null && w.cur.z().equals(to.z()) ? "" : " Z" + to.z();
            w.lines.add((arc.clockwise ? "G02" : "G03")
                + " X" + to.x() + " Y" + to.y() + z
                + " I" + num(arc.ij.x()) + " J" + num(arc.ij.y()) + " S" + s);
        } else {
            w.lines.add("G01 " + to.words() + " S" + s);
        }
        w.cur = to;
    }

    /** A travel to {@code to}. The first one rises to the safe height, moves
     *  across and feeds down. Later ones cross at the higher of {@code over}
     *  and the current Z, and feed down when the target is lower. */
    private void nextWaveTravel(NextWaveLaserWriter w, NextWavePosition to,
            double over, String safeZ, Tool t) {
        NextWavePosition c = w.cur;
        // The first travel rises to safe Z, crosses at that height and feeds down to the cut.
        if (c == null) {
            w.lines.add("G00 Z" + safeZ);
            w.lines.add("G00 X" + to.x() + " Y" + to.y() + " Z" + safeZ);
            w.setFeed("F" + feed(t.feedRate));
            w.lines.add("G1 " + to.words());
            w.cur = to;
            return;
        }
        // A travel to the current position writes nothing.
        if (to.equals(c)) return;
        double liftZ = Math.max(over, Double.parseDouble(c.z()));
        // liftZ is in inches. It is converted to mm so num (which expects mm) writes it back in
        // this post's inches.
        String lift = liftZ > Double.parseDouble(c.z()) ? num(units.toMM(liftZ)) : c.z();
        if (c.x().equals(to.x()) && c.y().equals(to.y())) {
            // A purely vertical travel feeds down and rapids up.
            if (Double.parseDouble(to.z()) < Double.parseDouble(c.z())) {
                w.setFeed("F" + feed(t.feedRate));
                w.lines.add("G1 " + to.words());
            } else {
                w.lines.add("G00 " + to.words());
            }
        } else if (Double.parseDouble(to.z()) >= Double.parseDouble(lift)) {
            w.lines.add("G00 " + to.words());
        } else {
            // Otherwise the beam rises in place, crosses at the lift height and feeds down.
            if (!lift.equals(c.z())) w.lines.add("G00 X" + c.x() + " Y" + c.y() + " Z" + lift);
            w.lines.add("G00 X" + to.x() + " Y" + to.y() + " Z" + lift);
            w.setFeed("F" + feed(t.feedRate));
            w.lines.add("G1 " + to.words());
        }
        w.cur = to;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PostProcessor post)) return false;
        // Every field that copy carries is compared here. This must stay in step with hashCode.
        return includeComments == post.includeComments
            && spindleCodes == post.spindleCodes
            && Double.compare(spindleDelay, post.spindleDelay) == 0
            && Double.compare(arcTolerance, post.arcTolerance) == 0
            && Objects.equals(id, post.id)
            && Objects.equals(name, post.name)
            && Objects.equals(fileExtension, post.fileExtension)
            && units == post.units
            && Objects.equals(programEnd, post.programEnd)
            && dialect == post.dialect
            && Objects.equals(laser, post.laser)
            && Objects.equals(custom, post.custom)
            && Objects.equals(maxRPM, post.maxRPM)
            && Objects.equals(laserEnd, post.laserEnd)
            && Objects.equals(maxLineLength, post.maxLineLength)
            && Objects.equals(laserLayout, post.laserLayout);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name, fileExtension, units, includeComments, spindleCodes, spindleDelay, programEnd, dialect, laser, arcTolerance, custom, maxRPM, laserEnd, maxLineLength, laserLayout);
    }

    /** Puts header lines before rendered text. Lines in parentheses become
     *  comments in this post's syntax. Custom posts with comments off keep
     *  the text unchanged, and a leading `%` line stays first. */
    public String addingHeader(List<String> lines, String text) {
        if (lines.isEmpty()) return text;
        // Line endings follow the rendered text: CRLF when it has any, LF otherwise.
        String eol = text.contains("\r\n") ? "\r\n" : "\n";
        List<String> notes = new ArrayList<>();
        if (custom == null && this.isNextWaveLayout()) {
            for (String l : lines) {
                String t = noteText(l);
                // Next Wave posts use braces, so square brackets in notes become braces before
                // cleaning.
                if (t != null) notes.add(commentLine(this.commentText(t.replace("[", "{").replace("]", "}"))));
                else notes.add(l);
            }
            return String.join(eol, notes) + eol + text;
        }
        for (String l : lines) {
            String t = noteText(l);
            if (t != null) notes.add(commentLine(this.commentText(t)));
            else notes.add(l);
        }
        if (custom == null) return String.join(eol, notes) + eol + text;
        // Custom posts with comments off do not get the header lines at all.
        if (!custom.comments) return text;
        String block = String.join(eol, notes) + eol;
        // A leading "%" line must stay the first line, so the block goes after it.
        if (text.startsWith("%" + eol)) return "%" + eol + block + text.substring(1 + eol.length());
        return block + text;
    }

    private static String noteText(String l) {
        // Only a line that both starts with "(" and ends with ")" counts as a note. "()" gives
        // empty text.
        if (l.length() < 2 || !l.startsWith("(") || !l.endsWith(")")) return null;
        return l.substring(1, l.length() - 1);
    }


    /** Start-code lines from the configured words. One per line: each G or M
     *  code opens its own line and other words join the code before them.
     *  Otherwise the words stay one line. */
    static List<String> startCodeLines(String words, boolean onePerLine) {
        List<String> tokens = new ArrayList<>();
        // For example, "G90 G17 M3 S1000" becomes "G90", "G17" and "M3 S1000" in one-per-line
        // mode. Blank input gives no lines.
        for (String t : words.split("[ \t]+")) if (!t.isEmpty()) tokens.add(t);
        if (tokens.isEmpty()) return List.of();
        if (!onePerLine) return List.of(words);
        List<StringBuilder> out = new ArrayList<>();
        for (String t : tokens) {
            String u = t.toUpperCase(Locale.ROOT);
            boolean startsCode = u.length() > 1 && (u.charAt(0) == 'G' || u.charAt(0) == 'M')
                && Character.isDigit(u.charAt(1));
            // Words before the first code start the first line rather than being dropped.
            if (startsCode || out.isEmpty()) out.add(new StringBuilder(t));
            else out.get(out.size() - 1).append(' ').append(t);
        }
        List<String> lines = new ArrayList<>(out.size());
        for (StringBuilder b : out) lines.add(b.toString());
        return lines;
    }

    // User posts: the custom writer follows the user's CustomPost draft.

    private static double parsed(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    /** A fixed-point value without a negative zero. */
    private static String plain(double value, int places) {
        String s = fixed(value, places);
        if (s.startsWith("-") && Double.parseDouble(s) == 0.0) s = s.substring(1);
        return s;
    }

    private String renderCustom(JobSetup job, List<BitSection> sections, boolean oneFile,
            List<Integer> marks, List<Integer> bitMarks) {
        // Without a draft, a default draft named after the post is used.
        var d = custom != null ? custom : new CustomPost("", name, units);
        List<String> lines = new ArrayList<>();
        // The line counter is kept in an array so the lambda can change it, and it starts at the
        // draft's first number.
        int[] lineNo = {d.lineStart};
        Vec2 o = job.originOffset();
        double zOff = job.zOffset();
        double safe = job.safeZ + zOff;
        List<Entry> allToolpaths = new ArrayList<>();
        for (var sec : sections) allToolpaths.addAll(sec.toolpaths());

        // With two-digit G codes, only codes below 10 get a leading zero: G04, but G17 stays G17.
        IntFunction<String> g = i -> d.twoDigitG && i < 10 ? "G0" + i : "G" + i;
        // One code line, numbered when the post numbers lines.
        var code = (Consumer<String>) s -> {
            if (d.lineNumbers) {
                lines.add("N" + lineNo[0] + " " + s);
                lineNo[0] += d.lineStep;
            } else lines.add(s);
        };
        // A section with no toolpaths, or an index out of range, has no tool.
        IntFunction<Tool> tool = idx -> idx >= 0 && idx < sections.size()
            && !sections.get(idx).toolpaths().isEmpty()
            ? sections.get(idx).toolpaths().get(0).result().tool : null;
        // The template values for a section.
        IntFunction<Map<String, String>> vars = idx -> {
            Tool bit = tool.apply(idx);
            boolean inRange = idx >= 0 && idx < sections.size();
            String nextTool;
            if (idx + 1 < sections.size()) {
                Tool next = tool.apply(idx + 1);
                nextTool = next != null ? next.name : null;
            } else {
                // The last section's next tool comes from its own tool change.
                nextTool = inRange && sections.get(idx).toolChange() != null
                    ? sections.get(idx).toolChange().nextTool() : null;
            }
            var map = new HashMap<String, String>();
            // Text values are cleaned like comments, so a name cannot break a template line.
            map.put("jobName", commentText(job.name));
            map.put("date", CustomPost.today());
            map.put("generator", generator());
            map.put("postName", d.name);
            map.put("units", units.abbreviation());
            map.put("unitsCode", units == Units.inches ? "G20" : "G21");
            map.put("materialX", num(job.width));
            map.put("materialY", num(job.height));
            map.put("materialZ", num(job.thickness));
            map.put("safeZ", num(safe));
            map.put("toolName", commentText(bit != null ? bit.name : ""));
            map.put("toolNumber", String.valueOf(inRange ? sections.get(idx).toolNumber() : 1));
            map.put("toolDiameter", num(bit != null ? bit.diameter : 0.0));
            map.put("spindleRPM", String.valueOf(spindleS(bit != null ? bit.spindleRPM : 0)));
            map.put("nextTool", commentText(nextTool != null ? nextTool : ""));
            return map;
        };
        // A template expands line by line: comment and `%` lines pass through
        // as they are, the rest are code lines. The modal motion word is
        // forgotten afterwards.
        String[] lastWord = {""};
        var text = (BiConsumer<String, Map<String, String>>) (tmpl, values) -> {
            // The -1 keeps trailing empty lines, which are then skipped as blank anyway.
            for (String raw : CustomPost.expand(CustomPost.cleanText(tmpl), values).split("\n", -1)) {
                String trimmed = raw.strip();
                if (trimmed.isEmpty()) continue;
                if (trimmed.startsWith("(") || trimmed.startsWith(";") || trimmed.equals("%")) lines.add(trimmed);
                else code.accept(trimmed);
            }
            // After template text, the motion word is forgotten, so the next move writes it again.
            lastWord[0] = "";
        };
        CustomPost.DwellUnits pause = d.pauseUnits();
        var dwell = (BiFunction<Double, Integer, String>)
            (seconds, places) -> g.apply(4) + " " + pause.word() + pause.number(seconds, places);
        String rapidF = d.rapidFeed != null ? feed(d.rapidFeed) : null;
        var rapid = (Consumer<String>) axes -> code.accept(g.apply(0) + axes
            + (rapidF != null ? " F" + rapidF : ""));

        if (d.percent) lines.add("%");
        add(lines, comment(job.name + " - generated by " + generator()));
        add(lines, comment("Post processor: " + d.name));
        add(lines, comment("Pauses: " + g.apply(4) + " " + pause.word() + " in " + pause.label()));
        add(lines, comment("Material: " + num(job.width) + " x " + num(job.height) + " x "
            + num(job.thickness) + " " + units.abbreviation()));
        add(lines, comment("XY zero: " + job.xyOrigin.label() + ", Z zero: " + job.zOrigin.label()));
        add(lines, floorHeader(job, sections.isEmpty() ? null : sections.get(0).clearedFloor()));
        // Each tool number is listed once.
        Set<Integer> listed = new HashSet<>();
        for (int k = 0; k < sections.size(); k++) {
            var sec = sections.get(k);
            if (listed.add(sec.toolNumber())) {
                Tool t = tool.apply(k);
                if (t != null) add(lines, comment("Tool " + sec.toolNumber() + ": " + t.name));
            }
        }
        add(lines, comment("Toolpaths: " + names(allToolpaths)));
        if (!spindleCodes) add(lines, comment("Turn the router on before starting"));

        List<String> start = new ArrayList<>();
        if (d.absolute) start.add("G90");
        if (d.plane) start.add("G17");
        String extra = CustomPost.cleanText(d.startCodes).replace("\n", " ").strip();
        if (!extra.isEmpty()) start.add(extra);
        for (String l : startCodeLines(String.join(" ", start), d.startCodesOnePerLine)) code.accept(l);
        if (d.unitsCode) code.accept(units == Units.inches ? "G20" : "G21");
        text.accept(d.header, vars.apply(0));

        // True for every coolant mode except off, so that M9 is written at the end and at changes.
        boolean coolantOff = d.coolant != CustomPost.Coolant.off;
        String curX = "", curY = "", curZ = num(safe);
        for (int k = 0; k < sections.size(); k++) {
            var section = sections.get(k);
            bitMarks.add(lines.size());
            var values = vars.apply(k);
            Tool bit = tool.apply(k);
            // In one-file jobs, every section writes the tool-change text unless the mode is
            // pause.
            if (oneFile && d.toolChange != CustomPost.ToolChangeMode.pause) {
                text.accept(d.toolChangeText, values);
            } else {
                switch (d.toolChange) {
                    case m6 -> text.accept(d.toolChangeText, values);
                    case pause -> {
                        if (bit != null) add(lines, comment("Fit the " + bit.name + ", then press Start"));
                        code.accept("M0");
                    }
                    default -> { }
                }
            }
            rapid.accept(" Z" + num(safe));
            // The Z rapid above made G0 modal.
            lastWord[0] = g.apply(0);
            if (spindleCodes && bit != null) {
                text.accept(d.spindleOn, values);
                double wait = d.spinUpMs != null ? d.spinUpMs / 1000.0 : spindleDelay;
                if (wait > 0) code.accept(dwell.apply(wait, -1));
            }
            switch (d.coolant) {
                case flood -> code.accept("M8");
                case mist -> code.accept("M7");
                default -> { }
            }

            // Each section starts from unknown X and Y and from safe Z, with no remembered feed or
            // start point.
            curX = ""; curY = ""; curZ = num(safe);
            String lastFeed = "";
            Vec3 last = null;
            for (var entry : section.toolpaths()) {
                ToolpathResult result = entry.result();
                add(lines, comment("Toolpath: " + entry.spec().name));
                marks.add(lines.size());
                // R-mode posts split arcs into quarter turns.
                List<Step> fittedSteps = steps(result.moves, last, o);
                // Quarter turns keep every R arc at or below 90 degrees, where the sign rule above
                // stays unambiguous.
                if (d.arcs == CustomPost.ArcMode.r) fittedSteps = quarterTurns(fittedSteps, last);
                for (Step step : fittedSteps) {
                    List<String> words = new ArrayList<>();
                    Move m;
                    if (step instanceof MoveStep) {
                        m = ((MoveStep) step).move;
                        String x = num(m.to().x() - o.x()), y = num(m.to().y() - o.y()),
                               z = num(m.to().z() + zOff);
                        // A move that doesn't change the written position is
                        // left out; only its dwell is written.
                        if (x.equals(curX) && y.equals(curY) && z.equals(curZ)) {
                            // Dwells are kept in milliseconds and written in seconds with three
                            // decimals.
                            if (m.dwell() != null) code.accept(dwell.apply(m.dwell() / 1000.0, 3));
                            continue;
                        }
                        String word = g.apply(m.kind() == MoveKind.rapid ? 0 : 1);
                        // The motion word is written only when it changes, unless the draft
                        // repeats it.
                        if (d.repeatMotion || !word.equals(lastWord[0])) { words.add(word); }
                        lastWord[0] = word;
                        if (d.repeatCoords || !x.equals(curX)) words.add("X" + x);
                        if (d.repeatCoords || !y.equals(curY)) words.add("Y" + y);
                        if (d.repeatCoords || !z.equals(curZ)) words.add("Z" + z);
                        curX = x; curY = y; curZ = z;
                    } else {
                        // custom posts write XY arcs only
                        if (!(step instanceof ArcStep)) throw new IllegalStateException(
                                "custom posts don't write plane arcs");
                        ArcStep a = (ArcStep) step;
                        m = a.move;
                        String x = num(m.to().x() - o.x()), y = num(m.to().y() - o.y()),
                               z = num(m.to().z() + zOff);
                        String word = g.apply(a.clockwise ? 2 : 3);
                        if (d.repeatMotion || !word.equals(lastWord[0])) { words.add(word); }
                        lastWord[0] = word;
                        words.add("X" + x); words.add("Y" + y);
                        if (d.repeatCoords || !z.equals(curZ)) words.add("Z" + z);
                        String i = num(a.ij.x()), j = num(a.ij.y());
                        if (d.arcs == CustomPost.ArcMode.r) {
                            // R form: the radius from the written offsets,
                            // negative when the arc is the larger one, judged
                            // by which side of the chord the center lies on.
                            double sx = parsed(curX), sy = parsed(curY);
                            double ci = parsed(i), cj = parsed(j);
                            double ex = parsed(x), ey = parsed(y);
                            // The cross product of the chord (start to end) with the center offset
                            // tells which side of the chord the center is on. For a clockwise arc,
                            // a positive value means the center is on the far side, which makes
                            // this the larger arc.
                            double cross = (ex - sx) * cj - (ey - sy) * ci;
                            boolean large = a.clockwise ? cross > 0 : cross < 0;
                            // A larger-than-half arc takes a negative R, the usual G-code way to
                            // pick the long way round. For example, I3 J4 gives R5 or R-5.
                            words.add("R" + (large ? "-" : "") + plain(Math.sqrt(ci * ci + cj * cj), d.decimals));
                        } else {
                            words.add("I" + i); words.add("J" + j);
                        }
                        curX = x; curY = y; curZ = z;
                    }
                    if (m.kind() != MoveKind.rapid) {
                        String fd = feed(m.rate(result.tool));
                        if (!fd.equals(lastFeed)) { words.add("F" + fd); lastFeed = fd; }
                    } else if (rapidF != null) {
                        words.add("F" + rapidF);
                        lastFeed = rapidF;
                    }
                    code.accept(String.join(" ", words));
                    if (m.dwell() != null) code.accept(dwell.apply(m.dwell() / 1000.0, 3));
                }
                if (!result.moves.isEmpty()) last = result.moves.get(result.moves.size() - 1).to();
            }
            // Changes between sections are written here. The last section's change is written
            // after the loop.
            if (k + 1 < sections.size()) {
                ToolChange change = section.toolChange();
                if (change != null) {
                    Vec3 p = change.position();
                    double z = p.z() + zOff;
                    double travel = Math.max(safe, z);
                    if (!curZ.equals(num(travel))) rapid.accept(" Z" + num(travel));
                    if (coolantOff) code.accept("M9");
                    if (spindleCodes) text.accept(d.spindleOff, values);
                    add(lines, changeComment(change, job));
                    rapid.accept(" X" + num(p.x() - o.x()) + " Y" + num(p.y() - o.y()));
                    if (!num(z).equals(num(travel))) rapid.accept(" Z" + num(z));
                } else {
                    // Without a tool change there is still a bit change, so the tool rises, stops
                    // and shows a fit note.
                    if (!curZ.equals(num(safe))) rapid.accept(" Z" + num(safe));
                    if (coolantOff) code.accept("M9");
                    if (spindleCodes) text.accept(d.spindleOff, values);
                    Tool next = tool.apply(k + 1);
                    if (next != null) add(lines, comment(bitChangeText(next.name, sections.get(k + 1).clearedFloor(), false, job)));
                }
            }
        }

        // An empty job still expands the footer, using section 0's values.
        var endValues = vars.apply(Math.max(0, sections.size() - 1));
        ToolChange toolChange = sections.isEmpty() ? null : sections.get(sections.size() - 1).toolChange();
        if (toolChange != null) {
            Vec3 p = toolChange.position();
            double z = p.z() + zOff;
            double travel = Math.max(safe, z);
            if (!curZ.equals(num(travel))) rapid.accept(" Z" + num(travel));
            if (coolantOff) code.accept("M9");
            if (spindleCodes) text.accept(d.spindleOff, endValues);
            add(lines, changeComment(toolChange, job));
            rapid.accept(" X" + num(p.x() - o.x()) + " Y" + num(p.y() - o.y()));
            if (!num(z).equals(num(travel))) rapid.accept(" Z" + num(z));
        } else {
            if (!curZ.equals(num(safe))) rapid.accept(" Z" + num(safe));
            // The return to origin happens only when the draft asks for it and there is no tool
            // change.
            if (d.endPosition == CustomPost.EndPosition.origin) rapid.accept(" X" + num(0) + " Y" + num(0));
            if (coolantOff) code.accept("M9");
            if (spindleCodes) text.accept(d.spindleOff, endValues);
        }

        text.accept(d.footer, endValues);
        if (programEnd != null) code.accept(programEnd);
        if (d.percent) lines.add("%");

        // Whether lines end in CRLF or LF depends on the draft.
        String eol = d.crlf ? "\r\n" : "\n";
        return String.join(eol, lines) + eol;
    }
}
