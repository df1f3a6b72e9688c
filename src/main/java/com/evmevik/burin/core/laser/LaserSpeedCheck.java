package com.evmevik.burin.core.laser;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.machine.CNCSpeedCheck;
import com.evmevik.burin.core.toolpaths.LaserEngraveStrategy;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;
import com.evmevik.burin.core.toolpaths.LaserParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * The numbers behind the laser Settings panel's speed checks: whether the program asks for more
 * than the laser's rapid rate, and whether the overscan leaves the head room to reach speed.
 */
public final class LaserSpeedCheck {

    private LaserSpeedCheck() {}

    /** Every speed this program sends, one entry per pass-table row; a row without a speed, or a
     *  program without a pass table, uses the tool's feed. */
    public static List<Double> passSpeeds(ToolpathSpec spec) {
        // A null table stands for "no pass table"; an empty table gives an empty list.
        var rows = LaserParameters.passTable(spec);
        var out = new ArrayList<Double>();
        if (rows == null) { out.add(spec.tool.feedRate); return out; }
        // A speed of zero or less counts as unset and falls back to the feed.
        for (var r : rows) out.add(r.speed() > 0 ? r.speed() : spec.tool.feedRate);
        return out;
    }

    /** The machine's rapid rate when some speed this program sends is faster than it, else null
     *  (including when the machine records no rate at all). */
    public static Double topSpeedExceeded(ToolpathSpec spec, LaserMachine machine) {
        double top = machine.rapidRate;
        // Written as a negation so that NaN, zero or a negative rate all mean no rate.
        if (!(top > 0)) return null;
        // 1e-6 slack, so a speed that equals the rate after rounding is not flagged.
        for (double v : passSpeeds(spec)) if (v > top + 1e-6) return top;
        return null;
    }

    /** Lower every speed this program sends to {@code top}: the single feed and, when the pass
     *  table is on, every row. The pass list is rewritten only when a row was too fast. */
    public static void capSpeeds(ToolpathSpec spec, double top) {
        // Capping the tool's feed also caps the table rows that fall back to it.
        if (spec.tool.feedRate > top) spec.tool.feedRate = top;
        if (!spec.parameters.bool(LaserParameters.passTable)) return;
        var rows = LaserParameters.passRows(spec.parameters.string("passList", ""));
        boolean any = false;
        var capped = new ArrayList<LaserParameters.Pass>();
        for (var r : rows) {
            if (r.speed() > top) any = true;
            // Every row is rebuilt with its power kept as it was.
            capped.add(new LaserParameters.Pass(r.power(), Math.min(r.speed(), top)));
        }
        // Writing only when a row changed leaves the stored text alone otherwise.
        if (any) spec.parameters.set("passList", LaserParameters.passListText(capped));
    }

    /** Whether the toolpath scans back and forth: an image always does, an engrave in its fill
     *  modes (fill when no mode is set). */
    public static boolean scans(ToolpathSpec spec) {
        if (spec.kind.equals(LaserImageStrategy.kindID)) return true;
        if (!spec.kind.equals(LaserEngraveStrategy.kindID)) return false;
        var mode = LaserEngraveStrategy.Mode.fromRawValue(spec.parameters.string(LaserEngraveStrategy.mode));
        // A missing or unknown mode counts as fill, which matches the engrave's default.
        if (mode == null) mode = LaserEngraveStrategy.Mode.fill;
        return mode == LaserEngraveStrategy.Mode.fill || mode == LaserEngraveStrategy.Mode.fillLine;
    }

    /** The length the head needs to come up to speed: speed² / 2a. Zero when the speed or the
     *  acceleration is not positive. */
    public static double rampDistance(double mmPerMin, double acceleration) {
        if (!(acceleration > 0) || !(mmPerMin > 0)) return 0;
        double mmPerSec = mmPerMin / 60;
        // For example, 6000 mm/min is 100 mm/s; with an acceleration of 500 mm/s² that needs 100²
        // / 1000 = 10 mm.
        return mmPerSec * mmPerSec / (2 * acceleration);
    }

    /** The upper bound of the overscan setting, 20 when it has no range. */
    private static double longestOverscan() {
        return LaserParameters.overscan.range() != null
                ? LaserParameters.overscan.range().upperBound() : 20;
    }

    /** The overscan to suggest: the needed distance rounded up to the next half millimetre, kept
     *  within the overscan setting's range. */
    public static double suggestedOverscan(double needed) {
        double lo = LaserParameters.overscan.range() != null
                ? LaserParameters.overscan.range().lowerBound() : 0;
        // Rounded up to the next 0.5, with 1e-9 slack so that an exact half is not pushed one step
        // higher: 3.2 gives 3.5 and 3.5 stays 3.5.
        double up = Math.ceil(needed * 2 - 1e-9) / 2;
        // Clamping to the range can return less than needed; beyondRange reports that case.
        return Math.min(longestOverscan(), Math.max(lo, up));
    }

    /** The numbers behind the overscan advice. {@code beyondRange} is set when the needed
     *  distance is more than the longest overscan. */
    public record EdgeCheck(double needed, double overscan, double suggested, boolean beyondRange) {}

    /** The overscan advice as numbers, or null when there is nothing to say: the toolpath does
     *  not scan, the laser records no acceleration, or the overscan is already long enough for
     *  the fastest speed the program sends (capped at the rapid rate). */
    public static EdgeCheck edgeCheck(ToolpathSpec spec, LaserMachine machine) {
        if (!scans(spec)) return null;
        if (machine.acceleration == null || !(machine.acceleration > 0)) return null;
        // Starts at negative infinity so the largest speed wins; passSpeeds always returns at
        // least one speed unless the pass table is empty.
        double v = Double.NEGATIVE_INFINITY;
        for (double s : passSpeeds(spec)) v = Math.max(v, s);
        // The head never goes faster than the rapid rate, so a faster request needs no more room
        // than that rate gives.
        if (machine.rapidRate > 0) v = Math.min(v, machine.rapidRate);
        double needed = rampDistance(v, machine.acceleration);
        double overscan = spec.parameters.doubleValue(LaserParameters.overscan);
        // Also returns null when either value is NaN.
        if (!(overscan < needed - 1e-9)) return null;
        return new EdgeCheck(needed, overscan, suggestedOverscan(needed), needed > longestOverscan() + 1e-9);
    }

    /** The edge advice's explanation; when the needed distance is beyond the longest overscan it
     *  goes on to suggest a slower speed. */
    public static String darkEdgesMessage(EdgeCheck check, Units u) {
        // Rounded up to a tenth so the advice never states less than what is needed.
        double need = Math.ceil(check.needed() * 10 - 1e-9) / 10;
        String msg = "The head needs " + length(need, u) + " to reach full speed, but the overscan is "
                + length(check.overscan(), u) + ".";
        if (check.beyondRange()) msg += " That's more than the longest overscan (" + length(longestOverscan(), u)
                + "), so a slower speed will give more even edges.";
        return msg;
    }

    /** The edge advice's button title. */
    public static String setOverscan(double mm, Units u) {
        return "Set overscan to " + length(mm, u);
    }

    /** The speed warning's headline. */
    public static final String tooFastHeadline = "Faster than your laser can go";

    /** The edge advice's headline. */
    public static final String darkEdgesHeadline = "Edges may burn darker";
    public static final String accelerationHelp =
            "How quickly the head gets up to speed (the lower of GRBL's $120 and $121). Read "
                    + "from the laser when it connects; leave it blank if you don't know. Used to "
                    + "check the overscan on engravings.";
    public static final String apply = "Apply";

    /** The explanation under the speed warning, naming the laser when a name is given. */
    public static String tooFastMessage(String laser, double top, Units u) {
        // A null or blank name is shown as "Your laser".
        String name = laser == null || laser.strip().isEmpty() ? "Your laser" : laser.strip();
        return name + " tops out at " + LaserParameters.feedText(top, u)
                + " (" + LaserSettingDifference.number(CFormat.rounded(top / 60 * 10) / 10.0)
                + " mm/s). It will run at that speed, so the burn will be darker than these "
                + "settings suggest. A good starting point is half the top speed.";
    }

    /** The warning's button: set the speed to what the laser can reach. */
    public static String useTopSpeed(double mmPerMin, Units u) {
        return "Use " + LaserParameters.feedText(mmPerMin, u);
    }

    /** The recommended speed for the given top speed, by the CNC speed check's rule. */
    public static double recommended(double top, Units u) {
        return CNCSpeedCheck.recommended(top, u);
    }

    /** A typed speed clamped by the CNC speed check's rule. */
    public static double clamp(double typed, Units u, double top) {
        return CNCSpeedCheck.clamp(typed, u, top);
    }

    /** Cap every speed of the program at the typed speed, clamped by {@link #clamp}. */
    public static void apply(ToolpathSpec spec, double typed, Units u, double top) {
        // The typed speed is clamped first, so the cap never goes past what the CNC rule allows.
        capSpeeds(spec, clamp(typed, u, top));
    }

    /** Millimetres in the user's length unit, with the unit's abbreviation. */
    static String length(double mm, Units u) {
        return u.trimmed(mm) + " " + u.abbreviation();
    }
}
