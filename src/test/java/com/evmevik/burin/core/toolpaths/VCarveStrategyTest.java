package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Where a V-carve pass runs along a shape's centre line. */
class VCarveStrategyTest {

    @Test
    void aCentreLineFallingThroughAWholePassInOneStepIsCutFromTheLimitDown() {
        // One step along the centre line drops from 3 off the edges to 0.5; this pass of a 90° bit
        // carves the distances from 1 to 2, so the cut runs from x = 4 at the pass depth to x = 8.
        List<List<Vec3>> paths = VCarveStrategy.axisPaths(List.of(List.of(new Vec2(0, 0), new Vec2(10, 0))),
                List.of(new double[] {3, 0.5}), 1, 1, 2, 2);
        // The distance falls from 3 to 0.5 over x 0..10: 2 at x = 4 and 1 at x = 8. A 90° bit cuts
        // as deep as the distance.
        assertEquals(List.of(List.of(new Vec3(4, 0, -2), new Vec3(8, 0, -1))), paths);
    }
}
