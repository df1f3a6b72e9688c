package com.evmevik.burin.core.machine;

/**
 * Marlin's wording, where it differs from Grbl's.
 */
public final class MarlinText
{
	private MarlinText() {}

	/** The answer to a $ command typed for a Marlin machine. */
	public static final String grblCommand =
		"Marlin doesn't use $ commands. It lists its settings with M503;"
			+ " homing is G28 on machines with endstops.";

	/** After an emergency stop (M112), which only a reset undoes. */
	public static final String emergencyStop =
		"Marlin stopped everything (M112) and needs a reset:"
			+ " press the board's reset button or switch it off and on, then connect again.";

	/** After a stop (M410). */
	public static final String stopped =
		"Stopped. Marlin stops the motors at once (M410),"
			+ " so the machine may have lost its position: check the zero before the next run.";

	/** Shown while a job is paused. */
	public static final String pausedNote =
		"Marlin finishes the moves it already has (up to about 16), then waits."
			+ " The router keeps spinning.";

	/** When Marlin keeps asking for the same line again. */
	public static final String resendFailed =
		"The USB link keeps garbling lines (Marlin asked for the same line again and again),"
			+ " so the job is paused. Check the cable, then press Resume.";

	/** {@code why} is the reason Marlin gave for halting. */
	public static String halted(final String why)
	{
		return "Marlin halted (" + why + ") and needs a reset:"
			+ " press the board's reset button or switch it off and on, then connect again.";
	}

	/// The same words as the Grbl connection uses.
	public static String stoppedAnswering(final String noun, final boolean hadJob)
	{
		// Keeps the Marlin wording identical to the Grbl wording for this case.
		return GrblConnection.stoppedAnsweringMessage(noun, hadJob);
	}
}
