package com.evmevik.burin.core.toolsync;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.io.IOException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The persisted sync state toolsync keeps between syncs.
 */
public final class ToolSyncState {
    /** Current state format. */
    public static final int currentFormat = 1;

    /** Last server-committed base of a tool burin mirrors. */
    public static final class Base {
        /** Server revision. */
        public final long rev;
        /** Mirrored tool as last committed. */
        public final Tool tool;

        /** Creates a base at a revision. */
        public Base(long rev, Tool tool) {
            this.rev = rev;
            // Stores a copy, so later changes to the caller's tool cannot alter a recorded base.
            this.tool = tool.copy();
        }

        @Override
        public boolean equals(Object o) {
            // Two bases are equal only when both the revision and the tool match; the same tool at
            // another revision is a different base.
            return o instanceof Base b && (rev == b.rev && tool.equals(b.tool));
        }
        @Override
        public int hashCode() {
            return Objects.hash(rev, tool);
        }
        @Override
        public String toString() {
            return "Base(" + rev + ", " + tool + ")";
        }
    }

    /**
     * One entry's held changes, kept under the revision they were made
     * against. {@code json} is the tool object as a JSON string.
     */
    public static final class Held {
        /** Base revision the held JSON was made against. */
        public final long rev;
        /** The held tool object as a JSON string. */
        public final String json;

        /** Creates a held entry. */
        public Held(long rev, String json) {
            this.rev = rev;
            this.json = json;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Held h && (rev == h.rev && json.equals(h.json));
        }
        @Override
        public int hashCode() {
            return Objects.hash(rev, json);
        }
    }

    /** State format, currentFormat. */
    public int format = currentFormat;
    /** Whether sync is enabled at all. */
    public boolean enabled = false;
    /** Account ID. */
    public String accountID;
    /** Library ID; null until the first sync binds one. */
    public String libraryID;
    /** Sync cursor. */
    public long cursor = 0;
    /** When the last sync completed. */
    public Instant lastSynced;
    /** Last-synced base of each mirrored tool by ID. */
    public TreeMap<String, Base> records;
    /** Held changes by entry ID. */
    public TreeMap<String, Held> held;

    /** Creates disabled state with no content at format 1. */
    public ToolSyncState() {
        this.records = new TreeMap<>();
        this.held = new TreeMap<>();
    }

    /** Creates state with an initial enabled value and no content. */
    public ToolSyncState(boolean enabled) {
        this.enabled = enabled;
        this.records = new TreeMap<>();
        this.held = new TreeMap<>();
    }

    /** Returns a copy with copied maps. */
    public ToolSyncState copy() {
        ToolSyncState s = new ToolSyncState(this.enabled);
        s.format = this.format;
        s.accountID = this.accountID;
        s.libraryID = this.libraryID;
        s.cursor = this.cursor;
        s.lastSynced = this.lastSynced;
        // Only the maps are copied; Base and Held entries are immutable apart from the Tool inside
        // Base, so the two states share them.
        s.records = new TreeMap<>(this.records);
        s.held = new TreeMap<>(this.held);
        return s;
    }

    /** True while no libraryID is bound. */
    public boolean isFirstSync() {
        return libraryID == null;
    }

    /** Resets sync progress and discards local base and held data. */
    public void startOver() {
        // accountID and enabled are kept, so the next sync runs as a first sync for the same
        // account, since isFirstSync depends only on libraryID.
        libraryID = null;
        cursor = 0;
        records = new TreeMap<>();
        held = new TreeMap<>();
    }

    /** Sets lastSynced normalized to whole seconds. */
    public void setLastSynced(Instant t) {
        // Truncating to whole seconds makes an encode and decode round trip compare equal, e.g.
        // 12:00:05.700 becomes 12:00:05 both in memory and in the file.
        lastSynced = t == null ? null : t.truncatedTo(ChronoUnit.SECONDS);
    }

    /**
     * Serializes to a key-sorted JSON object.
     */
    public byte[] encode() {
        // TreeMap at every level keeps keys sorted, so equal states encode to identical bytes.
        Map<String, Object> o = new TreeMap<>();
        o.put("format", (long) format);
        o.put("enabled", enabled);
        // Null IDs and a null lastSynced are left out rather than written as JSON null; decode
        // treats a missing key and a null value the same way.
        if (accountID != null) o.put("accountID", accountID);
        if (libraryID != null) o.put("libraryID", libraryID);
        o.put("cursor", cursor);
        if (lastSynced != null) {
            o.put("lastSynced", CatalogJson.iso8601(lastSynced));
        }
        Map<String, Object> r = new TreeMap<>();
        for (var e : records.entrySet()) {
            Map<String, Object> b = new TreeMap<>();
            b.put("rev", e.getValue().rev);
            b.put("tool", e.getValue().tool);
            r.put(e.getKey(), b);
        }
        o.put("records", r);
        Map<String, Object> h = new TreeMap<>();
        for (var e : held.entrySet()) {
            Map<String, Object> b = new TreeMap<>();
            b.put("rev", e.getValue().rev);
            b.put("json", e.getValue().json);
            h.put(e.getKey(), b);
        }
        o.put("held", h);
        return BurinJson.encode(o);
    }

    /**
     * Parses a state file's bytes. Unknown keys are ignored; malformed
     * records or held entries reject the whole document.
     */
    public static ToolSyncState decode(byte[] data) {
        JsonNode n;
        try {
            n = BurinJson.mapper().readTree(data);
        } catch (IOException e) {
            throw new IllegalArgumentException("not JSON: " + e.getMessage(), e);
        }
        if (n == null || !n.isObject()) {
            throw new IllegalArgumentException("not an object");
        }
        // Starts disabled with empty maps, so every key the file omits keeps these defaults.
        ToolSyncState s = new ToolSyncState();
        if (present(n, "format")) {
            // A format too large for an int wraps silently in this cast. A missing format is read
            // as currentFormat, so files without the key load as format 1.
            s.format = (int) ToolSyncJson.integer(n.get("format"), "format");
        } else {
            s.format = currentFormat;
        }
        if (present(n, "enabled")) {
            s.enabled = ToolSyncJson.bool(n.get("enabled"), "enabled");
        }
        if (present(n, "accountID")) {
            s.accountID = ToolSyncJson.string(n.get("accountID"), "accountID");
        }
        if (present(n, "libraryID")) {
            s.libraryID = ToolSyncJson.string(n.get("libraryID"), "libraryID");
        }
        if (present(n, "cursor")) {
            s.cursor = ToolSyncJson.integer(n.get("cursor"), "cursor");
        }
        if (present(n, "lastSynced")) {
            s.lastSynced = ToolSyncJson.iso8601(n.get("lastSynced"));
        }
        if (present(n, "records")) {
            JsonNode r = n.get("records");
            if (!r.isObject()) {
                throw new IllegalArgumentException("records is not an object");
            }
            for (var e : r.properties()) {
                JsonNode b = e.getValue();
                // A record needs both rev and tool with non-null values; a single bad record fails
                // the whole decode rather than being skipped.
                if (!b.isObject()||!present(b,"rev")||!present(b,"tool")) {
                    throw new IllegalArgumentException("bad record " + e.getKey());
                }
                Tool t = ToolSyncJson.decodeTool(b.get("tool"));
                // decodeTool reports an unreadable tool as null, and this is turned into a
                // rejection so that no Base is ever built with a null tool.
                if (t == null) {
                    throw new IllegalArgumentException(
                        "unreadable tool in record " + e.getKey());
                }
                // Keys go into a TreeMap, so the order of entries in the file does not affect
                // equality or the next encode.
                s.records.put(e.getKey(), new Base(
                    ToolSyncJson.integer(b.get("rev"), "rev"), t));
            }
        }
        if (present(n, "held")) {
            JsonNode h = n.get("held");
            if (!h.isObject()) {
                throw new IllegalArgumentException("held is not an object");
            }
            for (var e : h.properties()) {
                JsonNode b = e.getValue();
                // Held entries follow the same all-or-nothing rule as records; json must be a
                // string value, not a nested object.
                if (!b.isObject()||!present(b,"rev")||!present(b,"json")) {
                    throw new IllegalArgumentException("bad held " + e.getKey());
                }
                s.held.put(e.getKey(), new Held(
                    ToolSyncJson.integer(b.get("rev"), "rev"),
                    ToolSyncJson.string(b.get("json"), "json")));
            }
        }
        return s;
    }

    /** True when key exists with a non-null value. */
    private static boolean present(JsonNode n, String key) {
        // get returns null for a missing key and a NullNode for an explicit null; both count as
        // absent.
        JsonNode v = n.get(key);
        return v != null && !v.isNull();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ToolSyncState s)) return false;
        return format == s.format&& enabled == s.enabled
            && Objects.equals(accountID, s.accountID)
            && Objects.equals(libraryID, s.libraryID)
            && cursor == s.cursor
            && Objects.equals(lastSynced, s.lastSynced)
            && records.equals(s.records)&& held.equals(s.held);
    }
    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so states that compare equal work as map
        // keys.
        return Objects.hash(format, enabled, accountID, libraryID, cursor, lastSynced, records, held);
    }

    @Override
    public String toString() {
        return "ToolSyncState(enabled " + enabled
            + ", account " + accountID
            + ", library " + libraryID
            + ", cursor " + cursor
            + ", " + records.size() + " records, " + held.size() + " held)";
    }
}
