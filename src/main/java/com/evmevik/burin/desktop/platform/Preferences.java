package com.evmevik.burin.desktop.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.BurinJson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

/**
 * JSON preferences in one small file, holding only the keys that were set. Every change is
 * written out synchronously.
 */
public final class Preferences {

    private final Path file;
    private ObjectNode values;

    public Preferences(Path file) {
        this.file = file;
        this.values = load(file);
    }

    private static ObjectNode load(Path file) {
        try {
            if (Files.exists(file)) {
                JsonNode n = BurinJson.mapper().readTree(Files.readAllBytes(file));
                // A readable file whose top level is not a JSON object is ignored like a missing
                // one, and every key reads as its fallback.
                if (n instanceof ObjectNode o) return o;
            }
        } catch (IOException | RuntimeException e) {
            // A torn or foreign prefs file is not worth failing the start over.
        }
        return JsonNodeFactory.instance.objectNode();
    }

    public Path file() {
        return file;
    }

    public synchronized boolean contains(String key) {
        return values.has(key);
    }

    public synchronized boolean bool(String key, boolean fallback) {
        JsonNode n = values.get(key);
        // A key holding another JSON type, such as the string "true", reads as the fallback rather
        // than being converted.
        return n != null && n.isBoolean() ? n.booleanValue() : fallback;
    }

    public boolean bool(String key) {
        return bool(key, false);
    }

    public synchronized void set(String key, boolean v) {
        values.put(key, v);
        save();
    }

    public synchronized String string(String key) {
        JsonNode n = values.get(key);
        return n != null && n.isTextual() ? n.textValue() : null;
    }

    public synchronized void set(String key, String v) {
        // Storing null removes the key, so the file keeps only keys that were set and string()
        // returns null for it as though it were absent.
        if (v == null) values.remove(key);
        else values.put(key, v);
        save();
    }

    /** A double preference. */
    public synchronized double doubleValue(String key, double fallback) {
        JsonNode n = values.get(key);
        // Any JSON number is accepted, so an integer stored as 3 reads back as 3.0.
        return n != null && n.isNumber() ? n.doubleValue() : fallback;
    }

    public synchronized void set(String key, double v) {
        values.put(key, v);
        save();
    }

    /**
     * Decode a JSON-encoded preference object into {@code type}. Returns null when the key is
     * absent or won't decode, so callers fall back to a default and survive a corrupt or stale entry.
     */
    public synchronized <T> T json(String key, Class<T> type) {
        JsonNode n = values.get(key);
        // An explicit JSON null reads the same as an absent key.
        if (n == null || n.isNull()) return null;
        try {
            return BurinJson.mapper().treeToValue(n, type);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    /**
     * Store any object as a nested JSON value under {@code key}. Pass null to clear the key.
     */
    public synchronized void setJSON(String key, Object value) {
        if (value == null) values.remove(key);
        else values.set(key, BurinJson.mapper().valueToTree(value));
        save();
    }

    public synchronized void remove(String key) {
        values.remove(key);
        save();
    }

    private synchronized void save() {
        try {
            // Parent directories are created on each save, so the first write also works when the
            // prefs directory does not exist yet.
            Files.createDirectories(file.toAbsolutePath().getParent());
            // The temp file sits beside the target so the atomic move stays on one filesystem; a
            // reader sees either the old file or the new one, never a partial write.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.write(tmp, BurinJson.prettyWriter().writeValueAsBytes(values));
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ignored) {
            // Losing one preference write is not fatal.
        }
    }
}
