/*
 * Holds a layer's default laser mode, power, speed, passes and Z step, and carries them between
 * three forms: JSON, a `ParameterValues` map described by the static descriptors, and a
 * `ToolpathSpec`. `fromParameterValues` and `parameterValues` convert between the map and the
 * object. `apply` pushes the settings onto a laser toolpath spec, clamping each value into its
 * allowed range. `Mode` ties each layer mode to a toolpath kind, a label and a symbol.
 */
package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.toolpaths.LaserCutStrategy;
import com.evmevik.burin.core.toolpaths.LaserEngraveStrategy;
import com.evmevik.burin.core.toolpaths.LaserImageStrategy;
import com.evmevik.burin.core.toolpaths.LaserParameters;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Layer-default laser parameters, applied to laser toolpaths on the layer. */
public final class LayerLaserSettings {
	public enum Mode {
		cut,
		fill,
		line,
		fillLine,
		offsetFill,
		image;

		public String rawValue() { return name(); }

		/**
		 * Matches the constant name exactly and case-sensitively; unknown or null input gives
		 * null, and callers here fall back to `cut`.
		 */
		public static Mode fromRawValue(String raw) {
			for (Mode m : values()) {
				if (m.name().equals(raw)) {
					return m;
				}
			}
			return null;
		}

		public String label() {
			switch (this) {
				case cut: return "Cut";
				case fill: return "Engrave: fill";
				case line: return "Engrave: line";
				case fillLine: return "Engrave: fill + line";
				case offsetFill: return "Engrave: offset fill";
				case image: return "Image";
			}
			throw new IllegalStateException();
		}

		/**
		 * Only `cut` and `image` have their own strategies; the four engrave modes all map to the
		 * engrave kind, which `apply` checks before passing the mode on.
		 */
		public ToolpathKind kind() {
			switch (this) {
				case cut: return LaserCutStrategy.kindID;
				case image: return LaserImageStrategy.kindID;
				default: return LaserEngraveStrategy.kindID;
			}
		}

		public String symbol() {
			switch (this) {
				case cut: return "scissors";
				case image: return "photo";
				default: return "line.3.horizontal";
			}
		}
	}

	@JsonProperty("mode")
	public Mode mode;
	@JsonProperty("power")
	public double power;    // 0…1 share of the laser's maximum
	@JsonProperty("speed")
	public double speed;    // feed rate
	@JsonProperty("passes")
	public int passes;    // ≥ 1
	@JsonProperty("zStep")
	public double zStep;   // ≤ 0 → drop before each pass; 0 → single-depth

	/**
	 * These defaults are the same as the descriptor defaults built in the static block, so a fresh
	 * object matches an empty parameter form.
	 */
	public LayerLaserSettings() {
		this.mode = Mode.cut;
		this.power = 0.6;
		this.speed = 1500;
		this.passes = 1;
		this.zStep = 0;
	}

	public LayerLaserSettings(Mode mode, double power, double speed, int passes, double zStep) {
		this.mode = mode;
		this.power = power;
		this.speed = speed;
		this.passes = passes;
		this.zStep = zStep;
	}

	public LayerLaserSettings copy() { return new LayerLaserSettings(mode, power, speed, passes, zStep); }

	/**
	 * An unknown or missing mode string in JSON falls back to `cut` instead of failing the whole
	 * read.
	 */
	@JsonSetter("mode")
	private void setModeJson(String raw) {
		Mode m = Mode.fromRawValue(raw);
		this.mode = m != null ? m : Mode.cut;
	}

	public static final ParameterDescriptor modeParameter;
	public static final ParameterDescriptor powerParameter;
	public static final ParameterDescriptor speedParameter;
	public static final ParameterDescriptor passesParameter;
	public static final ParameterDescriptor zStepParameter;
	public static final List<ParameterDescriptor> parameters;

	static {
		// Choices follow the enum's declaration order, so the menu lists modes in that order.
		List<ParameterDescriptor.Choice> options = new ArrayList<>();
		for (Mode m : Mode.values()) {
			options.add(new ParameterDescriptor.Choice(m.rawValue(), m.label()));
		}
		modeParameter = ParameterDescriptor.choice(
			"mode", "Mode", options, Mode.cut.rawValue(),
			"What Toolpaths from layers makes for this layer: a Laser Cut along the vectors, a Laser Engrave (fill, outline or both) or a Laser Image of a placed picture. Toolpaths you add yourself keep the type you pick.",
			"Laser defaults"
		);
		powerParameter = ParameterDescriptor.percent(
			"power", "Power", 0.6, new ClosedRange(0, 1),
			"Laser power a laser toolpath on this layer starts with, as a share of the laser's maximum.",
			"Laser defaults"
		);
		speedParameter = ParameterDescriptor.feed(
			"speed", "Speed", 1500, new ClosedRange(1, 30000),
			"How fast the head moves while burning this layer.",
			"Laser defaults"
		);
		passesParameter = ParameterDescriptor.integer(
			"passes", "Passes", 1, new ClosedRange(1, 50),
			"How many times to go over each shape on this layer.",
			"Laser defaults"
		);
		zStepParameter = ParameterDescriptor.length(
			"zStep", "Z step per pass", 0, new ClosedRange(-5, 0),
			"Lower the head this much before each pass (negative). Needs a laser with a Z axis.",
			"Laser defaults"
		);
		parameters = List.of(modeParameter, powerParameter, speedParameter, passesParameter, zStepParameter);
	}

	/**
	 * Stores each field under its descriptor's key, the same keys `fromParameterValues` reads
	 * back.
	 */
	public ParameterValues parameterValues() {
		ParameterValues v = new ParameterValues();
		v.set(modeParameter.key(), mode.rawValue());
		v.set(powerParameter.key(), power);
		v.set(speedParameter.key(), speed);
		v.set(passesParameter.key(), passes);
		v.set(zStepParameter.key(), zStep);
		return v;
	}

	public static LayerLaserSettings fromParameterValues(ParameterValues values) {
		ParameterValues v = values.copy();
		// Sanitizes against the full descriptor list before reading, and works on a copy so the
		// caller's values are not touched; a mode string that still doesn't match any constant
		// becomes `cut`.
		v.sanitize(parameters);
		Mode m = Mode.fromRawValue(v.string(modeParameter));
		return new LayerLaserSettings(
			m != null ? m : Mode.cut,
			v.doubleValue(powerParameter),
			v.doubleValue(speedParameter),
			v.integer(passesParameter),
			v.doubleValue(zStepParameter)
		);
	}

	public void apply(ToolpathSpec spec, List<ParameterDescriptor> declared) {
		// Specs with non-laser tools are left entirely untouched.
		if (!spec.tool.isLaser()) {
			return;
		}
		// Power is clamped to 0…1 and speed to at least 1, so 1.3 becomes 1.0, -0.2 becomes 0.0,
		// and a speed of 0 becomes 1.
		spec.tool.laserPower = Math.min(1.0, Math.max(0.0, power));
		spec.tool.feedRate = Math.max(1.0, speed);

		// Passes and z-step only go to toolpaths that declare them; the engrave mode only to an
		// engrave toolpath, and only while this layer's mode is an engrave mode.
		Set<String> keys = new HashSet<>();
		for (ParameterDescriptor d : declared) {
			keys.add(d.key());
		}
		// Zero or negative passes become 1.
		if (keys.contains(LaserParameters.passes.key())) {
			spec.parameters.set(LaserParameters.passes.key(), Math.max(1, passes));
		}
		if (keys.contains(LaserParameters.zStep.key())) {
			// Clamped to zero or below: the z-step only ever lowers the head.
			spec.parameters.set(LaserParameters.zStep.key(), Math.min(0.0, zStep));
		}
		// Example: a `fillLine` layer applied to an engrave spec sets its mode to "fillLine",
		// while a `cut` or `image` layer applied to that spec leaves the spec's mode as it was.
		if (spec.kind.equals(LaserEngraveStrategy.kindID) && mode.kind().equals(LaserEngraveStrategy.kindID)) {
			spec.parameters.set(LaserEngraveStrategy.mode.key(), mode.rawValue());
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LayerLaserSettings)) {
			return false;
		}
		LayerLaserSettings s = (LayerLaserSettings) o;
		// Doubles are compared with `==`, as in `JobSetup`.
		return mode == s.mode && power == s.power && speed == s.speed && passes == s.passes && zStep == s.zStep;
	}

	@Override
	public int hashCode() {
		// Adding 0.0 folds -0.0 into 0.0 so the hash agrees with `equals`.
		return Objects.hash(mode, power + 0.0, speed + 0.0, passes, zStep + 0.0);
	}
}
