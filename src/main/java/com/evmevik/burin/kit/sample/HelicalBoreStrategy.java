/*
 * Turns each selected closed loop into a circular hole, then visits the holes nearest-first. A
 * hole whose bit-centre radius is about zero is plunged straight down in stepdown passes. Larger
 * holes are spiralled down around a ring of circle points in equal whole revolutions, with an
 * optional flat lap at full depth. The requested pitch is capped by the tool's stepdown. Open
 * vectors, non-round shapes, holes smaller than the bit and a reduced pitch become warnings, not
 * errors.
 */
package com.evmevik.burin.kit.sample;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.CutDirection;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.MoveBuilder;
import com.evmevik.burin.core.Rect2;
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

/**
 * Sample plugin — a helical bore strategy: spiral an end mill down to
 * bore the selected circles out to their diameter, larger than the
 * bit, with an optional flat finishing pass.
 */
public final class HelicalBoreStrategy implements ToolpathStrategy {

    public static final ToolpathKind kindID = new ToolpathKind("com.burin.sample.helical-bore");

    public HelicalBoreStrategy() {}
    public ToolpathKind kind() { return kindID; }
    public String label() { return "Helical Bore"; }
    public String symbol() { return "circle.dashed"; }
    public String summary() { return "Spiral an end mill down to bore a round hole larger than the bit."; }

    public ToolType preferredToolType() { return ToolType.endMill; }
    public boolean usesBitStepover() { return false; }
    /** Fields this strategy uses. */
    public SpecFeatures features() { return SpecFeatures.of(SpecFeatures.startDepth, SpecFeatures.cutDepth, SpecFeatures.direction); }

    /** How far the bit descends per revolution, and whether the bottom is
     *  finished flat. */
    public static final ParameterDescriptor pitch = ParameterDescriptor.length(
            "pitch", "Depth per revolution", 1.0, new ClosedRange(0.05, 25.0),
            "How far the bit descends on each turn around the hole.", "Helix");
    public static final ParameterDescriptor finishPass = ParameterDescriptor.bool(
            "finishPass", "Flat finishing pass at full depth", true, null, "Helix");

    public List<ParameterDescriptor> parameters() { return List.of(pitch, finishPass); }

    public double defaultCutDepth(JobSetup job) { return job.thickness; }

    private record Hole(Vec2 center, double radius) {}

    public void generate(ToolpathInput input, MoveBuilder b, List<String> warnings) {
        if (input.closed().isEmpty()) throw ToolpathError.needsClosedVectors();
        if (!input.open().isEmpty()) warnings.add("Open vectors were ignored.");
        ToolpathSpec spec = input.spec();
        double toolR = spec.tool.radius();
        double asked = spec.parameters.doubleValue(pitch);
        // A stepdown of zero or less means no cap; pitch 3 with stepdown 2 gives 2 and a warning,
        // and the 1e-9 slack stops equal values from warning.
        double pitchValue = spec.tool.stepdown > 0 ? Math.min(asked, spec.tool.stepdown) : asked;
        if (pitchValue < asked - 1e-9) warnings.add("Depth per revolution was reduced to the bit's pass depth.");
        boolean finish = spec.parameters.bool(finishPass);
        double total = spec.cutDepth - spec.startDepth;
        // The negated test also rejects NaN; depths grow downward, so z values below are negated.
        if (!(total > 1e-9)) throw ToolpathError.invalid("Cut depth must be below the start depth.");

        List<Hole> holes = new ArrayList<>();
        for (List<Vec2> loop : input.closed()) {
            Rect2 bb = Geometry.bounds(loop);
            // Inscribed radius from the shorter box side: a 20 by 22 box gives radius 10, and its
            // 2 gap is within 10% of 22, so no warning.
            double radius = Math.min(bb.width(), bb.height()) / 2;
            if (Math.abs(bb.width() - bb.height()) > Math.max(bb.width(), bb.height()) * 0.1) {
                warnings.add("A selected shape is not round; it was bored to its inscribed circle.");
            }
            // The bit centre runs on a circle smaller by the tool radius, e.g. 10 - 3 = 7; a
            // shortfall within 1e-6 is clamped to 0 rather than skipped.
            double pathR = radius - toolR;
            if (pathR < -1e-6) { warnings.add("A hole is smaller than the bit and was skipped."); continue; }
            holes.add(new Hole(bb.center(), Math.max(0, pathR)));
        }
        if (holes.isEmpty()) return;

        // Visit holes nearest-first from the current position.
        List<Hole> remaining = new ArrayList<>(holes);
        while (!remaining.isEmpty()) {
            // Distances are measured from the builder's position left by the previous hole's
            // moves.
            Vec2 here = b.pos.xy();
            int best = 0;
            for (int i = 1; i < remaining.size(); i++) {
                // Squared lengths order the same as lengths without a square root; on a tie the
                // earlier hole is kept.
                if (remaining.get(i).center.minus(here).lengthSquared()
                        < remaining.get(best).center.minus(here).lengthSquared()) best = i;
            }
            Hole hole = remaining.remove(best);

            // Under 0.001 the bit already fills the hole, so there is no helix.
            if (hole.radius < 0.001) {                        // bit already matches — drill straight down
                for (double depth : ToolpathGenerator.passDepths(spec.startDepth, spec.cutDepth, spec.tool.stepdown)) {
                    b.plunge(hole.center, -depth);
                }
                b.retract();
                continue;
            }

            List<Vec2> ring = new ArrayList<>(Geometry.circlePoints(hole.center, hole.radius));
            // Reversing the point order reverses the travel direction around the hole for
            // conventional cutting.
            if (spec.direction == CutDirection.conventional) Collections.reverse(ring);
            int n = ring.size();
            // Total 5 with pitch 2 gives ceil(2.5) = 3 revolutions of 5/3 each; the 1e-9 keeps 6/2
            // at 3, not 4, and the 0.01 floor avoids dividing by zero.
            int revs = Math.max(1, (int) Math.ceil(total / Math.max(pitchValue, 0.01) - 1e-9));
            double perRev = total / revs;

            // Entry is at ring point 0 and start depth, where the helix begins.
            b.plunge(ring.get(0), -spec.startDepth);
            for (int rev = 0; rev < revs; rev++) {
                double z0 = spec.startDepth + perRev * rev;
                for (int k = 1; k <= n; k++) {
                    // Depth grows linearly with k, so each revolution ends exactly perRev deeper,
                    // and k % n brings the last step back to ring point 0.
                    double z = -(z0 + perRev * k / n);
                    b.feed(new Vec3(ring.get(k % n), z));
                }
            }
            if (finish) {                                     // flat the bottom
                // The helix ends at ring point 0 at full depth, so this lap starts from point 1
                // and closes back on point 0.
                for (int k = 1; k < n; k++) b.feed(new Vec3(ring.get(k), -spec.cutDepth));
                b.feed(new Vec3(ring.get(0), -spec.cutDepth));
            }
            b.retract();
        }
    }
}
