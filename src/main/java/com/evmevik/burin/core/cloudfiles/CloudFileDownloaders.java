/*
 * Two ways to turn a file URL into a local file. The http downloader streams the response body
 * into a sibling ".part" file and reports progress as bytes arrive, then moves that file over the
 * target. The transport downloader fetches the whole body through CloudTransport and writes it
 * straight to the target. Both throw CloudError with "download_failed" for a non-2xx status and
 * wrap IOException in UncheckedIOException.
 */
package com.evmevik.burin.core.cloudfiles;

import com.evmevik.burin.core.catalog.CloudError;
import com.evmevik.burin.core.catalog.CloudTransport;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CancellationException;

/** The downloaders: one that streams over HTTP to a part file and reports progress, one over the transport seam. */
public final class CloudFileDownloaders {
    private CloudFileDownloaders() {}

    /**
     * A nested holder, so the shared HttpClient is built only when the http downloader is first
     * used.
     */
    private static final class Client {
        static final HttpClient client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(30))
                .build();
    }

    /** Production downloader: streams over HTTP(S). */
    public static final CloudFileDownloader http = (url, to, progress) -> {
        var request = HttpRequest.newBuilder(url).timeout(Duration.ofSeconds(300)).GET().build();
        HttpResponse<InputStream> r;
        try {
            // With ofInputStream, send returns once the headers arrive; the body is read from the
            // stream below.
            r = Client.client.send(request, HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupted send keeps the thread's interrupt flag and surfaces as a
            // cancellation.
            throw new CancellationException("Download interrupted");
        }
        // Try-with-resources closes the body stream on the error-status path too.
        try (var in = r.body()) {
            if (r.statusCode() < 200 || r.statusCode() >= 300) {
                throw new CloudError(r.statusCode(), "download_failed", "The file couldn't be downloaded (" + r.statusCode() + ").");
            }
            // -1 when Content-Length is missing, as the Progress contract allows.
            long total = r.headers().firstValueAsLong("Content-Length").orElse(-1L);
            Path part = to.resolveSibling(to.getFileName() + ".part");
            try (var out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[65536];
                long done = 0, reported = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Reports at most once per 256 KiB; a 1 MiB body reports at 256K, 512K, 768K
                    // and 1M, then the final call repeats 1M.
                    if (done - reported >= 262144) {
                        progress.report(done, total);
                        reported = done;
                    }
                }
                progress.report(done, total);
            }
            // A failure before this move leaves the target file as it was.
            Files.move(part, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    };

    /**
     * A downloader that fetches via the {@link CloudTransport} seam, without streaming. Reports total bytes once.
     */
    public static CloudFileDownloader transport(CloudTransport transport) {
        return (url, to, progress) -> {
            var resp = transport.send(new CloudTransport.Request("GET", url, Map.of(), null, 300.0));
            if (resp.statusCode() < 200 || resp.statusCode() >= 300) {
                throw new CloudError(resp.statusCode(), "download_failed", "The file couldn't be downloaded (" + resp.statusCode() + ").");
            }
            // A null body counts as an empty file, reported as 0 of 0.
            byte[] data = resp.body() == null ? new byte[0] : resp.body();
            progress.report(data.length, data.length);
            try {
                Files.write(to, data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
