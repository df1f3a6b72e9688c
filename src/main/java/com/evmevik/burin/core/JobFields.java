package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Helpers for job fields: their names, the lists they step through, and the texts that show their values.
 */
public final class JobFields {
    private JobFields() {}

    // MARK: - Lists that wrap around

    /** Wraps a position to {@code 0..<count}. */
    public static int wrap(int value, int count) {
        // The double modulo keeps negatives in range, since Java's % takes the sign of the left
        // side: wrap(-1, 5) is 4 and wrap(7, 5) is 2. A count of zero throws ArithmeticException.
        return ((value % count) + count) % count;
    }

    // MARK: - Splitting the list you type

    static boolean isWhitespace(char c) {
        // Counts both Java whitespace and Unicode space characters, so a no-break space, which
        // isWhitespace rejects, is trimmed too.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    static String trim(String s) {
        int a = 0;
        int b = s.length();
        while (a < b && isWhitespace(s.charAt(a))) a++;
        while (b > a && isWhitespace(s.charAt(b - 1))) b--;
        return s.substring(a, b);
    }

    /**
     * Like trim, but keeps line breaks at the ends, so nameProblem can report them as bad
     * characters rather than as outer spaces.
     */
    static String trimSpaces(String s) {
        int a = 0;
        int b = s.length();
        while (a < b && isSpace(s.charAt(a))) a++;
        while (b > a && isSpace(s.charAt(b - 1))) b--;
        return s.substring(a, b);
    }

    private static boolean isSpace(char c) {
        return c != '\n' && c != '\r' && isWhitespace(c);
    }

    // MARK: - Naming

    /** The words a field can't be called. */
    public static final List<String> builtInNames =
            List.of("date", "time", "file", "job", "material", "counter", "serial");

    /** The date patterns worth offering. */
    public static final List<String> datePatterns =
            List.of("yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy", "d MMMM yyyy");

    /**
     * Splits on commas and newlines. A value may be quoted, and then "" inside it stands for one
     * quote; quoted values keep their inner spaces, unquoted ones are trimmed, and blank values
     * are dropped. For example a, "b, c" ,,"x""y" gives [a, b, c, x"y].
     */
    public static List<String> splitList(String text) {
        List<String> values = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean quoted = false;
        boolean wasQuoted = false;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
                        current.append('"');
                        i += 2;
                        continue;
                    }
                    quoted = false;
                } else {
                    current.append(c);
                }
            } else if (c == '"' && trim(current.toString()).isEmpty()) {
                quoted = true;
                wasQuoted = true;
                // Drops the spaces that came before the opening quote.
                current.setLength(0);
            } else if (c == ',' || c == '\n') {
                finish(values, current, wasQuoted);
                wasQuoted = false;
            } else {
                // After a closing quote, whitespace is dropped and any other character is added to
                // the quoted value.
                if (wasQuoted) {
                    if (!isWhitespace(c)) current.append(c);
                } else {
                    current.append(c);
                }
            }
            i++;
        }
        finish(values, current, wasQuoted);
        return values;
    }

    private static void finish(List<String> values, StringBuilder current, boolean quoted) {
        String v = quoted ? current.toString() : trim(current.toString());
        if (!trim(v).isEmpty()) values.add(v);
        current.setLength(0);
    }

    /** Why a field can't use this name, or null when it can. */
    public static String nameProblem(String name, List<JobField> fields, UUID exceptID) {
        String n = trimSpaces(name);
        if (n.isEmpty()) return "Give the field a name.";
        if (!n.equals(name)) return "Names can't start or end with a space.";
        for (int i = 0; i < n.length(); i++) {
            char c = n.charAt(i);
            if (c == '{' || c == '}' || c == ':' || c == '\n' || c == '\r') {
                return "Names can't have { } or : in them.";
            }
        }
        // Counts code points, not UTF-16 units, so a character outside the BMP counts once;
        // exactly 40 passes.
        if (n.codePointCount(0, n.length()) > 40) return "Keep the name under 40 letters.";
        String lower = n.toLowerCase(Locale.ROOT);
        if (builtInNames.contains(lower)) return "{" + lower + "} is built in. Pick another name.";
        for (JobField f : fields) {
            if (!f.id.equals(exceptID) && f.name.toLowerCase(Locale.ROOT).equals(lower)) {
                return "Another field is called " + n + ".";
            }
        }
        return null;
    }

    /** A name nothing else uses, starting from the given one. */
    public static String freshName(String base, List<JobField> fields) {
        String n = base;
        int i = 2;
        while (nameProblem(n, fields, null) != null) n = base + " " + i++;
        return n;
    }

    // MARK: - Moving a token with a rename

    /** The text with every token of the old name replaced by a token of the new one. */
    public static String renameToken(String text, String old, String now) {
        if (old.equals(now)) return text;
        // Only exact {old} tokens are replaced, so tokens that hold more after the name are not
        // matched.
        return text.replace("{" + old + "}", "{" + now + "}");
    }

    // MARK: - Fields in use

    /** The fields a run's texts use, in the order of the field list. */
    public static List<JobField> used(List<String> texts, List<JobField> fields) {
        List<JobField> out = new ArrayList<>();
        if (fields.isEmpty()) return out;
        Set<String> names = new HashSet<>();
        for (String t : texts) names.addAll(TextFields.jobFieldNames(t, fields));
        for (JobField f : fields) if (names.contains(f.name)) out.add(f);
        return out;
    }

    // MARK: - Running out mid-run

    /** A note that all of a list's values are used and it starts from the first again. */
    public static String wrapNote(JobField f) {
        return "All " + f.entries().size() + " " + pluralName(f)
                + " are done — starting again from the first.";
    }

    /** The lowercased name when it already ends in s, else the name followed by "values". */
    public static String pluralName(JobField f) {
        String lower = f.name.toLowerCase(Locale.ROOT);
        return lower.endsWith("s") ? lower : f.name + " values";
    }

    // MARK: - Splitting a list across runs

    /** Which entries this run and the following ones use, or null for anything but a non-empty list. */
    public static String runSplit(JobField f, int perRun) {
        // Labels are 1-based. For 10 entries, perRun 4 and position 2, this gives "this run uses
        // 3–6, then 7–10"; the earlier entries that come round again later are not listed.
        int n = f.entries().size();
        if (f.kind != JobField.Kind.list || n == 0) return null;
        // A perRun of zero or less is treated as 1, so the loop always moves forward.
        int per = Math.max(1, perRun);
        int start = wrap(f.position, n);
        List<String> runs = new ArrayList<>();
        while (start < n) {
            int end = Math.min(n, start + per);
            runs.add(end - start == 1 ? String.valueOf(start + 1) : (start + 1) + "–" + end);
            start = end;
        }
        String s = n + " " + pluralName(f) + "; this run uses " + runs.get(0);
        if (runs.size() > 1) s += ", then " + String.join(", ", runs.subList(1, runs.size()));
        return s;
    }

    /** A note for a run with fewer values left than the layout holds; null when enough are left. */
    public static String shortRunNote(JobField f, int left, int layout) {
        return left >= layout ? null : left + " " + pluralName(f) + " left — this run cuts " + left + ".";
    }

    // MARK: - Showing the values

    /** What to show for a field: the first value, then the last when the layout spans more than one. */
    public static String shownValue(JobField f, TextFieldValues v, int copies, String joiner) {
        String first = f.value(v.positionOffset(), v);
        // Only kinds with a position change from copy to copy, so showing a range makes sense only
        // for them.
        if (copies > 1 && f.kind.hasPosition()) {
            return first + joiner + f.value(v.positionOffset() + copies - 1, v);
        }
        return first;
    }

    public static String shownValue(JobField f, TextFieldValues v, int copies) {
        return shownValue(f, v, copies, " … ");
    }

    /** One parenthesised comment line per field, naming its value and, for lists, its position. */
    public static List<String> headerComments(List<JobField> fields, TextFieldValues v) {
        return headerComments(fields, v, Map.of());
    }

    public static List<String> headerComments(List<JobField> fields, TextFieldValues v, Map<UUID, Integer> copies) {
        List<String> out = new ArrayList<>();
        for (JobField f : fields) {
            int c = copies.getOrDefault(f.id, 1);
            String s = "Field " + f.name + ": " + shownValue(f, v, c, " to ");
            int n = f.entries().size();
            if (f.kind == JobField.Kind.list && n > 0) {
                // Wraps the run-adjusted position to a 1-based index. The end of the range is not
                // wrapped, so with 5 entries, position 4 and 3 copies it reads 5-7 of 5.
                int first = wrap(f.position + v.positionOffset(), n) + 1;
                s += c > 1 ? ", " + first + "-" + (first + c - 1) + " of " + n : ", " + first + " of " + n;
            }
            // Parentheses inside would end the comment early.
            out.add("(" + s.replace("(", "[").replace(")", "]") + ")");
        }
        return out;
    }

    // MARK: - The field menu

    /** A menu entry: the token to insert and its title. */
    public record MenuItem(String token, String title) {}

    /** One entry per field, titled with its value at this run's position. */
    public static List<MenuItem> menuItems(List<JobField> fields, TextFieldValues v) {
        List<MenuItem> out = new ArrayList<>();
        for (JobField f : fields) {
            out.add(new MenuItem(f.token(), f.name + ": " + f.value(v.positionOffset(), v)));
        }
        return out;
    }

    // MARK: - Showing a field and the position it steps to

    /** One line with every field's shown value. */
    public static String summary(List<JobField> fields, TextFieldValues v) {
        return summary(fields, v, Map.of());
    }

    public static String summary(List<JobField> fields, TextFieldValues v, Map<UUID, Integer> copies) {
        List<String> parts = new ArrayList<>();
        for (JobField f : fields) {
            parts.add(f.name + ": " + shownValue(f, v, copies.getOrDefault(f.id, 1)));
        }
        return String.join(" · ", parts);
    }

    // MARK: - Civil dates, in days since 1970-01-01

    /** Days since 1970-01-01 for a civil date. */
    static int daysFromCivil(int year, int month, int day) {
        // Counts the year from March, so the leap day falls last. Floor division by era keeps
        // years before 0 right. For example, 1970-01-01 gives 0.
        int y = month <= 2 ? year - 1 : year;
        int era = (y >= 0 ? y : y - 399) / 400;
        int yoe = y - era * 400;                                  // [0, 399]
        int doy = (153 * ((month + 9) % 12) + 2) / 5 + day - 1;   // [0, 365]
        int doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;          // [0, 146096]
        return era * 146097 + doe - 719468;
    }

    /** Days back to (year, month, day). */
    static int[] civilFromDays(int days) {
        // The inverse of daysFromCivil: shifts to days since 0000-03-01, then splits into 400-year
        // eras. A day value of 0 gives {1970, 1, 1}.
        int z = days + 719468;
        int era = (z >= 0 ? z : z - 146096) / 146097;
        int doe = z - era * 146097;                               // [0, 146096]
        int yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;   // [0, 399]
        int doy = doe - (365 * yoe + yoe / 4 - yoe / 100);        // [0, 365]
        int mp = (5 * doy + 2) / 153;                             // [0, 11]
        int d = doy - (153 * mp + 2) / 5 + 1;                     // [1, 31]
        int m = mp < 10 ? mp + 3 : mp - 9;                        // [1, 12]
        // January and February belong to the next civil year, because the year counted here starts
        // in March.
        return new int[] {yoe + era * 400 + (m <= 2 ? 1 : 0), m, d};
    }

    /** 1970-01-01 was a Thursday. 1 = Sunday … 7 = Saturday. */
    static int weekday(int z) {
        // Day 0 wraps to 0, then +4 and +1 give 5, which is Thursday.
        return (wrap(z, 7) + 4) % 7 + 1;
    }
}
