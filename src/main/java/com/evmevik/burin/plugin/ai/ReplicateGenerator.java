package com.evmevik.burin.plugin.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGenerator;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * {@link ImageGenerator} backed by Replicate's HTTP API. Replicate hosts a
 * broad catalog of models; the host config picks one by owner/name.
 *
 * <p>The flow: {@code POST /v1/models/{owner}/{name}/predictions} carrying
 * {@code Prefer: wait=60}, so most generations finish inside the one request; anything
 * slower is polled at the {@code urls.get} link Replicate hands back. The output image
 * is fetched without the authorization header.
 */
public final class ReplicateGenerator implements ImageGenerator {
  public final HTTP.Send send;
  public final HTTP.PollDelay delay;

  public ReplicateGenerator(HTTP.Send send, HTTP.PollDelay delay) {
    this.send = send;
    this.delay = delay;
  }

  public ReplicateGenerator() { this(HTTP.httpClient(), HTTP.sleep); }

  @Override public String id() { return "replicate"; }

  @Override public String name() { return "Replicate"; }

  @Override public String defaultModel() { return "qwen/qwen-image"; }

  @Override public List<String> suggestedModels() { return List.of("qwen/qwen-image", "black-forest-labs/flux-schnell"); }

  @Override public URI signUpURL() { return URI.create("https://replicate.com/account/api-tokens"); }

  @Override
  public byte[] generate(ImageGenerationRequest request, ImageGeneratorConfig config) {
    var key = HTTP.requireKey(config, name());
    var model = config.model.isEmpty() ? defaultModel() : config.model;
    var headers = Map.of("Authorization", "Bearer " + key);

    var url = "https://api.replicate.com/v1/models/" + model + "/predictions";
    // The model text is spliced straight into the path, so a model that yields an invalid URL is
    // reported as a bad endpoint.
    if (!HTTP.validURL(url)) throw ImageGenerationError.badEndpoint(model);

    var input = OpenAIChatCore.map(
        "prompt", request.prompt(),
        "aspect_ratio", ReplicateGenerator.aspectRatio(request.width(), request.height()),
        "output_format", "png");
    if (!request.negativePrompt().isEmpty()) input.put("negative_prompt", request.negativePrompt());
    if (request.seed() != null) input.put("seed", request.seed());

    var r = HTTP.request(url, "POST", headers, OpenAIChatCore.map("input", input), 90);
    // Replicate holds the reply for up to 60 seconds, within the 90-second client timeout.
    r.setHeader("Prefer", "wait=60");
    var prediction = HTTP.json(HTTP.send(r, send));

    // A "succeeded" prediction carries its output inline; anything else still running polls urls.get.
    var waited = 0.0;
    while (true) {
      var status = Json.string(prediction, "status");
      // Any status other than succeeded, failed or canceled, including a missing one, counts as
      // still running.
      if ("succeeded".equals(status)) {
        var location = ReplicateGenerator.firstOutput(prediction.get("output"));
        if (location == null) throw ImageGenerationError.badResponse("no output URL");
        return HTTP.image(location, send);
      }
      if ("failed".equals(status) || "canceled".equals(status)) {
        var error = Json.string(prediction, "error");
        throw ImageGenerationError.badResponse(error != null ? error : "generation failed");
      }

      var get = Json.string(Json.object(prediction, "urls"), "get");
      if (get == null || !HTTP.validURL(get)) throw ImageGenerationError.badResponse("no status URL");
      // Checked before sleeping, so roughly 200 polls of 1.5 s each happen before the timeout, on
      // top of the first wait.
      if (waited >= 300) throw ImageGenerationError.timedOut();
      HTTP.delay(delay, 1.5);
      waited += 1.5;
      // Polls reuse the authorization header; only the final image fetch drops it.
      prediction = HTTP.json(HTTP.send(HTTP.request(get, headers), send));
    }
  }

  // MARK: - payload shaping

  // The output is a plain URL string or an array of URL strings; the first one is used.
  static String firstOutput(JsonNode output) {
    if (output == null) return null;
    if (output.isTextual()) return output.textValue();
    if (output.isArray()) {
      // One non-string element rejects the whole array rather than being skipped.
      for (var e : output) if (!e.isTextual()) return null;
      return output.size() > 0 ? output.get(0).textValue() : null;
    }
    return null;
  }

  // Replicate's aspect_ratio vocabulary is a fixed list, so snap the canvas shape to the
  // nearest entry in log space.
  static String aspectRatio(int width, int height) {
    // Math.max guards against height 0, e.g. 1024x0 gives r = 1024 and snaps to the widest ratio.
    var r = (double) width / Math.max(1, height);
    var names = new String[]{ "1:1", "4:3", "3:4", "16:9", "9:16", "3:2", "2:3" };
    var values = new double[]{ 1.0, 4.0 / 3.0, 0.75, 16.0 / 9.0, 9.0 / 16.0, 1.5, 2.0 / 3.0 };
    var best = 0;
    // Comparing |log(value/r)| treats 2:1 and 1:2 as equally far from square; on ties the earlier
    // entry wins.
    for (var i = 1; i < values.length; i++)
      if (Math.abs(DetMath.log(values[i] / r))
          < Math.abs(DetMath.log(values[best] / r))) best = i;
    return names[best];
  }
}
