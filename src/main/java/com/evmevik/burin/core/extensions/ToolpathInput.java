package com.evmevik.burin.core.extensions;

import com.evmevik.burin.core.DistanceField;
import com.evmevik.burin.core.JobSetup;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Tool;
import com.evmevik.burin.core.ToolpathSpec;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.curves.ArcOffset;
import com.evmevik.burin.core.curves.PathCurve;

import java.util.ArrayList;
import java.util.List;

/** Strategies' shared input: the operation's spec, the project, the closed and open polylines, the
 * closed geometry as curves, and the resolution used for distance-field offsetting. */
public record ToolpathInput(ToolpathSpec spec, Project project, List<List<Vec2>> closed,
                            List<List<Vec2>> open, List<PathCurve> closedCurves,
                            double fieldResolution) {
    /** Construct with optional curves — when null, the closed polylines are used as straight curves. */
    public ToolpathInput(ToolpathSpec spec, Project project, List<List<Vec2>> closed,
                         List<List<Vec2>> open, double fieldResolution, List<PathCurve> closedCurves) {
        // Arguments come in a different order from the canonical constructor so the two overloads
        // don't clash.
        this(spec, project, closed, open, closedCurves != null ? closedCurves : polylineCurves(closed), fieldResolution);
    }

    /** Construct without explicit curves — the closed frame is materialized as straight polylines. */
    public ToolpathInput(ToolpathSpec spec, Project project, List<List<Vec2>> closed,
                         List<List<Vec2>> open, double fieldResolution) {
        this(spec, project, closed, open, fieldResolution, null);
    }

    private static List<PathCurve> polylineCurves(List<List<Vec2>> closed) {
        var out = new ArrayList<PathCurve>(closed.size());
        for (var l : closed) out.add(new PathCurve(l, true));
        return out;
    }

    public JobSetup job() { return project.job; }

    /** The operation's tool. */
    public Tool tool() { return spec.tool; }

    /** Boundary loops of the region offset by {@code distance}. Tries exact curve offsetting first;
     * if that fails, falls back to a distance field sampled at {@code cellSize} (or
     * {@code fieldResolution} when null). */
    public List<List<Vec2>> offsetLoops(double distance, Double cellSize) {
        // A null result means exact offsetting failed; an empty list is a valid result and is
        // returned as is.
        var exact = ArcOffset.offsetRegion(closedCurves, distance);
        if (exact != null) {
            var out = new ArrayList<List<Vec2>>(exact.size());
            for (var c : exact) out.add(c.flattened(true));
            return out;
        }
        // The field reaches |distance| + 1 so that the contour at the offset falls inside the
        // sampled band.
        var field = new DistanceField(closed, Math.abs(distance) + 1.0,
                cellSize != null ? cellSize : fieldResolution);
        // The distance is negated for the field's sign convention; the same mapping appears in
        // offsetOutlines.
        return field.contours(-distance);
    }

    public List<List<Vec2>> offsetLoops(double distance) { return offsetLoops(distance, null); }

    /** Curve-preserving sibling of {@link #offsetLoops}: each returned outline is one closed PathCurve. */
    public List<PathCurve> offsetOutlines(double distance, Double cellSize) {
        var exact = ArcOffset.offsetRegion(closedCurves, distance);
        // Results of exact offsetting keep their arcs; field contours below become
        // straight-segment curves.
        if (exact != null) return exact;
        var field = new DistanceField(closed, Math.abs(distance) + 1.0,
                cellSize != null ? cellSize : fieldResolution);
        var out = new ArrayList<PathCurve>();
        for (var loop : field.contours(-distance)) out.add(new PathCurve(loop, true));
        return out;
    }

    public List<PathCurve> offsetOutlines(double distance) { return offsetOutlines(distance, null); }
}
