package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

/**
 * Pure placement math for {@link GridArrayCommand} and {@link CircularArrayCommand}: the list
 * of {@link Transform2D}s a command's run applies to copies of the selection.
 *
 * Each transform is computed from the copy's index directly, never by chaining the previous
 * copy's transform, so copies do not accumulate error relative to one another.
 *
 * Angles are taken in degrees at this boundary.
 */
public final class ArrayLayout {

	private ArrayLayout() {}

	/**
	 * A rectangular grid: successive columns step by `width + gapX` along x, successive rows by
	 * `height + gapY` along y. At least one row and one column are always produced.
	 *
	 * The first transform is the zero translation, which makes the original the array's first
	 * member.
	 */
	public static List<Transform2D> grid(int columns, int rows, double width, double height, double gapX, double gapY) {
		var placements = new ArrayList<Transform2D>();
		// Zero or negative counts are raised to one, so a grid always holds at least the original;
		// for example 3 columns and 2 rows give 6 placements.
		for (int row = 0; row < Math.max(1, rows); row++) {
			for (int column = 0; column < Math.max(1, columns); column++) {
				// Offsets come from the index alone, so with width 10 and gapX 2, column 3 sits at
				// x = 36 with no accumulated drift.
				placements.add(Transform2D.translation(
						column * (width + gapX),
						row * (height + gapY)));
			}
		}
		return placements;
	}

	/**
	 * `count` placements around `center`.
	 *
	 * With `rotateCopies` each placement is a rotation about `center`, so copies turn as they go
	 * round. Without it, each placement is the translation that moves `about` to its rotated
	 * position, so copies stay upright.
	 *
	 * A full 360° sweep steps by 360° / count, so the last copy does not land on the original.
	 * Partial sweeps step by sweep / (count − 1), so the last copy lands at the end of the sweep.
	 * The first placement is always the identity.
	 */
	public static List<Transform2D> circular(int count, double sweepDegrees,
			Vec2 center, Vec2 about, boolean rotateCopies) {
		int copies = Math.max(1, count);
		// A sweep of 360 or -360 counts as a full turn; the tolerance absorbs rounding in the
		// angle value.
		boolean fullTurn = Math.abs(Math.abs(sweepDegrees) - 360) < 1e-9;
		double spanRadians = sweepDegrees * Math.PI / 180;
		// For a full turn with 6 copies the step is 60°, so copy 6 would repeat the original. For
		// a 90° sweep with 4 copies the step is 30°, and the last copy lands at 90°. With a single
		// copy, max(1, …) keeps the divisor from reaching zero.
		double stepRadians = spanRadians / (fullTurn ? copies : Math.max(1, copies - 1));
		var placements = new ArrayList<Transform2D>(copies);
		for (int n = 0; n < copies; n++) {
			double swung = stepRadians * n;
			if (rotateCopies) {
				// A rotation about the circle's centre turns each copy along with its position.
				placements.add(Transform2D.rotation(swung, center));
			} else {
				// Move `about` to its rotated position, leaving the copy upright.
				Vec2 target = Transform2D.rotation(swung, center).apply(about);
				// A translation equal to the displacement of `about` keeps the copy's orientation
				// unchanged.
				placements.add(Transform2D.translation(target.x() - about.x(), target.y() - about.y()));
			}
		}
		return placements;
	}
}
