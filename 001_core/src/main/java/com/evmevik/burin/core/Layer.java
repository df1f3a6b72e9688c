package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.extensions.ParameterDescriptor;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * A document layer with a name, color, visibility and lock state, cut-order and output flags, and optional
 * laser defaults.
 */
public final class Layer {
	@JsonProperty("id")
	public UUID id = UUID.randomUUID();
	@JsonProperty("name")
	public String name = "Layer";
	@JsonProperty("color")
	public String color = palette.get(0);
	@JsonProperty("visible")
	public boolean visible = true;
	@JsonProperty("locked")
	public boolean locked;
	/**
	 * Cut order (router and laser): toolpaths on lower-numbered layers are cut first.
	 */
	@JsonIgnore
	public int priority;
	/**
	 * When off, the layer is left out of output: its router and laser toolpaths are dropped from Save G-code,
	 * Send and Simulate, and from Toolpaths from layers. Hiding a layer never does the same.
	 */
	@JsonIgnore
	public boolean output = true;

	/** The layer's laser settings; null when not set. */
	@JsonProperty("laser")
	public LayerLaserSettings laser;

	public static final String defaultName = "Layer 1";
	public static final List<String> palette = List.of(
		"#000000", "#0000FF", "#FF0000", "#00E000", "#D0D000", "#FF8000",
		"#00E0E0", "#FF00FF", "#B4B4B4", "#0000A0", "#A00000", "#00A000"
	);

	public Layer(UUID id, String name, String color, boolean visible, boolean locked,
			LayerLaserSettings laser) {
		this(id, name, color, visible, locked, 0, true, laser);
	}

	public Layer(UUID id, String name, String color, boolean visible, boolean locked,
			int priority, boolean output, LayerLaserSettings laser) {
		this.id = id;
		this.name = name;
		String c = normalizedColor(color);
		// An unparseable color becomes black, the first palette entry, so `color` always holds
		// `#RRGGBB`.
		this.color = c != null ? c : palette.get(0);
		this.visible = visible;
		this.locked = locked;
		this.priority = priority;
		this.output = output;
		this.laser = laser;
	}

	@JsonCreator
	static Layer fromJson(@JsonProperty("id") UUID id,
			@JsonProperty("name") String name,
			@JsonProperty("color") String color,
			@JsonProperty("visible") Boolean visible,
			@JsonProperty("locked") Boolean locked,
			@JsonProperty("priority") Integer priority,
			@JsonProperty("output") Boolean output,
			@JsonProperty("laser") JsonNode laser) {
		LayerLaserSettings settings = null;
		Integer legacyPriority = null;
		Boolean legacyEnabled = null;
		// A laser block that isn't a JSON object is ignored and the layer gets no laser settings.
		if (laser != null && laser.isObject()) {
			try {
				settings = BurinJson.mapper().treeToValue(laser, LayerLaserSettings.class);
			} catch (JsonProcessingException e) {
				// Wraps the mapping failure so the message names the `laser` block it came from.
				throw new IllegalArgumentException("laser: " + e.getOriginalMessage(), e);
			}
			// pre-`output` files kept these two on the block instead of the layer
			JsonNode p = laser.get("priority");
			// Only an integral number counts; a fractional or string priority is ignored and falls
			// back to 0.
			if (p != null && p.isIntegralNumber()) legacyPriority = p.intValue();
			JsonNode en = laser.get("enabled");
			if (en != null && en.isBoolean()) legacyEnabled = en.booleanValue();
		}
		return new Layer(
			id != null ? id : UUID.randomUUID(),
			name != null ? name : "Layer",
			color == null ? palette.get(0) : color,
			visible == null || visible.booleanValue(),
			locked != null && locked.booleanValue(),
			priority != null ? priority.intValue() : legacyPriority != null ? legacyPriority.intValue() : 0,
			output != null ? output.booleanValue() : legacyEnabled == null || legacyEnabled.booleanValue(),
			settings
		);
	}

	// The two flags are omitted at their defaults.
	@JsonProperty("priority")
	private Integer priorityJson() { return priority != 0 ? Integer.valueOf(priority) : null; }
	@JsonProperty("output")
	private Boolean outputJson() { return output ? null : Boolean.FALSE; }

	public Layer(String name) { this(UUID.randomUUID(), name, palette.get(0), true, false, null); }
	public Layer(String name, String color) { this(UUID.randomUUID(), name, color, true, false, null); }

	/**
	 * Laser settings are copied so the copy never shares a mutable block with this layer.
	 */
	public Layer copy() { return new Layer(id, name, color, visible, locked, priority, output, laser == null ? null : laser.copy()); }

	/**
	 * The range keeps edited priorities between -1000 and 1000; the field itself has no bound.
	 */
	public static final ParameterDescriptor priorityParameter = com.evmevik.burin.core.extensions.ParameterDescriptor.integer(
		"priority", "Priority", 0, new ClosedRange(-1000, 1000),
		"Cut order: toolpaths on layers with a lower number are cut first (router and laser). Equal numbers go in the layer order, then the layer's own order.",
		"Output"
	);
	public static final ParameterDescriptor outputParameter = com.evmevik.burin.core.extensions.ParameterDescriptor.bool(
		"output", "Output", true,
		"Off: this layer's toolpaths (router and laser) are left out of Save G-code, Send and Simulate, and out of Toolpaths from layers. Hiding a layer doesn't do this; hidden layers still cut.",
		"Output"
	);
	public static final List<ParameterDescriptor> outputParameters = List.of(priorityParameter, outputParameter);

	/** The layer color as 0…1 RGB; black if the hex doesn't parse. */
	public double[] rgb() {
		double[] c = rgb(color);
		return c != null ? c : new double[]{0, 0, 0};
	}

	/** Normalizes a `#RGB`/`#RRGGBB` (any case, optional `#`) to `#RRGGBB`, or null if the string isn't a hex color. */
	public static String normalizedColor(String s) {
		// A null string throws here; callers pass non-null or handle the exception.
		String h = s.strip();
		if (h.startsWith("#")) h = h.substring(1);
		// Short form doubles each digit, e.g. `f0a` becomes `ff00aa`.
		if (h.length() == 3) {
			StringBuilder b = new StringBuilder();
			for (char c : h.toCharArray()) {
				b.append(c).append(c);
			}
			h = b.toString();
		}
		if (h.length() != 6) {
			return null;
		}
		for (char c : h.toCharArray()) {
			// Character.digit also accepts non-ASCII digits, so every character is checked here
			// before parseInt runs.
			if (Character.digit(c, 16) < 0) {
				return null;
			}
		}
		return "#" + h.toUpperCase(Locale.ROOT);
	}

	/** This hex color as 0…1 RGB, or null if it isn't a hex color. */
	public static double[] rgb(String hex) {
		String n = normalizedColor(hex);
		if (n == null) {
			return null;
		}
		// Safe to parse: after normalising the value is six hex digits, e.g. `#FF8000` gives
		// 16744448, read as R 1.0, G 0.502, B 0.
		int v = Integer.parseInt(n.substring(1), 16);
		return new double[]{
			(v >> 16 & 255) / 255.0,
			(v >> 8 & 255) / 255.0,
			(v & 255) / 255.0
		};
	}

	/** A 0…1 RGB color as uppercase `#RRGGBB` hex. */
	public static String hex(double r, double g, double b) {
		return String.format(Locale.ROOT, "#%02X%02X%02X", c(r), c(g), c(b));
	}

	private static int c(double x) {
		// Clamps to 0…1 before scaling, e.g. 0.5 → 128 (127.5 rounded up) and 1.2 → 255.
		return (int) Math.round(Math.min(1, Math.max(0, x)) * 255);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Layer)) {
			return false;
		}
		Layer l = (Layer) o;
		// Every field counts, including id, so two layers with the same settings but different ids
		// differ.
		return Objects.equals(id, l.id) && Objects.equals(name, l.name) && Objects.equals(color, l.color)
			&& visible == l.visible && locked == l.locked && priority == l.priority
			&& output == l.output && Objects.equals(laser, l.laser);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, name, color, visible, locked, priority, output, laser);
	}

	@Override
	public String toString() {
		return "Layer(" + name + ", " + color + ")";
	}
}
