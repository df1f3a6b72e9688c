package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

/**
 * A raster picture placed on the design canvas.
 * <p>
 * This is the placed <em>instance</em> (which image sits at which frame). It carries the image
 * bytes directly.
 */
public final class PlacedImage {
    public @JsonProperty("id") UUID id;

    /** The crop frame this image belongs to. */
    public @JsonProperty("frameID") UUID frameID;

    /** The image bytes. */
    public @JsonProperty("png") byte[] png;

    /** Display name. */
    public @JsonProperty("name") String name;

    @SuppressWarnings("unused")
    private PlacedImage() {} // json-only factory

    public PlacedImage(UUID id, UUID frameID, byte[] png, String name) {
        this.id = id;
        this.frameID = frameID;
        this.png = png;
        this.name = name;
    }

    /** New placed image with a fresh id. */
    public PlacedImage(UUID frameID, byte[] png, String name) {
        this(UUID.randomUUID(), frameID, png, name);
    }

    public PlacedImage copy() {
        // The copy shares the same png array, so mutating the bytes of one is visible through the
        // other.
        return new PlacedImage(id, frameID, png, name);
    }

    @Override
    public boolean equals(Object o) {
        // Compares image bytes by content, so two instances with equal ids but different pixels
        // are unequal.
        if (!(o instanceof PlacedImage p)) return false;
        return Objects.equals(id, p.id)
                && Objects.equals(frameID, p.frameID)
                && Arrays.equals(png, p.png)
                && Objects.equals(name, p.name);
    }

    @Override
    public int hashCode() {
        // Hashes the bytes by content to stay consistent with equals; hashing the array reference
        // would break hash-based lookup.
        return Objects.hash(id, frameID, Arrays.hashCode(png), name);
    }
}
