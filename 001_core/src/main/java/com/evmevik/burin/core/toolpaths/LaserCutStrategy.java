package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.CutOrder;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;
import com.evmevik.burin.core.laser.MachineKind;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The laser cut as a {@link ToolpathStrategy}: traces the shapes with the beam, once per pass
 * height, optionally as dots, perforated, with tabs or with lead lines.
 */
public final class LaserCutStrategy implements ToolpathStrategy {

    public static final ToolpathKind kindID = new ToolpathKind("laser-cut");

    /** The shared laser parameters, the cut style set and the cut-order options. */
    private static final List<ParameterDescriptor> parameters;
    static {
        // The order of this list is the order in which the parameters are presented.
        List<ParameterDescriptor> p = new ArrayList<>(List.of(
                LaserParameters.passes,
                LaserParameters.zStep,
                LaserParameters.followSurface,
                LaserParameters.focusOffset,
                LaserParameters.airAssist));
        p.addAll(LaserParameters.cutStyle);
        p.add(CutOrder.insideFirstLaser);
        p.add(CutOrder.optimiseTravel);
        parameters = Collections.unmodifiableList(p);
    }

    @Override public ToolpathKind kind() { return kindID; }
    @Override public String label() { return "Laser Cut"; }
    @Override public String symbol() { return "scissors"; }
    @Override public String summary() { return "Cut or score along shapes with a laser."; }
    @Override public ToolType preferredToolType() { return ToolType.laser; }
    @Override public MachineKind machine() { return MachineKind.laser; }

    /** Side and tabs only. */
    @Override public SpecFeatures features() { return SpecFeatures.of(SpecFeatures.side, SpecFeatures.tabs); }

    @Override public List<ParameterDescriptor> parameters() { return parameters; }

    /** The focus offset is pointless with follow-surface off, and the dot, perforation and lead
     *  details don't apply outside their modes. */
    @Override
    public Set<String> hiddenParameters(ToolpathSpec spec) {
        ParameterValues p = spec.parameters;
        Set<String> hidden = new HashSet<>();
        // The focus offset is hidden only when follow-surface is exactly "off".
        if (p.string(LaserParameters.followSurface).equals("off")) hidden.add(LaserParameters.focusOffset.key());
        boolean dots = p.bool(LaserParameters.dotMode);
        if (!dots) { hidden.add(LaserParameters.dotSpacing.key()); hidden.add(LaserParameters.dotDwell.key()); }
        // The perforation lengths are hidden in dot mode even if perforate is still stored as
        // true.
        if (dots || !p.bool(LaserParameters.perforate)) {
            hidden.add(LaserParameters.perforationCut.key());
            hidden.add(LaserParameters.perforationSkip.key());
        }
        if (p.doubleValue(LaserParameters.leadIn) <= 0 && p.doubleValue(LaserParameters.leadOut) <= 0)
            hidden.add(LaserParameters.leadAngle.key());
        return hidden;
    }

    /** Dot mode and perforation exclude each other: clear a stored perforate when dot mode is on. */
    @Override
    public void sanitize(ToolpathSpec spec) {
        // This writes to the spec, so after it runs perforate reads false whenever dot mode is on.
        if (spec.parameters.bool(LaserParameters.dotMode) && spec.parameters.bool(LaserParameters.perforate)) {
            spec.parameters.set(LaserParameters.perforate.key(), false);
        }
    }

    @Override public double defaultCutDepth(JobSetup job) { return 0; }

    @Override
    public ToolpathSpec defaultSpec(String name, Tool tool, List<UUID> pathIDs, JobSetup job) {
        ToolpathSpec spec = new ToolpathSpec(name, kind(), tool, pathIDs, 0);
        spec.side = ProfileSide.on;
        return spec;
    }

    @Override
    public void generate(ToolpathInput input, MoveBuilder b, List<String> warnings) {
        ToolpathSpec spec = input.spec();
        ParameterValues p = spec.parameters;
        // At least one pass is always cut, even when a stored value is zero or negative.
        int passes = Math.max(1, p.integer(LaserParameters.passes));
        double[] heights = LaserParameters.passHeights(passes, p.doubleValue(LaserParameters.zStep));
        LaserParameters.startFollowing(b, input, warnings);

        boolean dots = p.bool(LaserParameters.dotMode);
        double dotSpacing = p.doubleValue(LaserParameters.dotSpacing);
        double dotDwell = p.doubleValue(LaserParameters.dotDwell);
        // Perforation and tabs don't apply in dot mode.
        boolean perforate = !dots && p.bool(LaserParameters.perforate);
        double cutLength = p.doubleValue(LaserParameters.perforationCut);
        double skipLength = p.doubleValue(LaserParameters.perforationSkip);
        boolean useTabs = !dots && spec.tabs.enabled;
        // Dots burn in place, so no lead lines.
        double leadIn = dots ? 0 : p.doubleValue(LaserParameters.leadIn);
        double leadOut = dots ? 0 : p.doubleValue(LaserParameters.leadOut);
        double leadAngle = p.doubleValue(LaserParameters.leadAngle);
        // The closed loops to cut: as drawn when on the line, otherwise offset by the kerf.
        List<List<Vec2>> loops;
        if (spec.side == ProfileSide.on) {
            loops = input.closed();
        } else {
            // A compensated cut needs closed shapes; open vectors are only cut on the line.
            if (input.closed().isEmpty()) throw ToolpathError.needsClosedVectors();
            if (!input.open().isEmpty()) {
                warnings.add("Open vectors can only be cut \"On the line\"; they were ignored.");
            }
            double offset = spec.tool.radius();
            // The offset grid cell is no coarser than the field resolution and no finer than 0.01;
            // a 3 mm bit with a 1.5 mm radius gives at most 0.75.
            double cell = Math.min(input.fieldResolution(), Math.max(0.01, offset / 2));
            // Outside cuts offset outward by the tool radius and inside cuts offset inward by it.
            loops = input.offsetLoops(spec.side == ProfileSide.outside ? offset : -offset, cell);
            if (loops.isEmpty()) warnings.add("The shapes are too small to cut inside.");
        }
        // Without travel optimisation, compensated loops are cut in the source order of the
        // shapes they came from.
        boolean optimise = p.bool(CutOrder.optimiseTravel);
        if (!optimise && spec.side != ProfileSide.on)
            loops = CutOrder.inSourceOrder(loops, input.closed());
        List<List<Vec2>> orderedLoops = CutOrder.orderLoops(
                loops, b.pos.xy(), p.bool(CutOrder.insideFirstLaser), optimise);
        for (List<Vec2> loop : orderedLoops) {
            // Each loop starts at the point nearest the current position, so consecutive loops
            // chain with short travels.
            List<Vec2> ordered = Geometry.rotatedToStart(loop, b.pos.xy());
            List<ClosedRange> tabs = useTabs
                    ? ProfileStrategy.tabIntervals(ordered, spec.tabs, spec.tool.diameter)
                    : List.of();
            List<ClosedRange> on = LaserCutStyle.burnIntervals(
                    Geometry.length(ordered, true), perforate, cutLength, skipLength, tabs);
            LaserCutStyle.Leads leads = LaserCutStyle.leads(
                    ordered, leadIn, leadOut, leadAngle, spec.side != ProfileSide.inside, warnings);
            for (double z : heights) {
                if (dots) { LaserCutStyle.traceDots(b, ordered, true, dotSpacing, dotDwell, null, z); continue; }
                if (leads.in() != null) {
                    // The lead-in is reached with a rapid move and then burned as a feed move into
                    // the loop's start point.
                    b.emit(MoveKind.rapid, new Vec3(leads.in(), z));
                    b.emit(MoveKind.feed, new Vec3(ordered.get(0), z));
                }
                // No perforation or tabs -> one stroke; otherwise only the burn intervals are powered.
                if (!perforate && tabs.isEmpty()) LaserParameters.trace(b, ordered, true, z);
                else LaserCutStyle.tracePowered(b, ordered, true, on, z);
                if (leads.out() != null) b.emit(MoveKind.feed, new Vec3(leads.out(), z));
            }
        }
        // Open vectors, when cutting on the line: nearest-first unless optimisation is off,
        // each entered from its nearer end and reversed after every pass.
        if (spec.side == ProfileSide.on) {
            List<List<Vec2>> paths = optimise
                    ? ToolpathGenerator.orderNearest(input.open(), b.pos.xy(), false)
                    : input.open();
            for (List<Vec2> path : paths) {
                List<Vec2> oriented = new ArrayList<>(path);
                // Each open path is entered from whichever end is nearer the current position.
                if (oriented.get(oriented.size() - 1).distance(b.pos.xy())
                        < oriented.get(0).distance(b.pos.xy())) Collections.reverse(oriented);
                for (double z : heights) {
                    if (dots) {
                        LaserCutStyle.traceDots(b, oriented, false, dotSpacing, dotDwell, null, z);
                    } else if (perforate) {
                        // An open line perforates over its whole length, without tabs.
                        List<ClosedRange> on = LaserCutStyle.burnIntervals(
                                Geometry.length(oriented, false), true, cutLength, skipLength, List.of());
                        LaserCutStyle.tracePowered(b, oriented, false, on, z);
                    } else {
                        LaserParameters.trace(b, oriented, false, z);
                    }
                    // Reversing after each pass makes the next pass start where this one ended, so
                    // no travel back is needed between passes.
                    Collections.reverse(oriented);
                }
            }
        }
    }

    /** Package-visible alias of {@link CutOrder#insideFirst}. */
    static List<List<Vec2>> insideFirst(List<List<Vec2>> loops, Vec2 start) {
        return CutOrder.insideFirst(loops, start);
    }
}
