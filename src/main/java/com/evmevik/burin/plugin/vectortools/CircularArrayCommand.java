/*
 * Places copies of the selection around a circle. `run` takes the selection's bounding box and
 * puts the circle's centre `radius` below the box centre in y. It then asks `ArrayLayout.circular`
 * for the transforms and copies the whole selection once per transform, skipping the first. The
 * four descriptors returned by `parameters()` are the ones whose values `run` reads back from
 * `ParameterValues`. The result holds only the new copies, plus a note when the originals and
 * copies together leave the material rectangle.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandError;
import com.evmevik.burin.kit.VectorCommandResult;

import java.util.ArrayList;
import java.util.List;

/** Places copies of the selection around a circle, optionally turned to face
 *  the centre. */
public final class CircularArrayCommand implements VectorCommand {

    /**
     * The range starts at 2 because the count includes the original, so at least one copy is asked
     * for.
     */
    static final ParameterDescriptor count  = ParameterDescriptor.integer(
            "count", "Copies (including the original)", 6, new ClosedRange(2, 360), null, null);
    static final ParameterDescriptor sweep  = ParameterDescriptor.angle(
            "sweep", "Spread over", 360,  new ClosedRange(1, 360),
            "360° spaces copies evenly round a full circle.", null);

    /**
     * With 0 the circle's centre is the box centre itself, so copies only turn in place.
     */
    static final ParameterDescriptor radius = ParameterDescriptor.length(
            "radius", "Radius", 50, new ClosedRange(0, 100_000),
            "Distance from the selection's center to the circle's center, which is "
                    + "directly below it. 0 spins copies in place.", null);

    static final ParameterDescriptor rotate = ParameterDescriptor.bool(
            "rotate", "Turn copies to face the center", true);

    @Override public String id() { return "com.burin.vector.circular-array"; }
    @Override public String title() { return "Circular Array"; }
    @Override public String symbol() { return "circle.dotted"; }
    @Override public String summary() { return "Copy the selection around a circle."; }
    @Override public List<ParameterDescriptor> parameters() {
        return List.of(count, sweep, radius, rotate);
    }

    @Override
    public VectorCommandResult run(List<VectorPath> selection, Project project, ParameterValues v) {
        Rect2 b = GridArrayCommand.bounds(selection);
        // An empty selection is rejected before any layout work is done.
        if (b.isEmpty()) throw new VectorCommandError("Select the vectors to copy.");

        // Subtracts the radius from y only; for example, a box centre of (10, 20) with radius 50
        // gives a circle centre of (10, -30).
        Vec2 center = b.center().minus(new Vec2(0, v.doubleValue(radius)));
        List<Transform2D> ts = ArrayLayout.circular(
                v.integer(count), v.doubleValue(sweep), center, b.center(), v.bool(rotate));

        List<VectorPath> made = new ArrayList<>();
        // The originals are left where they are and are not part of `made`, so the result carries
        // copies only.
        for (Transform2D t : ts.subList(1, ts.size()))   // first is the original
            made.addAll(Shape.copies(selection, t));

        // The check covers the originals as well as the copies, so the note can also appear when
        // the selection itself is off the material.
        Rect2 all = b.union(GridArrayCommand.bounds(made));
        String note = project.job.materialRect().contains(all)
                ? null : "Some copies are off the material.";
        return new VectorCommandResult(made, note);
    }
}
