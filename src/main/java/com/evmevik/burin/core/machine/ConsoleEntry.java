package com.evmevik.burin.core.machine;

/** One console line: an out-of-band {@code ?} poll ({@code statusPoll}) is marked so the view can hide them. */
public record ConsoleEntry(String text, ConsoleEntry.Kind kind, boolean isStatusPoll) {

    public enum Kind {sent, received, error}

    public ConsoleEntry(String text, Kind kind) {
        this(text, kind, false);
    }

    public ConsoleEntry withStatusPoll(boolean poll) {
        return new ConsoleEntry(text, kind, poll);
    }

    /** Classify a received controller line: status poll, error/alarm, else plain. */
    public static ConsoleEntry received(String line) {
        // A reply wrapped in "<…>" is a status report and is flagged as a poll so the view can
        // hide it.
        if (line.startsWith("<") && line.endsWith(">")) return new ConsoleEntry(line, Kind.received, true);
        // Lines beginning "error" or "ALARM" are shown as errors; the check is case-sensitive.
        if (line.startsWith("error") || line.startsWith("ALARM")) return new ConsoleEntry(line, Kind.error);
        return new ConsoleEntry(line, Kind.received);
    }

    /** The console entry for a sent realtime byte, or null if it has no label. */
    public static ConsoleEntry sent(Grbl.Realtime r) {
        return switch (r) {
            // Only the status byte is marked as a poll; hold, resume and reset stay visible.
            case status -> new ConsoleEntry("?", Kind.sent, true);
            case feedHold -> new ConsoleEntry("!", Kind.sent);
            case cycleStart -> new ConsoleEntry("~", Kind.sent);
            case softReset -> new ConsoleEntry("^X", Kind.sent);
            // Override and jog-cancel bytes have no console label, and callers get null for them.
            default -> null;
        };
    }

    /** The text as it should appear on the clipboard (sent and error lines prefixed). */
    public String copyText() {
        return switch (kind) {
            case sent -> "> " + text;
            case error -> "! " + text;
            default -> text;
        };
    }
}
