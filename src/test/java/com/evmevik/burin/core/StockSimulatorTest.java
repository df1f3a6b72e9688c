package com.evmevik.burin.core;

import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** Simulating the cut: the stock left after a toolpath. */
class StockSimulatorTest {

    static float at(StockSimulator sim, double x, double y) {
        // Rounds to the nearest grid node, so a reading can be up to half a cell from the point
        // asked.
        return sim.height((int) Math.round(x / sim.cellSize), (int) Math.round(y / sim.cellSize));
    }

    @Test
    void aPocketLowersTheStockToItsFloorInsideTheShapeAndNowhereElse() {
        Project p = ToolpathGeneratorTest.project();
        UUID sq = ToolpathGeneratorTest.rect(p, 20, 20, 60, 50);
        ToolpathSpec s = ToolpathGeneratorTest.spec(p, ToolpathKind.pocket, ToolpathGeneratorTest.tool("End Mill 1/4\""), sq);
        s.cutDepth = 4;
        StockSimulator sim = new StockSimulator(p.job, 200_000);
        sim.apply(ToolpathGenerator.generate(s, p));

        assertEquals(-4, at(sim, 40, 35), 1e-3);
        // Right up to the walls, leaving only the bit's radius in the corners.
        assertEquals(-4, at(sim, 20.3, 35), 1e-3);
        assertEquals(-4, at(sim, 40, 49.7), 1e-3);
        // Half a millimetre from the corner is out of reach for a round 1/4" bit, so the stock
        // stands there.
        assertEquals(0, at(sim, 20.5, 20.5), 1e-3);
        // Just outside the left wall.
        assertEquals(0, at(sim, 19, 35), 1e-3);
        assertEquals(0, at(sim, 80, 80), 1e-3);
    }

    @Test
    void aVBitLeavesAVShapedGroove() {
        Project p = ToolpathGeneratorTest.project();
        MoveBuilder b = new MoveBuilder(p.job.safeZ);
        b.plunge(new Vec2(20, 40), -2);
        b.feed(new Vec3(80, 40, -2));
        b.finish();
        Tool v = ToolpathGeneratorTest.tool("V-Bit 90\u00b0 1/2\"");
        StockSimulator sim = new StockSimulator(p.job, 200_000);
        sim.apply(new ToolpathResult(UUID.randomUUID(), v, b.moves, java.util.List.of()));

        // A 90° bit: the wall rises one for one from the bottom of the groove.
        // Cells are read at the nearest grid node, up to half a cell off.
        assertEquals(-2, at(sim, 50, 40), sim.cellSize);
        // One millimetre off the centre line, the 90° wall has risen by 1.
        assertEquals(-1, at(sim, 50, 41), sim.cellSize);
        // 2.5 off the line is past the groove's half width of 2 at the top, so the stock is
        // untouched.
        assertEquals(0, at(sim, 50, 42.5), 1e-3);
    }
}
