package com.evmevik.burin.core.machine;

import java.util.logging.Logger;

/**
 * The machine session's diagnostic log: notes go to the
 * {@code com.burin.app.grbl} logger at info level.
 */
public final class MachineEventLog
{
	/**
	 * Uses java.util.logging, so the handler and level configured for that logger decide where
	 * notes end up.
	 */
	private static final Logger LOG = Logger.getLogger("com.burin.app.grbl");

	private MachineEventLog() { }

	/**
	 * Info level: a logger set above info drops every note.
	 */
	public static void note(String text) { LOG.info(text); }
}
