package com.evmevik.burin.core.prefs;

/**
 * Where {@link SyncedPrefs} keeps its state between launches, as one JSON text.
 */
public interface SyncedPrefsStore {

    /** The saved text, or {@code null} when nothing was saved. */
    String load();

    void save(String json);

    /** A store that keeps the text in memory only, for a run that must not touch the disk. */
    final class Memory implements SyncedPrefsStore {
        private volatile String json;

        @Override public String load() { return json; }

        /**
         * Volatile, so text saved on one thread is what load() returns on another.
         */
        @Override public void save(String json) { this.json = json; }
    }
}
