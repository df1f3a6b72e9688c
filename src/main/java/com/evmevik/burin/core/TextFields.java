package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Field tokens substituted into text.
 *
 * <p>Grammar: {@code {name}}, or {@code {name:format}} where {@code format} is a date
 * pattern on {@code date}/{@code time}. Unknown tokens stay literal.
 *
 * <dl>
 * <dt>{@code date}</dt><dd>Current date - {@code yyyy-MM-dd}, or a given pattern.</dd>
 * <dt>{@code time}</dt><dd>Current time - {@code HH:mm} by default.</dd>
 * <dt>{@code file}</dt><dd>File name.</dd>
 * <dt>{@code job}</dt><dd>Job name.</dd>
 * <dt>{@code material}</dt><dd>Stock material.</dd>
 * <dt>{@code counter}</dt><dd>Counter.</dd>
 * <dt>{@code serial:N}</dt><dd>Counter padded to N digits, N from 1 to 12.</dd>
 * </dl>
 */
public final class TextFields {
    public static final String counterKey = "burin.textCounter";
    public static final String defaultDatePattern = "yyyy-MM-dd";
    public static final String defaultTimePattern = "HH:mm";

    private TextFields() {}

    /** A menu entry: the token to insert and its title. */
    public record MenuItem(String token, String title) {}
    public static final java.util.List<MenuItem> menu = java.util.List.of(
        new MenuItem("{date}", "Date"),
        new MenuItem("{date:dd/MM/yyyy}", "Date, day first"),
        new MenuItem("{date:MM/dd/yyyy}", "Date, month first"),
        new MenuItem("{date:d MMMM yyyy}", "Date in words"),
        new MenuItem("{time}", "Time"),
        new MenuItem("{file}", "File name"),
        new MenuItem("{job}", "Job name"),
        new MenuItem("{material}", "Material"),
        new MenuItem("{counter}", "Counter"),
        new MenuItem("{serial:4}", "Serial number")
    );

    /** True when {@code text} carries any field token. */
    public static boolean containsFields(String text) { return containsFields(text, java.util.List.of()); }

    /** As {@link #containsFields(String)}, further aware of tokens naming the given {@code jobFields}. */
    public static boolean containsFields(String text, java.util.List<JobField> jobFields) {
        // A job-field token counts only when its name is in jobFields; otherwise the braces stay
        // literal.
        for (Part p : parse(text, jobFields)) if (p.name != null || p.jobField != null) return true;
        return false;
    }

    /** As {@link #containsFields(String)}, further aware of tokens naming the {@code values}'{@linkplain JobField job fields}. */
    public static boolean containsFields(String text, TextFieldValues values) {
        return containsFields(text, values.jobFields());
    }

    /** The names of the job fields {@code text} references, in order. */
    public static java.util.List<String> jobFieldNames(String text, java.util.List<JobField> jobFields) {
        java.util.List<String> out = new java.util.ArrayList<>();
        for (Part p : parse(text, jobFields)) if (p.jobField != null) out.add(p.jobField);
        return out;
    }

    /** True when {@code text} uses {@code date} or {@code time}. */
    public static boolean usesClock(String text) {
        for (Part p : parse(text)) if ("date".equals(p.name) || "time".equals(p.name)) return true;
        return false;
    }

    /** True when {@code text} carries a counter field - {@code counter} or {@code serial}. */
    public static boolean usesCounter(String text) {
        for (Part p : parse(text)) if ("counter".equals(p.name) || "serial".equals(p.name)) return true;
        return false;
    }

    /** Replaces {@code text}'s fields with values from {@code v}; literal text stays verbatim. */
    public static String substitute(String text, TextFieldValues v) {
        StringBuilder out = new StringBuilder();
        for (Part part : parse(text, v.jobFields())) {
            if (part.jobField != null) {
                for (JobField f : v.jobFields())
                    if (f.name.equals(part.jobField)) { out.append(f.value(v.positionOffset(), v)); break; }
                continue;
            }
            if (part.name == null) { out.append(part.literal); continue; }
            switch (part.name) {
                case "date" -> out.append(format(v, part.arg != null ? part.arg : defaultDatePattern));
                case "time" -> out.append(format(v, part.arg != null ? part.arg : defaultTimePattern));
                case "file" -> out.append(v.file());
                case "job" -> out.append(v.job());
                case "material" -> out.append(v.material());
                case "counter" -> out.append(v.counter());
                // Only a "serial" name reaches this branch, because field() returns just the
                // built-in names and job fields are handled above; the arg is already checked as
                // 1..12 digits.
                default  /* serial */ -> out.append(pad(v.counter(), Integer.parseInt(part.arg)));
            }
        }
        return out.toString();
    }

    /** One parsed token. A literal is one whose name is null; {@code jobField} resolves a {@link JobField} by name. */
    record Part(String literal, String name, String arg, String jobField) {
        Part(String literal, String name, String arg) { this(literal, name, arg, null); }
    }

    static List<Part> parse(String text) { return parse(text, List.of()); }

    /** Splits {@code text} into literals and field tokens; braces that form no known field stay literal. */
    static List<Part> parse(String text, List<JobField> jobFields) {
        Set<String> names = new HashSet<>();
        for (JobField f : jobFields) names.add(f.name);
        List<Part> parts = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == '{') {
                // The match goes to the nearest closing brace, so braces never nest; an unmatched
                // '{' stays literal text.
                int close = text.indexOf('}', i + 1);
                if (close >= 0) {
                    String inner = text.substring(i + 1, close);
                    Part f = field(inner);
                    // Built-in names take priority over a job field with the same name.
                    if (f == null && names.contains(inner)) f = new Part(null, null, null, inner);
                    if (f != null) {
                        if (literal.length() > 0) {
                            parts.add(new Part(literal.toString(), null, null));
                            literal.setLength(0);
                        }
                        parts.add(f);
                        i = close + 1;
                        continue;
                    }
                }
            }
            literal.append(text.charAt(i));
            i++;
        }
        if (literal.length() > 0) parts.add(new Part(literal.toString(), null, null));
        return parts;
    }

    /** Parses the inside of a brace pair as a built-in field, or returns null. */
    private static Part field(String inner) {
        int colon = inner.indexOf(':');
        String name, arg;
        if (colon >= 0) {
            name = inner.substring(0, colon);
            arg = inner.substring(colon + 1);
        } else {
            name = inner;
            arg = null;
        }
        switch (name) {
            case "date":
            case "time":
                // An empty or brace-holding pattern makes the token literal; a missing pattern
                // uses the default.
                if (arg != null && (arg.isEmpty() || arg.contains("{"))) return null;
                return new Part(null, name, arg);
            case "file":
            case "job":
            case "material":
            case "counter":
                // These fields take no argument; "{file:x}" stays literal.
                return arg == null ? new Part(null, name, null) : null;
            case "serial":
                if (arg == null || arg.isEmpty()) return null;
                for (int k = 0; k < arg.length(); k++)
                    if (arg.charAt(k) < '0' || arg.charAt(k) > '9') return null;
                int n;
                try {
                    n = Integer.parseInt(arg);
                } catch (NumberFormatException e) {
                    return null;
                }
                return n >= 1 && n <= 12 ? new Part(null, name, arg) : null;
            default:
                return null;
        }
    }

    /** Zero-pads {@code n} to {@code width} digits, keeping its sign in front. */
    static String pad(long n, int width) {
        // abs(Long.MIN_VALUE) overflows, so its digits are spelled out.
        String digits = n == Long.MIN_VALUE ? "9223372036854775808" : Long.toString(Math.abs(n));
        StringBuilder s = new StringBuilder(n < 0 ? "-" : "");
        // The sign is not counted in the width. Example: pad(-7, 3) gives "-007".
        for (int i = digits.length(); i < width; i++) s.append('0');
        return s.append(digits).toString();
    }

    static final String[] monthNames = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
    static final String[] dayNames = {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /** Formats the date and time of {@code v} with a date pattern; quoted text is copied as is. */
    public static String format(TextFieldValues v, String pattern) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '\'') {
                // Two quotes in a row produce one literal quote, both inside and outside quoted
                // text.
                if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
                    out.append('\'');
                    i += 2;
                    continue;
                }
                int j = i + 1;
                while (j < pattern.length()) {
                    if (pattern.charAt(j) != '\'') {
                        out.append(pattern.charAt(j));
                        j++;
                        continue;
                    }
                    if (j + 1 >= pattern.length() || pattern.charAt(j + 1) != '\'') break;
                    out.append('\'');
                    j += 2;
                }
                // An unclosed quote copies the rest of the pattern as literal text.
                i = j + 1;
                continue;
            }
            int n = 1;
            while (i + n < pattern.length() && pattern.charAt(i + n) == c) n++;
            int h12 = v.hour() % 12 == 0 ? 12 : v.hour() % 12;
            switch (c) {
                case 'E' -> out.append(n >= 4 ? dayNames[v.weekday() - 1] : dayNames[v.weekday() - 1].substring(0, 3));
                // Runs longer than 2 still pad only to 2 digits, except for M and y.
                case 'H' -> out.append(pad(v.hour(), Math.min(n, 2)));
                case 'M' -> {
                    // MMMM gives the full name, MMM the first three letters, and M or MM a number.
                    if (n >= 4) out.append(monthNames[v.month() - 1]);
                    else if (n == 3) out.append(monthNames[v.month() - 1], 0, 3);
                    else out.append(pad(v.month(), n));
                }
                case 'a' -> out.append(v.hour() < 12 ? "AM" : "PM");
                case 'd' -> out.append(pad(v.day(), Math.min(n, 2)));
                case 'h' -> out.append(pad(h12, Math.min(n, 2)));
                case 'm' -> out.append(pad(v.minute(), Math.min(n, 2)));
                case 's' -> out.append(pad(v.second(), Math.min(n, 2)));
                // yy gives the last two digits (2024 gives 24); any other run zero-pads the full
                // year.
                case 'y' -> out.append(n == 2 ? pad(v.year() % 100, 2) : pad(v.year(), n));
                // Any other character, letters included, is copied as is, repeated n times.
                default -> { for (int k = 0; k < n; k++) out.append(c); }
            }
            i += n;
        }
        return out.toString();
    }
}
