package com.evmevik.burin.core.machine;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The console's line buffer: each line carries an increasing id, capped at {@code limit}.
 */
public final class ConsoleLog {
    public static final int limit = 2000;

    public record Line(int id, ConsoleEntry entry) {
    }

    private final ArrayList<Line> lines = new ArrayList<>();
    private int nextID = 0;

    public ConsoleLog() {
    }

    public List<Line> lines() {
        return List.copyOf(lines);
    }

    public int size() {
        return lines.size();
    }

    public boolean isEmpty() {
        return lines.isEmpty();
    }

    /** Append a line, assigning its id, then drop the oldest beyond {@code limit}. */
    public void append(ConsoleEntry e) {
        // Ids keep increasing across trimming and clear(), so a line's id stays unique for the
        // log's lifetime and can key a view row.
        lines.add(new Line(nextID++, e));
        if (lines.size() > limit) {
            // Trimming removes the oldest lines until exactly limit remain; e.g. at 2001 lines,
            // one is dropped.
            lines.subList(0, lines.size() - limit).clear();
        }
    }

    public void clear() {
        lines.clear();
    }

    /** Lines to show: all, or with the out-of-band {@code ?} status polls filtered. */
    public List<Line> visible(boolean showStatusPolls) {
        if (showStatusPolls) return lines();
        // Filtering returns a fresh list, so the log can change afterwards without affecting it.
        return lines.stream()
                .filter(l -> !l.entry().isStatusPoll())
                .collect(Collectors.toList());
    }

    /** The copyable text of the visible lines, newline-joined. */
    public String text(boolean showStatusPolls) {
        StringBuilder b = new StringBuilder();
        for (Line l : visible(showStatusPolls)) {
            if (b.length() > 0) b.append('\n');
            b.append(l.entry().copyText());
        }
        return b.toString();
    }

    public ConsoleLog copy() {
        ConsoleLog c = new ConsoleLog();
        c.lines.addAll(lines);
        // The copy carries nextID forward, so lines appended to it get no ids that clash with
        // existing ones.
        c.nextID = nextID;
        return c;
    }
}
