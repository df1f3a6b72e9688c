package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Vec3;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The state for one laser connection. All access runs on the single "com.burin.grbl" queue, and every change of
 * state is reported as a GrblConnection.Event.
 */
public final class GrblConnection implements LaserSession {

    private static final Logger LOG = Logger.getLogger("com.burin.app.grbl");

    public sealed interface Event
            permits Event.Connected, Event.Disconnected, Event.Welcome, Event.Status, Event.Settings, Event.Console,
            Event.Job, Event.JobFinished, Event.JobEnded, Event.LineError, Event.Alarm, Event.JobInfo, Event.Problem {
        record Connected() implements Event {}

        record Disconnected(String reason) implements Event {}

        record Welcome(String banner) implements Event {}

        record Status(GrblStatus status) implements Event {}

        record Settings(GrblSettings settings) implements Event {}

        record Console(String line, boolean sent) implements Event {}

        record Job(JobState state, int acknowledged, int total) implements Event {}

        record JobFinished() implements Event {}

        record JobEnded(String reason) implements Event {}

        record LineError(String line, int code) implements Event {}

        record Alarm(int code) implements Event {}

        record JobInfo(String name, double elapsed) implements Event {}

        record Problem(String message) implements Event {}
    }

    public enum JobState {
        none, running, paused, heldOnError, stopping
    }

    private final ScheduledExecutorService queue = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "com.burin.grbl");
        t.setDaemon(true);
        return t;
    });

    private MachineLink port;
    private GrblStreamer streamer = new GrblStreamer();
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private ScheduledFuture<?> timer;
    private final double pollInterval;
    private Vec3 offset;
    private GrblSettings settings = new GrblSettings();
    private String lastState = "";
    private JobState jobState = JobState.none;
    private Long stopDeadline;
    private boolean sawWelcome = false;
    private GrblFlavor flavor = GrblFlavor.grbl11;
    private boolean legacyGrbl = false;
    private Vec3 g54;
    private Vec3 g92;

    private final ConsoleListeners consoleListeners = new ConsoleListeners();
    public volatile Consumer<Event> onEvent;

    @Override
    public Consumer<Event> onEvent() {
        return onEvent;
    }

    @Override
    public void onEvent(Consumer<Event> consumer) {
        this.onEvent = consumer;
    }

    public GrblConnection() {
        this(0.25);
    }

    public GrblConnection(double pollInterval) {
        this.pollInterval = pollInterval;
    }

    /**
     * Whether jogs use $J= and realtime override bytes may be sent; a GRBL 0.9 controller is jogged with plain
     * G-code moves instead.
     */
    private boolean jogsWithCommand() {
        return flavor.hasJogAndOverrides() && !legacyGrbl;
    }

    public void connect(String path) {
        connect(path, 115200, GrblFlavor.grbl11);
    }

    public void connect(String portPath, int baudRate, GrblFlavor flavor) {
        connect(SerialPort.of(portPath), baudRate, flavor);
    }

    public void connect(MachineLink link, int baudRate, GrblFlavor flavor) {
        // Runs on the queue, so it is ordered after any earlier call; the old port is closed
        // before the new link opens, and its late close callback is ignored because portClosed
        // checks identity.
        async(() -> {
            this.flavor = flavor;
            legacyGrbl = false;
            streamer.capacity = flavor.streamCapacity();
            g54 = null;
            g92 = null;
            closePort(null, false);
            try {
                // If open throws, port stays null and nothing else is reset, so every later
                // command, poll or job call returns early.
                link.open(baudRate, queue, this::received, reason -> portClosed(link, reason));
            } catch (RuntimeException error) {
                emit(new Event.Disconnected(SerialQueue.describe(error)));
                return;
            }
            port = link;
            rx.reset();
            streamer.clear();
            offset = null;
            lastState = "";
            sawWelcome = false;
            settings = new GrblSettings();
            emit(new Event.Connected());
            startPolling();
            // Asks for settings if no banner arrived within two seconds; the identity check keeps
            // a reconnect or disconnect in the meantime from querying the wrong link.
            queue.schedule(() -> guarded(() -> {
                if (port == link && !sawWelcome) askForSettings();
            }), 2000, TimeUnit.MILLISECONDS);
        });
    }

    @Override
    public void disconnect() {
        async(() -> closePort(null, true));
    }

    @Override
    public ConsoleListenerToken addConsoleListener(Consumer<ConsoleEntry> listener) {
        return consoleListeners.add(listener);
    }

    @Override
    public void removeConsoleListener(ConsoleListenerToken token) {
        consoleListeners.remove(token);
    }

    /**
     * Safe to call with no port open: the poll timer is still cancelled and nothing is emitted.
     * Passing notify=false keeps a reconnect from reporting a disconnect.
     */
    private void closePort(String reason, boolean notify) {
        if (timer != null) timer.cancel(false);
        timer = null;
        MachineLink link = port;
        if (link == null) return;
        port = null;
        link.close();
        // Ends any job before the streamer is cleared; a null reason reports the job as
        // "Disconnected."
        endJob(reason != null ? reason : "Disconnected.");
        streamer.clear();
        if (notify) emit(new Event.Disconnected(reason));
    }

    private void portClosed(MachineLink link, String reason) {
        if (port != link) return;
        closePort(reason, true);
    }

    private void startPolling() {
        // Converts seconds to whole milliseconds with a floor of 1, so 0.25 polls every 250 ms and
        // 0 still gives a 1 ms period.
        long ms = Math.max(1, Math.round(pollInterval * 1000));
        timer = queue.scheduleAtFixedRate(() -> guarded(this::poll), ms, ms, TimeUnit.MILLISECONDS);
    }

    private void poll() {
        realtimeNow(Grbl.Realtime.status); // a request, not data
        // A controller that stopped answering mid-stop never sends the Hold that would finish it.
        if (jobState == JobState.stopping && stopDeadline != null && System.nanoTime() > stopDeadline) finishStop();
    }

    @Override
    public void send(String line) {
        async(() -> command(line));
    }

    @Override
    public void realtime(Grbl.Realtime r) {
        async(() -> realtimeNow(r));
    }

    @Override
    public void jog(double dx, double dy, double dz, double feed) {
        async(() -> {
            // Jogs are refused while any job is running, paused, held or stopping.
            if (jobState != JobState.none) return;
            for (String line : Grbl.jogLines(dx, dy, dz, feed, jogsWithCommand())) command(line);
        });
    }

    private void command(String line) {
        if (port == null) return;
        String clean = Grbl.clean(line);
        if (clean == null) return;
        // A controller whose settings are locked never answers $$, so the line is not queued and
        // would not stall the stream waiting for an ok.
        if (clean.equals("$$") && !flavor.answersSettings()) {
            emit(new Event.Problem("This controller's settings are locked; it doesn't answer $$."));
            return;
        }
        streamer.enqueue(clean);
        // A controller that never reports the work offset on its own is asked for it
        // after a command that changes it.
        if (!flavor.reportsWorkOffset() && (clean.startsWith("G10") || clean.contains("G92"))) {
            streamer.enqueue("$#");
        }
        pump();
    }

    private void realtimeNow(Grbl.Realtime r) {
        MachineLink link = port;
        if (link == null) return;
        // Extended realtime bytes (0x80 and up) are only sent where jogs and overrides are supported.
        if (r.rawValue >= 0x80 && !jogsWithCommand()) return;
        try {
            link.write(new byte[] {r.toByte()});
        } catch (RuntimeException ignored) {
            return;
        }
        ConsoleEntry e = ConsoleEntry.sent(r);
        if (e != null) consoleListeners.emit(e);
    }

    /**
     * Sends everything the streamer releases in a single write. A write failure closes the port,
     * since the controller's idea of what it received is no longer known.
     */
    private void pump() {
        MachineLink link = port;
        if (link == null) return;
        List<GrblStreamer.Sent> sent = streamer.take();
        if (sent.isEmpty()) return;
        StringBuilder text = new StringBuilder();
        for (GrblStreamer.Sent s : sent) text.append(s.line()).append('\n');
        for (GrblStreamer.Sent s : sent) LOG.fine(() -> "> " + s.line());
        try {
            link.write(text.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException error) {
            closePort(SerialQueue.describe(error), true);
            return;
        }
        for (GrblStreamer.Sent s : sent) {
            // Job lines are reported through progress events rather than echoed to the console.
            if (s.jobIndex() != null) continue;
            emit(new Event.Console(s.line(), true));
            consoleListeners.emit(new ConsoleEntry(s.line(), ConsoleEntry.Kind.sent));
        }
        if (jobState == JobState.running) emitProgress();
    }

    /** Start streaming lines of G‑code (each line one command). The name isn't used. */
    @Override
    public void start(List<String> lines, String name) {
        start(lines);
    }

    public void start(List<String> lines) {
        // The list is copied on the caller's thread, so later changes to the caller's list don't
        // reach the job. An empty job is ignored.
        List<String> job = List.copyOf(lines);
        async(() -> {
            if (port == null || jobState != JobState.none || job.isEmpty()) return;
            streamer.load(job);
            jobState = JobState.running;
            lastState = "";
            emitProgress();
            pump();
        });
    }

    @Override
    public void pause() {
        async(() -> {
            if (jobState != JobState.running) return;
            realtimeNow(Grbl.Realtime.feedHold);
            jobState = JobState.paused;
            emitProgress();
        });
    }

    @Override
    public void resume() {
        async(() -> {
            if (jobState != JobState.paused && jobState != JobState.heldOnError) return;
            realtimeNow(Grbl.Realtime.cycleStart);
            streamer.holdJob = false;
            jobState = JobState.running;
            emitProgress();
            pump();
        });
    }

    @Override
    public void stop() {
        async(() -> {
            if (port == null) return;
            realtimeNow(Grbl.Realtime.feedHold);
            if (jobState == JobState.none) {
                finishStop();
                return;
            }
            // Holding the streamer stops further job lines; the stop finishes when a Hold:0 status
            // arrives or after 1.5 s, whichever comes first.
            streamer.holdJob = true;
            jobState = JobState.stopping;
            stopDeadline = System.nanoTime() + 1_500_000_000L;
            emitProgress();
        });
    }

    private void finishStop() {
        stopDeadline = null;
        realtimeNow(Grbl.Realtime.softReset);
        streamer.clear();
        endJob("Stopped.");
    }

    private void endJob(String reason) {
        if (jobState == JobState.none) return;
        jobState = JobState.none;
        emit(new Event.JobEnded(reason));
        emit(new Event.Job(JobState.none, 0, 0));
    }

    private void emitProgress() {
        emit(new Event.Job(jobState, streamer.jobAcknowledged(), streamer.job().size()));
    }

    /**
     * Bytes may arrive split anywhere. Complete lines are handled and any unterminated tail is
     * kept in rx for the next call. CR and LF both end a line, so CRLF yields an empty line that
     * is skipped.
     */
    private void received(byte[] data) {
        for (byte b : data) {
            if (b != 0) rx.write(b);
        } // NUL bytes are dropped
        byte[] buf = rx.toByteArray();
        int start = 0;
        for (int i = 0; i < buf.length; i++) {
            if (buf[i] == '\n' || buf[i] == '\r') {
                String line = ascii(buf, start, i);
                start = i + 1;
                if (line == null) continue;
                line = Grbl.stripSpaces(line);
                if (line.isEmpty()) continue;
                handle(line);
            }
        }
        if (start > 0) {
            rx.reset();
            rx.write(buf, start, buf.length - start);
        }
    }

    private static String ascii(byte[] b, int from, int to) {
        char[] c = new char[to - from];
        for (int i = from; i < to; i++) {
            // Returns null for any byte at or above 0x80, so the whole line is dropped instead of
            // being decoded.
            if (b[i] < 0) return null;
            c[i - from] = (char) b[i];
        }
        return new String(c);
    }

    private void handle(String line) {
        GrblResponse response = GrblResponse.parse(line);
        // An ok for a job line is reported as numbered progress, not as console chatter.
        boolean jobOk = response instanceof GrblResponse.Ok
                && !streamer.inFlight().isEmpty()
                && streamer.inFlight().get(0).jobIndex() != null;
        if (!jobOk) consoleListeners.emit(ConsoleEntry.received(line));
        if (!(response instanceof GrblResponse.Status)) {
            emit(new Event.Console(line, false));
            LOG.fine(() -> "< " + line);
        }

        if (response instanceof GrblResponse.Ok) {
            GrblStreamer.Sent sent = streamer.acknowledge();
            if (sent != null && sent.line().equals("$$")) emit(new Event.Settings(settings.copy()));
            afterAcknowledge();

        } else if (response instanceof GrblResponse.Error err) {
            int code = err.code();
            GrblStreamer.Sent sent = streamer.acknowledge();
            // A bare error while jogging is GRBL 0.9 choking on $J=: say G-code ourselves from now on.
            if (sent != null && sent.jobIndex() == null) {
                List<String> lines = Grbl.legacyJog(sent.line());
                if (lines != null) {
                    noteLegacy();
                    // The rewritten lines are queued as ordinary commands; the error is not
                    // reported as a line error.
                    for (String l : lines) command(l);
                    return;
                }
            }
            if (sent != null) emit(new Event.LineError(sent.line(), code));
            // Only a job line's error holds the job, and only while it is running; a paused or
            // stopping job keeps its state.
            if (sent != null && sent.jobIndex() != null && jobState == JobState.running) {
                realtimeNow(Grbl.Realtime.feedHold);
                streamer.holdJob = true;
                jobState = JobState.heldOnError;
                emitProgress();
            }
            afterAcknowledge();

        } else if (response instanceof GrblResponse.Alarm al) {
            int code = al.code();
            emit(new Event.Alarm(code));
            // An alarm drops everything queued and in flight, because the controller discards it
            // too.
            streamer.clear();
            endJob("Alarm: " + Grbl.alarmText(code));

        } else if (response instanceof GrblResponse.Status st) {
            // Reports arrive in the controller's units; the app works in millimetres.
            GrblStatus raw = st.status();
            // Example: with $13=1, an X of 2 becomes 50.8 mm.
            GrblStatus s = settings.reportsInches() ? raw.scaled(25.4) : raw;
            // Statuses that leave out the work offset reuse the last known one, which is kept
            // here.
            GrblStatus r = s.resolved(offset);
            offset = r.workOffset;
            lastState = r.baseState();
            emit(new Event.Status(r));
            // Hold:0 means the feed hold has completed, so the soft reset can follow without
            // losing position.
            if (jobState == JobState.stopping && "Hold:0".equals(r.state)) finishStop();
            checkFinished();

        } else if (response instanceof GrblResponse.Welcome wl) {
            String banner = wl.banner();
            sawWelcome = true;
            // A banner means the controller restarted and lost whatever was in flight, so nothing
            // will acknowledge those lines.
            streamer.dropInFlight();
            endJob("The controller reset.");
            emit(new Event.Welcome(banner));
            Grbl.Version v = Grbl.bannerVersion(banner);
            // Banners below 1.1, such as 0.9, switch this session to G-code jogs.
            if (v != null && (v.major() < 1 || v.major() == 1 && v.minor() < 1)) noteLegacy();
            askForSettings();

        } else if (response instanceof GrblResponse.Setting s) {
            Grbl.SettingValue v = Grbl.settingValue(s.value());
            settings.values.put(s.number(), v.value());
            if (v.hadComment()) noteLegacy(); // the inline comments are only sent by 0.9

        } else if (response instanceof GrblResponse.Message g) {
            String text = g.text();
            if (text.startsWith("[G54:") || text.startsWith("[G92:")) {
                double k = settings.reportsInches() ? 25.4 : 1.0;
                // Drops the five-character "[G54:" prefix and the closing bracket. Unparsable
                // fields are skipped, so fewer than three numbers leaves the offsets as they were.
                String inner = text.length() > 5 ? text.substring(5, text.length() - 1) : "";
                List<Double> n = new ArrayList<>();
                for (String s : Grbl.split(inner, ',')) {
                    Double d = Grbl.parseDouble(s);
                    if (d != null) n.add(d * k);
                }
                if (n.size() >= 3) {
                    if (text.startsWith("[G54:")) g54 = new Vec3(n.get(0), n.get(1), n.get(2));
                    else g92 = new Vec3(n.get(0), n.get(1), n.get(2));
                    // The work offset is G54 plus G92, with a missing G92 treated as zero, and it
                    // is only set once G54 is known.
                    if (g54 != null) {
                        Vec3 a = g54;
                        Vec3 b = g92 != null ? g92 : new Vec3(0, 0, 0);
                        offset = new Vec3(a.x() + b.x(), a.y() + b.y(), a.z() + b.z());
                    }
                }
            }
        }
    }

    /** Move this session onto G-code jogs the first time a GRBL 0.9 controller shows itself. */
    private void noteLegacy() {
        // Runs at most once per connection, since connect resets legacyGrbl. Flavors that never
        // use $J= are left alone.
        if (legacyGrbl || !flavor.hasJogAndOverrides()) return;
        legacyGrbl = true;
        LOG.info("GRBL 0.9 detected: jogging with G-code moves");
        emit(new Event.Problem("This controller runs GRBL 0.9, so Makivo jogs it with G-code moves; "
                + "feed and spindle overrides aren't available."));
    }

    /** Ask what the controller is: settings where there are any, parser state where locked. */
    private void askForSettings() {
        command(flavor.answersSettings() ? "$$" : "$#");
    }

    private void afterAcknowledge() {
        if (jobState == JobState.running) emitProgress();
        if (streamer.jobFinished()) lastState = "";
        pump();
    }

    private void checkFinished() {
        // A job is finished only when every line is acknowledged and a later status shows Idle.
        // Clearing lastState on the last acknowledgement keeps an Idle report from before that
        // point from counting.
        if (jobState != JobState.running || !streamer.jobFinished() || !lastState.equals("Idle")) return;
        jobState = JobState.none;
        streamer.clear();
        emit(new Event.JobFinished());
        emit(new Event.Job(JobState.none, 0, 0));
    }

    private void emit(Event e) {
        // Reads the volatile handler once, so a handler swapped or cleared at the same moment
        // can't be called after a null check.
        var h = onEvent;
        if (h != null) h.accept(e);
    }

    private void async(Runnable r) {
        // Once the executor has been shut down, calls are dropped without any error.
        try {
            queue.execute(() -> guarded(r));
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Catches any failure in a task so one bad line can't stop the queue or the scheduled poll.
     */
    private static void guarded(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException error) {
            LOG.log(Level.WARNING, "grbl queue", error);
        }
    }
}
