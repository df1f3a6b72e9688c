/*
 * Learns a per-machine correction factor for time estimates as a moving average of actual over
 * estimated time, kept in settings under a key built from the lower-case machine ID.
 */
package com.evmevik.burin.core.machine;

import java.util.Locale;
import java.util.UUID;

public final class JobTimeLearning {
    public static final double weight = 0.4;
    public static final double minimumSeconds = 30.0;

    private JobTimeLearning() {
    }

    public static String key(UUID machineID) {
        return "jobTime.factor." + machineID.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Returns null, meaning no update, when the estimate is under 30 s or the actual time is not
     * positive and finite. With no old value, actual 150 and estimated 100, the ratio is 1.5 and
     * the new value is 1.0 + 0.5 × 0.4 = 1.2 before the last clamp.
     */
    public static Double updated(Double old, double actual, double estimated) {
        if (estimated >= minimumSeconds && actual > 0.0 && Double.isFinite(actual)) {
            double ratio = JobProgressTracker.clamp(actual / estimated);
            double base = JobProgressTracker.clamp(old != null ? old : 1.0);
            return JobProgressTracker.clamp(base + (ratio - base) * weight);
        } else {
            return null;
        }
    }

    /**
     * A missing, zero, negative or NaN stored value means no correction, 1.0.
     */
    public static double factor(Double stored) {
        return stored != null && stored > 0.0 ? JobProgressTracker.clamp(stored) : 1.0;
    }
}
