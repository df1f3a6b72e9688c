package com.evmevik.burin.core.extensions;

import java.net.URI;
import java.util.List;

/**
 * A source of generated raster images — write a prompt, get image bytes back. Implement it, then
 * {@linkplain ImageGeneratorRegistry#register register} it to add a backend.
 *
 * <p>Besides {@link #generate}, the interface describes how to reach and authenticate with a generator:
 * whether it needs an API key or a server address, its default endpoint and models. Everything but the
 * identity, models and {@link #generate} has a default, so a backend overrides only what it has.
 */
public interface ImageGenerator {
    /** Stable identifier; also the default credential account. */
    String id();

    /** Human-readable name. */
    String name();

    /** The model requested by default. */
    String defaultModel();

    /** Generation models this backend suggests. */
    List<String> suggestedModels();

    // --- Auth setup ---

    /** Whether a credential is required. */
    default boolean needsAPIKey() {
        // On by default; a local or keyless backend must override this to false.
        return true;
    }

    /** Whether the user must supply a server address. */
    default boolean needsEndpoint() {
        return false;
    }

    /** Where the backend's requests go by default; empty when there is none. */
    default String defaultEndpoint() {
        return "";
    }

    /** Where to send a user to create an API key, or {@code null} when none is known. */
    default URI signUpURL() {
        return null;
    }

    /** The credential account key the credential is stored under. Defaults to {@link #id()}. */
    default String keychainAccount() {
        // Override only when the credential should be stored under an account other than the id.
        return id();
    }

    /** Whether {@link #generate} honours {@link ImageGenerationRequest#referenceImages()} (image-to-image
     *  conditioning). Off by default. */
    default boolean supportsReferenceImages() {
        return false;
    }

    /** Render {@code request} as image bytes using {@code config}. Recognised failures are reported as
     *  {@link ImageGenerationError}. */
    byte[] generate(ImageGenerationRequest request, ImageGeneratorConfig config);
}
