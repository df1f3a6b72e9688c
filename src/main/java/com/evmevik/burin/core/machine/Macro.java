package com.evmevik.burin.core.machine;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.evmevik.burin.core.catalog.CatalogJson;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A named list of lines to send to the machine, run from a toolbar button. */
@JsonPropertyOrder({"name", "lines"})
public record Macro(@JsonProperty("name") String name,
	@JsonProperty("lines") List<String> lines)
{
	// There are exactly buttonCount entries, so buttons() can fill any slot from these defaults.
	public static final List<Macro> defaults = List.of(
		new Macro("Home", List.of("$H")),
		new Macro("Unlock", List.of("$X")),
		new Macro("Status", List.of("?")),
		new Macro("Settings", List.of("$$"))
	);

	@JsonCreator
	public Macro
	{
		// Copies the list so that later changes to the caller's list cannot reach the macro.
		// List.copyOf rejects a null list or a null line.
		lines = List.copyOf(lines);
	}

	/** The default buttons for {@code family}. */
	public static List<Macro> defaults(final ControllerFamily family)
	{
		return switch (family)
		{
			case grbl -> defaults;
			case marlin -> List.of(new Macro("Status", List.of("?")),
				new Macro("Settings", List.of("M503")), new Macro("Endstops", List.of("M119")),
				new Macro("Clear Stop", List.of("M999")));
			case buildbotics ->
				List.of(new Macro("Status", List.of("?")),
					new Macro("Spindle Off", List.of("M5")),
					new Macro("Millimeters", List.of("G21")),
					new Macro("Absolute", List.of("G90")));
		};
	}

	/** The toolbar's four buttons: the saved ones where they exist, the defaults for the rest. */
	public static List<Macro> buttons(final List<Macro> saved)
	{
		return buttons(saved, ControllerFamily.grbl);
	}

	/** {@link #buttons(List)} against {@code family}'s defaults. */
	public static List<Macro> buttons(final List<Macro> saved, final ControllerFamily family)
	{
		final var d = defaults(family);
		final List<Macro> out = new ArrayList<>();
		for (var i = 0; i < buttonCount; i++)
			out.add(i < saved.size() ? saved.get(i) : d.get(i));
		return out;
	}

	public static final int buttonCount = 4;

	/** Seconds to wait for an answer to {@code line}; homing ($H) gets far longer than anything else. */
	public static double timeout(final String line)
	{
		// The prefix check ignores case and covers "$h" and "$HX" alike, giving 120 s; every other
		// line gets 10 s.
		return line.toUpperCase(Locale.ROOT).startsWith("$H") ? 120 : 10;
	}

	public ObjectNode toJson()
	{
		final var o = CatalogJson.object();
		o.put("name", name);
		o.set("lines", CatalogJson.strings(lines));
		return o;
	}

	public static Macro fromJson(final JsonNode n)
	{
		final var lines = CatalogJson.optStrings(n, "lines");
		if (lines == null)
			throw new CatalogJson.DecodingError("A macro has no \"lines\".");
		// A missing "lines" is an error here, while the name is left to CatalogJson.string to
		// handle.
		return new Macro(CatalogJson.string(n, "name"), lines);
	}

	public static ArrayNode toJson(final List<Macro> macros)
	{
		final ArrayNode a = CatalogJson.object().arrayNode();
		for (final var m : macros) a.add(m.toJson());
		return a;
	}
}
