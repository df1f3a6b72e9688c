package com.evmevik.burin.plugin.ai;

import com.evmevik.burin.core.extensions.ChatEvent;
import com.evmevik.burin.core.extensions.ChatProvider;
import com.evmevik.burin.core.extensions.ChatRequest;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * {@link ChatProvider} for a local OpenAI-compatible server such as Ollama (default endpoint
 * {@code http://localhost:11434/v1}) or LM Studio. No API key is required. The host config supplies
 * the endpoint (defaulting to Ollama's) and the model.
 *
 * <p>The {@link #stream} path hands the model the {@link ChatRequest}'s tool list and yields its
 * calls through the shared OpenAI-shaped wire in {@link OpenAIChatCore}.
 */
public final class LocalChatProvider implements ChatProvider {
  /**
   * Sender used for the streaming request; the no-arg constructor supplies one built on the HTTP
   * client.
   */
  public final HTTP.StreamSend send;

  public LocalChatProvider(HTTP.StreamSend send) { this.send = send; }

  public LocalChatProvider() { this(HTTP.httpClientStream()); }

  @Override public String id() { return "local-chat"; }

  @Override public String name() { return "Local server (Ollama / LM Studio)"; }

  @Override public String defaultModel() { return ""; }

  @Override public List<String> suggestedModels() { return List.of("llama3.1", "qwen2.5", "mistral"); }

  @Override public boolean needsAPIKey() { return false; }

  @Override public boolean needsEndpoint() { return true; }

  @Override public String defaultEndpoint() { return "http://localhost:11434/v1"; }

  // Image input depends on the loaded model, so none is claimed.
  @Override public boolean supportsImages() { return false; }

  @Override
  public void stream(ChatRequest request, ImageGeneratorConfig config, Consumer<ChatEvent> onEvent) {
    // An empty configured endpoint falls back to the Ollama default; ChatHTTP.endpoint receives
    // the provider name alongside the URL.
    var base = ChatHTTP.endpoint(config.endpoint.isEmpty() ? defaultEndpoint() : config.endpoint, name());
    Map<String, String> headers = new LinkedHashMap<>();
    headers.put("Accept", "text/event-stream");
    var key = Json.trimWhitespaceAndNewlines(config.apiKey); // a local server needs none, but forward one if given
    if (!key.isEmpty()) headers.put("Authorization", "Bearer " + key);

    // Local servers take `max_tokens`; an empty model is sent as null so the server uses its loaded default.
    var body = OpenAIChatCore.body(request, config.model, "max_tokens", true);
    // Overwrites the empty string that body() wrote, so the key is still present but carries JSON
    // null.
    if (config.model.isEmpty()) body.put("model", null);
    // Local models can be slow to start or answer, so this request allows 300 seconds.
    var r = HTTP.request(HTTP.appending(base, "chat/completions"), "POST", headers, body, 300);
    OpenAIChatCore.stream(r, send, onEvent);
  }
}
