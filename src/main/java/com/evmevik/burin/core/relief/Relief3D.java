package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.ClearedFloor;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ToolpathInput;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Shared facts and restrictions for the relief strategies. */
public final class Relief3D {

    private Relief3D() {}

    /** The models an operation machines: the models rooted to any of
     *  its paths. */
    public static List<UUID> modelsUnder(ToolpathInput input) {
        return input.project().modelFrameIDs(input.spec().pathIDs);
    }

    /** Whether a cleared floor lies under this toolpath. */
    static boolean startsOnClearedFloor(ToolpathInput input) {
        return ClearedFloor.floorUnder(input.spec(), input.project()) != null;
    }

    /**
     * The toolpath's surface: its models, with the board background
     * when one is asked for. Throws when a model won't fit the material
     * or the tool.
     */
    static ReliefSurface surface(ToolpathInput input, List<String> warnings) {
        ReliefSurface s = new ReliefSurface(input.project(), input.spec().pathIDs);
        if (s.entries.isEmpty())
            throw ToolpathError.invalid("This toolpath needs a 3D model. Import one with "
                + "File → Import 3D Model…, then select its frame.");
        Background bg = background(input);
        if (bg != null) {
            double floor = -(bg.depth() > 0 ? bg.depth() : s.modelDepth());
            // Finishing's clearance band above the surface: the roughing
            // allowance plus two tool diameters plus 0.5.
            Double band = input.spec().kind.equals(Relief3DFinishingStrategy.kindID)
                ? bg.allowance() + 2 * input.tool().diameter + 0.5 : null;
            s = s.withBackground(input.job().materialRect(), floor, band);
            if (band == null && input.tool().diameter < 3.0) {
                Units u = input.job().units;
                warnings.add("Clearing the whole board with a "
                    + u.format(input.tool().diameter) + " " + u.abbreviation()
                    + " bit takes a long time: a larger end mill (6 mm, 1/4\") "
                    + "clears it much faster.");
            }
        }
        // Selections mixing model frames (with their detail groups) and
        // other vectors warn when no closed vector limits the cut.
        Set<UUID> modelOwned = new HashSet<>(framePathIDs(input));
        modelOwned.addAll(input.project().detailMemberIDs());
        modelOwned.retainAll(new HashSet<>(input.spec().pathIDs));
        int modelVectors = modelOwned.size();
        if (modelVectors < new HashSet<>(input.spec().pathIDs).size()
            && boundary(input, s).isEmpty())
            warnings.add("Only 3D model frames are machined; other selected "
                + "vectors were ignored (only closed ones limit where it cuts).");
        // The floor is refused only when it is what pushes past the
        // material: a floor deeper than the model is real cutting.
        Units u = input.job().units;
        if (s.background != null && -s.background.floor > input.job().thickness + 1e-6
            && -s.background.floor > s.modelDepth() + 1e-6)
            throw ToolpathError.invalid("The floor around the model is "
                + u.format(-s.background.floor) + " " + u.abbreviation()
                + " deep but the material is only "
                + u.format(input.job().thickness) + " " + u.abbreviation()
                + " thick. Set a shallower Floor depth (0 = the model's base).");
        if (s.maxDepth() > input.job().thickness + 1e-6)
            throw ToolpathError.invalid("The model is "
                + u.format(s.maxDepth()) + " " + u.abbreviation()
                + " deep but the material is only "
                + u.format(input.job().thickness) + " " + u.abbreviation()
                + " thick. Make it shallower (its Depth in the inspector, "
                + "or a smaller size with proportions locked) "
                + "or use thicker material.");
        // Shank: the model must not be deeper than the tool's flute length.
        Tool tool = input.spec().tool;
        if (tool.fluteLength > 0 && s.maxDepth() > tool.fluteLength + 1e-6)
            throw ToolpathError.invalid("The model is "
                + u.format(s.maxDepth()) + " " + u.abbreviation()
                + " deep but “" + tool.name + "” only cuts "
                + u.format(tool.fluteLength) + " " + u.abbreviation()
                + " deep (its flute length): the shank would rub. Use a "
                + "longer bit or make the model shallower.");
        return s;
    }

    record Background(double depth, double allowance) {}

    /**
     * The board background: from a roughing toolpath's own settings, or
     * for finishing, from its own choice or ("same") from the roughing
     * over the same selection. The allowance rides along as finishing's
     * clearance lift.
     */
    static Background background(ToolpathInput input) {
        ToolpathSpec spec = input.spec();
        // The roughing toolpath over exactly the same selection, if any.
        Set<UUID> selected = new HashSet<>(spec.pathIDs);
        ToolpathSpec roughing = null;
        for (ToolpathSpec t : input.project().toolpaths)
            if (t.kind.equals(Relief3DRoughingStrategy.kindID)
                && new HashSet<>(t.pathIDs).equals(selected)) {
                roughing = t;
                break;
            }
        double roughAllowance = roughing != null
            ? roughing.parameters.doubleValue(Relief3DRoughingStrategy.allowance) : 0.5;
        if (spec.kind.equals(Relief3DRoughingStrategy.kindID)) {
            if (!"board".equals(spec.parameters.string(Relief3DRoughingStrategy.clearAround)))
                return null;
            return new Background(
                spec.parameters.doubleValue(Relief3DRoughingStrategy.backgroundDepth),
                spec.parameters.doubleValue(Relief3DRoughingStrategy.allowance));
        }
        if (!spec.kind.equals(Relief3DFinishingStrategy.kindID)) return null;
        String choice = spec.parameters.string(Relief3DFinishingStrategy.clearAround);
        // board: this finishing walks the whole board, lifted by the
        // roughing allowance. same: it follows a board-clearing roughing.
        if ("board".equals(choice))
            return new Background(
                spec.parameters.doubleValue(Relief3DRoughingStrategy.backgroundDepth),
                roughAllowance);
        if ("same".equals(choice)) {
            if (roughing == null || !"board".equals(
                roughing.parameters.string(Relief3DRoughingStrategy.clearAround)))
                return null;
            return new Background(
                roughing.parameters.doubleValue(Relief3DRoughingStrategy.backgroundDepth),
                roughAllowance);
        }
        return null;
    }

    /** The selected paths that are model frames. */
    static Set<UUID> framePathIDs(ToolpathInput input) {
        Project project = input.project();
        Set<UUID> ids = new HashSet<>();
        for (UUID id : input.spec().pathIDs)
            if (project.model(id) != null) ids.add(id);
        if (ids.isEmpty()) return ids;
        // A frame wrapped in a group is still a frame, and its group
        // siblings count with it.
        Set<UUID> groups = new HashSet<>();
        for (VectorPath p : project.paths)
            if (ids.contains(p.id) && p.groupID != null) groups.add(p.groupID);
        if (!groups.isEmpty())
            for (VectorPath p : project.paths)
                if (p.groupID != null && groups.contains(p.groupID)) ids.add(p.id);
        return ids;
    }

    /**
     * The boundary: the selection's closed vectors except the frames and
     * detail members (an empty result means the selection trims
     * nothing). When the input's closed shapes line up with the
     * selection's closed vectors, those are taken by position.
     */
    static List<List<Vec2>> boundary(ToolpathInput input, ReliefSurface surface) {
        Set<UUID> frames = new HashSet<>(framePathIDs(input));
        frames.addAll(input.project().detailMemberIDs());
        List<VectorPath> vectors = new ArrayList<>();
        for (VectorPath v : input.project().paths(input.spec().pathIDs)) {
            VectorPath c = v.cleaned();
            if (c.closed() && c.points().size() >= 3) vectors.add(c);
        }
        List<List<Vec2>> out = new ArrayList<>();
        if (vectors.size() == input.closed().size()) {
            for (int i = 0; i < vectors.size(); i++)
                if (!frames.contains(vectors.get(i).id))
                    out.add(input.closed().get(i));
            return out;
        }
        for (VectorPath v : vectors)
            if (!frames.contains(v.id)) out.add(v.points());
        return out;
    }
}
