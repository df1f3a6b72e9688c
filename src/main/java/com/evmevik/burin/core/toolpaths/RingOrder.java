package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

/**
 * Nearest-ring lookup for ordering rings, pruned by each ring's bounding-box
 * distance before exact distances are evaluated.
 */
final class RingOrder {
    private RingOrder() {}

    /** Squared distance from a point to an axis-aligned box (0 if inside). */
    static double boxDistance2(Rect2 r, Vec2 p) {
        // Each axis gap is zero when the point lies within the box's span on that axis, so a point
        // inside the box gives 0.
        double dx = p.x() < r.minX() ? r.minX() - p.x() : p.x() > r.maxX() ? p.x() - r.maxX() : 0.0;
        double dy = p.y() < r.minY() ? r.minY() - p.y() : p.y() > r.maxY() ? p.y() - r.maxY() : 0.0;
        return dx * dx + dy * dy;
    }

    /**
     * Index (into {@code candidates}) of the ring nearest to {@code p}.
     * Candidates are visited in order of their bounding-box distance, and the
     * search stops once that bound is no better than the best exact distance.
     */
    static int nearest(List<Integer> candidates, List<List<Vec2>> rings,
                       List<Rect2> bounds, Vec2 p) {
        if (candidates.isEmpty()) throw new IllegalArgumentException("no candidates");
        int n = candidates.size();
        double[] box = new double[n];
        List<Integer> order = new ArrayList<>(n);
        for (int k = 0; k < n; k++) {
            box[k] = boxDistance2(bounds.get(candidates.get(k)), p);
            order.add(k);
        }
        // Sorting indices rather than candidates keeps bestAt an index into candidates, which is
        // what callers receive.
        order.sort((a, b) -> Double.compare(box[a], box[b]));
        double best = Double.POSITIVE_INFINITY;
        // Starts at the box-nearest candidate so a valid index is returned even if every exact
        // distance is infinite.
        int bestAt = order.get(0);
        for (int ci : order) {
            int r = candidates.get(ci);
            // A box distance is a lower bound on the ring's exact distance, so once it reaches the
            // best exact distance no later candidate can win.
            if (box[ci] >= best) break;
            // The comparison with box[ci] assumes this returns a squared distance, matching
            // boxDistance2.
            double d = ToolpathGenerator.nearestDistance(List.of(rings.get(r)), p);
            if (d < best) {
                best = d;
                bestAt = ci;
            }
        }
        return bestAt;
    }
}
