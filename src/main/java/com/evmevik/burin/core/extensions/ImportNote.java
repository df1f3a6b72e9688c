package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Units;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** One line of an importer's report on what it did. */
public record ImportNote(ImportNote.Section section, String subject, String text) {

    /**
     * Standard reminder text hosts can file under the check section.
     */
    public static final String zeroLine = "Confirm the zero position and safe Z in Job Setup.";

    /** Where a note is filed; the heading is what the report shows above its lines. */
    public enum Section {
        /** Things to verify before cutting. */
        check("Check before cutting"),
        /** What came in. */
        imported("Imported"),
        /** Present in the file and absent from the result. */
        notImported("Not imported"),
        /** Everything else. */
        notes("Notes");
        public final String heading;
        Section(String heading) { this.heading = heading; }
    }

    public static ImportNote check(String text) { return new ImportNote(Section.check, null, text); }
    public static ImportNote check(String subject, String text) { return new ImportNote(Section.check, subject, text); }
    public static ImportNote imported(String text) { return new ImportNote(Section.imported, null, text); }
    public static ImportNote imported(String subject, String text) { return new ImportNote(Section.imported, subject, text); }
    /** Names what was left out, with the reason. */
    public static ImportNote notImported(String subject, String reason) {
        return new ImportNote(Section.notImported, subject, reason);
    }
    public static ImportNote note(String text) { return new ImportNote(Section.notes, null, text); }

    // The single line each host draws: "Subject: text", or the bare text when there is no subject.
    public String line() { return (subject == null || subject.isEmpty()) ? text : subject + ": " + text; }

    /** A section with its distinct lines. */
    public record Group(Section section, List<String> lines) {}

    /** Distinct lines under each heading, headings in declaration order and empty ones omitted.
      * Identical lines collapse into one; blank lines are dropped. */
    public static List<Group> groups(List<ImportNote> notes) {
        List<Group> out = new ArrayList<>();
        // Iterating values() fixes heading order to declaration order: check, imported,
        // notImported, notes.
        for (Section s : Section.values()) {
            // LinkedHashSet drops duplicate lines while keeping first-seen order.
            Set<String> lines = new LinkedHashSet<>();
            for (ImportNote n : notes) {
                if (n.section != s) continue;
                String l = n.line();
                if (l == null || l.isBlank()) continue;
                // Lines are stripped after the duplicate test on the raw line, so "a" and "a " can
                // both be kept only if they differ before stripping; the stored copy is stripped.
                lines.add(l.strip());
            }
            if (!lines.isEmpty()) out.add(new Group(s, List.copyOf(lines)));
        }
        return out;
    }

    /** The report as plain text: each heading on its own line, its lines below with a bullet. */
    public static String plainText(List<ImportNote> notes) {
        StringBuilder b = new StringBuilder();
        for (Group g : groups(notes)) {
            // A blank line separates groups; an empty note list gives "".
            if (b.length() > 0) b.append("\n\n");
            b.append(g.section.heading);
            for (String l : g.lines) b.append("\n\u2022 ").append(l);
        }
        return b.toString();
    }

    /** Carried-over warnings have no section of their own. */
    public static List<ImportNote> notes(List<String> warnings) {
        List<ImportNote> out = new ArrayList<>();
        for (String w : warnings) out.add(note(w));
        return out;
    }

    // Length for messages: about three significant digits, trailing zeros trimmed.
    public static String length(double mm, Units units) {
        double v = units.shown(mm);
        double a = Math.abs(v);
        // Decimals = 2 − floor(log10 |v|), clamped to 0..displayDecimals: 12.345 gives 1 decimal,
        // 0.1234 gives 3 if allowed; zero skips log10.
        int decimals = a < 1e-9 ? 0 : Math.max(0, Math.min(units.displayDecimals(), 2 - (int) Math.floor(Math.log10(a))));
        String s = CFormat.fixed(v, decimals);
        // Trimming only inside a decimal part keeps "100" from losing its zeros.
        if (s.contains(".")) {
            while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
            if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        }
        // A tiny negative that rounds to zero prints as "0", not "-0".
        return s.equals("-0") ? "0" : s;
    }

    // Router and laser toolpath counts, pluralised; null when both are zero.
    public static String toolpathCountLine(int router, int laser) {
        List<String> parts = new ArrayList<>();
        if (router > 0) parts.add(router + " router toolpath" + (router == 1 ? "" : "s"));
        if (laser > 0) parts.add(laser + " laser toolpath" + (laser == 1 ? "" : "s"));
        return parts.isEmpty() ? null : String.join(", ", parts);
    }

    public static String title(List<String> fileNames) {
        // An empty list reads "Imported 0 files".
        return fileNames.size() == 1 ? "Imported " + fileNames.get(0) : "Imported " + fileNames.size() + " files";
    }

    public static String size(Units units, double... mm) {
        StringBuilder b = new StringBuilder();
        // Dimensions join with " × "; with no values only the unit abbreviation remains, after a
        // space.
        for (double v : mm) { if (b.length() > 0) b.append(" \u00d7 "); b.append(length(v, units)); }
        return b.append(' ').append(units.abbreviation()).toString();
    }
}
