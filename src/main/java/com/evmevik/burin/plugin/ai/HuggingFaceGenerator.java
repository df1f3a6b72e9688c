package com.evmevik.burin.plugin.ai;

import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

/**
 * Hugging Face's inference router. Models listed in {@link #falModels} go through
 * fal's queue on the router; any other model is asked of the hf-inference
 * provider, which answers with the image itself.
 */
public final class HuggingFaceGenerator implements ImageGenerator {

    public final HTTP.Send send;
    public final HTTP.PollDelay delay;

    public HuggingFaceGenerator(HTTP.Send send, HTTP.PollDelay delay) {
        this.send = send;
        this.delay = delay;
    }

    /** The default transport, sleeping between fal queue polls. */
    public HuggingFaceGenerator() {
        this(HTTP.httpClient(), HTTP.sleep);
    }

    @Override
    public String id() {
        return "huggingface";
    }

    @Override
    public String name() {
        return "Hugging Face";
    }

    @Override
    public String defaultModel() {
        return "Qwen/Qwen-Image";
    }

    @Override
    public List<String> suggestedModels() {
        return List.of("Qwen/Qwen-Image", "black-forest-labs/FLUX.1-schnell");
    }

    @Override
    public URI signUpURL() {
        return URI.create("https://huggingface.co/settings/tokens");
    }

    /** The inference router's base URL. */
    static final String router = "https://router.huggingface.co";

    /** Models served through fal, by Hugging Face id, with fal's own model id. */
    static final Map<String, String> falModels = Map.of(
            "Qwen/Qwen-Image", "fal-ai/qwen-image",
            "black-forest-labs/FLUX.1-schnell", "fal-ai/flux/schnell"
    );

    @Override
    public byte[] generate(ImageGenerationRequest request, ImageGeneratorConfig config) {
        String key = HTTP.requireKey(config, name());
        // An empty model falls back to the default, which is one of the fal models.
        String model = config.model.isEmpty() ? defaultModel() : config.model;
        Map<String, String> headers = Map.of("Authorization", "Bearer " + key);
        // The lookup is by exact model id; any id not in the map goes to hf-inference.
        String fal = falModels.get(model);
        if (fal != null) {
            String url = router + "/fal-ai/" + fal + "?_subdomain=queue";
            if (!HTTP.validURL(url)) {
                throw ImageGenerationError.badEndpoint(model);
            }
            // URLs the queue hands back are mapped onto the router before they are polled.
            FalQueue queue = new FalQueue(this.send, this.delay, headers,
                    HuggingFaceGenerator::routerURLForFal);
            return queue.run(HTTP.request(url, "POST", headers, FalQueue.body(request)));
        }
        String url = router + "/hf-inference/models/" + model;
        if (!HTTP.validURL(url)) {
            throw ImageGenerationError.badEndpoint(model);
        }

        Map<String, Object> parameters = OpenAIChatCore.map(
                "width", HTTP.snap(request.width()),
                "height", HTTP.snap(request.height())
        );
        if (!request.negativePrompt().isEmpty()) parameters.put("negative_prompt", request.negativePrompt());
        // A seed is sent only when one is set, so the provider picks one otherwise.
        if (request.seed() != null) parameters.put("seed", request.seed());

        HTTP.Request r = HTTP.request(url, "POST", headers,
                OpenAIChatCore.map("inputs", request.prompt(), "parameters", parameters),
                300);
        // Accept is set after the builder has added Content-Type; the reply body is returned as
        // the image bytes with no check of its type.
        r.setHeader("Accept", "image/png");
        return HTTP.send(r, send);
    }

    /**
     * Maps a URL from fal onto the router's fal-ai route, keeping only its path,
     * or null when it is not a valid URL.
     */
    static String routerURLForFal(String s) {
        try {
            URI u = new URI(s);
            String url = router + "/fal-ai" + (u.getPath() == null ? "" : u.getPath()) + "?_subdomain=queue";
            return HTTP.validURL(url) ? url : null;
        } catch (URISyntaxException e) {
            return null;
        }
    }
}
