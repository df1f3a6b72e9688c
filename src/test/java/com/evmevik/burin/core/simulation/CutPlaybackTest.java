/*
 * Builds a project with two 20 mm square pockets cut by different default bits, generates each
 * toolpath, renders it as GRBL millimetre G-code and wraps it in a CutProgram. The two programs
 * form a CutTimeline, whose markers and per-time tool are checked. A CutPlayback then seeks to
 * chosen times, and the simulated stock height is sampled inside each pocket.
 */
package com.evmevik.burin.core.simulation;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.PostProcessor;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Replaying exported programs on a timeline and cutting the stock as it plays. */
class CutPlaybackTest {

    static ToolpathSpec pocket(Project p, String name, double x, String tool) {
        VectorPath v = new VectorPath(List.of(new Vec2(x, x), new Vec2(x + 20, x), new Vec2(x + 20, x + 20), new Vec2(x, x + 20)), true);
        p.paths.add(v);
        // Throws if no default tool has exactly that name.
        Tool t = Tool.defaults.stream().filter(d -> d.name.equals(tool)).findFirst().orElseThrow();
        ToolpathSpec s = new ToolpathSpec(name, ToolpathKind.pocket, t, List.of(v.id), 3);
        p.toolpaths.add(s);
        return s;
    }

    static CutProgram program(Project p, ToolpathSpec s) {
        ToolpathResult r = ToolpathGenerator.generate(s, p);
        // renderMarked returns the text together with per-toolpath line marks, and both are handed
        // to CutProgram.
        PostProcessor.Marked m = PostProcessor.grblMM.renderMarked(p.job, List.of(new PostProcessor.Entry(s, r)));
        return new CutProgram(s.name, m.text(), s.tool, List.of(s.name), m.toolpathLines(),
                CutProgram.offset(p.job), 5000, null, false, PostProcessor.grblMM.units, false);
    }

    /**
     * Rounds world millimetres to the nearest cell; with a 0.5 mm cell, 20 mm maps to cell 40.
     */
    float at(CutPlayback play, double x, double y) {
        return play.sim.height((int) Math.round(x / play.sim.cellSize), (int) Math.round(y / play.sim.cellSize));
    }

    @Test
    void seekingCutsTheStockUpToThatMomentAndBackAgain() {
        JobSetup job = new JobSetup();
        job.units = Units.millimeters;
        job.width = 100;
        job.height = 100;
        job.thickness = 10;
        Project p = new Project(job);
        ToolpathSpec first = pocket(p, "First", 10, "End Mill 1/4\"");
        ToolpathSpec second = pocket(p, "Second", 60, "End Mill 1/8\"");
        CutTimeline timeline = new CutTimeline(List.of(program(p, first), program(p, second)), p.job.safeZ);

        assertEquals(List.of("First", "Second"), timeline.markers.stream().map(CutTimeline.Marker::name).toList());
        // The second marker's time is where the bit changes, and it falls strictly inside the run.
        double change = timeline.markers.get(1).time();
        assertTrue(change > 0 && change < timeline.duration);
        // The midpoints of each half fall unambiguously within one program.
        assertEquals(first.tool, timeline.tool(change / 2));
        assertEquals(second.tool, timeline.tool((change + timeline.duration) / 2));

        CutPlayback play = new CutPlayback(timeline, p.job, 100_000);
        play.seek(change);
        // The stock top is height 0, so a cut pocket reads minus its cut depth; at the change, the
        // second pocket is still untouched.
        assertEquals(-first.cutDepth, at(play, 20, 20), 1e-3);
        assertEquals(0, at(play, 70, 70), 1e-3);
        play.seek(timeline.duration);
        assertEquals(-second.cutDepth, at(play, 70, 70), 1e-3);
        // Back to the start: the stock is whole again.
        assertNotNull(play.seek(0));
        assertEquals(0, at(play, 20, 20), 1e-3);
    }
}
