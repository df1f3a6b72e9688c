package com.evmevik.burin.core.cloudfiles;

import java.util.List;

/**
 * One page of the file feed: the revision reached, whether it is a full listing, the changed files, and the IDs of purged files.
 */
public record CloudFilesChanges(long rev, boolean full, List<CloudFile> files, List<String> purged) {

    public CloudFilesChanges {
        // Copies make the page immutable; a null list or null element throws NullPointerException.
        files = List.copyOf(files);
        purged = List.copyOf(purged);
    }

    /** Page without purge information; `full` defaults to false. */
    public CloudFilesChanges(long rev, List<CloudFile> files) {
        this(rev, false, files, List.of());
    }
}
