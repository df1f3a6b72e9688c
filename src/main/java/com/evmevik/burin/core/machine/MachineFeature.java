package com.evmevik.burin.core.machine;

/**
 * One optional capability of a machine, which some controllers lack.
 */
public enum MachineFeature
{
	overrides,
	cardRun,
	probe,
	home,
	/**
	 * Marlin and Buildbotics both keep unlock, since neither lists it among its missing features.
	 */
	unlock,
	spindleControl,
	jogHold,
	jogCancel,
	/**
	 * Stored by name, so renaming a constant breaks stored values.
	 */
	settingsReport;

	/** The stored name; equals the case name. */
	public String rawValue() { return name(); }
}
