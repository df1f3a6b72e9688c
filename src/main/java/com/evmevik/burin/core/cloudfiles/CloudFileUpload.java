package com.evmevik.burin.core.cloudfiles;

import java.util.List;

/**
 * The presigned instructions to send the file's bytes to storage, as one request or in numbered parts;
 * the ETag of each part becomes a `PartTag` in `completeFileUpload`.
 */
public record CloudFileUpload(
    String id,
    CloudSignedRequest request,
    Integer partSize,
    List<Part> parts) {

    /** One presigned part request. */
    public record Part(int number, CloudSignedRequest request) {}

    public CloudFileUpload {
        // List.copyOf rejects a null list or null part and leaves the record with an immutable
        // copy.
        parts = List.copyOf(parts);
    }
}
