package com.evmevik.burin.core.machine;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

/**
 * One HTTP request to a Buildbotics or Onefinity controller, answered through a callback on the
 * HTTP client's thread: a {@link Reply} when the controller answered at all, a {@link Failure}
 * when it didn't.
 */
public final class BuildboticsHTTP {

    private BuildboticsHTTP() {}

    private static final HttpClient CLIENT = HttpClient.newHttpClient();

    /** What the controller answered: its status, body and headers (names in lower case). */
    public record Reply(int status, byte[] body, Map<String, String> headers) {
        /** The body as UTF-8 text. */
        public String text() { return new String(body, StandardCharsets.UTF_8); }

        /** Any 2xx status. */
        public boolean ok() { return status >= 200 && status < 300; }

        public boolean isEmpty() { return body.length == 0; }
    }

    /** Why no answer came. */
    public record Failure(String reason) {}

    /** Exactly one of the two is set. */
    public record Outcome(Reply reply, Failure failure) {}

    /**
     * Sends {@code method path} to the controller with the given headers (name, value) and body,
     * giving up after {@code timeout} seconds; {@code done} hears the outcome once.
     */
    public static void request(BuildboticsEndpoint endpoint, String method, String path, List<String[]> headers,
                               String contentType, byte[] body, double timeout, Consumer<Outcome> done) {
        HttpRequest request;
        try {
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(url(endpoint, path)))
                    .timeout(Duration.ofMillis(Math.max(1, Math.round(timeout * 1000))))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody()
                            : HttpRequest.BodyPublishers.ofByteArray(body));
            if (contentType != null) b.header("Content-Type", contentType);
            // Each entry supplies name then value; elements beyond the second are ignored.
            for (String[] h : headers) b.header(h[0], h[1]);
            request = b.build();
        } catch (RuntimeException e) {
            // A request that cannot be built is reported through done on the caller's thread
            // before request returns, not on the client's thread.
            done.accept(new Outcome(null, new Failure(SerialQueue.describe(e))));
            return;
        }
        CLIENT.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray()).whenComplete((r, error) -> {
            if (r != null) {
                Map<String, String> names = new HashMap<>();
                r.headers().map().forEach((k, v) -> {
                    // Only the first value of a header is kept, and among names differing only in
                    // case the first one seen wins.
                    if (!v.isEmpty()) names.putIfAbsent(k.toLowerCase(Locale.ROOT), v.get(0));
                });
                // Any status, including errors, counts as a reply; a null body becomes empty so
                // text and isEmpty still work.
                done.accept(new Outcome(new Reply(r.statusCode(), r.body() != null ? r.body() : new byte[0], names), null));
            } else {
                done.accept(new Outcome(null, new Failure(reason(error, timeout))));
            }
        });
    }

    /** The request's URL: https with TLS, an IPv6 host in brackets. */
    static String url(BuildboticsEndpoint endpoint, String path) {
        String host = endpoint.host().contains(":") ? "[" + endpoint.host() + "]" : endpoint.host();
        return (endpoint.tls() ? "https" : "http") + "://" + host + ":" + endpoint.port() + path;
    }

    private static String reason(Throwable error, double timeout) {
        // Asynchronous failures arrive wrapped in CompletionException; the cause is unwrapped so
        // timeouts can be recognised.
        Throwable e = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        if (e instanceof HttpTimeoutException) {
            // The timeout is rounded to whole seconds, so 0.4 reads "0 s".
            return String.format(Locale.ROOT, "no answer within %.0f s", timeout);
        }
        if (e instanceof Exception x) {
            String d = TcpLink.describe(x);
            if (d != null) return d;
        }
        return SerialQueue.describe(e);
    }
}
