package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.simulation.GcodeMotion;
import com.evmevik.burin.core.simulation.MotionSegment;

import java.util.Arrays;
import java.util.List;

public final class JobTimeEstimate {
    private final double[] cumulative;

    public JobTimeEstimate(double[] cumulative) {
        // The array is cloned here and in cumulative(), so the estimate cannot be changed from
        // outside.
        this.cumulative = cumulative.clone();
    }

    public static JobTimeEstimate ofLines(List<String> lines, double rapidRate, Double maxPower, Vec3 start) {
        return new JobTimeEstimate(String.join("\n", lines), lines.size(), rapidRate, maxPower, start);
    }

    public static JobTimeEstimate ofLines(List<String> lines, double rapidRate) {
        return ofLines(lines, rapidRate, null, new Vec3(0.0, 0.0, 0.0));
    }

    public static JobTimeEstimate ofProgram(String program, double rapidRate, Double maxPower, Vec3 start) {
        return new JobTimeEstimate(program, lineCount(program), rapidRate, maxPower, start);
    }

    public static JobTimeEstimate ofProgram(String program, double rapidRate, Vec3 start) {
        return ofProgram(program, rapidRate, null, start);
    }

    public static JobTimeEstimate ofProgram(String program, double rapidRate, Vec3 start, boolean dwellMilliseconds) {
        return new JobTimeEstimate(program, lineCount(program), rapidRate, null, start, dwellMilliseconds, Units.millimeters);
    }

    public static JobTimeEstimate ofProgram(String program, double rapidRate, Vec3 start, boolean dwellMilliseconds, Units units) {
        return new JobTimeEstimate(program, lineCount(program), rapidRate, null, start, dwellMilliseconds, units);
    }

    private JobTimeEstimate(String text, int lineCount, double rapidRate, Double maxPower, Vec3 start) {
        this(text, lineCount, rapidRate, maxPower, start, false, Units.millimeters);
    }

    private JobTimeEstimate(String text, int lineCount, double rapidRate, Double maxPower, Vec3 start, boolean dwellMilliseconds, Units units) {
        double[] perLine = new double[lineCount];

        for (MotionSegment m : GcodeMotion.parse(text, start, rapidRate, maxPower, dwellMilliseconds, units, true)) {
            // Segments whose line index is at or past the counted lines are dropped, and lines
            // with no motion keep 0.
            if (m.line < lineCount) {
                perLine[m.line] += m.seconds;
            }
        }

        double t = 0.0;

        // Turns per-line seconds into a prefix sum, so 2, 0, 3 becomes 2, 2, 5.
        for (int i = 0; i < perLine.length; i++) {
            t += perLine[i];
            perLine[i] = t;
        }

        this.cumulative = perLine;
    }

    /**
     * Treats CRLF, LF or CR as a break and does not count the empty piece after a trailing break,
     * so "a\nb" and "a\r\nb\r\n" both count 2.
     */
    static int lineCount(String text) {
        if (text.isEmpty()) {
            return 0;
        } else {
            int n = text.split("\r\n|\n|\r", -1).length;
            return !text.endsWith("\n") && !text.endsWith("\r") ? n : n - 1;
        }
    }

    public double[] cumulative() {
        return cumulative.clone();
    }

    public double total() {
        return cumulative.length == 0 ? 0.0 : cumulative[cumulative.length - 1];
    }

    public int lineCount() {
        return cumulative.length;
    }

    public double secondsAfterLines(int n) {
        // n is the number of lines already run: 0 or less gives 0, and values past the end clamp
        // to the total. With 2, 2, 5, n=2 gives 2.
        return n > 0 && cumulative.length != 0 ? cumulative[Math.min(n, cumulative.length) - 1] : 0.0;
    }

    public boolean equals(Object o) {
        return o instanceof JobTimeEstimate e && Arrays.equals(cumulative, e.cumulative);
    }

    public int hashCode() {
        return Arrays.hashCode(cumulative);
    }
}
