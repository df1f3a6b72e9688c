/*
 * Holds one parameter value as one of four record variants and converts it to and from a
 * single-key JSON object, such as {"double": 2.5} or {"bool": true}. The Serializer picks the key
 * from the variant. The Deserializer tries the keys in the order double, integer, bool, string and
 * takes the first one that is present and non-null. The default accessors read a value as another
 * type where a conversion exists: doubles and integers convert to each other, and every other
 * mismatch yields null.
 */
package com.evmevik.burin.core.extensions;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.CFormat;

import java.io.IOException;

/**
 * Type-erased parameter value: a double, integer, bool or string, encoded as a
 * single-field object keyed by its type.
 */
@JsonSerialize(using = ParameterValue.Serializer.class)
@JsonDeserialize(using = ParameterValue.Deserializer.class)
public sealed interface ParameterValue {
    /**
     * Each variant repeats the serializer so that a record serialized under its own static type
     * still gets the single-key form.
     */
    @JsonSerialize(using = Serializer.class)
    record DoubleValue(double value)  implements ParameterValue {
        /**
         * Comparing with == makes 0.0 and -0.0 equal.
         */
        @Override public boolean equals(Object o) { return o instanceof DoubleValue d && d.value==value; }
        /**
         * Adding 0.0 turns -0.0 into 0.0, so the two signed zeros that equals treats as equal also
         * hash alike.
         */
        @Override public int hashCode() { return Double.hashCode(value + 0.0); }
    }
    @JsonSerialize(using = Serializer.class)
    record IntegerValue(int value)    implements ParameterValue {}
    @JsonSerialize(using = Serializer.class)
    record BoolValue(boolean value)   implements ParameterValue {}
    @JsonSerialize(using = Serializer.class)
    record StringValue(String value)  implements ParameterValue {}

    static ParameterValue ofDouble(double v)   { return new DoubleValue(v); }
    static ParameterValue ofInteger(int v)     { return new IntegerValue(v); }
    static ParameterValue ofBool(boolean v)    { return new BoolValue(v); }
    static ParameterValue ofString(String v)   { return new StringValue(v); }

    /**
     * An IntegerValue is widened, so 3 reads as 3.0; BoolValue and StringValue give null.
     */
    default Double doubleValue() {
        if (this instanceof DoubleValue d) return d.value;
        if (this instanceof IntegerValue i) return (double) i.value;
        return null;
    }
    default Integer intValue() {
        if (this instanceof IntegerValue i) return i.value;
        // A DoubleValue is converted through CFormat.roundedInt rather than a plain cast.
        if (this instanceof DoubleValue d) return CFormat.roundedInt(d.value);
        return null;
    }
    default Boolean boolValue() {
        return this instanceof BoolValue b ? Boolean.valueOf(b.value) : null;
    }
    default String stringValue() {
        return this instanceof StringValue s ? s.value : null;
    }

    final class Serializer extends JsonSerializer<ParameterValue> {
        @Override
        public void serialize(ParameterValue v, JsonGenerator g, SerializerProvider sp) throws IOException {
            g.writeStartObject();
            // The double goes through BurinJson.writeNumber instead of writeNumberField, so its
            // number formatting is decided there.
            if (v instanceof DoubleValue d) { g.writeFieldName("double"); BurinJson.writeNumber(g, d.value); }
            else if (v instanceof IntegerValue i)   g.writeNumberField("integer", i.value);
            else if (v instanceof BoolValue b)      g.writeBooleanField("bool", b.value);
            else                                    g.writeStringField("string", ((StringValue)v).value);
            g.writeEndObject();
        }
    }

    final class Deserializer extends JsonDeserializer<ParameterValue> {
        @Override
        public ParameterValue deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The whole object is read as a tree so each key can be looked up no matter where it
            // appears.
            JsonNode n = p.readValueAsTree();
            JsonNode v;
            // A key holding JSON null is skipped, so {"double": null, "integer": 2} yields
            // IntegerValue(2); a key holding the wrong JSON type throws instead of falling through
            // to the next key.
            if ((v = n.get("double"))  != null && !v.isNull()) { if (!v.isNumber())  throw JsonMappingException.from(p, "double is not a number");  return new DoubleValue(v.asDouble()); }
            // asInt truncates a fractional number, so {"integer": 2.7} becomes 2.
            if ((v = n.get("integer")) != null && !v.isNull()) { if (!v.isNumber())  throw JsonMappingException.from(p, "integer is not a number"); return new IntegerValue(v.asInt()); }
            if ((v = n.get("bool"))    != null && !v.isNull()) { if (!v.isBoolean()) throw JsonMappingException.from(p, "bool is not a boolean");  return new BoolValue(v.asBoolean()); }
            if ((v = n.get("string"))  != null && !v.isNull()) { if (!v.isTextual()) throw JsonMappingException.from(p, "string is not a string");return new StringValue(v.asText()); }
            // Reached when none of the four keys is present, or when all of them are null.
            throw JsonMappingException.from(p, "Empty parameter value");
        }
    }
}
