package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.laser.LaserTestAround;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * The settings for one material-test sheet: a {@code mode}, a power range + step
 * count, a speed range + step count, cell/gap, the label toggle, and the spec the
 * sheet was made from.
 */
public final class MaterialTestSettings {
    public enum Mode {
        engrave, cut;
        public final String rawValue = name();
        /** The user-facing label of the mode. */
        public String label() { return this == engrave ? "Engrave (fill)" : "Cut (line)"; }
    }

    public Mode mode = Mode.engrave;
    public double minPower = 0.20, maxPower = 1.00; public int powerSteps = 5;
    public double minSpeed = 1_000, maxSpeed = 5_000; public int speedSteps = 5;
    /** One cell's side. */
    public double cell = 10;
    /** Clear gap between cells. */
    public double gap = 3;
    public boolean labels = true;
    /** The spec this sheet was made from, or {@code null}. */
    public ToolpathSpec source;

    public MaterialTestSettings() {}

    /** Settings around the given spec: mode, power and speed ranges come from
     *  {@link LaserTestAround}, with 5×5 steps. */
    public static MaterialTestSettings around(ToolpathSpec spec, Double topSpeed) {
        MaterialTestSettings s = new MaterialTestSettings();
        s.mode = LaserTestAround.testsCut(spec) ? Mode.cut : Mode.engrave;
        ClosedRange power = LaserTestAround.powerRange(spec.tool.laserPower);
        ClosedRange speed = LaserTestAround.speedRange(spec.tool.feedRate, topSpeed);
        s.minPower = power.lowerBound(); s.maxPower = power.upperBound();
        s.minSpeed = speed.lowerBound(); s.maxSpeed = speed.upperBound();
        s.powerSteps = 5; s.speedSteps = 5;
        // The spec is copied, so later edits to the caller's spec do not change this sheet's
        // source.
        s.source = spec.copy();
        return s;
    }

    public MaterialTestSettings copy() {
        MaterialTestSettings s = new MaterialTestSettings();
        s.mode = mode; s.minPower = minPower; s.maxPower = maxPower; s.powerSteps = powerSteps;
        s.minSpeed = minSpeed; s.maxSpeed = maxSpeed; s.speedSteps = speedSteps;
        s.cell = cell; s.gap = gap; s.labels = labels;
        // A deep copy of the source, so edits through the copy don't reach this sheet's spec.
        s.source = source == null ? null : source.copy();
        return s;
    }

    /** Evenly spaced values across a range; a count of one or less gives just the start. */
    public static List<Double> steps(double from, double to, int count) {
        List<Double> out = new ArrayList<>();
        // A count of zero or below still yields one value, so powers() and speeds() are never
        // empty.
        if (count <= 1) { out.add(from); return out; }
        for (int i = 0; i < count; i++) {
            // Evenly spaced including both ends, e.g. 0.2 to 1.0 with count 5 gives 0.2, 0.4, 0.6,
            // 0.8, 1.0; from greater than to gives a descending list.
            out.add(from + (to - from) * i / (count - 1));
        }
        return out;
    }

    public List<Double> powers() { return steps(minPower, maxPower, powerSteps); }
    public List<Double> speeds() { return steps(minSpeed, maxSpeed, speedSteps); }

    /** Space for the side labels, only when labels are on. */
    public double margin() { return labels ? 20 : 0; }

    public record Size(double width, double height) {}

    /** The size this sheet takes, margin included. */
    public Size size() {
        // n cells with a gap between each, e.g. 5 cells of 10 with a gap of 3 plus a 20 margin: 20
        // + 5*13 - 3 = 82.
        return new Size(margin() + speedSteps * (cell + gap) - gap,
                        margin() + powerSteps * (cell + gap) - gap);
    }

    /** Keep the settings inside sane bounds. */
    public void sanitize() {
        // minPower is clamped first, so maxPower is held to at least the clamped minimum and at
        // most 1.0; step counts are left unchecked.
        minPower = Math.min(1.0, Math.max(0.01, minPower)); maxPower = Math.min(1.0, Math.max(minPower, maxPower));
        // maxSpeed is raised to minSpeed after minSpeed has been clamped to at least 10; speeds
        // have no upper bound.
        minSpeed = Math.max(10, minSpeed); maxSpeed = Math.max(minSpeed, maxSpeed);
        cell = Math.max(2, cell); gap = Math.max(0, gap);
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof MaterialTestSettings s)) return false;
        // Doubles are compared with ==, so 0.0 and -0.0 count as equal but NaN never equals
        // itself, whereas Objects.hash boxes them and tells them apart.
        return mode == s.mode && minPower == s.minPower && maxPower == s.maxPower
            && powerSteps == s.powerSteps && minSpeed == s.minSpeed && maxSpeed == s.maxSpeed
            && speedSteps == s.speedSteps && cell == s.cell && gap == s.gap && labels == s.labels
            && java.util.Objects.equals(source, s.source);
    }
    @Override public int hashCode() {
        return java.util.Objects.hash(mode, minPower, maxPower, powerSteps, minSpeed, maxSpeed,
            speedSteps, cell, gap, labels, source);
    }
}
