/*
 * Loads the compiled plugins into a PluginHost and exercises three sample extensions through the
 * host's registries: a helical-bore toolpath strategy, a star design tool and a border vector
 * command. Each test builds a fresh host, looks the extension up by its id, runs it on a small
 * project and checks the geometry it produces.
 */
package com.evmevik.burin.kit.sample;

import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Move;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathResult;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.kit.DesignTool;
import com.evmevik.burin.kit.FakeCanvas;
import com.evmevik.burin.desktop.CompiledPlugins;
import com.evmevik.burin.kit.PluginHost;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandError;
import com.evmevik.burin.kit.VectorCommandResult;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class SamplePluginTest {

    /**
     * A new host per test, so registries are not shared between tests.
     */
    private static PluginHost loaded() {
        PluginHost host = new PluginHost();
        host.load(CompiledPlugins.all());
        return host;
    }

    @Test
    void helicalBoreSpiralsDownToTheHoleWall() {
        PluginHost host = loaded();
        // A closed circle of radius 10 centred on (50, 50).
        VectorPath hole = new VectorPath(Geometry.circlePoints(new Vec2(50, 50), 10), true);
        Project project = new Project();
        project.paths.add(hole);
        // A diameter of 6 gives a 3 mm radius, so the bit centre should track a circle of radius
        // 10 − 3 = 7.
        Tool bit = new Tool("6 mm end mill", ToolType.endMill, 6, 2, 1000, 300);
        ToolpathSpec spec = new ToolpathSpec("Bore", HelicalBoreStrategy.kindID, bit, List.of(hole.id), 6);

        ToolpathResult r = ToolpathGenerator.generate(spec, project, host.toolpaths);

        assertTrue(r.warnings.isEmpty(), r.warnings.toString());
        // Starts at 0 so that Math.min tracks the lowest feed z; non-feed moves are skipped.
        double deepest = 0;
        for (Move m : r.moves) {
            if (m.kind() != MoveKind.feed) continue;
            deepest = Math.min(deepest, m.to().z());
            // Every cutting move runs on the circle the bit's centre follows: hole radius minus bit radius.
            assertEquals(7, m.to().xy().distance(new Vec2(50, 50)), 0.05);
        }
        // The spiral must reach the spec's depth of 6 exactly, as z = −6.
        assertEquals(-6, deepest, 1e-9);
    }

    @Test
    void starToolDragAddsAClosedStar() {
        PluginHost host = loaded();
        DesignTool tool = host.designTools.tool(StarTool.toolID);
        FakeCanvas canvas = new FakeCanvas(new Project());

        // The drag from (0, 0) to (0, 20) sets the centre and the first tip; the checks below
        // expect 10 points alternating between radius 20 and radius 10, a five-pointed star that
        // starts at the dragged point.
        tool.mouseDown(FakeCanvas.at(0, 0), canvas);
        tool.mouseDragged(FakeCanvas.at(0, 20), canvas);
        tool.mouseUp(FakeCanvas.at(0, 20), canvas);

        assertEquals(1, canvas.project.paths.size());
        VectorPath star = canvas.project.paths.get(0);
        assertTrue(star.closed());
        assertEquals(10, star.points().size());
        assertEquals(0, new Vec2(0, 20).distance(star.points().get(0)), 1e-9);
        assertEquals(10, star.points().get(1).length(), 1e-9);
        // The new star becomes the only selected path.
        assertEquals(canvas.selection, java.util.Set.of(star.id));
    }

    @Test
    void borderCommandAddsARectangleAroundTheSelection() {
        PluginHost host = loaded();
        VectorCommand border = host.vectorCommands.command("com.burin.sample.border");
        // A 50 × 20 box with its corner at the origin.
        VectorPath box = new VectorPath(List.of(new Vec2(0, 0), new Vec2(50, 0), new Vec2(50, 20), new Vec2(0, 20)), true);

        VectorCommandResult r = border.run(List.of(box), new Project());

        assertEquals(1, r.added.size());
        assertTrue(r.replacements.isEmpty());
        // The border sits 10 outside the box on every side, from (−10, −10) to (60, 30).
        assertEquals(new Rect2(new Vec2(-10, -10), new Vec2(60, 30)), r.added.get(0).bounds());
        // An empty selection is rejected with VectorCommandError rather than returning an empty
        // result.
        assertThrows(VectorCommandError.class, () -> border.run(List.of(), new Project()));
    }
}
