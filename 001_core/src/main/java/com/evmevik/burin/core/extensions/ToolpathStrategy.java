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

/** A toolpath operation: its identity (kind/label/symbol/summary), default tool type and spec, the
 * {@link ToolpathSpec} fields it understands ({@link SpecFeatures}), its parameter schema, and move
 * generation through {@link MoveBuilder}. */
public interface ToolpathStrategy {
    ToolpathKind kind();
    String label();
    /** Symbol name for the operation's button. */
    String symbol();
    default String summary() { return ""; }
    /** What fresh ops of this kind default the tool picker to; null = any. */
    default ToolType preferredToolType() { return null; }

    /** The machine kind this strategy's moves are for. Default router. */
    default MachineKind machine() { return MachineKind.router; }

    /** Which {@link ToolpathSpec} fields this operation understands. */
    SpecFeatures features();

    /** Contents of a separate export file for this spec, or null (default) for none. */
    default String exportFile(ToolpathSpec spec) { return null; }

    /** Whether this strategy is a companion of another operation rather than a standalone op.
     * Default false (standalone). */
    default boolean isCompanion() { return false; }

    /** The cut depth a fresh operation defaults to: 3.175 (1/8") for inch jobs, 3.0 otherwise. */
    default double defaultCutDepth(JobSetup job) { return job.units == Units.inches ? 3.175 : 3.0; }
    /** Default spec for a fresh operation on {@code pathIDs}. */
    default ToolpathSpec defaultSpec(String name, Tool tool, List<UUID> pathIDs, JobSetup job) {
        return new ToolpathSpec(name, kind(), tool, pathIDs, defaultCutDepth(job));
    }

    /** Normalize a spec this strategy will execute. Does nothing by default. */
    default void sanitize(ToolpathSpec spec) { }

    /** Per-op parameter schema. Empty by default. */
    default List<ParameterDescriptor> parameters() { return List.of(); }
    /** The descriptor declared for {@code key}, or null if this strategy doesn't declare it. */
    default ParameterDescriptor parameter(String key) {
        // The first descriptor with a matching key wins if a key is declared twice.
        for (var d : parameters()) if (d.key().equals(key)) return d;
        return null;
    }
    /** Parameter keys hidden for this spec. Empty by default. */
    default Set<String> hiddenParameters(ToolpathSpec spec) { return Set.of(); }

    /** Append this operation's moves for {@code input} to {@code builder}, adding any problems to
     * {@code warnings}. */
    void generate(ToolpathInput input, MoveBuilder builder, List<String> warnings);
}
