package com.evmevik.burin.core;

import java.util.ArrayList;
import java.util.List;

/** Substitution tokens for text ({@code {date}}, {@code {serial:4}}, …): the insert menu,
 * validation, parsing, and substitution. Pure functions — every input arrives in the
 * {@link TextFieldValues} snapshot (time included). Date and time patterns use fixed English
 * names, independent of the locale. */
public final class TextFields {

    private TextFields() {}

    /** Project-metadata key for the text counter. */
    public static final String counterKey = "burin.textCounter";

    public static final String defaultDatePattern = "yyyy-MM-dd";
    public static final String defaultTimePattern = "HH:mm";

    /** The Insert menu: token and its title, in display order. */
    public record MenuItem(String token, String title) {}

    public static final List<MenuItem> menu = List.of(
        new MenuItem("{date}", "Date"),
        new MenuItem("{date:dd/MM/yyyy}", "Date, day first"),
        new MenuItem("{date:MM/dd/yyyy}", "Date, month first"),
        new MenuItem("{date:d MMMM yyyy}", "Date in words"),
        new MenuItem("{time}", "Time"),
        new MenuItem("{file}", "File name"),
        new MenuItem("{job}", "Job name"),
        new MenuItem("{material}", "Material"),
        new MenuItem("{counter}", "Counter"),
        new MenuItem("{serial:4}", "Serial number"));

    /** True iff the text carries at least one well-formed field. */
    public static boolean containsFields(String text) {
        for (Part p : parse(text)) if (p.name != null) return true;
        return false;
    }

    /** True iff the text consumes the counter. */
    public static boolean usesCounter(String text) {
        for (Part p : parse(text))
            if ("counter".equals(p.name) || "serial".equals(p.name)) return true;
        return false;
    }

    /** Replaces every valid field in {@code text} with its value from {@code v}. Malformed
     * fields pass through untouched. */
    public static String substitute(String text, TextFieldValues v) {
        StringBuilder out = new StringBuilder();
        for (Part part : parse(text)) {
            if (part.name == null) { out.append(part.literal); continue; }
            switch (part.name) {
                case "date" -> out.append(format(v, part.arg != null ? part.arg : defaultDatePattern));
                case "time" -> out.append(format(v, part.arg != null ? part.arg : defaultTimePattern));
                case "file" -> out.append(v.file());
                case "job" -> out.append(v.job());
                case "material" -> out.append(v.material());
                case "counter" -> out.append(v.counter());
                // Only "serial" reaches this branch, and parse has already checked its argument as
                // 1 to 12 digits, so parseInt cannot throw.
                default -> out.append(pad(v.counter(), Integer.parseInt(part.arg)));    // "serial"
            }
        }
        return out.toString();
    }

    /** One parse result: a literal run, or a field (name plus optional argument; a null name means
     * literal). */
    record Part(String literal, String name, String arg) {}

    /** Splits the text into literals and field tokens. A '{' with no well-formed field after it
     * is kept as a literal '{'; an argument containing '{' makes the field malformed. Never
     * nests: fields in a field's output stay text. */
    static List<Part> parse(String text) {
        List<Part> parts = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            if (text.charAt(i) == '{') {
                // Only the first '}' closes a field, so an argument can never contain '}'.
                int close = text.indexOf('}', i + 1);
                if (close >= 0) {
                    Part f = field(text.substring(i + 1, close));
                    if (f != null) {
                        if (literal.length() > 0) {
                            parts.add(new Part(literal.toString(), null, null));
                            literal.setLength(0);
                        }
                        parts.add(f);
                        // A well-formed field is consumed whole; otherwise only the '{' becomes
                        // literal and scanning resumes after it.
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

    private static Part field(String inner) {
        int colon = inner.indexOf(':');
        String name = colon >= 0 ? inner.substring(0, colon) : inner;
        String arg = colon >= 0 ? inner.substring(colon + 1) : null;
        switch (name) {
            case "date", "time":
                // date and time allow a missing argument, which selects the default pattern, but
                // not an empty one.
                if (arg != null && (arg.isEmpty() || arg.contains("{"))) return null;
                return new Part(null, name, arg);
            case "file", "job", "material", "counter":
                // These fields take no argument; "{job:x}" is malformed and stays literal.
                return arg == null ? new Part(null, name, null) : null;
            case "serial":
                if (arg == null || arg.isEmpty()) return null;
                // Digits only, and a width from 1 to 12.
                for (int k = 0; k < arg.length(); k++)
                    if (arg.charAt(k) < '0' || arg.charAt(k) > '9') return null;
                int n;
                try { n = Integer.parseInt(arg); }
                catch (NumberFormatException e) { return null; }    // "{serial:99999999999}"
                if (n < 1 || n > 12) return null;
                return new Part(null, name, arg);
            default:
                return null;    // unknown token: shown verbatim
        }
    }

    static String pad(long n, int width) {
        // Math.abs(Long.MIN_VALUE) is still negative, so its digits are written out directly.
        String digits = n == Long.MIN_VALUE ? "9223372036854775808" : Long.toString(Math.abs(n));
        // The sign comes before the zero padding, and it does not count toward the width, so
        // pad(-5, 3) gives "-005".
        StringBuilder s = new StringBuilder(n < 0 ? "-" : "");
        for (int i = digits.length(); i < width; i++) s.append('0');
        return s.append(digits).toString();
    }

    // Fixed English names, independent of the locale.
    static final String[] monthNames = {
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"};
    static final String[] dayNames = {
            "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /** Formats {@code v} with a compact pattern: runs of y/M/d/H/h/m/s/a/E pad, name,
     * truncate, or show twelve-hour; single quotes escape literals ("''" is a literal quote).
     * Any other character passes through as a literal. */
    public static String format(TextFieldValues v, String pattern) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < pattern.length()) {
            char c = pattern.charAt(i);
            if (c == '\'') {
                if (i + 1 < pattern.length() && pattern.charAt(i + 1) == '\'') {
                    out.append('\'');
                    i += 2;
                } else {
                    int j = i + 1;
                    while (j < pattern.length()) {
                        if (pattern.charAt(j) != '\'') out.append(pattern.charAt(j++));
                        else if (j + 1 < pattern.length() && pattern.charAt(j + 1) == '\'') {
                            out.append('\'');
                            j += 2;
                        } else break;
                    }
                    // An unterminated quote runs to the end of the pattern, which ends the loop.
                    i = j + 1;
                }
                continue;
            }
            int n = 1;
            while (i + n < pattern.length() && pattern.charAt(i + n) == c) n++;
            int h12 = v.hour() % 12 == 0 ? 12 : v.hour() % 12;
            switch (c) {
                // "yy" keeps the last two digits: 2024 gives "24".
                case 'y' -> out.append(n == 2 ? pad(v.year() % 100, 2) : pad(v.year(), n));
                case 'M' -> {
                    // MMMM and longer give the full name, MMM the first three letters, and M or MM
                    // the number.
                    if (n >= 4) out.append(monthNames[v.month() - 1]);
                    else if (n == 3) out.append(monthNames[v.month() - 1], 0, 3);
                    else out.append(pad(v.month(), n));
                }
                case 'd' -> out.append(pad(v.day(), Math.min(n, 2)));  // at most two digits of padding
                case 'H' -> out.append(pad(v.hour(), Math.min(n, 2)));
                case 'h' -> out.append(pad(h12, Math.min(n, 2)));
                case 'm' -> out.append(pad(v.minute(), Math.min(n, 2)));
                case 's' -> out.append(pad(v.second(), Math.min(n, 2)));
                case 'a' -> out.append(v.hour() < 12 ? "AM" : "PM");
                case 'E' -> out.append(n >= 4 ? dayNames[v.weekday() - 1]
                                              : dayNames[v.weekday() - 1].substring(0, 3));
                // Unrecognised letters are copied as they stand, repeated as many times as they
                // occur.
                default -> { for (int k = 0; k < n; k++) out.append(c); }
            }
            i += n;
        }
        return out.toString();
    }
}
