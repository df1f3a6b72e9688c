/*
 * Fetches raw catalog bytes from a file URL or over HTTP through one shared client. urlSession
 * chooses the path by URL scheme and reports a missing file, a transport failure, an interruption
 * or a non-2xx status as distinct exceptions.
 */
package com.evmevik.burin.core.catalog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CancellationException;

/**
 * The transport for catalog reads.
 */
public final class CatalogTransport {

    private CatalogTransport() {}

    /**
     * Redirects follow the NORMAL policy, which does not follow a redirect from HTTPS to HTTP.
     */
    static final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(30))
            .build();

    /** A {@code file://} URL is read from disk; anything else is sent; a non-2xx throws its own error. */
    public static final CatalogFetch urlSession = url -> {
        if ("file".equalsIgnoreCase(url.getScheme())) {
            Path path = Paths.get(url);

            if (!Files.exists(path)) {
                throw CatalogError.missingFile(path.toString());
            }

            try {
                return Files.readAllBytes(path);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        HttpRequest request = HttpRequest.newBuilder(url)
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "Burin")
                .GET()
                .build();

        HttpResponse<byte[]> response;

        try {
            response = client.send(request, HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag before throwing lets callers further up still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new CancellationException("Interrupted while fetching " + url);
        }

        // Only 200–299 count as success; a 304 or 404, for example, throws CatalogError.http with
        // that status code.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw CatalogError.http(response.statusCode(), url.toString());
        }

        return response.body();
    };

}
