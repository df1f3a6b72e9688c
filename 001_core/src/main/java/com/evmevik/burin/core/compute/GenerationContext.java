package com.evmevik.burin.core.compute;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Thread-local compute context. Carries the generation's {@link ComputeBudget}
 * and {@link FieldCache}, plus cancellation and a progress sink. Callers read
 * {@link #current()}; a context is installed for a scope with
 * {@link #run(GenerationContext, Runnable)}.
 *
 * <p>Outside an explicit {@link #run}, {@link #current()} returns the
 * {@link #DEFAULT} context.
 */
public final class GenerationContext {
    public final ComputeBudget budget;
    public final FieldCache fieldCache;
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    private final Object progressLock = new Object();
    private BiConsumer<Double, String> progressHandler;

    public GenerationContext(ComputeBudget budget, FieldCache fieldCache) {
        this.budget = budget;
        this.fieldCache = fieldCache;
    }

    /**
     * Each context made this way gets its own cache, so fields are reused only within that
     * context.
     */
    public GenerationContext(ComputeBudget budget) { this(budget, new FieldCache()); }

    public GenerationContext() { this(ComputeBudget.defaultBudget(), new FieldCache()); }

    /** Process-wide fallback so {@link #current()} always returns a context. */
    private static final GenerationContext DEFAULT = new GenerationContext();
    /**
     * With no value set, current() falls back to the shared DEFAULT, which all threads use along
     * with its cache and cancel flag.
     */
    private static final ThreadLocal<GenerationContext> CURRENT = new ThreadLocal<>();

    /** The current context: the innermost {@link #run} scope on this thread if
     *  any, else the process {@link #DEFAULT}. */
    public static GenerationContext current() {
        GenerationContext c = CURRENT.get();
        return c != null ? c : DEFAULT;
    }

    /** Bind {@code context} for the duration of {@code body} (scoped nest). */
    public static <T> T run(GenerationContext context, Supplier<T> body) {
        // The previous binding is saved so nested run calls restore the outer context rather than
        // clearing it.
        GenerationContext prev = CURRENT.get();
        CURRENT.set(context);
        try {
            return body.get();
        } finally {
            // remove() instead of set(null) leaves no per-thread entry behind once the outermost
            // scope ends.
            if (prev == null) CURRENT.remove();
            else CURRENT.set(prev);
        }
    }

    /** Bind {@code context} to the current scope for the duration of {@code body}. */
    public static void run(GenerationContext context, Runnable body) {
        run(context, () -> { body.run(); return null; });
    }

    /** Request cooperative cancellation. */
    public void cancel() { cancelled.set(true); }

    /**
     * Once set, the flag is never cleared, so a cancelled context stays cancelled for good.
     */
    public boolean isCancelled() { return cancelled.get(); }

    /** Throws if cancelled. Long stages call this at safe checkpoints. */
    public void checkCancelled() {
        if (isCancelled()) throw new CancellationException();
    }

    /** Register a progress sink. */
    public void onProgress(BiConsumer<Double, String> handler) {
        synchronized (progressLock) { progressHandler = handler; }
    }

    /** Report progress as a fraction plus a stage label. */
    public void progress(double fraction, String label) {
        BiConsumer<Double, String> h;
        // The handler is copied under the lock and called outside it, so a slow or re-entrant
        // handler never blocks onProgress.
        synchronized (progressLock) { h = progressHandler; }
        if (h != null) h.accept(fraction, label);
    }
}
