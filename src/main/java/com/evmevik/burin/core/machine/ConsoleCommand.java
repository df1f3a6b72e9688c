package com.evmevik.burin.core.machine;

import java.util.Locale;

/**
 * One typed console line, classified as a cleaned command line, a single-byte GRBL
 * real-time command, or nothing to send.
 */
public sealed interface ConsoleCommand permits ConsoleCommand.Line, ConsoleCommand.Realtime, ConsoleCommand.Empty {

    record Line(String line) implements ConsoleCommand {
    }

    record Realtime(Grbl.Realtime realtime) implements ConsoleCommand {
    }

    record Empty() implements ConsoleCommand {
    }

    static ConsoleCommand parse(String typed) {
        String t = typed.strip();
        // Upper-casing makes "^x", "ctrl-x" and "Ctrl+X" match the soft-reset spellings; the other
        // cases are symbols the casing does not affect.
        return switch (t.toUpperCase(Locale.ROOT)) {
            case "?" -> new Realtime(Grbl.Realtime.status);
            case "!" -> new Realtime(Grbl.Realtime.feedHold);
            case "~" -> new Realtime(Grbl.Realtime.cycleStart);
            // The literal control character 0x18 is accepted too, for a pasted or typed raw byte.
            case "\u0018", "^X", "CTRL-X", "CTRL+X" -> new Realtime(Grbl.Realtime.softReset);
            default -> {
                String clean = Grbl.clean(t);
                // A line that cleans to nothing, such as a bare comment or only spaces, becomes
                // Empty, so nothing is sent.
                yield clean == null ? new Empty() : new Line(clean);
            }
        };
    }

    /**
     * Why a typed line must not be sent while a job runs, or null if it's allowed.
     *
     * Mid-job only the real-time commands {@code !} (feed hold), {@code ~} (resume) and
     * {@code ^X} (soft reset) may be sent; an empty line is ignored. Everything else,
     * including a {@code ?} status request, is refused.
     *
     * @param jobRunning whether a job is actively running
     */
    static String refusal(String typed, boolean jobRunning) {
        if (!jobRunning) return null;
        ConsoleCommand c = parse(typed);
        if (c instanceof ConsoleCommand.Empty) return null;
        // A "?" status request is refused mid-job even though it is real-time; only hold, resume
        // and soft reset get through.
        if (c instanceof ConsoleCommand.Realtime r && r.realtime() != Grbl.Realtime.status) return null;
        // The message quotes the stripped text as typed, not the cleaned line, so the user sees
        // their own input.
        return "“" + typed.strip() +
                "” wasn't sent: a job is running. Only ! (hold), ~ (resume) and ^X (soft reset) can be sent until it ends.";
    }
}
