package com.evmevik.burin.core.cloudfiles;

/**
 * Outcome of starting an upload: signed instructions to send the bytes, or the existing file when the account already holds that content.
 */
public sealed interface CloudFileUploadStart {
    /** Bytes already on the account — no upload request. */
    record Unchanged(CloudFile file) implements CloudFileUploadStart {}

    /** Signed instructions to send the bytes. */
    record Upload(CloudFileUpload upload) implements CloudFileUploadStart {}
}
