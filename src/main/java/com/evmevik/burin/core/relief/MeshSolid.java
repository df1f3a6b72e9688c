package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.StockSimulator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A closed triangle mesh for export: a height surface on a regular grid, a flat base and the
 * walls between them. Triangles wind counter-clockwise seen from outside, so normals point out.
 */
public final class MeshSolid {
    /** x, y, z per vertex. */
    public final float[] vertices;
    /** Three vertex indices per triangle. */
    public final int[] indices;

    public MeshSolid(float[] vertices, int[] indices) {
        this.vertices = vertices;
        this.indices = indices;
    }

    public int vertexCount() { return vertices.length / 3; }

    public int triangleCount() { return indices.length / 3; }

    /** The same mesh moved up by {@code dz}. */
    public MeshSolid translated(float dz) {
        float[] v = vertices.clone();
        for (int k = 2; k < v.length; k += 3) v[k] += dz;
        // Only the vertices are copied; the index array is shared with this mesh.
        return new MeshSolid(v, indices);
    }

    /** The vertex grid a relief export uses. */
    public record ReliefGrid(int cols, int rows) {}

    /** The vertex grid a simulated-piece export uses. */
    public record SimulatorGrid(int cols, int rows) {}

    /** Expected size of an export: triangles, model text bytes and the zipped package bytes. */
    public record Estimate(int triangles, int modelBytes, int zippedBytes) {}

    /** The mesh grid over a simulator of {@code nx × ny} nodes spaced {@code cell} apart, covering
     *  {@code width × height}: the longer side gets at most {@code meshVertices} vertices. */
    public static SimulatorGrid simulatorGrid(int nx, int ny, double cell, double width, double height,
                                              int meshVertices) {
        // Flooring both sides at one cell keeps the longer side positive, so the divisions below
        // never divide by zero.
        double w = Math.max(width, cell), h = Math.max(height, cell);
        double longer = Math.max(w, h);
        // The mesh is never finer than the simulator's own nodes. For nx = 201, ny = 101, 200 ×
        // 100 and meshVertices = 50, this gives 50 × 25.
        int nodes = Math.min(Math.max(nx, ny), Math.max(2, meshVertices));
        int cols = Math.max(2, Math.min(nx, (int) Math.round(nodes * w / longer)));
        int rows = Math.max(2, Math.min(ny, (int) Math.round(nodes * h / longer)));
        return new SimulatorGrid(cols, rows);
    }

    /** The mesh grid over a {@code width × height} height map: its own cells, thinned so the
     *  longer side has at most {@code meshVertices} vertices. */
    public static ReliefGrid reliefGrid(int width, int height, int meshVertices) {
        // Capped at 1, so the grid only thins and never adds vertices. For 1000 × 500 with
        // meshVertices = 250, the scale is 0.25 and the grid is 250 × 125.
        double scale = Math.min(1.0, (double) Math.max(2, meshVertices) / Math.max(1, Math.max(width, height)));
        return new ReliefGrid(Math.max(2, (int) Math.round(width * scale)),
                Math.max(2, (int) Math.round(height * scale)));
    }

    /** The size of a solid over a full {@code cols × rows} grid, as written to 3MF. */
    public static Estimate estimate(int cols, int rows) {
        long edges = 2L * (cols - 1) + 2L * (rows - 1);
        long vertices = (long) cols * rows + edges + 1;
        // Top squares give two triangles each, and every outline edge gives two wall triangles and
        // one base-fan triangle. For a 3 × 3 grid: 8 edges, 18 vertices and 8 + 16 + 8 = 32
        // triangles.
        long triangles = 2L * (cols - 1) * (rows - 1) + 2 * edges + edges;
        // About 45 bytes per vertex line and 50 per triangle line; deflate leaves about a quarter.
        long model = 600 + vertices * 45 + triangles * 50;
        // For 3 × 3 the model is 600 + 18·45 + 32·50 = 3010 bytes, and 3010/4 + 400 = 1152 zipped.
        return new Estimate(clamp(triangles), clamp(model), clamp(model / 4 + 400));
    }

    private static int clamp(long v) {
        // Saturates, so a huge grid reports Integer.MAX_VALUE rather than wrapping negative.
        return (int) Math.min(Integer.MAX_VALUE, v);
    }

    /** The simulated piece: its heights (0 at the top of the stock) over a base at the stock's
     *  underside, spanning the material from its origin corner. */
    public static MeshSolid fromSimulator(StockSimulator sim, int meshVertices) {
        double width = sim.job.width, height = sim.job.height;
        SimulatorGrid g = simulatorGrid(sim.nx, sim.ny, sim.cellSize, width, height, meshVertices);
        int cols = g.cols(), rows = g.rows();
        float[] z = new float[cols * rows];
        for (int j = 0; j < rows; j++) {
            double y = height * j / (rows - 1);
            for (int i = 0; i < cols; i++) {
                double x = width * i / (cols - 1);
                z[j * cols + i] = bilinear(sim.heights, sim.nx, sim.ny, x / sim.cellSize, y / sim.cellSize);
            }
        }
        return solid(z, null, cols, rows, 0, 0, width, height, (float) -sim.job.thickness);
    }

    /** A placed relief over its frame: heights 0…1 become {@code -depth…0}, on a base at
     *  {@code -depth}. Cells outside the map's footprint are left out, walls following the edge. */
    public static MeshSolid fromRelief(HeightMap map, Rect2 frame, double depth, int meshVertices) {
        ReliefGrid g = reliefGrid(map.width, map.height, meshVertices);
        int cols = g.cols(), rows = g.rows();
        float[] z = new float[cols * rows];
        boolean[] covered = map.mask == null ? null : new boolean[cols * rows];
        for (int j = 0; j < rows; j++) {
            // Grid rows run up the frame, map rows down it.
            double my = (1.0 - (double) j / (rows - 1)) * (map.height - 1);
            for (int i = 0; i < cols; i++) {
                double mx = (double) i / (cols - 1) * (map.width - 1);
                // A sample of 1 lands at 0 and a sample of 0 lands at -depth.
                z[j * cols + i] = (float) ((map.sample(mx, my) - 1.0) * depth);
                if (covered != null) {
                    // Coverage is taken from the nearest map cell, while heights are interpolated.
                    int cx = (int) Math.round(mx), cy = (int) Math.round(my);
                    covered[j * cols + i] = map.isCovered(cx, cy);
                }
            }
        }
        return solid(z, covered, cols, rows, frame.minX(), frame.minY(), frame.maxX(), frame.maxY(),
                (float) -depth);
    }

    private static float bilinear(float[] v, int nx, int ny, double x, double y) {
        // Clamping repeats the edge values for points past the last node. At the last node x1
        // equals x0 and tx is 0, so no index runs past the array.
        double fx = Math.min(nx - 1, Math.max(0, x));
        double fy = Math.min(ny - 1, Math.max(0, y));
        int x0 = (int) fx, y0 = (int) fy;
        int x1 = Math.min(nx - 1, x0 + 1), y1 = Math.min(ny - 1, y0 + 1);
        double tx = fx - x0, ty = fy - y0;
        double a = v[y0 * nx + x0] * (1 - tx) + v[y0 * nx + x1] * tx;
        double b = v[y1 * nx + x0] * (1 - tx) + v[y1 * nx + x1] * tx;
        return (float) (a * (1 - ty) + b * ty);
    }

    /** Builds the solid over a grid whose row {@code j} lies at {@code y0 + j·(y1-y0)/(rows-1)}.
     *  Without coverage the whole rectangle is used and the base is a fan around its centre;
     *  with it, only grid squares with four covered corners, the base mirroring them. */
    static MeshSolid solid(float[] z, boolean[] covered, int cols, int rows,
                           double x0, double y0, double x1, double y1, float base) {
        // cols and rows must be at least 2, since positions divide by cols - 1 and rows - 1.
        Builder b = new Builder(cols, rows, x0, y0, x1, y1, z, base);
        if (covered == null) {
            for (int j = 0; j + 1 < rows; j++) {
                for (int i = 0; i + 1 < cols; i++) b.topQuad(i, j);
            }
            // The outline counter-clockwise: along the bottom, up the right, back along the top
            // and down the left.
            int n = 2 * (cols - 1) + 2 * (rows - 1);
            int[] ring = new int[n];
            int k = 0;
            // Each side stops one short of its corner, so every outline node appears once and n
            // entries close the loop.
            for (int i = 0; i < cols - 1; i++) ring[k++] = i;
            for (int j = 0; j < rows - 1; j++) ring[k++] = j * cols + cols - 1;
            for (int i = cols - 1; i > 0; i--) ring[k++] = (rows - 1) * cols + i;
            for (int j = rows - 1; j > 0; j--) ring[k++] = j * cols;
            int centre = b.vertex((float) ((x0 + x1) / 2), (float) ((y0 + y1) / 2), base);
            for (int e = 0; e < n; e++) {
                int p = ring[e], q = ring[(e + 1) % n];
                b.wall(p, q);
                // Reversed relative to the outline direction so the fan faces down.
                b.triangle(centre, b.bottom(q), b.bottom(p));
            }
            return b.build();
        }
        Set<Long> edges = new HashSet<>();
        boolean[] quad = new boolean[(cols - 1) * (rows - 1)];
        for (int j = 0; j + 1 < rows; j++) {
            for (int i = 0; i + 1 < cols; i++) {
                int a = j * cols + i;
                if (!(covered[a] && covered[a + 1] && covered[a + cols] && covered[a + cols + 1])) continue;
                quad[j * (cols - 1) + i] = true;
                int[] c = {a, a + 1, a + cols + 1, a + cols};
                // Each covered square adds its edges counter-clockwise, so a shared inner edge is
                // stored once in each direction.
                for (int e = 0; e < 4; e++) edges.add(edgeKey(c[e], c[(e + 1) % 4]));
            }
        }
        // This must follow the complete first pass, because the outline test looks up squares
        // later in the loop.
        for (int j = 0; j + 1 < rows; j++) {
            for (int i = 0; i + 1 < cols; i++) {
                if (!quad[j * (cols - 1) + i]) continue;
                int a = j * cols + i;
                b.topQuad(i, j);
                int[] c = {a, a + 1, a + cols + 1, a + cols};
                // Reversed from the top's winding so the base faces down.
                b.triangle(b.bottom(c[0]), b.bottom(c[2]), b.bottom(c[1]));
                b.triangle(b.bottom(c[0]), b.bottom(c[3]), b.bottom(c[2]));
                // An edge no neighbouring square runs back along is on the outline.
                for (int e = 0; e < 4; e++) {
                    int p = c[e], q = c[(e + 1) % 4];
                    if (!edges.contains(edgeKey(q, p))) b.wall(p, q);
                }
            }
        }
        return b.build();
    }

    private static long edgeKey(int from, int to) {
        // Masking stops a negative index from sign-extending over the high word. Order matters, so
        // (p, q) and (q, p) are different keys.
        return (long) from << 32 | (to & 0xFFFFFFFFL);
    }

    /** Collects the vertices actually used, top and base, and the triangles. */
    private static final class Builder {
        final int cols, rows;
        final double x0, y0, x1, y1;
        final float[] z;
        final float base;
        /**
         * -1 marks a node with no vertex yet. Vertices are made on first use, so nodes outside
         * every covered square add nothing.
         */
        final int[] top, bottom;
        float[] vertices = new float[3 * 1024];
        int vertexCount;
        int[] indices = new int[3 * 1024];
        int indexCount;

        Builder(int cols, int rows, double x0, double y0, double x1, double y1, float[] z, float base) {
            this.cols = cols;
            this.rows = rows;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
            this.z = z;
            this.base = base;
            top = new int[cols * rows];
            bottom = new int[cols * rows];
            Arrays.fill(top, -1);
            Arrays.fill(bottom, -1);
        }

        int vertex(float x, float y, float zz) {
            if (vertexCount * 3 + 3 > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
            vertices[vertexCount * 3] = x;
            vertices[vertexCount * 3 + 1] = y;
            vertices[vertexCount * 3 + 2] = zz;
            return vertexCount++;
        }

        float x(int node) { return (float) (x0 + (x1 - x0) * (node % cols) / (cols - 1)); }

        /**
         * node / cols is integer division and gives the grid row.
         */
        float y(int node) { return (float) (y0 + (y1 - y0) * (node / cols) / (rows - 1)); }

        int top(int node) {
            if (top[node] < 0) top[node] = vertex(x(node), y(node), z[node]);
            return top[node];
        }

        int bottom(int node) {
            if (bottom[node] < 0) bottom[node] = vertex(x(node), y(node), base);
            return bottom[node];
        }

        void triangle(int a, int b, int c) {
            if (indexCount + 3 > indices.length) indices = Arrays.copyOf(indices, indices.length * 2);
            indices[indexCount++] = a;
            indices[indexCount++] = b;
            indices[indexCount++] = c;
        }

        void topQuad(int i, int j) {
            int a = j * cols + i;
            // Taken counter-clockwise seen from above (x right, y up), so the top faces up.
            int p = top(a), q = top(a + 1), r = top(a + cols + 1), s = top(a + cols);
            triangle(p, q, r);
            triangle(p, r, s);
        }

        /** The wall below an outline edge running counter-clockwise from p to q. */
        void wall(int p, int q) {
            // With p to q running counter-clockwise around the outline, this winding faces the
            // wall outward.
            int tp = top(p), tq = top(q), bp = bottom(p), bq = bottom(q);
            triangle(tp, bp, bq);
            triangle(tp, bq, tq);
        }

        MeshSolid build() {
            // Trims the doubled buffers to the used length.
            return new MeshSolid(Arrays.copyOf(vertices, vertexCount * 3), Arrays.copyOf(indices, indexCount));
        }
    }
}
