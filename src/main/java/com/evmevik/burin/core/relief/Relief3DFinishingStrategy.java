package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.List;

/// 3D finishing: a ball nose raster over the model's frames at a fine
/// stepover, following the model's surface. Run after 3D Roughing.
public final class Relief3DFinishingStrategy implements ToolpathStrategy {
	public static final ToolpathKind kindID = new ToolpathKind("3d-finish");

	@Override public ToolpathKind kind() { return kindID; }
	@Override public String label() { return "3D Finishing"; }
	@Override public String symbol() { return "mountain.2.fill"; }

	@Override public String summary() {
		return "Carve a 3D model's finished surface. Select the model's frame first.";
	}

	@Override public ToolType preferredToolType() { return ToolType.ballNose; }
	@Override public SpecFeatures features() { return SpecFeatures.of(); }

	public static final ParameterDescriptor directionParameter = ParameterDescriptor.choice(
		"rasterDirection", "Raster direction",
		List.of(
			new ParameterDescriptor.Choice("x", "Along X"),
			new ParameterDescriptor.Choice("y", "Along Y"),
			new ParameterDescriptor.Choice("xy", "Along X, then Y")
		),
		"x",
		"A second pass across the first gives a smoother surface on detailed models.", "Clearing"
	);

	/// Whether finishing also covers a cleared floor around the model.
	/// Default "same" follows the 3D Roughing setting.
	public static final ParameterDescriptor clearAround = ParameterDescriptor.choice(
		"clearAround", "Clear around the model",
		List.of(
			new ParameterDescriptor.Choice("same", "Same as 3D Roughing"),
			new ParameterDescriptor.Choice("off", "Off"),
			new ParameterDescriptor.Choice("board", "Whole board")
		), "same",
		"With a cleared floor, finishing covers the model and a narrow band around its foot.",
		"Background"
	).withDetail("The floor itself is left flat by roughing.");

	@Override
	public List<ParameterDescriptor> parameters() {
		return List.of(directionParameter, clearAround, Relief3DRoughingStrategy.backgroundDepth);
	}
	@Override
	public double defaultCutDepth(JobSetup job) { return 0; }

	/// Cap on footprint lift points across a tapered ball nose's radius:
	/// the lift spacing coarsens to stay under it.
	public static final double maxFootprintPoints = 40000;

	public record Steps(double stepover, double footprintSpacing, double sample) {}

	/// Stepover, footprint lift spacing and map sample spacing for this
	/// tool. A tapered ball nose with a tip radius spaces by its tip ball;
	/// other bits by their diameter and radius. Spacings never go below the
	/// cell-scale minimums.
	public static Steps steps(Tool tool, double cellSize) {
		// A tapered ball nose with no tip radius falls through to the diameter-based spacing.
		if (tool.type == ToolType.taperedBallNose && tool.tipRadius > 0) {
			double tip = tool.ballRadius();
			// A quarter of the tip ball, no coarser than a cell and no finer than 0.05.
			double spacing = Math.max(0.05, Math.min(cellSize, tip / 4));
			// The lift points grow as the square of radius over spacing, so a wide taper with a
			// fine tip would otherwise blow up; this can go below the 0.05 floor.
			if (((tool.radius() / spacing) * (tool.radius() / spacing)) > maxFootprintPoints) spacing = tool.radius() / Math.sqrt(maxFootprintPoints);
			// Stepover is a fraction of the tip ball's diameter, not the shank's, so a tapered bit
			// steps as finely as its tip.
			return new Steps(Math.max(0.05, 2 * tip * tool.stepover), spacing, Math.max(0.05, Math.min(cellSize, tip / 4)));
		}
		return new Steps(
			Math.max(0.02, tool.diameter * tool.stepover),
			Math.max(0.05, Math.min(cellSize, tool.radius() / 8)),
			Math.max(0.05, Math.min(cellSize, tool.ballRadius() / 4))
		);
	}

	@Override
	public void generate(ToolpathInput input, MoveBuilder builder, List<String> warnings) {
		var b = builder;
		ReliefSurface surface = Relief3D.surface(input, warnings);
		Tool tool = input.tool();
		b.feedsFirstDescent = Relief3D.startsOnClearedFloor(input);
		if (tool.type != ToolType.ballNose && tool.type != ToolType.taperedBallNose) {
			warnings.add("A ball-nose bit gives a much smoother 3D finish than “" + tool.name + "”.");
		}
		var u = input.job().units;
		var rough = ReliefStock.roughingBefore(input.spec(), input.project());
		// A finishing pass deeper than one and a half stepdowns with no roughing before it is
		// warned about.
		if (surface.maxDepth() > tool.stepdown * 1.5 && rough == null) {
			// Distinguish "no roughing op here at all" from "one exists
			// but doesn't count".
			warnings.add(ReliefStock.sameModelRoughing(input.spec(), input.project()) == null
				? "Run a 3D Roughing toolpath first: the finishing pass alone would cut up to " + u.format(surface.maxDepth()) + " " + u.abbreviation() + " deep."
				: "The 3D Roughing on this model is unticked, on a layer that isn't output, or cut after this pass: the finishing pass alone would cut up to " + u.format(surface.maxDepth()) + " " + u.abbreviation() + " deep. Tick it and cut it first.");
		}
		// Unless the roughing clears the whole board down to the background
		// floor, the ball nose would cut the band round the model's foot in
		// one pass.
		var bgr = surface.background;
		if (bgr != null && rough != null) {
			// Only roughing set to Whole board clears the floor round the model; any other setting
			// counts as not clearing it.
			var roughFloor = "board".equals(rough.parameters.string(Relief3DRoughingStrategy.clearAround))
				? ReliefStock.roughingFloor(rough, surface) : null;
			// Depths are negative, so a roughing floor above the background floor by more than
			// 1e-6 leaves stock there. Shown negated in the message as a positive depth.
			if (roughFloor == null || roughFloor > bgr.floor + 1e-6) {
				warnings.add("The floor round the model is " + u.format(-bgr.floor) + " " + u.abbreviation() + " deep, but the 3D Roughing "
					+ (roughFloor != null ? "clears it only " + u.format(-roughFloor) + " " + u.abbreviation() + " deep" : "doesn't clear around the model")
					+ ": the ball nose would cut the band round its foot in one pass. Set the 3D Roughing's Clear around to Whole board with the same Floor depth.");
			}
		}

		// Warn when the bit can't follow enough of the model.
		double reach = ReliefDetail.reach(surface, tool);
		// Below 0.7 the bit follows too little of the model.
		if (reach < 0.7) warnings.add(ReliefDetail.warning(reach, null, input.job().units));

		// Space by the finer of the model's and its detail's cell sizes.
		double rawFinest = surface.detailCellSize != null ? surface.detailCellSize : Double.POSITIVE_INFINITY;
		var steps = steps(tool, Math.min(surface.cellSize, rawFinest));
		var fp = new ReliefSurface.Footprint(tool, steps.footprintSpacing());
		double stepover = steps.stepover();
		double sample = steps.sample();

		String dir = input.spec().parameters.string(directionParameter);
		// Each entry is one raster pass: true runs along X, false along Y. Any value other than y
		// or xy gives a single X pass.
		boolean[] passes = "y".equals(dir) ? new boolean[]{ false }
			: "xy".equals(dir) ? new boolean[]{ true, false } : new boolean[]{ true };

		var boundary = Relief3D.boundary(input, surface);
		// The ceiling comes from the roughing stock, so links clear what roughing left.
		var ceiling = ReliefStock.roughingCeiling(input.spec(), surface, input.project());
		for (var frame : surface.frames()) for (boolean alongX : passes) {
			var lines = ReliefRaster.clip(ReliefRaster.lines(frame, stepover, sample, alongX, surface, fp), boundary);
			GenerationContext.current().checkCancelled();
			// Lines are ordered from the current tool position to shorten links between them.
			for (var line : ReliefRaster.chained(lines, b.pos.xy())) {
				var pts = ReliefRaster.simplify(line, 0.01);
				var at = pts.get(0).xy();
				// The link's height function returns null off the surface, so links there don't
				// follow the model.
				ReliefRaster.link(b, pts.get(0), ReliefSurface.swiftMax(stepover * 2.5, tool.diameter * 2), sample,
					() -> airAbove(ceiling, at, tool), 10.0, boundary, p -> surface.covers(p) ? surface.toolZ(p, fp) : null);
				// The first point was reached by the link; feeding starts at the second.
				for (int k = 1; k < pts.size(); k++) b.feed(pts.get(k));
			}
		}
	}

	/// Height of the stock left by an earlier pass within one tool radius
	/// of `at`, plus half a millimetre, or `null` when there's no ceiling.
	static Double airAbove(ReliefStock.Ceiling ceiling, Vec2 at, Tool tool) {
		if (ceiling == null) return null;
		// Sampled over one tool radius so the whole bit clears the stock, not just its centre.
		Double c = ceiling.ceiling(at, tool.radius());
		// Half a millimetre of air over the highest stock within that radius.
		return c == null ? null : c + 0.5;
	}
}
