package com.evmevik.burin.core.machine;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

/**
 * Finds laser servers advertising {@code _burinlaser._tcp} on the local
 * network for the connection picker. The browsing backend installs through
 * {@link #install}.
 */
public final class LaserServerBrowser {
    /**
     * This is shared by every browser instance; a volatile read lets install happen on any thread.
     */
    private static volatile Discovery discovery;

    private AutoCloseable browser;

    /**
     * A platform browser: starts a closeable feed of found names, and resolves
     * a service to a concrete host:port when connecting.
     */
    public interface Discovery {
        AutoCloseable browse(String type, Consumer<List<String>> onNames);

        /**
         * Resolves a service reference to a concrete host:port, or {@code null}
         * when this discovery cannot.
         */
        default InetSocketAddress resolve(RemoteLaserConnection.Endpoint.Service service) {
            return null;
        }
    }

    public static void install(Discovery d) {
        discovery = d;
    }

    /** Resolves a service reference via the installed discovery backend. */
    static InetSocketAddress resolve(RemoteLaserConnection.Endpoint.Service service) {
        Discovery d = discovery;
        return d == null ? null : d.resolve(service);
    }

    /** Called with the sorted names every time the found set changes. */
    public volatile Consumer<List<String>> onChange;

    public synchronized void stop() {
        AutoCloseable b = browser;
        browser = null;
        if (b != null) {
            try {
                b.close();
            } catch (Exception e) { }
        }
    }

    /** Starts browsing (no-op while running or without a discovery backend). */
    public synchronized void start() {
        if (browser != null) {
            return;
        }
        Discovery d = discovery;
        if (d == null) {
            return;
        }
        // The handler reads onChange on each update, so a listener set after start still receives
        // names.
        browser = d.browse("_burinlaser._tcp", names -> {
            Consumer<List<String>> h = onChange;
            if (h != null) {
                // The TreeSet sorts the names and removes duplicates before the list is handed
                // out.
                h.accept(new ArrayList<>(new TreeSet<>(names)));
            }
        });
    }
}
