package com.evmevik.burin.core.assistant;

import com.evmevik.burin.core.Rect2;

import java.util.List;
import java.util.UUID;

/**
 * A group (or ungrouped vector) distilled to what the assistant needs
 * for design questions and for referencing: identity, where it is,
 * and the machining it already has.
 *
 * @param label short reference name ("G1", "G2", …) the assistant
 *     uses in replies, edit instructions and toolpath requests
 * @param pathIDs the vector ids this group selects
 * @param bounds the group's bounding box in mm
 * @param text the group's text content, when it has any
 * @param note a free-form description ("logo art", "4 shapes")
 * @param selected whether the selection tool currently selects it
 */
public record SceneGroup(
    UUID id,
    String label,
    List<UUID> pathIDs,
    Rect2 bounds,
    int closedCount,
    int openCount,
    AssistantIntent intent,
    String text,
    String note,
    boolean selected,
    String modelLabel,
    String modelName
) {
    /**
     * Copies pathIDs so later changes to the caller's list are not seen; a null list or a null id
     * throws NullPointerException.
     */
    public SceneGroup {
        pathIDs = List.copyOf(pathIDs);
    }

    /**
     * For groups that are not 3D model frames: modelLabel and modelName are null, so isModel()
     * returns false.
     */
    public SceneGroup(
        UUID id, String label, List<UUID> pathIDs, Rect2 bounds,
        int closedCount, int openCount, AssistantIntent intent,
        String text, String note, boolean selected
    ) {
        this(id, label, pathIDs, bounds, closedCount, openCount, intent,
            text, note, selected, null, null);
    }

    /** True for a placed 3D model's frame group. */
    public boolean isModel() {
        // Only modelLabel is checked; modelName can be null even for a model frame.
        return modelLabel != null;
    }
}
