package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;

import java.util.List;

/**
 * G-code preflight: walk a job and compute where the machine <em>actually travels</em> — the min/max
 * over every position it visits, plus the time at which it gets there.
 *
 * <p>This interpreter tracks G90 <em>and</em> G91 motion, follows G2/G3 arcs in the G17/G18/G19 planes
 * (sampling each arc's cardinal extremes), honours per-line units (G20/G21), machine-coordinate moves
 * (G53), offset commands (G92/G10), dwells (G4) and G28/G30 positions, and skips lines that begin with
 * {@code $}, {@code %} or {@code [}.
 */
public final class JobExtents {

    /** A travel coordinate reached during the run, with the source line and cumulative time. */
    public record Reach(double value, int line, double seconds) { }

    public final Reach[] low = new Reach[3];
    public final Reach[] high = new Reach[3];
    public final Reach[] firstBelow = new Reach[3];
    public final Reach[] firstAbove = new Reach[3];
    /** Indices of lines that go through a G28/G30 position. */
    public final java.util.List<Integer> storedPositionLines = new java.util.ArrayList<>();

    /** Estimated time over the whole job, in seconds. */
    public double totalSeconds = 0.0;

    public static final double pastTolerance = 0.005; // margin past a travel bound before it counts as exceeded

    public boolean moves() {
        // An axis gets a low only when noted, so this is true once any axis has been reached.
        return java.util.Arrays.stream(low).anyMatch(r -> r != null);
    }

    /** Lowest travel coordinate reached on an axis, or null if that axis never moved. */
    public Reach low(TravelAxis axis) { return low[axis.index()]; }

    /** Highest travel coordinate reached on an axis, or null if that axis never moved. */
    public Reach high(TravelAxis axis) { return high[axis.index()]; }

    /** Travel span ({@link #low} → {@link #high}) on an axis; 0 if it never moved. */
    public double span(TravelAxis axis) {
        Reach l = low[axis.index()], h = high[axis.index()];
        return (l == null || h == null) ? 0.0 : h.value() - l.value();
    }

    /**
     * Walk {@code lines} from machine {@code start} under work offset {@code workOffset}
     * (machine→work). Without travel bounds, out-of-envelope positions are not flagged.
     */
    public static JobExtents read(java.util.List<String> lines, Vec3 start, Vec3 workOffset, double rapidRate) {
        return read(lines, start, workOffset, rapidRate, null, Units.millimeters);
    }

    public static JobExtents read(java.util.List<String> lines, Vec3 start, Vec3 workOffset, double rapidRate,
                                  java.util.List<TravelRange> travel, Units units) {
        JobExtents e = new JobExtents();
        double[] pos = {start.x(), start.y(), start.z()};
        double[] wco = {workOffset.x(), workOffset.y(), workOffset.z()};
        double scale = units.mmPerUnit();           // millimetres per program unit
        boolean absolute = true;                    // G90 vs G91
        int motion = 0, plane = 0;                  // G0 / G1 / G2 / G3, G17/G18/G19
        double feed = 0.0;
        double rapid = Math.max(1.0, rapidRate);
        double t = 0.0;
        TravelRange[] bounds = new TravelRange[3];
        for (int i = 0; i < 3; i++) bounds[i] = travel != null && i < travel.size() ? travel.get(i) : null;

        for (int index = 0; index < lines.size(); index++) {
            java.util.List<Word> words = words(lines.get(index));
            if (words.isEmpty()) continue;
            Double[] axis = new Double[3];          // move endpoint fields (program units)
            Double r = null, p = null, l = null;
            Double[] ijk = new Double[3];
            java.util.List<Integer> g = new java.util.ArrayList<>();
            for (Word w : words) {
                switch (w.letter()) {
                    // G words are stored times ten so decimal codes stay distinct integers; G53.1
                    // becomes 531 and does not match G53, and G1 becomes 10, not 1.
                    case 'G' -> g.add(CFormat.roundedInt(w.value() * 10.0)); // 53.1 -> 531; 10/20 -> 100/200
                    case 'X' -> axis[0] = w.value();
                    case 'Y' -> axis[1] = w.value();
                    case 'Z' -> axis[2] = w.value();
                    case 'I' -> ijk[0] = w.value();
                    case 'J' -> ijk[1] = w.value();
                    case 'K' -> ijk[2] = w.value();
                    case 'R' -> r = w.value();
                    case 'P' -> p = w.value();
                    case 'L' -> l = w.value();
                }
            }
            boolean machineCoords = false, setsOffset = false, dwell = false, storedPosition = false;
            for (int code : g) {
                switch (code) {
                    case 0 -> motion = 0; case 10 -> motion = 1; case 20 -> motion = 2; case 30 -> motion = 3;
                    case 170 -> plane = 0; case 180 -> plane = 1; case 190 -> plane = 2;
                    case 200 -> scale = 25.4; case 210 -> scale = 1.0;
                    case 900 -> absolute = true; case 910 -> absolute = false;
                    case 530 -> machineCoords = true; // G53: endpoints are machine coordinates, this move only
                    case 920 -> setsOffset = true; // set WCS so the current position reads the parameters
                    case 100 /* G10 */ -> setsOffset = true;
                    case 40 -> dwell = true;           // G4: in place, parameter is a time
                    case 280, 300 -> storedPosition = true; // G28/G30: move through an intermediate position
                    default -> { }
                }
            }
            // Scanning from the end means the last F word on a line wins; it is converted to
            // millimetres with the unit scale in force after this line's G20/G21.
            for (int k = words.size() - 1; k >= 0; k--) {
                if (words.get(k).letter() == 'F') { feed = words.get(k).value() * scale; break; }
            }

            if (dwell) {
                // P is taken as seconds; negative or missing values add no time.
                t += Math.max(0, p != null ? p : 0);
                continue;
            }

            if (setsOffset) {
                for (int i = 0; i < 3; i++) if (axis[i] != null) {
                    // Only G10 with L2 writes absolute offset components; any other L value, or
                    // G92, makes the current position read as the given axis value.
                    if (g.contains(100) && l != null && l == 2) {
                        wco[i] = axis[i] * scale;        // G10 L2: axis words name the WCS components outright
                    } else {
                        wco[i] = pos[i] - axis[i] * scale; // otherwise the current position reads the given value
                    }
                }
                continue;
            }

            if (storedPosition) {
                // G28/G30: the axis words give an intermediate position; it is recorded without adding travel time.
                for (int i = 0; i < 3; i++) if (axis[i] != null) {
                    // Intermediate positions use the current absolute or incremental mode and the
                    // work offset, and advance the tracked position without adding time.
                    pos[i] = absolute ? axis[i] * scale + wco[i] : pos[i] + axis[i] * scale;
                    e.note(bounds, i, pos[i], index, t);
                }
                e.storedPositionLines.add(index);
                continue;
            }

            // Lines that only change modes, plane, units or feed add no travel and no time.
            if (axis[0] == null && axis[1] == null && axis[2] == null) continue; // arc-plane-only etc.

            double[] target = pos.clone();
            for (int i = 0; i < 3; i++) if (axis[i] != null) {
                if (machineCoords) target[i] = axis[i] * scale;           // G53 overrides the work offset
                else target[i] = absolute ? axis[i] * scale + wco[i] : pos[i] + axis[i] * scale;
            }

            // Rapids use the rapid rate and everything else the last feed; both are floored at 1
            // so a zero or missing feed cannot divide by zero.
            double rate = motion == 0 ? rapid : Math.max(1.0, feed);
            double dx = target[0] - pos[0], dy = target[1] - pos[1], dz = target[2] - pos[2];
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            java.util.List<double[]> extremes = new java.util.ArrayList<>(); // on-arc bulge points in machine coords

            // Arc geometry is skipped under G53, so such a move is timed and bounded as a straight
            // line to its endpoint.
            if ((motion == 2 || motion == 3) && !machineCoords) {
                int[][] planes = {{0, 1, 2}, {2, 0, 1}, {1, 2, 0}}; // {a, b, linear} axes for G17/G18/G19
                int a = planes[plane][0], bb = planes[plane][1], lin = planes[plane][2];
                double ca = pos[a] + (ijk[a] != null ? ijk[a] : 0) * scale, cb = pos[bb] + (ijk[bb] != null ? ijk[bb] : 0) * scale;
                if (ijk[a] == null && ijk[bb] == null && r != null) {
                    // The R form is used only when neither in-plane centre offset is given; I/J/K
                    // take precedence when both are present.
                    double[] c = radiusCenter(pos[a], pos[bb], target[a], target[bb], r * scale, motion == 2);
                    ca = c[0]; cb = c[1];
                }
                double radius = Math.hypot(pos[a] - ca, pos[bb] - cb);
                double s0 = Math.atan2(pos[bb] - cb, pos[a] - ca), s1 = Math.atan2(target[bb] - cb, target[a] - ca);
                double sweep = s1 - s0;
                // The sweep is pushed strictly past zero, so an arc whose end equals its start is
                // treated as a full circle of 2π rather than a zero-length move.
                if (motion == 2) while (sweep >= -1e-12) sweep -= 2 * Math.PI; // CW: angles decrease
                else while (sweep <= 1e-12) sweep += 2 * Math.PI;
                for (int k = 0; k < 4; k++) { // cardinal extremes that fall inside the swept span
                    double angle = k * Math.PI / 2;
                    // The offset is the angle travelled from the start to this cardinal direction,
                    // measured in the arc's own direction, so it can be compared against the sweep
                    // magnitude.
                    double off = motion == 2 ? positiveAngle(s0 - angle) : positiveAngle(angle - s0);
                    if (off <= Math.abs(sweep) + 1e-12) {
                        double[] pt = pos.clone();
                        pt[a] = ca + radius * Math.cos(angle);
                        pt[bb] = cb + radius * Math.sin(angle);
                        // Along the linear axis the bulge point is interpolated by the fraction of
                        // sweep covered; for a helix rising 10 over a half turn, a point a quarter
                        // turn in sits 5 up.
                        pt[lin] = pos[lin] + (target[lin] - pos[lin]) * (off / Math.max(1e-12, Math.abs(sweep)));
                        extremes.add(pt);
                    }
                }
                double along = target[lin] - pos[lin];
                // Arc length is the helix length, the arc circumference portion combined with the
                // linear rise; for radius 5, a quarter turn and no rise this gives about 7.85.
                length = Math.sqrt(Math.pow(Math.abs(sweep) * radius, 2) + along * along);
            }

            // Rates are per minute, so minutes are converted to seconds here.
            t += (length / rate) * 60.0;
            for (double[] pt : extremes) {
                // Coordinates equal to the start are skipped because the start was already
                // recorded by an earlier move, or is the untouched machine start.
                for (int i = 0; i < 3; i++) if (pt[i] != pos[i]) e.note(bounds, i, pt[i], index, t);
            }
            for (int i = 0; i < 3; i++) if (axis[i] != null) e.note(bounds, i, target[i], index, t);
            pos = target;
        }
        e.totalSeconds = t;
        return e;
    }

    private void note(TravelRange[] bounds, int axis, double v, int line, double seconds) {
        Reach r = new Reach(v, line, seconds);
        // Strict comparisons keep the earliest line among equal extremes.
        if (low[axis] == null || v < low[axis].value()) low[axis] = r;
        if (high[axis] == null || v > high[axis].value()) high[axis] = r;
        TravelRange b = bounds[axis];
        if (b != null) {
            // The first crossing beyond a bound plus tolerance is kept; later, larger overshoots
            // do not replace it.
            if (v < b.low() - pastTolerance && firstBelow[axis] == null) firstBelow[axis] = r;
            if (v > b.high() + pastTolerance && firstAbove[axis] == null) firstAbove[axis] = r;
        }
    }

    /** Normalizes an angle into [0, 2π). */
    static double positiveAngle(double a) {
        double r = a % (2 * Math.PI);
        return r < 0 ? r + 2 * Math.PI : r;
    }

    /** Arc center from an R (radius) word; a negative radius selects the other of the two centers. */
    static double[] radiusCenter(double ax, double ay, double bx, double by, double radius, boolean clockwise) {
        double dx = bx - ax, dy = by - ay, d = Math.hypot(dx, dy);
        // Coincident endpoints give no chord direction, so the start point itself is returned as
        // the centre, which yields a zero radius.
        if (!(d > 1e-12)) return new double[]{ax, ay};
        // If the radius is shorter than half the chord, h clamps to zero and the centre falls on
        // the chord midpoint instead of producing NaN.
        double h = Math.sqrt(Math.max(0, radius * radius - d * d / 4));
        double mx = (ax + bx) / 2, my = (ay + by) / 2;
        double sign = clockwise ? -1 : 1;
        if (radius < 0) sign = -sign;
        // The centre lies on the chord's perpendicular bisector at distance h; the sign picks the
        // side matching the turn direction, flipped by a negative R.
        return new double[]{mx - sign * h * dy / d, my + sign * h * dx / d};
    }

    record Word(char letter, double value) { }

    /** Tokenize an NC line into {@code letter-number} words, skipping comments and controller command lines. */
    static java.util.List<Word> words(String raw) {
        java.util.List<Word> out = new java.util.ArrayList<>();
        Character[] letter = {null};
        StringBuilder number = new StringBuilder();
        Runnable flush = () -> {
            if (letter[0] != null) {
                // A letter whose number does not parse yields no word at all, so a bare letter is
                // dropped.
                Double v = Grbl.parseDouble(number.toString());
                if (v != null) out.add(new Word(letter[0], v));
            }
            letter[0] = null;
            number.setLength(0);
        };
        boolean inComment = false;
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            // A comment runs to the first closing parenthesis; an unclosed one swallows the rest
            // of the line.
            if (inComment) { if (ch == ')') inComment = false; continue; }
            switch (ch) {
                case ' ', '\t', '\r' -> { }
                case '(' -> { flush.run(); inComment = true; }
                case ';' -> { flush.run(); return out; }
                // These characters discard the line only when nothing has been read yet; appearing
                // later on the line they are ignored.
                case '%', '[', '$' -> { if (letter[0] == null && out.isEmpty() && number.length() == 0) return List.of(); }
                default -> {
                    if (Character.isLetter(ch)) { flush.run(); letter[0] = Character.toUpperCase(ch); }
                    else if (letter[0] != null) number.append(ch);
                }
            }
        }
        flush.run();
        return out;
    }
}
