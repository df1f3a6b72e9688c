package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.relief.Relief3D;
import com.evmevik.burin.core.relief.ReliefSurface;

import java.util.List;
import java.util.UUID;

/**
 * The laser-specific parameter definitions shared by the laser strategies, together with
 * the helpers those strategies use to resolve them and emit moves.
 */
public final class LaserParameters {

    private LaserParameters() {}

    // ── Definitions ────────────────────────────────────────────────────────────

    /** Laser: passes. Number of times to repeat each pass. */
    public static final ParameterDescriptor passes = ParameterDescriptor.integer(
            "passes", "Passes", 1, new ClosedRange(1, 50),
            "How many times to go over each shape. Thick material cuts cleaner in several fast passes than one slow one.", "Laser");

    /** Laser: air assist on for this toolpath. */
    public static final ParameterDescriptor airAssist = ParameterDescriptor.bool(
            "airAssist", "Air assist", true,
            "Switch the air pump on for this toolpath (needs air assist set up for the laser).", "Laser");

    /** How far the head is lowered before each pass (zero or negative). */
    public static final ParameterDescriptor zStep = ParameterDescriptor.length(
            "zStep", "Z step per pass", 0.0, new ClosedRange(-5.0, 0.0),
            "Lower the head this much before each pass (negative). Keeps the focus at the cut as it gets deeper. " +
            "Needs a laser with a Z axis.", "Laser");

    /**
     * Carving: whether to raise and lower the head with the surface of a model under the
     * shapes. {@code on} warns when no model lies under the shapes and burns flat;
     * {@code auto} follows a model when one lies under the shapes and burns flat otherwise.
     */
    public static final ParameterDescriptor followSurface = ParameterDescriptor.choice(
            "followSurface", "Follow the surface",
            List.of(new ParameterDescriptor.Choice("auto", "When on a 3D model"),
                    new ParameterDescriptor.Choice("on", "On"),
                    new ParameterDescriptor.Choice("off", "Off")),
            "auto",
            "On a carved 3D model the head moves up and down with the surface so the beam stays " +
            "sharp. Needs a laser with a Z axis; a fixed-focus laser burns flat and warns when the " +
            "surface varies more than its focus depth.", "Laser");

    /** Carving with {@link #followSurface}: the height added to the surface the head follows. */
    public static final ParameterDescriptor focusOffset = ParameterDescriptor.length(
            "focusOffset", "Focus offset", 0.0, new ClosedRange(-5.0, 5.0),
            "Raise (+) or lower (\u2212) the head from the surface it follows, for a lens that " +
            "focuses above or below the material.", "Laser");

    /**
     * The surface a carve follows for one group of shapes: the model surface under them, the
     * focus offset added to its height, and the largest horizontal step a move is split into.
     */
    public record SurfaceFollow(ReliefSurface surface, double focusOffset, double step) {
        /** The beam height over a horizontal point: the surface plus the focus offset. */
        public double z(Vec2 p) {
            // A point off the model has no surface height and counts as height 0, so the beam sits
            // at the focus offset there.
            Double s = surface.z(p);
            return (s != null ? s.doubleValue() : 0.0) + focusOffset;
        }
    }

    /**
     * The surface to follow for these shapes, or null for a flat burn. {@code on} with no
     * model below is noted in warnings; a model deeper than the material fails the toolpath.
     */
    public static SurfaceFollow surfaceFollow(ToolpathInput input, List<String> warnings) {
        String mode = input.spec().parameters.string(followSurface);
        // Off skips the model lookup entirely, so no warning is given even when a model lies under
        // the shapes.
        if (mode.equals("off")) return null;
        List<UUID> frames = Relief3D.modelsUnder(input);
        if (frames.isEmpty()) {
            if (mode.equals("on"))
                warnings.add("Follow the surface is on, but no 3D model lies under these shapes: the burn is flat.");
            return null;
        }
        ReliefSurface surface = new ReliefSurface(input.project(), frames);
        // A model that gives an empty surface falls back to a flat burn without a warning, even in
        // "on" mode.
        if (surface.isEmpty()) return null;
        // The 1e-6 tolerance keeps a model exactly as deep as the material from failing on
        // rounding.
        if (surface.maxDepth() > input.job().thickness + 1e-6) {
            Units u = input.job().units;
            throw ToolpathError.invalid("The model is " + u.format(surface.maxDepth()) + " " + u.abbreviation()
                    + " deep but the material is only " + u.format(input.job().thickness) + " "
                    + u.abbreviation() + " thick. Make it shallower or use thicker material.");
        }
        return new SurfaceFollow(surface, input.spec().parameters.doubleValue(focusOffset),
                Math.min(1.0, 4 * surface.cellSize));
    }

    /**
     * Point the builder's height at the surface to follow, with its step and travel height.
     * Does nothing when there is no surface to follow.
     */
    static void startFollowing(MoveBuilder b, ToolpathInput input, List<String> warnings) {
        SurfaceFollow f = surfaceFollow(input, warnings);
        if (f == null) return;
        // After this the builder heights follow the surface, including the focus offset. Travel
        // moves use the offset as their height.
        b.follow = f::z;
        b.followStep = f.step();
        b.followTravel = f.focusOffset();
    }

    // ── Cut style ──────────────────────────────────────────────────────────────

    /** Dot mode: fire at regular points along each shape instead of a continuous line. */
    public static final ParameterDescriptor dotMode = ParameterDescriptor.bool(
            "dotMode", "Dot mode", false,
            "Instead of a continuous line, stop at regular points along each shape and fire for a set time. " +
            "Good for perforating leather or marking fold lines.", "Cut style");

    public static final ParameterDescriptor dotSpacing = ParameterDescriptor.length(
            "dotSpacing", "Dot spacing", 1.0, new ClosedRange(0.1, 50.0),
            "Distance between dots along the shape.", "Cut style");

    public static final ParameterDescriptor dotDwell = ParameterDescriptor.number(
            "dotDwell", "Dot time", 20.0, "ms", new ClosedRange(1.0, 5000.0),
            "How long the beam fires at each dot, in milliseconds.", "Cut style");

    public static final ParameterDescriptor perforate = ParameterDescriptor.bool(
            "perforate", "Perforation", false,
            "Cut a dashed line: a stretch at power, then a stretch with the beam off, and so on. " +
            "Parts stay held in the sheet and tear out cleanly.", "Cut style");

    public static final ParameterDescriptor perforationCut = ParameterDescriptor.length(
            "perforationCut", "Cut length", 2.0, new ClosedRange(0.1, 100.0),
            "Length of each cut stretch.", "Cut style");

    public static final ParameterDescriptor perforationSkip = ParameterDescriptor.length(
            "perforationSkip", "Skip length", 1.0, new ClosedRange(0.1, 100.0),
            "Length of each gap between cuts.", "Cut style");

    /** Lead-in: a short straight cut from the scrap side onto the shape. */
    public static final ParameterDescriptor leadIn = ParameterDescriptor.length(
            "leadIn", "Lead-in", 0.0, new ClosedRange(0.0, 20.0),
            "Start the beam this far away on the scrap side and cut into the shape, so the burn mark " +
            "where the beam switches on is off the part. 0 = none.", "Cut style");

    public static final ParameterDescriptor leadOut = ParameterDescriptor.length(
            "leadOut", "Lead-out", 0.0, new ClosedRange(0.0, 20.0),
            "Carry on this far onto the scrap side after the shape is finished. 0 = none.", "Cut style");

    /** The angle of a lead to the shape's edge. */
    public static final ParameterDescriptor leadAngle = ParameterDescriptor.angle(
            "leadAngle", "Lead angle", 45.0, new ClosedRange(10.0, 90.0),
            "Angle between the lead and the shape's edge.", "Cut style");

    /** The cut style definitions, as the cut strategies expose them together. */
    public static final List<ParameterDescriptor> cutStyle = List.of(dotMode, dotSpacing, dotDwell,
            perforate, perforationCut, perforationSkip, leadIn, leadOut, leadAngle);

    // ── Scanning ───────────────────────────────────────────────────────────────

    public static final ParameterDescriptor overscan = ParameterDescriptor.length(
            "overscan", "Overscan", 2.0, new ClosedRange(0.0, 20.0),
            "Run on past each end of a line with the beam off, so the head is up to speed while it burns. " +
            "Gives even edges.", "Scanning");

    public static final ParameterDescriptor scanOffset = ParameterDescriptor.length(
            "scanOffset", "Scanning offset", 0.0, new ClosedRange(-2.0, 2.0),
            "If lines engraved in opposite directions don't line up, set this to half the gap. Each line " +
            "starts this much early to make up for the laser's lag.", "Scanning");

    // ── Shared helpers ─────────────────────────────────────────────────────────
    // used by strategies across families, so they don't belong to any one of them.

    /** A run of cutting to add to an engraving row. See {@link #emitRow}. */
    record Run(Vec2 from, Vec2 to, Float power) {}

    /**
     * Emit a row of ordered runs as one raster line. Gaps between runs up to {@code breakGap}
     * are crossed at zero power; wider gaps get a run-out and a fresh run-in.
     *
     * <p>Every point is shifted back by {@code scanOffset} along the row, and each start and
     * end gets {@code overscan} of travel at zero power.
     */
    static void emitRow(MoveBuilder b, List<Run> runs, double overscan, double scanOffset, double breakGap) {
        emitRow(b, runs, overscan, scanOffset, breakGap, 0.0);
    }

    /** The row at a fixed beam height {@code z}. */
    static void emitRow(MoveBuilder b, List<Run> runs, double overscan, double scanOffset,
                        double breakGap, double z) {
        if (runs.isEmpty()) return;
        Run first = runs.get(0), last = runs.get(runs.size() - 1);
        Vec2 d = last.to().minus(first.from()).normalized();
        // When the row starts and ends at the same point the overall direction is zero, so the
        // first run's own direction is used instead. If that is also zero, the shift and overscan
        // vanish.
        if (d.equals(Vec2.zero)) d = first.to().minus(first.from()).normalized();
        Vec2 dir = d;
        // The shift is against the row direction, so each line starts early by scanOffset. Rows
        // burned in opposite directions shift opposite ways, closing a gap of twice the offset.
        Vec2 shift = dir.times(-scanOffset);

        // Every emitted point goes through this mapping, so the scan offset and fixed height apply
        // to run ends, gap crossings and overscan alike.
        java.util.function.Function<Vec2, Vec3> at = p -> new Vec3(p.plus(shift), z);
        java.util.function.Consumer<Vec2> leadIn = p -> {
            if (overscan > 0) {
                // Overscan starts before the point with a rapid, then a zero-power feed brings the
                // head up to speed before the first run burns.
                b.emit(MoveKind.rapid, at.apply(p.minus(dir.times(overscan))));
                b.emit(MoveKind.feed, at.apply(p), 0f);
            } else {
                b.emit(MoveKind.rapid, at.apply(p));
            }
        };
        java.util.function.Consumer<Vec2> leadOut = p -> {
            if (overscan > 0) b.emit(MoveKind.feed, at.apply(p.plus(dir.times(overscan))), 0f);
        };

        leadIn.accept(first.from());
        for (int i = 0; i < runs.size(); i++) {
            Run r = runs.get(i);
            if (i > 0) {
                Vec2 gapStart = runs.get(i - 1).to();
                // Gaps no wider than breakGap are crossed at zero power without slowing down.
                // Wider gaps run out and run back in, so the head is at speed again when the next
                // run starts.
                if (gapStart.distance(r.from()) > breakGap) {
                    // Wide gap: run out, then run in to the next run.
                    leadOut.accept(gapStart);
                    leadIn.accept(r.from());
                } else {
                    // This feed has zero power, so the gap is crossed without burning.
                    b.emit(MoveKind.feed, at.apply(r.from()), 0f);
                }
            }
            // A run's power may be null, which is passed through to the builder unchanged.
            b.emit(MoveKind.feed, at.apply(r.to()), r.power());
        }
        // The last run ends with a zero-power overscan past its end, matching the run-in at the
        // start.
        leadOut.accept(last.to());
    }

    /** Trace a chain as a cut: rapid to its start, feed along it, back to the start if closed. */
    static void trace(MoveBuilder b, List<Vec2> pts, boolean closed) {
        trace(b, pts, closed, 0.0);
    }

    static void trace(MoveBuilder b, List<Vec2> pts, boolean closed, double z) {
        trace(b, pts, closed, z, null, null);
    }

    /** A trace at the given power and feed scale. */
    static void trace(MoveBuilder b, List<Vec2> pts, boolean closed, double z,
                      Float power, Float feedScale) {
        if (pts.isEmpty()) return;
        Vec2 first = pts.get(0);
        // Reaching the start is a rapid, so no power or feed scale applies until the first feed.
        b.emit(MoveKind.rapid, new Vec3(first, z));
        for (int i = 1; i < pts.size(); i++)
            b.emit(MoveKind.feed, new Vec3(pts.get(i), z), power, feedScale);
        // A closed chain ends with a feed back to its first point, so the last segment is cut too.
        // The first point should not be repeated in pts, or that segment is cut twice.
        if (closed) b.emit(MoveKind.feed, new Vec3(first, z), power, feedScale);
    }

    /** The height of each pass: pass k at k times {@code zStep}, with at least one pass. */
    static double[] passHeights(int passes, double zStep) {
        // A pass count below 1 still yields one pass.
        double[] z = new double[Math.max(1, passes)];
        // Pass 0 is always at height 0, and later passes step down by zStep. For example, 3 passes
        // at -0.5 give 0, -0.5 and -1.0. The zero check keeps the result at plain 0 rather than
        // -0.0.
        for (int k = 0; k < z.length; k++) z[k] = zStep != 0 ? k * zStep : 0;
        return z;
    }

    /** A length in the given units, trailing zeros dropped. */
    private static String fmt(Units units, double mm) {
        String t = units.format(mm);
        if (t.contains(".")) {
            while (t.endsWith("0")) t = t.substring(0, t.length() - 1);
            if (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        }
        return t;
    }

    /** A feed rate in the given units with its abbreviation, one decimal for inches. */
    public static String feedText(double mmPerMin, Units units) {
        // Inches get one decimal because inch feed rates are small numbers where a whole number
        // would lose too much.
        return com.evmevik.burin.core.CFormat.fixed(units.fromMM(mmPerMin),
                units == Units.inches ? 1 : 0) + " " + units.feedAbbreviation();
    }

    /**
     * One line summarising a toolpath, for the row of the operations tree: the numbers a user
     * actually set, not the boilerplate. {@code 85% · 1200 mm/min · 3 passes} — power, feed,
     * passes, and only the style settings that are ON, so an outline row reads differently from
     * a dotted one without the row listing every parameter that exists.
     */
    public static String rowSummary(ToolpathSpec spec, Units units) {
        // The count is clamped to at least 1 to match passHeights, so the row never reads "0
        // passes".
        int n = Math.max(1, spec.parameters.integer(passes));
        List<String> parts = new java.util.ArrayList<>();
        // The power is stored as a fraction, so 0.85 shows as 85%.
        parts.add(Math.round(spec.tool.laserPower * 100) + "%");
        parts.add(feedText(spec.tool.feedRate, units));
        parts.add(n + " pass" + (n == 1 ? "" : "es"));
        String style = styleSummary(spec, units);
        if (!style.isEmpty()) parts.add(style);
        return String.join(" \u00b7 ", parts);
    }

    /**
     * Only the options that are on: the engrave mode, and for a cut the hold style, tabs and
     * leads when set.
     */
    public static String styleSummary(ToolpathSpec spec, Units units) {
        ParameterValues p = spec.parameters;
        String u = units.abbreviation();
        List<String> parts = new java.util.ArrayList<>();
        if (spec.kind.equals(LaserEngraveStrategy.kindID)) {
            String mode = p.string(LaserEngraveStrategy.mode);
            if      (mode.equals(LaserEngraveStrategy.Mode.line.rawValue)) parts.add("outline");
            else if (mode.equals(LaserEngraveStrategy.Mode.fillLine.rawValue)) parts.add("fill + outline");
            else if (mode.equals(LaserEngraveStrategy.Mode.offsetFill.rawValue)) parts.add("offset fill");
        }
        if (spec.kind.equals(LaserCutStrategy.kindID)) {
            // How the shape is held, if anything.
            if (p.bool(dotMode))        parts.add("dots every " + fmt(units, p.doubleValue(dotSpacing)) + " " + u);
            else if (p.bool(perforate)) parts.add("perforated " + fmt(units, p.doubleValue(perforationCut))
                                                  + "/" + fmt(units, p.doubleValue(perforationSkip)) + " " + u);
            if (spec.tabs.enabled) {
                // Tabs are listed as at least one whenever they are enabled, even with a zero
                // count.
                int n = Math.max(1, spec.tabs.countPerShape);
                parts.add(n + " tab" + (n == 1 ? "" : "s"));
            }
            double lin = p.doubleValue(leadIn), lout = p.doubleValue(leadOut);
            // Only the longer lead is shown, so differing lead-in and lead-out lengths read as one
            // number.
            if (lin > 0 || lout > 0) parts.add("lead " + fmt(units, Math.max(lin, lout)) + " " + u);
        }
        return String.join(" \u00b7 ", parts);
    }
}
