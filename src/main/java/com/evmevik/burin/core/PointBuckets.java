package com.evmevik.burin.core;

import java.util.List;
import java.util.function.IntConsumer;

/**
 * A uniform spatial hash over a fixed point set.
 *
 * <p>Buckets are dense ({@code bins + CSR items}): one offsets array and one index array
 * instead of a per-cell collection.
 */
final class PointBuckets {
    final Vec2 origin;
    final double cell;
    final int bnx;
    final int bny;
    int[] starts;   // CSR offsets, length bnx*bny + 1
    int[] items;    // point indices grouped by cell

    PointBuckets(List<Vec2> points, double cell) {
        this.cell = cell;
        Rect2 b = Rect2.empty;
        for (Vec2 p : points) b = b.including(p);
        // With no points the bounds stay empty and width would be negative infinity; a unit box
        // keeps the grid at one cell.
        if (b.isEmpty()) b = new Rect2(0, 0, 1, 1);
        Vec2 o = b.minPoint();
        // Plus one so a point exactly on the max edge still lands in a cell; e.g. width 10, cell 5
        // gives 3 columns.
        int nxb = (int) (b.width() / cell) + 1;
        int nyb = (int) (b.height() / cell) + 1;
        // counting sort: bin per point, prefix-sum the counts, scatter
        int[] counts = new int[nxb * nyb + 1];
        // Counts go one slot ahead so the prefix sum below turns counts[k] into the start offset
        // of bin k.
        for (Vec2 p : points) counts[key(p, o, cell, nxb) + 1]++;
        for (int k = 1; k < counts.length; k++) counts[k] += counts[k - 1];
        int[] its = new int[points.size()];
        // Scatter from a copy so counts keeps the original offsets as the CSR starts array.
        int[] fill = counts.clone();
        for (int idx = 0; idx < points.size(); idx++) {
            int k = key(points.get(idx), o, cell, nxb);
            its[fill[k]++] = idx;
        }
        origin = o; bnx = nxb; bny = nyb; starts = counts; items = its;
    }

    private static int key(Vec2 p, Vec2 o, double cell, int nxb) {
        // Row-major bin index; assumes p lies inside the bounds the grid was built from, otherwise
        // it can fall outside the arrays.
        return (int) ((p.y() - o.y()) / cell) * nxb + (int) ((p.x() - o.x()) / cell);
    }

    /** Call {@code body(index)} for every point whose bin lies within {@code radius} of
     * {@code p}. Caller re-tests the real distance. */
    void forEachIndex(Vec2 p, double radius, IntConsumer body) {
        double r = radius;
        int i0 = Math.max(0, (int) ((p.x() - r - origin.x()) / cell));
        int i1 = Math.min(bnx - 1, (int) ((p.x() + r - origin.x()) / cell));
        int j0 = Math.max(0, (int) ((p.y() - r - origin.y()) / cell));
        int j1 = Math.min(bny - 1, (int) ((p.y() + r - origin.y()) / cell));
        // A query box entirely off one side of the grid clamps to an empty range and visits
        // nothing.
        if (i0 > i1 || j0 > j1) return;
        for (int j = j0; j <= j1; j++) for (int i = i0; i <= i1; i++) {
            int k = j * bnx + i;
            for (int s = starts[k]; s < starts[k + 1]; s++) body.accept(items[s]);
        }
    }
}
