package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Objects;

/**
 * How a job that may be bigger than the bed is cut in pieces: whether tiling is on, the
 * tile size, the overlap the pieces share, the grid's origin offset, the margin kept off
 * the edges of the bed, and optional pin registration.
 */
@JsonPropertyOrder({"enabled", "offsetX", "offsetY", "overlap", "registration", "tileHeight", "tileMargin", "tileWidth"})
public final class TilingSettings {
    @JsonProperty("enabled") public boolean enabled;
    @JsonProperty("tileWidth") public double tileWidth;
    @JsonProperty("tileHeight") public double tileHeight;
    @JsonProperty("overlap") public double overlap;
    // These four fields are not set through the creator. Jackson fills them through the setters
    // below or the field annotation.
    public double offsetX = 0;
    public double offsetY = 0;
    public double tileMargin = 10.0;
    @JsonProperty("registration") public RegistrationSettings registration;

    /**
     * Required fields. {@code offsetX, offsetY, tileMargin, registration} are optional and
     * keep their defaults when missing.
     */
    @JsonCreator
    public TilingSettings(@JsonProperty(value = "enabled", required = true) boolean enabled,
                          @JsonProperty(value = "tileWidth", required = true) double tileWidth,
                          @JsonProperty(value = "tileHeight", required = true) double tileHeight,
                          @JsonProperty(value = "overlap", required = true) double overlap) {
        this.enabled = enabled;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.overlap = overlap;
    }

    public TilingSettings(boolean enabled, double tileWidth, double tileHeight, double overlap,
                          double offsetX, double offsetY, double tileMargin,
                          RegistrationSettings registration) {
        this(enabled, tileWidth, tileHeight, overlap);
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.tileMargin = tileMargin;
        // Registration is copied, so the settings never share it with the caller.
        this.registration = (registration == null) ? null : registration.copy();
    }
    /**
     * Default: tiling off, 12 in (304.8 mm) square tiles with a 12.7 mm (0.5 in) overlap.
     */
    public TilingSettings() {
        // The same default overlap and tile sizes are used by tiles() only after the floor and
        // clamp.
        this(false, 304.79999999999995, 304.79999999999995, 12.7);
    }

    // Default values are omitted from JSON, and a missing value reads back as the default.
    @JsonGetter("offsetX") Double offsetXJson() { return offsetX != 0 ? Double.valueOf(offsetX) : null; }
    // A JSON null or missing value restores the default, so the getter and setter round-trip.
    @JsonSetter("offsetX") void setOffsetXJson(Double v) { offsetX = (v != null) ? v.doubleValue() : 0; }
    @JsonGetter("offsetY") Double offsetYJson() { return offsetY != 0 ? Double.valueOf(offsetY) : null; }
    @JsonSetter("offsetY") void setOffsetYJson(Double v) { offsetY = (v != null) ? v.doubleValue() : 0; }
    // Only a margin of exactly 10 is omitted from JSON. Any other value is written out.
    @JsonGetter("tileMargin") Double tileMarginJson() { return tileMargin != 10 ? Double.valueOf(tileMargin) : null; }
    @JsonSetter("tileMargin") void setTileMarginJson(Double v) { tileMargin = (v != null) ? v.doubleValue() : 10; }

    /** Distance between tile origins. */
    public double stepX() {
        // This matches the step tiles() uses: the same floor of 10 and the same overlap clamp.
        return Math.max(10, tileWidth) - clampedOverlap();
    }

    public double stepY() {
        return Math.max(10, tileHeight) - clampedOverlap();
    }

    /**
     * Overlap clamped to at most half the smaller tile side, so the step between tiles
     * stays positive whatever value was stored.
     */
    private double clampedOverlap() {
        // For example, 304.8 tiles with 200 overlap clamp to 152.4, so the step is 152.4.
        return Math.min(Math.max(0, overlap), Math.min(Math.max(10, tileWidth), Math.max(10, tileHeight)) / 2.0);
    }

    public TilingSettings copy() {
        // This goes through the full constructor, so registration is copied too.
        return new TilingSettings(enabled, tileWidth, tileHeight, overlap, offsetX, offsetY, tileMargin, registration);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TilingSettings t)) return false;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which keeps
        // equals consistent with hashCode.
        return enabled == t.enabled
                && Double.compare(tileWidth, t.tileWidth) == 0
                && Double.compare(tileHeight, t.tileHeight) == 0
                && Double.compare(overlap, t.overlap) == 0
                && Double.compare(offsetX, t.offsetX) == 0
                && Double.compare(offsetY, t.offsetY) == 0
                && Double.compare(tileMargin, t.tileMargin) == 0
                && Objects.equals(registration, t.registration);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, tileWidth, tileHeight, overlap, offsetX, offsetY, tileMargin, registration);
    }

    @Override
    public String toString() {
        return "TilingSettings(" + "enabled: " + enabled + ", tileWidth: " + tileWidth
                + ", tileHeight: " + tileHeight + ", overlap: " + overlap
                + ", offsetX: " + offsetX + ", offsetY: " + offsetY
                + ", tileMargin: " + tileMargin + ", registration: " + registration + ")";
    }
}
