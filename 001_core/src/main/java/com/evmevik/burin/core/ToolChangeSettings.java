package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.Objects;

/**
 * Where the job parks for a tool change. All three coordinate overrides
 * are optional, and each falls back to a value derived from the job itself
 * at {@link #position} time (see {@link #automaticHeight}).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({ "enabled", "x", "y", "z" })
public final class ToolChangeSettings {

    @JsonProperty("enabled")
    public boolean enabled;

    @JsonProperty("x")
    public Double x;

    @JsonProperty("y")
    public Double y;

    @JsonProperty("z")
    public Double z;

    // "enabled" is required when reading JSON; x, y and z may be absent and read as null.
    @JsonCreator
    public ToolChangeSettings(@JsonProperty(value = "enabled", required = true) boolean enabled,
            @JsonProperty("x") Double x, @JsonProperty("y") Double y, @JsonProperty("z") Double z) {
        this.enabled = enabled;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public ToolChangeSettings() {
        this(true, null, null, null);
    }

    public ToolChangeSettings copy() {
        return new ToolChangeSettings(enabled, x, y, z);
    }

    /** The Z a tool change parks at when no override is set: half of
     *  {@code travelZ} less the stock thickness, but never below the job's
     *  safe Z. */
    public static double automaticHeight(JobSetup job, double travelZ) {
        // Example: with travelZ 50 and a thickness of 20, the result is 15, raised to safeZ if
        // safeZ is higher.
        return Math.max(job.safeZ, (travelZ - job.thickness) / 2.0);
    }

    /**
     * The position a tool change actually parks at. Each axis defaults on
     * its own: `x` to the middle of the stock, `y` to 0, and `z` as
     * {@link #automaticHeight}.
     */
    public Vec3 position(JobSetup job, double travelZ) {
        // Each override falls back independently, so setting only z still centres x on the stock.
        return new Vec3(x != null ? x : job.width / 2.0, y != null ? y : 0.0,
                z != null ? z : automaticHeight(job, travelZ));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolChangeSettings t)) {
            return false;
        }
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
