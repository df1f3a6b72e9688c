package com.evmevik.burin.core.compute;

/**
 * Compute budgets. These size grids, capacities, parallelism and the GPU toggle
 * by device class.
 */
public record ComputeBudget(
    /** Max potential-function grid cells. */
    int maxFieldCells,
    /** Max simulation grid cells. */
    int maxSimulationCells,
    /** Max laser raster image cells. */
    int maxLaserImageCells,
    /** Maximum concurrent generations. */
    int maxConcurrentGenerations,
    /** Worker count for parallel stages. */
    int parallelWorkers,
    /** Whether to surface the clearance rectangle by default. */
    boolean suggestClearance,
    /** Prefer fast previews over full quality. */
    boolean preferFastPreview,
    /** Allow the GPU path for large array workloads. */
    boolean useGPU) {

    /**
     * Read on every call, so the mac budget's sizes use the processor count seen when the class
     * initialises.
     */
    private static int processors() {
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * With 1 processor this gives 2 concurrent generations and 2 workers; with 8 it gives 4 and 8.
     */
    public static final ComputeBudget mac = new ComputeBudget(
        9_000_000, 3_000_000, 16_000_000,
        Math.max(2, processors() / 2), Math.max(2, processors()), true, false, true);

    public static final ComputeBudget ipad = new ComputeBudget(
        6_000_000, 1_200_000, 8_000_000,
        2, Math.max(2, processors()), false, true, true);

    /**
     * Volatile so a budget forced on one thread is seen by defaultBudget() on any other thread
     * without extra locking.
     */
    private static volatile ComputeBudget forced;

    /** Override: pin the budget returned by {@link #defaultBudget()}. */
    public static void force(ComputeBudget budget) { forced = budget; }

    /** Pick a budget by the running platform unless one was forced. */
    public static ComputeBudget defaultBudget() {
        ComputeBudget f = forced;
        // Once forced, this budget wins over platform detection until force(null) is called.
        if (f != null) return f;
        // Heuristic: treat the Android runtime as iPad-class.
        String vm = System.getProperty("java.vm.name", "");
        // A missing property reads as "", which never contains "Dalvik", so the mac budget is
        // chosen.
        return vm.contains("Dalvik") ? ipad : mac;
    }

    /** A copy scaled toward cheaper settings (halve grids/parallelism, one
     *  concurrent generation, prefer fast previews). */
    public ComputeBudget reduced() {
        // Concurrency is set to 1 and workers never drop below 2; grid limits halve by integer
        // division, so calling this again and again keeps shrinking them, and suggestClearance is
        // always cleared.
        return new ComputeBudget(maxFieldCells / 2, maxSimulationCells / 2,
            maxLaserImageCells / 2, 1, Math.max(2, parallelWorkers / 2),
            false, true, useGPU);
    }

    public ComputeBudget withMaxFieldCells(int v) {
        return new ComputeBudget(v, maxSimulationCells, maxLaserImageCells,
            maxConcurrentGenerations, parallelWorkers, suggestClearance, preferFastPreview, useGPU);
    }

    public ComputeBudget withMaxSimulationCells(int v) {
        return new ComputeBudget(maxFieldCells, v, maxLaserImageCells,
            maxConcurrentGenerations, parallelWorkers, suggestClearance, preferFastPreview, useGPU);
    }

    public ComputeBudget withParallelWorkers(int v) {
        return new ComputeBudget(maxFieldCells, maxSimulationCells, maxLaserImageCells,
            maxConcurrentGenerations, v, suggestClearance, preferFastPreview, useGPU);
    }

    public ComputeBudget withUseGPU(boolean v) {
        return new ComputeBudget(maxFieldCells, maxSimulationCells, maxLaserImageCells,
            maxConcurrentGenerations, parallelWorkers, suggestClearance, preferFastPreview, v);
    }
}
