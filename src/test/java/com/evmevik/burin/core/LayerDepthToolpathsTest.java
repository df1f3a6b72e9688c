/*
 * Tests toolpaths built from layers whose names carry a depth. Router toolpaths take each layer's
 * depth and are cut shallow first. Renaming a layer moves its toolpath to the new depth, and a
 * second run adds nothing. Layers deeper than the material are skipped unless they are allowed,
 * and locked layers are always skipped. Laser toolpaths scale their power with depth. Each layer
 * holds one square made by the square helper.
 */
package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.ToolpathRegistry;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.*;

class LayerDepthToolpathsTest {

    /**
     * The 10 mm thickness is what makes a "12mm" layer deeper than the material in the skip test.
     */
    private static Project project() {
        JobSetup job = new JobSetup();
        job.units = Units.millimeters;
        job.width = 200;
        job.height = 200;
        job.thickness = 10;
        return new Project(job);
    }

    /**
     * A closed 30 × 30 square with its left edge at x, on the given layer; it returns the path's
     * id.
     */
    private static UUID square(Project p, UUID layer, double x) {
        VectorPath v = new VectorPath(List.of(new Vec2(x, 10), new Vec2(x + 30, 10),
                new Vec2(x + 30, 40), new Vec2(x, 40)), true);
        v.layerID = layer;
        p.paths.add(v);
        return v.id;
    }

    /**
     * Finds a toolpath by id, or null when none matches.
     */
    private static ToolpathSpec spec(Project p, UUID id) {
        for (ToolpathSpec s : p.toolpaths) if (s.id.equals(id)) return s;
        return null;
    }

    @Test
    void routerToolpathsFromLayersCutEachLayerAtItsDepthShallowFirst() {
        Project p = project();
        // The depths asserted below, 6 and 2, are the numbers in these layer names.
        UUID deep = p.addLayer("Deep 6mm", null);
        UUID shallow = p.addLayer("Shallow 2mm", null);
        UUID deepPath = square(p, deep, 10);
        UUID shallowPath = square(p, shallow, 100);
        assertTrue(p.hasLayerDepths());

        // The empty second set allows no layer deeper than the material; the skip test passes a
        // layer there to let it through.
        LayerToolpathsReport r = p.routerToolpathsFromLayers(ToolpathKind.pocket, Tool.defaults.get(0),
                Set.of(deep, shallow), Set.of(), ToolpathRegistry.shared);

        assertEquals(2, r.created.size());
        assertTrue(r.notes.contains(LayerDepthToolpaths.cutOrderNote));
        // The 2 mm toolpath sorts ahead of the 6 mm one, although its layer was added second.
        List<ToolpathSpec> order = p.cutOrder();
        assertEquals(List.of(shallowPath), order.get(0).pathIDs);
        assertEquals(2.0, order.get(0).cutDepth, 1e-9);
        assertEquals(List.of(deepPath), order.get(1).pathIDs);
        assertEquals(6.0, order.get(1).cutDepth, 1e-9);

        // Renaming the layer moves its toolpath to the new depth; a re-run makes nothing new.
        p.layer(deep).name = "Deep 5mm";
        UUID deepSpec = order.get(1).id;
        // The call returns the ids of the toolpaths it changed, here only the deep layer's
        // toolpath.
        assertEquals(List.of(deepSpec), p.applyLayerDepthToToolpathsOfLayer(deep));
        assertEquals(5.0, spec(p, deepSpec).cutDepth, 1e-9);
        // Both layers already have toolpaths, so a second run creates none and the count stays at
        // two.
        LayerToolpathsReport again = p.routerToolpathsFromLayers(ToolpathKind.pocket, Tool.defaults.get(0),
                Set.of(deep, shallow), Set.of(), ToolpathRegistry.shared);
        assertTrue(again.created.isEmpty());
        assertEquals(2, p.toolpaths.size());

        // The toolpaths made this way generate.
        ToolpathResult result = ToolpathGenerator.generate(spec(p, deepSpec), p);
        assertFalse(result.moves.isEmpty());
        // Starting at 0 means only moves below the surface lower the minimum, so the deepest z
        // equals the renamed depth of -5.
        double lowest = 0;
        for (Move m : result.moves) lowest = Math.min(lowest, m.to().z());
        assertEquals(-5.0, lowest, 1e-6);
    }

    @Test
    void layersDeeperThanTheMaterialAreSkippedUnlessAllowedAndLockedLayersAreLeftAlone() {
        Project p = project();
        UUID tooDeep = p.addLayer("Through 12mm", null);
        UUID locked = p.addLayer("Locked 3mm", null);
        square(p, tooDeep, 10);
        square(p, locked, 100);
        p.layer(locked).locked = true;

        LayerToolpathsReport r = p.routerToolpathsFromLayers(ToolpathKind.profile, Tool.defaults.get(0),
                Set.of(tooDeep, locked), Set.of(), ToolpathRegistry.shared);
        assertTrue(r.created.isEmpty());
        // One note for each skipped layer: one too deep, one locked.
        assertEquals(2, r.notes.size());

        // Naming tooDeep in the allowed set lets its 12 mm depth through, past the 10 mm stock.
        r = p.routerToolpathsFromLayers(ToolpathKind.profile, Tool.defaults.get(0),
                Set.of(tooDeep), Set.of(tooDeep), ToolpathRegistry.shared);
        assertEquals(1, r.created.size());
        ToolpathSpec s = p.toolpaths.get(0);
        assertEquals(12.0, s.cutDepth, 1e-9);
        assertEquals(ProfileSide.on, s.side);
        // It cuts through, so the tabs stay on.
        assertTrue(s.tabs.enabled);
    }

    @Test
    void laserToolpathsFromLayerDepthsScalePowerWithDepth() {
        Project p = project();
        UUID deep = p.addLayer("Deep 6mm", null);
        UUID shallow = p.addLayer("Shallow 2mm", null);
        square(p, deep, 10);
        square(p, shallow, 100);
        Tool laser = Tool.laserDefaults.get(0).copy();

        LayerToolpathsReport r = p.toolpathsFromLayers(laser,
                new LaserDepthOptions(LaserDepthOptions.Mode.darker), ToolpathRegistry.shared);

        assertEquals(2, r.created.size());
        // In darker mode the deepest layer gets the tool's full power and the 2 mm layer gets 2 /
        // 6 of it, a third.
        assertEquals(laser.laserPower, p.layer(deep).laser.power, 1e-9);
        assertEquals(laser.laserPower / 3, p.layer(shallow).laser.power, 1e-9);
        // Shallow cuts first.
        assertEquals(shallow, p.cutOrder().get(0).layerID);
    }
}
