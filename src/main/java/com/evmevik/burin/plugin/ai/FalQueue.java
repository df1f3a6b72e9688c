package com.evmevik.burin.plugin.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;

import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * fal's queue protocol: a queued reply, then status polling, then a result URL holding the image.
 * {@code rewrite} maps each reported URL onto one to contact, or rejects it by returning
 * {@code null}.
 */
final class FalQueue {
    final HTTP.Send send;
    final HTTP.PollDelay delay;
    final Map<String, String> headers;
    final Function<String, String> rewrite;
    final double timeout = 300;

    FalQueue(HTTP.Send send, HTTP.PollDelay delay, Map<String, String> headers,
             Function<String, String> rewrite) {
        this.send = send;
        this.delay = delay;
        this.headers = headers;
        this.rewrite = rewrite;
    }

    byte[] run(HTTP.Request submit) {
        JsonNode submitted = HTTP.json(HTTP.send(submit, send));
        // A reply that already holds "images" is treated as finished, and no polling happens.
        if (submitted.has("images")) { // a direct sync reply, not a queue
            return download(submitted);
        }
        String responseURL = Json.string(submitted, "response_url");
        if (responseURL == null) {
            throw ImageGenerationError.badResponse("no response_url in queue reply");
        }
        // Without a status_url, poll the response URL's /status.
        String statusURL = Json.string(submitted, "status_url");
        if (statusURL == null) {
            // With no status_url, e.g. "…/requests/abc" becomes "…/requests/abc/status".
            statusURL = responseURL + "/status";
        }
        String status = rewrite.apply(statusURL);
        String result = rewrite.apply(responseURL);
        if (status == null || result == null) {
            throw ImageGenerationError.badResponse("bad queue URL " + responseURL);
        }
        double waited = 0;
        while (true) {
            JsonNode s = HTTP.json(HTTP.send(HTTP.request(status, headers), send));
            String state = Json.string(s, "status");
            // Status is compared case-insensitively, and a missing status counts as still pending.
            state = (state == null ? "" : state).toUpperCase(Locale.ROOT);
            if (state.equals("COMPLETED")) {
                return download(HTTP.json(HTTP.send(HTTP.request(result, headers), send)));
            } else if (state.equals("FAILED") || state.equals("ERROR") || state.equals("CANCELLED")) {
                throw ImageGenerationError.badResponse("generation " + state.toLowerCase(Locale.ROOT));
            } else if (waited >= timeout) {
                throw ImageGenerationError.timedOut();
            }
            HTTP.delay(delay, 1.0);
            waited += 1.0;
        }
    }

    /** Fetch the first image's URL — a plain fetch, without the API headers. */
    private byte[] download(JsonNode result) {
        String url = Json.string(Json.firstObject(result, "images"), "url");
        if (url == null) {
            throw ImageGenerationError.badResponse("no image in result");
        }
        return HTTP.image(url, send);
    }

    /** The submit body; `image_size` is given as an explicit width and height. */
    static Map<String, Object> body(ImageGenerationRequest r) {
        Map<String, Object> b = OpenAIChatCore.map(
                "prompt", r.prompt(),
                "image_size", OpenAIChatCore.map("width", HTTP.snap(r.width()), "height", HTTP.snap(r.height())),
                "num_images", 1,
                "output_format", "png");
        // Negative prompt and seed are sent only when set; an empty negative prompt is left out.
        if (!r.negativePrompt().isEmpty()) {
            b.put("negative_prompt", r.negativePrompt());
        }
        if (r.seed() != null) {
            b.put("seed", r.seed());
        }
        return b;
    }
}
