package com.evmevik.burin.plugin.ai;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * JSON helpers for the AI providers.
 *
 * <p>Writing is {@link java.util.Map}/{@link java.util.List} of scalars, which
 * {@link #write} encodes with ascending keys. Reading is a parse tree: {@link #parse}
 * turns JSON bytes into a tree, {@link #parseValue} into plain Java values,
 * {@link #string}/{@link #integer}/{@link #object}/{@link #array} navigate it,
 * {@link #firstObject} reads a key's first element, and {@link #decode}/{@link
 * #trimWhitespaceAndNewlines} handle reply text and error messages.
 */
final class Json {

    private Json() {
    }

    /** Map keys in ascending order, so an encoded payload is byte-deterministic. */
    static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)
            // Content after the first value makes the input invalid.
            .configure(DeserializationFeature.FAIL_ON_TRAILING_TOKENS, true);

    /** Encodes a JSON-representable object (nested Maps/Lists of scalars). */
    static byte[] write(Object obj) {
        try {
            return MAPPER.writeValueAsBytes(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(
                    "not JSON-encodable: " + e.getOriginalMessage(), e);
        }
    }

    /** A tree as JSON text. */
    static String text(JsonNode node) {
        try {
            // This uses a plain mapper, without the sorted keys that MAPPER applies.
            return new ObjectMapper().writeValueAsString(node);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Parses JSON bytes into a tree, or null when they are not a JSON object or array. */
    static JsonNode parse(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            JsonNode n = MAPPER.readTree(data);
            // Scalars such as a bare number or string count as unparsed, so callers only ever get
            // containers.
            return (n != null && (n.isObject() || n.isArray())) ? n : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Parses JSON text into a tree, or null when it is not a JSON object or array. */
    static JsonNode parse(String s) {
        return parse(s.getBytes(StandardCharsets.UTF_8));
    }

    /** Parses JSON text into plain Java values (Maps and Lists), or null on invalid input. */
    @SuppressWarnings("unchecked")
    static Object parseValue(String s) {
        JsonNode n = parse(s);
        // Only objects and arrays get through parse, so the result is a Map, a List or null.
        return n == null ? null : MAPPER.convertValue(n, Object.class);
    }

    /**
     * The value at a key, as a string — null when it is absent or not a string.
     *
     * @param obj the object to read (Java null allowed)
     * @param key the key to read
     */
    static String string(JsonNode obj, String key) {
        JsonNode v = obj == null ? null : obj.get(key);
        return (v != null && v.isTextual()) ? v.textValue() : null;
    }

    /**
     * The value at a key, as an int — null when it is absent, not a whole number,
     * or out of int range.
     *
     * @param obj the object to read (Java null allowed)
     * @param key the key to read
     */
    static Integer integer(JsonNode obj, String key) {
        JsonNode v = obj == null ? null : obj.get(key);
        if (v == null || !v.isNumber()) {
            return null;
        }
        if (v.isIntegralNumber()) {
            // Integral values outside int range give null rather than being truncated.
            return v.canConvertToInt() ? v.intValue() : null;
        }
        double d = v.doubleValue();
        // Whole-valued floats are accepted, so 3.0 gives 3 while 3.5 gives null. The bound on
        // Math.abs also covers NaN, which fails the rint comparison.
        return (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) ? (int) d : null;
    }

    /**
     * The value at a key, as an object — null when it is absent or not an object.
     *
     * @param obj the object to read (Java null allowed)
     * @param key the key to read
     */
    static JsonNode object(JsonNode obj, String key) {
        JsonNode v = obj == null ? null : obj.get(key);
        return (v != null && v.isObject()) ? v : null;
    }

    /**
     * The value at a key, as an array — null when it is absent or not an array.
     *
     * @param obj the object to read (Java null allowed)
     * @param key the key to read
     */
    static JsonNode array(JsonNode obj, String key) {
        JsonNode v = obj == null ? null : obj.get(key);
        return (v != null && v.isArray()) ? v : null;
    }

    /**
     * The first element of the array at a key, if every element is an object —
     * null when the key is absent, the array is empty, or any element is not an object.
     *
     * @param obj the object to read (Java null allowed)
     * @param key the key to read
     */
    static JsonNode firstObject(JsonNode obj, String key) {
        // One non-object anywhere in the array makes the whole lookup null, even if the first
        // element is an object.
        JsonNode a = array(obj, key);
        if (a == null || a.size() == 0) {
            return null;
        }
        for (JsonNode e : a) {
            if (!e.isObject()) {
                return null;
            }
        }
        return a.get(0);
    }

    /**
     * Decodes at most the first {@code prefix} bytes of a reply as UTF-8, replacing
     * what does not decode.
     *
     * @param data the raw response bytes
     * @param prefix bytes to examine (a prefix, not the whole thing)
     */
    static String decode(byte[] data, int prefix) {
        // The prefix is counted in bytes, so it can end partway through a character.
        byte[] b = data.length > prefix ? Arrays.copyOf(data, prefix) : data;
        // A prefix can end in the middle of a character; it is replaced, not fatal.
        CharsetDecoder d = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        try {
            return d.decode(ByteBuffer.wrap(b)).toString();
        } catch (CharacterCodingException e) {
            // Unreachable with REPLACE, but never throw out of a presentation read.
            return new String(b, StandardCharsets.UTF_8);
        }
    }

    /** Decodes an entire reply. */
    static String decode(byte[] data) {
        return decode(data, Integer.MAX_VALUE);
    }

    /** Trims tabs, space separators and line breaks from both ends. */
    static String trimWhitespaceAndNewlines(String s) {
        return trim(s, true);
    }

    /** Trims tabs and space separators from both ends, keeping line breaks. */
    static String trimWhitespaces(String s) {
        return trim(s, false);
    }

    private static String trim(String s, boolean newlines) {
        int start = 0;
        int end = s.length();
        // This walks by code point so that surrogate pairs are never split.
        while (start < end && isSpace(s.codePointAt(start), newlines)) {
            start += Character.charCount(s.codePointAt(start));
        }
        while (end > start && isSpace(s.codePointBefore(end), newlines)) {
            end -= Character.charCount(s.codePointBefore(end));
        }
        return s.substring(start, end);
    }

    // Tab and space separators always; line breaks only when asked for.
    private static boolean isSpace(int c, boolean newlines) {
        if (c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR) {
            return true;
        }
        if (!newlines) {
            return false;
        }
        // These are the line breaks that are trimmed: LF, CR, VT, FF, NEL, LS and PS.
        return c == '\n' || c == '\r' || c == 0x0B || c == 0x0C
                || c == 0x85 || c == 0x2028 || c == 0x2029;
    }

    /** The first {@code n} code points of a string, or the whole of it when shorter. */
    static String prefix(String s, int n) {
        // The count is in code points, so a surrogate pair is never cut in half.
        if (s.codePointCount(0, s.length()) <= n) {
            return s;
        }
        return s.substring(0, s.offsetByCodePoints(0, n));
    }
}
