package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.CutDirection;
import com.evmevik.burin.core.CutOrder;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.ProfileSide;
import com.evmevik.burin.core.RampSettings;
import com.evmevik.burin.core.TabSettings;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathGenerator;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/// Accepts closed & open shapes. Outside/inside offset at `r + allowance`;
/// On traces the vector itself and is the only side that cuts open vectors.
/// Multi-pass depth, tabs below the tab top, and optional ramped entries.
public final class ProfileStrategy implements ToolpathStrategy {

    /// Material left on the wall; negative cuts past the line.
    public static final ParameterDescriptor allowance = ParameterDescriptor.length("allowance", "Allowance", 0.0,
            new ClosedRange(-25.0, 25.0),
            "Material left on the wall for a finishing pass. Negative values cut past the line, e.g. to open a hole up for a snug fit.",
            "Profile");

    public ProfileStrategy() {
    }

    @Override
    public ToolpathKind kind() {
        return ToolpathKind.profile;
    }

    @Override
    public String label() {
        return "Profile";
    }

    @Override
    public String symbol() {
        return "square.dashed";
    }

    @Override
    public String summary() {
        return "Cut around the outside or inside of shapes, or along open lines.";
    }

    @Override
    public ToolType preferredToolType() {
        return ToolType.endMill;
    }

    @Override
    public SpecFeatures features() {
        return SpecFeatures.of(SpecFeatures.depthRange, SpecFeatures.side, SpecFeatures.direction, SpecFeatures.tabs);
    }

    @Override
    public List<ParameterDescriptor> parameters() {
        List<ParameterDescriptor> out = new ArrayList<>(List.of(allowance));
        out.addAll(ToolpathGenerator.rampParameters());
        out.add(CutOrder.insideFirstProfile);
        out.add(CutOrder.optimiseTravel);
        return out;
    }

    /// Profiles default to cutting through the full material thickness.
    @Override
    public double defaultCutDepth(JobSetup job) {
        return job.thickness;
    }

    /// New profiles start with tabs enabled and inside shapes cut first.
    @Override
    public ToolpathSpec defaultSpec(String name, Tool tool, List<UUID> pathIDs, JobSetup job) {
        ToolpathSpec spec = new ToolpathSpec(name, kind(), tool, pathIDs, defaultCutDepth(job));
        var tabs = new TabSettings();
        tabs.enabled = true;
        spec.tabs = tabs;
        spec.parameters.set(CutOrder.insideFirstProfile.key(), true);
        return spec;
    }

    @Override
    public void generate(ToolpathInput input, MoveBuilder b, List<String> warnings) {
        ToolpathSpec spec = input.spec();
        List<List<Vec2>> closed = input.closed();
        List<List<Vec2>> open = input.open();
        double r = spec.tool.radius();
        RampSettings ramp = ToolpathGenerator.ramp(spec);

        List<List<Vec2>> loops = new ArrayList<>();
        if (spec.side == ProfileSide.on) {
            // On-line: every loop is made counter-clockwise first so the
            // direction flag means the same for all of them.
            for (List<Vec2> l : closed) {
                // A negative signed area means clockwise, so those loops are reversed to run
                // counter-clockwise.
                loops.add(Geometry.signedArea(l) < 0 ? Geometry.reversed(l) : l);
            }
            if (spec.direction == CutDirection.conventional) loops.replaceAll(Geometry::reversed);
        } else {
            if (closed.isEmpty()) throw ToolpathError.needsClosedVectors();
            if (!open.isEmpty())
                warnings.add("Open vectors can only be cut with an \"On\" profile; they were ignored.");

            // An outside profile offsets outward by r + allowance, and an inside profile uses the
            // negated offset. A negative allowance shrinks the distance and cuts past the line.
            double offset = r + spec.parameters.doubleValue(allowance);
            loops = new ArrayList<>(input.offsetLoops(
                    spec.side == ProfileSide.outside ? offset : -offset));
            // An empty result is only a warning. Generation goes on with no closed loops to cut.
            if (loops.isEmpty())
                warnings.add("The tool is too large to fit inside the selected shapes.");

            // Reverse the offset loops when "outside" and "climb" agree, so the
            // tool's rotation against travel gives the chosen cut direction.
            boolean reverse = (spec.side == ProfileSide.outside) == (spec.direction == CutDirection.climb);
            if (reverse) loops.replaceAll(Geometry::reversed);
        }

        boolean insideFirst = spec.parameters.bool(CutOrder.insideFirstProfile);
        boolean optimise = spec.parameters.bool(CutOrder.optimiseTravel);
        if (optimise) {
            // Optimise sorts by absolute area, smallest first, before orderLoops arranges the
            // final sequence.
            loops.sort((x, y) -> Double.compare(Math.abs(Geometry.signedArea(x)), Math.abs(Geometry.signedArea(y))));
        } else if (spec.side != ProfileSide.on) {
            // Offset loops are put back in the order of their source shapes;
            // On loops already follow it.
            loops = CutOrder.inSourceOrder(loops, closed);
        }
        List<Double> depths = ToolpathGenerator.passDepths(spec.startDepth, spec.cutDepth, spec.tool.stepdown);
        // Tab top is the z a height of tabs.thickness above the final cut depth. For example, a
        // cut depth of 12 with 3 mm tabs gives −9.
        double tabTop = -(spec.cutDepth - spec.tabs.thickness);

        for (List<Vec2> loop : CutOrder.orderLoops(loops, b.pos.xy(), insideFirst, optimise)) {
            List<Vec2> ordered = Geometry.rotatedToStart(loop, b.pos.xy());
            double total = Geometry.length(ordered, true);
            List<ClosedRange> tabs = spec.tabs.enabled
                    ? tabIntervals(ordered, spec.tabs, spec.tool.diameter) : List.of();
            double arc = 0;
            double zPrev = -spec.startDepth;
            for (double d : depths) {
                double z = -d;
                // Tabs apply only on passes cut below the tab top. Shallower passes cut the full
                // loop.
                boolean useTabs = !tabs.isEmpty() && z < tabTop - 1e-9;
                List<ClosedRange> activeTabs = useTabs ? tabs : List.of();
                if (ramp != null) {
                    // The ramp arc carries from one pass to the next, so each entry resumes where
                    // the previous pass left along the loop.
                    arc = ToolpathGenerator.enter(b, ordered, true, arc, z, zPrev, ramp, activeTabs, tabTop);
                } else {
                    b.plunge(ordered.get(0), z);
                    arc = 0;
                }
                for (Vec3 p : ToolpathGenerator.pathMoves(ordered, true, arc, total, t -> z, activeTabs, tabTop))
                    b.feed(p);
                zPrev = z;
            }
        }

        if (spec.side == ProfileSide.on) {
            // Open vectors, nearest first when optimising travel; each starts
            // at its end nearer the tool and alternates direction per pass.
            for (List<Vec2> path : optimise ? ToolpathGenerator.orderNearest(open, b.pos.xy(), false) : open) {
                List<Vec2> pts = new ArrayList<>(path);
                // A ties keeps the path's given direction.
                if (pts.get(pts.size() - 1).distance(b.pos.xy())
                        < pts.get(0).distance(b.pos.xy()))
                    Collections.reverse(pts);
                double zPrev = -spec.startDepth;
                for (double d : depths) {
                    double z = -d;
                    if (ramp != null) {
                        double total = Geometry.length(pts, false);
                        double arc = ToolpathGenerator.enter(b, pts, false, z, zPrev, ramp);
                        // If the ramp ended past the midpoint, the rest of the path is finished
                        // forward, then the whole path is cut back. Otherwise the ramped portion
                        // is re-cut backwards, and then the whole path is cut forward.
                        if (arc > total / 2) {
                            for (Vec3 p : ToolpathGenerator.pathMoves(pts, false, arc, total - arc, t -> z)) b.feed(p);
                            Collections.reverse(pts);
                            for (int k = 1; k < pts.size(); k++) b.feed(new Vec3(pts.get(k), z));
                        } else {
                            for (Vec3 p : ToolpathGenerator.pathMoves(Geometry.reversed(pts), false, total - arc, arc, t -> z)) b.feed(p);
                            // reversed path ends at pts[0]: finish toward pts[last]
                            for (int k = 1; k < pts.size(); k++) b.feed(new Vec3(pts.get(k), z));
                        }
                    } else {
                        b.plunge(pts.get(0), z);
                        for (int k = 1; k < pts.size(); k++) b.feed(new Vec3(pts.get(k), z));
                    }
                    // Each pass reverses direction, so the next pass starts where this one ended.
                    Collections.reverse(pts);
                    zPrev = z;
                }
            }
        }
    }

    /// Tab intervals along `loop`'s arc, evenly spaced. None if the loop is
    /// not longer than 1.5 times the total width of all tabs.
    public static List<ClosedRange> tabIntervals(List<Vec2> loop, TabSettings settings, double toolDiameter) {
        double total = Geometry.length(loop, true);
        int n = Math.max(1, settings.countPerShape);
        // Each tab is widened by the tool diameter, because the tab is measured along the tool
        // centre path.
        double half = (settings.width + toolDiameter) / 2;
        List<ClosedRange> out = new ArrayList<>();
        // Written as a negated test, so a NaN length also gives no tabs. For example, 4 tabs with
        // half = 5 need the loop to be longer than 60.
        if (!(total > n * half * 2 * 1.5)) return out;
        for (int i = 0; i < n; i++) {
            // Tab centres sit at the midpoints of n equal arc spans. For example, a total of 100
            // with n = 4 gives centres at 12.5, 37.5, 62.5 and 87.5.
            double c = total * (i + 0.5) / n;
            out.add(new ClosedRange(c - half, c + half));
        }
        return out;
    }

    /// A closed loop's moves with tabs: cut at `z` normally, at `tabZ`
    /// inside `intervals`.
    public static List<Vec3> applyTabs(List<Vec2> loop, List<ClosedRange> intervals, double z, double tabZ) {
        return ToolpathGenerator.pathMoves(loop, true, 0, Geometry.length(loop, true), t -> z, intervals, tabZ);
    }
}
