package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.evmevik.burin.core.Units;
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
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/** A laser attached to a Pi running the laser server, spoken to as line-delimited JSON over TCP.
 *
 *  The server runs the job itself; this app says "start this job", "pause", "stop", and hears how
 *  far along it is and how it went.
 *
 *  Every method marshals onto one background queue, which owns all state; each connection reads its
 *  socket on its own daemon thread and hands what it reads to that queue. */
public final class RemoteLaserConnection implements MachineSession {

    /** Bonjour service type the laser server publishes. */
    public static final String serviceType = "_burinlaser._tcp";
    /** Port the laser server listens on when an address is typed rather than found. */
    public static final int defaultPort = 23230;

    private static final Logger LOG = Logger.getLogger("com.burin.app.grbl");
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Where to find the laser server: a browsed service, resolved when connecting, or a typed host
     *  and port. */
    public sealed interface Endpoint permits Endpoint.Service, Endpoint.HostPort {
        record Service(String name, String type, String domain) implements Endpoint { }
        record HostPort(String host, int port) implements Endpoint { }
    }

    @Override
    public MachineCapabilities capabilities() { return MachineCapabilities.grbl; }

    private final ConsoleListeners consoleListeners = new ConsoleListeners();

    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "com.burin.remote-laser");
        t.setDaemon(true);
        return t;
    });

    // MARK: - State — single writer: `queue`

    /** The live link, replaced on connect and dropped on disconnect; anything a departed link still
     *  delivers is ignored. */
    private Link connection;

    private String name = "";
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    /** True once the server's hello reported a laser; nothing is posted before then. */
    private boolean greeted = false;
    private Vec3 offset;
    private Vec3 g54;
    private Vec3 g92;
    private GrblSettings settings = new GrblSettings();
    private GrblConnection.JobState jobState = GrblConnection.JobState.none;
    private GrblFlavor flavor = GrblFlavor.grbl11;

    /** Jog press and release handling; the jog lines it sent are tracked so their acknowledgements
     *  reach it. */
    private final JogStream jogStream = new JogStream();
    private final List<String> jogLines = new ArrayList<>();
    /** Daemon timer that wakes the jog stream. */
    private static final ScheduledExecutorService JOG_TIMER =
            Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "com.burin.remote-laser.jog");
                t.setDaemon(true);
                return t;
            });
    private ScheduledFuture<?> jogTimer;
    /** Bumped on every arm and cancel; a fire whose generation has since moved on does nothing. */
    private int jogGeneration = 0;

    /** Diagnostic sink, replaced by [logEvents]. Defaults to the shared app log; fired from the
     *  queue. */
    private volatile Consumer<String> eventLog = MachineEventLog::note;

    /** The unit the server's positions are believed to be in until something proves it: mm on every
     *  flavour but Next Wave, which is assumed to work in inches. */
    private Units assumedUnits = Units.millimeters;
    /** Whether something actually proved the unit rather than assumed it. */
    private boolean unitsConfirmed = false;
    /** Units learned for this server on an earlier connection, set through [positionUnits]. */
    private Units learnedUnits;
    /** Learns the report unit from a move whose commanded and reported lengths are known; spoiled
     *  wherever a move may have been cut short. */
    private ReportUnitsDetector unitsDetector = new ReportUnitsDetector();
    private GrblStatus lastRawStatus;
    /** Cleaned lines sent and not yet acknowledged, in send order. */
    private final List<String> pendingLines = new ArrayList<>();
    /** The lines of the current job, for judging units when it finishes. */
    private List<String> jobLinesSent = List.of();
    /** A line of the job failed, so where it ended says nothing about units. */
    private boolean jobTroubled = false;

    /** Installs a diagnostic sink for units learned and jog trouble. */
    public void logEvents(Consumer<String> sink) { eventLog = sink; }

    /** Run on every event, from this class's queue. */
    public volatile Consumer<GrblConnection.Event> onEvent;

    @Override
    public Consumer<GrblConnection.Event> onEvent() { return onEvent; }

    @Override
    public void onEvent(Consumer<GrblConnection.Event> handler) { onEvent = handler; }

    @Override
    public ConsoleListenerToken addConsoleListener(Consumer<ConsoleEntry> listener) {
        return consoleListeners.add(listener);
    }

    @Override
    public void removeConsoleListener(ConsoleListenerToken token) { consoleListeners.remove(token); }

    // MARK: - Connecting

    /** An endpoint naming a Bonjour service in the local domain. */
    public static Endpoint endpointService(String name) {
        return new Endpoint.Service(name, serviceType, "local.");
    }

    /** Parses a typed host, optionally with its own port ("pi.example:23240"); null when no host is
     *  left. */
    public static Endpoint endpointAddress(String address) {
        String host = Grbl.stripSpaces(address);
        int port = defaultPort;
        int colon = host.lastIndexOf(':');
        // A single colon, or one right after a bracketed IPv6 literal, followed by a valid port
        // names the port; a bracketed literal alone or several colons leave the host whole.
        if (colon >= 0 && (host.startsWith("[") ? host.charAt(colon - 1) == ']'
                : !host.contains("]") && host.chars().filter(c -> c == ':').count() == 1)) {
            Integer p = Grbl.parseInt(host.substring(colon + 1));
            if (p != null && p >= 0 && p <= 65535) {
                port = p;
                host = host.substring(0, colon);
            }
        }
        // An input of only ":23240" leaves no host.
        if (host.isEmpty()) return null;
        return new Endpoint.HostPort(host, port);
    }

    /** Opens a TCP link to the laser server at endpoint, dropping any previous link first. The name
     *  is used in messages; [Event.Connected] follows the greeting. Callable from any thread. */
    public void connect(Endpoint endpoint, String name, GrblFlavor flavor) {
        async(() -> {
            // Dropping the old link first without notifying, so a reconnect shows no Disconnected.
            // Per-connection state is cleared before the new link is installed.
            close(null, false);
            this.name = name;
            this.flavor = flavor;
            Link c = new Link();
            // Installed before the I/O thread starts, so the thread's callbacks can compare their
            // link against it.
            connection = c;
            // Connecting and reading block, so they run on their own daemon thread and never on
            // the queue.
            Thread t = new Thread(() -> open(c, endpoint, name), "com.burin.remote-laser.io");
            t.setDaemon(true);
            t.start();
        });
    }

    /** Connects to a stock (Grbl 1.1) controller. */
    public void connect(Endpoint endpoint, String name) {
        connect(endpoint, name, GrblFlavor.grbl11);
    }

    /** The connection attempt's token: the socket to hang up, and the flag that outlives an open
     *  still on its way. */
    private static final class Link {
        volatile Socket socket;
        volatile boolean canceled;

        /** Closing the socket fails the read in progress; an open that finishes later closes its
         *  own socket. */
        void cancel() {
            canceled = true;
            Socket s = socket;
            if (s != null) {
                try { s.close(); } catch (IOException ignored) { }
            }
        }
    }

    private void open(Link c, Endpoint endpoint, String name) {
        // Created unconnected so the 15 second connect timeout applies, and so the socket can be
        // closed on any failure.
        Socket socket = new Socket();
        try {
            InetSocketAddress address = address(endpoint);
            socket.connect(address, 15_000);
            socket.setTcpNoDelay(true);
        } catch (IOException | RuntimeException e) {
            try { socket.close(); } catch (IOException ignored) { }
            async(() -> {
                // A failure from a superseded attempt must not tear down the newer link that
                // replaced it.
                if (connection != c) return; // a newer attempt owns the connection
                lost("Couldn't reach " + name + " (" + SerialQueue.describe(e)
                        + "). Check that the Pi is on and on the same network.");
            });
            return;
        }
        // The socket is published before canceled is checked. A cancel that ran before this
        // assignment saw no socket to close, so the open closes it here. A cancel that runs
        // afterwards finds the socket and closes it itself.
        c.socket = socket;
        // Whichever side runs second closes the socket, so an open that finishes after a
        // disconnect never starts reading.
        if (c.canceled) { c.cancel(); return; }
        receive(c);
    }

    private static InetSocketAddress address(Endpoint endpoint) {
        if (endpoint instanceof Endpoint.HostPort hp) return new InetSocketAddress(hp.host(), hp.port());
        Endpoint.Service svc = (Endpoint.Service) endpoint;
        // Prefer the browser's resolution; otherwise fall back to the service's .local name.
        InetSocketAddress resolved = LaserServerBrowser.resolve(svc);
        if (resolved != null) return resolved;
        // A fallback that assumes the default port, since no port was resolved.
        return new InetSocketAddress(svc.name() + ".local", defaultPort);
    }

    /** Records the unit this server's positions were learned to be in on an earlier connection;
     *  applied at the next hello. */
    @Override
    public void positionUnits(Units units) { async(() -> learnedUnits = units); }

    @Override
    public void disconnect() {
        async(() -> {
            boolean running = jobState != GrblConnection.JobState.none;
            close(running
                    ? "Disconnected. The job carries on on " + name + "; connect again to watch it."
                    : null, /*notify:*/ true);
        });
    }

    // MARK: - Talking to the controller

    @Override
    public void send(String line) {
        async(() -> {
            String c = Grbl.clean(line);
            // Without this check, a controller that never answers $$ would leave the console
            // request waiting with no reply.
            if ("$$".equals(c) && !flavor.answersSettings()) {
                emit(new GrblConnection.Event.Problem(
                        "This controller's settings are locked; it doesn't answer $$."));
                return; // typed by hand into the console, so say so rather than wait in silence
            }
            post(message("cmd", "send", "line", line));
            // G10 and G92 move the work zero; a flavour that doesn't report its offset is asked
            // for it at once.
            if (!flavor.reportsWorkOffset() && c != null && (c.startsWith("G10") || c.contains("G92"))) {
                post(message("cmd", "send", "line", "$#"));
            }
        });
    }

    @Override
    public void realtime(Grbl.Realtime r) {
        async(() -> {
            // Bytes 0x80 and above are override commands, so only they are dropped. Status, hold
            // and reset bytes are still sent on every flavour.
            if (r.rawValue >= 0x80 && !flavor.hasJogAndOverrides()) {
                return;   // this flavour has no override bytes
            }
            post(message("cmd", "realtime", "byte", r.rawValue));
            // These interrupt a move, so no length can be read from it.
            if (r == Grbl.Realtime.feedHold || r == Grbl.Realtime.jogCancel
                    || r == Grbl.Realtime.softReset) {
                unitsDetector.spoil();
            }
            ConsoleEntry e = ConsoleEntry.sent(r);
            // Nothing is echoed to the console before the hello, which matches post dropping
            // anything sent then.
            if (greeted && e != null) consoleListeners.emit(e);
        });
    }

    /** Jogs by a relative distance. With jog support the server is asked to jog; otherwise plain
     *  G-code lines are sent, and only while no job is running. */
    @Override
    public void jog(double dx, double dy, double dz, double feed) {
        async(() -> {
            if (flavor.hasJogAndOverrides()) {
                unitsDetector.spoil();
                post(message("cmd", "jog", "dx", dx, "dy", dy, "dz", dz, "feed", feed));
            } else {
                // Plain G-code jog lines would interleave with the job, so they are refused while
                // one runs.
                if (jobState != GrblConnection.JobState.none) return;
                for (String line : Grbl.jogLines(dx, dy, dz, feed, flavor)) {
                    post(message("cmd", "send", "line", line));
                }
            }
        });
    }

    private static double uptime() { return System.nanoTime() / 1e9; }

    /** Called when a jog control is pressed; refused while not connected or while a job runs. */
    @Override
    public void jogPress(JogStream.Direction direction, double step, double feed, JogStream.Limits limits) {
        async(() -> {
            // The refusal reason is "a job is running" only when that is the cause. A missing link
            // and a missing hello both read as "not connected".
            if (connection == null || !greeted || jobState != GrblConnection.JobState.none) {
                eventLog.accept("jog " + direction + " refused: "
                        + (jobState != GrblConnection.JobState.none ? "a job is running" : "not connected"));
                return;
            }
            // The caller's limits, merged with those from the controller's settings.
            JogStream.Limits l = (limits != null ? limits : JogStream.Limits.NONE)
                    .merged(JogStream.Limits.of(settings, false));
            perform(jogStream.press(direction, step, feed, l,
                    flavor.hasJogAndOverrides() ? JogStream.Mode.jogCommand : JogStream.Mode.gcode,
                    uptime()));
        });
    }

    /** Called when a jog control is released. */
    @Override
    public void jogRelease(JogStream.Direction direction, JogStream.StopReason reason) {
        async(() -> perform(jogStream.release(direction, reason, uptime())));
    }

    private void perform(List<JogStream.Action> actions) {
        for (JogStream.Action a : actions) {
            if (a instanceof JogStream.Action.Send send) {
                for (String line : send.lines()) {
                    jogLines.add(line);
                    post(message("cmd", "send", "line", line));
                }
            } else if (a instanceof JogStream.Action.Cancel) {
                unitsDetector.spoil();
                post(message("cmd", "realtime", "byte", Grbl.Realtime.jogCancel.rawValue));
            } else if (a instanceof JogStream.Action.AskStatus) {
                post(message("cmd", "realtime", "byte", Grbl.Realtime.status.rawValue));
            } else if (a instanceof JogStream.Action.Log log) {
                eventLog.accept(log.text());
            }
        }
        // Every perform re-arms from scratch. The old timer is cancelled and the generation moves
        // on, so a fire already queued from it does nothing.
        if (jogTimer != null) jogTimer.cancel(false);
        jogTimer = null;
        int generation = ++jogGeneration;
        Double at = jogStream.wakeAt();
        long micros;
        if (at != null && connection != null) {
            // Seconds until the wake time, in microseconds, clamped at 0. A wake time 0.0125 s
            // ahead gives 12500; one already past fires at once.
            micros = Math.max(0, Math.round((at - uptime()) * 1_000_000));
        } else {
            // "never" and "the wire is gone" are one inert state.
            return;
        }
        // The timer only wakes the queue; a fire left behind by a later arm or cancel is ignored.
        jogTimer = JOG_TIMER.schedule(() -> async(() -> {
            if (generation != jogGeneration) return; // cancelled after this timer fired
            jogTimer = null;
            perform(jogStream.tick(uptime()));
        }), micros, TimeUnit.MICROSECONDS);
    }

    private void jogAnswered(String line) {
        // Only acknowledgements of lines this jog stream sent count, and each sent line is matched
        // once. Other acks, and repeats of a line already matched, are ignored.
        if (line == null || !jogLines.remove(line)) return;
        perform(jogStream.acknowledged(null, uptime()));
    }

    private static boolean isJogLine(String line) {
        // Both forms of jog line are matched: "$J=" jog commands, and relative mm moves sent where
        // there is no jog command.
        return line.startsWith("$J=") || line.startsWith("G21G91G1");
    }

    /** Asks for the settings with `$$`, or with `$#` where the controller doesn't answer `$$`. */
    private void askForSettings() {
        post(message("cmd", "send", "line", flavor.answersSettings() ? "$$" : "$#"));
    }

    /** Hands a job to the server; any jog stops first. */
    @Override
    public void start(List<String> lines, String name) {
        // Copied on the caller's thread so later changes to the caller's list can't reach the job.
        List<String> copy = List.copyOf(lines);
        async(() -> {
            // The jog stop, the job lines and the cleared trouble flag are all queued before the
            // post below, which queues its own task. Every jog line is therefore sent before the
            // job command.
            perform(jogStream.stop(JogStream.StopReason.jobStart, uptime()));
            jobLinesSent = copy;
            jobTroubled = false;
        });
        // Called outside async, but post queues its own work, so this still runs after the block
        // above.
        post(message("cmd", "job", "name", name, "lines", copy));
    }

    @Override
    public void pause() { async(() -> unitsDetector.spoil()); post(message("cmd", "pause")); }

    @Override
    public void resume() { post(message("cmd", "resume")); }

    /**
     * Queued before the stop for the same reason as pause: a cut-short move must not be read as a
     * units sample.
     */
    @Override
    public void stop() { async(() -> unitsDetector.spoil()); post(message("cmd", "stop")); }

    // MARK: - The wire

    /** Preserves key order in the JSON. */
    private static Map<String, Object> message(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private void post(Map<String, Object> message) {
        async(() -> {
            Link c = connection;
            // Nothing goes out before the hello confirms a laser. Jogs, settings requests and jobs
            // posted earlier are discarded, not held.
            if (c == null || !greeted) return; // not connected: dropped
            if ("send".equals(message.get("cmd")) && message.get("line") instanceof String line) {
                String clean = Grbl.clean(line);
                // The line is recorded as pending before the write. Its ack may arrive at any time
                // after that, and noteUnits must not treat the position as settled while the line
                // is outstanding.
                if (clean != null) pendingLines.add(clean);
            }
            Socket socket = c.socket;
            byte[] data;
            try {
                data = JSON.writeValueAsBytes(message);
            } catch (IOException e) {
                return;
            }
            try {
                if (socket == null) throw new IOException("not connected");
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.write('\n');
                out.flush();
            } catch (IOException e) {
                // A failed write means the link is gone: say so and drop it.
                async(() -> lost("The connection to " + name + " was lost."));
            }
        });
    }

    /** Reads until the socket fails or closes. Each read's bytes are handed to the queue, ahead of
     *  the loss report that ends the loop. */
    private void receive(Link c) {
        byte[] buf = new byte[65536];
        try {
            InputStream in = c.socket.getInputStream();
            for (;;) {
                int n = in.read(buf);
                if (n < 0) break;
                // Copied because buf is reused by the next read while this chunk waits on the
                // queue.
                byte[] data = Arrays.copyOf(buf, n);
                async(() -> {
                    // A queued chunk can outlive its link. Bytes from an old link must not feed rx
                    // after a reconnect.
                    if (connection != c) return; // a link since dropped with bytes still unread
                    received(data);
                });
            }
        } catch (IOException ignored) { }
        // Queued after every chunk of data, so the queue handles everything read before it reports
        // the loss.
        async(() -> {
            // close has already set connection to null or replaced it, so a hang-up we caused is
            // not reported a second time.
            if (connection != c) return; // a close we asked for has already been reported
            lost("The connection to " + name + " was lost.");
        });
    }

    /** Buffers across reads — tcp has no message boundaries — and hands each complete line to
     *  [handle]. */
    private void received(byte[] data) {
        // TCP can split a line across reads or join several in one, so bytes pile up in rx until a
        // newline arrives. With "{...}\n{..." the first message is handled and "{..." waits for
        // the next read.
        rx.write(data, 0, data.length);
        byte[] buf = rx.toByteArray();
        int start = 0;
        try {
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] != (byte) '\n') continue;
                int from = start;
                start = i + 1;
                Object o;
                try {
                    // Each message is parsed from the buffer between start and the newline. A line
                    // that fails to parse, or lacks a string "ev", is skipped and does not stop
                    // the loop.
                    o = JSON.readValue(buf, from, i - from, Object.class);
                } catch (IOException | RuntimeException e) {
                    continue; // not JSON; skipped
                }
                if (!(o instanceof Map) || !(((Map<?, ?>) o).get("ev") instanceof String ev)) continue;
                @SuppressWarnings("unchecked") Map<String, Object> message = (Map<String, Object>) o;
                handle(ev, message);
                // A hello without a laser, or a laser-unplugged event, closes the link mid-buffer.
                // The lines after it belong to a dropped link, so they are not handled.
                if (connection == null) return; // the event closed the link
            }
        } finally {
            // The partial line left over is kept for the next read, or dropped once the link is gone.
            if (connection != null || start > 0) {
                byte[] rest = Arrays.copyOfRange(buf, Math.min(start, buf.length), buf.length);
                rx.reset();
                if (connection != null) rx.write(rest, 0, rest.length);
            }
        }
    }

    private void handle(String ev, Map<String, Object> m) {
        switch (ev) {
            case "hello" -> {
                // The server can be up with no laser attached. A missing or false "laser" field
                // closes the link and reports the server's reason, or a default reason.
                if (!Boolean.TRUE.equals(asBool(m.get("laser")))) {
                    String problem = asString(m.get("problem"));
                    if (problem == null) problem = "No laser on the Pi's USB ports.";
                    close(name + " is running, but: " + problem, /*notify:*/ true);
                    return;
                }
                // All per-connection state is reset here rather than in connect, so a repeated
                // hello on the same link starts clean.
                greeted = true;
                settings = new GrblSettings();
                offset = null;
                g54 = null;
                g92 = null;
                // Assume the learned unit, or inches on Next Wave and mm elsewhere, until something
                // proves otherwise.
                assumedUnits = learnedUnits != null ? learnedUnits
                        : (flavor == GrblFlavor.nextWave ? Units.inches : Units.millimeters);
                // A unit learned on an earlier connection counts as confirmed. The flavour default
                // stays an assumption that a move can overturn.
                unitsConfirmed = learnedUnits != null; // a memory is a fact; a default is not
                unitsDetector = new ReportUnitsDetector();
                lastRawStatus = null;
                pendingLines.clear();
                jobLinesSent = List.of();
                if (learnedUnits != null) {
                    eventLog.accept("units: positions are reported in " + word(learnedUnits)
                            + " (learned on an earlier connection)");
                } else if (flavor == GrblFlavor.nextWave) {
                    eventLog.accept("units: assuming inches until a move confirms (Next Wave)");
                }
                emit(new GrblConnection.Event.Connected());
                String banner = asString(m.get("banner"));
                if (banner != null) emit(new GrblConnection.Event.Welcome(banner));
                // The hello may carry the last status and a running job; with a job running the
                // settings aren't asked for.
                String status = asString(m.get("status"));
                // The status carried by the hello is parsed before the job is examined, so the job
                // starts out against a known position.
                if (status != null) controller(status);
                Object job = m.get("job");
                GrblConnection.JobState state = job instanceof Map ? jobState(((Map<?, ?>) job).get("state")) : null;
                if (state != null && state != GrblConnection.JobState.none) {
                    @SuppressWarnings("unchecked") Map<String, Object> jm = (Map<String, Object>) job;
                    jobProgress(jm);
                } else {
                    // The settings are asked for only when no job is running.
                    askForSettings();
                }
            }
            // The laser was unplugged from the Pi.
            case "laser" -> {
                if (Boolean.FALSE.equals(asBool(m.get("connected")))) {
                    String reason = asString(m.get("reason"));
                    close(reason != null ? reason : "The laser was disconnected from " + name + ".", true);
                }
            }
            case "rx" -> {
                String line = asString(m.get("line"));
                if (line != null) controller(line);
            }
            case "sent" -> {
                String line = asString(m.get("line"));
                if (line != null) {
                    emit(new GrblConnection.Event.Console(line, true));
                    consoleListeners.emit(new ConsoleEntry(line, ConsoleEntry.Kind.sent));
                }
            }
            case "ack" -> {
                String line = asString(m.get("line"));
                // The settings stream is complete once "$$" is acknowledged. A copy is emitted so
                // that later setting lines don't change what listeners hold.
                if ("$$".equals(line)) emit(new GrblConnection.Event.Settings(settings.copy()));
                if (line != null) {
                    pendingLines.remove(line);
                    unitsDetector.accepted(line, false);
                }
                jogAnswered(line);
            }
            case "job" -> jobProgress(m);
            case "jobFinished" -> {
                // Units are judged before the job's lines are forgotten, since the judgement needs
                // them.
                noteUnitsAtJobEnd();
                jobLinesSent = List.of();
                emit(new GrblConnection.Event.JobFinished());
            }
            case "jobEnded" -> {
                jobLinesSent = List.of();
                String reason = asString(m.get("reason"));
                emit(new GrblConnection.Event.JobEnded(reason != null ? reason : "Ended."));
            }
            case "lineError" -> {
                unitsDetector.spoil();
                // A line error outside a job only spoils the detector. Inside a job it also rules
                // out the job-end judgement.
                if (jobState != GrblConnection.JobState.none) jobTroubled = true;
                String line = asString(m.get("line"));
                Integer code = asInt(m.get("code"));
                String reply = asString(m.get("reply"));
                int c = code != null ? code : 0;
                String reason = reply != null ? Grbl.errorText(reply) : Grbl.errorText(c);
                emit(new GrblConnection.Event.LineError(line != null ? line : "", c, reason));
                // A failed jog line ends the jog.
                if (line != null && isJogLine(line)) perform(jogStream.failed(c, reply, uptime()));
            }
            case "problem" -> {
                // A problem keeps the job lines only while a job is running.
                if (jobState == GrblConnection.JobState.none) jobLinesSent = List.of();
                String text = asString(m.get("message"));
                if (text != null) emit(new GrblConnection.Event.Problem(text));
            }
            case "note" -> {
                String text = asString(m.get("text"));
                if (text != null) consoleListeners.emit(new ConsoleEntry(text, ConsoleEntry.Kind.received));
            }
            default -> { }   // an event newer than this client
        }
    }

    /** Handles one line from the controller: status reports, settings, alarms, resets and offset
     *  messages. */
    private void controller(String line) {
        GrblResponse response = GrblResponse.parse(line);
        consoleListeners.emit(ConsoleEntry.received(line));
        if (response instanceof GrblResponse.Status) {
            GrblStatus raw = ((GrblResponse.Status) response).status();
            lastRawStatus = raw;
            noteUnits(raw); // judged on the unscaled reading
            // The units detector is fed the raw reading; everything downstream gets mm. An inch
            // report of X1 becomes 25.4.
            GrblStatus s = reportUnits() == Units.inches ? raw.scaled(25.4) : raw;
            // resolved may supply the work offset, which is then kept for later statuses that omit
            // it.
            GrblStatus r = s.resolved(offset);
            offset = r.workOffset;
            emit(new GrblConnection.Event.Status(r));
            // Jog tracking sees the same scaled position the UI does.
            perform(jogStream.status(r.baseState(), r.machinePosition, uptime()));
            return;
        }
        emit(new GrblConnection.Event.Console(line, false));
        if (response instanceof GrblResponse.Setting st) {
            // A change of the report unit re-expresses the stored offsets in the new unit.
            Units before = reportUnits();
            settings.values.put(st.number(), st.value());
            if (reportUnits() != before) rescaleOffsets(before, reportUnits());
        } else if (response instanceof GrblResponse.Alarm) {
            int code = ((GrblResponse.Alarm) response).code();
            emit(new GrblConnection.Event.Alarm(code));
            if (jogStream.isHolding() || jogStream.mayBeMoving(uptime())) {
                eventLog.accept("jog: ALARM:" + code + " while jogging (" + Grbl.alarmText(code) + ")");
            }
            // An alarm discards queued jog lines without acknowledgement, so any late acks are
            // ignored.
            jogLines.clear();
            perform(jogStream.stop(JogStream.StopReason.alarm, uptime()));
        } else if (response instanceof GrblResponse.Welcome) {
            // A reset ends any jog and the settings are asked for again.
            unitsDetector.spoil();
            jogLines.clear();
            perform(jogStream.stop(JogStream.StopReason.reset, uptime()));
            emit(new GrblConnection.Event.Welcome(((GrblResponse.Welcome) response).banner()));
            askForSettings();
        } else if (response instanceof GrblResponse.Message) {
            String text = ((GrblResponse.Message) response).text();
            if (text.startsWith("[G54:") || text.startsWith("[G92:")) {
                // Offsets arrive in the report unit; stored in mm.
                double k = reportUnits().mmPerUnit();
                // Drops the five-character prefix and the closing bracket. "[G54:1,2,3]" leaves
                // "1,2,3".
                String inner = text.length() > 5 ? text.substring(5, text.length() - 1) : "";
                List<Double> n = new ArrayList<>();
                for (String part : Grbl.split(inner, ',')) {
                    Double d = Grbl.parseDouble(part);
                    // Parts that are not numbers are dropped, so the x, y, z positions of the rest
                    // can shift. Fewer than three numbers change nothing.
                    if (d != null) n.add(d * k);
                }
                if (n.size() >= 3) {
                    if (text.startsWith("[G54:")) g54 = new Vec3(n.get(0), n.get(1), n.get(2));
                    else g92 = new Vec3(n.get(0), n.get(1), n.get(2));
                    // The work offset is recomputed only once G54 is known. A G92 alone waits for
                    // it, and a missing G92 counts as zero.
                    if (g54 != null) {
                        // The work offset is G54 plus G92.
                        Vec3 a = g54;
                        Vec3 b = g92 != null ? g92 : new Vec3(0, 0, 0);
                        offset = new Vec3(a.x() + b.x(), a.y() + b.y(), a.z() + b.z());
                    }
                }
            }
        }
    }

    /** Applies a job progress report. */
    private void jobProgress(Map<String, Object> m) {
        GrblConnection.JobState state = jobState(m.get("state"));
        if (state == null) return; // a state newer than this client
        // A job starting: announce it.
        if (jobState == GrblConnection.JobState.none && state != GrblConnection.JobState.none) {
            String jobName = asString(m.get("name"));
            Double elapsed = asDouble(m.get("elapsed"));
            emit(new GrblConnection.Event.JobInfo(jobName != null ? jobName : "Job",
                    elapsed != null ? elapsed : 0));
        }
        jobState = state;
        // Moves during a job can't be read as a single commanded move.
        if (state != GrblConnection.JobState.none) unitsDetector.spoil();
        Integer ack = asInt(m.get("ack"));
        Integer total = asInt(m.get("total"));
        emit(new GrblConnection.Event.Job(state, ack != null ? ack : 0,
                total != null ? total : 0));
    }

    // MARK: - Units

    /** The unit positions are reported in: setting 13 once the settings arrive, otherwise the
     *  assumed unit. */
    private Units reportUnits() {
        Double v = settings.number(13);
        // Setting 13 = 1 means inches. Any other value means mm.
        if (v != null) return v == 1 ? Units.inches : Units.millimeters;
        return assumedUnits;
    }

    /** Whether reportUnits is a fact rather than a head start. */
    private boolean reportUnitsKnown() {
        // A confirmed guess or a received setting 13 counts as known. The hello default alone does
        // not.
        return settings.number(13) != null || unitsConfirmed;
    }

    private static String word(Units u) {
        return u == Units.inches ? "inches" : "millimeters";
    }

    private static double length(Vec3 v) {
        return Math.sqrt(v.x() * v.x() + v.y() * v.y() + v.z() * v.z());
    }

    /** Feeds a status to the units detector unless setting 13 already answers; the status only
     *  counts as settled when no line or jog is outstanding. */
    private void noteUnits(GrblStatus raw) {
        // Setting 13 is authoritative, so once it has arrived no guessing is done.
        if (settings.number(13) != null) return;
        // A position counts as settled only when no sent line is unacknowledged, no jog line is
        // outstanding and no jog is held.
        boolean settled = pendingLines.isEmpty() && jogLines.isEmpty() && !jogStream.isHolding();
        ReportUnitsDetector.Finding f = unitsDetector.status(
                raw.baseState(),
                raw.machinePosition != null ? raw.machinePosition : raw.workPosition,
                settled);
        if (f == null) return;
        String said = String.format(Locale.ROOT, "a %.3f mm move went %.4f",
                length(f.commanded()), length(f.reported()));
        adoptUnits(f.units(), said);
    }

    /** Judges the unit from where a cleanly finished job ended, compared with where its own lines
     *  put the tool. */
    private void noteUnitsAtJobEnd() {
        GrblStatus raw = lastRawStatus;
        if (settings.number(13) != null || jobTroubled
                || jobLinesSent.isEmpty() || raw == null) return;
        ModalState st = ModalState.scan(jobLinesSent, jobLinesSent.size());
        // The judgement is made only when the job's own lines fully determine the final X, Y and
        // Z.
        if (!st.unmodeled.isEmpty() || !st.knownX || !st.knownY || !st.knownZ) return;
        double k = reportUnits().mmPerUnit();
        // The reported work position, or one derived from the machine position and the offset.
        Vec3 work;
        if (raw.workPosition != null) work = raw.workPosition;
        else if (raw.machinePosition != null && offset != null) {
            Vec3 m = raw.machinePosition, o = offset;
            // offset is held in mm while the position is in report units, so the offset is divided
            // by mm per unit. With inches, k is 25.4, machine X 3 and offset X 25.4 give a work X
            // of 2.
            work = new Vec3(m.x() - o.x() / k, m.y() - o.y() / k, m.z() - o.z() / k);
        } else return;
        // Too near the origin to tell the units apart.
        Vec3 p = st.position;
        // Below 1 in every axis the mm and inch readings are too close to tell apart. An end at
        // X0.5 Y0 Z0 is skipped.
        if (Math.max(Math.abs(p.x()), Math.max(Math.abs(p.y()), Math.abs(p.z()))) < 1) return;
        String said = String.format(Locale.ROOT,
                "the job ended at X%.3f Y%.3f Z%.3f mm, reported %.4f, %.4f, %.4f",
                p.x(), p.y(), p.z(), work.x(), work.y(), work.z());
        adoptUnits(ReportUnitsDetector.decide(p, work), said);
    }

    /** Installs a verdict, or logs that none could be reached. */
    private void adoptUnits(Units found, String said) {
        if (found == null) {
            eventLog.accept("units: can't tell from this (" + said + "); still "
                    + word(reportUnits()) + (reportUnitsKnown() ? "" : " (assumed)"));
            return;
        }
        Units before = reportUnits();
        // The earlier flag is needed after unitsConfirmed is overwritten. A confirmed verdict that
        // agrees with the current one is not logged or emitted again.
        boolean wasConfirmed = unitsConfirmed;
        unitsConfirmed = true;
        assumedUnits = found;
        // Offsets are rescaled before anything reports the new unit, so the next status is
        // resolved against matching numbers.
        if (found != before) rescaleOffsets(before, found);
        if (found == before && wasConfirmed) return; // nothing new to say
        eventLog.accept("units: positions are reported in " + word(found) + " (" + said + ")"
                + (found != before ? "; was reading them as " + word(before) : ""));
        emit(new GrblConnection.Event.PositionUnits(found));
    }

    /** Re-expresses the stored offsets when the report unit changes. */
    private void rescaleOffsets(Units old, Units now) {
        double k = now.mmPerUnit() / old.mmPerUnit();
        offset = scale(offset, k);
        g54 = scale(g54, k);
        g92 = scale(g92, k);
    }

    private static Vec3 scale(Vec3 v, double k) {
        return v == null ? null : new Vec3(v.x() * k, v.y() * k, v.z() * k);
    }

    /** Feeds one JSON message to the state machine as if it had arrived on the wire, and waits for
     *  it to be handled. */
    void receiveForTesting(String json, GrblFlavor flavor) {
        // The exception is thrown on the queue and only logged there; the caller still returns
        // because done is completed in finally.
        CompletableFuture<Void> done = new CompletableFuture<>();
        async(() -> {
            try {
                if (flavor != null) this.flavor = flavor;
                Object o = JSON.readValue(json, Object.class);
                if (o instanceof Map && ((Map<?, ?>) o).get("ev") instanceof String ev) {
                    @SuppressWarnings("unchecked") Map<String, Object> m = (Map<String, Object>) o;
                    handle(ev, m);
                }
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            } finally {
                done.complete(null);
            }
        });
        // Blocks until this task and every earlier queued task have run. Calling this from the
        // queue itself would deadlock.
        done.join(); // a test reads the state the line set
    }

    /** Lenient readers for JSON values. */
    private static String asString(Object o) { return o instanceof String ? (String) o : null; }
    private static Boolean asBool(Object o) {
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            if (d == 0) return false;
            if (d == 1) return true;
        }
        // Only an exact 0 or 1 counts as a boolean; 0.5, 2 or a string give null, and the hello
        // then treats its laser field as absent.
        return null;
    }
    /**
     * Whole numbers within int range only: 3.0 gives 3, while 3.5 or 1e12 give null. A Boolean is
     * excluded explicitly.
     */
    private static Integer asInt(Object o) {
        if (o instanceof Integer) return (Integer) o;
        if (o instanceof Number && !(o instanceof Boolean)) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) return (int) d;
        }
        return null;
    }
    private static Double asDouble(Object o) { return o instanceof Number ? ((Number) o).doubleValue() : null; }
    static GrblConnection.JobState jobState(Object value) {
        if (!(value instanceof String s)) return null;
        switch (s) {
            case "none": return GrblConnection.JobState.none;
            case "running": return GrblConnection.JobState.running;
            case "paused": return GrblConnection.JobState.paused;
            case "heldOnError": return GrblConnection.JobState.heldOnError;
            case "stopping": return GrblConnection.JobState.stopping;
            default: return null;
        }
    }

    // MARK: - Bookkeeping (only from within the queue)

    private void lost(String reason) {
        // Called for every loss report. Once close has run, later reports from the same link do
        // nothing.
        if (connection == null) return; // gone already
        boolean running = jobState != GrblConnection.JobState.none;
        close(reason + (running ? " The job carries on on the Pi; connect again to watch it." : ""),
                /*notify:*/ true);
    }

    /** Drops the link and resets the per-connection state. [notify] is false when nothing should be
     *  reported. */
    private void close(String reason, boolean notify) {
        Link c = connection;
        if (c == null) return;
        // connection is cleared before cancel, so the reader thread's loss report and any queued
        // chunks see a different link and are ignored.
        connection = null;
        c.cancel();
        rx.reset();
        greeted = false;
        jogLines.clear();
        pendingLines.clear();
        jobLinesSent = List.of();
        // The jog is stopped after connection is null, so perform arms no timer.
        perform(jogStream.stop(JogStream.StopReason.disconnected, uptime()));
        if (notify) {
            // Listeners tracking a job get a final Job event with state none before Disconnected,
            // so their display of the job ends.
            if (jobState != GrblConnection.JobState.none) {
                emit(new GrblConnection.Event.Job(GrblConnection.JobState.none, 0, 0));
            }
            emit(new GrblConnection.Event.Disconnected(reason));
        }
        // jobState is reset only after the events are emitted, because the check above needs the
        // old state.
        jobState = GrblConnection.JobState.none;
    }

    /** Runs on the queue, so events are delivered in order. */
    private void emit(GrblConnection.Event e) {
        // The handler is read once, so a concurrent replacement can't apply to half of this call.
        Consumer<GrblConnection.Event> h = onEvent;
        if (h != null) h.accept(e);
    }

    private void async(Runnable r) {
        try {
            // Every task runs on the one queue thread, and state changes happen only there. A
            // runtime exception is logged so it cannot kill the thread for later tasks.
            queue.execute(() -> {
                try {
                    r.run();
                } catch (RuntimeException e) {
                    LOG.log(Level.WARNING, "remote laser queue", e);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The queue no longer takes work.
        }
    }
}
