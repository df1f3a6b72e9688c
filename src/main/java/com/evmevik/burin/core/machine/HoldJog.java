package com.evmevik.burin.core.machine;

/**
 * Hold-to-jog: holding a jog button moves in repeated short steps, one per
 * tick, rather than one distance computed at press time; a quick tap sends a
 * single step.
 */
public final class HoldJog {
    /** The jog tick interval, in seconds. */
    public static final double interval = 0.15;
    /** How long a press must last before it counts as a hold, in seconds. */
    public static final double holdDelay = 0.25;

    private HoldJog() { }

    /**
     * One tick's travel: feed (mm/min) converted to per second, times the
     * interval (s), lengthened by 1.6 when the jog can be cancelled on release.
     */
    public static double tickDistance(double feed, double interval, boolean cancellable) {
        // The feed is floored at 1 mm/min so a zero or negative feed still moves; at 600 mm/min a
        // tick is 10 × 0.15 = 1.5 mm, or 2.4 mm when cancellable.
        double perSecond = Math.max(1.0, feed) / 60.0;
        return perSecond * interval * (cancellable ? 1.6 : 1.0);
    }

    public static double tickDistance(double feed, boolean cancellable) {
        return tickDistance(feed, interval, cancellable);
    }

    /** What a release does given the elapsed time and the ticks already sent. */
    public enum Release {
        /** Released before the hold delay with nothing sent: one plain jog. */
        step,
        /** A jog-cancel stops the run. */
        cancel,
        /** The run ends on its own. */
        coast
    }

    public static Release release(double elapsed, int ticks, boolean cancellable) {
        // Once a tick has gone out, a release is never a single step, even if it comes early.
        if (ticks == 0 && elapsed < holdDelay) {
            return Release.step;
        }
        return cancellable ? Release.cancel : Release.coast;
    }
}
