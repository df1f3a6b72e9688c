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
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Area Clearance — clears the bulk of a V-carve, inlay or pocket with a larger
 * flat bit. Unlike the other strategies it is not self-contained: it points at
 * a parent toolpath through the <code>clearFor</code> parameter and takes its
 * depths, direction and geometry from that parent.
 */
public final class AreaClearanceStrategy implements ToolpathStrategy {

    /**
     * Stored as each clearance spec's kind; parentID and sync recognise clearances by comparing
     * against this value.
     */
    public static final ToolpathKind kindID = new ToolpathKind("area-clearance");

    /** The pointer's parameter keys. */
    public static final String parentKey = "clearFor";
    /**
     * Holds the export file name of the parent's board; an empty string means none, and exportFile
     * then returns null.
     */
    public static final String boardKey = "board";

    /** The kinds whose interiors an area clearance may serve. */
    public static final Set<ToolpathKind> supportedKinds = Set.of(
            ToolpathKind.vcarve, ToolpathKind.pocket, VCarveInlayStrategy.kindID);

    public ToolpathKind kind() { return kindID; }
    public String label() { return "Clearance"; }
    public String symbol() { return "square.dashed.inset.filled"; }
    public String summary() { return "Clears the bulk of a V-carve, inlay or pocket with a larger flat bit."; }
    public ToolType preferredToolType() { return ToolType.endMill; }
    public SpecFeatures features() { return SpecFeatures.of(); }
    public boolean isCompanion() { return true; }
    public double defaultCutDepth(JobSetup job) { return 0.0; }
    public String exportFile(ToolpathSpec spec) {
        String board = spec.parameters.string(boardKey, "");
        return board.isEmpty() ? null : board;
    }

    // MARK: Linking to the parent

    /** The linked parent's id, or null when the link is missing or malformed. */
    public static java.util.UUID parentID(ToolpathSpec spec) {
        // Only a clearance carries a parent link, so any other kind yields null even if it happens
        // to have a clearFor parameter.
        if (!spec.kind.equals(kindID)) return null;
        return parseUUID(spec.parameters.string(parentKey, ""));
    }

    /**
     * Only the canonical 8-4-4-4-12 hex form is accepted, so a malformed value gives null instead
     * of letting UUID.fromString throw.
     */
    private static final Pattern _uuidPattern = Pattern.compile(
            "[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");

    private static java.util.UUID parseUUID(String s) {
        return s != null && _uuidPattern.matcher(s).matches() ? java.util.UUID.fromString(s) : null;
    }

    /** The spec this clearance is for, when it is still present. */
    public static ToolpathSpec parent(ToolpathSpec spec, Project project) {
        java.util.UUID id = parentID(spec);
        if (id == null) return null;
        for (ToolpathSpec t : project.toolpaths)
            if (t.id.equals(id)) return t;
        return null;
    }

    /** The first clearance pointing at {@code parentID}, when one exists. */
    public static ToolpathSpec companion(java.util.UUID parentID, Project project) {
        // Returns the first match in project order; when several clearances point at one parent,
        // later ones are ignored here and in clearanceRadius.
        for (ToolpathSpec t : project.toolpaths)
            if (parentID.equals(parentID(t))) return t;
        return null;
    }

    /**
     * The radius of the clearance bit serving {@code specID}. Zero when there
     * is no clearance for it.
     */
    public static double clearanceRadius(java.util.UUID specID, Project project) {
        ToolpathSpec c = companion(specID, project);
        return c != null ? c.tool.radius() : 0.0;
    }

    /** The link's far end: the parent, or every clearance pointing at this spec. */
    public static List<java.util.UUID> links(ToolpathSpec spec, Project project) {
        List<java.util.UUID> out = new ArrayList<>();
        java.util.UUID p = parentID(spec);
        // A clearance links only to its parent, so it never also lists clearances that point at
        // it.
        if (p != null) { out.add(p); return out; }
        for (ToolpathSpec t : project.toolpaths)
            if (spec.id.equals(parentID(t))) out.add(t.id);
        return out;
    }

    // MARK: Creating / syncing

    /**
     * A clearance for {@code parent}, using {@code tool} for passes. Adopts the
     * parent's inputs and direction; depths stay derived. The board parameter
     * travels with it until the first {@link #sync} adopts the parent's.
     */
    public static ToolpathSpec make(ToolpathSpec parent, Tool tool, String board) {
        ToolpathSpec s = new ToolpathSpec(parent.name + " clearance", kindID, tool,
                parent.pathIDs, 0.0);
        // The id is written upper-case, which parseUUID accepts because the pattern allows either
        // case.
        s.parameters.set(parentKey, parent.id.toString().toUpperCase(Locale.ROOT));
        s.parameters.set(boardKey, board != null ? board : "");
        s.direction = parent.direction;
        return s;
    }

    public static ToolpathSpec make(ToolpathSpec parent, Tool tool) {
        return make(parent, tool, null);
    }

    /**
     * Keeps every clearance in step with its parent: inputs and board follow the
     * parent, orphans (parent missing or of an unsupported kind) go, and a
     * clearance found after its parent is moved to just before it.
     * {@code exportFile} is asked for the parent's board.
     */
    public static void sync(Project project, Function<ToolpathSpec, String> exportFile) {
        // Collected before the loop because the loop removes and reorders project.toolpaths as it
        // goes.
        List<ToolpathSpec> clearances = new ArrayList<>();
        for (ToolpathSpec t : project.toolpaths)
            if (t.kind.equals(kindID)) clearances.add(t);

        for (ToolpathSpec c : clearances) {
            ToolpathSpec parent = parent(c, project);
            if (parent == null || !supportedKinds.contains(parent.kind)) {
                // Removal is by id rather than by index, because earlier iterations may already
                // have shifted positions.
                project.toolpaths.removeIf(t -> t.id.equals(c.id));
                continue;
            }
            // Looked up again because earlier removals and moves change where this clearance sits.
            int i = indexOf(project, c.id);
            if (i < 0) continue;
            // Replaced with a copy rather than changed in place, so anything holding the old spec
            // object keeps its old values.
            ToolpathSpec updated = project.toolpaths.get(i).copy();
            updated.pathIDs = new ArrayList<>(parent.pathIDs);
            String file = exportFile.apply(parent);
            updated.parameters.set(boardKey, file != null ? file : "");
            project.toolpaths.set(i, updated);
            // Directly before its parent, so the clearing runs first.
            int pi = indexOf(project, parent.id);
            // Only a clearance that sits after its parent is moved; one already earlier is left
            // where it is. For example, a parent at 2 and a clearance at 5 gives a clearance at 2
            // and the parent at 3.
            if (pi >= 0 && pi < i) {
                project.toolpaths.remove(i);
                project.toolpaths.add(pi, updated);
            }
        }
    }

    private static int indexOf(Project project, java.util.UUID id) {
        for (int k = 0; k < project.toolpaths.size(); k++)
            if (project.toolpaths.get(k).id.equals(id)) return k;
        return -1;
    }

    // MARK: Generation

    /** Extra distance kept from the parent's walls when clearing. */
    static final double allowance = 0.1;

    /**
     * Depths are taken from the parent and not from this spec, which is why defaultCutDepth is
     * zero.
     */
    public void generate(ToolpathInput input, MoveBuilder builder, List<String> warnings) {
        ToolpathSpec spec = input.spec();
        ToolpathSpec parent = parent(spec, input.project());
        if (parent == null)
            throw ToolpathError.invalid("The toolpath this clearance was for has been deleted.");
        Tool tool = spec.tool;
        if (tool.type != ToolType.endMill && tool.type != ToolType.radiusedEndMill)
            throw ToolpathError.invalid(
                    "Clearing needs a flat end mill; \u201c" + tool.name + "\u201d is a "
                    + tool.type.label() + ".");
        if (input.closed().isEmpty()) throw ToolpathError.needsClosedVectors();
        boolean conventional = parent.direction == CutDirection.conventional;
        if (parent.kind.equals(ToolpathKind.pocket)) {
            // This only warns; generation still goes ahead with the smaller bit.
            if (tool.diameter <= parent.tool.diameter + 1e-6)
                warnings.add("\u201c" + tool.name + "\u201d is no bigger than the pocket's own bit, "
                        + "so clearing with it saves no time.");
            // A pocket's bulk is everything down to the cut depth: re-cut that
            // with the clearance bit, inheriting the parent's inputs.
            ToolpathSpec big = parent.copy();
            // The pocket copy takes this clearance's id and tool, so the moves come out as the
            // clearance's own while keeping the parent's depths and settings.
            big.id = spec.id;
            big.tool = tool.copy();
            new PocketStrategy().generate(new ToolpathInput(big, input.project(),
                    input.closed(), List.of(), input.fieldResolution()), builder, warnings);
        } else if (parent.kind.equals(ToolpathKind.vcarve)) {
            // Clear only down to the parent's own flat floor.
            double floor = VCarveStrategy.flatDepth(parent);
            clearVCarveFloor(input.closed(), 0.0, floor, parent.tool.vTan(), tool,
                    input.fieldResolution(), conventional, builder, warnings);
        } else if (parent.kind.equals(VCarveInlayStrategy.kindID)) {
            if (parent.tool.type != ToolType.vBit)
                throw ToolpathError.invalid("The inlay needs a V-bit.");
            // The parent's own depth, capped at what the V can reach.
            double p = Math.min(parent.parameters.doubleValue(VCarveInlayStrategy.depth),
                    parent.tool.radius() / parent.tool.vTan());
            if (VCarveInlayStrategy.part(parent) == VCarveInlayStrategy.Part.plug) {
                // The plug's walls start at its start depth, over the plug loops.
                double s = VCarveInlayStrategy.startDepth(parent);
                // The plug is cleared from s to s + p, because its walls begin at the start depth
                // and not at the surface.
                clearVCarveFloor(VCarveInlayStrategy.plugLoops(parent, input.closed()),
                        s, s + p, parent.tool.vTan(), tool, input.fieldResolution(),
                        conventional, builder, warnings);
            } else {
                // The socket is cleared over the parent's own shapes.
                clearVCarveFloor(input.closed(), 0.0, p, parent.tool.vTan(), tool,
                        input.fieldResolution(), conventional, builder, warnings);
            }
        } else {
            throw ToolpathError.invalid("A clearance bit can't be used with this kind of toolpath.");
        }
    }

    /**
     * The shared engine: for each stepdown depth down to {@code floorDepth},
     * clears the area lying farther from the edges than the V-bit's half-width
     * at that depth (measured from {@code wallStart}, where the walls begin)
     * plus the clearance bit's radius and the allowance. Warns when nothing
     * was wide enough to clear.
     */
    static void clearVCarveFloor(List<List<Vec2>> loops, double wallStart, double floorDepth,
                                 double tanHalf, Tool tool, double resolution,
                                 boolean conventional, MoveBuilder b,
                                 List<String> warnings) {
        final double s = wallStart;
        GenerationContext ctx = GenerationContext.current();
        DistanceField field = ctx.fieldCache.field(loops, 1.0, resolution,
                ctx.budget.maxFieldCells(),
                () -> new DistanceField(loops, 1.0, resolution));
        ctx.checkCancelled();
        DistanceField.ContourCache contours = new DistanceField.ContourCache(field);
        double dMax = field.maxValue;
        // The stepover is clamped to between 5% and 95% of the diameter, and the step is never
        // below 0.05. For example, a 6 mm bit at 0.4 gives a 2.4 step.
        double step = Math.max(0.05, tool.diameter * Math.min(Math.max(tool.stepover, 0.05), 0.95));
        boolean cleared = false;
        for (double z : ToolpathGenerator.passDepths(0.0, floorDepth, tool.stepdown)) {
            // Level = the V-bit's half-width at z below the wall start, plus
            // the bit radius and allowance.
            double level = Math.max(0.0, z - s) * tanHalf + tool.radius() + allowance;
            // Written as a negated comparison so that a NaN dMax or level also skips the pass.
            if (!(dMax > level + 1e-6)) continue;
            VCarveStrategy.clearFloor(b, contours, level, z, step, dMax, conventional);
            cleared = true;
        }
        // This is only reported when every pass was skipped; then no moves are emitted at all.
        if (!cleared) {
            warnings.add("No part of these shapes is wide enough for \u201c" + tool.name
                    + "\u201d to clear; the V-bit does it all. Try a smaller end mill.");
        }
    }
}
