package com.evmevik.burin.core.laser;

import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Units;

import java.util.List;

/** Checks whether a laser toolpath's height range fits within the beam's focus depth. */
public final class LaserFocus {
    private LaserFocus() {}

    /** A named focus depth in millimetres. */
    public record Preset(String label, double mm) {}

    public static final List<Preset> presets = List.of(new Preset("Diode module", 3.0), new Preset("CO2, 2″ lens", 5.0));

    /**
     * Shared by warning and isFocusWarning, so changing this text changes how warnings are
     * recognised.
     */
    static final String prefix = "The surface varies ";

    public static final String carveFirstNote =
            "Burn after the router files, same XY zero, Z zero at the material top";

    /** The Z range covered by the feed moves, zero for a flat one. Dwells are skipped. */
    public static double reliefRange(List<Move> moves) {
        // With no qualifying moves, lo stays above hi and the range comes out as zero.
        double lo = Double.POSITIVE_INFINITY, hi = Double.NEGATIVE_INFINITY;
        for (Move m : moves) {
            // Only feed moves count; a feed that carries a dwell is left out.
            if (m.kind() != MoveKind.feed || m.dwell() != null) continue;
            lo = Math.min(lo, m.to().z());
            hi = Math.max(hi, m.to().z());
        }
        return hi >= lo ? hi - lo : 0;
    }

    /** True when a machine without a Z axis would have to cover more height than the focus depth, with a small tolerance. */
    public static boolean outOfFocus(double range, double focusDepth, boolean hasZAxis) {
        // A machine with a Z axis is never out of focus, whatever the range.
        return !hasZAxis && range > focusDepth + 1e-9;
    }

    public static String warning(double range, double focusDepth, Units units) {
        String unit = units.abbreviation();
        return prefix + units.trimmed(range) + " " + unit
                + " under this toolpath, but the laser stays sharp over " + units.trimmed(focusDepth) + " " + unit +
                ". Burn it in parts at different heights, raise Focus depth in Laser Control if the lens allows it, or use a laser"
                + " with a Z axis.";
    }

    /**
     * Recognises warnings built by warning() by their fixed opening words.
     */
    public static boolean isFocusWarning(String s) {
        return s.startsWith(prefix);
    }
}
