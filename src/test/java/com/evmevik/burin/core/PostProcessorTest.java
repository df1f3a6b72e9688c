/*
 * Tests G-code rendering through the built-in GRBL millimetre post. A profile around a circle of
 * radius 15 at depth 3 is fitted into arcs. The G-code is parsed back into motion, and every
 * sampled point must lie within the post's arc tolerance of the generated moves. Turning fitting
 * off leaves only G1 lines. A bit change must raise the tool, stop the spindle, then park.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.curves.PathCurve;
import com.evmevik.burin.core.simulation.GcodeMotion;
import com.evmevik.burin.core.simulation.MotionSegment;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** G-code export through the built-in posts. */
class PostProcessorTest {

    /**
     * Tabs off keeps the whole cut at one level, z = -3, which the tolerance check filters on.
     */
    static ToolpathSpec circleProfile(Project p) {
        VectorPath circle = new VectorPath(PathCurve.circle(new Vec2(40, 40), 15), true);
        p.paths.add(circle);
        ToolpathSpec s = ToolpathGeneratorTest.spec(p, ToolpathKind.profile, ToolpathGeneratorTest.tool("End Mill 1/8\""), circle.id);
        s.cutDepth = 3;
        s.tabs.enabled = false;
        return s;
    }

    @Test
    void aCircleIsWrittenAsArcsThatStayWithinTheFittingToleranceOfTheToolpath() {
        Project p = ToolpathGeneratorTest.project();
        ToolpathSpec s = circleProfile(p);
        ToolpathResult r = ToolpathGenerator.generate(s, p);
        PostProcessor post = PostProcessor.grblMM;
        String gcode = post.render(p.job, List.of(new PostProcessor.Entry(s, r)));

        long arcs = gcode.lines().filter(l -> l.startsWith("G2 ") || l.startsWith("G3 ")).count();
        long lines = gcode.lines().filter(l -> l.startsWith("G1 ")).count();
        // Fewer arcs than a quarter of the moves shows that each arc replaces several moves.
        assertTrue(arcs >= 1 && arcs < r.moves.size() / 4, "arcs " + arcs + " of " + r.moves.size() + " moves");

        // Every point the machine passes through on the cut lies within the arc tolerance of the
        // toolpath it was fitted to.
        List<Vec3> path = new ArrayList<>();
        // The non-rapid moves at z = -3 form the reference polyline for the tolerance check.
        for (Move m : r.moves) if (m.kind() != MoveKind.rapid && Math.abs(m.to().z() + 3) < 1e-9) path.add(m.to());
        // Parsing starts from the origin at safe Z, so the first rapid is read as it would run on
        // the machine.
        for (MotionSegment seg : GcodeMotion.parse(gcode, new Vec3(0, 0, p.job.safeZ), 5000)) {
            // Only cut segments lying wholly at z = -3 are compared; plunges and retracts are
            // skipped.
            if (seg.kind != MotionSegment.Kind.cut || Math.abs(seg.end.z() + 3) > 1e-6 || Math.abs(seg.start.z() + 3) > 1e-6) continue;
            // Nine evenly spaced samples, from 0/8 to 8/8, along each parsed segment.
            for (int k = 0; k <= 8; k++) {
                Vec2 q = seg.point(k / 8.0).xy();
                double best = Double.POSITIVE_INFINITY;
                // The nearest distance from the sample to any segment of the reference polyline.
                for (int i = 1; i < path.size(); i++)
                    best = Math.min(best, Geometry.distanceSquared(q, path.get(i - 1).xy(), path.get(i).xy()));
                // The 1e-3 slack covers the three decimals the coordinates are written with, as in
                // "X0.000".
                assertTrue(Math.sqrt(best) <= post.arcTolerance + 1e-3, q + " is " + Math.sqrt(best) + " off");
            }
        }
        // With fitting off every move is its own line.
        String plain = post.with(false).render(p.job, List.of(new PostProcessor.Entry(s, r)));
        assertEquals(0, plain.lines().filter(l -> l.startsWith("G2 ") || l.startsWith("G3 ")).count());
        // Without arcs, the runs of moves the arcs replaced come back as G1 lines, so there are
        // more of them.
        assertTrue(plain.lines().filter(l -> l.startsWith("G1 ")).count() > lines);
    }

    @Test
    void aBitChangeRisesStopsTheSpindleAndParksForTheNextBit() {
        Project p = ToolpathGeneratorTest.project();
        ToolpathSpec s = circleProfile(p);
        ToolpathResult r = ToolpathGenerator.generate(s, p);
        ToolChange change = new ToolChange(new Vec3(0, 100, 30), "V-Bit 60\u00b0 1/2\"");
        List<String> lines = PostProcessor.grblMM.render(p.job, List.of(new PostProcessor.Entry(s, r)), change).lines().toList();

        // M5 stops the spindle; the line before it must be the rise to the change's height, Z30.
        int stop = lines.indexOf("M5");
        assertTrue(stop > 0);
        assertEquals("G0 Z30.000", lines.get(stop - 1));
        // The degree sign in the bit's name is written as "deg" in the comment.
        assertTrue(lines.get(stop + 1).contains("Bit change: park for the V-Bit 60 deg 1/2\""), lines.get(stop + 1));
        // After the note, the machine rapids to the change's x and y to park.
        assertEquals("G0 X0.000 Y100.000", lines.get(stop + 2));
        assertEquals("M30", lines.get(lines.size() - 1));
        // The program starts the spindle for the bit it cuts with.
        assertTrue(lines.contains("M3 S" + s.tool.spindleRPM), lines.toString());
    }
}
