package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evmevik.burin.core.Vec3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs a laser attached to another machine. This computer opens a socket to a laser
 * server (a Pi with the laser on its USB port), sends it newline-delimited JSON commands
 * and turns the messages it sends back into the same {@code Event}s that
 * {@link GrblConnection} emits, so callers can't tell the two sessions apart.
 */
public final class RemoteLaserConnection implements LaserSession {

    /** The DNS-SD service type laser servers announce. */
    public static final String serviceType = "_burinlaser._tcp";
    /** Port used when an address has none, or a service can't be resolved. */
    public static final int defaultPort = 23230;

    /** Where to reach a laser server. */
    public sealed interface Endpoint permits Endpoint.Service, Endpoint.HostPort {
        /** A server found by its service name. */
        record Service(String name, String type, String domain) implements Endpoint {}
        /** A server at an explicit host and port. */
        record HostPort(String host, int port) implements Endpoint {}
    }

    public volatile Consumer<GrblConnection.Event> onEvent;
    @Override
    public Consumer<GrblConnection.Event> onEvent() { return onEvent; }
    @Override
    public void onEvent(Consumer<GrblConnection.Event> handler) { onEvent = handler; }

    private final ConsoleListeners consoleListeners = new ConsoleListeners();
    @Override
    public ConsoleListenerToken addConsoleListener(Consumer<ConsoleEntry> listener) {
        return consoleListeners.add(listener);
    }
    @Override
    public void removeConsoleListener(ConsoleListenerToken token) { consoleListeners.remove(token); }

    // All state lives on one serial queue; readers hop onto it before touching anything.
    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "com.burin.remote-laser"); t.setDaemon(true); return t;
    });

    /**
     * One connect call = one Link. Callbacks check that their Link is still the current
     * one, so a cancelled or superseded attempt can't report into the session that
     * replaced it: a callback belongs to the open that queued it.
     */
    private static final class Link {
        volatile Socket socket;
        volatile boolean cancelled;

        void cancel() {
            cancelled = true;
            Socket s = socket;
            if (s != null) try { s.close(); } catch (IOException ignored) {}
        }
    }

    private Link connection;
    private String name = "";
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private boolean greeted = false;

    // The work offset (G54 + G92) used to resolve status reports, and the firmware
    // flavour behind the server, which decides what can be asked of it.
    private GrblFlavor flavor = GrblFlavor.grbl11;
    private Vec3 offset;
    private Vec3 g54, g92;
    private GrblSettings settings = new GrblSettings();
    // Where the far end's job stands.
    private GrblConnection.JobState jobState = GrblConnection.JobState.none;

    public static Endpoint endpointService(String name) {
        return new Endpoint.Service(name, serviceType, "local.");
    }

    /** Accepts "host" or "host:port"; returns null for an empty host. */
    public static Endpoint endpointAddress(String address) {
        String host = Grbl.stripSpaces(address);
        int port = defaultPort;
        int colon = host.lastIndexOf(':');
        // A single colon, or one right after a bracketed IPv6 literal, is host:port; several is
        // an IPv6 address with no port on it.
        boolean plain = colon >= 0 && (host.startsWith("[") ? host.charAt(colon - 1) == ']'
                : !host.contains("]") && host.chars().filter(c -> c == ':').count() == 1);
        if (plain) {
            Integer p = Grbl.parseInt(host.substring(colon + 1));
            // An unparseable or out-of-range port leaves the colon in the host, which then goes to
            // the socket as it is.
            if (p != null && p >= 0 && p <= 65535) {
                port = p;
                host = host.substring(0, colon);
            }
        }
        return host.isEmpty() ? null : new Endpoint.HostPort(host, port);
    }

    /** {@code flavor} is the firmware behind the connection. */
    public void connect(Endpoint endpoint, String name, GrblFlavor flavor) {
        async(() -> {
            // Closes any previous session without notifying listeners. Its Link is cancelled, so
            // its late callbacks see a mismatch and are ignored.
            close(null, false);
            this.name = name;
            this.flavor = flavor;
            Link c = new Link();
            connection = c;
            // Each connect gets a fresh Link. The I/O thread holds only c, so callbacks compare
            // against it to tell whether they still belong to the current session.
            Thread t = new Thread(() -> open(c, endpoint, name), "com.burin.remote-laser.io");
            t.setDaemon(true); t.start();
        });
    }
    
    /** Assumes Grbl 1.1 behind the connection. */
    public void connect(Endpoint endpoint, String name) { connect(endpoint, name, GrblFlavor.grbl11); }

    private void open(Link c, Endpoint endpoint, String name) {
        // Dials on its own thread; a failure is reported only if this attempt is still current.
        Socket socket = new Socket();
        try {
            InetSocketAddress address = address(endpoint);
            // Blocks for up to 15000 ms. This is why the dial runs on its own thread and not on
            // the serial queue.
            socket.connect(address, 15000);
            socket.setTcpNoDelay(true);
        } catch (IOException | RuntimeException e) {
            try { socket.close(); } catch (IOException ignored) {}
            async(() -> {
                // A later connect or a disconnect has replaced this attempt, so its failure is
                // dropped rather than closing the newer session.
                if (connection != c) return;
                lost("Couldn't reach " + name + " (" + SerialQueue.describe(e)
                        + "). Check that the Pi is on and on the same network.");
            });
            return;
        }
        // The socket is published before cancelled is checked. A cancel that runs between the two
        // either sees the socket and closes it, or sets the flag that this line then sees; either
        // way the socket is closed.
        c.socket = socket;
        // Cancel closes the socket this call just published, because a disconnect during the dial
        // only set the flag.
        if (c.cancelled) { c.cancel(); return; }
        receive(c);
    }

    private static InetSocketAddress address(Endpoint endpoint) {
        if (endpoint instanceof Endpoint.HostPort hp)
            return new InetSocketAddress(hp.host(), hp.port());
        Endpoint.Service svc = (Endpoint.Service) endpoint;
        InetSocketAddress resolved = LaserServerBrowser.resolve(svc);
        return resolved != null ? resolved
                : new InetSocketAddress(svc.name() + ".local", defaultPort);
    }

    @Override
    public void disconnect() {
        async(() -> {
            // If a job is running, the reason tells the user the job continues on the far end.
            // Otherwise the reason is null.
            boolean running = jobState != GrblConnection.JobState.none;
            close(running
                            ? "Disconnected. The job carries on on " + name + "; connect again to watch it."
                            : null,
                    true);
        });
    }

    // --- sending ---

    @Override
    public void send(String line) {
        async(() -> {
            String c = Grbl.clean(line);
            // Flavours that don't answer $$ get a local problem event instead, and nothing is
            // sent.
            if ("$$".equals(c) && !flavor.answersSettings()) {
                emit(new GrblConnection.Event.Problem("This controller's settings are locked; it doesn't answer $$."));
                return;
            }
            post(message("cmd", "send", "line", line));
            // Firmware that doesn't report its work offset needs a fresh $# after a
            // G10 or G92, so ask now rather than leave the operator reading a stale cross.
            if (!flavor.reportsWorkOffset() && c != null && (c.startsWith("G10") || c.contains("G92")))
                post(message("cmd", "send", "line", "$#"));
        });
    }

    @Override
    public void realtime(Grbl.Realtime r) {
        async(() -> {
            // Bytes from 0x80 up are jog and override commands; they are dropped for flavours
            // without them.
            if (r.rawValue >= 0x80 && !flavor.hasJogAndOverrides()) return;
            post(message("cmd", "realtime", "byte", r.rawValue));
            ConsoleEntry e = ConsoleEntry.sent(r);
            if (greeted && e != null) consoleListeners.emit(e);
        });
    }

    @Override
    public void jog(double dx, double dy, double dz, double feed) {
        async(() -> {
            if (flavor.hasJogAndOverrides()) {
                // The far end builds the jog command itself.
                post(message("cmd", "jog", "dx", dx, "dy", dy, "dz", dz, "feed", feed));
            } else {
                // Without a jog command, jogs go as plain G-code lines, and never during a job.
                if (jobState != GrblConnection.JobState.none) return;
                for (String line : Grbl.jogLines(dx, dy, dz, feed, flavor))
                    post(message("cmd", "send", "line", line));
            }
        });
    }

    private void askForSettings() {
        post(message("cmd", "send", "line", flavor.answersSettings() ? "$$" : "$#"));
    }
    @Override
    public void start(List<String> lines, String name) {
        post(message("cmd", "job", "name", name, "lines", List.copyOf(lines)));
    }
    @Override
    public void pause() { post(message("cmd", "pause")); }
    @Override
    public void resume() { post(message("cmd", "resume")); }
    @Override
    public void stop() { post(message("cmd", "stop")); }

    private static Map<String, Object> message(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments alternate between key and value; an odd count would throw on the last key.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private void post(Map<String, Object> message) {
        async(() -> {
            // Nothing is written before the hello has been accepted. Commands posted earlier, or
            // after a close, are dropped silently.
            Link c = connection; if (c == null || !greeted) return;
            Socket socket = c.socket;
            byte[] data;
            // A message that can't be serialised is dropped without closing the connection.
            try { data = JSON.writeValueAsBytes(message); } catch (IOException e) { return; }
            try {
                if (socket == null) throw new IOException("not connected");
                OutputStream out = socket.getOutputStream();
                out.write(data); out.write('\n'); out.flush();
            } catch (IOException e) {
                // Queued rather than called directly so the loss is reported after this task. Lost
                // returns at once if the session has already closed.
                async(() -> lost("The connection to " + name + " was lost."));
            }
        });
    }

    // --- receiving ---

    private void receive(Link c) {
        // Bytes that arrive after this attempt was closed belong to no session and are dropped.
        byte[] buf = new byte[65536];
        try {
            InputStream in = c.socket.getInputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                byte[] data = Arrays.copyOf(buf, n);
                // The chunk is copied because buf is reused by the next read, while the queued
                // task runs later on the serial queue.
                async(() -> { if (connection != c) return; received(data); });
            }
        } catch (IOException ignored) {}
        // Runs after end of stream as well as after a read error. If the session closed this
        // socket itself, connection no longer matches c and nothing is reported.
        async(() -> { if (connection != c) return; lost("The connection to " + name + " was lost."); });
    }

    private void received(byte[] data) {
        rx.write(data, 0, data.length);
        byte[] buf = rx.toByteArray();
        int start = 0;
        try {
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] != '\n') continue;
                int from = start; start = i + 1;
                Map<String, Object> message;
                try {
                    // Parses only the bytes between the previous newline and this one. A valid
                    // JSON value that is not an object is skipped, just like a line that fails to
                    // parse.
                    Object o = JSON.readValue(buf, from, i - from, Object.class);
                    if (!(o instanceof Map)) continue;
                    @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
                    message = m;
                } catch (IOException | RuntimeException e) {
                    continue; // skip the one bad line and keep the rest
                }
                Object ev = message.get("ev");
                if (!(ev instanceof String)) continue;
                handle((String) ev, message);
                // handle may have closed the session. Stopping here leaves the rest of this read
                // unparsed, so events from a socket that is already closed never reach listeners.
                if (connection == null) return; // whatever was left in buf is from a dead socket - don't restore it
            }
        } finally {
            // Keep the unfinished tail of the buffer for the next read.
            if (connection != null || start > 0) { // attempt gone: restoring would resurrect it
                // Min guards against start equalling buf.length after a trailing newline, which
                // yields an empty tail rather than a bad range.
                byte[] rest = Arrays.copyOfRange(buf, Math.min(start, buf.length), buf.length);
                rx.reset(); if (connection != null) rx.write(rest, 0, rest.length);
            }
        }
    }

    private void handle(String ev, Map<String, Object> m) {
        switch (ev) {
            case "hello" -> {
                // The far end says whether it has a laser attached.
                if (!Boolean.TRUE.equals(asBool(m.get("laser")))) {
                    String problem = asString(m.get("problem"));
                    if (problem == null) problem = "No laser on the Pi's USB ports.";
                    close(name + " is running, but: " + problem, true);
                    return;
                }
                // Posts are accepted only from here on. Every command sent before the server
                // confirmed a laser was dropped.
                greeted = true;
                // A new far-end controller: forget everything the previous one reported.
                settings = new GrblSettings();
                offset = null; g54 = null; g92 = null;
                emit(new GrblConnection.Event.Connected());
                String banner = asString(m.get("banner"));
                if (banner != null) emit(new GrblConnection.Event.Welcome(banner));

                String status = asString(m.get("status"));
                if (status != null) controller(status);
                
                // A job already running is picked up as it is; otherwise ask for the settings.
                Object job = m.get("job");
                // A job object with a missing or unknown state counts as no job, and the settings
                // are requested.
                GrblConnection.JobState state = job instanceof Map ? jobState(((Map<?, ?>) job).get("state")) : null;
                if (state != null && state != GrblConnection.JobState.none) {
                    @SuppressWarnings("unchecked") Map<String, Object> jm = (Map<String, Object>) job;
                    jobProgress(jm);
                } else {
                    askForSettings();
                }
            }
            case "laser" -> { // the Pi lost the laser
                if (Boolean.FALSE.equals(asBool(m.get("connected"))))
                    close(asString(m.get("reason")) != null ? asString(m.get("reason"))
                            : "The laser was disconnected from " + name + ".", true);
            }
            case "rx" -> { String line = asString(m.get("line")); if (line != null) controller(line); }
            case "sent" -> {
                String line = asString(m.get("line"));
                if (line != null) {
                    emit(new GrblConnection.Event.Console(line, true));
                    consoleListeners.emit(new ConsoleEntry(line, ConsoleEntry.Kind.sent));
                }
            }
            // The settings snapshot goes out only when the server acknowledges the $$ line, after
            // all the $n setting lines for it have arrived and been stored.
            case "ack" -> { if ("$$".equals(asString(m.get("line")))) emit(new GrblConnection.Event.Settings(settings.copy())); }
            case "job" -> jobProgress(m);
            case "jobFinished" -> emit(new GrblConnection.Event.JobFinished());
            case "jobEnded" -> {
                String reason = asString(m.get("reason"));
                emit(new GrblConnection.Event.JobEnded(reason != null ? reason : "Ended."));
            }
            case "lineError" -> {
                String line = asString(m.get("line")); Integer code = asInt(m.get("code"));
                emit(new GrblConnection.Event.LineError(line != null ? line : "", code != null ? code : 0));
            }
            case "problem" -> { String text = asString(m.get("message")); if (text != null) emit(new GrblConnection.Event.Problem(text)); }
        }
    }

    private void controller(String line) {
        GrblResponse response = GrblResponse.parse(line);
        consoleListeners.emit(ConsoleEntry.received(line));
        if (response instanceof GrblResponse.Status) {
            // Status positions are resolved with the last known offset, and the result's offset is
            // kept for the next report.
            GrblStatus r = ((GrblResponse.Status) response).status().resolved(offset);
            offset = r.workOffset;
            emit(new GrblConnection.Event.Status(r));
            return;
        }
        emit(new GrblConnection.Event.Console(line, false));
        if (response instanceof GrblResponse.Setting st) {
            settings.values.put(st.number(), st.value());
        } else if (response instanceof GrblResponse.Alarm) {
            emit(new GrblConnection.Event.Alarm(((GrblResponse.Alarm) response).code()));
        } else if (response instanceof GrblResponse.Welcome) {
            emit(new GrblConnection.Event.Welcome(((GrblResponse.Welcome) response).banner()));
            // The controller was reset: ask for its settings again.
            askForSettings();
        } else if (response instanceof GrblResponse.Message) {
            // Offsets from $#: the work offset is G54 plus G92.
            String text = ((GrblResponse.Message) response).text();
            if (text.startsWith("[G54:") || text.startsWith("[G92:")) {
                // Drops the five-character prefix and the closing bracket. For example,
                // "[G54:1.0,2.0,0.0]" gives "1.0,2.0,0.0".
                String inner = (text.length() > 5) ? text.substring(5, text.length() - 1) : "";
                List<Double> n = new ArrayList<>();
                for (String part : Grbl.split(inner, ','))
                    { Double d = Grbl.parseDouble(part); if (d != null) n.add(d); }
                if (n.size() >= 3) {
                    if (text.startsWith("[G54:")) g54 = new Vec3(n.get(0), n.get(1), n.get(2));
                    else g92 = new Vec3(n.get(0), n.get(1), n.get(2));
                    // No offset is set until G54 is known. A missing G92 counts as zero, so G54
                    // (1,2,0) with G92 (0.5,0,0) gives an offset of (1.5,2,0).
                    if (g54 != null) {
                        Vec3 a = g54, b = g92 != null ? g92 : new Vec3(0, 0, 0);
                        offset = new Vec3(a.x()+b.x(), a.y()+b.y(), a.z()+b.z());
                    }
                }
            }
        }
    }

    private void jobProgress(Map<String, Object> m) {
        GrblConnection.JobState state = jobState(m.get("state")); if (state == null) return;
        // JobInfo is emitted once, on the change from no job to any job state, not on every
        // progress message.
        if (jobState == GrblConnection.JobState.none && state != GrblConnection.JobState.none) {
            String jobName = asString(m.get("name"));
            Double elapsed = asDouble(m.get("elapsed"));
            emit(new GrblConnection.Event.JobInfo(jobName != null ? jobName : "Job",
                    elapsed != null ? elapsed : 0.0));
        }
        jobState = state;
        Integer ack = asInt(m.get("ack")), total = asInt(m.get("total"));
        emit(new GrblConnection.Event.Job(state, ack != null ? ack : 0, total != null ? total : 0));
    }

    private static String asString(Object o) { return (o instanceof String s) ? s : null; }
    private static Boolean asBool(Object o) {
        if (o instanceof Boolean b) return b;
        // A flag may also arrive as the number 0 or 1
        if (o instanceof Number n) { double d = n.doubleValue(); if (d == 0) return false; if (d == 1) return true; }
        return null;
    }
    private static Integer asInt(Object o) {
        if (o instanceof Integer i) return i;
        if (o instanceof Number n && !(o instanceof Boolean)) {
            double d = n.doubleValue();
            // Accepts only whole numbers that fit an int, for example 3.0 but not 3.5. Booleans
            // are excluded.
            if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) return (int) d;
        }
        return null;
    }
    private static Double asDouble(Object o) { return o instanceof Number n ? n.doubleValue() : null; }
    static GrblConnection.JobState jobState(Object value) {
        if (!(value instanceof String s)) return null;
        return switch (s) {
            case "none" -> GrblConnection.JobState.none;
            case "running" -> GrblConnection.JobState.running;
            case "paused" -> GrblConnection.JobState.paused;
            case "stopping" -> GrblConnection.JobState.stopping;
            case "heldOnError" -> GrblConnection.JobState.heldOnError;
            default -> null;
        };
    }

    // --- ending ---

    private void lost(String reason) {
        // A close already reported the end of the session, so a late loss says nothing more.
        if (connection == null) { return; } // already gone; say nothing
        boolean running = jobState != GrblConnection.JobState.none;
        close(reason + (running ? " The job carries on on the Pi; connect again to watch it." : ""), true);
    }

    private void close(String reason, boolean notify) {
        // Calling this again is harmless. Only the first call cancels the Link and notifies
        // listeners.
        Link c = connection; if (c == null) return; // idempotent
        connection = null; c.cancel(); rx.reset(); greeted = false;
        if (notify) {
            // Listeners that saw a job are told it has ended before they hear of the disconnect.
            if (jobState != GrblConnection.JobState.none)
                emit(new GrblConnection.Event.Job(GrblConnection.JobState.none, 0, 0));
            emit(new GrblConnection.Event.Disconnected(reason));
        }
        jobState = GrblConnection.JobState.none;
    }

    private void emit(GrblConnection.Event e) {
        Consumer<GrblConnection.Event> h = onEvent; if (h != null) h.accept(e);
    }

    private static final Logger LOG = Logger.getLogger("com.burin.app.grbl");
    private static final ObjectMapper JSON = new ObjectMapper();

    private void async(Runnable r) {
        // A task that throws is logged so the queue keeps running. Work submitted after the
        // executor stops accepting tasks is dropped.
        try { queue.execute(() -> { try { r.run(); } catch (RuntimeException e) { LOG.log(Level.WARNING, "remote laser queue", e); } }); }
        catch (RejectedExecutionException ignored) {}
    }
}
