/*
 * Streams a chat reply from Gemini's OpenAI-compatible chat/completions endpoint, handing each
 * parsed event to the caller's consumer. stream checks the API key, picks the model, and builds
 * the body and request. It then leaves all reading and parsing to OpenAIChatCore.stream over the
 * injected stream transport.
 */
package com.evmevik.burin.plugin.ai;

import com.evmevik.burin.core.extensions.ChatEvent;
import com.evmevik.burin.core.extensions.ChatProvider;
import com.evmevik.burin.core.extensions.ChatRequest;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Google Gemini, through its OpenAI-compatible endpoint — chat/completions with SSE, parsed by the
 * shared OpenAI core.
 */
public final class GeminiChatProvider implements ChatProvider {
    public final HTTP.StreamSend send;

    public GeminiChatProvider(HTTP.StreamSend send) {
        this.send = send;
    }

    public GeminiChatProvider() {
        this(HTTP.httpClientStream());
    }

    @Override
    public String id() {
        return "gemini-chat";
    }

    @Override
    public String name() {
        return "Google Gemini";
    }

    @Override
    public String defaultModel() {
        return "gemini-3.8-flash";
    }

    @Override
    public List<String> suggestedModels() {
        return List.of("gemini-3.8-flash", "gemini-3.5-flash-lite");
    }

    @Override
    public URI signUpURL() {
        return URI.create("https://aistudio.google.com/apikey");
    }

    @Override
    public String keychainAccount() {
        return "google-gemini";
    }

    @Override
    public void stream(ChatRequest request, ImageGeneratorConfig config, Consumer<ChatEvent> onEvent) {
        // Fails with a missing-key chat error before any network call when the key is null, empty
        // or only whitespace.
        String key = ChatHTTP.requireKey(config, name());
        // An empty configured model falls back to defaultModel().
        String model = config.model.isEmpty() ? defaultModel() : config.model;
        Map<String, Object> body = OpenAIChatCore.body(request, model, "max_tokens", true);
        // The Accept header asks for an event stream, and the key travels as a Bearer token.
        HTTP.Request r = HTTP.request("https://generativelanguage.googleapis.com/v1beta/openai/chat/completions",
                "POST", Map.of("Authorization", "Bearer " + key, "Accept", "text/event-stream"), body);
        OpenAIChatCore.stream(r, send, onEvent);
    }
}
