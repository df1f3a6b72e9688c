package com.evmevik.burin.core.relief;

import com.evmevik.burin.core.ContourBuilder;
import com.evmevik.burin.core.Geometry;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Vec2;

import java.util.ArrayList;
import java.util.List;

/**
 * The outline of a model's footprint: the covered cells of its mask traced into a closed outer
 * boundary and the holes inside it, laid over the model's rectangle.
 */
public final class ModelFootprint {

    /**
     * Only the static outline method is used; there is nothing to instantiate.
     */
    private ModelFootprint() {}

    /** The outer boundary, counter-clockwise, and the holes, clockwise. */
    public record Outline(List<Vec2> outer, List<List<Vec2>> holes) {}

    /** Outline tolerance and the smallest hole kept, in cells. */
    static final double tolerance = 0.35, minHoleCells = 2.0;

    /** Traces {@code mask} (row-major from the top, {@code true} = covered) over {@code rect}.
     *  Null when nothing is covered. */
    public static Outline outline(boolean[] mask, int w, int h, Rect2 rect) {
        // A light border around the grid closes every boundary; node (i, j) is the centre of cell
        // (i - 1, h - j), so j counts up from the bottom row.
        int nx = w + 2, ny = h + 2;
        // One node per cell plus the border, one unit apart from the origin. Example: a 3×2 mask
        // gives a 5×4 node grid.
        ContourBuilder cb = new ContourBuilder(Vec2.zero, 1.0, nx, ny);
        // Each square between four neighbouring nodes is added once, corners going round from (i,
        // j).
        for (int j = 0; j + 1 < ny; j++) {
            for (int i = 0; i + 1 < nx; i++) {
                cb.addCell(i, j, level(mask, w, h, i, j), level(mask, w, h, i + 1, j),
                        level(mask, w, h, i + 1, j + 1), level(mask, w, h, i, j + 1));
            }
        }
        List<List<Vec2>> loops = cb.loops(tolerance, 0.0);
        if (loops.isEmpty()) return null;
        // The outer boundary is the loop with the largest absolute area; on a tie the first one
        // found is kept.
        List<Vec2> outer = null;
        double outerArea = 0;
        for (List<Vec2> l : loops) {
            double a = Math.abs(Geometry.signedArea(l));
            if (a > outerArea) {
                outerArea = a;
                outer = l;
            }
        }
        // The winding is compared in node coordinates, before placing, so the rectangle's scale
        // can't change the sign test.
        double sign = Math.signum(Geometry.signedArea(outer));
        List<List<Vec2>> holes = new ArrayList<>();
        for (List<Vec2> l : loops) {
            if (l == outer) continue;
            double a = Geometry.signedArea(l);
            // Holes wind against the outer boundary; loops winding with it are separate islands.
            if (Math.signum(a) == sign || Math.abs(a) < minHoleCells) continue;
            // Only the hole's first point is tested for lying inside the outer boundary.
            if (!Geometry.contains(outer, l.get(0))) continue;
            holes.add(placed(l, w, h, rect, false));
        }
        return new Outline(placed(outer, w, h, rect, true), holes);
    }

    private static float level(boolean[] mask, int w, int h, int i, int j) {
        int x = i - 1, row = h - j;
        // Anything off the mask reads as uncovered, which is what makes the border light. Example,
        // h = 2: j = 0 gives row 2 and j = 3 gives row -1, both off the grid.
        if (x < 0 || x >= w || row < 0 || row >= h) return -0.5f;
        return mask[row * w + x] ? 0.5f : -0.5f;
    }

    /** Node coordinates onto the rectangle, wound as asked. */
    private static List<Vec2> placed(List<Vec2> loop, int w, int h, Rect2 rect, boolean counterClockwise) {
        // The size of one cell on the rectangle. Node i is the centre of cell i - 1, so a crossing
        // at node x 0.5 lands on rect.minX().
        double cw = rect.width() / w, ch = rect.height() / h;
        List<Vec2> out = new ArrayList<>(loop.size());
        for (Vec2 p : loop) {
            out.add(new Vec2(rect.minX() + (p.x() - 0.5) * cw, rect.minY() + (p.y() - 0.5) * ch));
        }
        // The winding is checked again on the placed points, so the result winds as asked
        // whichever way the tracer ran.
        if ((Geometry.signedArea(out) > 0) != counterClockwise) return Geometry.reversed(out);
        return out;
    }
}
