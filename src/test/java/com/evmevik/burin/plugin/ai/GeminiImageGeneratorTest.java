// Holds a stand-in for Gemini's generateContent service (an outside host); it answers computed from each request, with no network.
package com.evmevik.burin.plugin.ai;

import com.evmevik.burin.core.extensions.ChatAttachment;
import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGenerationRequest;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Gemini image generation against a stand-in generateContent server. */
class GeminiImageGeneratorTest {

    /**
     * One shared mapper, used both to read requests and to write replies.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Stand-in for Gemini's generateContent service (an outside host). It checks the key header
     * and answers as the service does, computed from the request: a text part, then the "image"
     * as inline base64 — the bytes of the prompt text after a PNG signature, followed by the bytes
     * of every inline reference image it was sent. A prompt naming something "forbidden" is
     * refused with a block reason and no candidates.
     */
    static final class GenerateContentServer implements HTTP.Send {
        /**
         * Every request, including refused ones, is recorded in arrival order before any check, so
         * tests can inspect exactly what was sent.
         */
        final List<HTTP.Request> requests = new ArrayList<>();

        /**
         * The test rebuilds the expected bytes with this same function, so equality proves that
         * the prompt text and each reference's bytes reached the server, in order.
         */
        static byte[] image(String prompt, List<byte[]> references) {
            var out = new java.io.ByteArrayOutputStream();
            out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            out.writeBytes(prompt.getBytes(StandardCharsets.UTF_8));
            for (byte[] r : references) out.writeBytes(r);
            return out.toByteArray();
        }

        @Override
        public HTTP.Response send(HTTP.Request r) throws java.io.IOException {
            requests.add(r);
            // Only the exact header value g-key passes; anything else gets a 403 with an error
            // message in the service's JSON shape, before the body is even parsed.
            if (!"g-key".equals(r.header("x-goog-api-key"))) {
                return new HTTP.Response(403, "{\"error\":{\"message\":\"API key not valid\"}}".getBytes(StandardCharsets.UTF_8));
            }
            // Reads the parts of the first content: part 0 is taken as the prompt and each later
            // part as an inline reference image.
            JsonNode parts = JSON.readTree(r.body).get("contents").get(0).get("parts");
            String prompt = parts.get(0).get("text").asText();
            ObjectNode reply = JSON.createObjectNode();
            // A blocked reply carries promptFeedback.blockReason and no candidates array, yet
            // still returns status 200.
            if (prompt.contains("forbidden")) {
                reply.putObject("promptFeedback").put("blockReason", "SAFETY");
            } else {
                List<byte[]> refs = new ArrayList<>();
                for (int i = 1; i < parts.size(); i++) {
                    // References arrive under inline_data while the reply uses inlineData, so the
                    // generator must write one spelling and read the other.
                    refs.add(Base64.getDecoder().decode(parts.get(i).get("inline_data").get("data").asText()));
                }
                var out = reply.putArray("candidates").addObject().putObject("content").putArray("parts");
                // A text part comes before the image, so the generator has to find the image part
                // instead of taking the first part.
                out.addObject().put("text", "Here is your image.");
                out.addObject().putObject("inlineData").put("mimeType", "image/png")
                        .put("data", Base64.getEncoder().encodeToString(image(prompt, refs)));
            }
            // Success and block answers both return 200; only the key check returns an error
            // status.
            return new HTTP.Response(200, JSON.writeValueAsBytes(reply));
        }
    }

    @Test
    void generateReturnsTheImageBytes() throws Exception {
        GenerateContentServer server = new GenerateContentServer();
        byte[] reference = {1, 2, 3, 4};
        // The second argument reappears in the expected prompt as an "Avoid:" line, and the 4-byte
        // reference is sent as an image attachment.
        ImageGenerationRequest request = new ImageGenerationRequest("an owl", "text", 1024, 1024, null,
                List.of(new ChatAttachment("owl.png", ChatAttachment.Kind.image, "image/png", reference)));
        byte[] image = new GeminiImageGenerator(server).generate(request, new ImageGeneratorConfig("g-key", "", ""));

        // The generator must have sent "an owl", a blank line, then "Avoid: text", followed by the
        // reference bytes {1, 2, 3, 4}, which the server echoes after the prompt.
        assertArrayEquals(GenerateContentServer.image("an owl\n\nAvoid: text", List.of(reference)), image);
        HTTP.Request sent = server.requests.get(0);
        assertEquals("https://generativelanguage.googleapis.com/v1beta/models/gemini-3.1-flash-image-preview:generateContent",
                sent.url);
        // The request must ask for both text and image output.
        assertEquals("[\"TEXT\",\"IMAGE\"]",
                JSON.readTree(sent.body).get("generationConfig").get("responseModalities").toString());
    }

    @Test
    void blockedPromptAndRejectedKeyAreErrors() {
        GenerateContentServer server = new GenerateContentServer();
        ImageGenerationError blocked = assertThrows(ImageGenerationError.class, () -> new GeminiImageGenerator(server)
                .generate(new ImageGenerationRequest("a forbidden thing"), new ImageGeneratorConfig("g-key", "", "")));
        // A block becomes a badResponse whose detail quotes the block reason.
        assertEquals(ImageGenerationError.Kind.badResponse, blocked.kind);
        assertEquals("the request was blocked (SAFETY)", blocked.detail);

        ImageGenerationError key = assertThrows(ImageGenerationError.class, () -> new GeminiImageGenerator(server)
                .generate(new ImageGenerationRequest("an owl"), new ImageGeneratorConfig("other", "", "")));
        // A rejected key becomes an http error that carries the status and the message taken from
        // the JSON error body.
        assertEquals(ImageGenerationError.Kind.http, key.kind);
        assertEquals(403, key.status);
        assertEquals("API key not valid", key.detail);
    }
}
