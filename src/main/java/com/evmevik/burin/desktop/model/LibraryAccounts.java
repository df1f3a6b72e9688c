package com.evmevik.burin.desktop.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evmevik.burin.core.BuildInfo;
import com.evmevik.burin.core.catalog.CloudTokens;
import com.evmevik.burin.kit.KeyStore;
import com.evmevik.burin.kit.KeyStoreException;

import java.net.InetAddress;
import java.net.URI;
import java.util.Locale;

/**
 * Library sign-in tokens, kept in the key store per Library address, and the device details the
 * Library shows.
 */
public final class LibraryAccounts {
    private LibraryAccounts() {}

    private static final ObjectMapper json = new ObjectMapper();

    /** The key store account for one Library address. */
    static String account(URI base) {
        // One key store account per Library address, so each address keeps its own sign-in.
        return "session:" + base.toString();
    }

    public static CloudTokens load(URI base) { return load(base, KeyStore.shared()); }

    public static CloudTokens load(URI base, KeyStore store) {
        return read(base, store).tokens();
    }

    /** The stored tokens and, when there are none, why: failed when the key store could not be
     *  read, problem naming the cause. */
    public record Read(CloudTokens tokens, boolean failed, String problem) {}

    public static Read read(URI base, KeyStore store) {
        String text;
        try {
            text = store.read(account(base), KeyStore.librarySessions());
        } catch (KeyStoreException | UnsupportedOperationException e) {
            // Only a key store failure sets failed. The problem is the exception's simple class
            // name.
            return new Read(null, true, e.getClass().getSimpleName());
        }
        // An empty or absent entry means signed out, not failed.
        if (text == null || text.isEmpty()) return new Read(null, false, null);
        try {
            return new Read(CloudTokens.fromJson(json.readTree(text)), false, null);
        } catch (Exception e) {
            // Stored text that does not parse counts as no tokens, not as a key store failure.
            return new Read(null, false, "unreadable");
        }
    }

    public static void save(CloudTokens tokens, URI base) {
        save(tokens, base, KeyStore.shared());
    }

    public static void save(CloudTokens tokens, URI base, KeyStore store) {
        // Saving null writes an empty string, which read treats as signed out.
        String text = tokens == null ? "" : tokens.toJson().toString();
        try {
            store.write(account(base), text, KeyStore.librarySessions());
        } catch (KeyStoreException e) {
            // The tokens are not saved when the key store cannot be written.
        }
    }

    // ---- The device, as the Library shows it -------------------------------

    public static String appVersion() { return BuildInfo.current().display(); }

    public static String platformName() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // "win" is checked first. Any OS name that matches neither "win" nor "mac" is reported as
        // Linux.
        return os.contains("win") ? "Windows" : os.contains("mac") ? "macOS" : "Linux";
    }

    /** The computer's name from the environment or the local host, without a trailing ".local";
     *  "Mac" or "PC" when none is found. */
    public static String deviceName() {
        // The order is COMPUTERNAME, then HOSTNAME, then the local host name. An empty value falls
        // through to the next source.
        String n = System.getenv("COMPUTERNAME");
        if (n == null || n.isEmpty()) n = System.getenv("HOSTNAME");
        if (n == null || n.isEmpty()) {
            // A host lookup failure falls back to the platform default name.
            try { n = InetAddress.getLocalHost().getHostName(); } catch (Exception e) { n = null; }
        }
        if (n != null && n.endsWith(".local")) n = n.substring(0, n.length() - ".local".length());
        return n != null && !n.isEmpty() ? n : (platformName().equals("macOS") ? "Mac" : "PC");
    }

}
