package com.evmevik.burin.desktop.model;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.compute.ComputeBudget;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ToolpathRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

/**
 * The bounded job queue for toolpath generation. Each job runs one
 * generation on the background pool with its own {@link GenerationContext},
 * reporting progress and outcome back on the UI thread. At most
 * {@link #limit()} jobs run at once; the rest wait. Cancelling a job trips
 * its context, and a finished job whose context is no longer the current
 * one for its toolpath is dropped, so stale results from an older input
 * can't overwrite a newer one.
 */
public final class GenerationScheduler {

    public record Progress(double fraction, String label) {}

    public record Outcome(ToolpathResult result, Throwable error) {}

    private record Running(Future<?> task, GenerationContext context) {}

    private final Executor ui;
    /**
     * Daemon threads below normal priority, so generation never keeps the process alive or starves
     * the UI thread; the pool is unbounded, and limit() alone caps concurrency.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "toolpath generation");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * These collections are touched only from the UI thread; worker threads reach them through
     * ui.execute.
     */
    private final Map<UUID, Running> running = new LinkedHashMap<>();
    private final List<UUID> pending = new ArrayList<>();
    private final Map<UUID, Progress> progress = new HashMap<>();

    /** The owning model; result delivery and state flags go through it. */
    AppModel model;

    /**
     * When set, overrides the compute budget's concurrency suggestion.
     * Null uses the budget's value.
     */
    public Integer limitOverride;

    public GenerationScheduler(Executor ui) {
        this.ui = ui;
    }

    /** Live progress for the running jobs, keyed by toolpath id. */
    public Map<UUID, Progress> progress() {
        return Collections.unmodifiableMap(progress);
    }

    /** Maximum generations running at once (never below 1). */
    public int limit() {
        return Math.max(1, limitOverride != null
                ? limitOverride
                : ComputeBudget.defaultBudget().maxConcurrentGenerations());
    }

    /** Nothing running or waiting. */
    public boolean isIdle() {
        return running.isEmpty() && pending.isEmpty();
    }

    /** Jobs currently running on the background pool. */
    public int runningCount() {
        return running.size();
    }

    /** Jobs waiting for a free concurrency slot. */
    public int pendingCount() {
        return pending.size();
    }

    /**
     * Queue a generation job, superseding any in-flight work for the same
     * toolpath. Urgent jobs start ahead of queued background jobs;
     * queued work never preempts running jobs.
     */
    public void enqueue(UUID id, boolean urgent) {
        // Any earlier job for this id is dropped first, so an id sits at most once across running
        // and pending.
        drop(id);
        if (urgent) {
            // Urgent ids go to the head of the waiting list; a later urgent id lands ahead of an
            // earlier one.
            pending.add(0, id);
        } else {
            pending.add(id);
        }
        if (model != null) model.computing.add(id);
        drain();
        changed();
    }

    /** Cancel one job's work and its state; harmless when none is queued. */
    public void cancel(UUID id) {
        drop(id);
        drain();
        changed();
    }

    /** Drops one job's work and its state without starting waiting jobs. */
    private void drop(UUID id) {
        Running r = running.remove(id);
        if (r != null) {
            r.context().cancel();
            // The context is tripped before the future is cancelled; the generator sees
            // cooperative cancellation even if the interrupt is not observed.
            r.task().cancel(true);
        }
        pending.remove(id);
        progress.remove(id);
        if (model != null) model.computing.remove(id);
    }

    /** Cancel the job for one id only when it is currently running. */
    public void supersede(UUID id) {
        if (running.containsKey(id)) cancel(id);
    }

    /** True when a job for this toolpath is currently on the pool. */
    public boolean isRunning(UUID id) {
        return running.containsKey(id);
    }

    /** Cancel all running and waiting jobs. */
    public void cancelAll() {
        List<UUID> ids = new ArrayList<>(running.keySet());
        ids.addAll(pending);
        for (UUID id : ids) drop(id);
        changed();
    }

    private void drain() {
        // limit() is re-read on every pass, so changing limitOverride or the budget takes effect
        // at the next drain; lowering it never stops running jobs.
        while (running.size() < limit() && !pending.isEmpty()) {
            start(pending.remove(0));
        }
    }

    private void start(UUID id) {
        AppModel m = model;
        if (m == null) return;
        ToolpathSpec live = null;
        for (ToolpathSpec s : m.project().toolpaths) if (s.id.equals(id)) live = s;
        // A toolpath deleted while waiting is dropped here without a job, and its computing flag
        // is cleared.
        if (live == null) { m.computing.remove(id); return; }
        // The worker gets copies of the project and spec, so edits on the UI thread during
        // generation cannot change its input.
        Project snapshot = m.project().copy();
        ToolpathSpec spec = live.copy();
        ToolpathRegistry registry = m.plugins.toolpaths;
        GenerationContext ctx = new GenerationContext(ComputeBudget.defaultBudget());
        ctx.onProgress((f, label) -> ui.execute(() -> {
            Running current = running.get(id);
            // Progress from a superseded context is ignored because a newer job for the same id
            // may already own the slot.
            if (current != null && current.context() == ctx) {
                progress.put(id, new Progress(f, label));
                changed();
            }
        }));
        m.errors.remove(id);
        FutureTask<Void> task = new FutureTask<>(() -> {
            Outcome out;
            try {
                out = new Outcome(ToolpathGenerator.generate(spec, snapshot, registry, ctx), null);
            } catch (Throwable e) {
                out = new Outcome(null, e);
            }
            Outcome outcome = out;
            ui.execute(() -> finish(id, spec, snapshot, outcome, ctx));
        }, null);
        running.put(id, new Running(task, ctx));
        pool.execute(task);
    }

    /**
     * Called on the UI thread when a job's work returns. Outcomes from a
     * job that is no longer the current one for its toolpath are ignored.
     * Otherwise the job's slot is freed; cancelled/interrupted outcomes are
     * dropped and other outcomes are handed to the model to publish.
     */
    private void finish(UUID id, ToolpathSpec spec, Project snapshot, Outcome outcome,
            GenerationContext context) {
        Running r = running.get(id);
        // Identity comparison on the context, so a late finish from a cancelled job cannot free
        // the slot of its replacement.
        if (r == null || r.context() != context) return;
        running.remove(id);
        progress.remove(id);
        if (model != null) model.computing.remove(id);
        if (outcome.error() instanceof CancellationException
                || outcome.error() instanceof InterruptedException) {
            drain();
            changed();
            return;
        }
        if (model != null) model.publish(outcome, spec, snapshot);
        drain();
        changed();
    }

    private void changed() {
        if (model != null) model.changed();
    }
}
