package com.evmevik.burin.core;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/// How a board was cut from the log -- which decides how the grain runs across its width
/// and how stable the piece will be.
///
/// Wire identity is the raw-value string.
public enum SawCut {
    flat,
    quarter,
    rift;

    /// The wire identity -- the raw-value string.
    public final String rawValue;

    SawCut() {
        // Constant names are the wire strings, so renaming a constant changes the saved format.
        this.rawValue = this.name();
    }

    public static SawCut fromRawValue(String raw) {
        for (SawCut c : values()) {
            if (c.rawValue.equals(raw)) return c;
        }
        // Unknown or null input gives null rather than an exception.
        return null;
    }

    /// The wire identity (the raw value).
    public String id() { return rawValue; }

    /// A human label for the menu.
    public String label() {
        return switch (this) {
            case flat -> "Flat-sawn (plain)";
            case quarter -> "Quarter-sawn";
            case rift -> "Rift-sawn";
        };
    }

    /// A compact label for dense displays.
    public String shortLabel() {
        return switch (this) {
            case flat -> "Flat";
            case quarter -> "Quarter";
            case rift -> "Rift";
        };
    }

    /// A one-line description of the cut and its trade-off.
    public String help() {
        return switch (this) {
            case flat -> "Cut straight through the log: wide grain with cathedral arches. The most common and cheapest.";
            case quarter -> "Cut across the growth rings: straight, tight grain, with ray fleck in oak. Stable and striking.";
            case rift -> "Cut at an angle to the rings: the straightest, most even grain, with no fleck.";
        };
    }

    /// Lenient decoding: a non-scalar or unrecognised cut becomes `null`, never an error.
    public static final class Lenient extends JsonDeserializer<SawCut> {
        @Override
        public SawCut deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Only a scalar token is looked up; arrays or objects decode as null.
            SawCut c = p.currentToken() != null && p.currentToken().isScalarValue()
                    ? SawCut.fromRawValue(p.getValueAsString()) : null;
            // An unrecognised value has its children skipped, so the parser moves past the whole
            // value and decoding of the rest continues.
            if (c == null) p.skipChildren();
            return c;
        }
    }
}
