package com.evmevik.burin.core.catalog;

import java.net.URI;
import java.util.Locale;
import java.util.Map;

/**
 * The seam every cloud request goes through: one request in, one response out. A transport that
 * can't reach the server throws (an {@link java.io.UncheckedIOException} for a network failure);
 * any HTTP answer, error statuses included, comes back as a {@link Response}.
 */
@FunctionalInterface
public interface CloudTransport {

    Response send(Request request);

    /**
     * One request: the method, the full URL, the headers to send, the body ({@code null} sends
     * none) and the timeout in seconds.
     */
    record Request(String method, URI url, Map<String, String> headers, byte[] body, double timeout) {}

    /** One answer: the status, the headers the server sent and the body (never {@code null}). */
    record Response(int statusCode, Map<String, String> headers, byte[] body) {
        public Response {
            // Null headers or body become empty, so header() and readers of body never meet null.
            headers = headers == null ? Map.of() : headers;
            body = body == null ? new byte[0] : body;
        }

        /** The value of the header {@code name}, matched without regard to case; {@code null} when absent. */
        public String header(String name) {
            // An exact-case hit returns at once. Otherwise the first key that matches without
            // regard to case wins, in the map's iteration order.
            String value = headers.get(name);
            if (value != null) {
                return value;
            }
            String lower = name.toLowerCase(Locale.ROOT);
            for (var h : headers.entrySet()) {
                // Null keys are skipped so lowercasing never throws.
                if (h.getKey() != null && h.getKey().toLowerCase(Locale.ROOT).equals(lower)) {
                    return h.getValue();
                }
            }
            return null;
        }
    }
}
