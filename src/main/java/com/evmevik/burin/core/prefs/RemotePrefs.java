package com.evmevik.burin.core.prefs;

import java.time.Instant;
import java.util.Map;

/**
 * What crosses between this computer and the {@link PrefsServer}.
 */
public record RemotePrefs(
        long revision,                                  // revision this reply is good through
        boolean full,                                   // reply is the whole set; else a delta
        Map<String, RemotePrefs.Pref> prefs) {

    /**
     * One carried value: its JSON text, when it was written, and its revision.
     */
    public record Pref(String json, Instant updatedAt, long revision) {}
}
