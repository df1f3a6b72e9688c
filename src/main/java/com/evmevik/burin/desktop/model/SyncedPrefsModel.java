package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.catalog.CloudUser;
import com.evmevik.burin.core.prefs.PrefsServer;
import com.evmevik.burin.core.prefs.SyncedPrefs;
import com.evmevik.burin.core.prefs.SyncedPrefsStore;
import com.evmevik.burin.desktop.platform.Preferences;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/** The model's side of the cross-device preference sync. It holds the local snapshot
 *  ({@link SyncedPrefs}), runs the sync on a single background thread, and decides when it runs:
 *  at start, on a sign-in edge ({@link #accountChanged}), when coming back to the foreground, after
 *  every change, and on a poll at most every {@link #pollSeconds} seconds while in the foreground. */
public final class SyncedPrefsModel {
  /** The preferences key the local snapshot is stored under. */
  public static final String storeKey = "prefs.synced";

  /** The minimum interval, in seconds, between polls. */
  public static final long pollSeconds = 60L;

  public final SyncedPrefs prefs;
  private final Supplier<PrefsServer> session;
  private final ExecutorService background;
  /** When the last sync started — gates {@link #pollIfDue}. */
  private volatile Instant lastSyncStarted;
  /** The clock {@link #syncNow} stamps {@link #lastSyncStarted} with. */
  volatile Supplier<Instant> clock = Instant::now;
  private volatile Instant lastForegroundSync = Instant.EPOCH;
  private volatile boolean inBackground;
  /** The signed-in id last seen by {@link #accountChanged}, so a sync fires only when it changes. */
  private volatile String lastAccount;
  private volatile RuntimeException lastError;

  /** A store backed by {@code defaults} under {@link #storeKey}. */
  public static SyncedPrefsStore store(Preferences defaults) {
    return new SyncedPrefsStore() {
      @Override public String load() { return defaults.string(storeKey); }
      @Override public void save(String json) { defaults.set(storeKey, json); }
    };
  }

  /** @param session supplies the server to sync with, or {@code null} when there is none. */
  public SyncedPrefsModel(SyncedPrefsStore store, Supplier<PrefsServer> session) {
    this.prefs = new SyncedPrefs(store);
    this.session = session;
    // A single thread runs syncs one after another, so two syncs never touch prefs at once.
    this.background = Executors.newSingleThreadExecutor(r -> {
      var t = new Thread(r, "burin-prefs-sync");
      t.setDaemon(true);
      return t;
    });
  }

  /** Launch sync. */
  public void start() {
    syncAsync();
  }

  /** Syncs when in the foreground and at least {@link #pollSeconds} seconds have passed since the
   *  last sync started. */
  public void pollIfDue(Instant now) {
    if (inBackground) return;
    Instant last = lastSyncStarted;
    // Whole seconds are compared, so 59.9 s after the last start still counts as 59 and does not
    // poll.
    if (last != null && Duration.between(last, now).getSeconds() < pollSeconds) return;
    // The start is stamped here before scheduling, so polls queued in quick succession don't pile
    // up; syncNow stamps it again when it runs.
    lastSyncStarted = now;
    syncAsync();
  }

  public boolean inBackground() { return inBackground; }

  /** Pauses polling while the app is in the background. */
  public void wentToBackground() { inBackground = true; }

  /** Syncs when a different account signs in; signing out or the same account again does nothing. */
  public void accountChanged(CloudUser account) {
    String id = account != null ? account.id() : null;
    // Signing in again as the same id does nothing, and signing out only records the null so that
    // the next sign-in syncs.
    if (Objects.equals(id, lastAccount)) return;
    lastAccount = id;
    if (id != null) syncAsync();
  }

  /** Resumes polling and syncs, unless the last foreground sync was at most {@link #pollSeconds}
   *  seconds ago. */
  public void cameToForeground() {
    inBackground = false;
    Instant now = Instant.now();
    // Exactly 60 s since the last foreground sync still skips; the first call always syncs because
    // the last one is at the epoch.
    if (Duration.between(lastForegroundSync, now).getSeconds() <= pollSeconds) return;
    lastForegroundSync = now;
    syncAsync();
  }

  /** Stores a changed preference, then syncs. */
  public void set(String value, String key) {
    prefs.set(value, key);
    syncAsync();
  }

  /** Stores a changed JSON preference ({@link SyncedPrefs#setJSON}), then syncs. */
  public void setJSON(String json, String key) {
    prefs.setJSON(json, key);
    syncAsync();
  }

  /** Schedules {@link #syncNow} on the background thread. */
  public void syncAsync() {
    background.execute(this::syncNow);
  }

  /** Schedules {@link #syncNow} on the background thread and completes when it has run. */
  public CompletableFuture<Void> syncNowAsync() {
    return CompletableFuture.runAsync(this::syncNow, background);
  }

  /** Synchronous sync; records the failure, or clears it on success. */
  public void syncNow() {
    lastSyncStarted = clock.get();
    PrefsServer server = session.get();
    // With no server, lastError is left as it was and the start time is still stamped.
    if (server == null) return; // No server to sync with.
    try {
      prefs.sync(server, LibraryAccounts.deviceName());
      lastError = null;
    } catch (RuntimeException e) {
      lastError = e;
    }
  }

  /** The last sync's failure, or {@code null} after a success. */
  public RuntimeException lastError() { return lastError; }
}
