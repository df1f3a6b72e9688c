package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandError;
import com.evmevik.burin.kit.VectorCommandResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies arranged in a circle; read {@link ArrayLayout} for the exact positions of copies.
 *
 * `radius` is the distance from the SELECTION's centre to the circle's centre, which sits
 * directly below it. Zero is a valid distance: it spins every copy in place.
 */
public final class CircularArrayCommand implements VectorCommand {
	static final ParameterDescriptor count = ParameterDescriptor.integer(
			"count", "Copies (including the original)", 6, new ClosedRange(2.0, 360.0), null, null);
	static final ParameterDescriptor sweep = ParameterDescriptor.angle(
			"sweep", "Spread over", 360.0, new ClosedRange(1.0, 360.0),
			"360° spaces copies evenly round a full circle.", null);
	static final ParameterDescriptor radius = ParameterDescriptor.length(
			"radius", "Radius", 50.0, new ClosedRange(0.0, 100000.0),
			"Distance from the selection's centre to the circle's centre, which is directly below it. "
					+ "0 spins copies in place.", null);
	/// Rotation is on by default.
	static final ParameterDescriptor rotate = ParameterDescriptor.bool(
			"rotate", "Turn copies to face the centre", true);

	@Override public String id() { return "com.burin.vector.circular-array"; }
	@Override public String title() { return "Circular Array"; }
	@Override public String symbol() { return "circle.dotted"; }
	@Override public String summary() { return "Copy the selection around a circle."; }

	@Override public List<ParameterDescriptor> parameters() {
		return List.of(count, sweep, radius, rotate);
	}

	@Override
	public VectorCommandResult run(List<VectorPath> selection, Project project, ParameterValues v) {
		Rect2 bounds = GridArrayCommand.bounds(selection);
		// An empty selection gives empty bounds, and the command stops here before any placement
		// is computed.
		if (bounds.isEmpty()) throw new VectorCommandError("Select the vectors to copy.");

		// The circle's centre sits `radius` below the selection's centre.
		var center = bounds.center().minus(new Vec2(0, v.doubleValue(radius)));
		// Rotation is about the circle's centre, and the selection's centre is the point moved
		// when copies stay upright.
		List<Transform2D> placed = ArrayLayout.circular(v.integer(count), v.doubleValue(sweep),
				center, bounds.center(), v.bool(rotate));

		var made = new ArrayList<VectorPath>();
		// Drop the first placement, which is the identity and the selection itself.
		for (var placement : placed.subList(1, placed.size())) {
			made.addAll(Shape.copies(selection, placement));
		}
		// The material check covers the original and all copies together.
		var all = bounds.union(GridArrayCommand.bounds(made));
		String warning = project.job.materialRect().contains(all)
				? null : "Some copies are off the material.";
		return new VectorCommandResult(made, warning);
	}
}
