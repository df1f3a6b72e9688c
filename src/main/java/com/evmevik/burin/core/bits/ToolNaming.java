package com.evmevik.burin.core.bits;

import com.evmevik.burin.core.CFormat;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.catalog.ServicesText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * How a tool is named: the brand comes from its folder chain, the part number from its name, and
 * the geometry phrase from its size, type and angle ("1/2 in end mill", "3 mm downcut end mill",
 * "1/2 in ball nose", "6° tapered ball nose, 0.8 mm radius tip"; radiusedEndMill → "bowl bit").
 */
public final class ToolNaming {

    /** Code-point cap on a name kept as the display name. */
    public static final int maxPlainName = 40;

    private ToolNaming() {}

    // ── 1 / manufacturer ───────────────────────────────────────────────────────────
    // The brand is taken from the top folder of the tool's group, with stop words and
    // number/date words dropped.

    /** Folder-chain words that aren't a brand. */
    static final Set<String> folderStopWords = Set.of(
            "tool", "tools", "database", "databases", "library", "master", "files", "file",
            "performance", "cnc", "bits", "bit", "router", "the", "and", "of",
            "catalog", "catalogue", "imperial", "metric", "vtdb");

    /** True iff a folder-chain word is numbers/date noise ("2024", "03.25"). */
    private static boolean isFolderNoise(String w) {
        return w.codePoints().allMatch(c -> isNumber(c) || c == '-' || c == '.');
    }

    /** Brand for the computed column: the top folder with stop words and numbers removed. */
    public static String brand(Tool tool) {
        // Laser entries carry no brand, which matches shortName keeping their names unchanged.
        if (tool.isLaser()) return null;
        // A copy with no group of its own takes the brand of the tool it was copied from.
        String group = tool.group != null ? tool.group
                : (tool.copiedFrom != null ? tool.copiedFrom.group : null);
        return group != null ? brandFromFolder(group) : null;
    }

    /** The brand phrase of a folder chain: only the top folder (before the first " / ") is used,
     *  e.g. "Example Tools 2024 / Dovetail" → "Example". Null when nothing is left. */
    public static String brandFromFolder(String group) {
        // Only the exact " / " splits the chain, so a bare "/" inside a folder name stays part of
        // the top folder.
        int sep = group.indexOf(" / ");
        String top = sep >= 0 ? group.substring(0, sep) : group;
        java.util.List<String> words = new java.util.ArrayList<>();
        for (String w : splitOmittingEmpty(top, " _")) {
            String lower = w.toLowerCase(java.util.Locale.ROOT);
            if (folderStopWords.contains(lower)) continue;
            // Pure digit, dash and dot words such as "2024" or "03.25" are dropped; a word like
            // "V2" is kept because it has letters.
            if (isFolderNoise(lower)) continue;
            words.add(w);
        }
        String out = String.join(" ", words);
        return out.isEmpty() ? null : out;
    }

    // ── 2 / part number ────────────────────────────────────────────────────────────

    /** Part-number patterns. Two shapes: a literal "PN:" prefix wins; otherwise one of the first
     *  three words of the name that looks like a code ("AA1012 Dovetail…", "S4B072"), where a
     *  single capital may sit between the digits. */
    private static final Pattern pnPattern = Pattern.compile("PN:?\\s*([A-Za-z0-9][A-Za-z0-9-]*)", Pattern.UNICODE_CHARACTER_CLASS);
    private static final Pattern codePattern = Pattern.compile("^[A-Z]{1,3}[0-9](?:[A-Z]?[0-9]){2,}[A-Z0-9-]*$");

    public static String partNumber(Tool tool) {
        String name = tool.name;
        Matcher m = pnPattern.matcher(name);
        if (m.find()) {
            // Drops every "PN" and colon in the match, so a code that itself contains "PN" loses
            // those letters too.
            String s = m.group().replace("PN", "").replace(":", "");
            s = ServicesText.trimSpaces(s);
            // "PN" followed by nothing usable falls through to the word scan instead of returning
            // an empty code.
            if (!s.isEmpty()) return s;
        }
        java.util.List<String> words = splitOmittingEmpty(name, " ");
        // Only the first three words are checked, so a code later in the name is never picked up.
        for (int i = 0; i < Math.min(3, words.size()); i++) {
            String w = words.get(i);
            if (codePattern.matcher(w).find()) return w;
        }
        return null;
    }

    // ── 3 / size ⇒ geometry ────────────────────────────────────────────────────────

    /** A length in inches when it lands on a 64th ("1-3/4 in"), else in mm. */
    public static String size(double mm) {
        // Converts mm to 64ths of an inch; 12.7 mm gives exactly 32, which reduces to "1/2 in".
        double n64 = mm / 25.4 * 64;
        double r = CFormat.rounded(n64);
        // The 0.02 tolerance (about 0.008 mm) lets rounded metric values such as 6.35 still read
        // as 1/4 in; r > 0 sends zero and negative sizes to mm.
        if (r > 0 && Math.abs(n64 - r) < 0.02) {
            long num = (long) r, den = 64;
            // Halves numerator and denominator together: 48/64 becomes 3/4, and 64/64 ends at den
            // 1, giving a whole inch.
            while (num % 2 == 0 && den > 1) { num /= 2; den /= 2; }
            long whole = num / den, rem = num % den;
            if (den == 1) return whole + " in";
            // 112/64 reduces to 7/4, printed as "1-3/4 in".
            return whole > 0 ? whole + "-" + rem + "/" + den + " in" : rem + "/" + den + " in";
        }
        return number(mm) + " mm";
    }

    /** A unit-free number with trailing zeros trimmed, for sizes and radii ("8", "0.8", "12.5"). */
    public static String number(double v) {
        String s = CFormat.fixed(v, 2);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        return s;
    }

    /** An angle: "90°", "60°", and one decimal only when it isn't whole ("22.5°"). */
    public static String degrees(double a) {
        // The whole-number test uses 0.1, so 59.95 prints as "60°" and 22.5 keeps one decimal.
        if (Math.abs(a - CFormat.rounded(a)) < 0.1) return CFormat.roundedInt(a) + "°";
        return CFormat.fixed(a, 1) + "°";
    }

    private static final Pattern taperPattern = Pattern.compile("([0-9]+(\\.[0-9]+)?)\\s*(Deg|deg|DEG|°)", Pattern.UNICODE_CHARACTER_CLASS);

    /** The taper angle written in the name ("vtdb Ball Nose, 6 Deg, 0.6 Rad" → 6), or null. */
    static Double taperFromName(String name) {
        Matcher m = taperPattern.matcher(name);
        if (!m.find()) return null;
        String match = m.group();
        int i = 0;
        while (i < match.length() && (isNumber(match.charAt(i)) || match.charAt(i) == '.')) i++;
        return parseDouble(match.substring(0, i));
    }

    /** The cut style a name states: "compression", "downcut" or "upcut", else null. */
    static String cutStyle(String name) {
        String n = name.toLowerCase(java.util.Locale.ROOT);
        // Compression is checked first, so a name mentioning both upcut and downcut reads as
        // compression.
        if (n.contains("compression")) return "compression";
        if (n.contains("down cut") || n.contains("downcut") || n.contains("down-cut")) return "downcut";
        if (n.contains("up cut") || n.contains("upcut") || n.contains("up-cut")) return "upcut";
        return null;
    }

    /** Tapered (the type's own shape or "taper" in a ball nose's name) vs a straight ball nose. */
    static boolean isTapered(Tool tool) {
        return tool.type == ToolType.taperedBallNose
                || (tool.type == ToolType.ballNose && tool.name.toLowerCase(java.util.Locale.ROOT).contains("taper"));
    }

    /** The geometry clause: size + the type's object noun (+ its angle). */
    public static String geometry(Tool tool) {
        String d = size(tool.diameter);
        switch (tool.type) {
            case endMill: {
                String style = cutStyle(tool.name);
                return style == null ? d + " end mill" : d + " " + style + " end mill";
            }
            case ballNose:
            case taperedBallNose:
                if (isTapered(tool)) {
                    // A tip radius of zero or less falls back to half the diameter.
                    double tip = (tool.type == ToolType.taperedBallNose && tool.tipRadius > 0)
                            ? tool.tipRadius : tool.diameter / 2;
                    // a tapered ball nose halves its own angle; a plain ball nose takes the
                    // taper written in its name
                    Double perSide = tool.type == ToolType.taperedBallNose
                            ? Double.valueOf(tool.angle / 2) : taperFromName(tool.name);
                    String lead = perSide != null
                            ? degrees(perSide) + " tapered ball nose"
                            : "tapered ball nose";
                    return lead + ", " + number(tip) + " mm radius tip";
                }
                return d + " ball nose";
            case vBit:       return d + " " + degrees(tool.angle) + " V-bit";
            case engraving:  return d + " " + degrees(tool.angle) + " engraving bit";
            case chamfer:    return d + " " + degrees(tool.angle) + " chamfer bit";
            case drill:      return d + " drill";
            case radiusedEndMill: return d + " bowl bit";
            case roundover: {
                double radius = tool.tipRadius > 0 ? tool.tipRadius : tool.diameter / 2;
                return size(radius) + " radius roundover bit";
            }
            case keyhole: return d + " keyhole bit";
            case form:    return d + " form bit";
            default:      return tool.name;
        }
    }

    // ── the name ──────────────────────────────────────────────────────────────────

    /** The display name: the tool's own name (with its size tagged on when it has no number),
     *  prefixed by the brand when the name doesn't already contain it and the result stays within
     *  48 code points. An empty, over-long or garbled name falls back to the geometry phrase,
     *  with the brand in front. Laser entries keep their name as is. */
    public static String shortName(Tool tool) {
        String name = ServicesText.trimSpaces(tool.name);
        if (tool.isLaser()) return name;
        String brand = brand(tool);

        if (!name.isEmpty() && count(name) <= maxPlainName && !looksGarbled(name)) {
            String sized = neutralize(name, tool);
            // The brand is left off when the name already contains it, ignoring case.
            if (brand != null && !name.toLowerCase(Locale.ROOT).contains(brand.toLowerCase(Locale.ROOT))) {
                String withBrand = brand + " " + sized;
                // A brand that would push past 48 code points is dropped rather than cutting the
                // name.
                return count(withBrand) <= 48 ? withBrand : sized;
            }
            return sized;
        }
        String shelf = geometry(tool);
        // The fallback keeps the brand even when the result is longer than 48 code points.
        return brand == null ? shelf : brand + " " + shelf;
    }

    /** Combinations no real name has — duplicated number junk from a garbled import. */
    static boolean looksGarbled(String name) {
        return name.contains("(°") || name.contains("°°") || name.contains(" °")
                || name.contains("()") || name.contains("(,");
    }

    /** The name unchanged when it has a number in it; otherwise the bit size is tagged on. */
    private static String neutralize(String name, Tool tool) {
        return hasNumber(name) ? name : name + " (" + size(tool.diameter) + ")";
    }

    // ── flute length — header spec first, cutting-length name phrase second ───────

    /** Flute length (cutting length / CEL) in mm: the tool's own value if present, else the name's
     *  cutting-length phrase. Null when neither says. */
    public static Double knownFluteLength(Tool tool) {
        // Zero or negative counts as not set.
        if (tool.fluteLength > 0) return tool.fluteLength;
        return cuttingLength(tool.name);
    }

    /** A cutting-length phrase in the NAME, mm: "3/4\" cut length", "2-3/16\" CEL", "12.7 mm Cutting
     *  Length". Inches unless the unit is mm; null outside 0–200 mm. */
    private static final Pattern cuttingPattern = Pattern.compile(
            "([0-9]+-[0-9]+/[0-9]+|[0-9]+/[0-9]+|[0-9]+(\\.[0-9]+)?)\\s*(\"|”|''|in|inch|mm|MM)?\\s*"
                    + "(Cutting Length|Cut Length|Flute Length|Cutting Edge Length|CEL|CL)\\b",
            Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.UNICODE_CHARACTER_CLASS);
    private static final Pattern leadingNumber = Pattern.compile("^([0-9]+-[0-9]+/[0-9]+|[0-9]+/[0-9]+|[0-9]+(\\.[0-9]+)?)");

    public static Double cuttingLength(String name) {
        Matcher r = cuttingPattern.matcher(name);
        if (!r.find()) return null;
        String m = r.group();
        Matcher num = leadingNumber.matcher(m);
        if (!num.find()) return null;
        // The pattern admits only digit, fraction and decimal forms, so null here comes only from
        // a zero denominator.
        Double value = parseNumber(num.group());
        if (value == null) return null;
        String rest = m.substring(num.end()).toLowerCase(java.util.Locale.ROOT);
        // Anything other than mm, including no unit at all, is read as inches.
        boolean mm = ServicesText.trimSpaces(rest).startsWith("mm");
        double length = mm ? value : value * 25.4;
        // Zero and anything at 200 mm or above return null.
        return (length > 0 && length < 200) ? length : null;
    }

    /** "3-1/16" → 3.0625; "1-3/4" → 1.75; "3/8" → 0.375; "12.7" → 12.7. */
    static Double parseNumber(String s) {
        // Only the first dash splits, so "3-1/16" is 3 plus 1/16.
        int dash = s.indexOf('-');
        if (dash >= 0) {
            Double w = parseDouble(s.substring(0, dash));
            Double f = parseNumber(s.substring(dash + 1));
            return (w != null && f != null) ? w + f : null;
        }
        int slash = s.indexOf('/');
        if (slash >= 0) {
            Double n = parseDouble(s.substring(0, slash)), d = parseDouble(s.substring(slash + 1));
            return (n != null && d != null && d > 0) ? n / d : null;
        }
        return parseDouble(s);
    }

    static Double parseDouble(String s) {
        if (s.isEmpty()) return null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Leaves only characters Double.parseDouble can use, so strings such as "NaN" or hex
            // return null instead of a value.
            if (!((c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+' || c == 'e' || c == 'E'))
                return null;
        }
        try { return Double.parseDouble(s); } catch (NumberFormatException e) { return null; }
    }

    // ── shared helpers ────────────────────────────────────────────────────────────

    /** Whether a code point is any Unicode number: decimal digit, letter number or other number. */
    static boolean isNumber(int c) {
        int t = Character.getType(c);
        return t == Character.DECIMAL_DIGIT_NUMBER
                || t == Character.LETTER_NUMBER || t == Character.OTHER_NUMBER;
    }

    static boolean hasNumber(String s) {
        return s.codePoints().anyMatch(ToolNaming::isNumber);
    }

    /** Length in code points, not UTF-16 units. */
    static int count(String s) {
        return s.codePointCount(0, s.length());
    }

    /** Splits on any of the separator characters, dropping empty pieces. */
    static java.util.List<String> splitOmittingEmpty(String s, String separators) {
        java.util.List<String> out = new ArrayList<>();
        int start = 0;
        // Runs one step past the end so the last piece is flushed.
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || separators.indexOf(s.charAt(i)) >= 0) {
                if (i > start) out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        return out;
    }
}
