/*
 * Runs the Vector Tools commands from a shared plugin host, loaded from the compiled plugins, on
 * squares and a zigzag stroke. Each test checks the returned result: the added paths, the ids they
 * replace or move, any message, and any VectorCommandError thrown. Small helpers sum the areas and
 * bounds of the added paths, so shapes are compared by numbers rather than point by point. Most
 * tests only inspect a result. The smoothing test also applies each result to the project through
 * apply, because Remove Smoothing is then checked and run against the project as the first command
 * left it.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.desktop.CompiledPlugins;
import com.evmevik.burin.kit.PluginHost;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandError;
import com.evmevik.burin.kit.VectorCommandResult;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

/** The Vector Tools commands, loaded as the program loads its plugins and run on real paths. */
class VectorCommandsTest {

    /**
     * Loaded once in the static block and shared by every test; the tests only look commands up in
     * it.
     */
    private static final PluginHost host = new PluginHost();
    static { host.load(CompiledPlugins.all()); }

    private static VectorCommand command(String id) {
        // Command ids are the short names behind the com.burin.vector. prefix. If the command is
        // missing, the assertion fails with the short name.
        VectorCommand c = host.vectorCommands.command("com.burin.vector." + id);
        assertNotNull(c, id);
        return c;
    }

    /**
     * Closed square walking (x, y), (x+size, y), (x+size, y+size), (x, y+size). The area checks
     * expect this corner order to give a positive signed area.
     */
    private static VectorPath square(double x, double y, double size) {
        return new VectorPath(List.of(new Vec2(x, y), new Vec2(x + size, y),
                new Vec2(x + size, y + size), new Vec2(x, y + size)), true);
    }

    /**
     * Adds signed areas, so a path wound the other way would subtract from the total. Two 10 by 10
     * squares overlapping in a 5 by 5 corner give 100 + 100 - 25 = 175 when welded.
     */
    private static double area(List<VectorPath> paths) {
        double a = 0;
        for (VectorPath p : paths) a += Geometry.signedArea(p.points());
        return a;
    }

    private static Rect2 bounds(List<VectorPath> paths) {
        // Starts from Rect2.empty and unions in each path's bounds, so an empty list gives
        // Rect2.empty.
        Rect2 b = Rect2.empty;
        for (VectorPath p : paths) b = b.union(p.bounds());
        return b;
    }

    /** Applies a result to the project the way the app does: plugin data, then replaced and added paths. */
    private static void apply(VectorCommandResult r, Project p) {
        // A null value in pluginData removes that key from the project; any other value is stored
        // under it.
        for (Map.Entry<String, byte[]> e : r.pluginData.entrySet()) {
            if (e.getValue() == null) p.pluginData.remove(e.getKey());
            else p.pluginData.put(e.getKey(), e.getValue());
        }
        // Every path whose id is a replacement key is dropped before the added paths go in, so a
        // path re-added under its own id, as smoothing does, isn't duplicated.
        p.paths.removeIf(x -> r.replacements.containsKey(x.id));
        for (VectorPath v : r.added) p.paths.add(v.copy());
    }

    @Test
    void weldSubtractAndIntersectOverlappingSquares() {
        VectorPath a = square(0, 0, 10), b = square(5, 5, 10);
        Project project = new Project();

        // The squares (0,0)-(10,10) and (5,5)-(15,15) overlap in (5,5)-(10,10), which has an area
        // of 25.
        VectorCommandResult weld = command("weld").run(List.of(a, b), project);
        assertEquals(1, weld.added.size());
        assertEquals(175, area(weld.added), 1e-6);
        assertEquals(Set.of(a.id, b.id), weld.replacements.keySet());

        // Equal areas: the first shape is the one cut from.
        VectorCommandResult subtract = command("subtract").run(List.of(a, b), project);
        // 75 = 100 - 25: a loses its overlap with b, and its outer corners keep the bounds
        // (0,0)-(10,10).
        assertEquals(75, area(subtract.added), 1e-6);
        assertEquals(new Rect2(new Vec2(0, 0), new Vec2(10, 10)), bounds(subtract.added));

        VectorCommandResult intersect = command("intersect").run(List.of(a, b), project);
        assertEquals(25, area(intersect.added), 1e-6);
        assertEquals(new Rect2(new Vec2(5, 5), new Vec2(10, 10)), bounds(intersect.added));

        // With a single path, weld throws instead of returning a result.
        assertThrows(VectorCommandError.class, () -> command("weld").run(List.of(a), project));
    }

    @Test
    void offsetOutsideWithSharpCornersReplacesTheShape() {
        VectorPath a = square(0, 0, 10);
        ParameterValues v = new ParameterValues();
        v.set("distance", 2.0);
        v.set("corners", "sharp");
        v.set("keep", false);

        VectorCommandResult r = command("offset").run(List.of(a), new Project(), v);

        assertEquals(1, r.added.size());
        // Offsetting 2 out on every side takes (0,0)-(10,10) to (-2,-2)-(12,12).
        assertEquals(new Rect2(new Vec2(-2, -2), new Vec2(12, 12)), r.added.get(0).bounds());
        // With keep set to false, the original's id maps to exactly the one new path, so the
        // offset shape replaces the square.
        assertEquals(List.of(r.added.get(0).id), r.replacements.get(a.id));
    }

    @Test
    void gridArrayCopiesIntoRowsAndColumns() {
        VectorPath a = square(0, 0, 10);
        ParameterValues v = new ParameterValues();
        v.set("columns", 3);
        v.set("rows", 2);
        v.set("gapX", 5.0);
        v.set("gapY", 5.0);

        VectorCommandResult r = command("grid-array").run(List.of(a), new Project(), v);

        // 3 columns by 2 rows is 6 cells; the original fills one of them, so 5 copies are added.
        assertEquals(5, r.added.size());
        assertNull(r.message);
        // Width is 3 * 10 + 2 * 5 = 40 and height is 2 * 10 + 1 * 5 = 25, with the original square
        // at the origin included through the union.
        assertEquals(new Rect2(new Vec2(0, 0), new Vec2(40, 25)), bounds(r.added).union(a.bounds()));
    }

    @Test
    void circularArrayPlacesCopiesRoundTheCentreBelow() {
        VectorPath a = square(0, 0, 10);
        ParameterValues v = new ParameterValues();
        v.set("count", 4);
        v.set("radius", 50.0);

        VectorCommandResult r = command("circular-array").run(List.of(a), new Project(), v);

        // Four places round the circle, one of them held by the original, leave 3 copies.
        assertEquals(3, r.added.size());
        // The square's centre (5, 5) lies one radius of 50 above the circle's centre, which puts
        // that centre at (5, -45).
        Vec2 centre = new Vec2(5, -45);
        for (VectorPath p : r.added) assertEquals(50, p.bounds().center().distance(centre), 1e-6);
        // The opposite copy sits straight below the centre; two of the copies leave the material.
        assertEquals(0, new Vec2(5, -95).distance(r.added.get(1).bounds().center()), 1e-6);
        assertEquals("Some copies are off the material.", r.message);
    }

    @Test
    void nestMovesOverlappingPartsOntoTheMaterialKeepingTheirIds() {
        VectorPath a = square(-50, -50, 100), b = square(-40, -40, 100);
        Project project = new Project();
        project.paths.addAll(List.of(a, b));

        VectorCommandResult r = command("nest").run(List.of(a, b), project, new ParameterValues());

        assertEquals("Nested 2 parts.", r.message);
        // Nest reports both ids as moved and returns the parts in added under their own ids,
        // rather than as new paths.
        assertEquals(Set.of(a.id, b.id), r.moved.keySet());
        // Each part must end inside the material rectangle inset by 10 on every side, with 1e-6
        // allowed at the edges.
        Rect2 sheet = project.job.materialRect().expanded(-10);
        List<Rect2> placed = new ArrayList<>();
        for (VectorPath p : r.added) {
            assertTrue(p.id.equals(a.id) || p.id.equals(b.id));
            assertTrue(sheet.expanded(1e-6).contains(p.bounds()), p.bounds().toString());
            placed.add(p.bounds());
        }
        // At least the 8 mm spacing between the parts.
        assertFalse(placed.get(0).expanded(7.9).intersects(placed.get(1)));
    }

    @Test
    void smoothThenRemoveSmoothingRestoresTheStrokeAsDrawn() {
        List<Vec2> zigzag = new ArrayList<>();
        // 30 points set 2 apart in x, alternating between y 0 and 1.5, make a sharp zigzag that
        // smoothing must change.
        for (int i = 0; i < 30; i++) zigzag.add(new Vec2(i * 2, (i % 2 == 0) ? 0 : 1.5));
        VectorPath stroke = new VectorPath(zigzag, false);
        Project project = new Project();
        project.paths.add(stroke);

        VectorCommandResult smoothed = command("smooth").run(List.of(stroke), project, new ParameterValues());
        assertEquals(List.of(stroke.id), smoothed.replacements.get(stroke.id));
        assertNotEquals(zigzag, smoothed.added.get(0).points());
        // Applied here because Remove Smoothing is enabled and run against the project, where the
        // smoothed path now stands in the stroke's place.
        apply(smoothed, project);

        VectorCommand unsmooth = command("unsmooth");
        List<VectorPath> selection = List.of(project.paths.get(0));
        assertTrue(unsmooth.isEnabled(selection, project));
        VectorCommandResult restored = unsmooth.run(selection, project, new ParameterValues());
        apply(restored, project);

        // Exact equality: the restored points are the drawn ones, and the path keeps the stroke's
        // id.
        assertEquals(zigzag, project.paths.get(0).points());
        assertEquals(stroke.id, project.paths.get(0).id);
        // The originals were used up: a second removal has nothing to restore.
        assertFalse(unsmooth.isEnabled(List.of(project.paths.get(0)), project));
        // The run overload without parameter values also throws once nothing is left to restore.
        assertThrows(VectorCommandError.class, () -> unsmooth.run(List.of(project.paths.get(0)), project));
    }
}
