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
 * Recommended values for the settings a toolpath exposes, and the means to compare a spec against
 * them and reset it.
 *
 * <p>Every recommendation is derived from the spec's tool, the matching library tool or the job.
 */
public final class ToolpathDefaults {
    public static final double defaultVStepover = 0.15;

    private ToolpathDefaults() {}

    /**
     * The settings that can be shown for a spec. Pass count is a spec parameter, so it is offered
     * only when the kind's strategy declares it, and resetting it writes that parameter.
     */
    public enum Setting {
        passCount,
        flatDepth,
        clearStepover,
        finalStepover,
        stepover, stepdown,
        feedRate, plungeRate, spindleRPM,
        laserPower,
        beamWidth
    }

    /**
     * The settings to show for this spec, in reading order.
     *
     * @param spec the spec whose kind and tool decide which settings apply
     * @param toolpaths the registry to look the kind's strategy up in
     */
    public static List<Setting> settings(ToolpathSpec spec,
            ToolpathRegistry toolpaths) {
        Set<String> parameters = new HashSet<>();
        ToolpathStrategy strategy = toolpaths.strategy(spec.kind);
        if (strategy != null) for (ParameterDescriptor d : strategy.parameters()) parameters.add(d.key());
        SpecFeatures features = strategy != null ? strategy.features() : SpecFeatures.of();

        List<Setting> out = new ArrayList<>();
        // Shown only when the strategy declares a pass count parameter.
        if (parameters.contains(ToolpathGenerator.passCountParameter.key())) out.add(Setting.passCount);
        // Offered by feature, not by kind.
        if (features.contains(SpecFeatures.flatDepth)) out.add(Setting.flatDepth);
        // Shown only where the strategy declares a clearing stepover.
        if (parameters.contains(VCarveStrategy.clearStepover.key())) out.add(Setting.clearStepover);
        // A V-carve's own stepover, or a pocket's finishing stepover.
        if (features.contains(SpecFeatures.vStepover) && spec.kind == ToolpathKind.vcarve || parameters.contains(PocketStrategy.finalStepover.key())) out.add(Setting.finalStepover);
        // A laser has no stepover, stepdown, plunge or spindle: only feed, power and beam width.
        out.addAll(spec.tool.isLaser()
            ? List.of(Setting.feedRate, Setting.laserPower, Setting.beamWidth)
            : List.of(Setting.stepover, Setting.stepdown, Setting.feedRate, Setting.plungeRate, Setting.spindleRPM));
        return out;
    }

    public static List<Setting> settings(ToolpathSpec spec) {
        return settings(spec, ToolpathRegistry.shared);
    }

    /** The current value of a setting in the spec. */
    public static double value(Setting setting, ToolpathSpec spec) {
        switch (setting) {
            case passCount:     return (double) ToolpathGenerator.passCount(spec);
            case flatDepth:     return spec.cutDepth;
            case clearStepover: return spec.parameters.doubleValue(VCarveStrategy.clearStepover);
            case finalStepover: return spec.kind == ToolpathKind.vcarve ? spec.vStepover : spec.parameters.doubleValue(PocketStrategy.finalStepover);
            case stepover: return spec.tool.stepover;
            case stepdown: return spec.tool.stepdown;
            case feedRate: return spec.tool.feedRate;
            case plungeRate: return spec.tool.plungeRate;
            case spindleRPM: return (double) spec.tool.spindleRPM;
            case laserPower: return spec.tool.laserPower;
            case beamWidth: return spec.tool.diameter;
            default: throw new IllegalStateException();
        }
    }

    /**
     * What to reset this setting to, or null when there is nothing to recommend.
     *
     * <p>The bit's values come from the library tool only when it has the same id as the spec's tool.
     */
    public static Double recommended(Setting setting, ToolpathSpec spec,
            Tool libraryTool, JobSetup job) {
        // A library tool with a different id is ignored, so every bit setting then has no
        // recommendation, isChanged reports false and reset leaves the value alone.
        Tool bit = (libraryTool != null && libraryTool.id.equals(spec.tool.id)) ? libraryTool : null;
        switch (setting) {
            // 0 means none.
            case passCount:     return 0.0;
            case clearStepover: return 0.0;
            // The V-carve's full depth, capped at the stock thickness so that resetting never cuts
            // deeper than the job.
            case flatDepth:     return Math.min(VCarveStrategy.fullDepth(spec.tool, job), job.thickness);
            // Derived from the operation, never the bit.
            case finalStepover: return spec.kind == ToolpathKind.vcarve ? ToolpathDefaults.defaultVStepover : 0.0;
            case stepover: return bit == null ? null : bit.stepover;
            case stepdown: return bit == null ? null : bit.stepdown;
            case feedRate: return bit == null ? null : bit.feedRate;
            case plungeRate: return bit == null ? null : bit.plungeRate;
            case spindleRPM: return bit == null ? null : (double) bit.spindleRPM;
            case laserPower: return bit == null ? null : bit.laserPower;
            case beamWidth: return bit == null ? null : bit.diameter;
            default: throw new IllegalStateException();
        }
    }

    /**
     * True when the setting holds something other than the recommendation. The comparison allows a
     * relative tolerance of 1e-9 so that rounding doesn't count as a change.
     */
    public static boolean isChanged(Setting setting, ToolpathSpec spec,
            Tool libraryTool, JobSetup job) {
        Double d = recommended(setting, spec, libraryTool, job);
        // The tolerance scales with the recommendation once it exceeds 1. For example, a
        // recommended feed of 1500 tolerates a difference of 1.5e-6, while a recommendation of
        // 0.15 tolerates 1e-9. A null recommendation never counts as changed.
        return d != null && Math.abs(value(setting, spec) - d) > 1e-9 * Math.max(1.0, Math.abs(d));
    }

    /** Puts a setting back. A no-op where it has no recommendation. */
    public static void reset(Setting setting, ToolpathSpec spec,
            Tool libraryTool, JobSetup job) {
        Double d = recommended(setting, spec, libraryTool, job);
        if (d == null) return;
        switch (setting) {
            // The recommendation is carried as a double, so the pass count is rounded back to an
            // int before it is written as a parameter.
            case passCount:     spec.parameters.set(ToolpathGenerator.passCountParameter.key(), (int) Math.round(d)); break;
            case clearStepover: spec.parameters.set(VCarveStrategy.clearStepover.key(), d.doubleValue()); break;
            case flatDepth:     spec.cutDepth = d; break;
            case finalStepover: if (spec.kind == ToolpathKind.vcarve) spec.vStepover = d; else spec.parameters.set(PocketStrategy.finalStepover.key(), d.doubleValue()); break;
            case stepover: spec.tool.stepover = d; break;
            case stepdown: spec.tool.stepdown = d; break;
            case feedRate: spec.tool.feedRate = d; break;
            case plungeRate: spec.tool.plungeRate = d; break;
            case spindleRPM: spec.tool.spindleRPM = (int) Math.round(d); break;
            case laserPower: spec.tool.laserPower = d; break;
            case beamWidth: spec.tool.diameter = d; break;
            default: break;
        }
    }

    /** Resets every setting and every adjustable parameter at once. */
    public static void resetAll(ToolpathSpec spec, Tool libraryTool,
            JobSetup job, ToolpathRegistry toolpaths) {
        for (Setting s : settings(spec, toolpaths)) reset(s, spec, libraryTool, job);
        // Adjustable parameters are reset to their declared defaults rather than through
        // recommended, so a kind that has none is left untouched.
        for (ParameterDescriptor d : adjustableParameters(spec, toolpaths)) spec.parameters.put(d.key(), d.defaultValue());
    }

    /** The bit's own feed settings: stepover, stepdown, the two feeds and the spindle. */
    public static final java.util.List<Setting> bitFeeds = java.util.List.of(
        Setting.stepover, Setting.stepdown, Setting.feedRate, Setting.plungeRate, Setting.spindleRPM);

    /** True when the tool carries a feed that isn't its recommendation. A null tool: false. */
    public static boolean feedsChanged(Tool tool, Tool libraryTool) {
        if (tool == null) return false;
        ToolpathSpec holder = holder(tool);
        // A null job is passed, which is fine only because the bit feed settings never read the
        // job. Adding a job-derived setting to bitFeeds would break this.
        for (Setting s : bitFeeds) if (ToolpathDefaults.isChanged(s, holder, libraryTool, null)) return true;
        return false;
    }

    /** Puts every feed on the tool back to its recommendation; does nothing for a null tool. */
    public static void resetFeeds(Tool tool, Tool libraryTool) {
        if (tool == null) return;
        ToolpathSpec holder = holder(tool);
        for (Setting s : bitFeeds) reset(s, holder, libraryTool, null);
    }

    // A throwaway spec that carries the tool, so the tool's feeds can go through the setting code.
    private static ToolpathSpec holder(Tool tool) {
        // The empty name, empty path list and zero depth don't matter here: only the tool's feeds
        // are read or written through this spec, and the tool is assigned again so the spec holds
        // this very instance.
        ToolpathSpec s = new ToolpathSpec("", AreaClearanceStrategy.kindID, tool, List.of(), 0.0); s.tool = tool;
        return s;
    }

    /** True when any setting or adjustable parameter differs from its recommendation. */
    public static boolean anyChanged(ToolpathSpec spec, Tool libraryTool,
            JobSetup job, ToolpathRegistry toolpaths) {
        for (Setting s : settings(spec, toolpaths)) if (isChanged(s, spec, libraryTool, job)) return true;
        // Compared with equals, so the stored value must have the same boxed type as the default
        // to count as unchanged.
        for (ParameterDescriptor d : adjustableParameters(spec, toolpaths)) if (!spec.parameters.value(d).equals(d.defaultValue())) return true;
        return false;
    }

    /**
     * The strategy's parameters in the "Adjust" section; empty for every kind but the laser image.
     */
    public static List<ParameterDescriptor> adjustableParameters(ToolpathSpec spec,
            ToolpathRegistry toolpaths) {
        // Only the laser image kind shows an Adjust section. Other strategies are never looked up,
        // even if they declare one.
        if (!spec.kind.equals(LaserImageStrategy.kindID)) return List.of();
        ToolpathStrategy s = toolpaths.strategy(spec.kind);
        if (s == null) return List.of();
        List<ParameterDescriptor> out = new ArrayList<>();
        for (ParameterDescriptor d : s.parameters()) if ("Adjust".equals(d.section())) out.add(d);
        return out;
    }

    public static List<ParameterDescriptor> adjustableParameters(ToolpathSpec spec) {
        return adjustableParameters(spec, ToolpathRegistry.shared);
    }

    /**
     * The operation's depth levels. A V-carve returns null when no closed shape is selected.
     */
    public static List<Double> passDepths(ToolpathSpec spec, Project project) {
        // A V-carve's levels depend on how far its shapes reach from their edges.
        if (spec.kind == ToolpathKind.vcarve) {
            Double dMax = maxDistance(spec, project);
            // The V-carve levels are reach values derived from the deepest interior distance, not
            // plain depths.
            return dMax == null ? null : VCarveStrategy.passReach(spec, dMax);
        }
        if (ToolpathKind.profile.equals(spec.kind)) {
            return ProfileStrategy.passDepths(spec);
        }
        // All other kinds step from the start depth to the cut depth by the tool's stepdown,
        // unless a pass count is set.
        return ToolpathGenerator.passDepths(spec.startDepth, spec.cutDepth, spec.tool.stepdown, ToolpathGenerator.passCount(spec));
    }

    /** The depth the first pass starts from: the surface for a V-carve, otherwise the spec's start depth. */
    public static double passStart(ToolpathSpec spec) {
        return spec.kind == ToolpathKind.vcarve ? 0.0 : spec.startDepth;
    }

    /**
     * The largest distance from the edge inside the spec's closed loops, or null when no closed
     * shape is selected.
     */
    public static Double maxDistance(ToolpathSpec spec, Project project) {
        List<List<Vec2>> closed = new ArrayList<>();
        for (VectorPath p : project.paths(spec.pathIDs)) {
            VectorPath c = p.cleaned();
            // Open paths and loops with fewer than three points enclose no area, so they are
            // skipped.
            if (c.closed() && c.points().size() >= 3) closed.add(c.points());
        }
        if (closed.isEmpty()) return null;
        // Read through the shared field cache, so repeated calls don't rebuild the field.
        GenerationContext ctx = GenerationContext.current();
        double cell = ToolpathGenerator.fieldResolution;
        DistanceField field = ctx.fieldCache.field(closed, 1, cell, ctx.budget.maxFieldCells(),
                () -> new DistanceField(closed, 1, cell));
        // The field's maximum is the distance from the edge to the deepest interior point, which
        // is half the widest part of the shape.
        return (double) field.maxValue;
    }
}
