/*
 * Checks vector clean-up in two ways: apply works on a project in place, joining open paths whose
 * ends nearly meet, dropping a tiny closed shape and pointing a spec's path ids at the joined
 * path, while optimize returns new paths, here with a part too narrow for the bit removed, and
 * counts its changes in a report.
 */
package com.evmevik.burin.core;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Cleaning up vectors before toolpaths are made from them. */
class VectorOptimizerTest {

    @Test
    void nearEndsAreJoinedSpecksDroppedAndToolpathsFollowTheJoinedPath() {
        Project p = ToolpathGeneratorTest.project();
        VectorPath a = new VectorPath(List.of(new Vec2(10, 10), new Vec2(30, 10)), false);
        // b starts 0.05 from where a ends, so the two ends nearly meet.
        VectorPath b = new VectorPath(List.of(new Vec2(30.05, 10), new Vec2(30.05, 30)), false);
        // A closed triangle 0.2 across, small enough to be dropped.
        VectorPath speck = new VectorPath(List.of(new Vec2(50, 50), new Vec2(50.2, 50), new Vec2(50.2, 50.2)), true);
        p.paths.addAll(List.of(a, b, speck));
        ToolpathSpec s = ToolpathGeneratorTest.spec(p, ToolpathKind.profile, ToolpathGeneratorTest.tool("End Mill 1/8\""), a.id, b.id, speck.id);

        // Runs on the whole project with an empty list and default options; the report counts what
        // changed.
        VectorOptimizer.Result r = VectorOptimizer.apply(p, List.of(), new VectorOptimizer.Options());
        assertEquals(1, r.report.gapsJoined);
        assertEquals(1, r.report.shapesRemoved);
        assertEquals(1, p.paths.size());
        VectorPath joined = p.paths.get(0);
        // The profile spec that named three paths now names only the joined one.
        assertEquals(List.of(joined.id), s.pathIDs);
        // The joined path runs from a's start to b's end.
        assertEquals(new Vec2(10, 10), joined.points().get(0));
        assertEquals(new Vec2(30.05, 30), joined.points().get(joined.points().size() - 1));
    }

    @Test
    void anArmNarrowerThanTheBitIsTakenOff() {
        // A 20 × 10 block with a 1 wide arm standing 5 up from its top: no 3 mm bit gets in there.
        List<Vec2> block = List.of(new Vec2(0, 0), new Vec2(20, 0), new Vec2(20, 10), new Vec2(10.5, 10),
                new Vec2(10.5, 15), new Vec2(9.5, 15), new Vec2(9.5, 10), new Vec2(0, 10));
        // The 3 here matches the 3 mm bit in the comment above; the other three options are 0.
        VectorOptimizer.Options o = new VectorOptimizer.Options(0, 0, 0, 3);
        VectorOptimizer.Result r = VectorOptimizer.optimize(List.of(new VectorPath(block, true)), o);

        assertEquals(1, r.paths.size());
        List<Vec2> shape = r.paths.get(0).points();
        // (10, 12) lies in the arm, and (10, 8) in the block below it.
        assertFalse(Geometry.contains(shape, new Vec2(10, 12)), "the arm is gone");
        assertTrue(Geometry.contains(shape, new Vec2(10, 8)));
        Rect2 bounds = Geometry.bounds(shape);
        assertEquals(0, bounds.minX(), 0.05);
        assertEquals(20, bounds.maxX(), 0.05);
        // Only the bit's round is left where the arm stood.
        assertEquals(10, bounds.maxY(), 0.1);
        // The single shape is counted as reshaped.
        assertEquals(1, r.report.groupsReshaped);
    }
}
