package com.evmevik.burin.core.bits;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.Units;

import java.util.ArrayList;
import java.util.List;

/**
 * Shank size — a cutter's own attribute: labels in the library's unit, the distinct sizes
 * present, and a filter on one size.
 */
public final class ToolShank {

    private ToolShank() {}

    /** A shank size in the library's unit: "6.35 mm" / "1/4"". Inches snap to 64ths
     *  within 0.02; anything else is shown in mm. */
    public static String label(double mm, Units units) {
        if (units == Units.inches) {
            double n64 = mm / 25.4 * 64;
            // Uses Math.round, while ToolNaming.size uses CFormat.rounded, so the two labels agree
            // only if those round the same way.
            double r = Math.round(n64);
            if (r > 0 && Math.abs(n64 - r) < 0.02) {
                int num = (int) r, den = 64;
                while (num % 2 == 0 && den > 1) { num /= 2; den /= 2; }
                int whole = num / den, rem = num % den;
                // Inch labels use a double quote, "1/4\"", where ToolNaming.size writes "1/4 in".
                if (den == 1) return whole + "\"";
                return whole > 0 ? whole + "-" + rem + "/" + den + "\"" : rem + "/" + den + "\"";
            }
        }
        // Anything not in inches, and inch sizes off a 64th, fall to mm.
        return ToolNaming.number(mm) + " mm";
    }

    /** The meta row segment: "6.35 mm shank" (null when the shank wasn't captured). */
    public static String rowText(Tool tool, Units units) {
        return tool.shank == null ? null : label(tool.shank, units) + " shank";
    }

    /** Distinct shank sizes present across tools (mm), ascending; sizes within 0.01 count as one. */
    public static List<Double> sizes(List<Tool> tools) {
        List<Double> all = new ArrayList<>();
        for (Tool t : tools) if (t.shank != null) all.add(t.shank);
        all.sort(Double::compare);
        List<Double> out = new ArrayList<>();
        // Each value is compared with the last one kept, so a run of values 0.005 apart collapses
        // into its first value even when the ends are more than 0.01 apart.
        for (double s : all) if (out.isEmpty() || Math.abs(out.get(out.size() - 1) - s) >= 0.01) out.add(s);
        return out;
    }

    /** Whether a tool's shank passes the filter (null filter = every tool). */
    public static boolean matches(Tool tool, Double filter) {
        // With a filter set, a tool with no shank never matches.
        return filter == null || (tool.shank != null && Math.abs(tool.shank - filter) < 0.01);
    }
}
