package com.evmevik.burin.core.toolpaths;

/** Raw per-pixel darkness, rows top to bottom. */
public record LaserImageRaster(int columns, int rows,
                               float[] darkness,
                               double cellWidth, double cellHeight,
                               LaserImageProcessing.Mode mode) {
    /** Resolution in dots per inch, from the cell height in millimetres. */
    public double dpi() { return 25.4 / cellHeight; }
}
