package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a pass plan into words and reads whether a strategy exposes the per-pass bite.
 *
 * <p>A pass plan is given as the cumulative depth after each pass.
 */
public final class PassSummary {

    /** Label for the per-pass depth ceiling. */
    public static final String biteLabel = "Deepest bite per pass";
    public static final String endMillBiteLabel = "End mill: deepest bite per pass";
    /** Caption explaining the per-pass depth ceiling. */
    public static final String biteCaption =
            "The most this bit takes in one pass. Cut depth always wins: the cut is "
            + "split into equal passes no deeper than this.";
    /** Prefix for the end mill's own setting. */
    public static final String endMillPrefix = "End mill: ";

    /** Prefix for this bit's own setting. */
    public static final String thisBitPrefix = "This bit: ";

    /** The line a pass plan shows when there is nothing to cut. */
    public static final String nothingToCut =
            "Nothing to cut: the cut depth isn't below the start depth";

    private PassSummary() {}

    /** Whether {@code strategy} exposes the per-pass bite, by declaring the passes feature
     *  or by carrying the pass-count parameter. */
    public static boolean showsBite(ToolpathStrategy strategy) {
        if (strategy == null) return false;
        if (strategy.features().contains(SpecFeatures.passes)) return true;
        for (var d : strategy.parameters())
            if (d.key().equals(ToolpathGenerator.passCountParameter.key())) return true;
        return false;
    }

    /** Each pass's depth of cut, from a pass plan's cumulative depths. */
    public static List<Double> steps(double start, List<Double> passDepths) {
        var out = new ArrayList<Double>();
        double prev = start;
        for (double depth : passDepths) {
            out.add(depth - prev);
            prev = depth;
        }
        return out;
    }

    /** The largest pass's bite, <code>0</code> when there are no passes. */
    public static double deepest(double start, List<Double> passDepths) {
        // Starts from the first step rather than 0, so a plan of only negative steps still reports
        // its largest step.
        double max = 0; boolean any = false;
        for (double step : steps(start, passDepths)) { max = any ? Math.max(max, step) : step; any = true; }
        return any ? max : 0;
    }

    /** The plan as one line: the total depth and pass count, "up to" before the bite when
     *  the passes differ, no bite for a single pass, and {@link #nothingToCut} when there is
     *  nothing to cut. */
    public static String line(double start, List<Double> passDepths, Units u) {
        // The last cumulative depth must pass the start by more than 1e-9; an empty list, or a
        // plan ending at or above the start, has nothing to cut.
        if (passDepths == null || passDepths.isEmpty()
                || passDepths.get(passDepths.size() - 1) <= start + 1e-9) return nothingToCut;
        double end = passDepths.get(passDepths.size() - 1);
        var cut = length(end - start, u) + " deep"
                + (start > 1e-9 ? " (from " + u.format(start) + " to " + length(end, u) + ")" : "");
        int count = passDepths.size();
        if (count == 1) return cut + " in 1 pass";

        var sizes = steps(start, passDepths);
        double bite = deepest(start, passDepths), smallest = bite;
        for (double step : sizes) smallest = Math.min(smallest, step);
        // Passes count as even within 1e-6, so rounding noise in equal splits does not add "up
        // to": a 3 mm cut at 1 mm depths gives "3 mm deep in 3 passes of 1 mm".
        boolean even = smallest > bite - 1e-6;  // every pass as deep as the deepest
        return cut + " in " + count + " passes of "
                + (even ? "" : "up to ") + length(bite, u);
    }

    /** Caption for a setting the pass plan doesn't use, naming the pass count and bite. */
    public static String notUsedCaption(double start, List<Double> passDepths, Units u) {
        // Unlike line(), this does not guard the list, and it always says "equal" whether or not
        // the passes are.
        int count = passDepths.size();
        return "Not used: " + count + " equal pass" + (count == 1 ? "" : "es") + " of "
                + length(deepest(start, passDepths), u) + ".";
    }

    /** Caption for a setting the pass plan doesn't use, naming the pass count. */
    public static String notUsedCaption(int count) {
        return "Not used: " + count + " equal pass" + (count == 1 ? "" : "es") + ".";
    }

    /** A length followed by the unit's abbreviation. */
    static String length(double mm, Units u) {
        return u.format(mm) + " " + u.abbreviation();
    }
}
