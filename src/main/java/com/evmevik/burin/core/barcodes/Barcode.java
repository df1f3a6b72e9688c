package com.evmevik.burin.core.barcodes;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/** Symbol geometry for barcodes: overall size, dark-module rectangles and closed paths. */
public final class Barcode {
    private Barcode() {}

    /** Full symbol footprint including the quiet zone. */
    public record Size(double width, double height) {}

    /**
     * Linear kinds ignore rows and the quiet zone vertically: height is barHeight alone. Example:
     * QR 21 modules, quiet 4, module 0.5 gives 14.5 by 14.5.
     */
    public static Size size(BarcodeSymbol symbol, BarcodeSettings settings) {
        int quiet = settings.quietZone ? settings.kind.quietModules() : 0;
        double width = (symbol.columns() + 2 * quiet) * settings.moduleSize;
        if (settings.kind.isLinear()) return new Size(width, settings.barHeight);
        return new Size(width, (symbol.rows() + 2 * quiet) * settings.moduleSize);
    }

    /**
     * The module size that makes the symbol measure exactly {@code renderedWidth} wide,
     * quiet zone included.
     */
    public static double moduleSize(double renderedWidth, BarcodeSymbol symbol, BarcodeSettings settings) {
        int quiet = settings.quietZone ? settings.kind.quietModules() : 0;
        // Clamped to at least 1 so an empty symbol with no quiet zone never divides by zero.
        return renderedWidth / Math.max(1, symbol.columns() + 2 * quiet);
    }

    /** Dark modules as rectangles, merged per row, centered on {@code center}. When inverted,
     * the quiet zone is drawn dark as well. */
    public static List<Rect2> rectangles(BarcodeSymbol symbol, BarcodeSettings settings, Vec2 center) {
        double m = settings.moduleSize;
        int quiet = settings.quietZone ? settings.kind.quietModules() : 0;
        Size size = size(symbol, settings);
        double originX = center.x() - size.width() / 2;
        // Rectangles grow downward from this top edge, so y decreases with each row.
        double originY = center.y() + size.height() / 2; // top edge

        boolean linear = settings.kind.isLinear();
        double rowHeight = linear ? settings.barHeight : m;
        // Inverted output widens the drawn grid by the quiet zone on each side so those modules
        // come out dark; otherwise only symbol modules are scanned.
        int dim = settings.invert ? quiet : 0;
        int columns = symbol.columns() + 2 * dim;
        int rows = linear ? 1 : symbol.rows() + 2 * dim;

        // Inverted drawing starts at the outer edge so the quiet zone is filled;
        // otherwise it starts inside the quiet zone.
        double moduleLeft = originX + (quiet - dim) * m;
        // Linear symbols are one bar row spanning the full height, so no vertical quiet offset
        // applies.
        double rowTop = linear ? originY : originY - (quiet - dim) * m;

        List<Rect2> rectangles = new ArrayList<>();
        for (int row = 0; row < rows; row++) {
            int x = 0;
            // Consecutive dark modules in a row merge into one rectangle, so a run of n modules
            // yields one shape n*m wide.
            while (x < columns) {
                if (!dark(symbol, settings, dim, x, row)) {
                    x++;
                    continue;
                }
                int run = x;
                while (run < columns && dark(symbol, settings, dim, run, row)) run++;
                double top = rowTop - row * rowHeight;
                rectangles.add(new Rect2(
                        moduleLeft + x * m, top - rowHeight,
                        moduleLeft + run * m, top));
                x = run;
            }
        }
        return rectangles;
    }

    /**
     * Coordinates outside the symbol count as light before inversion, which is what turns the
     * quiet zone dark when inverted.
     */
    private static boolean dark(BarcodeSymbol symbol, BarcodeSettings settings,
                                int dim, int x, int row) {
        int sx = x - dim;
        int sy = settings.kind.isLinear() ? 0 : row - dim;
        boolean on = sx >= 0 && sx < symbol.columns() && sy >= 0 && sy < symbol.rows()
                && symbol.module(sx, sy);
        return settings.invert ? !on : on;
    }

    /**
     * Each rectangle becomes a closed four-point path, all tagged with the same group.
     */
    public static List<VectorPath> paths(BarcodeSymbol symbol, BarcodeSettings settings,
                                         Vec2 center, UUID group) {
        List<VectorPath> paths = new ArrayList<>();
        for (Rect2 r : rectangles(symbol, settings, center)) {
            paths.add(new VectorPath(List.of(
                    new Vec2(r.minX(), r.minY()), new Vec2(r.maxX(), r.minY()),
                    new Vec2(r.maxX(), r.maxY()), new Vec2(r.minX(), r.maxY())),
                    true, group));
        }
        return paths;
    }

    /** The human-readable line as drawn: Code 39 text is uppercased. */
    public static String humanReadableText(BarcodeKind kind, String content) {
        return kind == BarcodeKind.code39 ? content.toUpperCase(Locale.ROOT) : content;
    }
}
