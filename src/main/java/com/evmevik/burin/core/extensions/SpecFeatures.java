/*
 * Packs the spec fields an operation understands into one int, one bit per field, and combines
 * these sets with bitwise operations. The preset depthRange is startDepth (1) | cutDepth (2) |
 * passes (8), which gives 11.
 */
package com.evmevik.burin.core.extensions;

/** Bit set of the toolpath spec fields an operation understands. */
public record SpecFeatures(int rawValue) {
    public static final SpecFeatures startDepth  = new SpecFeatures(1 << 0);
    public static final SpecFeatures cutDepth    = new SpecFeatures(1 << 1);
    public static final SpecFeatures flatDepth   = new SpecFeatures(1 << 2);
    public static final SpecFeatures passes      = new SpecFeatures(1 << 3);
    public static final SpecFeatures side        = new SpecFeatures(1 << 4);
    public static final SpecFeatures direction   = new SpecFeatures(1 << 5);
    public static final SpecFeatures tabs        = new SpecFeatures(1 << 6);
    public static final SpecFeatures peck        = new SpecFeatures(1 << 7);
    public static final SpecFeatures vStepover   = new SpecFeatures(1 << 8);

    /** Start depth, cut depth and passes. */
    public static final SpecFeatures depthRange = of(startDepth, cutDepth, passes);

    public static SpecFeatures of(SpecFeatures... features) {
        int r = 0; for (var f : features) r |= f.rawValue; return new SpecFeatures(r);
    }
    /**
     * Every bit of f must be present: depthRange.contains(of(cutDepth, passes)) is true,
     * contains(tabs) is false, and an empty f is always contained.
     */
    public boolean contains(SpecFeatures f) { return (rawValue & f.rawValue) == f.rawValue; }
    public SpecFeatures union(SpecFeatures f) { return new SpecFeatures(rawValue | f.rawValue); }
    public SpecFeatures intersection(SpecFeatures f) { return new SpecFeatures(rawValue & f.rawValue); }
    /**
     * Clears f's bits: 11 minus cutDepth (2) leaves 9.
     */
    public SpecFeatures subtracting(SpecFeatures f) { return new SpecFeatures(rawValue & ~f.rawValue); }
    public boolean isEmpty() { return rawValue == 0; }
}
