package com.evmevik.burin.plugin.vectortools;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The Vector Tools plugin's settings store. Values are kept in memory until the host
 * {@link #install}s a store backed by its preferences.
 */
public final class VectorToolsSettings {

    /** Where the settings live; a null value removes the key. */
    public interface Store {
        Object get(String key);
        void set(String key, Object value);
    }

    /**
     * Volatile, so a store installed on one thread is seen by readers on other threads.
     */
    private static volatile Store store = new Memory();

    private VectorToolsSettings() {}

    /** Replace the store the settings are read from and written to. */
    public static void install(Store s) { store = Objects.requireNonNull(s); }

    /** The stored flag, or null when absent or not a boolean. */
    public static Boolean bool(String key) {
        return store.get(key) instanceof Boolean b ? b : null;
    }

    /** The stored whole number (JSON numbers converted), or null when absent or not a number. */
    public static Integer integer(String key) {
        // intValue narrows: 2.7 becomes 2, and a long outside the int range wraps.
        return store.get(key) instanceof Number n ? n.intValue() : null;
    }

    /** The stored text, or null when absent or not a string. */
    public static String string(String key) {
        return store.get(key) instanceof String s ? s : null;
    }

    public static void set(String key, Object value) { store.set(key, value); }

    /** The in-memory store used until one is installed. */
    private static final class Memory implements Store {
        /**
         * ConcurrentHashMap rejects null values, which is why set removes the key on null.
         */
        private final Map<String, Object> values = new ConcurrentHashMap<>();

        @Override public Object get(String key) { return values.get(key); }

        @Override public void set(String key, Object value) {
            if (value == null) values.remove(key); else values.put(key, value);
        }
    }
}
