/*
 * Turns a TravelVerdict into user-facing wording: a title, then a message of one sentence per
 * overrun, an oversize sentence and advice on moving the origin. Lengths appear in millimetres or
 * inches. TravelCheck uses number and minutes for its log line, and TravelRange uses number for
 * its text.
 */
package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

/** Wording for the travel result. */
public final class TravelCheckText {
    public static final String startAnyway = "Start Anyway";
    public static final String dismiss = "OK";

    private TravelCheckText() {}

    public static String blockedTitle(String noun) {
        return "This job goes past the " + noun + "'s travel";
    }

    public static String warningTitle(String noun) {
        return "Check the job's position before starting";
    }

    /**
     * Blocked: overrun sentences, the soft-limit alarm sentence, then advice. Warning: overrun
     * sentences with an unsure tail, the oversize sentence, then advice or a size prompt. An Ok
     * verdict gives an empty string.
     */
    public static String message(TravelVerdict verdict, String noun, Units units) {
        if (verdict instanceof TravelVerdict.Blocked b) {
            var parts = new ArrayList<String>();
            for (var o : b.overruns()) parts.add(overrun(o, units));
            return String.join(" ", parts) + " The " + noun
                    + " would stop there with a soft-limit alarm. " + advice(b.overruns(), units);
        }
        if (verdict instanceof TravelVerdict.Warning w) {
            var parts = new ArrayList<String>();
            for (var o : w.overruns()) {
                parts.add(overrun(o, units) + (o.sure() ? "" : " (if this " + noun + " counts its travel that way)"));
            }
            if (w.oversize() != null) {
                parts.add("The job spans " + size(w.oversize(), units)
                        + (w.workArea() != null
                                ? ", more than the " + noun + "'s " + size(w.workArea(), units) + " work area."
                                : ", more than the work area."));
            }
            // Fix advice when there are overruns; otherwise a plain prompt for the oversize-only warning.
            if (!w.overruns().isEmpty()) {
                parts.add(advice(w.overruns(), units));
            } else {
                parts.add("Check the job's size against the work area.");
            }
            return String.join(" ", parts);
        }
        return "";
    }

    /** "At line 60 (about 3 min in), the head goes 112.7 mm past the right end of X." */
    public static String overrun(TravelOverrun o, Units units) {
        // Adding 1L makes the sum long, so the zero-based line turns one-based without int
        // overflow; under 60 seconds it reads "near the start".
        return "At line " + JobTimeText.grouped(o.line() + 1L)
                + " (" + (o.seconds() >= 60 ? JobTimeText.about(o.seconds()) + " in" : "near the start")
                + "), the head goes " + length(o.distance(), units) + " past the " + side(o) + " of "
                + o.axis().letter() + ".";
    }

    /** Names the origin move that clears each axis overrun in one direction. When an axis overruns
     * in both directions no single move clears it, so it says the job is too big instead. */
    public static String advice(List<TravelOverrun> overruns, Units units) {
        // For each axis the largest distance on each side is kept; both sides on one axis sets
        // tooBig, since no single shift clears both.
        var moves = new ArrayList<String>();
        boolean tooBig = false;
        for (TravelAxis a : TravelAxis.values()) {
            Double low = null;
            Double high = null;
            for (var o : overruns) {
                if (o.axis() != a) continue;
                if (o.high()) {
                    // Several overruns on one side: the move clears the farthest.
                    high = high == null ? o.distance() : Math.max(high, o.distance());
                } else {
                    low = low == null ? o.distance() : Math.max(low, o.distance());
                }
            }
            if (low != null && high != null) {
                tooBig = true;
            } else {
                // A low-side overrun is cleared by moving the origin toward the high end by that
                // distance: 12.5 mm past X's low end gives "12.5 mm to the right".
                if (low != null) moves.add(length(low, units) + " " + direction(a, true));
                if (high != null) moves.add(length(high, units) + " " + direction(a, false));
            }
        }
        // With no moves, as for an empty list or every axis overrunning both ways, the text says
        // the job is bigger than the travel; " on one axis" is added when other axes could still
        // be moved.
        if (moves.isEmpty() || tooBig) {
            return "The job is bigger than the travel"
                    + (moves.isEmpty() ? "" : " on one axis")
                    + ": make it smaller or check its size against the work area.";
        }
        return "Move the origin " + list(moves) + ", or check the job's size against the work area.";
    }

    static String side(TravelOverrun o) {
        return switch (o.axis()) {
            case x -> o.high() ? "right end" : "left end";
            case y -> o.high() ? "back end" : "front end";
            case z -> o.high() ? "top" : "bottom";
        };
    }

    static String direction(TravelAxis a, boolean towardHigh) {
        return switch (a) {
            case x -> towardHigh ? "to the right" : "to the left";
            case y -> towardHigh ? "toward the back" : "toward the front";
            case z -> towardHigh ? "up" : "down";
        };
    }

    /**
     * Joins with commas and a final "and": "a, b and c".
     */
    static String list(List<String> items) {
        if (items.isEmpty()) return "";
        if (items.size() == 1) return items.get(0);
        return String.join(", ", items.subList(0, items.size() - 1)) + " and " + items.get(items.size() - 1);
    }

    /**
     * Millimetres to inches by dividing by 25.4, two decimals: 25.4 gives "1.00 in"; millimetres
     * keep one decimal.
     */
    public static String length(double mm, Units units) {
        return units == Units.inches
                ? CFormat.fixed(mm / 25.4, 2) + " in"
                : CFormat.fixed(mm, 1) + " mm";
    }

    /**
     * Whole millimetres, or inches to one decimal: 304.8 × 203.2 mm gives "12.0 × 8.0 in".
     */
    static String size(Vec2 v, Units units) {
        return units == Units.inches
                ? CFormat.fixed(v.x() / 25.4, 1) + " × " + CFormat.fixed(v.y() / 25.4, 1) + " in"
                : CFormat.fixed(v.x(), 0) + " × " + CFormat.fixed(v.y(), 0) + " mm";
    }

    /** One decimal, with "-0.0" shown as "0.0". */
    public static String number(double v) {
        // A small negative such as -0.04 rounds to "-0.0" and is shown as "0.0".
        String s = CFormat.fixed(v, 1);
        return s.equals("-0.0") ? "0.0" : s;
    }

    /** "40 s" under a minute, else whole minutes such as "3 min". */
    static String minutes(double seconds) {
        // Whole minutes from 60 seconds on: 200 s gives "3 min".
        return seconds < 60 ? CFormat.roundedInt(seconds) + " s"
                : CFormat.roundedInt(seconds / 60) + " min";
    }
}
