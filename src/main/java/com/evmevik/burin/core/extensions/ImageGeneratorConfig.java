/*
 * Holds the credentials, server address, model and extra settings for one image-backend call; the
 * shorter constructors chain to the four-argument one, which copies extras into a new map of its
 * own.
 */
package com.evmevik.burin.core.extensions;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The credentials, server address and model for one call, handed to a backend alongside an
 * {@link ImageGenerationRequest}.
 */
public final class ImageGeneratorConfig {
    public String apiKey;
    public String endpoint;
    public String model;
    /** Free-form, backend-specific settings the other fields don't cover. */
    public Map<String, String> extras;

    /**
     * The map passed as extras must not be null, since the LinkedHashMap copy constructor throws
     * on null.
     */
    public ImageGeneratorConfig(String apiKey, String endpoint, String model, Map<String, String> extras) {
        this.apiKey = apiKey;
        this.endpoint = endpoint;
        this.model = model;
        this.extras = new LinkedHashMap<>(extras);
    }

    public ImageGeneratorConfig(String apiKey, String endpoint, String model) {
        this(apiKey, endpoint, model, Map.of());
    }

    public ImageGeneratorConfig() {
        this("", "", "", Map.of());
    }

    /**
     * Returns an independent instance: the strings are immutable and the constructor copies
     * extras, so changes to the copy leave this one unchanged.
     */
    public ImageGeneratorConfig copy() {
        return new ImageGeneratorConfig(apiKey, endpoint, model, extras);
    }

    /**
     * Compares apiKey too, so two configs differing only in key are unequal even though toString
     * prints them alike.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageGeneratorConfig c)) return false;
        return Objects.equals(apiKey, c.apiKey) && Objects.equals(endpoint, c.endpoint)
                && Objects.equals(model, c.model) && Objects.equals(extras, c.extras);
    }

    @Override
    public int hashCode() {
        return Objects.hash(apiKey, endpoint, model, extras);
    }

    @Override
    public String toString() {
        // Deliberately omit apiKey.
        return "ImageGeneratorConfig(endpoint: " + endpoint + ", model: " + model + ")";
    }
}
