package com.evmevik.burin.kit;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Where provider secrets live — resolved as {@code (account, service)} pairs.
 * Service defaults to {@code com.burin.app.ai}; the
 * {@code BURIN_KEYCHAIN_SERVICE} environment variable overrides it.
 *
 * <p>The default shared store is in-memory; hosts install another store via
 * {@link #install}.
 */
public interface KeyStore {

    /** Secret for {@code account} under {@code service}. */
    String read(String account, String service);

    /**
     * Store or delete a secret.
     */
    void write(String account, String value, String service);

    /** {@link #read} under the active default service. */
    default String read(String account) { return read(account, service()); }

    /** {@link #write} under the active default service. */
    default void write(String account, String value) { write(account, value, service()); }

    /** The default service namespace: {@code BURIN_KEYCHAIN_SERVICE}, or {@code com.burin.app.ai}. */
    static String service() {
        String s = System.getenv("BURIN_KEYCHAIN_SERVICE");
        return s == null || s.isEmpty() ? "com.burin.app.ai" : s;
    }

    /** The library session namespace — parallel to {@link #service()}. */
    static String librarySessions() { return service() + ".library"; }

    /** A fresh in-memory store. */
    static KeyStore inMemory() { return new Memory(); }

    /** The shared store; hosts may {@link #install} another. */
    static KeyStore shared() { return Holder.shared; }

    /** Replace the shared store. */
    static void install(KeyStore store) { Holder.shared = Objects.requireNonNull(store); }

    /** Volatile in-memory store: survives only for the running JVM. */
    final class Memory implements KeyStore {
        private final Map<String, String> values = new ConcurrentHashMap<>();

        private static String key(String account, String service) {
            return service + "\u0000" + account;
        }

        /** Empty string when absent. */
        @Override public String read(String account, String service) {
            return values.getOrDefault(key(account, service), "");
        }

        /** A null or empty value deletes the entry. */
        @Override public void write(String account, String value, String service) {
            if (value == null || value.isEmpty()) values.remove(key(account, service));
            else values.put(key(account, service), value);
        }
    }

    /** Holder for the shared store (volatile for installs). */
    final class Holder {
        private Holder() {}
        private static volatile KeyStore shared = new Memory();
    }
}
