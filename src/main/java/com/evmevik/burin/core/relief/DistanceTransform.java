package com.evmevik.burin.core.relief;

import java.util.Arrays;

/// Exact Euclidean distance transform on a cell grid (Felzenszwalb–Huttenlocher), in cells.
public final class DistanceTransform {
    private DistanceTransform() {}

    /// For each cell of the row-major `w` × `h` grid, the squared distance from its centre to
    /// the centre of the nearest `false` cell; `false` cells get 0. The cells beyond the grid's
    /// edge count as outside.
    public static double[] squaredDistanceToOutside(boolean[] mask, int w, int h) {
        return squaredDistanceToOutside(mask, w, h, true);
    }

    /// As [#squaredDistanceToOutside(boolean[], int, int)]; with `edgeIsOutside` false only the
    /// grid's own `false` cells count, and a grid with none gives positive infinity everywhere.
    public static double[] squaredDistanceToOutside(boolean[] mask, int w, int h, boolean edgeIsOutside) {
        if (edgeIsOutside) {
            // A one-cell false border stands for everything past the edge.
            int pw = w + 2, ph = h + 2;
            boolean[] padded = new boolean[pw * ph];
            for (int y = 0; y < h; y++) System.arraycopy(mask, y * w, padded, (y + 1) * pw + 1, w);
            // Every padded row and column now holds a false cell, so every pass has a finite
            // sample and no result is infinite. A lone true cell comes out as 1.
            double[] d = transform(padded, pw, ph);
            double[] out = new double[w * h];
            for (int y = 0; y < h; y++) System.arraycopy(d, (y + 1) * pw + 1, out, y * w, w);
            return out;
        }
        return transform(mask, w, h);
    }

    private static double[] transform(boolean[] mask, int w, int h) {
        double inf = Double.POSITIVE_INFINITY;
        double[] d = new double[w * h];
        for (int i = 0; i < w * h; i++) d[i] = mask[i] ? inf : 0;
        // One set of scratch arrays, sized for the longer axis, serves both passes.
        int n = Math.max(w, h);
        // z needs n + 1 entries because boundary k + 1 is written after the last parabola.
        double[] f = new double[n], out = new double[n], z = new double[n + 1];
        int[] v = new int[n];
        // Columns first, then rows: the squared distance separates into the two axes.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) f[y] = d[y * w + x];
            pass(f, h, out, v, z);
            for (int y = 0; y < h; y++) d[y * w + x] = out[y];
        }
        for (int y = 0; y < h; y++) {
            System.arraycopy(d, y * w, f, 0, w);
            pass(f, w, out, v, z);
            System.arraycopy(out, 0, d, y * w, w);
        }
        return d;
    }

    /// One-dimensional squared distance transform of `f[0..n)` into `out`: the lower envelope of
    /// the parabolas rooted at the finite samples.
    private static void pass(double[] f, int n, double[] out, int[] v, double[] z) {
        int k = -1;
        for (int q = 0; q < n; q++) {
            // An infinite sample roots no parabola.
            if (f[q] == Double.POSITIVE_INFINITY) continue;
            if (k < 0) {
                k = 0;
                v[0] = q;
                z[0] = Double.NEGATIVE_INFINITY;
                z[1] = Double.POSITIVE_INFINITY;
                continue;
            }
            double s = intersection(f, v[k], q);
            // The new parabola undercuts the previous one wherever they meet at or before that
            // one's start, so the previous one is dropped from the envelope.
            while (s <= z[k]) {
                k--;
                if (k < 0) break;
                s = intersection(f, v[k], q);
            }
            k++;
            v[k] = q;
            z[k] = k == 0 ? Double.NEGATIVE_INFINITY : s;
            z[k + 1] = Double.POSITIVE_INFINITY;
        }
        if (k < 0) {
            // A row or column with no finite sample stays infinite throughout.
            Arrays.fill(out, 0, n, Double.POSITIVE_INFINITY);
            return;
        }
        int j = 0;
        // j only moves forward, since the boundaries in z rise with k.
        for (int q = 0; q < n; q++) {
            while (z[j + 1] < q) j++;
            double dq = q - v[j];
            out[q] = dq * dq + f[v[j]];
        }
    }

    private static double intersection(double[] f, int p, int q) {
        // This is where the parabolas from p and q meet. The double casts keep q * q from
        // overflowing int. With f all zero, p 0 and q 2 meet at 1.
        return ((f[q] + (double) q * q) - (f[p] + (double) p * p)) / (2.0 * (q - p));
    }
}
