package com.evmevik.burin.plugin.ai;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.extensions.ImageGenerationError;
import com.evmevik.burin.core.extensions.ImageGeneratorConfig;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

/**
 * Shared HTTP utilities for the AI providers. Requests and responses are plain
 * data, so the providers stay testable with no network.
 *
 * <p>There are two ways in. {@link Send} fetches a whole reply. {@link StreamSend}
 * hands back the reply as chunks as they arrive.
 */
public final class HTTP {

    private HTTP() {
    }

    private static volatile HttpClient client;

    /**
     * Double-checked lazy init; the volatile field makes the built client visible to other
     * threads, and all callers share one client.
     */
    static HttpClient client() {
        HttpClient c = client;
        if (c == null) {
            synchronized (HTTP.class) {
                if (client == null) {
                    // Redirects are followed except from https to http; the 30-second limit is on
                    // connecting only, while each request carries its own whole-transfer timeout.
                    client = HttpClient.newBuilder()
                            .followRedirects(HttpClient.Redirect.NORMAL)
                            .connectTimeout(Duration.ofSeconds(30))
                            .build();
                }
                c = client;
            }
        }
        return c;
    }

    /** A request, as plain data — the seam mocks intercept. */
    public static final class Request {
        public final String url;
        public final String method;
        /** Request headers; names are case-insensitive. */
        private final java.util.TreeMap<String, String> headers =
                new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        /** The body, or null. */
        public final byte[] body;
        /** Seconds, covering the whole transfer. */
        public final double timeout;

        /**
         * Headers are copied into a case-insensitive map, so names differing only in case collapse
         * to the last one put.
         */
        public Request(String url, String method, Map<String, String> headers, byte[] body, double timeout) {
            this.url = url;
            this.method = method;
            this.headers.putAll(headers);
            this.body = body;
            this.timeout = timeout;
        }

        public String header(String name) {
            return headers.get(name);
        }

        public void setHeader(String name, String value) {
            headers.put(name, value);
        }

        public Map<String, String> headers() {
            return Collections.unmodifiableMap(headers);
        }

        @Override
        public String toString() {
            return method + " " + url;
        }
    }

    /** A fetched reply. */
    public record Response(int status, byte[] body) {
    }

    /** A transport: send a whole request and get its reply back. */
    @FunctionalInterface
    public interface Send {
        Response send(Request request) throws IOException, InterruptedException;
    }

    /**
     * Pauses between status checks of an image-generation queue. Injectable, like
     * the transport; a sleep that throws is a canceled poll.
     */
    @FunctionalInterface
    public interface PollDelay {
        void sleep(double seconds) throws InterruptedException;
    }

    /**
     * The reply's body read in chunks as they arrive. Returns null at the end of
     * the reply.
     *
     * <p>close() releases any source the body still holds.
     */
    public interface StreamBody extends AutoCloseable {
        byte[] next() throws IOException, InterruptedException;

        @Override
        default void close() {
        }
    }

    /** The opening of a streamed reply — only the status is known before the body. */
    public record StreamResponse(int status, StreamBody body) {
    }

    /** A streaming transport: opens a request and hands back its status and a chunked body. */
    @FunctionalInterface
    public interface StreamSend {
        StreamResponse open(Request request) throws IOException, InterruptedException;
    }

    /** Converts a request to the client's form; a malformed URL is an IOException. */
    static HttpRequest toHttpRequest(Request r) throws IOException {
        URI uri;
        try {
            uri = new URI(r.url);
        } catch (URISyntaxException e) {
            throw new IOException("bad URL " + r.url, e);
        }
        HttpRequest.Builder b = HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMillis(Math.max(1L, (long) (r.timeout * 1000.0))));
        for (Map.Entry<String, String> h : r.headers.entrySet()) {
            b.header(h.getKey(), h.getValue());
        }
        b.method(r.method,
                r.body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(r.body));
        return b.build();
    }

    /** The transport that writes the HTTP. */
    public static Send httpClient() {
        return request -> {
            HttpResponse<byte[]> response = client().send(
                    toHttpRequest(request),
                    HttpResponse.BodyHandlers.ofByteArray());
            return new Response(response.statusCode(), response.body());
        };
    }

    /** The streaming transport that writes the HTTP, handing back chunks as they arrive. */
    public static StreamSend httpClientStream() {
        return new HttpClientStream();
    }

    /** How a poll of an image-generation queue waits. */
    public static final PollDelay sleep = seconds -> Thread.sleep((long) (seconds * 1000));

    // Convenience builders

    static Request request(String url, String method, Map<String, String> headers,
                           Map<String, Object> json, double timeout) {
        byte[] body = null;
        java.util.TreeMap<String, String> h = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        h.putAll(headers);
        if (json != null) {
            h.put("Content-Type", "application/json");
            body = Json.write(json);
        }
        return new Request(url, method, h, body, timeout);
    }

    static Request request(String url, Map<String, String> headers) {
        // GETs and requests with no timeout given allow 120 seconds.
        return request(url, "GET", headers, null, 120);
    }

    static Request request(String url, String method, Map<String, String> headers,
                           Map<String, Object> json) {
        return request(url, method, headers, json, 120);
    }

    /** Sends a request and returns the body of a 2xx reply, mapping every way it can fail to an error. */
    static byte[] send(Request request, Send send) {
        Response response;
        try {
            response = send.send(request);
        } catch (HttpTimeoutException e) {
            throw ImageGenerationError.timedOut();
        } catch (IOException e) {
            throw unchecked(e);
        } catch (InterruptedException e) {
            throw canceled();
        }
        if (response.status() >= 200 && response.status() < 300) {
            return response.body();
        }
        throw ImageGenerationError.http(response.status(), errorMessage(response.body()));
    }

    /** The transport's own failure, unchecked, keeping its message. */
    static UncheckedIOException unchecked(IOException e) {
        // Some IOExceptions carry no message; toString() at least gives the class name.
        return new UncheckedIOException(
                e.getMessage() != null ? e.getMessage() : e.toString(), e);
    }

    /** A wait cut short: restores the interrupt flag and reports the cancel. */
    static java.util.concurrent.CancellationException canceled() {
        Thread.currentThread().interrupt();
        return new java.util.concurrent.CancellationException("canceled");
    }

    /** One pause between status checks, turning an interrupted sleep into a cancel. */
    static void delay(PollDelay delay, double seconds) {
        try {
            delay.sleep(seconds);
        } catch (InterruptedException e) {
            throw canceled();
        }
    }

    /**
     * Parses a reply as a JSON object, or fails as a BadResponse showing what
     * actually came back.
     */
    static JsonNode json(byte[] data) {
        JsonNode obj = Json.parse(data);
        if (obj != null && obj.isObject()) return obj;
        throw ImageGenerationError.badResponse(Json.decode(data, 200));
    }

    /** Reads an error reply: the common JSON error shapes, then the bare text. */
    static String errorMessage(byte[] data) {
        JsonNode obj = Json.parse(data);
        if (obj != null && obj.isObject()) {
            // Keys are tried in this order, and the first one that yields a string wins. The
            // shapes are a bare string, an object with "message", or an array whose first object
            // has "msg".
            for (String key : new String[]{"error", "detail", "message"}) {
                JsonNode v = obj.get(key);
                if (v == null) continue;
                if (v.isTextual()) return v.textValue();
                if (v.isObject() && Json.string(v, "message") != null) return Json.string(v, "message");
                if (v.isArray() && v.size() > 0 && v.get(0).isObject()
                        && Json.string(v.get(0), "msg") != null) return Json.string(v.get(0), "msg");
            }
        }
        // With no usable JSON, up to 300 bytes of the raw body are shown; an empty body gives "no
        // details".
        String text = Json.trimWhitespaceAndNewlines(Json.decode(data, 300));
        return text.isEmpty() ? "no details" : text;
    }

    /**
     * Fetches an image, where the location is a URL or a {@code data:} URI.
     * Some models return a URL to the image while others return base64 of it.
     */
    static byte[] image(String location, Map<String, String> headers, Send send) {
        if (location.startsWith("data:")) {
            // Everything after the first comma is taken as base64; the media type and ";base64"
            // marker before it are not checked.
            int comma = location.indexOf(',');
            byte[] data = comma < 0 ? null : base64(location.substring(comma + 1));
            if (data == null) {
                throw ImageGenerationError.badResponse("unreadable data URI");
            }
            return data;
        }
        if (!validURL(location)) {
            throw ImageGenerationError.badResponse("bad image URL " + location);
        }
        // A URL location is fetched with a plain GET and the caller's headers.
        return send(request(location, headers), send);
    }

    static byte[] image(String location, Send send) {
        return image(location, Map.of(), send);
    }

    /**
     * Decodes standard base64, or null when the string is not valid base64;
     * lengths other than a multiple of 4 are rejected.
     */
    static byte[] base64(String s) {
        // Java's decoder would accept unpadded input, so the length check is what makes a missing
        // padding count as invalid.
        if (s.length() % 4 != 0) {
            return null;
        }
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Whether the string is a valid URL. */
    static boolean validURL(String s) {
        if (s.isEmpty()) {
            return false;
        }
        try {
            // This only checks that the string parses; a relative reference or one with no host
            // still passes.
            new URI(s);
            return true;
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Validates an endpoint URL, returning it with the trailing slash removed,
     * else raising an ImageGenerationError.
     */
    static String endpoint(String s, String provider) {
        String t = Json.trimWhitespaceAndNewlines(s);
        if (t.isEmpty()) {
            throw ImageGenerationError.missingEndpoint(provider);
        }
        String u = t.endsWith("/") ? t.substring(0, t.length() - 1) : t;
        try {
            URI uri = new URI(u);
            String scheme = uri.getScheme();
            if (scheme == null || uri.getHost() == null) {
                throw ImageGenerationError.badEndpoint(t);
            }
            return u;
        } catch (URISyntaxException e) {
            throw ImageGenerationError.badEndpoint(t);
        }
    }

    /** Appends a path component to a base URL, adding a slash only when the base lacks one. */
    static String appending(String base, String component) {
        // The component is not checked for a leading slash, so "/x" on a base without a trailing
        // slash gives a double slash.
        return base.endsWith("/") ? base + component : base + "/" + component;
    }

    /** Reads the trimmed key, failing when it is absent. */
    static String requireKey(ImageGeneratorConfig config, String provider) {
        // A null key is treated like an empty one.
        String k = Json.trimWhitespaceAndNewlines(config.apiKey == null ? "" : config.apiKey);
        if (k.isEmpty()) {
            throw ImageGenerationError.missingAPIKey(provider);
        }
        return k;
    }

    /**
     * Clamps a dimension to a range the models accept, as a multiple of 16.
     */
    static int snap(int v) {
        // The value is rounded down to a multiple of 16, then clamped to 256..2048. For example,
        // 1000 gives 992, 100 gives 256 and 5000 gives 2048. Integer division truncates toward
        // zero, so negatives also clamp to 256.
        return Math.max(256, Math.min(2048, (v / 16) * 16));
    }

    /** Decodes bytes as UTF-8. */
    static String utf8(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
