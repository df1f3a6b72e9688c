package com.evmevik.burin.core.barcodes;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.evmevik.burin.core.Vec2;

import java.util.Objects;
import java.util.UUID;

/**
 * One placed barcode: its settings, the content it was rendered from and its center,
 * serialized via Jackson with the field names {@code id}, {@code settings},
 * {@code renderedContent} and {@code center}.
 */
public final class BarcodeBlock {
    /**
     * Key under which placed barcodes are stored.
     */
    public static final String dataKey = "burin.barcodes";

    @JsonProperty("id")
    public UUID id;

    @JsonProperty("settings")
    public BarcodeSettings settings;

    @JsonProperty("renderedContent")
    public String renderedContent;

    @JsonProperty("center")
    public Vec2 center;

    private BarcodeBlock() {}

    public BarcodeBlock(UUID id, BarcodeSettings settings, String content, Vec2 center) {
        this.id = id;
        this.settings = settings;
        this.renderedContent = content;
        this.center = center;
    }

    /**
     * Settings are copied; id, content and center are shared references.
     */
    public BarcodeBlock copy() {
        return new BarcodeBlock(id, settings.copy(), renderedContent, center);
    }

    @Override public boolean equals(Object other) {
        if (!(other instanceof BarcodeBlock b)) return false;
        return Objects.equals(id, b.id) && Objects.equals(settings, b.settings)
                && Objects.equals(renderedContent, b.renderedContent)
                && Objects.equals(center, b.center);
    }

    @Override public int hashCode() {
        return Objects.hash(id, settings, renderedContent, center);
    }
}
