package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Vec3;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Speaks Marlin over one serial link.
 *
 * <p>One line goes out at a time, and the next does not leave until the one
 * before has been answered with "ok". Job lines carry line numbers and
 * checksums, so a garbled line is asked for again.
 *
 * <p>The handshake is asked, not assumed: M115 decides whether the board is
 * Marlin, trying each baud rate in turn. If it isn't identified, the console is
 * read-only: only lines the {@link MarlinGate} accepts as read-only are sent.
 */
public final class MarlinConnection implements MachineSession {

    private static final Logger LOG = Logger.getLogger("com.burin.app.marlin");

    /**
     * One daemon thread owns all serial state below; every public method hands its work to it
     * through async, so those fields need no locks.
     */
    private final ScheduledExecutorService queue = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "com.burin.marlin");
        t.setDaemon(true);
        return t;
    });

    private final ConsoleListeners consoleListeners = new ConsoleListeners();

    public volatile Consumer<GrblConnection.Event> onEvent;

    @Override
    public Consumer<GrblConnection.Event> onEvent() { return onEvent; }

    @Override
    public void onEvent(Consumer<GrblConnection.Event> handler) { onEvent = handler; }

    @Override
    public MachineCapabilities capabilities() { return MachineCapabilities.marlin; }

    @Override
    public void noun(String noun) { if (noun != null) async(() -> this.noun = noun); }

    /** Event-level diagnostics for the session log. */
    public void logEvents(Consumer<String> sink) { async(() -> this.eventLog = sink); }

    @Override
    public ConsoleListenerToken addConsoleListener(Consumer<ConsoleEntry> listener) {
        return consoleListeners.add(listener);
    }

    @Override
    public void removeConsoleListener(ConsoleListenerToken token) {
        consoleListeners.remove(token);
    }

    // State below lives on the serial queue.

    private MachineLink link;
    private Supplier<MachineLink> makeLink;
    private List<Integer> bauds = Marlin.standardBauds;
    private int baudIndex = 0;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private ScheduledFuture<?> timer;
    private String noun = "machine";
    private Consumer<String> eventLog = MachineEventLog::note;

    // Identification: Marlin is listened to only once M115 has answered.

    private enum Gate { identifying, open, readOnly }

    private Gate gate = Gate.identifying;
    private boolean connectedOnce = false;
    private boolean askedInfo = false;
    /** Counts opens of the port, so that timers left from an earlier open are ignored. */
    private int attempt = 0;
    private Marlin.Info info;
    private Map<String, Boolean> capabilitiesHeard = new HashMap<>();
    private List<String> heard = new ArrayList<>();
    /** Lines sent before the controller was identified: replayed if it is Marlin, shown as refused if not. */
    private List<String> heldLines = new ArrayList<>();
    /** A start request waiting for the identification. */
    private record PendingJob(List<String> lines, String name) {}
    private PendingJob pendingJob;

    // The channel: one line at a time, each answered before the next goes out.

    private sealed interface Kind {
        /** quiet: sent to the machine but not shown in the console. */
        record Command(boolean quiet) implements Kind {}
        /** a single jog move */
        record Jog() implements Kind {}
        /** M114, the position poll */
        record Poll() implements Kind {}
        /** M115, the identification */
        record Info() implements Kind {}
        /** a job line: the index in the job, and the N number it was sent with (null when not numbered) */
        record Job(int index, Integer number) implements Kind {}
        /** M400, sent after the last job line: when it is answered, the machine has finished */
        record JobEnd() implements Kind {}
        /** M410, the quick stop */
        record QuickStop() implements Kind {}
        Kind loud = new Command(false);
        Kind quiet = new Command(true);
        Kind jog = new Jog();
        Kind poll = new Poll();
        Kind info = new Info();
        Kind jobEnd = new JobEnd();
        Kind quickStop = new QuickStop();
    }

    private record Sent(String text, Kind kind, double at) {}
    private record Line(String text, Kind kind) {}

    private final List<Line> commands = new ArrayList<>();
    private Sent inFlight;
    private double lastHeard = 0;
    private double lastPoll = Double.NEGATIVE_INFINITY;

    // The job, sent with line numbers and checksums; a line too long to carry
    // them goes out plain.

    private List<String> job = new ArrayList<>();
    private int jobCursor = 0;
    private int jobAcknowledged = 0;
    private GrblConnection.JobState jobState = GrblConnection.JobState.none;
    private int nextNumber = 1;
    /** job index per line number it was sent under */
    private final Map<Integer, Integer> numbered = new HashMap<>();
    /** the number Marlin asked for again */
    private Integer resendFrom;
    private final Map<Integer, Integer> resends = new HashMap<>();
    private double jobStartedAt = 0;
    private boolean stopping = false;
    private String stopNote;

    // The machine's status, as far as Marlin talks about it.

    private Vec3 position;
    private boolean alarm = false;

    // Timing knobs.

    public static final int maxResendsPerLine = 5;
    /** Seconds a sent line may wait for its answer. */
    public static final double silenceLimit = 20;
    /** Homing and pauses (M400, G28) answer late by design. */
    public static final double longSilenceLimit = 180;
    public static final double defaultPollInterval = 1.0;
    public static final double defaultBootWait = 2.5;
    public static final double defaultIdentifyWait = 4.0;
    public static final double defaultStopSettle = 1.2;

    private final double pollInterval;
    private final double bootWait;
    private final double startSettle;
    private final double identifyWait;
    private final double silence;
    private final double longSilence;
    private final double stopSettle;

    public MarlinConnection() {
        this(
            defaultPollInterval, defaultBootWait, 0.3,
            defaultIdentifyWait, silenceLimit, longSilenceLimit,
            defaultStopSettle);
    }

    public MarlinConnection(
        double pollInterval, double bootWait, double startSettle,
        double identifyWait, double silenceLimit, double longSilenceLimit,
        double stopSettle) {
        this.pollInterval = pollInterval;
        this.bootWait = bootWait;
        this.startSettle = startSettle;
        this.identifyWait = identifyWait;
        this.silence = silenceLimit;
        this.longSilence = longSilenceLimit;
        this.stopSettle = stopSettle;
    }

    // MARK: dialling

    private static double uptime() { return System.nanoTime() / 1e9; }

    public void connect(String path, Integer baudRate) {
        connect(() -> SerialPort.of(path), Marlin.bauds(baudRate));
    }

    public void connect(Supplier<MachineLink> makeLink, List<Integer> bauds) {
        async(() -> {
            closeLink(null, false);
            this.makeLink = makeLink;
            this.bauds = (bauds == null || bauds.isEmpty())
                ? Marlin.standardBauds : List.copyOf(bauds);
            this.baudIndex = 0;
            this.gate = Gate.identifying;
            this.connectedOnce = false;
            this.info = null;
            this.capabilitiesHeard = new HashMap<>();
            this.heard = new ArrayList<>();
            this.heldLines = new ArrayList<>();
            this.pendingJob = null;
            this.alarm = false;
            this.position = null;
            open();
        });
    }

    public void connect(Supplier<MachineLink> makeLink) {
        connect(makeLink, Marlin.standardBauds);
    }

    @Override
    public void disconnect() {
        async(() -> closeLink(null, true));
    }

    private void open() {
        Supplier<MachineLink> make = makeLink;
        if (make == null) return;
        int baud = bauds.get(baudIndex);
        MachineLink p = make.get();
        try {
            p.open(baud, queue, this::received, reason -> linkClosed(p, reason));
        } catch (RuntimeException error) {
            if (timer != null) timer.cancel(false);
            timer = null;
            endJob(SerialQueue.describe(error));
            emit(new GrblConnection.Event.Disconnected(SerialQueue.describe(error)));
            return;
        }
        link = p;
        rx.reset();
        inFlight = null;
        commands.clear();
        askedInfo = false;
        attempt++;
        lastHeard = uptime();
        eventLog.accept("marlin: port open at " + baud + " baud; waiting for the board to start");

        // A board may reset when the port opens: wait before asking M115.
        if (!connectedOnce) {
            connectedOnce = true;
            emit(new GrblConnection.Event.Connected());
            startTimer();
        }
        // Each open bumps attempt; a timer captured with an older value is stale after a baud
        // change or reconnect and does nothing.
        int a = attempt;
        after(bootWait, () -> {
            // Checks link == p too, so a delayed M115 request never goes to a port that was
            // replaced or closed.
            if (attempt == a && link == p) askInfo();
        });
    }

    /** The link closed by itself while it was still the current one. */
    private void linkClosed(MachineLink p, String reason) {
        if (link != p) return;
        closeLink(reason, true);
    }

    private void closeLink(String reason, boolean notify) {
        closeLink(reason, notify, false);
    }

    /**
     * stoppedAnswering: closed because the machine went silent, not because the
     * link broke; the observer is told which.
     */
    private void closeLink(String reason, boolean notify, boolean stoppedAnswering) {
        if (timer != null) timer.cancel(false);
        timer = null;
        MachineLink p = link;
        if (p == null) return;
        link = null;
        p.close();
        inFlight = null;
        commands.clear();
        stopping = false;
        stopNote = null;
        endJob(reason != null ? reason : "Disconnected.");
        if (notify) emit(new GrblConnection.Event.Disconnected(reason, stoppedAnswering));
    }

    private void startTimer() {
        if (timer != null) timer.cancel(false);
        // The tick runs at the poll interval but never slower than every 250 ms, so the watchdog
        // and pump still act promptly with long poll intervals; at least 1 ms.
        long ms = Math.max(1, Math.round(Math.min(pollInterval, 0.25) * 1000));
        timer = queue.scheduleAtFixedRate(() -> guarded(this::tick), ms, ms, TimeUnit.MILLISECONDS);
    }

    /** Checks the watchdog, then sends whatever is due. */
    private void tick() {
        if (link == null) return;
        if (stoppedAnswering()) return;
        pump();
    }

    // MARK: identification

    private void askInfo() {
        // askedInfo keeps a "start" banner and the boot timer from both sending M115 on the same
        // open.
        if (link == null || gate != Gate.identifying || askedInfo) return;
        askedInfo = true;
        info = null;
        write("M115", Kind.info);
        int a = attempt;
        after(identifyWait, () -> {
            // Only fires if still identifying: an answered M115 has already moved the gate on.
            if (attempt == a && gate == Gate.identifying) noAnswer();
        });
    }

    private void noAnswer() {
        // Tries each baud in order; the port is closed without closeLink so no Disconnected event
        // or job end is emitted between rates.
        if (baudIndex + 1 < bauds.size()) {
            eventLog.accept("marlin: no answer to M115 at "
                + bauds.get(baudIndex) + " baud; trying " + bauds.get(baudIndex + 1));
            baudIndex++;
            MachineLink old = link;
            link = null;
            if (old != null) old.close();
            open();
        } else {
            List<String> rates = new ArrayList<>();
            for (int b : bauds) rates.add(String.valueOf(b));
            concludeUnknown("no answer to M115 at " + String.join(" or ", rates) + " baud");
        }
    }

    private void infoAnswered() {
        Marlin.Info i = info;
        if (i != null && i.isMarlin()) {
            gate = Gate.open;
            ControllerIdentity identity = i.identity();
            eventLog.accept("controller: " + identity.name() + " (from its M115), "
                + bauds.get(baudIndex) + " baud");
            // Shown in the console too, not only in the session log.
            note("Controller: " + identity.name());
            emit(new GrblConnection.Event.Identified(identity));
            List<String> held = heldLines;
            heldLines = new ArrayList<>();
            // Held lines are replayed in the order they were typed, before a job that was waiting,
            // so the job does not start ahead of them.
            for (String line : held) command(line);
            if (pendingJob != null) {
                PendingJob j = pendingJob;
                pendingJob = null;
                startJob(j.lines());
            }
            // Resetting lastPoll makes the first pump after identification ask for the position at
            // once.
            lastPoll = Double.NEGATIVE_INFINITY;
            pump();
        } else {
            concludeUnknown(i != null ? "M115 says “" + i.firmwareName + "”"
                : "M115 didn't name the firmware");
        }
    }

    private String heardSummary() {
        if (heard.isEmpty()) return null;
        List<String> q = new ArrayList<>();
        for (String h : heard) q.add("“" + h + "”");
        return String.join(", ", q);
    }

    private void concludeUnknown(String why) {
        // Runs at most once per connect, and not after the link is gone.
        if (gate != Gate.identifying || link == null) return;
        gate = Gate.readOnly;
        // An unanswered M115 would otherwise hold the channel forever.
        if (inFlight != null && inFlight.kind() instanceof Kind.Info) inFlight = null;
        String summary = heardSummary();
        eventLog.accept("controller: not identified (" + why + "); heard "
            + (summary != null ? summary : "nothing") + "; the console is read-only");
        List<String> held = heldLines;
        heldLines = new ArrayList<>();
        // A waiting start is dropped; held read-only lines are sent, the rest
        // are shown as refused.
        String refused = null;
        // Finds the first line that would be refused, for the notice; a waiting job overrides it
        // as "Start".
        for (String line : held) {
            if (!MarlinGate.isReadOnly(line)) { refused = line; break; }
        }
        if (pendingJob != null) { pendingJob = null; refused = "Start"; }
        for (String line : held) {
            if (MarlinGate.isReadOnly(line)) command(line);
            else consoleListeners.emit(new ConsoleEntry(ControllerGate.refusedLine(line), ConsoleEntry.Kind.error));
        }
        emit(new GrblConnection.Event.Unidentified(new ControllerNotice(
            ControllerFamily.marlin, noun, summary, refused)));
    }

    /** A refused write states what is missing. */
    private void refuse(String what) {
        eventLog.accept("controller: “" + what + "” refused: the controller isn't identified");
        consoleListeners.emit(new ConsoleEntry(ControllerGate.refusedLine(what), ConsoleEntry.Kind.error));
        emit(new GrblConnection.Event.Unidentified(new ControllerNotice(
            ControllerFamily.marlin, noun, heardSummary(), what)));
    }

    /** Whether a motion-causing write may go out right now. */
    private boolean motionAllowed(String what) {
        switch (gate) {
            case identifying:
                emit(new GrblConnection.Event.Problem("Makivo is still finding out which controller this is. Try again in a moment."));
                return false;
            case open:
                return true;
            case readOnly:
            default:
                refuse(what);
                return false;
        }
    }

    // MARK: writing

    @Override
    public void send(String line) {
        async(() -> command(line));
    }

    private void command(String raw) {
        if (link == null || raw == null) return;
        String line = Marlin.clean(raw);
        if (line == null) return;
        // Not identified yet: hold the line until M115 has answered.
        if (gate == Gate.identifying) {
            heldLines.add(line);
            eventLog.accept("controller: “" + line + "” waits until the controller is identified");
            return;
        }
        if (gate == Gate.readOnly && !MarlinGate.isReadOnly(line)) {
            refuse(line);
            return;
        }
        // GRBL's $ commands mean nothing to Marlin.
        if (Marlin.isGrblCommand(line)) {
            String message = "Marlin doesn't use $ commands. It lists its settings with M503; homing is G28 on machines with endstops.";
            consoleListeners.emit(new ConsoleEntry(
                "“" + line + "” wasn't sent: " + message, ConsoleEntry.Kind.error));
            emit(new GrblConnection.Event.Problem(message));
            return;
        }
        // The emergency stop is not queued behind anything.
        if (line.toUpperCase(Locale.ROOT).replace(" ", "").equals("M112")) {
            emergencyStop();
            return;
        }
        commands.add(new Line(line, Kind.loud));
        pump();
    }

    @Override
    public void realtime(Grbl.Realtime r) {
        async(() -> {
            switch (r) {
                case status -> {
                    if (gate == Gate.identifying) return;
                    lastPoll = Double.NEGATIVE_INFINITY;
                    // A read-only console still asks for the position.
                    if (gate == Gate.readOnly && info == null && inFlight == null) {
                        write("M114", Kind.poll);
                        lastPoll = uptime();
                    }
                    pump();
                }
                // Marlin has no realtime bytes: hold pauses the stream, cycle
                // start resumes it, soft reset stops, and overrides aren't
                // supported.
                case feedHold -> pauseNow();
                case cycleStart -> resumeNow();
                case softReset -> stopNow();
                case jogCancel -> {}
                default -> {
                    String why = MachineCapabilities.marlin.reason(MachineFeature.overrides);
                    if (link != null && why != null) {
                        emit(new GrblConnection.Event.Problem(why));
                    }
                }
            }
        });
    }

    @Override
    public void jog(double dx, double dy, double dz, double feed) {
        async(() -> jogNow(dx, dy, dz, feed));
    }

    /** Queues one jog move; while one is still queued, another is dropped. */
    private void jogNow(double dx, double dy, double dz, double feed) {
        if (link == null || jobState != GrblConnection.JobState.none || stopping) return;
        if (!motionAllowed("Jog")) return;
        // One move at a time: a key held on autorepeat costs one log line, not
        // a backlog of moves.
        for (Line c : commands) if (c.kind() instanceof Kind.Jog) {
            eventLog.accept("jog: dropped (the last jog hasn't gone yet)");
            return;
        }
        List<String> lines = Marlin.jogLines(dx, dy, dz, feed);
        if (lines == null) return;
        for (String l : lines) commands.add(new Line(l, Kind.jog));
        pump();
    }

    @Override
    public void jogPress(JogStream.Direction direction, double step, double feed,
                         JogStream.Limits limits) {
        // Each press is one jog move of the given step; the feed is capped by
        // the limits.
        async(() -> {
            double f = feed;
            // Each limit caps the feed only when its axis moves, so a diagonal XYZ press takes the
            // lower of the two.
            if (direction.z() != 0 && limits != null && limits.zFeed() != null) {
                f = Math.min(f, limits.zFeed());
            }
            if ((direction.x() != 0 || direction.y() != 0)
                && limits != null && limits.xyFeed() != null) {
                f = Math.min(f, limits.xyFeed());
            }
            jogNow(direction.x() * step, direction.y() * step, direction.z() * step, f);
        });
    }

    @Override
    public void jogRelease(JogStream.Direction direction, JogStream.StopReason reason) {
        // Nothing to do: each jog move is its own burst.
    }

    @Override
    public void setWorkPosition(Double x, Double y, Double z) {
        async(() -> {
            String line = Marlin.workPositionLine(x, y, z);
            if (link == null || line == null) return;
            if (!motionAllowed(line)) return;
            commands.add(new Line(line, Kind.loud));
            pump();
        });
    }

    /** Homing isn't offered for Marlin: reports why. */
    @Override
    public void home() {
        async(() -> {
            String why = MachineCapabilities.marlin.reason(MachineFeature.home);
            if (link != null && why != null) {
                emit(new GrblConnection.Event.Problem(why));
            }
        });
    }

    /** M999 clears Marlin's stopped state. */
    @Override
    public void unlock() {
        async(() -> {
            if (link == null || !motionAllowed("M999")) return;
            alarm = false;
            commands.add(new Line("M999", Kind.loud));
            pump();
        });
    }

    // MARK: the job

    @Override
    public void start(List<String> lines, String name) {
        // The list is copied on the caller's thread, so later changes by the caller do not reach
        // the queued job.
        List<String> copy = lines != null ? List.copyOf(lines) : List.of();
        async(() -> {
            if (link == null || jobState != GrblConnection.JobState.none || stopping || copy.isEmpty())
                return;
            switch (gate) {
                case identifying -> {
                    pendingJob = new PendingJob(copy, name);
                    eventLog.accept("stream: waiting for the controller to be identified before the job's first line");
                }
                case readOnly -> refuse("Start");
                default -> startJob(copy);
            }
        });
    }

    private void startJob(List<String> raw) {
        List<String> lines = new ArrayList<>();
        for (String line : raw) {
            String c = Marlin.clean(line);
            if (c != null) lines.add(c);
        }
        if (lines.isEmpty()) return;
        String why = Marlin.jobProblem(lines);
        if (why != null) {
            eventLog.accept("stream: not started: " + why);
            emit(new GrblConnection.Event.Problem(why));
            return;
        }

        job = lines;
        jobCursor = 0;
        jobAcknowledged = 0;
        // Starts at 1 to follow the M110 N0 that resets Marlin's counter.
        nextNumber = 1;
        numbered.clear();
        resendFrom = null;
        resends.clear();
        jobState = GrblConnection.JobState.running;
        jobStartedAt = uptime();

        // Reset Marlin's line counter, then absolute mode, before the first job line.
        commands.add(0, new Line("G90", Kind.quiet));
        commands.add(0, new Line("M110 N0", Kind.quiet));

        eventLog.accept("stream: start " + lines.size()
            + " lines; one line at a time with line numbers and checksums (Marlin)");
        emitProgress();
        emitStatus();
        pump();
    }

    @Override
    public void pause() {
        async(this::pauseNow);
    }

    /** Stops sending job lines; Marlin finishes its planned moves. Resume continues. */
    private void pauseNow() {
        if (jobState != GrblConnection.JobState.running) return;
        jobState = GrblConnection.JobState.paused;
        eventLog.accept("stream: paused at line " + jobAcknowledged + "/" + job.size()
            + " (no more lines sent; Marlin finishes its planned moves)");
        emitProgress();
        emitStatus();
    }

    @Override
    public void resume() {
        async(this::resumeNow);
    }

    private void resumeNow() {
        if (jobState != GrblConnection.JobState.paused && jobState != GrblConnection.JobState.heldOnError)
            return;
        jobState = GrblConnection.JobState.running;
        emitProgress();
        emitStatus();
        pump();
    }

    @Override
    public void stop() {
        async(this::stopNow);
    }

    /**
     * M410 stops the steppers at once, and the planned moves go with them; the
     * unsent rest of the job is dropped.
     */
    private void stopNow() {
        if (link == null || stopping || gate != Gate.open) return;
        stopping = true;
        boolean hadJob = jobState != GrblConnection.JobState.none;
        if (hadJob) {
            jobState = GrblConnection.JobState.stopping;
            int from = Math.min(jobCursor, job.size());
            // Lines already sent stay, so job.size() now means "sent so far"; acknowledgements and
            // the resend lookup still fall inside it.
            job = new ArrayList<>(job.subList(0, from));
            emitProgress();
        }
        // Queued jogs and user commands must not run after the stop.
        commands.removeIf(c -> c.kind() instanceof Kind.Jog || c.kind().equals(Kind.loud));
        // M410 goes first.
        commands.add(0, new Line("M410", Kind.quickStop));
        stopNote = hadJob
            ? "Stopped. Marlin stops the motors at once (M410), so the machine may have lost its position: check the zero before the next run."
            : null;
        eventLog.accept("stream: stop: M410, then M5 and M107");
        pump();
    }

    /** After M410 is answered, waits for the machine to settle, then switches the tool
     *  and fan off, restores absolute mode and ends the job. */
    private void quickStopped() {
        // The tool and fan are switched off only after stopSettle seconds, so M5, M107 and G90 are
        // not sent while the steppers are still stopping.
        after(stopSettle, () -> {
            if (link == null) return;
            commands.add(new Line("M5", Kind.quiet));
            commands.add(new Line("M107", Kind.quiet));
            commands.add(new Line("G90", Kind.quiet));
            stopping = false;
            String note = stopNote;
            stopNote = null;
            endJob(note != null ? note : "Stopped.");
            lastPoll = Double.NEGATIVE_INFINITY;
            emitStatus();
            pump();
        });
    }

    /**
     * M112 is written straight to the link, ahead of anything queued. It halts
     * the firmware until the board is reset, so the session gives up the port.
     */
    private void emergencyStop() {
        MachineLink l = link;
        if (l == null) return;
        // Written past the queue and inFlight on purpose: M112 must not wait for an outstanding
        // ok, which a halted firmware may never send.
        try { l.write("M112\n".getBytes(StandardCharsets.US_ASCII)); } catch (RuntimeException ignored) {}
        consoleListeners.emit(new ConsoleEntry("M112", ConsoleEntry.Kind.sent));
        eventLog.accept("stream: M112 (emergency stop) sent; disconnecting");
        alarm = true;
        emitStatus();
        closeLink("Marlin stopped everything (M112) and needs a reset: press the board's reset button or switch it off and on, then connect again.", true);
    }

    private void endJob(String reason) {
        if (jobState == GrblConnection.JobState.none) return;
        eventLog.accept("stream: ended (" + reason + "); line " + jobAcknowledged + "/" + job.size());
        jobState = GrblConnection.JobState.none;
        job = new ArrayList<>();
        emit(new GrblConnection.Event.JobEnded(reason));
        emit(new GrblConnection.Event.Job(GrblConnection.JobState.none, 0, 0));
    }

    private void emitProgress() {
        emit(new GrblConnection.Event.Job(jobState, jobAcknowledged, job.size()));
    }

    // MARK: the channel

    /** Sends the next line when nothing is waiting for an answer: queued commands first, then a due poll, then the next job line. */
    private void pump() {
        // Nothing but M115 goes out while identifying; commands and job lines are held elsewhere
        // until the gate opens.
        if (link == null || inFlight != null || gate == Gate.identifying) return;
        if (!commands.isEmpty()) {
            Line c = commands.remove(0);
            write(c.text(), c.kind());
            return;
        }
        // Poll the position when it is due, half as often while a job is active.
        double interval = jobState == GrblConnection.JobState.none
            ? pollInterval : pollInterval * 2;
        // In read-only mode polls run only once an M115 answer was parsed (info set), so an
        // unknown board that printed something still gets M114.
        if (uptime() - lastPoll >= interval && !stopping && (gate == Gate.open || info != null)) {
            lastPoll = uptime();
            write("M114", Kind.poll);
            return;
        }
        if (jobState == GrblConnection.JobState.running && jobCursor < job.size()) {
            int i = jobCursor;
            String line = job.get(i);
            String candidate = Marlin.numbered(nextNumber, line);
            jobCursor++;
            // A line too long to carry a number and checksum goes out plain.
            if (candidate.getBytes(StandardCharsets.UTF_8).length <= Marlin.lineLimit) {
                numbered.put(nextNumber, i);
                int n = nextNumber;
                nextNumber++;
                write(candidate, new Kind.Job(i, n));
            } else {
                write(line, new Kind.Job(i, null));
            }
        }
    }

    /** Writes one line and marks it as waiting for its answer. */
    private void write(String text, Kind kind) {
        MachineLink l = link;
        if (l == null) return;
        try {
            l.write((text + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException error) {
            closeLink(SerialQueue.describe(error), true);
            return;
        }
        inFlight = new Sent(text, kind, uptime());
        LOG.fine(() -> "> " + text);
        if (kind instanceof Kind.Command c && !c.quiet()) {
            consoleListeners.emit(new ConsoleEntry(text, ConsoleEntry.Kind.sent));
        } else if (kind instanceof Kind.Jog) {
            consoleListeners.emit(new ConsoleEntry(text, ConsoleEntry.Kind.sent));
        } else if (kind instanceof Kind.Poll) {
            // Polls are shown quietly.
            consoleListeners.emit(new ConsoleEntry(text, ConsoleEntry.Kind.sent, true));
        }
    }

    // MARK: reading

    private void received(byte[] data) {
        lastHeard = uptime();
        rx.write(data, 0, data.length);
        // Lines end with \n or \r; a line with non-ASCII bytes is skipped, and
        // an unfinished line stays buffered.
        byte[] buf = rx.toByteArray();
        int start = 0;
        for (int i = 0; i < buf.length; i++) {
            // Both \r and \n end a line, so "\r\n" yields an empty line that is skipped below.
            if (buf[i] == '\n' || buf[i] == '\r') {
                String line = ascii(buf, start, i);
                start = i + 1;
                if (line == null) continue;
                line = Marlin.trimSpaces(line);
                if (line.isEmpty()) continue;
                handle(line);
                // A reply may close the link (halt, M112); the rest of the buffer is then dropped.
                if (link == null) return;
            }
        }
        // Only bytes after the last line end are kept, as the start of the next line.
        rx.reset();
        rx.write(buf, start, buf.length - start);
    }

    private static String ascii(byte[] b, int from, int to) {
        // Any byte with the high bit set makes the whole line null, so line noise after a baud
        // change is not parsed.
        for (int i = from; i < to; i++) if (b[i] < 0) return null;
        return new String(b, from, to - from, StandardCharsets.US_ASCII);
    }

    private void handle(String line) {
        Marlin.Reply reply = Marlin.parse(line);
        LOG.fine(() -> "< " + line);
        logReceived(line, reply);

        // While identifying, keep the first few lines heard for the report.
        if (gate == Gate.identifying && heard.size() < 3 && !line.equals("ok")) {
            String shortLine = line.length() > 80 ? line.substring(0, 80) + "…" : line;
            if (!heard.contains(shortLine)) heard.add(shortLine);
        }

        if (reply instanceof Marlin.Reply.Ok) {
            acknowledged();
        } else if (reply instanceof Marlin.Reply.Resend r) {
            resendFrom = r.line();
        } else if (reply instanceof Marlin.Reply.Error e) {
            String lower = e.text().toLowerCase(Locale.ROOT);
            // "halted" or "kill" means the firmware will not take commands until reset, so the
            // session closes; "stopped" only ends the job and can be cleared with M999.
            if (lower.contains("halted") || lower.contains("kill")) {
                // A halted firmware needs a reset.
                alarm = true;
                emitStatus();
                closeLink(MarlinText.halted(Marlin.trimSpaces(e.text())), true);
            } else if (lower.contains("stopped")) {
                alarm = true;
                emit(new GrblConnection.Event.Alarm(0));
                endJob("Marlin stopped: " + e.text());
                emitStatus();
            }
            // Other errors don't end the job.
        } else if (reply instanceof Marlin.Reply.UnknownCommand u) {
            // A job line the firmware doesn't know is skipped; it is logged.
            if (jobState != GrblConnection.JobState.none) {
                eventLog.accept("stream: Marlin skipped “" + u.what() + "” (unknown command)");
            }
        } else if (reply instanceof Marlin.Reply.Position p) {
            position = p.position();
            emitStatus();
        } else if (reply instanceof Marlin.Reply.Firmware f) {
            info = Marlin.Info.of(f.line());
        } else if (reply instanceof Marlin.Reply.Capability c) {
            capabilitiesHeard.put(c.name(), c.on());
            if (info != null) info.capabilities.put(c.name(), c.on());
        } else if (reply instanceof Marlin.Reply.Start) {
            booted();
        }
    }

    /** Poll traffic is shown quietly; the oks of job, quiet, stop and identification lines aren't shown. */
    private void logReceived(String line, Marlin.Reply reply) {
        // Read before acknowledged() clears inFlight, so the ok is matched to the line it answers.
        Kind k = inFlight == null ? null : inFlight.kind();
        boolean poll = (reply instanceof Marlin.Reply.Ok && k instanceof Kind.Poll)
            || reply instanceof Marlin.Reply.Position || reply instanceof Marlin.Reply.Busy;
        if (!poll && reply instanceof Marlin.Reply.Ok) {
            if (k instanceof Kind.Job || k instanceof Kind.JobEnd
                || Kind.quiet.equals(k) || k instanceof Kind.QuickStop
                || k instanceof Kind.Info) return;
        }
        if (reply instanceof Marlin.Reply.Error) {
            consoleListeners.emit(new ConsoleEntry(line, ConsoleEntry.Kind.error));
        } else {
            consoleListeners.emit(new ConsoleEntry(line, ConsoleEntry.Kind.received, poll));
        }
    }

    /**
     * The board restarted. While identifying, M115 is asked shortly after;
     * otherwise whatever was in flight or queued is lost and the job ends.
     */
    private void booted() {
        if (gate == Gate.identifying) {
            int a = attempt;
            // startSettle gives the board a moment after its banner before M115 is sent.
            after(startSettle, () -> { if (attempt != a) return; askInfo(); });
            return;
        }
        // After a reset Marlin has forgotten everything sent, so no ok will come for the line in
        // flight.
        inFlight = null;
        commands.clear();
        stopping = false;
        alarm = false;
        if (jobState != GrblConnection.JobState.none) {
            endJob("The controller reset. Start the job again when ready.");
        }
        emit(new GrblConnection.Event.Welcome("start"));
    }

    // MARK: the acknowledgement

    private void acknowledged() {
        Sent sent = inFlight;
        if (sent == null) return;
        inFlight = null;

        // A resend request wins over the ok: the job goes back to the asked line.
        if (resendFrom != null) {
            int n = resendFrom;
            resendFrom = null;
            // When the number is not one of ours (a command, or a job already ended), the ok is
            // handled as a normal acknowledgement below.
            if (resend(n)) {
                pump();
                return;
            }
        }

        Kind k = sent.kind();
        if (k instanceof Kind.Info) {
            infoAnswered();
        } else if (k instanceof Kind.Job jk) {
            // max keeps progress from going backwards when a resent line's ok arrives after a
            // later line was already counted.
            jobAcknowledged = Math.max(jobAcknowledged, jk.index() + 1);
            // Also while paused: the last in-flight line may be answered after a pause, and the
            // job must still end with M400 once resumed.
            if (jobAcknowledged >= job.size()
                && (jobState == GrblConnection.JobState.running
                    || jobState == GrblConnection.JobState.paused)) {
                // The ok only means Marlin has planned the line; M400 answers
                // once the moves are done.
                commands.add(0, new Line("M400", Kind.jobEnd));
            }
            if (jobState == GrblConnection.JobState.running) emitProgress();
        } else if (k instanceof Kind.JobEnd) {
            if (jobState != GrblConnection.JobState.none && !stopping) {
                eventLog.accept(String.format(Locale.ROOT,
                    "stream: finished %d lines in %.0f s", job.size(), uptime() - jobStartedAt));
                jobState = GrblConnection.JobState.none;
                job = new ArrayList<>();
                emit(new GrblConnection.Event.JobFinished());
                emit(new GrblConnection.Event.Job(GrblConnection.JobState.none, 0, 0));
                // Poll the position again right away.
                lastPoll = Double.NEGATIVE_INFINITY;
                emitStatus();
            }
        } else if (k instanceof Kind.QuickStop) {
            quickStopped();
        } else if (k instanceof Kind.Jog) {
            emitStatus();
        }

        pump();
    }

    /** @return whether the asked number belongs to a job line that is still active. */
    private boolean resend(int n) {
        Integer index = numbered.get(n);
        if (index == null || jobState == GrblConnection.JobState.none) return false;
        int count = resends.merge(index, 1, Integer::sum);
        eventLog.accept("stream: Marlin asked for line N" + n + " again (job line "
            + (index + 1) + "), resend " + count);
        // Back to the asked line: everything from it on is sent again.
        jobCursor = index;
        nextNumber = n;
        // Numbers from n upward are forgotten because they will be handed out again as the lines
        // go out a second time.
        numbered.keySet().removeIf(key -> key >= n);
        // count is per job line, so with maxResendsPerLine 5 the sixth request for the same line
        // holds the job; requests spread over many lines never hold it.
        if (count > maxResendsPerLine && jobState == GrblConnection.JobState.running) {
            // A line that keeps being asked for again points at the link: hold the job.
            jobState = GrblConnection.JobState.heldOnError;
            emit(new GrblConnection.Event.LineError(job.get(index), 0,
                "The USB link keeps garbling lines (Marlin asked for the same line again and again), so the job is paused. Check the cable, then press Resume."));
            emitProgress();
            emitStatus();
        }
        return true;
    }

    // MARK: reporting

    private String state() {
        if (alarm) return "Alarm";
        switch (jobState) {
            case running, stopping -> { return "Run"; }
            case paused, heldOnError -> { return "Hold:0"; }
            default -> {}
        }
        // stopping outlives the job state: between M410 and the end of the settle the job may
        // already be none.
        if (stopping) return "Run";
        if (inFlight != null && inFlight.kind() instanceof Kind.Jog) return "Jog";
        for (Line c : commands) if (c.kind() instanceof Kind.Jog) return "Jog";
        return "Idle";
    }

    private void emitStatus() {
        // While identifying, status is only reported once a position is known.
        if (gate == Gate.identifying && position == null) return;
        emit(new GrblConnection.Event.Status(new GrblStatus(
            state(), null, position, null, null, null)));
    }

    /** @return whether the connection gave up on the machine. */
    private boolean stoppedAnswering() {
        Sent sent = inFlight;
        if (sent == null || gate == Gate.identifying) return false;
        String upper = sent.text().toUpperCase(Locale.ROOT);
        boolean slow = sent.kind() instanceof Kind.JobEnd;
        // G28, M400, G4, M0 and M1 may legitimately take minutes, so they get longSilence; the
        // word is matched at the start or after a space, so "G281" also counts as slow.
        for (String w : new String[] { "G28", "M400", "G4", "M0", "M1" }) {
            if (upper.startsWith(w) || upper.contains(" " + w)) slow = true;
        }
        // The clock restarts on anything heard, not only on the answer: a board that keeps talking
        // (busy lines, echoes) is not cut off while it works on a slow command.
        double limit = slow ? longSilence : silence;
        double quiet = uptime() - Math.max(lastHeard, sent.at());
        if (quiet <= limit) return false;

        boolean hadJob = jobState != GrblConnection.JobState.none;
        eventLog.accept(String.format(Locale.ROOT,
            "watchdog: no reply for %.1f s (limit %.0f s) to “%s”: stopping and disconnecting",
            quiet, limit, sent.text()));
        endJob("The controller stopped answering.");
        closeLink(MarlinText.stoppedAnswering(noun, hadJob), true, true);
        return true;
    }

    private void note(String text) {
        LOG.info(text);
        consoleListeners.emit(new ConsoleEntry(text, ConsoleEntry.Kind.received));
    }

    private void emit(GrblConnection.Event e) {
        Consumer<GrblConnection.Event> h = onEvent;
        if (h != null) h.accept(e);
    }

    private void after(double seconds, Runnable r) {
        try {
            queue.schedule(() -> guarded(r),
                Math.max(0, Math.round(seconds * 1000)), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
            // The queue no longer accepts work.
        }
    }

    private void async(Runnable r) {
        try {
            queue.execute(() -> guarded(r));
        } catch (RejectedExecutionException ignored) {
            // The queue no longer accepts work.
        }
    }

    /**
     * Keeps an exception in one task from ending the single queue thread, which would stall every
     * later task.
     */
    private static void guarded(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException error) {
            LOG.log(Level.WARNING, "marlin queue", error);
        }
    }
}
