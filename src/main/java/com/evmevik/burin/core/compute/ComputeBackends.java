package com.evmevik.burin.core.compute;

/**
 * Registry for optional compute accelerators. Every backend slot starts empty,
 * so the engine runs on the CPU. An accelerated {@link StockSweepBackend} can be
 * plugged in via {@link #register}; callers read it through {@link #stockSweep()}
 * and only take the accelerated path when one is present.
 */
public final class ComputeBackends {
    private ComputeBackends() {}

    /**
     * Both reads and writes go through this one lock, so a backend registered on one thread is
     * seen by callers on any other thread.
     */
    private static final Object lock = new Object();
    private static StockSweepBackend stock;

    /** The registered stock-sweep accelerator, or {@code null} for the CPU path. */
    public static StockSweepBackend stockSweep() {
        synchronized (lock) { return stock; }
    }

    /** Install (or clear, with {@code null}) the stock-sweep accelerator. */
    public static void register(StockSweepBackend s) {
        // Passing null clears the slot, so later callers of stockSweep() fall back to the CPU
        // path.
        synchronized (lock) { stock = s; }
    }

    /** True when an accelerated backend is registered. */
    public static boolean isAccelerated() { return stockSweep() != null; }
}
