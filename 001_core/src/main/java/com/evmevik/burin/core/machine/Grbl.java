package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.CFormat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * GRBL protocol helpers: cleaning a program into bare command lines, jog commands,
 * real-time bytes, error and alarm wording, and parsing of settings and the banner.
 */
public final class Grbl {
    private Grbl() {
    }

    /**
     * GRBL's real-time commands, sent as single raw bytes — no line terminator, never
     * queued.
     */
    public enum Realtime {
        /** {@code ?} — status report request. */
        status(0x3F),
        feedHold(0x21), cycleStart(0x7E), softReset(0x18),
        jogCancel(0x85),
        feedReset(0x90), feedPlus(0x91), feedMinus(0x92),
        spindleReset(0x99), spindlePlus(0x9A), spindleMinus(0x9B);

        public final int rawValue;

        Realtime(int rawValue) {
            this.rawValue = rawValue;
        }

        /** The raw byte to write to the port. */
        public byte toByte() {
            return (byte) rawValue;
        }
    }

    /**
     * Trim a raw program line to a bare GRBL command line, or null if nothing is left.
     * Drops spaces, tabs and line breaks, {@code (…)} comments, and everything after a
     * {@code ;} comment.
     */
    public static String clean(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        boolean inParen = false;
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (inParen) {
                if (ch == ')') inParen = false;
                // skip the comment body
            } else {
                switch (ch) {
                    case ' ', '\t', '\n', '\r' -> { /* drop */ }
                    case '(' -> inParen = true;
                    case ';' -> {
                        return out.length() == 0 ? null : out.toString();
                    }
                    default -> out.append(ch);
                }
            }
        }
        return out.length() == 0 ? null : out.toString();
    }

    /**
     * The command line(s) that move the machine by the signed delta {@code dx,dy,dz} mm at
     * {@code feed} (at least 1): a {@code $J=} jog when the controller has one, otherwise an
     * incremental {@code G21G91G1…} move followed by {@code G90}. Empty when every delta is zero.
     */
    public static List<String> jogLines(double dx, double dy, double dz, double feed, GrblFlavor flavor) {
        return jogLines(dx, dy, dz, feed, flavor.hasJogAndOverrides());
    }

    public static List<String> jogLines(double dx, double dy, double dz, double feed, boolean jogCommand) {
        String axes = "";
        if (dx != 0) axes += "X" + CFormat.fixed(dx, 3);
        if (dy != 0) axes += "Y" + CFormat.fixed(dy, 3);
        if (dz != 0) axes += "Z" + CFormat.fixed(dz, 3);
        if (axes.isEmpty()) return new ArrayList<>();

        String f = "F" + CFormat.fixed(Math.max(1, feed), 0);
        return jogCommand
                ? new ArrayList<>(List.of("$J=G91G21" + axes + f))
                : new ArrayList<>(List.of("G21G91G1" + axes + f, "G90"));
    }

    // \n \r \v \f NEL LS PS
    private static final Pattern NEWLINES = Pattern.compile("[\\n\\r\\u000B\\u000C\\u0085\\u2028\\u2029]");

    /** Clean a whole program into the non-empty bare command lines that are sent. */
    public static List<String> program(String text) {
        List<String> out = new ArrayList<>();
        for (String line : NEWLINES.split(text, -1)) {
            String c = clean(line);
            if (c != null) out.add(c);
        }
        return out;
    }

    /**
     * For a {@code $J=} jog line, the plain move lines that stand in for it (a {@code G1} with
     * its unit, distance-mode and machine-coordinate words, relative millimetres by default,
     * then back to absolute millimetres), or null for any other line, which should be sent as is.
     */
    public static List<String> legacyJog(String line) {
        if (!line.startsWith("$J=")) return null;
        String body = line.substring("$J=".length());
        String distance = body.contains("G90") ? "G90" : "G91";
        String units = body.contains("G20") ? "G20" : "G21";
        String machine = body.contains("G53") ? "G53" : "";
        for (String word : new String[]{"G91", "G21", "G90", "G20", "G53"}) {
            body = body.replace(word, "");
        }
        return new ArrayList<>(List.of(units + distance + machine + "G1" + body,
                units.equals("G20") ? "G21G90" : "G90"));
    }

    /** Why GRBL rejected a line, as plain words. */
    public static String errorText(int code) {
        return switch (code) {
            case 1 -> "A G-code word is missing its letter.";
            case 2 -> "A number is missing or badly formatted.";
            case 3 -> "The '$' command isn't recognised.";
            case 4 -> "A negative value was given where a positive one is needed.";
            case 5 -> "Homing isn't enabled in the controller settings ($22).";
            case 8 -> "That '$' command only works when the machine is idle.";
            case 9 -> "G-code is locked out during an alarm or jog. Unlock or home first.";
            case 10 -> "Soft limits need homing enabled.";
            case 11 -> "The line is too long for the controller.";
            case 15 -> "The jog would go past the machine's travel.";
            case 16 -> "The jog command isn't valid.";
            case 17 -> "Laser mode needs PWM output.";
            case 20 -> "Unsupported G-code command.";
            case 21 -> "Two commands from the same group on one line.";
            case 22 -> "No feed rate set.";
            case 24, 25 -> "Conflicting words on one line.";
            case 33 -> "The arc or move target is invalid.";
            default -> "GRBL error " + code + ".";
        };
    }

    /** Why GRBL raised an alarm, as plain words. */
    public static String alarmText(int code) {
        return switch (code) {
            case 1 -> "Hard limit switch triggered. Position is lost; home the machine.";
            case 2 -> "The move would go past the machine's travel (soft limit).";
            case 3 -> "Reset while moving. Position may be lost; home or unlock.";
            case 4, 5 -> "Probe failed.";
            case 6 -> "Homing was reset before it finished.";
            case 7 -> "Safety door opened during homing.";
            case 8 -> "Homing couldn't pull off the limit switch.";
            case 9 -> "Homing couldn't find a limit switch.";
            default -> "GRBL alarm " + code + ".";
        };
    }

    /** A {@code $N=value} answer's value, and whether an inline comment followed it. */
    public record SettingValue(String value, boolean hadComment) {
    }

    /**
     * Split {@code value(comment)} at the first {@code (}: the value is space-stripped,
     * and the presence of a comment is recorded.
     */
    public static SettingValue settingValue(String raw) {
        int paren = raw.indexOf('(');
        if (paren < 0) return new SettingValue(stripSpaces(raw), false);
        return new SettingValue(stripSpaces(raw.substring(0, paren)), true);
    }

    /** A controller version, major.minor. */
    public record Version(int major, int minor) {
    }

    /** Parse {@code Grbl 1.1h ['$' for help]} / {@code Grbl 0.9i [...]} down to major.minor. */
    public static Version bannerVersion(String banner) {
        List<String> parts = split(banner, ' ');
        if (parts.size() < 2) return null;
        List<String> nums = split(parts.get(1), '.');
        if (nums.size() < 2) return null;
        Integer a = leadingInt(nums.get(0));
        Integer b = leadingInt(nums.get(1));
        return a == null || b == null ? null : new Version(a, b);
    }

    /** Split on a single character, dropping empty subsequences — Foundation's {@code split(separator:)}. */
    static List<String> split(CharSequence s, char sep) {
        List<String> out = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                if (i > start) out.add(s.subSequence(start, i).toString());
                start = i + 1;
            }
        }
        return out;
    }

    /** Split on every occurrence of a char, keeping empty subsequences (Swift {@code omittingEmptySubsequences:false}). */
    static List<String> splitKeepingEmpty(CharSequence s, char sep) {
        List<String> out = new ArrayList<>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                out.add(s.subSequence(start, i).toString());
                start = i + 1;
            }
        }
        return out;
    }

    /** Strip leading and trailing spaces, tabs and other space separators, but not line breaks. */
    static String stripSpaces(String s) {
        int a = 0, b = s.length();
        while (a < b && isSpace(s.charAt(a))) a++;
        while (b > a && isSpace(s.charAt(b - 1))) b--;
        return s.substring(a, b);
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || (Character.isSpaceChar(c) && c != '\n' && c != '\r');
    }

    private static Integer leadingInt(String s) {
        int n = 0;
        while (n < s.length() && Character.isDigit(s.charAt(n))) n++;
        return parseInt(s.substring(0, n));
    }

    // The strings Swift's Int(String) / Double(String) accept.
    private static final Pattern SWIFT_INT = Pattern.compile("[+-]?[0-9]+");
    // A hex float needs a leading hex digit; its fraction and binary exponent are optional.
    private static final Pattern SWIFT_DOUBLE = Pattern.compile(
            "[+-]?(?:(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?"
            + "|0[xX][0-9a-fA-F]+(?:\\.[0-9a-fA-F]*)?(?:[pP][+-]?[0-9]+)?)");

    static Integer parseInt(String s) {
        if (!SWIFT_INT.matcher(s).matches()) return null;
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Swift's Double(String) accepts decimal/hex floats plus case-insensitive INFINITY,
     * INF and NAN with an optional sign — and nothing else (no "1," or "1e").
     */
    static Double parseDouble(String s) {
        String l = s.toLowerCase(Locale.ROOT);
        String body = (l.startsWith("+") || l.startsWith("-")) ? l.substring(1) : l;
        boolean neg = l.startsWith("-");
        if (body.equals("nan")) return Double.NaN;
        if (body.equals("inf") || body.equals("infinity")) {
            return neg ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
        }
        if (!SWIFT_DOUBLE.matcher(s).matches()) return null;
        try {
            // Java's hex float syntax requires the binary exponent; Swift's (and C's) does not.
            if (body.startsWith("0x")) {
                String hex = s.contains("p") || s.contains("P") ? s : s + "p0";
                return Double.valueOf(hex);
            }
            return Double.valueOf(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
