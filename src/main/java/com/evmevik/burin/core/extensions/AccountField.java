package com.evmevik.burin.core.extensions;

/**
 * One extra per-account setting a {@link ChatProvider} reads from {@link ImageGeneratorConfig#extras}
 * under {@link #key}, shown in Settings with {@link #label} and {@link #help}.
 */
public record AccountField(String key, String label, String help) {}
