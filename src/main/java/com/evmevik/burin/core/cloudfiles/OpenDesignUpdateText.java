package com.evmevik.burin.core.cloudfiles;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

/**
 * The user-facing words for remote updates and the short times they render in. Strings are English.
 */
public final class OpenDesignUpdateText {

    private OpenDesignUpdateText() {}

    /** The top-bar chip. */
    public static final String chip = "Update available";
    /** The primary button. */
    public static final String load = "Load Changes";
    /**
     * Shown under the primary button only while there is a draft.
     */
    public static final String loadSubtitle = "Yours stays in History";
    /** The secondary button with no draft. */
    public static final String notNow = "Not Now";
    /** The secondary button with a draft. */
    public static final String keepEditing = "Keep Editing";
    /** the with-draft caution line. */
    public static final String unsavedToo = "You have unsaved changes too.";

    /** A device's name for display; blank or missing reads as "another device". */
    public static String device(String name) {
        // The name is stripped, so a name that is only whitespace also reads as "another device".
        String n = name == null ? "" : name.strip();
        return n.isEmpty() ? "another device" : n;
    }

    /** The update headline. */
    public static String headline(String device, String time) {
        return "Updated on " + device(device) + " at " + time;
    }

    /** The undo caption ("Load changes from …"). */
    public static String undoLabel(String device) { return "Load changes from " + device(device); }

    /** The marker caption ("Before update from …"). */
    public static String beforeLabel(String device) { return "Before update from " + device(device); }

    /** "From <device>, <time>". */
    public static String fromLabel(String device, String time) { return "From " + device(device) + ", " + time; }

    /** Short time: today's just the localized clock time; any other day adds the month and day. */
    public static String time(Instant d, Instant now, ZoneId zone, Locale locale) {
        ZonedDateTime t = d.atZone(zone);
        String clock = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).format(t);
        // "Today" is decided in the given zone, so the same instant can be today in one zone and
        // not in another.
        if (t.toLocalDate().equals(now.atZone(zone).toLocalDate())) return clock;
        // Other days use the "MMM d" pattern with the locale's month name, then the clock. The
        // year is never shown.
        return DateTimeFormatter.ofPattern("MMM d", locale).format(t) + ", " + clock;
    }

    public static String time(Instant d, Instant now) {
        return time(d, now, ZoneId.systemDefault(), Locale.getDefault(Locale.Category.FORMAT));
    }

    public static String time(Instant d) {
        return time(d, Instant.now());
    }
}
