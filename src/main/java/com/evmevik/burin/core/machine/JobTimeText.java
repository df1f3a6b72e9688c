/*
 * Formats job timing and progress as English status text. Durations are rounded to whole minutes,
 * and any time under a minute, or not finite, reads "under 1 min". The running, paused and
 * finished builders join parts with a middle dot and leave out optional parts passed as null.
 */
package com.evmevik.burin.core.machine;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Locale;

public final class JobTimeText {
    private JobTimeText() {
    }

    public static String duration(double seconds) {
        if (Double.isFinite(seconds) && !(seconds < 60.0)) {
            // Rounding happens before the hour split, so 3725 s is 62 min and gives "1 h 02 min",
            // 3590 s rounds to 60 and gives "1 h 00 min", and 89 s gives "1 min".
            long minutes = Math.round(seconds / 60.0);
            return minutes < 60L ? minutes + " min" : minutes / 60L + " h " + String.format(Locale.ROOT, "%02d", minutes % 60L) + " min";
        } else {
            return "under 1 min";
        }
    }

    public static String about(double seconds) {
        // "about" is added only before a real minute count, never before "under 1 min".
        return Double.isFinite(seconds) && !(seconds < 60.0) ? "about " + duration(seconds) : duration(seconds);
    }

    public static String clock(Instant time, Locale locale, ZoneId zone) {
        // Uses the locale's short time style in the given zone, so the same instant prints
        // differently per locale and zone.
        return DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).withZone(zone).format(time);
    }

    public static String clock(Instant time) {
        return clock(time, Locale.getDefault(), ZoneId.systemDefault());
    }

    public static String percent(double fraction) {
        // Floors rather than rounds, so 0.999 shows 99% until the job is complete. The fraction is
        // clamped to 0..1, and a non-finite fraction gives 0%.
        return !Double.isFinite(fraction) ? "0%" : (int)Math.floor(Math.min(1.0, Math.max(0.0, fraction)) * 100.0) + "%";
    }

    public static String estimated(double seconds) {
        return "Estimated time: " + about(seconds);
    }

    public static String running(double fraction, double elapsed, Double remaining, String finish) {
        String s = percent(fraction) + " · " + duration(elapsed) + " elapsed";
        // The finish time appears only when a remaining time is also given.
        if (remaining != null) {
            s = s + " · " + about(remaining) + " left";
            if (finish != null) {
                s = s + " · done around " + finish;
            }
        }

        return s;
    }

    public static String paused(double fraction, Double remaining) {
        return "Paused · " + percent(fraction) + (remaining != null ? " · " + about(remaining) + " left" : "");
    }

    public static String finished(double actual, Double estimated) {
        return "Done in " + duration(actual) + (estimated != null ? " (estimated " + duration(estimated) + ")" : "") + ".";
    }

    public static String sentLines(int sent, int total) {
        // A total of zero or less gives 0%, and a negative sent count is treated as 0 for the
        // percentage, though it still prints as given.
        double f = total > 0 ? (double)Math.max(0, sent) / total : 0.0;
        return "Sent " + grouped(sent) + " of " + grouped(total) + " lines · " + percent(f);
    }

    /**
     * Puts a comma before each group of three digits counted from the right, so 1234567 gives
     * "1,234,567" and -1200 gives "-1,200".
     */
    public static String grouped(long n) {
        String digits = Long.toString(Math.abs(n));
        StringBuilder out = new StringBuilder();

        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length() - i) % 3 == 0) {
                out.append(',');
            }

            out.append(digits.charAt(i));
        }

        return (n < 0L ? "-" : "") + out;
    }

    public static String wholeJob(int step, int count, String title, double left, boolean bitChanges, boolean laserSwitch) {
        String s = "Step " + step + " of " + count + ": " + title + " · whole job " + about(left) + " left";
        // When both flags are set, both extra steps are named in one note; otherwise only the one
        // that applies is named, or none.
        if (bitChanges && laserSwitch) {
            s = s + " (plus bit changes and the switch to the laser)";
        } else if (bitChanges) {
            s = s + " (plus bit changes)";
        } else if (laserSwitch) {
            s = s + " (plus the switch to the laser)";
        }

        return s;
    }
}
