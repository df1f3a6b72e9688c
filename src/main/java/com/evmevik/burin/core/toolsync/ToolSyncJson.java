package com.evmevik.burin.core.toolsync;

import com.fasterxml.jackson.databind.JsonNode;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.Tool;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * JSON helpers for sync. {@link #uuid} validates textual form; {@link #decodeTool} validates a tool's
 * shape by its core fields while tolerating extra fields; {@link #serialization} writes the canonical
 * UTF-8 text with sorted keys and no whitespace.
 */
public final class ToolSyncJson {

    private ToolSyncJson() {
    }

    /**
     * Every key here must be present and non-null; extra keys in the record are allowed.
     */
    private static final String[] requiredToolKeys =
            {"id", "name", "type", "diameter", "stepdown", "feedRate", "plungeRate"};
    private static final Pattern uuidPattern =
            Pattern.compile("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}");
    private static final Pattern isoPattern = Pattern.compile(
            "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(Z|[+-]\\d{2}:?\\d{2})");

    // ---------- uuid ----------

    /** The {@link UUID} a text carries, or {@code null} if it isn't in canonical UUID form. */
    public static UUID uuid(String s) {
        // The pattern is checked first because UUID.fromString accepts shorter groups; only the
        // 8-4-4-4-12 hex form gets through.
        if (s == null || !uuidPattern.matcher(s).matches()) {
            return null;
        }
        return UUID.fromString(s);
    }

    // ---------- tool decoding ----------

    /**
     * Validates a tool's shape by its required core fields, then decodes it. Fields this client does
     * not know about do not cause the record to be rejected.
     * @return the decoded tool, or {@code null} if it isn't a well-formed tool.
     */
    public static com.evmevik.burin.core.Tool decodeTool(JsonNode n) {
        if (n == null || !n.isObject()) {
            return null;
        }
        for (String k : requiredToolKeys) {
            JsonNode v = n.get(k);
            if (v == null || v.isNull()) {
                return null;
            }
        }
        // All four required keys are known to be present here, so n.get(k) cannot be null.
        for (String k : new String[]
                {"diameter", "stepdown", "feedRate", "plungeRate"}) {
            if (!n.get(k).isNumber()) {
                return null;
            }
        }
        if (!n.get("name").isTextual() || !n.get("type").isTextual()) {
            return null;
        }
        // asText() is used only after the required-key loop, so a missing id never reaches this
        // check.
        if (uuid(n.get("id").asText()) == null) {
            return null;
        }
        com.evmevik.burin.core.Tool t;
        try {
            // Any binding failure, checked or unchecked, means "not a tool" and yields null
            // instead of an exception.
            t = BurinJson.mapper().treeToValue(n, com.evmevik.burin.core.Tool.class);
        } catch (IOException | RuntimeException e) {
            return null;
        }
        // The binding can still leave core fields null, so they are checked again on the decoded
        // object.
        if (t == null || t.id == null || t.name == null || t.type == null) {
            return null;
        }
        return t;
    }

    /** Decodes raw UTF-8 JSON bytes into a tool, or {@code null} if not a well-formed tool. */
    public static com.evmevik.burin.core.Tool decodeTool(byte[] json) {
        if (json == null) {
            return null;
        }
        try {
            // Malformed bytes and a parsed value that is not an object both end as null.
            return decodeTool(BurinJson.mapper().readTree(json));
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    // ---------- field coercers ----------

    static long integer(JsonNode v, String key) {
        // Integral nodes too large for a long fall through to the double path and are then
        // rejected.
        if (v.isIntegralNumber() && v.canConvertToLong()) {
            return v.longValue();
        }
        // Whole-valued doubles such as 3.0 are accepted as 3; the 9.2e18 bound keeps the long cast
        // from saturating near Long.MAX_VALUE.
        if (v.isNumber() && v.doubleValue() == Math.rint(v.doubleValue()) && Math.abs(v.doubleValue()) < 9.2e18) {
            return (long) v.doubleValue();
        }
        throw new IllegalArgumentException(key + " is not an integer");
    }

    static boolean bool(JsonNode v, String key) {
        if (!v.isBoolean()) {
            throw new IllegalArgumentException(key + " is not a Bool");
        }
        return v.booleanValue();
    }

    static String string(JsonNode v, String key) {
        if (!v.isTextual()) {
            throw new IllegalArgumentException(key + " is not a String");
        }
        return v.textValue();
    }

    /**
     * Accepts only seconds precision with Z or a numeric offset; a fractional second fails the
     * pattern.
     */
    static Instant iso8601(JsonNode v) {
        String s = string(v, "lastSynced");
        if (!isoPattern.matcher(s).matches()) {
            throw new IllegalArgumentException("lastSynced is not ISO 8601");
        }
        // An offset written as +hhmm gets the colon ISO_OFFSET_DATE_TIME requires.
        String t = s.endsWith("Z") ? s : s.length() == 24 ? s.substring(0, 22) + ":" + s.substring(22) : s;
        // Example: "2024-01-02T03:04:05+0100" is 24 characters, so it becomes "...+01:00" before
        // parsing.
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(t, Instant::from);
    }

    // ---------- canonical serialization: sorted keys, no whitespace, UTF-8 ----------

    public static byte[] serialization(JsonNode n) {
        StringBuilder b = new StringBuilder();
        write(b, n);
        return b.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void write(StringBuilder b, JsonNode n) {
        // Missing and null children are both written as null, so an absent value and an explicit
        // null serialize the same.
        if (n == null || n.isNull() || n.isMissingNode()) {
            b.append("null");
        } else if (n.isObject()) {
            List<String> keys = new ArrayList<>();
            Iterator<String> it = n.fieldNames();
            while (it.hasNext()) {
                keys.add(it.next());
            }
            // Keys use the natural order from compareKeys, not plain code-point order, so "a2"
            // comes before "a10".
            keys.sort(ToolSyncJson::compareKeys);
            b.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    b.append(',');
                }
                string(b, keys.get(i));
                b.append(':');
                write(b, n.get(keys.get(i)));
            }
            b.append('}');
        } else if (n.isArray()) {
            b.append('[');
            for (int i = 0; i < n.size(); i++) {
                if (i > 0) {
                    b.append(',');
                }
                write(b, n.get(i));
            }
            b.append(']');
        } else if (n.isTextual()) {
            string(b, n.textValue());
        } else if (n.isBoolean()) {
            b.append(n.booleanValue() ? "true" : "false");
        } else if (n.isIntegralNumber()) {
            // Integral numbers are written exactly through BigInteger, so longs never lose digits
            // to a double.
            b.append(n.bigIntegerValue().toString());
        } else if (n.isNumber()) {
            // Non-integral numbers go through a double; a BigDecimal node with more than 17
            // significant digits is rounded.
            b.append(g17(n.doubleValue()));
        } else {
            b.append(n.toString()); // any other node type in Jackson's own text form
        }
    }

    private static void string(StringBuilder b, String s) {
        b.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                // The slash is escaped as \/, and that choice is part of the canonical bytes.
                case '/': b.append("\\/"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        b.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
            }
        }
        b.append('"');
    }

    // %.17g-style formatting: 17 significant digits with trailing zeros dropped; plain form for
    // decimal exponents from -4 to 16, otherwise 'e' notation with a signed, at least two-digit exponent.
    static String g17(double v) {
        // Zero is handled first because BigDecimal has no negative zero; the 1.0/v test tells -0.0
        // from 0.0.
        if (v == 0) {
            return (1.0 / v < 0) ? "-0" : "0";
        }
        // new BigDecimal(v) is the exact binary value, so 0.1 rounds to 0.10000000000000001 at 17
        // digits.
        BigDecimal bd = new BigDecimal(v).round(new MathContext(17, RoundingMode.HALF_EVEN));
        // This is the decimal exponent of the leading digit; for example 12345.0 gives exp 4.
        int exp = bd.precision() - bd.scale() - 1;
        if (exp >= -4 && exp < 17) {
            return bd.stripTrailingZeros().toPlainString();
        }
        // Example: 1e20 rounds to unscaled digits "1" followed by zeros, which gives "1e+20".
        String digits = bd.unscaledValue().abs().toString().replaceAll("0+$", "");
        if (digits.isEmpty()) {
            digits = "0";
        }
        StringBuilder sb = new StringBuilder();
        if (v < 0) {
            sb.append('-');
        }
        sb.append(digits.charAt(0));
        if (digits.length() > 1) {
            sb.append('.').append(digits, 1, digits.length());
        }
        sb.append('e').append(exp < 0 ? '-' : '+');
        int e = Math.abs(exp);
        // Exponents are padded to two digits, so 1e-5 prints as "1e-05".
        if (e < 10) {
            sb.append('0');
        }
        sb.append(e);
        return sb.toString();
    }

    // Natural key order: digit runs compare numerically; other characters compare by class
    // (other < digit < letter), then accent- and case-insensitively. Ties fall back to the remaining
    // length, then lowercase before uppercase at the first differing character.
    static int compareKeys(String a, String b) {
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (Character.isDigit(ca) && Character.isDigit(cb)) {
                int si = i;
                int sj = j;
                // Digit runs are compared as whole numbers, so "a10" sorts after "a9", and "007"
                // equals "7" at this stage.
                for (; i < a.length() && Character.isDigit(a.charAt(i)); i++) {
                }
                for (; j < b.length() && Character.isDigit(b.charAt(j)); j++) {
                }
                int c = new BigDecimal(a.substring(si, i)).compareTo(new BigDecimal(b.substring(sj, j)));
                if (c != 0) {
                    return c;
                }
                continue;
            }
            int c = Integer.compare(klass(ca), klass(cb));
            if (c == 0) {
                c = Character.compare(fold(ca), fold(cb));
            }
            if (c != 0) {
                return c;
            }
            i++;
            j++;
        }
        // When one key is a prefix of the other by this order, the key with less left over sorts
        // first.
        int c = Integer.compare(a.length() - i, b.length() - j);
        if (c != 0) {
            return c;
        }
        // Only keys equal under folding reach this loop; lowercase wins at the first differing
        // character so the order stays total.
        for (int k = 0; k < Math.min(a.length(), b.length()); k++) {
            char ca = a.charAt(k);
            char cb = b.charAt(k);
            if (ca != cb) {
                boolean la = Character.isLowerCase(ca);
                boolean lb = Character.isLowerCase(cb);
                if (la != lb) {
                    return la ? -1 : 1;
                }
                return Character.compare(ca, cb);
            }
        }
        // This is reached when keys differ only in digit padding, for example "a07" against "a7".
        return Integer.compare(a.length(), b.length());
    }

    private static int klass(char c) {
        if (Character.isDigit(c)) {
            return 1;
        }
        if (Character.isLetter(c)) {
            return 2;
        }
        return 0;
    }

    // Base letter of a character, lowercased (accents removed via NFD).
    private static char fold(char c) {
        // Only the first char of the NFD form is kept, so "é" folds to "e". A supplementary
        // character is seen here as one surrogate at a time.
        String d = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        return Character.toLowerCase(d.charAt(0));
    }
}
