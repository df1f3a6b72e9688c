package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.ArcPlane;
import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parses G-Code back into the motions it commands. It walks simple word-based G-Code
 * (G0/G1/G2/G3 plus G20/G21, G90/G91, G17/18/19, G4, M3/M4/M5): axis words define each absolute
 * (or incremental) move, G2/G3 arcs can be given as I/J/K center offsets (measured from the start
 * point) or an R radius, F commands are modal feeds, S commands are modal spindle/laser power,
 * M3/M4 turn the beam on and M5 turns it off, G4 dwell pauses in place, parentheses and ';' start
 * comments, and {@code %} is ignored.
 */
public final class GcodeMotion {

    private GcodeMotion() {}

    /** A G-Code word: a letter plus its numeric value. */
    public record Word(char letter, double value) {}

    /**
     * Parses G-Code text into ordered motion segments, starting at {@code start}.
     * Each segment's {@code seconds} is its travel time at the current feed (or the rapid rate).
     *
     * @param program   G-Code text
     * @param start     the starting tool position
     * @param rapidRate the G0 travel rate, mm/min
     * @param maxPower  the spindle/laser's rated power; S words are scaled by it into segment power
     *                  while the beam is on. Null forces every segment to power 0.
     */
    public static List<MotionSegment> parse(String program, Vec3 start, double rapidRate, Double maxPower) {
        return parse(program, start, rapidRate, maxPower, false);
    }

    /**
     * As {@link #parse(String, Vec3, double, Double)} with an explicit dwell unit: when
     * {@code dwellMilliseconds} is set, G4 P is read as milliseconds, otherwise as seconds.
     */
    public static List<MotionSegment> parse(String program, Vec3 start, double rapidRate, Double maxPower,
                                            boolean dwellMilliseconds) {
        return parse(program, start, rapidRate, maxPower, dwellMilliseconds, Units.millimeters, true);
    }

    /**
     * As {@link #parse(String, Vec3, double, Double, boolean)}, additionally taking the program's
     * starting units (inch values are scaled to millimeters) and whether it runs in laser mode,
     * where rapid moves carry no power.
     */
    public static List<MotionSegment> parse(String program, Vec3 start, double rapidRate, Double maxPower,
                                            boolean dwellMilliseconds, Units units, boolean laserMode) {
        return parse(program, start, rapidRate, maxPower, dwellMilliseconds, units, laserMode, false);
    }

    /**
     * As {@link #parse(String, Vec3, double, Double, boolean, Units, boolean)}, seeding the beam
     * from its state at the program head ({@code armedAtProgramStart}), so S-only lines can carry
     * power without an M3/M4 of their own.
     */
    public static List<MotionSegment> parse(String program, Vec3 start, double rapidRate, Double maxPower,
                                            boolean dwellMilliseconds, Units units, boolean laserMode,
                                            boolean armedAtProgramStart) {
        List<MotionSegment> out = new ArrayList<>();
        Vec3 p = start;
        // 25.4 mm per inch; it becomes the modal scale, and G20/G21 on a line replace it.
        double scale = units == Units.inches ? 25.4 : 1;
        boolean absolute = true;
        int motion = 0;
        ArcPlane plane = ArcPlane.xy;
        double feed = 0, s = 0;
        boolean beamOn = armedAtProgramStart;
        // A floor of 1 mm/min keeps rapid seconds finite when rapidRate is zero or negative.
        double rapid = Math.max(1, rapidRate);
        int lineIndex = -1;

        // The -1 limit keeps trailing empty lines so lineIndex matches source line numbers.
        for (String raw : program.split("\r\n|\n|\r", -1)) {
            lineIndex++;
            List<Word> words = words(raw);
            if (words.isEmpty()) continue;
            // Axis, arc and P/R/S words are per line; only F, S, motion, plane, units and distance
            // mode persist.
            Double x = null, y = null, z = null, i = null, j = null, k = null, pw = null, r = null, sw = null;
            List<Integer> gCodes = new ArrayList<>();
            List<Integer> mCodes = new ArrayList<>();
            boolean hasF = false;
            double lastF = 0;
            for (Word w : words) {
                double value = w.value();
                switch (w.letter()) {
                    case 'X' -> x = value;
                    case 'Y' -> y = value;
                    case 'Z' -> z = value;
                    case 'I' -> i = value;
                    case 'J' -> j = value;
                    case 'K' -> k = value;
                    case 'P' -> pw = value;
                    case 'R' -> r = value;
                    case 'S' -> sw = value;                 // modal spindle/laser power
                    case 'M' -> mCodes.add((int) CFormat.rounded(value));
                    // When several F words share a line, the last one wins.
                    case 'F' -> { feed = value; hasF = true; lastF = value; } // modal feed
                    // G values are taken times ten so G0 and G0.1 differ; e.g. G17 becomes 170 and
                    // G90 becomes 900.
                    case 'G' -> gCodes.add((int) CFormat.rounded(value * 10));
                    default -> { }
                }
            }
            boolean dwell = false;
            for (int g : gCodes) {
                switch (g) {
                    // Dividing by ten yields the modal motion 0…3 used by the switch below.
                    case 0, 10, 20, 30 -> motion = g / 10;   // G0 rapid, G1 cut, G2 cw, G3 ccw
                    case 40 -> dwell = true;                 // G4 dwell (pause from P, or S without P)
                    case 170 -> plane = ArcPlane.xy;
                    case 180 -> plane = ArcPlane.zx;
                    case 190 -> plane = ArcPlane.yz;
                    case 200 -> scale = 25.4;
                    case 210 -> scale = 1.0;
                    case 900 -> absolute = true;
                    case 910 -> absolute = false;
                    default -> { }
                }
            }
            // On a G4 without P, S gives the pause in seconds and leaves the stored power unchanged.
            Double dwellS = dwell && pw == null ? sw : null;
            // A G4 line with P still sets the stored power from S.
            if (sw != null && dwellS == null) s = sw;
            // Applied after the G codes so a G20/G21 on the same line governs this F.
            if (hasF) feed = lastF * scale;                  // modal F converts with the active units
            for (int m : mCodes) {
                if (m == 3 || m == 4) beamOn = true;   // M3 clockwise / M4 counter-clockwise: spindle on, set to S
                else if (m == 5) beamOn = false;       // M5: spindle off
            }

            if (dwell) {
                // S-only pauses are always seconds; P honours dwellMilliseconds. Example: P500 in
                // milliseconds mode gives 0.5 s.
                double secs = dwellS != null ? Math.max(0, dwellS) : Math.max(0, pw == null ? 0 : pw)
                        / (dwellMilliseconds ? 1000 : 1);
                // A dwell carries the stored power under the same rules as a move.
                double dwellPower = maxPower != null && maxPower > 0 && beamOn
                        && (motion != 0 || !laserMode) ? Math.min(1, Math.max(0, s / maxPower))
                        : 0;
                // A dwell changes no position: it holds in place for its pause.
                if (secs > 0) out.add(new MotionSegment(MotionSegment.Kind.dwell, p, p,
                        null, false, 0, dwellPower, secs, lineIndex));
                // A dwell line ignores any axis words on it.
                continue;
            }
            // Lines without axis words produce no move, even when they carry I/J/K or a motion
            // code.
            if (x == null && y == null && z == null) continue;
            Vec3 target = new Vec3(axis(x, p.x(), absolute, scale), axis(y, p.y(), absolute, scale),
                    axis(z, p.z(), absolute, scale));

            // Power applies only while the beam is on; in laser mode rapid moves carry none.
            double power = 0;
            if (maxPower != null && maxPower > 0 && beamOn && (motion != 0 || !laserMode)) {
                // Example: S500 with maxPower 1000 gives 0.5; values outside 0…maxPower are
                // clamped.
                power = Math.min(1, Math.max(0, s / maxPower));
            }

            MotionSegment seg = switch (motion) {
                // A floor of 1 mm/min keeps seconds finite when no F has been given.
                case 1 -> new MotionSegment(MotionSegment.Kind.cut, p, target, null, false, Math.max(1, feed), power, 0, lineIndex);
                case 2, 3 -> {
                    // I/J/K are offsets from the arc's start point to its center; missing ones count
                    // as 0. Without any of them, R gives the radius instead.
                    Vec3 c = new Vec3(p.x() + (i != null ? i : 0) * scale,
                            p.y() + (j != null ? j : 0) * scale,
                            p.z() + (k != null ? k : 0) * scale);
                    if (i == null && j == null && k == null && r != null) {
                        c = radiusCenter(p, target, r * scale, plane, motion == 2);
                    }
                    yield new MotionSegment(MotionSegment.Kind.cut, p, target, c, plane, motion == 2, Math.max(1, feed), power, 0, lineIndex);
                }
                default -> new MotionSegment(MotionSegment.Kind.rapid, p, target, null, false, rapid, power, 0, lineIndex);
            };
            double length = seg.length();
            // Feed is per minute, so times 60 gives seconds; e.g. 100 mm at 600 mm/min takes 10 s.
            seg.seconds = length / seg.feed * 60;
            // The position advances even for dropped near-zero moves.
            p = target;
            // Moves of 1e-9 mm or less are dropped, so no zero-length travel reaches the timeline.
            if (length > 1e-9) out.add(seg);
        }
        return out;
    }

    /** As {@link #parse(String, Vec3, double, Double)} without a rated power, so every segment has power 0. */
    public static List<MotionSegment> parse(String program, Vec3 start, double rapidRate) {
        return parse(program, start, rapidRate, null);
    }

    /**
     * R-format arc center: the circle through start and end with the given radius. A positive
     * radius takes the short arc, a negative one the long arc; a radius shorter than half the chord
     * puts the center on the chord's midpoint.
     */
    public static Vec3 radiusCenter(Vec3 a, Vec3 b, double radius, ArcPlane plane, boolean clockwise) {
        double au, av, bu, bv;
        // Maps the plane to (u, v) axes whose order matches MotionSegment.inPlane, so the chosen
        // side agrees with its sweep direction.
        switch (plane) {
            case zx: au = a.z(); av = a.x(); bu = b.z(); bv = b.x(); break;
            case yz: au = a.y(); av = a.z(); bu = b.y(); bv = b.z(); break;
            default: au = a.x(); av = a.y(); bu = b.x(); bv = b.y(); break;
        }
        double du = bu - au, dv = bv - av, d = Math.sqrt(du * du + dv * dv);
        // Coincident endpoints, or a NaN distance, give the start point as center.
        if (!(d > 1e-12)) return a;
        // Clamping at 0 is what puts undersized radii on the chord midpoint.
        double h = Math.sqrt(Math.max(0, radius * radius - d * d / 4));
        double side = clockwise ? -1 : 1;
        if (radius < 0) side = -side;     // the long side of the chord
        // Steps h along the chord's unit normal from its midpoint.
        double cu = au + du / 2 - side * h * dv / d;
        double cv = av + dv / 2 + side * h * du / d;
        return switch (plane) {
            case zx -> new Vec3(cv, a.y(), cu);
            case yz -> new Vec3(a.x(), cu, cv);
            default -> new Vec3(cu, cv, a.z());
        };
    }

    private static double axis(Double v, double current, boolean absolute, double scale) {
        if (v == null) return current;
        return absolute ? v * scale : current + v * scale;
    }

    /** Splits a G-Code line into its letter/value words. Comments are stripped; {@code %} markers ignored. */
    public static List<Word> words(String line) {
        List<Word> out = new ArrayList<>();
        String upper = line.toUpperCase(Locale.ROOT);
        // ';' comments run to end of line; parenthesized comments may appear mid-line and must not drop the words after them.
        int semi = upper.indexOf(';');
        String text = semi >= 0 ? upper.substring(0, semi) : upper;
        char[] c = text.toCharArray();
        int k = 0, depth = 0;
        while (k < c.length) {
            char ch = c[k];
            if (ch == '(') { depth++; k++; continue; }
            if (ch == ')') { depth = Math.max(0, depth - 1); k++; continue; }
            if (depth == 0 && Character.isLetter(ch)) {
                int e = k + 1;
                while (e < c.length && c[e] == ' ') e++;                 // X -5 means X-5
                int numStart = e;
                while (e < c.length && (Character.isDigit(c[e]) || c[e] == '.' || c[e] == '-' || c[e] == '+')) e++;
                if (e > numStart) {
                    Double value = parseNumber(new String(c, numStart, e - numStart));
                    if (value != null) out.add(new Word(ch, value));
                }
                // Letters without a number are skipped without producing a word.
                k = Math.max(e, k + 1);
            } else {
                k++;
            }
        }
        return out;
    }

    private static Double parseNumber(String text) {
        try {
            return Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
