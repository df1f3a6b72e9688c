package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.GrayImage;

import java.util.UUID;

// A generated relief shown under an assistant chat turn.
public final class AssistantReliefResult {
    public final UUID id = UUID.randomUUID();
    public final String prompt;
    /**
     * The encoded bytes are kept beside the decoded image, presumably for saving without
     * re-encoding.
     */
    public final byte[] png;
    /** The decoded image. */
    public final GrayImage image;
    public final Double range;
    public final Double widthHint;
    public final Double heightHint;
    /** The smoothing this result was rendered at. */
    public double smoothing;
    /**
     * Mutable, like smoothing, so the same result can be re-rendered in place.
     */
    public boolean preparing;

    public AssistantReliefResult(String prompt, byte[] png, GrayImage image, Double range,
                                 Double widthHint, Double heightHint, double smoothing) {
        this.prompt = prompt;
        this.png = png;
        this.image = image;
        this.range = range;
        this.widthHint = widthHint;
        this.heightHint = heightHint;
        this.smoothing = smoothing;
    }

    /** A file name for this result, from the first 40 characters of the prompt. */
    public String fileName() {
        String s = prompt.strip();
        // Cuts the stripped prompt to 40 characters and swaps "/" for "-" so it can't act as a
        // path separator.
        return "AI relief - " + (s.length() > 40 ? s.substring(0, 40) : s).replace("/", "-") + ".png";
    }
}
