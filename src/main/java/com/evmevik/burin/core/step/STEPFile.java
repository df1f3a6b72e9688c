/*
 * Reads STEP Part 21 bytes into header parameters, an entity map keyed by #id, and the schema
 * names. parse first checks the opening marker, then a byte-level recursive-descent Parser walks
 * the sections in file order. file() dispatches on section keywords, arguments() and value() build
 * nested STEPValues, and number(), stringLiteral() and decode() handle literals. Every Parser
 * method shares the read position i and the line counter. Each reader calls skip or peek first, so
 * whitespace and comments between tokens are consumed and line stays accurate for syntax errors,
 * while running out of input raises truncated.
 */
package com.evmevik.burin.core.step;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** A parsed STEP Part 21 file: header parameters and the DATA entities. References are looked up via {@link #get(int)}. */
public final class STEPFile {

    /** Schema identifiers from {@code FILE_SCHEMA} (e.g. {@code "AUTOMOTIVE_DESIGN { ... }"}). */
    public final List<String> schema;
    /** Header parameters keyed by entity name, uppercased. */
    public final Map<String, List<STEPValue>> header;
    /** Entities keyed by their {@code #id}. */
    public final Map<Integer, STEPEntity> entities;

    /**
     * schema and header become unmodifiable copies made with List.copyOf and Map.copyOf, which
     * reject null keys or values.
     */
    public STEPFile(List<String> schema, Map<String, List<STEPValue>> header, Map<Integer, STEPEntity> entities) {
        this.schema = List.copyOf(schema);
        this.header = Map.copyOf(header);
        this.entities = entities;
    }

    /** The entity with {@code id}, or {@code null}. */
    public STEPEntity get(int id) { return entities.get(id); }

    /** The entity a reference value points at, or {@code null} if not a reference or not found. */
    public STEPEntity get(STEPValue v) {
        // A null value or a non-reference yields null, and so does a reference such as #99 in a
        // file with no entity #99.
        Integer id = v == null ? null : v.refID();
        return id == null ? null : entities.get(id);
    }

    // MARK: Detection

    /**
     * True when {@code data} looks like STEP Part 21: within its first 256 bytes, after an optional
     * UTF-8 BOM and whitespace, it must start with {@code ISO-10303-21;}.
     */
    private static final byte[] magic = "ISO-10303-21;".getBytes(StandardCharsets.US_ASCII);

    public static boolean sniff(byte[] data) {
        // Only the first 256 bytes count, so the BOM, the leading whitespace and the 13-byte
        // marker must all fit inside them; for example, 250 spaces before the marker make the
        // check false.
        int n = Math.min(256, data.length);
        int i = 0;
        // A BOM is recognised only at byte 0 and only once.
        if (n >= 3 && (data[0] & 0xff) == 0xEF && (data[1] & 0xff) == 0xBB && (data[2] & 0xff) == 0xBF) i = 3;
        while (i < n && (data[i] == ' ' || data[i] == '\t' || data[i] == '\n' || data[i] == '\r')) i++;
        // Too few bytes left for the whole marker means no match, which also keeps the comparison
        // loop within the array.
        if (n - i < magic.length) return false;
        for (int k = 0; k < magic.length; k++) {
            if (data[i + k] != magic[k]) return false;
        }
        return true;
    }

    // MARK: Parsing

    /** Parse a Part 21 file from raw bytes (UTF-8, optional BOM). */
    public static STEPFile parse(byte[] data) {
        // Rejecting non-Part 21 input here means the Parser only ever starts on data whose first
        // token is the ISO-10303-21 marker.
        if (!sniff(data)) throw STEPError.notPart21();
        return new Parser(data).file();
    }

    /** Recursive-descent Part 21 parser, operating on bytes. Bytes ≥ 0x80 are not keyword bytes, so a
     *  non-ASCII name fails as a syntax error, while string literals keep their UTF-8 bytes intact. */
    private static final class Parser {
        final byte[] bytes;
        /**
         * i is the read position into bytes and line is the 1-based line counter used in syntax
         * errors; every reader advances both as it consumes input.
         */
        int i = 0, line = 1;
        static final int hash = '#', eq = '=', semi = ';', comma = ',', open = '(', close = ')', quote = '\'';
        static final int dot = '.', dollar = '$', star = '*', slash = '/', backslash = '\\', newline = '\n';
        Parser(byte[] bytes) { this.bytes = bytes; }

        /**
         * Masks the byte to 0-255 so bytes at or above 0x80 compare as unsigned values rather than
         * negative ones.
         */
        int at(int k) { return bytes[k] & 0xff; }
        STEPError error(String m) { return STEPError.syntax(line, m); }

        void skip() {
            while (i < bytes.length) {
                int c = at(i);
                if (c == newline) { line++; i++; continue; }
                // The bytes 0xEF, 0xBB and 0xBF are skipped anywhere between tokens, not only as a
                // leading BOM.
                if (c == ' ' || c == '\t' || c == '\r' || c == 0x0C
                        || c == 0xEF || c == 0xBB || c == 0xBF) { i++; continue; }
                if (c == slash && i + 1 < bytes.length && at(i + 1) == '*') {  // /* comment */
                    i += 2;
                    while (true) {
                        // A comment still open when fewer than two bytes remain means the file is
                        // truncated.
                        if (i + 1 >= bytes.length) throw STEPError.truncated();
                        if (at(i) == newline) line++;
                        if (at(i) == '*' && at(i + 1) == '/') { i += 2; break; }
                        i++;
                    }
                    continue;
                }
                return;
            }
        }

        /**
         * Reaching end of input where a token is needed reports truncation rather than a syntax
         * error.
         */
        int peek() { skip(); if (i >= bytes.length) throw STEPError.truncated(); return at(i); }

        /**
         * Consumes c only when it matches; on a mismatch i stays where it is and the error carries
         * the current line.
         */
        void expect(int c) { if (peek() != c) throw error("expected “" + (char) c + "”"); i++; }

        /** Keyword bytes: ASCII letters, digits, {@code _} {@code -}. Non-ASCII fails the scan as a syntax error. */
        static boolean isKeywordByte(int c) {
            return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' || c == '-';
        }

        String text(int from, int to) { return new String(bytes, from, to - from, StandardCharsets.UTF_8); }

        String keyword() {
            skip();
            int s = i;
            while (i < bytes.length && isKeywordByte(at(i))) i++;
            // With no keyword bytes at all, end of input means truncation; otherwise the byte
            // found there cannot start a name.
            if (i <= s) { if (i >= bytes.length) throw STEPError.truncated(); throw error("expected a name"); }
            // Upper-cased with the root locale, so header and HEADER compare equal in file()
            // whatever the default locale is.
            return text(s, i).toUpperCase(java.util.Locale.ROOT);
        }

        boolean startsAt(int k, byte[] s) {
            if (bytes.length - k < s.length) return false;
            for (int j = 0; j < s.length; j++) if (bytes[k + j] != s[j]) return false;
            return true;
        }

        STEPFile file() {
            // sniff already matched the marker, so this reads it as a token and consumes it.
            if (!keyword().equals("ISO-10303-21")) throw STEPError.notPart21();
            expect(semi);

            Map<String, List<STEPValue>> header = new HashMap<>();
            Map<Integer, STEPEntity> entities = new HashMap<>();
            boolean ended = false;

            // Sections are read in whatever order they appear until END-ISO-10303-21; reaching end
            // of input before that is truncation.
            while (!ended) {
                skip();
                if (i >= bytes.length) throw STEPError.truncated();
                String k = keyword();
                switch (k) {
                    case "HEADER" -> {
                        expect(semi);
                        header:
                        while (true) {
                            String name = keyword();
                            if (name.equals("ENDSEC")) { expect(semi); break header; }
                            List<STEPValue> args = arguments();
                            expect(semi);
                            // A header entity named a second time replaces the earlier parameters.
                            header.put(name, args);
                        }
                    }
                    case "DATA" -> {
                        // DATA may carry a parameter list, which is parsed for its syntax and then
                        // discarded.
                        if (peek() == open) arguments();      // optional DATA('name')
                        expect(semi);
                        data:
                        while (true) {
                            int c = peek();
                            if (c == hash) {
                                i++;
                                int id = integerLiteral();
                                expect(eq);
                                List<STEPEntity.Part> parts = new ArrayList<>();
                                // A complex instance lists several name(args) parts inside
                                // parentheses, and each becomes one Part in order; for example,
                                // #5=(A(1)B(2)); gives the parts A and B.
                                if (peek() == open) {          // complex instance: ( A(..) B(..) )
                                    i++;
                                    while (peek() != close) {
                                        String name = keyword();
                                        parts.add(new STEPEntity.Part(name, arguments()));
                                    }
                                    // Steps over the closing parenthesis that peek has just found.
                                    i++;
                                } else {
                                    String name = keyword();
                                    parts.add(new STEPEntity.Part(name, arguments()));
                                }
                                expect(semi);
                                // A repeated #id overwrites the earlier entity.
                                entities.put(id, new STEPEntity(id, parts));
                            } else if (keyword().equals("ENDSEC")) {
                                expect(semi);
                                break data;
                            } else {
                                throw error("expected an entity or ENDSEC");
                            }
                        }
                    }
                    case "ANCHOR", "REFERENCE", "SIGNATURE" -> {   // rare sections — skip to ENDSEC
                        byte[] end = "ENDSEC;".getBytes(StandardCharsets.US_ASCII);
                        // Scans raw bytes for the ENDSEC; marker without tokenizing, still
                        // counting newlines so later errors report the right line.
                        while (i < bytes.length && !startsAt(i, end)) {
                            if (at(i) == newline) line++;
                            i++;
                        }
                        if (i >= bytes.length) throw STEPError.truncated();
                        i += end.length;
                    }
                    case "END-ISO-10303-21" -> { expect(semi); ended = true; }
                    default -> throw error("unexpected “" + k + "”");
                }
            }

            // Schema names come from FILE_SCHEMA's first parameter when it is a list, with
            // non-string elements dropped; a missing FILE_SCHEMA, or one shaped differently, gives
            // an empty list.
            List<String> schema = new ArrayList<>();
            List<STEPValue> fs = header.get("FILE_SCHEMA");
            if (fs != null && !fs.isEmpty() && fs.get(0).list() != null) {
                for (STEPValue v : fs.get(0).list()) if (v.string() != null) schema.add(v.string());
            }
            return new STEPFile(schema, header, entities);
        }

        /** ASCII digits only, without signs — for {@code #id}. A missing or unusably large number is a
         *  syntax error (or truncation at end of input). */
        int integerLiteral() {
            // There is no skip here, because callers have just consumed # and the digits must
            // follow immediately.
            int s = i;
            while (i < bytes.length && at(i) >= '0' && at(i) <= '9') i++;
            Integer n = null;
            if (i > s) {
                // A run too large for an int, such as 3000000000, fails parseInt and is treated
                // like a missing number.
                try { n = Integer.parseInt(text(s, i)); } catch (NumberFormatException ignored) { n = null; }
            }
            if (n == null) {
                if (i >= bytes.length) throw STEPError.truncated();
                throw error("expected a number");
            }
            return n;
        }

        List<STEPValue> arguments() {
            expect(open);
            List<STEPValue> out = new ArrayList<>();
            // An empty list () returns with no values.
            if (peek() == close) { i++; return out; }
            while (true) {
                out.add(value());
                int c = peek();
                // The separator is consumed before it is checked; if it is neither a comma nor a
                // closing parenthesis, i is stepped back so the position stays on the offending
                // byte.
                i++;
                if (c == close) break;
                if (c != comma) { i--; throw error("expected “,” or “)”"); }
            }
            return out;
        }

        STEPValue value() {
            int c = peek();
            switch (c) {
                // Double-quoted binary is returned as its hex text inside a string value, without
                // being decoded.
                case '"' -> {                                  // "hex" binary, kept as text
                    i++;
                    int s = i;
                    while (i < bytes.length && at(i) != '"') i++;
                    if (i >= bytes.length) throw STEPError.truncated();
                    String hex = text(s, i);
                    i++;
                    return STEPValue.string(hex);
                }
                case dollar -> { i++; return STEPValue.omitted; }
                case star -> { i++; return STEPValue.derived; }
                // A reference #n stores only n; get(STEPValue) resolves it later against entities.
                case hash -> { i++; return STEPValue.ref(integerLiteral()); }
                case quote -> { return STEPValue.string(stringLiteral()); }
                case open -> { return STEPValue.list(arguments()); }
                // Enumeration text between dots is upper-cased, so .t. becomes T.
                case dot -> {
                    i++;
                    int s = i;
                    while (i < bytes.length && at(i) != dot) i++;
                    if (i >= bytes.length) throw STEPError.truncated();
                    String e = text(s, i).toUpperCase(java.util.Locale.ROOT);
                    i++;
                    return STEPValue.enumeration(e);
                }
                default -> {
                    // A leading sign or digit starts a number, while a letter or underscore starts
                    // a typed value such as LENGTH_MEASURE(2.5).
                    if (c == '-' || c == '+' || (c >= '0' && c <= '9')) return number();
                    if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || c == '_') {
                        String name = keyword();
                        List<STEPValue> args = arguments();
                        // A single argument is stored directly, so LENGTH_MEASURE(2.5) wraps the
                        // real 2.5; none, or two or more, are wrapped as a list.
                        return STEPValue.typed(name, args.size() == 1 ? args.get(0) : STEPValue.list(args));
                    }
                    throw error("unexpected “" + (char) c + "”");
                }
            }
        }

        STEPValue number() {
            int s = i;
            boolean isReal = false;
            // Scans an optional sign, digits, and any '.', 'E' or 'e', allowing a sign right after
            // an exponent letter; for example, 3.5E-2 is read whole and marked real.
            if (at(i) == '-' || at(i) == '+') i++;
            while (i < bytes.length) {
                int c = at(i);
                if (c >= '0' && c <= '9') { i++; continue; }
                if (c == '.' || c == 'E' || c == 'e') {
                    isReal = true;
                    i++;
                    if (c != '.' && i < bytes.length && (at(i) == '-' || at(i) == '+')) i++;
                    continue;
                }
                break;
            }
            String text = text(s, i);
            // Integers become long values, and a digit run too large for a long, such as 20
            // digits, falls back to a real.
            if (!isReal) {
                try { return STEPValue.integer(Long.parseLong(text)); } catch (NumberFormatException ignored) { }
            }
            Double d = parseDouble(text);
            // Retries with a zero inserted after the point, turning 1.E5 into 1.0E5, before giving
            // up.
            if (d == null) d = parseDouble(text.replace(".E", ".0E").replace(".e", ".0e"));
            if (d != null) return STEPValue.real(d);
            throw error("bad number “" + text + "”");
        }

        static Double parseDouble(String t) {
            // Returns null instead of throwing so number() can try the repaired text; a lone -
            // fails both attempts and becomes a bad number error.
            if (t.isEmpty()) return null;
            try { return Double.parseDouble(t); } catch (NumberFormatException e) { return null; }
        }

        String stringLiteral() {
            i++;   // opening '
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            while (true) {
                if (i >= bytes.length) throw STEPError.truncated();
                int c = at(i);
                if (c == quote) {
                    // A doubled quote is an escaped quote and adds a single ' to the text, while a
                    // lone quote ends the literal, so 'it''s' reads as it's.
                    if (i + 1 < bytes.length && at(i + 1) == quote) { raw.write(c); i += 2; continue; }
                    i++;
                    break;
                }
                if (c == newline) line++;
                else if (c == '\r') { i++; continue; }
                if (c != newline) raw.write(c);
                i++;
            }
            // Escapes are resolved over the collected raw bytes only after quote handling is done.
            return decode(raw.toByteArray());
        }

        /** The run's hex digits as an unsigned number, or {@code -1} if the run is empty or isn't all hex. */
        static long hexValue(byte[] raw, int from, int to) {
            // For example, the bytes 00E9 give 233, while any non-hex byte such as G gives -1.
            if (to <= from) return -1;
            long v = 0;
            for (int k = from; k < to; k++) {
                int d = Character.digit((char) (raw[k] & 0xff), 16);
                if (d < 0) return -1;
                v = v * 16 + d;
            }
            return v;
        }

        static boolean starts(byte[] raw, int k, String s) {
            if (raw.length - k < s.length()) return false;
            for (int j = 0; j < s.length(); j++) if (raw[k + j] != (byte) s.charAt(j)) return false;
            return true;
        }

        /** ISO 10303-21 escape decoding over raw bytes (the file is UTF-8): {@code \\}, {@code \X\HH}
         *  (one byte), {@code \S\C} (high-bit byte), {@code \X2\hhhh…\X0\} (UTF-16 code units),
         *  {@code \X4\hhhhhhhh…\X0\} (UCS-4), and the {@code \P?\} code page switches (dropped).
         *  Literal bytes pass through unchanged. */
        static String decode(byte[] raw) {
            boolean any = false;
            for (byte b : raw) if (b == '\\') { any = true; break; }
            // With no backslash present, the bytes are decoded as UTF-8 in a single step.
            if (!any) return new String(raw, StandardCharsets.UTF_8);

            StringBuilder out = new StringBuilder();
            // Literal bytes are buffered and decoded as UTF-8 only when an escape interrupts them,
            // so a multibyte character is never split.
            ByteArrayOutputStream plain = new ByteArrayOutputStream();   // the current plain (literal) run

            int k = 0;
            while (k < raw.length) {
                if (raw[k] != '\\') { plain.write(raw[k]); k++; continue; }
                // A doubled backslash adds one literal backslash to the plain run.
                if (starts(raw, k, "\\\\")) { plain.write('\\'); k += 2; continue; }

                boolean pair = starts(raw, k, "\\X2\\"), quad = starts(raw, k, "\\X4\\");
                if (pair || quad) {
                    int width = pair ? 4 : 8;   // hex digits per code unit
                    k += 4;
                    flush(out, plain);
                    StringBuilder units = new StringBuilder();
                    // Reads fixed-width hex groups until \X0\, a non-hex group, or too few
                    // remaining bytes; for example, \X2\00E9\X0\ yields the unit 0x00E9, which is
                    // é.
                    while (k + width <= raw.length && !starts(raw, k, "\\X0\\")) {
                        long v = hexValue(raw, k, k + width);
                        if (v < 0) break;
                        if (width == 4) units.append((char) v);
                        else if (v <= 0x10FFFF && (v < 0xD800 || v > 0xDFFF)) units.appendCodePoint((int) v);
                        k += width;
                    }
                    // UTF-16 units go through utf16 so surrogate pairs are joined and lone halves
                    // become U+FFFD.
                    out.append(width == 4 ? utf16(units) : units.toString());
                    // The terminator is consumed only when present; otherwise decoding resumes at
                    // the byte where the hex run stopped.
                    if (starts(raw, k, "\\X0\\")) k += 4;
                    continue;
                }
                // \X\HH reads two hex digits as a code point from 0 to 255, so \X\E9 gives é;
                // invalid hex falls through to the later cases.
                if (starts(raw, k, "\\X\\") && k + 5 <= raw.length) {
                    long v = hexValue(raw, k + 3, k + 5);
                    if (v >= 0) { flush(out, plain); out.appendCodePoint((int) v); k += 5; continue; }
                }
                if (starts(raw, k, "\\S\\") && k + 3 < raw.length) {
                    flush(out, plain);
                    // \S\ adds 128 to the following byte, so \S\A (0x41) gives U+00C1, which is Á.
                    out.appendCodePoint((raw[k + 3] & 0xff) + 128);
                    k += 4;
                    continue;
                }
                // A four-byte \P?\ page switch is consumed and produces no output.
                if (starts(raw, k, "\\P") && k + 3 < raw.length && raw[k + 3] == '\\') { k += 4; continue; }  // page
                // Any other backslash stays in the text as a literal byte.
                plain.write(raw[k]); k++;   // unknown escape — keep as-is
            }
            flush(out, plain);
            return out.toString();
        }

        /** UTF-16 units (with surrogate pairs) → String; a lone surrogate (e.g. {@code \X2\DCxx\X0\})
         *  decodes to U+FFFD rather than a String carrying it. */
        static String utf16(CharSequence units) {
            StringBuilder s = new StringBuilder(units.length());
            for (int j = 0; j < units.length(); j++) {
                char c = units.charAt(j);
                // A high surrogate followed by a low one is copied as a pair, so D83D DE00 stays
                // one supplementary character.
                if (Character.isHighSurrogate(c) && j + 1 < units.length()
                        && Character.isLowSurrogate(units.charAt(j + 1))) {
                    s.append(c).append(units.charAt(j + 1));
                    j++;
                } else if (Character.isSurrogate(c)) {
                    s.append('\uFFFD');
                } else {
                    s.append(c);
                }
            }
            return s.toString();
        }

        /** Flush the pending plain (literal) byte run as decoded UTF-8. */
        static void flush(StringBuilder out, ByteArrayOutputStream plain) {
            // Resetting after appending lets the same buffer collect the next literal run.
            if (plain.size() > 0) { out.append(new String(plain.toByteArray(), StandardCharsets.UTF_8)); plain.reset(); }
        }
    }
}
