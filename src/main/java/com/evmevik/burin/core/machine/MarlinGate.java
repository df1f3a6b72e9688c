package com.evmevik.burin.core.machine;

import java.util.Locale;
import java.util.Set;

/**
 * Which Marlin lines only read state: lines that clean to nothing, and a few queries.
 */
public final class MarlinGate
{
	private MarlinGate() {}

	/** Marlin commands that read state and move nothing. */
	public static final Set<String> readOnlyLines = Set.of("M115", "M114", "M503", "M119");

	public static boolean isReadOnly(final String line)
	{
		final var clean = Marlin.clean(line);
		// Comment-only, blank and "%" lines clean to null and count as read-only. A query with
		// arguments, such as "M114 D", does not match.
		return clean == null || readOnlyLines.contains(clean.toUpperCase(Locale.ROOT));
	}
}
