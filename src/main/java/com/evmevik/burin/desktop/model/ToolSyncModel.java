package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.catalog.CloudError;
import com.evmevik.burin.core.catalog.CloudLog;
import com.evmevik.burin.core.catalog.CloudSession;
import com.evmevik.burin.core.catalog.CloudUser;
import com.evmevik.burin.core.toolsync.ToolSyncEngine;
import com.evmevik.burin.core.toolsync.ToolSyncError;
import com.evmevik.burin.core.toolsync.ToolSyncFiles;
import com.evmevik.burin.core.toolsync.ToolSyncLibrary;
import com.evmevik.burin.core.toolsync.ToolSyncReport;
import com.evmevik.burin.core.toolsync.ToolSyncRunner;
import com.evmevik.burin.core.toolsync.ToolSyncState;
import com.evmevik.burin.core.toolsync.ToolSyncSummary;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.AccessDeniedException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * The desktop tool-sync surface: the control behind the Tool library panel and the Account tab,
 * through which tool changes reach the account.
 * <p>
 * It takes a session supplier and leaves authorization to the session and the runner.
 * <p>
 * This reads {@link ToolLibrary#syncTools()} and replaces through
 * {@link ToolLibrary#replaceSyncedTools}, both run on the UI executor.
 */
public final class ToolSyncModel {

    /** The library this syncs. Read it only on the UI executor. */
    public final ToolLibrary library;

    /** Whether a sync is underway. Starts false; only sync calls change it, one at a time. */
    private volatile boolean syncing = false;

    /** When the last successful sync finished. Read from the runner's state at start so it survives relaunch. */
    private volatile Instant lastSynced;

    /** What the last sync stopped on, if it did. Shown quietly in the panel; never a modal. */
    private volatile String error;

    /** True while the last failure is about having no connection. */
    private volatile boolean offline = false;

    /** What the last sync did, in the user's own nouns, for the pill's help text. */
    private volatile String lastResult;

    /** Tools removed here that the last sync held back instead of deleting from the account. */
    private volatile List<Tool> heldDeletes = List.of();

    /** The account syncing is bound to, or null when signed out. */
    private volatile CloudUser account;

    /** Slow jobs in flight, counted by {@link #pending(boolean)}. */
    private volatile int pending = 0;

    private final ToolSyncRunner runner;
    private final Supplier<CloudSession> session;
    private final Executor ui;
    private final ExecutorService background;
    private final ScheduledExecutorService timer;

    /** The UI executor's thread, so library calls already made on it run inline. */
    private volatile Thread uiThread;
    /** Confirmed removals waiting to be sent with the next sync. */
    private final Set<UUID> confirmedDeletes = new HashSet<>();
    private ScheduledFuture<?> debounce;
    private final Object lock = new Object();
    private boolean again = false;
    private final List<Runnable> listeners = new ArrayList<>();

    /** When a sync last started, so the 60-second floor also counts syncs triggered by edits. */
    private volatile Instant lastSyncStarted;
    /** Pluggable clock for poll-floor tests; defaults to real time. */
    volatile Supplier<Instant> clock = Instant::now;

    /** The app is hidden: polling is skipped. */
    private volatile boolean inBackground = false;

    /** When the last foreground sync was attempted, to throttle rapid cmd-tab passes. */
    private volatile Instant lastForegroundSync = Instant.EPOCH;

    /** The account id last heard from the session, guarded by {@link #lock}. {@link #accountHeard}
     *  separates "never heard from the session" from "was signed out", which a null id alone cannot. */
    private volatile String lastAccountID;
    private volatile boolean accountHeard = false;

    /** Sync is paused because the account has lapsed. */
    private volatile boolean paused = false;

    /** The pause is because the account's email isn't confirmed, not because it is signed out. */
    private volatile boolean pausedForEmail = false;

    /** Who the signed-in account is, for the pause decision. */
    public volatile Supplier<CloudAccountState> cloudAccount;

    /** Seconds after the last library edit before syncing, so a burst of edits syncs once. */
    public volatile double debounceSeconds = 3.0;

    /** Seconds between catch-up passes while the app is open. */
    public static final long pollSeconds = 60L;

    /** The word for this kind of device in user-facing text. */
    public static final String deviceNoun = "computer";

    public ToolSyncModel(ToolLibrary library, Supplier<CloudSession> session, Executor ui) {
        this.library = library;
        this.session = session;
        this.ui = ui;
        // One thread means every sync pass, and every view job handed to it, runs in order and
        // never alongside another.
        this.background = Executors.newSingleThreadExecutor(r -> daemon(r, "burin-tool-sync"));
        // Daemon threads, so neither executor keeps the process alive at exit.
        this.timer = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "burin-tool-sync-timer"));
        this.runner = new ToolSyncRunner(new ToolSyncFiles(library.fileURL));
        // Seeded from the runner's stored state, so the last-synced time shows before any sync
        // runs after a relaunch.
        this.lastSynced = runner.state().lastSynced;

        // Every library edit now feeds the debounce and the confirmed-removal set, from the moment
        // the model exists.
        library.onEdit = this::libraryEdited;
        // The UI thread is learned asynchronously; until this task runs, onUi treats every caller
        // as off the UI thread and hops.
        ui.execute(() -> uiThread = Thread.currentThread());
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Whether sync is bound to a signed-in account. */
    public boolean enabled() {
        return account != null;
    }

    public boolean offline() {
        return offline;
    }

    /** Whether sync is paused for a lapsed account. */
    public boolean paused() {
        return paused;
    }

    /** Paused because the account's email isn't confirmed, not because it is signed out. */
    public boolean pausedForEmail() {
        return pausedForEmail;
    }

    /** The signed-in account's state, read fresh; null when no supplier is set. */
    private CloudAccountState followed() {
        Supplier<CloudAccountState> s = cloudAccount;
        return s == null ? null : s.get();
    }

    /**
     * Pauses for a lapsed account state, else releases the pause. Returns whether sync is paused.
     * Logs only when the pause starts or its reason changes.
     */
    private boolean pausedFor(CloudAccountState state) {
        if (state instanceof CloudAccountState.Lapsed l) {
            // Logs only on entry into the pause or a change of reason, so repeated passes while
            // lapsed stay quiet.
            if (!paused || pausedForEmail != l.emailUnverified()) {
                CloudLog.cloud.info("Tool sync paused for account "
                        + CloudLog.tag(l.id()) + ": "
                        + (l.emailUnverified() ? "email address not confirmed" : "no session user"));
            }
            paused = true;
            pausedForEmail = l.emailUnverified();
            // Dropping the account makes enabled() false for as long as the pause lasts.
            account = null;
            error = null;
            offline = false;
            return true;
        }
        paused = false;
        pausedForEmail = false;
        return false;
    }

    public boolean syncing() {
        return syncing;
    }

    /** A sync pass is running or a slow job is in flight, for a neutral indicator. Errors stay
     *  their own signal; idle is neither. */
    public boolean busy() {
        return syncing || pending > 0;
    }

    public Instant lastSynced() {
        return lastSynced;
    }

    /** What the last sync stopped on, if it did. */
    public String error() {
        return error;
    }

    /** What the last sync did, in the user's own nouns, for the pill's help text. */
    public String lastResult() {
        return lastResult;
    }

    /** Tools the last sync held back instead of deleting everywhere. Empty when nothing needs
     *  attention. */
    public List<Tool> heldDeletes() {
        return heldDeletes;
    }

    public CloudUser account() {
        return account;
    }

    /** The runner's sync state. */
    public ToolSyncState state() {
        return runner.state();
    }

    /** The runner's files. */
    public ToolSyncFiles files() {
        return runner.files;
    }

    public void addListener(Runnable r) {
        synchronized (listeners) {
            listeners.add(r);
        }
    }

    public void removeListener(Runnable r) {
        synchronized (listeners) {
            listeners.remove(r);
        }
    }

    /** State changes off the UI thread, so listeners are notified on the UI executor. */
    private void changed() {
        // Listeners always run on the UI executor, whichever thread changed the state; the list is
        // copied so a listener may add or remove listeners while they are notified.
        ui.execute(() -> {
            List<Runnable> copy;
            synchronized (listeners) {
                copy = List.copyOf(listeners);
            }
            for (Runnable r : copy) {
                r.run();
            }
        });
    }

    /** Records the account signed in at launch, then syncs. */
    public void start() {
        background.execute(() -> {
            // Reads the session on the background executor, ahead of the first sync queued on the
            // same thread.
            CloudUser user = session.get().user();
            account = user;
            synchronized (lock) {
                accountHeard = true;
                lastAccountID = user == null ? null : user.id();
            }
            changed();
            // Called inline on the background thread, so this first pass runs before any sync
            // queued later.
            syncNow();
        });
    }

    /**
     * The session changed. Pauses for a lapsed account; otherwise logs the change and syncs the
     * signed-in account, or clears the account's state on sign-out. Does nothing when the same
     * account is still signed in and sync wasn't paused.
     */
    public void accountChanged() {
        background.execute(() -> {
            CloudAccountState state = followed();
            if (state instanceof CloudAccountState.Lapsed l) {
                // Lapsed: pause and remember the account, without syncing.
                pausedFor(state);
                synchronized (lock) {
                    accountHeard = true;
                    lastAccountID = l.id();
                }
                changed();
                return;
            }
            // Read before pausedFor clears it, so a return from a lapse always syncs even when the
            // account id is unchanged.
            boolean wasPaused = paused;
            pausedFor(state);
            CloudUser user = session.get().user();
            String id = user == null ? null : user.id();
            String before;
            synchronized (lock) {
                // Same account heard before and no pause to lift: nothing to do, so repeated
                // session notices cause no extra sync.
                if (!wasPaused && accountHeard && Objects.equals(id, lastAccountID)) {
                    return;
                }
                // Before the first notice there is no previous account, so nothing is logged as a
                // change or sign-out.
                before = accountHeard ? lastAccountID : null;
                accountHeard = true;
                lastAccountID = id;
            }
            if (before != null && id != null && !before.equals(id)) {
                CloudLog.cloud.info("Tool sync: account changed from "
                        + CloudLog.tag(before) + " to " + CloudLog.tag(id));
            } else if (id != null) {
                CloudLog.cloud.info("Tool sync started for account "
                        + CloudLog.tag(id) + (wasPaused ? " (signed in again)" : ""));
            } else if (before != null) {
                CloudLog.cloud.info("Tool sync stopped for account "
                        + CloudLog.tag(before) + ": signed out");
            }
            if (id == null) {
                // Signed out: clear the account's state.
                account = null;
                heldDeletes = List.of();
                error = null;
                offline = false;
                changed();
            } else {
                syncNow();
            }
        });
    }

    // MARK: Triggers

    /** Syncs on return to the foreground, at most once a minute. */
    public void cameToForeground() {
        inBackground = false;
        Instant now = Instant.now();
        // The time since the last foreground pass must exceed 60 whole seconds; exactly 60 is
        // still skipped.
        if (Duration.between(lastForegroundSync, now).getSeconds() <= pollSeconds) {
            return;
        }
        // Set before the sync is queued, so a second quick return within the minute is throttled
        // even while the first pass waits.
        lastForegroundSync = now;
        background.execute(this::syncNow);
    }

    /** Stops polling until {@link #cameToForeground} is called. */
    public void wentToBackground() {
        inBackground = true;
    }

    /** Every tool change: start or reset the debounce, and remember confirmed removals for
     *  the next sync. */
    private void libraryEdited(Set<UUID> removed) {
        // Removals are kept even when the debounce is reset, so a burst of edits sends them all in
        // one pass.
        synchronized (confirmedDeletes) {
            confirmedDeletes.addAll(removed);
        }
        synchronized (lock) {
            // Cancelling without interrupting lets a sync already handed to the background
            // executor finish; only the pending timer is dropped.
            if (debounce != null) {
                debounce.cancel(false);
            }
            // The timer only hands off to the background executor, so the debounced sync queues
            // behind any pass already running there.
            debounce = timer.schedule(
                    () -> background.execute(this::syncNow),
                    (long) (debounceSeconds * 1000), TimeUnit.MILLISECONDS);
        }
    }

    /** The 60-second catch-up pass, from the UI's tick. Skipped while hidden. The floor
     *  also holds off syncs that ordinary edits already triggered. */
    public void pollIfDue(Instant now) {
        if (inBackground) {
            return;
        }
        Instant last = lastSyncStarted;
        // A sync started under 60 seconds ago, by poll, edit or any other trigger, holds this pass
        // off.
        if (last != null && Duration.between(last, now).getSeconds() < pollSeconds) {
            return;
        }
        // Stamped here as well as in syncNow, so a second tick arriving before the queued sync
        // starts sees the floor.
        lastSyncStarted = now;
        background.execute(this::syncNow);
    }

    // MARK: Sync

    /**
     * One sync, repeated while more requests arrived during it. A call made while a sync is
     * running only asks for another pass.
     */
    public void syncNow() {
        // Every call, even one that only asks for another pass, moves the poll floor forward.
        lastSyncStarted = clock.get();
        synchronized (lock) {
            if (syncing) {
                // A request during a running pass is folded into one more pass, never a second
                // concurrent sync; many requests still add only one pass.
                again = true;
                return;
            }
            syncing = true; // one at a time
        }
        changed();
        boolean more;
        try {
            do {
                synchronized (lock) {
                    // Cleared before the pass, so a request that arrives during it is caught by
                    // the check after it.
                    again = false;
                }
                runOnce();
                synchronized (lock) {
                    more = again;
                }
            } while (more);
        } finally {
            // Cleared in finally, so a pass that throws never leaves syncing stuck true and every
            // later call a no-op.
            synchronized (lock) {
                syncing = false;
            }
            changed();
        }
    }

    /** Runs {@link #syncNow} on the background executor. */
    public CompletableFuture<Void> syncNowAsync() {
        return CompletableFuture.runAsync(this::syncNow, background);
    }

    /** One pass against the current session. Failures are recorded in {@link #error}, never thrown. */
    private void runOnce() {
        if (library.loadFailed()) {
            // An unreadable library is reported before anything else, so it never syncs as empty.
            error = ToolSyncError.Kind.libraryUnreadable.description;
            return;
        }
        // Checked on every pass, so a lapse found mid-session stops syncing without waiting for
        // accountChanged.
        if (pausedFor(followed())) {
            return;
        }
        CloudSession s = session.get();
        account = s.user();
        if (account == null) {
            error = null;
            offline = false;
            return;
        }
        // Snapshot handed in, cleared only once its report lands, so a throw changes nothing.
        Set<UUID> sending;
        synchronized (confirmedDeletes) {
            sending = new HashSet<>(confirmedDeletes);
        }
        try {
            // Library reads and writes go through uiLibrary, which runs them on the UI executor.
            ToolSyncReport report = runner.syncIfSignedIn(
                    uiLibrary, s, LibraryAccounts.deviceName(), sending);
            // A null report leaves the snapshot in confirmedDeletes, to be sent again next pass.
            if (report == null) {
                return;
            }
            synchronized (confirmedDeletes) {
                // Removes only what this pass sent; removals added during the pass stay for the
                // next one.
                confirmedDeletes.removeAll(sending);
            }
            heldDeletes = List.copyOf(report.heldDeletes);
            lastSynced = runner.state().lastSynced;
            lastResult = describe(report);
            error = null;
            offline = false;
        } catch (CloudError e) {
            // "offline" with status 0 means the request never got a response.
            account = s.user();
            offline = e.status == 0 && "offline".equals(e.code);
            error = account == null ? null : message(e);
        } catch (UncheckedIOException e) {
            // An IO failure reaching the library seam through uiLibrary is shown as having no
            // connection.
            offline = true;
            error = "Your tools are safe on this computer. They'll sync when Makivo can reach the internet again.";
        } catch (IOException | RuntimeException e) {
            offline = false;
            error = "Tool sync stopped: " + describe(e) + " Your tools on this computer weren't changed.";
        }
    }

    /** Shown on a sync failure: the real reason when there is one; the exception's class name
     *  when it has no message. */
    static String describe(Throwable e) {
        if (e == null) {
            return "unknown error";
        }
        String m = e.getMessage();
        // For access denied the exception message is shown as the thing that couldn't be saved.
        if (e instanceof AccessDeniedException) {
            return "You don't have permission to save " + m + ".";
        }
        if (m != null && !m.isBlank()) {
            return m;
        }
        return e.getClass().getSimpleName();
    }

    /**
     * A failed request's reason for the user: sign-in problems ask to sign in, server failures
     * get a general message.
     */
    public static String message(CloudError e) {
        if (e.code.equals(CloudError.notSignedIn.code) || e.code.equals("unauthorized") || e.isEmailUnverified()) {
            return "Sign in to your Makivo account to keep your tools on all your devices.";
        }
        // The server reports the library changed under this sync: show its message.
        if (e.code.equals("library_changed")) {
            return e.message;
        }
        // Client errors below 500 show the server's own message; no response (0) and 5xx fall
        // through to the general text.
        if (e.status != 0 && e.status < 500) { // 0 means no response
            return e.message;
        }
        return "The Makivo server couldn't sync your tools just now. Your tools are safe on this computer; sync will try again.";
    }

    /** What a report did, in the user's own nouns; null when it did nothing. */
    public static String describe(ToolSyncReport r) {
        ToolSyncSummary s = r.summary;
        List<String> parts = new ArrayList<>();
        // Added and restored show as one count; for example 2 added and 1 restored read "3 added
        // here".
        if (s.added + s.restored > 0) {
            parts.add((s.added + s.restored) + " added here");
        }
        if (s.updated > 0) {
            parts.add(s.updated + " updated here");
        }
        if (s.removed > 0) {
            parts.add(s.removed + " removed here");
        }
        if (s.sent > 0) {
            parts.add(s.sent + " sent");
        }
        if (s.deleted > 0) {
            parts.add(s.deleted + " deleted from your account");
        }
        if (s.linked > 0) {
            parts.add(s.linked + " matched");
        }
        if (s.held > 0) {
            parts.add(s.held + " kept for a newer Makivo");
        }
        if (r.backup != null) {
            parts.add("backup saved as " + r.backup.getFileName());
        }
        // With nothing to report this returns null rather than an empty string.
        return parts.isEmpty() ? null : String.join(", ", parts);
    }

    // MARK: The account was deleted in the cloud

    /**
     * Forgets everything tied to an account the cloud deleted: the runner's account data, the
     * pending removals and the sync status. Local tools stay.
     */
    public void forgetDeletedAccount() {
        synchronized (lock) {
            if (debounce != null) {
                debounce.cancel(false);
            }
            // Cleared under the lock, so a later edit starts a fresh timer instead of cancelling a
            // stale one.
            debounce = null; // no debounced sync after the account is gone
        }
        try {
            // A failure forgetting the runner's data must not stop the in-memory status from
            // clearing.
            runner.forgetAccount();
        } catch (IOException | RuntimeException e) {
            // Ignored: the account's state below is cleared either way.
        }
        account = null;
        lastSynced = null;
        lastResult = null;
        error = null;
        offline = false;
        heldDeletes = List.of();
        synchronized (confirmedDeletes) {
            confirmedDeletes.clear();
        }
        changed();
    }

    // MARK: Deletes that need a decision

    /** Puts the held tools back into the library. */
    public void putBack() {
        // Reads the library directly, not through onUi, so this is meant to be called on the UI
        // executor.
        List<Tool> restored = ToolSyncEngine.restore(heldDeletes, library.tools());
        try {
            library.replaceSyncedTools(restored);
            // Held deletes clear only once the put-back write succeeded, so a failure leaves them
            // offered again.
            heldDeletes = List.of();
        } catch (IOException e) {
            error = "Couldn't put the tools back: " + describe(e);
        }
        changed();
    }

    /**
     * Confirms the held deletes: backs up the library and the held tools first, then syncs with
     * them as confirmed removals.
     */
    public void deleteEverywhere() {
        List<Tool> held = heldDeletes;
        try {
            // Back up everything first, reading the library on the UI executor.
            List<Tool> all = new ArrayList<>(onUi(() -> library.syncTools()));
            all.addAll(held);
            runner.files.backupTools(all, Instant.now());
        } catch (IOException | RuntimeException e) {
            // Without a backup nothing is deleted.
            error = "Couldn't back up the tools before deleting them, so nothing was "
                    + "deleted: " + describe(e);
            changed();
            return;
        }
        // Held tools become confirmed removals only after the backup exists.
        synchronized (confirmedDeletes) {
            for (Tool t : held) {
                confirmedDeletes.add(t.id);
            }
        }
        heldDeletes = List.of();
        changed();
        // Runs the sync on the calling thread; deleteEverywhereAsync moves it to the background
        // executor.
        syncNow();
    }

    public CompletableFuture<Void> deleteEverywhereAsync() {
        return CompletableFuture.runAsync(this::deleteEverywhere, background);
    }

    // MARK: The view's in-flight work

    /** The view marks a slow job in flight or done; the count behind {@link #busy()}. */
    void pending(boolean started) {
        synchronized (lock) {
            // Guarded by the lock, since increment and decrement from different threads would race
            // on the volatile alone.
            pending += started ? 1 : -1;
        }
    }

    /** Where the view runs its slow jobs: same executor as sync, so they can't interleave with
     *  a sync pass. */
    Executor background() {
        return background;
    }

    // MARK: The library read/write seam, hopped onto the UI executor

    /** The library as the runner sees it: each call runs on the UI executor via {@link #onUi}. */
    private final ToolSyncLibrary uiLibrary = new ToolSyncLibrary() {
        @Override
        public List<Tool> syncTools() {
            try {
                return onUi(library::syncTools);
            } catch (IOException e) {
                // The runner's read signature declares no IOException, so a read failure comes
                // through unchecked and runOnce reports it as offline.
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public void replaceSyncedTools(List<Tool> tools) throws IOException {
            onUi(() -> {
                library.replaceSyncedTools(tools);
                return null;
            });
        }
    };

    /** Runs {@code work} on the UI executor from any other thread, returning its result; runs
     *  it inline when already there (so calls can nest). Blocks the caller until it finishes. */
    private <T> T onUi(Callable<T> work) throws IOException {
        // Run inline on the UI thread itself, since queuing work there and waiting would deadlock
        // on its own executor.
        if (Thread.currentThread() == uiThread) {
            try {
                return work.call();
            }
            catch (IOException | RuntimeException e) {
                throw e;
            }
            catch (Exception e) {
                // Checked exceptions other than IOException are wrapped so callers see only
                // IOException or unchecked ones.
                throw new IllegalStateException(e);
            }
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        ui.execute(() -> {
            try {
                f.complete(work.call());
            } catch (Throwable failure) {
                f.completeExceptionally(failure);
            }
        });
        try {
            return f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // The interrupt flag is restored before giving up the wait, so the caller's executor
            // can see it.
            throw new CancellationException("Interrupted");
        } catch (ExecutionException e) {
            // The failure's own type is rethrown, so callers see the same IOException or runtime
            // exception as when run inline.
            Throwable c = e.getCause();
            if (c instanceof IOException io) {
                throw io;
            }
            if (c instanceof RuntimeException re) {
                throw re;
            }
            if (c instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException(c);
        }
    }
}
