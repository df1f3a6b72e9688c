package com.evmevik.burin.plugin.ai;

import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * fal.ai's queue API. `POST queue.fal.run/{model}` answers with URLs to poll; the image is then
 * downloaded from the URL in the result.
 */
public final class FalGenerator implements ImageGenerator {
    public final HTTP.Send send;
    public final HTTP.PollDelay delay;

    public FalGenerator(HTTP.Send send, HTTP.PollDelay delay) {
        this.send = send;
        this.delay = delay;
    }

    public FalGenerator() {
        this(HTTP.httpClient(), HTTP.sleep);
    }

    @Override
    public String id() {
        return "fal";
    }

    @Override
    public String name() {
        return "fal.ai";
    }

    @Override
    public String defaultModel() {
        return "fal-ai/qwen-image";
    }

    @Override
    public List<String> suggestedModels() {
        return List.of("fal-ai/qwen-image", "fal-ai/flux/schnell");
    }

    @Override
    public URI signUpURL() {
        return URI.create("https://fal.ai/dashboard/keys");
    }

    @Override
    public byte[] generate(ImageGenerationRequest request, ImageGeneratorConfig config) {
        String key = HTTP.requireKey(config, name());
        String model = config.model.isEmpty() ? defaultModel() : config.model;
        // fal uses the `Key` scheme rather than `Bearer`.
        Map<String, String> headers = Map.of("Authorization", "Key " + key);
        // The slug is not encoded, so "fal-ai/flux/schnell" adds path segments.
        String url = "https://queue.fal.run/" + model; // the per-model URL keeps the slug's slash raw
        if (!HTTP.validURL(url)) { // the model slug can still make the URL invalid
            throw ImageGenerationError.badEndpoint(model);
        }
        // Reported queue URLs are used only when they are valid URLs; otherwise the queue rejects
        // them.
        FalQueue queue = new FalQueue(send, delay, headers, t -> HTTP.validURL(t) ? t : null);
        // The Key header goes with submit and every poll, but the image download is fetched
        // without it.
        return queue.run(HTTP.request(url, "POST", headers, FalQueue.body(request)));
    }
}
