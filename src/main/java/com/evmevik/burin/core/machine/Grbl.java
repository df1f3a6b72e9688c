package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Vec3;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The rules that follow from the GRBL 1.1 wire protocol, shared by GRBL, grblHAL and FluidNC:
 * line cleaning, streaming-buffer sizing, alarm and error text.
 */
public final class Grbl {
    private Grbl() {}

// ── 1. Realtime commands ──
//
// Single bytes sent outside the line stream.

public enum Realtime {
    /** Status report query. */
    status(0x3F),
    /** Feed hold: stop so that {@link #cycleStart} can resume. */
    feedHold(0x21),
    /** Cycle start / resume. */
    cycleStart(0x7E),
    /** Soft reset. */
    softReset(0x18),
    /** Jog cancel. */
    jogCancel(0x85),
    /** Feed override: reset to 100%. */
    feedReset(0x90),
    /** Feed override: +10%. */
    feedPlus(0x91),
    /** Feed override: -10%. */
    feedMinus(0x92),
    /** Spindle override: reset to 100%. */
    spindleReset(0x99),
    /** Spindle override: +10%. */
    spindlePlus(0x9A),
    /** Spindle override: -10%. */
    spindleMinus(0x9B),
    /** Tool change acknowledged by the operator. */
    toolChangeAck(0xA3);

    public final int rawValue;

    Realtime(int rawValue) {
        this.rawValue = rawValue;
    }
    public byte toByte() {
        return (byte) rawValue;
    }
}

/**
 * Bytes that are unsafe to send inside a line to FluidNC: 0x87..0x8A and 0x98.
 */
public static boolean isUnsafeOnFluidNC(int byteCode) {
    return (byteCode >= 0x87 && byteCode <= 0x8A) || byteCode == 0x98;
}

    // ── 2. Line cleaning ──

/** The line with every non-ASCII character removed. */
public static String asciiOnly(String line) {
    StringBuilder out = new StringBuilder(line.length());
    for (int i = 0; i < line.length(); i++)
        if (line.charAt(i) < 128)
            out.append(line.charAt(i));
    return out.toString();
}

/** The text of a {@code [MSG:...]} line with any level prefix removed, or {@code null} when the
 *  line is not a message. */
public static String messageText(String raw) {
    String line = raw.strip();
    if (!line.startsWith("[MSG:") || !line.endsWith("]") || line.length() < 6)
        return null;
    String text = stripSpaces(line.substring(5, line.length() - 1));
    for (String level : new String[]{"INFO:", "WARN:", "ERR:", "DBG:", "Info:", "Warning:", "Error:"})
        if (text.startsWith(level)) {
            text = stripSpaces(text.substring(level.length()));
            break;
        }
    return text;
}

/** Which other channel took over the stream, from a message such as
 *  {@code [MSG:WebSocket STREAM ACTIVE]}, or {@code null} when the line is not one. */
public static String streamTakeover(String raw) {
    String text = messageText(raw);
    if (text == null || !text.toUpperCase(Locale.ROOT).endsWith(" STREAM ACTIVE"))
        return null;
    String channel = stripSpaces(text.substring(0, text.length() - " STREAM ACTIVE".length()));
    return switch (channel.toUpperCase(Locale.ROOT)) {
        case "TELNET" -> "Telnet";
        case "WEBSOCKET" -> "WebSocket";
        case "BLUETOOTH" -> "Bluetooth";
        case "" -> "another connection";
        default -> channel;
    };
}
// ── 3. Preprocessing ──

/** A line as it goes on the wire: whitespace, parenthesized comments and anything after ';'
 *  removed. {@code null} for pendant lines, lines left empty and a lone '%'. */
public static String clean(String raw) {
    if (isPendantLine(raw))
        return null;
    StringBuilder out = new StringBuilder(raw.length());
    boolean inParen = false;
    for (int i = 0; i < raw.length(); i++) {
        char ch = raw.charAt(i);
        if (inParen) {
            if (ch == ')')
                inParen = false;
            continue;
        }
        switch (ch) {
            case '\t', '\n', '\r', ' ' -> { }
            case '(' -> inParen = true;
            case ';' -> {
                return out.length() == 0 ? null : out.toString();
            }
            default -> out.append(ch);
        }
    }
    return out.length() != 0 && !out.toString().equals("%") ? out.toString() : null;
}

    // ── 4. Program pause ──

/** True for an M0-style program pause: an 'M' followed only by zeros ({@code M0}, {@code M00}, ...). */
public static boolean isProgramPause(String line) {
    if (line.length() < 2 || Character.toUpperCase(line.charAt(0)) != 'M')
        return false;
    for (int k = 1; k < line.length(); k++)
        if (line.charAt(k) != '0')
            return false;
    return true;
}

/** True for a line that starts, after spaces or tabs, with {@code $DL} in either case;
 *  {@link #clean} drops such lines. */
public static boolean isPendantLine(String raw) {
    int i = 0, n = raw.length();
    while (i < n && (raw.charAt(i) == ' ' || raw.charAt(i) == '\t'))
        i++;
    return i + 2 < n && raw.charAt(i) == '$' && (raw.charAt(i + 1) | 0x20) == 'd'
            && (raw.charAt(i + 2) | 0x20) == 'l';
}

// ── 6. Jogging ──

/** The lines for a relative jog: one {@code $J=} line where the controller has a jog command,
 *  otherwise a relative {@code G1} followed by {@code G90}. Empty when no axis moves. */
public static List<String> jogLines(double dx, double dy, double dz, double feed,
                                    GrblFlavor flavor) {
    return jogLines(dx, dy, dz, feed, flavor.hasJogAndOverrides());
}

public static List<String> jogLines(double dx, double dy, double dz, double feed,
                                    boolean jogCommand) {
    String axes = "";
    if (dx != 0)
        axes += "X" +  CFormat.fixed(dx, 3);
    if (dy != 0)
        axes += "Y" +  CFormat.fixed(dy, 3);
    if (dz != 0)
        axes += "Z" +  CFormat.fixed(dz, 3);
    if (axes.isEmpty())
        return new ArrayList<>();
    String f = "F" + CFormat.fixed(Math.max(1, feed), 0);
    return jogCommand ? new ArrayList<>(List.of("$J=G91G21" + axes + f))
            : new ArrayList<>(List.of("G21G91G1" + axes + f, "G90"));
}

// ── 7. Work zero ──

/** A {@code G10 L20 P1} line setting the work position of the given axes, or {@code null} when
 *  no axis is given. */
public static String workPositionLine(Double x, Double y, Double z) {
    StringBuilder line = new StringBuilder("G10L20P1");
    if (x != null)
        line.append('X').append(zeroText(x));
    if (y != null)
        line.append('Y').append(zeroText(y));
    if (z != null)
        line.append('Z').append(zeroText(z));
    return line.length() == "G10L20P1".length() ? null : line.toString();
}

/** Zero of either sign is written as plain {@code 0}, so no {@code -0.000} goes out. */
static String zeroText(double v) {
    return v == 0 ? "0" : CFormat.fixed(v, 3);
}

// ── 8. Text to stream ──

private static final Pattern NEWLINES =
        Pattern.compile("[\\n\\r\\u000B\\u000C\\u0085\\u2028\\u2029]");

/** A program ready to stream: lines in order, blanks and comments removed, executable words intact. */
public static List<String> program(String text) {
    List<String> out = new ArrayList<>();
    for (String line : NEWLINES.split(text, -1)) {
        String c = clean(line);
        if (c != null) out.add(c);
    }
    return out;
}

/** A {@code $J=} jog rewritten as a {@code G1} line in the jog's distance mode and units
 *  (relative millimetres unless it names others) plus {@code G90}, and {@code G21} after
 *  inches, for controllers without a jog command. {@code null} for anything that is not a jog. */
public static List<String> legacyJog(String line) {
    if (!line.startsWith("$J="))
        return null;
    String body = line.substring(3);
    String distance = body.contains("G90") ? "G90" : "G91";
    String units = body.contains("G20") ? "G20" : "G21";
    String machine = body.contains("G53") ? "G53" : "";
    for (String word : new String[]{"G91", "G21", "G90", "G20", "G53"})
        body = body.replace(word, "");
    return new ArrayList<>(List.of(units + distance + machine + "G1" + body,
            units.equals("G20") ? "G21G90" : "G90"));
}

// ── 10. Settings ──

public record SettingValue(String value, boolean hadComment) {
}

/** A setting's value with any parenthesized comment cut off. */
public static SettingValue settingValue(String raw) {
    int paren = raw.indexOf('(');
    if (paren < 0)
        return new SettingValue(stripSpaces(raw), false);
    return new SettingValue(stripSpaces(raw.substring(0, paren)), true);
}

    // ── 11. Reading the firmware build info ──

public record Version(int major, int minor) {
}

/** Major and minor version from the second word of a welcome banner, or {@code null}. */
public static Version bannerVersion(String banner) {
    List<String> parts = split(banner, ' ');
    if (parts.size() < 2) return null;
    List<String> nums = split(parts.get(1), '.');
    if (nums.size() < 2) return null;
    Integer a = leadingInt(nums.get(0)), b = leadingInt(nums.get(1));
    return (a != null && b != null) ? new Version(a, b) : null;
}

/** The receive buffer size from the third field of an {@code [OPT:...]} line, or {@code null}
 *  when it is missing or out of range. */
public static Integer rxBufferSize(String line) {
    if (line == null) return null;
    String l = stripSpaces(line);
    if (!l.startsWith("[OPT:") || !l.endsWith("]"))
        return null;
    String[] fields = l.substring(5, l.length() - 1).split(",", -1);
    if (fields.length < 3)
        return null;
    Integer rx = parseInt(stripSpaces(fields[2]));
    if (rx == null || rx < minRxBuffer || rx > maxRxBuffer)
        return null;
    return rx;
}

public static final int classicRxBuffer = 128;
public static final int minRxBuffer = 128;
public static final int maxRxBuffer = 16384;

/** The streaming window for a controller: the buffer size less one, or 127 when it is unknown. */
public static int streamCapacity(Integer rx) {
    if (rx == null || rx < minRxBuffer || rx > maxRxBuffer)
        return classicRxBuffer - 1;
    return rx - 1;
}

// ── 12. Errors ──
//
// Each message names the cause and, where it can, the next action.

public static String errorText(int code) {
    return switch (code) {
        case 1  -> "A G-code word is missing its letter.";
        case 2  -> "A number is missing or badly formatted.";
        case 3  -> "The '$' command isn't recognized.";
        case 4  -> "A negative value was given where a positive one is needed.";
        case 5  -> "Homing isn't enabled in the controller settings ($22).";
        case 8  -> "That '$' command only works when the machine is idle.";
        case 9  -> "G-code is locked out during an alarm or jog. Unlock or home first.";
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

/** Firmware that reports errors in words instead of codes: each message prefix and its code. */
private static final String[][] legacyErrorWords = {
        {"expected command letter", "1"}, {"bad number format", "2"}, {"invalid statement", "3"},
        {"value < 0", "4"}, {"setting disabled", "5"}, {"homing not enabled", "5"}, {"not idle", "8"},
        {"alarm lock", "9"}, {"line overflow", "11"}, {"unsupported command", "20"},
        {"modal group violation", "21"}, {"undefined feed rate", "22"},
};

/** Text for an error reply, by its code or its legacy words; otherwise the controller's own words
 *  are quoted. */
public static String errorText(String reply) {
    ErrorCode e = errorCode(reply);
    if (e.code() != null) return errorText(e.code());
    return e.words().isEmpty() ? errorText(0) : "The controller said \u201C" + e.words() + "\u201D.";
}

private record ErrorCode(Integer code, String words) {}

private static ErrorCode errorCode(String reply) {
    String rest = reply == null ? "" : reply.trim();
    if (rest.startsWith("error:")) rest = rest.substring(6).trim();
    if (rest.isEmpty()) return new ErrorCode(null, rest);
    try { return new ErrorCode(Integer.parseInt(rest), rest); } catch (NumberFormatException ignored) {}
    String lower = rest.toLowerCase(Locale.ROOT);
    for (String[] w : legacyErrorWords)
        if (lower.startsWith(w[0])) return new ErrorCode(Integer.parseInt(w[1]), rest);
    return new ErrorCode(null, rest);
}

/** {@link #errorText(int)} with grblHAL's and FluidNC's own codes; codes they use differently
 *  from GRBL get a plain numbered line. */
public static String errorText(int code, ControllerFirmware firmware) {
    if (firmware == ControllerFirmware.grblHAL)
        return switch (code) {
            case 18    -> "The controller's reset input is on.";
            case 19    -> "A value must be above zero.";
            case 40    -> "A bit change is pending: change the bit, then press Resume.";
            case 45    -> "A limit switch is pressed.";
            case 46    -> "The machine must be homed first.";
            case 50    -> "The emergency stop is on.";
            case 57    -> "A % in the program where grblHAL doesn't expect one.";
            case 60,61,62,63,64,65,66
                       -> "The memory card reported a problem (grblHAL error " + code + ").";
            case 39, 41,42,43,44, 47,48,49, 51,52,53,54,55,56, 58,59, 67,68,69,70,71,72,73,74,
                 75,76,77,78,79,80,81,82,83,84,85,86,87,88,89,90,91,92
                       -> "grblHAL error " + code + ".";
            default    -> errorText(code);
        };
    if (firmware == ControllerFirmware.fluidNC)
        return switch (code) {
            case    5  -> "That setting is turned off in FluidNC.";
            case 18,19 -> "FluidNC couldn't home (error " + code + ").";
            case   120 -> "Another connection is running a file or macro on FluidNC, so this line had to wait its turn and was refused.";
            case   152 -> "FluidNC's config file has a mistake in it.";
            case   162 -> "That setting comes from FluidNC's config file and can't be changed with a $ command.";
            default    -> code >= 60 && code <= 70
                       ? "The memory card reported a problem (FluidNC error " + code + ")."
                       : code >= 170 && code <= 182
                       ? "FluidNC couldn't work out an expression in the line."
                       : (code == 39 || code == 40 || code >= 71 && code <= 119
                       || code >= 121 && code <= 151 || code >= 153 && code <= 161
                       || code >= 163 && code <= 169)
                       ? "FluidNC error " + code + "." : errorText(code);
        };
    return errorText(code);
}

/** {@link #errorText(String)} resolved against the controller's firmware. */
public static String errorText(String reply, ControllerFirmware firmware) {
    ErrorCode e = errorCode(reply);
    if (e.code() != null) return errorText(e.code(), firmware);
    return e.words().isEmpty() ? errorText(0) : "The controller said \u201C" + e.words() + "\u201D.";
}

/** Error codes caused by the controller's state rather than by the line itself. */
private static final Set<Integer> stateErrorCodes = Set.of(5, 8, 9, 10, 15, 16, 17);

/** The same errors as legacy message prefixes. */
private static final String[] stateErrorWords = {"setting disabled", "homing not enabled",
                                                 "not idle", "alarm lock"};

/** True when an error reply comes from the controller's state, so the lines after it would fail too. */
public static boolean isStateError(String reply) {
    String rest = reply == null ? "" : reply.trim();
    if (rest.startsWith("error:")) rest = rest.substring(6).trim();
    Integer code = parseInt(rest);
    if (code != null) return stateErrorCodes.contains(code);
    String lower = rest.toLowerCase(Locale.ROOT);
    for (String w : stateErrorWords)
        if (lower.startsWith(w)) return true;
    return false;
}

/** One G-code word: its letter and value. */
record Word(char letter, double value) {}

/** The words of a line, upper-cased, with whitespace and comments skipped; a letter without a
 *  readable number is left out. */
static List<Word> words(String line) {
    String s = line == null ? "" : line;
    StringBuilder stripped = new StringBuilder(s.length());
    boolean inParen = false;
    for (int i = 0; i < s.length(); i++) {
        char ch = s.charAt(i);
        if (inParen) {
            if (ch == ')') inParen = false;
        } else if (ch == '(') {
            inParen = true;
        } else if (ch == ';') {
            break;
        } else if (!Character.isWhitespace(ch)) {
            stripped.append(Character.toUpperCase(ch));
        }
    }
    List<Word> out = new ArrayList<>();
    int i = 0;
    while (i < stripped.length()) {
        char letter = stripped.charAt(i++);
        int start = i;
        while (i < stripped.length() && "+-.0123456789".indexOf(stripped.charAt(i)) >= 0) i++;
        if (letter >= 'A' && letter <= 'Z' && i != start) {
            try {
                out.add(new Word(letter, Double.parseDouble(stripped.substring(start, i))));
            } catch (NumberFormatException ignored) {
                // a malformed number is skipped
            }
        }
    }
    return out;
}

private static boolean is(double v, double target) {
    return Math.abs(v - target) < 1e-06;
}

/** Why a line must not simply be sent again ("an arc", "a relative move", "a machine command"),
 *  or {@code null} when repeating it is harmless. {@code before} is the modal state before the line. */
public static String repeatSafety(String line, GrblModal before) {
    String s = line == null ? "" : line.trim();
    if (s.startsWith("$")) return "a machine command";
    List<Word> words = words(s);
    if (words.isEmpty()) return null;
    GrblModal after = (before != null ? before : new GrblModal()).copy();
    after.apply(s);
    boolean axis = false, arcWord = false;
    for (Word w : words) {
        if ("XYZABC".indexOf(w.letter()) >= 0) axis = true;
        if (w.letter() == 'G' && (is(w.value(), 2) || is(w.value(), 3))) arcWord = true;
    }
    if (arcWord || axis && (after.motion == 2 || after.motion == 3))
        return "an arc";
    if (axis && !after.absolute)
        return "a relative move";
    for (Word w : words) {
        double v = w.value();
        if (w.letter() == 'G' && (is(v, 4) || is(v, 10) || is(v, 28) || is(v, 28.1) || is(v, 30)
                || is(v, 30.1) || v >= 38 && v < 39 || is(v, 92) || is(v, 92.1) || is(v, 92.2)
                || is(v, 92.3)))
            return "a machine command";
        if (w.letter() == 'M' && !is(v, 3) && !is(v, 4) && !is(v, 5) && !is(v, 7) && !is(v, 8)
                && !is(v, 9))
            return "a machine command";
    }
    return null;
}

/** True for the errors that reject an arc's geometry (codes 33, 34 and 35, by number or as
 *  {@code Invalid gcode ID:NN}). */
public static boolean isArcGeometryError(String reply) {
    String rest = reply == null ? "" : reply.trim();
    if (rest.startsWith("error:")) rest = rest.substring(6).trim();
    Integer code = parseInt(rest);
    if (code == null) {
        String lower = rest.toLowerCase(Locale.ROOT).replace(" ", "");
        if (!lower.startsWith("invalidgcodeid:"))
            return false;
        code = parseInt(lower.substring("invalidgcodeid:".length()));
    }
    return code != null && (code == 33 || code == 34 || code == 35);
}

/** Where an arc starts and ends. */
public record ArcEnds(Vec3 start, Vec3 end) {
    public double separation() {
        double dx = end.x() - start.x();
        double dy = end.y() - start.y();
        double dz = end.z() - start.z();
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
}

/** The ends of the arc a line draws, or {@code null} when the line is no arc or the state before
 *  it is not fully known. */
public static ArcEnds arcEnds(String line, ModalState before) {
    if (before == null || !before.unmodeled.isEmpty() || !before.knownX || !before.knownY || !before.knownZ)
        return null;
    ModalState after = before.copy();
    ModalState.Move move = after.apply(line == null ? "" : line);
    if (move != null && (move.motion == 2 || move.motion == 3) && after.unmodeled.isEmpty())
        return new ArcEnds(move.start, move.end);
    return null;
}

    // ── 13. Alarms ──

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

/** {@link #alarmText(int)} with grblHAL's and FluidNC's own alarms above 9; 1 to 9 use the
 *  standard table. */
public static String alarmText(int code, ControllerFirmware firmware) {
    if (firmware == ControllerFirmware.grblHAL)
        return switch (code) {
            case 10 -> "Emergency stop. Release the E-stop, then reset and unlock.";
            case 11 -> "The machine must be homed first.";
            case 12 -> "A limit switch was pressed when the controller started. Move off it, then unlock.";
            case 13 -> "The probe input was triggered outside a probing move.";
            case 14 -> "The spindle didn't reach its speed in time.";
            case 15 -> "Homing couldn't square the gantry (auto-squaring failed).";
            case 16 -> "The controller's self-test failed.";
            case 17 -> "A motor driver reported a fault.";
            case 18 -> "Homing failed.";
            case 19 -> "A Modbus device (such as the spindle's drive) stopped answering.";
            case 20 -> "An I/O expander failed.";
            case 21 -> "The controller's settings memory failed.";
            case 22 -> "The controller's input buffer overflowed.";
            default -> code >= 1 && code <= 9 ? alarmText(code) : "grblHAL alarm " + code + ".";
        };
    if (firmware == ControllerFirmware.fluidNC)
        return switch (code) {
            case 10 -> "The spindle control failed.";
            case 11 -> "A control input was on when the controller started.";
            case 12 -> "Homing found more than one switch pressed.";
            case 13 -> "Hard stop.";
            case 14 -> "The machine must be homed first.";
            case 15 -> "FluidNC didn't start properly. Check its config file.";
            case 16 -> "An I/O expander reset.";
            case 17 -> "A G-code error stopped the file running from the memory card.";
            case 18 -> "The probe hit a hard limit.";
            default -> code >= 1 && code <= 9 ? alarmText(code) : "FluidNC alarm " + code + ".";
        };
    return alarmText(code);
}

    // ── small Swift-stdlib stand-ins ──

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

static String stripSpaces(String s) {
    int a = 0, b = s.length();
    while (a < b && isSpace(s.charAt(a))) a++;
    while (b > a && isSpace(s.charAt(b - 1))) b--;
    return s.substring(a, b);
}

private static boolean isSpace(char c) {
    return c == ' ' || c == '\t' || Character.isSpaceChar(c) && c != '\n' && c != '\r';
}

private static Integer leadingInt(String s) {
    int n = 0;
    while (n < s.length() && Character.isDigit(s.charAt(n))) n++;
    return parseInt(s.substring(0, n));
}

/** Swift {@code Int(String)}: strictly an optional sign and base-10 digits, nothing else. */
private static final Pattern SWIFT_INT = Pattern.compile("[+-]?[0-9]+");

/** Swift {@code Double(String)}: accepts hex floats ({@code 0x1.8p3}), {@code inf},
 *  {@code infinity}, and {@code nan}; everything else
 *  is optional sign plus a decimal number, with an optional {@code e} exponent. */
private static final Pattern SWIFT_DOUBLE = Pattern.compile(
        "[+-]?(?:(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?"
                + "|0[xX][0-9a-fA-F]+(?:\\.[0-9a-fA-F]*)?(?:[pP][+-]?[0-9]+)?)");

static Integer parseInt(String s) {
    if (!SWIFT_INT.matcher(s).matches())
        return null;
    try {
        return Integer.valueOf(s);
    } catch (NumberFormatException e) {
        return null;
    }
}

static Double parseDouble(String s) {
    String l = s.toLowerCase(Locale.ROOT);
    String body = l.startsWith("+") || l.startsWith("-") ? l.substring(1) : l;
    boolean neg = l.startsWith("-");
    if (body.equals("nan"))
        return Double.NaN;
    if (body.equals("inf") || body.equals("infinity"))
        return neg ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
    if (!SWIFT_DOUBLE.matcher(s).matches())
        return null;
    try {
        if (body.startsWith("0x")) {
            // Java needs a binary exponent on hex floats
            String hex = s.contains("p") || s.contains("P") ? s : s + "p0";
            return Double.valueOf(hex);
        }
        return Double.valueOf(s);
    } catch (NumberFormatException e) {
        return null;
    }
}

}
