/*
 * Lays out copies of the selected paths in rows and columns. The union bounds of the selection
 * give the cell size, and ArrayLayout.grid turns the counts and gaps into one transform per cell.
 * Every cell after the first gets a copy of the selection, while the first is left to the
 * selection itself. Only the new copies are returned, with a note when the whole array does not
 * fit inside the job's material rectangle.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Rect2;
import com.evmevik.burin.core.Transform2D;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandError;
import com.evmevik.burin.kit.VectorCommandResult;

import java.util.ArrayList;
import java.util.List;

// Copies of the selection laid out in rows and columns.
public final class GridArrayCommand implements VectorCommand {
    @Override public String id() { return "com.burin.vector.grid-array"; }
    @Override public String title() { return "Grid Array"; }
    @Override public String symbol() { return "square.grid.3x2"; }
    @Override public String summary() { return "Copy the selection in rows and columns, starting from where it is."; }

    /**
     * Each count is limited to 1 through 100; a grid of one row and one column passes these limits
     * but makes no copies, which run rejects.
     */
    static final ParameterDescriptor columns = ParameterDescriptor.integer("columns", "Columns", 3, new ClosedRange(1, 100), null, null);
    static final ParameterDescriptor rows = ParameterDescriptor.integer("rows", "Rows", 2, new ClosedRange(1, 100), null, null);
    /**
     * Gaps may be negative, so copies can overlap.
     */
    static final ParameterDescriptor gapX = ParameterDescriptor.length("gapX", "Gap across", 5, new ClosedRange(-10000, 10000), "Space between copies. Negative values overlap them.", null);
    static final ParameterDescriptor gapY = ParameterDescriptor.length("gapY", "Gap up", 5, new ClosedRange(-10000, 10000), null, null);
    @Override public List<ParameterDescriptor> parameters() { return List.of(columns, rows, gapX, gapY); }

    /**
     * Starts from Rect2.empty, so an empty selection gives an empty rectangle, which run treats as
     * nothing selected.
     */
    static Rect2 bounds(List<VectorPath> paths) {
        Rect2 b = Rect2.empty;
        for (VectorPath p : paths) b = b.union(p.bounds());
        return b;
    }

    @Override
    public VectorCommandResult run(List<VectorPath> selection, Project project, ParameterValues v) {
        Rect2 b = bounds(selection);
        if (b.isEmpty()) throw new VectorCommandError("Select the vectors to copy.");

        // The selection's bounds give the cell width and height, with the two gaps passed
        // alongside.
        List<Transform2D> ts = ArrayLayout.grid(v.integer(columns), v.integer(rows), b.width(), b.height(), v.doubleValue(gapX), v.doubleValue(gapY));
        List<VectorPath> made = new ArrayList<>();
        // The first cell is the selection itself; copies go in the others.
        for (Transform2D t : ts.subList(1, ts.size())) made.addAll(Shape.copies(selection, t));
        // An empty result means no cell came after the first.
        if (made.isEmpty()) throw new VectorCommandError("Set more than one row or column.");

        // The material check covers the original selection as well as the copies; a null note
        // means the whole array fits.
        Rect2 all = b.union(bounds(made));
        String note = project.job.materialRect().contains(all) ? null : "Some copies are off the material.";
        return new VectorCommandResult(made, note);
    }

}
