package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.XYOrigin;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.laser.LaserMachine;
import com.evmevik.burin.core.machine.GrblFlavor;
import com.evmevik.burin.core.relief.Relief3D;
import com.evmevik.burin.core.relief.ReliefSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

/// Parameters shared by the laser toolpaths, and the helpers that read them
/// and emit the moves the laser strategies have in common.
public final class LaserParameters {

    private LaserParameters() {}

    public static final ParameterDescriptor passes = ParameterDescriptor.integer(
            "passes", "Passes", 1,
            new ClosedRange(1.0, 50.0),
            "How many times to go over each shape.",
            "Laser"
        )
        .withDetail("Thick material cuts cleaner in several fast passes than one slow one.");

    public static final ParameterDescriptor airAssist = ParameterDescriptor.bool(
            "airAssist", "Air assist", true,
            "Turns the air pump on for this toolpath (needs air assist set up for the laser).",
            "Laser"
        );

    public enum PowerMode {
        laser,
        constant,
        dynamic;

        public static PowerMode of(String raw) {
            for (PowerMode m : values()) {
                if (m.name().equals(raw)) return m;
            }
            // An unknown or missing value falls back to following the laser's own setting.
            return laser;
        }
    }

    /// Per-toolpath override of the laser's own dynamic power setting. Only
    /// honoured on grbl 1.1; see [#effectiveDynamicPower].
    public static final ParameterDescriptor powerMode = ParameterDescriptor.choice(
            "powerMode", "Power mode",
            java.util.List.of(
                new ParameterDescriptor.Choice(PowerMode.laser.name(), "Laser's setting"),
                new ParameterDescriptor.Choice(PowerMode.constant.name(), "Constant (M3)"),
                new ParameterDescriptor.Choice(PowerMode.dynamic.name(), "Dynamic (M4)")
            ),
            PowerMode.laser.name(),
            "Dynamic eases off in corners so they don't burn darker. Constant keeps the set power.",
            "Laser"
        )
        .withDetail("Dynamic power eases off in corners and slow-downs so they don't burn darker. Constant power stays at the set power whatever the speed, which some people prefer for cutting.");

    /// Whether dynamic (`M4`) power is in effect for `spec` on `machine` —
    /// the resolved counterpart of [#powerMode], collapsing the laser-config
    /// case to the machine's own flag. Always `false` unless the controller
    /// is grbl 1.1.
    public static boolean effectiveDynamicPower(ToolpathSpec spec, LaserMachine machine) {
        // Other controllers never get M4 from here, whatever the per-toolpath choice says.
        if (machine.controller != GrblFlavor.grbl11) return false;
        return switch (PowerMode.of(spec.parameters.string(powerMode))) {
            case laser -> machine.dynamicPower;
            case constant -> false;
            case dynamic -> true;
        };
    }

    /// How far the head steps down in Z before each pass after the first.
    /// Stored as a negative value; users see a non-negative lowering
    /// ([#lowering]).
    public static final ParameterDescriptor zStep = ParameterDescriptor.length(
            "zStep", "Lower each pass by", 0.0,
            new ClosedRange(-5.0, 0.0),
            "Moves the head down this much before each pass, so the focus follows the cut.",
            "Laser"
        )
        .withDetail("Keeps the focus at the cut as it gets deeper. Needs a laser with a Z axis.");

    /// The non-negative distance a pass lowers the head by — the user-facing
    /// form of [#zStep].
    public static double lowering(double zStep) {
        // The negation undoes the stored sign, and the max keeps a stray positive zStep from
        // reading as a negative lowering. For example, zStep -1.5 gives 1.5, and zStep 0.3 gives
        // 0.
        return Math.max(0.0, -zStep);
    }

    /// The [#zStep] parameter value for a user-entered lowering (a positive
    /// distance), clamped at the descriptor's range. Non-finite input stores
    /// no lowering.
    public static double zStepForLowering(double mm) {
        // A negative or non-finite entry is folded to its magnitude or to zero, then held within 0
        // to 5 so it fits the zStep range of -5 to 0. For example, 7.2 stores -5 and -1.5 stores
        // -1.5.
        double v = Math.min(5.0, Math.max(0.0, Double.isFinite(mm) ? Math.abs(mm) : 0.0));
        // Zero is returned as a plain 0.0 rather than negated, because negating 0.0 gives -0.0,
        // which would show up as "-0" in formatted text.
        return v == 0.0 ? 0.0 : -v;
    }

    public static final ParameterDescriptor followSurface = ParameterDescriptor.choice(
            "followSurface", "Follow the surface",
            java.util.List.of(
                new ParameterDescriptor.Choice("auto", "When on a 3D model"),
                new ParameterDescriptor.Choice("on", "On"),
                new ParameterDescriptor.Choice("off", "Off")
            ),
            "auto",
            "On a carved 3D model, the head moves with the surface so the beam stays sharp.",
            "Laser"
        )
        .withDetail("Needs a laser with a Z axis; a fixed-focus laser burns flat and warns when the surface varies more than its focus depth.");

    public static final ParameterDescriptor focusOffset = ParameterDescriptor.length(
            "focusOffset", "Focus offset", 0.0,
            new ClosedRange(-5.0, 5.0),
            "Raises (+) or lowers (−) the head from the surface it follows.",
            "Laser"
        )
        .withDetail("For a lens that focuses above or below the material.");

    /// The sampled surface the head follows, the signed focus offset added to
    /// it, and the segment length used along a run.
    public record SurfaceFollow(ReliefSurface surface, double focusOffset, double step) {

        /// Command Z for a point: the surface height plus the focus offset.
        /// A point off the surface counts as height 0.
        public double z(Vec2 p) {
            Double s = surface.z(p);
            // Off-surface points sit at height 0 plus the offset, so travel outside the model
            // stays at the top plane.
            return (s != null ? s : 0.0) + focusOffset;
        }
    }

    /// The surface the head should follow for these input shapes, or null
    /// when the burn is flat (set off, nothing under the shapes, or an empty
    /// surface). A model deeper than the material is refused.
    public static SurfaceFollow surfaceFollow(ToolpathInput input, List<String> warnings) {
        String mode = input.spec().parameters.string(followSurface);
        if (mode.equals("off")) return null;
        // "auto" and "on" differ only in the warning added when no model lies under the shapes.
        List<UUID> frames = Relief3D.modelsUnder(input);
        if (frames.isEmpty()) {
            if (mode.equals("on")) warnings.add(
                "Follow the surface is on, but no 3D model lies under these shapes: the burn is flat."
            );
            return null;
        }
        ReliefSurface surface = new ReliefSurface(input.project(), frames);
        // An empty surface gives a flat burn without any warning, even when the mode is "on".
        if (surface.isEmpty()) return null;
        // The small tolerance lets a model exactly as deep as the material pass despite rounding.
        if (surface.maxDepth() > input.job().thickness + 1e-6) {
            Units u = input.job().units;
            throw ToolpathError.invalid("The model is " + u.format(surface.maxDepth()) + " "
                + u.abbreviation() + " deep but the material is only "
                + u.format(input.job().thickness) + " " + u.abbreviation()
                + " thick. Make it shallower or use thicker material.");
        }
        return new SurfaceFollow(surface, input.spec().parameters.doubleValue(focusOffset),
            Math.min(1.0, 4.0 * surface.cellSize));
    }

    /// Hands the surface, its step and the focus offset (used for travel) to
    /// the builder when surface following applies.
    static void startFollowing(MoveBuilder b, ToolpathInput input, List<String> warnings) {
        // Warnings from surfaceFollow pass straight through; a flat result leaves the builder's
        // follow settings untouched.
        SurfaceFollow f = surfaceFollow(input, warnings);
        if (f == null) return;
        b.follow = f::z;
        b.followStep = f.step();
        b.followTravel = f.focusOffset();
    }

    public static final ParameterDescriptor dotMode = ParameterDescriptor.bool(
            "dotMode", "Dot mode", false,
            "Burns evenly spaced dots instead of a line, e.g. to perforate leather or mark folds.",
            "Cut style"
        )
        .withDetail("Instead of a continuous line, the head stops at regular points along each shape and fires for a set time. Good for perforating leather or marking fold lines.");

    public static final ParameterDescriptor dotSpacing = ParameterDescriptor.length(
            "dotSpacing", "Dot spacing", 1.0,
            new ClosedRange(0.1, 50.0),
            "Distance between dots along the shape.",
            "Cut style"
        );

    public static final ParameterDescriptor dotDwell = ParameterDescriptor.number(
            "dotDwell", "Dot time", 20.0, "ms",
            new ClosedRange(1.0, 5000.0),
            "How long the beam fires at each dot, in milliseconds.",
            "Cut style"
        );

    public static final ParameterDescriptor perforate = ParameterDescriptor.bool(
            "perforate", "Perforation", false,
            "Cuts a dashed line, so parts stay held in the sheet and tear out cleanly.",
            "Cut style"
        )
        .withDetail("A stretch at power, then a stretch with the beam off, and so on.");

    public static final ParameterDescriptor perforationCut = ParameterDescriptor.length(
            "perforationCut", "Cut length", 2.0,
            new ClosedRange(0.1, 100.0),
            "Length of each cut stretch.",
            "Cut style"
        );

    public static final ParameterDescriptor perforationSkip = ParameterDescriptor.length(
            "perforationSkip", "Skip length", 1.0,
            new ClosedRange(0.1, 100.0),
            "Length of each gap between cuts.",
            "Cut style"
        );

    public static final ParameterDescriptor leadIn = ParameterDescriptor.length(
            "leadIn", "Lead-in length", 0.0,
            new ClosedRange(0.0, 20.0),
            "Starts each cut on the scrap side, so the mark where the beam turns on is off the part.",
            "Cut style"
        )
        .withDetail("The beam starts this far away on the scrap side and cuts into the shape.");

    public static final ParameterDescriptor leadOut = ParameterDescriptor.length(
            "leadOut", "Lead-out length", 0.0,
            new ClosedRange(0.0, 20.0),
            "Carries each cut on past its end, onto the scrap side.",
            "Cut style"
        );

    public static final ParameterDescriptor leadAngle = ParameterDescriptor.angle(
            "leadAngle", "Lead angle", 45.0,
            new ClosedRange(10.0, 90.0),
            "Angle between the lead and the shape's edge.",
            "Cut style"
        );

    public static final ParameterDescriptor pierceTime = ParameterDescriptor.number(
            "pierceTime", "Pierce time", 0.0, "ms",
            new ClosedRange(0.0, 10_000.0),
            "Holds the head still with the beam on where each cut starts, so it burns through first.",
            "Cut style"
        );

    public static final ParameterDescriptor overcut = ParameterDescriptor.length(
            "overcut", "Overcut length", 0.0,
            new ClosedRange(0.0, 20.0),
            "On closed shapes, cuts a little past the start point so the cut joins up cleanly.",
            "Cut style"
        );

    public static final ParameterDescriptor rampLength = ParameterDescriptor.length(
            "rampLength", "Ramp length", 0.0,
            new ClosedRange(0.0, 20.0),
            "Eases the power up and down at the ends of each cut, so they don't burn darker.",
            "Cut style"
        );

    public static final ParameterDescriptor rampStart = ParameterDescriptor.percent(
            "rampStart", "Ramp starts at", 0.2,
            new ClosedRange(0.0, 1.0),
            "Power at the very ends of the ramp, as a share of the pass's power.",
            "Cut style"
        );

    /// The cut-style parameters.
    public static final java.util.List<ParameterDescriptor> cutStyle = java.util.List.of(
        dotMode, dotSpacing, dotDwell,
        perforate, perforationCut, perforationSkip,
        leadIn, leadOut, leadAngle,
        pierceTime, overcut,
        rampLength, rampStart
    );

    public static final java.util.List<LaserSwitch> switches = java.util.List.of(
        new LaserSwitch("leadIn", "Lead-in", null,
            java.util.List.of(leadIn),
            java.util.List.of(1.0),
            java.util.List.of()),
        new LaserSwitch("leadOut", "Lead-out", null,
            java.util.List.of(leadOut),
            java.util.List.of(1.0),
            java.util.List.of()),
        new LaserSwitch("pierce", "Pierce delay", null,
            java.util.List.of(pierceTime),
            java.util.List.of(200.0),
            java.util.List.of()),
        new LaserSwitch("overcut", "Overcut", null,
            java.util.List.of(overcut),
            java.util.List.of(1.0),
            java.util.List.of()),
        new LaserSwitch("ramp", "Power ramp", null,
            java.util.List.of(rampLength),
            java.util.List.of(2.0),
            java.util.List.of(rampStart)),
        new LaserSwitch("outline",
            "Own power and speed for the outline",
            "Burns the outline after the fill at its own power and speed, e.g. darker.",
            java.util.List.of(LaserEngraveStrategy.linePower, LaserEngraveStrategy.lineSpeed),
            null,
            java.util.List.of())
    );

    /// The switch whose first value has this key, or null.
    public static LaserSwitch laserSwitchStartingAt(String key) {
        for (LaserSwitch s : switches) {
            // Switches with no values are skipped, so the outline switch can only be matched here
            // through its first value, linePower.
            if (!s.values().isEmpty() && s.values().get(0).key().equals(key)) return s;
        }
        return null;
    }

    /// The switch that shows the parameter with this key, among its values
    /// or its also-shown parameters, or null.
    public static LaserSwitch laserSwitchShowing(String key) {
        for (LaserSwitch s : switches) {
            for (ParameterDescriptor d : s.values()) if (d.key().equals(key)) return s;
            // Values are checked before also-shown parameters within each switch, and the first
            // switch in list order wins.
            for (ParameterDescriptor d : s.alsoShown()) if (d.key().equals(key)) return s;
        }
        return null;
    }

    public static final ParameterDescriptor passTable = ParameterDescriptor.bool(
            "passTable", "Power and speed per pass", false,
            "Gives each pass its own power and speed, e.g. a light first pass to mark the line.",
            "Laser"
        )
        .withDetail("For example a light first pass to mark the line and stronger ones to cut through.");

    /// The per-pass power/speed table: `power:speed;power:speed;…` — two
    /// numbers per pass, pairs joined by `;`.
    public static final String passListKey = "passList";

    /// The most rows a table holds; parsing and writing stop at this many.
    public static final int maxPassRows = 20;

    /// One pass of the table: the laser power (0–1) and the cutting speed
    /// (0 means the tool's feed rate).
    public record Pass(double power, double speed) {}

    /// Parses the encoded table into rows. Malformed rows are skipped, and
    /// reading stops at the cap.
    public static List<Pass> passRows(String text) {
        List<Pass> rows = new ArrayList<>();
        for (String item : text.split(";")) {
            if (item.isEmpty()) continue;
            // The -1 limit keeps trailing empty fields, so "0.5:" splits into two parts. Its empty
            // speed then fails parsing and the row is skipped, instead of being read as a one-part
            // row.
            String[] parts = item.split(":", -1);
            if (parts.length != 2) continue;
            Double power = parseNumber(parts[0].strip());
            Double speed = parseNumber(parts[1].strip());
            if (power == null || speed == null) continue;
            // This is a guard for values such as a huge exponent ("1e999") that match the pattern
            // but parse to infinity.
            if (!Double.isFinite(power) || !Double.isFinite(speed)) continue;
            rows.add(new Pass(
                Math.min(1.0, Math.max(0.0, power)),
                Math.max(0.0, speed)
            ));
            // The cap counts only accepted rows, so malformed items before the limit do not use up
            // any of it.
            if (rows.size() == maxPassRows) break;
        }
        return rows;
    }

    /// Plain decimals and scientific notation only: no hex, no `Infinity`,
    /// no stray characters.
    private static Double parseNumber(String t) {
        // The regex needs a digit on at least one side of the point. "5.", ".5", "-2e3" and "+1"
        // pass; ".", "e5", "0x1" and "NaN" do not.
        if (t.isEmpty() || !t.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) return null;
        return Double.parseDouble(t);
    }

    /// Encodes rows into the field's format, capped like the parser reads.
    /// Numbers are written in plain positional decimal so the parser reads
    /// them back.
    public static String passListText(List<Pass> rows) {
        List<String> out = new ArrayList<>();
        // Only the first maxPassRows rows are written, which matches what passRows will read back.
        for (Pass r : rows.subList(0, Math.min(rows.size(), maxPassRows))) {
            // Power keeps four decimals (0.12345 becomes 0.1235) and speed keeps one (1800.04
            // becomes 1800), before trailing zeros are trimmed.
            out.add(compact(r.power(), 4) + ":" + compact(r.speed(), 1));
        }
        return String.join(";", out);
    }

    /// Fixed-point text with trailing zeros and a bare trailing point
    /// trimmed; `"-0"` becomes `"0"`.
    private static String compact(double v, int decimals) {
        String t = CFormat.fixed(v, decimals);
        if (t.contains(".")) {
            while (t.endsWith("0")) t = t.substring(0, t.length() - 1);
            if (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        }
        // A small negative value that rounds to zero prints as "-0", which would be stored as a
        // distinct value, so it is normalised here.
        return t.equals("-0") ? "0" : t;
    }

    /// The table rows when opted in and the text holds at least one row;
    /// otherwise null, and the uniform passes apply.
    public static List<Pass> passTable(ToolpathSpec spec) {
        if (!spec.parameters.bool(passTable)) return null;
        List<Pass> rows = passRows(spec.parameters.string(passListKey, ""));
        // An opted-in table with no parsable rows falls back to uniform passes rather than
        // producing a job with no passes.
        return rows.isEmpty() ? null : rows;
    }

    /// The rows to seed the table with: one row per pass, at the current
    /// power and speed.
    public static List<Pass> startingRows(ToolpathSpec spec) {
        return startingRows(spec.parameters.integer(passes), spec.tool.laserPower, spec.tool.feedRate);
    }

    /// One row per pass (at least one, at most [#maxPassRows]) at the given
    /// power and speed.
    public static List<Pass> startingRows(int passes, double power, double speed) {
        List<Pass> rows = new ArrayList<>();
        // The count is held to 1..maxPassRows, so the seeded table always round-trips through
        // passListText and passRows without loss.
        int n = Math.min(maxPassRows, Math.max(1, passes));
        for (int i = 0; i < n; i++) rows.add(new Pass(power, speed));
        return rows;
    }

    /// One pass as the writer emits it. `power` and `feedScale` are `null`
    /// for the laser's own settings.
    record PassPlan(Float power, Float feedScale, double level) {}

    /// The passes to emit: the table's rows, or the uniform Passes count.
    static List<PassPlan> passPlan(ToolpathSpec spec) {
        List<Pass> rows = passTable(spec);
        List<PassPlan> plan = new ArrayList<>();
        if (rows == null) {
            // The stored count is floored at one, so a bad value still yields a single pass.
            int n = Math.max(1, spec.parameters.integer(passes));
            for (int i = 0; i < n; i++) {
                // Uniform passes carry no power or feed override, so every pass runs at the
                // laser's own settings; the level is only the tool's power.
                plan.add(new PassPlan(null, null, spec.tool.laserPower));
            }
            return plan;
        }
        double feed = spec.tool.feedRate;
        for (Pass r : rows) {
            plan.add(new PassPlan(
                (float) r.power(),
                (r.speed() > 0.0 && feed > 0.0 && r.speed() != feed)
                    ? (float) (r.speed() / feed) : null,
                r.power()
            ));
        }
        return plan;
    }

    public static final ParameterDescriptor overscan = ParameterDescriptor.length(
            "overscan", "Overscan", 2.0,
            new ClosedRange(0.0, 20.0),
            "Runs on past each end of a line with the beam off, so the head burns at full speed.",
            "Scanning"
        )
        .withDetail("The head is up to speed while it burns, which gives even edges.");

    public static final ParameterDescriptor scanOffset = ParameterDescriptor.length(
            "scanOffset", "Scanning offset", 0.0,
            new ClosedRange(-2.0, 2.0),
            "If lines engraved in opposite directions don't line up, set this to half the gap.",
            "Scanning"
        )
        .withDetail("Each line starts this much early to make up for the laser's lag.");

    /// Warning for when a row's run-up was cut short at the travel floor.
    static final String overscanShortened =
        "The run-up before some lines was shortened so the head never travels past the job's"
        + " origin (the material's bottom-left corner). For the full run-up, move the design"
        + " in from that edge by the Overscan amount.";

    /// A straight piece of burning, from one point to another. A `null`
    /// power burns at the laser's own power.
    record Run(Vec2 from, Vec2 to, Float power) {}

    /// Emits one scan row: a beam-off run-up before it and run-out after it,
    /// with beam-off feeds across gaps no wider than `breakGap`; a wider gap
    /// gets its own run-out and run-up. Returns whether any run-up or
    /// run-out was shortened at `floor`.
    ///
    /// @param floor the point the head must not travel past, or null when
    ///     there is none.
    static boolean emitRow(MoveBuilder b, List<Run> runs, double overscan, double scanOffset,
                           double breakGap) {
        return emitRow(b, runs, overscan, scanOffset, breakGap, 0.0, null);
    }

    static boolean emitRow(MoveBuilder b, List<Run> runs, double overscan, double scanOffset,
                           double breakGap, double z) {
        return emitRow(b, runs, overscan, scanOffset, breakGap, z, null);
    }

    static boolean emitRow(MoveBuilder b, List<Run> runs, double overscan, double scanOffset,
                           double breakGap, double z, Vec2 floor) {
        if (runs.isEmpty()) return false;
        Run first = runs.get(0);
        Run last = runs.get(runs.size() - 1);
        /* The row gets its scan direction from its outer ends, even when the
         * middle is stitched of many shapes. */
        Vec2 d = last.to().minus(first.from()).normalized();
        // When the row closes on itself, its outer ends coincide and give a zero direction, so the
        // first run's own direction is used instead.
        if (d.equals(Vec2.zero)) d = first.to().minus(first.from()).normalized();
        Vec2 dir = d;
        // Every point is shifted back along the scan direction by the scanning offset.
        Vec2 shift = dir.times(-scanOffset);

        // How far the head may run past a point in a direction before crossing
        // the floor; flags when that is less than the overscan.
        boolean[] shortened = { false };
        java.util.function.Function<Vec2, Vec3> at = p -> new Vec3(p.plus(shift), z);

        java.util.function.BiFunction<Vec2, Vec2, Double> reach = (p, dd) -> {
            if (floor == null) return overscan;
            Vec2 q = p.plus(shift);
            double t = overscan;
            // Along a direction that runs back toward the floor, the head may travel only as far
            // as the distance to the floor divided by how steeply it approaches. For example, with
            // q.x 1.0 above floor.x, dd.x -0.5 and overscan 2, the run is limited to 2. Components
            // within 1e-12 of zero, or pointing away, set no limit.
            if (dd.x() < -1e-12) t = Math.min(t, (q.x() - floor.x()) / -dd.x());
            if (dd.y() < -1e-12) t = Math.min(t, (q.y() - floor.y()) / -dd.y());
            // A point already past the floor would give a negative reach; zero turns the run-up
            // into a plain rapid instead.
            t = Math.max(0.0, t);
            // The small tolerance keeps rounding in the division from flagging an overscan that
            // was not really cut short.
            if (t < overscan - 1e-9) shortened[0] = true;
            return t;
        };

        /* Run-up and run-out ends that land within rounding of the floor are
         * snapped onto it. */
        java.util.function.Function<Vec2, Vec3> runEnd = p -> {
            Vec2 q = p.plus(shift);
            if (floor != null) {
                if (Math.abs(q.x() - floor.x()) < 1e-9) q = q.withX(floor.x());
                if (Math.abs(q.y() - floor.y()) < 1e-9) q = q.withY(floor.y());
            }
            return new Vec3(q, z);
        };

        /* A beam-off run-up into the point, or a plain rapid to it when there
         * is no room for one. */
        Consumer<Vec2> leadIn = p -> {
            // With no overscan there is nothing to reach for, and the floor is not checked, so the
            // shortened flag stays clear.
            double run = overscan > 0.0 ? reach.apply(p, dir.times(-1)) : 0.0;
            if (run > 0.0) {
                // The run-up rapids to a point behind the run start, then feeds in with power 0,
                // so the head is already at speed when burning begins.
                b.emit(MoveKind.rapid, runEnd.apply(p.minus(dir.times(run))));
                b.emit(MoveKind.feed, at.apply(p), 0.0f);
            } else b.emit(MoveKind.rapid, at.apply(p));
        };

        Consumer<Vec2> leadOut = p -> {
            double run = overscan > 0.0 ? reach.apply(p, dir) : 0.0;
            if (run > 0.0) b.emit(MoveKind.feed, runEnd.apply(p.plus(dir.times(run))), 0.0f);
        };

        leadIn.accept(first.from());
        for (int i = 0; i < runs.size(); i++) {
            Run r = runs.get(i);
            if (i > 0) {
                Vec2 gapStart = runs.get(i - 1).to();
                // Gaps up to breakGap are crossed at feed with the beam off, which keeps the head
                // at speed. A wider gap ends with a run-out and restarts with a run-up, rather
                // than crawling across at cutting feed.
                if (gapStart.distance(r.from()) > breakGap) {
                    leadOut.accept(gapStart);
                    leadIn.accept(r.from());
                } else b.emit(MoveKind.feed, at.apply(r.from()), 0.0f);
            }
            b.emit(MoveKind.feed, at.apply(r.to()), r.power());
        }
        leadOut.accept(last.to());
        return shortened[0];
    }

    /// The point the head must not travel past: the origin corner of a
    /// bottom-left origin job, or null for any other origin.
    static Vec2 travelFloor(JobSetup job) {
        // Only a bottom-left origin gets a floor; other origins allow run-ups anywhere.
        return job.xyOrigin == XYOrigin.bottomLeft ? job.originOffset() : null;
    }

    /// Emits a rapid to the first point, then feed moves through the rest,
    /// and back to the start when closed.
    static void trace(MoveBuilder b, List<Vec2> pts, boolean closed) {
        trace(b, pts, closed, 0.0, null, null);
    }

    /// As above, at the pass's Z.
    static void trace(MoveBuilder b, List<Vec2> pts, boolean closed, double z) {
        trace(b, pts, closed, z, null, null);
    }

    /// As above, burning at the pass's power and feed scale; `null` keeps
    /// the laser's own settings.
    static void trace(MoveBuilder b, List<Vec2> pts, boolean closed, double z, Float power, Float feedScale) {
        if (pts.isEmpty()) return;
        Vec2 first = pts.get(0);
        b.emit(MoveKind.rapid, new Vec3(first, z));
        // Every point after the first is a feed, so the path starts at the first point with a
        // single rapid.
        for (int i = 1; i < pts.size(); i++) b.emit(MoveKind.feed, new Vec3(pts.get(i), z), power, feedScale);
        // Closing repeats the first point, so a closed list should not already end on its start.
        if (closed) b.emit(MoveKind.feed, new Vec3(first, z), power, feedScale);
    }

    /// The Z of each pass, `index × zStep`, clamped at the bottom of the
    /// material with a warning when a pass would go below it.
    static double[] passHeights(int passes, double zStep, JobSetup job, List<String> warnings) {
        // A negative thickness is treated as zero, so every pass is held at Z 0.
        double floor = -Math.max(0.0, job.thickness);
        boolean clamped = false;
        // At least one height is returned, even for a pass count of zero or less.
        double[] z = new double[Math.max(1, passes)];
        for (int k = 0; k < z.length; k++) {
            // A zero step keeps every pass at 0.
            double h = zStep != 0.0 ? k * zStep : 0.0;
            // The tolerance keeps a pass that lands exactly on the bottom from being counted as
            // clamped and raising a warning.
            if (h < floor - 1e-9) {
                clamped = true;
                h = floor;
            }
            z[k] = h;
        }
        // Only one warning is added, however many passes were clamped.
        if (clamped) {
            Units u = job.units;
            warnings.add(
                "The Z steps would take the head below the bottom of the material ("
                + u.format(job.thickness) + " " + u.abbreviation() + " thick). The lower passes stay at the bottom instead."
            );
        }
        return z;
    }

    /// `units.format` text with trailing zeros and a bare trailing point
    /// trimmed.
    private static String fmt(Units units, double mm) {
        // Unlike compact, this does not map "-0", so a tiny negative value may read as "-0".
        String t = units.format(mm);
        if (t.contains(".")) {
            while (t.endsWith("0")) t = t.substring(0, t.length() - 1);
            if (t.endsWith(".")) t = t.substring(0, t.length() - 1);
        }
        return t;
    }

    /// A feed rate for display: the number in the document's units plus its
    /// unit, e.g. `"1800 mm/min"`.
    public static String feedText(double mmPerMin, Units units) {
        // Inch feeds keep one decimal because their values are small; millimetre feeds are whole
        // numbers.
        return CFormat.fixed(units.fromMM(mmPerMin), units == Units.inches ? 1 : 0)
            + " " + units.feedAbbreviation();
    }

    /// The Laser card's one-line headline: `"1800–2400 mm/min · 6 passes
    /// (…) · outline"` when the table drives, the uniform form otherwise.
    public static String rowSummary(ToolpathSpec spec, Units units) {
        List<String> parts = new ArrayList<>();
        List<Pass> rows = passTable(spec);
        if (rows != null) {
            double lo = Double.POSITIVE_INFINITY;
            double hi = Double.NEGATIVE_INFINITY;
            List<String> powers = new ArrayList<>();
            for (Pass r : rows) {
                // A row speed of 0 stands for the tool's feed, so the range reflects the speed
                // actually used.
                double sp = r.speed() > 0.0 ? r.speed() : spec.tool.feedRate;
                lo = Math.min(lo, sp);
                hi = Math.max(hi, sp);
                // Row powers are shown as rounded percentages, so 0.355 reads as about 36%.
                powers.add(CFormat.roundedInt(r.power() * 100.0) + "%");
            }
            String speed = feedText(hi, units);
            int n = rows.size();
            // In a range only the upper speed carries the unit.
            parts.add(lo == hi ? speed : feedText(lo, units).split(" ")[0] + "–" + speed);
            parts.add(n + " pass" + (n == 1 ? "" : "es") + " (" + String.join(" / ", powers) + ")");
        } else {
            int n = Math.max(1, spec.parameters.integer(passes));
            // The tool's power is assumed to be a share between 0 and 1, so 0.8 shows as "80%".
            parts.add(Math.round(spec.tool.laserPower * 100.0) + "%");
            parts.add(feedText(spec.tool.feedRate, units));
            parts.add(n + " pass" + (n == 1 ? "" : "es"));
        }
        String style = styleSummary(spec, units);
        if (!style.isEmpty()) parts.add(style);
        return String.join(" · ", parts);
    }

    /// The engrave mode and the cut-style options that are switched on, as
    /// short words joined by `" · "`.
    public static String styleSummary(ToolpathSpec spec, Units units) {
        ParameterValues p = spec.parameters;
        String u = units.abbreviation();
        List<String> parts = new ArrayList<>();
        if (spec.kind.equals(LaserEngraveStrategy.kindID)) {
            String mode = p.string(LaserEngraveStrategy.mode);
            if (mode.equals(LaserEngraveStrategy.Mode.line.rawValue)) {
                parts.add("outline");
            } else if (mode.equals(LaserEngraveStrategy.Mode.fillLine.rawValue)) {
                parts.add("fill + outline");
            } else if (mode.equals(LaserEngraveStrategy.Mode.offsetFill.rawValue)) {
                parts.add("offset fill");
            }
        }
        if (spec.kind.equals(LaserCutStrategy.kindID)) {
            // Dot mode leaves out pierce, overcut and ramp; perforation leaves
            // out overcut and ramp.
            if (p.bool(dotMode)) {
                parts.add("dots every " + fmt(units, p.doubleValue(dotSpacing)) + " " + u);
            } else if (p.bool(perforate)) {
                parts.add("perforated " + fmt(units, p.doubleValue(perforationCut))
                    + "/" + fmt(units, p.doubleValue(perforationSkip)) + " " + u);
            }
            if (spec.tabs.enabled) {
                // A tab count below one still reads as one tab, matching a floor at one.
                int n = Math.max(1, spec.tabs.countPerShape);
                parts.add(n + " tab" + (n == 1 ? "" : "s"));
            }
            double lin = p.doubleValue(leadIn);
            double lout = p.doubleValue(leadOut);
            if (lin > 0.0 || lout > 0.0) {
                // Only the longer of the two leads is shown, to keep the headline short.
                parts.add("lead " + fmt(units, Math.max(lin, lout)) + " " + u);
            }
            // The nesting follows the rule above: pierce is shown unless dot mode is on, and
            // overcut and ramp also need perforation to be off.
            if (!p.bool(dotMode)) {
                if (p.doubleValue(pierceTime) > 0.0) {
                    parts.add("pierce " + CFormat.roundedInt(p.doubleValue(pierceTime)) + " ms");
                }
                if (!p.bool(perforate)) {
                    if (p.doubleValue(overcut) > 0.0) {
                        parts.add("overcut " + fmt(units, p.doubleValue(overcut)) + " " + u);
                    }
                    if (p.doubleValue(rampLength) > 0.0) {
                        parts.add("ramp " + fmt(units, p.doubleValue(rampLength)) + " " + u);
                    }
                }
            }
        }
        return String.join(" · ", parts);
    }
}
