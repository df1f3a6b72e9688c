package com.evmevik.burin.core.cloudfiles;

import java.time.Duration;
import java.time.Instant;

/**
 * The pull backoff policy: start 60s, double per consecutive failure, cap 600s; one success resets to zero.
 */
public final class CloudSyncSchedule {

    /** Steady pull cadence. */
    public static final long POLL_SECONDS = 60;
    /** Failure-streak ceiling. */
    public static final long MAX_BACKOFF_SECONDS = 600;
    /** Minimum wait after the last attempt before a refresh pull. */
    public static final long REFRESH_DEBOUNCE_SECONDS = 5;
    /** Delay after an upload, in seconds. */
    public static final long AFTER_UPLOAD_SECONDS = 2;
    /** Tick interval, in seconds. */
    public static final long TICK_SECONDS = 15;
    /** Refresh usage at least this often even when nothing changed, so quota numbers don't go stale on a quiet account. */
    public static final long USAGE_REFRESH_SECONDS = 600;

    private int failures = 0;
    private Instant lastAttempt;

    /** Seconds to wait before the next pull. */
    public synchronized long delay() {
        long d = POLL_SECONDS;
        // The loop stops once the cap is reached, so a long streak can't overflow. 60, 120, 240,
        // 480, then 960 capped to 600.
        for (int i = 0; i < failures && d < MAX_BACKOFF_SECONDS; i++) d *= 2;
        return Math.min(d, MAX_BACKOFF_SECONDS);
    }

    /** The current failure streak (0 after a success). */
    public synchronized int failures() { return failures; }

    /** A pull succeeded: the cadence resets to the steady interval. */
    public synchronized void recordSuccess() { failures = 0; }

    /** A pull failed: the next pull waits twice as long. */
    public synchronized void recordFailure() { if (failures < 16) failures++; } // bound the streak; the delay caps long before

    /** Stamp a pull attempt. */
    public synchronized void recordAttempt(Instant at) { lastAttempt = at; }

    /** The last attempt time recordAttempt stored, or null just after launch. */
    public synchronized Instant lastAttempt() { return lastAttempt; }

    /** Has enough time passed since the last attempt that a background poll should pull now? */
    public synchronized boolean pollDue(Instant now) {
        if (lastAttempt == null) return true; // just launched: catch up immediately
        // Due exactly at lastAttempt + delay, not only after it.
        return !now.isBefore(lastAttempt.plusSeconds(delay()));
    }

    /** Has enough time passed since the last attempt to pull for the result, so several sends coalesce? */
    public synchronized boolean refreshDue(Instant now) {
        if (lastAttempt == null) return true;
        return !now.isBefore(lastAttempt.plusSeconds(REFRESH_DEBOUNCE_SECONDS));
    }

    /** Background polling pauses while signed out, every window minimized-or-hidden, or the screen locked. */
    public static boolean pollPaused(boolean signedInLive, boolean allWindowsMinimizedOrHidden,
            boolean screenLocked) {
        return !signedInLive || allWindowsMinimizedOrHidden || screenLocked;
    }

    /** A usage refresh runs after changes, on a full pull, while usage is unknown or waiting for room, or when the last one has aged past the ceiling. */
    public static boolean usageRefreshDue(boolean changed, boolean full, boolean usageKnown,
            boolean waitingForRoom, Instant lastRefresh, Instant now) {
        if (changed || full || !usageKnown || waitingForRoom || lastRefresh == null) return true;
        // getSeconds rounds down, so the refresh runs from 601 s on, not at exactly 600 s.
        return Duration.between(lastRefresh, now).getSeconds() > USAGE_REFRESH_SECONDS;
    }
}
