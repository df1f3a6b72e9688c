package com.evmevik.burin.core.machine;

import java.util.Locale;
import java.util.Set;

/**
 * What the console is allowed to send before it knows which controller is at
 * the other end, and the messages shown while it doesn't.
 */
public final class ControllerGate {

    private ControllerGate() {
    }

    /** The only lines allowed before the controller has named itself. */
    public static final Set<String> readOnlyLines =
            Set.of("$I", "$$", "$#", "$G");

    public static final String headline = "Makivo doesn't know this controller yet";

    /** Shown for a send while the controller is still being identified. */
    public static final String identifyingMessage =
            "Makivo is still finding out which controller this is. Try again in a moment.";

    public static boolean isReadOnly(String line) {

        // Cleaning first lets spacing and comments around an allowed command still match.
        var clean = Grbl.clean(line);

        if (clean == null)
            // Nothing left to send.
            return true;

        // Upper-cased, so "$i" and "$g" are allowed too.
        return readOnlyLines.contains(clean.toUpperCase(Locale.ROOT));
    }

    /** Realtime bytes allowed before identification: status, feed hold and soft reset. */
    public static boolean allowsRealtime(Grbl.Realtime r) {
        // Only status, feed hold and soft reset, none of which starts motion.
        return r == Grbl.Realtime.status
                || r == Grbl.Realtime.feedHold
                || r == Grbl.Realtime.softReset;
    }

    /**
     * Explains why the console is read-only, naming what the controller said,
     * if anything.
     */
    public static String message(String noun, String heard) {

        var said = heard != null
                ? "It said " + heard + ", which isn't how GRBL, grblHAL or FluidNC name themselves."
                : "It hasn't said which firmware it runs.";

        // The list of lines in this text must stay in step with readOnlyLines and allowsRealtime.
        return "Makivo moves a "
                + noun
                + " only once it knows its controller. "
                + said
                + " Until then the console is read-only: status (?), $I, $$, $# and $G. "
                + "If it is one of those controllers, pick it in Edit… › Controller, then "
                + "connect again.";
    }

    /** {@link #message(String, String)} worded for the given family. */
    public static String message(ControllerFamily family, String noun, String heard) {
        return switch (family) {
            case marlin -> {
                var said = heard != null
                        ? "It said " + heard + ", which isn't how Marlin names itself (M115)."
                        : "It didn't answer M115 at 250000 or 115200 baud.";

                yield "Makivo moves a "
                        + noun
                        + " only once it knows its controller. "
                        + said
                        + " Until then the console is read-only: M115, M114, M503 and M119. "
                        + "Check the cable and that the board runs Marlin, or pick its "
                        + "controller in Edit… › Controller, then connect again.";
            }
            case buildbotics -> {
                var said = heard != null
                        ? "It answered " + heard
                        + ", which isn't how an Onefinity or Buildbotics controller answers."
                        : "Nothing there answered like an Onefinity or Buildbotics controller.";

                yield "Makivo moves a "
                        + noun
                        + " only once it knows its controller. "
                        + said
                        + " Nothing is sent to it. Check the address in Edit… (the "
                        + "controller shows it on its screen), or pick its controller "
                        + "there, then connect again.";
            }
            // GRBL, and any family added later, gets the GRBL wording.
            default -> message(noun, heard);
        };
    }

    /** The transcript line for a line that was not sent. */
    public static String refusedLine(String what) {
        return "“" + what + "” wasn't sent: Makivo doesn't know this controller yet, "
                + "so the console is read-only.";
    }
}
