package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandError;
import com.evmevik.burin.kit.VectorCommandResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Weld, subtract, and intersect: three {@link VectorCommand}s backed by `PolygonClipper`.
 *
 * All three work on closed shapes only. Open paths in the selection are left untouched, and the
 * result says how many were left out, so nothing disappears in silence.
 *
 * A grouped vector counts as one shape.
 */
public final class BooleanCommand implements VectorCommand {

	public enum Kind {
		weld,
		subtract,
		intersect;

		/**
		 * The constant names form part of the command id, so renaming a constant changes the id.
		 */
		public final String rawValue = name();
	}

	public final Kind kind;

	public BooleanCommand(Kind kind) {
		this.kind = kind;
	}

	@Override public String id() { return "com.burin.vector." + kind.rawValue; }

	@Override
	public String title() {
		return switch (kind) {
		case weld -> "Weld";
		case subtract -> "Subtract";
		case intersect -> "Intersect";
		};
	}

	@Override
	public String symbol() {
		return switch (kind) {
		case weld -> "square.on.square.squareshape.controlhandles";
		case subtract -> "square.on.square.dashed";
		case intersect -> "square.on.square.intersection.dashed";
		};
	}

	@Override
	public String summary() {
		return switch (kind) {
		case weld -> "Merge overlapping closed shapes into one outline.";
		case subtract -> "Cut the other shapes out of the largest one.";
		case intersect -> "Keep only the area all the shapes share.";
		};
	}

	/** The selected shapes that have at least one closed path. */
	private static List<Shape> closedShapes(List<VectorPath> selection) {
		var out = new ArrayList<Shape>();
		for (var shape : Shape.split(selection)) {
			if (!shape.closed().isEmpty()) out.add(shape);
		}
		return out;
	}

	/** Every operation needs at least two closed shapes. */
	@Override public boolean isEnabled(List<VectorPath> selection) { return closedShapes(selection).size() >= 2; }

	@Override
	public VectorCommandResult run(List<VectorPath> selection, Project project) {
		var shapes = closedShapes(selection);
		if (shapes.size() < 2) {
			throw new VectorCommandError(
					"Select two or more closed shapes. Grouped vectors count as one shape.");
		}
		var operands = new ArrayList<List<List<Vec2>>>();
		for (var shape : shapes) operands.add(shape.loops());

		List<List<Vec2>> result;
		switch (kind) {
		case weld:
			result = PolygonClipper.union(operands);
			break;
		case intersect:
			result = PolygonClipper.intersection(operands);
			break;
		// Subtract is handled here.
		default:
			// The shape cut from is the LARGEST one, by total loop area; the union of all the
			// others is cut out of it. Sizes are only compared, so absolute area sums suffice.
			int baseIndex = 0;
			double baseArea = Double.NaN;
			for (int i = 0; i < shapes.size(); i++) {
				double area = 0;
				for (var loop : operands.get(i)) area += Math.abs(Geometry.signedArea(loop));
				// With equal areas the earlier shape stays the base, because the comparison is
				// strict.
				if (i == 0 || baseArea < area) {
					baseArea = area;
					baseIndex = i;
				}
			}
			var cutters = new ArrayList<List<List<Vec2>>>();
			for (int i = 0; i < shapes.size(); i++) {
				if (i != baseIndex) cutters.add(operands.get(i));
			}
			// The cutters are welded first, so overlapping cutters are removed only once.
			result = PolygonClipper.compute(operands.get(baseIndex),
					PolygonClipper.union(cutters), PolygonClipper.Operation.difference);
			break;
		}

		var added = Shape.asPaths(result);
		var addedIDs = new ArrayList<UUID>();
		for (var path : added) addedIDs.add(path.id);

		// Every closed path taking part maps to the SAME result set, so a grouped vector is
		// replaced as a unit.
		var replacements = new LinkedHashMap<UUID, List<UUID>>();
		for (var shape : shapes) {
			// All paths share one list instance of the new ids.
			for (var path : shape.closed()) replacements.put(path.id, addedIDs);
		}

		int skippedOpen = 0;
		// This counts every open path in the selection, including open paths inside grouped shapes
		// that were used.
		for (var path : selection) if (!path.closed()) skippedOpen++;

		String message = null;
		// An empty result message takes priority over the open-path notice.
		if (added.isEmpty()) {
			message = (kind == Kind.intersect)
					? "The shapes don't overlap, so nothing is left."
					: "Nothing is left.";
		} else if (skippedOpen > 0) {
			message = (skippedOpen == 1)
					? "1 open vector was left as it was."
					: skippedOpen + " open vectors were left as they were.";
		}
		return new VectorCommandResult(replacements, added, message, Map.of());
	}
}
