package com.evmevik.burin.core.cloudfiles;

/**
 * Thrown when a file changed on the server; carries the server's current record so the caller can reconcile.
 */
public final class CloudFileConflict extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /** The server's current file, if known. */
    public final transient CloudFile current;

    public CloudFileConflict(CloudFile current) {
        super("The file changed on the server.");
        this.current = current;
    }
}
