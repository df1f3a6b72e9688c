/*
 * Keeps a live, sorted list of machines advertised over mDNS. start() opens one browse per service
 * type through LaserServerBrowser's discovery. Each callback replaces that type's names, rebuilds
 * one sorted, de-duplicated list across all types, and passes it to onChange outside the lock.
 * stop() closes the browsers and forgets results, so a later start() begins fresh. resolve() turns
 * a chosen entry into a host and port.
 */
package com.evmevik.burin.core.machine;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

// Browses mDNS advertisements for machines on the network, using the discovery
// provided by LaserServerBrowser.
public final class WifiMachineBrowser {
    public static final List<String> serviceTypes = List.of("_http._tcp", "_telnet._tcp");

    /**
     * Sorting by name ignoring case, then by type, keeps the same name's HTTP and telnet entries
     * next to each other.
     */
    public record Found(String name, String type) implements Comparable<Found> {
        public boolean isTelnet() {
            return type.startsWith("_telnet");
        }

        @Override
        public int compareTo(Found o) {
            int byName = name.compareToIgnoreCase(o.name);
            return byName != 0 ? byName : type.compareTo(o.type);
        }
    }

    // Called on a browser thread with the full current list.
    public volatile Consumer<List<Found>> onChange;

    /**
     * Both collections are guarded by this object's lock; found maps a service type to its latest
     * name list.
     */
    private final List<AutoCloseable> browsers = new ArrayList<>();
    private final Map<String, List<String>> found = new HashMap<>();

    public synchronized void stop() {
        for (AutoCloseable browser : browsers) {
            try {
                browser.close();
            } catch (Exception e) {
                // The browser is being discarded; a failure to close it is ignored.
            }
        }
        browsers.clear();
        found.clear();
    }

    public synchronized void start() {
        // A second start() while browsing does nothing. It also does nothing when no discovery is
        // available.
        if (!browsers.isEmpty()) return;
        LaserServerBrowser.Discovery discovery = LaserServerBrowser.discovery();
        if (discovery == null) return;
        for (String type : serviceTypes) {
            browsers.add(discovery.browse(type, names -> {
                List<Found> all;
                // Inside the lambda, this is the browser object, so updates share the lock with
                // start() and stop().
                synchronized (this) {
                    found.put(type, new ArrayList<>(names));
                    TreeSet<Found> set = new TreeSet<>();
                    for (Map.Entry<String, List<String>> e : found.entrySet()) {
                        for (String n : e.getValue()) set.add(new Found(n, e.getKey()));
                    }
                    all = new ArrayList<>(set);
                }
                // The volatile field is read once, so the null check and the call see the same
                // handler.
                Consumer<List<Found>> h = onChange;
                if (h != null) h.accept(all);
            }));
        }
    }

    // Resolves a chosen advertisement to an address the rest of the application
    // can use like any other.
    public static MachineConnection.Target resolve(Found service) {
        LaserServerBrowser.Discovery discovery = LaserServerBrowser.discovery();
        if (discovery == null) return null;
        InetSocketAddress address =
                discovery.resolve(new RemoteLaserConnection.Endpoint.Service(service.name(), service.type(), "local."));
        if (address == null) return null;
        // The numeric address is preferred, and the host string is used when the address is
        // unresolved.
        String host = address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostString();
        return new MachineConnection.Target(host, address.getPort());
    }
}
