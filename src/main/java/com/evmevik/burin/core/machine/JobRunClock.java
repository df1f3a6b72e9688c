/*
 * Measures running time that can be paused and resumed. Finished spans accumulate in banked, while
 * since holds the start of the current span, or null when stopped. Times are numbers the caller
 * supplies, so any one consistent clock works.
 */
package com.evmevik.burin.core.machine;

public final class JobRunClock {
    private double banked;
    private Double since;

    public JobRunClock() {
        this(0.0, null);
    }

    public JobRunClock(double elapsed, Double runningSince) {
        this.banked = Math.max(0.0, elapsed);
        this.since = runningSince;
    }

    public boolean isRunning() {
        return since != null;
    }

    public void setRunning(boolean running, double now) {
        if (running && since == null) {
            since = now;
        } else if (!running && since != null) {
            // A span from a clock that went backwards counts as zero; with since 10 and now 25,
            // banked grows by 15.
            banked = banked + Math.max(0.0, now - since);
            since = null;
        }
    }

    public double elapsed(double now) {
        return banked + (since != null ? Math.max(0.0, now - since) : 0.0);
    }
}
