/*
 * Works out which adjustable settings a toolpath spec shows, what each one is now, what it should
 * be, and how to reset it in place. It also provides pass depths and the largest distance-field
 * value. settings builds the list from three things: the registered strategy's parameter keys, its
 * features, and whether the tool is a laser. resetAll and anyChanged walk only that list. For each
 * setting, value reads and reset writes the same storage: a spec field, a spec parameter or a tool
 * field. recommended supplies the target value, or null when there is none.
 */
package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.compute.GenerationContext;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathRegistry;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Current values, recommended values and resets for the adjustable settings
 * of a toolpath spec. Tool rates are only recommended when the spec's tool
 * matches the library tool.
 */
public final class ToolpathDefaults {
    private ToolpathDefaults() {}

    /**
     * Recommended final stepover for V-carve specs only; every other kind gets 0.0 from
     * recommended.
     */
    public static final double defaultVStepover = 0.15;

    public enum Setting {
        passCount, flatDepth, clearStepover, finalStepover,
        stepover, stepdown, feedRate, plungeRate, spindleRPM
    }

    /** The settings shown for this spec (depends on kind, features, tool). */
    public static List<Setting> settings(ToolpathSpec spec, ToolpathRegistry registry) {
        // An unregistered kind gives a null strategy, which adds no parameter keys and an empty
        // feature set, so only the tool settings can appear.
        ToolpathStrategy strategy = registry.strategy(spec.kind);
        Set<String> keys = new HashSet<>();
        if (strategy != null) {
            for (ParameterDescriptor d : strategy.parameters()) keys.add(d.key());
        }
        SpecFeatures features = strategy != null ? strategy.features() : SpecFeatures.of();
        List<Setting> out = new ArrayList<>();
        if (keys.contains(ToolpathGenerator.passCountParameter.key())) out.add(Setting.passCount);
        if (features.contains(SpecFeatures.flatDepth)) out.add(Setting.flatDepth);
        if (keys.contains(VCarveStrategy.clearStepover.key())) out.add(Setting.clearStepover);
        // Final stepover comes from one of two places: the spec's own vStepover field when the
        // kind is exactly vcarve, or the pocket strategy's finalStepover parameter. value and
        // reset choose the same storage by kind.
        if ((features.contains(SpecFeatures.vStepover) && spec.kind == ToolpathKind.vcarve)
                || keys.contains(PocketStrategy.finalStepover.key())) out.add(Setting.finalStepover);
        // Laser tools get none of the five cutting-rate settings.
        if (!spec.tool.isLaser()) {
            out.addAll(List.of(
                Setting.stepover, Setting.stepdown,
                Setting.feedRate, Setting.plungeRate, Setting.spindleRPM));
        }
        return out;
    }

    public static List<Setting> settings(ToolpathSpec spec) {
        return settings(spec, ToolpathRegistry.shared);
    }

    /** The current value of a setting. */
    public static double value(Setting s, ToolpathSpec spec) {
        switch (s) {
            case passCount:      return (double) ToolpathGenerator.passCount(spec);
            case flatDepth:      return spec.cutDepth;
            case clearStepover:  return (double) spec.parameters.doubleValue(VCarveStrategy.clearStepover);
            case finalStepover:
                // Same split as in settings: vcarve reads the spec field, and every other kind
                // reads the pocket parameter.
                return spec.kind == ToolpathKind.vcarve ? spec.vStepover
                        : (double) spec.parameters.doubleValue(PocketStrategy.finalStepover);
            case stepover:       return spec.tool.stepover;
            case stepdown:       return spec.tool.stepdown;
            case feedRate:       return spec.tool.feedRate;
            case plungeRate:     return spec.tool.plungeRate;
            case spindleRPM:     return spec.tool.spindleRPM;
            default:             throw new IncompatibleClassChangeError();
        }
    }

    /**
     * The recommended value for a setting, or {@code null} when there is none.
     * Tool settings are only recommended when the live tool is the library
     * tool with the same id.
     */
    public static Double recommended(Setting s, ToolpathSpec spec, Tool libraryTool, JobSetup job) {
        // A null library tool, or one with a different id, makes all five tool settings return
        // null. The spec-level settings still always get a recommendation.
        Tool bit = (libraryTool != null && libraryTool.id.equals(spec.tool.id)) ? libraryTool : null;
        switch (s) {
            case passCount:
            case clearStepover:  return 0.0;
            // The flat depth is capped by the stock: a full depth of 8 on a job 6 thick recommends
            // 6.
            case flatDepth:      return Math.min(VCarveStrategy.fullDepth(spec.tool, job), job.thickness);
            case finalStepover:
                return spec.kind == ToolpathKind.vcarve
                        ? defaultVStepover : 0.0;
            case stepover:       return bit == null ? null : (double) bit.stepover;
            case stepdown:       return bit == null ? null : (double) bit.stepdown;
            case feedRate:       return bit == null ? null : (double) bit.feedRate;
            case plungeRate:     return bit == null ? null : (double) bit.plungeRate;
            case spindleRPM:     return bit == null ? null : (double) bit.spindleRPM;
            default:             throw new IncompatibleClassChangeError();
        }
    }

    /** True when the value differs from the recommendation (tiny relative tolerance). */
    public static boolean isChanged(Setting s, ToolpathSpec spec, Tool libraryTool, JobSetup job) {
        Double r = recommended(s, spec, libraryTool, job);
        // A null recommendation never counts as changed. The tolerance scales with the
        // recommendation above 1 and is fixed below it: r = 2000 allows 2e-6, while r = 0.5 allows
        // 1e-9.
        return r != null && Math.abs(value(s, spec) - r) > 1e-9 * Math.max(1.0, Math.abs(r));
    }

    /** Reset one setting in place to its recommended value, if it has one. */
    public static void reset(Setting s, ToolpathSpec spec, Tool libraryTool, JobSetup job) {
        Double r = recommended(s, spec, libraryTool, job);
        // A setting with no recommendation is left untouched.
        if (r == null) return;
        switch (s) {
            // Pass count is stored as an integer parameter, so the recommendation is rounded;
            // spindle RPM below is rounded the same way.
            case passCount:     spec.parameters.set(ToolpathGenerator.passCountParameter.key(), (int) Math.round(r)); break;
            case flatDepth:     spec.cutDepth = r; break;
            case clearStepover: spec.parameters.set(VCarveStrategy.clearStepover.key(), r.doubleValue()); break;
            case finalStepover:
                if (spec.kind == ToolpathKind.vcarve) spec.vStepover = r;
                else spec.parameters.set(PocketStrategy.finalStepover.key(), r.doubleValue());
                break;
            case stepover:      spec.tool.stepover = r; break;
            case stepdown:      spec.tool.stepdown = r; break;
            case feedRate:      spec.tool.feedRate = r; break;
            case plungeRate:    spec.tool.plungeRate = r; break;
            case spindleRPM:    spec.tool.spindleRPM = (int) Math.round(r); break;
            default: break;
        }
    }

    /**
     * Resets only the settings shown for this spec, so hidden settings keep their values.
     */
    public static void resetAll(ToolpathSpec spec, Tool libraryTool, JobSetup job, ToolpathRegistry registry) {
        for (Setting s : settings(spec, registry)) reset(s, spec, libraryTool, job);
    }

    /**
     * Checks only the shown settings and stops at the first changed one.
     */
    public static boolean anyChanged(ToolpathSpec spec, Tool libraryTool, JobSetup job, ToolpathRegistry registry) {
        for (Setting s : settings(spec, registry)) {
            if (isChanged(s, spec, libraryTool, job)) return true;
        }
        return false;
    }

    /**
     * The pass depths for this spec; V-Carve uses its own pass limits and
     * gives null when no closed shapes are selected.
     */
    public static List<Double> passDepths(ToolpathSpec spec, Project project) {
        if (spec.kind == ToolpathKind.vcarve) {
            // V-carve pass limits need the largest inscribed distance, so a selection with no
            // closed shapes gives null instead of a list.
            Double dMax = maxDistance(spec, project);
            return dMax == null ? null : VCarveStrategy.passLimits(spec, dMax);
        }
        // Every other kind splits the range from start depth to cut depth using the tool's
        // stepdown and the spec's pass count.
        return ToolpathGenerator.passDepths(
            spec.startDepth, spec.cutDepth, spec.tool.stepdown, ToolpathGenerator.passCount(spec));
    }

    /** The largest distance-field value over the selected closed shapes, or null when there are none. */
    public static Double maxDistance(ToolpathSpec spec, Project project) {
        List<List<Vec2>> closed = new ArrayList<>();
        for (VectorPath p : project.paths(spec.pathIDs)) {
            VectorPath c = p.cleaned();
            // Only cleaned paths that are closed and have at least three points count; open paths
            // and degenerate loops are dropped.
            if (c.closed() && c.points().size() >= 3) closed.add(c.points());
        }
        if (closed.isEmpty()) return null;
        GenerationContext ctx = GenerationContext.current();
        double cell = ToolpathGenerator.fieldResolution;
        // Taken from the current context's field cache, keyed on the loops, scale and cell size
        // and limited by the budget's cell cap; the lambda supplies a newly built field.
        DistanceField field = ctx.fieldCache.field(closed, 1.0, cell,
            ctx.budget.maxFieldCells(), () -> new DistanceField(closed, 1.0, cell));
        return (double) field.maxValue;
    }
}
