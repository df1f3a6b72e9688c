package com.evmevik.burin.desktop.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.catalog.CatalogJson;
import com.evmevik.burin.core.catalog.CloudError;
import com.evmevik.burin.core.catalog.CloudLog;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.CloudSessionEnd;
import com.evmevik.burin.core.catalog.CloudSignUp;
import com.evmevik.burin.core.catalog.CloudTokens;
import com.evmevik.burin.core.catalog.CloudTransport;
import com.evmevik.burin.core.catalog.CloudTransports;
import com.evmevik.burin.core.catalog.CloudUser;
import com.evmevik.burin.core.catalog.CloudVerificationNeeded;
import com.evmevik.burin.core.licensing.AccountDeletionError;
import com.evmevik.burin.core.licensing.CheckoutController;
import com.evmevik.burin.core.licensing.CheckoutService;
import com.evmevik.burin.core.licensing.CheckoutSession;
import com.evmevik.burin.core.licensing.CheckoutStatus;
import com.evmevik.burin.core.licensing.Integrity;
import com.evmevik.burin.core.licensing.LeaseVerifier;
import com.evmevik.burin.core.licensing.Entitlement;
import com.evmevik.burin.core.licensing.LicenseList;
import com.evmevik.burin.core.licensing.SeatLease;
import com.evmevik.burin.kit.KeyStore;
import com.evmevik.burin.kit.KeyStoreException;

import java.awt.Desktop;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * License and account switch for the desktop app: holds the license state,
 * the signed-in account and the stored lease, and tells the model whether
 * editing is allowed.
 *
 * The states:
 *   Unchecked - no check has begun; editing is allowed.
 *   Checking - the launch check is still in flight.
 *   EmailPendingLicense - no license is held.
 *   TrialLicense - signed in, no usable license yet.
 *   LapsedLicense - a verified license; editing is allowed while it is valid.
 *   LimitedLicense - the license was refused or could not be verified.
 */
public final class HookSwitch {

    /** Minutes between checks while editing is locked. */
    public static final int GRACE_MINUTES = 15;
    public static final String PLATFORM = "desktop";

    public sealed interface LicenseState
            permits Unchecked, Checking, EmailPendingLicense, TrialLicense,
                    LapsedLicense, LimitedLicense {}
    public record Unchecked() implements LicenseState {}
    public record Checking() implements LicenseState {}
    public record EmailPendingLicense() implements LicenseState {}
    public record TrialLicense() implements LicenseState {}
    /** Holds a verified license. */
    public record LapsedLicense(Entitlement license) implements LicenseState {}
    /** Carries the reason editing is locked. */
    public record LimitedLicense(CloudError error) implements LicenseState {}

    /** The two counts that came with the last lease. */
    public record Lease(int active, int limit) {}

    private volatile LicenseState state = new Unchecked();
    /** The message shown with the license state, or null. */
    public volatile String message;
    /** The signed-in account, or null. */
    public volatile CloudUser user;
    /** The pending email confirmation, if any. */
    private volatile CloudVerificationNeeded pendingVerification;
    /** What stays displayable after the session ends. */
    private volatile AccountSnapshot lapsed;
    /** Set once the session has reached a verdict this run. */
    private volatile boolean settled = false;
    /** Set when the stored session could not be read; it is read again later. */
    private volatile boolean sessionUnreadable = false;
    public volatile Lease lease;
    public volatile boolean busy = false;
    /** Called with the new editing state whenever it changes. */
    public Consumer<Boolean> onLicensedChanged;

    /** Displayable facts for an account whose session has ended. */
    public record AccountSnapshot(String id, String email, String displayName,
                                  boolean emailPending) {}

    private final List<Runnable> listeners = new ArrayList<>();

    private final URI server;
    private volatile KeyStore store; // null means KeyStore.shared() at use time
    public final CloudTransport client;
    private final Executor ui;
    private final Executor background;
    private final Supplier<Instant> clock;
    private final Map<String, LeaseVerifier.Key> keys;

    private CloudSession session;
    private String installation; // lazily read from the key store

    private ScheduledExecutorService timer;
    private volatile Instant lastCheck = Instant.EPOCH;

    private CompletableFuture<StartupResult> startup;
    private final List<Runnable> deferred = new ArrayList<>();
    private boolean applyingStartup;

    /** The startup integrity check, replaceable for tests. */
    BooleanSupplier integrity = HookSwitch::integrityCheck;

    public HookSwitch(URI server, KeyStore store, CloudTransport transport,
                      Executor ui, Executor background,
                      Supplier<Instant> clock, Map<String, LeaseVerifier.Key> keys) {
        this.server = server; this.store = store; this.client = transport;
        this.ui = ui; this.background = background; this.clock = clock;
        this.keys = keys;
    }

    public HookSwitch(Executor ui) {
        this(defaultServer(),
                null,
                CloudTransports.urlSession,
                ui,
                Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "burin-license");
                    t.setDaemon(true);
                    return t;
                }),
                Instant::now,
                LeaseVerifier.KEYS);
    }

    public static URI defaultServer() {
        String env = System.getenv("BURIN_LICENSE_SERVER");
        // An empty variable counts as unset.
        return URI.create((env != null && !env.isEmpty())
                ? env
                : "https://api.license.example");
    }

    /** The key-store service name; macOS uses its own entry. */
    static String serviceName() {
        return serviceNameFor(System.getProperty("os.name", ""));
    }

    static String serviceNameFor(String osName) {
        // The suffix depends only on whether the OS name contains "mac", ignoring case.
        return KeyStore.service()
               + (osName.toLowerCase(Locale.ROOT).contains("mac")
                  ? ".desktop.license" : ".license");
    }

    public LicenseState state() { return state; }

    /** True when editing is allowed. */
    public boolean isUsable() {
        LicenseState p = state;
        // Unchecked allows editing, so the app can be used before any check has run.
        if (p instanceof Unchecked) return true;
        // Validity is checked against the clock on each call, so a license can stop being usable
        // without any state change.
        return (p instanceof LapsedLicense l) && l.license().isValidAt(clock.get());
    }

    /** The license currently held, or null. */
    public Entitlement currentLicense() {
        return (state instanceof LapsedLicense l) ? l.license() : null;
    }

    public void addListener(Runnable r) { listeners.add(r); }
    public void removeListener(Runnable r) { listeners.remove(r); }

    private final List<Runnable> accountListeners = new ArrayList<>();
    /** The account state the account listeners last heard of. */
    private CloudAccountState heardAccount = CloudAccountState.UNKNOWN;

    /** Called, after the listeners, whenever {@link #account()} has changed. */
    public void addAccountListener(Runnable r) { accountListeners.add(r); }

    private void notifyListeners() {
        // Iterate over a copy so a listener may remove itself.
        for (Runnable r : List.copyOf(listeners)) r.run();
        CloudAccountState now = account();
        if (!now.equals(heardAccount)) {
            heardAccount = now;
            for (Runnable r : List.copyOf(accountListeners)) r.run();
        }
    }

    /** Runs a mutation on the UI executor, then notifies listeners. */
    private void runOnUi(Runnable r) {
        ui.execute(() -> { r.run(); notifyListeners(); });
    }

    // --- the cloud account (created lazily) ---

    private synchronized CloudSession currentSession() {
        if (session == null) {
            LibraryAccounts.Read stored = LibraryAccounts.read(server, keyStore());
            // A failed read still creates a session with no tokens. The flag makes recoverTokens
            // retry the read instead of treating the account as gone.
            if (stored.failed()) {
                // A failed read must not erase the account; it is retried later.
                sessionUnreadable = true;
                CloudLog.account.warning(
                    "Couldn't read the stored session (" + stored.problem()
                    + "); it is read again at the next renewal");
            } else if (stored.problem() != null) {
                CloudLog.account.warning(
                    "The stored session isn't one Makivo can read ("
                    + stored.problem() + ")");
            }
            CloudSession s = new CloudSession(server, stored.tokens(),
                    LibraryAccounts.appVersion(), LibraryAccounts.platformName(),
                    client,
                    t -> LibraryAccounts.save(t, server, keyStore()));
            s.watch((t, end) -> onSessionChanged(s, t, end));
            session = s;
        }
        return session;
    }

    public AccountSnapshot lapse() {
        return lapsed;
    }

    /** The account state: UNKNOWN until the session has settled this run. */
    public CloudAccountState account() {
        // Preview and an unsettled session both report UNKNOWN, so callers never act on a guessed
        // account.
        if (previewing || !settled) return CloudAccountState.UNKNOWN;
        CloudUser u = user;
        if (u != null) return new CloudAccountState.Live(u.id());
        AccountSnapshot l = lapsed;
        if (l != null) return new CloudAccountState.Lapsed(l.id(), l.emailPending());
        return CloudAccountState.SIGNED_OUT;
    }

    /** Tracks session changes reported by the CloudSession. */
    private void onSessionChanged(CloudSession s, CloudTokens t,
                                  CloudSessionEnd end) {
        // Session events are ignored entirely while a preview runs.
        if (previewing) return; // the preview owns the session
        if (t != null) {
            CloudUser u = t.user();
            rememberUser(u);
            runOnUi(() -> { setUser(u); settled = true; });
            return;
        }
        // Tokens cleared without an end reason mean a local sign-out. That is stored as
        // SIGNED_OUT, so later launches show no lapsed account.
        if (end == null) {
            // Cleared without a verdict: a local sign-out.
            writeStoredAccount(StoredAccount.SIGNED_OUT);
            runOnUi(() -> {
                setUser((CloudUser) null);
                lapsed = null;
                if (!isUsable()) setState(new EmailPendingLicense());
            });
            return;
        }
        CloudUser before = user;
        if (end == CloudSessionEnd.EMAIL_UNVERIFIED) {
            CloudVerificationNeeded verification = s.pendingVerification();
            if (verification == null) {
                // The session may not hold a confirmation. One is then built from the last shown
                // email, or an empty one, with an empty message.
                verification = new CloudVerificationNeeded(
                    before != null && before.email() != null
                        ? before.email() : "",
                    "");
            }
            holdForVerification(verification, before);
            return;
        }
        AccountSnapshot gone = lapsedFrom(readStoredAccount(), before);
        runOnUi(() -> {
            setUser((CloudUser) null);
            lapse(gone, "the server refused the session");
            if (!isUsable()) setState(new EmailPendingLicense());
            settled = true;
        });
    }

    /** Sets the user; a signed-in user clears the lapsed snapshot. */
    private void setUser(CloudUser u) {
        AccountSnapshot l = lapsed;
        if (u != null && l != null) {
            // Signing in under any account clears the snapshot. The logs differ only in whether it
            // was the same account.
            if (l.id().equals(u.id())) {
                CloudLog.account.info("Session back for account "
                                      + CloudLog.tag(u.id()));
            } else {
                CloudLog.account.info(
                    "Account " + CloudLog.tag(u.id())
                    + " signed in while files were held for account "
                    + CloudLog.tag(l.id()));
            }
            lapsed = null;
        }
        user = u;
    }

    /** Records a lapsed account, logging the reason. A lapse of the same
        account keeps the earlier fields where present. */
    private void lapse(AccountSnapshot l, String reason) {
        // A lapse is never recorded while a user is signed in.
        if (l == null || user != null) return;
        AccountSnapshot was = lapsed;
        // When the same account lapses again, earlier email and name win, and the pending flag is
        // kept once set.
        if (was != null && was.id().equals(l.id())) {
            lapsed = new AccountSnapshot(l.id(),
                was.email() != null ? was.email() : l.email(),
                was.displayName() != null ? was.displayName()
                                          : l.displayName(),
                was.emailPending() || l.emailPending());
            return;
        }
        lapsed = l;
        CloudLog.account.warning("Session lapsed for account "
                                 + CloudLog.tag(l.id()) + ": " + reason);
    }

    /** The account that lapsed: from the stored account if there is one,
        else the last shown user, else the held license's account. */
    private AccountSnapshot lapsedFrom(StoredAccount last, CloudUser shown) {
        if (last != null) {
            // An explicit sign-out record, or one without an id, means there is no lapsed account
            // to show. The later fallbacks are skipped too.
            if (last.signedOut() || last.id() == null) return null;
            return new AccountSnapshot(last.id(), last.email(),
                                       last.displayName(),
                                       last.unverified() != null);
        }
        if (shown != null) {
            return new AccountSnapshot(shown.id(), shown.email(),
                                       shown.displayName(), false);
        }
        Entitlement lic = currentLicense();
        // The license's account is used only while the license is still valid and names a
        // non-empty account id.
        if (lic != null && lic.isValidAt(clock.get())
                && lic.userId() != null && !lic.userId().isEmpty()) {
            return new AccountSnapshot(lic.userId(), null, null, false);
        }
        return null;
    }

    /** Reads the stored session again after an earlier failed read and
        adopts its tokens if the session has none. */
    private CloudTokens recoverTokens() {
        LibraryAccounts.Read r = LibraryAccounts.read(server, keyStore());
        if (r.failed()) {
            CloudLog.account.warning(
                "The stored session still can't be read (" + r.problem() + ")");
            return null;
        }
        sessionUnreadable = false;
        CloudSession s = currentSession();
        // Stored tokens are adopted only into a session that has none, so a session signed in
        // since then is kept.
        if (r.tokens() != null && s.tokens() == null) {
            s.adopt(r.tokens());
            return r.tokens();
        }
        return s.tokens();
    }

    /** The stored account descriptor: display facts plus the pending
        confirmation message, if any. */
    record StoredAccount(String id, String email, String displayName,
                         String unverified, boolean signedOut) {
        static final StoredAccount SIGNED_OUT =
                new StoredAccount(null, null, null, null, true);

        String toJson() {
            ObjectNode o = MAPPER.createObjectNode();
            if (id != null) o.put("id", id);
            if (email != null) o.put("email", email);
            if (displayName != null) o.put("displayName", displayName);
            if (unverified != null) o.put("unverified", unverified);
            if (signedOut) o.put("signedOut", true);
            return o.toString();
        }

        /** Null when the text is not a JSON object or can't be parsed. */
        static StoredAccount fromJson(String text) {
            try {
                JsonNode o = MAPPER.readTree(text);
                if (o == null || !o.isObject()) return null;
                // Non-string values read as absent.
                return new StoredAccount(
                    s(o, "id"),
                    s(o, "email"),
                    s(o, "displayName"),
                    s(o, "unverified"),
                    o.path("signedOut").asBoolean(false));
            } catch (Exception e) {
                return null;
            }
        }

        private static String s(JsonNode o, String key) {
            JsonNode v = o.get(key);
            return (v != null && v.isTextual()) ? v.textValue() : null;
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Object storedLock = new Object();
    /** The cached stored account; only a real change touches the store. */
    private StoredAccount storedAccount;
    private boolean storedLoaded = false;
    /** Overrides the connectivity probe when set. */
    private volatile Boolean forcedOnline;

    /** The stored account, read from the key store once per process. */
    StoredAccount readStoredAccount() {
        synchronized (storedLock) {
            if (!storedLoaded) {
                StoredAccount a = null;
                try {
                    String json = keyStore().read("account", serviceName());
                    if (json != null && !json.isEmpty()) {
                        a = StoredAccount.fromJson(json);
                    }
                } catch (RuntimeException ignored) {} // unreadable store: no stored account
                storedAccount = a;
                storedLoaded = true;
            }
            return storedAccount;
        }
    }

    private void writeStoredAccount(StoredAccount account) {
        synchronized (storedLock) {
            // The equality check relies on record equals, so writing the same account again costs
            // no key-store write. Null equals null once loaded.
            if (storedLoaded && Objects.equals(account, storedAccount)) {
                return; // unchanged: no write
            }
            storedAccount = account;
            storedLoaded = true;
        }
        try {
            keyStore().write("account",
                account == null ? "" : account.toJson(), serviceName());
        } catch (KeyStoreException ignored) {} // keystore failure: the account simply isn't remembered this time
    }

    /** Remembers a signed-in account so the next launch can show it. */
    private void rememberUser(CloudUser u) {
        if (u != null) {
            writeStoredAccount(new StoredAccount(
                u.id(), u.email(), u.displayName(), null, false));
        }
    }

    private KeyStore keyStore() {
        return store != null ? store : KeyStore.shared();
    }

    /** The cloud account session. */
    public CloudSession session() { return currentSession(); }

    /** Cached connectivity, refreshed at most every five seconds. */
    private volatile boolean onlineCache = true;
    private volatile long onlineCheckedAt = 0L;
    public static final boolean PREVIEW_ENABLED = false;
    private CheckoutController checkoutController;
    /** The checkout page to show when the browser could not be opened. */
    public volatile URI fallbackUrl;

    public boolean reachable() {
        Boolean forced = forcedOnline;
        // A forced value bypasses the probe and its cache entirely. Passing null restores probing.
        if (forced != null) return forced;
        long now = System.nanoTime();
        // 5,000,000,000 ns is five seconds. A zero timestamp means the network was never probed,
        // so the first call always probes.
        if (onlineCheckedAt == 0L || now - onlineCheckedAt > 5000000000L) {
            onlineCache = probeNetwork();
            onlineCheckedAt = now;
        }
        return onlineCache;
    }

    public void forceOnline(Boolean online) {
        forcedOnline = online;
    }

    /** True when some non-loopback interface is up with an address; errors
        count as online. */
    static boolean probeNetwork() {
        try {
            Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
            // A platform that lists no interfaces at all counts as online, like an error does.
            if (all == null) return true;
            while (all.hasMoreElements()) {
                NetworkInterface n = all.nextElement();
                if (n.isUp() && !n.isLoopback() && n.getInetAddresses().hasMoreElements()) {
                    return true;
                }
            }
            return false;
        } catch (SocketException | RuntimeException e) {
            return true;
        }
    }

    public boolean ownsPerpetual() {
        Entitlement l = currentLicense();
        return l != null && l.kind().equals("perpetual") && l.isValidAt(clock.get());
    }

    public synchronized CheckoutController checkout() {
        if (checkoutController == null) {
            checkoutController = new CheckoutController(
                new SessionSource(this::currentSession),
                this::openCheckoutUrl,
                this::ownsPerpetualOnUi,
                ui, background);
            checkoutController.addListener(this::notifyListeners);
        }
        return checkoutController;
    }

    private record SessionSource(Supplier<CloudSession> session) implements CheckoutService {
        @Override public CheckoutSession startCheckout(String product) {
            return session.get().startCheckout(product);
        }
        @Override public CheckoutStatus checkoutStatus(String sessionID) {
            return session.get().checkoutStatus(sessionID);
        }
    }

    /** Refreshes the lease, then asks on the UI executor whether a
        perpetual license is owned. No answer within 30 seconds reads false. */
    private boolean ownsPerpetualOnUi() {
        refreshLease();
        CompletableFuture<Boolean> owns = new CompletableFuture<>();
        ui.execute(() -> owns.complete(ownsPerpetual()));
        try {
            // The UI executor answers, so the state is read where it is changed. No answer in 30
            // seconds, or interruption, reads false.
            return owns.get(30, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException | TimeoutException e) {
            return false;
        }
    }

    /** Opens the checkout page; when the browser fails, the page is kept in
        {@link #fallbackUrl}. Always returns true. */
    private boolean openCheckoutUrl(URI url) {
        boolean opened = browser.test(url);
        // The URL is kept only when the browser could not be opened. A later success clears it.
        runOnUi(() -> fallbackUrl = opened ? null : url);
        // True is returned even when the browser failed, so the checkout goes on and fallbackUrl
        // is shown.
        return true;
    }

    /** Opens a URL; replaceable for tests. */
    public Predicate<URI> browser = HookSwitch::openInBrowser;
    private volatile boolean previewing;
    static final String TAMPERED_MESSAGE =
        "This copy of Makivo has been changed since it was installed, so it " +
        "runs in limited mode. Please reinstall Makivo from Tessel Works.";
    private volatile boolean tampered;
    static final String CLOCK_MESSAGE =
        "This device's clock is set earlier than Makivo has already seen. " +
        "Set the correct date and time, then reopen Makivo.";
    static final String VERIFY_MESSAGE =
        "Makivo couldn't verify the license it received. Please try again; if " +
        "it keeps happening, contact Tessel Works support " +
        "(https://support.example/burin).";

    /** Opens the URL in the desktop browser; false when that isn't possible. */
    public static boolean openInBrowser(URI url) {
        try {
            if (!Desktop.isDesktopSupported()) return false;
            Desktop d = Desktop.getDesktop();
            if (!d.isSupported(Desktop.Action.BROWSE)) return false;
            d.browse(url);
            return true;
        } catch (Exception | Error e) {
            return false;
        }
    }

    /** Preview of the license and checkout screens; only when running from
        a class directory. */
    public void previewPurchase(String which) {
        if (!runningFromDirectory()) return;
        previewing = true;
        user = new CloudUser("u_preview", "preview", "Preview",
                "you@example.com", false, List.of("user"));
        // Only "thanks" shows a held license. Every other name shows the trial-ended refusal.
        setState("thanks".equals(which)
            ? new LapsedLicense(new Entitlement("perpetual", "l_preview", "u_preview",
                clock.get().plus(Duration.ofDays(30)), null, 1, List.of()))
            : new LimitedLicense(new CloudError(402, "trial_ended",
                "Your free trial has ended. Buy Makivo to keep designing.")));
        CheckoutController.Phase phase;
        switch (which) {
            case "waiting": phase = CheckoutController.Phase.WAITING; break;
            case "timeout": phase = CheckoutController.Phase.TIMED_OUT; break;
            case "clearing": phase = CheckoutController.Phase.CLEARING; break;
            case "pending": phase = CheckoutController.Phase.PENDING; break;
            case "thanks": phase = CheckoutController.Phase.THANKS; break;
            case "unavailable": phase = CheckoutController.Phase.UNAVAILABLE; break;
            default: phase = CheckoutController.Phase.IDLE; break;
        }
        checkout().show(phase);
        notifyListeners();
    }

    /** Wires the model and starts the license check. */
    public void activate(AppModel model) {
        wireModel(model);
        start();
    }

    /** Keeps the model's read-only flag in step with the editing state. */
    public void wireModel(AppModel model) {
        onLicensedChanged = licensed -> {
            model.readOnly = !licensed;
            // While Checking, editing is locked without opening the license screen.
            if (!licensed && !(state instanceof Checking)) {
                model.showLicense = true;
            }
            model.changed();
        };
        addListener(model::changed);
        // A verdict reached before the model was wired is handed on now.
        if (!isUsable()) onLicensedChanged.accept(false);
    }

    public void start() {
        // Only the first call proceeds, because any later state is no longer Unchecked.
        if (!(state instanceof Unchecked)) return; // runs once
        // The installation id is set on the session in the background, so the key-store read stays
        // off the UI thread.
        background.execute(() -> currentSession().setInstallationID(installationId()));
        if (licenseDisabled()) {
            // Licensing is off: only the account is read.
            background.execute(() -> {
                CloudUser u = currentSession().user();
                runOnUi(() -> { setUser(u); settled = true; });
            });
            return;
        }
        // startCheck must run before whenComplete below, because that call needs the startup
        // future set.
        startCheck();
        // Entering Checking makes setState refuse every other state until applyStartup sets
        // applyingStartup.
        setState(new Checking());
        notifyListeners();
        // A failed startup future becomes an intact result with no license. That ends in
        // EmailPendingLicense, not in tampered mode.
        startup.whenComplete((result, failure) ->
            ui.execute(() -> applyStartup(
                    result != null ? result : new StartupResult(true, null, false))));
    }

    /** Licensing is off only with BURIN_LICENSE=off when running from a
        class directory. */
    private static boolean licenseDisabled() {
        // Both conditions are needed: the environment variable alone does not turn licensing off.
        return "off".equals(System.getenv("BURIN_LICENSE"))
            && runningFromDirectory();
    }

    private record StartupResult(boolean intact,
                                 Entitlement license,
                                 boolean clockEarlier) {}

    /** Starts the integrity check and the stored lease read off the UI
        thread. */
    public void startCheck() {
        if (startup != null) return; // runs once
        if (licenseDisabled()) {
            startup = CompletableFuture.completedFuture(
                    new StartupResult(true, null, false));
            return;
        }
        CompletableFuture<Boolean> intact = CompletableFuture.supplyAsync(
                () -> integrity.getAsBoolean(), background);
        CompletableFuture<LicenseLookup> stored = CompletableFuture.supplyAsync(() -> {
            try {
                // Any runtime failure reading or checking the stored lease means no license and no
                // clock verdict.
                return lookup(readLease());
            } catch (RuntimeException ignored) {
                return new LicenseLookup(null, false); // unreadable key store: act as no lease
            }
        }, background);
        // When the integrity check fails, the stored license and the clock verdict are dropped. A
        // copy that is not intact starts with neither.
        startup = intact.thenCombine(stored, (ok, s) -> new StartupResult(
                ok, ok ? s.license() : null, ok && s.clockEarlier()));
    }

    private void applyStartup(StartupResult result) {
        // The verdict is applied only while still in Checking. Deferred work runs either way, so
        // whenLicensed callers are never stranded.
        if (state instanceof Checking) {
            // This flag is what lets setState leave Checking. The finally block closes that window
            // again even if applying throws.
            applyingStartup = true;
            try {
                if (!result.intact()) {
                    markTampered();
                } else {
                    if (result.clockEarlier()) message = CLOCK_MESSAGE;
                    applyLicense(result.license());
                }
            } finally {
                applyingStartup = false;
            }
        }
        // Run what waited for the launch check.
        List<Runnable> waiting = List.copyOf(deferred);
        deferred.clear();
        for (Runnable r : waiting) r.run();
    }

    /** True while the launch check is in flight. */
    public boolean isChecking() { return state instanceof Checking; }

    /** Runs now when the launch check is done, else once it is. */
    public void whenLicensed(Runnable r) {
        // Work queued here runs in applyStartup, after the launch verdict has been applied.
        if (state instanceof Checking) deferred.add(r);
        else r.run();
    }

    void markTampered() {
        tampered = true;
        message = TAMPERED_MESSAGE;
        setState(new LimitedLicense(new CloudError(
            0, "tampered", TAMPERED_MESSAGE)));
        notifyListeners();
    }

    /** True in a development build, run from a class directory: the
        developer hooks are on. */
    public static boolean development() { return runningFromDirectory(); }

    /** The developer hooks' gate, as {@link #development()}. */
    public static boolean isEnabled() { return development(); }

    static boolean runningFromDirectory() {
        try {
            CodeSource src = HookSwitch.class.getProtectionDomain().getCodeSource();
            return src != null && src.getLocation() != null
                && Files.isDirectory(Path.of(src.getLocation().toURI()));
        } catch (Exception ignored) { return false; }
    }

    /** The default integrity check; a check that fails by throwing counts
        as not intact. */
    static boolean integrityCheck() {
        try {
            return Integrity.verify(
                LicenseKeys.verificationKey(), LicenseKeys.pinnedKey(),
                LeaseVerifier.class, LicenseKeys.class);
        } catch (RuntimeException | Error ex) {
            return false;
        }
    }

    private record LicenseLookup(Entitlement license, boolean clockEarlier) {}

    private LicenseLookup lookup(String token) {
        if (token == null) return new LicenseLookup(null, false);
        try {
            Entitlement license = LeaseVerifier.verify(
                token, installationId(), PLATFORM, clock.get(),
                readSeenTime(), keys);
            recordSeen();
            return new LicenseLookup(license, false);
        } catch (LeaseVerifier.Failure f) {
            // Only a clock-backwards failure sets the clock flag. Every other failure just means
            // no license.
            return new LicenseLookup(null, f.reason == LeaseVerifier.Failure.Reason.CLOCK_BACKWARDS);
        } catch (RuntimeException ignored) {
            return new LicenseLookup(null, false);
        }
    }

    private Entitlement licenseFromToken(String token) {
        LicenseLookup s = lookup(token);
        if (s.clockEarlier()) message = CLOCK_MESSAGE;
        return s.license();
    }

    void refreshFromLease() {
        applyLicense(licenseFromToken(readLease()));
    }

    private void applyLicense(Entitlement license) {
        // The stored lease decides editing at once; the account is resolved
        // in the background.
        setState((license != null)
            ? new LapsedLicense(license)
            : new EmailPendingLicense());
        notifyListeners();

        background.execute(() -> {
            CloudUser found = currentSession().user();
            // After an earlier failed read of the stored session, the store is read again before
            // the account is treated as absent.
            if (found == null && sessionUnreadable) {
                CloudTokens again = recoverTokens();
                if (again != null) found = again.user();
            }
            CloudUser u = found;
            StoredAccount last = (u == null) ? readStoredAccount() : null;
            AccountSnapshot gone = (u != null) ? null : lapsedFrom(last, null);
            // A pending confirmation is rebuilt only for a lapsed account whose stored record
            // carries the unverified message.
            CloudVerificationNeeded waiting =
                gone != null && last != null && last.unverified() != null
                    ? new CloudVerificationNeeded(
                        last.email() == null ? "" : last.email(), last.unverified())
                    : null;
            rememberUser(u);
            CloudUser found2 = u;
            runOnUi(() -> {
                setUser(found2);
                if (gone != null) lapse(gone, waiting != null
                    ? "email address not confirmed" : "no session at launch");
                // A confirmation already set, for example by signIn, is not overwritten by the
                // stored one.
                if (waiting != null && pendingVerification == null) {
                    pendingVerification = waiting;
                }
                settled = true;
            });
            refreshLease();
        });
        // Periodic check every minute.
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "burin-license-timer");
            t.setDaemon(true);
            return t;
        });
        // The tick posts to the UI executor, so periodicCheck runs alongside the other UI-side
        // state changes. The first tick comes 60 seconds in.
        timer.scheduleAtFixedRate(
            () -> ui.execute(this::periodicCheck), 60, 60, TimeUnit.SECONDS);
    }

    /** Refreshes when the last check is more than a minute old. */
    public void refresh() {
        if (state instanceof Unchecked || state instanceof Checking
                || previewing) return;
        // Strictly more than 60 seconds. Exactly 60 does not refresh.
        if (Duration.between(lastCheck, clock.get()).getSeconds() > 60) {
            background.execute(this::refreshLease);
        }
    }

    /** Refreshes on the calling thread when the last check is at least
        {@code seconds} old. */
    public void renew(long seconds) {
        if (state instanceof Unchecked || state instanceof Checking
                || previewing) return;
        // Unlike refresh, an age equal to seconds already refreshes. With 0, every call
        // refreshes.
        if (Duration.between(lastCheck, clock.get()).getSeconds() < seconds) return;
        refreshLease();
    }

    /** Stops the periodic check. */
    public void stopTimer() {
        if (timer != null) timer.shutdownNow();
        timer = null;
    }

    /** Re-checks the stored lease, and refreshes daily, or after
        {@link #GRACE_MINUTES} while editing is locked. */
    void periodicCheck() {
        // The stored lease is re-verified each minute, so a lease that expires while the app is
        // open locks editing within about a minute.
        if ((state instanceof LapsedLicense)
                && licenseFromToken(readLease()) == null) {
            // The lease lapsed while the app was open.
            setState((user == null) ? new EmailPendingLicense() : new TrialLicense());
            notifyListeners();
        }
        Duration since = Duration.between(lastCheck, clock.get());
        // Example: 86400 seconds is one day. When editing is locked the wait is GRACE_MINUTES * 60
        // = 900 seconds instead.
        boolean staleEnough = since.getSeconds() > 86400 // 24 hours
                || (!isUsable() && since.getSeconds() > GRACE_MINUTES * 60);
        if (staleEnough) background.execute(this::refreshLease);
    }

    /** Refreshes the account and the lease from the server. */
    public void refreshLease() {
        // lastCheck is stamped before the early returns, so skipped attempts also count toward the
        // 60-second and daily throttles.
        lastCheck = clock.get();
        // While Checking, setState would refuse any result, so nothing is fetched.
        if (state instanceof Checking) return; // the launch check owns this
        if (tampered) return; // the integrity verdict is final
        if (previewing) return; // the preview owns this account
        CloudUser signedIn = currentSession().user();
        if (signedIn == null && sessionUnreadable) {
            CloudTokens again = recoverTokens();
            if (again != null) signedIn = again.user();
        }
        CloudUser before = signedIn;
        if (before == null) {
            CloudVerificationNeeded v = currentSession().takeSignedOutUnverified();
            if (v != null) {
                holdForVerification(v, null);
                return;
            }
            AccountSnapshot gone = lapsedFrom(readStoredAccount(), user);
            runOnUi(() -> {
                setUser(null);
                if (gone != null) lapse(gone, "no session user");
                if (!isUsable()) {
                    setState(new EmailPendingLicense());
                }
                settled = true;
            });
            return;
        }
        rememberUser(before);
        runOnUi(() -> {
            if (!isUsable()) setState(new TrialLicense());
        });
        // This flag separates failures before an answer arrived (reported offline) from failures
        // after it (reported unverified).
        boolean received = false;
        try {
            SeatLease answer = currentSession().lease(
                installationId(),
                LibraryAccounts.deviceName(),
                PLATFORM,
                LibraryAccounts.appVersion());
            received = true;
            // A fresh lease is verified with no seen time, so the clock-backwards check only
            // applies to stored leases read at launch or in periodicCheck.
            Entitlement license = LeaseVerifier.verify(
                answer.lease(), installationId(), PLATFORM,
                clock.get(), null, keys);
            // The lease and the seen time are stored only after verification succeeds. A lease
            // that fails verification never replaces the stored one.
            writeLease(answer.lease());
            writeSeenTime(clock.get());
            runOnUi(() -> {
                lease = new Lease(answer.seatsUsed(), answer.seats());
                message = null;
                setState(new LapsedLicense(license));
            });
        } catch (CloudError e) {
            if (e.isEmailUnverified()) {
                CloudVerificationNeeded v = currentSession().takeSignedOutUnverified();
                if (v == null) {
                    currentSession().forgetSession();
                    v = new CloudVerificationNeeded(
                        before.email() == null ? "" : before.email(),
                        e.message);
                }
                holdForVerification(v, before);
                return;
            }
            // Only a server refusal erases the stored lease. Network and other errors keep it, so
            // editing goes on until it runs out.
            if (e.isLeaseRefusal()) {
                writeLease(null);
                runOnUi(() -> {
                    message = e.message;
                    setState(new LimitedLicense(e));
                });
            } else if (!e.code.equals(CloudError.notSignedIn.code) && e.status != 401) {
                reportOffline();
            } else {
                runOnUi(() -> {
                    setUser((CloudUser) null);
                    if (!isUsable()) setState(new EmailPendingLicense());
                });
            }
        } catch (LeaseVerifier.Failure f) {
            // A clock set backwards erases the lease and locks editing. Other verification
            // failures only show a message.
            if (f.reason == LeaseVerifier.Failure.Reason.CLOCK_BACKWARDS) {
                writeLease(null);
                runOnUi(() -> {
                    message = CLOCK_MESSAGE;
                    setState(new LimitedLicense(new CloudError(
                        0, "clock", CLOCK_MESSAGE)));
                });
            } else {
                reportUnverified();
            }
        } catch (RuntimeException e) {
            if (received) reportUnverified(); else reportOffline();
        }
        // Reconcile the account after the lease attempt.
        CloudUser u = currentSession().user();
        rememberUser(u);
        runOnUi(() -> { setUser(u); settled = true; });
    }

    private void reportUnverified() {
        runOnUi(() -> {
            message = VERIFY_MESSAGE
                + (isUsable() ? " Makivo keeps working until the lease runs out." : "");
            // Only TrialLicense is downgraded. A held LapsedLicense stays, so editing continues
            // while it is valid.
            if (state instanceof TrialLicense) {
                setState(new LimitedLicense(new CloudError(0, "unverified", message)));
            }
        });
    }

    private void reportOffline() {
        runOnUi(() -> {
            message = "Couldn't reach the Makivo license server. "
                + (isUsable()
                   ? "Makivo keeps working until the lease runs out."
                   : "Check the connection and try again.");
            // As in reportUnverified, a valid lease keeps editing while offline. Only the trial
            // state becomes limited.
            if (state instanceof TrialLicense) {
                setState(new LimitedLicense(new CloudError(0, "offline", message)));
            }
        });
    }

    /** Runs {@code work} with {@code busy} set. */
    private <T> T runBusy(Supplier<T> work) {
        // busy is set and cleared through the UI executor, so it is ordered with the other UI-side
        // state changes. The clear runs even when the work throws.
        runOnUi(() -> busy = true);
        try {
            return work.get();
        } finally {
            runOnUi(() -> busy = false);
        }
    }

    /** Signs in; false when the account must confirm its email first. */
    public boolean signIn(String email, String password) {
        return runBusy((Supplier<Boolean>) () -> {
            CloudUser u;
            try {
                u = currentSession().login(email, password);
            } catch (CloudError e) {
                if (!e.isEmailUnverified()) throw e;
                CloudVerificationNeeded v = new CloudVerificationNeeded(email, e.message);
                // A sign-in blocked by email confirmation still clears signedOutByUser and only
                // records the pending confirmation.
                runOnUi(() -> { signedOutByUser = false; pendingVerification = v; });
                return false;
            }
            runOnUi(() -> {
                pendingVerification = null;
                setUser(u);
                signedOutByUser = false;
            });
            refreshLease();
            return true;
        });
    }

    /** Creates an account; signs straight in when the server says so. */
    public boolean signUp(String email, String password, String name) {
        return runBusy((Supplier<Boolean>) () -> {
            CloudSignUp result = currentSession().register(
                email, password, name.isEmpty() ? null : name);
            // Any result other than CheckEmail is taken to be SignedIn.
            if (result instanceof CloudSignUp.CheckEmail c) {
                runOnUi(() -> { signedOutByUser = false; pendingVerification = c.needed(); });
                return false;
            }
            CloudUser u = ((CloudSignUp.SignedIn) result).user();
            runOnUi(() -> {
                pendingVerification = null;
                setUser(u);
                signedOutByUser = false;
            });
            refreshLease();
            return true;
        });
    }

    public CloudVerificationNeeded pendingEmail() {
        return pendingVerification;
    }

    /** Asks the server to send the confirmation email again. */
    public void resendVerification() {
        CloudVerificationNeeded v = pendingVerification;
        // No resend is sent without an email address to send it to.
        if (v != null && !v.email().isEmpty()) {
            currentSession().resendVerification(v.email());
        }
    }

    public void clearPendingVerification() {
        pendingVerification = null;
        notifyListeners();
    }

    /** Ends the session of an account that must confirm its email, keeping
        it displayable as lapsed. */
    private void holdForVerification(CloudVerificationNeeded v, CloudUser who) {
        AccountSnapshot base = who != null
            ? new AccountSnapshot(who.id(), who.email(), who.displayName(), true)
            : lapsedFrom(readStoredAccount(), user);
        // The email falls back to the confirmation's email, and an empty confirmation email stays
        // null. The snapshot is always marked pending.
        AccountSnapshot gone = base == null ? null
            : new AccountSnapshot(base.id(),
                base.email() != null ? base.email() : v.email().isEmpty() ? null : v.email(),
                base.displayName(), true);
        if (gone != null) {
            // The confirmation message is stored with the account, so the next launch can restore
            // the pending confirmation.
            writeStoredAccount(new StoredAccount(
                gone.id(), gone.email(), gone.displayName(), v.message(), false));
        }
        endSession(v);
        runOnUi(() -> {
            lapse(gone, "email address not confirmed");
            settled = true;
        });
    }

    public void requestPasswordReset(String email) {
        currentSession().requestPasswordReset(email);
    }

    /** Signs out: deactivates this installation first, while the session
        still exists. A failed deactivation does not block sign-out. */
    public void signOut() {
        // Deactivation comes before signOut because it needs the session. Its failure is swallowed
        // so sign-out always goes ahead.
        runBusy((Supplier<Object>) () -> {
            try {
                currentSession().deactivate(installationId());
            } catch (RuntimeException ignored) {
                // Best effort: a failed deactivation must not block sign-out.
            }
            currentSession().signOut();
            writeLease(null);
            writeStoredAccount(null);
            runOnUi(() -> {
                setUser((CloudUser) null);
                lapsed = null;
                lease = null;
                message = null;
                fallbackUrl = null;
                pendingVerification = null;
                checkout().reset();
                setState(new EmailPendingLicense());
            });
            return null;
        });
    }

    /** This account's licenses. */
    public LicenseList myLicenses() {
        return currentSession().myLicenses();
    }

    /** True when the last account deletion failed. */
    public volatile boolean deleteFailed = false;

    /** True after {@link #forgetAccount()} until the next sign-in. */
    private volatile boolean signedOutByUser = false;

    /** The reason the last account deletion failed, if known. */
    public volatile AccountDeletionError deleteError;

    /** Called with the server URI after the account has been deleted; when
        null, the account is forgotten instead. */
    public volatile Consumer<URI> onAccountDeleted;

    public boolean isSignedOutByUser() { return signedOutByUser; }

    public URI serverURL() { return server; }

    /** True when the held license is not a paid one. */
    public boolean isTrialLicense() {
        Entitlement l = currentLicense();
        return l != null && !l.isPaid();
    }

    /** Asks in the background whether this account owns a perpetual
        license; errors read false. */
    public CompletableFuture<Boolean> myLicensesAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return currentSession().myLicenses().hasPerpetualLicense();
            } catch (RuntimeException e) {
                return false;
            }
        }, background);
    }

    /** Permanently deletes the account, then hands over to
        {@link #onAccountDeleted} or forgets the account. */
    public void deleteAccount(String password) {
        try {
            currentSession().deleteAccount(password);
        } catch (AccountDeletionError e) {
            // An unconfirmed account ends its session locally, and the error is still rethrown to
            // the caller.
            if (e.kind == AccountDeletionError.Kind.EMAIL_UNVERIFIED) clearUnverified();
            throw e;
        }
        Consumer<URI> tell = onAccountDeleted;
        // With a redirect handler set, the local account is not forgotten here. The handler gets
        // the server URI instead.
        if (tell != null) tell.accept(server); else forgetAccount();
    }

    private void clearUnverified() { endSession(null); }

    /** Drops the lease and the account state; a non-null {@code carry}
        becomes the pending verification. */
    private void endSession(CloudVerificationNeeded carry) {
        writeLease(null);
        runOnUi(() -> {
            // A null carry leaves any existing pending confirmation in place.
            if (carry != null) pendingVerification = carry;
            setUser((CloudUser) null);
            lease = null;
            message = null;
            fallbackUrl = null;
            deleteFailed = false;
            checkout().reset();
            setState(new EmailPendingLicense());
        });
    }

    /** Forgets the session, the lease and the stored account on this
        device. */
    public void forgetAccount() {
        currentSession().forgetSession();
        writeLease(null);
        writeStoredAccount(null);
        runOnUi(() -> {
            setUser((CloudUser) null);
            lapsed = null;
            lease = null;
            message = null;
            fallbackUrl = null;
            deleteFailed = false;
            checkout().reset();
            pendingVerification = null;
            // Only forgetting the account sets this flag. signIn and signUp clear it.
            signedOutByUser = true;
            setState(new EmailPendingLicense());
        });
    }

    /** Preview of the account screens with a mock session and an in-memory
        key store; only when running from a class directory. */
    public void previewAccount(String which) {
        if (!runningFromDirectory()) return;
        previewing = true;
        CloudUser user = new CloudUser("u_preview", "preview",
                "Preview", "you@example.com", false, List.of("user"));
        synchronized (this) {
            session = new CloudSession(server,
                new CloudTokens("a", "r", user),
                LibraryAccounts.appVersion(), LibraryAccounts.platformName(),
                previewTransport, t -> {});
            KeyStore memory = KeyStore.inMemory();
            // The preview store gets its own installation entry. Clearing the cached id makes the
            // next use read it from that store.
            memory.write("installation", "preview-installation", serviceName());
            store = memory;
            installation = null;
        }
        this.user = user;
        onAccountDeleted = null;
        boolean paid = "paid".equals(which);
        setState(new LapsedLicense(new Entitlement(
            paid ? "perpetual" : "trial",
            "l_preview", user.id(), clock.get().plus(Duration.ofDays(30)),
            paid ? null : clock.get().plus(Duration.ofDays(9)), 1, List.of())));
        // "done" runs a real deleteAccount against the preview transport in the background, so its
        // delay applies.
        if ("done".equals(which)) {
            background.execute(() -> {
                try { deleteAccount("preview"); } catch (RuntimeException ignored) {}
            });
        } else if (!"account".equals(which)) {
            // Any other name sets deleteFailed. Names not listed leave deleteError null.
            deleteError = switch (which) {
                case "wrong"    -> AccountDeletionError.WRONG_PASSWORD;
                case "many"     -> AccountDeletionError.TOO_MANY_ATTEMPTS;
                case "offline"  -> AccountDeletionError.OFFLINE;
                default         -> null;
            };
            deleteFailed = true;
        }
        notifyListeners();
    }

    /** The delay (ms) of {@link #previewTransport}'s answers. */
    static volatile long previewDelayMillis = 600;

    /** Mock transport for the preview: answers account deletion by the
        given password and fails every other request as offline. */
    public static final CloudTransport previewTransport = request -> {
        String password = null;
        if (request.url().getPath().endsWith("/v1/me/delete")
            && request.body() != null) {
            try {
                JsonNode n = CatalogJson.MAPPER.readTree(request.body());
                // A body with no password field reads as "", which gets the 400 answer.
                password = n.path("password").asText("");
            } catch (IOException ignored) { password = null; }
        }
        // Every request other than account deletion has no password and fails as offline, as does
        // the password "offline".
        if (password == null || password.equals("offline")) {
            throw new UncheckedIOException(
                new IOException("The Internet connection appears to be offline."));
        }
        int status;
        String body;
        switch (password) {
            case "" -> { status = 400;
                body = "{\"error\":{\"code\":\"password_required\","
                     + "\"message\":\"Password required.\"}}"; }
            case "wrong" -> { status = 403;
                body = "{\"error\":{\"code\":\"wrong_password\","
                     + "\"message\":\"Wrong password.\"}}"; }
            case "many" -> { status = 429;
                body = "{\"error\":{\"code\":\"too_many_attempts\","
                     + "\"message\":\"Too many attempts.\"}}"; }
            // Any other password counts as a successful deletion with an empty 204 body.
            default -> { status = 204; body = ""; }
        }
        try { Thread.sleep(previewDelayMillis); }
        catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        return new CloudTransport.Response(status,
            Map.of("Content-Type", "application/json"),
            body.getBytes(StandardCharsets.UTF_8));
    };

    /** Deactivates an installation; for another device's installation the
        lease is refreshed afterwards. */
    public void deactivate(String installation) {
        currentSession().deactivate(installation);
        // Deactivating this device skips the refresh. Deactivating another device refreshes,
        // because that may free a seat for this one.
        if (!installation.equals(installationId())) {
            refreshLease();
        }
    }

    /** This installation's id. */
    public String liveSession() {
        return installationId();
    }

    // --- background work for the panel and the sheets ---

    public CompletableFuture<Void> runInBackground(Runnable call) {
        return CompletableFuture.runAsync(call, background);
    }

    public <T> CompletableFuture<T> supplyInBackground(Supplier<T> call) {
        return CompletableFuture.supplyAsync(call, background);
    }

    /** The last reported editing state. */
    private boolean lastLicensed = true;

    /** Changes the state and reports a change of the editing state. */
    private void setState(LicenseState p) {
        // While checking, only the launch verdict may leave Checking.
        if (state instanceof Checking && !(p instanceof Checking)
            && !applyingStartup) return;
        // A tampered copy never gets a license.
        if (tampered && p instanceof LapsedLicense) return;
        // Leaving Checking is reported even when editing stays locked.
        boolean decided = state instanceof Checking && !(p instanceof Checking);
        // The editing state is computed after the state is assigned, because isUsable reads the
        // field, not the argument.
        state = p;
        boolean now = isUsable();
        // The callback fires when editing flips, or when Checking ends with editing locked.
        // lastLicensed starts true, matching Unchecked, so leaving Checking into a locked state is
        // always reported.
        if (now != lastLicensed || (decided && !now)) {
            lastLicensed = now;
            if (onLicensedChanged != null) onLicensedChanged.accept(now);
        }
    }

    /** The installation id from the key store, created on first use. */
    private synchronized String installationId() {
        // The id is cached for the process, so every lease and deactivation in this run uses the
        // same value.
        if (installation != null) return installation;
        String id = "";
        try { id = keyStore().read("installation", serviceName()); }
        catch (KeyStoreException ignored) { id = ""; } // unreadable store: create a fresh id below
        // An empty or unreadable id is replaced with a new random one. If the write fails, the
        // next run gets a different id.
        if (id.isEmpty()) {
            // 24 random bytes encode to 32 URL-safe Base64 characters without padding.
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
            try { keyStore().write("installation", id, serviceName()); }
            catch (KeyStoreException ignored2) {} // write failed: the id is kept for this run
        }
        installation = id;
        return id;
    }

    // --- the latest clock time seen, stored in seconds ---

    private Instant readSeenTime() {
        try {
            String t = keyStore().read("seen", serviceName());
            // Stored as seconds with a fraction. Example: "12.345" becomes 12345 ms. An empty
            // value means none is recorded.
            return t.isEmpty() ? null
                : Instant.ofEpochMilli((long) (Double.parseDouble(t) * 1000));
        } catch (RuntimeException ignored) { return null; } // unreadable or unparsable: no recorded time
    }

    private void writeSeenTime(Instant t) {
        // Example: 12345 ms is written as "12.345". A null instant is written as an empty string,
        // which reads back as null.
        try { keyStore().write("seen", t == null ? "" :
            String.valueOf(t.toEpochMilli() / 1000.0), serviceName()); } catch (KeyStoreException ignored) {} // keystore failure: the seen-time is best-effort
    }

    private void recordSeen() {
        Instant now = clock.get();
        Instant seen = readSeenTime();
        // Written at most every five minutes, and never backwards.
        if (seen == null
            || (!seen.isAfter(now)
                && Duration.between(seen, now).getSeconds() >= 300)) {
            writeSeenTime(now);
        }
    }

    // --- the lease, held in the same key store ---

    private String readLease() {
        try {
            String t = keyStore().read("lease", serviceName());
            return t.isEmpty() ? null : t;
        } catch (KeyStoreException ignored) { return null; } // unreadable store: treat as no lease
    }

    private void writeLease(String token) {
        try { keyStore().write("lease", token == null ? "" : token, serviceName()); } catch (KeyStoreException ignored) {} // keystore failure: the lease cache is best-effort
    }
}
