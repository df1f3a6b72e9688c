package com.evmevik.burin.desktop.platform;

import com.evmevik.burin.core.machine.LaserServerBrowser;
import com.evmevik.burin.core.machine.RemoteLaserConnection;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Level;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * Implements {@link LaserServerBrowser.Discovery} over JmDNS.
 *
 * <p>
 * <ul>
 * <li>A JmDNS responder is bound to each IPv4 interface that can multicast,
 * rather than only to the OS default.
 * <li>The interfaces are read once, when browsing begins.
 * <li>The names are listed the moment they are announced, deduplicated, while the
 * addresses are resolved separately - a name that will not resolve is still
 * shown.
 * </ul>
 */
public final class JmDNSDiscovery implements LaserServerBrowser.Discovery {

    /**
     * Logged at FINE only: a machine without multicast is common and not an error.
     */
    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("com.burin.app.discovery");

    /** Null means every interface; tests pass an explicit list so they can use loopback. */
    private final List<InetAddress> addresses;

    /** instance name -> last address it resolved to, kept for issuing a connection later. */
    private final Map<String, InetSocketAddress> resolved = new java.util.concurrent.ConcurrentHashMap<>();

    /** The responders of every browse still open, which {@link #resolve} also asks. */
    private final List<JmDNS> active = Collections.synchronizedList(new ArrayList<>());

    public JmDNSDiscovery() {
        this(null);
    }

    /** @param addresses bound instead of the interface enumeration, or null for it. */
    public JmDNSDiscovery(List<InetAddress> addresses) {
        this.addresses = addresses;
    }

    public static void install() {
        LaserServerBrowser.install(new JmDNSDiscovery());
    }

    /**
     * A protocol's service type as JmDNS keys it. The type and domain may be given with or without
     * a trailing dot (`["_laser-server._tcp", "local"]`), and the result must agree with JmDNS's keys
     * or the listener attaches to a key that no service is ever listed under.
     */
    static String qualified(String type, String domain) {
        // JmDNS keys end in a dot: ("_laser-server._tcp", "local") gives
        // "_laser-server._tcp.local.".
        String t = type.endsWith(".") ? type : type + ".";
        // A null or empty domain means the link-local "local." domain.
        String d = domain == null || domain.isEmpty() ? "local." : domain;

        if (!d.endsWith(".")) {
            d = d + ".";
        }

        // A type that already carries the domain is not suffixed twice.
        return t.endsWith(d) ? t : t + d;
    }

    /** The IPv4 addresses of every interface that is up and can multicast, leaving out loopback and virtual ones. */
    static List<InetAddress> interfaceAddresses() {
        var out = new ArrayList<InetAddress>();

        try {
            for (var ni : Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                try {
                    // An interface that fails any of these queries is skipped rather than ending
                    // the whole scan.
                    if (!ni.isUp() || ni.isLoopback() || !ni.supportsMulticast() || ni.isVirtual()) {
                        continue;
                    }
                } catch (java.net.SocketException ignore) {
                    continue;
                }

                for (var a : Collections.list(ni.getInetAddresses())) {
                    if (a instanceof Inet4Address) {
                        out.add(a);
                    }
                }
            }
        } catch (java.net.SocketException nothing) {
            LOG.log(Level.FINE, "no network interfaces", nothing);
        }

        return out;
    }

    /** Names in order, arriving from several interfaces, with removals honoured. */
    static final class Names {

        /** Sorted by {@link String#compareTo}, which compares character by character - "10" before "2". */
        private final java.util.TreeSet<String> names = new java.util.TreeSet<>();
        private final Consumer<List<String>> onChange;

        Names(Consumer<List<String>> onChange) {
            this.onChange = onChange;
        }

        /**
         * Null or empty names and duplicates from other interfaces change nothing and fire no
         * callback.
         */
        void added(String name) {
            List<String> now;

            synchronized (this) {
                if (name == null || name.isEmpty() || !names.add(name)) {
                    return;
                }

                // The copy is taken under the lock, and onChange runs outside it so a slow
                // listener never blocks other interfaces.
                now = new ArrayList<>(names);
            }

            onChange.accept(now);
        }

        void removed(String name) {
            List<String> now;

            synchronized (this) {
                if (!names.remove(name)) {
                    return;
                }

                now = new ArrayList<>(names);
            }

            onChange.accept(now);
        }
    }

    /** The service's address, preferring IPv4; null when it has no port or no address yet. */
    static InetSocketAddress address(ServiceInfo info) {
        // A port of 0 or less means the service has not resolved yet.
        if (info == null || info.getPort() <= 0) {
            return null;
        }

        var v4 = info.getInet4Addresses();
        var a = v4.length > 0 ? v4[0] : (info.getInetAddresses().length > 0 ? info.getInetAddresses()[0] : null);
        return a == null ? null : new InetSocketAddress(a, info.getPort());
    }

    @Override
    public AutoCloseable browse(String serviceType, Consumer<List<String>> onChange) {
        String type = qualified(serviceType, "local.");
        var names = new Names(onChange);
        var mine = Collections.synchronizedList(new ArrayList<JmDNS>());
        // The array is both the flag and the lock that orders starting responders against closing
        // them.
        boolean[] closed = { false };

        ServiceListener listener = new ServiceListener() {

            @Override
            public void serviceAdded(ServiceEvent e) {
                names.added(e.getName());
                // Resolve eagerly so the address is ready if the user picks this entry.
                e.getDNS().requestServiceInfo(e.getType(), e.getName(), true);
            }

            @Override
            public void serviceRemoved(ServiceEvent e) {
                // Dropped here so resolve() never returns an address for a service that has left.
                resolved.remove(e.getName());
                names.removed(e.getName());
            }

            @Override
            public void serviceResolved(ServiceEvent e) {
                // The name is listed even when no address came with it.
                var a = address(e.getInfo());

                if (a != null) {
                    resolved.put(e.getName(), a);
                }

                names.added(e.getName());
            }
        };

        // Binding the responders can be slow, so it happens off the caller's thread.
        var starter = new Thread(() -> {
            // Interfaces are read on this thread, once per browse, so later changes are not
            // followed.
            var where = addresses != null ? addresses : interfaceAddresses();

            for (var a : where) {
                synchronized (closed) {
                    if (closed[0]) {
                        return;
                    }
                }

                try {
                    var d = JmDNS.create(a, "burin-" + a.getHostAddress().replace('.', '-'));
                    d.addServiceListener(type, listener);

                    synchronized (closed) {
                        if (closed[0]) {
                            // Closed while it was coming up — don't leave a responder behind.
                            closeQuietly(d);
                            return;
                        }

                        // Added to both lists under the same lock the closer takes, so a responder
                        // is either closed by it or never recorded.
                        mine.add(d);
                        active.add(d);
                    }
                } catch (IOException noMulticastHere) {
                    // One dead interface shouldn't cost the others.
                    LOG.log(Level.FINE, "mDNS unavailable on " + a, noMulticastHere);
                }
            }
        }, "laser server discovery");

        starter.setDaemon(true);
        starter.start();

        return () -> {
            List<JmDNS> toClose;

            synchronized (closed) {
                closed[0] = true;
                toClose = new ArrayList<>(mine);
                mine.clear();
                // Only this browse's responders leave active; others stay available to resolve().
                active.removeAll(toClose);
            }

            // Closing a responder can block, so it happens off the caller's thread.
            var t = new Thread(() -> {
                for (var d : toClose) {
                    closeQuietly(d);
                }
            }, "laser server discovery close");

            t.setDaemon(true);
            t.start();
        };
    }

    private static void closeQuietly(JmDNS d) {
        try {
            d.close();
        } catch (IOException nevermind) {
        }
    }

    @Override
    public InetSocketAddress resolve(RemoteLaserConnection.Endpoint.Service service) {
        var known = resolved.get(service.name());

        if (known != null) {
            return known;
        }

        // Not resolved while browsing: ask each active responder.
        String type = qualified(service.type(), service.domain());

        // A copy, so a browse closing during the 3-second waits cannot disturb the loop.
        for (var d : List.copyOf(active)) {
            // Waits up to 3000 ms per responder, so with several responders a miss can take
            // several times that.
            var a = address(d.getServiceInfo(type, service.name(), 3000));

            if (a != null) {
                resolved.put(service.name(), a);
                return a;
            }
        }

        return null;
    }
}
