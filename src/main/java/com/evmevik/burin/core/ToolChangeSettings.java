package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

/**
 * Where the machine stops to change bits.
 *
 * <p>Each coordinate is optional: {@code x} absent = centre of the job width; {@code y} absent = front
 * edge (0); {@code z} absent = {@link #automaticHeight}. A set {@code z} is kept at least
 * {@link #minimumHeight}.
 */
@JsonPropertyOrder({"enabled", "x", "y", "z"})
@JsonInclude(JsonInclude.Include.NON_NULL)
public final class ToolChangeSettings {

    @JsonProperty("enabled")
    public boolean enabled;
    @JsonProperty("x")
    public Double x;
    @JsonProperty("y")
    public Double y;
    @JsonProperty("z")
    public Double z;

    /** The lowest handoff height allowed. */
    public static final double minimumHeight = 1.0;

    @JsonCreator
    public ToolChangeSettings(
            @JsonProperty(value = "enabled", required = true) boolean enabled,
            @JsonProperty("x") Double x,
            @JsonProperty("y") Double y,
            @JsonProperty("z") Double z) {
        this.enabled = enabled;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Enabled, with no position set. */
    public ToolChangeSettings() {
        this(true, null, null, null);
    }

    /** A copy of these settings. */
    public ToolChangeSettings copy() {
        return new ToolChangeSettings(enabled, x, y, z);
    }

    /** The handoff height when none is set: half of travel height minus stock thickness, at least safe Z. */
    public static double automaticHeight(JobSetup job, double travelZ) {
        // Example: travel 40 and stock 18 give 11, unless safe Z is higher.
        return Math.max(job.safeZ, (travelZ - job.thickness) / 2.0);
    }

    /**
     * The position the spindle parks at for a bit change. Unset values read centre of the job width,
     * front edge and {@link #automaticHeight}.
     */
    public Vec3 position(JobSetup job, double travelZ) {
        return new Vec3(
                x != null ? x : job.width / 2.0,
                y != null ? y : 0,
                z != null ? Math.max(minimumHeight, z) : automaticHeight(job, travelZ));
    }

    /**
     * A warning when the change spot lies beyond the machine's travel; {@code null} when disabled,
     * when the machine size is not positive, or when the spot is in reach.
     */
    public String travelWarning(JobSetup job, double machineWidth, double machineHeight) {
        if (!(enabled) || machineWidth <= 0 || machineHeight <= 0) return null;
        // Only a set x or y is checked. A z value and the unset defaults never raise a warning.
        boolean off = offTravel(x, machineWidth, job.width) || offTravel(y, machineHeight, job.height);
        return !off ? null : "The bit change spot is beyond the machine's travel. Check the across and in-from-the-front values.";
    }

    /** Whether a set coordinate lies past the travel, or further below zero than the travel left beside the job. */
    private static boolean offTravel(Double v, double travel, double size) {
        if (v == null) return false;
        // Negative values are allowed down to the spare travel beside the job. For travel 600 and
        // job width 500, the range is −100…600, with 1e-6 slack at both ends.
        return v > travel + 1e-6 || v < -Math.max(0.0, travel - size) - 1e-6;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolChangeSettings t)) return false;
        return enabled == t.enabled && Objects.equals(x, t.x) && Objects.equals(y, t.y) && Objects.equals(z, t.z);
    }

    @Override
    public int hashCode() {
        return Objects.hash(enabled, x, y, z);
    }

    @Override
    public String toString() {
        return "ToolChangeSettings(enabled: " + enabled + ", x: " + x + ", y: " + y + ", z: " + z + ")";
    }
}
