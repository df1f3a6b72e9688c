/*
 * Connects to the machine over TCP and turns connect failures into one-line TcpLinkError messages.
 * It either dials the given port directly or, when a Discovery is set, lets GrblPortFinder pick
 * the port. open() stores the socket, the callback executor and the close callback, then starts a
 * daemon reader thread that copies each received chunk and hands it to onData on that executor.
 * write() sends on the caller's thread. A send failure, the machine closing the socket or close()
 * all go through finish(), which drops the socket and reports onClose at most once per open, with
 * a null reason for a deliberate close.
 */
package com.evmevik.burin.core.machine;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/**
 * TCP socket transport. A connect failure becomes a one-line message naming the host and port.
 */
public final class TcpLink implements MachineLink {
    /**
     * 23 is the standard Telnet port.
     */
    public static final int defaultPort = 23;
    /**
     * Dial timeout that Connector.standard passes to Socket.connect; a timeout shows as the
     * unreachable sentence with no detail in brackets.
     */
    public static final int connectTimeoutMs = 5000;
    public static final int receiveBufferLimit = 256;

    public final String host;
    public final int port;
    public final String hint;
    private Discovery discovery;
    /**
     * Zero until a connect succeeds, so connectedPort() falls back to the requested port; volatile
     * because other threads read it.
     */
    private volatile int connectedPort;
    private volatile Socket socket;
    /**
     * Set by close() before the socket is shut, so the reader treats the read failure that follows
     * as a quiet end and not a lost connection.
     */
    private volatile boolean closing;

    @Override public Integer receiveBufferLimit() { return receiveBufferLimit; }
    /**
     * Guards finish() so onClose fires once per open; open() resets it.
     */
    private final AtomicBoolean closeReported = new AtomicBoolean();
    private Executor queue;
    private Consumer<String> onClose;

    public TcpLink(String host, int port) { this(host, port, "Is the laser on the same Wi-Fi?"); }

    public TcpLink(String host, int port, String hint) {
        this.host = host;
        this.port = port;
        this.hint = hint;
    }

    /** The one place `host` or `host:port` becomes a Target; null for a blank or unreadable value. */
    public static MachineConnection.Target parse(String address, int defaultPort) {
        // A null address becomes empty and is refused by the blank check below.
        String host = address == null ? "" : address.strip();
        int port = defaultPort;
        int colon = host.lastIndexOf(':');
        // A port suffix is only split off after a bracketed address or where there is exactly
        // one colon and no bracket, so a bare or bracketed IPv6 address keeps its colons and the
        // default port; "host:8080" and "[::1]:8080" give port 8080.
        if (colon >= 0 && (host.startsWith("[") ? host.charAt(colon - 1) == ']'
                : !host.contains("]") && host.chars().filter(c -> c == ':').count() == 1)) {
            // A suffix that gives no number rejects the whole address instead of falling back to
            // the default port.
            Integer p = Grbl.parseInt(host.substring(colon + 1));
            // Refuse port 0 and anything past the TCP port range.
            if (p == null || p <= 0 || p > 65535) return null;
            port = p;
            // The host keeps any brackets: "[::1]:8080" gives host "[::1]" and port 8080.
            host = host.substring(0, colon);
        }
        // An empty host, as from blank input or ":8080", and any host with a space in it are
        // refused.
        if (host.isEmpty() || host.contains(" ")) return null;
        return new MachineConnection.Target(host, port);
    }

    /** The sentence open() throws when nothing answers. */
    public static String unreachable(String host, int port, String hint, String detail) {
        // For host h, port 23 and detail "connection refused" this gives "No answer from h:23. "
        // plus the hint plus " (connection refused)"; a null or empty detail drops the brackets.
        String text = "No answer from " + host + ":" + port + ". " + hint;
        if (detail != null && !detail.isEmpty()) text += " (" + detail + ")";
        return text;
    }

    /** The dial step alone, replaceable through Discovery. */
    public interface Connector {
        Socket connect(String host, int port) throws IOException;
        /**
         * Dials with the five-second timeout and turns on TCP_NODELAY, so short command writes are
         * not held back by Nagle's algorithm.
         */
        Connector standard = (host, port) -> {
            Socket s = new Socket();
            try {
                s.connect(new InetSocketAddress(host, port), connectTimeoutMs);
                s.setTcpNoDelay(true);
                return s;
            } catch (IOException | RuntimeException e) {
                // Don't leak the descriptor on a half-connected socket.
                try { s.close(); } catch (IOException ignore) {}
                // Rethrows the original exception, so describe() can still classify it upstream.
                throw e;
            }
        };
    }

    /** Port discovery for open(): noun names the machine in messages, noAnswer replaces the default
     * unreachable sentence, and onFound hears a port other than the requested one. */
    public record Discovery(String noun, String noAnswer, IntConsumer onFound,
                            GrblPortFinder.HttpFetch http, Connector connector) {
        public Discovery(String noun, String noAnswer, IntConsumer onFound) {
            // Defaults the HTTP fetch to GrblPortFinder::fetch and the dialer to
            // Connector.standard.
            this(noun, noAnswer, onFound, GrblPortFinder::fetch, Connector.standard);
        }
    }

    /**
     * Must be called before open(), which reads discovery when it connects; returns this for
     * chaining.
     */
    public TcpLink discovering(Discovery d) { this.discovery = d; return this; }

    /** Where the last connect actually went. */
    public int connectedPort() { return connectedPort != 0 ? connectedPort : port; }

    private Socket openPlain() {
        try {
            // Direct dial to the requested port; any IOException or runtime failure becomes the
            // unreachable sentence.
            Socket s = Connector.standard.connect(host, port);
            connectedPort = port;
            return s;
        } catch (IOException | RuntimeException e) {
            throw new TcpLinkError(unreachable(host, port, hint, describe(e)));
        }
    }

    private Socket openFinding(Discovery d) {
        // One-slot array because the dialer lambda can't assign a local; it holds the socket from
        // the dial, and that socket is returned on Found.
        Socket[] got = new Socket[1];
        GrblPortFinder.Result r = GrblPortFinder.find(host, port, d.http(),
                p -> got[0] = d.connector().connect(host, p));
        if (r instanceof GrblPortFinder.Found f) {
            connectedPort = f.port();
            // onFound hears only a port other than the requested one, e.g. 23 requested but the
            // answer came on another port.
            if (f.port() != port && d.onFound() != null) d.onFound().accept(f.port());
            return got[0];
        }
        if (r instanceof GrblPortFinder.TelnetOff) {
            throw new TcpLinkError(GrblPortFinder.telnetOff(d.noun(), host));
        }
        String detail = r instanceof GrblPortFinder.NoAnswer n ? n.detail() : null;
        // A noAnswer text from the Discovery replaces the default sentence, detail included.
        throw new TcpLinkError(d.noAnswer() != null ? d.noAnswer() : unreachable(host, port, hint, detail));
    }

    public boolean isOpen() { Socket s = socket; return s != null && !s.isClosed(); }

    @Override public void open(int baudRate, Executor queue, Consumer<byte[]> onData, Consumer<String> onClose) {
        // A second open while the socket is live does nothing and keeps the current reader and
        // callbacks.
        if (isOpen()) return;
        Socket s = discovery == null ? openPlain() : openFinding(discovery);
        socket = s;
        this.queue = queue;
        this.onClose = onClose;
        closing = false;
        // Re-arms the once-only close report for this connection.
        closeReported.set(false);

        // The thread name carries the port that was actually dialled, which can differ from the
        // requested one after discovery.
        Thread reader = new Thread(() -> readLoop(s, queue, onData), "tcp " + host + ":" + s.getPort());
        reader.setDaemon(true);
        reader.start();
    }

    private void readLoop(Socket s, Executor queue, Consumer<byte[]> onData) {
        // One 64 KiB buffer is reused for every read, so each chunk is copied before it is queued;
        // otherwise the next read would overwrite data not yet delivered.
        byte[] buf = new byte[65536];
        String reason = null;
        try (InputStream in = s.getInputStream()) {
            while (!closing) {
                int n = in.read(buf);
                if (n < 0) {
                    reason = "The machine closed the connection.";
                    break;
                }
                if (n > 0) {
                    byte[] chunk = Arrays.copyOf(buf, n);
                    queue.execute(() -> onData.accept(chunk));
                }
            }
        } catch (IOException e) {
            if (!closing) reason = "The connection to " + host + " was lost (" + describe(e) + ").";
        }
        // A deliberate close always reports a null reason, even if the loop ended on an error.
        finish(closing ? null : reason);
    }

    @Override public void write(byte[] data) {
        Socket s = socket;
        // Checking closing as well means a write that races with close() gets the closed message
        // instead of touching the socket.
        if (closing || s == null || s.isClosed()) throw new TcpLinkError("The connection is closed.");
        try {
            OutputStream out = s.getOutputStream();
            out.write(data);
            out.flush();
        } catch (IOException e) {
            String why = "Couldn't send to " + host + " (" + describe(e) + ").";
            // Tears the link down and reports the reason through onClose before throwing it to the
            // caller; if the reader already reported, finish only clears the socket.
            finish(why);
            throw new TcpLinkError(why);
        }
    }

    @Override public void close() {
        // closing is set first so the reader thread, woken by the socket close, doesn't report a
        // lost connection.
        closing = true;
        Socket s = socket;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
        finish(null);
    }

    private void finish(String reason) {
        Socket s = socket;
        socket = null;
        if (s != null) try { s.close(); } catch (IOException ignored) {}
        // Only the first of close(), a failed write and the reader gets to report; later calls
        // only clear the socket.
        if (!closeReported.compareAndSet(false, true)) return;
        Consumer<String> done = onClose;
        Executor q = queue;
        // No report is made if open() never set the callbacks.
        if (done != null && q != null) q.execute(() -> done.accept(reason));
    }

    /** A short plain reason for the common socket failures, else the exception's own message. */
    static String describe(Exception e) {
        if (e instanceof SocketTimeoutException) return null; // unreachable() already says what timed out
        if (e instanceof ConnectException) return "connection refused";
        if (e instanceof NoRouteToHostException) return "no route to the address";
        if (e instanceof UnknownHostException) return "the name wasn't found";
        String m = e.getMessage();
        return m != null ? m : e.toString();
    }

    public static final class TcpLinkError extends RuntimeException {
        public TcpLinkError(String message) { super(message); }
    }
}
