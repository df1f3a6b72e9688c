/*
 * Builds a drilling toolpath: one hole at the bounding-box centre of each closed loop, visited in
 * greedy nearest-first order from the builder's current position. Each hole gets its own retract
 * and rapid approach, then plunges from the start depth to the cut depth in pecks, with rapids
 * back to a fixed clearance height between pecks.
 */
package com.evmevik.burin.core.toolpaths;

import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.MoveKind;
import com.evmevik.burin.core.ToolType;
import com.evmevik.burin.core.ToolpathError;
import com.evmevik.burin.core.ToolpathKind;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Units;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.Vec3;
import com.evmevik.burin.core.extensions.SpecFeatures;
import com.evmevik.burin.core.extensions.ToolpathInput;
import com.evmevik.burin.core.extensions.ToolpathStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Drill — a hole at the centre of each selected closed shape's bounds, from
 * the start depth to the cut depth, pecked when a peck depth is set.
 */
public final class DrillStrategy implements ToolpathStrategy {

    public ToolpathKind kind() { return ToolpathKind.drill; }
    public String label() { return "Drill"; }
    public String symbol() { return "circle.circle"; }
    public String summary() { return "Drill a hole at the centre of each selected shape."; }
    public ToolType preferredToolType() { return ToolType.drill; }
    public SpecFeatures features() {
        return SpecFeatures.of(SpecFeatures.startDepth, SpecFeatures.cutDepth, SpecFeatures.peck);
    }
    public double defaultCutDepth(JobSetup job) { return job.units == Units.inches ? 6.35 : 6.0; }

    public void generate(ToolpathInput input, MoveBuilder builder, List<String> warnings) {
        MoveBuilder b = builder;
        if (input.closed().isEmpty()) throw ToolpathError.needsClosedVectors();
        ToolpathSpec spec = input.spec();

        // Visit centres nearest-first from the current head position.
        List<Vec2> centers = new ArrayList<>();
        for (List<Vec2> loop : input.closed()) centers.add(Geometry.bounds(loop).center());
        double clearance = 1.0;
        List<Vec2> ordered = new ArrayList<>();
        Vec2 here = b.pos.xy();
        // remaining is the same list as centers, so removing from it empties centers too. On equal
        // distances the earlier centre wins because the comparison is strict.
        List<Vec2> remaining = centers;
        while (!remaining.isEmpty()) {
            int i = 0;
            double best = remaining.get(0).minus(here).lengthSquared();
            for (int k = 1; k < remaining.size(); k++) {
                double d = remaining.get(k).minus(here).lengthSquared();
                if (d < best) { best = d; i = k; }
            }
            here = remaining.remove(i);
            ordered.add(here);
        }

        // A zero or negative peck depth drills each hole in a single plunge to the full cut depth.
        double peck = spec.peckDepth > 0 ? spec.peckDepth : spec.cutDepth;
        for (Vec2 c : ordered) {
            b.retract();
            b.emit(MoveKind.rapid, new Vec3(c, b.safeZ));
            b.emit(MoveKind.rapid, new Vec3(c, clearance));
            double depth = spec.startDepth;
            // The 1e-9 tolerance stops float error from adding a tiny extra peck. A start depth at
            // or below the cut depth emits no plunge at all.
            while (depth < spec.cutDepth - 1e-9) {
                double prev = depth;
                depth = Math.min(spec.cutDepth, depth + peck);
                // Rapids back down to 0.25 above the last bottom so the next peck doesn't feed
                // through air. With start 0, cut 6 and peck 2, the plunges go to -2, -4 and -6,
                // and the rapids before the second and third stop at -1.75 and -3.75.
                if (prev > 0) b.emit(MoveKind.rapid, new Vec3(c, -prev + 0.25));
                b.emit(MoveKind.plunge, new Vec3(c, -depth));
                if (depth < spec.cutDepth - 1e-9) b.emit(MoveKind.rapid, new Vec3(c, clearance));
            }
            b.retract();
        }
    }
}
