package com.evmevik.burin.desktop.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.DoubleSupplier;

/**
 * The estimated-job-time readout, computed off the UI thread for big jobs.
 *
 * <p>Times are memoized by the hash code of a caller-supplied key, which must
 * change whenever any timed input changes. A hash collision can show a stale
 * time.
 */
public final class JobTimeCache {
    /**
     * Jobs with fewer moves than this are timed inline; larger ones go async.
     */
    public static final int inlineMoves = 5_000;

    /**
     * There is a single low-priority daemon thread, so timings run one at a time and never keep
     * the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "job-time");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    private final Map<Integer, Double> values = new HashMap<>();
    /**
     * values and pending are touched only on the caller's thread and the UI executor; the caller
     * must call seconds from the UI executor, since these maps are not synchronized.
     */
    private final Set<Integer> pending = new HashSet<>();
    private final Executor ui;

    /**
     * Invoked on the UI executor after an async job time finishes, so the
     * caller can re-render.
     */
    public Runnable onChange = () -> { };

    public JobTimeCache(Executor ui) {
        this.ui = ui;
    }

    /**
     * Memoized job time for {@code key}. Small jobs compute inline and cache
     * immediately; big jobs return null while they compute on the worker thread,
     * then cache and notify the caller through {@link #onChange}, which runs on
     * the UI executor.
     * @param moves total move count of the job, to pick the mode
     */
    public Double seconds(Object key, int moves, DoubleSupplier compute) {
        int k = key.hashCode();
        Double v = values.get(k);
        if (v != null) return v;
        // The whole map is cleared once it holds more than 256 entries, so memoized times can be
        // recomputed after that.
        if (values.size() > 256) values.clear(); // bounded cache
        if (moves < inlineMoves) {
            double s = compute.getAsDouble();
            values.put(k, s);
            return s;
        }
        // A key already being computed does not queue a second job; callers get null until
        // onChange fires.
        if (pending.contains(k)) return null;
        pending.add(k);
        WORKER.execute(() -> {
            double s;
            try {
                s = compute.getAsDouble();
            } catch (RuntimeException ex) {
                // NaN marks a failure: pending is cleared, so the next call retries, though
                // onChange still fires.
                s = Double.NaN; // a failure is not cached
            }
            double result = s;
            ui.execute(() -> {
                pending.remove(k);
                if (!Double.isNaN(result)) values.put(k, result);
                onChange.run();
            });
        });
        return null;
    }
}
