package com.evmevik.burin.core.cloudfiles;

import java.text.Normalizer;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * Portable paths and sync naming (names are Unicode-aware; `/` segments separate).
 * Conflict copies name after the device, not a bare counter.
 */
public final class CloudFilePaths {

    /** Root folder names. */
    public static final String designs = "Designs";
    public static final String imports = "Imports";

    private CloudFilePaths() {}

    /** The name under the kind's folder, with separators inside the name made portable. */
    public static String path(String name, CloudFileKind kind) {
        return kind.folder() + "/" + safe(name);
    }

    /**
     * NFC-normalized name with slashes, backslashes, colons, control and format characters replaced by '-';
     * trimmed, and "Untitled" when nothing is left.
     */
    public static String safe(String name) {
        // NFC first, so a name typed with combining marks and one typed precomposed give the same
        // path.
        String nfc = Normalizer.normalize(name, Normalizer.Form.NFC);
        StringBuilder out = new StringBuilder(nfc.length());
        // Walks code points, not chars, so a surrogate pair is kept whole and never split into two
        // format or control hits.
        nfc.codePoints().forEach(c -> {
            int t = Character.getType(c);
            boolean sep =
                c == '/'
                    || c == '\\'
                    || c == ':'
                    || t == Character.CONTROL
                    || t == Character.FORMAT;
            if (sep) out.append('-');
            else out.appendCodePoint(c);
        });
        // Trimming runs after replacement, so a name made only of spaces or
        // separators-turned-dashes still keeps its dashes; only pure whitespace becomes
        // "Untitled".
        String cleaned = trimWhitespace(out.toString());
        return cleaned.isEmpty() ? "Untitled" : cleaned;
    }

    /**
     * " (from Device, Mon D, YYYY)" before the extension; index ≥ 2 appends " 2", " 3", ….
     */
    public static String conflictCopy(String path, String deviceName, Instant date, int index) {
        // The date uses the system time zone, so the same instant can show a different day on
        // devices in other zones.
        DateTimeFormatter f = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US)
            .withZone(ZoneId.systemDefault());
        // Example: "Designs/Plan.burin", device "Pad", index 3 gives "Designs/Plan (from Pad, Mar
        // 4, 2024) 3.burin".
        String suffix = " (from " + safe(deviceName) + ", " + f.format(date) + ")"
            + (index > 1 ? " " + index : "");
        return insert(suffix, path);
    }

    public static String conflictCopy(String path, String deviceName, Instant date) {
        return conflictCopy(path, deviceName, date, 1);
    }

    /** " 2", " 3" variants; index ≤ 1 returns the path unchanged. */
    public static String numbered(String path, int index) {
        if (index <= 1) return path;
        return insert(" " + index, path);
    }

    private static String insert(String suffix, String path) {
        // Splits into folder, stem and extension so the suffix lands before the extension, not
        // after it.
        String folder = deletingLastPathComponent(path);
        String file = lastPathComponent(path);
        String ext = pathExtension(file);
        String stem = deletingPathExtension(file);
        String name = stem + suffix + (ext.isEmpty() ? "" : "." + ext);
        return folder.isEmpty() ? name : folder + "/" + name;
    }

    /** Last segment (trailing / stripped, no separator → whole name). */
    public static String lastPathComponent(String path) {
        String p = stripTrailingSlashes(path);
        int slash = p.lastIndexOf('/');
        return slash < 0 ? p : p.substring(slash + 1);
    }

    /** Parent ("A/File.burin" → "A"; one segment → ""; "/X" → "/"). */
    public static String deletingLastPathComponent(String path) {
        String p = stripTrailingSlashes(path);
        int slash = p.lastIndexOf('/');
        if (slash < 0) return "";
        String dir = p.substring(0, slash);
        while (dir.length() > 1 && dir.endsWith("/")) dir = dir.substring(0, dir.length() - 1);
        return dir.isEmpty() ? "/" : dir;
    }

    /** "burin" for "File.burin"; empty when none (a leading or trailing dot is not an extension). */
    public static String pathExtension(String path) {
        String name = lastPathComponent(path);
        int dot = name.lastIndexOf('.');
        // ".profile" and "name." both have no extension; "a.tar.gz" gives "gz".
        return dot <= 0 || dot == name.length() - 1 ? "" : name.substring(dot + 1);
    }

    /** Name without final extension component; if extension is empty, returns name unchanged. */
    public static String deletingPathExtension(String name) {
        String ext = pathExtension(name);
        if (ext.isEmpty()) return name;
        // Removes the extension plus its dot: "File.burin" gives "File".
        return name.substring(0, name.length() - ext.length() - 1);
    }

    private static String stripTrailingSlashes(String p) {
        String s = p;
        while (s.length() > 1 && s.endsWith("/")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** Trims whitespace and space characters at both ends (NBSP, NEL included). */
    static String trimWhitespace(String s) {
        int a = 0;
        int b = s.length();
        while (a < b && isSpace(s.charAt(a))) a++;
        while (b > a && isSpace(s.charAt(b - 1))) b--;
        return s.substring(a, b);
    }

    private static boolean isSpace(char c) {
        // 0x85 (NEL) is added because neither Character test counts it as space.
        return Character.isWhitespace(c) || Character.isSpaceChar(c) || c == 0x85;
    }
}
