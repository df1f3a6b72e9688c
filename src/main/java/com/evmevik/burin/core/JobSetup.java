package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

/** Everything about a job's material and machines: the sheet size, units, where X=0/Y=0/Z=0 sit,
 *  and which router and laser cut it. Dimensions are in mm. */
public final class JobSetup {
    @JsonProperty("name") public String name;
    @JsonProperty("units") public Units units;
    /** Sheet size in mm. */
    @JsonProperty("width") public double width;
    @JsonProperty("height") public double height;
    @JsonProperty("thickness") public double thickness;
    @JsonProperty("xyOrigin") public XYOrigin xyOrigin;
    @JsonProperty("zOrigin") public ZOrigin zOrigin;
    /** Clearance height in mm. */
    @JsonProperty("safeZ") public double safeZ;
    /** Tiling layout; while enabled the XY origin is bottom-left. */
    @JsonProperty("tiling") public TilingSettings tiling;
    @JsonProperty("species") @JsonDeserialize(using = WoodSpecies.Lenient.class) public WoodSpecies species;
    /** Only applies when {@code species.supportsCut()}, see {@link #effectiveCut()}. */
    @JsonProperty("cut") @JsonDeserialize(using = SawCut.Lenient.class) public SawCut cut;

    /** Reading an origin keeps bottom-left while tiling is enabled. */
    @JsonProperty("xyOrigin")
    private void xyOriginJson(XYOrigin origin) {
        // Fields may arrive in any order: if tiling came first and is enabled, the stored origin
        // is ignored. If tiling comes later, tilingJson overrides the origin then.
        xyOrigin = tiling != null && tiling.enabled ? XYOrigin.bottomLeft : origin;
    }

    /** Enabled tiling forces the bottom-left origin. */
    @JsonProperty("tiling")
    @JsonSetter(nulls = Nulls.SKIP)
    private void tilingJson(TilingSettings value) {
        tiling = value;
        // This enforces the rule from either order of keys, so an enabled tiling always ends up
        // with a bottom-left origin.
        if (value != null && value.enabled) xyOrigin = XYOrigin.bottomLeft;
    }

    /** The grain direction on the bed, see {@link GrainDirection}. */
    @JsonIgnore
    public GrainDirection grainDirection = GrainDirection.x;

    /** The router profile to use. */
    @JsonProperty("routerID") @JsonDeserialize(using = LenientUUID.class) public UUID routerID;

    /** The laser to use. */
    @JsonProperty("laser") public JobLaser laser;
    /** Names of the assigned machines, saved with the job. */
    @JsonProperty("routerName") public String routerName;
    @JsonProperty("laserName") public String laserName;
    /** The post chosen for each machine, and its name. */
    @JsonProperty("routerPostID") public String routerPostID;
    @JsonProperty("routerPostName") public String routerPostName;
    @JsonProperty("laserPostID") public String laserPostID;
    @JsonProperty("laserPostName") public String laserPostName;

    /** When {@code true}, no router serves this job. {@link #copy()} keeps it,
     *  {@link #withoutMachines()} clears it. */
    @JsonIgnore
    public boolean noRouter;

    /** Written only when not the default x; a missing or unreadable direction reads as x. */
    @JsonProperty("grainDirection")
    private GrainDirection grainDirectionJson() {
        // Returning null leaves the default out of the written file, if the mapper is set to skip
        // nulls.
        return grainDirection == GrainDirection.x ? null : grainDirection;
    }
    @JsonProperty("grainDirection")
    @JsonDeserialize(using = GrainDirection.Lenient.class)
    private void grainDirectionJson(GrainDirection value) {
        // A missing or unreadable value becomes x, so grainDirection is never null.
        grainDirection = value != null ? value : GrainDirection.x;
    }

    /** Written only when true. */
    @JsonProperty("noRouter")
    private Boolean noRouterJson() {
        return noRouter ? Boolean.TRUE : null;
    }
    @JsonProperty("noRouter")
    private void noRouterJson(Boolean value) {
        // Both null and false read as false.
        noRouter = value != null && value;
    }

    /** The cut that actually applies: flat unless the species supports a cut and one is set. */
    public SawCut effectiveCut() {
        // A cut is kept even when the species can't take one, so switching species back brings it
        // back.
        return species != null && species.supportsCut() && cut != null ? cut : SawCut.flat;
    }

    /** A 12 × 12 × 0.75 inch sheet. */
    public JobSetup() {
        // These are 12 in, 12 in and 0.75 in given in mm (12 × 25.4 and 0.75 × 25.4), including
        // their floating-point rounding. A safe Z of 5.08 mm is 0.2 in.
        this("Untitled", Units.inches,
                304.79999999999995, 304.79999999999995, 19.049999999999997,
                XYOrigin.bottomLeft, ZOrigin.materialTop,
                5.08, new TilingSettings(),
                WoodSpecies.generic);
    }

    public JobSetup(String name, Units units,
                    double width, double height, double thickness,
                    XYOrigin xyOrigin, ZOrigin zOrigin,
                    double safeZ, TilingSettings tiling,
                    WoodSpecies species) {
        this(name, units, width, height, thickness, xyOrigin, zOrigin, safeZ, tiling, species,
                null, GrainDirection.x);
    }

    public JobSetup(String name, Units units,
                    double width, double height, double thickness,
                    XYOrigin xyOrigin, ZOrigin zOrigin,
                    double safeZ, TilingSettings tiling,
                    WoodSpecies species, SawCut cut, GrainDirection grainDirection) {
        this.name = name;
        this.units = units;
        this.width = width;
        this.height = height;
        this.thickness = thickness;
        this.xyOrigin = xyOrigin;
        this.zOrigin = zOrigin;
        this.safeZ = safeZ;
        // Copied so later edits to the given settings don't reach this setup.
        this.tiling = tiling.copy();
        this.species = species;
        // Stored for any species; effectiveCut() decides whether it applies.
        this.cut = cut;
        this.grainDirection = grainDirection != null ? grainDirection : GrainDirection.x;
    }

    public JobSetup copy() {
        JobSetup j = new JobSetup(name, units, width, height, thickness, xyOrigin, zOrigin, safeZ,
                tiling, species, cut, grainDirection);
        j.routerID = routerID;
        j.noRouter = noRouter;
        j.laser = laser;
        j.routerName = routerName;
        j.laserName = laserName;
        j.routerPostID = routerPostID;
        j.routerPostName = routerPostName;
        j.laserPostID = laserPostID;
        j.laserPostName = laserPostName;
        return j;
    }

    /** A copy with the machine choice cleared. */
    public JobSetup withoutMachines() {
        JobSetup j = copy();
        j.routerID = null;
        j.noRouter = false;
        j.laser = null;
        j.routerName = null;
        j.laserName = null;
        j.routerPostID = null;
        j.routerPostName = null;
        j.laserPostID = null;
        j.laserPostName = null;
        return j;
    }

    public Rect2 materialRect() {
        return new Rect2(0, 0, width, height);
    }

    /** Position of X=0,Y=0 within the sheet, after the choice of origin; the centre for any other origin. */
    public Vec2 originOffset() {
        return switch (xyOrigin) {
            case bottomLeft -> new Vec2(0, 0);
            case bottomRight -> new Vec2(width, 0);
            case topLeft -> new Vec2(0, height);
            case topRight -> new Vec2(width, height);
            default -> new Vec2(width / 2.0, height / 2.0);
        };
    }

    /** Shift applied to operation Z[-thickness..0] to move into machine-Z; materialTop → 0, otherwise thickness. */
    public double zOffset() {
        // With the origin at the material top, the top surface is Z 0. Otherwise it is the bed,
        // and the top sits at Z equal to the thickness.
        return zOrigin == ZOrigin.materialTop ? 0 : thickness;
    }

    // MARK: Equality by value

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JobSetup j)) return false;
        // Doubles are compared with ==, so NaN never equals itself and 0.0 equals -0.0.
        return Objects.equals(name, j.name)
                && units == j.units
                && width == j.width
                && height == j.height
                && thickness == j.thickness
                && xyOrigin == j.xyOrigin
                && zOrigin == j.zOrigin
                && safeZ == j.safeZ
                && Objects.equals(tiling, j.tiling)
                && species == j.species
                && cut == j.cut
                && grainDirection == j.grainDirection
                && Objects.equals(routerID, j.routerID)
                && noRouter == j.noRouter
                && Objects.equals(laser, j.laser)
                && Objects.equals(routerName, j.routerName)
                && Objects.equals(laserName, j.laserName)
                && Objects.equals(routerPostID, j.routerPostID)
                && Objects.equals(routerPostName, j.routerPostName)
                && Objects.equals(laserPostID, j.laserPostID)
                && Objects.equals(laserPostName, j.laserPostName);
    }

    @Override public int hashCode() {
        // Adding 0.0 turns -0.0 into 0.0, so the hash agrees with equals, which treats the two as
        // equal.
        return Objects.hash(name, units, width + 0.0, height + 0.0, thickness + 0.0, xyOrigin, zOrigin,
                safeZ + 0.0, tiling, species, cut, grainDirection, routerID, noRouter, laser, routerName, laserName,
                routerPostID, routerPostName, laserPostID, laserPostName);
    }

    /** Reads an unreadable or non-string id as null. */
    public static final class LenientUUID extends JsonDeserializer<UUID> {
        @Override public UUID deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Anything not a scalar, and any string that isn't a UUID, reads as null. Objects and
            // arrays are skipped so that parsing goes on.
            if (p.currentToken() != null && p.currentToken().isScalarValue()) {
                try { return UUID.fromString(p.getValueAsString()); }
                catch (IllegalArgumentException ignored) { return null; }
            }
            p.skipChildren();
            return null;
        }
    }
}
