/*
 * Holds the settings for tracing a bitmap into vectors as public fields with defaults. Jackson
 * writes them in a fixed key order and ignores unknown keys on read. copy and the all-fields
 * constructor duplicate a value, and equals and hashCode compare every field.
 */
package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

/** Knobs that shape how a bitmap becomes vectors. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder({"threshold", "invert", "smoothing", "minArea", "simplifyTolerance"})
public final class TraceOptions {
    /** 0…1 luminance split. */
    @JsonProperty("threshold") public double threshold = 0.5;
    @JsonProperty("invert") public boolean invert = false;
    /** Blur radius in source pixels before the threshold. */
    @JsonProperty("smoothing") public double smoothing = 1.0;
    /** Ignore specks smaller than this many source pixels. */
    @JsonProperty("minArea") public double minArea = 16;
    /** Polygon simplification tolerance in source pixels. */
    @JsonProperty("simplifyTolerance") public double simplifyTolerance = 0.5;

    // Used for JSON reads; keys missing from the input keep these defaults.
    public TraceOptions() {}

    public TraceOptions(double threshold, boolean invert, double smoothing,
                        double minArea, double simplifyTolerance) {
        this.threshold = threshold;
        this.invert = invert;
        this.smoothing = smoothing;
        this.minArea = minArea;
        this.simplifyTolerance = simplifyTolerance;
    }

    public TraceOptions copy() {
        return new TraceOptions(threshold, invert, smoothing, minArea, simplifyTolerance);
    }

    // Double.compare treats NaN as equal to itself and -0.0 as different from 0.0, which matches
    // how Objects.hash in hashCode hashes the boxed values.
    @Override public boolean equals(Object o) {
        if (!(o instanceof TraceOptions t)) return false;
        return Double.compare(threshold, t.threshold) == 0 && invert == t.invert
                && Double.compare(smoothing, t.smoothing) == 0
                && Double.compare(minArea, t.minArea) == 0
                && Double.compare(simplifyTolerance, t.simplifyTolerance) == 0;
    }

    @Override public int hashCode() {
        return Objects.hash(threshold, invert, smoothing, minArea, simplifyTolerance);
    }
}
