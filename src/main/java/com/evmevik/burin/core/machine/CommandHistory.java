package com.evmevik.burin.core.machine;

import java.util.ArrayList;
import java.util.List;

/**
 * Command recall: the lines typed this session, up/down through them like a terminal.
 * Newest-last; consecutive duplicates collapse; capped at {@code limit}.
 */
public final class CommandHistory {
    /**
     * At most this many entries are kept; the oldest go first once a new one pushes the count past
     * it.
     */
    public static final int limit = 50;
    private final ArrayList<String> entries = new ArrayList<>();
    private int cursor = 0;

    public CommandHistory() {
    }

    public List<String> entries() {
        return List.copyOf(entries);
    }

    /** Record a sent command. No-op for an empty line; consecutive duplicate collapses; trims to 50. */
    public void add(String command) {
        String c = command.strip();
        if (c.isEmpty()) return;
        if (entries.isEmpty() || !entries.get(entries.size() - 1).equals(c)) {
            entries.add(c);
        }
        if (entries.size() > limit) {
            entries.subList(0, entries.size() - limit).clear();
        }
        // Recording a command resets recall to just past the newest, so the next previous()
        // returns the line just sent.
        cursor = entries.size();
    }

    /** Step back (older) and return that entry; at the top, the oldest entry again; null with no history. */
    public String previous() {
        if (cursor > 0 && !entries.isEmpty()) {
            cursor -= 1;
            return entries.get(cursor);
        }
        // At the oldest entry the cursor stays at 0, so repeated presses keep returning
        // entries.get(0) rather than null.
        return entries.isEmpty() ? null : entries.get(0);
    }

    /**
     * Step forward (newer). Returns the next entry, the empty string once past the newest,
     * or null when already past the newest.
     */
    public String next() {
        // Already past the newest: null tells the caller not to change the input line.
        if (cursor >= entries.size()) return null;
        cursor += 1;
        // Stepping onto the slot past the newest yields "" so the input clears; e.g. with 3
        // entries, the cursor moving to 3 returns "".
        return cursor == entries.size() ? "" : entries.get(cursor);
    }
}
