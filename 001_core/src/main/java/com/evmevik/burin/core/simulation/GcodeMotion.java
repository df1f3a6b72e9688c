/*
 * Turns G-code text into timed motion segments in the program's own coordinates, one line at a
 * time. words tokenises each line after comments are removed. parse keeps modal state from line to
 * line: motion mode, units, absolute or incremental distances, feed, spindle value and laser
 * on/off. From that state it emits a cut, rapid or dwell segment with its duration in seconds. The
 * position carries over between lines, starting from the caller's start point.
 */
package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The useful motion in generated G-code. Laser power is only applied while the beam is on and the
 * modal motion is not a rapid.
 */
public final class GcodeMotion {
    private GcodeMotion() {
    }

    record Word(char letter, double value) {
    }

    /**
     * Feed and spindle values persist across lines; rapid is floored at 1 so rapid durations stay
     * finite. lineIndex counts every raw line, blanks included.
     */
    public static List<MotionSegment> parse(String program, Vec3 start, double rapidRate, Double maxPower) {
        var out = new ArrayList<MotionSegment>();
        Vec3 pos = start;
        double units = 1; // to millimetres
        boolean absolute = true;
        int motion = 0;
        double feed = 0;
        double spindle = 0;
        boolean lasing = false;
        double rapid = Math.max(1, rapidRate);
        int lineIndex = -1;
        // The -1 limit keeps trailing empty lines so indices match the source's line count.
        for (var raw : program.split("\r\n|\n|\r", -1)) {
            lineIndex++;
            var words = words(raw);
            if (words.isEmpty()) continue;
            Double x = null, y = null, z = null, i = null, j = null, p = null;
            var gs = new ArrayList<Integer>();
            var ms = new ArrayList<Integer>();
            boolean hasF = false;
            double extractF = 0;
            for (var w : words) {
                double v = w.value();
                switch (w.letter()) {
                    case 'X' -> x = v;
                    case 'Y' -> y = v;
                    case 'Z' -> z = v;
                    case 'I' -> i = v;
                    case 'J' -> j = v;
                    case 'P' -> p = v;
                    // The raw feed is stored now and rescaled at the units check below, once any
                    // G20 or G21 on the same line is known: "G20 F10" gives 254 mm/min.
                    case 'F' -> { feed = v; hasF = true; extractF = v; }
                    case 'S' -> spindle = v;
                    // Scaling by ten before rounding lets integer cases separate codes: G1 becomes
                    // 10, G4 becomes 40, and G20 becomes 200.
                    case 'G' -> gs.add((int) CFormat.rounded(v * 10));
                    case 'M' -> ms.add((int) CFormat.rounded(v));
                    default -> { }
                }
            }
            boolean dwell = false;
            for (int g : gs) switch (g) {
                // Maps 0, 10, 20 and 30 back to motion modes 0 to 3, which persist until changed.
                case 0, 10, 20, 30 -> motion = g / 10;
                case 40 -> dwell = true;
                case 200 -> units = 25.4;
                case 210 -> units = 1;
                case 900 -> absolute = true;
                case 910 -> absolute = false;
                default -> { }
            }
            if (hasF) feed = extractF * units;
            for (int m : ms) switch (m) {
                // The laser state only gates power; it does not change the geometry or timing of
                // moves.
                case 3, 4 -> lasing = true;
                case 5 -> lasing = false;
                default -> { }
            }
            if (dwell) {
                // Every dwell is timed in seconds, even with inch units active.
                double seconds = Math.max(0, p != null ? p : 0);
                // Power is S over maxPower clamped to 0..1, and only while lasing in a non-rapid
                // mode: S500 with maxPower 1000 gives 0.5.
                double dwellPower = maxPower != null && maxPower > 0 && lasing && motion != 0 ? Math.min(1, Math.max(0, spindle / maxPower)) : 0;
                // A dwell stays at the current position, so its length is zero; a missing or
                // non-positive P adds nothing.
                if (seconds > 0) out.add(new MotionSegment(MotionSegment.Kind.dwell, pos, pos, null, false, 0, dwellPower, seconds, lineIndex));
                continue;
            }
            // Lines without axis words only update modal state.
            if (x == null && y == null && z == null) continue;
            var target = new Vec3(axis(x, pos.x(), absolute, units), axis(y, pos.y(), absolute, units), axis(z, pos.z(), absolute, units));
            MotionSegment seg;
            double power = 0;
            if (maxPower != null && maxPower > 0 && lasing && motion != 0)
                power = Math.min(1, Math.max(0, spindle / maxPower));
            switch (motion) {
                case 1 -> seg = new MotionSegment(MotionSegment.Kind.cut, pos, target, null, false, Math.max(1, feed), power, 0, lineIndex);
                case 2, 3 -> {
                    var centre = new Vec2(pos.x() + (i != null ? i : 0) * units, pos.y() + (j != null ? j : 0) * units);
                    seg = new MotionSegment(MotionSegment.Kind.cut, pos, target, centre, motion == 2, Math.max(1, feed), power, 0, lineIndex);
                }
                // Rapids move at the rapid rate with zero power.
                default -> seg = new MotionSegment(MotionSegment.Kind.rapid, pos, target, rapid, 0, lineIndex);
            }
            double length = seg.length();
            // The feed is in mm per minute: 10 mm at 600 mm/min takes 1 s.
            seg.seconds = length / seg.feed * 60;
            // The position advances even when a negligible move is dropped below.
            pos = target;
            if (length > 1e-9) out.add(seg);
        }
        return out;
    }

    public static List<MotionSegment> parse(String program, Vec3 start, double rapidRate) {
        return parse(program, start, rapidRate, null);
    }

    private static double axis(Double value, double current, boolean absolute, double units) {
        if (value == null) return current;
        // Incremental values add to the current position: current 5, value 2 and inch units give 5
        // + 50.8 = 55.8.
        return absolute ? value * units : current + value * units;
    }

    /** Parenthesised and semicolon comments are stripped; words inside them never enter the stream. */
    static List<Word> words(String line) {
        var out = new ArrayList<Word>();
        // Uppercasing lets lowercase letters match the letter switch in parse.
        String u = line.toUpperCase(Locale.ROOT);
        // Everything after the first semicolon is dropped, even inside parentheses.
        int semi = u.indexOf(';');
        if (semi >= 0) u = u.substring(0, semi);
        char[] a = u.toCharArray();
        int depth = 0;
        for (int k = 0; k < a.length; ) {
            char c = a[k];
            if (c == '(') {
                depth++;
                k++;
                continue;
            }
            if (c == ')') {
                // Nesting is counted, and a stray closing parenthesis cannot push depth below
                // zero.
                depth = Math.max(0, depth - 1);
                k++;
                continue;
            }
            // Spaces between a letter and its number are skipped, so "X 10" reads as X10.
            if (depth == 0 && Character.isLetter(c)) {
                int e = k + 1;
                while (e < a.length && a[e] == ' ') e++;
                int b = e;
                while (e < a.length && (Character.isDigit(a[e]) || a[e] == '.' || a[e] == '-' || a[e] == '+')) e++;
                if (e > b) {
                    var v = parseNumber(new String(a, b, e - b));
                    // Text like "1-2" fails to parse and the word is silently dropped.
                    if (v != null) out.add(new Word(c, v));
                }
                // Advance by at least one so a non-digit symbol can never stall the scan.
                k = Math.max(e, k + 1);
                continue;
            }
            k++;
        }
        return out;
    }

    /** The parsed number, or null when the text is not one. */
    private static Double parseNumber(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException ignored) {
        }
        return null;
    }
}
