package com.evmevik.burin.core.machine;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * What a connected machine can do, and why a feature is absent where it is.
 */
public record MachineCapabilities(ControllerFamily family, Map<MachineFeature, String> missing)
{
	/** Copies the missing features into an unmodifiable map. */
	public MachineCapabilities
	{
		// EnumMap keeps the features in enum order, and copying means a map the caller changes
		// later can't alter the record.
		EnumMap<MachineFeature, String> m = new EnumMap<>(MachineFeature.class);
		// A null map counts as nothing missing.
		if (missing != null) m.putAll(missing);
		missing = Collections.unmodifiableMap(m);
	}

	/** A family with nothing missing. */
	public MachineCapabilities(ControllerFamily family)
	{
		// Map.of() passes through the compact constructor, so missing is never null.
		this(family, Map.of());
	}

	/** Whether the feature is present. */
	public boolean has(MachineFeature f) { return !missing.containsKey(f); }

	/** Why the feature is absent, for the control that would otherwise silently do nothing; null when present. */
	public String reason(MachineFeature f) { return missing.get(f); }

	/** GRBL: nothing missing. */
	public static final MachineCapabilities grbl = new MachineCapabilities(ControllerFamily.grbl);

	/** What Marlin lacks, and why. */
	public static final MachineCapabilities marlin = new MachineCapabilities(ControllerFamily.marlin, Map.of(
			MachineFeature.overrides, "Marlin has no feed or spindle overrides while a job runs.",
			MachineFeature.cardRun, "Makivo streams Marlin jobs over USB, one line at a time.",
			MachineFeature.probe, "Marlin builds often leave probing (G38.2) out, so touch the bit off by hand and zero Z.",
			MachineFeature.home, "Marlin homes with G28 only where the machine has endstops. If yours does, type G28 in the console.",
			MachineFeature.spindleControl, "On Marlin the router is switched by hand: M3 can fire a laser output on Marlin builds.",
			MachineFeature.jogHold, "Marlin moves one step per press.",
			MachineFeature.jogCancel, "Marlin can't cancel a move once it has it, so each step finishes.",
			MachineFeature.settingsReport, "Marlin lists its settings with M503 in the console."
		));

	/** What a Buildbotics controller lacks, and why. */
	public static final MachineCapabilities buildbotics = new MachineCapabilities(ControllerFamily.buildbotics, Map.of(
			MachineFeature.overrides, "Change the feed and speed on the controller's own screen.",
			MachineFeature.cardRun, "The job is uploaded to the controller and runs there.",
			MachineFeature.probe, "Probe with the controller's own tool-change routine or its web page.",
			MachineFeature.jogHold, "From Makivo the controller moves one step per press.",
			MachineFeature.jogCancel, "Each step finishes; Stop halts the machine.",
			MachineFeature.settingsReport, "The controller's settings are in its own web page."
		));

	/**
	 * The switch lists every family with no default, so adding a ControllerFamily constant fails
	 * to compile here until it gets an entry.
	 */
	public static MachineCapabilities of(ControllerFamily family)
	{
		return switch (family)
		{
			case grbl -> grbl;
			case marlin -> marlin;
			case buildbotics -> buildbotics;
		};
	}
}
