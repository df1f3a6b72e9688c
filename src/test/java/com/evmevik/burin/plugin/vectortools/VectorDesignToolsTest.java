/*
 * Drives the Vector Tools design tools with mouse and key events on a FakeCanvas over a fresh
 * project, using tools from one host loaded with the compiled plugins. Each test builds a scene,
 * sends the events a user would, and then checks the paths, selection, models or dimensions in the
 * project. Where it matters, the test also checks the canvas undo stack and its count of open
 * edits. The measure test turns on keep and turns it off again in a finally block, so a failed
 * assertion cannot leave it on.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.relief.HeightMap;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.kit.DesignTool;
import com.evmevik.burin.kit.FakeCanvas;
import com.evmevik.burin.desktop.CompiledPlugins;
import com.evmevik.burin.kit.PluginHost;
import com.evmevik.burin.kit.ToolKey;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static com.evmevik.burin.kit.FakeCanvas.at;
import static com.evmevik.burin.kit.FakeCanvas.key;
import static org.junit.jupiter.api.Assertions.*;

/** The Vector Tools design tools, loaded as the program loads its plugins and driven by canvas events. */
class VectorDesignToolsTest {

    /**
     * Loaded once in the static block and shared by every test in this class.
     */
    private static final PluginHost host = new PluginHost();
    static { host.load(CompiledPlugins.all()); }

    private static DesignTool tool(String id) {
        DesignTool t = host.designTools.tool(id);
        assertNotNull(t, id);
        return t;
    }

    private static VectorPath square(double x, double y, double size) {
        return new VectorPath(List.of(new Vec2(x, y), new Vec2(x + size, y),
                new Vec2(x + size, y + size), new Vec2(x, y + size)), true);
    }

    /**
     * Wraps a new project holding the given paths in a FakeCanvas; called with no arguments, the
     * project starts empty.
     */
    private static FakeCanvas canvasWith(VectorPath... paths) {
        Project p = new Project();
        p.paths.addAll(List.of(paths));
        return new FakeCanvas(p);
    }

    @Test
    void nodeEditDragsANodeThenDeletesIt() {
        VectorPath sq = square(0, 0, 10);
        FakeCanvas c = canvasWith(sq);
        // The square is selected before activate, and the drag below then edits its knots.
        c.selection = Set.of(sq.id);
        DesignTool nodes = tool(NodeEditTool.toolID);
        nodes.activate(c);

        // (10, 10) is the square's third corner, at index 2, so the drag moves that knot to (13,
        // 12).
        nodes.mouseDown(at(10, 10), c);
        nodes.mouseDragged(at(13, 12), c);
        nodes.mouseUp(at(13, 12), c);

        assertEquals(new Vec2(13, 12), c.path(sq.id).points().get(2));
        // One finished drag leaves no edit open and adds exactly one undo step.
        assertEquals(0, c.openEdits);
        assertEquals(1, c.undo.size());

        // Delete removes the knot that was just dragged, leaving three points, and adds a second
        // undo step.
        assertTrue(nodes.keyDown(key(ToolKey.Special.delete), c));
        assertEquals(List.of(new Vec2(0, 0), new Vec2(10, 0), new Vec2(0, 10)), c.path(sq.id).points());
        assertEquals(2, c.undo.size());
    }

    @Test
    void trimModelCutsAwayThePartOfTheModelInsideTheLoop() {
        VectorPath frame = square(0, 0, 20);
        FakeCanvas c = canvasWith(frame);
        // A 40 by 40 height map of constant 0.5 gives a flat model placed on the frame's path.
        float[] heights = new float[40 * 40];
        Arrays.fill(heights, 0.5f);
        c.project.models.add(new PlacedModel(frame.id, new HeightMap(40, 40, heights).pngData(), 3, "Bump"));
        DesignTool trim = tool(ModelTrimTool.toolID);

        // A loop round the right half of the model.
        List<Vec2> loop = List.of(new Vec2(10, -5), new Vec2(25, -5), new Vec2(25, 25), new Vec2(10, 25), new Vec2(10, -4));
        // The loop spans x 10 to 25 and y -5 to 25, covering the right half of the 20 by 20 frame,
        // and it ends at (10, -4) beside its start.
        trim.mouseDown(at(loop.get(0).x(), loop.get(0).y()), c);
        for (Vec2 p : loop.subList(1, loop.size())) trim.mouseDragged(at(p.x(), p.y()), c);
        trim.mouseUp(at(10, -4), c);

        // After the trim, the frame's path runs from x 0 to 10 at its full height of 20, so the
        // right half is gone in a single undo step.
        Rect2 b = c.path(frame.id).bounds();
        assertEquals(0, b.minX(), 1e-9);
        assertEquals(10, b.maxX(), 1e-9);
        assertEquals(20, b.height(), 1e-9);
        assertEquals(1, c.undo.size());
        assertEquals(0, c.openEdits);
    }

    @Test
    void measureWithKeepAddsADimensionSnappedToKnots() {
        VectorPath sq = square(0, 0, 10);
        FakeCanvas c = canvasWith(sq);
        MeasureTool measure = (MeasureTool) tool(MeasureTool.toolID);
        measure.activate(c);
        measure.setKeep(true);
        try {
            // The raw ends are about 9.7 apart at a slant, but they lie near the corners (0, 0)
            // and (10, 0), so the readout below comes from the snapped points.
            measure.mouseDown(at(0.5, 0.3), c);
            measure.mouseDragged(at(10.2, -0.4), c);
            measure.mouseUp(at(10.2, -0.4), c);

            assertEquals("10.00 mm  0.0°", measure.readout());
            // With keep on, the measurement is stored in the project's DimensionSet; end b is the
            // snapped knot, and end a names the square's path.
            List<Dimension> dims = DimensionSet.load(c.project).items;
            assertEquals(1, dims.size());
            assertEquals(new Vec2(10, 0), dims.get(0).b().point());
            assertEquals(sq.id, dims.get(0).a().pathID());

            // Delete is consumed by the tool and removes the kept dimension.
            assertTrue(measure.keyDown(key(ToolKey.Special.delete), c));
            assertTrue(DimensionSet.load(c.project).items.isEmpty());
        } finally {
            measure.setKeep(false);
        }
    }

    @Test
    void freehandStrokeEndingAtItsStartBecomesAClosedSmoothedShape() {
        FakeCanvas c = canvasWith();
        DesignTool pen = tool(FreehandTool.toolID);

        pen.mouseDown(at(20, 0), c);
        // 60 points round a circle of radius 20, with every odd one nudged 0.3 up. The last point,
        // i = 60, lands back on the start at (20, 0).
        for (int i = 1; i <= 60; i++) {
            double t = 2 * Math.PI * i / 60;
            pen.mouseDragged(at(20 * Math.cos(t), 20 * Math.sin(t) + (i % 2) * 0.3), c);
        }
        // Releasing at the start point makes the stroke a closed shape.
        pen.mouseUp(at(20, 0), c);

        assertEquals(1, c.project.paths.size());
        VectorPath drawn = c.project.paths.get(0);
        assertTrue(drawn.closed());
        assertEquals(Set.of(drawn.id), c.selection);
        // The circle's diameter is 40, with 2 allowed for the smoothing.
        assertEquals(40, drawn.bounds().width(), 2);
        // Automatic smoothing is on by default, so the stroke as drawn is kept for Remove Smoothing.
        assertTrue(SmoothingOriginals.load(c.project).shapes.containsKey(drawn.id));
    }

    @Test
    void curveToolFinishesOpenOnReturnAndClosedOnTheFirstPoint() {
        FakeCanvas c = canvasWith();
        DesignTool curve = tool(CurveTool.toolID);

        // Each click adds a point, and Enter below finishes the curve open through (0,0), (10,10)
        // and (20,0).
        curve.mouseDown(at(0, 0), c);
        curve.mouseDown(at(10, 10), c);
        curve.mouseDown(at(20, 0), c);
        assertTrue(curve.keyDown(key(ToolKey.Special.enter), c));

        VectorPath open = c.project.paths.get(0);
        assertFalse(open.closed());
        assertNotNull(open.curve());
        assertEquals(new Vec2(0, 0), open.points().get(0));
        assertEquals(new Vec2(20, 0), open.points().get(open.points().size() - 1));
        // The top of the bounds is the middle click's y of 10.
        assertEquals(10, open.bounds().maxY(), 1e-6);

        curve.mouseDown(at(0, 30), c);
        curve.mouseDown(at(10, 40), c);
        curve.mouseDown(at(20, 30), c);
        // This click lands close to the second curve's first point, (0, 30), so it closes the
        // curve instead of adding a point.
        curve.mouseDown(at(0.5, 30.5), c);

        assertEquals(2, c.project.paths.size());
        assertTrue(c.project.paths.get(1).closed());
        // Only the newly closed curve is selected afterwards.
        assertEquals(Set.of(c.project.paths.get(1).id), c.selection);
    }
}
