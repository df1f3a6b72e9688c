/*
 * Checks the router cut order and the loop order inside a profile. Toolpaths on one bit are
 * grouped unless a through cut lies between them, a lower priority puts a toolpath first, and an
 * inner loop is profiled before the outline around it, even with an empty loop among the shapes.
 * Projects, tools and specs come from the ToolpathGeneratorTest helpers.
 */
package com.evmevik.burin.core;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

/** The order the program cuts in: toolpaths grouped by bit, shapes inside first. */
class CutOrderTest {

    @Test
    void toolpathsOnOneBitAreCutTogetherButNothingMovesAcrossAThroughCut() {
        Project p = ToolpathGeneratorTest.project();
        p.cutOrderOptions = new CutOrderOptions(true);
        UUID sq = ToolpathGeneratorTest.rect(p, 10, 10, 40, 40);
        Tool big = ToolpathGeneratorTest.tool("End Mill 1/4\""), small = ToolpathGeneratorTest.tool("End Mill 1/8\"");
        ToolpathSpec a = ToolpathGeneratorTest.spec(p, ToolpathKind.pocket, big, sq);
        ToolpathSpec b = ToolpathGeneratorTest.spec(p, ToolpathKind.pocket, small, sq);
        ToolpathSpec c = ToolpathGeneratorTest.spec(p, ToolpathKind.pocket, big, sq);
        ToolpathSpec through = ToolpathGeneratorTest.spec(p, ToolpathKind.profile, small, sq);
        ToolpathSpec e = ToolpathGeneratorTest.spec(p, ToolpathKind.pocket, big, sq);

        // With grouping on, c joins a on the 1/4" bit ahead of b. The profile on the small bit is
        // the through cut here, so e stays behind it even though it uses the 1/4" bit too.
        assertEquals(List.of(a, c, b, through, e), p.routerCutOrder(p.toolpaths));
        // A lower priority is cut first, and never grouped with the rest.
        e.priority = -1;
        assertEquals(List.of(e, a, c, b, through), p.routerCutOrder(p.toolpaths));
        // Grouping off keeps the list order, but e's lower priority still puts it first.
        p.cutOrderOptions.groupByBit = false;
        assertEquals(List.of(e, a, b, c, through), p.routerCutOrder(p.toolpaths));
    }

    @Test
    void theShapeInsideIsProfiledBeforeTheOutlineAroundIt() {
        Project p = ToolpathGeneratorTest.project();
        UUID outer = ToolpathGeneratorTest.rect(p, 10, 10, 90, 90);
        UUID inner = ToolpathGeneratorTest.rect(p, 40, 40, 60, 60);
        ToolpathSpec s = ToolpathGeneratorTest.spec(p, ToolpathKind.profile, ToolpathGeneratorTest.tool("End Mill 1/8\""), outer, inner);
        s.side = ProfileSide.inside;
        s.tabs.enabled = false;
        ToolpathResult r = ToolpathGenerator.generate(s, p);

        Move first = null;
        // The first feed move shows which loop is cut first.
        for (Move m : r.moves) if (m.kind() == MoveKind.feed) { first = m; break; }
        // Inside the outline and outside the hole: the ring around the hole is the inner loop.
        assertTrue(first.to().x() > 38 && first.to().x() < 62 && first.to().y() > 38 && first.to().y() < 62, first.toString());
    }

    @Test
    void anEmptyLoopAmongTheShapesLeavesTheInsideFirstOrderWhole() {
        List<Vec2> outer = List.of(new Vec2(0, 0), new Vec2(100, 0), new Vec2(100, 100), new Vec2(0, 100));
        List<Vec2> inner = List.of(new Vec2(40, 40), new Vec2(60, 40), new Vec2(60, 60), new Vec2(40, 60));
        // The empty loop sits between the other two, so orderLoops has to step over it without
        // losing the outer and inner loops.
        List<List<Vec2>> loops = List.of(outer, List.of(), inner);
        // Both the optimised and the plain order must keep all three loops and put the inner
        // square before the outer one.
        for (boolean optimise : new boolean[] {true, false}) {
            List<List<Vec2>> order = CutOrder.orderLoops(loops, new Vec2(0, 0), true, optimise);
            assertEquals(3, order.size());
            assertTrue(order.indexOf(inner) < order.indexOf(outer), order.toString());
        }
    }
}
