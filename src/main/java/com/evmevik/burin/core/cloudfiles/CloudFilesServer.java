package com.evmevik.burin.core.cloudfiles;

import java.net.URI;
import java.util.List;

/**
 * The calls CloudFiles needs from the server.
 */
public interface CloudFilesServer {

    /**
     * One page of the file feed after {@code since}.
     */
    CloudFilesChanges filesChanges(long since);

    /**
     * Ask to put a file: either the account already holds the content, or presigned requests to send it, finished with {@link #completeFileUpload}.
     */
    CloudFileUploadStart startFileUpload(CloudFileUploadRequest request);

    /** Send bytes with a signed request; returns its ETag. */
    String sendUploadBytes(byte[] data, CloudSignedRequest upload);

    /** A part's ETag as returned by storage, paired with its part number. */
    record PartTag(int number, String etag) {}

    /** Tell the server every part is in; returns the resulting file. */
    CloudFile completeFileUpload(String id, List<PartTag> partTags);

    /** A fresh presigned download URL; fetch with {@link #fetchBytes}. */
    URI fileDownloadURL(String id);

    /** Attach the file's cover thumbnail. */
    CloudFile putFileThumbnail(String id, byte[] webpData);

    /** Trash (recoverable) or erase permanently. */
    CloudFile trashFile(String id, boolean permanent);

    /** Restore a trashed file. */
    CloudFile restoreFile(String id);

    /** The numbers behind the storage meter. */
    CloudFilesUsage filesUsage();

    /** Fetch bytes at a presigned URL. */
    byte[] fetchBytes(URI url);

    /** The cover thumbnail's bytes. */
    byte[] fileThumbnail(String id);
}
