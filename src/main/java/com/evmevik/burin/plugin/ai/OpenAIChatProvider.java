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
 * {@link ChatProvider} for OpenAI, with no vendor SDK.
 *
 * <p>Chat rides the {@code /v1/chat/completions} SSE stream: text arrives as {@code delta.content}
 * strings, tool calls accumulate across streamed {@code delta.tool_calls} fragments by
 * {@code index}, and usage is requested on the trailing chunk via {@code stream_options}.
 */
public final class OpenAIChatProvider implements ChatProvider {
  public final HTTP.StreamSend send;

  public OpenAIChatProvider(HTTP.StreamSend send) { this.send = send; }

  public OpenAIChatProvider() { this(HTTP.httpClientStream()); }

  @Override public String id() { return "openai-chat"; }

  @Override public String name() { return "OpenAI"; }

  @Override public String defaultModel() { return "gpt-4o-mini"; }

  @Override public List<String> suggestedModels() { return List.of("gpt-4o-mini", "gpt-6.1-sol", "gpt-6-luna", "gpt-6-astra"); }

  @Override public URI signUpURL() { return URI.create("https://platform.openai.com/api-keys"); }

  // PDFs are sent as native file parts.
  @Override public boolean supportsPDF() { return true; }

  @Override
  public void stream(ChatRequest request, ImageGeneratorConfig config, Consumer<ChatEvent> onEvent) {
    // Fails through ChatHTTP.requireKey when no key is configured; the endpoint is fixed and
    // ignores config.
    var key = ChatHTTP.requireKey(config, name());
    // An empty configured model falls back to gpt-4o-mini.
    var model = config.model.isEmpty() ? defaultModel() : config.model;
    // Uses `max_completion_tokens` and sends no temperature.
    var body = OpenAIChatCore.body(request, model, "max_completion_tokens", false, true);
    // This request gives no timeout, unlike the 300 seconds used by the local provider.
    var r = HTTP.request(
        "https://api.openai.com/v1/chat/completions", "POST",
        Map.of("Authorization", "Bearer " + key, "Accept", "text/event-stream"),
        body);
    OpenAIChatCore.stream(r, send, onEvent);
  }
}
