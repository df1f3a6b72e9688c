package com.evmevik.burin.core.extensions;

import java.util.List;

/**
 * What to generate: the prompt, a negative prompt, the output size, an optional seed and optional reference
 * images.
 *
 * @param referenceImages reference images to condition the render on (image-to-image) — meant for
 *     {@link ImageGenerator#supportsReferenceImages() reference-capable} generators. Never null.
 */
public record ImageGenerationRequest(String prompt, String negativePrompt, int width, int height, Integer seed,
                                     List<ChatAttachment> referenceImages) {

    public ImageGenerationRequest {
        // A null list becomes empty and any other list is copied unmodifiable, so later edits to
        // the caller's list don't reach the request.
        referenceImages = referenceImages == null ? List.of() : List.copyOf(referenceImages);
    }

    /** Without reference images. */
    public ImageGenerationRequest(String prompt, String negativePrompt, int width, int height, Integer seed) {
        this(prompt, negativePrompt, width, height, seed, List.of());
    }

    public ImageGenerationRequest(String prompt) {
        // Defaults to a 1024×1024 render with an empty negative prompt and no seed.
        this(prompt, "", 1024, 1024, null);
    }

    public ImageGenerationRequest(String prompt, String negativePrompt) {
        this(prompt, negativePrompt, 1024, 1024, null);
    }
}
