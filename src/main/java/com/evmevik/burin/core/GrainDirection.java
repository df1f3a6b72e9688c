package com.evmevik.burin.core;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

/**
 * Which axis the grain runs along.
 */
public enum GrainDirection {
    x,
    y;

    /** The stored key for each case. */
    public final String rawValue;

    GrainDirection() {
        // The stored key is the constant's name, so renaming a constant changes persisted data.
        this.rawValue = name();
    }

    /** Resolves the stored key, or {@code null} if unknown. */
    public static GrainDirection fromRawValue(String raw) {
        for (GrainDirection d : values()) {
            if (d.rawValue.equals(raw)) return d;
        }
        return null;
    }

    /** Stable identifier. */
    public String id() { return rawValue; }

    /** Short axis label. */
    public String label() {
        return switch (this) {
            case x -> "X (width)";
            case y -> "Y (height)";
        };
    }

    /** Unknown or null values decode to {@link #x}. */
    public static final class Lenient extends JsonDeserializer<GrainDirection> {
        @Override
        public GrainDirection deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // Only scalar tokens are looked up. For arrays or objects the unknown value is skipped
            // whole so the parser stays aligned, and it decodes as x.
            GrainDirection d = p.currentToken() != null && p.currentToken().isScalarValue()
                    ? GrainDirection.fromRawValue(p.getValueAsString())
                    : null;
            if (d == null) p.skipChildren();
            return d != null ? d : GrainDirection.x;
        }

        @Override
        public GrainDirection getNullValue(DeserializationContext ctxt) {
            // An explicit JSON null also yields x instead of null.
            return GrainDirection.x;
        }
    }
}
