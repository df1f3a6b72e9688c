/*
 * Adds offset outlines to the selection. `run` checks the distance and splits the selection into
 * shapes with `Shape.split`. It offsets each shape's closed loops outward, inward or both with
 * `PolygonOffset.offset`, and outlines each open path with `PolygonOffset.outline`. The result
 * holds the new paths and a map from original path ids to the ids that replace them. With keep on,
 * each original maps to itself and leads the path list; otherwise every id of a shape maps to all
 * paths made from that shape. A message counts shapes whose inward offset produced nothing.
 */
package com.evmevik.burin.plugin.vectortools;

import com.evmevik.burin.core.ClosedRange;
import com.evmevik.burin.core.Project;
import com.evmevik.burin.core.Vec2;
import com.evmevik.burin.core.VectorPath;
import com.evmevik.burin.core.extensions.ParameterDescriptor;
import com.evmevik.burin.core.extensions.ParameterValues;
import com.evmevik.burin.kit.VectorCommand;
import com.evmevik.burin.kit.VectorCommandError;
import com.evmevik.burin.kit.VectorCommandResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Adds outlines one fixed distance from the selected shapes, either way. */
public final class OffsetCommand implements VectorCommand {

    /**
     * The lower bound keeps the distance strictly positive within the parameter's range.
     */
    static final ParameterDescriptor distance = ParameterDescriptor.length(
            "distance", "Distance", 3, new ClosedRange(0.001, 10_000), null, null);

    /**
     * `run` compares these raw values as strings; "both" equals neither "inside" nor "outside", so
     * both offset branches run for it.
     */
    static final ParameterDescriptor direction = ParameterDescriptor.choice(
            "direction", "Direction", List.of(
            new ParameterDescriptor.Choice("outside", "Outside"),
            new ParameterDescriptor.Choice("inside",  "Inside"),
            new ParameterDescriptor.Choice("both",    "Both")), "outside");

    static final ParameterDescriptor corners = ParameterDescriptor.choice(
            "corners", "Corners", List.of(
            new ParameterDescriptor.Choice("round", "Round"),
            new ParameterDescriptor.Choice("sharp", "Sharp")), "round",
            "Sharp corners are mitered, and beveled where very pointed.", null);

    static final ParameterDescriptor keepOriginal = ParameterDescriptor.bool(
            "keep", "Keep the original vectors", true);

    @Override public String id() { return "com.burin.vector.offset"; }
    @Override public String title() { return "Offset"; }
    @Override public String symbol() { return "square.dashed.inset.filled"; }

    @Override
    public String summary() {
        return "Add outlines a set distance inside or outside the selected shapes. "
                + "Open vectors get an outline around them.";
    }

    @Override public List<ParameterDescriptor> parameters() {
        return List.of(distance, direction, corners, keepOriginal);
    }

    @Override
    public VectorCommandResult run(List<VectorPath> selection, Project project, ParameterValues v) {
        double d = v.doubleValue(distance);
        String dir = v.string(direction);
        PolygonOffset.Corners c = PolygonOffset.Corners.fromRawValue(v.string(corners));
        // A corners value that `fromRawValue` does not recognise falls back to round.
        if (c == null) c = PolygonOffset.Corners.round;
        boolean keep = v.bool(keepOriginal);

        // The negated test also rejects NaN, which `d <= 0` would let through.
        if (!(d > 0)) throw new VectorCommandError("Enter a distance greater than zero.");

        List<VectorPath> added = new ArrayList<>();
        // Insertion order is kept, so replacements follow the order of the shapes.
        Map<UUID, List<UUID>> replacements = new LinkedHashMap<>();
        int vanished = 0;

        for (Shape shape : Shape.split(selection)) {
            List<VectorPath> out = new ArrayList<>();

            // Closed regions offset outwards, inwards or both.
            List<List<Vec2>> loops = shape.loops();
            if (!loops.isEmpty()) {
                // Runs for "outside" and "both"; a positive distance grows the loops.
                if (!dir.equals("inside"))
                    out.addAll(Shape.asPaths(PolygonOffset.offset(loops, d, c)));
                if (!dir.equals("outside")) {
                    List<List<Vec2>> inner = PolygonOffset.offset(loops, -d, c);
                    // A shape counts as vanished when its inward offset is empty, even if its
                    // outward offset was kept under "both".
                    if (inner.isEmpty()) vanished++;
                    out.addAll(Shape.asPaths(inner));
                }
            }

            // An open path has no inside or outside, so it gets an outline instead.
            for (var p : shape.paths) if (!p.closed())
                out.addAll(Shape.asPaths(PolygonOffset.outline(p.points(), d, c)));

            added.addAll(out);
            if (!keep) {
                List<UUID> ids = new ArrayList<>();
                for (var p : out) ids.add(p.id);
                // Every original id in the shape maps to the same list of new ids, which is empty
                // when nothing was produced for the shape.
                for (UUID id : shape.ids()) replacements.put(id, ids);
            }
        }

        if (keep) {
            // Each selected path maps to itself, and the originals are placed ahead of the new
            // paths in the returned list.
            for (var p : selection) replacements.put(p.id, List.of(p.id));
            List<VectorPath> all = new ArrayList<>(selection);
            all.addAll(added);
            added = all;
        }

        // For example, 1 gives "1 shape is too small …" and 2 gives "2 shapes are too small …".
        String message = vanished > 0
                ? vanished + " shape" + (vanished == 1 ? " is" : "s are")
                  + " too small to offset inwards by that much."
                : null;

        return new VectorCommandResult(replacements, added, message, Map.of());
    }
}
