package com.evmevik.burin.core.compute;

/**
 * Stock-sweep accelerator contract, registered through {@link ComputeBackends}.
 */
public interface StockSweepBackend {
    /**
     * Sweeps the stamped samples into the height map. Returns {@code false} to
     * request the CPU fallback.
     *
     * @param samples  the stamps (see {@link StockSamples})
     * @param upper    first tool profile
     * @param lower    second tool profile
     * @param heights  height map, mutated in place
     * @param width    grid width
     * @param height   grid height
     * @param cellSize grid cell size
     */
    boolean sweep(StockSamples samples, ProfileTable upper, ProfileTable lower,
                  float[] heights, int width, int height, float cellSize);
}
