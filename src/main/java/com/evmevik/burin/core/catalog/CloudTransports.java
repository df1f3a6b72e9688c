/*
 * Sends one HTTP request through a shared JDK HttpClient and turns the reply into a
 * CloudTransport.Response. The urlSession lambda builds an HttpRequest from the request's URL,
 * timeout, headers, method and optional body, and sends it synchronously. It then folds each
 * response header's values into one string. Failures come out unchecked: I/O errors as
 * UncheckedIOException, and interruption as CancellationException with the thread's interrupt flag
 * set again.
 */
package com.evmevik.burin.core.catalog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

public final class CloudTransports {
    private CloudTransports() {}

    /**
     * Holder class: the client is built on the first use of Client.client, not when
     * CloudTransports loads, and every call shares it afterwards. With the NORMAL policy it
     * follows redirects except from HTTPS to HTTP.
     */
    private static final class Client {
        static final HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    /**
     * The JDK client refuses these header names when they are set by hand. Matching in lower case
     * means a caller's "Host" or "Content-Length" is dropped instead of making the builder throw.
     */
    private static final Set<String> restricted = Set.of(
            "connection", "content-length", "expect", "host", "upgrade");

    public static final CloudTransport urlSession = request -> {
        HttpRequest.Builder b = HttpRequest.newBuilder(request.url())
                .timeout(Duration.ofMillis((long) (request.timeout() * 1000)));
        for (var h : request.headers().entrySet()) {
            if (!restricted.contains(h.getKey().toLowerCase(Locale.ROOT))) {
                b.header(h.getKey(), h.getValue());
            }
        }
        HttpRequest.BodyPublisher body = request.body() == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofByteArray(request.body());
        b.method(request.method(), body);
        HttpResponse<byte[]> r;
        try {
            r = Client.client.send(b.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new CancellationException("Interrupted while calling " + request.url());
        }
        Map<String, String> headers = new LinkedHashMap<>();
        for (var h : r.headers().map().entrySet()) {
            // A header with no values is left out, and ["a", "b"] becomes "a, b".
            if (!h.getValue().isEmpty()) {
                headers.put(h.getKey(), String.join(", ", h.getValue()));
            }
        }
        return new CloudTransport.Response(r.statusCode(), headers, r.body());
    };
}
