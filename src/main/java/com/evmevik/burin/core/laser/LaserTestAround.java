package com.evmevik.burin.core.laser;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.extensions.ParameterValue;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.toolpaths.LaserCutStrategy;
import com.evmevik.burin.core.toolpaths.LaserEngraveStrategy;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;
import com.evmevik.burin.core.toolpaths.LaserParameters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Material test around a toolpath's own power and speed. */
public final class LaserTestAround {
	/** Parameter on a test square holding the ID of what it tests. */
	public static final String testOfKey = "testOf";
	/** Parameter on a test's label toolpath holding the ID of what it labels. */
	public static final String labelsOfKey = "testLabelsOf";
	/** Squares per axis. */
	public static final int steps = 5;
	public static final String button = "Test around these settings\u2026";
	public static final String buttonHelp = "Burn a grid of squares from 0.7\u00d7 to 1.3\u00d7 this power and speed, made with this toolpath's settings. Pick the best one here afterwards.";
	public static final String bestSquare = "Best test square";
	public static final String choose = "Choose\u2026";
	public static final String bestHelp = "Copies that square's power and speed into this toolpath. Passes with their own values keep them.";
	public static final String remove = "Remove the test";
	public static final String removeUndo = "Remove material test";

	private LaserTestAround() {}

	public static String sheetNote(String name) {
		return (
			"The squares use \u201c" +
			name +
			"\u201d's settings. Burn them on a scrap of the material, then open \u201c" +
			name +
			"\u201d and choose the best one under Best test square."
		);
	}

	// Ranges
	//
	// A 0.7x-1.3x grid around the toolpath's own power and speed.

	public static ClosedRange powerRange(double power) {
		// Example: power 0.5 gives 0.35 to 0.65; power 0.9 gives 0.63 to 1, since the top is
		// clamped to full power.
		return new ClosedRange(clampPower(0.7 * power), clampPower(1.3 * power));
	}

	private static double clampPower(double v) {
		// Keeps power in [0.05, 1], so even a zero-power toolpath tests at 5% rather than zero.
		return Math.min(1, Math.max(0.05, v));
	}

	/** A known positive top speed caps both ends. */
	public static ClosedRange speedRange(double speed, Double topSpeed) {
		var lo = 0.7 * speed;
		var hi = 1.3 * speed;
		// A null or non-positive top speed leaves the range uncapped. When the top speed is below
		// 0.7x, both ends collapse to it and every column runs at one speed.
		if (topSpeed != null && topSpeed > 0) {
			lo = Math.min(lo, topSpeed);
			hi = Math.min(hi, topSpeed);
		}
		return new ClosedRange(lo, hi);
	}

	/** True for laser cut toolpaths. */
	public static boolean testsCut(ToolpathSpec spec) {
		return spec.kind.equals(LaserCutStrategy.kindID);
	}

	// Squares

	/**
	 * A test square's own parameters, given the toolpath it tests. An image passes on only its scan
	 * settings; any other kind passes on everything except the test links and the pass table.
	 */
	public static ParameterValues squareParameters(ToolpathSpec source) {
		ParameterValues out;
		// An image square does not copy the image settings as a whole; it gets only the scan keys
		// listed here, and only those the source actually holds.
		if (source.kind.equals(LaserImageStrategy.kindID)) {
			out = new ParameterValues();
			for (var key : List.of(
				LaserImageStrategy.interval.key(),
				LaserImageStrategy.bidirectional.key(),
				LaserParameters.overscan.key(),
				LaserParameters.scanOffset.key(),
				LaserParameters.passes.key(),
				LaserParameters.powerMode.key()
			)) {
				var v = source.parameters.get(key);
				if (v != null) out.put(key, v);
			}
			// The image's scan angle becomes the square's engrave angle.
			var angle = parse(source.parameters.string(LaserImageStrategy.scanAngle));
			// A scan angle that is missing or not a number leaves the square's angle at its
			// default.
			if (angle != null) out.set(LaserEngraveStrategy.angle.key(), angle);
			// This returns early, so an image's pass table is never turned into a pass count here.
			return out;
		} else {
			out = source.parameters.copy();
		}
		// A square carries no test links and no pass table of its own.
		for (var key : List.of(
			testOfKey,
			labelsOfKey,
			LaserParameters.passTable.key(),
			"passList"
		)) {
			// Putting null clears each key. "passList" is cleared with the table flag so that no
			// orphan rows are carried over.
			out.put(key, null);
		}
		// The source's pass table becomes a plain pass count.
		var rows = LaserParameters.passTable(source);
		// Example: a table with three rows becomes passes = 3.
		if (rows != null) out.set(LaserParameters.passes.key(), rows.size());
		return out;
	}

	private static Double parse(String s) {
		try {
			// Surrounding whitespace is allowed. Any unparseable text gives null instead of
			// throwing.
			return s == null ? null : Double.valueOf(s.strip());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static UUID uuid(String s) {
		// A missing or malformed ID counts as no link at all, so a toolpath like that never
		// matches any test.
		if (s == null || s.isEmpty()) return null;
		try {
			return UUID.fromString(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The ID a square tests, or null. */
	public static UUID source(ToolpathSpec spec) {
		return uuid(spec.parameters.string(testOfKey, ""));
	}

	/** Whether a toolpath is one of the test squares for `id`, or the test's label toolpath. */
	public static boolean belongs(ToolpathSpec spec, UUID id) {
		return (
			id.equals(source(spec)) ||
			id.equals(uuid(spec.parameters.string(labelsOfKey, "")))
		);
	}

	/** The squares testing `id`, in list order. */
	public static List<ToolpathSpec> squares(UUID id, List<ToolpathSpec> toolpaths) {
		var out = new ArrayList<ToolpathSpec>();
		for (var t : toolpaths) {
			if (id.equals(source(t))) {
				out.add(t);
			}
		}
		return out;
	}

	/** A square's label: the power and feed it cut at. */
	public static String squareLabel(ToolpathSpec square, Units units) {
		return (
			Math.round(square.tool.laserPower * 100) +
			"% \u00b7 " +
			LaserParameters.feedText(square.tool.feedRate, units)
		);
	}

	private static boolean same(double a, double b) {
		// Relative tolerance of one part in a million, with an absolute floor of 1e-06 for values
		// below 1. This lets values that went through text compare equal.
		return Math.abs(a - b) <= 1e-06 * Math.max(1, Math.abs(b));
	}

	/**
	 * Copies the square's power and speed into the toolpath. Pass table rows that used the old values
	 * take the new ones; rows with their own values keep them.
	 */
	public static void applyBest(ToolpathSpec square, ToolpathSpec spec) {
		var oldPower = spec.tool.laserPower;
		var oldSpeed = spec.tool.feedRate;
		var power = square.tool.laserPower;
		var speed = square.tool.feedRate;
		// These are set before the rows are compared, which is why the old values were captured
		// first.
		spec.tool.laserPower = power;
		spec.tool.feedRate = speed;
		// Without a pass table only the tool values change; the pass rows are left untouched.
		if (!spec.parameters.bool(LaserParameters.passTable)) return;
		var rows = LaserParameters.passRows(spec.parameters.string("passList", ""));
		if (rows.isEmpty()) return;
		var updated = new ArrayList<LaserParameters.Pass>();
		for (var r : rows) {
			updated.add(new LaserParameters.Pass(
				same(r.power(), oldPower) ? power : r.power(),
				r.speed() > 0 && same(r.speed(), oldSpeed) ? speed : r.speed()
			));
		}
		spec.parameters.set("passList", LaserParameters.passListText(updated));
	}

	/** Removes the test's toolpaths and their paths; false when there was nothing to remove. */
	public static boolean remove(UUID id, Project project) {
		Set<UUID> gone = new HashSet<>();
		Set<UUID> paths = new HashSet<>();
		for (var t : project.toolpaths) {
			if (!belongs(t, id)) continue;
			gone.add(t.id);
			paths.addAll(t.pathIDs);
		}
		// Nothing was matched, so the project stays unchanged.
		if (gone.isEmpty()) return false;
		project.toolpaths.removeIf(t -> gone.contains(t.id));
		project.paths.removeIf(p -> paths.contains(p.id));
		for (var t : project.toolpaths) {
			// Other toolpaths may have shared these paths, so their references are dropped too,
			// and no ID is left pointing at a deleted path.
			t.pathIDs.removeIf(paths::contains);
		}
		return true;
	}
}
