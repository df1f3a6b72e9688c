package com.evmevik.burin.core.laser;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.ZOrigin;

import java.util.List;

/** Whether a laser's surface could run out of focus, and the notes a laser job carries. */
public final class LaserFocus {
    private LaserFocus() {}

    /** A laser module a preset can set the focus depth from. */
    public record Preset(String label, double mm) {}

    public static final List<Preset> presets = List.of(new Preset("Diode module", 3), new Preset("CO2, 2″ lens", 5));

    /** The spread in Z over the feed moves, zero when there are none. */
    public static double reliefRange(List<Move> moves) {
        // Start at opposite infinities so the first qualifying feed sets both bounds.
        double lo = Double.POSITIVE_INFINITY, top = Double.NEGATIVE_INFINITY;
        for (Move move : moves) {
            // Only feeds without a dwell count
            if (move.kind() != MoveKind.feed || move.dwell() != null) continue;
            lo = Math.min(lo, move.to().z());
            top = Math.max(top, move.to().z());
        }
        // With no qualifying feed, top stays below lo and the range is zero rather than negative
        // infinity.
        return top >= lo ? top - lo : 0;
    }

    /** Whether a laser without a Z axis can't stay in focus over the range. */
    public static boolean outOfFocus(double range, double focusDepth, boolean hasZAxis) {
        // The 1e-9 margin keeps a range equal to the focus depth, give or take rounding, from
        // warning. A laser with a Z axis never warns.
        return !hasZAxis && range > focusDepth + 1e-9;
    }

    /** The warning shown when the surface varies more than the focus depth. */
    public static String warning(double range, double focusDepth, Units units) {
        String unit = units.abbreviation();
        return "The surface varies " + units.trimmed(range) + " " + unit
            + " under this toolpath, but the laser stays sharp over " + units.trimmed(focusDepth) + " " + unit
            + ". Burn it in parts at different heights, raise Focus depth in Laser Control if the lens allows it, or use a laser with a Z axis.";
    }

    /** Whether a message is the focus warning, by the phrase it opens with. */
    public static boolean isFocusWarning(String w) {
        // Relies on warning() opening with this same prefix; rewording one without the other
        // breaks detection.
        return w.startsWith(prefix);
    }

    /** The carve-first note naming the job's Z zero. */
    public static String carveFirstNote(JobSetup job) {
        return job.zOrigin == ZOrigin.machineBed ? carveFirstNoteBed : carveFirstNote;
    }

    /** Matches the note under either Z zero. */
    public static boolean isCarveFirstNote(String n) {
        // Either variant counts, so a note written before the job's Z origin changed is still
        // recognised.
        return carveFirstNote.equals(n) || carveFirstNoteBed.equals(n);
    }

    /** The Z zero phrase for the job's Z origin. */
    public static String zZero(JobSetup job) {
        return job.zOrigin == ZOrigin.machineBed ? "Z zero on the machine bed" : "Z zero at the material top";
    }

    /**
     * Must match the opening words of warning().
     */
    static final String prefix = "The surface varies ";
    public static final String carveFirstNote = "Burn after the router files, same XY zero, Z zero at the material top";
    public static final String carveFirstNoteBed = "Burn after the router files, same XY zero, Z zero on the machine bed";
    /** The run sheet line for a job whose Z zero is the machine bed. */
    public static final String bedZeroRunSheetLine = "Job Setup's Z zero is the machine bed: if the laser has a Z axis, set Z zero with it focused on the bed (the file lifts it by the material thickness).";
}
