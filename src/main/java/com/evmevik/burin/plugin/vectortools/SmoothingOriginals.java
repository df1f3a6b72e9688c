/*
 * Keeps, per path id, the points, closed flag and curve a stroke had when first noted, so
 * smoothing can be taken off later. load reads the record from project plugin data or starts
 * empty; remember adds new paths and prunes stale ids; data encodes it back with BurinJson. The
 * serializer writes a flat array alternating an upper-case id string and its Original, and the
 * deserializer reads those pairs back in order.
 */
package com.evmevik.burin.plugin.vectortools;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.evmevik.burin.core.BurinJson;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.curves.PathCurve;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The hand drawn form behind each smoothed stroke, kept so the smoothing can be removed later. Stored as project
 * plugin data under key.
 */
@JsonSerialize(using = SmoothingOriginals.Serializer.class)
@JsonDeserialize(using = SmoothingOriginals.Deserializer.class)
final class SmoothingOriginals {
    static final String key = "com.burin.vector.smoothing";
    record Original(List<Vec2> points, boolean closed, PathCurve curve) {
        /**
         * List.copyOf takes an unmodifiable copy, so later edits to the path's point list do not
         * reach the stored form; it also rejects null elements.
         */
        Original { points = List.copyOf(points); curve = curve == null ? null : curve.copy(); }
    }

    /**
     * Insertion order is kept, so entries are serialised in the order they were first remembered.
     */
    Map<UUID, Original> shapes = new LinkedHashMap<>();

    static SmoothingOriginals load(Project project) {
        SmoothingOriginals o = project.pluginValue(SmoothingOriginals.class, key);
        return o != null ? o : new SmoothingOriginals();
    }

    /** Note the current form of every input path the first time it appears; later edits do not overwrite it. */
    void remember(List<VectorPath> paths, Project project) {
        for (VectorPath p : paths) shapes.putIfAbsent(p.id, new Original(p.points(), p.closed(), p.curve()));
        // Forget shapes that are neither in the project nor among the given paths.
        Set<UUID> ids = new HashSet<>();
        for (VectorPath p : project.paths) ids.add(p.id);
        for (VectorPath p : paths) ids.add(p.id);
        // For example, a stroke deleted from the project and not passed in here loses its entry.
        shapes.keySet().retainAll(ids);
    }

    byte[] data() {
        // An empty map yields null rather than an encoded empty object, and so does any runtime
        // failure while encoding.
        if (shapes.isEmpty()) return null;
        try { return BurinJson.encode(this); } catch (RuntimeException e) { return null; }
    }

    public static final class Serializer extends JsonSerializer<SmoothingOriginals> {
        @Override
        public void serialize(SmoothingOriginals value, JsonGenerator gen, SerializerProvider provider) throws IOException {
            gen.writeStartObject(); gen.writeFieldName("shapes"); gen.writeStartArray();
            for (Map.Entry<UUID, Original> e : value.shapes.entrySet()) {
                gen.writeString(e.getKey().toString().toUpperCase(Locale.ROOT));
                provider.defaultSerializeValue(e.getValue(), gen);
            }
            gen.writeEndArray(); gen.writeEndObject();
        }
    }

    public static final class Deserializer extends JsonDeserializer<SmoothingOriginals> {
        @Override
        public SmoothingOriginals deserialize(JsonParser parser, DeserializationContext ctxt) throws IOException {
            JsonNode root = parser.readValueAsTree();
            SmoothingOriginals out = new SmoothingOriginals();
            JsonNode arr = root.get("shapes");
            // An odd count means an id without a value, so the whole data is rejected rather than
            // partly read.
            if (arr == null || !arr.isArray() || arr.size() % 2 != 0)
                throw ctxt.weirdStringException("shapes", SmoothingOriginals.class, "expected key/value pairs");
            for (int i = 0; i < arr.size(); i += 2) {
                // UUID.fromString accepts the upper-case form the serializer writes.
                UUID id = UUID.fromString(arr.get(i).asText());
                Original o = parser.getCodec().treeToValue(arr.get(i + 1), Original.class);
                out.shapes.put(id, o);
            }
            return out;
        }
    }
}
