package com.evmevik.burin.core.extensions;

/** One tool call: its id, name, JSON arguments and optional provider-specific JSON data. */
public record ToolCall(String id, String name, String argumentsJSON, String providerDataJSON) {
    /**
     * The provider data is null when not given.
     */
    public ToolCall(String id, String name, String argumentsJSON) { this(id, name, argumentsJSON, null); }
}
