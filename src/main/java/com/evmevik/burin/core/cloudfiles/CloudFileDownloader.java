package com.evmevik.burin.core.cloudfiles;

import java.net.URI;
import java.nio.file.Path;

/**
 * Fetching a file URL to a local path — the one network-shaped thing the cache needs.
 *
 * <p>Production supplies {@link CloudFileDownloaders#http} (which streams); tests can supply a scripted or transport-backed
 * downloader. {@link Progress} reports bytes as they arrive.
 */
@FunctionalInterface
public interface CloudFileDownloader {
    /**
     * Must leave the complete file at to or throw; callers don't check the result.
     */
    void download(URI url, Path to, Progress progress);

    @FunctionalInterface
    interface Progress {
        /**
         * Shared no-op reporter for callers that don't track progress.
         */
        Progress none = (d, t) -> {};

        /** @param total bytes expected, or -1 when the server doesn't say */
        void report(long done, long total);
    }
}
