package com.evmevik.burin.core;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.SerializableString;
import com.fasterxml.jackson.core.io.CharacterEscapes;
import com.fasterxml.jackson.core.io.SerializedString;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.Locale;
import java.util.UUID;

/** Jackson configuration that writes JSON in the style of Foundation's {@code JSONEncoder}: sorted keys,
 *  Swift-style number text ({@link #swiftNumber}), upper-case UUIDs, escaped slashes and dates as seconds
 *  since 2001-01-01 UTC.
 */
public final class BurinJson {

    /** Seconds between the reference date (2001-01-01 00:00:00 UTC) and the Unix epoch. */
    public static final long REFERENCE_DATE_EPOCH_SECONDS = 978307200L;

    private BurinJson() {}

    /** JSON number text for a finite double: plain notation for magnitudes in {@code [1e-4, 2^53]}, otherwise
     *  {@code d.ddde±EE} with at least two exponent digits. */
    public static String swiftNumber(double v) {
        if (v == 0) {
            // Negative zero keeps its sign.
            return 1 / v < 0 ? "-0" : "0";
        }
        // Double.toString yields the shortest round-tripping digits; stripping trailing zeros lets
        // precision count significant digits.
        BigDecimal bd = new BigDecimal(Double.toString(v)).stripTrailingZeros();
        // With two significant digits, prefer the one-digit rounding when it still round-trips the double.
        if (bd.precision() == 2) {
            BigDecimal one = bd.round(new MathContext(1, RoundingMode.HALF_EVEN));
            if (one.doubleValue() == v) bd = one.stripTrailingZeros();
        }
        // Below 1e-4 or above 2^53 the number is spelled in scientific form with a zero-padded exponent.
        double a = Math.abs(v);
        if (a < 1e-4 || a > 9007199254740992.0) { // 2^53
            String digits = bd.unscaledValue().abs().toString();
            // The decimal exponent of the leading digit. Example: 1.5E-5 has digits "15" and scale
            // 6, so exp10 is −5, written as 1.5e-05.
            int exp10 = digits.length() - 1 - bd.scale();
            StringBuilder sb = new StringBuilder(digits.length() + 8);
            if (v < 0) sb.append('-');
            sb.append(digits.charAt(0));
            if (digits.length() > 1) sb.append('.').append(digits, 1, digits.length());
            sb.append('e').append(exp10 < 0 ? '-' : '+');
            int e = Math.abs(exp10);
            if (e < 10) sb.append('0');
            return sb.append(e).toString();
        }
        return bd.toPlainString();
    }

    /** Writes one Double as a JSON number via {@link #swiftNumber}. */
    public static void writeNumber(JsonGenerator gen, double v) throws IOException {
        if (Double.isFinite(v)) gen.writeNumber(swiftNumber(v));
        else gen.writeNumber(v); // Jackson's configured policy governs NaN/Infinity
    }

    /** Writes a flat array of Doubles as a JSON number array. */
    public static void writeNumbers(JsonGenerator gen, double... values) throws IOException {
        gen.writeStartArray();
        for (double v : values) writeNumber(gen, v);
        gen.writeEndArray();
    }

    /** Writes Doubles through {@link #swiftNumber}. */
    public static final class SwiftDoubleSerializer extends JsonSerializer<Double> {
        @Override
        public void serialize(Double value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            writeNumber(gen, value);
        }
    }

    private static final ObjectMapper MAPPER = build();

    /** Sorted properties and map keys, unknown properties ignored on read, empty beans allowed, only fields
     *  and plain getters visible, and null values left out. */
    private static ObjectMapper build() {
        SimpleModule m = new SimpleModule("BurinSwiftCompat");
        m.addSerializer(UUID.class, new UpperUUIDSerializer());
        m.addSerializer(Double.class, new SwiftDoubleSerializer());
        // Registered for the primitive type as well, since Jackson looks up primitive double
        // fields separately from Double.
        m.addSerializer(double.class, new SwiftDoubleSerializer()); // same, boxed or not
        ObjectMapper om = JsonMapper.builder()
                .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
                .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
                .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
                .addModule(m)
                .build();
        // With is-getters and setters hidden, isOverridden-style methods are not written as
        // properties.
        om.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
        om.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE);
        om.setDefaultPropertyInclusion(JsonInclude.Value.construct(
                JsonInclude.Include.NON_NULL, JsonInclude.Include.ALWAYS));
        return om;
    }

    /** The shared mapper. */
    public static ObjectMapper mapper() {
        return MAPPER;
    }

    /** A writer with {@link SwiftPrettyPrinter} and {@link SwiftEscapes}. */
    public static ObjectWriter prettyWriter() {
        return MAPPER.writer(new SwiftPrettyPrinter()).with(new SwiftEscapes());
    }

    private static final ObjectWriter COMPACT = MAPPER.writer().with(new SwiftEscapes());

    /** Pretty printer with {@code \n} line feeds; empty arrays and objects close on their own line. */
    public static final class SwiftPrettyPrinter extends DefaultPrettyPrinter {
        public SwiftPrettyPrinter() {
            DefaultIndenter lf = DefaultIndenter.SYSTEM_LINEFEED_INSTANCE.withLinefeed("\n");
            indentArraysWith(lf);
            indentObjectsWith(lf);
        }

        @Override
        public SwiftPrettyPrinter createInstance() {
            return new SwiftPrettyPrinter();
        }

        @Override
        public void writeEndArray(JsonGenerator g, int nrOfValues) throws IOException {
            if (nrOfValues > 0) {
                super.writeEndArray(g, nrOfValues);
                return;
            }
            // Mirrors the parent's nesting decrement, which is skipped here along with its output
            // of the close.
            if (!_arrayIndenter.isInline()) _nesting--;
            // The line feed is written even for an empty container, putting "]" on its own line at
            // the outer indent.
            g.writeRaw('\n');
            _arrayIndenter.writeIndentation(g, _nesting);
            g.writeRaw(']');
        }

        @Override
        public void writeEndObject(JsonGenerator g, int nrOfEntries) throws IOException {
            if (nrOfEntries > 0) {
                super.writeEndObject(g, nrOfEntries);
                return;
            }
            if (!_objectIndenter.isInline()) _nesting--;
            g.writeRaw('\n');
            _objectIndenter.writeIndentation(g, _nesting);
            g.writeRaw('}');
        }
    }

    /** Standard JSON escapes, plus {@code /} written as {@code \/}. */
    public static final class SwiftEscapes extends CharacterEscapes {
        private final int[] escapes = standardAsciiEscapesForJSON();

        public SwiftEscapes() {
            // Marking the character custom makes Jackson call getEscapeSequence for it; every
            // other ASCII code keeps the standard escapes.
            escapes['/'] = CharacterEscapes.ESCAPE_CUSTOM;
        }

        @Override
        public int[] getEscapeCodesForAscii() {
            return escapes;
        }

        @Override
        public SerializableString getEscapeSequence(int ch) {
            return ch == '/' ? new SerializedString("\\/") : null;
        }
    }

    /** Compact JSON bytes of {@code value}. */
    public static byte[] encode(Object value) {
        try {
            return COMPACT.writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            // The error names the value's class, so value is never null when this line runs.
            throw new BurinException("Could not encode " + value.getClass().getSimpleName() + ": "
                    + e.getOriginalMessage(), e);
        }
    }

    /** Pretty-printed JSON bytes of {@code value}. */
    public static byte[] encodePretty(Object value) {
        try {
            return prettyWriter().writeValueAsBytes(value);
        } catch (JsonProcessingException e) {
            throw new BurinException("Could not encode " + value.getClass().getSimpleName() + ": "
                    + e.getOriginalMessage(), e);
        }
    }

    /** Reads {@code data} as {@code type}. */
    public static <T> T decode(byte[] data, Class<T> type) {
        try {
            return MAPPER.readValue(data, type);
        } catch (IOException e) {
            throw new BurinException("Could not read " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    /** Writes UUIDs in upper case. */
    public static final class UpperUUIDSerializer extends JsonSerializer<UUID> {
        @Override
        public void serialize(UUID value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            gen.writeString(value.toString().toUpperCase(Locale.ROOT));
        }
    }

    /** Writes an Instant as seconds since the reference date. */
    public static final class ReferenceDateSerializer extends JsonSerializer<Instant> {
        @Override
        public void serialize(Instant value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
            writeNumber(gen, toReferenceSeconds(value));
        }
    }

    /** Reads seconds since the reference date as an Instant. */
    public static final class ReferenceDateDeserializer extends JsonDeserializer<Instant> {
        @Override
        public Instant deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Numbers are read as doubles, so precision near whole nanoseconds is that of a
            // double.
            return fromReferenceSeconds(p.getValueAsDouble());
        }
    }

    /** {@code t} after a round trip through reference-date seconds; {@code null} stays {@code null}. */
    public static Instant swiftDate(Instant t) {
        // Normalises an Instant to what survives encoding, so a freshly created value compares
        // equal to its decoded copy.
        return t == null ? null : fromReferenceSeconds(toReferenceSeconds(t));
    }

    /** Seconds since 2001-01-01 00:00:00 UTC. */
    public static double toReferenceSeconds(Instant t) {
        return t.getEpochSecond() - REFERENCE_DATE_EPOCH_SECONDS + t.getNano() / 1e9;
    }

    /** The Instant {@code s} seconds after 2001-01-01 00:00:00 UTC. */
    public static Instant fromReferenceSeconds(double s) {
        double whole = Math.floor(s);
        // Floor keeps the fraction non-negative for dates before 2001. Rounding can give 1e9
        // nanos, which ofEpochSecond carries into the next second.
        long nanos = Math.round((s - whole) * 1e9);
        return Instant.ofEpochSecond((long) whole + REFERENCE_DATE_EPOCH_SECONDS, nanos);
    }
}
