/*
 * Cuts a small ball-nose raster over the union of two areas on a relief model: its open
 * emboss/engrave detail grown by a margin, and the cells the first matching 3D Finishing
 * toolpath's bit could not follow. `generate` reads the region choice and finds that finishing
 * toolpath with `mainFinishing`. It builds the missed-cell mask with `unreachedMask` using the
 * finishing bit rather than this bit. It fails when neither area has anything, then warns about
 * the bit and missing passes. Each model frame is then rastered in each chosen direction under one
 * `covers` predicate, and each chained line is linked in and fed.
 */
package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayList;
import java.util.List;

/// Re-cuts the model's engraved/embossed detail (and whatever a finishing
/// bit couldn't reach) on a small ball nose.
///
/// Two regions, one ball-nose raster over both: (a) the model's Emboss/Engrave
/// detail, and (b) the `UnreachedRegion` the 3D Finishing bit couldn't
/// follow. `region` picks which side(s) run.
public final class Relief3DDetailStrategy implements ToolpathStrategy {
	public static final ToolpathKind kindID = new ToolpathKind("3d-detail");

	@Override public ToolpathKind kind() { return kindID; }
	@Override public String label() { return "Detail Finishing"; }
	@Override public String symbol() { return "scribble.variable"; }

	@Override public String summary() {
		return "Re-cut a model's emboss and engrave detail, and whatever the 3D Finishing bit couldn't reach, with a small ball nose. Select the model's frame first.";
	}

	@Override public ToolType preferredToolType() { return ToolType.ballNose; }
	@Override public SpecFeatures features() { return SpecFeatures.of(); }

	public static final ParameterDescriptor region = ParameterDescriptor.choice(
		"region",
		"Where it cuts",
		List.of(
			new ParameterDescriptor.Choice(Region.both.rawValue(), "Detail and missed spots"),
			new ParameterDescriptor.Choice(Region.detail.rawValue(), "Detail only"),
			new ParameterDescriptor.Choice(Region.unreached.rawValue(), "Missed spots only")
		),
		Region.both.rawValue(),
		"Missed spots are where the 3D Finishing bit was too big to follow the model.",
		"Detail"
	).withDetail("Detail is the model's emboss and engrave vectors. Missed spots are where the 3D Finishing bit was too big to follow the model, such as lettering and lines already in it. Detail and missed spots is the usual choice.");

	public static final ParameterDescriptor margin = ParameterDescriptor.length(
		"margin", "Margin", 1.0, new ClosedRange(0.0, 20.0),
		"How far around the detail the pass reaches, so its edges blend in.", "Clearing"
	).withDetail("The pass reaches this far past the detail so its edges blend into the finished surface.");

	@Override
	public List<ParameterDescriptor> parameters() {
		// The direction parameter is the finishing strategy's own descriptor, so `generate` reads
		// the same key and choices here.
		return List.of(region, margin, Relief3DFinishingStrategy.directionParameter);
	}

	public enum Region {
		detail, unreached, both;
		public String rawValue() { return name(); }
		/**
		 * Unknown or missing raw values give null, which `generate` turns into `both`.
		 */
		public static Region fromRawValue(String raw) {
			for (var r : values()) if (r.name().equals(raw)) return r;
			return null;
		}
	}

	public static final String detailSection = "Detail";
	/**
	 * Largest side, in cells, of the downsampled height map that missed cells are looked for on.
	 */
	public static final int unreachedMaxSide = 800;

	@Override
	public double defaultCutDepth(JobSetup job) { return 0; }

	/// The toolpath it extends: the first 3D Finishing toolpath whose paths
	/// include every model frame this spec is on.
	public static ToolpathSpec mainFinishing(ToolpathInput input) {
		// Keep only the spec's paths that are model frames, so other selected paths don't stop a
		// match. If none are frames, the set is empty, `containsAll` is true, and the first 3D
		// Finishing toolpath in project order is returned.
		var frames = new java.util.HashSet<>(input.spec().pathIDs);
		var frameIDs = new java.util.HashSet<java.util.UUID>();
		for (var m : input.project().models) frameIDs.add(m.frameID);
		frames.retainAll(frameIDs);
		for (var t : input.project().toolpaths) {
			if (t.kind.equals(Relief3DFinishingStrategy.kindID) && new java.util.HashSet<>(t.pathIDs).containsAll(frames)) return t;
		}
		return null;
	}

	public static UnreachedRegion unreachedMask(ReliefSurface surface, Tool mainTool, double grow) {
		// Same as the full overload, with a null tolerance passed on to `missedCells`.
		return unreachedMask(surface, mainTool, grow, null);
	}

	/// Cells of each entry that `mainTool` couldn't follow, on a map
	/// downsampled to at most `unreachedMaxSide` cells a side, grown by
	/// `grow` and kept inside the map's own mask. Entries with no missed
	/// cells add no part.
	public static UnreachedRegion unreachedMask(ReliefSurface surface, Tool mainTool, double grow, Double tolerance) {
		var parts = new ArrayList<UnreachedRegion.Part>();
		for (int i = 0; i < surface.entries.size(); i++) {
			var e = surface.entries.get(i);
			var c = surface.compositeMap(i);
			var small = ReliefDetail.downsample(c.map(), unreachedMaxSide);
			// An empty downsampled map has no cells to test, so the entry is skipped.
			if (small.width <= 0 || small.height <= 0) continue;
			var m = ReliefDetail.missedCells(small, e.rect().width(), c.depth(), mainTool, tolerance);
			boolean any = false;
			for (boolean missed : m.missed()) {
				if (missed) { any = true; break; }
			}
			if (!any) continue;
			int w = small.width;
			int h = small.height;
			// The cell size comes from the rect width over the cell count. For example, a 200 wide
			// rect at 800 cells gives 0.25 per cell, so growing by 1.5 reaches 6 cells.
			double cell = e.rect().width() / w;
			double r = Math.max(0, grow) / cell;
			// Distance from each cell to the nearest missed cell, in cells.
			boolean[] not = new boolean[w * h];
			// Missed cells are marked false here, so the distance transform measures from each
			// cell to the nearest missed one.
			for (int k = 0; k < w * h; k++) not[k] = !m.missed()[k];
			double[] d2 = DistanceTransform.squaredDistanceToOutside(not, w, h, false);
			boolean[] mask = new boolean[w * h];
			for (int k = 0; k < w * h; k++) {
				// Squared distances are compared with r squared to avoid a square root. A null map
				// mask lets every cell within reach through.
				if (d2[k] <= r * r && (small.mask == null || small.mask[k])) mask[k] = true;
			}
			parts.add(new UnreachedRegion.Part(e.rect(), w, h, mask));
		}
		return new UnreachedRegion(parts);
	}

	/// Narrowest detail line width among this surface's open fields, or
	/// `null` if there's none, used by `generate` for the "bit is wider
	/// than your lines" preflight (a bit wider than twice the line).
	static Double narrowestLine(ReliefSurface surface) {
		Double m = null;
		for (var e : surface.entries) for (var f : e.details()) {
			// Only open detail fields count toward the narrowest line; closed ones are skipped.
			if (!f.open) continue;
			m = m == null ? f.detail.lineWidth : Math.min(m, f.detail.lineWidth);
		}
		return m;
	}

	@Override
	public void generate(ToolpathInput input, MoveBuilder builder, List<String> warnings) {
		var b = builder;
		ReliefSurface surface = Relief3D.surface(input, warnings);
		Tool tool = input.tool();
		// Starting on a floor that roughing already cleared decides whether the first descent
		// feeds in.
		b.feedsFirstDescent = Relief3D.startsOnClearedFloor(input);
		Units u = input.job().units;

		var region = Region.fromRawValue(input.spec().parameters.string(Relief3DDetailStrategy.region));
		if (region == null) region = Region.both;
		var main = mainFinishing(input);
		// The clamped margin plus this bit's radius is used, so the bit's edge, not its centre,
		// reaches the margin. A 1.0 margin with a 3 diameter bit gives 2.5.
		double within = Math.max(0, input.spec().parameters.doubleValue(Relief3DDetailStrategy.margin)) + tool.radius();
		UnreachedRegion unreached = null;
		// Missed spots need a finishing toolpath and are skipped for Detail only. An empty mask is
		// stored as null, so later checks treat it the same as no mask.
		if (region != Region.detail && main != null) {
			var r = unreachedMask(surface, main.tool, within);
			unreached = r.isEmpty() ? null : r;
		}
		// Either region on its own is enough to cut; fail only when the
		// requested regions have nothing at all.
		boolean useDetail = region != Region.unreached && surface.hasDetail();
		// The error text depends on which region was asked for and whether a finishing toolpath
		// exists to find missed spots with.
		if (!useDetail && unreached == null) {
			switch (region) {
				case detail:
					throw ToolpathError.invalid("Add Emboss or Engrave detail to the model first: select the model with some vectors on it and choose Emboss or Engrave in the inspector.");
				case unreached:
					throw ToolpathError.invalid(main == null
						? "Add a 3D Finishing toolpath on this model first: missed spots are where its bit couldn't follow the model."
						: "The 3D Finishing bit reaches all of this model: it missed no spots. Choose Detail only if the model has emboss or engrave detail.");
				case both:
					throw ToolpathError.invalid(main == null
						? "Add Emboss or Engrave detail to the model, or a 3D Finishing toolpath on it, first: Detail Finishing re-cuts the detail and whatever the finishing bit couldn't reach."
						: "Nothing to re-cut: the model has no emboss or engrave detail and the 3D Finishing bit reaches all of it.");
			}
		}

		if (tool.type != ToolType.ballNose && tool.type != ToolType.taperedBallNose) {
			warnings.add("A ball-nose bit gives a much smoother finish on detail than “" + tool.name + "”.");
		}
		var narrow = narrowestLine(surface);
		// A bit more than twice the narrowest line warns. For 0.5 wide lines, any bit over 1.0
		// across triggers it.
		if (useDetail && narrow != null && tool.diameter > 2 * narrow) {
			warnings.add("“" + tool.name + "” is too wide for the lines: they are " + u.format(narrow) + " " + u.abbreviation() + " wide. A bit under " + u.format(2 * narrow) + " " + u.abbreviation() + " across follows them.");
		}
		if (main == null) {
			warnings.add(region == Region.detail
				? "Add a 3D Finishing toolpath on this model too: Detail Finishing only re-cuts the detail and its margin."
				: "Add a 3D Finishing toolpath on this model too: Detail Finishing only re-cuts the detail and its margin, and without one it can't find the spots the finishing bit missed.");
		}

		var ceiling = ReliefStock.finishingCeiling(input.spec(), surface, input.project());
		// A finishing toolpath exists, yet no ceiling was found for this pass.
		if (main != null && ceiling == null) {
			warnings.add("The 3D Finishing on this model is unticked, on a layer that isn't output, or cut after this pass: tick it and cut it first.");
		}

		// With no detail cell size, infinity makes the `min` fall back to the model's cell size.
		double rawFinest = surface.detailCellSize != null ? surface.detailCellSize : Double.POSITIVE_INFINITY;
		var steps = Relief3DFinishingStrategy.steps(tool, Math.min(surface.cellSize, rawFinest));
		var fp = new ReliefSurface.Footprint(tool, steps.footprintSpacing());
		double stepover = steps.stepover();
		double sample = steps.sample();

		String dir = input.spec().parameters.string(Relief3DFinishingStrategy.directionParameter);
		// "y" gives a single Y pass and "xy" gives an X pass then a Y pass. Any other value, null
		// included, gives X only.
		boolean[] passes = "y".equals(dir) ? new boolean[] { false } : "xy".equals(dir) ? new boolean[] { true, false } : new boolean[] { true };

		var boundary = Relief3D.boundary(input, surface);
		// The two regions are rastered as one covered set: a point on the
		// surface is cut if it's within the detail margin or a missed spot.
		boolean useDetailF = useDetail;
		// The lambda below needs effectively final copies of these two locals.
		UnreachedRegion unreachedF = unreached;
		java.util.function.Predicate<Vec2> covers = p -> {
			// Points off the model surface are never cut, even when inside the detail margin or a
			// missed spot.
			if (!surface.covers(p)) return false;
			if (useDetailF && surface.detailCovers(p, within)) return true;
			if (unreachedF != null && unreachedF.covers(p)) return true;
			return false;
		};
		for (var frame : surface.frames()) {
			for (boolean alongX : passes) {
				// Cut heights come from the bit's footprint on the surface at each raster point,
				// and the lines are then clipped to the job boundary.
				var lines = ReliefRaster.clip(ReliefRaster.lines(frame, stepover, sample, alongX, covers, p -> {
					return surface.toolZ(p, fp);
				}), boundary);
				// Cancellation is checked once for each frame and direction, after its lines are
				// built.
				GenerationContext.current().checkCancelled();
				// Lines are chained starting from the builder's current position.
				for (var line : ReliefRaster.chained(lines, b.pos.xy())) {
					var pts = ReliefRaster.simplify(line, 0.01);
					var at = pts.get(0).xy();
					// The link to each line's start is capped at the larger of 2.5 stepovers and
					// two bit diameters. Its air height comes from the finishing ceiling near the
					// line's start. Link heights follow the footprint on the surface and are null
					// off it.
					ReliefRaster.link(b, pts.get(0), ReliefSurface.swiftMax(stepover * 2.5, tool.diameter * 2), sample,
						() -> Relief3DFinishingStrategy.airAbove(ceiling, at, tool), 10.0, boundary,
						q -> surface.covers(q) ? surface.toolZ(q, fp) : null);
					// The first point was handled by the link, so feeding starts at the second.
					for (int k = 1; k < pts.size(); k++) b.feed(pts.get(k));
				}
			}
		}
	}
}
