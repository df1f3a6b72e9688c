package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.catalog.CloudError;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.CloudTransport;
import com.evmevik.burin.core.catalog.CloudTransports;
import com.evmevik.burin.core.catalog.CloudUser;
import com.evmevik.burin.core.license.CheckoutBackend;
import com.evmevik.burin.core.license.CheckoutSession;
import com.evmevik.burin.core.license.CheckoutStatus;
import com.evmevik.burin.core.license.License;
import com.evmevik.burin.core.license.LicenseCheckouts;
import com.evmevik.burin.core.license.LicenseIntegrity;
import com.evmevik.burin.core.license.LicenseList;
import com.evmevik.burin.core.license.LicenseVerifier;
import com.evmevik.burin.kit.KeyStore;
import com.evmevik.burin.kit.KeyStoreException;

import java.awt.Desktop;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The desktop license gate and account: verifies the stored lease, refreshes it from the license server through the
 * cloud session, and tracks the signed-in user. Lease, seen-time and installation id are kept in the credential store.
 */
public final class LicenseManager {
    /**
     * The revalidation interval, in minutes, while not licensed.
     */
    public static final int REFRESH_MINUTES = 15;

    /**
     * The platform identity bound into every lease.
     */
    public static final String PLATFORM = "desktop";

    /**
     * The license gate's state: what the app should present.
     */
    public sealed interface LicenseState {}
    /** In the trial (all tools enabled). */
    public record TrialState() implements LicenseState {}
    /** No lease. */
    public record UnlicensedState() implements LicenseState {}
    /** Signed in but not currently licensed. */
    public record LapsedState() implements LicenseState {}
    /** Holds a verified lease. */
    public record LicensedState(License license) implements LicenseState {}
    /** An error to show on the gate. */
    public record ErrorState(CloudError error) implements LicenseState {}

    /**
     * The lease timings the server issued, in seconds.
     */
    public record LeaseTerms(int leaseSeconds, int graceSeconds) {}

    // ---- gate / account state (UI reads these; mutated on the UI executor)
    /** The gate's state. */
    private volatile LicenseState state = new TrialState();
    /** Shown on the license gate; {@code null} when there is nothing to report. */
    public volatile String errorMessage;
    /** The signed-in account; {@code null} when not signed in. */
    public volatile CloudUser user;
    /** The lease timings of the held lease; {@code null} until one is verified. */
    public volatile LeaseTerms lease;
    /** True while a sign-in/registration is in flight. */
    public volatile boolean busy = false;

    /**
     * Called whenever the effective licensed state changes, with the new value.
     */
    public Consumer<Boolean> onLicenseChanged;

    /**
     * Notified on the UI executor whenever any of the manager's observable state changes.
     */
    private final List<Runnable> listeners = new ArrayList<>();

    /**
     * The license-server root.
     */
    private final URI server;

    /**
     * The credential store override ({@code null} → {@link KeyStore#shared()}).
     */
    private final KeyStore keyStore;
    private final CloudTransport transport;
    /**
     * Runs UI-visible state changes.
     */
    private final Executor uiExecutor;
    private final Executor backgroundExecutor;
    private final Supplier<Instant> clock;
    /** The keys leases are verified with. */
    private final Map<String, LicenseVerifier.LicenseKeyHolder> keys;
    /**
     * Built once under ensureSession's lock, which background and UI callers share.
     */
    private CloudSession session;
    private String installationId;
    private ScheduledExecutorService timer;
    /**
     * Starts at the epoch, so the first staleness test always sees a gap far over a day and
     * refreshes.
     */
    private volatile Instant lastCheck = Instant.EPOCH;
    private volatile Boolean forcedOnline; // overrides connectivity when set

    public LicenseManager(URI server, KeyStore store, CloudTransport transport, Executor ui, Executor background,
            Supplier<Instant> clock, Map<String, LicenseVerifier.LicenseKeyHolder> keys) {
        this.server = server;
        this.keyStore = store;
        this.transport = transport;
        this.uiExecutor = ui;
        this.backgroundExecutor = background;
        this.clock = clock;
        this.keys = keys;
    }

    public LicenseManager(Executor ui) {
        // Daemon threads, so pending license work never keeps the JVM alive at exit.
        this(defaultServer(), null, CloudTransports.urlSession, ui, Executors.newCachedThreadPool(r -> {
            var t = new Thread(r, "burin-license");
            t.setDaemon(true);
            return t;
        }), Instant::now, LicenseVerifier.keys);
    }

    /**
     * The license server: {@code BURIN_LICENSE_SERVER} when set, otherwise the production address.
     */
    public static URI defaultServer() {
        String env = System.getenv("BURIN_LICENSE_SERVER");
        // An empty BURIN_LICENSE_SERVER counts as unset.
        return URI.create(env != null && !env.isEmpty() ? env : "https://api.ferncastle.example");
    }

    // MARK: online
    /**
     * The last {@link #isOnline()} probe result and when it was taken.
     */
    private volatile boolean onlineCache = true;
    private volatile long onlineCheckedAt = 0;

    public static final boolean DEBUG = false;

    /**
     * Whether the device has network connectivity, probed at most every five seconds unless forced.
     */
    public boolean isOnline() {
        Boolean forced = forcedOnline;
        if (forced != null) return forced;
        long now = System.nanoTime();
        // A zero time means never probed. The interval is 5_000_000_000 ns, which is five seconds
        // of monotonic nanoTime.
        if (onlineCheckedAt == 0L || now - onlineCheckedAt > 5_000_000_000L) {
            onlineCache = hasNetwork();
            onlineCheckedAt = now;
        }
        return onlineCache;
    }

    /**
     * Force the connectivity answer; {@code null} probes again.
     */
    public void setForcedOnline(Boolean online) {
        forcedOnline = online;
    }

    /**
     * True when a non-loopback interface is up with an address, and also when that can't be told.
     */
    static boolean hasNetwork() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // No interface list means connectivity can't be told, which counts as online.
            if (all == null) return true;
            NetworkInterface iface;
            do {
                if (!all.hasMoreElements()) return false;
                iface = all.nextElement();
            } while (!iface.isUp() || iface.isLoopback() || !iface.getInetAddresses().hasMoreElements());
            return true;
        } catch (SocketException | RuntimeException e) {
            // A failed probe is treated as online, so a probing error never blocks license calls.
            return true;
        }
    }

    /**
     * Shown when this copy's resources fail the integrity check.
     */
    static final String TAMPERED_MESSAGE = "This copy of Makivo has been changed since it was installed, so it runs in limited mode. Please reinstall Makivo from Ferncastle Studio.";
    /**
     * Set once integrity is known bad: refreshes then do nothing.
     */
    private volatile boolean tampered;

    /**
     * Shown when the device clock reads earlier than a time the installation has already seen.
     */
    static final String CLOCK_MESSAGE = "This device's clock is set earlier than Makivo has already seen. Set the correct date and time, then reopen Makivo.";

    /**
     * Shown when a freshly received lease could not be verified.
     */
    static final String VERIFY_MESSAGE = "Makivo couldn't verify the license it received. Please try again; if it keeps happening, contact Ferncastle Studio support (https://ferncastle.example/burin).";

    /**
     * Open a URL in the platform's default browser.
     * @return whether the URL was handed to a browser
     */
    public static boolean openBrowser(URI url) {
        try {
            if (!Desktop.isDesktopSupported()) return false;
            var d = Desktop.getDesktop();
            if (!d.isSupported(Desktop.Action.BROWSE)) return false;
            d.browse(url);
            return true;
        } catch (java.io.IOException | RuntimeException | Error ignored) {
            // no usable desktop or a failed launch: report failure rather than crash
            return false;
        }
    }

    private LicenseCheckouts checkouts;

    /**
     * A checkout URL that could not be opened, so the gate can offer it.
     */
    public volatile URI pendingUrl;

    /**
     * Opens URLs; defaults to {@link #openBrowser}.
     */
    public Predicate<URI> opener = LicenseManager::openBrowser;

    /**
     * True once a preview scenario has been applied: refreshes then do nothing, so the canned state stays.
     */
    private volatile boolean previewMode;

    /**
     * Show a canned license-gate scenario (source runs only): a preview user, a licensed or trial-ended state, and the
     * checkout phase named by {@code which}.
     */
    public void applyPreview(String which) {
        // A no-op in packaged runs, so a preview can't replace a real license state.
        if (!runningFromSource()) return;
        previewMode = true;
        user = new CloudUser("u_preview", "preview", "Preview", "you@example.com", false, List.of("user"));
        // Only "thanks" yields a licensed state, with a perpetual license valid for 30 days from
        // now. Every other name shows the trial-ended error with status 402.
        setState("thanks".equals(which)
                ? new LicensedState(new License("perpetual", "l_preview", "u_preview", clock.get().plus(Duration.ofDays(30)), null, 1, List.of()))
                : new ErrorState(new CloudError(402, "trial_ended", "Your free trial has ended. Buy Makivo to keep designing.")));
        var g = switch (which) {
            case "waiting" -> LicenseCheckouts.Phase.waiting;
            case "timeout" -> LicenseCheckouts.Phase.timeout;
            case "unavailable" -> LicenseCheckouts.Phase.unavailable;
            case "pending" -> LicenseCheckouts.Phase.pending;
            case "clearing" -> LicenseCheckouts.Phase.clearing;
            case "thanks" -> LicenseCheckouts.Phase.thanks;
            default -> LicenseCheckouts.Phase.idle;
        };
        getCheckouts().setPhase(g);
        notifyListeners();
    }

    /**
     * Bind this LicenseManager to the document model: a change in the effective licensed state flips the
     * document between read-only and editable.
     */
    public void bind(AppModel m) {
        onLicenseChanged = licensed -> {
            m.readOnly = !licensed;
            if (!licensed) m.showLicense = true; // license gate screen
            m.changed();
        };
        addListener(m::changed);
        // Runs last so onLicenseChanged is already wired when the first state change fires.
        verify();
    }

    /**
     * Launch check, run while still in the initial trial state. BURIN_LICENSE=off skips it in source runs.
     */
    public void verify() {
        // Only the initial trial state runs the check, so repeat calls do nothing.
        if (!(state instanceof TrialState)) return;
        if ("off".equals(System.getenv("BURIN_LICENSE")) && runningFromSource()) return;
        // integrity gate before any license activity
        if (!integrityOk()) {
            // Leaving the trial state here flips isLicensed to false, so onLicenseChanged(false)
            // makes the document read-only.
            markTampered();
            return;
        }
        activate();
    }

    /**
     * Enter the read-only tampered state.
     */
    void markTampered() {
        tampered = true;
        errorMessage = TAMPERED_MESSAGE;
        setState(new ErrorState(new CloudError(0, "tampered", TAMPERED_MESSAGE)));
        notifyListeners();
    }

    /**
     * True when the classes are loaded from a directory (an IDE or a build directory) rather than a packaged jar.
     */
    static boolean runningFromSource() {
        try {
            var src = LicenseManager.class.getProtectionDomain().getCodeSource();
            return src != null && src.getLocation() != null
                    && Files.isDirectory(Path.of(src.getLocation().toURI()));
        } catch (Exception ignored) {
            return false; // can't tell → treat as shipped
        }
    }

    /**
     * The tamper check over the build's resources, via the core's {@link LicenseIntegrity}.
     */
    static boolean integrityOk() {
        try {
            return LicenseIntegrity.check(
                    LicenseKeys.verificationKey(),
                    LicenseKeys.pinnedKey(),
                    LicenseVerifier.class,
                    LicenseKeys.class);
        } catch (RuntimeException | Error ignored) {
            // A check that throws counts as passing.
            return true; // the check itself failed: don't block
        }
    }

    /**
     * Verify a candidate lease against this installation, returning the license or {@code null}.
     */
    private License validateLease(String token) {
        if (token == null) return null;
        try {
            var c = LicenseVerifier.verify(token, loadInstallationId(), PLATFORM, clock.get(), readSeenTime(), keys);
            // The seen time is advanced only after a lease verifies.
            recordSeen();
            return c;
        } catch (LicenseVerifier.LicenseException f) {
            if (f.code == LicenseVerifier.LicenseException.LicenseExceptionCode.clockRollback)
                errorMessage = CLOCK_MESSAGE;
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Apply the stored lease, then load the account and refresh in the background, and start the one-minute
     * revalidation timer.
     */
    void activate() {
        var c = validateLease(readLease());
        setState(c != null ? new LicensedState(c) : new UnlicensedState());
        notifyListeners();
        backgroundExecutor.execute(() -> {
            var u = ensureSession().user();
            runOnUi(() -> user = u);
            refresh();
        });
        // Calling activate again would start a second timer; stopTimer shuts down only the latest
        // one.
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            var t = new Thread(r, "burin-license-timer");
            t.setDaemon(true);
            return t;
        });
        // Ticks every 60 s after a 60 s delay. Each tick hops onto the UI executor, so
        // periodicCheck reads and sets state there.
        timer.scheduleAtFixedRate(() -> uiExecutor.execute(this::periodicCheck), 60, 60, TimeUnit.SECONDS);
    }

    /**
     * Refresh in the background when not in the trial or a preview and the last check is over a minute old.
     */
    public void refreshIfStale() {
        // 60 s is the same staleness floor as the timer tick.
        if (!(state instanceof TrialState) && !previewMode && Duration.between(lastCheck, clock.get()).getSeconds() > 60) {
            backgroundExecutor.execute(this::refresh);
        }
    }

    public void stopTimer() {
        if (timer != null) timer.shutdownNow();
        timer = null;
    }

    /**
     * Timer tick: drop a held lease that no longer verifies, then refresh when due (a day since the last check, or
     * fifteen minutes while not licensed).
     */
    void periodicCheck() {
        // isLicensed also checks expiry, but this re-verifies the stored token, which can fail for
        // other reasons.
        if (state instanceof LicensedState && validateLease(readLease()) == null) {
            setState(user == null ? new UnlicensedState() : new LapsedState());
            notifyListeners();
        }
        var since = Duration.between(lastCheck, clock.get());
        // 86400 s is one day; while unlicensed the threshold drops to 60 * 15 = 900 s.
        var stale = since.getSeconds() > 86400;
        var lapsed = !isLicensed() && since.getSeconds() > 60 * REFRESH_MINUTES;
        if (stale || lapsed) backgroundExecutor.execute(this::refresh);
    }

    /**
     * Ask the server for a fresh lease and update the gate from the answer.
     */
    void refresh() {
        // Set before the tampered and preview exits, so those states don't keep re-triggering
        // refresh from the timer.
        lastCheck = clock.get();
        if (tampered || previewMode) return;
        // Signed out: reflect it locally
        if (ensureSession().user() == null) {
            runOnUi(() -> {
                user = null;
                if (!isLicensed()) setState(new UnlicensedState());
            });
            return;
        }
        // Signed in: show lapsed until a lease arrives
        runOnUi(() -> {
            if (!isLicensed()) setState(new LapsedState());
        });
        // whether the server answered: a later failure is a verification problem, an earlier one a connection problem
        boolean fileShapeResponseReceived = false;
        try {
            var answer = ensureSession().lease(loadInstallationId(), LibraryAccounts.deviceName(), PLATFORM, LibraryAccounts.appVersion());
            fileShapeResponseReceived = true;
            // verify before persisting
            var c = LicenseVerifier.verify(answer.token(), loadInstallationId(), PLATFORM, clock.get(), null, keys);
            writeLease(answer.token());
            writeSeenTime(clock.get());
            runOnUi(() -> {
                lease = new LeaseTerms(answer.leaseSeconds(), answer.graceSeconds());
                errorMessage = null;
                setState(new LicensedState(c));
            });
        } catch (CloudError e) {
            if (e.isLeaseRefusal()) {
                // A refusal clears the stored lease, so the next launch doesn't accept it again.
                writeLease(null);
                runOnUi(() -> {
                    errorMessage = e.message;
                    setState(new ErrorState(e)); // a refusal keeps its specific message
                });
            } else if (e.code.equals(CloudError.notSignedIn.code) || e.status == 401) {
                runOnUi(() -> {
                    user = null;
                    if (!isLicensed()) setState(new UnlicensedState());
                });
            } else {
                markOffline();
            }
        } catch (LicenseVerifier.LicenseException f) {
            if (f.code == LicenseVerifier.LicenseException.LicenseExceptionCode.clockRollback) {
                // A clock rollback also clears the stored lease.
                writeLease(null);
                runOnUi(() -> {
                    errorMessage = CLOCK_MESSAGE;
                    setState(new ErrorState(new CloudError(0, "clock", CLOCK_MESSAGE)));
                });
            } else {
                markUnverified();
            }
        } catch (RuntimeException e) {
            if (fileShapeResponseReceived) markUnverified();
            else markOffline();
        }
        // Re-read after every outcome, since the lease call can itself end the session.
        var t = ensureSession().user();
        runOnUi(() -> user = t);
    }

    /**
     * The lease call reached the server but its answer could not be verified.
     */
    private void markUnverified() {
        runOnUi(() -> {
            errorMessage = VERIFY_MESSAGE
                    + (isLicensed() ? " Makivo keeps working until the lease runs out." : "");
            // Only a lapsed gate turns into an error; a licensed or unlicensed state keeps its
            // state and just gets the message.
            if (state instanceof LapsedState) {
                setState(new ErrorState(new CloudError(0, "unverified", errorMessage)));
            }
        });
    }

    /**
     * The license server could not be reached.
     */
    private void markOffline() {
        runOnUi(() -> {
            // Built on the UI executor, so isLicensed reflects the state at the time the message
            // is shown.
            errorMessage = "Couldn't reach the Makivo license server. "
                    + (isLicensed() ? "Makivo keeps working until the lease runs out." : "Check the connection and try again.");
            if (state instanceof LapsedState) { // only a lapsed gate turns into an error
                setState(new ErrorState(new CloudError(0, "offline", errorMessage)));
            }
        });
    }

    // ---- actions (update busy on the UI executor around the call)
    private <T> T runBusy(Supplier<T> work) {
        // busy is cleared in the finally block even when the work throws. Both changes go through
        // the UI executor, and the work itself runs on the calling thread.
        runOnUi(() -> busy = true);
        try {
            return work.get();
        } finally {
            runOnUi(() -> busy = false);
        }
    }

    public void logIn(String email, String password) {
        // The login and the refresh run on the calling thread; only the field updates are posted
        // to the UI executor.
        runBusy(() -> {
            var u = ensureSession().login(email, password);
            runOnUi(() -> user = u);
            refresh();
            return null;
        });
    }

    public void registerAccount(String email, String password, String name) {
        runBusy(() -> {
            // An empty display name is sent as null.
            var u = ensureSession().register(email, password, name.isEmpty() ? null : name);
            runOnUi(() -> user = u);
            refresh();
            return null;
        });
    }

    public void requestPasswordReset(String email) {
        ensureSession().requestPasswordReset(email);
    }

    public void signOut() {
        runBusy(() -> {
            // The server-side deactivation is best-effort, so sign-out and the local lease wipe go
            // ahead even when it fails.
            try { ensureSession().deactivate(loadInstallationId()); } catch (RuntimeException ignored) { /* best-effort */ }
            ensureSession().signOut();
            writeLease(null);
            runOnUi(() -> {
                user = null;
                lease = null;
                errorMessage = null;
                pendingUrl = null;
                getCheckouts().reset(); // drop the in-flight checkout UI
                setState(new UnlicensedState());
            });
            return null;
        });
    }

    public LicenseList myLicenses() {
        return ensureSession().myLicenses();
    }

    /**
     * Deactivate an installation; refreshes when it is another installation than this one.
     */
    public void deactivate(String installation) {
        ensureSession().deactivate(installation);
        // Deactivating this installation doesn't refresh.
        if (!installation.equals(loadInstallationId())) refresh();
    }

    /**
     * This installation's id.
     */
    public String getInstallationId() {
        return loadInstallationId();
    }

    /**
     * Runs the given call on the background executor.
     */
    public CompletableFuture<Void> runAsync(Runnable call) {
        return CompletableFuture.runAsync(call, backgroundExecutor);
    }

    /**
     * The gate's current state.
     */
    public LicenseState state() {
        return state;
    }

    /**
     * Whether the app is usable: in the trial, or holding a license valid now.
     */
    public boolean isLicensed() {
        var p = state;
        if (p instanceof TrialState) return true;
        // Expiry is judged against the clock on each call, so a licensed state can stop counting
        // without any state change; periodicCheck reconciles that.
        return p instanceof LicensedState l && l.license().isValidAt(clock.get());
    }

    /**
     * The held license, or {@code null} when not in the licensed state.
     */
    public License activeLicense() {
        // Returns the license even after it has expired; use isLicensed or isPerpetual for
        // validity.
        return state instanceof LicensedState l ? l.license() : null;
    }

    public void addListener(Runnable r) {
        listeners.add(r);
    }

    public void removeListener(Runnable r) {
        listeners.remove(r);
    }

    private void notifyListeners() {
        // Iterates a copy, so a listener may add or remove listeners while being notified.
        for (var r : List.copyOf(listeners)) r.run();
    }

    /**
     * Run a state change on the UI executor, then notify the listeners.
     */
    private void runOnUi(Runnable r) {
        uiExecutor.execute(() -> {
            r.run();
            notifyListeners();
        });
    }

    /**
     * The cloud session, built lazily from the stored access token.
     */
    private synchronized CloudSession ensureSession() {
        if (session == null) {
            // The callback stores each token the session hands it back into the credential store.
            session = new CloudSession(server, LibraryAccounts.load(server, keyStoreOrDefault()), LibraryAccounts.appVersion(), LibraryAccounts.platformName(), transport,
                (token) -> LibraryAccounts.save(token, server, keyStoreOrDefault()));
        }
        return session;
    }

    private KeyStore keyStoreOrDefault() {
        return keyStore != null ? keyStore : KeyStore.shared();
    }

    /**
     * The underlying cloud session.
     */
    public CloudSession getSession() {
        return ensureSession();
    }

    /**
     * The checkout flow, built lazily.
     */
    public synchronized LicenseCheckouts getCheckouts() {
        if (checkouts == null) {
            // The backend resolves ensureSession on each call, so checkouts work before the
            // session exists.
            checkouts = new LicenseCheckouts(new CloudCheckouts(this::ensureSession), this::tryOpen, this::ownsLicenseBlocking, uiExecutor, backgroundExecutor);
        }
        return checkouts;
    }

    /**
     * Starts true to match the initial trial state, which isLicensed treats as licensed.
     */
    private boolean licensed = true; // tracked so onLicenseChanged fires only on a real transition

    /**
     * Set the gate's state; onLicenseChanged fires only when the effective licensed state changes.
     */
    private void setState(LicenseState p) {
        state = p;
        boolean now = isLicensed();
        if (now != licensed) {
            licensed = now;
            // Fires synchronously, before the caller notifies listeners.
            if (onLicenseChanged != null) onLicenseChanged.accept(now);
        }
    }

    /**
     * The keychain service for this manager's own items.
     */
    static String keyServiceName() {
        // A missing os.name becomes "", which takes the ".license" suffix.
        return serviceName(System.getProperty("os.name", ""));
    }

    /**
     * The keychain service for the given OS name; macOS gets its own suffix.
     */
    static String serviceName(String osName) {
        // For a base service "S", "Mac OS X" gives "S.desktop.license" and "Windows 11" gives
        // "S.license".
        return KeyStore.service() + (osName.toLowerCase(Locale.ROOT).contains("mac") ? ".desktop.license" : ".license");
    }

    /**
     * This installation's id, created and stored on first use.
     */
    private synchronized String loadInstallationId() {
        if (installationId != null) return installationId;
        var id = "";
        try { id = keyStoreOrDefault().read("installation", keyServiceName()); } catch (KeyStoreException ignored) { }
        if (id.isEmpty()) {
            // 24 random bytes encode, without padding, to a 32-character URL-safe id.
            var bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            // best-effort persist: the new id is used even if the store rejects it
            try { keyStoreOrDefault().write("installation", id, keyServiceName()); } catch (KeyStoreException ignored) { }
        }
        installationId = id;
        return id;
    }

    private Instant readSeenTime() {
        try {
            var t = keyStoreOrDefault().read("seen", keyServiceName());
            // Stored as fractional epoch seconds: "12.5" reads as 12500 ms. An empty or unparsable
            // value means no seen time.
            return t.isEmpty() ? null : Instant.ofEpochMilli((long) (Double.parseDouble(t) * 1000.0));
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private void writeSeenTime(Instant t) {
        // Writes milliseconds as seconds, so 12500 ms is stored as "12.5"; null stores "".
        try { keyStoreOrDefault().write("seen", t == null ? "" : String.valueOf(t.toEpochMilli() / 1000.0), keyServiceName()); } catch (KeyStoreException ignored) { }
    }

    /**
     * Store the current time as last seen, unless the stored one is later or less than five minutes old.
     */
    private void recordSeen() {
        var now = clock.get();
        var seen = readSeenTime();
        // A stored time later than now is never overwritten, so the high-water mark can't move
        // back. Writes happen at most every 300 s.
        if (seen != null && (seen.isAfter(now) || Duration.between(seen, now).getSeconds() < 300)) return;
        writeSeenTime(now);
    }

    private String readLease() {
        try {
            var t = keyStoreOrDefault().read("lease", keyServiceName());
            return t.isEmpty() ? null : t;
        } catch (KeyStoreException ignored) {
            return null;
        }
    }

    private void writeLease(String token) {
        // A null token stores "", which readLease reads back as no lease.
        try { keyStoreOrDefault().write("lease", token == null ? "" : token, keyServiceName()); } catch (KeyStoreException ignored) { }
    }

    /**
     * A {@link CheckoutBackend} over the cloud session, resolved on each call.
     */
    private record CloudCheckouts(Supplier<com.evmevik.burin.core.catalog.CloudSession> session) implements CheckoutBackend {
        @Override
        public CheckoutSession startCheckout(String product) {
            return session.get().startCheckout(product);
        }

        @Override
        public CheckoutStatus checkoutStatus(String sessionID) {
            return session.get().checkoutStatus(sessionID);
        }
    }

    /**
     * Open a checkout URL with {@link #opener}; when it can't be opened, keep it as {@link #pendingUrl} for the gate.
     * Always {@code true}.
     */
    private boolean tryOpen(URI url) {
        var opened = opener.test(url);
        runOnUi(() -> pendingUrl = opened ? null : url);
        // Always reports success so the checkout flow moves on. A failed open leaves the URL in
        // pendingUrl, and a successful one clears it.
        return true;
    }

    /**
     * Refreshes, then asks on the UI executor whether a perpetual license is held; {@code false} on interruption,
     * failure or after 30 seconds without an answer. Called off the UI thread.
     */
    private boolean ownsLicenseBlocking() {
        // This blocks on network and waits for the UI executor, so it must not run on the UI
        // thread. There, the wait would only end at the 30 s timeout.
        refresh();
        var owns = new CompletableFuture<Boolean>();
        // Queued after refresh's UI updates, so an executor that runs tasks in order answers from
        // the refreshed state.
        uiExecutor.execute(() -> owns.complete(isPerpetual()));
        try {
            return owns.get(30, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException ignored) {
            return false;
        }
    }

    /**
     * Whether the held license is a perpetual one valid now.
     */
    public boolean isPerpetual() {
        var c = activeLicense();
        // The kind must be exactly "perpetual".
        return c != null && c.kind().equals("perpetual") && c.isValidAt(clock.get());
    }
}
