package com.evmevik.burin.core.machine;

/**
 * One way of saying what stopped the machine: an ALARM during a run, a controller reset, or a
 * memory card run that ended while nobody was watching.
 */
public final class MachineStopText
{
	private MachineStopText() {}

	public static final String ok = "OK";

	/** "The Buildbotics stopped". */
	public static String title(final String noun)
	{
		return "The " + noun + " stopped";
	}

	/** The reason, with no firmware to read alarm text from. */
	public static String reason(final Integer code, final Double elapsedSeconds)
	{
		return reason(code, elapsedSeconds, null);
	}

	/**
	 * The reason, with the text of alarms past the common ones read from {@code firmware}'s table.
	 * A null code means the controller reset.
	 */
	public static String reason(final Integer code, final Double elapsedSeconds,
		final ControllerFirmware firmware)
	{
		final String what;
		if (code == null)
			what = "the controller reset";
		else
		{
			/// The common alarms get plain words; the rest use the firmware's text.
			final String text = switch (code)
			{
				case 1 -> "ALARM:1, a limit switch was hit";
				case 2 -> "ALARM:2, a move went past the machine's travel";
				case 3 -> "ALARM:3, it was reset while moving";
				default ->
				{
					// Alarms from 4 upward fall here, and so does any code below 1, such as 0.
					final String said = Grbl.alarmText(code, firmware);
					/// The firmware's sentence goes inside parentheses, so its full stop is dropped.
					final var inside = said.endsWith(".")
						? said.substring(0, said.length() - 1) : said;
					yield "ALARM:" + code + " (" + inside + ")";
				}
			};
			what = text;
		}
		// Elapsed time is optional: with null seconds the reason ends at the alarm or reset text,
		// with no "at ..." or "in the first minute".
		return what + (elapsedSeconds != null ? " " + at(elapsedSeconds) : "");
	}

	/** The full sentence for a notification. */
	public static String notification(final String noun, final Integer code,
		final Double elapsedSeconds)
	{
		return notification(noun, code, elapsedSeconds, null);
	}

	/** {@link #reason(Integer, Double, ControllerFirmware)}'s version, for the same words. */
	public static String notification(final String noun, final Integer code,
		final Double elapsedSeconds, final ControllerFirmware firmware)
	{
		// The reason itself ends with no full stop, so the final "." here is the only one, e.g.
		// "The mill stopped: ALARM:1, a limit switch was hit at about 5 min."
		return title(noun) + ": " + reason(code, elapsedSeconds, firmware) + ".";
	}

	/** "Home the Buildbotics before running again; its position is lost." */
	public static String advice(final Integer code, final String noun)
	{
		return switch (code)
		{
			// A null code is the controller reset, matching reason(); a pattern switch on a boxed
			// Integer has to name the null case, or it throws.
			case null ->
				"Nothing after that point ran. Check the " + noun
					+ ", then start again when ready.";
			case 1 -> "Home the " + noun + " before running again; its position is lost.";
			case 2 ->
				"Nothing after that point ran. Makivo now checks the job against the "
					+ noun + "'s travel before Start; move the origin if it asks,"
					+ " then Unlock ($X).";
			default -> "Clear the alarm with Unlock ($X) or Home ($H) when ready.";
		};
	}

	/** Shown when the machine is found in alarm after a memory card run. */
	public static String whileAway(final String noun)
	{
		return "The " + noun + " is in alarm: the memory card run ended while"
			+ " Makivo wasn't watching.";
	}

	/** When it happened, or "in the first minute" below 60 seconds. */
	static String at(final double elapsedSeconds)
	{
		// Exactly 60 seconds already reads as "at ...", and 59.9 reads as "in the first minute".
		return elapsedSeconds >= 60.0
			? "at " + JobTimeText.about(elapsedSeconds) : "in the first minute";
	}
}
