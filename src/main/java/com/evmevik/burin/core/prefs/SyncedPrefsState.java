package com.evmevik.burin.core.prefs;

import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.evmevik.burin.core.BurinJson;

import java.time.Instant;
import java.util.Map;
import java.util.TreeMap;

/**
 * The on-disk ledger of synced entries and the revision it has synced
 * through. Every value is kept as JSON text.
 */
public final class SyncedPrefsState {
    /** One value: its JSON text, when it was written, its revision, and
     *  whether it still awaits sending. */
    public record Entry(String json, Instant updatedAt, long revision, boolean dirty) {}

    /**
     * A TreeMap keeps keys sorted, so toJson output is stable and mergeAndSave can compare text
     * for equality.
     */
    public final Map<String, Entry> entries = new TreeMap<>();

    /**
     * The highest cloud revision whose values live here — the {@code since} the
     * next sync asks from.
     */
    public long revision = 0;

    /**
     * The account these values were last synced with; absent before first
     * contact.
     */
    public String accountID;

    /** Serializes this ledger as JSON text. */
    public String toJson() {
        var o = JsonNodeFactory.instance.objectNode();
        var es = o.putObject("entries");
        for (var e : entries.entrySet()) {
            var n = es.putObject(e.getKey());
            n.put("json", e.getValue().json());
            // A null updatedAt would throw here, so every entry must carry a timestamp.
            n.put("updatedAt", e.getValue().updatedAt().toString());
            n.put("revision", e.getValue().revision());
            n.put("dirty", e.getValue().dirty());
        }
        o.put("revision", revision);
        // accountID is omitted rather than written as null; fromJson reads both as absent.
        if (accountID != null) o.put("accountID", accountID);
        return o.toString();
    }

    /**
     * Read a saved ledger. Null or unreadable text gives an empty ledger.
     */
    public static SyncedPrefsState fromJson(String text) {
        var s = new SyncedPrefsState();
        if (text == null) return s;
        try {
            var o = BurinJson.mapper().readTree(text);
            var es = o.get("entries");
            if (es != null && es.isObject())
                for (var e : es.properties()) {
                    var n = e.getValue();
                    // A missing json field reads as "null", meaning absent.
                    s.entries.put(e.getKey(), new Entry(n.path("json").asText("null"),
                            Instant.parse(n.path("updatedAt").asText()),
                            n.path("revision").asLong(0),
                            n.path("dirty").asBoolean(false)));
                }
            s.revision = o.path("revision").asLong(0);
            s.accountID = o.hasNonNull("accountID") ? o.get("accountID").asText() : null;
            return s;
        } catch (Exception ignored) { return new SyncedPrefsState(); }
    }
}
