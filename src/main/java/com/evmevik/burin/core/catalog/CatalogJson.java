package com.evmevik.burin.core.catalog;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;
import com.evmevik.burin.core.BurinException;
import com.evmevik.burin.core.BurinJson;

import java.io.IOException;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Locale;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;

/**
 * JSON support for the catalog's data types — programmatic (node-based) decode and encode.
 *
 * <p>A field is <em>required</em> if it must be present and non-<code>null</code> and of the
 * right JSON type; a Boolean must be an actual Boolean — anything else is a
 * {@link DecodingError}.
 *
 * <p>Integral numbers built with {@link #num(double)} are written without a decimal point.
 */
public final class CatalogJson {

    private CatalogJson() {}

    /**
     * A catalog JSON decoding failure.
     */
    public static final class DecodingError extends BurinException {

        public DecodingError(String message) {
            super(message);
        }

    }

    /** Base for node-based catalog decode conformances (manifest, sidecar). */
    public static abstract class NodeDeserializer<T> extends StdDeserializer<T> {

        private final Function<JsonNode, T> read;

        protected NodeDeserializer(Class<T> cls, Function<JsonNode, T> read) {
            super(cls);
            this.read = read;
        }

        @Override
        public T deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The whole value is buffered as a tree first, so the read function sees complete
            // nodes and never the streaming parser.
            JsonNode node = p.readValueAsTree();
            try {
                return read.apply(node);
            } catch (DecodingError | IllegalArgumentException error) {
                throw MismatchedInputException.from(p, this.handledType(), error.getMessage());
            }
        }

    }

    /** Base for node-based catalog encode conformances (manifest, sidecar). */
    public static abstract class NodeSerializer<T> extends StdSerializer<T> {

        private final Function<T, JsonNode> write;

        protected NodeSerializer(Class<T> cls, Function<T, JsonNode> write) {
            super(cls);
            this.write = write;
        }

        @Override
        public void serialize(T value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            writeNode(gen, write.apply(value));
        }

    }

    /** Write a {@link JsonNode} subtree through the streaming generator. */
    public static void writeNode(JsonGenerator gen, JsonNode node) throws IOException {
        // A Java null, a JSON null and a missing node all come out as a JSON null.
        if (node == null || node.isNull() || node.isMissingNode()) {
            gen.writeNull();
        } else if (node.isObject()) {
            gen.writeStartObject();
            for (Map.Entry<String, JsonNode> e : node.properties()) {
                gen.writeFieldName(e.getKey());
                writeNode(gen, e.getValue());
            }
            gen.writeEndObject();
        } else if (node.isArray()) {
            gen.writeStartArray();
            for (JsonNode e : node) {
                writeNode(gen, e);
            }
            gen.writeEndArray();
        } else if (node.isFloatingPointNumber()) {
            BurinJson.writeNumber(gen, node.doubleValue());
        } else if (node.isIntegralNumber()) {
            // Integral nodes are written as big integers, so a long beyond the int range keeps
            // every digit.
            gen.writeNumber(node.bigIntegerValue());
        } else if (node.isTextual()) {
            gen.writeString(node.textValue());
        } else if (node.isBoolean()) {
            gen.writeBoolean(node.booleanValue());
        } else {
            // Any other node kind (binary, POJO) falls back to Jackson's own tree writing.
            gen.writeTree(node);
        }
    }

    /**
     * Adapter so the shared {@link BurinJson.SwiftPrettyPrinter} can render node trees (it
     * serializes a value; this wraps the tree as one).
     */
    @JsonSerialize(using = SwiftTree.Ser.class)
    record SwiftTree(JsonNode node) {

        static final class Ser extends StdSerializer<SwiftTree> {

            Ser() {
                super(SwiftTree.class);
            }

            @Override
            public void serialize(SwiftTree value, JsonGenerator gen, SerializerProvider provider)
                    throws IOException {
                writeNode(gen, value.node());
            }

        }

    }

    /** The shared lenient parser: unknown keys are ignored. */
    public static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.INDENT_OUTPUT, false);

    // --- Document lifecycle ---------------------------------------------------------------

    /**
     * The parsed tree, or a {@link DecodingError} when [data] isn't JSON at all.
     */
    public static JsonNode parse(byte[] data) {
        try {
            // readTree returns a missing node or null, not an exception, for empty input; decode
            // checks for that.
            return MAPPER.readTree(data);
        } catch (IOException e) {
            throw new DecodingError("The data isn't valid JSON: " + e.getMessage());
        }
    }

    /**
     * Decode [data] as a <strong>root</strong> value via [read].
     */
    public static <T> T decode(byte[] data, Function<JsonNode, T> read) {
        JsonNode node = parse(data);
        // Empty or whitespace-only data parses without error, so it has to be rejected here as
        // "empty".
        if (node == null || node.isMissingNode()) {
            throw new DecodingError("The data is empty.");
        }
        return read.apply(node);
    }

    // --- Required typed access ------------------------------------------------------------

    /** True when [key] is present with a non-null value. */
    static boolean present(JsonNode obj, String key) {
        JsonNode value = obj.get(key);
        return value != null && !value.isNull();
    }

    /** The required value at [key], or a {@link DecodingError}. */
    static JsonNode required(JsonNode obj, String key) {
        // Checked here so every typed accessor rejects a non-object parent with one message.
        if (obj == null || !obj.isObject()) {
            throw new DecodingError("Expected an object.");
        }
        JsonNode value = obj.get(key);
        // An explicit JSON null counts as absent, the same as a missing key.
        if (value == null || value.isNull()) {
            throw new DecodingError("No value for key \"" + key + "\".");
        }
        return value;
    }

    /** A required string at [key]. */
    public static String string(JsonNode obj, String key) {
        JsonNode value = required(obj, key);
        if (!value.isTextual()) {
            throw new DecodingError("\"" + key + "\" is not a string.");
        }
        return value.textValue();
    }

    /** A present-but-non-string value is a type mismatch rather than a silent <code>null</code>. */
    public static String optString(JsonNode obj, String key) {
        // Only an absent key or an explicit null yields null; any other value must pass the full
        // string check.
        return present(obj, key) ? string(obj, key) : null;
    }

    /** A required number at [key] (a JSON number is a JSON number — {@code 1.0} and {@code 1} both). */
    public static double number(JsonNode obj, String key) {
        JsonNode value = required(obj, key);
        if (!value.isNumber()) {
            throw new DecodingError("\"" + key + "\" is not a number.");
        }
        return value.doubleValue();
    }

    /** A present-but-non-number value is a type mismatch. */
    public static Double optNumber(JsonNode obj, String key) {
        return present(obj, key) ? number(obj, key) : null;
    }

    /** A required integer at [key]; {@code 2.0} (integral, in an integer-typed slot) decodes. */
    public static int integer(JsonNode obj, String key) {
        JsonNode value = required(obj, key);
        // Accepts 2 and 2.0 but rejects 2.5; an integral value outside the int range is narrowed
        // by intValue, not rejected.
        if (!value.isNumber() || !(value.isIntegralNumber() || value.doubleValue() == Math.rint(value.doubleValue()))) {
            throw new DecodingError("\"" + key + "\" is not an integer.");
        }
        return value.intValue();
    }

    /** An integer at [key], or {@code null} when absent; a present non-integer is a mismatch. */
    public static Integer optInteger(JsonNode obj, String key) {
        return present(obj, key) ? integer(obj, key) : null;
    }

    /** A required Boolean at [key]; a non-Boolean value (including 0/1) is a mismatch. */
    public static boolean bool(JsonNode obj, String key) {
        JsonNode value = required(obj, key);
        if (!value.isBoolean()) {
            throw new DecodingError("\"" + key + "\" is not a Boolean.");
        }
        return value.booleanValue();
    }

    /** A Boolean at [key], or {@code null} when absent; a present non-Boolean is a mismatch. */
    public static Boolean optBool(JsonNode obj, String key) {
        return present(obj, key) ? bool(obj, key) : null;
    }

    /** An array-of-strings value at [key], or {@code null} when absent. */
    public static List<String> optStrings(JsonNode obj, String key) {
        // Absent or null gives null, while an empty array gives an empty list, so callers can tell
        // the two apart.
        if (!present(obj, key)) {
            return null;
        }
        JsonNode value = obj.get(key);
        if (!value.isArray()) {
            throw new DecodingError("\"" + key + "\" is not an array.");
        }
        List<String> out = new ArrayList<>();
        for (JsonNode e : value) {
            if (!e.isTextual()) {
                // One non-string element fails the whole array rather than being skipped.
                throw new DecodingError("\"" + key + "\" holds something other than strings.");
            }
            out.add(e.textValue());
        }
        return out;
    }

    /** An array of nested objects at [key], or {@code null} when absent. */
    public static <T> List<T> optArray(JsonNode obj, String key, Function<JsonNode, T> read) {
        if (!present(obj, key)) {
            return null;
        }
        JsonNode value = obj.get(key);
        if (!value.isArray()) {
            throw new DecodingError("\"" + key + "\" is not an array.");
        }
        List<T> out = new ArrayList<>();
        for (JsonNode e : value) {
            // Element failures propagate, unlike lenientArray, so one bad entry fails the whole
            // document.
            out.add(read.apply(e));
        }
        return out;
    }

    /** Decode the entries of [array] individually, silently skipping any that fail. */
    public static <T> List<T> lenientArray(JsonNode array, Function<JsonNode, T> read) {
        List<T> out = new ArrayList<>();
        // Anything that isn't an array, null included, yields an empty list rather than an error.
        if (array == null || !array.isArray()) {
            return out;
        }
        for (JsonNode e : array) {
            try {
                out.add(read.apply(e));
            } catch (RuntimeException skip) {
                // Skip this entry; keep the rest.
            }
        }
        return out;
    }

    // --- Value parsers --------------------------------------------------------------------

    /** The UUID in upper-case form. */
    public static String uuidString(UUID id) {
        // UUID.toString is lower-case; the upper-case form keeps written IDs in a single case.
        return id.toString().toUpperCase(Locale.ROOT);
    }

    /** A present but malformed UUID is a {@link DecodingError}. */
    public static UUID uuid(JsonNode obj, String key) {
        String s = string(obj, key);
        try {
            // Parsing accepts either case, so IDs written by uuidString read back unchanged.
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            throw new DecodingError("\"" + key + "\" is not a UUID.");
        }
    }

    /**
     * Format a date as a whole-second ISO 8601 UTC string (ending in <code>Z</code>).
     */
    public static String iso8601(Instant date) {
        // Sub-second precision is dropped, e.g. 12:00:00.750Z is written as 12:00:00Z.
        return DateTimeFormatter.ISO_INSTANT.format(date.truncatedTo(ChronoUnit.SECONDS));
    }

    /**
     * Parse an ISO 8601 date with a UTC offset, with or without fractional seconds.
     * A present but unparseable date is a {@link DecodingError}.
     */
    public static Instant iso8601Date(JsonNode obj, String key) {
        String raw = string(obj, key);
        try {
            // A date without an offset, such as 2020-01-01T00:00:00, fails here and becomes a
            // DecodingError.
            return DateTimeFormatter.ISO_OFFSET_DATE_TIME.parse(raw, Instant::from);
        } catch (RuntimeException e) {
            throw new DecodingError("\"" + key + "\" is not an ISO 8601 date.");
        }
    }

    // --- Building -------------------------------------------------------------------------

    /**
     * An integral {@link Double} below 1e15 in magnitude (other than -0) becomes plain digits,
     * no decimal point ({@code 1.0} → {@code 1}); anything else stays a floating-point number.
     */
    public static JsonNode num(double value) {
        JsonNodeFactory f = JsonNodeFactory.instance;
        // The 1e15 bound keeps the long cast exact, and -0.0 stays a double so its sign survives;
        // 3.0 becomes 3, while 1e20 and -0.0 stay doubles.
        if (value == Math.rint(value) && Math.abs(value) < 1e15 && !(value == 0 && 1 / value < 0)) {
            return f.numberNode((long) value);
        }
        return f.numberNode(value);
    }

    public static ObjectNode object() {
        return JsonNodeFactory.instance.objectNode();
    }

    public static ArrayNode strings(List<String> values) {
        ArrayNode array = JsonNodeFactory.instance.arrayNode();
        values.forEach(array::add);
        return array;
    }

    // --- Canonical writing ----------------------------------------------------------------

    /** Rebuild [node] with every object's keys sorted, at any depth — the canonical-form order. */
    public static JsonNode sortedKeys(JsonNode node) {
        if (node.isObject()) {
            TreeMap<String, JsonNode> sorted = new TreeMap<>();
            // The TreeMap sorts by String.compareTo, that is by UTF-16 code unit and not by
            // locale.
            node.properties().forEach(e -> sorted.put(e.getKey(), sortedKeys(e.getValue())));
            ObjectNode out = object();
            sorted.forEach(out::set);
            return out;
        }
        if (node.isArray()) {
            ArrayNode out = JsonNodeFactory.instance.arrayNode();
            for (JsonNode e : node) {
                out.add(sortedKeys(e));
            }
            return out;
        }
        // Scalars are returned as they are, not copied, so the result can share leaf nodes with
        // the input.
        return node;
    }

    private static final ObjectWriter PRETTY = MAPPER
            .writer(new BurinJson.SwiftPrettyPrinter()).with(new BurinJson.SwiftEscapes());
    private static final ObjectWriter COMPACT = MAPPER.writer().with(new BurinJson.SwiftEscapes());

    /** Pretty-printed with sorted keys. */
    public static byte[] prettySorted(JsonNode node) {
        try {
            // Keys are sorted before printing so the same data always gives byte-identical output.
            return PRETTY.writeValueAsBytes(new SwiftTree(sortedKeys(node)));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Compact form with the shared escapes; keys keep their order. */
    public static byte[] compact(JsonNode node) {
        try {
            return COMPACT.writeValueAsBytes(new SwiftTree(node));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

}
