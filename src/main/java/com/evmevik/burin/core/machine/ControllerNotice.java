package com.evmevik.burin.core.machine;

/**
 * Why a controller can't be driven, in words: a {@link #headline}, the {@link #message}, the
 * line that was {@link #heard}, and what was {@link #refused} because of it (null when nothing
 * was held back).
 */
public record ControllerNotice(String headline, String message, String heard, String refused) {

    /** A notice with the standard headline. */
    public ControllerNotice(String noun, String heard, String refused) {
        // The headline is fixed; only the message depends on the noun and on what was heard.
        this("Makivo doesn't know this controller yet", ControllerGate.message(noun, heard), heard, refused);
    }

    public ControllerNotice(String noun, String heard) {
        // Without what was refused, the refused field is null, meaning nothing was held back.
        this(noun, heard, null);
    }

    /** A notice whose message is worded for a controller family. */
    public ControllerNotice(ControllerFamily family, String noun, String heard, String refused) {
        this("Makivo doesn't know this controller yet", ControllerGate.message(family, noun, heard), heard, refused);
    }

    public ControllerNotice(ControllerFamily family, String noun, String heard) {
        // Same as the four-argument form, with nothing refused.
        this(family, noun, heard, null);
    }

    /** The same notice with another message. */
    public ControllerNotice withMessage(String text) {
        return new ControllerNotice(headline, text, heard, refused);
    }

    /** The same notice, noting what was held back. */
    public ControllerNotice withRefused(String what) {
        return new ControllerNotice(headline, message, heard, what);
    }
}
