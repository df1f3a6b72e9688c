package com.evmevik.burin.plugin.ai;

import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link ImageGenerator} that speaks the OpenAI-style {@code /v1/images/generations}
 * contract against any compatible server. The host config supplies the server URL plus an
 * optional API key and model name.
 */
public final class OpenAICompatibleGenerator implements ImageGenerator {
  public final HTTP.Send send;

  public OpenAICompatibleGenerator(HTTP.Send send) { this.send = send; }

  public OpenAICompatibleGenerator() { this(HTTP.httpClient()); }

  @Override public String id() { return "openai-compatible"; }

  @Override public String name() { return "Local server (OpenAI-compatible)"; }

  @Override public String defaultModel() { return ""; }

  @Override public List<String> suggestedModels() { return List.of(); }

  @Override public boolean needsAPIKey() { return false; }

  @Override public boolean needsEndpoint() { return true; }

  @Override public String defaultEndpoint() { return "http://localhost:8080/v1"; }

  @Override
  public byte[] generate(ImageGenerationRequest request, ImageGeneratorConfig config) {
    // An empty configured endpoint falls back to port 8080 on localhost.
    var base = HTTP.endpoint(config.endpoint.isEmpty() ? defaultEndpoint() : config.endpoint, name());
    Map<String, String> headers = new LinkedHashMap<>();
    var key = Json.trimWhitespaceAndNewlines(config.apiKey);
    if (!key.isEmpty()) headers.put("Authorization", "Bearer " + key);

    var body = OpenAIChatCore.map(
        "prompt", request.prompt(),
        // the size goes as "WxH"
        "size", HTTP.snap(request.width()) + "x" + HTTP.snap(request.height()),
        "n", 1,
        "response_format", "b64_json");
    // The model name is only sent when one is configured.
    if (!config.model.isEmpty()) body.put("model", config.model);
    // Negative prompts are an extension of the spec; servers that don't know the key ignore it.
    if (!request.negativePrompt().isEmpty()) body.put("negative_prompt", request.negativePrompt());

    // Generation is synchronous and can be slow, hence the long timeout.
    var r = HTTP.request(HTTP.appending(base, "images/generations"), "POST", headers, body, 600);
    // The reply must hold a data array whose first element is an object; otherwise the call fails
    // with "no data in reply".
    var json = HTTP.json(HTTP.send(r, send));
    var item = Json.firstObject(json, "data");
    if (item == null) throw ImageGenerationError.badResponse("no data in reply");
    // Prefer inline base64; otherwise some servers hand back a URL to fetch.
    var b64 = Json.string(item, "b64_json");
    // A b64_json value that HTTP.base64 rejects falls through to the url field instead of failing.
    var inline = b64 == null ? null : HTTP.base64(b64);
    if (inline != null) return inline;
    var url = Json.string(item, "url");
    if (url == null) throw ImageGenerationError.badResponse("no image in reply");
    // The URL fetch uses the same sender but none of the request headers, so no authorization is
    // sent.
    return HTTP.image(url, send);
  }

}
