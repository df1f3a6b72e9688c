/*
 * Checks ArcOffset.offsetRegion on squares through the bounding boxes of their flattened outlines.
 * An outward offset must round each corner with an arc about that corner. An inward offset must
 * shrink an outline and grow the hole inside it. Offsetting past the middle must give an empty
 * list, and a zero distance must give null.
 */
package com.evmevik.burin.core.curves;

import com.evmevik.burin.core.Vec2;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ArcOffsetTest {

    private static PathCurve square(double x0, double y0, double side) {
        // Corners run from (x0, y0) along x first, then up, and the curve is closed.
        return new PathCurve(List.of(new Vec2(x0, y0), new Vec2(x0 + side, y0),
                new Vec2(x0 + side, y0 + side), new Vec2(x0, y0 + side)), true);
    }

    private static double[] bounds(PathCurve c) {
        // Starting at the extremes lets the first point set all four entries, ordered min x, min
        // y, max x, max y.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Vec2 p : c.flattened(true, 0.001)) {
            b[0] = Math.min(b[0], p.x()); b[1] = Math.min(b[1], p.y());
            b[2] = Math.max(b[2], p.x()); b[3] = Math.max(b[3], p.y());
        }
        return b;
    }

    @Test
    void outwardOffsetRoundsCornersWithExactArcs() {
        List<PathCurve> out = ArcOffset.offsetRegion(List.of(square(0, 0, 10)), 2);
        assertNotNull(out);
        assertEquals(1, out.size());
        // A 10 mm square grown by 2 spans -2 to 12 on both axes.
        assertArrayEquals(new double[] {-2, -2, 12, 12}, bounds(out.get(0)), 1e-6);
        // Each corner becomes a 2 mm arc about the square's corner.
        assertEquals(4, out.get(0).segments.stream().filter(s -> s instanceof PathSegment.Arc).count());
        for (Vec2 p : out.get(0).flattened(true, 0.001))
            if (p.x() > 10 && p.y() > 10) assertEquals(2, p.distance(new Vec2(10, 10)), 1e-3);
    }

    @Test
    void inwardOffsetShrinksTheOutlineAndGrowsItsHole() {
        // The hole is reversed so it winds opposite the outline.
        PathCurve outer = square(0, 0, 20), hole = square(5, 5, 10).reversed();
        List<PathCurve> out = ArcOffset.offsetRegion(List.of(outer, hole), -2);
        assertNotNull(out);
        assertEquals(2, out.size());
        double[][] b = {bounds(out.get(0)), bounds(out.get(1))};
        // The output order is not fixed, so the wider box is taken as the outline.
        double[] big = b[0][2] - b[0][0] > b[1][2] - b[1][0] ? b[0] : b[1];
        double[] small = big == b[0] ? b[1] : b[0];
        assertArrayEquals(new double[] {2, 2, 18, 18}, big, 1e-6);
        // The hole spans 5 to 15 and grows by 2 on each side to 3 to 17; the outline shrinks from
        // 0 to 20 down to 2 to 18.
        assertArrayEquals(new double[] {3, 3, 17, 17}, small, 1e-6);
        // Offsetting inward past the middle leaves nothing; a zero distance is refused.
        assertTrue(ArcOffset.offsetRegion(List.of(square(0, 0, 10)), -6).isEmpty());
        assertNull(ArcOffset.offsetRegion(List.of(square(0, 0, 10)), 0));
    }
}
