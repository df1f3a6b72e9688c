/*
 * Checks that tracing a placed relief model turns its height map into vector paths, both as detail
 * lines and shapes and as outlines at a chosen height. A shared fixture builds a 100 × 100 grid
 * laid on a 50 mm square frame path. Each test traces it through Project methods and checks path
 * counts, closedness and bounds, to within half a millimetre or less.
 */
package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class ReliefTraceTest {

    /** A 50 mm model, 5 mm deep: a flat base with a thin ridge along y = 35 from x = 10 to 40 and a
     *  10 mm raised square at (10, 5). */
    static Project project() {
        int n = 100;
        // Each of the 100 cells spans 0.5 mm.
        double size = 50, cell = size / n;
        float[] v = new float[n * n];
        for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
            // Rows run top-down while world y runs up, so row 0 samples wy = 49.75 and column 0
            // samples wx = 0.25, the cell centres.
            double wx = (x + 0.5) * cell, wy = size - (y + 0.5) * cell;
            double h = 0.2;
            // A Gaussian of height 0.3 and width 0.5 about y = 35; 1 mm off its line it is down to
            // 0.3·e⁻² ≈ 0.04.
            if (wx > 10 && wx < 40) h += 0.3 * Math.exp(-Math.pow((wy - 35) / 0.5, 2) / 2);
            // The square lies below y = 15, well clear of the ridge, so the two never add
            // together.
            if (wx >= 10 && wx <= 20 && wy >= 5 && wy <= 15) h += 0.4;
            v[y * n + x] = (float) h;
        }
        JobSetup job = new JobSetup();
        job.width = 60;
        job.height = 60;
        job.thickness = 10;
        Project p = new Project(job);
        VectorPath frame = new VectorPath(List.of(new Vec2(0, 0), new Vec2(size, 0), new Vec2(size, size),
                new Vec2(0, size)), true);
        p.paths.add(frame);
        // The model refers to the frame path by id, and the expected bounds below are in that
        // frame's millimetres.
        p.models.add(new PlacedModel(frame.id, new HeightMap(n, n, v).pngData(), 5, "Plaque"));
        return p;
    }

    @Test
    void tracingAModelAddsItsRidgeAsALineAndItsRaisedSquareAsAShapeInOneGroup() {
        Project p = project();
        PlacedModel m = p.models.get(0);

        List<UUID> ids = p.traceModelDetail(m.id, new ReliefTrace.Options());

        List<VectorPath> added = p.paths(ids);
        // Only the ridge and the square come back; the flat base yields no path of its own.
        assertEquals(2, added.size());
        Set<UUID> groups = new HashSet<>();
        for (VectorPath v : added) groups.add(v.groupID);
        assertEquals(1, groups.size());
        VectorPath line = added.stream().filter(v -> !v.closed()).findFirst().orElseThrow();
        Rect2 lb = line.bounds();
        // A tolerance of 0.3 is less than one 0.5 mm cell.
        assertEquals(35, lb.center().y(), 0.3);
        // The ridge must reach within 2 mm of each end of its 10 to 40 span.
        assertTrue(lb.minX() < 12 && lb.maxX() > 38, lb.toString());
        VectorPath shape = added.stream().filter(VectorPath::closed).findFirst().orElseThrow();
        assertBounds(new Rect2(10, 5, 20, 15), shape.bounds(), 0.5);
    }

    @Test
    void tracingAtAHeightOutlinesWhatStandsAboveIt() {
        Project p = project();
        PlacedModel m = p.models.get(0);
        // Halfway up, only the square stands above the level; below it, everything but the base.
        List<VectorPath> above = p.tracedLevelPaths(m.id, new ReliefTrace.LevelOptions(2.5));
        assertEquals(1, above.size());
        assertTrue(above.get(0).closed());
        assertBounds(new Rect2(10, 5, 20, 15), above.get(0).bounds(), 0.5);

        // Below the level: the base all round, with the square and the ridge as holes.
        List<VectorPath> below = p.tracedLevelPaths(m.id, new ReliefTrace.LevelOptions(1.5, false));
        // The outer base contour is expected first in the list.
        assertEquals(3, below.size());
        assertBounds(new Rect2(0, 0, 50, 50), below.get(0).bounds(), 0.5);
        // Picks out the square's hole by its left edge at 10 and its top at 15.
        assertTrue(below.stream().anyMatch(v -> Math.abs(v.bounds().minX() - 10) < 0.5
                && Math.abs(v.bounds().maxY() - 15) < 0.5));
        // A level over the top finds nothing.
        assertTrue(p.tracedLevelPaths(m.id, new ReliefTrace.LevelOptions(4.0)).isEmpty());
    }

    /**
     * Compares each edge within tol and reports the actual rectangle on failure.
     */
    static void assertBounds(Rect2 want, Rect2 got, double tol) {
        assertEquals(want.minX(), got.minX(), tol, got.toString());
        assertEquals(want.minY(), got.minY(), tol, got.toString());
        assertEquals(want.maxX(), got.maxX(), tol, got.toString());
        assertEquals(want.maxY(), got.maxY(), tol, got.toString());
    }
}
