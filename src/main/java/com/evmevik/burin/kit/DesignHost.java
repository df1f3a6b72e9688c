package com.evmevik.burin.kit;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.VectorPath;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * What a {@link DesignTool} can see and do — the "app capabilities" handle,
 * implemented by the app shell.
 *
 * <p>A tool that changes the document does either a single discrete mutation —
 * {@link #addPaths}, {@link #deleteSelection}, {@link #transformSelection} —
 * <em>or</em> a streamed gesture bracketed by {@link #beginLiveEdit} /
 * {@link #endLiveEdit}, or {@link #cancelLiveEdit} to discard it.
 */
public interface DesignHost {

    /**
     * The document the tools act on; setProject swaps it wholesale.
     */
    Project project();
    void setProject(Project project);

    Set<UUID> selection();
    void setSelection(Set<UUID> ids);

    boolean snapToGrid();
    Units units();

    /** Bounds of the selected paths. */
    Rect2 selectionBounds();

    // --- Tool switching ---
    String activeToolID();
    /**
     * Tools switch to another tool by its registry id, such as "select".
     */
    void setActiveToolID(String id);

    /** Expand a selection to include every path in the same group. */
    Set<UUID> expandGroups(Set<UUID> ids);

    // --- Document mutations ---

    /** Append finished paths to the project and (optionally) select them. */
    void addPaths(List<VectorPath> paths, boolean selectAdded);

    /** Delete the current selection. */
    void deleteSelection();

    /** Apply a transform to the current selection. */
    void transformSelection(Transform2D transform);

    // --- Live edit sessions ---

    void beginLiveEdit();

    /** Begin a named live edit. The default ignores the label. */
    default void beginLiveEdit(String label) { beginLiveEdit(); }
    /**
     * Discards the gesture begun by beginLiveEdit; use this or endLiveEdit, never both.
     */
    void cancelLiveEdit();
    /**
     * Ends the gesture by committing the given project as the result of the whole edit.
     */
    void endLiveEdit(Project regenerated);

    /**
     * Load a path into its editor.
     *
     * @return true when the host handled it. The default returns false.
     */
    default boolean openForEditing(UUID pathID) { return false; }
}
