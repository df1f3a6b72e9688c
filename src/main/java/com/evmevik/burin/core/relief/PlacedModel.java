package com.evmevik.burin.core.relief;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.evmevik.burin.core.Project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A 3D model placed in the job: a {@link HeightMap} rooted to a path
 * that is its frame.
 *
 * <p>{@code heights} and {@code mask} are the raw bytes of PNG files.
 * Unknown keys are ignored when decoding.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonPropertyOrder(alphabetic = true)
public final class PlacedModel {

    @JsonProperty("id") public UUID id;
    /** The frame: the path bounding the model. A reference, not a copy. */
    @JsonProperty("frameID") public UUID frameID;
    /** Height PNG, required. */
    @JsonProperty("heights") public byte[] heights;
    /** Footprint PNG, optional. */
    @JsonProperty("mask") public byte[] mask;
    /** Full-scale depth. */
    @JsonProperty("depth") public double depth;
    @JsonProperty("name") public String name;
    /** Proportion lock. Default true: imported models arrive proportionate. */
    @JsonProperty("lockProportions") public boolean lockProportions = true;
    /** The depth-to-width ratio in effect when proportions were last
     *  locked; absent means unknown. */
    @JsonProperty("lockedDepthPerWidth") public Double lockedDepthPerWidth;
    /** Surface details around this model. */
    @JsonProperty("details") @JsonInclude(JsonInclude.Include.NON_EMPTY)
    public List<SurfaceDetail> details = new ArrayList<>();

    /** Lenient decoding: a missing list reads as no details. */
    @JsonSetter("details")
    void detailsFromJSON(List<SurfaceDetail> v) {
        details = v == null ? new ArrayList<>() : new ArrayList<>(v);
    }

    /** Jackson; use the designated constructor. */
    PlacedModel() {}

    public PlacedModel(UUID id, UUID frameID, byte[] heights, double depth, String name) {
        this.id = id;
        this.frameID = frameID;
        this.heights = heights;
        this.depth = depth;
        this.name = name;
    }

    /** Convenience for creation: a new placed model with a fresh id. */
    public PlacedModel(UUID frameID, byte[] heights, double depth, String name) {
        this(UUID.randomUUID(), frameID, heights, depth, name);
    }

    public HeightMap heightMap() {
        return HeightMap.fromPNG(heights, mask);
    }

    /** The tallest emboss among {@code details} that shape the surface; 0 when there is none. */
    public static double embossHeight(List<SurfaceDetail> details) {
        double m = 0;
        for (SurfaceDetail d : details) {
            if (d.carve == SurfaceDetail.Carve.emboss && d.shapesSurface()) m = Math.max(m, d.height);
        }
        return m;
    }

    /** The depth of the model's base below the top: its depth plus the embossed details above it. */
    public double baseDepth() {
        return depth + embossHeight(details);
    }

    /** The composite grid and the depth cuts are made to, together. */
    public record Detailed(HeightMap map, double depth) {}

    public Detailed detailedHeightMap(Project project) {
        boolean shapes = false;
        for (SurfaceDetail d : details) if (d.shapesSurface()) { shapes = true; break; }
        if (!shapes) return new Detailed(heightMap(), depth);
        ReliefSurface surface = new ReliefSurface(project, List.of(frameID));
        if (surface.entries.isEmpty()) return new Detailed(heightMap(), depth);
        return surface.compositeMap(0);
    }

    public PlacedModel copy() {
        PlacedModel c = new PlacedModel(
            id, frameID,
            heights == null ? null : heights.clone(),
            depth, name);
        c.mask = mask == null ? null : mask.clone();
        c.lockProportions = lockProportions;
        c.lockedDepthPerWidth = lockedDepthPerWidth;
        c.details = new ArrayList<>(details.size());
        for (SurfaceDetail d : details) c.details.add(d.copy());
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlacedModel m)) return false;
        return Double.compare(depth, m.depth) == 0
            && Objects.equals(id, m.id)
            && Objects.equals(frameID, m.frameID)
            && Arrays.equals(heights, m.heights)
            && Arrays.equals(mask, m.mask)
            && Objects.equals(name, m.name)
            && lockProportions == m.lockProportions
            && Objects.equals(lockedDepthPerWidth, m.lockedDepthPerWidth)
            && Objects.equals(details, m.details);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, frameID, Arrays.hashCode(heights),
            Arrays.hashCode(mask), depth, name, lockProportions, lockedDepthPerWidth, details);
    }
}
