package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/** The user's choices for holding tabs: whether they are on, how many per shape, and their
 * width and thickness. */
public final class TabSettings {

    @JsonProperty("enabled")
    public boolean enabled;

    /** The requested number of tabs per shape. */
    @JsonProperty("countPerShape")
    public int countPerShape = 4;

    /** Tab width. */
    @JsonProperty("width")
    public double width = 6.35;

    /** Material left at each tab. */
    @JsonProperty("thickness")
    public double thickness = 3.175;

    public TabSettings() {}

    public TabSettings(boolean enabled, int countPerShape, double width, double thickness) {
        this.enabled = enabled;
        this.countPerShape = countPerShape;
        this.width = width;
        this.thickness = thickness;
    }

    /**
     * Every field is a primitive, so the copy shares nothing with this object.
     */
    public TabSettings copy() { return new TabSettings(enabled, countPerShape, width, thickness); }

    @Override public boolean equals(Object o) {
        if (!(o instanceof TabSettings t)) return false;
        return enabled == t.enabled && countPerShape == t.countPerShape
            && width == t.width && thickness == t.thickness;
    }

    @Override public int hashCode() {
        // Adding 0 turns -0.0 into 0.0, so values that equals treats as equal also hash equally.
        return Objects.hash(enabled, countPerShape, width + 0, thickness + 0);
    }
}
