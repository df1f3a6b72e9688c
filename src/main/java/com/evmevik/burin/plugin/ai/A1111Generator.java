/*
 * Posts a text-to-image job to a configurable local HTTP server and returns the first image from
 * its JSON reply as raw bytes. The request goes through the injected send, so the transport can be
 * swapped; the no-argument constructor uses HTTP.httpClient(). generate resolves the endpoint,
 * builds the body, sends it and decodes the reply's first image string.
 */
package com.evmevik.burin.plugin.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;

import java.util.List;
import java.util.Map;

/**
 * Image generation via a local Automatic1111 / Draw Things HTTP server — POST `/sdapi/v1/txt2img`.
 * No API key; endpoint defaults to `http://localhost:7860`.
 */
public final class A1111Generator implements ImageGenerator {
    public final HTTP.Send send;

    public A1111Generator(HTTP.Send send) {
        this.send = send;
    }

    public A1111Generator() {
        this(HTTP.httpClient());
    }

    @Override
    public String id() {
        return "a1111";
    }

    @Override
    public String name() {
        return "Draw Things / Automatic1111";
    }

    @Override
    public String defaultModel() {
        return "";
    }

    @Override
    public List<String> suggestedModels() {
        return List.of();
    }

    @Override
    public boolean needsAPIKey() {
        return false;
    }

    @Override
    public boolean needsEndpoint() {
        return true;
    }

    @Override
    public String defaultEndpoint() {
        return "http://localhost:7860";
    }

    @Override
    public byte[] generate(ImageGenerationRequest request, ImageGeneratorConfig config) {
        // An empty configured endpoint falls back to defaultEndpoint(), and HTTP.endpoint can
        // reject the result with an error naming this provider.
        String base = HTTP.endpoint(config.endpoint.isEmpty() ? defaultEndpoint() : config.endpoint, name());
        // Width and height pass through HTTP.snap before sending, and batch_size is fixed at 1
        // because only one image is read back.
        Map<String, Object> body = OpenAIChatCore.map(
                "prompt", request.prompt(),
                "negative_prompt", request.negativePrompt(),
                "width", HTTP.snap(request.width()),
                "height", HTTP.snap(request.height()),
                "batch_size", 1);
        if (request.seed() != null) {
            body.put("seed", request.seed());
        }
        HTTP.Request r = HTTP.request(HTTP.appending(base, "sdapi/v1/txt2img"), "POST", Map.of(), body, 900.0);
        JsonNode reply = HTTP.json(HTTP.send(r, send));
        JsonNode images = Json.array(reply, "images");
        String b64 = null;
        // The first image is used only when the array is non-empty and every element is a string;
        // a single non-string entry leaves b64 null, which ends in the bad-response error.
        if (images != null && images.size() > 0) {
            boolean allStrings = true;
            for (JsonNode e : images) {
                allStrings &= e.isTextual();
            }
            if (allStrings) {
                b64 = images.get(0).textValue();
            }
        }
        byte[] data = null;
        if (b64 != null) {
            // Limit -1 keeps trailing parts, and the last part is the payload, so
            // "data:image/png;base64,AAAA" yields "AAAA" while a string with no comma is used
            // whole.
            String[] parts = b64.split(",", -1);
            data = HTTP.base64(parts[parts.length - 1]); // strip a `data:...;base64,` prefix if present
        }
        if (data == null) {
            throw ImageGenerationError.badResponse("no image in reply");
        }
        return data;
    }
}
