package com.evmevik.burin.core.compute;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/** Per-pass compute budget, field cache, cooperative cancellation and progress reporting. */
public final class GenerationContext {
    public final ComputeBudget budget;
    public final FieldCache fieldCache;
    private final AtomicBoolean canceled = new AtomicBoolean(false);
    private final Object progressLock = new Object();
    private BiConsumer<Double, String> progressHandler;

    public GenerationContext(ComputeBudget budget, FieldCache fieldCache) {
        this.budget = budget;
        this.fieldCache = fieldCache;
    }

    public GenerationContext(ComputeBudget budget) {
        this(budget, new FieldCache());
    }

    public GenerationContext() {
        this(ComputeBudget.defaultBudget(), new FieldCache());
    }

    // A non-inheritable thread-local: threads without a context of their own fall back to DEFAULT.
    private static final GenerationContext DEFAULT = new GenerationContext();
    private static final ThreadLocal<GenerationContext> CURRENT = new ThreadLocal<>();

    /**
     * Never null: outside `run` this gives the shared DEFAULT, so cancelling or setting a handler
     * here affects every such caller.
     */
    public static GenerationContext current() {
        GenerationContext c = CURRENT.get();
        return c != null ? c : DEFAULT;
    }

    /** Run a generation pass under the given context, restoring the previous one afterwards. */
    public static <T> T run(GenerationContext context, Supplier<T> body) {
        // Saving the previous context lets calls nest; the inner pass restores the outer one.
        GenerationContext prev = CURRENT.get();
        CURRENT.set(context);
        try {
            return body.get();
        } finally {
            // Removes rather than setting null when there was no outer context, so the thread
            // holds no entry afterwards.
            if (prev == null) CURRENT.remove();
            else CURRENT.set(prev);
        }
    }

    public static void run(GenerationContext context, Runnable body) {
        run(context, () -> {
            body.run();
            return null; });
    }

    public void cancel() {
        canceled.set(true);
    }

    public boolean isCancelled() {
        return canceled.get();
    }

    /**
     * Throws instead of returning a flag, so long passes can call it between steps and unwind
     * through `run`, which still restores the context.
     */
    public void checkCancelled() {
        if (isCancelled()) throw new CancellationException();
    }

    /** Set (or clear with null) the handler that receives a progress fraction and a label. */
    public void onProgress(BiConsumer<Double, String> handler) {
        synchronized (progressLock) {
            progressHandler = handler;
        }
    }

    /** Report progress to the current handler, if any. */
    public void progress(double fraction, String label) {
        // Copies the handler under the lock and calls it outside, so a slow handler doesn't block
        // `onProgress`. It may run just after being cleared.
        BiConsumer<Double, String> h;
        synchronized (progressLock) {
            h = progressHandler;
        }
        if (h != null) h.accept(fraction, label);
    }
}
