package com.evmevik.burin.plugin.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.extensions.ChatError;
import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpTimeoutException;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;

/** Shared streaming-chat plumbing. */
final class ChatHTTP {
    private ChatHTTP() {
    }

    static void checkCancelled() {
        // Reads the flag without clearing it, so the interrupt stays visible to callers.
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("canceled");
        }
    }

    /** Open an SSE body, peel off a non-2xx body (or a 2xx body whose content is a JSON error),
     * then feed events to {@code handle} as they parse. */
    static void events(HTTP.Request request, HTTP.StreamSend send, Consumer<SSE.Event> handle) {
        HTTP.StreamResponse response;
        try {
            // The error mapping here and around the body read is the same: timeout becomes
            // timedOut, interruption becomes canceled, and other I/O becomes unchecked.
            response = send.open(request);
        } catch (HttpTimeoutException e) {
            throw ChatError.timedOut();
        } catch (IOException e) {
            throw HTTP.unchecked(e);
        } catch (InterruptedException e) {
            throw HTTP.canceled();
        }
        try (HTTP.StreamBody body = response.body()) {
            if (response.status() >= 200 && response.status() < 300) {
                SSE.Parser parser = new SSE.Parser();
                boolean first = true;
                ByteArrayOutputStream leading = new ByteArrayOutputStream();
                byte[] chunk;
                while (true) {
                    checkCancelled();
                    chunk = body.next();
                    if (chunk == null) {
                        break;
                    }
                    checkCancelled();
                    if (!first) {
                        deliver(parser.feed(chunk), handle);
                        continue;
                    }
                    // Look at the leading bytes before treating the body as an SSE stream: a server
                    // can answer 200 with a JSON error body, or with plain JSON instead of events.
                    leading.write(chunk, 0, chunk.length);
                    byte[] lead = leading.toByteArray();
                    String text = Json.trimWhitespaceAndNewlines(Json.decode(lead));
                    // A JSON-looking start is buffered across chunks. Nothing reaches the handler
                    // until the buffer parses as a whole or the body ends.
                    if (text.startsWith("{") || text.startsWith("[")) {
                        // Keep reading while incomplete. Once complete, either it is an API error
                        // or it is not an SSE data line and should not become an empty success.
                        String message = bodyError(lead);
                        if (message != null) {
                            throw ChatError.badResponse(message);
                        }
                        if (Json.parse(lead) != null) {
                            // Complete JSON with no error field is still refused, so a
                            // non-streaming reply fails loudly rather than yielding no events.
                            // Only its first 200 characters are reported.
                            throw ChatError.badResponse(Json.prefix(text, 200));
                        }
                        // Incomplete JSON so far; keep reading and retry with the next chunk.
                        continue;
                    }
                    // The body does not look like JSON, so switch to true streaming immediately and
                    // feed the full prefix once. After "first" is false, each chunk is fed once.
                    first = false;
                    deliver(parser.feed(lead), handle);
                }
                // The body ended while it was still being held as possible JSON.
                if (first && leading.size() > 0) {
                    String message = bodyError(leading.toByteArray());
                    if (message != null) {
                        throw ChatError.badResponse(message);
                    }
                    // A leading body that never resolved is handed to the parser as is.
                    deliver(parser.feed(leading.toByteArray()), handle);
                }
                // Flushes any event the parser still holds when the body ends without a trailing
                // blank line.
                deliver(parser.finish(), handle);
            } else {
                // Read the whole body for its error message.
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                byte[] chunk;
                while ((chunk = body.next()) != null) {
                    data.write(chunk, 0, chunk.length);
                }
                throw ChatError.http(response.status(), HTTP.errorMessage(data.toByteArray()));
            }
        } catch (HttpTimeoutException e) {
            throw ChatError.timedOut();
        } catch (IOException e) {
            throw HTTP.unchecked(e);
        } catch (InterruptedException e) {
            throw HTTP.canceled();
        }
    }

    /** Feed parsed events to the caller, re-checking cancellation per event (a whole chunk can
     *  parse into many). */
    private static void deliver(Iterable<SSE.Event> events, Consumer<SSE.Event> handle) {
        for (SSE.Event e : events) {
            checkCancelled();
            handle.accept(e);
        }
    }

    /**
     * The message from a complete whole-body API error: any parseable object carrying an `error`,
     * `{"error": {"message": ...}}` and `{"error": "..."}` equally, or an array of those. Anything
     * else is not an error body, and its role as an actual SSE first line decides.
     */
    static String bodyError(byte[] data) {
        JsonNode obj = Json.parse(data);
        if (obj == null) {
            return null;
        }
        JsonNode dict = obj.isObject() ? obj : null;
        // An array counts only when it is non-empty and every entry is an object; then only the
        // first entry is checked.
        if (dict == null && obj.isArray() && obj.size() > 0) {
            boolean allObjects = true;
            for (JsonNode e : obj) { allObjects &= e.isObject(); }
            if (allObjects) {
                dict = obj.get(0);
            }
        }
        if (dict == null) {
            return null;
        }
        JsonNode err = dict.get("error");
        if (err == null) {
            return null;
        }
        if (err.isTextual()) {
            return err.textValue();
        }
        if (err.isObject()) {
            String m = Json.string(err, "message");
            if (m != null) {
                return m;
            }
            String t = Json.string(err, "type");
            // Falls back from message to type to the literal "error", so a present error field
            // never reads as success.
            return t != null ? t : "error";
        }
        return "error";
    }

    /** The endpoint rule for chat — same bytes, reported as a chat error. */
    static String endpoint(String s, String provider) {
        try {
            return HTTP.endpoint(s, provider);
        } catch (ImageGenerationError e) {
            if (e.kind == ImageGenerationError.Kind.missingEndpoint) {
                throw ChatError.missingEndpoint(e.detail);
            }
            if (e.kind == ImageGenerationError.Kind.badEndpoint) {
                throw ChatError.badEndpoint(e.detail);
            }
            // Other kinds pass through unchanged as image errors.
            throw e;
        }
    }

    /** The key preflight — the detail carries only the provider name. */
    static String requireKey(ImageGeneratorConfig config, String provider) {
        // A null key and a whitespace-only key are both treated as missing. The key is returned
        // trimmed.
        String k = Json.trimWhitespaceAndNewlines(config.apiKey == null ? "" : config.apiKey);
        if (k.isEmpty()) {
            throw ChatError.missingAPIKey(provider);
        }
        return k;
    }
}
