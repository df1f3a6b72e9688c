package com.evmevik.burin.core.relief;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.DetMath;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

// Surface-detail settings for a set of paths: how the marks carve the surface (emboss / engrave),
// their height, line width and wall shape, plus an optional laser mode.
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public final class SurfaceDetail {

    /** Offset-cut relief class. */
    public enum Carve {
        none, emboss, engrave
    }

    /** Emboss wall shape; bevel = height × tan(wallAngle). */
    public enum Wall {
        straight, sloped
    }

    /** Laser-mark class. */
    public enum Laser {
        none, line, fill
    }

    /** Allowed height, mm. */
    public static final ClosedRange heightRange = new ClosedRange(0.05, 20.0);
    /** Allowed line width, mm. */
    public static final ClosedRange lineWidthRange = new ClosedRange(0.1, 20.0);
    /** Allowed wall angle, degrees. */
    public static final ClosedRange wallAngleRange = new ClosedRange(5.0, 80.0);
    /** Default height, mm. */
    public static final double defaultHeight = 0.5;
    /** Default line width, mm. */
    public static final double defaultLineWidth = 0.5;
    /** Default wall angle, degrees. */
    public static final double defaultWallAngle = 45.0;

    @JsonProperty("id") public UUID id;
    @JsonProperty("pathIDs") public List<UUID> pathIDs;
    @JsonProperty("groupID") public UUID groupID; // nullable
    @JsonProperty("carve") public Carve carve;
    @JsonProperty("height") public double height;
    @JsonProperty("lineWidth") public double lineWidth;
    @JsonProperty("wall") public Wall wall;
    @JsonProperty("wallAngle") public double wallAngle;
    /** Serialized under "laser" only when not none (see laserForJSON). */
    @JsonIgnore public Laser laser;

    public SurfaceDetail() {
        // A fresh random id per instance, so two default-built details never compare equal.
        this.id = UUID.randomUUID();
        this.pathIDs = new ArrayList<>();
        this.carve = Carve.emboss;
        this.height = defaultHeight;
        this.lineWidth = defaultLineWidth;
        this.wall = Wall.straight;
        this.wallAngle = defaultWallAngle;
        this.laser = Laser.none;
    }

    public SurfaceDetail(UUID id, List<UUID> pathIDs, UUID groupID, Carve carve, double height,
                         double lineWidth, Wall wall, double wallAngle, Laser laser) {
        this.id = id;
        // Copies the list so later edits to the caller's list don't reach this detail; a null list
        // throws here.
        this.pathIDs = new ArrayList<>(pathIDs);
        this.groupID = groupID;
        this.carve = carve;
        this.height = height;
        this.lineWidth = lineWidth;
        this.wall = wall;
        this.wallAngle = wallAngle;
        this.laser = laser;
    }

    /** A detail with a fresh id, no paths, no group and no laser. */
    public SurfaceDetail(Carve carve, double height, double lineWidth, Wall wall, double wallAngle) {
        this(UUID.randomUUID(), List.of(), null, carve, height, lineWidth, wall, wallAngle, Laser.none);
    }

    /**
     * Returning null for none lets the field be left out of the JSON when it is null, so older
     * readers never see a laser key they don't know.
     */
    @JsonGetter("laser")
    Laser laserForJSON() { return laser == Laser.none ? null : laser; }

    // Explicit JSON nulls fall back to the field defaults.
    @JsonSetter("laser") void laserFromJSON(Laser l) { this.laser = l == null ? Laser.none : l; }
    /**
     * A missing or null id keeps the random id from the no-argument constructor rather than
     * storing null.
     */
    @JsonSetter("id") void idFromJSON(UUID v) { if (v != null) this.id = v; }
    /**
     * Always a fresh mutable list, so add and remove work on any decoded detail.
     */
    @JsonSetter("pathIDs") void pathIDsFromJSON(List<UUID> v) { this.pathIDs = v == null ? new ArrayList<>() : new ArrayList<>(v); }
    @JsonSetter("carve") void carveFromJSON(Carve v) { this.carve = v == null ? Carve.emboss : v; }
    @JsonSetter("wall") void wallFromJSON(Wall v) { this.wall = v == null ? Wall.straight : v; }
    /**
     * Boxed Double so an explicit JSON null can be told apart and mapped to the default; values
     * are not range-checked here, so use sanitized() for that.
     */
    @JsonSetter("height") void heightFromJSON(Double v) { this.height = v == null ? defaultHeight : v; }
    @JsonSetter("lineWidth") void lineWidthFromJSON(Double v) { this.lineWidth = v == null ? defaultLineWidth : v; }
    @JsonSetter("wallAngle") void wallAngleFromJSON(Double v) { this.wallAngle = v == null ? defaultWallAngle : v; }

    /** A copy with numerics clamped to their ranges; non-finite values are first replaced by the
     *  field default, since NaN would pass through min/max unchanged. */
    public SurfaceDetail sanitized() {
        SurfaceDetail d = copy();
        // For example, a height of 50 becomes 20.0, 0.01 becomes 0.05, and NaN becomes 0.5.
        d.height = clamp(heightRange, Double.isFinite(d.height) ? d.height : defaultHeight);
        d.lineWidth = clamp(lineWidthRange, Double.isFinite(d.lineWidth) ? d.lineWidth : defaultLineWidth);
        d.wallAngle = clamp(wallAngleRange, Double.isFinite(d.wallAngle) ? d.wallAngle : defaultWallAngle);
        return d;
    }

    /**
     * Assumes the lower bound is no greater than the upper bound; if not, the upper bound wins.
     */
    private static double clamp(ClosedRange r, double v) { return Math.min(r.upperBound(), Math.max(r.lowerBound(), v)); }

    /** True when the detail carves (carve is not none) with a positive height. */
    @JsonIgnore public boolean shapesSurface() { return carve != Carve.none && height > 0; }

    /** The sloped-wall taper over the full height, mm; zero for a straight wall. */
    @JsonIgnore public double bevel() {
        // Degrees are converted to radians; with 45° and height 0.5 the bevel is 0.5 mm, and with
        // 80° it is about 2.84 mm.
        return wall == Wall.sloped ? height * DetMath.tan(wallAngle * Math.PI / 180) : 0;
    }

    /** Half the line width. */
    @JsonIgnore public double halfLineWidth() { return lineWidth / 2; }

    /** Extra reach past the path ends: half the line width for open paths, none for closed ones. */
    public double reach(boolean open) { return open ? halfLineWidth() : 0.0; }

    public SurfaceDetail copy() {
        // Goes through the full constructor, so the copy gets its own pathIDs list but keeps the
        // same id.
        return new SurfaceDetail(id, pathIDs, groupID, carve, height, lineWidth, wall, wallAngle, laser);
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SurfaceDetail d)) return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which keeps
        // equals consistent with hashCode.
        return Objects.equals(id, d.id) && Objects.equals(pathIDs, d.pathIDs)
                && Objects.equals(groupID, d.groupID) && carve == d.carve
                && Double.compare(height, d.height) == 0 && Double.compare(lineWidth, d.lineWidth) == 0
                && wall == d.wall && Double.compare(wallAngle, d.wallAngle) == 0 && laser == d.laser;
    }

    @Override public int hashCode() {
        return Objects.hash(id, pathIDs, groupID, carve, height, lineWidth, wall, wallAngle, laser);
    }
}
