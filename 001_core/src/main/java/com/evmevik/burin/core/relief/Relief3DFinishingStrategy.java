/*
 * Generates the final 3D relief surface pass and warns about the tool, missing roughing and poor
 * reach. Raster rows are laid over each surface frame along X, Y or both, following the surface
 * through the tool's footprint, then clipped to the boundary. Rows are chained from the builder's
 * position, simplified and linked. A 3D Roughing toolpath on exactly the same selection sets the
 * ceiling for the links. steps derives stepover, footprint spacing and sample spacing from the
 * tool and cell size, and the detail strategy reuses it.
 */
package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/// Carves a 3D model's final surface in raster passes that follow the
/// relief with the tool's footprint.
public final class Relief3DFinishingStrategy implements ToolpathStrategy {
    public static final ToolpathKind kindID = new ToolpathKind("3d-finish");
    public ToolpathKind kind() {
        return kindID;
    }


    public String label() {
        return "3D Finishing";

    }

    public String symbol() {
        return "mountain.2.fill";
    }

    public String summary() {
        return "Carve a 3D model's final surface. Select the model's frame first.";
    }

    public ToolType preferredToolType() {
        return ToolType.ballNose;

    }

    public SpecFeatures features() {
        return SpecFeatures.of();
    }

    /**
     * Relief3DDetailStrategy reads this same descriptor, so "x", "y" and "xy" mean the same in
     * both passes.
     */
    public static final ParameterDescriptor directionParameter = ParameterDescriptor.choice(
            "rasterDirection", "Raster direction",
            List.of(new ParameterDescriptor.Choice("x", "Along X"),
                    new ParameterDescriptor.Choice("y", "Along Y"),
                    new ParameterDescriptor.Choice("xy", "Along X, then Y")),
            "x",
            "A second pass across the first gives a smoother surface on detailed models.",
            "3D");
    public static final ParameterDescriptor clearAround = ParameterDescriptor.choice(
            "clearAround", "Clear around the model",
            List.of(new ParameterDescriptor.Choice("same", "Same as 3D Roughing"),
                    new ParameterDescriptor.Choice("off", "Off"),
                    new ParameterDescriptor.Choice("board", "Whole board")),
            "same",
            "With a cleared floor, finishing covers the model and a narrow band "
                    + "round its foot (the floor itself is left flat by roughing).",
            "Background");
    /// The footprint's point budget: beyond it a tapered nose's footprint
    /// spacing coarsens.
    public static final double maxFootprintPoints = 40000;
    /**
     * Includes roughing's backgroundDepth descriptor alongside this strategy's own two.
     */
    public List<ParameterDescriptor> parameters() {
        return List.of(Relief3DFinishingStrategy.directionParameter, Relief3DFinishingStrategy.clearAround,
                Relief3DRoughingStrategy.backgroundDepth);
    }

    public double defaultCutDepth(JobSetup job) {
        return 0;
    }

    public void generate(final ToolpathInput input, MoveBuilder b, List<String> warnings) {
        ReliefSurface surface = Relief3D.surface(input, warnings);
        Tool tool = input.tool();
        // feed the first descent when the pass starts over an already-cleared floor
        b.feedsFirstDescent = Relief3D.startsOnClearedFloor(input);
        if (tool.type != ToolType.ballNose && tool.type != ToolType.taperedBallNose) {
            warnings.add("A ball-nose bit gives a much smoother 3D finish than “"
                    + tool.name + "”.");
        }
        // a 3D Roughing toolpath over the same selection counts as roughed
        Set<UUID> selected = new HashSet<>(input.spec().pathIDs);
        boolean roughed = false;
        for (ToolpathSpec t : input.project().toolpaths) {
            if (t.kind.equals(Relief3DRoughingStrategy.kindID) && new HashSet<>(t.pathIDs).equals(selected)) {
                roughed = true;
                break;
            }
        }
        // For example, stepdown 2 warns once the surface is deeper than 3 and no matching roughing
        // exists.
        if (surface.maxDepth() > tool.stepdown * 1.5 && !roughed) {
            warnings.add("Run a 3D Roughing toolpath first: the finishing pass alone "
                    + "would cut up to " + input.job().units.format(surface.maxDepth())
                    + " " + input.job().units.abbreviation() + " deep.");
        }
        // warn when the bit can't follow much of the model
        double reach = ReliefDetail.reach(surface, tool);
        // A reach under 0.7 adds the reach warning. No detail argument is passed.
        if (reach < 0.7) warnings.add(ReliefDetail.warning(reach, null, input.job().units));
        Steps steps = steps(tool, Math.min(surface.cellSize,
                surface.detailCellSize != null ? surface.detailCellSize : Double.POSITIVE_INFINITY));
        ReliefSurface.Footprint fp = new ReliefSurface.Footprint(tool, steps.footprintSpacing());
        double stepover = steps.stepover(), sample = steps.sample();
        String dir = input.spec().parameters.string(directionParameter);
        boolean[] passes = "y".equals(dir) ? new boolean[]{false}
                : "xy".equals(dir) ? new boolean[]{true, false} : new boolean[]{true};
        List<List<Vec2>> boundary = Relief3D.boundary(input, surface);
        // the matching roughing's allowance sets how high the links may fly
        Double roughAllowance = null;
        for (ToolpathSpec t : input.project().toolpaths) {
            if (t.kind.equals(Relief3DRoughingStrategy.kindID) && new HashSet<>(t.pathIDs).equals(selected)) {
                roughAllowance = t.parameters.doubleValue(Relief3DRoughingStrategy.allowance);
                break;
            }
        }
        for (Rect2 frame : surface.frames()) {
            for (boolean alongX : passes) {
                List<List<Vec3>> lines = ReliefRaster.clip(
                        ReliefRaster.lines(frame, stepover, sample, alongX, surface, fp),
                        boundary);
                GenerationContext.current().checkCancelled();
                for (List<Vec3> line : ReliefRaster.chained(lines, b.pos.xy())) {
                    // Simplified with a 0.01 tolerance before linking. The first point is reached
                    // by link and the rest are fed.
                    List<Vec3> pts = ReliefRaster.simplify(line, 0.01);
                    Double airAbove = roughAllowance != null
                            ? pts.get(0).z() + roughAllowance + 0.5 : null;
                    ReliefRaster.link(b, pts.get(0), ReliefSurface.swiftMax(stepover * 2.5, tool.diameter * 2),
                            sample, airAbove, 10.0,
                            p -> surface.covers(p) ? surface.toolZ(p, fp) : null);
                    for (int k = 1; k < pts.size(); k++) b.feed(pts.get(k));
                }
            }
        }
    }


    /**
     * Stepover is the spacing between raster rows, footprintSpacing is the grid of the tool
     * footprint, and sample is the spacing along a row.
     */
    public record Steps(double stepover, double footprintSpacing, double sample) {
    }

    /**
     * For a tapered nose with a tip, spacing starts at min(cell, tip/4) with a floor of 0.05. If
     * (radius/spacing)² exceeds 40000, spacing becomes radius/200. For example, radius 20 and
     * spacing 0.0625 give 320² > 40000, so spacing becomes 0.1. sample keeps the uncoarsened
     * value, and stepover is the tip diameter times the tool's stepover fraction.
     */
    public static Steps steps(Tool tool, double cellSize) {
        if (tool.type == ToolType.taperedBallNose && tool.tipRadius > 0) {
            double tip = tool.ballRadius();
            double spacing = Math.max(0.05, Math.min(cellSize, tip / 4));
            if ((tool.radius() / spacing) * (tool.radius() / spacing) > maxFootprintPoints) {
                spacing = tool.radius() / Math.sqrt(maxFootprintPoints);
            }
            return new Steps(Math.max(0.05, 2 * tip * tool.stepover), spacing,
                    Math.max(0.05, Math.min(cellSize, tip / 4)));
        }
        // For other tools, stepover is diameter times the stepover fraction, at least 0.02. For
        // example, a 3 mm bit at 0.1 gives 0.3. Footprint spacing is min(cell, radius/8), so cell
        // 0.2 gives 0.1875. Sample is min(cell, ballRadius/4). Both have a floor of 0.05.
        return new Steps(Math.max(0.02, tool.diameter * tool.stepover),
                Math.max(0.05, Math.min(cellSize, tool.radius() / 8)),
                Math.max(0.05, Math.min(cellSize, tool.ballRadius() / 4)));
    }
}
