package com.evmevik.burin.core.compute;

/** Grid geometry: origin, cell size and cell counts along x and y. */
public record GridSpec(double originX, double originY, double cellSize, int nx, int ny) {
    /**
     * Computed in int, so for example 50,000 by 50,000 cells overflows and goes negative.
     */
    public int cellCount() { return nx * ny; }
}
