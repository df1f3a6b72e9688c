package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Objects;

/** A target point with a move kind and optional per-move overrides. */
public record Move(
	MoveKind kind,
	Vec3 to,
	@JsonInclude(JsonInclude.Include.NON_NULL) Float power,      // laser power override (0…1)
	@JsonInclude(JsonInclude.Include.NON_NULL) Float feedScale,  // scale on the tool's feedRate for this move (1 = none)
	@JsonInclude(JsonInclude.Include.NON_NULL) Double dwell      // a pause at the destination
) {
	public Move(MoveKind kind, Vec3 to) {
		this(kind, to, null, null, null);
	}

	public Move(MoveKind kind, Vec3 to, Float power) {
		this(kind, to, power, null, null);
	}

	public Move(MoveKind kind, Vec3 to, Float power, Double dwell) {
		this(kind, to, power, null, dwell);
	}

	public Move withKind(MoveKind k) {
		return new Move(k, to, power, feedScale, dwell);
	}

	public Move withTo(Vec3 t) {
		return new Move(kind, t, power, feedScale, dwell);
	}

	public Move withPower(Float p) {
		return new Move(kind, to, p, feedScale, dwell);
	}

	public Move withFeedScale(Float s) {
		return new Move(kind, to, power, s, dwell);
	}

	public Move withDwell(Double d) {
		return new Move(kind, to, power, feedScale, d);
	}

	/** This move's rate: the tool's plunge rate for plunges, its feed rate for rapids, else its feed rate × this move's scale. */
	public double rate(Tool tool) {
		switch (kind) {
			case plunge:
				return tool.plungeRate;
			case rapid:
				// Rapids report the feed rate and ignore the feed scale.
				return tool.feedRate;
			default:
				// A null scale means 1, e.g. feed 1000 with scale 0.5 gives 500.
				return tool.feedRate * (feedScale == null ? 1.0 : feedScale);
		}
	}

	private static boolean same(Float a, Float b) {
		// Compares by value, so -0.0 equals 0.0 and NaN never equals NaN, unlike Float.equals.
		return a == null ? b == null : b != null && a.floatValue() == b.floatValue();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Move)) return false;
		Move m = (Move) o;
		return kind == m.kind && to.equals(m.to) && same(power, m.power) && same(feedScale, m.feedScale)
				&& (dwell == null ? m.dwell == null : m.dwell != null && dwell.doubleValue() == m.dwell.doubleValue());
	}

	@Override
	public int hashCode() {
		// Adding zero folds -0.0 into 0.0 so the hash matches the value comparison in equals.
		return java.util.Objects.hash(kind, to, power == null ? null : Float.valueOf(power.floatValue() + 0f),
				feedScale == null ? null : Float.valueOf(feedScale.floatValue() + 0f),
				dwell == null ? null : Double.valueOf(dwell.doubleValue() + 0.0));
	}
}
