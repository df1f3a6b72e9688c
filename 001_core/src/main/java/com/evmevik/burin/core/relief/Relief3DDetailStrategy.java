/*
 * Builds a ball-nose pass that re-cuts a relief model's emboss and engrave detail, the areas a 3D
 * Finishing bit could not follow, or both, and flies over everything else. generate picks the
 * region, finds the matching finishing toolpath with mainFinishing, and builds an unreached mask
 * from downsampled height maps with unreachedMask. It then rasters each frame, keeping only points
 * the covers predicate accepts. Those points are within the margin plus tool radius of detail or
 * inside that mask. Step sizes and the raster-direction parameter come from
 * Relief3DFinishingStrategy, so both passes grid the surface the same way.
 */
package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/// Re-cuts a 3D model's embossed and engraved detail with a small ball
/// nose that follows it, and flies over the rest. When the project already
/// carries a finishing toolpath on the frame, the pass also covers whatever
/// that bit could not follow.
public final class Relief3DDetailStrategy implements ToolpathStrategy {
    public static final ToolpathKind kindID = new ToolpathKind("3d-detail");
    public ToolpathKind kind() {
        return kindID;
    }


    public String label() {
        return "Detail Finishing";
    }

    public String symbol() {
        return "scribble.variable";
    }

    public String summary() {
        return "Re-cut a model's emboss and engrave detail, and whatever the "
                + "3D Finishing bit couldn't reach, with a small ball nose. Select "
                + "the model's frame first.";
    }

    public ToolType preferredToolType() {
        return ToolType.ballNose;

    }

    public SpecFeatures features() {
        return SpecFeatures.of();
    }

    /**
     * The length is clamped to at least zero in generate and added to the tool radius. That sum is
     * the reach around detail and the growth of the unreached mask.
     */
    public static final ParameterDescriptor margin = ParameterDescriptor.length(
            "margin", "Margin", 1.0, new ClosedRange(0, 20),
            "How far around the detail the pass reaches, so its edges blend into the finished surface.",
            "3D");
    /**
     * Raw values are the constant names themselves. fromRawValue returns null for any other
     * string, and generate treats null as both.
     */
    public enum Region { detail, unreached, both;
        public String rawValue() { return name(); }
        public static Region fromRawValue(String raw) {
            for (Region v : values()) if (v.name().equals(raw)) return v;
            return null;
        }
    }
    public static final ParameterDescriptor region = ParameterDescriptor.choice(
            "region", "Where it cuts",
            List.of(new ParameterDescriptor.Choice(Region.both.rawValue(), "Detail and unreached"),
                    new ParameterDescriptor.Choice(Region.detail.rawValue(), "Detail only"),
                    new ParameterDescriptor.Choice(Region.unreached.rawValue(), "Unreached only")),
            Region.both.rawValue(),
            "Detail is the model's emboss and engrave vectors. Unreached is where "
                    + "the 3D Finishing bit was too big to follow the model, such as lettering and "
                    + "lines already in it.",
            "3D");
    /// The longest side of the coarse height map the reach analysis runs on.
    public static final int unreachedMaxSide = 800;
    /**
     * Reuses the finishing strategy's direction descriptor, so the stored rasterDirection value is
     * read by the same key in both strategies.
     */
    public List<ParameterDescriptor> parameters() {
        return List.of(Relief3DDetailStrategy.region, Relief3DDetailStrategy.margin,
                Relief3DFinishingStrategy.directionParameter);
    }

    /// The model's 3D Finishing toolpath on the same frame, whose bit
    /// decides what is left unreached.
    public static ToolpathSpec mainFinishing(ToolpathInput input) {
        // Keeps only the selected path IDs that are model frames. It returns the first 3D
        // Finishing toolpath whose paths include all of them, or null. If none of the selection is
        // a frame, the set is empty and containsAll matches the first finishing toolpath found.
        Set<UUID> frames = new HashSet<>(input.spec().pathIDs);
        Set<UUID> frameIDs = new HashSet<>();
        for (PlacedModel m : input.project().models) frameIDs.add(m.frameID);
        frames.retainAll(frameIDs);
        for (ToolpathSpec t : input.project().toolpaths) {
            if (t.kind.equals(Relief3DFinishingStrategy.kindID)
                    && new HashSet<>(t.pathIDs).containsAll(frames)) return t;
        }
        return null;
    }

    /// The surface the `mainTool` does not follow, widened by `grow`
    /// around the missed cells.
    public static UnreachedRegion unreachedMask(ReliefSurface surface, Tool mainTool,
                                                double grow) {
        return unreachedMask(surface, mainTool, grow, null);
    }

    public static UnreachedRegion unreachedMask(ReliefSurface surface, Tool mainTool,
                                                double grow, Double tolerance) {
        // Each surface entry is checked on its composite map, downsampled so its longest side is
        // at most unreachedMaxSide cells.
        List<UnreachedRegion.Part> parts = new ArrayList<>();
        for (int i = 0; i < surface.entries.size(); i++) {
            ReliefSurface.Entry e = surface.entries.get(i);
            PlacedModel.Detailed c = surface.compositeMap(i);
            HeightMap small = ReliefDetail.downsample(c.map(), unreachedMaxSide);
            // Empty downsampled maps are skipped, since they have no cells to test.
            if (small.width <= 0 || small.height <= 0) continue;
            ReliefDetail.Missed m = ReliefDetail.missedCells(
                    small, e.rect().width(), c.depth(), mainTool, tolerance);
            boolean any = false;
            for (boolean b : m.missed()) if (b) { any = true; break; }
            // Entries with no missed cell add no part, so the result can hold no parts at all.
            if (!any) continue;
            int w = small.width, h = small.height;
            // Converts the growth distance from model units to cells. For example, a 100-wide rect
            // at 800 cells gives cell 0.125, and grow 2.5 gives r 20 cells.
            double cell = e.rect().width() / w;
            double r = Math.max(0, grow) / cell;
            // The distance transform runs on the complement of the missed cells, so distances are
            // measured toward missed cells. Comparing squared values with r*r avoids a square
            // root.
            boolean[] not = new boolean[w * h];
            for (int k = 0; k < w * h; k++) not[k] = !m.missed()[k];
            double[] d2 = DistanceTransform.squaredDistanceToOutside(not, w, h, false);
            boolean[] mask = new boolean[w * h];
            for (int k = 0; k < w * h; k++) {
                // A grown cell also has to lie inside the map's own mask when the map has one, so
                // growth never spreads past the model's outline.
                if (d2[k] <= r * r && (small.mask == null || small.mask[k])) mask[k] = true;
            }
            parts.add(new UnreachedRegion.Part(e.rect(), w, h, mask));
        }
        return new UnreachedRegion(parts);
    }

    public double defaultCutDepth(JobSetup job) {
        return 0;
    }

    /// The narrowest line width among the open detail vectors, or null
    /// when there are none.
    static Double narrowestLine(ReliefSurface surface) {
        // Closed detail fields are ignored. With no open field the result stays null, and the
        // width warning in generate is skipped.
        Double m = null;
        for (ReliefSurface.Entry e : surface.entries) {
            for (ReliefSurface.DetailField f : e.details()) {
                if (!f.open) continue;
                m = m == null ? f.detail.lineWidth
                        : Math.min(m, f.detail.lineWidth);
            }
        }
        return m;
    }

    public void generate(final ToolpathInput input, MoveBuilder b, List<String> warnings) {
        ReliefSurface surface = Relief3D.surface(input, warnings);
        Tool tool = input.tool();
        Units u = input.job().units;
        Region region = Region.fromRawValue(input.spec().parameters.string(Relief3DDetailStrategy.region));
        // A missing or unknown region value falls back to both.
        if (region == null) region = Region.both;
        ToolpathSpec main = mainFinishing(input);
        // For example, margin 1 with a 3 mm ball (radius 1.5) gives within 2.5. Cuts then reach
        // 2.5 around detail, and missed cells grow by 2.5.
        double within = Math.max(0, input.spec().parameters.doubleValue(Relief3DDetailStrategy.margin)) + tool.radius();
        UnreachedRegion unreached = null;
        // The mask is only built when the region can use it and a finishing toolpath exists. An
        // empty mask becomes null, so later checks see no unreached area.
        if (region != Region.detail && main != null) {
            UnreachedRegion r = unreachedMask(surface, main.tool, within);
            unreached = r.isEmpty() ? null : r;
        }
        boolean useDetail = region != Region.unreached && surface.hasDetail();
        // Every region throws when there is nothing to cut. The message for unreached and both
        // depends on whether a finishing toolpath exists.
        if (!useDetail && unreached == null) switch (region) { case detail ->
                throw ToolpathError.invalid("Add Emboss or Engrave detail to the "
                        + "model first: select the model with some vectors on it and "
                        + "choose Emboss or Engrave in the inspector.");
            case unreached -> throw ToolpathError.invalid(main == null
                    ? "Add a 3D Finishing toolpath on this model first: Unreached is "
                            + "where its bit couldn't follow the model."
                    : "The 3D Finishing bit reaches all of this model: there is "
                            + "nothing left for an Unreached pass. Choose Detail if the "
                            + "model has emboss or engrave detail.");
            case both -> throw ToolpathError.invalid(main == null
                    ? "Add Emboss or Engrave detail to the model, or a 3D Finishing "
                            + "toolpath on it, first: Detail Finishing re-cuts the detail "
                            + "and whatever the finishing bit couldn't reach."
                    : "Nothing to re-cut: the model has no emboss or engrave detail "
                            + "and the 3D Finishing bit reaches all of it."); };
        if (tool.type != ToolType.ballNose && tool.type != ToolType.taperedBallNose) {
            warnings.add("A ball-nose bit gives a much smoother finish on detail "
                    + "than “" + tool.name + "”.");
        }
        Double narrow = narrowestLine(surface);
        if (useDetail && narrow != null && tool.diameter > 2 * narrow) {
            warnings.add("“" + tool.name + "” is too wide for the lines: they are "
                    + u.format(narrow) + " " + u.abbreviation() + " wide. A "
                    + "bit under " + u.format(2 * narrow) + " " + u.abbreviation()
                    + " across follows them.");
        }
        // Also decides below whether links get a ceiling above the surface.
        boolean finished = main != null;
        if (!finished) warnings.add(region == Region.detail
                ? "Add a 3D Finishing toolpath on this model too: Detail "
                        + "Finishing only re-cuts the detail and its margin."
                : "Add a 3D Finishing toolpath on this model too: Detail "
                        + "Finishing only re-cuts the detail and its margin, and "
                        + "without one it can't tell what was left unreached.");
        // Uses the finer of the surface and detail cell sizes. A null detail cell size becomes
        // infinity, so the surface cell size wins.
        Relief3DFinishingStrategy.Steps steps = Relief3DFinishingStrategy.steps(tool, Math.min(surface.cellSize,
                surface.detailCellSize != null ? surface.detailCellSize : Double.POSITIVE_INFINITY));
        ReliefSurface.Footprint fp = new ReliefSurface.Footprint(tool, steps.footprintSpacing());
        double stepover = steps.stepover(), sample = steps.sample();
        String dir = input.spec().parameters.string(Relief3DFinishingStrategy.directionParameter);
        // "y" gives one pass along Y and "xy" gives X then Y. Anything else, including "x" or a
        // missing value, gives a single pass along X.
        boolean[] passes = "y".equals(dir) ? new boolean[]{false}
                : "xy".equals(dir) ? new boolean[]{true, false} : new boolean[]{true};
        List<List<Vec2>> boundary = Relief3D.boundary(input, surface);
        // Effectively final copies so the covers lambda can capture them.
        boolean useDetailF = useDetail;
        UnreachedRegion unreachedF = unreached;
        // A point must lie on the surface, and then be either within `within` of detail or inside
        // the unreached mask.
        Predicate<Vec2> covers = p -> {
            if (!surface.covers(p)) return false;
            if (useDetailF && surface.detailCovers(p, within)) return true;
            return unreachedF != null && unreachedF.covers(p);
        };
        for (Rect2 frame : surface.frames()) {
            for (boolean alongX : passes) {
                // Rows are stepover apart and sampled every `sample` along them, with Z from the
                // tool footprint. Only covered points are kept, and the result is clipped to the
                // boundary.
                List<List<Vec3>> lines = ReliefRaster.clip(
                        ReliefRaster.lines(frame, stepover, sample, alongX, covers,
                                p -> surface.toolZ(p, fp)), boundary);
                // Cancellation is checked once per frame and direction, after the rows are
                // computed.
                GenerationContext.current().checkCancelled();
                // Rows are ordered by chaining from the builder's current XY position.
                for (List<Vec3> line : ReliefRaster.chained(lines, b.pos.xy())) {
                    List<Vec3> pts = ReliefRaster.simplify(line, 0.01);
                    // the model's finished surface is the ceiling to respect
                    // only when a finishing pass exists to have left it
                    Double airAbove = finished ? pts.get(0).z() + 0.5 : null;
                    // The link probe returns null off the surface and the footprint Z on it. The
                    // line's first point is reached here, so the loop below feeds from the second.
                    ReliefRaster.link(b, pts.get(0), ReliefSurface.swiftMax(stepover * 2.5, tool.diameter * 2), sample,
                            airAbove, 10.0, p -> surface.covers(p) ? surface.toolZ(p, fp) : null);
                    for (int k = 1; k < pts.size(); k++) b.feed(pts.get(k));
                }
            }
        }
    }
}
