package com.evmevik.burin.core.cloudfiles;

/**
 * The ask to put this file on the account: its path, kind, size, digest, base revision and optional device.
 */
public record CloudFileUploadRequest(
    String path,
    CloudFileKind kind,
    long bytes,
    String sha256,
    Long baseRev,
    String device) {}
