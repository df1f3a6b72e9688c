package com.evmevik.burin.core.compute;

/**
 * A tool profile — radius plus the per-distance Z offsets — held as a
 * contiguous float array together with a suffix-min table.
 *
 * <p>{@link #lowestFrom} holds, for each index, the lowest offset over every
 * distance <i>at or beyond</i> that index. It makes {@link #reach} O(log n).
 */
public final class ProfileTable {
    public final float radius;
    public final float perCell;
    public final float[] offsets;
    /** lowestFrom[k] = min(offsets[k..n-1]). */
    private final float[] lowestFrom;

    public ProfileTable(float radius, float perCell, float[] offsets) {
        this.radius = radius;
        this.perCell = perCell;
        this.offsets = offsets;
        // Needs at least one offset; an empty array makes isFlat and offset index out of range.
        float[] low = offsets.clone();
        // Running min from the back: offsets {3,1,2} become lowestFrom {1,1,2}.
        for (int k = low.length - 2; k >= 0; k--) low[k] = Math.min(low[k], low[k + 1]);
        this.lowestFrom = low;
    }

    /** True when every offset is the same (a flat-bottomed profile). */
    public boolean isFlat() {
        float max = offsets[0];
        for (float o : offsets) max = Math.max(max, o);
        // The global minimum equals the maximum only when every entry is the same.
        return lowestFrom[0] == max;
    }

    /** Farthest distance from the cutter axis at which the tool can still reach
     *  down to {@code -z}, capped at {@link #radius}; returns {@link #radius} when
     *  no index is excluded. */
    public float reach(float z) {
        // lowestFrom[] is non-decreasing; find the smallest i with
        // lowestFrom[i] >= -z (i.e. the tool can never be deeper than -z from index i on).
        int lo = 0, hi = lowestFrom.length;
        while (lo < hi) {
            int mid = (lo + hi) / 2;
            // Works as a binary search because lowestFrom never decreases as the index rises.
            if (lowestFrom[mid] >= -z) hi = mid; else lo = mid + 1;
        }
        // The distance is given as (index+1)/perCell: with perCell 10 and lo 4 that is 0.5, which
        // is then capped at radius.
        return lo >= lowestFrom.length ? radius : Math.min(radius, (lo + 1) / perCell);
    }

    /** Z offset at distance {@code d} (linear interpolation, clamped to the last entry). */
    public float offset(float d) {
        return offset(offsets, perCell, d);
    }

    /** Static helper usable on a raw offset table + perCell. */
    public static float offset(float[] t, float perCell, float d) {
        float u = d * perCell;
        // Truncation toward zero floors only for d >= 0; a negative d interpolates outside the
        // table.
        int k = (int) u;
        int last = t.length - 1;
        // Distances past the table clamp to the last offset rather than extrapolating.
        if (k >= last) return t[last];
        float f = u - k;
        return t[k] + (t[k + 1] - t[k]) * f;
    }
}
