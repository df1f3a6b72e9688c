package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Rect2;

/**
 * A picture handed to the vector APIs to trace: already-loaded image bytes,
 * their name, and the frame they fill.
 *
 * @param png        the image data to trace
 * @param name       name for the traced result
 * @param frame      the artwork's frame in workspace coordinates
 * @param frameName  human name for {@code frame}
 * @param traceLightAreas when {@code true}, the light areas of the picture are traced
 * @param threshold  optional lightness cutoff
 */
public record TraceSeed(byte[] png, String name, Rect2 frame, String frameName,
                        boolean traceLightAreas, Double threshold) {
    /**
     * Seed with the default frame name, dark areas traced and no threshold.
     */
    public TraceSeed(byte[] png, String name, Rect2 frame) {
        // Dark areas traced and a null threshold, leaving the cutoff to the tracer.
        this(png, name, frame, "the picture's frame", false, null);
    }
}
