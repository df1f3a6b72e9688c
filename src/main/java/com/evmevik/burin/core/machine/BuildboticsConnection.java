package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A {@link MachineSession} for a Buildbotics controller on the network: HTTP for
 * its config, the login, uploads and the home, clear, position, start, stop and
 * pause endpoints, and a WebSocket ({@link BuildboticsSocket}) for status
 * updates and single lines.
 *
 * <p>It obeys {@link ControllerGate}: until the controller's config identifies
 * it, commands are held; after a foreign answer or a missing login, every
 * command is refused and nothing is sent to it.
 *
 * <p>Everything runs one step at a time on a serial queue; the socket's inbox
 * and every HTTP answer hop onto it.
 */
public final class BuildboticsConnection implements MachineSession {
    private static final Logger LOG = Logger.getLogger("com.burin.app.buildbotics");
    /** Every event this session raises. */
    public volatile Consumer<GrblConnection.Event> onEvent;
    private final ConsoleListeners consoleListeners = new ConsoleListeners();

    /**
     * One serial queue: every call, the socket's inbox and every HTTP answer
     * runs here, one at a time.
     */
    private final ScheduledExecutorService queue = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "com.burin.buildbotics");
        t.setDaemon(true);
        return t;
    });

    private BuildboticsEndpoint endpoint;
    private BuildboticsSocket socket;
    private ScheduledFuture<?> pingTimer;

    /**
     * Bumped on every close and connect, so an answer that lands after
     * {@link #close} is ignored.
     */
    private int generation = 0;
    private boolean connected = false;

    /**
     * The word used for the thing on the far end in messages raised from here.
     */
    private String noun = "machine";
    /** Controller traffic and decisions, kept for a bug report. */
    private Consumer<String> eventLog = MachineEventLog::note;

    // Login — sent only to the controller.

    private String user = "";
    private String password = "";
    /**
     * Empty until a login succeeds.
     */
    private List<String[]> authHeaders = new ArrayList<>();

    // Identification

    private Gate gate = Gate.identifying;
    private ControllerIdentity identity;
    private BuildboticsAPI api = BuildboticsAPI.onefinity;
    private String heard;
    private List<String> heldLines = new ArrayList<>();
    private List<String> pendingJob;

    // Mirror

    /**
     * The controller's status document, grown from the updates in.
     */
    private ObjectNode state = CatalogJson.object();
    private GrblStatus lastStatus;
    /**
     * Controller messages we've already shown.
     */
    private Set<String> shownMessages = new HashSet<>();
    /**
     * Time of the last sign of life, for the lost-connection watch.
     */
    private double lastPong;

    // "Upload this card, then start it" — handled as one step for the user.

    private GrblConnection.JobState jobState = GrblConnection.JobState.none;
    private int jobTotal = 0;
    private int jobAcknowledged = 0;
    private String jobFile;
    private boolean sawRunning = false;
    private boolean stopRequested = false;
    private boolean pauseRequested = false;
    private double jobStartedAt = 0;

    private enum Gate {
        identifying, open, readOnly
    }

    /**
     * How long to wait for a single HTTP answer.
     */
    private final double requestTimeout;
    /**
     * How long to wait for a file upload.
     */
    private final double uploadTimeout;
    /**
     * How often to ping.
     */
    private final double pingInterval;
    /**
     * Go this long without any word, and the connection is lost.
     */
    private final double silenceLimit;
    /**
     * How long a stop may take before the job is ended anyway.
     */
    private final double stopWait;

    public static final double defaultRequestTimeout = 5.0;
    public static final double defaultUploadTimeout = 120.0;
    public static final double defaultPingInterval = 2.0;
    public static final double defaultSilenceLimit = 10.0;
    public static final double defaultStopWait = 5.0;

    public BuildboticsConnection() {
        this(defaultRequestTimeout, defaultUploadTimeout, defaultPingInterval, defaultSilenceLimit, defaultStopWait);
    }

    /**
     * A connection with every wait as a parameter, in seconds.
     *
     * @param requestTimeout how long one HTTP answer may take
     * @param uploadTimeout  how long a file upload may take, kept separately
     * @param pingInterval   seconds between pings
     * @param silenceLimit   how long without a word before the connection is
     *                       called lost
     * @param stopWait       how long a stop may take before the job is ended
     *                       anyway
     */
    public BuildboticsConnection(double requestTimeout, double uploadTimeout, double pingInterval, double silenceLimit, double stopWait) {
        this.requestTimeout = requestTimeout;
        this.uploadTimeout = uploadTimeout;
        this.pingInterval = pingInterval;
        this.silenceLimit = silenceLimit;
        this.stopWait = stopWait;
    }

    @Override
    public Consumer<GrblConnection.Event> onEvent() {
        return onEvent;
    }

    @Override
    public void onEvent(Consumer<GrblConnection.Event> handler) {
        onEvent = handler;
    }

    @Override
    public MachineCapabilities capabilities() {
        return MachineCapabilities.buildbotics;
    }

    @Override
    public void noun(String noun) {
        if (noun == null) return;
        async(() -> this.noun = noun);
    }

    /**
     * A sink for everything said to and from the controller, for a bug report.
     */
    public void logEvents(Consumer<String> sink) {
        async(() -> this.eventLog = sink);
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
     * Monotonic seconds; compared only against itself.
     */
    private static double uptime() {
        // nanoTime has no fixed origin, so only differences between these values mean anything.
        return System.nanoTime() / 1_000_000_000.0;
    }

    /**
     * Connects to the controller at {@code address} and identifies it. A blank
     * user name skips the login. Everything is held until the controller has
     * identified itself; after that it is sent, or refused.
     */
    public void connect(String address, String user, String password) {
        async(() -> {
            close(null, false, null);
            // close has just bumped generation too; g captures the value after this second bump,
            // and every request and socket callback of this connection compares against it.
            generation++;
            int g = generation;
            BuildboticsEndpoint ep = BuildboticsEndpoint.parse(address);
            if (ep == null) {
                emit(new GrblConnection.Event.Disconnected("That isn't an address. Use the controller's name (onefinity.local) or its IP address, as its screen shows it."));
                return;
            }
            endpoint = ep;
            // Spaces are trimmed from the user name but not from the password.
            this.user = Marlin.trimSpaces(user == null ? "" : user);
            this.password = password == null ? "" : password;
            authHeaders = new ArrayList<>();
            gate = Gate.identifying;
            identity = null;
            heard = null;
            heldLines = new ArrayList<>();
            pendingJob = null;
            state = CatalogJson.object();
            lastStatus = null;
            shownMessages = new HashSet<>();
            eventLog.accept("buildbotics: connecting to " + ep.display() + (ep.tls() ? " (HTTPS)" : ""));
            loadConfig(g, false);
        });
    }

    /**
     * Connects without a login.
     */
    public void connect(String address) {
        connect(address, "", "");
    }

    @Override
    public void disconnect() {
        async(() -> close(null, true, null));
    }

    /**
     * Tears the connection down. {@code notify} raises the Disconnected event;
     * {@code reason} is why a drop happened.
     */
    private void close(String reason, boolean notify, String jobReason) {
        // connected is read before it is cleared, so Disconnected is raised only when a connection
        // actually existed.
        boolean was = connected;
        generation++;
        if (pingTimer != null) pingTimer.cancel(false);
        pingTimer = null;
        if (socket != null) socket.cancel();
        socket = null;
        connected = false;
        // The job's own reason takes priority over the drop reason, then a plain default.
        endJob(jobReason != null ? jobReason : (reason != null ? reason : "Disconnected."));
        if (notify && was) emit(new GrblConnection.Event.Disconnected(reason));
    }

    // HTTP — every answer lands back on the queue

    private void http(String method, String path, int g, String contentType, byte[] body, Double timeout, Consumer<BuildboticsHTTP.Outcome> done) {
        BuildboticsEndpoint ep = endpoint;
        if (ep == null) return;
        double started = uptime();
        // The auth headers are copied at send time, so a login that replaces them later doesn't
        // change a request already made. The answer always hops back onto the queue before
        // anything reads state.
        BuildboticsHTTP.request(ep, method, path, List.copyOf(authHeaders), contentType, body, timeout != null ? timeout : requestTimeout, result -> async(() -> {
            // close and connect both bump generation, so an answer to a request from an earlier
            // connection is dropped here rather than acting on the new one.
            if (generation != g) return;
            if (result.reply() != null)
                eventLog.accept(String.format(Locale.ROOT, "buildbotics: %s %s → HTTP %d in %.2f s", method, path, result.reply().status(), uptime() - started));
            else
                eventLog.accept("buildbotics: " + method + " " + path + " failed: " + result.failure().reason());
            done.accept(result);
        }));
    }

    private void http(String method, String path, int g, Consumer<BuildboticsHTTP.Outcome> done) {
        http(method, path, g, null, null, null, done);
    }

    /**
     * Reads the controller's configuration, which says what firmware is on the
     * far end. {@code afterLogin} is false on the first asking: a 401 or 403
     * then gets a login tried when a user name is set; after {@link #login}, it
     * means the controller didn't take the login, and says so rather than loop.
     */
    private void loadConfig(int g, boolean afterLogin) {
        http("GET", "/api/config/load", g, result -> {
            if (result.failure() != null) {
                BuildboticsEndpoint ep = endpoint;
                if (ep == null) return;
                // Before any answer the failure means unreachable; once connected, a failed config
                // read ends identification as unknown.
                if (connected)
                    concludeUnknown("its config didn't come (" + result.failure().reason() + ")");
                else
                    emit(new GrblConnection.Event.Disconnected(BuildboticsText.unreachable(ep.display(), result.failure().reason())));
                return;
            }
            BuildboticsHTTP.Reply r = result.reply();
            // Any HTTP answer, even 401 or 403, means the controller is reachable, so Connected is
            // raised before the login and identity checks.
            if (!connected) {
                connected = true;
                emit(new GrblConnection.Event.Connected());
            }
            if (r.status() == 401 || r.status() == 403) {
                // Only the first 401 or 403 tries a login, and only with a user name set. After a
                // login it reports the refusal, so it can't loop.
                if (!afterLogin && !user.isEmpty()) login(g);
                else needsLogin(afterLogin);
                return;
            }
            if (r.ok()) {
                ControllerIdentity found = Buildbotics.identify(r.body());
                if (found != null) {
                    identified(found, g);
                    return;
                }
            }
            String snippet = Marlin.trimSpaces(r.text().replace("\n", " "));
            String heard;
            if (r.ok())
                heard = snippet.isEmpty() ? "an empty page" : "“" + BuildboticsText.prefix(snippet, 80) + "”";
            else heard = "HTTP " + r.status();
            this.heard = heard;
            concludeUnknown("its config isn't a Buildbotics one");
        });
    }

    /**
     * Logs in and reads the configuration again.
     */
    private void login(int g) {
        http("PUT", "/api/auth/login", g, "application/json", Buildbotics.loginBody(user, password), null, result -> {
            BuildboticsHTTP.Reply r = result.reply();
            if (r != null && r.ok()) {
                List<String[]> headers = new ArrayList<>();
                JsonNode json = Buildbotics.object(r.body());
                if (json != null) {
                    String sid = null;
                    // The first textual field among sid, session and token becomes the bearer
                    // token.
                    for (String k : new String[]{"sid", "session", "token"}) {
                        JsonNode v = json.get(k);
                        if (v != null && v.isTextual()) {
                            sid = v.asText();
                            break;
                        }
                    }
                    if (sid != null) headers.add(new String[]{"Authorization", "Bearer " + sid});
                }
                String cookie = r.headers().get("set-cookie");
                if (cookie != null) {
                    List<String> pairs = Grbl.split(cookie, ';');
                    // Only the first name=value pair of the cookie is sent back; its attributes
                    // are dropped.
                    if (!pairs.isEmpty()) headers.add(new String[]{"Cookie", pairs.get(0)});
                }
                // The headers are replaced even when empty, so a login answer without a token or
                // cookie leaves the requests without auth.
                authHeaders = headers;
                eventLog.accept("buildbotics: logged in as " + user);
                loadConfig(g, true);
                return;
            }
            needsLogin(true);
        });
    }

    /**
     * The controller asked for a login it wasn't given, or refused the one it
     * got: the gate turns read-only, held lines and a held job are dropped, and
     * nothing is sent to it.
     */
    private void needsLogin(boolean refused) {
        // This only acts while still identifying, so the gate turns read-only and the notice is
        // raised once.
        if (gate != Gate.identifying) return;
        gate = Gate.readOnly;
        String text = refused ? "The controller didn't accept the user name and password. Check them in Edit…, then connect again." : "This controller asks for a login. Add its user name and password in Edit…, then connect again.";
        eventLog.accept("controller: " + (refused ? "the login was refused" : "it asks for a login") + "; nothing is sent to it");
        // The notice offers Start only when a job was held; the job is then dropped, not kept for
        // a reconnect.
        ControllerNotice notice = new ControllerNotice(ControllerFamily.buildbotics, noun, null, pendingJob != null ? "Start" : null).withMessage(text);
        pendingJob = null;
        heldLines = new ArrayList<>();
        emit(new GrblConnection.Event.Unidentified(notice));
    }

    private void identified(ControllerIdentity found, int g) {
        gate = Gate.open;
        identity = found;
        api = Buildbotics.api(found.firmware());
        eventLog.accept("controller: " + found.name() + " (from its config); API: " + (api == BuildboticsAPI.upstream ? "Buildbotics v2" : "Onefinity"));
        note("Controller: " + found.name());
        emit(new GrblConnection.Event.Identified(found));
        // The socket is opened before the held lines are replayed, so mdi finds a socket to send
        // them on.
        openSocket(g);
        List<String> held = heldLines;
        heldLines = new ArrayList<>();
        // Held lines go through command again, now with the gate open, in the order they were
        // given.
        for (String l : held) command(l);
        if (pendingJob != null) {
            List<String> j = pendingJob;
            pendingJob = null;
            startJob(j);
        }
    }

    /**
     * The configuration said nothing recognisable: the gate turns read-only,
     * held lines are refused by name, and the notice carries what was heard.
     */
    private void concludeUnknown(String why) {
        // As with needsLogin, this runs once per connection, and only after something answered.
        if (gate != Gate.identifying || !connected) return;
        gate = Gate.readOnly;
        eventLog.accept("controller: not identified (" + why + "); heard " + (heard != null ? heard : "nothing") + "; nothing is sent to it");
        // The notice names the first held line, but a held job takes priority and is named as
        // Start.
        String refused = heldLines.isEmpty() ? null : heldLines.get(0);
        if (pendingJob != null) refused = "Start";
        for (String l : heldLines)
            consoleListeners.emit(new ConsoleEntry(ControllerGate.refusedLine(l), ConsoleEntry.Kind.error));
        heldLines = new ArrayList<>();
        pendingJob = null;
        emit(new GrblConnection.Event.Unidentified(new ControllerNotice(ControllerFamily.buildbotics, noun, heard, refused)));
    }

    // Commands — held, sent, or refused

    /**
     * The controller isn't identified: the command is refused and named.
     * Nothing is sent.
     */
    private void refuse(String what) {
        eventLog.accept("controller: “" + what + "” refused: the controller isn't identified");
        consoleListeners.emit(new ConsoleEntry(ControllerGate.refusedLine(what), ConsoleEntry.Kind.error));
        emit(new GrblConnection.Event.Unidentified(new ControllerNotice(ControllerFamily.buildbotics, noun, heard, what)));
    }

    /**
     * Whether a command may be sent now; it says why when not. Commands issued
     * before identification are held by {@link #command} rather than sent.
     */
    private boolean allowed(String what) {
        // When not connected, every command is refused without a message.
        if (!connected) return false;
        switch (gate) {
            case open -> {
                return true;
            }
            case identifying -> {
                emit(new GrblConnection.Event.Problem("Makivo is still finding out which controller this is. Try again in a moment."));
                return false;
            }
            default -> {
                refuse(what);
                return false;
            }
        }
    }

    // The socket

    private void openSocket(int g) {
        BuildboticsEndpoint ep = endpoint;
        if (ep == null) return;
        BuildboticsSocket s = new BuildboticsSocket(ep, authHeaders, queue);
        socket = s;
        s.onMessage = data -> guarded(() -> {
            if (generation != g) return;
            received(data);
        });
        s.onClose = reason -> guarded(() -> {
            if (generation != g) return;
            lost("the WebSocket closed" + (reason != null ? " (" + reason + ")" : ""));
        });
        s.onOpen = () -> guarded(() -> {
            if (generation != g) return;
            eventLog.accept("buildbotics: WebSocket open");
            lastPong = uptime();
            startPings(g);
        });
        s.start();
    }

    /**
     * Pings on a timer; going longer than {@link #silenceLimit} without any
     * word costs the connection.
     */
    private void startPings(int g) {
        if (pingTimer != null) pingTimer.cancel(false);
        // The period is at least 1 ms so a zero or tiny interval can't make the schedule fail.
        // Example: 2.0 s gives 2000 ms.
        long ms = Math.max(1, Math.round(pingInterval * 1000));
        pingTimer = queue.scheduleAtFixedRate(() -> guarded(() -> {
            BuildboticsSocket s = socket;
            if (generation != g || s == null) return;
            // Silence is measured from the last pong or incoming message, not the last ping sent,
            // so an unanswered ping counts against the limit.
            if (uptime() - lastPong > silenceLimit) {
                lost(String.format(Locale.ROOT, "no answer for %.0f s", uptime() - lastPong));
                return;
            }
            s.ping(error -> guarded(() -> {
                if (generation != g || error != null) return;
                lastPong = uptime();
            }));
        }), ms, ms, TimeUnit.MILLISECONDS);
    }

    /**
     * The link has gone: close, and say that a job may still be running on the
     * controller.
     */
    private void lost(String why) {
        if (!connected) return;
        eventLog.accept("buildbotics: connection lost (" + why + ")" + (jobState != GrblConnection.JobState.none ? "; the job may still be running on the controller" : ""));
        close("The connection to the controller was lost, so Makivo disconnected. If the machine is still moving, use the controller's own stop button. Then connect again.", true, "The connection to the controller was lost; the job may still be running on it.");
    }

    // Status in

    private void received(byte[] data) {
        // Any status message counts as a sign of life, just as a pong does.
        lastPong = uptime();
        ObjectNode update = Buildbotics.object(data);
        if (update == null) return;
        // Updates are partial; they are merged into the mirrored document, and status and messages
        // are always read from the whole document.
        Buildbotics.merge(update, state);
        consoleListeners.emit(new ConsoleEntry(new String(data, 0, Math.min(300, data.length), StandardCharsets.UTF_8), ConsoleEntry.Kind.received, true));
        GrblStatus s = Buildbotics.status(state);
        if (!s.equals(lastStatus)) {
            lastStatus = s;
            emit(new GrblConnection.Event.Status(s.copy()));
        }
        for (Buildbotics.Message m : Buildbotics.messages(state)) {
            // Messages are deduplicated by id, or by text when there is no id. The same text
            // without an id is therefore shown once per connection.
            String key = m.id() != null ? String.valueOf(m.id()) : m.text();
            if (!shownMessages.add(key)) continue;
            consoleListeners.emit(new ConsoleEntry(m.text(), ConsoleEntry.Kind.received));
            emit(new GrblConnection.Event.Problem(m.text()));
        }
        trackJob();
    }

    /**
     * Watches the controller run what was uploaded, and calls it done after it
     * has been running and has settled back to idle.
     */
    private void trackJob() {
        if (jobState == GrblConnection.JobState.none || jobFile == null) return;
        // Missing fields read as empty text, which matches none of the states below.
        String xx = Buildbotics.text(state, "xx").toUpperCase(Locale.ROOT);
        String cycle = Buildbotics.text(state, "cycle").toLowerCase(Locale.ROOT);
        // An emergency stop ends the job at once, whatever state it was in.
        if (xx.equals("ESTOPPED")) {
            endJob("The controller's emergency stop is on. Release it, then press Unlock.");
            return;
        }
        // sawRunning keeps a controller that is still idle from the moment before the uploaded
        // file starts from being read as a finished job.
        if (cycle.equals("running") || xx.equals("RUNNING")) sawRunning = true;
        {
            Double line = Buildbotics.number(state, "line");
            if (line != null && sawRunning) {
                // The controller reports the line being run, so lines before it count as done,
                // clamped to 0..jobTotal. Example: line 5 of a 3-line card gives 3; line 1 gives
                // 0.
                int ack = Math.min(jobTotal, Math.max(0, (int) (double) line - 1));
                if (ack != jobAcknowledged) {
                    jobAcknowledged = ack;
                    emitProgress();
                }
            }
        }
        // A hold the user didn't ask for is taken as the program pausing itself and raised as
        // ProgramPause.
        if (xx.equals("HOLDING") && jobState == GrblConnection.JobState.running) {
            jobState = GrblConnection.JobState.paused;
            emitProgress();
            if (!pauseRequested) emit(new GrblConnection.Event.ProgramPause());
        }
        else if (xx.equals("RUNNING") && jobState == GrblConnection.JobState.paused && !pauseRequested) {
            jobState = GrblConnection.JobState.running;
            emitProgress();
        }
        // Idle and READY after running means the file is over. It is reported as finished only
        // when no stop was asked for; otherwise it ends as stopped.
        if (sawRunning && cycle.equals("idle") && xx.equals("READY")) {
            if (!stopRequested && jobState != GrblConnection.JobState.stopping) {
                eventLog.accept(String.format(Locale.ROOT, "stream: finished %d lines in %.0f s on the controller", jobTotal, uptime() - jobStartedAt));
                jobState = GrblConnection.JobState.none;
                jobFile = null;
                emit(new GrblConnection.Event.JobFinished());
                emit(new GrblConnection.Event.Job(GrblConnection.JobState.none, 0, 0));
            }
            else endJob("Stopped.");
        }
    }

    // Sending

    /**
     * Runs one line that came from user input — the console, a macro — held
     * until the controller has said what it is.
     */
    @Override
    public void send(String line) {
        async(() -> command(line));
    }

    private void command(String raw) {
        if (!connected || raw == null) return;
        String line = Marlin.clean(raw);
        if (line == null) return;
        switch (gate) {
            case identifying -> {
                heldLines.add(line);
                return;
            }
            case readOnly -> {
                refuse(line);
                return;
            }
            default -> {
            }
        }
        // $ lines are refused before they reach the socket.
        if (line.startsWith("$")) {
            emit(new GrblConnection.Event.Problem("The controller doesn't use $ commands. Use Home and Unlock, or its own web page."));
            return;
        }
        mdi(line, false);
    }

    /**
     * Sends one line down the socket and records it — shared by everything that
     * moves the machine once it has identified itself.
     */
    private void mdi(String line, boolean quiet) {
        BuildboticsSocket s = socket;
        if (s == null) {
            emit(new GrblConnection.Event.Problem("The connection to the controller was lost, so Makivo disconnected. If the machine is still moving, use the controller's own stop button. Then connect again."));
            return;
        }
        s.send(line);
        LOG.fine(() -> "> " + line);
        if (!quiet) consoleListeners.emit(new ConsoleEntry(line, ConsoleEntry.Kind.sent));
    }

    /**
     * Sends a PUT to one of the controller's API paths, raising a problem when
     * it fails. {@code then} runs on a good result, on the queue.
     */
    private void put(String path, String what, byte[] body, Runnable then) {
        consoleListeners.emit(new ConsoleEntry("PUT " + path, ConsoleEntry.Kind.sent));
        // Unlike the other requests, this one takes the generation current at send time, so a
        // close before the answer arrives makes the answer be ignored.
        http("PUT", path, generation, body == null ? null : "application/json", body, null, result -> {
            BuildboticsHTTP.Reply r = result.reply();
            if (r != null && r.ok()) {
                if (then != null) then.run();
            }
            else if (r != null) emit(new GrblConnection.Event.Problem(BuildboticsText.refused(what, r.status(), r.text())));
            else emit(new GrblConnection.Event.Problem(BuildboticsText.refused(what, 0, result.failure().reason())));
        });
    }

    private void put(String path, String what) {
        put(path, what, null, null);
    }

    @Override
    public void realtime(Grbl.Realtime r) {
        async(() -> {
            switch (r) {
                case status -> {
                    // The status request repeats the last mirrored status; nothing is asked of the
                    // controller.
                    if (lastStatus != null) emit(new GrblConnection.Event.Status(lastStatus.copy()));
                }
                case feedHold -> pauseNow();
                case cycleStart -> resumeNow();
                case softReset -> stopNow();
                case jogCancel -> {
                }
                default -> {
                    String why = MachineCapabilities.buildbotics.reason(MachineFeature.overrides);
                    if (connected && why != null) emit(new GrblConnection.Event.Problem(why));
                }
            }
        });
    }

    @Override
    public void jog(double dx, double dy, double dz, double feed) {
        async(() -> jogNow(dx, dy, dz, feed));
    }

    /*
     * Jog, sent as lines down the socket; only while no job runs.
     */
    private void jogNow(double dx, double dy, double dz, double feed) {
        // Jogging is refused while a job is in any state, paused and stopping included.
        if (jobState != GrblConnection.JobState.none || !allowed("Jog")) return;
        List<String> lines = Buildbotics.jogLines(dx, dy, dz, feed);
        if (lines == null) return;
        for (String l : lines) mdi(l, false);
    }

    /**
     * Jogs one step in the pressed direction, its feed capped by the limits for
     * the axes it moves.
     */
    @Override
    public void jogPress(JogStream.Direction direction, double step, double feed, JogStream.Limits limits) {
        async(() -> {
            double f = feed;
            // The tightest limit of the axes that move wins. Example: feed 3000, xy 2000, z 500 on
            // an X+Z step gives 500.
            if (direction.z() != 0 && limits != null && limits.zFeed() != null)
                f = Math.min(f, (double) limits.zFeed());
            if ((direction.x() != 0 || direction.y() != 0) && limits != null && limits.xyFeed() != null)
                f = Math.min(f, (double) limits.xyFeed());
            jogNow(direction.x() * step, direction.y() * step, direction.z() * step, f);
        });
    }

    @Override
    public void jogRelease(JogStream.Direction direction, JogStream.StopReason reason) {
        // Nothing to stop: each step is sent as a whole move.
    }

    @Override
    public void setWorkPosition(Double x, Double y, Double z) {
        async(() -> {
            String[] axes = {"x", "y", "z"};
            Double[] values = {x, y, z};
            for (int i = 0; i < axes.length; i++) {
                Double v = values[i];
                if (v == null) continue;
                // Each axis is checked on its own. A refusal stops the remaining axes, but earlier
                // axes have already been sent.
                if (!allowed("Zero " + axes[i].toUpperCase(Locale.ROOT))) return;
                put("/api/position/" + axes[i], "the zero", Buildbotics.positionBody(v), null);
            }
        });
    }

    @Override
    public void home() {
        async(() -> {
            if (jobState != GrblConnection.JobState.none || !allowed("Home")) return;
            put("/api/home", "Home");
        });
    }

    @Override
    public void unlock() {
        async(() -> {
            if (!allowed("Unlock")) return;
            put("/api/clear", "Unlock");
        });
    }

    // "Upload this card, then start it" as one step.

    /**
     * Puts the card on the controller as a file, and starts it there once the
     * controller has it. A card sent before the controller is identified is
     * held and started once it is; on a controller that isn't identified, it
     * is refused.
     */
    @Override
    public void start(List<String> lines, String name) {
        // The card is copied before the hop onto the queue, so a later change to the caller's list
        // doesn't affect the job. A null list is treated as empty.
        List<String> copy = lines == null ? List.of() : List.copyOf(lines);
        async(() -> {
            // An empty card, a job already in hand, or no connection: the start is ignored without
            // a message.
            if (!connected || jobState != GrblConnection.JobState.none || copy.isEmpty()) return;
            switch (gate) {
                case identifying -> {
                    // Only one job is held; a second start while identifying replaces it.
                    pendingJob = copy;
                    return;
                }
                case readOnly -> {
                    refuse("Start");
                    return;
                }
                default -> {
                }
            }
            startJob(copy);
        });
    }

    private void startJob(List<String> lines) {
        int g = generation;
        String file = CardJob.fileName(LocalDateTime.now());
        // Every line, the last included, ends with a newline.
        String text = String.join("\n", lines) + "\n";
        Buildbotics.Upload up = Buildbotics.upload(api, file, text);
        jobFile = file;
        jobTotal = lines.size();
        jobAcknowledged = 0;
        sawRunning = false;
        stopRequested = false;
        pauseRequested = false;
        // The job counts as running from the upload on, so a stop or pause during the upload is
        // seen by the callbacks.
        jobState = GrblConnection.JobState.running;
        jobStartedAt = uptime();
        eventLog.accept("stream: uploading " + lines.size() + " lines (" + up.body().length + " bytes) as " + file + ", then starting it on the controller");
        emitProgress();
        http("PUT", up.path(), g, up.contentType(), up.body(), uploadTimeout, result -> {
            if (!Objects.equals(jobFile, file)) return;
            BuildboticsHTTP.Reply r = result.reply();
            if (r == null) {
                endJob(BuildboticsText.uploadFailed(result.failure().reason()));
                return;
            }
            if (!r.ok()) {
                endJob(BuildboticsText.uploadFailed("HTTP " + r.status() + " " + BuildboticsText.prefix(r.text(), 200)));
                return;
            }
            // A stop that came in during the upload wins: the file is left on the controller but
            // never started.
            if (stopRequested) {
                endJob("Stopped.");
                return;
            }
            http("PUT", Buildbotics.startPath(api, file), g, started -> {
                BuildboticsHTTP.Reply s = started.reply();
                if (s == null) endJob(BuildboticsText.refused("Start", 0, started.failure().reason()));
                else if (!s.ok()) endJob(BuildboticsText.refused("Start", s.status(), s.text()));
                else {
                    eventLog.accept("stream: started " + file + " on the controller");
                    // A stop asked for while the start was in flight may have reached the
                    // controller before the start did, so it is sent again once the start is
                    // accepted.
                    if (stopRequested) put("/api/stop", "Stop");
                }
            });
        });
    }

    @Override
    public void pause() {
        async(this::pauseNow);
    }

    private void pauseNow() {
        if (jobState != GrblConnection.JobState.running || gate != Gate.open) return;
        pauseRequested = true;
        put("/api/pause", "Pause");
        // The state changes at once, without waiting for the controller's answer. trackJob then
        // keeps the paused state while pauseRequested is set.
        jobState = GrblConnection.JobState.paused;
        emitProgress();
    }

    @Override
    public void resume() {
        async(this::resumeNow);
    }

    private void resumeNow() {
        if ((jobState != GrblConnection.JobState.paused && jobState != GrblConnection.JobState.heldOnError) || gate != Gate.open)
            return;
        pauseRequested = false;
        put("/api/unpause", "Resume");
        jobState = GrblConnection.JobState.running;
        emitProgress();
    }

    @Override
    public void stop() {
        async(this::stopNow);
    }

    /*
     * Sends stop. A running job is called stopped once the controller settles
     * back to idle, or after stopWait at the latest.
     */
    private void stopNow() {
        if (!connected || gate != Gate.open) return;
        // Stop is sent even without a job, to halt a jog or home.
        put("/api/stop", "Stop");
        if (jobState == GrblConnection.JobState.none) return;
        stopRequested = true;
        jobState = GrblConnection.JobState.stopping;
        emitProgress();
        String file = jobFile;
        after(stopWait, () -> {
            // Comparing the file name keeps this timer from ending a newer job started after the
            // stop.
            if (Objects.equals(jobFile, file) && jobState == GrblConnection.JobState.stopping)
                endJob("Stopped.");
        });
    }

    /**
     * The card program is over, however it ended.
     */
    private void endJob(String reason) {
        // endJob does nothing once the job is over, so the several paths that end it raise
        // JobEnded once.
        if (jobState == GrblConnection.JobState.none) return;
        eventLog.accept("stream: ended (" + reason + "); line " + jobAcknowledged + "/" + jobTotal);
        jobState = GrblConnection.JobState.none;
        jobFile = null;
        emit(new GrblConnection.Event.JobEnded(reason));
        emit(new GrblConnection.Event.Job(GrblConnection.JobState.none, 0, 0));
    }

    private void emitProgress() {
        emit(new GrblConnection.Event.Job(jobState, jobAcknowledged, jobTotal));
    }

    // ── Plumbing ────────────────────────────────────────────────────────────

    private void note(String text) {
        LOG.info(() -> text);
        consoleListeners.emit(new ConsoleEntry(text, ConsoleEntry.Kind.received));
    }

    private void emit(GrblConnection.Event e) {
        Consumer<GrblConnection.Event> h = onEvent;
        if (h != null) h.accept(e);
    }

    /**
     * Runs later on the queue.
     */
    private void after(double seconds, Runnable r) {
        try {
            // Once the queue is shut down, scheduled work is dropped silently. A negative wait
            // runs at once.
            queue.schedule(() -> guarded(r), Math.max(0, Math.round(seconds * 1000)), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Runs a closure on the queue, one at a time.
     */
    private void async(Runnable r) {
        try {
            // Work handed in after the queue has shut down is dropped without a word.
            queue.execute(() -> guarded(r));
        } catch (RejectedExecutionException ignored) {
        }
    }

    /**
     * Runtime exceptions are logged, not thrown. This keeps the queue thread alive and keeps the
     * fixed-rate ping from being cancelled by one failure.
     */
    private static void guarded(Runnable r) {
        try {
            r.run();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "buildbotics queue", e);
        }
    }
}
