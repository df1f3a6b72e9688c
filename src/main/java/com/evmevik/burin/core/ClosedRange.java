package com.evmevik.burin.core;

/** A closed interval [lowerBound, upperBound]. */
public record ClosedRange(double lowerBound, double upperBound) {
    /** Whether v lies inside [lowerBound, upperBound]. */
    public boolean contains(double v) { return v >= lowerBound && v <= upperBound; }

    /** Returns v limited to the range. */
    public double clamp(double v) { return Math.min(Math.max(v, lowerBound), upperBound); }
}
