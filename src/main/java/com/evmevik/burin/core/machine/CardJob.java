package com.evmevik.burin.core.machine;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Running a job from the machine's own memory card: the wording of every step,
 * the progress estimate, the generated file name, and the age rule for clearing
 * out old uploads.
 */
public final class CardJob {
    private CardJob() {}

    /** Where one card run stands. {@code failed} and {@code mismatch} both stop before anything runs. */
    public enum Phase { none, uploading, verifying, sent, running, failed, mismatch, full }

    // --- copy

    /** Label of the switch for running from the card. */
    public static String toggle(String noun) {
        return "Run from the " + noun + "'s memory card (safe if Wi-Fi drops)";
    }

    /** The hint when no card was found. */
    public static String noCard(String device) {
        return "No memory card found, so Makivo streams the job: keep this " + device + " connected.";
    }

    /** The caption under the switch. */
    public static final String caption =
            "Makivo uploads the whole job first. After it starts you can close Makivo or switch Wi-Fi.";

    /** Status line while the upload is checked. */
    public static final String verifying = "Checking the upload\u2026";

    /** The file on the card did not match what was sent. */
    public static final String mismatch =
            "The file on the card doesn't match what Makivo sent. Nothing is running.";

    /** A reason fragment for when the card's listing could not be read. */
    public static final String couldNotCheck = "the card's file list couldn't be read";

    public static final String tryAgain = "Try Again";
    public static final String streamInstead = "Stream Instead";
    public static final String cancel = "Cancel";
    public static final String lookAgain = "Look Again";

    /**
     * @param done bytes accepted so far
     * @param total the whole program
     */
    public static String uploading(String noun, long done, long total) {
        // Done is clamped into 0..total so an overshoot never shows past 100%, and a zero total
        // shows 0%.
        double f = total > 0 ? Math.max(0, Math.min(done, total)) / (double) total : 0;
        return "Uploading to the " + noun + "'s card\u2026 " + size(done) + " of " + size(total)
                + " \u00b7 " + JobTimeText.percent(f);
    }

    /** Title once the file is sent. */
    public static String sentTitle(String noun) {
        return "Sent to the " + noun;
    }

    public static String sentText(String noun, String job) {
        return "The " + noun + " is running \u201c" + job + "\u201d from its memory card. "
                + "You can close Makivo or switch Wi-Fi; the " + noun + " finishes on its own.";
    }

    /** Progress while running from the card, with the time left when known. */
    public static String running(double fraction, Double remaining) {
        return "Running from the card \u00b7 " + JobTimeText.percent(fraction)
                + (remaining != null ? " \u00b7 " + JobTimeText.about(remaining) + " left" : "");
    }

    /** The upload stopped part way. */
    public static String failed(String reason) {
        return "The upload didn't finish (" + reason + "). Nothing is running.";
    }

    /** The card lacks room for the job. */
    public static String full(String noun, long free, long size) {
        return "The " + noun + "'s card is full (" + size(free) + " free, the job needs "
                + size(size) + "). Delete files on the card or stream instead.";
    }

    /** A reason fragment for {@link #failed}. */
    public static String didNotStart(String noun) {
        return "the " + noun + " didn't start it";
    }

    // --- progress estimate while the card runs the job

    /**
     * The controller's card percentage when reported, else elapsed time against the
     * estimate, held below 100% until the controller says otherwise.
     *
     * @param sdPercent what the controller reported, 0 to 100
     * @param estimatedTotal Makivo's own toolpath estimate
     * @param paused passed through to the progress
     */
    public static JobProgress progress(
            Double sdPercent, Double estimatedTotal, double elapsed, boolean paused) {
        // A zero or negative estimate counts as none, which also keeps the division below from
        // dividing by zero.
        Double est = estimatedTotal != null && estimatedTotal > 0 ? estimatedTotal : null;
        double f;
        Double remaining = null;
        if (sdPercent != null) {
            // The reported percent is trusted over time, and may reach 100%.
            f = Math.min(1, Math.max(0, sdPercent / 100));
            // Remaining scales the estimate by the reported share, e.g. 600 s at 25% gives 450 s.
            if (est != null) remaining = Math.max(0, est * (1 - f));
        } else if (est != null) {
            // Time alone stops at 99%, so a run longer than its estimate never reads as finished.
            f = Math.min(0.99, Math.max(0, elapsed / est));
            remaining = Math.max(0, est - elapsed);
        } else {
            f = 0;
        }
        return new JobProgress(f, elapsed, remaining, est, paused, 0, 0);
    }

    /** Bytes for the card-size lines, in powers of 1024. */
    public static String size(long bytes) {
        // Negative byte counts show as 0 KB; anything under 1 MB is in whole KB, so 1536 bytes
        // shows as 2 KB.
        double b = Math.max(0, bytes);
        if (b >= 1_073_741_824.0) return String.format(Locale.ROOT, "%.1f GB", b / 1_073_741_824.0);
        if (b >= 1_048_576.0) return String.format(Locale.ROOT, "%.1f MB", b / 1_048_576.0);
        return Math.round(b / 1024.0) + " KB";
    }

    // --- file naming and card cleanup

    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss", Locale.ROOT);

    /**
     * Must stay in step with fileName and STAMP: 8 date digits, a dash, 6 time digits.
     */
    private static final Pattern OURS = Pattern.compile("makivo-(\\d{8}-\\d{6})\\.nc");

    /** A name stamped with the upload time. */
    public static String fileName(LocalDateTime at) {
        return "makivo-" + STAMP.format(at) + ".nc";
    }

    /** The upload time a Makivo-written name encodes, or null for a file that is not ours. */
    public static LocalDateTime uploadedAt(String name) {
        if (name == null) return null;
        int slash = name.lastIndexOf('/');
        // Any leading path is dropped before matching, so the same rule holds for bare and full
        // names.
        Matcher m = OURS.matcher(slash >= 0 ? name.substring(slash + 1) : name);
        if (!m.matches()) return null;
        try {
            // The pattern checks only digit counts, so an impossible date such as month 13 still
            // fails here and reads as not ours.
            return LocalDateTime.parse(m.group(1), STAMP);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Makivo-written files older than a day, sparing {@code keep}. Everything else on
     * the card is left alone.
     */
    public static List<String> leftovers(CardListing listing, LocalDateTime now, String keep) {
        List<String> out = new ArrayList<>();
        if (listing == null) return out;
        for (CardListing.Entry e : listing.files()) {
            // Keep is compared as a bare name, so the file in use is spared even when only just
            // uploaded.
            if (e.directory() || e.bareName().equals(keep)) continue;
            LocalDateTime at = uploadedAt(e.bareName());
            // A file exactly one day old is kept; only strictly older ones are listed.
            if (at != null && at.isBefore(now.minusDays(1))) out.add(e.bareName());
        }
        return out;
    }

    // --- the program file

    /** The program's lines, each ended by a newline, as ASCII bytes. */
    public static byte[] program(List<String> lines) {
        StringBuilder s = new StringBuilder();
        for (String l : lines) s.append(l).append('\n');
        // Characters outside ASCII are replaced by the charset's substitute byte rather than
        // failing.
        return s.toString().getBytes(StandardCharsets.US_ASCII);
    }
}
