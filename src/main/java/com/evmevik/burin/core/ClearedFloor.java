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

/**
 * The depth to which earlier router toolpaths have already cleared the material, as seen
 * by later toolpaths that run after a bit change. All members are stateless static methods.
 */
public final class ClearedFloor {

    private ClearedFloor() {}

    /** Two tools count as the same bit only when both their ids and all their values match. */
    public static boolean sameBit(Tool a, Tool b) {
        // Matching values with a different id still count as a different bit.
        return a.id.equals(b.id) && a.equals(b);
    }

    /**
     * The depth a 3D roughing toolpath that clears around the whole board clears the
     * background to: its typed background depth if positive, else the deepest base of its
     * models; {@code null} if there is none.
     */
    public static Double clearDepth(ToolpathSpec spec, Project project) {
        if (!spec.kind.equals(Relief3DRoughingStrategy.kindID)) return null;
        // Only the "board" clear-around mode clears the background.
        if (!"board".equals(spec.parameters.string(Relief3DRoughingStrategy.clearAround))) return null;
        double typed = spec.parameters.doubleValue(Relief3DRoughingStrategy.backgroundDepth);
        if (typed > 0) return typed;
        double base = 0;
        for (UUID id : spec.pathIDs) {
            PlacedModel model = project.model(id);
            if (model != null) base = Math.max(base, model.baseDepth());
        }
        // No model base deeper than 0 means no clear depth.
        return base > 0 ? base : null;
    }

    /** The router toolpaths (laser ones skipped) in the project's router cut order. */
    public static List<ToolpathSpec> runOrder(Project project, ToolpathRegistry registry) {
        List<ToolpathSpec> router = new ArrayList<>();
        for (ToolpathSpec spec : project.toolpaths) {
            ToolpathStrategy strategy = registry.strategy(spec.kind);
            // Skips a spec when either its strategy or its tool is a laser.
            if ((strategy != null && strategy.machine() == MachineKind.laser) || spec.tool.isLaser()) {
                continue;
            }
            router.add(spec);
        }
        return project.routerCutOrder(router);
    }

    public static List<ToolpathSpec> runOrder(Project project) {
        return runOrder(project, ToolpathRegistry.shared);
    }

    /**
     * The cleared floor under each spec in {@code order}: the deepest {@link #clearDepth} of
     * any earlier spec, given only to specs that run after a bit change that follows such a
     * clearing pass.
     */
    public static Map<UUID, Double> floors(List<ToolpathSpec> order, Project project) {
        Map<UUID, Double> out = new HashMap<>();
        Double floor = null;
        boolean changed = false;
        Tool previous = null;
        for (ToolpathSpec spec : order) {
            // A bit change counts only after some clearing pass has set a floor; once set, it
            // stays set.
            if (floor != null && previous != null && !sameBit(previous, spec.tool)) changed = true;
            // The floor is recorded before this spec's own depth is added, so a spec never sees
            // its own clearing.
            if (floor != null && changed) out.put(spec.id, floor);
            Double depth = clearDepth(spec, project);
            // The floor only ever deepens.
            if (depth != null) floor = Math.max(floor != null ? floor : 0, depth);
            previous = spec.tool;
        }
        return out;
    }

    public static Map<UUID, Double> floors(Project project, ToolpathRegistry registry) {
        return floors(runOrder(project, registry), project);
    }

    public static Map<UUID, Double> floors(Project project) {
        return floors(project, ToolpathRegistry.shared);
    }

    /**
     * The cleared floor under a single spec, or {@code null}. Computes the full map from
     * {@link #floors}; callers that already hold that map should read from it directly.
     */
    public static Double floorUnder(ToolpathSpec spec, Project project, ToolpathRegistry registry) {
        // Rebuilds the whole map on every call.
        return floors(project, registry).get(spec.id);
    }

    public static Double floorUnder(ToolpathSpec spec, Project project) {
        return floorUnder(spec, project, ToolpathRegistry.shared);
    }
}
