package com.evmevik.burin.core.cloudfiles;

import java.util.Set;

/** What the foreground reconcile reads for one open cloud doc; waitingSHAs are local revisions not yet published. */
public record OpenDesignCloudState(CloudFileLink link, CloudFile file, Set<String> waitingSHAs) {
    /**
     * A null set becomes empty and the rest is copied, so the rule never sees null and later edits
     * by the caller don't show here.
     */
    public OpenDesignCloudState { waitingSHAs = waitingSHAs == null ? Set.of() : Set.copyOf(waitingSHAs); }
}
