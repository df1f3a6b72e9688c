package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.catalog.CloudError;
import com.evmevik.burin.core.catalog.CloudLog;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.CloudUser;
import com.evmevik.burin.core.catalog.LiveEvents;
import com.evmevik.burin.core.catalog.VectorThumbnail;
import com.evmevik.burin.core.cloudfiles.CloudFile;
import com.evmevik.burin.core.cloudfiles.CloudFileKind;
import com.evmevik.burin.core.cloudfiles.CloudFileLink;
import com.evmevik.burin.core.cloudfiles.CloudFiles;
import com.evmevik.burin.core.cloudfiles.CloudFilesNotice;
import com.evmevik.burin.core.cloudfiles.CloudFilesServer;
import com.evmevik.burin.core.cloudfiles.CloudFilesStatus;
import com.evmevik.burin.core.cloudfiles.CloudFilesUsage;
import com.evmevik.burin.core.cloudfiles.CloudSyncSchedule;
import com.evmevik.burin.core.cloudfiles.RecentDesign;
import com.evmevik.burin.core.cloudfiles.RecentDesigns;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Makivo Cloud for the desktop app: wraps the {@link CloudFiles} engine and
 * publishes its state onto the fields the Files panel reads.
 *
 * <p>Account changes and syncs run on a private serial executor, queueing and
 * thumbnails on a cached pool, and listeners are notified on the UI executor.
 */
public final class CloudFilesModel {

    // ----- What the panel shows -----

    private volatile List<CloudFile> files = List.of();
    private volatile CloudFilesStatus status = CloudFilesStatus.signedOut;
    private volatile CloudFilesUsage usage;
    private final List<CloudFilesNotice> notices = new ArrayList<>();
    public volatile boolean unseenNotices = false;
    /** Per file id, 0 to 1. */
    private final Map<String, Double> progress = new ConcurrentHashMap<>();
    private volatile Instant lastSynced;
    private volatile boolean listed = false;
    private volatile int waiting = 0;
    private final Map<String, byte[]> thumbnails = new ConcurrentHashMap<>();
    /** File links, renewed from the engine on each publish. */
    private volatile Map<String, CloudFileLink> links = Map.of();

    // ----- Recent designs beyond the Cloud -----

    /** This device's own recent list of designs, kept in recent-designs.json. */
    private volatile List<RecentDesign> recentLocal = List.of();

    /** The file {@link #download} is fetching, or {@code null}. */
    private volatile CloudFile downloading;

    /** True while the panel is a made-up list for checking the layout, not a real
     * engine. Nothing calls the server while this is up. */
    private volatile boolean demo = false;

    /** The account is known but not entitled to sync right now. The engine is kept,
     * so uploads already queued can be replayed when the account comes back. */
    private volatile boolean paused = false;

    /** {@link #paused} because the account's email address isn't confirmed.
     * Only meaningful while {@link #paused} is set. */
    private volatile boolean pausedForEmail = false;

    /** Set while the app waits on an outside sign-in or checkout; folded into
     * {@link #busy()}. */
    public volatile boolean hookPending = false;

    /** True while a hook is pending, a sync runs, or a download is in progress. */
    public boolean busy() {
        // A pending hook counts as busy even in demo mode, because it is checked before demo.
        if (hookPending) return true;
        if (demo) return false;
        synchronized (lock) { if (syncing) return true; }
        return !progress.isEmpty();
    }

    private final List<Runnable> listeners = new ArrayList<>();

    public void addListener(Runnable r) { synchronized (listeners) { listeners.add(r); } }
    public void removeListener(Runnable r) { synchronized (listeners) { listeners.remove(r); } }

    /** Notifies every listener, on the UI executor, that something changed. */
    private void changed() {
        // Listeners are copied under the lock and run outside it, so a listener may add or remove
        // listeners without deadlock or concurrent modification.
        ui.execute(() -> {
            List<Runnable> copy;
            synchronized (listeners) { copy = List.copyOf(listeners); }
            for (Runnable r : copy) r.run();
        });
    }

    // ----- The account -----

    /** Where the account state comes from; when unset, the session's user is used. */
    public volatile Supplier<CloudAccountState> cloudAccount;

    // ----- Private state -----

    private volatile CloudFiles engine;
    private volatile String accountID;
    private final Supplier<CloudSession> session;
    private final Path support;
    private final Executor ui;
    private final ExecutorService syncThread;      // serial: account changes and syncs
    private final ExecutorService work;            // concurrent: queueing, thumbnails, async calls
    private final ScheduledExecutorService timer;

    private ScheduledFuture<?> drainTask;
    private final Object lock = new Object();
    private boolean syncing = false;
    private boolean again = false;

    /** Poll and refresh timing, with backoff after failures. */
    final CloudSyncSchedule schedule = new CloudSyncSchedule();
    /** Overridable clock so the schedule can be driven without sleeping (tests). */
    volatile Supplier<Instant> clock = Instant::now;

    /** True while every window is hidden; polling pauses then. */
    private volatile boolean allWindowsHidden = false;

    private ScheduledFuture<?> afterUploadTask;
    private final Set<String> thumbnailsLoading = ConcurrentHashMap.newKeySet();
    private volatile boolean accountResolved = false;
    /** Saves and imports that arrived before the account was resolved; replayed
     * once an engine exists. */
    private final List<Runnable> early = new ArrayList<>();

    public volatile Supplier<Set<String>> pinned = Set::of;

    /** Told about each new notice, on the UI executor. */
    public volatile Consumer<CloudFilesNotice> onNotice;
    public volatile double debounceSeconds = 4.0;

    public CloudFilesModel(Supplier<CloudSession> session, Path support, Executor ui) {
        this.session = session;
        this.support = support;
        this.ui = ui;
        this.syncThread = Executors.newSingleThreadExecutor(r -> daemon(r, "burin-cloud-sync"));
        this.work = Executors.newCachedThreadPool(r -> daemon(r, "burin-cloud-work"));
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "burin-cloud-timer"));
        // Load this device's recent list at startup.
        Path url = recentsURL();
        if (url != null && Files.exists(url)) {
            try { recentLocal = List.copyOf(RecentDesigns.decode(Files.readAllBytes(url))); }
            catch (IOException e) { /* unreadable: start with an empty list */ }
        }
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    // ----- Reading, for the panel -----

    public List<CloudFile> files() { return files; }
    public CloudFilesStatus status() { return status; }
    public CloudFilesUsage usage() { return usage; }
    public List<CloudFilesNotice> notices() { synchronized (notices) { return List.copyOf(notices); } }
    public Double progress(String id) { return progress.get(id); }
    public Instant lastSynced() { return lastSynced; }
    public boolean listed() { return listed; }
    public int waiting() { return waiting; }
    public Map<String, CloudFileLink> links() { return links; }

    public List<RecentDesign> recentLocal() { return recentLocal; }
    public CloudFile downloading() { return downloading; }

    /** True while the panel is a made-up list, not a real engine. */
    public boolean demo() { return demo; }

    /** Signed in with an account that isn't paused, or showing the demo. */
    public boolean signedIn() { return (accountID != null && !paused) || demo; }

    /** Identity known, entitlement withdrawn; see {@link #paused}. */
    public boolean paused() { return paused; }

    /** Identity known, email address not confirmed. Implies {@link #paused}. */
    public boolean pausedForEmail() { return pausedForEmail; }

    // ----- The account behind it -----

    /** Resolves the current account and starts syncing; does nothing in demo mode. */
    public void start() {
        if (demo) return;
        accountChanged();
    }

    /** Poll now if the ambient schedule says it's due. The work runs on the sync
     * thread and no-ops without an engine. */
    public void pollIfDue() {
        if (demo) return;
        if (CloudSyncSchedule.pollPaused(liveEngine() != null, allWindowsHidden, false)) return;
        Instant now = clock.get();
        if (!schedule.pollDue(now)) return;
        schedule.recordAttempt(now);
        syncNowAsync();
    }

    /** The engine, unless there is none, it is paused, or the demo is showing. */
    private CloudFiles liveEngine() {
        CloudFiles e = engine;
        return (e != null && !paused && !demo) ? e : null;
    }

    /** Whether every window is hidden; polling pauses while they are. */
    public void setAllWindowsHidden(boolean hidden) {
        allWindowsHidden = hidden;
    }

    // ----- Streaming sync (live, on-demand) -----

    private volatile LiveEvents.LiveSyncMode liveMode = LiveEvents.LiveSyncMode.OFF;

    public LiveEvents.LiveSyncMode liveMode() { return liveMode; }

    /** Turns live sync on or off, notifying listeners when it changes. */
    public void setLiveMode(LiveEvents.LiveSyncMode mode) {
        if (mode == liveMode) return;
        liveMode = mode;
        changed();
    }

    // ----- On-demand refresh -----

    /** Syncs now if the schedule allows a refresh. Ignored while signed out,
     * paused, or showing the demo. */
    public void refresh() {
        if (liveEngine() == null) return;
        Instant now = clock.get();
        if (!schedule.refreshDue(now)) return;
        schedule.recordAttempt(now);
        syncNowAsync();
    }

    /** Offline or a problem grows the backoff; synced or over quota resets it. */
    private void recordOutcome(CloudFilesStatus s) {
        if (s.is(CloudFilesStatus.Kind.offline) || s.is(CloudFilesStatus.Kind.problem)) {
            schedule.recordFailure();
            CloudLog.cloud.info("Makivo Cloud: sync didn't work (" + s.kind()
                    + "); next poll in " + schedule.delay() + " s");
        } else if (s.is(CloudFilesStatus.Kind.synced) || s.is(CloudFilesStatus.Kind.overQuota)) {
            schedule.recordSuccess();
        }
    }

    /** Syncs again two seconds after an upload, replacing any earlier pending one. */
    private void syncAfterUpload() {
        synchronized (lock) {
            if (afterUploadTask != null) afterUploadTask.cancel(false);
            afterUploadTask = timer.schedule(this::syncNowAsync, 2, TimeUnit.SECONDS);
        }
    }

    /**
     * Someone signed in or out. Resolves the account on the sync thread, from
     * {@link #cloudAccount} when set, else from the session's user.
     */
    public void accountChanged() {
        if (demo) return;
        Supplier<CloudAccountState> follow = cloudAccount;
        syncThread.execute(() -> {
            if (follow == null) {
                CloudUser u = session.get().user();
                use(u == null ? null : u.id());
            } else {
                follow(follow.get());
            }
        });
    }

    /**
     * Applies an account state: a lapsed account pauses, the same live account
     * coming back from a pause replays its queue, and any other change switches
     * accounts. An unknown state changes nothing.
     */
    public void follow(CloudAccountState state) {
        if (demo || state instanceof CloudAccountState.Unknown) return;
        if (state instanceof CloudAccountState.Lapsed l) {
            pause(l.id(), l.emailUnverified());
            return;
        }
        String id = (state instanceof CloudAccountState.Live live) ? live.id() : null;

        CloudFiles held; String was; boolean resume;
        synchronized (lock) {
            held = engine; was = accountID;
            // Resumes only when the same id comes back while its engine is still held; a different
            // id, or a sign-out, falls through to use() and gets a fresh engine.
            resume = paused && held != null && id != null && id.equals(was);
            if (resume) { paused = false; pausedForEmail = false; }
        }
        if (resume) {
            // The paused account is back: replay what its queue held.
            int n = held.queue().size();
            CloudLog.cloud.info("Replaying " + n + " waiting upload"
                    + (n == 1 ? "" : "s") + " for account " + CloudLog.tag(id));
            publish();                         // shows "waiting" lifting straight away
            status = CloudFilesStatus.syncing;
            changed();
            syncNow();
            CloudLog.cloud.info("Replay for account " + CloudLog.tag(id)
                    + ": " + status.kind() + ", " + waiting + " still waiting");
            return;
        }
        if (was != null && !Objects.equals(was, id)) {
            // The old account's queued uploads stay waiting for that account.
            int left = (held == null) ? 0 : held.queue().size();
            String kept = left > 0 ? " (" + left + " upload" + (left == 1 ? "" : "s")
                    + " stay waiting for account " + CloudLog.tag(was) + ")" : "";
            if (id == null) CloudLog.cloud.info(
                    "Makivo Cloud: signed out of account " + CloudLog.tag(was) + kept);
            else CloudLog.cloud.info("Makivo Cloud: account changed from "
                    + CloudLog.tag(was) + " to " + CloudLog.tag(id) + kept);
        }
        use(id);
    }

    /** Pauses syncing for a lapsed account, keeping (or creating) its engine so
     * its queue survives until the account comes back. */
    private void pause(String id, boolean forEmail) {
        List<Runnable> pending;
        synchronized (lock) {
            if (demo) return;
            // A lapse for a new account, or with no engine yet, resets the panel and opens that
            // account's engine so its on-disk queue is kept; a repeat lapse for the same account
            // keeps the current state.
            boolean fresh = engine == null || !id.equals(accountID);
            if (fresh) {
                accountID = id;
                engine = null;
                files = List.of(); usage = null; links = Map.of();
                synchronized (notices) { notices.clear(); }
                thumbnails.clear(); listed = false; waiting = 0;
                // The account's queue on disk is kept for when it comes back.
                if (support != null) {
                    engine = new CloudFiles(CloudFiles.root(support, id), id,
                            LibraryAccounts.deviceName(), (CloudFilesServer) session.get());
                }
            }
            boolean was = paused;
            accountResolved = true;
            paused = true;
            pausedForEmail = forEmail;
            status = CloudFilesStatus.signedOut;
            // Nothing drains while paused: cancel any pending drain.
            if (drainTask != null) drainTask.cancel(false);
            // Saves and imports held while the account was resolving are replayed outside the
            // lock, since designSaved and imported take the lock again and now find an engine.
            pending = new ArrayList<>(early);
            early.clear();
            // Checked against the paused value from before this call, so repeated lapse events for
            // one account log only once.
            if (!was || fresh) {      // log once per lapse, not once per state event
                CloudLog.cloud.info("Makivo Cloud paused for account " + CloudLog.tag(id)
                        + ": " + (forEmail ? "email address not confirmed" : "no session user"));
            }
        }
        for (Runnable r : pending) r.run();
        publish();
        changed();
    }

    // ----- App activation -----

    public void cameToForeground() { refresh(); }

    /** Nothing to do when the app leaves the foreground. */
    public void wentToBackground() {
    }

    /** Switches to the given account ({@code null} signs out), resetting what the
     * panel shows, then syncs. Does nothing when already on that account. */
    public void use(String id) {
        List<Runnable> pending;
        synchronized (lock) {
            if (demo) return;
            // With a non-null id, being on the same account also needs an engine, so an account
            // left engine-less by forgetDeletedAccount or a missing support folder gets one built
            // again.
            boolean same = Objects.equals(id, accountID) && (id == null || engine != null);
            // accountResolved lets the very first call through even when id and accountID are both
            // null, so the signed-out state and the early list are settled once.
            if (same && accountResolved) {
                return;
            }
            accountResolved = true;
            accountID = id;
            engine = null;
            paused = false;
            pausedForEmail = false;
            files = List.of(); usage = null; links = Map.of();
            synchronized (notices) { notices.clear(); }
            thumbnails.clear(); listed = false; waiting = 0;
            // With no support folder there is nowhere to keep an engine, so a named account is
            // shown as signed out too; held early work is dropped, not replayed.
            if (id == null || support == null) {
                status = CloudFilesStatus.signedOut;
                early.clear();
                changed();
                return;
            }
            engine = new CloudFiles(CloudFiles.root(support, id), id,
                    LibraryAccounts.deviceName(), (CloudFilesServer) session.get());
            pending = new ArrayList<>(early);
            early.clear();
        }
        // Replayed before the first publish and sync, so early saves are queued and go up in that
        // first pass.
        for (Runnable r : pending) r.run();
        publish();
        status = CloudFilesStatus.syncing;
        changed();
        syncNow();
    }

    /**
     * One full pass: sync, evict down to the pinned files, publish. A call made
     * while a pass runs is coalesced into one more pass.
     */
    public void syncNow() {
        CloudFiles e = engine;
        if (e == null || paused) return;
        // A call that finds a pass running only sets again and returns at once, so a caller on
        // another thread does not wait for its own pass; the running loop picks it up.
        synchronized (lock) { if (syncing) { again = true; return; } syncing = true; }
        try {
            boolean more;
            do {
                // Cleared at the top of each pass, so a request arriving during sync() below sets
                // it again and earns exactly one more pass, however many requests arrive.
                synchronized (lock) { again = false; }
                // The account may have changed or paused since the last pass.
                CloudFiles current = engine;
                if (current == null || paused) return;
                schedule.recordAttempt(clock.get());
                long uploadedBefore = current.uploadCount();
                status = CloudFilesStatus.syncing;
                changed();
                current.sync();
                current.evict(pinned.get());
                CloudFilesStatus outcome = current.status();
                publish();
                recordOutcome(outcome);
                if (current.uploadCount() > uploadedBefore) syncAfterUpload();
                if (status.is(CloudFilesStatus.Kind.synced)) lastSynced = Instant.now();
                synchronized (lock) { more = again; }
            } while (more);
        } finally {
            synchronized (lock) { syncing = false; }
            changed();
        }
    }

    /** Runs {@link #syncNow} on the sync thread, so the caller never blocks. */
    public void syncNowAsync() {
        syncThread.execute(this::syncNow);
    }

    /** Drains the queue after the debounce delay, replacing any earlier pending
     * drain. Does not evict; {@link #syncNow} does that. */
    private void scheduleDrain() {
        synchronized (lock) {
            if (drainTask != null) drainTask.cancel(false);
            // The timer only waits out the debounce; the drain itself runs on the serial sync
            // thread, so it never overlaps syncNow or an account change.
            drainTask = timer.schedule(() -> syncThread.execute(() -> {
                CloudFiles e = engine;
                if (e == null || paused) return;
                long uploadedBefore = e.uploadCount();
                status = CloudFilesStatus.syncing;
                changed();
                e.drain();
                CloudFilesStatus outcome = e.status();
                publish();
                recordOutcome(outcome);
                if (e.uploadCount() > uploadedBefore) syncAfterUpload();
                if (status.is(CloudFilesStatus.Kind.synced)) lastSynced = Instant.now();
                changed();
            }), (long) (debounceSeconds * 1000), TimeUnit.MILLISECONDS);
        }
    }

    // ----- Publishing -----

    /**
     * Copies the engine's current state onto the fields the panel reads and hands
     * each new notice to {@link #onNotice}.
     */
    private void publish() {
        CloudFiles e = engine;
        if (e == null) return;
        List<CloudFilesNotice> arrived = new ArrayList<>();
        // Locks on this so two publishes cannot interleave their field writes; notice handlers are
        // called only after the lock is released.
        synchronized (this) {
            files = List.copyOf(e.listing());
            status = paused ? CloudFilesStatus.signedOut : e.status();
            usage = e.usage();
            waiting = e.queue().size();
            links = Map.copyOf(e.links());
            listed = true;
            for (CloudFilesNotice n : e.takeNotices()) {
                synchronized (notices) {
                    // A notice already shown is skipped, so it is neither handed to onNotice again
                    // nor raises unseenNotices.
                    if (notices.contains(n)) continue;
                    notices.add(n);
                }
                unseenNotices = true;
                arrived.add(n);
            }
        }
        Consumer<CloudFilesNotice> tell = onNotice;
        // Each handler runs in its own UI task, in arrival order, after the fields above are
        // published.
        if (tell != null) for (CloudFilesNotice n : arrived) ui.execute(() -> tell.accept(n));
        changed();
    }

    // ----- Writing, for the shell -----

    /** Scratch folder; saves and recents inside it are ignored. */
    volatile Path temporaryFolder = Path.of(System.getProperty("java.io.tmpdir"));

    /**
     * The separator is appended so a sibling folder whose name merely starts with the temp
     * folder's name is not treated as inside it.
     */
    private boolean inTemp(Path url) { return CloudFiles.key(url).startsWith(CloudFiles.key(temporaryFolder) + File.separator); }

    /**
     * A design was just saved as {@code url}: note it as recent and queue it, with
     * a thumbnail, for upload. The queueing runs on the worker pool.
     */
    public void designSaved(Path url, List<VectorPath> paths) {
        if (inTemp(url)) return;
        noteRecent(url);
        CloudFiles e;
        // Before the account is resolved the save is held for replay; after it resolves with no
        // engine (signed out) the save is dropped and only logged.
        synchronized (lock) { e = engine; if (e == null) {
            // Account still resolving: replay once an engine exists.
            if (!accountResolved && support != null) early.add(() -> designSaved(url, paths));
            else if (accountResolved) CloudLog.cloud.info(
                    "Makivo Cloud: a saved design was skipped (signed out)");
            return;
        } }
        // Paths are copied before leaving for the worker pool, so later changes by the caller
        // don't reach the thumbnail.
        List<VectorPath> copy = List.copyOf(paths);
        work.execute(() -> {
            byte[] png = VectorThumbnail.png(copy, 128);
            try { e.enqueueDesign(url, png); }
            catch (IOException | RuntimeException x) {
                System.err.println("Makivo Cloud: couldn't queue "
                        + url.getFileName() + ": " + AppModel.message(x));
            }
            // Runs even when queueing failed, so the list and drain still reflect whatever the
            // queue holds.
            queued(e);
        });
    }

    /**
     * Something was just imported to {@code url}: queue it for upload, unless it
     * already lives in the cloud folder or is a design. A picture gets a scaled
     * thumbnail, a vector one drawn from its paths when there are any.
     */
    public void imported(Path url, CloudFileKind kind, List<VectorPath> paths) {
        CloudFiles e;
        synchronized (lock) { e = engine; if (e == null) {
            if (!accountResolved && support != null) early.add(() -> imported(url, kind, paths));
            else if (accountResolved) CloudLog.cloud.info(
                    "Makivo Cloud: an imported file was skipped (signed out)");
            return;
        } }
        // Files already in the cloud folder are not queued again.
        if (e.owns(url)) return;                    // it already lives in the cloud folder
        // A null kind is inferred from the file name.
        CloudFileKind k = (kind != null) ? kind : CloudFileKind.ofPath(url.getFileName().toString());
        if (k == CloudFileKind.design) return;      // designs come from designSaved
        List<VectorPath> copy = (paths == null) ? List.of() : List.copyOf(paths);
        work.execute(() -> {
            byte[] png = null;
            if (k == CloudFileKind.picture) {
                // Decode and scale here, on the worker pool, not the UI thread.
                png = pictureThumbnail(url, 256);
            } else if (!copy.isEmpty()) {
                png = VectorThumbnail.png(copy, 128);
            }
            try { e.enqueueImport(url, k, png); }
            catch (IOException | RuntimeException x) {
                System.err.println("Makivo Cloud: couldn't queue "
                        + url.getFileName() + ": " + AppModel.message(x));
            }
            queued(e);
        });
    }

    /**
     * After queueing something: show the file in the list at once, then schedule
     * the drain, unless the account is paused, in which case the queue keeps it.
     */
    private void queued(CloudFiles e) {
        publish();
        // Checks that e is still the current engine, so a queue that finishes after an account
        // switch does not log against the new account's pause state.
        if (paused && e == engine) {
            int n = e.queue().size();
            CloudLog.cloud.info("Makivo Cloud: queued while signed out (" + n
                    + " waiting) for account " + CloudLog.tag(e.accountID));
            return;
        }
        scheduleDrain();
    }

    /** An import with no vector paths. */
    public void imported(Path url, CloudFileKind kind) { imported(url, kind, List.of()); }

    /**
     * Decode a picture on disk, scale it (aspect-preserved, never up) so its
     * longest side is at most {@code longest} px, and return PNG bytes. Returns
     * {@code null} for a file that isn't a readable picture or fails to decode;
     * a thumbnail is best-effort.
     */
    static byte[] pictureThumbnail(Path url, int longest) {
        try {
            java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(url.toFile());
            if (src == null) return null;
            // Scale is capped at 1 so small images are never enlarged; e.g. 1024x512 with longest
            // 256 gives s 0.25 and a 256x128 thumbnail.
            double s = Math.min(1.0, longest / (double) Math.max(src.getWidth(), src.getHeight()));
            // At least 1 px per side, so a very thin image never rounds to a zero-size image.
            int w = Math.max(1, (int) Math.round(src.getWidth() * s));
            int h = Math.max(1, (int) Math.round(src.getHeight() * s));
            java.awt.image.BufferedImage dst =
                    new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
            java.awt.Graphics2D g = dst.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                    java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING,
                    java.awt.RenderingHints.VALUE_RENDER_QUALITY);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            javax.imageio.ImageIO.write(dst, "png", png);
            return png.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;   // unsupported / corrupt / decode failure: no preview
        }
    }

    // ----- Reading a file that was never downloaded -----

    /**
     * The on-disk location of a file, downloading it first if it isn't here yet,
     * with its progress reported per file id.
     */
    public Path localCopy(CloudFile file) throws IOException {
        if (demo) return demoDownload(file);
        CloudFiles e = engine;
        if (e == null) throw CloudError.notSignedIn;

        String id = file.id;
        progress.put(id, 0.0);
        changed();
        // Array so the lambda can update the time of the last notification.
        long[] last = {0};
        try {
            Path url = e.localCopy(id, (done, total) -> {
                // Once the finally block below has removed the entry, late progress callbacks are
                // ignored instead of bringing it back.
                if (!progress.containsKey(id)) return;    // already finished
                progress.put(id, total > 0 ? Math.min(1.0, done / (double) total) : 0.0);
                long t = System.nanoTime();
                // 50,000,000 ns is 50 ms, so listeners are told about progress at most about 20
                // times a second.
                if (t - last[0] > 50_000_000L) { last[0] = t; changed(); }   // ~20 Hz
            });
            // Downloading a file can put the cache over its cap, and the user just
            // asked for this one: it is pinned for this pass.
            Set<String> keep = new HashSet<>(pinned.get());
            keep.add(CloudFiles.key(url));
            e.evict(keep);
            publish();
            return url;
        } finally {
            // Always cleared, even on failure, so busy() does not stay true for a failed download.
            progress.remove(id);
            changed();
        }
    }

    /** Is the file already on this device. */
    public boolean isCached(CloudFile file) {
        CloudFiles e = engine;
        return e != null && e.cachedURL(file.id) != null;
    }

    // ----- Files -----

    /** Moves a file to the trash; returns an error message, or {@code null}. */
    public String trash(CloudFile file) {
        if (demo) {
            List<CloudFile> next = new ArrayList<>();
            for (CloudFile f : files) {
                CloudFile c = f.copy();
                if (c.id.equals(file.id)) { c.deleted = true; c.deletedAt = Instant.now(); }
                next.add(c);
            }
            files = List.copyOf(next);
            changed();
            return null;
        }
        CloudFiles e = engine;
        if (e == null) return null;
        try { e.trash(file.id); publish(); return null; }
        catch (RuntimeException x) { return describe(x); }
    }

    /** Deletes a file for good; returns an error message, or {@code null}. */
    public String deleteNow(CloudFile file) {
        if (demo) {
            List<CloudFile> next = new ArrayList<>(files);
            next.removeIf(f -> f.id.equals(file.id));
            files = List.copyOf(next);
            changed();
            return null;
        }
        CloudFiles e = engine;
        if (e == null) return null;
        try { e.deleteNow(file.id); publish(); return null; }
        catch (RuntimeException x) { return describe(x); }
    }

    /** Undelete a trashed file. */
    public String restore(CloudFile file) {
        if (demo) {
            List<CloudFile> next = new ArrayList<>();
            for (CloudFile f : files) {
                CloudFile c = f.copy();
                if (c.id.equals(file.id)) c.deleted = false;
                next.add(c);
            }
            files = List.copyOf(next);
            changed();
            return null;
        }
        CloudFiles e = engine;
        if (e == null) return null;
        try { e.restore(file.id); publish(); return null; }
        catch (RuntimeException x) { return describe(x); }
    }

    /** Run a blocking operation on the worker pool and hand the result back on
     * the UI executor. */
    public <T> void async(Supplier<T> call, Consumer<T> done) {
        work.execute(() -> {
            T value = call.get();
            ui.execute(() -> done.accept(value));
        });
    }

    // ----- Thumbnails -----

    private static String thumbKey(CloudFile f) { return f.id + "@" + f.rev; }

    /** Fetch a thumbnail in the background unless it is here or already loading. */
    public void loadThumbnail(CloudFile file) {
        String key = thumbKey(file);
        CloudFiles e = engine;
        // add() on the concurrent set both checks and claims the key, so two callers never fetch
        // the same thumbnail together.
        if (thumbnails.containsKey(key) || e == null || !thumbnailsLoading.add(key)) return;
        work.execute(() -> {
            byte[] data = e.thumbnail(file.id);
            // Removed before the null check, so a failed fetch can be tried again later.
            thumbnailsLoading.remove(key);
            if (data == null) return;
            thumbnails.put(key, data);
            changed();
        });
    }

    public byte[] thumbnail(CloudFile file) { return thumbnails.get(thumbKey(file)); }

    // ----- Notices -----

    public void dismiss(CloudFilesNotice notice) { synchronized (notices) { notices.remove(notice); } changed(); }

    public CloudFiles engineForUpdates() { return engine; }

    // ----- Cloud offers -----

    /** True when the cloud holds a file of one of these kinds and extensions, or
     * the list hasn't loaded yet. Always false while signed out. */
    public boolean offers(Set<CloudFileKind> kinds, Set<String> extensions) {
        if (!signedIn()) return false;
        // Before the first listing arrives, the answer is yes, so offers are not hidden while
        // loading.
        if (!listed && !demo) return true;
        for (CloudFile f : files) {
            if (f.deleted) continue;
            if (accepts(f, kinds, extensions)) return true;
        }
        return false;
    }

    /** Whether one file may be offered: right type, and the right format within it. */
    public static boolean accepts(CloudFile file, Set<CloudFileKind> kinds,
                                  Set<String> extensions) {
        if (!kinds.contains(file.kind)) return false;
        // A null extension set accepts any format of the given kinds.
        return extensions == null || extensions.contains(file.fileExtension());
    }

    // ----- Account deletion -----

    /**
     * Forget an account the server deleted: clear what the panel shows and have
     * the engine delete its local files, keeping the pinned ones.
     */
    public void forgetDeletedAccount() {
        // Read before clearing, so the engine keeps the pinned files when it deletes local files.
        Set<String> keep = pinned.get();
        CloudFiles e;
        synchronized (lock) {
            e = engine;
            engine = null;
            accountID = null;
            paused = false;
            pausedForEmail = false;
            files = List.of(); usage = null; links = Map.of();
            synchronized (notices) { notices.clear(); }
            listed = false; waiting = 0;
            status = CloudFilesStatus.signedOut;
        }
        changed();
        // Deleting the local files runs on the worker pool after the panel is cleared, so the
        // caller does not wait on disk work.
        if (e != null) work.execute(() -> e.forgetEverything(keep));
    }

    // ----- Plain language, for anything Makivo shows -----

    /**
     * A message for an error: the offline one for I/O trouble, a {@link CloudError}'s
     * own message, or the app's general one.
     */
    public static String describe(Throwable error) {
        if (error instanceof UncheckedIOException) {
            return "Makivo can't reach the internet just now. Try again when you're back online.";
        }
        if (error instanceof CloudError c) return c.message;
        return AppModel.message(error);
    }

    // ----- Recent designs beyond the Cloud -----

    private Path recentsURL() { return support == null ? null : support.resolve("recent-designs.json"); }

    /** Cloud files merged with this device's local recent list. */
    public List<RecentDesign> recentDesigns() { return RecentDesigns.merged(recentLocal, files, links); }

    /** Record a .burin design as recent, unless it is in the temporary folder. */
    public void noteRecent(Path url) {
        String name = url.getFileName().toString();
        if (!name.toLowerCase(Locale.ROOT).endsWith(".burin") || inTemp(url)) return;
        recentLocal = List.copyOf(RecentDesigns.noting(
                RecentDesign.local(name, Instant.now(), CloudFiles.key(url)), recentLocal));
        saveRecents();
        changed();
    }

    public void clearRecents() { recentLocal = List.of(); saveRecents(); changed(); }

    public void forgetRecent(RecentDesign r) {
        List<RecentDesign> next = new ArrayList<>(recentLocal);
        next.removeIf(x -> x.id().equals(r.id()));
        recentLocal = List.copyOf(next);
        saveRecents();
        changed();
    }

    /** Where a local recent lives, or {@code null} when it has no path. */
    public Path localURL(RecentDesign r) {
        return r.path() == null ? null : Path.of(r.path());
    }

    /** Download on demand, with {@link #downloading} set while it runs. */
    public Path download(CloudFile file) throws IOException {
        downloading = file;
        changed();
        try { return localCopy(file); } finally { downloading = null; changed(); }
    }

    private void saveRecents() {
        Path url = recentsURL();
        if (url == null) return;
        try {
            java.nio.file.Files.createDirectories(url.getParent());
            // Written to a temp file and moved over the old one, so a crash mid-write never leaves
            // a half-written recent list.
            Path tmp = url.resolveSibling(".recent-designs.json.tmp");
            java.nio.file.Files.write(tmp, RecentDesigns.encode(recentLocal));
            java.nio.file.Files.move(tmp, url,
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignored) { /* the next save rewrites it */ }
    }

    // ----- Demo mode -----

    /**
     * Show the panel on a made-up list, in one of: {@code normal}, {@code empty},
     * {@code syncing}, {@code offline}, {@code nearlyfull}, {@code full},
     * {@code problem}, {@code conflict}, {@code downloading}, so the screens can be
     * looked at without signing in. {@link #start} does nothing while this is up.
     */
    public void showDemo(String state) {
        // Clearing the engine under the lock makes syncNow, drains and liveEngine() stop touching
        // the server.
        synchronized (lock) { demo = true; engine = null; }
        Instant now = Instant.now();
        List<DemoRow> rows = "empty".equals(state) ? List.of() : List.of(
            new DemoRow("d1", "Designs/Walnut Welcome Sign.burin", 1_840_000, 4, "Robin's iPad", false),
            new DemoRow("d2", "Designs/Fall Snack Tray.burin", 6_200_000, 95, "Robin's MacBook Pro", false),
            new DemoRow("d3", "Designs/Coaster Set (from Robin's iPad, Nov 10, 2026).burin", 420_000, 1200, "Robin's iPad", false),
            new DemoRow("d4", "Designs/Signs/Lake House Address Plaque with a Long Name That Wraps.burin", 2_100_000, 1800, "Robin's MacBook Pro", false),
            new DemoRow("p1", "Imports/parrot.png", 3_400_000, 26 * 60, "Robin's iPad", false),
            new DemoRow("p2", "Imports/grain-photo.jpg", 5_900_000, 50 * 60, "Robin's MacBook Pro", false),
            new DemoRow("v1", "Imports/logo.svg", 48_000, 3 * 60, "Robin's MacBook Pro", false),
            new DemoRow("v2", "Imports/Gravity Tray.crv3d", 9_800_000, 72 * 60, "Robin's MacBook Pro", false),
            new DemoRow("m1", "Imports/bracket.stl", 14_500_000, 100 * 60, "Robin's iPad", false),
            new DemoRow("g1", "Imports/shark-arc-test.tap", 88_000, 200 * 60, "Robin's MacBook Pro", false),
            new DemoRow("x1", "Designs/Old Draft.burin", 300_000, 48 * 60, "Robin's iPad", true));

        List<CloudFile> made = new ArrayList<>();
        for (var r : rows) {
            Instant ago = now.minusSeconds((long) (r.minutes * 60));
            // Trashed rows are shown as modified 36,000 s (10 hours) before they were deleted.
            Instant modified = r.deleted ? ago.minusSeconds(36_000) : ago;
            made.add(new CloudFile(r.id, r.path, null, r.bytes, r.id, modified,
                    r.device, 1, r.deleted, r.deleted ? ago : null,
                    r.deleted ? ago.plus(Duration.ofDays(30)) : null, null));
        }
        files = List.copyOf(made);
        thumbnails.clear();
        for (CloudFile f : made) {
            byte[] png = demoThumbnail(f);
            // Keys use revision 1 to match thumbKey for the demo files, which are all made with
            // rev 1.
            if (png != null) thumbnails.put(f.id + "@1", png);
        }
        // 5 GiB, 5,368,709,120 bytes; the long literal keeps the product from overflowing int.
        long quota = 5 * 1024 * 1024 * 1024L;
        usage = new CloudFilesUsage((long) (quota * 0.24), quota, 300_000, null);
        status = CloudFilesStatus.synced;
        lastSynced = now.minusSeconds(120);
        listed = true;

        switch (state) {
            case "syncing" -> { status = CloudFilesStatus.syncing; waiting = 2; }
            case "offline" -> { status = CloudFilesStatus.offline; waiting = 3; }
            case "problem" -> status = CloudFilesStatus.problem(
                "The Makivo server couldn't take your files just now. They're "
                    + "safe on this device and will go up later.");
            case "nearlyfull" -> usage = new CloudFilesUsage(
                (long) (quota * 0.93), quota, 48_000_000, null);
            case "full" -> {
                usage = new CloudFilesUsage(quota, quota);
                status = CloudFilesStatus.overQuota;
                waiting = 1;
            }
            case "conflict" -> {
                synchronized (notices) {
                    notices.clear();
                    notices.add(new CloudFilesNotice.Conflict("Coaster Set.burin",
                        "Coaster Set (from Robin's MacBook Pro, Nov 11, 2026).burin", "Robin's iPad"));
                }
                unseenNotices = true;
            }
            case "downloading" -> progress.put("d2", 0.45);
        }
        changed();
    }

    private Path demoDownload(CloudFile file) {
        try {
            for (int step = 1; step <= 10; step++) {
                progress.put(file.id, step / 10.0);
                changed();
                Thread.sleep(80);
            }
        } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        finally { progress.remove(file.id); changed(); }
        // Always throws after the fake progress, so callers see the demo's own message instead of
        // a path.
        throw new CloudError(0, "demo", "This is a made-up Makivo Cloud for checking the screens; nothing was downloaded.");
    }

    private record DemoRow(String id, String path, long bytes, double minutes,
                           String device, boolean deleted) {}

    private static byte[] demoThumbnail(CloudFile f) {
        List<VectorPath> art = switch (f.id) {
            case "d1" -> List.of(rect(0, 0, 120, 60), rect(10, 10, 100, 40), star(60, 30, 14));
            case "d2" -> List.of(rect(0, 0, 100, 60), rect(8, 8, 40, 44), rect(52, 8, 40, 44));
            case "d3" -> {
                List<VectorPath> circles = new ArrayList<>();
                for (int i = 0; i < 4; i++) circles.add(circle(i % 2 * 50.0, i / 2 * 50.0, 22));
                yield circles;
            }
            case "d4" -> List.of(rect(0, 0, 140, 50), circle(25, 25, 12), rect(50, 15, 80, 20));
            case "v1" -> List.of(star(0, 0, 40), circle(0, 0, 48));
            case "v2" -> List.of(rect(0, 0, 100, 70), circle(50, 35, 25));
            case "x1" -> List.of(rect(0, 0, 80, 80), rect(20, 20, 40, 40));
            default -> null;
        };
        return art == null ? null : VectorThumbnail.png(art);
    }

    private static VectorPath circle(double cx, double cy, double r) {
        List<Vec2> pts = new ArrayList<>();
        for (int i = 0; i < 48; i++) {
            double a = i / 48.0 * 2 * Math.PI;
            pts.add(new Vec2(cx + r * Math.cos(a), cy + r * Math.sin(a)));
        }
        return new VectorPath(pts, true);
    }

    private static VectorPath rect(double x, double y, double w, double h) {
        return new VectorPath(List.of(new Vec2(x, y), new Vec2(x + w, y),
                new Vec2(x + w, y + h), new Vec2(x, y + h)), true);
    }

    private static VectorPath star(double cx, double cy, double r) {
        List<Vec2> pts = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            double a = i / 10.0 * 2 * Math.PI + Math.PI / 2;
            double rr = (i % 2 == 0) ? r : r * 0.45;
            pts.add(new Vec2(cx + rr * Math.cos(a), cy + rr * Math.sin(a)));
        }
        return new VectorPath(pts, true);
    }

    // ----- Test hooks -----

    CloudFiles engine() { return engine; }

    void settle(double seconds) {
        long until = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < until) {
            java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
            syncThread.execute(done::countDown);
            try {
                // Returns once the sync thread has run all work queued before this check and
                // nothing is busy; otherwise it checks again until the time runs out.
                if (done.await(100, TimeUnit.MILLISECONDS) && !busy()) return;
            } catch (InterruptedException ie) { Thread.currentThread().interrupt(); return; }
        }
    }

    Map<String, byte[]> thumbnailsForTests() { return new HashMap<>(thumbnails); }
}
