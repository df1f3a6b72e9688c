package com.evmevik.burin.kit;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;

import java.util.List;

/** An operation on a selection of vector paths. */
public interface VectorCommand {

    /** Stable command ID. */
    String id();

    /** User-facing command title. */
    String title();

    /** Symbol name for the command's icon. */
    String symbol();

    /** Short summary. */
    default String summary() { return ""; }

    /** Whether the command can run on the selected paths; no document required. */
    default boolean isEnabled(List<VectorPath> selection) {
        // By default any non-empty selection enables the command.
        return !selection.isEmpty();
    }

    /** Whether the command can run for a selection and document combination. */
    default boolean isEnabled(List<VectorPath> selection, Project project) {
        // Falls back to the selection-only check unless overridden.
        return isEnabled(selection);
    }

    /** Whether this command appears in the context menu. */
    default boolean showsInContextMenu(List<VectorPath> selection, Project project) {
        return false;
    }

    /** Typed parameters the command takes. */
    default List<ParameterDescriptor> parameters() { return List.of(); }

    /** Run with default parameter values. */
    default VectorCommandResult run(List<VectorPath> selection, Project project) {
        // The two run overloads call each other by default; an implementation must override at
        // least one or the call never ends.
        return run(selection, project, new ParameterValues());
    }

    /** Run with the given parameter values. */
    default VectorCommandResult run(
            List<VectorPath> selection, Project project, ParameterValues parameters) {
        // Parameters are dropped here; a command that takes parameters must override this
        // overload.
        return run(selection, project);
    }
}
