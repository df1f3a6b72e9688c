package com.evmevik.burin.core.bits;

import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds the narrow-crevice material a round tool of a given radius cannot reach
 * inside a set of loops.
 *
 * <p>A signed distance field over the loops gives each cell its inside distance.
 * Cells whose inside distance reaches the tool radius are possible tool centers;
 * a squared Euclidean distance transform (Felzenszwalb &amp; Huttenlocher) then
 * finds the inside cells farther than the radius from every center. Those cells
 * are grouped into connected areas. Only areas deeper than a minimum and larger
 * than a minimum area count as significant.
 */
public final class NarrowAreas {

    /** A connected unreachable-material area. */
    public record Area(double area, double depth, double width, int firstCell) {}

    public final double cellSize;
    final int nx;
    final int ny;
    /** Inside distance per cell, row-major; positive inside the material. */
    final float[] inside;

    public NarrowAreas(List<List<Vec2>> loops, boolean outside, double cellSize,
                       double maxRadius, int maxCells) {
        DistanceField field = new DistanceField(
                loops, maxRadius * 2 + 2, cellSize, maxCells);
        this.cellSize = field.cellSize;
        this.nx = field.nx;
        this.ny = field.ny;
        float[] v = field.values;
        this.inside = new float[v.length];
        for (int i = 0; i < v.length; i++) {
            // When outside is set, the sign is flipped so that positive still means material.
            inside[i] = outside ? -v[i] : v[i];
        }
    }

    public NarrowAreas(List<List<Vec2>> loops, boolean outside, double cellSize, double maxRadius) {
        this(loops, outside, cellSize, maxRadius, 1_500_000);
    }

    /** Choose a field cell size from a radius. */
    public static double cellSize(double forRadius) {
        // The cell size is a sixth of the radius, clamped to 0.05 to 0.25; for example, radius 0.6
        // gives 0.1 and radius 3 gives 0.25.
        return Math.max(0.05, Math.min(0.25, forRadius / 6));
    }

    /**
     * The connected areas a tool of radius {@code r} cannot reach: cells clearly
     * inside the material that lie farther than the radius (plus half a cell) from
     * every cell whose inside distance reaches the radius (minus half a cell).
     */
    public List<Area> missedAreas(double r) {
        double h = cellSize;
        int n = nx * ny;
        List<Area> areas = new ArrayList<>();
        // An empty grid, or a radius that is zero, negative or NaN, gives no areas.
        if (n <= 0 || !(r > 0)) {
            return areas;
        }
        float big = Float.MAX_VALUE;
        float[] f = new float[n];
        Arrays.fill(f, big);
        // Lowering the threshold by half a cell lets cells that reach the radius only after
        // rounding to the grid still count as centers.
        float centerLevel = (float) (r - 0.5 * h);
        boolean anyCenter = false;
        for (int i = 0; i < n; i++) {
            if (inside[i] >= centerLevel) {
                f[i] = 0;
                anyCenter = true;
            }
        }
        // With no centers, f stays at MAX everywhere, so every inside cell counts as missed and
        // has infinite depth.
        if (anyCenter) {
            distanceTransform(f, nx, ny);
        }
        // f is a squared distance in cells. With r = 0.5 and h = 0.1, reach is 5.5 cells, so
        // reach2 is 30.25.
        double reach = r / h + 0.5; // cells
        float reach2 = (float) (reach * reach);
        // Cells within one cell, and at least 0.05, of the boundary are skipped so that rasterised
        // edges do not count as missed material.
        float minInside = (float) Math.max(h, 0.05); // ignore silhouette-adjacent
        boolean[] missed = new boolean[n];
        for (int i = 0; i < n; i++) {
            if (inside[i] > minInside && f[i] > reach2) {
                missed[i] = true;
            }
        }
        // Flood-fill connected components over the missed mask.
        boolean[] seen = new boolean[n];
        int[] stack = new int[16];
        for (int start = 0; start < n; start++) {
            if (!missed[start] || seen[start]) {
                continue;
            }
            seen[start] = true;
            int top = 0;
            stack[top++] = start;
            int count = 0;
            double depth = 0;
            double width = 0;
            while (top > 0) {
                int c = stack[--top];
                count++;
                // Depth is the distance in units past the tool's reach. A component with no center
                // at all has infinite depth, so it always passes the depth test.
                double d = f[c] >= big ? Double.POSITIVE_INFINITY : Math.sqrt(f[c]) * h - r;
                depth = Math.max(depth, d);
                width = Math.max(width, 2.0 * inside[c]);
                int x = c % nx;
                int y = c / nx;
                // Connectivity counts all 8 neighbors, so areas touching only at a corner merge
                // into one.
                for (int dy = -1; dy <= 1; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= ny) {
                        continue;
                    }
                    for (int dx = -1; dx <= 1; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= nx) {
                            continue;
                        }
                        if (dx == 0 && dy == 0) {
                            continue;
                        }
                        int k = yy * nx + xx;
                        if (missed[k] && !seen[k]) {
                            seen[k] = true;
                            if (top == stack.length) {
                                // The explicit stack grows as needed, which avoids recursion depth
                                // limits on large areas.
                                stack = Arrays.copyOf(stack, stack.length * 2);
                            }
                            stack[top++] = k;
                        }
                    }
                }
            }
            areas.add(new Area(count * h * h, depth, width, start));
        }
        return areas;
    }

    /** Significant areas only: deeper than {@code minDepth}, with area at least max(0.25, 4 cells). */
    public List<Area> significantAreas(double radius, double minDepth) {
        // The area threshold is the larger of 0.25 square units and 4 cells, e.g. 0.25 when h =
        // 0.1 and 0.25 when h = 0.25.
        double minArea = Math.max(0.25, 4 * cellSize * cellSize);
        List<Area> out = new ArrayList<>();
        for (Area a : missedAreas(radius)) {
            if (a.depth() > minDepth && a.area() >= minArea) {
                out.add(a);
            }
        }
        return out;
    }

    /** The minimum depth for an area to count as significant for a tool radius. */
    public double minDepth(double forRadius) {
        return Math.max(forRadius, 0.5) + cellSize;
    }

    /**
     * 2-D squared-EDT of a grid already holding 0 (center cells) / MAX (rest) —
     * the separable Felzenszwalb &amp; Huttenlocher lower-envelope transform.
     */
    static void distanceTransform(float[] f, int nx, int ny) {
        float big = Float.MAX_VALUE;
        // The buffers are sized to the longer side so they can serve both the column pass and the
        // row pass.
        int m = Math.max(nx, ny);
        float[] line = new float[m];
        float[] out = new float[m];
        int[] v = new int[m];
        // z needs one extra slot for the boundary after the last parabola.
        float[] z = new float[m + 1];
        // Columns.
        for (int x = 0; x < nx; x++) {
            for (int y = 0; y < ny; y++) {
                line[y] = f[y * nx + x];
            }
            transform1D(line, ny, out, v, z, big);
            for (int y = 0; y < ny; y++) {
                f[y * nx + x] = out[y];
            }
        }
        // Rows.
        for (int y = 0; y < ny; y++) {
            for (int x = 0; x < nx; x++) {
                line[x] = f[y * nx + x];
            }
            transform1D(line, nx, out, v, z, big);
            for (int x = 0; x < nx; x++) {
                f[y * nx + x] = out[x];
            }
        }
    }

    static void transform1D(float[] f, int n, float[] d, int[] v, float[] z, float big) {
        int k = -1;
        for (int q = 0; q < n; q++) {
            // MAX cells are not sources; skipping them keeps big + q² from overflowing the
            // parabola math.
            if (f[q] >= big) {
                continue;
            }
            if (k < 0) {
                k = 0;
                v[0] = q;
                z[0] = -big;
                z[1] = big;
                continue;
            }
            while (true) {
                int p = v[k];
                // The long casts keep q*q from overflowing int on wide grids. s is where the
                // parabolas from q and from v[k] intersect.
                float s = (f[q] + (long) q * q - (f[p] + (long) p * p)) / (float) (2 * (q - p));
                if (s > z[k]) {
                    k++;
                    v[k] = q;
                    z[k] = k == 0 ? -big : s;
                    z[k + 1] = big;
                    break;
                }
                k--;
                if (k < 0) {
                    k = 0;
                    v[0] = q;
                    z[0] = -big;
                    z[1] = big;
                    break;
                }
            }
        }
        // A line with no sources stays at MAX, so the second pass can still tell that a cell is
        // unreachable.
        if (k < 0) {
            for (int q = 0; q < n; q++) {
                d[q] = big;
            }
            return;
        }
        int j = 0;
        for (int q = 0; q < n; q++) {
            while (z[j + 1] < q) {
                j++;
            }
            float dq = (float) (q - v[j]);
            d[q] = dq * dq + f[v[j]];
        }
    }
}
