package com.evmevik.burin.core.bits;

import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// Where the picture is **narrower than the cutter** — the places a round bit
/// of a given radius cannot reach.
///
/// The picture is one per-cell distance field: how far each cell lies inside
/// the loops (or outside them, when the outside is the target).
/// *   cells at least the bit's radius inside are where the bit's centre can go;
/// *   every cell within the radius of such a centre is reached;
/// *   the rest of the inside is left over, grouped into connected areas.
public final class NarrowAreas {
    public final double cellSize;
    final int nx;
    final int ny;
    /// Distance into the target region per cell, row by row.
    final float[] inside;

    /// One part that the bit cannot reach.
    /// *   `area` is in the units of the drawing, squared;
    /// *   `depth` is the farthest it lies past the cutter's reach;
    /// *   `width` is twice the largest distance into the region within it;
    /// *   `firstCell` is the index of the first grid cell found in it.
    public record Area(double area, double depth, double width, int firstCell) {}

    public NarrowAreas(List<List<Vec2>> loops, boolean outside, double cellSize,
                       double maxRadius, int maxCells) {
        // The field's range is derived from the largest radius that will be asked about: maxRadius
        // 0.5 gives 3.0.
        DistanceField field = new DistanceField(loops, maxRadius * 2.0 + 2.0, cellSize, maxCells);
        this.cellSize = field.cellSize;
        nx = field.nx;
        ny = field.ny;
        float[] v = field.values;
        inside = new float[v.length];
        // Negation makes the target region positive whichever side it lies on, so the code below
        // only ever tests `inside`.
        for (int i = 0; i < v.length; i++) inside[i] = outside ? -v[i] : v[i];
    }

    public NarrowAreas(List<List<Vec2>> loops, boolean outside, double cellSize, double maxRadius) {
        this(loops, outside, cellSize, maxRadius, 1_500_000);
    }

    /// A grid cell size for a bit radius: a sixth of it, kept between 0.05 and 0.25.
    public static double cellSize(double forRadius) {
        // For example, r 0.6 gives 0.1, r 3 clamps to 0.25 and r 0.12 clamps to 0.05.
        return Math.max(0.05, Math.min(0.25, forRadius / 6.0));
    }

    /// Every connected part of the region a bit of radius `r` cannot reach.
    public List<Area> missedAreas(double r) {
        double h = cellSize;
        int n = nx * ny;
        List<Area> areas = new ArrayList<>();
        if (!(n > 0 && r > 0.0)) return areas;

        float big = Float.MAX_VALUE;
        // Squared distance, in cells, to the nearest cell the bit's centre can reach.
        float[] f = new float[n];
        Arrays.fill(f, big);
        // The half-cell slack allows for values being sampled at cell centres.
        float centreLevel = (float) (r - 0.5 * h);
        boolean anyCentre = false;
        for (int i = 0; i < n; i++) {
            if (inside[i] >= centreLevel) {
                f[i] = 0.0F;
                anyCentre = true;
            }
        }
        // With no centre cell, `f` stays `big`, every inside cell is missed and its depth becomes
        // infinite.
        if (anyCentre) distanceTransform(f, nx, ny);

        // Reach in cells includes half a cell of slack: r 1 with h 0.25 gives 4.5 cells, so reach2
        // is 20.25.
        double reach = r / h + 0.5;
        float reach2 = (float) (reach * reach);
        // Cells barely inside the boundary, up to one cell or 0.05, are never counted as missed.
        float minInside = (float) Math.max(h, 0.05);
        boolean[] missed = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (inside[i] > minInside && f[i] > reach2) missed[i] = true;
        }

        // Flood-fill the missed cells into 8-connected areas.
        boolean[] seen = new boolean[n];
        // An explicit stack that doubles on demand avoids recursion depth limits on large areas.
        int[] stack = new int[16];
        for (int start = 0; start < n; start++) {
            if (!missed[start] || seen[start]) continue;
            seen[start] = true;
            int top = 0;
            stack[top++] = start;
            int count = 0;
            double depth = 0.0;
            double width = 0.0;
            while (top > 0) {
                int c = stack[--top];
                count++;
                double d = f[c] >= big ? Double.POSITIVE_INFINITY : Math.sqrt(f[c]) * h - r;
                depth = Math.max(depth, d);
                width = Math.max(width, 2.0 * inside[c]);
                int x = c % nx;
                int y = c / nx;
                for (int dy = -1; dy <= 1; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= ny) continue;
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= nx || (dx == 0 && dy == 0)) continue;
                        int k = yy * nx + xx;
                        if (missed[k] && !seen[k]) {
                            seen[k] = true;
                            if (top == stack.length) stack = Arrays.copyOf(stack, stack.length * 2);
                            stack[top++] = k;
                        }
                    }
                }
            }
            // Area is the cell count times the cell area: 40 cells at h 0.25 give 2.5.
            areas.add(new Area(count * h * h, depth, width, start));
        }
        return areas;
    }

    /// [missedAreas] deeper than `minDepth` and at least a minimum area.
    public List<Area> significantAreas(double radius, double minDepth) {
        // The area must be at least 0.25, and never less than four cells.
        double minArea = Math.max(0.25, 4.0 * cellSize * cellSize);
        List<Area> out = new ArrayList<>();
        for (Area a : missedAreas(radius))
            if (a.depth() > minDepth && a.area() >= minArea) out.add(a);
        return out;
    }

    /// The depth past the cutter an area needs before it counts.
    public double minDepth(double forRadius) {
        // For example, r 0.25 with cellSize 0.05 gives 0.55.
        return Math.max(forRadius, 0.5) + cellSize;
    }

    /// Exact squared Euclidean distance transform in place: columns, then rows.
    static void distanceTransform(float[] f, int nx, int ny) {
        float big = Float.MAX_VALUE;
        int m = Math.max(nx, ny);
        float[] line = new float[m];
        float[] out = new float[m];
        int[] v = new int[m];
        // `z` needs one more slot than `v`, because `z[k + 1]` is written after each push.
        float[] z = new float[m + 1];
        for (int x = 0; x < nx; x++) {
            for (int y = 0; y < ny; y++) line[y] = f[y * nx + x];
            transform1D(line, ny, out, v, z, big);
            for (int y = 0; y < ny; y++) f[y * nx + x] = out[y];
        }
        for (int y = 0; y < ny; y++) {
            for (int x = 0; x < nx; x++) line[x] = f[y * nx + x];
            transform1D(line, nx, out, v, z, big);
            for (int x = 0; x < nx; x++) f[y * nx + x] = out[x];
        }
    }

    /// One-dimensional pass over the lower envelope of parabolas; cells at
    /// `big` contribute none, and a line with none at all stays `big`.
    static void transform1D(float[] f, int n, float[] d, int[] v, float[] z, float big) {
        int k = -1;
        for (int q = 0; q < n; q++) {
            if (f[q] >= big) continue;
            if (k < 0) {
                k = 0;
                v[0] = q;
                // Sentinel bounds: the first parabola covers the whole line until another one
                // replaces part of it.
                z[0] = -big;
                z[1] = big;
                continue;
            }
            float s;
            do {
                int p = v[k];
                // The squares are computed in long to avoid int overflow. `s` is where parabola q
                // overtakes parabola p.
                s = (f[q] + (long) q * q - (f[p] + (long) p * p)) / (2 * (q - p));
            } while (s <= z[k] && --k >= 0);
            k++;
            v[k] = q;
            z[k] = k == 0 ? -big : s;
            z[k + 1] = big;
        }
        if (k < 0) {
            for (int q = 0; q < n; q++) d[q] = big;
            return;
        }
        int j = 0;
        for (int q = 0; q < n; q++) {
            while (z[j + 1] < q) j++;
            float dq = q - v[j];
            d[q] = dq * dq + f[v[j]];
        }
    }
}
