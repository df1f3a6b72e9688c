/*
 * Defines named prompt styles for image generation. Each style has a suffix appended to the user's
 * prompt and a list of negative terms. Most drawing styles build their negative from one shared
 * list, some adding a term. The relief style fills its template's slots when the class loads.
 * apply strips the prompt and joins it to the suffix, and `all` holds five selectable styles.
 */
package com.evmevik.burin.core.extensions;

import java.util.List;

/** Host-neutral image-prompt style (id/name/suffix/negative). The generic AI image panel captures a prompt
 *  and applies the selected style. */
public record ImagePromptStyle(String id, String name, String suffix, String negative) {
    // Negative terms shared by the drawing styles.
    static final String commonNegative =
        "shading, gradient, grayscale, color, photo, photorealistic, texture, noise, hatching, "
      + "3d render, shadow, blur, thin lines, watermark, signature, text, frame, border";

    /**
     * Stencil uses the shared negative list unchanged; its suffix, like the other drawing styles',
     * asks for a plain white background.
     */
    public static final ImagePromptStyle stencil = new ImagePromptStyle(
        "stencil", "Stencil",
        "black and white stencil, bold clean shapes, high contrast, solid black fill, no shading, "
      + "bridges between islands, plain white background, centered",
        commonNegative
    );

    /**
     * Adds interior detail to the shared negatives, matching the suffix's request for no interior
     * detail.
     */
    public static final ImagePromptStyle silhouette = new ImagePromptStyle(
        "silhouette", "Silhouette",
        "solid black silhouette, single shape, crisp edges, no interior detail, plain white background, centered",
        commonNegative + ", interior detail"
    );

    /**
     * Adds fill to the negatives so the line art stays unfilled.
     */
    public static final ImagePromptStyle lineArt = new ImagePromptStyle(
        "lineart", "Bold line art",
        "bold black line art, thick uniform strokes, clean vector style, no fill, no shading, "
      + "plain white background, centered",
        commonNegative + ", fill"
    );

    /**
     * Edits the shared negative with replace instead of appending to it, so text is no longer
     * listed as unwanted for a carved sign.
     */
    public static final ImagePromptStyle sign = new ImagePromptStyle(
        "sign", "Carved sign",
        "black and white sign design for wood carving, bold simple shapes, thick lines, high contrast, "
      + "no shading, plain white background",
        commonNegative.replace(", text", "")
    );

    /**
     * With an empty suffix and negative, apply returns the stripped prompt as written and an empty
     * negative.
     */
    public static final ImagePromptStyle none = new ImagePromptStyle("none", "No style (prompt as written)", "", "");

    /**
     * The order of the selectable styles; reliefDepthMap is declared later and is not among them.
     */
    public static final List<ImagePromptStyle> all = List.of(stencil, silhouette, lineArt, sign, none);

    /** Values filled into the relief template's {detail_level} and {format} slots. */
    public static final String reliefDetailLevel = "moderate level of detail with no hairline features";
    /**
     * Both values are compile-time string constants, so reliefSuffix below already sees them when
     * it fills its slots.
     */
    public static final String reliefFormat = "square format";

    /** The prompt with the style's suffix appended, and the style's negative. */
    public record Applied(String prompt, String negative) {}
    public Applied apply(String to) {
        String prompt = to.strip();
        // With no suffix, nothing is appended and no separator is added.
        if (suffix.isEmpty()) return new Applied(prompt, negative);
        // An empty prompt yields the suffix alone; otherwise a comma and a space join them, e.g. "
        // a fox " with stencil gives "a fox, black and white stencil, …".
        return new Applied(prompt.isEmpty() ? suffix : prompt + ", " + suffix, negative);
    }

    // The relief template, with its {format} and {detail_level} slots filled from the constants above.
    static final String reliefSuffix =
        ("{format}, composition filling the frame edge to edge with a small even margin, grayscale depth map for CNC relief carving, bas-relief, "
      + "height encoded as brightness only: white is the highest point nearest the viewer, black is the lowest background, use the full range "
      + "from pure black to pure white, every part of the subject sculpted at its own height with raised parts bright and recessed parts dark, "
      + "no flat even gray areas on the subject, "
      + "smooth continuous gradients with soft rounded transitions between levels, "
      + "nearer elements brighter and more distant elements darker, "
      + "single-sided relief with every surface visible from directly above, "
      + "no undercuts or overhangs, "
      + "gently sloped outer edges with no sheer vertical drops, "
      + "all parts connected with no floating pieces, "
      + "{detail_level}, "
      + "orthographic top-down view, "
      + "plain pure black background with no noise or texture, no text, no border, no frame, not a photograph or a lit scene, no shadows, no highlights, no color")
            .replace("{format}", reliefFormat)
            .replace("{detail_level}", reliefDetailLevel);
    /**
     * Carries its own negative list, aimed at lighting, colour and perspective, instead of the
     * shared drawing list.
     */
    public static final ImagePromptStyle reliefDepthMap = new ImagePromptStyle(
        "relief", "3D relief depth map",
        reliefSuffix,
        "lighting, shadows, specular highlights, reflections, color, text, watermark, border, frame, perspective, photo background, noise, grain, hard outlines, flat uniform gray, photograph"
    );
}
