package com.evmevik.burin.core.machine;

/** How the HTTP side of Buildbotics differs between the two firmware generations. */
public enum BuildboticsAPI {
	/** Multipart upload into the home folder, started by file path. */
	upstream,
	/** Raw upload to /api/file, started with /api/start. */
	onefinity;

	/**
	 * The raw value is the constant's name, so renaming a constant changes the value.
	 */
	public String rawValue() {
		return name();
	}
}
