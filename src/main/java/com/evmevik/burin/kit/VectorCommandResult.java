package com.evmevik.burin.kit;

import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.VectorPath;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What a [VectorCommand] returns: the mutations to make, returned rather
 * than applied piecemeal.
 */
public final class VectorCommandResult {
    public Map<UUID, List<UUID>> replacements;   // source path ID → result path IDs
    public List<VectorPath> added;               // brand-new paths
    public String message;                       // user-facing result
    public Map<String, byte[]> pluginData;       // plugin-specific data by key
    /**
     * A path listed here is transformed, not replaced; it is empty unless the five-argument
     * constructor is used.
     */
    public Map<UUID, Transform2D> moved;         // path ID → transform change

    public VectorCommandResult(Map<UUID, List<UUID>> replacements, List<VectorPath> added, String message,
                               Map<String, byte[]> pluginData, Map<UUID, Transform2D> moved) {
        // Every map and list is copied, so later changes to the caller's collections do not reach
        // the result; null arguments throw.
        this.replacements = new LinkedHashMap<>(replacements);
        this.added = new ArrayList<>(added);
        this.message = message;
        this.pluginData = new LinkedHashMap<>(pluginData);
        this.moved = new LinkedHashMap<>(moved);
    }

    public VectorCommandResult(Map<UUID, List<UUID>> replacements, List<VectorPath> added, String message,
                               Map<String, byte[]> pluginData) { this(replacements, added, message, pluginData, Map.of()); }

    /** A result that only adds paths. */
    public VectorCommandResult(List<VectorPath> added, String message) { this(Map.of(), added, message, Map.of()); }

    /**
     * An empty result with no message: nothing replaced, added or moved.
     */
    public VectorCommandResult() { this(Map.of(), List.of(), null, Map.of()); }
}
