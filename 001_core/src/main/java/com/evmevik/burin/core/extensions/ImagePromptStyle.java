package com.evmevik.burin.core.extensions;

import java.util.List;

/**
 * A named visual style for image prompts: {@link #suffix} is <em>appended</em> to the user's prompt and
 * {@link #negative} is the negative prompt that goes with it.
 */
public record ImagePromptStyle(String id, String name, String suffix, String negative) {
    /**
     * The base negative for the ink-style presets; sign and relief edit or replace it rather than
     * sharing it as is.
     */
    static final String commonNegative =
            "shading, gradient, grayscale, color, photo, photorealistic, texture, noise, hatching, 3d render, shadow, "
                    + "blur, thin lines, watermark, signature, text, frame, border";

    /** Bold, high-contrast black shapes on white. */
    public static final ImagePromptStyle stencil = new ImagePromptStyle(
            "stencil",
            "Stencil",
            "black and white stencil, bold clean shapes, high contrast, solid black fill, no shading, bridges between islands, plain white background, centered",
            commonNegative
    );

    /** A single solid black shape without interior detail. */
    public static final ImagePromptStyle silhouette = new ImagePromptStyle(
            "silhouette",
            "Silhouette",
            "solid black silhouette, single shape, crisp edges, no interior detail, plain white background, centered",
            commonNegative + ", interior detail"
    );

    /** Thick uniform outlines without fill. */
    public static final ImagePromptStyle lineArt = new ImagePromptStyle(
            "lineart",
            "Bold line art",
            "bold black line art, thick uniform strokes, clean vector style, no fill, no shading, plain white background, centered",
            commonNegative + ", fill"
    );

    /** Sign designs for wood carving; text is allowed. */
    public static final ImagePromptStyle sign = new ImagePromptStyle(
            "sign",
            "Carved sign",
            "black and white sign design for wood carving, bold simple shapes, thick lines, high contrast, no shading, plain white background",
            commonNegative.replace(", text,", ",")
    );

    /** Hands the image model the prompt untouched. */
    public static final ImagePromptStyle none = new ImagePromptStyle(
            "none",
            "No style (prompt as written)",
            "",
            ""
    );

    /** The general-purpose styles; {@link #reliefDepthMap} is not among them. */
    public static final List<ImagePromptStyle> all = List.of(
            ImagePromptStyle.stencil,
            ImagePromptStyle.silhouette,
            ImagePromptStyle.lineArt,
            ImagePromptStyle.sign,
            ImagePromptStyle.none
    );

    /** The detail level and format filled into the relief suffix template. */
    public static final String reliefDetailLevel = "moderate level of detail with no hairline features";
    public static final String reliefFormat = "square format";

    /**
     * Placeholders are filled once at class load, so changing reliefFormat or reliefDetailLevel at
     * run time has no effect.
     */
    static final String reliefSuffix = """
            {format}, composition filling the frame edge to edge with a small even margin, greyscale depth map for CNC relief carving, bas-relief, height encoded as brightness only: white is the highest point nearest the viewer, black is the lowest background, use the full range from pure black to pure white, every part of the subject sculpted at its own height with raised parts bright and recessed parts dark, no flat even grey areas on the subject, smooth continuous gradients with soft rounded transitions between levels, nearer elements brighter and more distant elements darker, single-sided relief with every surface visible from directly above, no undercuts or overhangs, gently sloped outer edges with no sheer vertical drops, all parts connected with no floating pieces, {detail_level}, orthographic top-down view, plain pure black background with no noise or texture, no text, no border, no frame, not a photograph or a lit scene, no shadows, no highlights, no color"""
            .replace("{format}", reliefFormat).replace("{detail_level}", reliefDetailLevel);

    /** A greyscale depth map for relief carving, where brightness encodes height. */
    public static final ImagePromptStyle reliefDepthMap = new ImagePromptStyle(
            "relief",
            "3D relief depth map",
            reliefSuffix,
            "lighting, shadows, specular highlights, reflections, color, text, watermark, border, frame, perspective, photo background, noise, grain, hard outlines, flat uniform grey, photograph"
    );

    public record Applied(String prompt, String negative) {}

    /** The prompt and negative to submit: the trimmed user text with the suffix appended, and the style's
     *  negative. */
    public Applied apply(String prompt) {
        // Leading and trailing whitespace is dropped before appending, e.g. "  owl " with suffix
        // "S" gives "owl, S".
        String trimmed = prompt.strip();
        if (suffix.isEmpty()) {
            return new Applied(trimmed, negative);
        }
        // An empty prompt yields the suffix alone, never a leading ", ".
        return new Applied(trimmed.isEmpty() ? suffix : trimmed + ", " + suffix, negative);
    }
}
