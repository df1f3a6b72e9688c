package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.catalog.CloudLog;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.CloudTokens;
import com.evmevik.burin.core.catalog.JavaLiveSocket;
import com.evmevik.burin.core.catalog.LiveEvents;
import com.evmevik.burin.core.catalog.LiveEventsClient;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Owns the <em>Live</em> events connection ({@link LiveEventsClient}) and the
 * fallback between live events and polling ({@link LiveEvents.LiveFallback}).
 * The app's reactions are wired in as closures through {@link LiveEventRoutes}.
 *
 * <p>The connection runs while a live cloud account is followed: a live
 * account starts the client, any other known account state stops it, and an
 * unknown state is ignored. Without a live connection the fallback switches to
 * polling, and every tick then asks once through {@code routes.poll}.
 */
public final class LiveEventsModel {

    /** The fallback's heartbeat, in seconds. */
    public static final long TICK_SECONDS = 15;
    /** Lease age in seconds. */
    public static final long LEASE_RESYNC_AGE_SECONDS = 3600;

    /** Everything live-connected changes, as closures the app fills in. */
    public volatile LiveEventRoutes routes;

    /** {@link #follow} funnel. Null until the app sets it. */
    public volatile Supplier<CloudAccountState> cloudAccount;

    /** The time source — reassigned in tests to move time. */
    volatile Supplier<Instant> clock = Instant::now;

    private final Supplier<CloudSession> session;
    private final Supplier<String> installationID;
    private final LiveEvents.LiveSocketOpener opener;

    // Single-threaded executors so the calls on each stay ordered.
    private final ExecutorService control =
        Executors.newSingleThreadExecutor(r -> daemon(r, "burin-live-events-control"));
    private final ExecutorService worker =
        Executors.newSingleThreadExecutor(r -> daemon(r, "burin-live-events-work"));
    private final ScheduledExecutorService timer =
        Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "burin-live-events-timer"));

    /**
     * Guards client, accountID, lastFollowed, fallback and ticker; no route or client call runs
     * while it is held.
     */
    private final Object lock = new Object();

    // Guarded by lock
    private LiveEventsClient client;

    // Guarded by lock
    private String accountID;    // the live connection's owner; null = closed

    // Guarded by lock
    private CloudAccountState lastFollowed;      // dedups accountChanged()

    // Guarded by lock
    private final LiveEvents.LiveFallback fallback = new LiveEvents.LiveFallback();
    // Guarded by lock
    private ScheduledFuture<?> ticker;
    private volatile boolean started;

    // Connection handshake state (for read-only display by callers).
    private volatile LiveEvents.LiveConnectionState state = LiveEvents.LiveConnectionState.IDLE;
    private volatile LiveEvents.LiveSyncMode mode = LiveEvents.LiveSyncMode.OFF;

    public LiveEventsModel(Supplier<CloudSession> session, Supplier<String> installationID,
                           LiveEventRoutes routes, LiveEvents.LiveSocketOpener opener) {
        this.session = session;
        this.installationID = installationID;
        this.routes = routes != null ? routes : new LiveEventRoutes();
        this.opener = opener;
    }

    public LiveEventsModel(Supplier<CloudSession> session, Supplier<String> installationID,
                           LiveEventRoutes routes) {
        this(session, installationID, routes, JavaLiveSocket.opener());
    }

    private static Thread daemon(Runnable runnable, String name) {
        Thread t = new Thread(runnable, name);
        t.setDaemon(true);
        return t;
    }

    /** The connection handshake seen by tests and diagnostics. */
    public LiveEvents.LiveConnectionState state() { return state; }

    /** {@code true} while the connection state reports connected. */
    public boolean isConnected() { return state.isConnected(); }

    /** The current sync mode. */
    public LiveEvents.LiveSyncMode mode() { return mode; }

    /** Start the heartbeat and do a first {@link #accountChanged()}. */
    public void start() {
        started = true;
        synchronized (lock) {
            if (ticker == null) {
                // Fixed delay, first tick after 15 s; the null check keeps a repeated start from
                // scheduling a second heartbeat.
                ticker = timer.scheduleWithFixedDelay(
                    () -> pollTick(clock.get()), TICK_SECONDS, TICK_SECONDS, TimeUnit.SECONDS);
            }
        }
        accountChanged();
    }

    /** Re-read the account state and follow it — deduped, so an unchanged
     *  state is not followed twice. */
    public void accountChanged() {
        Supplier<CloudAccountState> follow = cloudAccount;
        // Before start, or while no account supplier is set, changes are dropped; start then calls
        // this once so the current account is still followed.
        if (!started || follow == null) return;
        CloudAccountState s = follow.get();
        synchronized (lock) {
            // The dedup compares with equals, so a state that is equal but newly built is skipped;
            // only a different state reaches follow on the control executor.
            if (Objects.equals(s, lastFollowed)) return;
            lastFollowed = s;
        }
        control.execute(() -> follow(s));
    }

    /** Follow the account: a live account starts the client (restarting it
     *  when the account changed), any other known state stops it. */
    public void follow(CloudAccountState state) {
        // An unknown state leaves the connection, the followed account and the fallback exactly as
        // they were; only a known state may start or stop anything.
        if (state instanceof CloudAccountState.Unknown) return;  // no proof, no signal
        if (state instanceof CloudAccountState.Live live) {
            boolean changed;
            synchronized (lock) {
                // The stop below depends on this comparison: a first live account (accountID null)
                // or a different id counts as changed, so the previous account's connection is
                // closed before the client starts again.
                changed = !live.id().equals(accountID);
                accountID = live.id();
            }
            // The client is built once and reused across accounts; switching accounts only stops
            // and restarts it.
            LiveEventsClient c = client();
            if (changed) c.stop();   // never keep the previous account's connection
            c.start();
        } else {
            // Not live: forget the account and close the connection.
            LiveEventsClient c;
            synchronized (lock) { accountID = null; c = client; }
            if (c != null) c.stop();
        }
        // Runs on the timer executor so the fallback is fed from the same thread as the heartbeat,
        // with the last recorded connection state and the updated accountID.
        timer.execute(() -> apply(this.state, this.clock.get()));
    }

    /** Close the connection, if one was made. */
    public void shutdown() {
        LiveEventsClient c;
        synchronized (lock) { c = client; }
        if (c != null) c.stop();
    }

    /** The resident connection client, or {@code null}. Diagnostics/tests. */
    public LiveEventsClient clientIfMade() {
        synchronized (lock) { return client; }
    }

    // ── wiring internals ─────────────────────────────────────────────────

    /** The client, built on first use. */
    private LiveEventsClient client() {
        // Building happens outside the lock because it calls the session and installation
        // suppliers. Two racing callers may each build one; the second lock keeps only the first
        // stored client, so every caller receives the same instance.
        synchronized (lock) { if (client != null) return client; }
        CloudSession s = session.get();
        LiveEventsClient built = new LiveEventsClient(
            LiveEventsClient.eventsURL(s.baseURL),
            installationID.get(),
            s.clientHeader(),
            opener,
            new LiveEvents.LiveEventsHooks(
                () -> { CloudTokens t = s.tokens(); return t == null ? null : t.accessToken(); },
                s::renewAccessToken,
                () -> worker.execute(this::resync),
                event -> worker.execute(() -> handle(event)),
                this::stateChanged));
        synchronized (lock) {
            // A client built by a losing caller is dropped without being started.
            if (client == null) client = built;
            return client;
        }
    }

    /** Client hook: the connection state changed — record it and hand it to
     *  the fallback driver on the timer executor. */
    private void stateChanged(LiveEvents.LiveConnectionState newState) {
        state = newState;
        timer.execute(() -> apply(newState, clock.get()));
    }

    // ── fallback driver ──────────────────────────────────────────────────

    /** Feed one connection state to the fallback, with whether an account is
     *  currently followed. */
    void apply(LiveEvents.LiveConnectionState proof, Instant now) {
        boolean live;
        // Only whether an account is followed is read here; the fallback itself is updated under
        // the same lock in the overload below.
        synchronized (lock) { live = accountID != null; }
        apply(proof, live, now);
    }

    /** The driver proper — {@code live} is whether a live account is
     *  currently followed (read under the lock by
     *  {@link #apply(LiveEvents.LiveConnectionState, Instant)}, explicit in tests). */
    void apply(LiveEvents.LiveConnectionState proof, boolean live, Instant now) {
        boolean changed;
        LiveEvents.LiveSyncMode m;
        synchronized (lock) {
            changed = fallback.apply(proof, live, now);
            m = fallback.mode();
        }
        // Only an actual mode edge reaches modeChanged, so the app and the log see each change
        // once.
        if (changed) modeChanged(m);
    }

    /** The heartbeat: advances the fallback, and asks once when it stays in
     *  polling mode. */
    void pollTick(Instant now) {
        boolean changed;
        LiveEvents.LiveSyncMode m;
        synchronized (lock) {
            changed = fallback.tick(now);
            m = fallback.mode();
        }
        // On a tick that switches to POLLING, modeChanged does the ask itself; the else branch
        // keeps that tick from asking a second time.
        if (changed) {
            modeChanged(m);
        } else if (m == LiveEvents.LiveSyncMode.POLLING) {
            poll();
        }
    }

    /** The mode changed: log the edge, hand the app the new mode, and ask
     *  once if we switched to POLLING. */
    private void modeChanged(LiveEvents.LiveSyncMode m) {
        LiveEvents.LiveSyncMode was = mode;
        mode = m;
        switch (m) {
        case LIVE -> CloudLog.cloud.info("Live events: live; polling off");
        case POLLING -> CloudLog.cloud.info("Live events: no live connection; checking every minute");
        case OFF -> CloudLog.cloud.info("Live events: off");
        // Any mode other than LIVE, POLLING and OFF logs only when it follows LIVE, so a lost
        // connection is reported once and not on every later edge.
        default -> {
            if (was == LiveEvents.LiveSyncMode.LIVE)
                CloudLog.cloud.info("Live events: connection lost; reconnecting (polling in 10 s without one)");
        }
        }
        // A failing app closure is logged and swallowed, so the mode field stays updated and the
        // POLLING ask below still runs.
        try {
            routes.modeChanged.accept(m);
        } catch (RuntimeException ex) {
            CloudLog.cloud.warning("Live events: telling the app the mode failed (" + ex.getClass().getSimpleName() + ")");
        }
        if (m == LiveEvents.LiveSyncMode.POLLING) poll();
    }

    /** One poller ask. */
    private void poll() { run(routes.poll); }

    // ── live reception ───────────────────────────────────────────────────

    /** Catch-up after the connection's hello: re-asks finished conversions,
     *  tools, prefs, files and the license. Independent routes, so one failed
     *  closure can't skip the next. */
    public void resync() {
        CloudLog.cloud.info("Live events: resync after hello");
        // The routes are read once so every step of this resync uses the same set, even if the
        // field is replaced meanwhile.
        LiveEventRoutes r = routes;
        // A null id asks for finished conversions in general, not for one conversion.
        run(() -> r.conversionFinished.accept(null));
        run(r.syncTools);
        run(r.syncPrefs);
        run(r.syncFiles);
        run(() -> r.renewLicense.accept(3600L));
    }

    /** Apply one decoded event: file events report new content of open
     *  designs and sync files; the others trigger their matching route. */
    public void handle(LiveEvents.LiveEvent event) {
        LiveEventRoutes r = routes;
        if (event instanceof LiveEvents.FilesChanged f) {
            // An event without its own time is stamped with the wall clock, not the model's clock.
            Instant at = f.meta().at() != null ? f.meta().at() : Instant.now();
            for (LiveEvents.LiveFileChange c : f.files()) {
                // Only new-content changes are reported to open designs; syncFiles runs once for
                // the whole event, whatever the files are.
                if (c.isNewContent()) run(() -> r.openDesignChanged.changed(c.fileID(), c.rev(), f.meta().device(), at));
            }
            run(r.syncFiles);
        } else if (event instanceof LiveEvents.ToolsChanged) {
            run(r.syncTools);
        } else if (event instanceof LiveEvents.PrefsChanged) {
            run(r.syncPrefs);
        } else if (event instanceof LiveEvents.ConversionFinished c) {
            run(() -> r.conversionFinished.accept(c.id()));
        } else if (event instanceof LiveEvents.LicenseChanged) {
            // A license event asks with 0, while the resync asks with 3600.
            run(() -> r.renewLicense.accept(0L));
        }
    }

    /**
     * Catches only RuntimeException, so one failed route is logged by class name and the next
     * route still runs; Errors still propagate.
     */
    private static void run(Runnable route) {
        try {
            route.run();
        } catch (RuntimeException ex) {
            CloudLog.cloud.warning("Live events: a sync failed (" + ex.getClass().getSimpleName() + ")");
        }
    }
}
