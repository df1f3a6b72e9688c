package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.laser.MachineKind;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * One kind of toolpath: how to describe it, what input it needs, and how to cut it. Behavior that varies between kinds is
 * described through {@link #features}.
 */
public interface ToolpathStrategy {
    /**
     * The kind this strategy handles, passed to every spec defaultSpec builds.
     */
    ToolpathKind kind();
    /** The full name, shown in the toolpath's heading. */
    String label();
    /** The short name, leading the toolpath's name in the tree. */
    String symbol();
    /** A plain-language description of what the toolpath does. Empty when there is none. */
    default String summary() { return ""; }
    /** Whether the bit's stepover setting applies to this toolpath. */
    default boolean usesBitStepover() { return true; }
    /** The tool to assign first, null when any tool will do. */
    default ToolType preferredToolType() { return null; }
    /** The machine the toolpath cuts on. */
    default MachineKind machine() { return MachineKind.router; }
    /** The bounded behavior this toolpath opts into. */
    SpecFeatures features();
    /** The file the controller runs, null to write one G-code file. */
    default String exportFile(ToolpathSpec spec) { return null; }

    /** The parameters the settings pane exposes for this toolpath. Empty when there are none. */
    default List<ParameterDescriptor> parameters() { return List.of(); }

    /** Whether the toolpath exists to accompany another rather than to cut on its own. */
    default boolean isCompanion() { return false; }

    /** The depth a new toolpath cuts by when it has no source depth to run to. */
    default double defaultCutDepth(JobSetup job) { return job.units == Units.inches ? 3.175 : 3.0; }
    /** A new spec with this kind's default cut depth. */
    default ToolpathSpec defaultSpec(String name, Tool tool, List<UUID> selected, JobSetup job) {
        // The cut depth comes from defaultCutDepth, so a kind that overrides that changes new
        // specs too.
        return new ToolpathSpec(name, kind(), tool, selected, defaultCutDepth(job));
    }
    /** Align the spec's settings to what this kind exposes. */
    default void sanitize(ToolpathSpec spec) {}
    /** The parameter keys hidden for this spec, empty when none are. */
    default Set<String> hiddenParameters(ToolpathSpec spec) { return Set.of(); }
    /** Cut the input into the builder, adding any notes. */
    void generate(ToolpathInput input, MoveBuilder builder, List<String> notes);

    /** The parameter exposed under a key, null when this strategy exposes none under that key. */
    default ParameterDescriptor parameter(String key) {
        // First match wins when two descriptors share a key; a null key throws when any descriptor
        // exists.
        for (ParameterDescriptor d : parameters()) if (d.key().equals(key)) return d;
        return null;
    }
}
