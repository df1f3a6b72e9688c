package com.evmevik.burin.core.extensions;

import java.net.URI;
import java.util.List;
import java.util.function.Consumer;

/**
 * A chat back-end that streams one turn of a conversation — send a {@link ChatRequest}, get
 * {@link ChatEvent}s back as they arrive. Implement it, then
 * {@linkplain ChatProviderRegistry#register register} it to add a provider.
 *
 * <p>Besides {@link #stream}, the interface describes how to reach and authenticate with a provider,
 * like {@link ImageGenerator} does: whether it needs an API key or a server address, its default
 * endpoint and models, and what it accepts as input. Everything but the identity, models and
 * {@link #stream} has a default, so a provider overrides only what it has.
 */
public interface ChatProvider {
    /** Stable identifier; also the default credential account. */
    String id();

    /** Human-readable name. */
    String name();

    /** The model requested by default. */
    String defaultModel();

    /** Chat models this provider suggests. */
    List<String> suggestedModels();

    // --- Auth setup ---

    /** Whether a credential is required. */
    default boolean needsAPIKey() {
        // On by default; a local or keyless provider must override this to false.
        return true;
    }

    /** Whether the user must supply a server address. */
    default boolean needsEndpoint() {
        return false;
    }

    /** Where the provider's requests go by default; empty when there is none. */
    default String defaultEndpoint() {
        return "";
    }

    /** Where to send a user to create an API key, or {@code null} when none is known. */
    default URI signUpURL() {
        return null;
    }

    /** The credential account key the credential is stored under. Defaults to {@link #id()}. */
    default String keychainAccount() {
        return id();
    }

    // --- Input ---

    /** Whether the provider reads images in a message (the canvas snapshot, image attachments). */
    default boolean supportsImages() {
        return true;
    }

    /** Whether PDF attachments go to the provider as documents rather than as their extracted text. */
    default boolean supportsPDF() {
        return false;
    }

    /** Extra per-account settings the provider reads from {@link ImageGeneratorConfig#extras}. */
    default List<AccountField> accountFields() {
        return List.of();
    }

    /** Stream the reply to {@code request} using {@code config}, handing each event to {@code onEvent}
     *  as it arrives. Recognised failures are reported as {@link ChatError}. */
    void stream(ChatRequest request, ImageGeneratorConfig config, Consumer<ChatEvent> onEvent);
}
