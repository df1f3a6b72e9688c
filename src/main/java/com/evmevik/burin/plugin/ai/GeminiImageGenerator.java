/*
 * Generates an image through the Gemini generateContent endpoint. body() builds the JSON request:
 * the prompt text first, then each image attachment as inline base64. generate() resolves the key
 * and model and posts that body with a 180-second timeout through the injected transport. It then
 * scans the first candidate's parts and returns the first inline data that decodes as base64. With
 * no image, the block reason or the model's text becomes the error message.
 */
package com.evmevik.burin.plugin.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.extensions.ChatAttachment;
import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Google Gemini. The generateContent API, with image output turned on; the image
 * comes back in the reply's parts, as inline base64.
 */
public final class GeminiImageGenerator implements ImageGenerator {

    /**
     * Injected so a caller can supply a transport other than the real HTTP client.
     */
    public final HTTP.Send send;

    public GeminiImageGenerator(HTTP.Send send) {
        this.send = send;
    }

    public GeminiImageGenerator() {
        this(HTTP.httpClient());
    }

    @Override
    public String id() {
        return "gemini-image";
    }

    @Override
    public String name() {
        return "Google Gemini (Nano Banana 2)";
    }

    @Override
    public String defaultModel() {
        return "gemini-3.1-flash-image-preview";
    }

    @Override
    public List<String> suggestedModels() {
        return List.of("gemini-3.1-flash-image-preview", "gemini-3.1-flash-image",
                "gemini-3.1-flash-lite-image");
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
    public boolean supportsReferenceImages() {
        return true;
    }

    /** The generateContent body: the prompt text first, then any reference images inline. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> body(ImageGenerationRequest request) {
        String text = request.prompt();
        // The negative prompt is appended as its own paragraph: prompt "a cat" with negative
        // "dogs" gives "a cat\n\nAvoid: dogs".
        if (!request.negativePrompt().isEmpty()) {
            text = text + "\n\nAvoid: " + request.negativePrompt();
        }
        List<Object> parts = new ArrayList<>();
        parts.add(OpenAIChatCore.map("text", text));
        for (ChatAttachment a : request.referenceImages()) {
            // Only image attachments become inline_data parts, and any other kind is skipped
            // without error.
            if (a.kind() == ChatAttachment.Kind.image) {
                parts.add(OpenAIChatCore.map("inline_data", OpenAIChatCore.map(
                        "mime_type", a.mimeType(), "data", a.base64())));
            }
        }
        // Both TEXT and IMAGE modalities are requested, so a reply may carry text alongside or
        // instead of the image.
        return OpenAIChatCore.map(
                "contents", List.of(OpenAIChatCore.map("parts", parts)),
                "generationConfig", OpenAIChatCore.map("responseModalities", List.of("TEXT", "IMAGE"))
        );
    }

    @Override
    public byte[] generate(ImageGenerationRequest request, ImageGeneratorConfig config) {
        String key = HTTP.requireKey(config, name());
        // An empty configured model falls back to defaultModel().
        String model = config.model.isEmpty() ? defaultModel() : config.model;
        String url = "https://generativelanguage.googleapis.com/v1beta/models/" + model + ":generateContent";
        // The model is spliced into the path as given, so a value that leaves the URL unparseable
        // is reported as a bad endpoint.
        if (!HTTP.validURL(url)) {
            throw ImageGenerationError.badEndpoint(model);
        }
        Map<String, Object> body = body(request);
        HTTP.Request r = HTTP.request(url, "POST", Map.of("x-goog-api-key", key), body, 180);
        JsonNode reply = HTTP.json(HTTP.send(r, send));
        // Only the first candidate is read, and only when every candidate is an object; any
        // missing level leaves partsNode null and the parts list empty.
        JsonNode content = Json.object(Json.firstObject(reply, "candidates"), "content");
        JsonNode partsNode = Json.array(content, "parts");
        List<JsonNode> parts = new ArrayList<>();
        // A parts array with any non-object element is ignored as a whole.
        if (partsNode != null && OpenAIChatCore.allObjects(partsNode)) {
            partsNode.forEach(parts::add);
        }

        for (JsonNode part : parts) {
            // Both the camelCase and the snake_case spelling of the inline data key are accepted.
            JsonNode inline = part.has("inlineData") ? part.get("inlineData") : part.get("inline_data");
            String b64 = (inline != null && inline.isObject()) ? Json.string(inline, "data") : null;
            // Data that is not valid base64, including a length that is not a multiple of 4, gives
            // null, and the loop moves on to the next part.
            byte[] data = b64 == null ? null : HTTP.base64(b64);
            if (data != null) return data;
        }
        List<String> said = new ArrayList<>();
        for (JsonNode part : parts) {
            String t = Json.string(part, "text");
            if (t != null) said.add(t);
        }
        String saidText = String.join(" ", said);
        // A refused prompt comes back as a reply with no candidates — dig out why.
        String reason = Json.string(Json.object(reply, "promptFeedback"), "blockReason");
        // A block reason takes precedence over any text the model returned.
        if (reason != null) {
            throw ImageGenerationError.badResponse("the request was blocked (" + reason + ")");
        }
        // The model's text is cut to its first 200 code points for the message.
        throw ImageGenerationError.badResponse(
                saidText.isEmpty() ? "no image in reply" : "no image; the model said: " + Json.prefix(saidText, 200));
    }
}
