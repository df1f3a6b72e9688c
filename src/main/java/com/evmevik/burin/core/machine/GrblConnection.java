package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec3;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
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
 *
 * <p>Until the controller has named itself (its banner, its {@code $I} answer or, where a model is picked, its
 * status reports; see {@link ControllerIdentifier}), only what {@link ControllerGate} allows goes out: other lines
 * and a job are held, and refused if it never does.
 */
public final class GrblConnection implements MachineSession {

    private static final Logger LOG = Logger.getLogger("com.burin.app.grbl");

    public sealed interface Event
            permits Event.Connected, Event.Disconnected, Event.Welcome, Event.Status, Event.Settings, Event.Console,
            Event.Job, Event.JobFinished, Event.JobEnded, Event.LineError, Event.Alarm, Event.JobInfo, Event.Problem,
            Event.Identified, Event.Unidentified, Event.ProgramPause, Event.ToolChange, Event.PositionUnits {
        record Connected() implements Event {}

        /** stoppedAnswering: closed because the controller went silent, not because the link broke. */
        record Disconnected(String reason, boolean stoppedAnswering) implements Event {
            public Disconnected(String reason) {
                this(reason, false);
            }
        }

        record Welcome(String banner) implements Event {}

        record Status(GrblStatus status) implements Event {}

        record Settings(GrblSettings settings) implements Event {}

        record Console(String line, boolean sent) implements Event {}

        record Job(JobState state, int acknowledged, int total) implements Event {}

        record JobFinished() implements Event {}

        record JobEnded(String reason) implements Event {}

        /** reason: the error in words, for the user. */
        record LineError(String line, int code, String reason) implements Event {}

        record Alarm(int code) implements Event {}

        record JobInfo(String name, double elapsed) implements Event {}

        record Problem(String message) implements Event {}

        /** The controller named itself. */
        record Identified(ControllerIdentity identity) implements Event {}

        /** The controller couldn't be identified, or something was refused because of it. */
        record Unidentified(ControllerNotice notice) implements Event {}

        /** The job stopped at a program pause (M0) and waits for Resume. */
        record ProgramPause() implements Event {}

        /** The job stopped at a tool change (the controller reports Tool) and waits for Resume. */
        record ToolChange() implements Event {}

        /** The units the controller's positions were found to be in. */
        record PositionUnits(Units units) implements Event {}
    }

    public enum JobState {
        none, running, paused, heldOnError, stopping
    }

    /** Seconds the controller may go without a word before the connection gives up on it. */
    public static final double silenceLimit = 10;
    /** The same while long silences are allowed ({@link #allowLongSilence}). */
    public static final double longSilenceLimit = 180;
    public static final double defaultBootWait = 2.0;
    public static final double defaultIdentifyWait = 4.0;

    /** A stream capacity forced on every connection (BURIN_STREAM_CAPACITY); null uses the controller's own. */
    private static volatile Integer forcedCapacity;

    /** Forces the streaming window for connections made from now on; null goes back to the controller's. */
    public static void forceStreamCapacity(Integer capacity) {
        forcedCapacity = capacity;
    }

    /** A stream capacity as typed: a whole number from 1 to 16383, else null. */
    public static Integer parseCapacityOverride(String raw) {
        if (raw == null) return null;
        Integer n = Grbl.parseInt(Grbl.stripSpaces(raw));
        return n != null && n >= 1 && n <= Grbl.maxRxBuffer - 1 ? n : null;
    }

    /** Why the connection was closed when the controller stopped answering. */
    public static String stoppedAnsweringMessage(String noun, boolean hadJob) {
        return "The " + noun + " stopped answering, so Makivo disconnected."
                + (hadJob ? " The job ended there; if the " + noun + " is still moving, use its own stop button." : "")
                + " Check the cable and the power, then connect again.";
    }

    /** Ends the reason of a line error after which the job went on, so the hold the error caused was lifted. */
    private static final String carriesOn = " The job carries on.";

    /** Whether a line error's reason says the job went on after it, rather than being held. */
    public static boolean saysLifted(String reason) {
        return reason != null && reason.endsWith(carriesOn);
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
    private final double bootWait;
    private final double identifyWait;
    private final double silence;
    private final double longSilence;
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

    // Identification: nothing but read-only lines goes out until the controller has named itself.

    private enum Gate { identifying, open, readOnly }

    private Gate gate = Gate.identifying;
    private ControllerIdentifier identifier = new ControllerIdentifier();
    /** Lines sent before the controller was identified: sent if it is, shown as refused if not. */
    private List<String> heldLines = new ArrayList<>();

    // The watchdog.

    private boolean heardAny = false;
    private double lastHeard = 0;
    private boolean allowLongSilence = false;
    private String noun = "machine";
    /** The units positions are in where the settings don't say ($13), learned on an earlier connection. */
    private Units learnedUnits;

    // Held jogs.

    private final JogStream jogStream = new JogStream();
    private ScheduledFuture<?> jogTimer;
    /** Bumped on every arm; a timer fire whose generation has moved on does nothing. */
    private int jogGeneration = 0;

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

    @Override
    public MachineCapabilities capabilities() {
        return MachineCapabilities.grbl;
    }

    public GrblConnection() {
        this(0.25);
    }

    public GrblConnection(double pollInterval) {
        this(pollInterval, defaultBootWait, defaultIdentifyWait, silenceLimit, longSilenceLimit);
    }

    /**
     * Every wait in seconds: the status poll, the wait for a banner before the controller is asked what it is, the
     * further wait for it to say, and how long it may stay silent.
     */
    public GrblConnection(double pollInterval, double bootWait, double identifyWait,
                          double silenceLimit, double longSilenceLimit) {
        this.pollInterval = pollInterval;
        this.bootWait = bootWait;
        this.identifyWait = identifyWait;
        this.silence = silenceLimit;
        this.longSilence = longSilenceLimit;
    }

    private static double uptime() {
        return System.nanoTime() / 1e9;
    }

    /** The word for the machine in messages. */
    @Override
    public void noun(String noun) {
        if (noun != null) async(() -> this.noun = noun);
    }

    /** Lets the controller stay silent for long (up to {@link #longSilenceLimit}) without being given up on. */
    @Override
    public void allowLongSilence(boolean allow) {
        async(() -> allowLongSilence = allow);
    }

    /**
     * The app is back after {@code away} seconds in the background: the silence while it was away doesn't count
     * against the controller, and its status is asked at once.
     */
    @Override
    public void wake(double away) {
        async(() -> {
            if (port == null) return;
            lastHeard = Math.max(lastHeard, uptime());
            realtimeNow(Grbl.Realtime.status);
        });
    }

    /** The units positions are in where the controller's settings don't say; null when not known. */
    @Override
    public void positionUnits(Units units) {
        async(() -> learnedUnits = units);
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
        connect(portPath, baudRate, flavor, null);
    }

    /** model: the controller picked in the machine's settings, or null for automatic. */
    public void connect(String portPath, int baudRate, GrblFlavor flavor, ControllerModel model) {
        connect(SerialPort.of(portPath), baudRate, flavor, model);
    }

    public void connect(MachineLink link, int baudRate, GrblFlavor flavor) {
        connect(link, baudRate, flavor, null);
    }

    public void connect(MachineLink link, int baudRate, GrblFlavor flavor, ControllerModel model) {
        // Runs on the queue, so it is ordered after any earlier call; the old port is closed
        // before the new link opens, and its late close callback is ignored because portClosed
        // checks identity.
        async(() -> {
            this.flavor = flavor;
            legacyGrbl = false;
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
            setCapacity(null);
            offset = null;
            lastState = "";
            sawWelcome = false;
            settings = new GrblSettings();
            gate = Gate.identifying;
            identifier = new ControllerIdentifier(flavor, model);
            heldLines = new ArrayList<>();
            heardAny = false;
            lastHeard = uptime();
            emit(new Event.Connected());
            startPolling();
            // Asks what the controller is if no banner arrived within two seconds; the identity
            // check keeps a reconnect or disconnect in the meantime from querying the wrong link.
            after(bootWait, () -> {
                if (port == link && !sawWelcome) {
                    askInfo();
                    askForSettings();
                }
            });
            after(bootWait + identifyWait, () -> {
                if (port == link && gate == Gate.identifying) concludeUnknown();
            });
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

    private void closePort(String reason, boolean notify) {
        closePort(reason, notify, false);
    }

    /**
     * Safe to call with no port open: the poll timer is still cancelled and nothing is emitted.
     * Passing notify=false keeps a reconnect from reporting a disconnect.
     */
    private void closePort(String reason, boolean notify, boolean stoppedAnswering) {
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
        heldLines = new ArrayList<>();
        perform(jogStream.stop(JogStream.StopReason.disconnected, uptime()));
        if (notify) emit(new Event.Disconnected(reason, stoppedAnswering));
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
        if (stoppedAnswering()) return;
        realtimeNow(Grbl.Realtime.status); // a request, not data
        // A controller that stopped answering mid-stop never sends the Hold that would finish it.
        if (jobState == JobState.stopping && stopDeadline != null && System.nanoTime() > stopDeadline) finishStop();
    }

    /**
     * Gives up on a controller that said nothing for longer than the limit, once it has said anything at all;
     * returns whether it did.
     */
    private boolean stoppedAnswering() {
        if (port == null || !heardAny) return false;
        double limit = allowLongSilence ? longSilence : silence;
        double quiet = uptime() - lastHeard;
        if (quiet <= limit) return false;
        boolean hadJob = jobState != JobState.none;
        LOG.warning(String.format(Locale.ROOT, "no word from the controller for %.1f s (limit %.1f s): disconnecting",
                quiet, limit));
        endJob("The controller stopped answering.");
        closePort(stoppedAnsweringMessage(noun, hadJob), true, true);
        return true;
    }

    @Override
    public void send(String line) {
        async(() -> command(line));
    }

    @Override
    public void realtime(Grbl.Realtime r) {
        async(() -> {
            // Before the controller is identified only bytes that start no motion go out.
            if (gate != Gate.open && !ControllerGate.allowsRealtime(r)) return;
            realtimeNow(r);
        });
    }

    @Override
    public void jog(double dx, double dy, double dz, double feed) {
        async(() -> {
            // Jogs are refused while any job is running, paused, held or stopping.
            if (port == null || jobState != JobState.none || !motionAllowed("Jog")) return;
            for (String line : Grbl.jogLines(dx, dy, dz, feed, jogsWithCommand())) command(line);
        });
    }

    /** Starts or continues a held jog; refused while a job is in any state. */
    @Override
    public void jogPress(JogStream.Direction direction, double step, double feed, JogStream.Limits limits) {
        async(() -> {
            if (port == null || jobState != JobState.none || !motionAllowed("Jog")) return;
            // The caller's limits, merged with those from the controller's settings.
            JogStream.Limits l = (limits != null ? limits : JogStream.Limits.NONE)
                    .merged(JogStream.Limits.of(settings, false));
            perform(jogStream.press(direction, step, feed, l,
                    jogsWithCommand() ? JogStream.Mode.jogCommand : JogStream.Mode.gcode, uptime()));
        });
    }

    @Override
    public void jogRelease(JogStream.Direction direction, JogStream.StopReason reason) {
        async(() -> perform(jogStream.release(direction, reason, uptime())));
    }

    /** Carries out what the jog stream asks for, then arms its next wake-up. */
    private void perform(List<JogStream.Action> actions) {
        for (JogStream.Action a : actions) {
            if (a instanceof JogStream.Action.Send s) {
                for (String line : s.lines()) streamer.enqueue(line, true, s.quiet());
                pump();
            } else if (a instanceof JogStream.Action.Cancel) {
                // Jog lines not yet sent will never be answered.
                jogStream.forget(streamer.dropQueuedJogLines());
                realtimeNow(Grbl.Realtime.jogCancel);
            } else if (a instanceof JogStream.Action.AskStatus) {
                realtimeNow(Grbl.Realtime.status);
            } else if (a instanceof JogStream.Action.Log log) {
                MachineEventLog.note(log.text());
            }
        }
        // Every perform re-arms from scratch; a fire already queued from the old timer finds the
        // generation moved on and does nothing.
        if (jogTimer != null) jogTimer.cancel(false);
        jogTimer = null;
        int generation = ++jogGeneration;
        Double at = jogStream.wakeAt();
        if (at == null || port == null) return;
        long micros = Math.max(0, Math.round((at - uptime()) * 1_000_000));
        try {
            jogTimer = queue.schedule(() -> guarded(() -> {
                if (generation != jogGeneration) return;
                jogTimer = null;
                perform(jogStream.tick(uptime()));
            }), micros, TimeUnit.MICROSECONDS);
        } catch (RejectedExecutionException ignored) {
            // The queue no longer takes work.
        }
    }

    /** Whether a motion-causing write may go out right now; says why when not. */
    private boolean motionAllowed(String what) {
        switch (gate) {
            case open:
                return true;
            case identifying:
                emit(new Event.Problem(ControllerGate.identifyingMessage));
                return false;
            default:
                refuse(what);
                return false;
        }
    }

    private void command(String line) {
        if (port == null) return;
        String clean = Grbl.clean(line);
        if (clean == null) return;
        // Not identified yet: only read-only lines go out; the rest wait, or are refused once it
        // is known the controller can't be identified.
        if (gate != Gate.open && !ControllerGate.isReadOnly(clean)) {
            if (gate == Gate.identifying) heldLines.add(clean);
            else refuse(clean);
            return;
        }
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
            // Job lines are reported through progress events rather than echoed to the console,
            // and so are the quiet increments of a held jog.
            if (s.jobIndex() != null || s.quiet()) continue;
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
            if (port == null || jobState != JobState.none || streamer.waitForIdentity || job.isEmpty()) return;
            if (gate == Gate.readOnly) {
                refuse("Start");
                return;
            }
            perform(jogStream.stop(JogStream.StopReason.jobStart, uptime()));
            streamer.load(job);
            // A job started while the controller is still being identified waits for it.
            if (gate == Gate.identifying) {
                streamer.waitForIdentity = true;
                return;
            }
            beginJob();
        });
    }

    private void beginJob() {
        jobState = JobState.running;
        lastState = "";
        emitProgress();
        pump();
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
        heardAny = true;
        lastHeard = uptime();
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
        // An ok for a job line is reported as numbered progress, not as console chatter; nor is
        // the ok of a line that went out quietly.
        boolean jobOk = response instanceof GrblResponse.Ok
                && !streamer.inFlight().isEmpty()
                && (streamer.inFlight().get(0).jobIndex() != null || streamer.inFlight().get(0).quiet());
        if (!jobOk) consoleListeners.emit(ConsoleEntry.received(line));
        if (!(response instanceof GrblResponse.Status)) {
            emit(new Event.Console(line, false));
            LOG.fine(() -> "< " + line);
        }
        // Every line goes to the identifier; what settles an identity is acted on at the end.
        ControllerIdentity found = response instanceof GrblResponse.Status
                ? identifier.hearStatus(line) : identifier.hear(line);

        if (response instanceof GrblResponse.Ok) {
            GrblStreamer.Sent sent = streamer.acknowledge();
            if (sent != null && sent.line().equals("$$")) emit(new Event.Settings(settings.copy()));
            // The ok closes the info exchange that $I opened.
            if (sent != null && sent.line().equalsIgnoreCase("$I")) found = identifier.infoAnswered();
            if (sent != null && sent.jog()) perform(jogStream.acknowledged(null, uptime()));
            // GRBL answers M0 once the machine has reached it and holds there.
            if (sent != null && sent.jobIndex() != null && jobState == JobState.running
                    && Grbl.isProgramPause(sent.line())) {
                jobState = JobState.paused;
                emitProgress();
                emit(new Event.ProgramPause());
            }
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
                    if (sent.jog()) perform(jogStream.rejectedAsLegacy(lines, uptime()));
                    else for (String l : lines) command(l);
                    return;
                }
            }
            String reason = Grbl.errorText(line, identifier.likelyFirmware());
            // Only a job line's error holds the job, and only while it is running; a paused or
            // stopping job keeps its state.
            boolean holds = sent != null && sent.jobIndex() != null && jobState == JobState.running;
            if (sent != null && !holds && jobState == JobState.running) reason += carriesOn;
            if (sent != null) emit(new Event.LineError(sent.line(), code, reason));
            if (sent != null && sent.jog()) perform(jogStream.failed(code, line, uptime()));
            if (holds) {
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
            perform(jogStream.stop(JogStream.StopReason.alarm, uptime()));
            endJob("Alarm: " + Grbl.alarmText(code, identifier.likelyFirmware()));

        } else if (response instanceof GrblResponse.Status st) {
            // Reports arrive in the controller's units; the app works in millimetres.
            GrblStatus raw = st.status();
            // Example: with $13=1, an X of 2 becomes 50.8 mm.
            GrblStatus s = reportUnits() == Units.inches ? raw.scaled(25.4) : raw;
            // Statuses that leave out the work offset reuse the last known one, which is kept
            // here.
            GrblStatus r = s.resolved(offset);
            offset = r.workOffset;
            lastState = r.baseState();
            emit(new Event.Status(r));
            perform(jogStream.status(r.baseState(), r.machinePosition, uptime()));
            // Hold:0 means the feed hold has completed, so the soft reset can follow without
            // losing position.
            if (jobState == JobState.stopping && "Hold:0".equals(r.state)) finishStop();
            // The controller stopped at a tool change and waits for a cycle start.
            if (jobState == JobState.running && "Tool".equals(lastState)) {
                jobState = JobState.paused;
                emitProgress();
                emit(new Event.ToolChange());
            }
            checkFinished();

        } else if (response instanceof GrblResponse.Welcome wl) {
            String banner = wl.banner();
            sawWelcome = true;
            // A banner means the controller restarted and lost whatever was in flight, so nothing
            // will acknowledge those lines, and the rest of the job must not follow them.
            streamer.dropInFlight();
            streamer.clearJob();
            perform(jogStream.stop(JogStream.StopReason.reset, uptime()));
            endJob("The controller reset. Start the job again when ready.");
            emit(new Event.Welcome(banner));
            Grbl.Version v = Grbl.bannerVersion(banner);
            // Banners below 1.1, such as 0.9, switch this session to G-code jogs.
            if (v != null && (v.major() < 1 || v.major() == 1 && v.minor() < 1)) noteLegacy();
            askInfo();
            askForSettings();

        } else if (response instanceof GrblResponse.Setting s) {
            Grbl.SettingValue v = Grbl.settingValue(s.value());
            settings.values.put(s.number(), v.value());
            if (v.hadComment()) noteLegacy(); // the inline comments are only sent by 0.9

        } else if (response instanceof GrblResponse.Message g) {
            String text = g.text();
            // The build options name the controller's receive buffer, which sets the streaming window.
            Integer rxSize = Grbl.rxBufferSize(text);
            if (rxSize != null) setCapacity(rxSize);
            if (text.startsWith("[G54:") || text.startsWith("[G92:")) {
                double k = reportUnits().mmPerUnit();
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
        if (found != null && port != null) identified(found);
    }

    /** The units positions are reported in: $13 once the settings are in, else what was learned, else mm. */
    private Units reportUnits() {
        if (settings.number(13) != null) return settings.reportsInches() ? Units.inches : Units.millimeters;
        return learnedUnits != null ? learnedUnits : Units.millimeters;
    }

    /**
     * The streaming window: forced, or the controller's receive buffer less one (127 when unknown, one line at a
     * time on flavors without it), never more than the link itself can hold.
     */
    private void setCapacity(Integer rxSize) {
        Integer forced = forcedCapacity;
        if (forced != null) {
            streamer.capacity = forced;
            return;
        }
        int c = flavor.hasJogAndOverrides() ? Grbl.streamCapacity(rxSize) : flavor.streamCapacity();
        Integer limit = port != null ? port.receiveBufferLimit() : null;
        if (limit != null) c = Math.min(c, Grbl.streamCapacity(limit));
        streamer.capacity = c;
    }

    /** The controller named itself: lines and a job held until now go out. */
    private void identified(ControllerIdentity found) {
        gate = Gate.open;
        MachineEventLog.note("controller: " + found.name() + " (from its " + found.source().rawValue() + ")");
        emit(new Event.Identified(found));
        List<String> held = heldLines;
        heldLines = new ArrayList<>();
        // Held lines go out in the order they were typed, ahead of a job that was waiting.
        for (String l : held) command(l);
        if (streamer.waitForIdentity) {
            streamer.waitForIdentity = false;
            if (streamer.hasJob()) beginJob();
        }
    }

    /** Nothing the controller said named it: the console turns read-only and what was held is refused. */
    private void concludeUnknown() {
        gate = Gate.readOnly;
        String summary = identifier.heardSummary();
        MachineEventLog.note("controller: not identified; heard " + (summary != null ? summary : "nothing")
                + "; the console is read-only");
        List<String> held = heldLines;
        heldLines = new ArrayList<>();
        String refused = held.isEmpty() ? null : held.get(0);
        for (String l : held) consoleListeners.emit(new ConsoleEntry(ControllerGate.refusedLine(l), ConsoleEntry.Kind.error));
        // A job that was waiting is dropped, and named as the Start it was.
        if (streamer.waitForIdentity && streamer.unloadJob()) refused = "Start";
        emit(new Event.Unidentified(new ControllerNotice(noun, summary, refused)));
    }

    /** A write refused because the controller isn't identified: says what was held back. */
    private void refuse(String what) {
        MachineEventLog.note("controller: “" + what + "” refused: the controller isn't identified");
        consoleListeners.emit(new ConsoleEntry(ControllerGate.refusedLine(what), ConsoleEntry.Kind.error));
        emit(new Event.Unidentified(new ControllerNotice(noun, identifier.heardSummary(), what)));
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

    /** Ask the controller what it is ($I): its version and build options. */
    private void askInfo() {
        command("$I");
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

    private void after(double seconds, Runnable r) {
        try {
            queue.schedule(() -> guarded(r), Math.max(0, Math.round(seconds * 1000)), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // The queue no longer takes work.
        }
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
