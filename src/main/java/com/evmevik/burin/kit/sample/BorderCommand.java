/*
 * Adds one closed four-corner rectangle around the union of the selected paths' bounds, pushed out
 * by a fixed margin on every side, and returns it as a newly added path with a message instead of
 * changing the selection. A selection whose combined bounds are empty raises a command error and
 * adds nothing.
 */
package com.evmevik.burin.kit.sample;

import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandError;
import com.evmevik.burin.kit.VectorCommandResult;

import java.util.List;

/**
 * The smallest real command: draw a rectangle [margin] around the
 * selection. Adds a path rather than replacing one.
 */
public final class BorderCommand implements VectorCommand {

    public static final double margin = 10;

    public BorderCommand() {}
    public String id() { return "com.burin.sample.border"; }
    public String title() { return "Add Border"; }
    public String symbol() { return "rectangle.dashed"; }
    /**
     * The (int) cast is only for display, so a margin of 10 reads "10" rather than "10.0".
     */
    public String summary() { return "Draw a rectangle " + (int) margin + " mm around the selection."; }

    public VectorCommandResult run(List<VectorPath> selection, Project project) {
        Rect2 b = Rect2.empty;
        for (VectorPath p : selection) b = b.union(p.bounds());
        if (b.isEmpty()) throw new VectorCommandError("Select the vectors to put a border around.");
        double m = margin;
        // Corners run min-min, max-min, max-max, min-max, so with bounds 0..50 by 0..20 and margin
        // 10 they are (-10,-10), (60,-10), (60,30), (-10,30).
        VectorPath border = new VectorPath(java.util.List.of(
                new Vec2(b.minX() - m, b.minY() - m), new Vec2(b.maxX() + m, b.minY() - m),
                new Vec2(b.maxX() + m, b.maxY() + m), new Vec2(b.minX() - m, b.maxY() + m)), true);
        return new VectorCommandResult(
                java.util.List.of(border), "Added a border " + (int) margin + " mm around the selection.");
    }
}
