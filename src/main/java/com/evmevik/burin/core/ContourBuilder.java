package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/** Turns the points on grid edges where the field crosses zero into closed paths (marching
 *  squares). Cells are fed via {@link #addCell}, then {@link #loops} turns the crossing
 *  segments into polygons.
 *
 *  Edge indices: horizontal edges occupy {@code [0, nx·ny)} at {@code j·nx + i}, vertical
 *  edges follow at {@code nx·ny + j·nx + i}, so a grid edge gets the same index from both
 *  cells that share it. */
public final class ContourBuilder {
    public final Vec2 origin;
    public final double cellSize;
    public final int nx, ny;
    private HashMap<Integer, Integer> next = new HashMap<>();
    private HashMap<Integer, Vec2> point = new HashMap<>();

    public ContourBuilder(Vec2 origin, double cellSize, int nx, int ny) {
        this.origin = origin;
        this.cellSize = cellSize;
        this.nx = nx;
        this.ny = ny;
    }

    /** Presizes the segment tables for about {@code cells} entries; only while both are still
     *  empty. */
    public void reserveCapacity(int cells) {
        if (next.isEmpty() && point.isEmpty()) {
            // Sized so the default load factor of 0.75 holds about cells entries without
            // rehashing. Capped at 2^30, the largest HashMap table.
            int cap = (int) Math.min(1L << 30, Math.max(16, (long) (cells / 0.75F) + 1));
            next = new HashMap<>(cap);
            point = new HashMap<>(cap);
        }
    }

    /** The four corner values of the cell whose bottom-left node is (i,j), counter-clockwise
     *  from the bottom-left corner. */
    public void addCell(int i, int j, float v00, float v10, float v11, float v01) {
        boolean in00 = v00 > 0, in10 = v10 > 0, in11 = v11 > 0, in01 = v01 > 0;
        // A cell whose corners are all inside or all outside has no crossing. A value exactly 0
        // counts as outside.
        if (in00 == in10 && in10 == in11 && in11 == in01) return;
        processCell(i, j, v00, v10, v11, v01, in00, in10, in11, in01);
    }

    private void processCell(int i, int j, float v00, float v10, float v11, float v01,
                             boolean in00, boolean in10, boolean in11, boolean in01) {
        double h = cellSize;
        int hEdgeCount = nx * ny;
        double x0 = origin.x() + i * h, y0 = origin.y() + j * h;
        Vec2 p00 = new Vec2(x0, y0);
        Vec2 p10 = new Vec2(x0 + h, y0);
        Vec2 p11 = new Vec2(x0 + h, y0 + h);
        Vec2 p01 = new Vec2(x0, y0 + h);
        // Shared edge indices (see class doc): horizontal [0, nx·ny), vertical from nx·ny.
        int e0 = j * nx + i;                   // bottom edge (i, j)
        // A cell's right edge is its neighbour's left edge, so both cells compute the same index
        // for it.
        int e1 = hEdgeCount + j * nx + (i + 1); // right edge (i+1, j)
        int e2 = (j + 1) * nx + i;             // top edge (i, j+1)
        int e3 = hEdgeCount + j * nx + i;      // left edge (i, j)

        int[] crossEdge = new int[4];
        boolean[] crossOut = new boolean[4]; // true = the edge's starting corner is inside
        int crossCount = 0;
        crossCount = cross(v00, v10, in00, in10, p00, p10, e0, crossEdge, crossOut, crossCount);
        crossCount = cross(v10, v11, in10, in11, p10, p11, e1, crossEdge, crossOut, crossCount);
        crossCount = cross(v11, v01, in11, in01, p11, p01, e2, crossEdge, crossOut, crossCount);
        crossCount = cross(v01, v00, in01, in00, p01, p00, e3, crossEdge, crossOut, crossCount);

        if (crossCount == 2) {
            // Segments run from the edge whose starting corner is inside to the other edge, so
            // every loop keeps one winding direction.
            if (crossOut[0]) next.put(crossEdge[0], crossEdge[1]);
            else next.put(crossEdge[1], crossEdge[0]);
        } else if (crossCount == 4) {
            // Saddle: the sum of the corners decides which pairs connect.
            boolean centerInside = (v00 + v10 + v11 + v01) > 0;
            for (int k = 0; k < 4; k++) {
                if (crossOut[k]) {
                    // The 4 crossings alternate in/out going around the cell, so pairing with the
                    // next or the previous crossing chooses one of the two saddle splits.
                    int partner = centerInside ? (k + 1) % 4 : (k + 3) % 4;
                    next.put(crossEdge[k], crossEdge[partner]);
                }
            }
        }
    }

    private int cross(float va, float vb, boolean inA, boolean inB, Vec2 from, Vec2 to,
                      int id, int[] crossEdge, boolean[] crossOut, int count) {
        if (inA == inB) return count;
        // The point is computed once per edge. The neighbouring cell then reuses it, keeping the
        // joins exact.
        if (!point.containsKey(id))
            point.put(id, from.lerp(to, va / (va - vb)));
        // The slot is clamped to 3 so the arrays stay in bounds. Only counts of 2 or 4 are used.
        int slot = Math.min(count, 3);
        crossEdge[slot] = id;
        crossOut[slot] = inA;
        return count + 1;
    }

    /** Walks the recorded segments into closed polygons, simplified by {@code tolerance} and
     *  filtered to those enclosing more than {@code minArea}. */
    public List<List<Vec2>> loops(double tolerance, double minArea) {
        HashSet<Integer> visited = new HashSet<>(Math.max(16, next.size() * 2));
        List<List<Vec2>> loops = new ArrayList<>();
        // Deterministic start order: sort keys so the same input yields the same
        // loops and start points.
        int[] starts = new int[next.size()];
        int k = 0;
        for (int key : next.keySet()) starts[k++] = key;
        Arrays.sort(starts);
        for (int start : starts) {
            if (visited.contains(start)) continue;
            List<Vec2> loop = new ArrayList<>();
            int e = start;
            boolean closed = false;
            while (!visited.contains(e)) {
                visited.add(e);
                Vec2 p = point.get(e);
                if (p != null) loop.add(p);
                Integer n = next.get(e);
                if (n == null) break;
                // The loop counts only if it returns to its start. Open chains, for example at the
                // grid border, are dropped.
                if (n == start) { closed = true; break; }
                e = n;
            }
            if (!closed || loop.size() < 3) continue;
            List<Vec2> s = Geometry.simplifyPolyline(loop, tolerance, true);
            if (s.size() < 3) continue;
            if (Math.abs(Geometry.signedArea(s)) > minArea) loops.add(s);
        }
        return loops;
    }
}
