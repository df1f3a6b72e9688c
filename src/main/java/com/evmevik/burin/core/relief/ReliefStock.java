package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Stock coupling between model relief and the cuts made ahead of it. */
public final class ReliefStock {
    /** A material-relative depth ceiling over the XY area that was cut before a cleanup stage. */
    public static final class Ceiling {
        static final double tolerance = 0.05;

        final ReliefSurface surface;
        final double modelOffset;
        final Double floor;      // roughed floor depth for board-clearing roughing, null otherwise
        final Rect2 board;
        final List<List<Vec2>> boundary;
        final List<Rect2> boxes = new ArrayList<>();
        final double reach;
        final double rise;
        final double spacing;
        Ceiling(ReliefSurface surface, Tool tool, double stepover, double sample, double modelOffset,
                Double floor, Rect2 board, List<List<Vec2>> boundary) {
            this.surface = surface;
            this.modelOffset = modelOffset;
            this.floor = floor;
            this.board = board;
            this.boundary = boundary;
            for (var contour : boundary) boxes.add(Geometry.bounds(contour));
            // Clearance past the tool edge: half a stepover plus one sample, so neighbouring
            // passes and sample gaps are covered.
            reach = tool.radius() + stepover / 2 + sample;
            // Height of the tool profile at half a stepover, clamped to the radius; the cusp left
            // between passes sits that far above the tool tip.
            var profileRise = tool.profileHeight(Math.min(stepover / 2, tool.radius()));
            // When the profile gives no height, the full radius is used as a conservative rise.
            rise = profileRise != null ? profileRise : tool.radius();
            double detailCell = surface.detailCellSize == null ? Double.POSITIVE_INFINITY : surface.detailCellSize;
            // Sample the ceiling no more coarsely than the surface over which it is taken.
            spacing = Math.max(0.05, Math.min(Math.min(0.25, surface.cellSize), detailCell));
        }

        /** The lowest safe centre depth, or null where a pass here would touch the model or leave the stock. */
        public Double ceiling(Vec2 position, double radius) {
            // Every sample within tool radius plus reach of the centre must be over cut stock, or
            // the whole position is rejected.
            double quantum = radius + reach;   // sample over the whole tool, not just its centre
            // Grid half-width in samples; for example a quantum of 1.0 at spacing 0.25 gives steps
            // 4, a 9 by 9 grid clipped to the disc.
            int steps = (int) Math.ceil(quantum / spacing);
            double top = Double.NEGATIVE_INFINITY;
            for (int j = -steps; j <= steps; j++) for (int i = -steps; i <= steps; i++) {
                var at = new Vec2(i * spacing, j * spacing);
                // The small epsilon keeps samples lying exactly on the circle despite rounding.
                if (at.lengthSquared() > quantum * quantum + 1e-9) continue;
                var point = position.plus(at);
                // Any sample outside the earlier pass's boundary rejects the position at once,
                // even if other samples are fine.
                if (!inside(point, boundary, boxes)) return null;   // would cut into a part it does not clear
                var depth = surface.z(point);
                if (depth != null) top = Math.max(top, depth + modelOffset);
                else if (floor != null && board.contains(point)) top = Math.max(top, floor); // flat roughed floor
                else return null;   // would cut beyond the stock
            }
            // The highest model depth under the tool plus the cusp rise and tolerance; clamped to
            // zero so the ceiling never lies above the stock top.
            return top == Double.NEGATIVE_INFINITY ? null : Math.min(0, top + rise + tolerance);  // never above zero
        }
    }

    private ReliefStock() {}

    /** Router cut order of the project's output toolpaths, with {@code spec} included. */
    static List<ToolpathSpec> runOrder(ToolpathSpec spec, Project project, ToolpathRegistry registry) {
        var router = new ArrayList<ToolpathSpec>();
        boolean hasSelected = false;
        for (var toolpath : project.toolpaths) {
            // The pass being asked about is kept even when it is not an output; laser tools are
            // always dropped.
            if ((!toolpath.id.equals(spec.id) && !project.isToolpathOutput(toolpath)) || toolpath.tool.isLaser())
                continue;
            var strategy = registry.strategy(toolpath.kind);
            // Strategies that run on the laser are dropped even when the tool itself is not a
            // laser.
            if (strategy != null && strategy.machine() == MachineKind.laser) continue;
            router.add(toolpath);
            if (toolpath.id.equals(spec.id)) hasSelected = true;
        }
        // Ensures spec appears in the order even when it is not yet among the project's toolpaths.
        if (!hasSelected) router.add(spec);
        return project.routerCutOrder(router);
    }

    /** Whether {@code earlier} precedes {@code spec} in the project's ordered machining stream. */
    public static boolean cutsBefore(ToolpathSpec earlier, ToolpathSpec spec, Project project,
            ToolpathRegistry registry) {
        // A pass never cuts before itself, and non-output passes never count as earlier.
        if (earlier.id.equals(spec.id) || !project.isToolpathOutput(earlier)) return false;
        var order = runOrder(spec, project, registry);
        int earlierAt = -1, specAt = -1;
        for (int i = 0; i < order.size(); i++) {
            // Only the first occurrence of each id is taken, so duplicates cannot move a pass
            // later.
            if (earlierAt < 0 && order.get(i).id.equals(earlier.id)) earlierAt = i;
            if (specAt < 0 && order.get(i).id.equals(spec.id)) specAt = i;
        }
        return earlierAt >= 0 && specAt >= 0 && earlierAt < specAt;
    }

    public static boolean cutsBefore(ToolpathSpec earlier, ToolpathSpec spec, Project project) {
        return cutsBefore(earlier, spec, project, ToolpathRegistry.shared);
    }

    /** The first roughing pass whose path selection matches {@code spec}'s exactly. */
    public static ToolpathSpec sameModelRoughing(ToolpathSpec spec, Project project) {
        var modelIDs = new HashSet<>(spec.pathIDs);
        for (var toolpath : project.toolpaths) {
            // Selections are compared as sets, so order and duplicates in pathIDs do not matter;
            // the earlier pass must select exactly the same paths.
            if (toolpath.kind.equals(Relief3DRoughingStrategy.kindID) && new HashSet<>(toolpath.pathIDs).equals(modelIDs))
                return toolpath;
        }
        return null;
    }

    /** The exact same model's roughing pass if it is actually before {@code spec} in this run. */
    public static ToolpathSpec roughingBefore(ToolpathSpec spec, Project project, ToolpathRegistry registry) {
        var modelIDs = new HashSet<>(spec.pathIDs);
        for (var toolpath : project.toolpaths) {
            // Same exact-set match as sameModelRoughing, but also requires the roughing to run
            // before spec.
            if (toolpath.kind.equals(Relief3DRoughingStrategy.kindID) && new HashSet<>(toolpath.pathIDs).equals(modelIDs)
                    && cutsBefore(toolpath, spec, project, registry))
                return toolpath;
        }
        return null;
    }

    public static ToolpathSpec roughingBefore(ToolpathSpec spec, Project project) {
        return roughingBefore(spec, project, ToolpathRegistry.shared);
    }

    /** The first finishing pass before {@code spec} that covers all of its selected models. */
    public static ToolpathSpec finishingBefore(ToolpathSpec spec, Project project, ToolpathRegistry registry) {
        var modelIDs = new HashSet<>(spec.pathIDs);
        var modelFrames = new HashSet<UUID>();
        for (var model : project.models) modelFrames.add(model.frameID);
        // Only the model frames of the selection have to be covered by the earlier pass.
        modelIDs.retainAll(modelFrames);
        for (var toolpath : project.toolpaths) {
            if (toolpath.kind.equals(Relief3DFinishingStrategy.kindID)
                    && new HashSet<>(toolpath.pathIDs).containsAll(modelIDs)
                    && cutsBefore(toolpath, spec, project, registry)) return toolpath;
        }
        return null;
    }

    public static ToolpathSpec finishingBefore(ToolpathSpec spec, Project project) {
        return finishingBefore(spec, project, ToolpathRegistry.shared);
    }

    /** Closed contours of the pass's selected paths, excluding model frames, their groups and detail members. */
    static List<List<Vec2>> boundary(ToolpathSpec spec, Project project) {
        var selected = new HashSet<UUID>();
        // Starts with selected paths that are models; groups and detail members are added to this
        // exclusion set below.
        for (var id : spec.pathIDs) if (project.model(id) != null) selected.add(id);
        // Exclude every member of a selected model's group too.
        var groups = new HashSet<UUID>();
        for (var path : project.paths) if (selected.contains(path.id) && path.groupID != null) groups.add(path.groupID);
        if (!groups.isEmpty()) for (var path : project.paths)
            if (path.groupID != null && groups.contains(path.groupID)) selected.add(path.id);
        selected.addAll(project.detailMemberIDs());
        var contours = new ArrayList<List<Vec2>>();
        for (var path : project.paths(spec.pathIDs)) {
            var cleaned = path.cleaned();
            // A model/detail outline is the part perimeter, not a boundary of the cut area.
            if (cleaned.closed() && cleaned.points().size() >= 3 && !selected.contains(cleaned.id))
                contours.add(cleaned.points());
        }
        return contours;
    }

    /** Even-odd polygon containment against a cached outer box per contour. */
    static boolean inside(Vec2 point, List<List<Vec2>> boundary, List<Rect2> boxes) {
        // With no contours the whole plane counts as cut, so only the surface and stock limits
        // apply.
        if (boundary.isEmpty()) return true;   // no boundary: every point is inside
        int crossings = 0;
        for (int i = 0; i < boundary.size(); i++)
            if (boxes.get(i).contains(point) && Geometry.contains(boundary.get(i), point)) crossings++;
        return crossings % 2 == 1;
    }

    /** Ceiling left by the roughing pass that cuts before {@code spec}, or null if there is none. */
    static Ceiling roughingCeiling(ToolpathSpec spec, ReliefSurface surface, Project project) {
        var rough = roughingBefore(spec, project);
        if (rough == null) return null;
        var tool = rough.tool;
        // The roughing allowance becomes the model offset, so the ceiling stays above the material
        // roughing left on the model.
        double allow = rough.parameters.doubleValue(Relief3DRoughingStrategy.allowance);
        // Only board-clearing roughing leaves a flat floor around the model.
        var floor = "board".equals(
                rough.parameters.string(Relief3DRoughingStrategy.clearAround))
                ? roughingFloor(rough, surface) : null;
        // Use the roughing pass's own stepover and sample spacing.
        return new Ceiling(surface, tool, Math.max(0.05, tool.diameter * tool.stepover),
                Math.max(0.1, Math.min(surface.cellSize, tool.radius() / 3)), allow, floor, project.job.materialRect(),
                boundary(rough, project));
    }

    /** Depth the roughing pass clears to: the typed background depth, or the model depth when none is set. */
    static double roughingFloor(ToolpathSpec rough, ReliefSurface surface) {
        double typed = rough.parameters.doubleValue(Relief3DRoughingStrategy.backgroundDepth);
        // Returned negative because depths are below the stock top at zero; a typed value of zero
        // or less falls back to the model depth.
        return -(typed > 0 ? typed : surface.modelDepth());
    }

    /** Ceiling left by the finishing pass that cuts before {@code spec}, or null if there is none. */
    static Ceiling finishingCeiling(ToolpathSpec spec, ReliefSurface surface, Project project) {
        var finish = finishingBefore(spec, project);
        if (finish == null) return null;
        var tool = finish.tool;
        double detailCell = surface.detailCellSize == null ? Double.POSITIVE_INFINITY : surface.detailCellSize;
        // Step by the finer of the model and detail cell sizes.
        var steps = Relief3DFinishingStrategy.steps(tool, Math.min(surface.cellSize, detailCell));
        // Finishing leaves no allowance and no flat floor, so the offset is zero and the floor
        // null.
        return new Ceiling(surface, tool, steps.stepover(), steps.sample(), 0, null,
            project.job.materialRect(), boundary(finish, project));
    }
}
