package com.evmevik.burin.core.catalog;

import java.net.URI;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Function;

/**
 * The device's connection to {@code /v1/me/events} — the cloud's one channel for "something changed, fetch the rows."
 *
 * <p>Holds at most one socket. The byte-level connection is a {@link LiveEvents.LiveSocketOpener}, so the lifecycle here is
 * testable with a scripted socket; see {@link LiveEvents} for the pure decisions (reconnect policy, what each close code means)
 * this class performs.
 *
 * <p>A socket that stays silent for {@link #SILENCE_TIMEOUT} seconds is dropped and reconnected.
 */
public final class LiveEventsClient {
    /** How long, in seconds, a socket may stay silent before it is dropped. */
    public static final double SILENCE_TIMEOUT = 60.0;

    /** The events socket URL. */
    public final URI url;

    /**
     * This install's local id — its events are dropped, having already been applied from the response. May be {@code null}.
     */
    public final String installationID;

    /**
     * Sent verbatim as the Burin-Client header on every connect request.
     */
    private final String clientHeader;
    private final LiveEvents.LiveSocketOpener open;
    private final LiveEvents.LiveClock clock;
    /**
     * Given an upper bound, returns a jitter in [0, upper); the backoff draws its delays through
     * this.
     */
    private final Function<Double, Double> random;
    private final LiveEvents.LiveEventsHooks hooks;

    /**
     * Guards every mutable field below; the loop thread and the public controls both take it
     * before touching state.
     */
    private final Object lock = new Object();
    private LiveEvents.LiveConnectionState state = LiveEvents.LiveConnectionState.IDLE;
    private final LiveEvents.LiveBackoff backoff = new LiveEvents.LiveBackoff();
    private Thread loop;
    private LiveEvents.LiveSocket socket;
    private LiveEvents.LiveWake wait;
    /** Bumped whenever the loop should stop — a later start, stop, or pause. Lets an old loop wind down. */
    private int generation;
    /**
     * Set by networkChanged so the next close skips the close policy and reconnects with no wait.
     */
    private boolean reconnectAtOnce;

    public LiveEventsClient(URI url, String installationID, String clientHeader, LiveEvents.LiveSocketOpener open,
            LiveEvents.LiveClock clock, Function<Double, Double> random, LiveEvents.LiveEventsHooks hooks) {
        this.url = url;
        this.installationID = installationID;
        this.clientHeader = clientHeader;
        this.open = open;
        this.clock = clock;
        this.random = random;
        this.hooks = hooks;
    }

    public LiveEventsClient(URI url, String installationID, String clientHeader, LiveEvents.LiveSocketOpener open,
            LiveEvents.LiveEventsHooks hooks) {
        // The default jitter returns 0 for a non-positive bound, since nextDouble(0, 0) would
        // throw.
        this(url, installationID, clientHeader, open, new LiveEvents.SystemLiveClock(),
                upper -> upper <= 0 ? 0 : ThreadLocalRandom.current().nextDouble(0, upper),
                hooks);
    }

    /**
     * The events URL for a cloud base URL: the same host and path as REST, the scheme for a socket. {@code https} maps to
     * {@code wss}, {@code http} to {@code ws}; any other scheme is kept.
     */
    public static URI eventsURL(URI base) {
        var u = URLText.appendingPath(base, "v1/me/events");
        String scheme;
        String s = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        if (s.equals("https")) scheme = "wss";
        else if (s.equals("http")) scheme = "ws";
        else scheme = u.getScheme();
        // A base with no scheme keeps the whole string; "null" would be prepended, as scheme stays
        // null.
        return URI.create(scheme + u.toString().substring(u.getScheme() == null ? 0 : u.getScheme().length()));
    }

    /** The request the opener must send: the URL, the bearer token, and the device headers. */
    public LiveEvents.LiveRequest request(String token) {
        var headers = new LinkedHashMap<String, String>();
        headers.put("Authorization", "Bearer " + token);
        // Sent only when an id is known, so the server can tag this install's own events with its
        // origin.
        if (installationID != null) headers.put("X-Makivo-Installation", installationID);
        headers.put("Burin-Client", clientHeader);
        return new LiveEvents.LiveRequest(url, headers);
    }

    public LiveEvents.LiveConnectionState state() {
        synchronized (lock) {
            return state;
        }
    }

    // MARK: external control

    /** Begin connecting. No-op if a loop is already running. */
    public void start() {
        synchronized (lock) {
            // A loop that finished or was halted leaves state Stopped, so start relaunches it even
            // if loop is still set.
            if (loop != null && !isStopped()) return;
            launch();
        }
    }

    /**
     * Connect-or-resume. Starts a loop if the socket isn't running — but <em>not</em> after the client was refused or
     * signed out.
     */
    public void resume() {
        synchronized (lock) {
            // A refusal or a sign-out isn't resumed.
            if (state instanceof LiveEvents.Stopped s
                    && (s.why() instanceof LiveEvents.Forbidden || s.why() instanceof LiveEvents.SignedOut)) return;
            if (loop != null && !isStopped()) return;
            launch();
        }
    }

    /** Pause: close the socket and stop trying, but stay willing to resume when the app is interactive again. */
    public void pause() {
        halt(LiveEvents.LiveStop.PAUSED);
    }

    /** Sign-out: shut down and do not restart. */
    public void stop() {
        halt(LiveEvents.LiveStop.SIGNED_OUT);
    }

    /**
     * Network hand-off: the path just changed, often dropping the old connection silently, and the client would sit on a
     * dead socket for up to a minute of watchdog. Drop it at once instead and reconnect immediately.
     */
    public void networkChanged() {
        synchronized (lock) {
            if (loop == null || isStopped()) return;
            if (socket != null) {
                CloudLog.cloud.info("Live events: network changed; reconnecting");
                reconnectAtOnce = true;
                // Closing wakes read with a Closed input; the loop then sees reconnectAtOnce and
                // reconnects without waiting.
                socket.close(1001);
            } else if (wait != null) {
                CloudLog.cloud.info("Live events: network changed; connecting now");
                // Cuts a pending backoff sleep short so the loop connects now.
                wait.wake();
            }
        }
    }

    private boolean isStopped() {
        return state instanceof LiveEvents.Stopped;
    }

    private void launch() {
        // Bump first so the old loop, which may still be blocked in receive or sleep, exits when
        // it wakes.
        generation++;
        int gen = generation;
        if (socket != null) socket.close(1000);
        socket = null;
        if (wait != null) wait.wake();
        wait = null;
        // A fresh launch starts the backoff from the beginning rather than inheriting the old
        // loop's delay.
        backoff.reset();
        reconnectAtOnce = false;
        var t = new Thread(() -> run(gen), "burin-live-events");
        t.setDaemon(true);
        loop = t;
        t.start();
    }

    /**
     * Both pause and sign-out land here; the two differ only in the Stopped reason that resume
     * later inspects.
     */
    private void halt(LiveEvents.LiveStop why) {
        synchronized (lock) {
            generation++;
            loop = null;
            if (wait != null) wait.wake();
            wait = null;
            if (socket != null) {
                socket.close(1000);
                socket = null;
            }
            // Logs only on a real change, so repeated pause or stop calls stay quiet.
            if (!(state instanceof LiveEvents.Stopped s && s.why().equals(why))) {
                CloudLog.cloud.info("Live events: closed (" + describe(why) + ")");
            }
            set(new LiveEvents.Stopped(why));
        }
    }

    /**
     * Caller holds lock. A stale loop whose generation moved on must not overwrite the state a
     * newer start or halt set.
     */
    private void finish(LiveEvents.LiveStop why, int gen) {
        if (gen != generation) return;
        loop = null;
        CloudLog.cloud.info("Live events: stopped (" + describe(why) + ")");
        set(new LiveEvents.Stopped(why));
    }

    private void set(LiveEvents.LiveConnectionState s) {
        // Hooks fire only on change; a failing hook is logged and swallowed so it can't kill the
        // loop thread.
        if (s.equals(state)) return;
        state = s;
        try {
            hooks.state().accept(s);
        } catch (RuntimeException e) {
            CloudLog.cloud.warning("Live events: a state hook failed (" + e.getClass().getSimpleName() + ")");
        }
    }

    static String describe(LiveEvents.LiveStop s) {
        if (s instanceof LiveEvents.SignedOut) return "signed out";
        if (s instanceof LiveEvents.Forbidden f) return "refused: " + f.reason();
        if (s instanceof LiveEvents.Replaced) return "replaced by a newer connection from this installation";
        return "paused";
    }

    // MARK: connection loop

    /**
     * What one connection produced: how it closed, and when — or {@code null} if it never got as far as the hello. The time
     * tells the loop whether the connection stood up long enough to credit the backoff.
     */
    private record Ended(int code, String reason, Instant helloAt) {}

    /**
     * One connect–read–decide cycle per pass. Every re-entry into the lock rechecks gen, as start,
     * stop or pause may have run meanwhile.
     */
    private void run(int gen) {
        // null means connect immediately; otherwise the seconds to sleep first.
        Double nextWait = null;
        // Renewals since the last successful hello; a hello resets it.
        int renewals = 0;
        for (;;) {
            if (nextWait != null) {
                var w = new LiveEvents.LiveWake();
                synchronized (lock) {
                    if (gen != generation) return;
                    set(new LiveEvents.Waiting(nextWait, backoff.attempt()));
                    wait = w;
                }
                CloudLog.cloud.info("Live events: reconnecting in " + Math.round(nextWait) + " s");
                try {
                    clock.sleep(nextWait, w);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
                synchronized (lock) {
                    // Clear only our own wake; a newer loop may already have installed another.
                    if (wait == w) wait = null;
                    if (gen != generation) return;
                }
            }
            nextWait = null;

            // Fetched outside the lock, since the hook may block; a null token means signed out.
            String token = hooks.accessToken().get();
            synchronized (lock) {
                if (gen != generation) return;
                if (token == null) {
                    finish(LiveEvents.LiveStop.SIGNED_OUT, gen);
                    return;
                }
                set(new LiveEvents.Connecting(backoff.attempt()));
            }

            LiveEvents.LiveSocket s;
            try {
                // Opened outside the lock; the generation is checked afterwards and a socket
                // opened for a stale loop is closed.
                s = open.open(request(token));
            } catch (Exception e) {
                synchronized (lock) {
                    if (gen != generation) return;
                    // A failed open counts as an attempt with no minimum delay.
                    nextWait = backoff.next(0.0, random);
                }
                CloudLog.cloud.info("Live events: couldn't connect (" + e.getClass().getSimpleName() + ")");
                continue;
            }

            synchronized (lock) {
                if (gen != generation) {
                    s.close(1000);
                    return;
                }
                socket = s;
            }
            Ended end = read(s, gen);
            LiveEvents.LiveCloseAction action;
            synchronized (lock) {
                if (socket == s) socket = null;
                if (gen != generation) return;
                // Credit the connection's length however it ended.
                if (end.helloAt() != null) {
                    // Seconds from hello to close, e.g. hello at 10:00:00, close at 10:05:30 gives
                    // 330.0.
                    backoff.connectionEnded(Duration.between(end.helloAt(), clock.now()).toMillis() / 1000.0);
                    renewals = 0;
                }
                if (reconnectAtOnce) {
                    reconnectAtOnce = false;
                    continue;
                }
                action = LiveEvents.LiveClosePolicy.action(end.code(), end.reason());
            }
            // Logged outside the lock to keep the critical section short.
            CloudLog.cloud.info("Live events: closed " + end.code() + " " + (end.reason() == null ? "" : end.reason()));

            if (action instanceof LiveEvents.Stop stop) {
                synchronized (lock) {
                    finish(stop.why(), gen);
                }
                return;
            }
            if (action instanceof LiveEvents.Backoff b) {
                synchronized (lock) {
                    nextWait = backoff.next(b.minimum(), random);
                }
                continue;
            }

            // Otherwise renew the token. A refresh-once close after a renewal that didn't help signs out.
            if (renewals > 0 && action instanceof LiveEvents.RefreshOnce) {
                synchronized (lock) {
                    finish(LiveEvents.LiveStop.SIGNED_OUT, gen);
                }
                return;
            }
            LiveEvents.LiveTokenRenewal r = hooks.renew().apply(token);
            synchronized (lock) {
                if (gen != generation) return;
                switch (r) {
                    case RENEWED -> {
                        renewals++;
                        // Renewed: reconnect now. A second renewal in a row waits.
                        nextWait = renewals > 1 ? backoff.next(0.0, random) : null;
                    }
                    case SIGNED_OUT -> {
                        finish(LiveEvents.LiveStop.SIGNED_OUT, gen);
                        return;
                    }
                    // Any other renewal outcome backs off and retries with the token fetched on
                    // the next pass.
                    default -> nextWait = backoff.next(0.0, random);
                }
            }
        }
    }

    /**
     * Reads until the socket ends. A server Closing message is remembered so that its code and
     * reason win over the transport's close.
     */
    private Ended read(LiveEvents.LiveSocket s, int gen) {
        Instant helloAt = null;
        Integer closingCode = null;
        String closingReason = null;
        for (;;) {
            LiveEvents.LiveSocketInput input = s.receive(SILENCE_TIMEOUT);
            synchronized (lock) {
                // A stale loop reports a normal close; run then returns on its own generation
                // check.
                if (gen != generation) return new Ended(1000, null, helloAt);
            }
            switch (input) {
                case LiveEvents.Silent i -> {
                    // A minute of nothing: maybe the path died without a close. Drop it and reconnect.
                    CloudLog.cloud.info("Live events: nothing heard for 60 s; reconnecting");
                    s.close(1001);
                    // 1006 stands for an abnormal close here, so the close policy treats silence
                    // like a dropped connection.
                    return new Ended(1006, "silent", helloAt);
                }
                case LiveEvents.Closed c -> {
                    if (closingCode != null) return new Ended(closingCode, closingReason, helloAt);
                    return new Ended(c.code(), c.reason(), helloAt);
                }
                case LiveEvents.Text t -> {
                    switch (LiveEvents.LiveMessage.parse(t.text())) {
                        case LiveEvents.Hello h -> {
                            Instant now = clock.now();
                            helloAt = now;
                            synchronized (lock) {
                                if (gen != generation) return new Ended(1000, null, helloAt);
                                set(new LiveEvents.Connected(now));
                            }
                            CloudLog.cloud.info("Live events: connected");
                            hooks.connected().run();
                        }
                        case LiveEvents.Closing c -> {
                            closingCode = c.code();
                            closingReason = c.reason();
                        }
                        case LiveEvents.Event e -> {
                            LiveEvents.LiveEvent ev = e.event();
                            // Our own installation's changes are already applied.
                            String origin = ev.meta().origin();
                            // Only applied when the hook is skipped; a null installationID never
                            // matches, so every event is delivered.
                            if (origin != null && origin.equals(installationID)) {
                                CloudLog.cloud.fine("Live events: " + ev.type() + " from this device, skipped");
                            } else {
                                CloudLog.cloud.fine("Live events: " + ev.type());
                                hooks.event().accept(ev);
                            }
                        }
                        // Unparseable or unknown messages are ignored rather than ending the
                        // connection.
                        case null, default -> {
                        }
                    }
                }
                case null, default -> {
                }
            }
        }
    }
}
