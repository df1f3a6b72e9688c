package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.CutDirection;
import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * Clears the bulk of a V-carve, inlay or pocket with a larger flat-end bit. It is a second
 * operation, not a knob on its parent: its own bit, its own feeds and passes, parented to the
 * toolpath it clears for, and ordered ahead of it.
 *
 * <p>The clearing contour follows the V-carve's rule — {@code depth × vTan + radius + 0.1}.
 *
 * <p>A *companion*: it finds its parent by id, and it is removed when its parent is.
 */
public final class AreaClearanceStrategy implements ToolpathStrategy {

    public static final ToolpathKind kindID = new ToolpathKind("area-clearance");

    public ToolpathKind kind() { return kindID; }
    public String label() { return "Clearance"; }
    public String symbol() { return "square.dashed.inset.filled"; }
    public String summary() {
        return "Clears the bulk of a V-carve, inlay or pocket with a larger flat bit.";
    }
    public ToolType preferredToolType() { return ToolType.endMill; }
    public SpecFeatures features() { return SpecFeatures.of(); }
    public boolean isCompanion() { return true; }

    /** No depth of its own: it clears to the parent's floor. */
    public double defaultCutDepth(JobSetup job) { return 0; }

    /** Saves into the file named by its board parameter, or null when none is set. */
    public String exportFile(ToolpathSpec spec) {
        // An empty board parameter is treated the same as an unset one.
        String board = spec.parameters.string(boardKey, "");
        return board.isEmpty() ? null : board;
    }

    // MARK: Parent link

    /** Parameter key holding the parent's id. */
    public static final String parentKey = "clearFor";

    /// Parameter key caching the parent's export file.
    public static final String boardKey = "board";

    /** The id of the toolpath this spec clears for, or null if it isn't a clearance. */
    public static UUID parentID(ToolpathSpec spec) {
        if (!spec.kind.equals(kindID)) return null;
        return parseUUID(spec.parameters.string(parentKey, ""));
    }

    private static final java.util.regex.Pattern uuidPattern = java.util.regex.Pattern.compile(
        "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");

    /** Margin added past the bit's radius. */
    static final double allowance = 0.1;

    private static UUID parseUUID(String s) {
        // Text that is not a full 8-4-4-4-12 hex UUID yields null instead of letting
        // UUID.fromString throw, so an empty or malformed parameter reads as "no parent".
        if (s == null || !uuidPattern.matcher(s).matches()) return null;
        return UUID.fromString(s);
    }

    /** The parent toolpath, or null when this isn't a clearance or its parent was deleted. */
    public static ToolpathSpec parent(ToolpathSpec spec, Project project) {
        UUID id = parentID(spec);
        if (id == null) return null;
        for (ToolpathSpec t : project.toolpaths) {
            if (t.id.equals(id)) return t;
        }
        return null;
    }

    /** The first clearance pointing at {@code parentID}, or null. */
    public static ToolpathSpec companion(UUID parentID, Project project) {
        for (ToolpathSpec t : project.toolpaths) {
            // The parent id is the receiver, so a spec whose parentID is null never matches. The
            // first match wins if several clearances point at the same parent.
            if (parentID.equals(parentID(t))) return t;
        }
        return null;
    }

    /** Convenience: a parent's clearance bit radius (0 if it has no companion). */
    public static double clearanceRadius(UUID specID, Project project) {
        ToolpathSpec c = companion(specID, project);
        return c != null ? c.tool.radius() : 0;
    }

    /**
     * Companions referenced from a spec, in either direction: a clearance's single parent, or every
     * clearance pointing at this spec.
     */
    public static List<UUID> links(ToolpathSpec spec, Project project) {
        List<UUID> out = new ArrayList<>();
        UUID p = parentID(spec);
        // A clearance reports only its parent and never scans for clearances of itself.
        if (p != null) {
            out.add(p);
            return out;
        }
        for (ToolpathSpec t : project.toolpaths) {
            if (spec.id.equals(parentID(t))) out.add(t.id);
        }
        return out;
    }

    // MARK: Creating & maintaining the companion

    /** A new clearance for {@code parent}, cutting with {@code tool}. */
    public static ToolpathSpec make(ToolpathSpec parent, Tool tool, String board) {
        ToolpathSpec s = new ToolpathSpec(parent.name + " clearance", kindID, tool, parent.pathIDs, 0);
        // The parent id is stored in upper case. parseUUID accepts either case, and UUID.equals
        // compares values, so lookups work both ways.
        s.parameters.set(parentKey, parent.id.toString().toUpperCase(java.util.Locale.ROOT));
        s.parameters.set(boardKey, board != null ? board : "");
        s.direction = parent.direction;
        return s;
    }
    public static ToolpathSpec make(ToolpathSpec parent, Tool tool) { return make(parent, tool, null); }

    /**
     * Re-derive every clearance in the project from its parent, in place.
     *
     * <p>Each clearance takes its parent's paths and the file {@code exportFile} gives for the
     * parent. A clearance whose parent is missing or of an unsupported kind is removed. A clearance
     * found after its parent is moved to the parent's position, just ahead of it.
     */
    public static void sync(Project project, Function<ToolpathSpec, String> exportFile) {
        List<ToolpathSpec> clearances = new ArrayList<>();
        for (ToolpathSpec t : project.toolpaths) {
            if (t.kind.equals(kindID)) clearances.add(t);
        }
        // The loop walks a snapshot, so removing from or reordering project.toolpaths here does
        // not disturb the iteration.
        for (ToolpathSpec c : clearances) {
            ToolpathSpec parent = parent(c, project);
            if (parent != null && supportedKinds.contains(parent.kind)) {
                // The index is looked up again for each clearance because earlier removals and
                // moves shift positions. If the clearance is no longer in the list, it is skipped.
                int i = indexOf(project, c.id);
                if (i < 0) continue;
                // The stored entry is copied and replaced rather than changed in place, so other
                // holders of the old spec do not see the change.
                ToolpathSpec updated = project.toolpaths.get(i).copy();
                updated.pathIDs = new ArrayList<>(parent.pathIDs);
                String file = exportFile.apply(parent);
                updated.parameters.set(boardKey, file != null ? file : "");
                project.toolpaths.set(i, updated);
                int pi = indexOf(project, parent.id);
                // The clearance moves only when it sits after its parent. Removing it at i first
                // leaves pi unchanged because pi < i, so inserting at pi puts it just ahead of the
                // parent.
                if (pi >= 0 && pi < i) {
                    project.toolpaths.remove(i);
                    project.toolpaths.add(pi, updated);
                }
            } else {
                // No usable parent — the clearance goes.
                project.toolpaths.removeIf(t -> t.id.equals(c.id));
            }
        }
    }

    private static int indexOf(Project project, UUID id) {
        for (int k = 0; k < project.toolpaths.size(); k++) {
            if (project.toolpaths.get(k).id.equals(id)) return k;
        }
        return -1;
    }

    // MARK: Engine

    /// The parent kinds a clearance can clear for.
    public static final Set<ToolpathKind> supportedKinds = Set.of(
        ToolpathKind.vcarve, ToolpathKind.pocket, VCarveInlayStrategy.kindID);

    /**
     * The parent as a pocket — a copy with the clearance's bit and the given id, with corner
     * relief switched off when the parent has it set.
     */
    static ToolpathSpec pocket(ToolpathSpec parent, Tool tool, UUID id) {
        ToolpathSpec big = parent.copy();
        big.id = id;
        big.tool = tool.copy();
        // Corner relief is turned off only when the parent already has that key, so the copy never
        // gains a parameter the parent lacked.
        if (big.parameters.get(CornerRelief.style.key()) != null) {
            big.parameters.set(CornerRelief.style.key(), "off");
        }
        return big;
    }

    /** Whether the clearance's passes follow the parent's pass count: only for a pocket parent. */
    public static boolean followsPassCount(ToolpathSpec parent) {
        return parent.kind.equals(ToolpathKind.pocket);
    }

    /** The depth of the first pass: a pocket's own {@code startDepth}, 0 for the other parents. */
    public static double passStart(ToolpathSpec parent) {
        return parent.kind.equals(ToolpathKind.pocket) ? parent.startDepth : 0;
    }

    /**
     * The clearance's pass depths. A pocket parent uses its own step-down from
     * {@code startDepth} to {@code cutDepth} with the clearance bit; a V-carve or inlay parent is
     * cleared in step-downs from the surface to its floor ({@link #floorPassDepths}). Other kinds
     * have no passes.
     */
    public static List<Double> passDepths(ToolpathSpec parent, Tool tool) {
        if (parent.kind.equals(ToolpathKind.pocket)) {
            // The parent's own id is used here because only the pass depths are read, not a
            // toolpath to emit.
            ToolpathSpec big = pocket(parent, tool, parent.id);
            return ToolpathGenerator.passDepths(big.startDepth, big.cutDepth, big.tool.stepdown,
                ToolpathGenerator.passCount(big));
        }
        if (parent.kind.equals(ToolpathKind.vcarve)) {
            return floorPassDepths(VCarveStrategy.flatDepth(parent), tool);
        }
        if (parent.kind.equals(VCarveInlayStrategy.kindID)) {
            // A plug's floor lies below its start depth; otherwise the floor is the inlay depth.
            double p = inlayDepth(parent);
            boolean plug = VCarveInlayStrategy.part(parent) == VCarveInlayStrategy.Part.plug;
            // A plug's floor is its start depth plus the capped inlay depth. Any other part's
            // floor is the capped depth alone.
            return floorPassDepths(plug ? VCarveInlayStrategy.startDepth(parent) + p : p, tool);
        }
        return List.of();
    }

    /** The parent's depth as cut — its depth capped at what its own bit can engrave. */
    static double inlayDepth(ToolpathSpec parent) {
        // Depth is capped at radius / vTan, the depth where the V-bit reaches full width. For
        // example, radius 3 and vTan 0.5 cap it at 6.
        return Math.min(parent.parameters.doubleValue(VCarveInlayStrategy.depth),
            parent.tool.radius() / parent.tool.vTan());
    }

    /** Step-down passes from the surface down to {@code floorDepth} — the engine's own formula. */
    static List<Double> floorPassDepths(double floorDepth, Tool tool) {
        return ToolpathGenerator.passDepths(0, floorDepth, tool.stepdown);
    }

    public void generate(ToolpathInput input, MoveBuilder b, List<String> warnings) {
        ToolpathSpec spec = input.spec();
        ToolpathSpec parent = parent(spec, input.project());
        if (parent == null) {
            throw ToolpathError.invalid("The toolpath this clearance was for has been deleted.");
        }
        Tool tool = spec.tool;
        // Only end mills and radiused end mills are accepted; any other tool type is rejected.
        if (tool.type != ToolType.endMill && tool.type != ToolType.radiusedEndMill) {
            throw ToolpathError.invalid("Clearing needs a flat end mill; \u201c" + tool.name
                + "\u201d is a " + tool.type.label() + ".");
        }
        if (input.closed().isEmpty()) throw ToolpathError.needsClosedVectors();
        // The cut direction always comes from the parent, whatever the clearance's own direction
        // field holds.
        boolean conventional = parent.direction == CutDirection.conventional;

        if (parent.kind.equals(ToolpathKind.pocket)) {
            // The 1e-6 tolerance makes an equal-sized bit count as "no bigger". This only adds a
            // warning; generation still continues.
            if (tool.diameter <= parent.tool.diameter + 1e-6) {
                warnings.add("“" + tool.name + "” is no bigger than the pocket's own bit, "
                    + "so clearing with it saves no time.");
            }
            ToolpathSpec big = pocket(parent, tool, spec.id);
            addDepthWarning(parent.cutDepth, input, warnings);
            // The parent pocket is re-run with the clearance bit.
            new PocketStrategy().generate(new ToolpathInput(
                big, input.project(), input.closed(), List.of(), input.fieldResolution()), b, warnings);
        } else if (parent.kind.equals(ToolpathKind.vcarve)) {
            double floor = VCarveStrategy.flatDepth(parent);
            addDepthWarning(floor, input, warnings);
            clearVCarveFloor(input.closed(), 0, floor, parent.tool.vTan(), tool,
                input.fieldResolution(), conventional, b, warnings);
        } else if (parent.kind.equals(VCarveInlayStrategy.kindID)) {
            if (parent.tool.type != ToolType.vBit) {
                throw ToolpathError.invalid("The inlay needs a V-bit.");
            }
            double p = inlayDepth(parent);
            List<List<Vec2>> closed = VCarveInlayStrategy.designLoops(parent, input.closed());
            // A plug is cleared on its plug loops between its start depth and start plus depth. No
            // depth warning is added for this branch, unlike the others.
            if (VCarveInlayStrategy.part(parent) == VCarveInlayStrategy.Part.plug) {
                double s = VCarveInlayStrategy.startDepth(parent);
                clearVCarveFloor(VCarveInlayStrategy.plugLoops(parent, closed), s, s + p,
                    parent.tool.vTan(), tool, input.fieldResolution(), conventional, b, warnings);
            } else {
                addDepthWarning(p, input, warnings);
                clearVCarveFloor(closed, 0, p, parent.tool.vTan(), tool,
                    input.fieldResolution(), conventional, b, warnings);
            }
        } else {
            throw ToolpathError.invalid("A clearance bit can't be used with this kind of toolpath.");
        }
    }

    /** Adds the job's warning for cutting to {@code depth}, if there is one. */
    private static void addDepthWarning(double depth, ToolpathInput input, List<String> warnings) {
        String w = ToolpathGenerator.depthWarning(depth, input.job());
        if (w != null) warnings.add(w);
    }

    /**
     * Clear the floor of a V-shaped cut.
     * At each pass depth {@code z} the clearing contour lies at
     * {@code max(0, z − wallStart) × tanHalf + toolRadius + 0.1} inside the loops; levels the
     * shapes are too narrow for are skipped, and a warning is added if none could be cleared.
     */
    static void clearVCarveFloor(List<List<Vec2>> loops, double wallStart,
                                  double floorDepth, double tanHalf, Tool tool,
                                  double resolution, boolean conventional,
                                  MoveBuilder b, List<String> warnings) {
        GenerationContext ctx = GenerationContext.current();
        // The field is shared through the context cache for the same loops and resolution, within
        // the budget's maximum cell count. It is built only when the cache has none.
        var field = ctx.fieldCache.field(loops, 1.0, resolution, ctx.budget.maxFieldCells(),
            () -> new DistanceField(loops, 1.0, resolution));
        ctx.checkCancelled();
        var contours = new DistanceField.ContourCache(field);
        double dMax = field.maxValue;
        // Stepover is clamped to 5–95% of the diameter, and the step is never under 0.05. For
        // example, a 6 mm bit at 40% steps 2.4, and at 0% it steps 6 × 0.05 = 0.3.
        double step = Math.max(0.05, tool.diameter * Math.min(Math.max(tool.stepover, 0.05), 0.95));
        boolean cleared = false;
        // Passes run from the surface (0), not from wallStart, so a plug's shallower passes are
        // cut at the bare offset.
        for (double z : floorPassDepths(floorDepth, tool)) {
            // Contour offset at this pass: the V-wall's half-width at depth z below wallStart,
            // plus the bit's radius and the 0.1 allowance. For example, z 2, wallStart 0, tanHalf
            // 0.5 and a 3 mm bit give 2 × 0.5 + 1.5 + 0.1 = 2.6. For a plug, wallStart is the start
            // depth, so the wall only begins to widen below it and passes above it use the bare
            // radius plus allowance.
            double level = Math.max(0, z - wallStart) * tanHalf + tool.radius() + allowance;
            // A level is cut only when the shape's deepest interior distance clears it by more
            // than 1e-6; otherwise the bit does not fit at this depth. The negated test also skips
            // the level when dMax is NaN.
            if (!(dMax > level + 1e-6)) continue;
            VCarveStrategy.clearFloor(b, contours, level, z, step, dMax, conventional);
            cleared = true;
        }
        // This warning is added only when every pass was skipped as too narrow, not when only some
        // were.
        if (!cleared) {
            warnings.add("No part of these shapes is wide enough for “" + tool.name
                + "” to clear; the V-bit does it all. Try a smaller end mill.");
        }
    }
}
