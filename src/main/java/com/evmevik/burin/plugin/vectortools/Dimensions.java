package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.DetMath;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

/**
 * Measurement text for one segment of a path, computed on the fly and never stored.
 */
public final class Dimensions {
	private Dimensions() {}

	/**
	 * What one segment measures, as one line of parts separated by two spaces: the length with
	 * its unit, then ΔX and ΔY when the segment is diagonal, then its angle in degrees.
	 *
	 * For a horizontal or vertical segment ΔX/ΔY would only repeat the length, so they are left
	 * out.
	 */
	public static String measurementText(Vec2 a, Vec2 b, Units units) {
		var d = b.minus(a);
		List<String> parts = new ArrayList<>();
		parts.add(units.format(d.length()) + " " + units.abbreviation());
		// Both components must be non-zero. A purely horizontal or vertical segment shows only its
		// length and angle.
		if (Math.abs(d.x()) > 1e-9 && Math.abs(d.y()) > 1e-9) {
			parts.add("ΔX " + units.format(Math.abs(d.x())));
			parts.add("ΔY " + units.format(Math.abs(d.y())));
		}
		// A zero-length segment has no direction, so no angle is shown.
		if (d.length() > 1e-9) {
			// The angle is measured from the +x axis and falls in (-180°, 180°], with one decimal
			// place.
			parts.add(CFormat.fixed(DetMath.atan2(d.y(), d.x()) * 180 / Math.PI, 1) + "°");
		}
		return String.join("  ", parts);
	}
}
