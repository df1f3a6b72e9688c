package com.evmevik.burin.core;

import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;
import com.evmevik.burin.core.relief.PlacedModel;
import com.evmevik.burin.core.relief.Relief3DRoughingStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The floor that earlier board-clearing roughing passes leave for later router
 *  toolpaths in the cutting order. Computed on demand from the project; nothing
 *  is stored. */
public final class ClearedFloor {
    private ClearedFloor() {}

    /** Same bit means the same tool id and equal tool parameters. */
    public static boolean sameBit(Tool a, Tool b) {
        // Both the id and the full parameters must match. An edited tool that keeps its id counts
        // as a different bit.
        return a.id.equals(b.id) && a.equals(b);
    }

    /** The depth a 3D roughing set to clear around the whole board leaves cleared:
     *  its typed background depth, or, when that is not positive, the deepest of its
     *  models. Null for every other toolpath and when no depth results. */
    public static Double clearDepth(ToolpathSpec spec, Project project) {
        if (!spec.kind.equals(Relief3DRoughingStrategy.kindID)) return null;
        // Only the "board" setting of clearAround clears the whole stock; any other value, or a
        // missing one, gives no floor.
        if (!"board".equals(spec.parameters.string(Relief3DRoughingStrategy.clearAround))) return null;

        double typedDepth = spec.parameters.doubleValue(Relief3DRoughingStrategy.backgroundDepth);
        if (typedDepth > 0) return typedDepth;

        // No typed depth: fall back to the deepest model this toolpath covers.
        double base = 0.0;
        for (UUID id : spec.pathIDs) {
            PlacedModel m = project.model(id);
            // Negative model depths are clamped to 0, and ids with no model are skipped.
            if (m != null) base = Math.max(base, Math.max(0, m.depth));
        }
        return base > 0 ? base : null;
    }

    /** The project's router toolpaths (laser ones left out) in router cut order. */
    public static List<ToolpathSpec> runOrder(Project project, ToolpathRegistry registry) {
        List<ToolpathSpec> router = new ArrayList<>();
        for (ToolpathSpec s : project.toolpaths) {
            ToolpathStrategy st = registry.strategy(s.kind);
            // && binds tighter than ||. A spec is skipped when its strategy runs on the laser, or
            // when its tool is a laser, even if no strategy is registered for its kind.
            if (st != null && st.machine() == MachineKind.laser || s.tool.isLaser()) continue;
            router.add(s);
        }
        return project.routerCutOrder(router);
    }

    /** Router cut order using the shared registry. */
    public static List<ToolpathSpec> runOrder(Project project) {
        return runOrder(project, ToolpathRegistry.shared);
    }

    /** For each toolpath that runs after a floor exists and after a bit change, the
     *  deepest floor cleared before it. */
    public static Map<UUID, Double> floors(List<ToolpathSpec> order, Project project) {
        Map<UUID, Double> out = new HashMap<>();
        Double floor = null;
        boolean changed = false;
        Tool previous = null;
        for (ToolpathSpec spec : order) {
            // Once set, changed stays true. Every later pass gets the floor, even if it switches
            // back to the roughing bit.
            if (floor != null && previous != null && !sameBit(previous, spec.tool)) changed = true;
            // The floor is recorded before this spec's own depth is added, so a roughing pass
            // never sits on its own floor.
            if (floor != null && changed) out.put(spec.id, floor);
            Double d = clearDepth(spec, project);
            // The floor only deepens. A shallower later clear never raises it.
            if (d != null) floor = Math.max(floor != null ? floor : 0.0, d);
            previous = spec.tool;
        }
        return out;
    }

    /** Floors from the project's own toolpath chain. */
    public static Map<UUID, Double> floors(Project project, ToolpathRegistry registry) {
        return floors(runOrder(project, registry), project);
    }

    /** Floors from the project's own toolpath chain. */
    public static Map<UUID, Double> floors(Project project) {
        return floors(project, ToolpathRegistry.shared);
    }

    /**
     * Rebuilds the whole floor map on every call, so callers needing several specs should use
     * floors() once.
     */
    public static Double floorUnder(ToolpathSpec spec, Project project, ToolpathRegistry registry) {
        return floors(project, registry).get(spec.id);
    }

    /** The floor a pass cuts on (null on the stock itself). */
    public static Double floorUnder(ToolpathSpec spec, Project project) {
        return floorUnder(spec, project, ToolpathRegistry.shared);
    }
}
