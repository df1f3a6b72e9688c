package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Where a controller's machine can be, per axis: the travel from $130–$132, placed in negative
 * or positive space by the homing direction in $23 and by known positions. An axis whose side
 * is in doubt keeps the other range as well.
 */
public record MachineTravel(List<Axis> axes, boolean softLimits, boolean homing)
{
	public record Axis(TravelRange range, TravelRange other) { }

	/// How far past the machine's travel a position may lie and still count as inside it.
	public static final double positionTolerance = 1.5;

	/**
	 * The machine's travel, or null when the controller has not reported any.
	 *
	 * @param espFirmware whether the controller runs ESP firmware, which puts an axis whose
	 *        $23 bit is set in positive space; null when not known.
	 */
	public static MachineTravel from(final GrblSettings settings, final List<Vec3> positions,
		final Boolean espFirmware)
	{
		final Double m23 = settings.number(23);
		// The $23 value is cut to an int and used as a bit mask, with bit 0 for X, bit 1 for Y and
		// bit 2 for Z. A missing $23 counts as no bits set, so every axis is placed in negative
		// space.
		final var mask = m23 == null ? 0 : (int) m23.doubleValue();
		final List<Axis> axes = new ArrayList<Axis>();
		for (var i = 0; i < 3; i++)
		{
			final Double travel = settings.number(130 + i);
			// A missing, zero, negative or NaN travel leaves a null slot, so axes always holds
			// three entries in X, Y, Z order.
			if (travel == null || !(travel > 0))
				axes.add(null);
			else
			{
				final var negative = new TravelRange(-travel, 0);
				final var positive = new TravelRange(0, travel);

				final var homesToMin = (mask & (1 << i)) != 0;
				final var homesTowardMax = homesToMin && Boolean.TRUE.equals(espFirmware);
				final var byRetract = homesTowardMax ? positive : negative;
				/// With the firmware unknown, an axis whose $23 bit is set could lie either way.
				final var ruleSure = !homesToMin || espFirmware != null;

				/// A range that every known position fits, and the other does not, decides the axis.
				var fitsNegative = true;
				var fitsPositive = true;
				for (final var position : positions)
				{
					final var v = (i == 0) ? position.x() : (i == 1) ? position.y() : position.z();
					if (!negative.contains(v, positionTolerance))
						fitsNegative = false;
					if (!positive.contains(v, positionTolerance))
						fitsPositive = false;
				}
				final var theOther = byRetract.equals(negative) ? positive : negative;
				// When both ranges fit every position (always so with no positions), the rule
				// decides, keeping the other range only if the rule is unsure. When neither fits,
				// the rule's range is kept along with the other one.
				axes.add((fitsNegative && !fitsPositive) ? new Axis(negative, null)
					: (!fitsNegative && fitsPositive) ? new Axis(positive, null)
					: fitsNegative ? new Axis(byRetract, ruleSure ? null : theOther)
					: new Axis(byRetract, theOther));
			}
		}
		final Double softLimits = settings.number(20);
		// Null only when all three axes lack travel. Soft limits count as on only for $20 exactly
		// 1.
		return axes.stream().allMatch(a -> a == null) ? null
			: new MachineTravel(Collections.unmodifiableList(axes),
				softLimits != null && softLimits == 1.0, settings.homingEnabled());
	}

	/**
	 * Can return null for an axis with no reported travel.
	 */
	public Axis axis(final TravelAxis axis) { return axes.get(axis.index()); }
}
